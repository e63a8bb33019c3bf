package oracle.xml.shade.parser.v2;

import java.io.Serializable;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.events.Event;
import org.w3c.shade.dom.events.EventListener;
import org.w3c.shade.dom.traversal.NodeFilter;
import org.w3c.shade.dom.traversal.NodeIterator;

/**
 * Iterator over the subtree under root; ref_node plus position (BEFORE or AFTER) mark where the
 * cursor sits, and next/prev link it into a list that detach unlinks it from.
 */
class XMLNodeIterator implements NodeIterator, Serializable, EventListener {
	XMLNode		ref_node;
	XMLNode		root;
	int			whatToShow;
	NodeFilter	filter;
	int			position;
	boolean		expandEntityReferences;

	public static final int			BEFORE		= 0;
	public static final int			AFTER		= 1;

	boolean		valid;

	XMLNodeIterator	next;
	XMLNodeIterator	prev;

	XMLNodeIterator(XMLNode _root, int _whatToShow, NodeFilter _filter, boolean _expandEntityReferences)
	{
		root = _root;
		ref_node = root;
		position = BEFORE;
		filter = _filter;
		whatToShow = _whatToShow;
		expandEntityReferences = _expandEntityReferences;
		valid = true;
		next = null;
		prev = null;
	}

   // interface for DOM Traversal
	public Node previousNode() throws DOMException 
	{
		if (valid == false)
			throw new XMLDOMException (DOMException.INVALID_STATE_ERR, 21019, XMLDocument.defErr, "iterator");

		// With position BEFORE the reference node itself was already returned going backward, so
		// the search starts at its predecessor; for an attribute root the predecessor is taken
		// relative to ref_node rather than root.
		if (position == BEFORE) {
			if (root instanceof XMLAttr)
				return previous_Node ((XMLNode) ref_node.getPredecessor(ref_node, expandEntityReferences));
			else
				return previous_Node ((XMLNode) ref_node.getPredecessor(root, expandEntityReferences));
		} else
			return previous_Node(ref_node);
	}
	/**
	 * Walks backward iteratively over skipped or rejected nodes; a null
	 * predecessor ends the walk with null and leaves ref_node and position unchanged.
	 */
	Node previous_Node(XMLNode xxx)	
	{
		XMLNode x = xxx;

		while (x != null) {
        // An unexpanded entity reference is never returned and never offered to the filter.
        if (x.getNodeType() == Node.ENTITY_REFERENCE_NODE && !expandEntityReferences)
			x = (XMLNode) x.getPredecessor(root, expandEntityReferences);
		else if (skipThisNode (x))
			x = (XMLNode) x.getPredecessor(root, expandEntityReferences);
		else if ( filter == null || filter.acceptNode(x) == NodeFilter.FILTER_ACCEPT) {
			ref_node = x;
			position = BEFORE;
			return x;
		} else
			x = (XMLNode) x.getPredecessor(root, expandEntityReferences);
		}

		return null;
	}

	public Node nextNode() throws DOMException 
	{
		if (valid == false)
			throw new XMLDOMException (DOMException.INVALID_STATE_ERR, 21019, XMLDocument.defErr, "iterator");
		// BEFORE means ref_node itself has not yet been returned going forward, so it is tested
		// first; AFTER moves on to its successor.
		if (position == BEFORE) {
			return next_Node(ref_node);
		} else
			return next_Node((XMLNode) ref_node.getSuccessor(root, expandEntityReferences));
	}
	Node next_Node(XMLNode xxx)
	{
		XMLNode x;

		// Same acceptance rules as previous_Node, but iterative; returns null without moving the
		// cursor when nothing further is accepted.
		for (x=xxx; x!=null;) {
            if (x.getNodeType() == Node.ENTITY_REFERENCE_NODE && !expandEntityReferences)
				x = (XMLNode) x.getSuccessor(root, expandEntityReferences);
			else if (skipThisNode (x))
				x = (XMLNode) x.getSuccessor(root, expandEntityReferences);
			else if ( filter == null || filter.acceptNode(x) == NodeFilter.FILTER_ACCEPT) {
				ref_node = x;
				position = AFTER;
				return x;
			} else
				x = (XMLNode) x.getSuccessor(root, expandEntityReferences);
		}
		return null;
	}


	/**
	 * After detach every traversal call throws INVALID_STATE_ERR; unlinking joins the neighbours
	 * so the remaining iterators stay chained.
	 */
	public void detach()
	{
		valid = false;
		ref_node = null;
		root = null;
		if (next != null)
			next.prev = prev;
		if (prev != null)
			prev.next = next;
		prev = null;
		next = null;
	}

	public Node getRoot() { return root; }
	public int getWhatToShow() { return whatToShow; }
	public NodeFilter getFilter() {	return filter; }
	public boolean getExpandEntityReferences()	{ return expandEntityReferences; }


	// interface for event traversal
	/**
	 * This method is called when a traversal event occurs
	 * @param evt	The event that occured.
	 */
	public void handleEvent(Event evt)
	{
		if (valid == false) return;
		XMLTraversalEvent xe = (XMLTraversalEvent) evt;
		String eventType = evt.getType();
		XMLNode node = (XMLNode) xe.getRelatedNode();	// deleted node
		// The event type string chooses the handler; any other type is ignored, but the event is
		// still stopped and its default cancelled.
		if (eventType.equals("TRAVERSAL_DELETE_EVENT"))
			deleteNotify(node);
		else if (eventType.equals("TRAVERSAL_REPLACE_EVENT"))
			// in this case, relatednode is the node being replaced.
			replaceNotify(node, (XMLNode) xe.getReplacingNode());

		xe.stopPropagation();
		xe.preventDefault();
	}

	void replaceNotify(XMLNode oldNode, XMLNode newNode) 
	{
		// Replacing the root restarts the iterator at the new node, before it.
		if (root == oldNode) {
			root = newNode;
			ref_node = newNode;
			position = BEFORE;
		} else if (ref_node == oldNode)
			ref_node = newNode;
	}
	
	void deleteNotify(XMLNode n)	
	{
		XMLNode node = n;		// node being deleted
		XMLNode newRefNode = null;

		// A deleted node that is not the reference node matters only when it contains ref_node
		// inside the root's subtree; ref_node then leaves with it, as if it were deleted itself.
		if (node != ref_node) {
			if (ref_node.isAncestor(node) == false) return;
			if (root.isAncestor(node) || root==node) return;
		}

		// now node is ref_node or the deleted subtree holding it; a deleted root
		// with nothing read yet keeps its whole subtree to iterate
		if (node == root && position == BEFORE) return;

		// the node to be deleted is the point
		if (ref_node == root && position == AFTER) {
			// next node is new ref_node
			newRefNode = (XMLNode) ref_node.getSuccessor(root, expandEntityReferences);
			root = newRefNode;
			ref_node = newRefNode;
			position = BEFORE;
		} else if (following(node) == null && position==BEFORE) {
			// nothing follows the deleted subtree
			ref_node = (XMLNode) node.getPredecessor(root, expandEntityReferences);
			position = AFTER;
		} else if (position == AFTER){
			// the node before the deleted subtree
			ref_node = (XMLNode) node.getPredecessor(root, expandEntityReferences);
		} else if (position == BEFORE) {
			// the node after the deleted subtree
			ref_node = following(node);
		}
	}

	// The first node after n and its subtree, within root.
	XMLNode following(XMLNode n)
	{
		if (n == root) return null;
		Node next = n.getNextSibling();
		return (XMLNode) ((next != null) ? next : n.traverseUp(root, expandEntityReferences));
	}

	boolean skipThisNode(Node n) 
	{
		int nodeType = n.getNodeType();
		// nodeFilterMask maps each node type to its whatToShow bit; a node is skipped when that
		// bit is clear in whatToShow.
		return (XMLNode.nodeFilterMask[nodeType] & (whatToShow)) == 0;
	}
};
