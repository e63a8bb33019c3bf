/*
 * Evaluates a parent step for each node of the sequence on top of the runtime context's value
 * stack. It keeps the parent if it passes the node test and runs the step's predicates on that
 * single-node list. Non-empty results are merged into an accumulator, and the reset input sequence
 * then receives them before the two pushed scratch sequences are popped.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathParentAxis extends XPathAxis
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

        XMLNode node = null;
        XMLNode pNode = null;
        while(nsin.next())
        {
            node = XPathSequence.nextNode(nsin);
            // In the DOM an attribute's getParentNode returns null, so its owner element serves as
            // its parent.
            if (node instanceof XMLAttr)
                pNode = (XMLNode)((XMLAttr)node).getOwnerElement();
            else
            {
                pNode = (XMLNode)node.getParentNode();
                // A node without a parent, such as the root, contributes nothing.
                if(pNode == null) continue;
            }

            if( anyNode || pNode.checkTypeNSName(nodeType, ns, name))
            {
                XPathSequence.addNode(nsout, pNode);

                if(filter != null)
                {
                    filter.filter(nsout, ctx);
                }

                // Merging only non-empty lists leaves the accumulator unchanged when a predicate
                // rejects the parent.
                if(nsout.getItemOccurrence() != 0)
                {
                    XPathSequence.mergeOrderedList(tmpns, nsout, true);
                }
            }
        }

        nsin.reset();
        XPathSequence.concatSequence(nsin, tmpns);

        ctx.popExprValue(2);
        return;
    }
}
