package oracle.xml.shade.parser.v2;

import java.io.Serializable;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.traversal.NodeFilter;
import org.w3c.shade.dom.traversal.TreeWalker;

/**
 * Walks the subtree under root, showing only the nodes whose type is in
 * whatToShow and that the filter accepts. A node the filter skips hides only
 * itself, so its children take its place in the logical tree; a node it
 * rejects hides its whole subtree. Without entity reference expansion the
 * children of entity reference nodes are not visited.
 */
class XMLTreeWalker implements TreeWalker, Serializable
{
  XMLNode    root;
  Node       current;
  int        whatToShow;
  NodeFilter filter;
  boolean    expandEntityReferences;

  XMLTreeWalker(XMLNode root, int whatToShow, NodeFilter filter,
                boolean expandEntityReferences)
  {
    this.root = root;
    this.current = root;
    this.whatToShow = whatToShow;
    this.filter = filter;
    this.expandEntityReferences = expandEntityReferences;
  }

  public Node getRoot()
  {
    return root;
  }

  public int getWhatToShow()
  {
    return whatToShow;
  }

  public NodeFilter getFilter()
  {
    return filter;
  }

  public boolean getExpandEntityReferences()
  {
    return expandEntityReferences;
  }

  public Node getCurrentNode()
  {
    return current;
  }

  public void setCurrentNode(Node currentNode) throws DOMException
  {
    // Current must never become null. The navigation methods below only ever move it to a non-null
    // node, so each of them always has a starting point.
    if (currentNode == null)
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014,
                                XMLDocument.defErr, "null", "currentNode");
    current = currentNode;
  }

  public Node parentNode()
  {
    Node n = visibleParent(current);
    // When the move fails, current stays where it was. The same rule holds for every navigation
    // method.
    if (n != null)
      current = n;
    return n;
  }

  public Node firstChild()
  {
    Node n = visibleFirstChild(current);
    if (n != null)
      current = n;
    return n;
  }

  public Node lastChild()
  {
    Node n = visibleLastChild(current);
    if (n != null)
      current = n;
    return n;
  }

  public Node previousSibling()
  {
    Node n = visiblePreviousSibling(current);
    if (n != null)
      current = n;
    return n;
  }

  public Node nextSibling()
  {
    Node n = visibleNextSibling(current);
    if (n != null)
      current = n;
    return n;
  }

  /**
   * The previous visible node in document order: the deepest last visible
   * descendant of the previous visible sibling, else the visible parent.
   */
  public Node previousNode()
  {
    if (current == null)
      return null;

    Node n = visiblePreviousSibling(current);
    if (n == null)
    {
      n = visibleParent(current);
      if (n != null)
        current = n;
      return n;
    }

    // Go down through visible last children. For a previous sibling S whose last visible child is
    // C, and C's is D, the result is D.
    for (Node last = visibleLastChild(n); last != null; last = visibleLastChild(n))
      n = last;
    current = n;
    return n;
  }

  /**
   * The next visible node in document order: the first visible child, else
   * the next visible sibling of the node or of its nearest visible ancestor.
   */
  public Node nextNode()
  {
    if (current == null)
      return null;

    Node n = visibleFirstChild(current);
    if (n == null)
    {
      // Climb through visible ancestors until one has a visible next sibling. visibleParent stops
      // at root, so nodes after root's subtree are never reached.
      for (Node up = current; up != null && n == null; up = visibleParent(up))
        n = visibleNextSibling(up);
    }
    if (n != null)
      current = n;
    return n;
  }

  /**
   * FILTER_SKIP for a node of a type not shown, else the filter's verdict
   * (FILTER_ACCEPT without a filter).
   */
  short acceptNode(Node n)
  {
    // A type outside whatToShow is skipped, not rejected, so its children can still be shown. Only
    // the filter can reject a subtree.
    if ((XMLNode.nodeFilterMask[n.getNodeType()] & whatToShow) == 0)
      return NodeFilter.FILTER_SKIP;
    if (filter == null)
      return NodeFilter.FILTER_ACCEPT;
    return filter.acceptNode(n);
  }

  private Node visibleParent(Node n)
  {
    // Root is the ceiling: root itself has no visible parent. Skipped and rejected ancestors are
    // both passed over.
    while (n != null && n != root)
    {
      n = n.getParentNode();
      // The document top was reached without meeting root, as for a current node set outside
      // root's subtree.
      if (n == null)
        return null;
      if (acceptNode(n) == NodeFilter.FILTER_ACCEPT)
        return n;
    }
    return null;
  }

  private boolean childrenVisited(Node n)
  {
    // Without expansion, the children of entity reference nodes are never visited.
    return expandEntityReferences || n.getNodeType() != Node.ENTITY_REFERENCE_NODE;
  }

  private Node visibleFirstChild(Node n)
  {
    if (n == null || !childrenVisited(n))
      return null;
    Node child = n.getFirstChild();
    if (child == null)
      return null;
    return firstVisibleFrom(child);
  }

  private Node visibleLastChild(Node n)
  {
    if (n == null || !childrenVisited(n))
      return null;
    Node child = n.getLastChild();
    if (child == null)
      return null;
    return lastVisibleFrom(child);
  }

  /**
   * The first visible node among node, its following siblings and, through
   * skipped nodes, their descendants.
   */
  private Node firstVisibleFrom(Node node)
  {
    for (; node != null; node = node.getNextSibling())
    {
      short accept = acceptNode(node);
      if (accept == NodeFilter.FILTER_ACCEPT)
        return node;
      // Only a skipped node is looked into. A rejected node is passed over with its whole subtree.
      // The recursion goes as deep as skipped nodes are nested.
      if (accept == NodeFilter.FILTER_SKIP)
      {
        Node inner = visibleFirstChild(node);
        if (inner != null)
          return inner;
      }
    }
    return null;
  }

  private Node lastVisibleFrom(Node node)
  {
    for (; node != null; node = node.getPreviousSibling())
    {
      short accept = acceptNode(node);
      if (accept == NodeFilter.FILTER_ACCEPT)
        return node;
      if (accept == NodeFilter.FILTER_SKIP)
      {
        Node inner = visibleLastChild(node);
        if (inner != null)
          return inner;
      }
    }
    return null;
  }

  /**
   * The next visible sibling: found among the following siblings, or, when
   * the parent is skipped (not shown), among the parent's following
   * siblings.
   */
  private Node visibleNextSibling(Node n)
  {
    while (n != null && n != root)
    {
      Node found = firstVisibleFrom(n.getNextSibling());
      if (found != null)
        return found;
      Node parent = n.getParentNode();
      // Only a skipped parent lets the search continue among its own siblings. An accepted or
      // rejected parent, or root, ends it.
      if (parent == null || parent == root ||
          acceptNode(parent) != NodeFilter.FILTER_SKIP)
        return null;
      n = parent;
    }
    return null;
  }

  private Node visiblePreviousSibling(Node n)
  {
    while (n != null && n != root)
    {
      Node found = lastVisibleFrom(n.getPreviousSibling());
      if (found != null)
        return found;
      Node parent = n.getParentNode();
      if (parent == null || parent == root ||
          acceptNode(parent) != NodeFilter.FILTER_SKIP)
        return null;
      n = parent;
    }
    return null;
  }
}
