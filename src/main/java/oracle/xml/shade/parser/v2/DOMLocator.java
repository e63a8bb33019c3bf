package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.Node;
import org.xml.shade.sax.Locator;

/**
 * Locator over a DOM tree: it points at the node being processed, and
 * gives that node's line, column and system id as they were recorded when
 * the node was parsed. Used as the SAX locator when a DOM reports SAX
 * events, and by the error reporting of the DOM and schema code.
 */
public class DOMLocator implements Locator, org.w3c.shade.dom.DOMLocator
{
  /** The node being processed */
  private XMLNode currentNode;

  public DOMLocator()
  {
  }

  /**
   * Sets the node being processed.
   * @param node the current node
   */
  public void setCurrentNode(XMLNode node)
  {
    currentNode = node;
  }

  /**
   * Returns the node being processed.
   */
  public XMLNode getCurrentNode()
  {
    return currentNode;
  }

  public String getPublicId()
  {
    // No public id is kept for nodes, so this is always null.
    return null;
  }

  /**
   * Returns the system id of the current node, or null if there is no
   * current node or none was recorded.
   */
  public String getSystemId()
  {
    // Until setCurrentNode is called there is no node, and every position getter answers
    // "unknown".
    if (currentNode == null)
      return null;
    return currentNode.getSystemId();
  }

  /**
   * Returns the line number of the current node, -1 if unknown.
   */
  public int getLineNumber()
  {
    if (currentNode == null)
      return -1;
    return currentNode.getLineNumber();
  }

  /**
   * Returns the column number of the current node, -1 if unknown.
   */
  public int getColumnNumber()
  {
    if (currentNode == null)
      return -1;
    return currentNode.getColumnNumber();
  }

  public int getByteOffset()
  {
    // Offsets are not tracked; -1 means unknown, as for the line and column.
    return -1;
  }

  public int getUtf16Offset()
  {
    return -1;
  }

  public Node getRelatedNode()
  {
    return currentNode;
  }

  public String getUri()
  {
    // The URI is the system id, null under the same conditions.
    return getSystemId();
  }
}
