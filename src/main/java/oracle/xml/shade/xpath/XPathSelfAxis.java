/*
 * Evaluates a self-axis step on the sequence at the top of the value stack. Each input node that
 * passes the node test is placed alone in a scratch sequence and filtered by the predicates. The
 * nodes that survive are merged in order into a result, which then replaces the input's contents
 * in place.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathSelfAxis extends XPathAxis {


  void getNodeList(XPathStep s, XPathRuntimeContext cxt)
	  throws XSLException, XQException {
    OXMLSequence nodes = cxt.peekExprValue();
    boolean doAll = s.anyNode;
    int nodeType = s.nodeType;
    String ns = s.nameSpace;
    String name = s.name;
    XPathPredicate pred = s.predicates;
    // Two scratch sequences are pushed here and both are popped at the end.
    OXMLSequence subseq = cxt.pushExprValue();
    OXMLSequence rseq = cxt.pushExprValue();
    while (nodes.next()) {
      XMLNode curNode = XPathSequence.nextNode(nodes);
      if (doAll || curNode.checkTypeNSName(nodeType, ns, name)) {
        subseq.reset();
        XPathSequence.addNode(subseq, curNode);
        if (pred != null) {
          pred.filter(subseq, cxt);
        }
        if (subseq.getItemOccurrence() != 0)
          XPathSequence.mergeOrderedList(rseq, subseq, true);
      }
    }

    // The input sequence is cleared and then refilled, so it becomes the step's output.
    nodes.reset();
    XPathSequence.concatSequence(nodes, rseq);
    cxt.popExprValue(2);
  }

}
