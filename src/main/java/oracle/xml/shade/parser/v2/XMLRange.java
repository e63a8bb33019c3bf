package oracle.xml.shade.parser.v2;

import java.util.Vector;

import org.w3c.shade.dom.CharacterData;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DocumentFragment;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.events.Event;
import org.w3c.shade.dom.events.EventListener;
import org.w3c.shade.dom.ranges.Range;
import org.w3c.shade.dom.ranges.RangeException;

/**
 * A DOM range: the content between two boundary points of a document. A
 * boundary point is a container node and an offset, counted in characters
 * when the container is a text, CDATA, comment or processing instruction
 * node and in children otherwise. The range listens to the range events of
 * its document, so that its boundary points follow the nodes inserted,
 * removed and replaced, until it is detached.
 */
class XMLRange implements Range, EventListener
{
  XMLDocument doc;
  Node        startContainer;
  int         startOffset;
  Node        endContainer;
  int         endOffset;
  /**
   * Once true, every public method fails with INVALID_STATE_ERR.
   */
  boolean     detached = false;

  private static final int DELETE  = 1;
  private static final int EXTRACT = 2;
  private static final int CLONE   = 3;

  /** the range events a range listens to */
  static final String[] RANGE_EVENTS = {
    "RANGE_SETTEXT_EVENT", "RANGE_INSERTTEXT_EVENT", "RANGE_DELETETEXT_EVENT",
    "RANGE_INSERT_EVENT", "RANGE_DELETE_EVENT", "RANGE_REPLACE_EVENT"
  };

  XMLRange()
  {
  }

  /**
   * Sets both boundary points and the document the range belongs to.
   */
  void init(Node startContainer, Node endContainer, int startOffset,
            int endOffset, XMLDocument doc)
  {
    // No checks are made here. The caller must give valid offsets with the start not after the
    // end. No event listeners are added here.
    this.startContainer = startContainer;
    this.endContainer = endContainer;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.doc = doc;
  }

  // boundary points

  public Node getStartContainer() throws DOMException
  {
    checkDetached();
    return startContainer;
  }

  public int getStartOffset() throws DOMException
  {
    checkDetached();
    return startOffset;
  }

  public Node getEndContainer() throws DOMException
  {
    checkDetached();
    return endContainer;
  }

  public int getEndOffset() throws DOMException
  {
    checkDetached();
    return endOffset;
  }

  public boolean getCollapsed() throws DOMException
  {
    checkDetached();
    // Only the same container and the same offset count as collapsed. Two points at the same
    // place, named through different containers, do not.
    return startContainer == endContainer && startOffset == endOffset;
  }

  public Node getCommonAncestorContainer() throws DOMException
  {
    checkDetached();
    return commonAncestor(startContainer, endContainer);
  }

  public void setStart(Node refNode, int offset)
    throws RangeException, DOMException
  {
    checkDetached();
    // The offset may equal the length (characters or children) of the container, meaning the point
    // after the last one.
    checkContainer(refNode);
    checkOffset(refNode, offset);
    startContainer = refNode;
    startOffset = offset;
    // A start placed in another tree, or after the end, collapses the range onto the new start.
    if (!sameRoot(startContainer, endContainer) ||
        compare(startContainer, startOffset, endContainer, endOffset) > 0)
      collapse(true);
  }

  public void setEnd(Node refNode, int offset)
    throws RangeException, DOMException
  {
    checkDetached();
    checkContainer(refNode);
    checkOffset(refNode, offset);
    endContainer = refNode;
    endOffset = offset;
    // Likewise, an end placed in another tree, or before the start, collapses the range onto the
    // new end.
    if (!sameRoot(startContainer, endContainer) ||
        compare(startContainer, startOffset, endContainer, endOffset) > 0)
      collapse(false);
  }

  public void setStartBefore(Node refNode)
    throws RangeException, DOMException
  {
    checkDetached();
    checkSelectable(refNode);
    // For the third child of its parent, the start becomes (parent, 2); setStartAfter gives
    // (parent, 3).
    setStart(refNode.getParentNode(), indexOf(refNode));
  }

  public void setStartAfter(Node refNode)
    throws RangeException, DOMException
  {
    checkDetached();
    checkSelectable(refNode);
    setStart(refNode.getParentNode(), indexOf(refNode) + 1);
  }

  public void setEndBefore(Node refNode)
    throws RangeException, DOMException
  {
    checkDetached();
    checkSelectable(refNode);
    setEnd(refNode.getParentNode(), indexOf(refNode));
  }

  public void setEndAfter(Node refNode)
    throws RangeException, DOMException
  {
    checkDetached();
    checkSelectable(refNode);
    setEnd(refNode.getParentNode(), indexOf(refNode) + 1);
  }

  public void collapse(boolean toStart) throws DOMException
  {
    checkDetached();
    if (toStart)
    {
      endContainer = startContainer;
      endOffset = startOffset;
    }
    else
    {
      startContainer = endContainer;
      startOffset = endOffset;
    }
  }

  public void selectNode(Node refNode) throws RangeException, DOMException
  {
    checkDetached();
    checkSelectable(refNode);
    Node parent = refNode.getParentNode();
    int index = indexOf(refNode);
    startContainer = parent;
    startOffset = index;
    endContainer = parent;
    endOffset = index + 1;
  }

  public void selectNodeContents(Node refNode)
    throws RangeException, DOMException
  {
    checkDetached();
    checkContainer(refNode);
    startContainer = refNode;
    startOffset = 0;
    endContainer = refNode;
    // The end is the container's length, so every character or child is included.
    endOffset = lengthOf(refNode);
  }

  public short compareBoundaryPoints(short how, Range sourceRange)
    throws DOMException
  {
    checkDetached();
    // Only the start containers are checked for a common root.
    if (!sameRoot(startContainer, sourceRange.getStartContainer()))
      throw new XMLDOMException(DOMException.WRONG_DOCUMENT_ERR, 21006,
                                XMLDocument.defErr);

    Node thisNode, otherNode;
    int thisOffset, otherOffset;
    // The constants follow DOM Range naming: START_TO_END compares this range's end with the
    // source's start, and END_TO_START compares this range's start with the source's end.
    switch (how)
    {
      case START_TO_START:
        thisNode = startContainer; thisOffset = startOffset;
        otherNode = sourceRange.getStartContainer();
        otherOffset = sourceRange.getStartOffset();
        break;
      case START_TO_END:
        thisNode = endContainer; thisOffset = endOffset;
        otherNode = sourceRange.getStartContainer();
        otherOffset = sourceRange.getStartOffset();
        break;
      case END_TO_END:
        thisNode = endContainer; thisOffset = endOffset;
        otherNode = sourceRange.getEndContainer();
        otherOffset = sourceRange.getEndOffset();
        break;
      case END_TO_START:
        thisNode = startContainer; thisOffset = startOffset;
        otherNode = sourceRange.getEndContainer();
        otherOffset = sourceRange.getEndOffset();
        break;
      default:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014,
                                  XMLDocument.defErr, String.valueOf(how), "how");
    }
    // -1, 0 or 1 as this range's point is before, at, or after the source's point.
    return (short)compare(thisNode, thisOffset, otherNode, otherOffset);
  }

  // content

  public void deleteContents() throws DOMException
  {
    checkDetached();
    // Only deleting and extracting must check modifiability; cloning changes nothing.
    checkModifiable();
    traverse(DELETE);
  }

  public DocumentFragment extractContents() throws DOMException
  {
    checkDetached();
    checkModifiable();
    return traverse(EXTRACT);
  }

  public DocumentFragment cloneContents() throws DOMException
  {
    checkDetached();
    return traverse(CLONE);
  }

  /**
   * Inserts newNode at the start of the range. In a text node the text is
   * split at the start offset and newNode goes between the two parts.
   */
  public void insertNode(Node newNode) throws DOMException, RangeException
  {
    checkDetached();
    // A null node is silently ignored.
    if (newNode == null)
      return;
    short type = newNode.getNodeType();
    if (type == Node.ATTRIBUTE_NODE || type == Node.ENTITY_NODE ||
        type == Node.NOTATION_NODE || type == Node.DOCUMENT_NODE)
      throw invalidNodeType(newNode, "insertNode");

    Node sc = startContainer;
    int so = startOffset;
    // Taken before the split and the insertion change the tree.
    boolean wasCollapsed = getCollapsed();
    Node parent, ref;
    if (sc.getNodeType() == Node.TEXT_NODE || sc.getNodeType() == Node.CDATA_SECTION_NODE)
    {
      parent = sc.getParentNode();
      if (parent == null)
        throw invalidNodeType(sc, "insertNode");
      // splitText keeps the first so characters in sc and returns a new node with the rest. For
      // "hello" with so 2, sc keeps "he", ref is "llo", and newNode goes between them.
      ref = ((org.w3c.shade.dom.Text)sc).splitText(so);
    }
    else if (isCharData(sc))
      throw invalidNodeType(sc, "insertNode");
    else
    {
      parent = sc;
      ref = childAt(sc, so);
    }

    // Counted before insertBefore, which moves a fragment's children out and empties it.
    int count = (type == Node.DOCUMENT_FRAGMENT_NODE) ?
                childCount(newNode) : 1;
    int index = (ref == null) ? childCount(parent) : indexOf(ref);
    parent.insertBefore(newNode, ref);

    // The start stays before the inserted nodes; a collapsed range grows to
    // hold them, and an end split off with the text follows the new node.
    startContainer = sc;
    startOffset = so;
    if (wasCollapsed)
    {
      // For example, an insertion at index 1 of a fragment with 3 children gives endOffset 4.
      endContainer = parent;
      endOffset = index + count;
    }
    else if (endContainer == sc && ref != null && ref != sc && endOffset > so &&
             isCharData(sc))
    {
      endContainer = ref;
      // With "hello", so 2 and end 4, the end becomes offset 2 in "llo".
      endOffset = endOffset - so;
    }
  }

  /**
   * Moves the content of the range into newParent and puts newParent where
   * the content was. Fails when the range partially selects a node that is
   * not a text node.
   */
  public void surroundContents(Node newParent)
    throws DOMException, RangeException
  {
    checkDetached();
    short type = newParent.getNodeType();
    if (type == Node.ATTRIBUTE_NODE || type == Node.ENTITY_NODE ||
        type == Node.NOTATION_NODE || type == Node.DOCUMENT_TYPE_NODE ||
        type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE)
      throw invalidNodeType(newParent, "surroundContents");

    Node common = commonAncestor(startContainer, endContainer);
    // A range that cuts across any node that is not a text node is rejected.
    if (partiallySelectsNonText(startContainer, common) ||
        partiallySelectsNonText(endContainer, common))
      throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR,
                               XMLDocument.defErr.getMessage1(21020,
                                 oracle.xml.shade.util.XMLUtil.nodeTypeToString(startContainer.getNodeType())));

    // Extracting collapses the range where the content was. insertNode then places newParent at
    // that point, the content goes inside it, and the range ends up selecting newParent.
    DocumentFragment frag = extractContents();
    Node child;
    while ((child = newParent.getFirstChild()) != null)
      newParent.removeChild(child);
    insertNode(newParent);
    newParent.appendChild(frag);
    selectNode(newParent);
  }

  public Range cloneRange() throws DOMException
  {
    checkDetached();
    Range r = doc.createRange();
    r.setStart(startContainer, startOffset);
    r.setEnd(endContainer, endOffset);
    return r;
  }

  /**
   * The text of the range: the characters of the text and CDATA nodes in it.
   */
  public String toString() throws DOMException
  {
    checkDetached();
    StringBuffer sb = new StringBuffer();
    if (startContainer == endContainer && isCharData(startContainer))
    {
      // Comment and processing instruction text is never part of the result.
      if (isText(startContainer))
        sb.append(startContainer.getNodeValue().substring(startOffset, endOffset));
      return sb.toString();
    }

    Node first, stop;
    if (isCharData(startContainer))
    {
      if (isText(startContainer))
        sb.append(startContainer.getNodeValue().substring(startOffset));
      // The remainder of the start text has already been appended, so the walk begins after it.
      first = nextInOrder(startContainer, true);
    }
    else
    {
      // An offset at the end of the container has no child there, so the walk begins after the
      // container.
      first = childAt(startContainer, startOffset);
      if (first == null)
        first = nextInOrder(startContainer, true);
    }

    // The end text itself is not walked; its leading part is added below.
    if (isCharData(endContainer))
      stop = endContainer;
    else
    {
      stop = childAt(endContainer, endOffset);
      if (stop == null)
        stop = nextInOrder(endContainer, true);
    }

    // Walks in document order, descending into children, up to but not including stop.
    for (Node n = first; n != null && n != stop; n = nextInOrder(n, false))
    {
      if (isText(n))
        sb.append(n.getNodeValue());
    }

    if (isCharData(endContainer) && isText(endContainer) &&
        endContainer != startContainer)
      sb.append(endContainer.getNodeValue().substring(0, endOffset));
    return sb.toString();
  }

  public void detach() throws DOMException
  {
    checkDetached();
    // The containers are nulled, so a range is detached only once; a second detach throws.
    detached = true;
    for (int i = 0; i < RANGE_EVENTS.length; i++)
      doc.removeEventListener(RANGE_EVENTS[i], this, false);
    startContainer = null;
    endContainer = null;
  }

  // range events

  /**
   * Moves the boundary points for a change announced by a range event.
   */
  public void handleEvent(Event evt)
  {
    // Events arriving after detach, and events that are not range events, are ignored.
    if (detached || !(evt instanceof XMLRangeEvent))
      return;
    XMLRangeEvent re = (XMLRangeEvent)evt;
    String type = re.getType();
    Node node = re.getRelatedNode();
    if (node == null)
      return;

    // The inserted node is already in its parent. Points after its index move up by one, while a
    // point at its index stays in front of it: start (p, 2) with an insertion at index 1 becomes
    // (p, 3).
    if (type.equals("RANGE_INSERT_EVENT"))
    {
      Node parent = node.getParentNode();
      if (parent == null)
        return;
      int index = indexOf(node);
      if (startContainer == parent && startOffset > index)
        startOffset++;
      if (endContainer == parent && endOffset > index)
        endOffset++;
    }
    else if (type.equals("RANGE_DELETE_EVENT") ||
             type.equals("RANGE_REPLACE_EVENT"))
    {
      // The node must still be attached; an event for a node without a parent changes nothing.
      Node parent = node.getParentNode();
      if (parent == null)
        return;
      int index = indexOf(node);
      boolean removal = type.equals("RANGE_DELETE_EVENT");
      // A point inside the removed or replaced subtree moves to the position the node holds in its
      // parent.
      if (isInclusiveAncestor(node, startContainer))
      {
        startContainer = parent;
        startOffset = index;
      }
      else if (removal && startContainer == parent && startOffset > index)
        startOffset--;
      if (isInclusiveAncestor(node, endContainer))
      {
        endContainer = parent;
        endOffset = index;
      }
      else if (removal && endContainer == parent && endOffset > index)
        endOffset--;
    }
    else if (type.equals("RANGE_SETTEXT_EVENT"))
    {
      if (startContainer == node)
        startOffset = 0;
      if (endContainer == node)
        endOffset = 0;
    }
    else if (type.equals("RANGE_INSERTTEXT_EVENT") ||
             type.equals("RANGE_DELETETEXT_EVENT"))
    {
      // a point after the replaced characters shifts by the change in length,
      // a point inside them moves to where they started
      String prev = re.getPrevValue(), value = re.getNewValue();
      int delta = ((value != null) ? value.length() : 0) -
                  ((prev != null) ? prev.length() : 0);
      // With removed 2 at offset 1 and delta -2: point 5 becomes 3, point 2 becomes 1, point 1
      // stays 1. Inserting "xy" at offset 2 (removed 0, delta 2) moves point 3 to 5 and leaves
      // point 2 where it is.
      if (startContainer == node)
        startOffset = shift(startOffset, re.offset, re.removed, delta);
      if (endContainer == node)
        endOffset = shift(endOffset, re.offset, re.removed, delta);
    }
  }

  private static int shift(int point, int offset, int removed, int delta)
  {
    if (point > offset + removed)
      return point + delta;
    return (point > offset) ? offset : point;
  }

  // content traversal

  /**
   * Deletes, extracts or clones the content between the boundary points;
   * returns the fragment (null when deleting). Deleting and extracting
   * collapse the range where the content was.
   */
  private DocumentFragment traverse(int how)
  {
    DocumentFragment frag = (how == DELETE) ? null : doc.createDocumentFragment();
    // A collapsed range gives an empty fragment, or null when deleting.
    if (getCollapsed())
      return frag;

    Node sc = startContainer, ec = endContainer;
    int so = startOffset, eo = endOffset;

    // where the range collapses afterwards
    Node newNode;
    int newOffset;
    // The collapse point is found before anything is removed, since removal changes indices. If
    // the start container does not contain the end, it is the position just after sc's ancestor
    // that is a child of the common ancestor; that node stays partly in place.
    if (isInclusiveAncestor(sc, ec))
    {
      newNode = sc;
      newOffset = so;
    }
    else
    {
      Node ref = sc;
      while (ref.getParentNode() != null && !isInclusiveAncestor(ref.getParentNode(), ec))
        ref = ref.getParentNode();
      newNode = ref.getParentNode();
      newOffset = indexOf(ref) + 1;
    }

    traverse(sc, so, ec, eo, how, frag);

    // Cloning leaves the range where it was.
    if (how != CLONE)
    {
      startContainer = newNode;
      startOffset = newOffset;
      endContainer = newNode;
      endOffset = newOffset;
    }
    return frag;
  }

  /**
   * Works on the content between (sc, so) and (ec, eo), appending the
   * extracted or cloned nodes to frag.
   */
  private void traverse(Node sc, int so, Node ec, int eo, int how,
                        Node frag)
  {
    // Start and end are in the same text: only characters so..eo are involved.
    if (sc == ec && isCharData(sc))
    {
      String data = sc.getNodeValue();
      if (how != DELETE)
      {
        Node clone = sc.cloneNode(false);
        clone.setNodeValue(data.substring(so, eo));
        frag.appendChild(clone);
      }
      if (how != CLONE)
        cut(sc, data, so, eo);
      return;
    }

    Node common = commonAncestor(sc, ec);
    Node firstPartial = null;
    Node lastPartial = null;
    // If sc contains ec, the common ancestor is sc itself and so is already an offset among its
    // children.
    if (!isInclusiveAncestor(sc, ec))
      firstPartial = childOnPath(common, sc);
    if (!isInclusiveAncestor(ec, sc))
      lastPartial = childOnPath(common, ec);

    int from = (firstPartial == null) ? so : indexOf(firstPartial) + 1;
    int to = (lastPartial == null) ? eo : indexOf(lastPartial);
    // The fully selected children are collected first, since moving or removing them shifts the
    // sibling indices.
    Vector contained = new Vector();
    // from 2 and to 5 select the children at indices 2, 3 and 4 of the common ancestor.
    Node n = childAt(common, from);
    for (int i = from; i < to && n != null; i++, n = n.getNextSibling())
      contained.addElement(n);

    if (firstPartial != null)
    {
      if (isCharData(firstPartial))
      {
        String data = firstPartial.getNodeValue();
        if (how != DELETE)
        {
          Node clone = firstPartial.cloneNode(false);
          clone.setNodeValue(data.substring(so));
          frag.appendChild(clone);
        }
        if (how != CLONE)
          cut(firstPartial, data, so, data.length());
      }
      else
      {
        // A shallow copy holds the selected part of this partly selected node; the node itself
        // stays in the document. When deleting, frag and clone are null, and nothing is ever
        // appended to them.
        Node clone = (how == DELETE) ? null : firstPartial.cloneNode(false);
        if (clone != null)
          frag.appendChild(clone);
        traverse(sc, so, firstPartial, lengthOf(firstPartial), how, clone);
      }
    }

    for (int i = 0; i < contained.size(); i++)
    {
      Node c = (Node)contained.elementAt(i);
      // Extracting moves the node itself, because appending it takes it from its old parent.
      if (how == CLONE)
        frag.appendChild(c.cloneNode(true));
      else if (how == EXTRACT)
        frag.appendChild(c);
      else
        c.getParentNode().removeChild(c);
    }

    if (lastPartial != null)
    {
      if (isCharData(lastPartial))
      {
        String data = lastPartial.getNodeValue();
        if (how != DELETE)
        {
          Node clone = lastPartial.cloneNode(false);
          clone.setNodeValue(data.substring(0, eo));
          frag.appendChild(clone);
        }
        if (how != CLONE)
          cut(lastPartial, data, 0, eo);
      }
      else
      {
        Node clone = (how == DELETE) ? null : lastPartial.cloneNode(false);
        if (clone != null)
          frag.appendChild(clone);
        traverse(lastPartial, 0, ec, eo, how, clone);
      }
    }
  }

  /**
   * Removes the characters from..to of a character data node: deleteData
   * moves the boundaries of other ranges as the DOM Range rules say; a
   * processing instruction, which is not CharacterData, gets its new value.
   */
  private static void cut(Node n, String data, int from, int to)
  {
    // For "abcdefg" with from 2 and to 5, the result is "abfg".
    if (n instanceof CharacterData)
      ((CharacterData)n).deleteData(from, to - from);
    else
      n.setNodeValue(data.substring(0, from) + data.substring(to));
  }

  // helpers

  private void checkDetached()
  {
    if (detached)
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
  }

  /**
   * Content under an entity reference or in the DTD cannot be changed.
   */
  private void checkModifiable()
  {
    // Checks the common ancestor and every node above it.
    for (Node n = commonAncestor(startContainer, endContainer); n != null;
         n = n.getParentNode())
    {
      short t = n.getNodeType();
      if (t == Node.ENTITY_REFERENCE_NODE || t == Node.DOCUMENT_TYPE_NODE)
        throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21009, XMLDocument.defErr);
    }
  }

  /**
   * A container may be any node but a doctype, entity or notation, or a
   * node under one of those.
   */
  private void checkContainer(Node n)
  {
    // The whole ancestor chain is checked, not just the node.
    for (Node a = n; a != null; a = a.getParentNode())
    {
      short t = a.getNodeType();
      if (t == Node.DOCUMENT_TYPE_NODE || t == Node.ENTITY_NODE ||
          t == Node.NOTATION_NODE)
        throw invalidNodeType(a, "boundary");
    }
  }

  /**
   * A node selected as a whole needs a parent that can be a container.
   */
  private void checkSelectable(Node n)
  {
    short t = n.getNodeType();
    if (t == Node.ATTRIBUTE_NODE || t == Node.DOCUMENT_NODE ||
        t == Node.DOCUMENT_FRAGMENT_NODE || t == Node.ENTITY_NODE ||
        t == Node.NOTATION_NODE || n.getParentNode() == null)
      throw invalidNodeType(n, "select");
    // The resulting point lies in the parent, so the parent must be allowed as a container.
    checkContainer(n.getParentNode());
  }

  private void checkOffset(Node n, int offset)
  {
    int length = lengthOf(n);
    // An offset equal to the length is valid: it is the point after the last character or child.
    if (offset < 0 || offset > length)
      throw new XMLDOMException(DOMException.INDEX_SIZE_ERR, 21001,
                                XMLDocument.defErr, String.valueOf(offset),
                                String.valueOf(length));
  }

  private RangeException invalidNodeType(Node n, String operation)
  {
    return new RangeException(RangeException.INVALID_NODE_TYPE_ERR,
                              XMLDocument.defErr.getMessage2(21021,
                                oracle.xml.shade.util.XMLUtil.nodeTypeToString(n.getNodeType()), operation));
  }

  /**
   * true when a node between the boundary container and the common
   * ancestor, other than a character data container itself, is only partly
   * in the range
   */
  private static boolean partiallySelectsNonText(Node boundary, Node common)
  {
    // A text boundary directly under the common ancestor passes. A text inside an element under it
    // fails, because that element is only partly selected.
    for (Node n = boundary; n != null && n != common; n = n.getParentNode())
    {
      if (!(n == boundary && isCharData(n)))
        return true;
    }
    return false;
  }

  static boolean isCharData(Node n)
  {
    short t = n.getNodeType();
    return t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE ||
           t == Node.COMMENT_NODE || t == Node.PROCESSING_INSTRUCTION_NODE;
  }

  private static boolean isText(Node n)
  {
    short t = n.getNodeType();
    return t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE;
  }

  /** characters of a character data node, else number of children */
  static int lengthOf(Node n)
  {
    // A missing value counts as length 0.
    if (isCharData(n))
    {
      String v = n.getNodeValue();
      return (v == null) ? 0 : v.length();
    }
    return childCount(n);
  }

  static int childCount(Node n)
  {
    int count = 0;
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      count++;
    return count;
  }

  static int indexOf(Node n)
  {
    int index = 0;
    // Linear in the number of siblings. A node with no parent has index 0.
    for (Node p = n.getPreviousSibling(); p != null; p = p.getPreviousSibling())
      index++;
    return index;
  }

  static Node childAt(Node parent, int index)
  {
    Node c = parent.getFirstChild();
    // An index past the last child gives null.
    for (int i = 0; i < index && c != null; i++)
      c = c.getNextSibling();
    return c;
  }

  /** true when a is n or an ancestor of n */
  static boolean isInclusiveAncestor(Node a, Node n)
  {
    for (; n != null; n = n.getParentNode())
    {
      if (n == a)
        return true;
    }
    return false;
  }

  /** the child of ancestor that is n or contains n */
  private static Node childOnPath(Node ancestor, Node n)
  {
    while (n != null && n.getParentNode() != ancestor)
      n = n.getParentNode();
    return n;
  }

  private static Node rootOf(Node n)
  {
    while (n.getParentNode() != null)
      n = n.getParentNode();
    return n;
  }

  private static boolean sameRoot(Node a, Node b)
  {
    return rootOf(a) == rootOf(b);
  }

  static Node commonAncestor(Node a, Node b)
  {
    // Null when the two nodes are in different trees.
    for (Node n = a; n != null; n = n.getParentNode())
    {
      if (isInclusiveAncestor(n, b))
        return n;
    }
    return null;
  }

  /**
   * The node after n in document order; with skipChildren, after the
   * subtree of n.
   */
  private static Node nextInOrder(Node n, boolean skipChildren)
  {
    if (!skipChildren && n.getFirstChild() != null)
      return n.getFirstChild();
    // Climbs until an ancestor has a next sibling; null at the end of the tree.
    for (; n != null; n = n.getParentNode())
    {
      if (n.getNextSibling() != null)
        return n.getNextSibling();
    }
    return null;
  }

  /**
   * -1, 0 or 1 as boundary point (a, oa) is before, at or after (b, ob).
   */
  static int compare(Node a, int oa, Node b, int ob)
  {
    // Callers check first that both points are in the same tree.
    if (a == b)
      return (oa < ob) ? -1 : ((oa == ob) ? 0 : 1);

    if (isInclusiveAncestor(a, b))
    {
      // b lies inside the child of a at index indexOf(c)
      int index = indexOf(childOnPath(a, b));
      // If c is the child at index 2 holding b: oa 2 is before it, while oa 3 is after it. Points
      // in different containers never compare as equal.
      return (oa <= index) ? -1 : 1;
    }
    if (isInclusiveAncestor(b, a))
    {
      int index = indexOf(childOnPath(b, a));
      return (index < ob) ? -1 : 1;
    }

    // Neither node contains the other, so their branches under the common ancestor have different
    // indices.
    Node common = commonAncestor(a, b);
    int ia = indexOf(childOnPath(common, a));
    int ib = indexOf(childOnPath(common, b));
    return (ia < ib) ? -1 : 1;
  }
}
