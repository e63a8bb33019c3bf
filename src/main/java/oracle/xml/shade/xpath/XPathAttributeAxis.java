/*
 * Evaluates an attribute step. For each element in the context sequence it collects the attributes
 * that pass the node test, filters them per element with the step's predicates, and appends them
 * to a result that finally replaces the context sequence. Context nodes that are not elements
 * contribute nothing. When nothing matched and the context asks for node creation, an empty-valued
 * attribute with the step's namespace and name is created on the last context node and returned
 * instead.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathAttributeAxis extends XPathAxis {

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

	boolean found = false;
	XMLAttr curattr;
	XMLNode last = null;
	
	while (curseq.next()) {
	    XMLNode curnode = XPathSequence.nextNode (curseq);
	    
	    last = curnode;

	    if (curnode instanceof XMLElement)
		curattr = (XMLAttr)((XMLElement)curnode).getFirstAttribute();
	    else
		curattr = null;
	    
	    while (curattr != null) {
		// Attributes carrying node flag 262144 are skipped entirely.
		if (!curattr.isNodeFlag (262144)) {		
		    if (anyNode || curattr.checkTypeNSName (nodeType, nameSpace, name)) {
			XPathSequence.addNode(listseq, curattr);
			found = true;
		    }
		}

		curattr = curattr.getNextAttribute();
	    }
	    
	    if (predicate != null && listseq.getItemOccurrence() != 0)
		predicate.filter (listseq, cxt);

	    XPathSequence.concatSequence(retseq, listseq);
	}
	
	// found spans all context nodes, so creation happens only when no node matched at all, and
	// only on the last node visited.
	if (!found && cxt.getCreateNode() && last != null) {
	    last.getDocument();
	    ((XMLElement)last).setAttributeNS 
		(nameSpace, name, "");

	    // add the newly created attribute to list
	    XPathSequence.addNode(listseq, 
			   (XMLAttr)((XMLElement)last).getAttributeNodeNS 
			   (nameSpace, name));
	    
	    XPathSequence.concatSequence(retseq, listseq);
	}

	curseq.reset (); 
	XPathSequence.concatSequence (curseq, retseq);
	cxt.popExprValue (2);
    }

}
