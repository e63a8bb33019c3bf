package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

/**
 * A compiled XPath expression, as the parser hands it out (XSLExprBase and its cached form):
 * it evaluates onto the value stack of a runtime context, or yields its value as a sequence.
 */
public interface Expr
{
  /**
   * Evaluates the expression and pushes its value on the context's value stack.
   */
  void evaluate(XPathRuntimeContext context) throws XSLException, XQException;

  /**
   * The value of the expression, off the value stack.
   */
  OXMLSequence getValue(XPathRuntimeContext context) throws XSLException, XQException;

  /**
   * A normalized text of the expression, equal for expressions that compute the same value.
   */
  String getNormalizedExpr() throws XQException;
}
