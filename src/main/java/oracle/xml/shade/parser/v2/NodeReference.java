package oracle.xml.shade.parser.v2;

import java.lang.ref.SoftReference;

/**
 * Link to a node of a scalable document. The node may be dropped when memory
 * runs low; the reader offset it was read from stays, so that the node can
 * be read again.
 */
class NodeReference extends SoftReference
{
  /** Offset of the node in its infoset reader */
  Object offset;

  NodeReference(XMLNode node, Object offset)
  {
    // Held softly, so the collector may clear the node; the offset stays to read it again.
    super(node);
    this.offset = offset;
  }
}
