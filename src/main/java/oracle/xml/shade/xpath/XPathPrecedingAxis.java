/*
 * Evaluates a preceding step for each node of the sequence on top of the runtime context's value
 * stack. It walks backward through the document from each start node, skipping its ancestors, and
 * collects nodes that pass the node test in reverse document order. The step's predicates then run
 * on that list, which is merged into an accumulator. The reset input sequence receives the merged
 * nodes before the two pushed scratch sequences are popped.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNamespace;

class XPathPrecedingAxis extends XPathAxis
{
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

        XMLNode startNode = null;
        int positionTest = 0;

        if( filter != null )
        {
            if(filter.getPositionTest() > 0)
                positionTest = filter.getPositionTest();
        }

        while(nsin.next())
        {
            startNode = XPathSequence.nextNode(nsin);

            // Attributes and namespace nodes have no siblings, so the walk starts from their
            // element instead. The start node itself is never added.
            if(startNode.getNodeType() == XMLNode.ATTRIBUTE_NODE) {
                startNode = (XMLNode)((XMLAttr)startNode).getOwnerElement();
            }
            else if( startNode instanceof XSLNamespace )
                startNode = (XMLNode) startNode.getParentNode();

            XMLNode node = startNode;
            XMLNode pNode = (XMLNode)startNode.getParentNode();

            // Each step moves to the previous sibling's deepest last descendant, or else up to the
            // parent; parents equal to pNode are ancestors and are skipped while pNode climbs.
            // Example: in r(a(a1,a2),b(b1)), starting at b1 skips b and then yields a2, a1 and a;
            // r is then skipped. The walk ends when the parent becomes null.
            while(node != null)
            {
                if(node.getPreviousSibling() != null)
                {
                    node = (XMLNode)node.getPreviousSibling();
                    while(node.hasChildNodes())
                    {
                        node = (XMLNode)node.getLastChild();
                    }
                }
                else
                {
                    node = (XMLNode)node.getParentNode();
                    if(node != null)
                    {
                        // ancestors of the start node are not preceding nodes
                        if(node.isSameNode(pNode))
                        {
                            pNode = (XMLNode)pNode.getParentNode();
                            continue;
                        }
                    }
                }

                if(node != null)
                {
                    if(anyNode || node.checkTypeNSName(nodeType, ns, name))
                    {
                        XPathSequence.addNode(nsout, node);

                        // A positive position test ends the walk once that many matches are
                        // collected. Because nodes arrive in reverse document order, further nodes
                        // cannot reach that position.
                        if(positionTest > 0)
                        {
                            if(XPathSequence.getLength(nsout) == positionTest) break;
                        }
                    }
                }
            }

            if(filter != null)
            {
                if(nsout.getItemOccurrence() != 0)
                {
                    filter.filter(nsout, ctx);
                }
            }

            XPathSequence.mergeOrderedList(tmpns, nsout, false);
        }
        nsin.reset();
        XPathSequence.concatSequence(nsin, tmpns);

        ctx.popExprValue(2);
        return;
    }
}
