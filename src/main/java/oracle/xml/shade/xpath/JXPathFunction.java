package oracle.xml.shade.xpath;

import java.util.List;

import javax.xml.shade.xpath.XPathFunction;
import javax.xml.shade.xpath.XPathFunctionException;

/**
 * An extension function that also receives the context of the evaluation that calls it: the
 * context node, the variable resolver and the external context object (XPathContext).
 */
public interface JXPathFunction extends XPathFunction
{
  /**
   * Evaluates the function on args (the argument values as plain Java objects, or null when
   * there are none), within the evaluation context ctx.
   */
  Object evaluate(XPathContext ctx, List args) throws XPathFunctionException;
}
