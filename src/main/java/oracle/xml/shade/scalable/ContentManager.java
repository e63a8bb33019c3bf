package oracle.xml.shade.scalable;

import oracle.xml.shade.util.QxName;

/**
 * The content manager interface provides access to the scalable document
 * tree.  Its primary consumer is the readers and wrappers which presents
 * the document tree using the Infoset, DOM, or XML Schema inforset type
 * interfaces.
 *<p>
 * Both the PageManager and ContentManager are dependent on a backing
 * store which is implementation dependent.
 */

public interface ContentManager
{

/**
 * Node type constant for Element node.
 */
  public static final byte ELEMENT=1;

/**
 * Node type constant for Attribute node.
 */
  public static final byte ATTRIBUTE=2;

/**
 * Node type constant for Text node.
 */
  public static final byte TEXT=3;

/**
 * Node type constant for CDATASection node.
 */
  public static final byte CDATA=4;

/**
 * Node type constant for ProcessingInstruction node.
 */
  public static final byte PI=7;

/**
 * Node type constant for Comment node.
 */
  public static final byte COMMENT=8;

/**
 * Node type constant for Document node.
 */
  public static final byte DOCUMENT=9;

/**
 * Node type constant for DocumentFragment node.
 */
  public static final byte DOCUMENT_FRAGMENT=11;

/**
 * Set current node scanning position.
 *<p>
 * Exceptions:  DOMException
 */

  public void seek(Object nodeId) throws RuntimeException;

/**
 * Create new document fragment root
 */

  public Object init() throws RuntimeException;

/**
 * Get parent node id.
 */

  public Object getParent() throws RuntimeException;

/**
 * Get first child node id.
 */

  public Object getFirstChild() throws RuntimeException;

/**
 * Get next sibling node id.
 */

  public Object getNextSibling() throws RuntimeException;

/**
 * Get previous sibling node id.
 */

  public Object getPreviousSibling() throws RuntimeException;

/**
 * Get first attribute node id.
 */

  public Object getFirstAttribute() throws RuntimeException;

/**
 * Get node's qualified name
 */

  public String getQName() throws RuntimeException;

/**
 * Get node's namespace URI.
 */

  public String getNamespaceURI() throws RuntimeException;

/**
 * Get node's prefix name.
 */

  public String getPrefix() throws RuntimeException;

/**
 * Get node's local part of name.
 */

  public String getLocalName() throws RuntimeException;

/**
 * Get node's value.
 */

  public String getNodeValue() throws RuntimeException;

/**
 * Get node's type.
 */

  public byte getNodeType() throws RuntimeException;

/**
 * Check if the node is namespace declaration
 */
  public boolean isNamespaceNode() throws RuntimeException;

/**
 * Create an attribute node with given qualified name.
 * Exceptions:  INVALID_CHARACTER_ERR: Raised if the specified name contains an
 *                             invalid character.
 */

  public Object createAttribute(String uri, String name)
    throws RuntimeException;

/**
 * Create an element node with given qualified name.
 * Exceptions:  INVALID_CHARACTER_ERR: Raised if the specified name contains an
 *                             invalid character.
 *              NOT_SUPPORTED_ERR
 */

  public Object createElement(String uri, String qName)
    throws RuntimeException;

/**
 * Create a text node with given value.
 */

  public Object createTextNode(String data) throws RuntimeException;

/**
 * Create a CDATA section node with given value.
 */

  public Object createCDATASection(String data) throws RuntimeException;

/**
 * Create a processing instruction node with given target and data.
 * Exceptions:  INVALID_CHARACTER_ERR: Raised if the specified target contains
 *              an invalid character.
 *              NOT_SUPPORTED_ERR
 */

  public Object createProcessingInstruction(String target,String data)
    throws RuntimeException;

/**
 * Create a comment node with given value.
 */

  public Object createComment(String data) throws RuntimeException;

/**
 * Set node's value.
 * Exceptions:  NO_MODIFICATION_ALLOWED_ERR: Raised when the node is
 *              readonly.
 */

  public void setNodeValue(String nodeValue) throws RuntimeException;

/**
 * Set parent node id.
 */

  public void setParent(Object nodeId) throws RuntimeException;

/**
 * Set first child node id.
 */

  public void setFirstChild(Object nodeId) throws RuntimeException;

/**
 * Set next sibling node id.
 */

  public void setNextSibling(Object nodeId) throws RuntimeException;

/**
 * Set previous sibling node id.
 */

  public void setPreviousSibling(Object nodeId) throws RuntimeException;

/**
 * Set first attribute node id.
 */

  public void setFirstAttribute(Object nodeId) throws RuntimeException;

/**
 * Set node's qualified name.
 * Exceptions:  NO_MODIFICATION_ALLOWED_ERR: Raised when the node is
 *              readonly.
 *              NAMESPACE_ERR: Recoverable
 *              INUSE_ATTRIBUTE_ERR
 */

  public void setQName(String uri, String qName) throws RuntimeException;

/**
 * Remove the node and all descendants.
 * Exceptions:  DOMException
 */

  public void removeNode(Object node) throws RuntimeException;

/**
 * Append a child to the given parent node.
 * Exceptions:  WRONG_DOCUMENT_ERR: Recoverable
 *              HIERARCHY_REQUEST_ERR: Recoverable
 *              NO_MODIFICATION_ALLOWED_ERR: Recoverable
 */

  public void appendChild(Object parent, Object child)
                           throws RuntimeException;

/**
 * Replace a child with a new node.
 * Exceptions:  WRONG_DOCUMENT_ERR: Recoverable
 *              HIERARCHY_REQUEST_ERR: Recoverable
 *              NO_MODIFICATION_ALLOWED_ERR: Recoverable
 *              NOT_FOUND_ERR: The target node is not found
 */

  public void replaceChild(Object newChild, Object oldChild)
                           throws RuntimeException;

/**
 * Insert a new child node to the given reference child node's
 * position.
 * Exceptions:  WRONG_DOCUMENT_ERR: Recoverable
 *              HIERARCHY_REQUEST_ERR: Recoverable
 *              NO_MODIFICATION_ALLOWED_ERR: Recoverable
 *              NOT_FOUND_ERR: The target node is not found
 */

  public void insertBefore(Object newChild, Object referenceChild) throws RuntimeException;

  /**
   * Takes the node, its proposed new parent and the new node ids. The meaning of the int result is
   * set by implementations.
   */
  public int checkNodePermissions(Object nodeId, Object newParentId, Object newNodeId) throws RuntimeException;

  /**
   * Like the other getters, this applies to the node at the scanning position set by seek.
   */
  public QxName getQxName() throws RuntimeException;

}
