/*
 * Evaluates an ancestor-or-self step the same way as an ancestor step, except that each context
 * node is tested and collected first, before the walk up from its parent or attribute owner
 * element. Predicates run once per context node on its own collected list. The filtered lists are
 * merged into a result sequence, which replaces the context sequence before the two scratch
 * sequences are popped.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathAncestorOrSelfAxis extends XPathAxis {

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

	    if (anyNode || curnode.checkTypeNSName (nodeType, nameSpace, name))
		XPathSequence.addNode(listseq, curnode);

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
