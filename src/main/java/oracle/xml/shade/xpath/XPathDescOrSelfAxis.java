package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

/**
 * Descendant-or-self axis: like the descendant axis, but each context node is tested first, so
 * it can appear in the result. A null step (used for "//") keeps every node.
 */
class XPathDescOrSelfAxis extends XPathAxis
{
    void getNodeList(XPathStep path, XPathRuntimeContext ctx) throws XSLException, XQException
    {
        // withSelf adds each context node ahead of its descendants, so document order is kept.
        XPathDescendantAxis.collect(path, ctx, true);
    }
}
