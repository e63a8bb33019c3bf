/*
 * Keeps one shared instance of each of thirteen XPath axis kinds in a static table indexed by the
 * axis constants, marking ancestor, ancestor-or-self, preceding and preceding-sibling as reverse
 * axes and the rest as forward. An axis evaluates a step through getNodeList, which reads the
 * sequence on top of the runtime context's expression stack and replaces it with the nodes it
 * reaches. Static helpers collect ancestors, find the node just before a node in document order,
 * and run a step's axis from every node under each input element, merging the results in the
 * axis's order.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;

public class XPathAxis implements XSLConstants {
/**
 * Shared singletons filled once by the static initializer; getInstance hands out these same
 * objects, so callers share their forward and axisType values.
 */
static XPathAxis[] axes;
static final int NUM_AXES = 13;

/**
 * True for document order, false for reverse document order; getDescNodeList passes it to
 * mergeOrderedList as the ordering flag.
 */
boolean forward = true;
/**
 * Index of this axis in axes, set by the static initializer to match its slot.
 */
int axisType = 0;


final static int ANCESTOR = 0;
final  static int ANCESTOR_SELF = 1;
final static int ATTRIBUTE = 2;
final static int CHILD = 3;
final static int DESCENDANT = 4;
final static int DESC_SELF = 5;
final static int FOLLOWING = 6;
final static int FOLLOWING_SIBLING = 7;
final static int PARENT = 8;
final static int PRECEDING = 9;
final  static int PRECEDING_SIBLING = 10;
final  static int SELF = 11;
final static int NAMESPACE = 12;


static {
if (axes == null) {
	axes = new XPathAxis[NUM_AXES];

	axes[0] = new XPathAncestorAxis();
	axes[1] = new XPathAncestorOrSelfAxis();
	axes[2] = new XPathAttributeAxis();
	axes[3] = new XPathChildAxis();

	axes[4] = new XPathDescendantAxis();
	axes[5] = new XPathDescOrSelfAxis();
	axes[6] = new XPathFollowingAxis();
	axes[7] = new XPathFollowingSiblingAxis();

	axes[8] = new XPathParentAxis();
	axes[9] = new XPathPrecedingAxis();
	axes[10] = new XPathPrecedingSiblingAxis();
	axes[11] = new XPathSelfAxis();
        
        axes[12] = new XPathNamespaceAxis();        

	// Each slot's axisType becomes its index, so axes[9] (preceding) gets axisType 9 and forward
	// false.
	for (int i=0; i < NUM_AXES; i++) {
		axes[i].axisType = i;
		switch (i) {
		case ANCESTOR:
		case ANCESTOR_SELF:
		case PRECEDING:
		case PRECEDING_SIBLING:	
			axes[i].forward = false;
			break;
		

		default:
			axes[i].forward = true;
		}
	}
}
}


/**
 * The base version does nothing and leaves the top sequence unchanged; XPathChildAxis overrides it
 * to replace that sequence with the step's results.
 */
void getNodeList(XPathStep step, XPathRuntimeContext context)
	throws XSLException, XQException {
}


/**
 * In the static table each type has one direction, so for those instances this amounts to
 * comparing axisType.
 */
boolean isSame(XPathAxis that) {
	if (this.forward != that.forward) return false;
	if (this.axisType != that.axisType) return false;
	return true;
}


/**
 * An index outside 0..12 gives null instead of throwing.
 */
static XPathAxis getInstance(int axisType) {
if (axisType < 0 || axisType >= NUM_AXES) return null;
else
return axes[axisType];
}

/*
*	Get the previous node of an XML Node 
*/
static public XMLNode getProceedingNode(XMLNode contextNode) throws XSLException{
	// Finds the node before contextNode in document order: the deepest last descendant of its
	// previous sibling. For example, if A has children B and C, C has child D, and E follows A,
	// then E yields D. Without a previous sibling the parent is returned.
	XMLNode previous;
	if ( contextNode.getPreviousSibling() != null) {
		previous = (XMLNode) contextNode.getPreviousSibling();
		while(previous.hasChildNodes()) {
			previous = (XMLNode)previous.getLastChild();
		}
		return previous;
	}
	else {  //no previous sibling, just return parent node
		previous = (XMLNode) contextNode.getParentNode();
		return previous;
	}	
}

/**
 * Collects the ancestors of every node in inSeq into resultSeq. An attribute starts from its owner
 * element because the DOM gives attributes no parent node.
 */
static OXMLSequence getAncestor(OXMLSequence inSeq, OXMLSequence resultSeq, 
	XPathRuntimeContext context) throws XSLException, XQException {
    XMLNode parent;
   
    // Scratch sequence borrowed from the context stack, reset for each input node; it is popped
    // before returning so the stack stays balanced.
    OXMLSequence tmpSeq = context.pushExprValue();

    while (inSeq.next()) {
	XMLNode node = XPathSequence.nextNode(inSeq);
	tmpSeq.reset();

	if (node instanceof XMLAttr) {
	  parent = (XMLNode)((XMLAttr)node).getOwnerElement();
	} else {
	  parent = (XMLNode)node.getParentNode();
	}

	// Walks from the nearest parent up to the root, so tmpSeq lists ancestors nearest first, the
	// order the reverse-order merge expects.
	while (parent != null) {
		XPathSequence.addNode(tmpSeq, parent);
		parent = (XMLNode) parent.getParentNode();
	}
	XPathSequence.mergeOrderedList(resultSeq, tmpSeq, false);
    }
    context.popExprValue();

    return resultSeq;
}

/**
 * Single-node form that appends the ancestors straight onto resultSeq, nearest first, with no
 * merge step against what resultSeq already holds.
 */
static OXMLSequence getAncestor(XMLNode node, OXMLSequence resultSeq)
    throws XSLException, XQException {

    XMLNode parent;

    if (node instanceof XMLAttr) {
	parent = (XMLNode)((XMLAttr)node).getOwnerElement();
    } else {
	parent = (XMLNode)node.getParentNode();
    }

    while (parent != null) {
	XPathSequence.addNode(resultSeq, parent);
	parent = (XMLNode) parent.getParentNode();
    }

    return resultSeq;
}

/**
 * Runs the step's axis from each input element and from every node in its subtree, one node at a
 * time, and merges the results. Input nodes that are not elements or have no children contribute
 * nothing.
 */
static void getDescNodeList(XPathStep step, XPathRuntimeContext context)
	throws XSLException, XQException {

    // The input stays below the three scratch sequences; at the end it is cleared and refilled
    // with the combined result.
    OXMLSequence inSeq = context.peekExprValue();
    XPathAxis axis = (XPathAxis)step.axisClass;
    boolean isForward = axis.isForward();

    OXMLSequence tmpSeq = context.pushExprValue();  
    OXMLSequence localSeq = context.pushExprValue();    
    // resultSeq is pushed last, so axis.getNodeList reads the single node placed in it and
    // overwrites it with that node's results.
    OXMLSequence resultSeq = context.pushExprValue();

    XMLNode curNode, prev, rootNode;

    while (inSeq.next()) {
	prev = XPathSequence.nextNode(inSeq);
	curNode = prev;
	rootNode = prev;
	
	// stop when the context node has no descendants
	if ((!(rootNode instanceof XMLElement) || !(rootNode.hasChildNodes()))) {
	    continue;
	}

	tmpSeq.reset();
	resultSeq.reset();
	// set the context node to the new node in a the node list
	XPathSequence.addNode(resultSeq, prev);

	// generate the node list given the new context node
	axis.getNodeList(step, context);


	XPathSequence.mergeOrderedList(tmpSeq, resultSeq, isForward);
	
	// Pre-order walk: take the first child, else the next sibling, else climb until an ancestor
	// below rootNode has a next sibling. Reaching rootNode leaves prev null and ends the loop. For
	// R(A(B), C) it visits A, then B, climbs to A and takes C, then climbs to R and stops.
	while(prev != null) {
	    prev = (XMLNode) curNode.getFirstChild();
	    if (prev == null)
		prev = (XMLNode) curNode.getNextSibling();
	
	    if (prev == null) {
		curNode = (XMLNode) curNode.getParentNode();
		while (curNode.isSameNode(rootNode) == false) {
		    prev = (XMLNode) curNode.getNextSibling();
		    if (prev != null) break;
		    curNode = (XMLNode) curNode.getParentNode();
		}
	    }
	    if (prev != null) {
		resultSeq.reset();
		// set the context node to the new node in a the node list
		XPathSequence.addNode(resultSeq, prev);

		// generate the node list given the new context node
		axis.getNodeList(step, context);
		XPathSequence.mergeOrderedList(tmpSeq, resultSeq, isForward);
		curNode = prev;
	    }
	}
	XPathSequence.mergeOrderedList(localSeq, tmpSeq, isForward);
    }
    inSeq.reset();
    XPathSequence.concatSequence(inSeq, localSeq);
    // Pops all three scratch sequences together.
    context.popExprValue(3);
}

final int getAxisType() {return this.axisType;}
final boolean isForward() { return this.forward; }

}
