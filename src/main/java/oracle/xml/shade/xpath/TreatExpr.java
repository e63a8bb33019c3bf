/*
 * Implements the XPath treat as check: parsing wraps an operand in a TreatExpr when token 23
 * follows it, pairing it with a sequence type from XPathSeqType. Evaluation leaves the operand's
 * value in place and throws when it does not match that type.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class TreatExpr extends XSLExprBase 
{
  private OXMLSequenceType seqType;

  static XSLExprBase parse(XSLParseString xps) 
    throws XSLException, XQException 
  {
    XSLExprBase obj;
    // The operand comes from CastableAsExpr in XPath 2.0 mode and from ComparisonExpr otherwise,
    // so this level sits at a different point in the precedence chain for each mode.
    if(XSLExpr.isXPath20Compatible(xps)) {
      obj = CastableAsExpr.parse(xps);
    }
    else{ //backward compatibility
      obj = ComparisonExpr.parse(xps);
    }
    if (xps.peekToken(23)) {
      XPathCompileEvents cev = xps.getXPathCompileEvents();
      if (cev!=null)
        cev.reportEventsNoParam(222, 0);
      TreatExpr newexpr = new TreatExpr();
      newexpr.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
      newexpr.leftExpr = obj;  newexpr.seqType = XPathSeqType.parse(xps);
      obj = newexpr;
      if (cev!=null)
        cev.reportEventsNoParam(222, 1);
    }
    return obj;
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
    StringBuffer buf = new StringBuffer();
    buf.append(23);
    // The token code comes first, then the type, then the operand, which is not source order.
    buf.append(XPathSeqType.getNormalizedExpr(seqType));
    buf.append(leftExpr.getNormalizedExpr());
    return buf.toString();
  }

  int checkPosLastFN() {
    // A negative flag means not yet computed, so the operand is asked only once and its answer is
    // kept.
    if (flag < 0) 
      flag = leftExpr.checkPosLastFN();
    return flag;
  }

  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException {
    context.setCompatibilityFlags(getXSLTVersion(),isBackwardCompatibilityMode(), isForwardCompatibilityMode());
    leftExpr.evaluate(context);
    // The value is peeked and not popped, so on success the operand's own sequence stays on the
    // stack as the result.
    OXMLSequence exprValue = context.peekExprValue();
    if (!exprValue.isOfType(seqType))
      throw new XPathException(1036, XPathSequence.getTypeString(exprValue), seqType.getDataType().getName());
  }
}
