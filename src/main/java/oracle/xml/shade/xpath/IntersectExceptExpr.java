/*
 * Parses and evaluates a chain of path expressions joined by set operators. parse collects each
 * operand in exprList and the operator read after it in opList, and evaluate combines the operand
 * results from left to right. Every operand must be able to yield nodes; this is checked at parse
 * time and again on the actual value. Entry i-1 of opList is the operator between operands i-1 and
 * i, both for evaluation and for getNormalizedExpr. The caching and position-function checks fold
 * over all operands.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

class IntersectExceptExpr
   extends XSLExprBase
{
   private FastVector opList;
   private FastVector exprList;

   IntersectExceptExpr()
      throws XSLException
   {
      // The node's type bits are fixed here at construction, and parse does not change them.
      setExprType(35651584);
      exprList = new FastVector();
      opList = new FastVector();
   }
   
   static XSLExprBase parse(XSLParseString xpath)
      throws XSLException,
             XQException
   {
      XPathCompileEvents xpce = xpath.getXPathCompileEvents();
      xpath.peekToken();
      XSLExprBase expr = PathExpr.parse(xpath);
      // A single path expression with no following token 103 is returned unchanged, so no wrapper
      // node is built.
      if (xpath.peekToken() != 103) {
         return expr;
      }
      if (xpce != null) {
         xpce.reportEventsNoParam(226, 0);
      }
      IntersectExceptExpr ixexpr = new IntersectExceptExpr();
      ixexpr.setCompatibilityFlags(xpath.getXSLTVersion(),
                                   xpath.isBackwardCompatibilityMode(),
                                   xpath.isForwardCompatibilityMode());
      ixexpr.exprList.addElement(expr);
      int op = xpath.getOperator();
      ixexpr.opList.addElement(Integer.valueOf(op));
      // An operand whose type can never include bit 2097152 fails at compile time with error 1038;
      // the same check applies to every later operand.
      if (!expr.mayBeExprType(2097152)) {
         throw new XPathException(1038);
      }

      while (xpath.peekToken(103)) {
         if (xpce != null) {
            xpce.reportEventsNoParam(226, 0);
         }
         xpath.peekToken();
         expr = PathExpr.parse(xpath);
         if (!expr.mayBeExprType(2097152)) {
            throw new XPathException(1038);
         }
         ixexpr.exprList.addElement(expr);
         int op1 = xpath.getOperator();
         ixexpr.opList.addElement(Integer.valueOf(op1));
         // The node keeps the highest priority found among the operands parsed in this loop.
         if (ixexpr.priority < expr.priority) {
            ixexpr.priority = expr.priority;
         }
         if (xpce != null) {
            xpce.reportEventsWithIntParam(226, 1, op1, 0);
         } 
      }

      expr = ixexpr;
      if (xpath.isCachingExpr() && !ixexpr.canCacheExpr()) {
         ixexpr.cacheSubExpr();
      }
      if (xpce != null) {
         xpce.reportEventsWithIntParam(226, 1, op, 0);
      }
      return expr;
   }

   @Override
   void cacheSubExpr()
      throws XQException
   {
      // Each cacheable operand is replaced in place with its cached form; operands that cannot be
      // cached stay as they are.
      int size = exprList.size();
      for (int i=0; i < size; i++) {
         XSLExprBase expr = (XSLExprBase)exprList.elementAt(i);
         if (expr.canCacheExpr()) {
            exprList.setElementAt(expr.createCachedExpr(), i);
         }
      }
   }
   
   @Override
   boolean canCacheExpr()
   {
      int size = exprList.size();
      for (int i=0; i < size; i++) {
         XSLExprBase expr = (XSLExprBase)exprList.elementAt(i);
         if (!expr.canCacheExpr()) {
            return false;
         }
      }
      return true;
   }

   @Override
   public String getNormalizedExpr()
      throws XQException
   {
      XSLExprBase expr = (XSLExprBase) exprList.elementAt(0);
      StringBuffer sb = new StringBuffer(expr.getNormalizedExpr());
      int size = exprList.size();
      // For operands A and B with operator 206 stored first, the text is A's normalized form, then
      // "206", then B's normalized form.
      for (int i=1; i < size; i++) {
         expr = (XSLExprBase) exprList.elementAt(i);
         sb.append(((Integer) opList.elementAt(i-1)).intValue());
         sb.append(expr.getNormalizedExpr());
      }
      return sb.toString();
   }

   @Override
   int checkPosLastFN()
   {
      if (flag >= 0) {
         return flag;
      }
      // The flag is reset to 0 before ORing, so the stored value is at least 0, which later calls
      // treat as already computed.
      flag = 0;
      int size = exprList.size();
      XSLExprBase expr;
      for (int i=0; i < size; i++) {
         expr = (XSLExprBase)exprList.elementAt(i);
         flag |= expr.checkPosLastFN();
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
      int size = exprList.size();
      XSLExprBase expr = (XSLExprBase) exprList.elementAt(0);
      expr.evaluate(xpcontext);
      // The first operand's value is peeked, not popped, so it stays on the stack as the result;
      // each later operand's value is popped and combined with it.
      XPathSequence seq2 = (XPathSequence) xpcontext.peekExprValue();
      // The runtime check is skipped when the static type already includes the node bit. Otherwise
      // the actual sequence must be a node sequence, or error 1038 is raised.
      if (!expr.isExprType(2097152) &&
          !seq2.isNodeSequence())
      {
         throw new XPathException(1038);
      }
      XPathSequence seq1;
      for (int i=1; i < size; i++) {
         expr = (XSLExprBase) exprList.elementAt(i);
         expr.evaluate(xpcontext);
         seq1 = (XPathSequence) xpcontext.popExprValue();
         if (!expr.isExprType(2097152) &&
             !seq1.isNodeSequence())
         {
            throw new XPathException(1038);
         }
         int op = ((Integer) opList.elementAt(i-1)).intValue();
         // Operator code 206 selects intersection; any other stored code is handled as except.
         if (op == 206) {
            XPathSequence.intersectSequence(seq2, seq1);
         }else {
            XPathSequence.exceptSequence(seq2, seq1);
         }
      }
   }
   
   @Override
   public void streamingEvaluate(XPathRuntimeContext xpcontext)
      throws XSLException,
             XQException
   {
      // Only a node with a single operand delegates streaming evaluation to that operand.
      if (exprList.size() == 1) {
         ((XSLExprBase) exprList.elementAt(0)).streamingEvaluate(xpcontext);
      }
   }
}
