/*
 * Memoizes a subexpression's value per context node. The first evaluation on a node stores a clone
 * of the result as a node property keyed by the normalized text. Later evaluations on that node
 * push a clone of the stored value instead of evaluating again. canCacheExpr returns false, so a
 * wrapper is never wrapped again.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class CachedExpr extends XSLExprBase
{
  private String normalizedExpr;

  CachedExpr(XSLExprBase subExpr, String normalizedExpr)
  {
    this.leftExpr = subExpr;
    this.normalizedExpr = normalizedExpr;
  }

  void cacheSubExpr() {}

  boolean canCacheExpr()
  {
    return false;
  }

  public String getNormalizedExpr() throws XQException
  {
    return leftExpr.getNormalizedExpr();
  }

  public void evaluate(XPathRuntimeContext runCtx) throws XSLException, XQException
  {
    runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());

    XMLNode contextNode = runCtx.getContextNode();

    // A null property means this node has no value stored under this key yet.
    OXMLSequence value = (OXMLSequence)contextNode.getProperty(normalizedExpr);

    if (value == null)
    {
      leftExpr.evaluate(runCtx);
      // Clones are taken both when storing and when pushing a hit, so the stack value and the
      // cached value are separate objects.
      value = (OXMLSequence)runCtx.peekExprValue().clone();

      contextNode.setProperty(normalizedExpr, value);
    }
    else
    {
      XPathSequence.concatSequence(runCtx.pushExprValue(), (OXMLSequence)value.clone());
    }
  }
}
