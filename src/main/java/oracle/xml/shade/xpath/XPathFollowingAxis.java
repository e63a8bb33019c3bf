package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNamespace;

import org.w3c.shade.dom.DocumentType;

/**
 * Walks forward in document order from each context node, skipping its descendants, and
 * collects matching nodes.
 */
class XPathFollowingAxis extends XPathAxis
{
    /**
     * Replaces the context sequence on top of the stack with the document-ordered nodes that
     * follow any of its nodes. The two working sequences pushed here are popped again before
     * returning.
     */
    void getNodeList(XPathStep path, XPathRuntimeContext ctx) throws XSLException, XQException
    {
        OXMLSequence nsin, nsout;
        nsin = ctx.peekExprValue();
        boolean anyNode = path.anyNode;
        int nodeType = path.nodeType;
        String ns = path.nameSpace;
        String name = path.name;

        XPathPredicate filter = path.predicates;

        nsout = ctx.pushExprValue();
        OXMLSequence tmpns = ctx.pushExprValue();

        // A positive position test lets the walk stop early. Zero means every match is collected.
        int positionTest = 0;

        if (filter != null) {
            if (filter.getPositionTest() > 0)
                positionTest = filter.getPositionTest();
        }

        // Each context node is walked and filtered on its own, because predicate positions count
        // along the axis from that node.
        while (nsin.next()) {
            XMLNode startNode = XPathSequence.nextNode(nsin);
            XMLNode node;

            // The children of an attribute's (or namespace node's) owner element follow the
            // attribute, so the walk starts inside that element; any other node's descendants are
            // skipped.
            if (startNode.getNodeType() == XMLNode.ATTRIBUTE_NODE) {
                XMLNode owner = (XMLNode)((XMLAttr)startNode).getOwnerElement();
                node = (owner == null) ? null : next(owner, false);
            }
            else if (startNode instanceof XSLNamespace) {
                XMLNode owner = (XMLNode)startNode.getParentNode();
                node = (owner == null) ? null : next(owner, false);
            }
            else
                node = next(startNode, true);

            while (node != null) {
                // Document type nodes are never returned, even though the walk can step onto them.
                if (!(node instanceof DocumentType) &&
                    (anyNode || node.checkTypeNSName(nodeType, ns, name))) {
                    XPathSequence.addNode(nsout, node);

                    // With a position test of N the walk stops at the Nth match.
                    if (positionTest > 0 &&
                        XPathSequence.getLength(nsout) == positionTest)
                        break;
                }
                node = next(node, false);
            }

            if (filter != null) {
                if (nsout.getItemOccurrence() != 0) {
                    filter.filter(nsout, ctx);
                }
            }

            // Each context node's matches are merged into tmpns in document order.
            XPathSequence.mergeOrderedList(tmpns, nsout, true);
        }
        // nsin is emptied and refilled with the result, so the caller finds the result where the
        // input was.
        nsin.reset();
        XPathSequence.concatSequence(nsin, tmpns);

        ctx.popExprValue(2);
        return;
    }

    /**
     * The next node in document order; with skipChildren the node's own subtree is passed
     * over.
     */
    private static XMLNode next(XMLNode node, boolean skipChildren)
    {
        // A document type node's children are never entered.
        if (!skipChildren && !(node instanceof DocumentType)) {
            XMLNode child = (XMLNode)node.getFirstChild();
            if (child != null)
                return child;
        }
        // Climbs the ancestors until one has a next sibling. Past the last node of the tree the
        // result is null and the walk ends.
        while (node != null) {
            XMLNode sibling = (XMLNode)node.getNextSibling();
            if (sibling != null)
                return sibling;
            node = (XMLNode)node.getParentNode();
        }
        return null;
    }
}
