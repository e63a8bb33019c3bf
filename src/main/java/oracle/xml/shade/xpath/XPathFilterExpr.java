package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

/**
 * A filter expression: a primary expression (literal, number, variable reference, parenthesized
 * expression, function call, or "." under XPath 2.0 rules) with optional predicates. Variable
 * references, "." and built-in function calls filter their own value; the other primaries are
 * wrapped in an XPathFilterExpr that applies the predicates.
 */
class XPathFilterExpr extends XSLExprBase
{
  /**
   * Returns null without consuming anything when the next token does not start a primary
   * expression, so the caller can parse an axis step instead.
   */
  static XSLExprBase parse(XSLParseString xps) throws XSLException, XQException
  {
    XSLExprBase primary = null;
    int token = xps.peekToken();
    boolean parenthesized = false;

    switch (token)
    {
      case 109:     // literal or number
        primary = XPathConstantExpr.parse(xps);
        break;
      case 7:       // $name
        primary = XPathVarReference.parse(xps);
        break;
      case 25:      // ( expr )
        // Consumes "(" before the inner expression is parsed. The next token must be the closing
        // one, or error 1019 reports the token found.
        xps.nextToken();
        primary = XSLExpr.parse(xps);
        if (xps.nextToken() != 26)
          throw new XPathException(1019, ")", xps.getCurrentToken());
        // A parenthesized primary is never given the predicates itself; it is wrapped in a filter,
        // so ($x)[1] filters the whole value of $x.
        parenthesized = true;
        break;
      case 3:       // "." is a primary only under XPath 2.0 rules; otherwise it is a step
        if (!xps.isPattern() && XSLExpr.isXPath20Compatible(xps))
          primary = XPathContextItemExpr.parse(xps);
        break;
      case 113:     // function call
        switch (xps.getFunctionType())
        {
          case 600:
            String fname = xps.getLocalName();
            // true and false are parsed as constants rather than as function calls.
            if (fname.equals("true") || fname.equals("false"))
              primary = XPathConstantExpr.parse(xps);
            else
              primary = XPathFunctionCall.parse(xps);
            break;
          case 601:
            primary = XPathExtFunction.parse(xps);
            break;
          case 602:
            primary = XPathXSLFunction.parse(xps);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    // Reached for "." in a pattern or outside XPath 2.0 rules, for an unlisted token, or when the
    // function parser declined. No token has been consumed in those cases.
    if (primary == null)
      return null;

    // With no predicate token next, the primary is returned as it is, without a filter around it.
    if (xps.peekToken() != 27)
      return primary;

    XPathCompileEvents ce = xps.getXPathCompileEvents();
    if (ce != null)
      ce.reportEventsNoParam(107, 0);

    XPathPredicate predicates = new XPathPredicate(xps);
    XSLExprBase ret;
    // these primaries apply their own predicates when they evaluate
    if (!parenthesized && primary.predicates == null &&
        (primary instanceof XPathVarReference ||
         primary instanceof XPathContextItemExpr ||
         primary instanceof XPathFunctionCall))
    {
      // The primary.predicates == null test above keeps predicates already attached from being
      // replaced. A primary that has them is wrapped in a filter instead.
      primary.setPredicate(predicates);
      ret = primary;
    }
    else
    {
      XPathFilterExpr filter = new XPathFilterExpr();
      filter.setCompatibilityFlags(xps.getXSLTVersion(),
                                   xps.isBackwardCompatibilityMode(),
                                   xps.isForwardCompatibilityMode());
      filter.leftExpr = primary;
      filter.predicates = predicates;
      // The filter keeps the primary's type, since predicates only drop items.
      filter.setExprType(primary.getExprType());
      filter.priority = 0.5f;
      ret = filter;
    }
    // When caching is on, an expression that cannot be cached as a whole still caches its
    // cacheable parts.
    if (xps.isCachingExpr() && !ret.canCacheExpr())
      ret.cacheSubExpr();

    if (ce != null)
      ce.reportEventsNoParam(107, 1);
    return ret;
  }

  void cacheSubExpr() throws XQException
  {
    if (leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();
    if (predicates != null)
      predicates.cacheSubExpr();
  }

  boolean canCacheExpr()
  {
    // Cacheable only when the primary and every predicate are.
    return leftExpr.canCacheExpr() &&
           (predicates == null || predicates.canCacheExpr());
  }

  public boolean isRelIndependent()
  {
    return leftExpr.isRelIndependent() &&
           (predicates == null || predicates.isRelIndependent());
  }

  public String getNormalizedExpr() throws XQException
  {
    StringBuffer sb = new StringBuffer();
    sb.append(25);
    sb.append(leftExpr.getNormalizedExpr());
    sb.append(26);
    if (predicates != null)
      sb.append(predicates.getNormalizedExpr());
    return sb.toString();
  }

  /**
   * Computed once and kept in flag; a value below zero means not computed yet.
   */
  int checkPosLastFN()
  {
    // The predicates have their own context, so only the primary's use counts here.
    if (flag < 0)
      flag = leftExpr.checkPosLastFN();
    return flag;
  }

  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException
  {
    context.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(),
                                  isForwardCompatibilityMode());
    leftExpr.evaluate(context);
    if (predicates != null)
      filterPredicates(context);
  }
}
