/*
 * Parses and evaluates a conditional expression. parse reads a test expression, a then-branch and
 * an else-branch into testExpr, leftExpr and rightExpr. evaluate runs the test and then only one
 * of the two branches. The node's type is the union of the two branch types, and the caching and
 * position-function checks combine all three children. When a listener is set, compile events are
 * reported around the parse.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

class IfExpr
   extends XSLExprBase
{
   private XSLExprBase testExpr;
   
   static XSLExprBase parse(XSLParseString xpath)
      throws XSLException,
             XQException
   {
      // When the next token is not code 10, the input is not this construct, so parsing falls
      // through to InstanceOfExpr.
      if (!xpath.peekToken(10)) {
         return InstanceOfExpr.parse(xpath);
      }
      XPathCompileEvents xpce = xpath.getXPathCompileEvents();
      if (xpce != null) {
         xpce.reportEventsNoParam(220, 0);
      }
      IfExpr ifexpr = new IfExpr();
      ifexpr.setCompatibilityFlags(xpath.getXSLTVersion(),
                                   xpath.isBackwardCompatibilityMode(),
                                   xpath.isForwardCompatibilityMode());
      // An empty test, where code 26 comes at once, is rejected before XSLExpr.parse runs. After
      // the test, codes 26, 11 and 12 must follow in that order, and any mismatch raises error
      // 1018 with "if".
      if (xpath.peekToken() == 26) {
         throw new XPathException(1018, "if");
      }
      ifexpr.testExpr = XSLExpr.parse(xpath);
      if (xpath.nextToken() != 26) {
         throw new XPathException(1018, "if");
      }
      if (xpath.nextToken() != 11) {
         throw new XPathException(1018, "if");
      }
      ifexpr.leftExpr = XSLExpr.parse(xpath);
      if (xpath.nextToken() != 12) {
         throw new XPathException(1018, "if");
      }
      // The else-branch is parsed with ExprSingle, while the test and the then-branch use XSLExpr.
      ifexpr.rightExpr = ExprSingle.parse(xpath);
      // The branch type bits are ORed because either branch may supply the value; the test's type
      // does not affect the result type.
      ifexpr.setExprType(ifexpr.leftExpr.getExprType() |
                         ifexpr.rightExpr.getExprType());
      
      // When the whole node cannot be cached, each child that can be cached is swapped for its
      // cached form.
      if (xpath.isCachingExpr() && !ifexpr.canCacheExpr()) {
         ifexpr.cacheSubExpr();
      }
      if (xpce != null) {
         xpce.reportEventsNoParam(220, 1);
      }
      return ifexpr;
   }
   
   @Override
   void cacheSubExpr()
      throws XQException
   {
      if (testExpr.canCacheExpr()) {
         testExpr = testExpr.createCachedExpr();
      }
      if (leftExpr.canCacheExpr()) {
         leftExpr = leftExpr.createCachedExpr();
      }
      if (rightExpr.canCacheExpr()) {
         rightExpr = rightExpr.createCachedExpr();
      }
   }
   
   @Override
   boolean canCacheExpr()
   {
      if (testExpr.canCacheExpr() &&
          leftExpr.canCacheExpr() &&
          rightExpr.canCacheExpr())
      {
         return true;
      }
      return false;
   }

   @Override
   public String getNormalizedExpr()
      throws XQException
   {
      StringBuffer sb = new StringBuffer();
      // StringBuffer.append(int) writes 10, 11 and 12 as decimal digits between the parts, giving
      // "10" + test + "11" + then + "12" + else.
      sb.append(10);
      sb.append(testExpr.getNormalizedExpr());
      sb.append(11);
      sb.append(leftExpr.getNormalizedExpr());
      sb.append(12);
      sb.append(rightExpr.getNormalizedExpr());
      return sb.toString();
   }
   
   @Override
   int checkPosLastFN()
   {
      // A negative flag means not yet computed. The first call ORs the three children's results
      // and stores the value for later calls.
      if (flag < 0) {
         flag = leftExpr.checkPosLastFN()|rightExpr.checkPosLastFN()|testExpr.checkPosLastFN();
      }
      return flag;
   }
   
   @Override
   public void evaluate(XPathRuntimeContext xpcontext)
      throws XSLException,
             XQException
   {
      xpcontext.setCompatibilityFlags(getXSLTVersion(),
                                      isBackwardCompatibilityMode(),
                                      isForwardCompatibilityMode());
      testExpr.evaluate(xpcontext);
      // The test value is popped, so only the chosen branch's value remains on the context's stack
      // as this expression's result.
      if (XPathSequence.getBooleanValue(xpcontext.popExprValue())) {
         leftExpr.evaluate(xpcontext);
      }else {
         rightExpr.evaluate(xpcontext);
      }
   }
}
