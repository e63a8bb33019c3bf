package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

/**
 * "instance of": true when the operand's value matches the sequence type parsed after the
 * keywords.
 */
class InstanceOfExpr extends XSLExprBase
{
  private OXMLSequenceType seqType;

  InstanceOfExpr()
  {
    super.setExprType(4);
  }

  static XSLExprBase parse(XSLParseString xps)
    throws XSLException, XQException
  {
    XSLExprBase obj;
    // The operand is parsed at the treat level in XPath 2.0 mode and at the comparison level
    // otherwise.
    if (XSLExpr.isXPath20Compatible(xps))
      obj = TreatExpr.parse(xps);
    else
      obj = ComparisonExpr.parse(xps);

    // Only one "instance of" is taken; it wraps the operand with the sequence type after it.
    if (xps.peekToken(20))
    {
      XPathCompileEvents cev = xps.getXPathCompileEvents();
      if (cev != null)
        cev.reportEventsNoParam(221, 0);
      InstanceOfExpr newexpr = new InstanceOfExpr();
      newexpr.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
      newexpr.leftExpr = obj;
      newexpr.seqType = XPathSeqType.parse(xps);
      obj = newexpr;
      // When caching, a wrapper that cannot be cached as a whole still gets its cacheable operand
      // cached.
      if (xps.isCachingExpr() && !obj.canCacheExpr())
        obj.cacheSubExpr();
      if (cev != null)
        cev.reportEventsNoParam(221, 1);
    }
    return obj;
  }

  void cacheSubExpr() throws XQException
  {
    if (leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();
  }

  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr();
  }

  public String getNormalizedExpr() throws XQException
  {
    StringBuffer buf = new StringBuffer();
    // The same token number that peekToken(20) matched marks this operator; the sequence type
    // comes before the operand, so two tests of one operand against different types normalize
    // differently.
    buf.append(20);
    buf.append(XPathSeqType.getNormalizedExpr(seqType));
    buf.append(leftExpr.getNormalizedExpr());
    return buf.toString();
  }

  int checkPosLastFN()
  {
    // A negative flag means not yet computed; the operand's answer is taken once and kept.
    if (flag < 0)
      flag = leftExpr.checkPosLastFN();
    return flag;
  }

  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException
  {
    // The runtime context is shared by all expressions, so this expression's version flags are set
    // before its operand runs.
    context.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
    leftExpr.evaluate(context);
    // The operand leaves its value on the stack; it is popped and replaced by exactly one boolean.
    OXMLSequence exprValue = context.popExprValue();
    boolean result = exprValue.isOfType(seqType);
    XPathSequence.setBooleanValue(context.pushExprValue(), result);
  }
}
