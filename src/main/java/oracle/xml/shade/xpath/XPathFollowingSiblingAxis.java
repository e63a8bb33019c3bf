/*
 * Evaluates a following-sibling step for each node of the sequence on top of the runtime context's
 * value stack. For each context node it walks the later siblings, keeps those that pass the step's
 * node test, and applies the step's predicates to that per-node list. It then merges the list into
 * an accumulator. Two scratch sequences are pushed for the duration and popped at the end. The
 * input sequence is reset and receives the merged nodes, so it holds the step's result when the
 * method returns.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathFollowingSiblingAxis extends XPathAxis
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
        int positionTest = 0;

        // A positive position test lets the sibling walk end early. With a test of 2, the walk
        // stops once the second matching sibling has been added, because later siblings cannot
        // hold that position.
        if( filter != null ) {
            if(filter.getPositionTest() > 0)
                positionTest = filter.getPositionTest();
        }

        XMLNode nSibling = null;
        while(nsin.next()) {
            node = XPathSequence.nextNode(nsin);

            nSibling = (XMLNode)node.getNextSibling();
            while(nSibling != null) {
                if(anyNode || nSibling.checkTypeNSName(nodeType, ns, name)) {
                    XPathSequence.addNode(nsout, nSibling);

                    if(positionTest > 0) {
                        if(XPathSequence.getLength(nsout) == positionTest) {
                            break;
                        }
                    }
                }

                nSibling = (XMLNode)nSibling.getNextSibling();
            }

            if(filter != null) {
                if(nsout.getItemOccurrence() != 0) {
                    filter.filter(nsout, ctx);
                }
            }

            XPathSequence.mergeOrderedList(tmpns, nsout, true);
        }

        nsin.reset();
        XPathSequence.concatSequence(nsin, tmpns);

        ctx.popExprValue(2);
        return;
    }
}
