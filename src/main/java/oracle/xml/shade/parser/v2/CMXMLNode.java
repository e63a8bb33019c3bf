package oracle.xml.shade.parser.v2;

/**
 * An element standing for one node of a content model in the tree form of the model:
 * named after the element (or the kind of group) and carrying the node's tag (1001 leaf,
 * 1002 choice, 1003 sequence, 1004 '?', 1005 '*', 1006 '+').
 */
class CMXMLNode extends XMLElement
{
  /**
   * Stored as given; nothing checks it against the listed tags.
   */
  int tag;

  CMXMLNode(String name, int tag)
  {
    super(name);
    this.tag = tag;
  }
}
