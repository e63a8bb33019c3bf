/*
 * Represents a union of node-set expressions, holding the operands in exprVector, which is built
 * either by parse from the token stream or by union from path expressions. evaluate runs the
 * operands in order and merges each later result into the first one on the runtime stack. Both
 * matchPattern overloads test against each operand and keep the best match whose priority is above
 * the caller's threshold. Caching checks, relative independence, position and last flags, and
 * priority setting are all delegated to every operand.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLTContext;

class XSLNodeSetExpr extends XSLExprBase {

  /**
   * Operands are kept in source order; evaluate and getNormalizedExpr read element 0
   * unconditionally, so it is filled before either of them runs.
   */
  private FastVector exprVector;

  XSLNodeSetExpr() throws XSLException {
    super.setExprType(35651584);
    exprVector = new FastVector();
  }

  FastVector getExprVector() {
    return exprVector;
  }

  void setExprVector(FastVector exprVector) {
    this.exprVector = exprVector;
  }


  /**
   * pe must contain at least one element, since the compatibility flags come from pe[0]; unlike
   * parse, this method leaves priority unchanged.
   */
  static XSLNodeSetExpr union(PathExpr[] pe) throws XSLException
  {

   int i = 0;
   int length = pe.length;

   XSLNodeSetExpr unionExpr = new  XSLNodeSetExpr();

   unionExpr.setCompatibilityFlags(pe[0].getXSLTVersion(),
                                   pe[0].isBackwardCompatibilityMode(),
                                   pe[0].isForwardCompatibilityMode());

   PathExpr node = null;
   while(i < length)
   {
     node = (PathExpr)pe[i++];
     (unionExpr.exprVector).addElement(node);
   }

   return unionExpr;
  }


  static XSLExprBase parse(XSLParseString str)
    throws XSLException, XQException {

    XSLExprBase expr;
    XSLNodeSetExpr nodeSetExpr;

    XPathCompileEvents ce = str.getXPathCompileEvents();
                           
    // When no union token follows, this operand is returned as it is, without a wrapper.
    expr = IntersectExceptExpr.parse(str);

    // token 102 is the union operator
    if(str.peekToken() == 102){
      if(ce != null)
        ce.reportEventsWithBooleanParam(121, 0, true ,false);
                                
      nodeSetExpr = new XSLNodeSetExpr();
      nodeSetExpr.setCompatibilityFlags(str.getXSLTVersion(),
                                        str.isBackwardCompatibilityMode(),
                                        str.isForwardCompatibilityMode());
      (nodeSetExpr.exprVector).addElement(expr);
      // Every operand has to be able to yield type 2097152, or parsing fails with 1038.
      if(!expr.mayBeExprType(2097152))
        throw new XPathException(1038);

      while(str.peekToken(102)){
        if(ce != null)
          ce.reportEventsWithBooleanParam(121, 0, true, false);

        expr = IntersectExceptExpr.parse(str);

        if(!expr.mayBeExprType(2097152))
          throw new XPathException(1038);

        (nodeSetExpr.exprVector).addElement(expr);
        // Only operands after the first are compared, so the union ends up with the highest
        // priority among them.
        if(nodeSetExpr.priority < expr.priority)
          nodeSetExpr.priority = expr.priority;

        if(ce != null)
          ce.reportEventsWithBooleanParam(121, 1, true, false);
      }
      expr = nodeSetExpr;
      // When the union as a whole cannot be cached, cacheSubExpr still replaces each operand that
      // can be cached with its cached form.
      if( str.isCachingExpr( ) && ! nodeSetExpr.canCacheExpr( ) )
          nodeSetExpr.cacheSubExpr( );	
      if(ce != null)
        ce.reportEventsWithBooleanParam(121, 1, true, false);
    }
         
   return expr;
  }

   
  /**
   * Cacheable operands are swapped for cached ones in place at the same index, so operand order is
   * preserved.
   */
  void cacheSubExpr( ) throws XQException
  {
      int i =0, length = exprVector.size( );
      for( ; i < length ; i++)
      {
          XSLExprBase expr = ( XSLExprBase ) exprVector.elementAt( i );

          if( expr.canCacheExpr( ) )
          {
              Expr ce = expr.createCachedExpr( );
              exprVector.setElementAt( ( Object ) ce, i);
          }
      }
  }

  boolean canCacheExpr( )
  {
    
      int i =0, length = exprVector.size( );
      for( ; i < length ; i++)
      {
          XSLExprBase expr = ( XSLExprBase ) exprVector.elementAt( i );

          if( ! expr.canCacheExpr( ) )
              return false;
      }
      
      return true;
  }


  public boolean isRelIndependent() {
    int i=0, length = exprVector.size();

    while(i<length) {
      if(!((XSLExprBase)exprVector.elementAt(i)).isRelIndependent())
        return false;
      ++i;
    }

    return true;
  }


  public String getNormalizedExpr() throws XQException {
    XSLExprBase node = (XSLExprBase)exprVector.elementAt(0);
    StringBuffer buf = new StringBuffer(node.getNormalizedExpr());
    int i=1, length = exprVector.size();
    
    while(i<length) {
      node = (XSLExprBase)exprVector.elementAt(i);
      buf.append(102);
      buf.append(node.getNormalizedExpr());
      ++i;
    }

    return buf.toString();
  }
  

  /**
   * flag is memoized, with a negative value meaning not yet computed; the result is the bitwise OR
   * of the operands' flags.
   */
  int checkPosLastFN() {
    if(flag >= 0)
      return flag;
    
    flag = 0;
    int length = exprVector.size();
    for(int i=0; i<length; i++) {
      XSLExprBase node = (XSLExprBase)exprVector.elementAt(i);
      flag |= node.checkPosLastFN();
    }

    return flag;
  }


  public void evaluate(XPathRuntimeContext eContext)
    throws XSLException, XQException {
       
    eContext.setCompatibilityFlags(this.getXSLTVersion(),
                                   this.isBackwardCompatibilityMode(),
                                   this.isForwardCompatibilityMode());
    int k = 1, length = exprVector.size();

    XSLExprBase startNode;
    startNode =  (XSLExprBase)(exprVector.elementAt(0));
     // The operand may fail its static check and still pass when its runtime result is a node
     // sequence; only failing both raises 1038.
     startNode.evaluate(eContext);
    // the first result stays on the stack and collects the others
    XPathSequence result = (XPathSequence)eContext.peekExprValue();
    if(! startNode.isExprType(2097152) && 
       ! result.isNodeSequence())                     
       throw new XPathException(1038);
    while(k < length)
    {
      startNode =  (XSLExprBase)(exprVector.elementAt(k));
      startNode.evaluate(eContext);
      // Popping each later result and merging it into the first leaves exactly one value pushed
      // for the whole union.
      XPathSequence result1 =  (XPathSequence)eContext.popExprValue();
      if(! startNode.isExprType(2097152) && 
         ! result1.isNodeSequence() )                    
        throw new XPathException(1038);
      XPathSequence.mergeSequence(result, result1);
      k++;
    }
  }
     

  /**
   * Priorities must be strictly greater than the threshold. With two matching operands at 0.5 and
   * a threshold of -1, the first raises the threshold to 0.5, so the second cannot replace it. The
   * matching operand is returned, not this union.
   */
  public XSLExprBase matchPattern(XMLNode node, float currentPriority,
                                  XSLTContext pContext)
    throws XSLException, XQException {
    XSLExprBase ret=null;
    int i=0, length = exprVector.size();
      
    while(i<length) {
      XSLExprBase econst = (XSLExprBase)exprVector.elementAt(i);
      float prio = econst.getPriority();

      if(prio > currentPriority) {
        if(econst.matchPattern(node, currentPriority, pContext) != null) {
          ret = econst;
          currentPriority = prio;
        }
      }
      ++i;
    }
    return ret;
  }
    
  /**
   * The return is 1 for a match, 0 for maybe and -1 for no match; -1 is also returned when no
   * operand lies above the priority threshold.
   */
  public int matchPattern(XSLExprBase srcPattern, float currentPriority)
    throws XSLException {
    int ret = -1;
    int i=0, length = exprVector.size();

    // if srcPattern is a NodeSet, match each member and combine the results:
    // a definite match if all match, no match if none match, otherwise maybe.
    //
    if(srcPattern instanceof XSLNodeSetExpr)
    {
       int matched=0;
       XSLNodeSetExpr nsExpr = (XSLNodeSetExpr)srcPattern;
       int srcLen = nsExpr.exprVector.size();
       int srcIndex = 0;

       while(srcIndex<srcLen)
       {
          matched += matchPattern((XSLExprBase)nsExpr.exprVector.elementAt(srcIndex),
                                   currentPriority);
          ++srcIndex; 
       }

       // With two source members, results of 1 and 1 sum to 2 and give 1, results of -1 and -1 sum
       // to -2 and give -1, and mixed results give 0.
       if(matched == srcLen)
          return 1;
       else if(matched == -1*srcLen)
          return -1;
       return 0;
    } 

    while(i<length){
      XSLExprBase econst = (XSLExprBase)exprVector.elementAt(i);
      float prio = econst.getPriority();

      if(prio > currentPriority)
      {
        int matched = econst.matchPattern(srcPattern, currentPriority);

        // A maybe from any operand decides the whole result at once, without checking the
        // remaining operands.
        if(matched == 0)
        {
                return 0;
        }
        else if(matched >0){
          ret = matched;
          currentPriority = prio;
        }
      }
      ++i;
    }
    return ret;
  }
    
  /**
   * The new priority is pushed to every operand and to the union itself, so that matchPattern
   * compares consistent values.
   */
  public void setPriority(float priority) throws XSLException {
    int i=0, length = exprVector.size();

    while(i<length) {
      XSLExprBase econst = (XSLExprBase)exprVector.elementAt(i);
      econst.setPriority(priority);
      ++i;
    }
    this.priority = priority;
  }
}
