/*
 * Parses a for expression with one or more bindings and evaluates it by iteration. The bindings
 * form a right-leaning chain of ForExpr nodes. Each node's leftExpr is its binding sequence and
 * its rightExpr is the next ForExpr, and the last node's rightExpr is the return expression.
 * Variable names are pushed on the stylesheet's variable stack while parsing and popped together
 * at the end. At run time each node binds one item at a time and collects what its rightExpr
 * produces.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;

class ForExpr extends XSLExprBase
{
  static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
  {
    // Without TK_FOR_DOLLAR, parsing falls through to QuantifiedExpr.
    if(p.peekToken(TK_FOR_DOLLAR))
    {
      XPathCompileEvents compileEvents = p.getXPathCompileEvents();
      if (compileEvents != null)
      {
        compileEvents.reportEventsNoParam(XPathCompileEventsHandler.TYPE_FOR_EXPR, XPathCompileEventsHandler.EVENTSTART);
      }

      int count = 0;
      XSLStylesheet xss = p.getStylesheet();
      XSLExprBase ret = new ForExpr();
      ret.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());

      // A stylesheet is created when the parser has none, because the bindings are scoped through
      // its pushVariable and popVariable.
      if(xss == null) {
        xss = new XSLStylesheet(ret);
        p.xss = xss;
      }

      if(p.peekToken(TK_VARNAME))
      {
        ++count; // count for popVariable number
        String ns0 = p.getNamespace();
        String vn0 = p.getLocalName();

        // must have one binding
        if(p.peekToken(TK_IN))
        {
          ret.leftExpr = ExprSingle.parse(p);
          // The variable is pushed after its own binding expression is parsed. That expression
          // therefore can't see the variable, but later bindings and the return clause can.
          xss.pushVariable(ns0, vn0);

          XSLExprBase pexpr = ret;

          // may have other bindings
          while(p.peekToken(TK_COMMA))
          {
            // Example: for $x in A, $y in B return R builds ForExpr(left=A, right=ForExpr(left=B,
            // right=R)).
            pexpr.rightExpr = new ForExpr();

            if(p.peekToken(TK_DOLLAR) && p.peekToken(TK_VARNAME))
            {
              ++count;
              ns0 = p.getNamespace();
              vn0 = p.getLocalName();
              if (p.peekToken(TK_IN))
              {
                pexpr.rightExpr.leftExpr = ExprSingle.parse(p);
                xss.pushVariable(ns0, vn0);
                pexpr = pexpr.rightExpr;
              }
              else
                throw new XPathException(1013, "for");
            } 
            else
              throw new XPathException(1013, "for");
          }

          if(p.peekToken(TK_RETURN))
          {
            pexpr.rightExpr = ExprSingle.parse(p);
            // popVariable(count) removes every name pushed by this expression, for example 2 in
            // the two-binding case.
            xss.popVariable(count);

            // set expr type for it and its subExprs.
            ((ForExpr) ret).setForExprType();

            if (p.isCachingExpr())
            {
              if (!ret.canCacheExpr())
                ret.cacheSubExpr();
            }

            if (compileEvents != null)
            {
              compileEvents.reportEventsNoParam(XPathCompileEventsHandler.TYPE_FOR_EXPR, XPathCompileEventsHandler.EVENTSTART);
            }
            return ret;
          }
          else
            throw new XPathException(1013, "for");
        }
        else
          throw new XPathException(1013, "for");
      }
      else
        throw new XPathException(1013, "for");
    }
    else
      return QuantifiedExpr.parse(p);
  }
  
  /**
   * Recurses to the innermost node first. Each node's type is its rightExpr type with bit
   * 0x2000000 added, so the outer nodes take the return expression's type.
   */
  private void setForExprType()
  {
    if(rightExpr instanceof ForExpr)
      ((ForExpr) rightExpr).setForExprType();
    super.setExprType(rightExpr.getExprType() | 0x2000000);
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
    StringBuffer sb = new StringBuffer();
    sb.append(TK_FOR_DOLLAR);
    sb.append(leftExpr.getNormalizedExpr());
    sb.append(TK_RETURN);
    sb.append(rightExpr.getNormalizedExpr());

    return sb.toString();
  }

  public void evaluate(XPathRuntimeContext runCtx) throws XSLException, XQException
  {
    runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());

    leftExpr.evaluate(runCtx);
    OXMLSequence oxmlSeq0 = runCtx.peekExprValue();

    // The stack now holds the input, a binding sequence and a result accumulator. The two slots
    // above the input are popped at the end.
    OXMLSequence oxmlBSeq = runCtx.pushExprValue();
    OXMLSequence oxmlRSeq = runCtx.pushExprValue();

    // A single item is reused for every iteration. copyItem overwrites it, so the variable that
    // rightExpr sees holds the current input item.
    XPathItem binding = runCtx.allocItem();
    oxmlBSeq.appendItem(binding);

    while(oxmlSeq0.next())
    {
      binding.copyItem(oxmlSeq0.getItem());

      runCtx.pushVariable(oxmlBSeq);
      rightExpr.evaluate(runCtx);
      XPathSequence.concatSequence(oxmlRSeq, runCtx.popExprValue());
      runCtx.popVariable(1);
    }

    // The input slot is reset and passed with the collected results to concatSequence. Popping the
    // two scratch slots then leaves the input slot as this call's only value.
    oxmlSeq0.reset();
    XPathSequence.concatSequence(oxmlSeq0, oxmlRSeq);

    runCtx.popExprValue(2);
  }
}
