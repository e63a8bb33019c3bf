/*
 * Parses and evaluates XPath quantified expressions of the form some/every $v in E satisfies C.
 * Parsing turns each comma-separated binding into its own nested QuantifiedExpr, so the last node
 * of the chain holds the satisfies condition. While parsing, the variable scope is kept on the
 * stylesheet. At run time each node evaluates its binding sequence, binds one reused item to each
 * member in turn, evaluates its right side, and overwrites the binding sequence on the value stack
 * with a boolean, stopping at the first member that decides the answer.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;

/**
 * operator holds the quantifier token. leftExpr is the binding sequence, and rightExpr is either
 * the nested QuantifiedExpr for the next binding or the satisfies condition.
 */
class QuantifiedExpr extends XSLExprBase 
{                                     // some/every expression
  QuantifiedExpr() {
    super.setExprType(4);
  }

  static XSLExprBase parse(XSLParseString xps) 
    throws XSLException, XQException 
  {
    // Anything not starting with a quantifier token falls through to IfExpr, so this method is one
    // level of the precedence chain and not just a quantifier parser.
    int startToken = xps.peekToken();
    if (startToken!=TK_SOME_DOLLAR && startToken!=TK_EVERY_DOLLAR)
      return IfExpr.parse(xps);
    XPathCompileEvents cev = xps.getXPathCompileEvents();
    if (cev!=null)
      cev.reportEventsWithIntParam(XPathCompileEventsHandler.TYPE_QUANTIFIED_EXPR, XPathCompileEventsHandler.EVENTSTART, startToken, 0);
    XSLStylesheet stylesheet = xps.getStylesheet();
    QuantifiedExpr firstQuantifier  = new QuantifiedExpr();
    firstQuantifier.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
    firstQuantifier.operator = startToken;
    // Variables need a stylesheet scope, so one is created for standalone XPath, as ForExpr does.
    if (stylesheet == null) {
      stylesheet = new XSLStylesheet(firstQuantifier);
      xps.xss = stylesheet;
    }
    // This consumes the quantifier token, which already carries the dollar sign. The next token
    // must therefore be the variable name, whereas later bindings need a separate dollar token
    // first.
    xps.nextToken();
    //  $name in expr satisfies expr
    if (xps.nextToken() != TK_VARNAME)
      throw new XPathException(1013, "quantified");
    // processed counts the variables pushed onto the stylesheet scope so that popVariable below
    // removes exactly those.
    int processed = 1;
    String ns1 = xps.getNamespace();
    String name1  = xps.getLocalName();
    if (!xps.peekToken(TK_IN))
      throw new XPathException(1013, "quantified");
    firstQuantifier.leftExpr = ExprSingle.parse(xps);
    // The variable is pushed only after its own binding expression is parsed. It is therefore
    // visible in later bindings and in the satisfies clause, but not in its own in-expression.
    stylesheet.pushVariable(ns1, name1);
    /// if it's "some $x in expr, $y in expr satisfies expr"
    /// we need to divide it into "some $x in expr satisfies some $y in expr satisfies expr"
    QuantifiedExpr previousQuantifier = firstQuantifier;
    // Example: some $x in A, $y in B satisfies C makes Q1(x, A, Q2(y, B, C)), with processed
    // ending at 2.
    while (xps.peekToken(TK_COMMA)) {
      QuantifiedExpr quantifier = new QuantifiedExpr();
      quantifier.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(), xps.isForwardCompatibilityMode());
      quantifier.operator = startToken;
      if (xps.nextToken() != TK_DOLLAR || xps.nextToken() != TK_VARNAME) 
        throw new XPathException(1013, "quantified");
      ++processed;
      String ns2 = xps.getNamespace();
      String name2  = xps.getLocalName();
      if (!xps.peekToken(TK_IN))
        throw new XPathException(1013, "quantified");
      quantifier.leftExpr = ExprSingle.parse(xps);
      stylesheet.pushVariable(ns2, name2);
      previousQuantifier.rightExpr = quantifier;
      previousQuantifier = quantifier;
    }
    if (!xps.peekToken(TK_SATISFIES))
      throw new XPathException(1013, "quantified");
    // Only the innermost node of the chain receives the satisfies condition as its rightExpr.
    previousQuantifier.rightExpr = ExprSingle.parse(xps);
    stylesheet.popVariable(processed);

    // Only the outermost node is checked here, and its cacheSubExpr wraps whichever of its two
    // children can be cached.
    if(xps.isCachingExpr() && !firstQuantifier.canCacheExpr())
      firstQuantifier.cacheSubExpr();

    if (cev!=null)
      cev.reportEventsNoParam(XPathCompileEventsHandler.TYPE_QUANTIFIED_EXPR, XPathCompileEventsHandler.EVENTEND);

    return firstQuantifier;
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
    StringBuffer buf = new StringBuffer();
    // operator is an int, so it is appended as its decimal digits and not as keyword text.
    buf.append(operator);
    buf.append(leftExpr.getNormalizedExpr());
    buf.append(TK_SATISFIES);
    buf.append(rightExpr.getNormalizedExpr());
    return buf.toString();
  }

  /**
   * Leaves one boolean on the value stack in the slot where the binding sequence was pushed.
   */
  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException {
    context.setCompatibilityFlags(getXSLTVersion(),isBackwardCompatibilityMode(), isForwardCompatibilityMode());
    leftExpr.evaluate(context);
    // testSeq stays on the stack under varSeq. varSeq holds a single item that is overwritten for
    // each member, so every iteration binds the same sequence object.
    OXMLSequence  testSeq  = context.peekExprValue();
    OXMLSequence  varSeq   = context.pushExprValue();
    XPathItem     varNode  = context.allocItem();
    varSeq.appendItem(varNode);
    while (testSeq.next()) {
      varNode.copyItem(testSeq.getItem());
      context.pushVariable(varSeq);
      rightExpr.evaluate(context);
      // Popping the condition's value restores the stack to testSeq with varSeq above it.
      OXMLSequence exprValue = context.popExprValue();
      if (XPathSequence.getBooleanValue(exprValue)) {
        if (operator == TK_SOME_DOLLAR) {
          // Deciding case: testSeq is rewound and overwritten with the answer, then the binding
          // and varSeq are popped so the boolean is left on top.
          testSeq.reset();
          XPathSequence.setBooleanValue(testSeq, true);
          context.popVariable(1);
          context.popExprValue(1);
          return;
        }
      }
      else {             // false
        if (operator == TK_EVERY_DOLLAR) {
          testSeq.reset();
          XPathSequence.setBooleanValue(testSeq, false);
          context.popVariable(1);
          context.popExprValue(1);
          return;
        }
      }
      context.popVariable(1);
    }
    // No member decided the answer, so some yields false and every yields true. An empty binding
    // sequence follows this path, giving false for some and true for every.
    testSeq.reset();
    if (operator == TK_SOME_DOLLAR)
      XPathSequence.setBooleanValue(testSeq, false);
    else
      XPathSequence.setBooleanValue(testSeq, true);
    context.popExprValue(1);
  }
}
