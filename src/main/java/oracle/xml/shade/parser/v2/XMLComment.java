package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;

import org.w3c.shade.dom.Comment;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * This class implements the DOM <code>Comment</code> interface: the text
 * between <code>&lt;!--</code> and <code>--&gt;</code>. Its fields live in
 * the node data array at offsets from nodeId; nodes read lazily from an
 * infoset reader have two more slots, the offset and the reader.
 */
public class XMLComment extends CharData implements Comment, Externalizable
{
  private static final int COMMENT_PARENT   = 0;
  private static final int COMMENT_VALUE    = 1;
  private static final int COMMENT_NEXTNODE = 2;
  private static final int COMMENT_PREVNODE = 3;
  private static final int COMMENT_OFFSET   = 4;
  private static final int COMMENT_READER   = 5;
  /**
   * Slots 0 to 3 only; xdkGetNodeArraySize adds two for nodes with flag 2048, so the offset and
   * reader slots exist only on those nodes.
   */
  private static final int COMMENT_DATASZ   = 4;

  /**
   * One name object shared by every comment node.
   */
  static QxName CLASS_QNAME = new QxName("", "#comment", "", "#comment");

  /**
   * Constructs an empty comment.
   */
  public XMLComment()
  {
  }

  /**
   * Constructs a comment with the given text.
   * @param text the text of the comment
   */
  public XMLComment(String text)
  {
    setNodeValue(text);
  }

  /**
   * For internal use: a comment of the given document.
   */
  protected XMLComment(XMLDocument doc)
  {
    super(doc);
  }

  public short getNodeType()
  {
    return Node.COMMENT_NODE;
  }

  /**
   * Returns the name of this node, the string <code>#comment</code>.
   */
  public String getNodeName()
  {
    return "#comment";
  }

  public QxName getQName()
  {
    return CLASS_QNAME;
  }

  public boolean checkTypeNSName(int nodeType, String namespaceURI,
                                 String localName)
  {
    // The namespace and local name are ignored: any comment matches a request for comment nodes.
    return nodeType == Node.COMMENT_NODE;
  }

  // Comments reach a ContentHandler only when it is also a LexicalHandler.
  public void reportSAXEvents(ContentHandler handler) throws SAXException
  {
    if (handler instanceof LexicalHandler)
    {
      char[] ch = getNodeValueNoNull().toCharArray();
      // The locator points at this comment while the lexical handler runs.
      getDOMLocator().setCurrentNode(this);
      ((LexicalHandler) handler).comment(ch, 0, ch.length);
    }
  }

  /**
   * Comments are reported the same way whether validating or not.
   */
  void reportSAXEvents(boolean validating, ContentHandler handler)
    throws SAXException
  {
    reportSAXEvents(handler);
  }

  void print(XMLOutputStream out, boolean flag) throws IOException
  {
    out.writeIndent();
    out.writeChars("<!--");
    out.writeChars(getNodeValueNoNull());
    out.writeChars("-->");
    out.writeNewLine();
  }

  XMLNode xdkCopyNode(XMLDocument doc, int cloneFlags)
  {
    // The copy is created by the target document, so it belongs to doc and not to this node's
    // document.
    XMLComment copy = (XMLComment) doc.createComment(xdkGetNodeValue());
    callUserDataHandlers(getUserDataHandlerOpcode(cloneFlags), copy);
    return copy;
  }

  void writeNodeInfo(InfosetWriter out, boolean ns, boolean deep)
  {
    out.createEvent(5);
    out.setValue(xdkGetNodeValue());
    out.save();
  }

  void readNodeInfo(InfosetReader in, boolean endEvent)
  {
    xdkSetNodeValue(in.getValue());
  }

  //-----------------------------------------------------------------------
  // Node Data Accessors
  //-----------------------------------------------------------------------

  XMLNode xdkGetParentNode()
  {
    return (XMLNode) data[(int) nodeId + COMMENT_PARENT];
  }

  void xdkSetParentNode(XMLNode parent)
  {
    data[(int) nodeId + COMMENT_PARENT] = parent;
  }

  String xdkGetNodeValue()
  {
    // The value is in the node's data slot for SCOPE_XDK and in the content manager for SCOPE_TI;
    // any other scope gives null.
    switch (flags & SCOPE_MASK)
    {
      case SCOPE_XDK:
        return (String) data[(int) nodeId + COMMENT_VALUE];
      case SCOPE_TI:
        oracle.xml.shade.scalable.ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        return cm.getNodeValue();
    }
    return null;
  }

  void xdkSetNodeValue(String value)
  {
    // In any other scope setting the value does nothing.
    switch (flags & SCOPE_MASK)
    {
      case SCOPE_XDK:
        data[(int) nodeId + COMMENT_VALUE] = value;
        break;
      case SCOPE_TI:
        oracle.xml.shade.scalable.ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        cm.setNodeValue(value);
        break;
    }
  }

  XMLNode xdkGetNextNode()
  {
    Object next = data[(int) nodeId + COMMENT_NEXTNODE];
    // Without flag 2048 the slot holds the next node itself, or null.
    if (!isNodeFlag(2048))
      return (XMLNode) next;

    Object offset;
    // A NodeReference whose node was dropped still has the offset to
    // read it again from.
    if (next instanceof NodeReference)
    {
      NodeReference ref = (NodeReference) next;
      Object node = ref.get();
      if (node != null)
        return (XMLNode) node;
      offset = ref.offset;
    }
    else if (next instanceof XMLNode)
      return (XMLNode) next;
    else if (next == null)
      return null;
    else
      offset = next;

    // The node is read from the offset under the same parent and becomes both this node's next
    // sibling and the parent's last child.
    XMLNode parent = xdkGetParentNode();
    XMLDocument doc = getDocument();
    XMLNode node = doc.createNodeFromOffset(offset, xdkGetReader(), parent);

    parent.updateNext();
    // In a scalable document the link is a NodeReference, so the node can be dropped and read
    // again from the same offset.
    if (doc.scalable)
    {
      NodeReference ref = new NodeReference(node, offset);
      xdkSetNextNode(ref);
      parent.xdkSetLastChild(ref);
    }
    else
    {
      xdkSetNextNode(node);
      parent.xdkSetLastChild(node);
    }
    node.xdkSetParentNode(parent);
    // Without document flag 2097152 the new node also links back to this comment.
    if (!doc.isNodeFlag(2097152))
      node.xdkSetPrevNode(this);

    // The handler may change the slot, so it is read again.
    if (doc.nodeHandler != null)
    {
      doc.nodeHandler.reportNodeRead(node);
      return xdkGetNextNode();
    }
    return node;
  }

  void xdkSetNextNode(Object next)
  {
    // A hard link to a node keeps this node in a scalable document.
    if (isScalable() && next instanceof XMLNode)
    {
      xdkKeepNode();
      resetNodeFlag(4096);
    }
    data[(int) nodeId + COMMENT_NEXTNODE] = next;
  }

  XMLNode xdkGetPrevNode()
  {
    return (XMLNode) data[(int) nodeId + COMMENT_PREVNODE];
  }

  void xdkSetPrevNode(XMLNode prev)
  {
    data[(int) nodeId + COMMENT_PREVNODE] = prev;
  }

  int xdkGetNodeArraySize()
  {
    // Nodes read from an infoset take the offset and reader slots too.
    return isNodeFlag(2048) ? COMMENT_DATASZ + 2 : COMMENT_DATASZ;
  }

  Object xdkGetOffset()
  {
    // Valid only when flag 2048 is set; other nodes have no slot here.
    return data[(int) nodeId + COMMENT_OFFSET];
  }

  InfosetReader2 xdkGetReader()
  {
    return (InfosetReader2) data[(int) nodeId + COMMENT_READER];
  }

  void xdkSetOffset(Object offset, InfosetReader reader)
  {
    data[(int) nodeId + COMMENT_OFFSET] = offset;
    // A null reader keeps the reader already stored, and only the offset changes.
    if (reader != null)
      data[(int) nodeId + COMMENT_READER] = reader;
  }
}
