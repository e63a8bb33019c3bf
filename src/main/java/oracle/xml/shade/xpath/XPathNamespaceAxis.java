/*
 * Evaluates a namespace step for each node of the sequence on top of the runtime context's value
 * stack. It collects the namespace nodes the context supplies for each element, keeps those whose
 * name passes the test, and applies the step's predicates to that list. It then merges the result
 * into an accumulator. The input sequence is reset and then receives the merged nodes before the
 * two pushed scratch sequences are popped.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathNamespaceAxis extends XPathAxis
{
    void getNodeList(XPathStep path, XPathRuntimeContext ctx) throws XSLException, XQException
    {
        OXMLSequence nsin, nsout;
        nsin = ctx.peekExprValue();
        boolean anyNode = path.anyNode;
        // ignore nodeType
        // ignore ns
        String name = path.name;

        XPathPredicate filter = path.predicates;

        nsout = ctx.pushExprValue();
        OXMLSequence tmpns = ctx.pushExprValue();

        XMLNode node = null;
        int i = 0;

        while(nsin.next())
        {
            node = XPathSequence.nextNode(nsin);
            // Only elements are asked for namespace nodes; any other context node adds nothing.
            if(node.getNodeType() != XMLNode.ELEMENT_NODE)
                continue;

            // get the namespace nodes
            XMLNode[] nsNodes = ctx.getNSNodes( (XMLElement)node );

            for(i=0; i < nsNodes.length; i++)
            {
                node = nsNodes[i];
                // 16: namespace node type
                if(node.checkTypeNSName(16, null, name))
                {
                    XPathSequence.addNode(nsout, node);
                }
            }

            // Predicates run on each element's namespace list separately, so positions count
            // within one element's namespaces.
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
