/*
 * Builds and evaluates left-associative binary arithmetic nodes over two precedence levels. parse
 * chains operands that come from parseMultExpr, and parseMultExpr chains operands that come from
 * UnaryExpr, so operators matched at the inner level bind tighter. Each node stores the operator
 * code from the parser and its left and right children. At run time both children push values on
 * the runtime context's expression stack, and only the right one is popped. Caching, normalization
 * and evaluation all recurse through leftExpr and rightExpr.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class AdditiveExpr extends XSLExprBase
{
  AdditiveExpr()
  {
    super.setExprType(1048632);
  }

  static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
  {
    XSLExprBase ret = null;
    XPathCompileEvents compileEvents = p.getXPathCompileEvents();

    ret = parseMultExpr(p);
    // Each matched operator wraps the tree built so far as its left operand, so a op b op c
    // becomes (a op b) op c.
    while(p.peekToken(100))
    {
      if (compileEvents != null)
      {
        compileEvents.reportEventsNoParam(102, 0);
      }
      XSLExprBase addExpr = new AdditiveExpr();
      addExpr.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());
      addExpr.operator = p.getOperator();
      addExpr.leftExpr = ret;
      addExpr.rightExpr = parseMultExpr(p);

      ret = addExpr;

      // When the new node can't be cached as one unit, only those of its children that can be
      // cached are replaced by cached forms.
      if (p.isCachingExpr())
      {
        if (!ret.canCacheExpr())
          ret.cacheSubExpr();
      }

      if (compileEvents != null)
      {
        compileEvents.reportEventsWithIntParam(102, 1, ((AdditiveExpr)addExpr).operator, 0);
      }
    }

    return ret;
  }

  static XSLExprBase parseMultExpr(XSLParseString p) throws XSLException, XQException
  {
    XSLExprBase ret = null;
    XPathCompileEvents compileEvents = p.getXPathCompileEvents();

    ret = UnaryExpr.parse(p);
    while(p.peekToken(101))
    {
      if (compileEvents != null)
      {
        compileEvents.reportEventsNoParam(110, 0);
      }
      // Nodes at this tighter level are also AdditiveExpr objects and differ only in the operator
      // code they store.
      XSLExprBase addExpr = new AdditiveExpr();
      addExpr.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());
      addExpr.operator = p.getOperator();
      addExpr.leftExpr = ret;
      addExpr.rightExpr = UnaryExpr.parse(p);

      ret = addExpr;

      if (p.isCachingExpr())
      {
        if (!ret.canCacheExpr())
          ret.cacheSubExpr();
      }

      if (compileEvents != null)
      {
        compileEvents.reportEventsWithIntParam(110, 1, ((AdditiveExpr)addExpr).operator, 0);
      }
    }
    return ret;
  }


  void cacheSubExpr() throws XQException
  {
    if (leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();

    if (rightExpr.canCacheExpr())
      rightExpr = rightExpr.createCachedExpr();
  }

  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr() &&
    rightExpr.canCacheExpr();
  }


  public String getNormalizedExpr() throws XQException
  {
    StringBuffer sb = new StringBuffer(leftExpr.getNormalizedExpr());
    sb.append(operator);
    sb.append(rightExpr.getNormalizedExpr());

    return sb.toString();
  }

  public void evaluate(XPathRuntimeContext runCtx)
    throws XSLException, XQException
  {
    runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());

    // The left value is peeked, not popped. After the right value is popped below, the left slot
    // is the only value this call leaves on the stack, and it is handed to XPathSequence with the
    // right value.
    leftExpr.evaluate(runCtx);
    OXMLSequence oxmlSeq0 = runCtx.peekExprValue();

    rightExpr.evaluate(runCtx);
    // 2.0 arithmetic is used for version 20 outside backward-compatibility mode, or for version 10
    // in forward-compatibility mode. Every other combination takes the 1.0 routine.
    if (( this.getXSLTVersion() == 20 && !this.isBackwardCompatibilityMode() )
      || ( this.getXSLTVersion() == 10 && this.isForwardCompatibilityMode() ))
    {
      XPathSequence.arithmetic20(oxmlSeq0, runCtx.popExprValue(), operator);
    }
    else
    {
      XPathSequence.arithmetic(oxmlSeq0, runCtx.popExprValue(), operator);
    }
  }
}
