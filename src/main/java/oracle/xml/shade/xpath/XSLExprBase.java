/*
 * Base node of the parsed XPath expression tree. The static factories run an XSLParseString over
 * the text and take the root from XSLExpr.parse or XSLNodeSetExpr.parse. They then copy the
 * parser's version and compatibility flags onto that root, reject trailing tokens and may wrap the
 * root in a CachedExpr. Each node holds left and right children, an operator code, a type bit
 * field built from XSLExprConstants, optional predicates and a template priority. Subclasses
 * implement evaluate, which leaves its result on the runtime context's value stack, and the typed
 * getters here call evaluate and then pop that one value.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;

import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

public abstract class XSLExprBase implements XSLExprConstants, Expr
{
  /**
   * Child nodes of a binary node; checkPosLastFN and getPositionTest recurse into both without a
   * null check, so those methods need both children set.
   */
  XSLExprBase          leftExpr, rightExpr;
  /**
   * Bit field of value-kind and cardinality bits from XSLExprConstants, read by isExprType and
   * mayBeExprType.
   */
  int                  exprType;
  XPathPredicate       predicates;
  /**
   * Operator code; getPositionTest treats 210 to 221 as comparisons and 107 as a node that merges
   * two position tests.
   */
  int                  operator;
  /**
   * Template priority used to resolve rule conflicts, read and written through getPriority and
   * setPriority.
   */
  float                priority;
  int                  version;
  /**
   * Starts at -1 so checkPosLastFN can tell that nothing is cached yet; setFlag also ORs the CTX_
   * and BACK_AXIS bits into it.
   */
  int                  flag         = -1;
  /**
   * Set by each factory from parser.hasBackwardAxis and read by hasBackAxis.
   */
  boolean              backAxis     = false;
  boolean              bkwdCompFlag, fwdCompFlag;

  /**
   * Each constant is a distinct single bit for flag, so several can be ORed together and tested
   * one at a time with hasFlag.
   */
  static final int     CTX_POSITION = 0x01;
  static final int     CTX_SIZE     = 0x02;
  static final int     CTX_NODE     = 0x04;
  static final int     BACK_AXIS    = 0x08;    

  /**
   * Copies this node's state into expr. Children and predicates are copied by reference, so both
   * nodes share the same subtrees, and predicates are dropped when keepPredicate is false. flag
   * and backAxis are not copied, so the target keeps its own values.
   */
  void clone(XSLExprBase expr, boolean keepPredicate) {
    expr.leftExpr   = leftExpr;
    expr.rightExpr  = rightExpr;
    expr.exprType   = exprType;
    if (keepPredicate) 
      expr.predicates = predicates;
    else
      expr.predicates = null;
      
    expr.operator = operator;
    expr.priority = priority;
    expr.version     = version;
    expr.bkwdCompFlag = bkwdCompFlag;
    expr.fwdCompFlag  = fwdCompFlag;    
  }

  XPathPredicate getPredicate() {
    return predicates;
  }

  void setPredicate(XPathPredicate predicates) {
    this.predicates = predicates;
  }

  /**
   * Creates the XPath expression; returns the root node of the parsed XPath tree
   * @param expr XPath expression string
   * @param nsResolver Resolver to evaluate namespaces in expression string
   * @param context Stylesheet the expression belongs to
   */
  public static XSLExprBase createExpression(String expr, NSResolver nsResolver, XSLStylesheet context)
   throws XSLException,XQException {
    // An empty expression is rejected with error 1025 before any parser is created.
    if (expr == "") {
      throw new XPathException(1025);
    }

    XSLParseString parser = new XSLParseString(expr, nsResolver, context);
    // When the resolver is a stylesheet node, the parser takes that node's XSLT version and
    // compatibility modes; otherwise it uses version 10 with both modes off.
    if (nsResolver instanceof XSLNode) {
      XSLNode xsln  = (XSLNode) nsResolver;
      parser.setXSLNode(xsln);
      parser.setCompatibilityFlags(xsln.getXSLTVersion(), xsln.isBackwardCompatibilityMode(), xsln.isForwardCompatibilityMode());
    }
    else {
      parser.setCompatibilityFlags(10, false, false);
    }
    // XSLExpr.parse consumes tokens and returns the root node; the parser's flags are then copied
    // onto the root so evaluation runs in the same mode the text was parsed in.
    XSLExprBase ret = XSLExpr.parse(parser);
    ret.setCompatibilityFlags(parser.getXSLTVersion(), parser.isBackwardCompatibilityMode(), parser.isForwardCompatibilityMode());
    // Any token left other than EOF means the parse ended before the text did, which raises error
    // 1026 carrying the expression string.
    if (parser.nextToken() != EOF) {
      throw new XPathException(1026, new String(parser.getExprString()));
    }
    // Caching needs both the parser setting and the tree's own canCacheExpr; the root is then
    // replaced by a CachedExpr built from its normalized text.
    if (parser.isCachingExpr() && ret.canCacheExpr()) {
      ret = ret.createCachedExpr();
    }
    // Set after the possible CachedExpr wrap, so the node actually returned carries the
    // backward-axis mark.
    ret.backAxis = parser.hasBackwardAxis();
    return ret;
  }

   /**
   * Creates the XPath expression; returns the root node of the parsed XPath tree
   * @param expr XPath expression string
   * @param nsResolver Resolver to evaluate namespaces in expression string
   * @param xsltVersion XSLT version used for parsing
   */
  public static XSLExprBase createExpression(String expr, NSResolver nsResolver, int xsltVersion)
   throws XSLException,XQException {
    if (expr == "") {
      throw new XPathException(1025);
    }

    // Variant with an explicit version: no stylesheet is passed to the parser, and both
    // compatibility modes are forced off even when the resolver is an XSLNode, which here only
    // feeds setXSLNode.
    XSLParseString parser = new XSLParseString(expr, nsResolver, null);
    if (nsResolver instanceof XSLNode) {
      parser.setXSLNode((XSLNode) nsResolver);
    }
    parser.setCompatibilityFlags(xsltVersion, false, false);
    XSLExprBase ret = XSLExpr.parse(parser);
    ret.setCompatibilityFlags(xsltVersion, false, false);
    if (parser.nextToken() != EOF) {
      throw new XPathException(1026, new String(parser.getExprString()));
    }
    if (parser.isCachingExpr() && ret.canCacheExpr()) {
      ret = ret.createCachedExpr();
    }
    ret.backAxis = parser.hasBackwardAxis();
    return ret;
  }


  /**
   * Creates the XPath pattern; returns the root node of the parsed XPath tree
   * @param expr XPath expression string
   * @param nsResolver Resolver to evaluate namespaces in expression string
   * @param allowVar Passed to the parser as the variable restriction flag
   * @param context Stylesheet the pattern belongs to
   */
  public static XSLExprBase createPattern(String expr, NSResolver nsResolver, boolean allowVar, XSLStylesheet context)
   throws XSLException ,XQException {
    if (expr == "") {
      throw new XPathException(1025);
    }
    // Parses a match pattern with the same empty-text and trailing-token checks as
    // createExpression, but in pattern mode, with the variable restriction set and starting from
    // XSLNodeSetExpr.parse; the result is never wrapped in a CachedExpr.
    XSLParseString parser = new XSLParseString(expr, nsResolver, context);
    if (nsResolver instanceof XSLNode) {
      parser.setXSLNode((XSLNode) nsResolver);
    }
    if (nsResolver instanceof XSLNode) {
      XSLNode xsln  = (XSLNode) nsResolver;
      parser.setCompatibilityFlags(xsln.getXSLTVersion(), xsln.isBackwardCompatibilityMode(), xsln.isForwardCompatibilityMode());
    }
    else {
      parser.setCompatibilityFlags(10, false, false);
    }

    parser.setVarRestricted(allowVar);
    parser.setPattern(true);
    XSLExprBase ret = XSLNodeSetExpr.parse(parser);
    ret.setCompatibilityFlags(parser.getXSLTVersion(), parser.isBackwardCompatibilityMode(), parser.isForwardCompatibilityMode());
    if (parser.nextToken() != EOF) {
      throw new XPathException(1026, new String(parser.getExprString()));
    }
    ret.backAxis = parser.hasBackwardAxis();
    return ret;
  }

  public void setEvaluationHints(String hint, Object value) {
  }

  public boolean isStreamable() {
    return false;
  }

  public ArrayList getStepList() {
    return null;
  }

  public boolean isSimpleExpr() {
    return false;
  }

  void setExprType(int type) {
    this.exprType = type;
  }
  
  public int getExprType(){
    return exprType;
  }
  
  //type is a bit field; true if all type bits of this expression (bit 0 ignored) are in the given type
  boolean isExprType(int type) {
    // The mask 0xfffffe keeps bits 1 to 23, so ANYSIMPLEVALUE and the cardinality bits SINGLETON,
    // SEQUENCE, MIXED_SEQ and EMPTY_SEQ are ignored. Example: exprType STRINGVALUE|SINGLETON
    // tested against ATOMICVALUE masks to 2 on both sides and gives true; tested against
    // NUMERICVALUE the left side is 0, so it gives false.
    return ( (((exprType & type) & 0xfffffe) == (exprType & 0xfffffe)));
  }
  
  boolean mayBeExprType(int type) {
    // True when at least one masked kind bit is shared, whereas isExprType needs all of them; for
    // example, STRINGVALUE|SINGLETON tested against STRING_SEQ gives true.
    return ( ((exprType & type) & 0xfffffe) > 0);
  }
  
  int checkPosLastFN() {
    // A negative flag means the result is not computed yet; the OR of both children's results is
    // then stored in flag and returned on later calls without recursing.
    if (flag < 0) {
      flag = leftExpr.checkPosLastFN() | rightExpr.checkPosLastFN();
    }
    return flag;
  }
  
  XSLExprBase createCachedExpr() throws XQException {
    // Wraps this node together with its normalized text; the factories check canCacheExpr before
    // calling this.
    return new CachedExpr(this, getNormalizedExpr());
  }
  
  public boolean canCacheValue() {
    return canCacheExpr();
  }
  
  public boolean isRelIndependent() {
    return false;
  }  
  
  abstract void cacheSubExpr() throws XQException;
  abstract boolean canCacheExpr();
  public abstract String getNormalizedExpr() throws XQException;   
  public abstract void evaluate(XPathRuntimeContext context) throws XSLException, XQException;
  
  public void streamingEvaluate(XPathRuntimeContext context) throws XSLException, XQException {
    // The default streaming evaluation simply runs the normal evaluation.
    evaluate(context);
  }

  /**
   * Get the value of XPath expression
   * @param context Runtime context to evaluate in
   */
  public OXMLSequence getValue(XPathRuntimeContext context) throws XSLException, XQException {
    // evaluate leaves its result on the context's value stack; that result is popped and its items
    // are concatenated into a fresh XPathSequence bound to the same context.
    evaluate(context);
    XPathSequence seq = new XPathSequence(context);
    XPathSequence.concatSequence(seq, context.popExprValue());
    return seq;
  }

  
  public boolean testBooleanExpr(XPathRuntimeContext context) throws XSLException, XQException {
    // Each typed getter follows the same two steps: evaluate, then pop that single result and
    // convert it with the matching XPathSequence helper, so the stack depth after the call equals
    // the depth before it.
    evaluate(context);
    return XPathSequence.getBooleanValue(context.popExprValue());
  }

  public String getStringValue(XPathRuntimeContext context) throws XSLException, XQException {
    evaluate(context);
    return XPathSequence.getStringValue(context.popExprValue());
  } 
  
  public double getNumberValue(XPathRuntimeContext context) throws XSLException, XQException {
    evaluate(context);
    return XPathSequence.getNumberValue(context.popExprValue()); 
  }

  XMLDocumentFragment getResultTree(XPathRuntimeContext context) throws XSLException, XQException {
    evaluate(context);
    return XPathSequence.getResultTreeValue(context.popExprValue());
  }

  Object getExtensionValue(XPathRuntimeContext context) throws XSLException, XQException {
    evaluate(context);
    return XPathSequence.getExtensionValue(context.popExprValue()); 
  }
 
  boolean isAttrExpr() {
    // Only operator 210 qualifies, and then only when the left child is both an XPathStep and an
    // XPathConstantExpr with anchor type 2.
    if (operator != 210) return false;
    if (leftExpr instanceof XPathStep && leftExpr instanceof XPathConstantExpr) {
      if (((XPathStep)leftExpr).getAnchorType() == 2) {
        return true;
      }
    }
    return false;
  }

  final int getPositionTest() {
    // operators 210..221 are comparisons
    if (operator >= 210 && operator <= 221) {
      // 211 and 217 never yield a position test. With a constant on the left and position() on the
      // right, the accepted operators are 210, 216, 214, 220, 215 and 221; with the operands
      // swapped they are 210, 216, 212, 218, 213 and 219. In either order the constant's position
      // value is returned.
      if (operator == 211 || operator == 217) {
        return 0;
      }

      if (leftExpr instanceof XPathConstantExpr && rightExpr instanceof XPathFunctionCall) {
        if ((operator == 210 || operator == 216 
              || operator == 214 || operator == 220
              || operator == 215 || operator == 221)) {
          XPathFunctionCall func;
          XPathConstantExpr cexpr;

          func =(XPathFunctionCall)rightExpr;
          cexpr =(XPathConstantExpr)leftExpr;
          if (func.funcId == POSITIONFN) {
            return cexpr.getPositionValue();
          }
        }
      }

      if (leftExpr instanceof XPathFunctionCall && rightExpr instanceof XPathConstantExpr) {
        if ((operator == 210 || operator == 216 
              || operator == 212 || operator == 218
              || operator == 213 || operator == 219)) {
          XPathFunctionCall func;
          XPathConstantExpr cexpr;

          func  = (XPathFunctionCall)leftExpr;
          cexpr = (XPathConstantExpr)rightExpr;
          if (func.funcId == POSITIONFN) {
            return cexpr.getPositionValue();
          }
        }
      }
    } else if (operator == 107) {
      // Merges the tests of both children: a left value of 0 yields the right value, and when both
      // are nonzero the smaller wins, so 4 and 2 give 2, and 2 and 5 also give 2.
      int t1 = leftExpr.getPositionTest();
      int t2 = rightExpr.getPositionTest();
      if (t1 == 0 || t2 <= t1) {
        return t2;
      }
      if (t2 == 0 || t1 <= t2) {
        return t1;
      }
    } else if (this instanceof XPathConstantExpr) {
      // A bare constant is its own position test.
      return ((XPathConstantExpr)this).getPositionValue();
    }
    // 0 means no position test was recognised.
    return 0;
  }

  protected void filterPredicates(XPathRuntimeContext ctx) throws XPathException, XSLException, XQException {
    // Peeks rather than pops, so the input stays on the stack while predicates.filter works on the
    // same sequence. Anything other than a sequence of zero or more nodes raises error 1022, and
    // predicates must be set before this is called.
    OXMLSequence inp = ctx.peekExprValue(); 
    if (!inp.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
      throw new XPathException(1022);
    }
    predicates.filter(inp, ctx);
  }  

  public XSLExprBase matchPattern(XMLNode node, float priority, XSLTContext xslCtx) throws XSLException ,XQException {
    // The base node matches nothing, so it returns null here, false from matchNodeList and 0 from
    // the priority comparison.
    return null;
  }
  
  boolean matchNodeList(XMLNode node, OXMLSequence list, XSLTContext ctx) throws XSLException, XQException {
    return false;
  }

  public int matchPattern(XSLExprBase expr, float priority) throws XSLException {
    return 0;
  }

  /**
   * Get the priority of this XPathExpression, used to resolve conflicts
   * in XSL template rule matching.
   * @returns priority of this expression
   */

  public float getPriority() throws XSLException {
    return priority;
  }

  /** Set the priority of this expression. Priority is used to resolve
   * conflicts in XSL template rule matching.
   * @param priority usage of priority in XSLT
   */
  public void setPriority(float priority) throws XSLException {
    this.priority=priority;
  }

  /**
   * Returns the anchor type of a location path; -1 for this expression.
   */
  public int getAnchorType() throws XSLException {
    return -1;
  }

  /**
   * Stores the anchor name in the given array; does nothing for this expression.
   */
  public void getAnchorName(String[] names) throws XSLException { 
  }

  void setCompatibilityFlags(int version, boolean bcomp, boolean fcomp) {
    // Stores the version and both mode flags; the factories call this on the root right after
    // parsing.
    this.version     = version;
    this.bkwdCompFlag = bcomp;
    this.fwdCompFlag  = fcomp;
  }
    
  int getXSLTVersion() {
    return version;
  }
    
  boolean isBackwardCompatibilityMode() {
    return bkwdCompFlag;
  }
    
  boolean isForwardCompatibilityMode() {
    return fwdCompFlag;
  }

  boolean hasBackAxis() {
    return backAxis;
  }

  void setFlag(int f) {
    // Bits are only ORed in here, never cleared.
    flag |= f;
  }

  boolean hasFlag(int f) {
    // True when any bit of f is also set in flag.
    return (f & flag) > 0; 
  }
}
