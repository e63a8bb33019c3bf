/*
 * Implements the DOM child-list operations (reading the first and last child, append, insert,
 * remove, replace, normalize, text gathering and printing) for nodes that can hold children. Each
 * method branches on the low three bits of flags to one of three stores: sibling links kept in
 * memory, native calls made with the xdb context and nodeId, or a content manager driven by the
 * handle in data[2]. The mutators follow a common order: optional validity check, fragment
 * expansion, access-mode check, permission and read-only checks, removal events for the old
 * parent, relinking, resetting the document's cached child list, then insertion events. The
 * content manager works like a cursor, so seek must position it before it is asked about a node's
 * parent, children or name.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xti.XTIContentManager;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;

/**
 * The <code>XMLNSNode</code> class is a default implementation of the
 * child-related <code>Node</code> methods.
 */

public class XMLNSNode extends XMLNode implements Externalizable
{
    private static final long serialVersionUID = 2132947022094272960L;

  XMLNSNode()
  {
  }

  /**
   * Binds the node to its owning document through the superclass; getDocument() later supplies
   * access mode, flags, events and node lists.
   */
  XMLNSNode(XMLDocument doc)
  {
    super(doc);
  }

  /**
   * The list comes from the document's node-list support keyed on this node, which is why the
   * mutators call nl_reset(this) after relinking children.
   */
  public NodeList getChildNodes()
  {
     return getDocument().nl_init(this);
  }

  public Node getFirstChild() {
    // the low bits of flags select how this node is stored:
    // 1 = in-memory DOM, 2 = native xdb context, 4 = XTI content manager
    switch (flags & 7) {
      case 1 :        return xdkGetFirstChild();
      case 2: {
        // The native layer returns id 0 when the node has no first child, which maps to a null DOM
        // result.
        long id = xdbGetFirstChild(xdbGetCtx(), nodeId);
        if (id != 0L) {
          return xdbGetNodeFromId(id);
        } else {
          return null;
        }
      }
      case 4: {
        ContentManager cm = getContentMgr();
        // The cursor must sit on this node's handle before getFirstChild, because the content
        // manager answers relative to its current position.
        cm.seek(data[2]);

        Object child = cm.getFirstChild();
        if (child != null) {
          return getDocument().createNodeFromAddress(child, cm);
        }
        // A null child leaves the switch and returns null, as does any value of the low bits other
        // than 1, 2 or 4.
        break;
      }
    }

    return null;

  }

  public Node getLastChild() {
    switch (flags & 7) {
      case 1 : return xdkGetLastChild();
      case 2: {
        long id = xdbGetLastChild(xdbGetCtx(), nodeId);
        if (id != 0L) {
          return xdbGetNodeFromId(id);
        } else {
          return null;
        }
      }
      case 4: {
        ContentManager cm = getContentMgr();
        // The XTI manager's getLastChild takes the parent handle directly, so no seek is done
        // here, unlike getFirstChild.
        Object node = data[2];
        Object child = ((XTIContentManager)cm).getLastChild(node);
        if (child != null) {
          return getDocument().createNodeFromAddress(child, cm);
        }
      }
    }

    return null;
  }

  // node insertion methods

  public Node appendChild(Node newChild) throws DOMException
  {
    // Every backend returns the appended node, except the native path, which returns the node
    // looked up from the id the native call gives back; unknown storage bits return null.
    XMLDocument doc = getDocument();
    XMLNode node = (XMLNode)newChild;
    // With validity checking on, a result of 6 from canAppendChild is rejected with VALIDATION_ERR
    // before anything is changed.
    if (getValidChecking()) {
      if (canAppendChild(newChild) == 6) {
        throw (XMLDOMException) (new XMLDOMException(DOMException.VALIDATION_ERR));
      }
    }
    switch (flags & 7) {
    case 1: {
      // Each recursive append takes the fragment's current first child away from the fragment, so
      // the loop drains it while keeping order; a fragment holding A and B ends with A then B as
      // the last two children, and the empty fragment is returned.
      if (node instanceof XMLDocumentFragment) {
        while ((newChild = node.getFirstChild()) != null) {
          appendChild(newChild);
        }
        return node;
      }
      // check for security
      if (getDocument().getAccessMode() > 0) {
        throw
          (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                21028,
                                                getXMLError(),
                                                getAccessString()));
      }
      // Rejects the child by type, by document mismatch, or when it is this node or one of its
      // ancestors, before any link is touched.
      checkNodePermissions(node, null);
      // fire event if node is already in document
      if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
        // Removal events fire while the node still points at its old parent, so listeners see
        // where it is coming from.
        XMLNode parent = node.xdkGetParentNode();
        if (parent != null) {
          fireDOMMutationEvent("DOMNodeRemoved", node, parent, null, null, null, true, false, (short) 0);
          node.fireDocumentMutationEvent ("DOMNodeRemovedFromDocument");
        }
      }

      // Scalable nodes are kept before being detached and relinked here.
      if (node.isScalable())
        node.xdkKeepNode();
      // detach node if it is currently attached
      node.xdkRemoveNode();
      // The detached node's own sibling links are cleared so the branches below start from a
      // standalone node.
      node.xdkSetPrevNode(null);
      node.xdkSetNextNode(null);
      // With no children, an attribute that still holds a non-empty string value gets that value
      // turned into a leading text node first; for value "a" and an appended node N the children
      // become Text "a" then N, and the attribute's own value is cleared so the text lives only in
      // its children.
      if (xdkGetFirstChild() == null) {
        if (getNodeType() == Node.ATTRIBUTE_NODE) {
          String str = xdkGetNodeValue();
          if ((str != "") && (str != null)) {
            XMLText child = (XMLText)getDocument().createTextNode(str);
            xdkSetFirstChild(child);
            node.xdkSetPrevNode(child);
            child.xdkSetNextNode(node);
            xdkSetLastChild(node);
          } else {
            xdkSetFirstChild(node);
          }
          xdkSetNodeValue(null);
        } else {
          xdkSetFirstChild(node);
        }

      } else {
        // With existing children the node is chained after the current last child; the last-child
        // pointer is moved to it just below.
        XMLNode prev = xdkGetLastChild();
        node.xdkSetPrevNode(prev);
        prev.xdkSetNextNode(node);
      }
      node.xdkSetParentNode(this);

      xdkSetLastChild(node);

      // Only scalable parents are marked as modified after the child list changes.
      if (isScalable()) {
        xdkModNode();
      }
      // The cached child list of this node is reset only when node flag 32 is set.
      if (isNodeFlag(32)) {
        if (doc != null)
          doc.nl_reset(this);
      }
      // Insertion events follow the relink: a range insert event targeted at the document, then
      // DOMNodeInserted, DOMNodeInsertedIntoDocument and DOMSubtreeModified.
      if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
        if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
          XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_INSERT_EVENT");
          mutationRangeEvent.initRangeEvent("RANGE_INSERT_EVENT", false, false, node, null, null, null, null);
          mutationRangeEvent.setTarget(doc);
          doc.dispatchEvent(mutationRangeEvent);
        }

        fireDOMMutationEvent("DOMNodeInserted", node, this, null, null, null, true, false, (short) 0);
        node.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
      }
      return node;
    }
    case 2: {
      // The native layer performs the whole append; none of the checks or events of the other
      // branches run here.
      return xdbGetNodeFromId(xdbAppendChild(xdbGetCtx(), nodeId, node.nodeId));
    }
    case 4: {
      if (node instanceof XMLDocumentFragment) {
        while ((newChild = node.getFirstChild()) != null) {
          appendChild(newChild);
        }
        return node;
      }
      if (getDocument().getAccessMode() > 0) {
        throw
          (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                21028,
                                                getXMLError(),
                                                getAccessString()));
      }
      // XTI nodes use the content-manager version of the permission check.
      xtiCheckNodePermissions(node, null);

      XTIContentManager cm = (XTIContentManager)getContentMgr();
      Object _node = node.data[2];
      Object parent = data[2];

      // Positioning on the new child lets getParent below report its current parent.
      cm.seek(_node);

      if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
        Object oldParent = cm.getParent();
        if (oldParent != null) {
          XMLNode _oldParent = getDocument().createNodeFromAddress(
              oldParent, cm);
          fireDOMMutationEvent("DOMNodeRemoved", node, _oldParent, null, null, null, true, false, (short) 0);
          node.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
        }
      }
      // The node is detached from its old place in the content manager before it is attached here.
      node.xtiRemoveNode();
      // An XTI attribute does not take the node as a child; the node's value is concatenated onto
      // the attribute value instead, so "a" plus a node valued "b" gives "ab", and the method
      // returns at once without resetting the list or firing insertion events.
      if (getNodeType() == Node.ATTRIBUTE_NODE) {
        String str = getNodeValue();
        String val;
        if ((str != "") && (str != null)) {
          val = str + node.getNodeValue();
        } else {
          val = node.getNodeValue();
        }
        setNodeValue(val);
        return node;
      } else {
        // The new child's handle is appended under this node's handle.
        cm.appendChild(parent, _node);
      }

      // On this path the cached child list is reset without checking node flag 32.
      if (doc != null) {
        doc.nl_reset(this);
      }
      if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
        if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
          XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_INSERT_EVENT");
          mutationRangeEvent.initRangeEvent("RANGE_INSERT_EVENT", false, false, node, null, null, null, null);
          mutationRangeEvent.setTarget(doc);
          doc.dispatchEvent(mutationRangeEvent);
        }

        fireDOMMutationEvent("DOMNodeInserted", node, this, null, null, null, true, false, (short) 0);
        node.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
      }

      return node;
    }
    default:
      // Storage bits other than 1, 2 or 4 append nothing and return null.
      return null;

    }
  }

  /**
   * removes the child specified by oldChild from this node
   * @param oldChild node to be removed
   * @return Node
   * @exception DOMException
   */
  public Node removeChild(Node oldChild) throws DOMException {
    // On success the removed node is returned, detached from this parent; the native path returns
    // the node for the id given back by the native call.
    XMLDocument doc = getDocument();
    XMLNode oldnode = (XMLNode)oldChild;
    if (getValidChecking()) {
      // A result of 6 from canRemoveChild is rejected with VALIDATION_ERR when validity checking
      // is on.
      if (canRemoveChild(oldChild) == 6) {
        throw (XMLDOMException) (new XMLDOMException(DOMException.VALIDATION_ERR));
      }
    }
    switch (flags & 7) {
      case 1: {
        // Only a direct child may be removed; anything else fails with NOT_FOUND_ERR before any
        // event is sent.
        if (oldnode.getParentNode() != this) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                  21012,
                                                  getXMLError()));
        }
        // check for security
        if (getDocument().getAccessMode() > 0) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                  21028,
                                                  getXMLError(),
                                                  getAccessString()));
        }
        // check for read-only
        if (isNodeReadOnly(oldChild, true)) {
          throw (XMLDOMException) (new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR));
        }
        // Range and traversal delete events, and then the DOM removal events, are dispatched
        // before unlinking, so listeners still see the node in place.
        if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
          XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_DELETE_EVENT");
          mutationRangeEvent.initRangeEvent("RANGE_DELETE_EVENT", false, false, oldnode, null, null, null, null);
          mutationRangeEvent.setTarget(doc);
          doc.dispatchEvent(mutationRangeEvent);
        }
        if (isDocumentFlag(XMLDocument.TRAVERSAL_EVENTS)) {
          XMLTraversalEvent mutationTraversalEvent = (XMLTraversalEvent)doc.createTraversalEvent("TRAVERSAL_DELETE_EVENT");
          mutationTraversalEvent.initTraversalEvent("TRAVERSAL_DELETE_EVENT", false, false, oldnode, null, null, null, null);
          mutationTraversalEvent.setTarget(doc);
          doc.dispatchEvent(mutationTraversalEvent);
        }

        if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
          fireDOMMutationEvent("DOMNodeRemoved", oldnode, this, null, null, null, true, false, (short) 0);
          oldnode.fireDocumentMutationEvent ("DOMNodeRemovedFromDocument");
          fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
        }

        // The neighbours are joined over the removed node; for children A, B, C removing B gives
        // A.next = C and C.prev = A, while removing an only child sets both first and last child
        // to null.
        XMLNode next = (XMLNode) oldnode.xdkGetNextNode();
        XMLNode prev = (XMLNode) oldnode.xdkGetPrevNode();
        if (next == null) {
          xdkSetLastChild(prev);
        } else {
          next.xdkSetPrevNode(prev);
        }
        if (prev == null) {
          xdkSetFirstChild(next);
        }
        else {
          prev.xdkSetNextNode(next);
        }
        // Clearing the removed node's links and parent lets it be reinserted elsewhere cleanly.
        oldnode.xdkSetNextNode(null);
        oldnode.xdkSetPrevNode(null);
        oldnode.xdkSetParentNode(null);

        // For scalable parents the neighbour now next to the gap is kept, preferring the next
        // sibling; with no siblings left the parent itself is marked as modified.
        if (isScalable()) {
          if (next != null)
            next.xdkKeepNode();
          else if (prev != null)
            prev.xdkKeepNode();
          else
            xdkModNode();
        }
        if (isNodeFlag(32)) {
          if (doc != null)
            doc.nl_reset(this);
        }
        return oldnode;
      }
      case 2 : {
        // The native parent id of the child must equal this node's id, otherwise NOT_FOUND_ERR.
        if (xdbGetParentNode(xdbGetCtx(), oldnode.nodeId) != nodeId) {
          throw
              (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                    21012,
                                                    getXMLError()));
        }
        return xdbGetNodeFromId(xdbRemoveChild(xdbGetCtx(), nodeId, oldnode.nodeId));
      }
      case 4 : {
        XTIContentManager cm = (XTIContentManager)getContentMgr();
        Object node = oldnode.data[2];

        // A child with no content-manager handle cannot belong to this node.
        if (node == null) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                  21012,
                                                  getXMLError()));
        }
        // The cursor is moved to the child so getParent reports the child's parent handle.
        cm.seek(node);
        Object parent = cm.getParent();
        // An attribute reports no parent for its child in this mode, so removal is refused with
        // NOT_SUPPORTED_ERR and code 22037.
        if ((parent == null) && (this instanceof XMLAttr)) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                                  22037,
                                                  getXMLError(),
                                                  "remove child of XMLAttr in XTI mode"));
        }

        // Handles are compared by Integer value, not identity, so equal handles count as the same
        // parent.
        if (!((Integer)data[2]).equals((Integer)parent)) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                  21012,
                                                  getXMLError()));
        }

        // check for security
        if (getDocument().getAccessMode() > 0) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                  21028,
                                                  getXMLError(),
                                                  getAccessString()));
        }
        // check for read-only
        if (isNodeReadOnly(oldChild, true)) {
          throw (XMLDOMException) (new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR));
        }
        if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
          XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_DELETE_EVENT");
          mutationRangeEvent.initRangeEvent("RANGE_DELETE_EVENT", false, false, oldnode, null, null, null, null);
          mutationRangeEvent.setTarget(doc);
          doc.dispatchEvent(mutationRangeEvent);
        }
        if (isDocumentFlag(XMLDocument.TRAVERSAL_EVENTS)) {
          XMLTraversalEvent mutationTraversalEvent = (XMLTraversalEvent)doc.createTraversalEvent("TRAVERSAL_DELETE_EVENT");
          mutationTraversalEvent.initTraversalEvent("TRAVERSAL_DELETE_EVENT", false, false, oldnode, null, null, null, null);
          mutationTraversalEvent.setTarget(doc);
          doc.dispatchEvent(mutationTraversalEvent);
        }

        if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
          fireDOMMutationEvent("DOMNodeRemoved", oldnode, this, null, null, null, true, false, (short) 0);
          oldnode.fireDocumentMutationEvent ("DOMNodeRemovedFromDocument");
          fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
        }
        // Detaching happens only after every event has been dispatched.
        oldnode.xtiRemoveNode();

        if (doc != null) {
          doc.nl_reset(this);
        }

        return oldnode;
      }
    }
    // Storage bits other than 1, 2 or 4 remove nothing and return null.
    return null;
  }

  /**
   * inserts newChild before refChild
   * @param newChild new node to be inserted
   * @param refChild  reference element
   * @return Node
   * @exception DOMException
   */
   public Node insertBefore(Node newChild, Node refChild)
      throws DOMException {
    // Returns the inserted node, or for a fragment the emptied fragment; a null refChild turns the
    // call into appendChild on every backend.
    XMLDocument doc = getDocument();
    XMLNode refnode = (XMLNode)refChild;
    XMLNode child = (XMLNode)newChild;
    if (getValidChecking()) {
     // A result of 6 from canInsertBefore is rejected with VALIDATION_ERR when validity checking
     // is on.
     if (canInsertBefore(newChild, refChild) == 6) {
       throw (XMLDOMException) (new XMLDOMException(DOMException.VALIDATION_ERR));
      }
    }
    switch (flags & 7) {
       case 1: {
         // check for append
         if (refnode == null) {
           return appendChild(child); // perform append as per DOM spec
         }
         // Each child of the fragment is inserted before refnode in turn, so fragment A, B placed
         // before R gives A, B, R.
         if (child instanceof XMLDocumentFragment) {
           while ((newChild = child.getFirstChild()) != null) {
             insertBefore(newChild, refnode);
           }
           return child;
         }
         // check for security
         if (getDocument().getAccessMode() > 0) {
           throw
             (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                   21028,
                                                   getXMLError(),
                                                   getAccessString()));
         }
         // Passing refnode also makes the check reject refnode equal to the child, or refnode not
         // being a child of this node.
         checkNodePermissions(child, refnode);

         // check for read-only
         if (isNodeReadOnly(this, false) || isNodeReadOnly(child, true)) {
           throw (XMLDOMException) (new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR));
         }

         // fire event if node is already in the document
         if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
           XMLNode parent = child.xdkGetParentNode();
           if (parent != null) {
             fireDOMMutationEvent("DOMNodeRemoved", child, parent, null, null, null, true, false, (short) 0);
             child.fireDocumentMutationEvent ("DOMNodeRemovedFromDocument");
           }
         }
         if (child.isScalable())
           child.xdkKeepNode();
         // The child is detached before refnode's previous sibling is read, so the neighbour read
         // below is taken from the list without the child.
         child.xdkRemoveNode();

         // add into the list
         XMLNode prev = (XMLNode) refnode.xdkGetPrevNode();

         // The child is spliced between prev and refnode; when prev is null the child becomes the
         // first child, and the last child never changes because refnode stays after it.
         child.xdkSetPrevNode(prev);
         child.xdkSetNextNode(refnode);
         refnode.xdkSetPrevNode(child);

         if (prev == null) {
           xdkSetFirstChild(child);
         } else {
           prev.xdkSetNextNode(child);
         }
         child.xdkSetParentNode(this);
         // The cached list is reset only under node flag 32, and scalable parents are then marked
         // as modified.
         if (isNodeFlag(32)) {
           if (doc != null)
             doc.nl_reset(this);
         }
         if (isScalable()) {
          xdkModNode();
         }
         // The range insert event is dispatched whenever RANGE_EVENTS is set, without also needing
         // AUTO_EVENTS.
         if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
           XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_INSERT_EVENT");
           mutationRangeEvent.initRangeEvent("RANGE_INSERT_EVENT", false, false, child, null, null, null, null);
           mutationRangeEvent.setTarget(doc);
           doc.dispatchEvent(mutationRangeEvent);
         }
         if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
           fireDOMMutationEvent("DOMNodeInserted", child, this, null, null, null, true, false, (short) 0);
           child.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
           fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
         }
         return child;
       }
       case 2 : {
         // check for append
         if (refnode == null) {
           return appendChild(child); // perform append as per DOM spec
         }
         // The native layer performs the whole insertion and returns the id of the node to hand
         // back.
         return xdbGetNodeFromId(xdbInsertBefore(xdbGetCtx(), nodeId, child.nodeId, refnode.nodeId));
      }
      case 4 : {
        if (refnode == null) {
          return appendChild(child); // perform append as per DOM spec
        }
        if (child instanceof XMLDocumentFragment) {
          while ((newChild = child.getFirstChild()) != null) {
            insertBefore(newChild, refnode);
          }
          return child;
        }
        if (getDocument().getAccessMode() > 0) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                  21028,
                                                  getXMLError(),
                                                  getAccessString()));
        }
        xtiCheckNodePermissions(child, refnode);

        // check for read-only
        if (isNodeReadOnly(this, false) || isNodeReadOnly(child, true)) {
          throw (XMLDOMException) (new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR));
        }

        XTIContentManager cm = (XTIContentManager)getContentMgr();
        // Positioning on the new child lets getParent report its current parent for the removal
        // events.
        cm.seek(child.data[2]);

        if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
          Object oldParent = cm.getParent();
          if (oldParent != null) {
            XMLNode _oldParent = getDocument().createNodeFromAddress(
                oldParent, cm);
            fireDOMMutationEvent("DOMNodeRemoved", child, _oldParent, null, null, null, true, false, (short) 0);
            child.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
          }
        }
        // The content manager places the child's handle before refnode's; no separate
        // xtiRemoveNode call is made on this path.
        cm.insertBefore(child.data[2], refnode.data[2]);

        if (doc != null) {
          doc.nl_reset(this);
        }
        if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
          XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_INSERT_EVENT");
          mutationRangeEvent.initRangeEvent("RANGE_INSERT_EVENT", false, false, child, null, null, null, null);
          mutationRangeEvent.setTarget(doc);
          doc.dispatchEvent(mutationRangeEvent);
        }
        if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
          fireDOMMutationEvent("DOMNodeInserted", child, this, null, null, null, true, false, (short) 0);
          child.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
          fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
        }
        return child;
      }
    }
    return null;
  }

  /**
   * replace oldChild with newChild
   * @param newChild
   * @param oldChild
   * @return Node
   * @exception DOMException
   */
  public Node replaceChild(Node newChild, Node oldChild)
    throws DOMException
  {
    // Returns oldChild once newChild has taken its place; the native backend uses the id given
    // back by the native call instead.
    XMLDocument doc = getDocument();
    XMLNode newNode = (XMLNode)newChild;
    XMLNode oldNode = (XMLNode)oldChild;
    XTIContentManager cm = null;
    XMLNode parent = null;
    Object node = null;
    if (getValidChecking())  {
      if (canReplaceChild(newChild, oldChild) == 6) {
        throw (XMLDOMException) (new XMLDOMException(DOMException.VALIDATION_ERR));
      }
    }
    // The in-memory and XTI backends share this path and branch on the storage bits only where
    // their linking differs.
    if ((flags & 7) != 2) {
      // A fragment is handled by inserting each of its children before the old node and then
      // removing the old node, so fragment A, B replacing O in X, O, Y gives X, A, B, Y.
      if (newNode instanceof XMLDocumentFragment) {
        while ((newChild = newNode.getFirstChild()) != null) {
          insertBefore(newChild, oldNode);
        }
        return removeChild(oldNode);
      }
      // check for security
      if (getDocument().getAccessMode() > 0) {
        throw
          (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                21028,
                                                getXMLError(),
                                                getAccessString()));
      }
      // The permission check matching the backend is chosen; only these two backends reach this
      // point.
      if ((flags & 7) == 1)
        checkNodePermissions(newNode, oldNode);
      else
        xtiCheckNodePermissions(newNode, oldNode);

      // check for read-only
      if (isNodeReadOnly(oldChild, true) || isNodeReadOnly(newChild, true)) {
        throw (XMLDOMException) (new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR));
      }

      // notify range and traversal listeners of the replacement
      if (isDocumentFlag(XMLDocument.RANGE_EVENTS)) {
        XMLRangeEvent mutationRangeEvent = (XMLRangeEvent)doc.createRangeEvent("RANGE_REPLACE_EVENT");
        mutationRangeEvent.initRangeEvent("RANGE_REPLACE_EVENT", false, false, oldNode, newNode, null, null, null);
        mutationRangeEvent.setTarget(doc);
        doc.dispatchEvent(mutationRangeEvent);
      }
      if (isDocumentFlag(XMLDocument.TRAVERSAL_EVENTS)) {
        XMLTraversalEvent mutationTraversalEvent = (XMLTraversalEvent)doc.createTraversalEvent("TRAVERSAL_REPLACE_EVENT");
        mutationTraversalEvent.initTraversalEvent("TRAVERSAL_REPLACE_EVENT", false, false, oldNode, newNode, null, null, null);
        mutationTraversalEvent.setTarget(doc);
        doc.dispatchEvent(mutationTraversalEvent);
      }

      // The content manager is fetched only for XTI; it stays null otherwise and is used only in
      // branches for value 4.
      if ((flags & 7) == 4) {
        cm = (XTIContentManager)getContentMgr();
      }

      // The old node's removal events go first; then, if the new node already has a parent,
      // removal events are sent for it as well.
      if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
        fireDOMMutationEvent("DOMNodeRemoved", oldNode, this, null, null, null, true, false, (short) 0);
        oldNode.fireDocumentMutationEvent ("DOMNodeRemovedFromDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);

        switch (flags & 7) {
        case 1 :
          parent = (XMLNode)newNode.xdkGetParentNode();
          break;
        case 4 :
          // The events above move the manager, so it is positioned on the new child only here.
          cm.seek(newNode.data[2]);
          parent = (XMLNode) getDocument().createNodeFromAddress(cm.getParent(), cm);
          break;
        }

        if (parent != null) {
          fireDOMMutationEvent("DOMNodeRemoved", newNode, parent,
                               null, null, null, true, false,
                               (short) 0);
          newNode.fireDocumentMutationEvent ("DOMNodeRemovedFromDocument");
        }
      }

      // Only in-memory scalable nodes are kept before being moved.
      if ((flags & 7) == 1 &&
              newNode.isScalable())
        newNode.xdkKeepNode();
      switch (flags & 7) {

      case 1: {
        // The new node is detached before the old node's neighbours are read, so the links read
        // below are taken from the list without the new node.
        newNode.xdkRemoveNode();

        XMLNode prev = (XMLNode) oldNode.xdkGetPrevNode();
        XMLNode next = (XMLNode) oldNode.xdkGetNextNode();


        // The new node takes over both of the old node's links; a null prev or next makes it the
        // first or last child.
        newNode.xdkSetNextNode(next);
        newNode.xdkSetPrevNode(prev);

        if (prev == null) {
          xdkSetFirstChild(newNode);
        } else {
          prev.xdkSetNextNode(newNode);
        }

        if (next == null) {
          xdkSetLastChild(newNode);
        } else {
          next.xdkSetPrevNode(newNode);
        }

        newNode.xdkSetParentNode(this);

        // The old node is left without parent or siblings, as removeChild would leave it.
        oldNode.xdkSetNextNode(null);
        oldNode.xdkSetPrevNode(null);
        oldNode.xdkSetParentNode(null);
        if (isNodeFlag(32)) {
          if (doc != null)
            doc.nl_reset(this);
        }
        break;
      }
      case 4: {
        // The content manager swaps the handles in one call.
        cm.replaceChild(newNode.data[2], oldNode.data[2]);
        if (doc != null) {
          doc.nl_reset(this);
        }
        break;
      }
      }

      if ((flags & 7) == 1 && isScalable()) {
        xdkModNode();
      }
      if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
        fireDOMMutationEvent("DOMNodeInserted", newNode, this, null, null, null, true, false, (short) 0);
        newNode.fireDocumentMutationEvent ("DOMNodeInsertedIntoDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short) 0);
      }
      // After any replacement on these backends the document is marked as not ordered.
      getDocument().setDocOrdered(false);

      return oldNode;
    } else {
      // The native layer performs the whole replacement and gives back the id of the node to
      // return.
      long id = xdbReplaceChild(xdbGetCtx(), nodeId, newNode.nodeId, oldNode.nodeId);
      return xdbGetNodeFromId(id);
    }
  }

  public void normalize() {

    XMLNode child = null;
    XMLNode nextsibling;

    // Children are walked from the first one; text runs are handled in the first branch and every
    // other child is normalized recursively.
    child = (XMLNode)getFirstChild();
    while (true) {
      if (child == null)
	return;
      if (child.getNodeType() == Node.TEXT_NODE) {
	// merge text nodes

	nextsibling = (XMLNode)child.getNextSibling();
	// Each following text sibling is appended to the first and removed, and the next sibling is
	// read again after every removal; Text "a", "b", "c" becomes a single Text "abc".
	while ((nextsibling != null) &&
	       (nextsibling.getNodeType() == Node.TEXT_NODE)) {
	  child.setNodeValue(child.getNodeValue() + nextsibling.getNodeValue());
	  removeChild(nextsibling);
	  nextsibling = (XMLNode)child.getNextSibling();
	}
	// A merged text node that is still empty is removed too, and the walk resumes at the first
	// non-text sibling found above.
	if (child.getText().equals(""))
	  removeChild(child);
	child = nextsibling;
      }
      else {
	child.normalize();
	child = (XMLNode)child.getNextSibling();
      }
    }
  }


  public XMLNode addText(String str) throws XMLDOMException {
    // check for security
    if (getDocument().getAccessMode() > 0) {
      throw
        (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                              21028,
                                              getXMLError(),
                                              getAccessString()));
    }
    // The string is copied into a char array so the array form below does the work, and the last
    // child it leaves, which holds the added text, is returned.
    int len = str.length();
    char data[] = new char[len];
    str.getChars(0, len, data, 0);

    addText(data,0,len);
    return (XMLNode)getLastChild();
  }

  public void addText(char[] data, int start, int len) throws XMLDOMException {
    // check for security
    if (getDocument().getAccessMode() > 0) {
      throw
          (XMLDOMException)(new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                                21028,
                                                getXMLError(),
                                                getAccessString()));
    }
    // Text is merged into a trailing text child when there is one; last child Text "ab" plus "cd"
    // gives one node "abcd", while an empty list or a non-text last child gets a new text node
    // appended.
    XMLNode lastnode = (XMLNode)getLastChild();
    boolean createnew = ((lastnode == null) ||
                         (lastnode.getNodeType() != Node.TEXT_NODE));
    if (createnew)
      appendChild(((XMLText)getDocument().createTextNode(new String(data, start, len))));
    else {
      // A trailing text node with node flag 2048 is kept before its content is extended.
      if (lastnode.isNodeFlag(2048))
        lastnode.xdkKeepNode();
      ((XMLText)lastnode).addText(data, start, len);
    }
  }

  public String getText() {
    XMLNode child;
    String  ret;
    StringBuffer sb = null;

    // Concatenates the text of all children except comments and processing instructions; with no
    // children at all the superclass result is used instead.
    child = (XMLNode) getFirstChild();
    if (child != null) {
      ret = "";
      while (child != null) {
        short type = child.getNodeType();
        if ((type != Node.COMMENT_NODE) && (type != Node.PROCESSING_INSTRUCTION_NODE)) {
          String childString = child.getText();
          // Empty child strings are skipped; the buffer is created only when a second non-empty
          // piece appears, so one piece is returned as is, and Text "a", a comment and an element
          // with text "b" give "ab".
          if ((childString != null) && (childString != "")) {
            if (ret == "") {
              ret = childString;
            } else {
              if (sb == null) {
                sb = new StringBuffer();
                sb.append(ret);
              }
              sb.append(childString);
            }
          }
        }
        child = (XMLNode)child.getNextSibling();
      }
      if (sb != null) {
        return sb.toString();
      } else {
        return ret;
      }
    } else {
      return super.getText();
    }
  }

  void print (XMLOutputStream out, boolean expanded) throws IOException {
    // Printing this node writes only its children, in sibling order, with the same expansion
    // setting.
    printChildren(out, expanded);
  }

  void printChildren (XMLOutputStream out, boolean expanded)
           throws IOException {
    XMLNode child = (XMLNode)getFirstChild();

    while (child != null) {
      child.print(out, expanded);
      child = (XMLNode)child.getNextSibling();
    }
  }


  void checkChildType(int type) throws DOMException {
    // As written here every call throws HIERARCHY_REQUEST_ERR with the names of both node types,
    // so the permission checks that call it first reject every child type in this class.
    throw
      (XMLDOMException)(new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                            21003,
                                            getXMLError(),
                                            XMLUtil.nodeTypeToString(type),
                                            XMLUtil.nodeTypeToString(getNodeType())));
  }

  /**
   * Nodes from different documents are allowed only when one document has node flag 1048576: the
   * side whose document has the flag is given the other side's document, checking the child's
   * document first; otherwise WRONG_DOCUMENT_ERR.
   */
  protected void checkDocument(XMLNode newChild) throws DOMException {
    XMLDocument doc1 = newChild.getDocument();
    XMLDocument doc2 = getDocument();
    if (doc2 != doc1) {
      if (doc1.isNodeFlag(1048576))  {
        newChild.setDescDocument(doc2);
        return;
      } else if (doc2.isNodeFlag(1048576)) {
        setDescDocument(doc1);
        return;
      }
      throw
        (XMLDOMException)(new XMLDOMException(DOMException.WRONG_DOCUMENT_ERR,
                                              21006,
                                              getXMLError()));
    }
  }

  void checkAncestry(XMLNode node) throws DOMException {
    // Walks up from this node to the root; finding the candidate among them means inserting it
    // would make a node its own ancestor, so HIERARCHY_REQUEST_ERR with code 21002.
    XMLNode parent = this;
    while (parent != null) {
      if (parent == node) {
        throw
          (XMLDOMException)(new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                                21002,
                                                getXMLError()));
      }
      parent = (XMLNode)parent.getParentNode();
    }
  }

  /**
   * When documents differ and one has node flag 1048576, the document is reassigned and the method
   * returns early, skipping the ancestry and reference checks and the ordering reset at the end.
   */
  void checkNodePermissions(XMLNode newChild, XMLNode refChild) {
    checkChildType(newChild.getNodeType());
    XMLDocument doc1 = getDocument();
    XMLDocument doc2 = newChild.getDocument();
    if (doc1 != doc2) {
      if (doc2.isNodeFlag(1048576))  {
        newChild.setDescDocument(doc1);
        return;
      } else if (doc1.isNodeFlag(1048576)) {
        setDescDocument(doc2);
        return;
      } else {
        throw
          (XMLDOMException)(new XMLDOMException(DOMException.WRONG_DOCUMENT_ERR,
                                                21006,
                                                getXMLError()));
      }
    }
    else {
      // The same ancestor walk as checkAncestry: this node or any of its ancestors may not be the
      // new child.
      XMLNode parent = this;
      while (parent != null)
      {
        if (parent == newChild)
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                                  21002,
                                                  getXMLError()));
        parent = (XMLNode)parent.getParentNode();
      }
      // A reference node must differ from the new child and be a direct child of this node.
      if (refChild != null) {
        if (newChild == refChild) {
          throw (XMLDOMException)(new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                                      21002,
                                                      getXMLError()));
        }
        if (refChild.getParentNode() != this) {
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                  21012,
                                                  getXMLError()));
        }
      }
    }
    // A passing check marks the document as not ordered.
    doc1.setDocOrdered(false);
  }

  void xtiCheckNodePermissions(XMLNode newChild, XMLNode refChild) {
    checkChildType(newChild.getNodeType());
    XMLDocument doc1 = getDocument();
    // XTI mode permits no document reassignment; nodes from another document are refused at once.
    if (doc1 != newChild.getDocument()) {
      throw
        (XMLDOMException)(new XMLDOMException(DOMException.WRONG_DOCUMENT_ERR,
                                              21006,
                                              getXMLError()));
    }
    // The content-manager check runs only when a reference node is given, so an append checks only
    // type and document.
    if (refChild != null) {
      if (doc1 != refChild.getDocument()) {
        throw
          (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                21012,
                                                getXMLError()));
      }
      else {
        XTIContentManager cm = (XTIContentManager)getContentMgr();
        int err = cm.checkNodePermissions(data[2],
                                          newChild.data[2],
                                          refChild.data[2]);

        // Result 1 becomes HIERARCHY_REQUEST_ERR and 2 becomes NOT_FOUND_ERR; any other result
        // lets the operation go on.
        switch (err) {
        case 1:
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                                  21002,
                                                  getXMLError()));
        case 2:
          throw
            (XMLDOMException)(new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                                  21012,
                                                  getXMLError()));
        }
      }
    }
    doc1.setDocOrdered(false);
  }

  //
  // Check if node or one of its ancestors is an entity or an
  // entity reference; such nodes are read-only.
  //
  boolean  isNodeReadOnly (Node node, boolean nodeIsChild) {
    // With nodeIsChild true the walk starts at the node's parent, so the node itself is not
    // tested; an entity reference being inserted passes unless an ancestor is an entity or an
    // entity reference.
    if (nodeIsChild)
      node = node.getParentNode();


    while (node != null) {
      if ( (node.getNodeType() == Node.ENTITY_NODE) ||
           (node.getNodeType() == Node.ENTITY_REFERENCE_NODE)) {
        return true;
      }
      node = node.getParentNode();
    }
    return false;
  }

  /**
    * Returns the local name of this node. For example in the case where
    * the qualified name is prefix : local name the local name is returned.
    * @return local name of the node.
    */
  public String getNodeLocalName() {
    // The local name comes from the qualified name in memory, from the native layer, or from the
    // content manager after seeking to this node; unknown storage bits give null.
    switch (flags & 7) {
      case 1 : return xdkGetQxName().getLocalPart();
      case 2: return xdbGetLocalName(xdbGetCtx(), nodeId);
      case 4: {
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        return cm.getLocalName();
      }
      default : return null;
    }
  }


}
