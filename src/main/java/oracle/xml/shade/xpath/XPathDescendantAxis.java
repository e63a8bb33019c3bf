package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.DocumentType;
import org.w3c.shade.dom.Node;

/**
 * Descendant axis: replaces the context sequence with the matching descendants of each node in
 * it, in document order. A null step stands for node() with no predicates.
 */
class XPathDescendantAxis extends XPathAxis
{
    void getNodeList(XPathStep path, XPathRuntimeContext ctx) throws XSLException, XQException
    {
        collect(path, ctx, false);
    }

    /**
     * Shared by descendant and descendant-or-self: withSelf also tests each context node itself.
     */
    static void collect(XPathStep path, XPathRuntimeContext ctx, boolean withSelf)
        throws XSLException, XQException
    {
        OXMLSequence nsin, nsout;
        // Peeked, not popped: at the end the input sequence is replaced in place by the result.
        nsin = ctx.peekExprValue();
        boolean anyNode = (path == null) || path.anyNode;
        int nodeType = (path == null) ? 0 : path.nodeType;
        String ns = (path == null) ? null : path.nameSpace;
        String name = (path == null) ? null : path.name;

        XPathPredicate filter = (path == null) ? null : path.predicates;

        // Two scratch sequences are pushed; both are popped together at the end.
        nsout = ctx.pushExprValue();
        // nsout collects one context node's matches, and tmpns gathers the matches of all context
        // nodes.
        OXMLSequence tmpns = ctx.pushExprValue();

        int positionTest = 0;

        // A positive position test lets the walk stop once enough matches are collected for a
        // context node.
        if (filter != null) {
            if (filter.getPositionTest() > 0)
                positionTest = filter.getPositionTest();
        }

        while (nsin.next()) {
            XMLNode root = XPathSequence.nextNode(nsin);

            if (withSelf && (anyNode || root.checkTypeNSName(nodeType, ns, name)))
                XPathSequence.addNode(nsout, root);

            // only elements, documents and fragments have descendants on this axis
            if ((root instanceof XMLElement
                 || root.getNodeType() == Node.DOCUMENT_NODE
                 || root.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) &&
                !(positionTest > 0 && XPathSequence.getLength(nsout) >= positionTest)) {
                XMLNode node = (XMLNode)root.getFirstChild();
                while (node != null) {
                    // A document type is never a match, even for node().
                    if (!(node instanceof DocumentType) &&
                        (anyNode || node.checkTypeNSName(nodeType, ns, name))) {
                        XPathSequence.addNode(nsout, node);
                        // Stops after the asked-for count; for descendant::x[2], the walk ends at
                        // the second x.
                        if (positionTest > 0 &&
                            XPathSequence.getLength(nsout) == positionTest)
                            break;
                    }
                    // The walk never leaves root's subtree.
                    node = nextInSubtree(node, root);
                }
            }

            // Predicates are applied per context node, so positions count within its own
            // descendants.
            if (filter != null) {
                // An empty sequence is not filtered.
                if (nsout.getItemOccurrence() != 0) {
                    filter.filter(nsout, ctx);
                }
            }

            XPathSequence.mergeOrderedList(tmpns, nsout, true);
        }

        // The input is rewound and its content replaced, so the caller finds the result where the
        // input was.
        nsin.reset();
        XPathSequence.concatSequence(nsin, tmpns);

        // Pops both scratch sequences pushed above.
        ctx.popExprValue(2);
    }

    /**
     * The node after node in document order that is still inside root's subtree, or null.
     */
    static XMLNode nextInSubtree(XMLNode node, XMLNode root)
    {
        XMLNode next = (XMLNode)node.getFirstChild();
        // Children of a document type are not entered.
        if (next != null && !(node instanceof DocumentType))
            return next;
        // The climb stops at root, so root's own siblings are never visited; for a with children
        // b(c) and d, the order is b, c, d, then null.
        while (node != null && node != root) {
            next = (XMLNode)node.getNextSibling();
            if (next != null)
                return next;
            node = (XMLNode)node.getParentNode();
        }
        return null;
    }
}
