/*
 * Holds the bracketed predicates of a step, parsed in order, and applies them to candidate nodes.
 * filter(OXMLSequence, ctx) narrows a whole sequence one predicate at a time, replacing its
 * contents each pass; filterNode and filterStreamNode test a single node against all predicates;
 * filter(int, TypedAttributes) tests a streaming event using only position tests and
 * attribute-equality tests. The fields position, simpleCtx and flag are lazy caches where -1 means
 * not yet computed. Evaluation shares the XPathRuntimeContext, so each filtering method saves the
 * context node (and in filter also size and position) and puts it back before returning.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

public class XPathPredicate implements XSLExprConstants
{
  // Note: This class is modified as part of Streaming. If you have
  // modifications to existing implementation comment it throughout
  // with //[stream] to avoid confusion.
  FastVector predicates;
  /**
   * Set once by the constructor; every loop bounds on this count rather than on predicates.size().
   */
  int predicateSize;
  private int position = -1;
  private int simpleCtx = -1;
  int flag = -1;

  static final int OTHER_TEST = 0, CHILD_VALUE = 1, ATTR_VALUE = 2
    , POSITION_TEST = 3;


  XPathPredicate(XSLParseString pString)
    throws XSLException, XQException
  {
    XPathCompileEvents compileEvents = pString.getXPathCompileEvents ();
    if (compileEvents != null)
      compileEvents.reportEventsNoParam (114, 0);
    // Pattern mode is turned off while the bracket bodies are parsed and restored afterwards, so
    // expressions inside brackets parse as ordinary expressions even when the step belongs to a
    // pattern.
    boolean tmpInConstruct = pString.isPattern();
    pString.setPattern (false);
    predicates = new FastVector(5);
    // token 27 is '[' and token 28 is ']'
    while (pString.peekToken() == 27)
    {
      pString.nextToken();
      predicates.addElement(XSLExpr.parse(pString));
      // Each predicate must end with token 28; anything else raises error 1019 naming the expected
      // "]".
      if (pString.nextToken() != 28)
        throw new XPathException(1019,"]",
                                 pString.getCurrentToken());
    }
    // For example "[@a][2]" gives two entries, so predicateSize is 2.
    predicateSize = predicates.size();
    pString.setPattern (tmpInConstruct);
    if (compileEvents != null)
    {
      compileEvents.reportEventsNoParam (114, 1);
      compileEvents.reportEventsWithObjectParam (402,
                                                 2
                                                 ,null
                                                 ,compileEvents.
                                                   makeXSLExprBaseList
                                                  (predicates)
                                                 ,this);
    }
  }

  /**
   * Replaces in place each predicate that can be cached with its cached form; the others stay as
   * they are.
   */
  void cacheSubExpr() throws XQException
  {
    for (int i=0; i < predicateSize; i ++)
    {
      XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
      if ( expr.canCacheExpr())
      {
        predicates.setElementAt(expr.createCachedExpr(), i);
      }
    }
  }

  /**
   * True only when every predicate can be cached, and so also true when there are none.
   */
  boolean canCacheExpr()
  {
    for(int i=0; i < predicateSize; i++)
    {
      if (!((XSLExprBase)predicates.elementAt(i)).canCacheExpr())
        return false;
    }
    return true;
  }

  public boolean isRelIndependent()
  {
    for(int i=0; i < predicateSize; i++)
    {
      if (!((XSLExprBase)predicates.elementAt(i)).isRelIndependent()) return false;
    }
    return true;
  }

  /**
   * Rebuilds the text as "[p1][p2]..." from each predicate's normalized form.
   */
  public String getNormalizedExpr() throws XQException
  {
    StringBuffer normStr = new StringBuffer();
    for(int i =0;  i < predicateSize; i++)
    {
      XSLExprBase p = (XSLExprBase)predicates.elementAt(i);
      normStr.append('[');
      normStr.append( p.getNormalizedExpr());
      normStr.append(']');
    }
    return normStr.toString();
  }

  /**
   * simpleCtx is tri-state: 0 means simple, 1 means not simple, -1 means not computed.
   */
  boolean isSimpleContext()
  {
    if (simpleCtx == -1)
    {
      simpleCtx = 0;
      for (int i=0; i < predicateSize; i++)
      {
        XSLExprBase pred = (XSLExprBase)predicates.elementAt(i);
        // A predicate counts as simple only when it is not of the type mask 1048632 and its own
        // checkPosLastFN is zero or less.
        if (!(pred.mayBeExprType(1048632)) &&
            pred.checkPosLastFN() <= 0)
        {
          // If the expr is an XPathExtFun or XPathVarRef simpleCtx false;
          if (pred instanceof XPathVarReference || pred instanceof XPathExtFunction)
          {
            // Going back to -1 makes this call return false and leaves nothing cached, so the scan
            // runs again on the next call.
            simpleCtx = -1;
            break;
          }
          continue;
        }
        else
        {
          simpleCtx = 1;
          break;
        }
      }
    }
    return (simpleCtx == 0);
  }

  /**
   * Check the expression to see if we need a count.  We do this
   * so we don't need to "evaluate" and make method calls.
   */
  int checkPosLastFN()
  {
    if (flag >= 0)
      return flag;

    int _flag = 0;
    for(int i = 0; i < predicateSize; i++)
    {
      XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
      // Bit 1 marks a predicate that may be of the type mask; the other bits come from the
      // predicate's own checkPosLastFN. A result of 0 means no predicate needs a count.
      if(expr.mayBeExprType(1048632))
       _flag |= 1;

      _flag |= expr.checkPosLastFN();
    }
    return (flag = _flag);
  }

  //[stream] make test for stream ready
  boolean isStreamable()
  {
    // Streamable only when every predicate either has a positive position test or is an attribute
    // expression; an empty list counts as streamable.
    for(int i = 0; i < predicateSize; i++)
    {
      XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
      if (expr.getPositionTest() > 0 || expr.isAttrExpr())
        continue;
      else
        return false;
    }
    return true;
  }

  //[stream] add method to get position test.
  int getPositionTest()
  {
    if (position != -1)
      return position;

    //[stream] TBD: is position API to be changed from
    //getPositionTest() to accept a context(sequence).
    //Expecting only first position is as we wont allow
    // multiple position tests for streaming.
    XSLExprBase expr = (XSLExprBase)predicates.elementAt(0);
    // Only the first predicate is read, and its answer is cached for later calls.
    position = expr.getPositionTest();
    return position;
  }

  //[stream]
  boolean filter(int count, TypedAttributes attrs)
  {
    XSLExprBase expr = null;
    int i = 0;
    for(; i<predicateSize; i++)
    {
      expr = (XSLExprBase)predicates.elementAt(i);

      int pos = expr.getPositionTest();
      // A value of -1 means the predicate is not a position test; otherwise count must equal it
      // exactly, so count 3 passes [3] and count 2 fails it.
      if(pos != -1)
      {
        if (count != pos)
          return false;
        continue;
      }
      //we get to here only for attribute test only.
      XPathStep attr = (XPathStep)expr.leftExpr;
      // Any predicate that is not a position test is cast as an attribute step compared with a
      // constant, the shapes isStreamable admits.
      XPathConstantExpr constant = (XPathConstantExpr)expr.rightExpr;
      int j = 0;
      for(; (j < attrs.getLength()); j++)
      {
        String localName = attrs.getLocalName(j);
        String nameSpace = attrs.getURI(j);
        String value     = attrs.getValue(j);
        // The first attribute whose name matches decides: an equal string value passes this
        // predicate, a different one rejects the event. If no attribute matches, j reaches the
        // length and the event is rejected.
        if (attr.matchQName(nameSpace, localName))
        {
          if(value.equals(XPathItem.getStringValue(constant.getValue())))
            break;
          else
            return false;
        }
      }
      if(j == attrs.getLength())
        return false;
    }
    if (i == predicateSize)
      return true;
    return false;
  }

  void filter(OXMLSequence inSeq, XPathRuntimeContext ctx)
    throws XSLException, XQException
  {
    // Scratch sequence for the survivors of each pass; it is popped at the end.
    OXMLSequence tempSeq = ctx.pushExprValue ();
    int size = XPathSequence.getLength (inSeq), pos;
    XMLNode contextNode = null;

    // setContextSize hands back the previous size, which is restored after all passes.
    int prevContextSize = ctx.setContextSize(size),
      prevContextPosition = ctx.getContextPosition ();

    contextNode = ctx.getContextNode ();
    for(int i=0; i < predicateSize; i++)
    {
      XSLExprBase p = (XSLExprBase)predicates.elementAt(i);
      tempSeq.reset();
      // Positions start at 1 and are renumbered on each pass.
      for(pos = 1; inSeq.next (); pos++)
      {
        XMLNode cn = XPathSequence.nextNode(inSeq);
        ctx.setContextNode (cn);
        ctx.setContextPosition (pos);
        p.evaluate(ctx);
        OXMLSequence s = ctx.popExprValue();
        // A numeric result keeps the node only when it equals the position, so [2] keeps the
        // second node; any other result is used as a boolean.
        if(s.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
        {
          double cpos = XPathSequence.getNumberValue(s);
          if(cpos == pos)
            XPathSequence.addNode(tempSeq, cn);
        }
        else
        {
          if(XPathSequence.getBooleanValue(s))
            XPathSequence.addNode(tempSeq, cn);
        }
      }
      int count = XPathSequence.getLength(tempSeq);
      // The size becomes the survivor count and inSeq is replaced by the survivors, so the next
      // predicate sees the narrowed list. Five nodes under [position()>1][1] leave four, then only
      // the first of those.
      ctx.setContextSize (count);
      inSeq.reset();
      XPathSequence.concatSequence(inSeq, tempSeq);
    }
    ctx.setContextSize (prevContextSize);
    ctx.setContextPosition (prevContextPosition);
    ctx.setContextNode (contextNode);
    ctx.popExprValue();
  }

  int getPosition(XPathRuntimeContext context) throws XSLException, XQException
  {
    // Evaluates every predicate in turn; the last one giving a whole number sets the position, so
    // [2.5] is ignored and the result is 0 when none does.
    context.pushExprValue();
    int position = 0;

    for(int i = 0; i < predicateSize; i++)
    {
      XSLExprBase p = (XSLExprBase)predicates.elementAt(i);
      p.evaluate(context);
      OXMLSequence of = context.popExprValue();
      if(of.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) &&
         (XPathSequence.getNumberValue(of) - (int)XPathSequence.getNumberValue(of)) == 0.0)
      {
        position = (int)XPathSequence.getNumberValue(of);
      }
    }
    context.popExprValue();

    return position;
  }

  boolean filterNode(XMLNode n, XPathRuntimeContext ctx) throws XSLException,
    XQException
  {
    // Each result is taken as a boolean with no position comparison; the first false result
    // returns false, and the context node is restored on both exits.
    XMLNode contextnode = ctx.getContextNode ();
    ctx.setContextNode (n);

    for(int i=0; i < predicateSize; i++)
    {
      ((XSLExprBase)predicates.elementAt(i)).evaluate(ctx);
      if(!XPathSequence.getBooleanValue(ctx.popExprValue()))
      {
        ctx.setContextNode (contextnode);
      return false;
      }
    }
    ctx.setContextNode (contextnode);
    return true;
  }

  //[stream]
  boolean filterStreamNode(XMLNode n, int[] place, XPathRuntimeContext ctx) throws XSLException,
  XQException
  {
    XMLNode contextnode = ctx.getContextNode ();
    ctx.setContextNode (n);

    for(int i=0; i < predicateSize; i++)
    {
      OXMLSequence of;
      if(place != null)
      {
        // place keeps a running counter per predicate, raised before evaluation so the first node
        // is at position 1.
        ++place[i];
        ctx.setContextPosition(place[i]);
      }
      ((XSLExprBase)predicates.elementAt(i)).evaluate(ctx);
      of = ctx.popExprValue();
      // A numeric result passes only when it equals that counter, or the context position when
      // place is null.
      if (of.isOfType(OXMLSequenceType.NUMERIC_ONE))
      {
        double position = XPathSequence.getNumberValue(of);
        // If place is null and a predicate returns a number, the current context position is
        // used instead.
        int current = (place != null) ? place[i] : ctx.getContextPosition();
        if ((position - current) == 0)
          continue;
      }
      else if(XPathSequence.getBooleanValue(of))
        continue;

      ctx.setContextNode (contextnode);
      return false;
    }
    ctx.setContextNode (contextnode);
    return true;
  }
}
