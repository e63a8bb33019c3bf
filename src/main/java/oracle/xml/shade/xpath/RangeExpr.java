/*
 * Builds and evaluates the integer range expression that joins two additive operands. Parsing
 * wraps the left operand in a RangeExpr only when token 106 follows it. Evaluation reduces each
 * operand to a number, requires both to be whole, and pushes the integers between them as a new
 * sequence.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class RangeExpr extends XSLExprBase 
{                                     // <range expr> = <additive expr> [ to <additive expr> ]
  RangeExpr() {
    super.setExprType(34603064);
  }

  static XSLExprBase parse(XSLParseString xps) 
    throws XSLException, XQException 
  {
    // Without the token the additive expression is returned unchanged. There is no loop, so this
    // level takes at most one range operator.
    XSLExprBase obj = AdditiveExpr.parse(xps);

    if (xps.peekToken(106)) 
    {
      XPathCompileEvents cev = xps.getXPathCompileEvents();
      if (cev!=null)
        cev.reportEventsNoParam(225, 0);
      RangeExpr newobj = new RangeExpr();
      newobj.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
      newobj.leftExpr = obj;  newobj.rightExpr = AdditiveExpr.parse(xps);
      obj = newobj;

      if(xps.isCachingExpr() && !obj.canCacheExpr())
        obj.cacheSubExpr();
      
      if (cev!=null)
        cev.reportEventsNoParam(225, 1);
      return obj;
    }
    return obj;
  }

  // caches subexpressions
  void cacheSubExpr() throws XQException {
    if(leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();

    if(rightExpr.canCacheExpr())
      rightExpr = rightExpr.createCachedExpr();
  }

  // returns true if the expression can be cached for reevaluation
  boolean canCacheExpr(){
    return leftExpr.canCacheExpr() && rightExpr.canCacheExpr(); 
  }

  //// Returns Normalized expr.
  public String getNormalizedExpr() throws XQException {
    StringBuffer buf = new StringBuffer(leftExpr.getNormalizedExpr());
    // The token code is an int, so it is appended as decimal digits between the two operand forms.
    buf.append(106);
    buf.append(rightExpr.getNormalizedExpr());
    return buf.toString();
  }

  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException {
    context.setCompatibilityFlags(getXSLTVersion(),isBackwardCompatibilityMode(), isForwardCompatibilityMode());
    // An empty operand gives an empty range.
    leftExpr.evaluate(context);
    // Each operand is popped straight after it is evaluated, so only the result remains on the
    // stack when this method returns.
    OXMLSequence bound = context.popExprValue();
    boolean empty = XPathSequence.getLength(bound) == 0;
    double left  = XPathSequence.getNumberValue(bound);
    rightExpr.evaluate(context);
    bound = context.popExprValue();
    empty |= XPathSequence.getLength(bound) == 0;
    double right = XPathSequence.getNumberValue(bound);
    if (empty) {
      context.pushExprValue().setKnownType(OXMLSequenceType.EMPTY_SEQUENCE);
      return;
    }
    // intValue truncates toward zero and clamps to the int range. So 2.5 gives 2 and fails the
    // check below, and 1e10 gives Integer.MAX_VALUE and fails as well.
    int ceilleft  = (new Double(left)).intValue();
    int ceilright = (new Double(right)).intValue();
    // A NaN bound on either side always fails this check because NaN never equals an int.
    if (ceilleft != left)
      throw new XPathException(1055, (new Double(left)).toString());
    if (ceilright != right) 
      throw new XPathException(1055, (new Double(right)).toString());

    OXMLSequence  exprValue = context.pushExprValue();
    // Example: 2 to 4 gives 2, 3, 4, and 3 to 3 gives a single 3. 5 to 3 gives 5, 4, 3 when
    // getIs1010Compatible is true, and otherwise an empty sequence.
    int order = ceilleft > ceilright ? -1 : 1;
    if(order == 1){
      for (int i = ceilleft ; i <= ceilright; i ++){
        OXMLItem nd = context.allocItem();
        nd.setInt(OXMLSequenceType.TINTEGER,i);
        exprValue.appendItem(nd);
      }
    }else if(XMLParser.getIs1010Compatible()){
    //backward    
      for (int i = ceilleft ; i >= ceilright; i --){
        OXMLItem nd = context.allocItem();
        nd.setInt(OXMLSequenceType.TINTEGER,i);
        exprValue.appendItem(nd);
      }
    } else {
      exprValue.setKnownType(OXMLSequenceType.EMPTY_SEQUENCE);
    }

  }
}
