/*
 * Builds and evaluates the comma operator, which concatenates the results of its operands. parse
 * folds a list of ExprSingle operands into a left-nested chain of XSLExpr nodes. evaluate runs
 * both operands on the runtime context and appends the right result to the left one.
 * isXPath20Compatible is a shared test of the parse string's version and compatibility modes.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

public class XSLExpr extends XSLExprBase
{

  XSLExpr()
  {
    super.setExprType(4);
  }

  public static XSLExprBase parse(XSLParseString xps) throws XSLException, XQException
  {
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(122, 0);
    
    XSLExprBase expr = ExprSingle.parse(xps);
    XSLExprBase groupExpr;
    // Each separator wraps the tree built so far, so a, b, c becomes ((a, b), c).
    while (xps.peekToken(1)) {
      groupExpr = new XSLExpr();
      groupExpr.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
      groupExpr.leftExpr = expr;
      groupExpr.rightExpr = ExprSingle.parse(xps);
      expr = groupExpr;
      // When caching is on and the new node as a whole cannot be cached, cacheSubExpr still caches
      // whichever operand can be.
      if (xps.isCachingExpr() && !expr.canCacheExpr()) {
        expr.cacheSubExpr();
      }
    }

    if (cpe != null)
      cpe.reportEventsNoParam(122, 1);
    
    return expr;
  }

  void    cacheSubExpr() throws XQException
  {
	if (leftExpr.canCacheExpr())
	  leftExpr = leftExpr.createCachedExpr();
	if (rightExpr.canCacheExpr())
      rightExpr = rightExpr.createCachedExpr();
  }
  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr() && rightExpr.canCacheExpr();
  }
  public String  getNormalizedExpr() throws XQException
  {
    StringBuffer  sb = new StringBuffer( leftExpr.getNormalizedExpr() );

    // In the normalized form, the two operands are joined by the digit 1.
    sb.append( 1);
    sb.append( rightExpr.getNormalizedExpr() );

    return  sb.toString();
  }
  public  void    evaluate(XPathRuntimeContext ctx)
    throws XSLException, XQException
  {
    ctx.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());

    leftExpr.evaluate(ctx);
    rightExpr.evaluate(ctx);

    // After both evaluations the right operand's value is on top, so it is popped and appended to
    // the left operand's value beneath it. That left value stays on the stack as this expression's
    // result.
    OXMLSequence  resultPeek = ctx.popExprValue();
    XPathSequence.concatSequence(ctx.peekExprValue(), resultPeek);

  }
  
  static boolean isXPath20Compatible(XSLParseString xps) {
	    // True for version 20 outside backward-compatible mode, or for version 10 in
	    // forward-compatible mode. For example, version 20 with backward compatibility gives
	    // false.
	    return ((xps.getXSLTVersion() == 20 && !xps.isBackwardCompatibilityMode()) || 
	            (xps.getXSLTVersion() == 10 &&  xps.isForwardCompatibilityMode()));    
  }

}
