/*
 * Evaluates an ancestor step. For each node of the context sequence it walks up from the parent,
 * or from the owner element of an attribute, and collects the ancestors that pass the node test
 * into a scratch sequence. It filters them with the step's predicates and merges them into the
 * result sequence. The result then replaces the contents of the context sequence, and both scratch
 * sequences are popped.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathAncestorAxis extends XPathAxis {

    void getNodeList(XPathStep step, XPathRuntimeContext cxt) 
	throws XSLException, XQException {

	OXMLSequence curseq = cxt.peekExprValue();
	boolean anyNode = step.anyNode;
	int nodeType = step.nodeType;
        String nameSpace = step.nameSpace;
        String name = step.name;

	XPathPredicate predicate = step.predicates;
	OXMLSequence listseq = cxt.pushExprValue();
	OXMLSequence retseq = cxt.pushExprValue();
	
	while (curseq.next()) {
	    XMLNode curnode = XPathSequence.nextNode (curseq);
	    XMLNode p;
	    
	    if (curnode instanceof XMLAttr)
		p = (XMLNode)((XMLAttr)curnode).getOwnerElement();
	    else
		p = (XMLNode)curnode.getParentNode();
	    
	    while (p != null) {
		if (anyNode || p.checkTypeNSName (nodeType, nameSpace, name)) 
		    XPathSequence.addNode(listseq, p);

		p = (XMLNode)p.getParentNode();
	    }
	    
	    if (predicate != null && listseq.getItemOccurrence() != 0)
		predicate.filter (listseq, cxt);

	    XPathSequence.mergeOrderedList(retseq, listseq, false);
	}

	curseq.reset (); 
	XPathSequence.concatSequence (curseq, retseq);
	cxt.popExprValue (2);
    }
    
}
