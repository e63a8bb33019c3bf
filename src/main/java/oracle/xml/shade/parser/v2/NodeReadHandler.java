package oracle.xml.shade.parser.v2;

/**
 * Told by a lazily built document about each node it reads from its
 * infoset reader, before the node is handed to the caller.
 * @see XMLDocument#setNodeReadHandler
 */
public interface NodeReadHandler
{
  /**
   * Called when a node has been read and linked into the tree. The handler
   * may change or unlink the node.
   * @param node the node just read
   */
  public void reportNodeRead(XMLNode node);
}
