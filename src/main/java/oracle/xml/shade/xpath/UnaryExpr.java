/*
 * Handles prefix sign operators in front of a path or primary expression. Parsing folds any run of
 * signs into one parity and wraps the operand in a UnaryExpr only when the net sign is negative.
 * Evaluation negates the operand's value by combining it with a one-item sequence holding -1,
 * choosing the XPath 2.0 or older arithmetic by the compatibility flags.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class UnaryExpr extends XSLExprBase 
{                                     // <UnaryExpr> ::= [ '-' ... ] <XSLNodeSetExpr>
  UnaryExpr() {
    super.setExprType(1048632);
  }

  static XSLExprBase parse(XSLParseString xps) 
    throws XSLException, XQException 
  {
    int sign = 1;

    XPathCompileEvents cev = xps.getXPathCompileEvents();
    if (cev!=null)
      cev.reportEventsNoParam(120, 0);

    // Each sign token with operator 201 flips the sign, and any other operator passes without
    // effect except 200 under version 10, which is rejected. Example: two 201 signs give sign 1
    // and no wrapper, while three give sign -1 and a wrapper.
    while (xps.peekToken(104))
    {
      if (xps.getOperator() == 201) 
      {
        sign *= -1;
      }
      else 
      {
        if(xps.getXSLTVersion() == 10 && xps.getOperator() == 200) {
          throw new XPathException(1013, xps.getExprString());
        }
      }
    }

    XSLExprBase left = XSLNodeSetExpr.parse(xps);

    if (sign == -1) 
    {
      UnaryExpr unary = new UnaryExpr();
      unary.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
      unary.leftExpr = left;  left = unary;
    }
    // The start event is reported for every call, but the end event only when a wrapper was built.
    if (cev!=null && left instanceof UnaryExpr)
      cev.reportEventsWithIntParam(120, 1, xps.getOperator(), 0);
    return left;
  }

  int checkPosLastFN() {
    if (flag < 0) 
      flag = leftExpr.checkPosLastFN();
    return flag;
  }

  // caches subexpressions
  void cacheSubExpr() throws XQException {
    if(leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();
  }

  // returns true if the expression can be cached for reevaluation
  boolean canCacheExpr(){
    return leftExpr.canCacheExpr(); 
  }

  //// Returns Normalized expr.
  public String getNormalizedExpr() throws XQException {
    StringBuffer buf = new StringBuffer(leftExpr.getNormalizedExpr());
    // The token code is inserted at the front as its decimal digits.
    buf.insert(0, 201);
    return buf.toString();
  }

  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException {
    context.setCompatibilityFlags(getXSLTVersion(),isBackwardCompatibilityMode(), isForwardCompatibilityMode());
    leftExpr.evaluate(context);
    // The 2.0 path is taken for version 20 without backward compatibility, or version 10 in
    // forward compatibility. There, -1 is a double when getIs1010Compatible is true and an integer
    // otherwise. The older path always uses a double.
    if( (getXSLTVersion() == 20 && !isBackwardCompatibilityMode()) || (getXSLTVersion()==10 && isForwardCompatibilityMode()) ) {
      XPathSequence  oneNodeSet = new XPathSequence(context);

      // 1. build the sequence holding -1
      OXMLItem minusOneValue = oneNodeSet.ctx.allocItem();
      if(XMLParser.getIs1010Compatible())
        minusOneValue.setDouble(OXMLSequenceType.TDOUBLE, -1.0);
      else
        minusOneValue.setInt(OXMLSequenceType.TINTEGER, -1);
      oneNodeSet.appendItem(minusOneValue);

      // 2. negate by multiplying with -1
      XPathSequence.arithmetic20(context.peekExprValue(), oneNodeSet,202);

    } else {
      //// Non 2.0 behaviour
      XPathSequence  oneNodeSet = new XPathSequence(context);

      // 1. build the sequence holding -1
      OXMLItem nan = oneNodeSet.ctx.allocItem();
      nan.setDouble(OXMLSequenceType.TDOUBLE, -1.0);
      oneNodeSet.appendItem(nan);

      // 2. negate by multiplying with -1
      XPathSequence.arithmetic(context.peekExprValue(), oneNodeSet,202);
    }
  }
}
