/*
 * Holds a node list in one of two modes chosen by the low three bits of flags: values 1 and 4 keep
 * nodes in nodeArray with nodeCount entries in use, while 2 reads children through native calls
 * using cstate. The parent constructor fills the array from the parent's children, skipping a
 * leading XMLDeclPI, and reset_cache rebuilds it the same way. For native lists carrying
 * LIVE_NODELIST, getLength and item fetch a fresh cstate from the parent on each call. Any other
 * mode reports length 0, returns null items and ignores addNode.
 */
package oracle.xml.shade.parser.v2;

import java.io.Serializable;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;

/**
 * XMLNodeList is XDK implementation of org.w3c.shade.dom.NodeList.
 * For XDB-backed trees the list is live and queries the native children
 * on each access.
 */
public class XMLNodeList implements NodeList, Serializable, Cloneable
{
    XMLNode[]      nodeArray;
    XMLNode        parent;
    int            nodeCount;
    int            flags;

    long           cstate = 0;

    //XDB native codes.
    private native int xdbGetLength(long ctx, long cstate);
    private native long xdbGetChild(long ctx, long cstate, long index);

    public XMLNodeList() {
	flags = flags | 1;
	nodeCount = 0;
	nodeArray = new XMLNode[4];
    }

    public XMLNodeList(int size) {
	flags = flags | 1;
	nodeCount = 0;
	nodeArray = new XMLNode[size];
    }

    public XMLNodeList(XMLNSNode root) {
	// get all immediate children
	parent = root;

        nodeArray = new XMLNode[4];
        // Only the parent's mode is copied; a native parent stores no nodes here, since reads go
        // to the native children each time.
        switch (root.flags&0x7) {
	case 1:
	case 4:
	    flags = flags | 1;
	    Node t = parent.getFirstChild();
	    if (t instanceof XMLDeclPI)
		t = t.getNextSibling();
	    for (; t != null; t = t.getNextSibling())
		addNode(t);
	    break;
	case 2:
	    flags |= 2;
	    break;
	}
	flags |= LIVE_NODELIST;
    }

    /**
     * Resets nodeCount and re-adds the current children; old slots are overwritten rather than
     * cleared, and a list without a parent is left as it is.
     */
    void reset_cache() {
	if (parent==null)
	    return;
	nodeCount = 0;
        Node t = parent.getFirstChild();
        if (t instanceof XMLDeclPI)
            t = t.getNextSibling();
        for (; t != null; t = t.getNextSibling())
            addNode(t);
    }

    /**XDB specific API*/
    XMLNodeList(XMLDocument doc, long cs) {
	flags |= 2;
	cstate = cs;
	parent = doc;
    }

    /**
     * constructor with list of nodes
     */
     public XMLNodeList(NodeList list)
     {
        flags |= 1;
	// Each entry is cast to XMLNode, so a source list holding other Node types makes this
	// constructor fail with a ClassCastException.
	nodeCount = list.getLength();
	nodeArray = new XMLNode[nodeCount];
	for (int i=0; i<nodeCount; i++) {
	    nodeArray[i] = (XMLNode) list.item(i);
	}
     }

    public void setDebugFlag() {
	flags |= 1;
    }

    // Interface for DOM level 1
    public int getLength() {
	switch (flags & 0x7) {
	case 2:
            if ((flags & LIVE_NODELIST) == LIVE_NODELIST)
                cstate = parent.xdbGetChildNodes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if (cstate != 0)
                return xdbGetLength(parent.xdbGetCtx(), cstate);
	    return 0;
	case 1:
	case 4:
	    return nodeCount;
	default:
	    return 0;
	}
    }


    public Node item (int index) {
	switch (flags & 0x7) {
	case 2:
            if ((flags & LIVE_NODELIST) == LIVE_NODELIST)
                cstate = parent.xdbGetChildNodes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if (cstate != 0) {
                long ret = xdbGetChild(parent.xdbGetCtx(), cstate, index);
                if (ret != 0)
                    return parent.xdbGetNodeFromId(ret);
            }
	    return null;
	case 1:
	case 4:
	    // Out-of-range indexes give null rather than an exception.
	    if (index < 0 || index >= nodeCount) 
		return null;
	    return nodeArray[index];
	default:
	    return null;
	}
    }
    // end of DOM level 1

    void ensureCapacity() {
	// For example, a full array of length 4 grows to length 9.
	if (nodeCount >= nodeArray.length) {
	    XMLNode t[] = nodeArray;
	    // Doubling alone would never grow an array of length zero, so one extra slot is added.
	    nodeArray = new XMLNode[nodeArray.length*2 + 1];
	    System.arraycopy(t, 0, nodeArray, 0, t.length);
	}
    }

    public void addNode(Node n)
    {
	switch (flags & 0x7) {
	case 1:
	case 4:
	    ensureCapacity();
	    nodeArray[nodeCount] = (XMLNode)n;
	    nodeCount++;
	    break;
	}
    }

    /**
     * One shared instance in array mode; nodes added to it are seen by every holder of this
     * reference.
     */
    static XMLNodeList EMPTY_NODELIST = new XMLNodeList();
    static final int LIVE_NODELIST = 0x10000;
}
