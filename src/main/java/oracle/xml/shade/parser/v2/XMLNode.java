package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.comp.CXMLConstants;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.xpath.XPathRuntimeContext;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLDocumentBuilder;
import oracle.xml.shade.xslt.XSLEventHandler;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xti.XTIContentManager;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DOMStringList;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.DocumentFragment;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.w3c.shade.dom.UserDataHandler;
import org.w3c.shade.dom.events.Event;
import org.w3c.shade.dom.events.EventListener;
import org.w3c.shade.dom.events.EventTarget;
import org.w3c.shade.dom.events.MutationEvent;
import org.w3c.shade.dom.validation.NodeEditVAL;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;

/**
 * Base class of the DOM nodes of this parser.
 * The node content is kept by one of three backends, selected by the
 * data type bits of the node flags: XDK (Java objects), XDB (native
 * calls) or XTI (a content manager addressed by node address).
 * @see XMLDocument
 * @see XMLElement
 */
public abstract class XMLNode implements Node, Externalizable, Cloneable, XMLConstants, CXMLConstants,
                                  EventTarget
          , NodeEditVAL
{
  private static final long serialVersionUID = -9017926583992508837L;

    /**
     * Node id. For XDK and XTI nodes the upper 32 bits hold the
     * document order id.
     */
    long nodeId;

    int flags;
    Object[] data;

    /** The two nodes are the same. */
    public static final short DOCUMENT_POSITION_SAME = 0x00;

    /** The two nodes are disconnected. */
    public static final short DOCUMENT_POSITION_DISCONNECTED = 0x01;

    /** The other node precedes this node. */
    public static final short DOCUMENT_POSITION_PRECEDING = 0x02;

    /** The other node follows this node. */
    public static final short DOCUMENT_POSITION_FOLLOWING = 0x04;

    /** The other node contains this node. */
    public static final short DOCUMENT_POSITION_CONTAINS = 0x08;

    /** The other node is contained by this node. */
    public static final short DOCUMENT_POSITION_CONTAINED_BY = 0x10;

    /** The ordering is implementation-dependent. */
    public static final short DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC = 0x20;

    /**
     * Like ELEMENT_NODE but a decl
     */
    public static final short ELEMENTDECL = 13;

    /**
     * Attribute decl
     */
    public static final short ATTRDECL = 14;

    /**
     * XML declaration node
     */
    public static final short XMLDECL_NODE = 15;

    /**
     * Namespace node
     */
    public static final short NAMESPACE_NODE = 16;

  /** Data type of the node */
  static final int XDK_DATA     = 0x1;
  public static final int XDB_DATA = 0x2;
  protected static final int XTI_DATA = 0x4;

  static final int DATA_TYPE    = ( XDK_DATA | XDB_DATA | XTI_DATA );
  static final int NODELIST_CACHE = 0x00000020;

  /** Index of the node address in the data array */
  static final int NODE_ADDRESS = 0x00000002;

  public static final int UPDATED_CONTENT = 0x00000040;
  public static final int KEPT_NODE     = 0x00000200;

  public static final int EXTERNAL     = 0x00000080;

  /** DOM Level 1 node look and feel */
  static final int DOMLEVELONE  = 0x00000100;

  static final int NODE_CLOSED  = 0x00000400;

  public static final int LAZY_NODE   = 0x00000800;

  public static final int LAZY_NEXT   = 0x00001000;

  /** Anon nodes */
  static final int ANON_NODE = 0x00002000;

  static final int TYPED_NODE = 0x00004000;
  public static final int LAZY_FIRST = 0x00008000;

  /** Bit-field for storing the primitive type of the node */
  static final int TYPE_SHIFT = 25 ;
  static final int SCHEMA_TYPE   = 0x7E000000;

  public static final int SCHEMA_NILLED = 0x00400000;
  static final int SCHEMA_GLOBAL =   0x00800000;

  public static final int SCHEMA_VALID = 0x01000000;

  // Document access modes
  static final int FULL = 0;
  static final int READ = 1;
  static final int FORWARD= 2;
  static final int STREAM= 3;

  public static final String Auto_Events = "oracle.xml.AutoEvents";

  public static final String RANGE_SETTEXT_EVENT = "RANGE_SETTEXT_EVENT";

  public static final String RANGE_INSERTTEXT_EVENT = "RANGE_INSERTTEXT_EVENT";

  public static final String RANGE_DELETETEXT_EVENT = "RANGE_DELETETEXT_EVENT";

  public static final String RANGE_INSERT_EVENT = "RANGE_INSERT_EVENT";

  public static final String RANGE_DELETE_EVENT = "RANGE_DELETE_EVENT";

  public static final String RANGE_REPLACE_EVENT = "RANGE_REPLACE_EVENT";

  public static final String TRAVERSAL_DELETE_EVENT="TRAVERSAL_DELETE_EVENT";

  public static final String TRAVERSAL_REPLACE_EVENT="TRAVERSAL_REPLACE_EVENT";

  public static final String DOMSubtreeModified = "DOMSubtreeModified";

  public static final String DOMNodeInserted = "DOMNodeInserted";

  public static final String DOMNodeRemoved = "DOMNodeRemoved";

  public static final String DOMNodeRemovedFromDocument =
  "DOMNodeRemovedFromDocument";

  public static final String DOMNodeInsertedIntoDocument =
  "DOMNodeInsertedIntoDocument";

  public static final String DOMAttrModified = "DOMAttrModified";

  public static final String DOMCharacterDataModified = "DOMCharacterDataModified";

  /**
   * Capturing phase of DOM event.
   */
  public static final String capturing = "capturing";

  /**
  * noncapturing phase of DOM event.
  */
  public static final String noncapturing = "noncapturing";

  /** Instance construction */
  protected XMLNode()
  {
    // A node built without a document is an XDK node; the data type bits are set to XDK_DATA alone
    // before the data array is made.
    setNodeFlag(1, DATA_TYPE);
    xdkDocInit();
  }

  /** Instance construction */
  protected XMLNode(XMLDocument doc)
  {
    // A node takes its backend from its document; the switch below relies on exactly one data type
    // bit being set.
    setNodeFlag(doc.flags & DATA_TYPE ,  DATA_TYPE);

    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        xdkInit(doc);
        break;
      case XTI_DATA:
        xtiInit(doc);
        break;
      case XDB_DATA:
        // XDB nodes share the document's data array, so data[0] is the document here as well.
        data = doc.data;
        break;
    }
  }

  public short getNodeType()
  {
    return 0;
  }

  public QName getSchemaTypeName()
  {
    return xdkGetTypeQxName();
  }

  /**
   * The qualified name of this node.
   * @see #getQName
   */
  public String getNodeName() { return null; }

  /**
   * Return the QName instance associated with this node.
   */
  public QxName getQName()
  {
    // Each backend builds the name its own way. XDB maps a null namespace to "" before
    // QxNameHash.create is called.
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
       return xdkGetQxName();

      case XDB_DATA:
       String ns = xdbGetNamespaceURI(xdbGetCtx(), nodeId);
       if (ns == null)
       {
         ns = "";
       }
       return QxNameHash.create(ns, getNodeLocalName(), getNodePrefix(),
                                getNodeName());
      case XTI_DATA:
       ContentManager contenMgr = getContentMgr();
       // The content manager has one cursor shared by all nodes, so every XTI read seeks to this
       // node's address first.
       contenMgr.seek(data[NODE_ADDRESS]);
       return QxNameHash.create(contenMgr.getNamespaceURI(), contenMgr.getLocalName(), contenMgr.getPrefix());
    }
    return null;
  }

  /**
   * Returns the local part of the qualified name of this node.
   * @see #getQName
   */
  public String getLocalName() { return null; }

  /**
   * The namespace URI of this node, or <code>null</code> if it is
   * unspecified.
   */
  public String getNamespaceURI() { return null; }

  /**
   * The namespace prefix of this node, or <code>null</code> if it is
   * unspecified.
   */
  public String getPrefix() { return null; }

  public void setPrefix(String prefix)
    throws DOMException
  {
    if (prefix != null)
    {
      String nodeName = oracle.xml.shade.util.XMLUtil.nodeTypeToString(getNodeType());
      if (isNodeFlag(DOMLEVELONE))
      {
        nodeName = "DOM Level 1.0 " + nodeName;
      }
      throw new XMLDOMException(DOMException.NAMESPACE_ERR, 21023,
                                getXMLError(), nodeName);
    }
  }

  public boolean isScalableDOMDirty()
  {
    return isNodeFlag(LAZY_NODE) && isNodeFlag(UPDATED_CONTENT);
  }

  /**
   * The value of this node, depending on its type.
   */
  public String getNodeValue() throws DOMException
  {
    return null;
  }

  /**
   * Returns the content of this XMLNode as a Reader. Only supported for XDB
   * nodes whose type is ATTR, COMMENT, TEXT or PROCESSING_INSTRUCTION.
   * @exception DOMException if the node is not an XDB node or its type has
   * no value
   */
  public Reader getNodeValueAsCharacterStream()
    throws DOMException
  {
    short nodeType = getNodeType();
    // Streaming the value only works for XDB nodes, and only for the four node types that hold a
    // value.
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }

    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      return new XMLNodeReader(xdbGetCtx(), nodeId);
    }

    throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21013,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));
  }

  /**
   * Returns the content of this XMLNode as an InputStream. Only supported for
   * XDB nodes whose type is ATTR, COMMENT, TEXT or PROCESSING_INSTRUCTION.
   * @exception DOMException if the node is not an XDB node or its type has
   * no value
   */
  public InputStream getNodeValueAsBinaryStream()
    throws DOMException
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }

    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      return new XMLNodeInputStream(xdbGetCtx(), nodeId);
    }

    throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21013,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));
  }

  /**
   * Writes the content of this XMLNode to the given Writer.
   * @param writer The content will be written to this Writer.
   * @exception IOException If an I/O error occurs while writing to the stream.
   */
  public void getNodeValueAsCharacterStream(Writer writer)
    throws DOMException, IOException 
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
        
    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      XMLNodeWriter ow = new XMLNodeWriter(xdbGetCtx(), nodeId, writer);
      ow.readNodeValue();
      return;
    }

    throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21013,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));      
  }

  /**
   * Writes the content of this XMLNode to the given OutputStream.
   * @param os The content will be written to this stream.
   * @exception IOException If an I/O error occurs while writing to the stream.
   */
  public void getNodeValueAsBinaryStream(OutputStream os)
    throws DOMException, IOException 
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
        
    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      XMLNodeOutputStream outputStream = new XMLNodeOutputStream(xdbGetCtx(), nodeId, os);
      outputStream.getNodeValueAsBinaryPushStream();
      return;
    }

    throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21013,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));      
  }

  /**
   * Returns a Writer where the content of an XMLNode can be written to. This only applies to XDB nodes whose type is TEXT, COMMENT, ATTR or PROCESSING_INSTRUCTION.
   */
  public Writer setNodeValueAsCharacterStream()
    throws DOMException
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }

    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      XMLNodeWriter writer = new XMLNodeWriter();
      writer.setTargetNode(xdbGetCtx(), nodeId);
      return writer;
    }

    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21008,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));
  }
  
  /**
   * Copies the content of a Reader into the main content of an XMLNode. This only applies to XDB nodes whose type is TEXT, COMMENT, ATTR or PROCESSING_INSTRUCTION.
   * @exception IOException If an I/O error occurs while reading from the stream.
   */
  public void setNodeValueAsCharacterStream(Reader reader)
    throws DOMException, IOException 
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }

    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      XMLNodeWriter writer = new XMLNodeWriter();
      writer.setTargetNode(xdbGetCtx(), nodeId);
      // Copies in 4096-character chunks until read returns -1; flush and close then finish the
      // write to the node.
      char[] buffer = new char[4096];
      int readItems = 0;
      while((readItems = reader.read(buffer, 0, 4096)) != -1)
      {
        writer.write(buffer, 0, readItems);
      }
      writer.flush();
      writer.close();
      return;
    }

    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21008,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));      
  }

  /**
   * Gets an OutputStream where the content of an XMLNode can be pushed to. This only applies to XDB nodes whose type is TEXT, COMMENT, ATTR or PROCESSING_INSTRUCTION.
   */
  public OutputStream setNodeValueAsBinaryStream()
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }

    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      XMLNodeOutputStream outputStream = new XMLNodeOutputStream();
      outputStream.setTargetNode(xdbGetCtx(), nodeId);
      return outputStream;
    }
    
    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21008,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));      
  }

  /**
   * Copies the content of an InputStream into the main content of an XMLNode. This only applies to XDB nodes whose type is TEXT, COMMENT, ATTR or PROCESSING_INSTRUCTION.
   * @exception IOException If an I/O error occurs while reading from the stream.
   */
  public void setNodeValueAsBinaryStream(InputStream is)
    throws DOMException, IOException 
  {
    short nodeType = getNodeType();
    if ((flags & DATA_TYPE) != XDB_DATA)
    {
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }

    if (nodeType == ATTRIBUTE_NODE ||
        nodeType == COMMENT_NODE ||
        nodeType == TEXT_NODE ||
        nodeType == PROCESSING_INSTRUCTION_NODE)
    {
      XMLNodeOutputStream outputStream = new XMLNodeOutputStream();
      outputStream.setTargetNode(xdbGetCtx(), nodeId);
      // Copies in 4096-byte chunks until read returns -1; flush and close then finish the write to
      // the node.
      byte[] buffer = new byte[4096];
      int readItems = 0;
      while((readItems = is.read(buffer, 0, 4096)) != -1)
      {
        outputStream.write(buffer, 0, readItems);
      }
      outputStream.flush();
      outputStream.close();
      return;
    }

    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21008,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));      
  }

  public void setNodeValue(String nodeValue)
    throws DOMException
  {
    short nodeType = getNodeType();
    // Setting a value on these types is ignored, which matches the DOM rule that their value is
    // null; any other type reaching this base method is refused.
    if (nodeType == ELEMENT_NODE ||
        nodeType == ENTITY_REFERENCE_NODE ||
        nodeType == ENTITY_NODE ||
        nodeType == DOCUMENT_FRAGMENT_NODE ||
        nodeType == DOCUMENT_TYPE_NODE ||
        nodeType == DOCUMENT_NODE ||
        nodeType == NOTATION_NODE)
    {
       return;
    }
    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21008,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(nodeType));
  }

  /**
   * The parent of this node, or <code>null</code> if it has none.
   */
  public Node getParentNode()
  {
    long parentNodeId;

    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return xdkGetParentNode();

      case XDB_DATA:
        parentNodeId =  xdbGetParentNode(xdbGetCtx(), nodeId);
        // The native calls use id 0 for "no node".
        if (parentNodeId != 0L)
        {
          return xdbGetNodeFromId(parentNodeId);
        }
        return null;

      case XTI_DATA:
        ContentManager contentMgr = getContentMgr();
        contentMgr.seek(data[NODE_ADDRESS]);
        Object parentObj = contentMgr.getParent ();
        if (parentObj != null)
        {
          XMLDocument doc = getDocument();
          return doc.createNodeFromAddress (parentObj, contentMgr);
        }
    }
    return null;
  }

  /**
   * Returns a <code>NodeList</code> that contains all children of this node.
   * The generic node has no children.
   */
  public NodeList getChildNodes()
  {
    return XMLNodeList.EMPTY_NODELIST;
  }

  /**
   * The first child of this node. If there is no such node, this returns
   * <code>null</code>.
   */
  public Node getFirstChild()
  {
    return null;
  }

  /**
   * The last child of this node. If there is no such node, this returns
   * <code>null</code>.
   */
  public Node getLastChild()
  {
    return null;
  }

  /**
   * The node immediately preceding this node. If there is no such node,
   * this returns <code>null</code>.
   * @exception DOMException if the document is opened in forward or stream
   * access mode
   */
  public Node getPreviousSibling()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        // Forward and stream access modes cannot go backwards, so previous-sibling access is
        // refused in them.
        if (getDocument().getAccessMode() >= FORWARD)
        {
          throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21028,
                                    getXMLError(), getAccessString());
        }
        return xdkGetPrevNode();

      case XDB_DATA:
        return xdbGetNodeFromId(xdbGetPreviousSibling(xdbGetCtx(), nodeId));

      case XTI_DATA:
        {
          if (getDocument().getAccessMode() >= FORWARD)
          {
            throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21028,
                                      getXMLError(), getAccessString());
          }

          ContentManager contentMgr = getContentMgr();
          Object nodeAddr = data[NODE_ADDRESS];
          contentMgr.seek(nodeAddr);
          Object prevAddr = contentMgr.getPreviousSibling ();
          // Address ints are compared, and a result equal to this node's address counts as having
          // no sibling.
          if (prevAddr != null && ((Integer) nodeAddr).intValue() != ((Integer) prevAddr).intValue())
          {
            return getDocument().createNodeFromAddress (prevAddr, contentMgr);
          }
        }
    }
    return null;
  }

  /**
   * The node immediately following this node. If there is no such node,
   * this returns <code>null</code>.
   */
  public Node getNextSibling()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return xdkGetNextNode();

      case XDB_DATA:
        return xdbGetNodeFromId(xdbGetNextSibling(xdbGetCtx(), nodeId));

      case XTI_DATA:
        {
          ContentManager contentMgr = getContentMgr();
          Object nodeAddr = data[NODE_ADDRESS];
          contentMgr.seek(nodeAddr);
          Object nextAddr = contentMgr.getNextSibling();
          if (nextAddr != null && ((Integer) nodeAddr).intValue() != ((Integer) nextAddr).intValue())
          {
            XMLDocument doc = getDocument();
            return doc.createNodeFromAddress (nextAddr, contentMgr);
          }
        }
    }
    return null;
  }

  /**
   * A <code>NamedNodeMap</code> containing the attributes of this node (if
   * it is an <code>Element</code>) or <code>null</code> otherwise.
   */
  public NamedNodeMap getAttributes()
  {
    return null;
  }

  /**
   * The <code>Document</code> object associated with this node.
   */
  public Document getOwnerDocument()
  {
    return (XMLDocument) data[0];
  }

  /**
   * Returns whether this node (if it is an element) has any attributes.
   * @return  Returns <code>true</code> if this node has any attributes,
   *   <code>false</code> otherwise.
   */
  public boolean hasAttributes()
  {
    return false;
  }

  /**
   * This is a convenience method to allow easy determination of whether a
   * node has any children.
   * @return  Returns <code>true</code> if the node has any children,
   *   <code>false</code> if the node has no children.
   */
  public boolean hasChildNodes()
  {
    switch (flags & DATA_TYPE)
    {
    case XDK_DATA:
      return getFirstChild() != null;
    case XDB_DATA:
      return xdbHasChildNodes(xdbGetCtx(), nodeId);
    case XTI_DATA:
      return getFirstChild() != null;
    default:
      return false;
    }
  }

  /**
   * Tests whether the DOM implementation implements a specific feature and
   * that feature is supported by this node.
   * @param feature The name of the feature to test.
   * @param version This is the version number of the feature to test.
   * @return  Returns <code>true</code> if the specified feature is
   *   supported on this node, <code>false</code> otherwise.
   */
  public boolean isSupported(String feature, String version)
  {
    return getDocument().getImplementation().hasFeature(feature, version);
  }

  /**
   * Adds the node <code>newChild</code> to the end of the list of children
   * of this node. The generic node does not accept children.
   * @param newChild The node to add.
   * @return  The node added.
   * @exception DOMException
   *   HIERARCHY_REQUEST_ERR: Raised if this node is of a type that does not
   * allow children of the type of the <code>newChild</code> node.
   */
  public Node appendChild(Node newChild)
    throws DOMException
  {
    throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21003,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(newChild.getNodeType()),
                                           oracle.xml.shade.util.XMLUtil.nodeTypeToString(getNodeType()));
  }

  /**
   * Removes the child node indicated by <code>oldChild</code> from the
   * list of children, and returns it.
   * @param oldChild The node being removed.
   * @return  The node removed.
   * @exception DOMException
   *   NOT_FOUND_ERR: Raised if <code>oldChild</code> is not a child of
   * this node.
   */
  public Node removeChild(Node oldChild)
    throws DOMException
  {
    throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21012,
                              getXMLError());
  }

  /**
   * Inserts the node <code>newChild</code> before the existing child node
   * <code>refChild</code>. The generic node does not accept children.
   * @param newChild The node to insert.
   * @param refChild The reference node, i.e., the node before which the new
   *   node must be inserted.
   * @return  The node being inserted.
   * @exception DOMException
   *   HIERARCHY_REQUEST_ERR: Raised if this node is of a type that does not
   * allow children of the type of the <code>newChild</code> node.
   */
  public Node insertBefore(Node newChild, Node refChild)
     throws DOMException
  {
    throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
      21003,
                              getXMLError(), oracle.xml.shade.util.XMLUtil.nodeTypeToString(newChild.getNodeType()),
                                             oracle.xml.shade.util.XMLUtil.nodeTypeToString(getNodeType()));
  }

  /**
   * Replaces the child node <code>oldChild</code> with <code>newChild</code>
   * in the list of children, and returns the <code>oldChild</code> node.
   * The generic node does not accept children.
   * @param newChild The new node to put in the child list.
   * @param oldChild The node being replaced in the list.
   * @return  The node replaced.
   */
  public Node replaceChild(Node newChild, Node oldChild)
    throws DOMException
  {
    throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21012,
                              getXMLError());
  }

  /**
   * Returns a duplicate of this node. The duplicate node has no parent.
   * @param deep If <code>true</code>, recursively clone the subtree under
   *   the specified node; if <code>false</code>, clone only the node
   *   itself (and its attributes, if it is an <code>Element</code>).
   * @return  The duplicate node.
   */
  public Node cloneNode(boolean deep)
  {
    int cloneFlags;
    switch (flags & DATA_TYPE)
    {
    case XDK_DATA:
    case XTI_DATA:
      cloneFlags = oracle.xml.shade.parser.v2.XMLNode.CLONE_NODE;
      // Attributes are always copied deep, so their value children come along even when deep is
      // false.
      if (deep == false && (getNodeType() != ATTRIBUTE_NODE))
      {
        cloneFlags |= oracle.xml.shade.parser.v2.XMLNode.SHALLOW_COPY;
      }
      else
      {
        cloneFlags |= oracle.xml.shade.parser.v2.XMLNode.DEEP_COPY;
      }
      return xdkCopyNode((XMLDocument)getOwnerDocument(), cloneFlags);

    case XDB_DATA:
      return xdbGetNodeFromId(xdbCloneNode(xdbGetCtx(), nodeId, deep));

    default:
      return null;
    }
  }

  public void normalize()
  {
  }


  /**
   * Registers an event listener on this node.
   * @param type The event type to listen for (such as
   *   <code>"DOMSubtreeModified"</code>, <code>"DOMNodeInserted"</code>,
   *   etc).
   * @param listener The listener to be notified
   * @param useCapture If <code>true</code>, the listener is registered for
   *   the capturing phase, otherwise for the non-capturing phases.
   */
  public void addEventListener(String type, EventListener listener,
                               boolean useCapture) {
    switch (flags & DATA_TYPE) {
      case XTI_DATA :
      case XDK_DATA : {
       /* Enable event handling on the document */
        getDocument().setNodeFlag(65536);

        String eventname = null;
        Vector listeners;
        // Event types that are not registered yet get both property names here, so
        // removeEventListener and dispatchEvent can find them later.
        if ((String) eventnames_capturing.get(type) == null) {
          eventnames_capturing.put(type, "oracle.xml."+type+".capturing");
          eventnames_noncapturing.put(type, "oracle.xml."+type+".noncapturing");
        }

        if (useCapture) {
          eventname = (String) eventnames_capturing.get(type);
          listeners = (Vector) getProperty(eventname);
        } else {
          eventname = (String) eventnames_noncapturing.get(type);
          listeners = (Vector) getProperty(eventname);
        }
        // Listeners are kept as a user-data property of the node under the per-phase property
        // name, one Vector per type and phase.
        if (listeners == null) {
          listeners = new Vector();
          setProperty(eventname, listeners);
        }
        listeners.addElement(listener);
      }
      break;

      case XDB_DATA :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());

      default :
        break;

    }

  }

  /**
   * Removes an event listener from this node. Calling it with arguments
   * which do not identify any registered listener has no effect.
   * @param type Specifies the event type of the <code>EventListener</code>
   *   being removed.
   * @param listener The <code>EventListener</code> being removed.
   * @param useCapture Specifies whether the <code>EventListener</code> being
   *   removed was registered as a capturing listener or not.
   */
  public void removeEventListener( String type, EventListener listener,
                                   boolean useCapture )
  {
    String eventname = null;
    Vector listeners;

    switch ( flags & DATA_TYPE )
    {
      case XDK_DATA:
      case XTI_DATA:
      {
       if ( useCapture )
         eventname = (String) eventnames_capturing.get( type );
       else
         eventname = (String) eventnames_noncapturing.get( type );

       // An unknown type has no property name yet, so nothing can be registered and there is
       // nothing to remove.
       if ( eventname == null )
         return;

       listeners = (Vector) getProperty( eventname );

       if ( listeners == null )
         return;

       listeners.removeElement( listener );
      }
      break;

      case XDB_DATA:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());

      default:

        break;

    }

  }

  /**
   * Dispatches an event to the capturing and non-capturing listeners,
   * bubbling it to the ancestors if the event bubbles.
   *
   * @param evt The <code>Event</code> to dispatch to registered
   *   <code>EventListeners</code>.
   * @return  <code>false</code> if any of the listeners called
   *   <code>preventDefault</code>, else <code>true</code>.
   */

  public boolean dispatchEvent ( Event evt ) throws DOMException
  {
    Vector listeners = null;

    switch ( flags & DATA_TYPE )
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDOMEvent xmlevt = (XMLDOMEvent) evt;

        String type = xmlevt.getType();
        short phase = xmlevt.getEventPhase();

        // This node becomes the current node for whichever phase is running.
        xmlevt.setCurrentNode(this);

        if ( phase == Event.CAPTURING_PHASE )
        {
          listeners = (Vector) getProperty(
          (String) eventnames_capturing.get( type ) );

          if ( listeners != null )
          {
            for ( int i = 0, len = listeners.size(); i < len; i++)
              ((EventListener)listeners.elementAt(i)).handleEvent( xmlevt );
          }
          return !( xmlevt.isPreventDefault() );
        }
        else if ( phase == Event.BUBBLING_PHASE )
        {
          listeners = (Vector) getProperty(
          (String) eventnames_noncapturing.get( type ) );

          if ( listeners != null )
          {
            for ( int i = 0, len = listeners.size(); i < len; i++)
              ((EventListener)listeners.elementAt(i)).handleEvent( xmlevt );
          }
          return !( xmlevt.isPreventDefault() );
        }
        else if ( phase == Event.AT_TARGET )
        {
          xmlevt.setTarget( this );

          // The ancestor chain is built root first by inserting each parent at index 0, so
          // capturing runs from the root down.
          Vector evtStack = new Vector();

          XMLNode n = this.xdkGetParentNode();
          for ( ; n != null;
                n = (XMLNode) n.getParentNode() )
          {
            evtStack.insertElementAt( n, 0 );
          }

          int len = evtStack.size();

          // Capturing phase, from the root down to the parent
          xmlevt.setEventPhase( Event.CAPTURING_PHASE );

          for (int i = 0; i < len; i++)
          {
             XMLNode next = (XMLNode) evtStack.elementAt( i );

         xmlevt.setCurrentNode( next );

          // A capturing listener that calls preventDefault makes the ancestor dispatch return
          // false, and propagation stops at once, as it does after stopPropagation.
          if ( ! (next.dispatchEvent( evt )) || xmlevt.stopPropagation )
           return ! (xmlevt.isPreventDefault());
          }

          xmlevt.setEventPhase( Event.AT_TARGET );

          xmlevt.setCurrentNode( this );

       // At the target only the non-capturing listeners run.
       listeners = (Vector) getProperty(
                  (String) eventnames_noncapturing.get( type ) );

          if ( listeners != null )
          {
        for ( int i = 0, lenthis = listeners.size(); i < lenthis; i++)
                ((EventListener)listeners.elementAt(i)).handleEvent( xmlevt );
          }
          // Bubbling events go up the tree to the ancestors
          if ( xmlevt.getBubbles() )
          {
        xmlevt.setEventPhase( Event.BUBBLING_PHASE );
            XMLNode next = (XMLNode) getParentNode();
            for ( ; next != null && !xmlevt.stopPropagation;
                  next = (XMLNode) next.getParentNode() )
            {
              if ( ! (next.dispatchEvent( evt )) )
                return !( xmlevt.isPreventDefault() );
            }
          }
        }
       return !( xmlevt.isPreventDefault() );
      case XDB_DATA:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());

      default:
      return false;

    }

  }


  /**
   * Look up the prefix associated to the given namespace URI, starting from this node.
   * @param namespaceURI The namespace URI to look for.
   * @return Returns an associated namespace prefix if found or null if none is found.
   */
  public String lookupPrefix(String namespaceURI)
  {
    switch (flags & DATA_TYPE)
    {
     case XDK_DATA:
     case XTI_DATA:
      // A null or empty namespace URI never has a prefix.
      if (namespaceURI == null || namespaceURI.equals(""))
      {
        return null;
      }
      XMLNode parent;
      switch (getNodeType())
      {
        case ELEMENT_NODE:
          return lookupNamespacePrefix(namespaceURI);
        case DOCUMENT_NODE:
          return ((XMLElement)((XMLDocument)this).getDocumentElement()).lookupNamespacePrefix(namespaceURI);
        case ENTITY_NODE :
        case NOTATION_NODE:
        case DOCUMENT_FRAGMENT_NODE:
        case DOCUMENT_TYPE_NODE:
          return null;
        case ATTRIBUTE_NODE:
          parent = (XMLNode)((XMLAttr) this).getOwnerElement();
          if (parent != null)
            return parent.lookupNamespacePrefix(namespaceURI);
          return null;
        default:
          parent = (XMLNode) getParentNode();
          if (parent != null)
            return parent.lookupNamespacePrefix(namespaceURI);
          return null;
      }

      case XDB_DATA:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());

      default:
        return null;

    }
  }

  /**
   * Look up the namespace URI associated to the given prefix, starting from this node.
   * @param prefix The prefix to look for. If this parameter is null, the method will return the default namespace URI if any.
   * @return Returns the associated namespace URI or null if none is found.
   */
  public String lookupNamespaceURI(String prefix)
  {
    return lookupNamespaceURIAncestor(prefix, false);
  }

  String lookupNamespaceURIAncestor(String prefix, boolean inParent)
  {
    String uri;
    String prefix2;
    XMLNode parent;
    switch (getNodeType())
    {
      case ELEMENT_NODE:
        // When inParent is true the element's own name is skipped and only its declarations are
        // searched.
        if (!inParent)
        {
          uri = this.getNamespaceURI();
          prefix2 = this.getPrefix();
          if (((prefix2 == null) && (prefix == null)) ||
              ((prefix2 != null) && prefix2.equals(prefix)))
          {
            return uri;
          }
        }

        if( this.hasAttributes() )
        {
          XMLAttr attr = (XMLAttr)(((XMLElement)this).getFirstAttribute());
          while (attr != null)
          {
            // Flag 262144 marks namespace declaration attributes. Both xmlns:p and the default
            // xmlns are checked, and an empty value counts as undeclaring and gives null.
            if (attr.isNodeFlag(262144))
            {
              if (("xmlns".equals(attr.getPrefix())) &&
                  (attr.getLocalName().equals(prefix)))
              {
                uri = attr.getValue();
                return (uri.equals("") ? null : uri);
              }
              if ((prefix == null) && ("xmlns".equals(attr.getLocalName())))
              {
                uri = attr.getValue();
                return (uri.equals("") ? null : uri);
              }
            }
            attr = attr.getNextAttribute();
          }
        }

        parent = (XMLNode) getParentNode();
        // The search stops at the document element and does not go up to the document node.
        if ((parent != null) && (this.equals(getDocument().getDocumentElement())== false))
          return parent.lookupNamespaceURI(prefix);
        return null;

      case ATTRIBUTE_NODE:
        parent = (XMLNode)((XMLAttr) this).getOwnerElement();
        if (parent != null)
          return parent.lookupNamespaceURI(prefix);
        return null;

      case ENTITY_NODE :
      case NOTATION_NODE:
      case DOCUMENT_FRAGMENT_NODE:
      case DOCUMENT_TYPE_NODE:
      return null;

      case DOCUMENT_NODE:

        return ((XMLElement)((XMLDocument) this).getDocumentElement()).lookupNamespaceURI(prefix);

      default:
        parent = (XMLNode) getParentNode();
        if (parent != null)
          return parent.lookupNamespaceURI(prefix);
        return null;
    }
  }

  /**
   * This method checks if the specified namespaceURI is the default namespace or not.
   * @param namespaceURI The namespace URI to look for.
   * @return  Return true if the specified namespaceURI is the default namespace, false otherwise.
   */
  public boolean isDefaultNamespace(String namespaceURI)
  {
    switch (flags & DATA_TYPE)
    {
     case XDK_DATA:
     case XTI_DATA:

      XMLNode parent;
      switch (getNodeType())
      {
        case ELEMENT_NODE:
          if (getPrefix() == null)
          {
            // Compared by reference, so this relies on namespace strings being shared instances.
            return (namespaceURI == getNamespaceURI());
          }
          else
          {
            XMLAttr attr = (XMLAttr)((XMLElement)this).getFirstAttribute();
            while (attr != null)
            {
              String ans = "http://www.w3.org/2000/xmlns/";
              if (ans.equals(attr.getNamespaceURI()) &&
                  "xmlns".equals(attr.getLocalName()) &&
                  attr.getValue().equals(namespaceURI))
              {
                return true;
              }
              attr = attr.getNextAttribute();
            }
          }

          parent = (XMLNode) getParentNode();
          if ((parent != null) && (parent.getNodeType() == ELEMENT_NODE))
            return parent.isDefaultNamespace(namespaceURI);
          return false;

         case DOCUMENT_NODE:
          return ((XMLElement)((XMLDocument) this).getDocumentElement()).isDefaultNamespace(namespaceURI);

        case ENTITY_NODE :
        case NOTATION_NODE:
        case DOCUMENT_FRAGMENT_NODE:
        case DOCUMENT_TYPE_NODE:
          return false;

        case ATTRIBUTE_NODE:
          parent = (XMLNode)((XMLAttr) this).getOwnerElement();
          if (parent != null)
            return parent.isDefaultNamespace(namespaceURI);
          return false;
        default:
          parent = (XMLNode) getParentNode();
          if ((parent != null) && (parent.getNodeType() == ELEMENT_NODE))
            return parent.isDefaultNamespace(namespaceURI);
          return false;
      }

      case XDB_DATA:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());

      default:
        return false;

    }
  }


  /**
   * The absolute base URI of this node or null if it could not be obtained.
   */
  public String getBaseURI()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
      // Looks for xml:base attributes up to the document. Without one,
      // the system id of the node is used, else the document base URI.
      String baseURI = null;
      short nodetype = getNodeType();

      // If the current node itself is a Document node then just get the
      // documentURI and return.
      if (nodetype == DOCUMENT_NODE)
      {
        return ((XMLDocument) this).getDocumentURI();
      }

      // Entities and notations take the base URI of the document.
      if (nodetype == ENTITY_NODE || nodetype == NOTATION_NODE)
         return getDocument().getBaseURI();

      if (nodetype == ATTRIBUTE_NODE || nodetype == DOCUMENT_TYPE_NODE ||
          nodetype == TEXT_NODE || nodetype == CDATA_SECTION_NODE ||
          nodetype == COMMENT_NODE)
        return null;

      // Only elements with a namespace-flagged attribute, flag 262144, look up xml:base here.
      if (nodetype == ELEMENT_NODE && this.isNodeFlag(262144))
      {

        baseURI = ((XMLElement)this).getAttributeNS("http://www.w3.org/XML/1998/namespace", "base");

        // An absolute xml:base wins outright; a relative one is resolved against the parent base,
        // or the document base if there is no parent base.
        if (oracle.xml.shade.util.XMLUtil.isAbsoluteURI(baseURI))
        {
          return baseURI;
        }

        // baseURI here is relative. So get base URI from parent node.
        XMLNode parentNode = (XMLNode)this.getParentNode();
        String parentBase = null;
        if (parentNode != null)
        {
          parentBase = parentNode.getBaseURI();
        }

        // A relative xml:base without a parent base is resolved against
        // the document base URI.
        if (baseURI != null && parentBase == null)
        {
          String docBase = getDocument().getBaseURI();
          if (docBase != null)
          {
            baseURI = oracle.xml.shade.util.XMLUtil.appendRelativeURI(docBase, baseURI);
          }
        }
        if (parentBase != null)
        {
          baseURI = oracle.xml.shade.util.XMLUtil.appendRelativeURI(parentBase, baseURI);
        }
      }

      // If the node with no xml:base attribute then get its parent baseURI.
      if (baseURI == null)
      {
        XMLNode parentNode = (XMLNode)this.getParentNode();
        // The document node is skipped, so a top-level element falls back to the locator system id
        // and then to the document base.
        if (parentNode != null && parentNode.getNodeType() != DOCUMENT_NODE)
          baseURI =  parentNode.getBaseURI();
      }

      if (baseURI != null)
        return baseURI;

      if (getDOMLocator().getSystemId() != null)
      {
        return getDOMLocator().getSystemId();
      }

      // If the systemId is not present then get the baseURI from the document
      return getDocument().getBaseURI();

      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
      default:
       return null;
    }
  }



  /**
   * Compares this node with the given node with regard to their position in the document.
   * @param   domNode The node to compare against this node.
   * @return Returns how the node is related to this node.
   */
  public short compareDocumentPosition(Node domNode)
    throws DOMException
  {
    short rel = 0;
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
         XMLNode other = (XMLNode)domNode;
         short nodeRelation = 0;
         short thisType = getNodeType();
         short otherType = other.getNodeType();

         if (this == other) return ((short)0);
         Document thisOwnerDoc = null;
         Document otherOwnerDoc = null;

         if (thisType == Node.DOCUMENT_NODE)
           thisOwnerDoc = (Document)this;
         else
           thisOwnerDoc = getOwnerDocument();

         if (otherType == Node.DOCUMENT_NODE)
           otherOwnerDoc = (Document)other;
         else
           otherOwnerDoc = other.getOwnerDocument();

         // Nodes of different documents are disconnected, with an arbitrary but consistent order
         // given by comparing nodeId.
         if (thisOwnerDoc != otherOwnerDoc)
         {
           nodeRelation = (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC);
           nodeRelation |= (nodeId < other.nodeId ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING) ;
           return nodeRelation;
         }
         // Obtain the nearest common container.
         XMLNode commonContainer = getCommonContainer(other) ;
         // If both are disconnected.
         if ( commonContainer == null )
            return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC);
         XMLNode srcRoot = commonContainer.getSrcRoot();
         // Order ids are made fresh before comparing: the whole document only if it is not already
         // ordered, otherwise just the common subtree.
         if (srcRoot != null && srcRoot.getNodeType() == Node.DOCUMENT_NODE)
         {
           if (!((XMLDocument)srcRoot).isDocOrdered())
           srcRoot.makeDocumentOrder(srcRoot.getDocOrderId());
         }
         else
           commonContainer.makeDocumentOrder(commonContainer.getDocOrderId());

         int pos = compareDocOrder( other ) ;
         // When the common container is an attribute, one node is that attribute and the other
         // sits inside it.
         if(pos == 0 && commonContainer.getNodeType() == Node.ATTRIBUTE_NODE)
         {
           if(getNodeType() == ATTRIBUTE_NODE )
           {
            nodeRelation = (short)(DOCUMENT_POSITION_FOLLOWING | DOCUMENT_POSITION_CONTAINED_BY) ;
           }
          else if(other.getNodeType() == ATTRIBUTE_NODE)
           {
            nodeRelation = (short)(DOCUMENT_POSITION_PRECEDING | DOCUMENT_POSITION_CONTAINS) ;
           }
         }
         else if ( pos < 0 )
          {
            nodeRelation |= DOCUMENT_POSITION_FOLLOWING ;
            if( other.isAncestor( this ) ) // the other node is contained in this node.
            {
              nodeRelation |= DOCUMENT_POSITION_CONTAINED_BY ;
            }
          }
        else if(pos > 0)
         {
          nodeRelation |= DOCUMENT_POSITION_PRECEDING  ;
          if( isAncestor( other ) ) // this node is contained in the other node.
            {
              nodeRelation |= DOCUMENT_POSITION_CONTAINS ;
            }
         }
         if ((thisType == ATTRIBUTE_NODE) && (otherType == ATTRIBUTE_NODE)
             && ((XMLAttr)this).getOwnerElement() == ((XMLAttr)other).getOwnerElement())
         {
           // The order of attributes of the same element is implementation specific.
           nodeRelation |= DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
         }
         else if((thisType == ENTITY_NODE && otherType == ENTITY_NODE)
                 || (thisType == NOTATION_NODE && otherType == NOTATION_NODE))
         {
           nodeRelation |= DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
         }
         return ((short) nodeRelation);
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return rel;
  }

  /**
   * Returns whether this node is the same node as the given one.
   * @param   domNode The node to compare against this node.
   * @return  Returns true if the nodes are the same, false otherwise.
   */
  public boolean isSameNode(Node domNode)
  {
    XMLNode other = null;

    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
       // With flag 2097152 set on the document, node objects are not unique, so sameness is
       // decided by document order and not by reference.
       if (getDocument().isNodeFlag(2097152))
         return this.compareDocOrder((XMLNode)domNode) == 0;
       return domNode == (Node)this;

      case XTI_DATA:
        if (!(domNode instanceof XMLNode)) return false;
        other = (XMLNode) domNode;
        // XTI nodes are the same when they share a document and a content manager address.
        return ((other.data[0] == this.data[0]) &&
                (other.data[NODE_ADDRESS].equals(this.data[NODE_ADDRESS])));

      case XDB_DATA:
       other = (XMLNode) domNode;
       return ((data[0] == other.data[0]) &&
               (nodeId == other.nodeId));
    }
    return domNode == (Node)this;
  }

  /**
   * Tests whether two nodes are equal: same type, names, namespace, prefix
   * and value, equal attributes, equal children and, for DocumentType
   * nodes, equal public id, system id, internal subset, entities and
   * notations.
   * @param   domNode The node to compare against this node.
   * @return  Returns true if the nodes are equal, false otherwise.
   */
  public boolean isEqualNode(Node domNode)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
       if (isSameNode(domNode))
         return true;
       int nodeType = getNodeType();
       if (nodeType != domNode.getNodeType()) return false;
       if (!getNodeName().equals(domNode.getNodeName())) return false;
       if (!equalStrWithNull(getLocalName(), domNode.getLocalName())) return false;
       if (!equalStrWithNull(getNamespaceURI(), domNode.getNamespaceURI())) return false;
       if (!equalStrWithNull(getPrefix(), domNode.getPrefix())) return false;
       if (!equalStrWithNull(getNodeValue(), domNode.getNodeValue())) return false;
       if (getNodeType() == Node.ELEMENT_NODE)
       {
         // Every attribute of this node needs an equal attribute on the
         // other node, and both need the same number of attributes.
         XMLAttr n = (XMLAttr)((XMLElement)this).getFirstAttribute();
         XMLAttr n2 = (XMLAttr)((XMLElement)domNode).getFirstAttribute();
         // If only one element has attributes they differ. Each attribute of this node is looked
         // for among all of the other's; otherCount is counted only on the first pass, and the
         // counts are compared at the end so that duplicates do not hide extra attributes.
         if ((n == null && n2 != null) || (n != null && n2 == null))
           return false;
         int thisCount = 0;
         int otherCount = 0;

         while (n != null)
         {
           thisCount++;
           boolean found = false;
           while (n2 != null)
           {
             if (thisCount == 1)
               otherCount++;
             if (n.isEqualNode(n2))
             {
               found = true;
             }
             n2 = n2.getNextAttribute();
           }

           if (!found)
             return false;
           n = n.getNextAttribute();
           n2 = (XMLAttr)((XMLElement)domNode).getFirstAttribute();
         }
         if (thisCount != otherCount) return false;
       }

       XMLNode thisChild = (XMLNode) getFirstChild();
       XMLNode otherChild = (XMLNode) domNode.getFirstChild();

       // Children are compared in order; both lists must end together for the nodes to be equal.
       while ((thisChild != null) && (otherChild != null))
       {
         thisChild.normalize();
         otherChild.normalize();
         if (!thisChild.isEqualNode(otherChild)) return false;
         thisChild = (XMLNode) thisChild.getNextSibling();
         otherChild = (XMLNode) otherChild.getNextSibling();
       }
       if ((thisChild == null) && (otherChild == null))
       {
         nodeType = getNodeType();
         if (nodeType == Node.DOCUMENT_TYPE_NODE)
         {
           DTD thisDTD = (DTD)this;
           DTD otherDTD = (DTD)domNode;
           if (!thisDTD.equalStrWithNull(thisDTD.getPublicId(), otherDTD.getPublicId()))
             return false;

           if (!thisDTD.equalStrWithNull(thisDTD.getSystemId(), otherDTD.getSystemId())) return false;
           // Test for internal Subset
           if (!thisDTD.equalStrWithNull(thisDTD.getInternalSubset(), otherDTD.getInternalSubset()))
             return false;
           //Test Entities
           NamedNodeMap thisNodeMap = thisDTD.getEntities();
           NamedNodeMap otherNodeMap = otherDTD.getEntities();
           if (thisNodeMap.getLength() != otherNodeMap.getLength()) return false;
           for(int i = 0, thisLength = thisNodeMap.getLength(); i < thisLength; i++)
           {
             if	(!((XMLNode)thisNodeMap.item(i)).isEqualNode(otherNodeMap.item(i)))
               return false;
           }
           // Test Notations
           thisNodeMap = thisDTD.getNotations();
           otherNodeMap = otherDTD.getNotations();
           if (thisNodeMap.getLength() != otherNodeMap.getLength()) return false;
           for(int i = 0, thisLength = thisNodeMap.getLength(); i < thisLength; i++)
           {
             if (!((XMLNode)thisNodeMap.item(i)).isEqualNode(otherNodeMap.item(i)))
               return false;
           }
         }
         return true;
       }
       return false;

      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());

    }
    return false;
  }


/**
   * Returns an object which implements the specialized APIs of the specified feature and version.
   * @param feature  The name of the feature requested.
   * @param version  This is the version number of the feature to test.
   * @return Returns the object implementing the feature, or null if there is none.
   */
  public Object getFeature(String feature, String version)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDOMImplementation impl = (XMLDOMImplementation)new XMLDOMImplementation();
        return impl.getFeature(feature, version);
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return null;
  }

/**
   * Associate an object to a key on this node. The object can later be retrieved from this node by calling getUserData with the same key.
   * @param key  The key to associate the object to.
   * @param nodeData  The object to associate to the given key.
   * @param handler  The handler to associate to that key, or null.
   * @return Returns the data previously associated to the given key on this node, or null if there was none.
   */
  public Object setUserData(String key, Object nodeData, UserDataHandler handler)
  {
    Object oldUserData = null;
    XMLDocument doc = getDocument();
    if (doc.nodeProperties == null)
    {
      doc.nodeProperties = new HashMap();
    }
    // User data is kept per node in a map on the document, keyed by the node, so equals and
    // hashCode decide which entries a node sees.
    Hashtable properties = (Hashtable) doc.nodeProperties.get(this);
    if (properties == null)
    {
      properties = new Hashtable(5);
      doc.nodeProperties.put(this, properties);
    }
    else
    {
      oldUserData = properties.get(key);
      if (oldUserData != null)
      {
        oldUserData = ((XMLDOMUserData)oldUserData).getData();
      }
    }
    // Flag 64 is UPDATED_CONTENT.
    setNodeFlag(64);
    properties.put(key, new XMLDOMUserData(nodeData, handler));
    return oldUserData;
  }

  /**
   * Retrieves the object associated to a key on this node.
   * @param key  The key the object is associated to.
   * @return Returns the object associated to the given key on this node, or null if there was none.
   */
  public Object getUserData(String key)
  {
    XMLDocument doc = getDocument();
    if (doc.nodeProperties == null) return null;
    Hashtable properties = (Hashtable) doc.nodeProperties.get(this);
    if (properties != null)
    {
      Object result = properties.get(key);
      if (result != null)
        return ((XMLDOMUserData)result).getData();
    }
    return null;
  }

  public String getTextContent() throws DOMException
  {
    String textContent = null;
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        short nodeType = getNodeType();
        if (nodeType == DOCUMENT_NODE || nodeType == DOCUMENT_TYPE_NODE ||
            nodeType == NOTATION_NODE)
          return null;
        else if (nodeType == CDATA_SECTION_NODE || nodeType == COMMENT_NODE ||
                 nodeType == PROCESSING_INSTRUCTION_NODE)
        {
          return getNodeValue();
        }
        else if (nodeType == TEXT_NODE)
        {
          textContent = getNodeValue();
          // A text node with flag 65536 whose parent has flag 131072 gives null text content.
          if (((XMLText)this).isNodeFlag(65536))
          {
            XMLNode parentNode = (XMLNode)getParentNode();
            if (parentNode != null && parentNode.isNodeFlag(131072))
            {
              return null;
            }
          }
        }
        else
        {
          XMLNode child = (XMLNode)getFirstChild();
          if (child != null)
          {
            StringBuffer content = new StringBuffer();
            while (child != null)
            {
              short type = child.getNodeType();
              // Comments and processing instructions add nothing to an element's text content.
              if (type == COMMENT_NODE || type == PROCESSING_INSTRUCTION_NODE)
              {
                child = (XMLNode)child.getNextSibling();
                continue;
              }
              String tmp = child.getTextContent();
              if (tmp != null && !tmp.equals(""))
              {
                content.append(tmp);
              }
              child = (XMLNode)child.getNextSibling();
            }
            textContent = content.toString();
          }
          else
          {
            textContent = "";
          }
        }
        break;
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return textContent;
  }

  public void setTextContent(String textContent) throws DOMException
  {
    short nodeType;
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        nodeType = getNodeType();
        if (nodeType == DOCUMENT_NODE || nodeType == DOCUMENT_TYPE_NODE ||
            nodeType == NOTATION_NODE)
          return;
        if (nodeType == ENTITY_NODE || nodeType == ENTITY_REFERENCE_NODE)
          throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21009,
                                    getXMLError());
        // A null or empty string leaves the node unchanged; children are not removed.
        if (textContent != null && !textContent.equals(""))
        {
          Node child;
          if (hasChildNodes())
          {
            while (((child = getFirstChild()) != null))
            {
              removeChild(child);
            }
          }
          if (nodeType == ELEMENT_NODE || nodeType == DOCUMENT_FRAGMENT_NODE)
          {
            Document ownerDoc = getDocument();
            XMLText text = (XMLText)ownerDoc.createTextNode(textContent);
            appendChild(text);
          }
          else
          {
            xdkSetNodeValue(textContent);
          }
          if (isScalable())
            xdkModNode();
        }
        break;
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
      case XTI_DATA:
        nodeType = getNodeType();
        if (nodeType == DOCUMENT_NODE || nodeType == DOCUMENT_TYPE_NODE ||
            nodeType == NOTATION_NODE)
          return;
        if (nodeType == ENTITY_NODE || nodeType == ENTITY_REFERENCE_NODE)
          throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21009,
                                    getXMLError());
        if (textContent != null && !textContent.equals(""))
        {
          Node child;
          // XTI attributes keep their children; their value is set with setNodeValue.
          if (nodeType != ATTRIBUTE_NODE && hasChildNodes())
          {
            while (((child = getFirstChild()) != null))
            {
              removeChild(child);
            }
          }
          if (nodeType == ELEMENT_NODE || nodeType == DOCUMENT_FRAGMENT_NODE)
          {
            Document ownerDoc = getDocument();
            XMLText text = (XMLText)ownerDoc.createTextNode(textContent);
            appendChild(text);
          }
          else
          {
            setNodeValue(textContent);
          }
        }
        break;
    }
  }

  /**
   * Returns the default value of a node.
   * @return Always null for XDK and XTI nodes.
   */
  public String getDefaultValue()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        return null;
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return null;
  }
  public DOMStringList getEnumeratedValues()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        return null;
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return null;
  }

  public short canInsertBefore(Node newChild, Node refChild)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        // Constant validity answers are fixed per backend; XDB nodes refuse the query.
        return 6;
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return 6;
  }

  public short canRemoveChild(Node oldChild)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        return 6;

      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return 6;
  }

  public short canReplaceChild(Node newChild, Node oldChild)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        return 6;

      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return 6;
  }

  public short canAppendChild(Node newChild)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        return 6;

      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return 6;
  }

  public short nodeValidity(short method)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        switch(method)
        {
          case 1:
          case 2:
            return 5;
          default:
            return 7;
        }
      case XDB_DATA:
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                             21997, getXMLError());
    }
    return 7;
  }

  /*******************************************************************
   *
   * PUBLIC NOT STANDARD OPERATIONS (XML ONLY)
   *
   *******************************************************************
   */

  /**
   * Copies this node and its subtree into <i>doc</i>.
   * @param doc The document of the copy
   * @param preserveType whether the type information is kept
   * @return returns a new node copied to doc
   */
  public XMLNode copyNode(XMLDocument doc, boolean preserveType)
  {
    XMLNode clone = null;

    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        int cloneFlags = oracle.xml.shade.parser.v2.XMLNode.CLONE_NODE | oracle.xml.shade.parser.v2.XMLNode.DEEP_COPY;

        if (preserveType)
        {
          cloneFlags |= oracle.xml.shade.parser.v2.XMLNode.PRESERVE_TYPE;
        }

        clone = xdkCopyNode(doc, cloneFlags);
        break;

      case XDB_DATA:
        return null;
    }

    return clone;
  }

  void updateNext() { }

  /**
   * Same as {@link #copyNode(XMLDocument, boolean)} with the owner
   * document of this node.
   * @param preserveType whether the type information is kept
   * @return returns a new node copied to the owner document
   */
  public XMLNode copyNode(boolean preserveType)
  {
    return copyNode((XMLDocument) getOwnerDocument(), preserveType);
  }

  /**
   * Add PCDATA text chunk, appending to a last text child if there is one.
   */
  public void addText(char[] arr, int offset, int len)
       throws XMLDOMException
  {
    boolean createText = true;
    XMLNode textnode = (XMLNode) getLastChild();

    if ( textnode != null && textnode.getNodeType() == TEXT_NODE )
      createText = false;

    if ( createText  == true )
    {
          String text = new String( arr, offset, len );
          textnode = (XMLNode) getDocument().createTextNode( text );
          appendChild( (XMLText) textnode );
    }
    else
        ((XMLText) textnode).addText( arr, offset, len );
  }

  /**
   * Returns the value of the node, or an empty string if it has none.
  */
  public String getText()
  {
        String retval = getNodeValue();
        if (retval != null) return retval;
    return "";
  }

  /**
   * Reports the SAX events of the children of this node to a ContentHandler.
   * @param ch The handler to receive the SAX events.
   */
  public void reportSAXEvents(ContentHandler ch)
       throws SAXException
  {
    reportChildSAXEvents(true, ch);
  }

  /**
   * Transform this node with the given stylesheet
   * @param stylesheet the stylesheet
   * @return the result fragment of the transformation
   */
  public DocumentFragment transformNode( XSLStylesheet stylesheet )
         throws XSLException
  {
          oracle.xml.shade.xslt.XSLTContext context =
           new oracle.xml.shade.xslt.XSLTContext();

          XMLElement srcRoot = getSrcRoot();
    XSLDocumentBuilder outdoc =
new  XSLDocumentBuilder();
          XSLEventHandler eh = new XSLEventHandler( outdoc,
    outdoc, context );
    XMLDocumentFragment result = null;

    try
    {
      context.init();
            context.addSourceContext( srcRoot, getDocument() );
            context.setEventHandler( eh );
            context.setContextSize( 1 );
            context.setContextPosition( 1 );
            context.setContextNode( this );
            context.setStyleSheet( stylesheet );
            stylesheet.execute( context );
            context.reset();
      result = outdoc.getResultFragment();
    }
    catch ( XSLException e )
    {
      // A stylesheet that ends with "TERMINATE PROCESSING" is not an error; the result stays null.
      if ( ! e.getMessage().equals( "TERMINATE PROCESSING" ) )
        throw e;
    }
    return result;
  }

  /**
   * Evaluates the expression on this node and returns the resultset
   * @param expr the expression to be evaluated
   * @param resolver the namespace resolver
   * @return NodeList a nodeset returned from the evaluation
   */
  public NodeList selectNodes( String expr, NSResolver resolver )
      throws XSLException
  {
    XSLExprBase exp = null;

    try
    {
      exp = oracle.xml.shade.xpath.XSLExprBase.createExpression( expr, resolver, null );
    }
    catch ( XQException e )
    {
      Exception npe = e.getException();
      if ( npe != null && npe instanceof XSLException )
              throw (XSLException ) npe;
      throw new XSLException( e.getMessage() );
    }
    return selectNodes( exp );
  }

  /**
   * Evaluates a compiled expression on this node and returns the resultset
   * @param exp the expression to be evaluated
   * @return NodeList a nodeset returned from the evaluation
   */
  public NodeList selectNodes( XSLExprBase exp )
      throws XSLException
  {
    NodeList result = null;
    XMLElement srcRoot = getSrcRoot();

    try
    {
      XPathRuntimeContext context = new XPathRuntimeContext();
      context.init();
            context.addSourceContext( srcRoot, getDocument() );
            context.setContextSize( 1 );
            context.setContextPosition( 1 );
            context.setContextNode( this );
            try
            {
      exp.evaluate( context );
            }
      catch ( XQException e )
      {
              Exception npe = e.getException();
        if ( npe != null && npe instanceof XSLException )
              throw (XSLException ) npe;
        throw new XSLException( e.getMessage() );
            }
      result = XPathSequence.getNodeList( context.popExprValue() );
            context.reset();
    }
    catch ( XSLException e )
    {
      throw e;
    }
    return result;
  }

  /**
   * Evaluates the expression on this node without namespace resolution
   * @param expr the expression to be evaluated
   * @return NodeList a nodeset returned from the evaluation
   */
  public NodeList selectNodes( String expr )
        throws XSLException
  {
    NSResolver nsr = new NSResolver()
         {
      public String resolveNamespacePrefix( String prefix )
      {
        return null;
    }
  };

  return selectNodes( expr, nsr );
  }

  /**
   * Evaluates the expression on this node and returns the first node
   * @param expr the expression to be evaluated
   * @param resolver the namespace resolver
   * @return the first node of the nodeset or null if the nodeset was empty
   */
  public Node selectSingleNode( String expr, NSResolver resolver )
      throws XSLException
  {
    // Wrapping the expression as (expr)[1] makes the evaluation keep only the first node.
    NodeList l = selectNodes( "(" + expr + ")[1]", resolver );
    if ( l.getLength() == 0 )
      return null;
    return l.item( 0 );
  }

  /**
   * Evaluates the expression on this node without namespace resolution and
   * returns the first node
   * @param expr the expression to be evaluated
   * @return the first node of the nodeset or null if the nodeset was empty
   */
  public Node selectSingleNode( String expr )
        throws XSLException
  {
    NSResolver nsr = new NSResolver()
         {
      public String resolveNamespacePrefix( String prefix )
      {
            return null;
      }
    };

    NodeList l = selectNodes( "(" + expr + ")[1]", nsr );
    if ( l.getLength() == 0 )
      return null;
    return l.item( 0 );
  }

  /**
   * Evaluates the expression on this node and returns the text of the first node
   * @param expr the expression to be evaluated
   * @param resolver the namespace resolver
   * @return the string
   */
  public String valueOf( String expr, NSResolver resolver )
    throws XSLException
  {
      NodeList l = selectNodes( expr, resolver );
    if ( l.getLength() == 0 )
      return "";
    XMLNode n = (XMLNode) l.item( 0 );
    return n.getText();
  }

  /**
   * Evaluates the expression on this node without namespace resolution and
   * returns the text of the first node
   * @param expr the expression to be evaluated
   * @return the string
   */
  public String valueOf( String expr )
    throws XSLException
  {

      NSResolver nsr = new NSResolver()
         {
      public String resolveNamespacePrefix( String prefix )
      {
              return null;
      }
    };

      NodeList l = selectNodes( expr, nsr );
    if ( l.getLength() == 0 )
      return "";
    XMLNode n = (XMLNode) l.item( 0 );
    return n.getText();
  }

  /**
   * Creates a child of this node from an offset.
   * @param childNode offset of the child
   */
  public XMLNode createChildFromOffset(Object childNode)
    {
    XMLNode node =  getDocument().createNodeFromOffset(childNode, xdkGetReader(), this);
    node.xdkSetParentNode(this);
    return node;
  }

  /**
   * Tells if all bits of the given flag are set on this node.
   * @param flag the flag bits
   * @return true if all bits are set
   */
  public boolean isNodeFlag(int flag)
  {
    // XDB nodes answer only some flags: flag 2 is always true, 262144 is worked out from the name,
    // 65536 and 524288 are read from the bits, and all others are false.
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        return (flags & flag) == flag;
      case XDB_DATA:
      if (flag == 2) return true;
      if (flag == 262144)
      {
        return ("xmlns".equals(getLocalName()) || ("xmlns".equals(getPrefix())));
      }
      if (flag == 65536 || flag ==  524288)
      {
        return (flags & flag) == flag;
      }
    }
    return false;
  }

  public boolean isDocumentFlag(int flag)
  { return getDocument().isNodeFlag(flag); }

  /**
   * Sets the given flag bits on this node.
   */
  public void setNodeFlag(int flag)
  {
    flags |= flag;
  }

   /**
    * Sets or clears the given flag bits on this node.
    * @param flagValue the flag bits
    * @param isTrue whether the bits are set or cleared
    */
  public void setNodeFlag(int flagValue, boolean isTrue)
  {
    // For XTI nodes flag 524288 is kept in the content manager, not in the flags.
    if (((flags & DATA_TYPE) == XTI_DATA) && (flagValue == 524288))
    {
      XTIContentManager contentMgr = (XTIContentManager) getContentMgr();
      contentMgr.seek(data[NODE_ADDRESS]);
      contentMgr.setIdAttr4AttrNode(isTrue);
    }
    else
    {
      if (isTrue)
        flags |= flagValue;
      else
           flags &= ~flagValue;
    }
  }

  public void setNodeFlag(int set, int unset)
  {
    // The unset bits are cleared first and the set bits added after, so a bit in both masks ends
    // up set.
    flags = flags & (~unset) | set;
  }

  public void resetNodeFlag(int flag)
  {
    flags &= ~flag;
  }

  /*
   * @return Schema Primitive Type of the XML Node.
   */
  public int getPrimitiveTypeId() {
   // The primitive schema type sits in bits 25 to 30 under SCHEMA_TYPE. A flags value of
   // 0x06000000 gives type 3.
   return ((this.flags & SCHEMA_TYPE) >>> TYPE_SHIFT);
  }

  /*
   * @param tId Schema Primitive Type of the XML Node.
   */
  public void setPrimitiveTypeId( int tId ) {
   // Bits are only OR-ed in, never cleared, so a second call with another type id mixes the two
   // values.
   flags |= tId << TYPE_SHIFT;
  }

  /**
   * Returns the debug mode of the document.
   */
  public boolean getDebugMode()
  {
    return getDocument().getDebugMode();
  }

  /**
   * Sets line number, column number and system id of this node in the
   * document; retrieved via getLineNumber, getColumnNumber and getSystemId.
   */
  public void setDebugInfo(int lineNo, int columnNo, String systemId)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDocument doc = getDocument();
        doc.setDebugInfo(getDocOrderId(), lineNo, columnNo, systemId);
        break;
    }
  }

  /**
   * Sets the line number of the end tag of this node.
   * @param endTagLine The Element end tag line number in the document
   */
  public void setDebugInfoEndTagLineNum(int endTagLine)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDocument doc = getDocument();
        doc.setDebugInfoEndTagLineNum(getDocOrderId(), endTagLine);
        break;
    }
  }

  /**
   * Retrieve the line number of the current node
   * @return line number, -1 for XDB nodes
   */
  public int getLineNumber()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDocument doc = getDocument();
        return doc.getLineNumber(getDocOrderId());

      case XDB_DATA:
        return -1; // Doesn't support line number for DB

      default :
        return 0;
    }
  }


  /**
   * Retrieve the line number of the Element end tag
   * @return line number, -1 for XDB nodes
   */
  public int getEndTagLineNum()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDocument doc = getDocument();
        return doc.getEndTagLineNum(getDocOrderId());

      case XDB_DATA:
        return -1; // Doesn't support line number for DB

      default :
        return 0;
    }
  }

  /**
   * Retrieves the column number of the current node
   * @return column number, -1 for XDB nodes
   */
  public int getColumnNumber()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDocument doc = getDocument();
          return doc.getColumnNumber(getDocOrderId());
      case XDB_DATA:
        return -1; // Doesn't support column number for DB
      default :
        return 0;
    }
  }


  /**
   * Retrieves the system id of the current node
   * @return systemId, an empty string for XDB nodes
   */
  public String getSystemId()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        XMLDocument doc = getDocument();
        return doc.getSystemId(getDocOrderId());
      case XDB_DATA:
        return ""; // Doesn't support system id for DB
      default :
        return null;
    }
  }


  /**
   * XDB only: closes the native node and marks it closed.
   */
  public void freeNode()
  {
    switch (flags & DATA_TYPE)
    {
      case XDB_DATA:
        this.xdbCloseNode(xdbGetCtx(), nodeId);
        setNodeFlag(NODE_CLOSED);
        break;
    }
  }

  public XMLError getXMLError() { return getDocument().err; }


  /**
   * Is very much like setUserData.
   * @see #setUserData
   */
  public void setProperty(String key, Object o)
  {
    setUserData(key, o, null);
  }


  /**
   * @see #getUserData
   */
  public Object getProperty(String key)
  {
    return getUserData(key);
  }



  /**
   * Prints the node to a Writer.
   * @param writer the Writer to print to.
   */
  public void print(Writer writer) throws IOException
  {
     XMLOutputStream xmlos = new XMLOutputStream( writer );
     XMLDocument document = getDocument();
     if (document != null)
       xmlos.err = document.err;
     print(xmlos, false);
     xmlos.close( 0 );
  }

  /**
   * Prints the node to a stream in the document encoding.
   * @param os the stream instance to print the node in.
   */
  public void print (OutputStream os) throws IOException
  {
    XMLOutputStream xmlos = new XMLOutputStream(os);
    XMLDocument document = getDocument();
    if (document != null)
      xmlos.setEncoding(document.getEncoding(), true, true);
    print(xmlos, false);
    xmlos.close( 0 );
  }

  /**
   * Prints the node to a stream.
   * @param os the stream instance to print the node in.
   * @param encoding the java encoding of os.
   */
  public void print (OutputStream os, String encoding)
    throws IOException
  {
    String origEncoding = null;
    XMLOutputStream xmlos = new XMLOutputStream(os);
    XMLDocument document = getDocument();
    try
    {
      if (document != null)
      {
        origEncoding = getDocument().getEncoding();
        document.setEncoding(encoding);
        xmlos.err = document.err;
      }

      xmlos.setEncoding(encoding, true, true);
      print(xmlos, false);
      xmlos.close( 0 );
    }
    finally
    {
      if (document != null)
        document.setEncoding(origEncoding);
    }
  }

  /**
   * Prints the node to a PrintWriter.
   * @param writer the PrintWriter to print to.
   */
  public void print(PrintWriter writer) throws IOException
  {
     XMLOutputStream xmlos = new XMLOutputStream( writer );
     XMLDocument document = getDocument();
     if (document != null)
       xmlos.err = document.err;
     print(xmlos, false);
     xmlos.close( 0 );
  }


  public void setContentManager(ContentManager contentMgr)
  {
  }

  public void setNodeAddress(Object addr)
  {
    data[NODE_ADDRESS] = addr;
  }

  public Object getNodeAddress()
  {
    return  data[NODE_ADDRESS];
  }

  /**
   * Writes the node in external format
   * @param out the object output
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    CXMLStream cxml = new CXMLStream();

    cxml.setObjectOutput(out);
    cxml.setNodeType(getNodeType());
    InfosetWriter cAdapter = cxml.getInfosetWriter();
    writeNodeInfo(cAdapter, true, false);
    cAdapter.close();
    cxml.close();
  }

  void writeNodeInfo(InfosetWriter cAdapter, boolean writeFPI, boolean deep)
  {
    // Override in derived classes
  }

  void writeChildNodes(InfosetWriter cAdapter, boolean deep)
  {
    XMLNode c = (XMLNode) getFirstChild();
    for (; c != null; c = (XMLNode) c.getNextSibling())
      c.writeNodeInfo(cAdapter, true, deep);
  }

  /**
   * Reads the node in external format. Only supported for XDK nodes.
   * @param in the object input
   */
  public void readExternal(ObjectInput in) throws IOException,
             ClassNotFoundException
  {
    if((flags & DATA_TYPE) != XDK_DATA)
       throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21030, getXMLError());
    CXMLStream cxml = new CXMLStream();
    cxml.setObjectInput(in);
    cxml.setNodeType(getNodeType());
    InfosetReader cAdapter = cxml.getInfosetReader();


    // Moves the reader onto the first event before the subclass reads this node.
    cAdapter.next();

    readNodeInfo(cAdapter, true);

    cAdapter.close();
    cxml.close();
  }

  void readNodeInfo(InfosetReader cAdapter, boolean endEvent)
  {
    // Override in derived classes
  }

  public void readChildNodes(InfosetReader cAdapter)
  {
    XMLDocument document = getDocument();
    int eventType;
    for ( ; ;)
    {
      cAdapter.next();
      eventType = cAdapter.getEventType();

      XMLNode child = null;
      boolean endEvent = false;

      // The event numbers are mapped to the node types to create; any other event ends this node's
      // children.
      switch (eventType)
      {
        case 1:
         child = (XMLNode) document.createNodeFromType((short) ELEMENT_NODE);
         endEvent = true;
         break;

        case 3:
         child = (XMLNode) document.createNodeFromType((short) PROCESSING_INSTRUCTION_NODE);
         break;

        case 4:
        case 6:
         child = (XMLNode) document.createNodeFromType((short) TEXT_NODE);
         break;

        case 5:
         child = (XMLNode) document.createNodeFromType((short) COMMENT_NODE);
         break;

        case 9:
         child = (XMLNode) document.createNodeFromType((short) ENTITY_REFERENCE_NODE);
         break;

        case 11:
         child = (XMLNode) document.createNodeFromType((short) DOCUMENT_TYPE_NODE);
         endEvent = true;
         break;

        case 12:
         child = (XMLNode) document.createNodeFromType((short) CDATA_SECTION_NODE);
         break;

        case 14:
         child = (XMLNode) document.createNodeFromType((short) ENTITY_REFERENCE_NODE);
         endEvent = true;
         break;

        default:
         // Any other event ends the child list
         return;
      }
      // Each new child is linked after the current last child before its own content is read, so
      // nested reads see it already attached.
      if (xdkGetFirstChild() == null)
        xdkSetFirstChild(child);
      else
      {
        XMLNode last = xdkGetLastChild();
        child.xdkSetPrevNode(last);
        last.xdkSetNextNode(child);
      }

      child.xdkSetParentNode(this);
      xdkSetLastChild(child);
      child.readNodeInfo(cAdapter, endEvent);
    }

  }

  /**
   * Finds the first child with the given node name
   * @return the named node or null if it does not exist
   */
  public Node lookupByTagName(String name)
  {
    XMLNode c = (XMLNode)getFirstChild();
    // The name is interned, and node names are compared by reference.
    if (name != null) name = name.intern();
    for (; c != null; c = (XMLNode) c.getNextSibling())
      if (c.getNodeName() == name) return c;
    return null;
  }

  /**
   * Retrieves the root node of the tree that contains this node.
   * @return the root node, or null if it is not an XMLElement
   */
  public XMLElement getSrcRoot()
  {
    XMLNode p = this;

    while (p.getParentNode() != null)
      p = (XMLNode) p.getParentNode();

    // The top of the tree is returned only when it is an element; a tree rooted at a document
    // gives null.
    if (!(p instanceof XMLElement)) return null;

    return (XMLElement) p;
  }

  /**
   * @return the document order id of this node
   */
  public int getDocOrderId()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        // The upper 32 bits of nodeId hold the document order id set by makeDocumentOrder; the low
        // bits are not part of it.
        return (int)(nodeId >> 32);

      case XDB_DATA:
        return xdbGetDocOrder(xdbGetCtx(), nodeId);

      default :
        return 0;
    }
  }

  /**
   * Assigns document order ids to this node and its subtree.
   * @param docOrderId the id of this node
   * @return the next free document order id
   */
  public int makeDocumentOrder(int docOrderId)
  {
    // Ids are handed out in a pre-order walk: the node, then its attributes, then DTD children,
    // then child nodes. Extra increments leave gaps between subtrees, so ids only have to grow,
    // not be consecutive. XDB nodes always return 0.
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
      case XTI_DATA:
        long docId;
        docId = ((long) docOrderId) << 32;

        // Keeps the low 32 bits of nodeId and replaces the upper 32 bits with the document order
        // id, which getDocOrderId reads back. Example: docOrderId 5 and nodeId 0x0000000100000007
        // give 0x0000000500000007.
        nodeId = nodeId & 0xFFFFFFFFL;
        nodeId +=  docId;

        if (this.getNodeType() == ELEMENT_NODE )
        {
          // Elements reserve one more id before their attributes, so attributes sort after their
          // owner and before its children.
          docOrderId++;

         if (hasAttributes())
         {
           XMLAttr attr = (XMLAttr)((XMLElement) this).getFirstAttribute();

           while (attr != null)
           {
             docOrderId = attr.makeDocumentOrder(docOrderId);
             attr = attr.getNextAttribute();
           }
         }
        }

        if(this.getNodeType() == DOCUMENT_TYPE_NODE)
        {
          Vector dtdChildren = ((DTD)this).xdkGetDTDChildren();
          if(dtdChildren != null)
          {
            docOrderId++;
            for (int i = 0; i < dtdChildren.size(); i++)
            {
              XMLNode n = (XMLNode)dtdChildren.get(i);
              docOrderId = n.makeDocumentOrder(docOrderId);
            }
          }
        }
        XMLNode c = (XMLNode) getFirstChild();
        docOrderId++;


        while (c != null)
        {
          docOrderId = c.makeDocumentOrder(docOrderId);
          c = (XMLNode) c.getNextSibling();
        }

        // The returned value is the next free id for the following sibling. A leaf given 10 stores
        // 10 and returns 12.
        return ++docOrderId;

      case XDB_DATA:
      default :
        return 0;
    }
  }

  public boolean checkTypeNSName(int type, String ns, String localName) { return false; }

  public XMLNode setNodeId( long nodeId)
  {
    this.nodeId = nodeId;
    return this;
  }

  /**
   * @return the owner document of this node
   */
  public XMLDocument getDocument() { return (XMLDocument)data[0]; }

  /*******************************************************************
   *
   * PRIVATE OPERATIONS
   *
   *******************************************************************
   */

  ContentManager getContentMgr()
  {
      return ((XMLDocument) data[0]).contentMgr;
  }

  public boolean isScalable()
  {
    return isNodeFlag(LAZY_NODE) && ((XMLDocument) data[0]).scalable;
  }

  XMLNode xdkCopyNode(XMLDocument doc, int cloneFlags)
  {
    return null;
  }

  /**
   * Maps copy flags to the UserDataHandler operation.
   */
  final short getUserDataHandlerOpcode(int cloneFlags)
  {
    int operation;
    if ((cloneFlags & CLONE_NODE) == CLONE_NODE)
      operation = 1;
    else if ((cloneFlags & IMPORT_NODE) == IMPORT_NODE)
      operation = 2;
    else
      operation = 5;
    return (short) operation;
  }

  void checkReadOnly() throws DOMException
  {
    XMLNode node = this;
    // Any mode other than FULL is read-only.
    if (getDocument().getAccessMode() > FULL)
    {
      throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR, 21028,
                                getXMLError(), getAccessString());
    }
    // Nodes below an entity or entity reference are read-only
    while (!(node instanceof XMLEntity) && !(node instanceof XMLEntityReference))
    {
      node = (XMLNode) node.getParentNode();
      if (node == null)
        return;
    }
    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21009,
                              getXMLError());
  }

  boolean getValidChecking()
  {
    return getDocument().validChecking;
  }

  void print(XMLOutputStream out, boolean flag) throws IOException
  {
  }

  void reportSAXEvents(boolean flag, ContentHandler ch) throws SAXException
  {
    reportChildSAXEvents(true, ch);
  }

  void reportChildSAXEvents(boolean flag, ContentHandler ch) throws SAXException
  {
    XMLNode c = (XMLNode) getFirstChild();
    for (; c != null; c = (XMLNode) c.getNextSibling())
      c.reportSAXEvents(flag, ch);
  }

  DOMLocator getDOMLocator()
  {
    XMLDocument doc = getDocument();
    if (doc.locator == null)
    {
      doc.locator = new DOMLocator();
    }
    return doc.locator;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof XMLNode))
      return false;
    return isSameNode((XMLNode) o);
  }

  public int hashCode()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return super.hashCode();
      case XTI_DATA:
        // XTI nodes hash by content manager address, to match isSameNode.
        Object addr = data[NODE_ADDRESS];
        return (addr == null) ? super.hashCode() : addr.hashCode();
      case XDB_DATA:
        // XDB nodes hash by nodeId, to match isSameNode; XDK nodes use identity.
        return (int) nodeId;
      default:
        return super.hashCode();
    }
  }

  Node getSuccessor(XMLNode root, boolean flag)
  {
    Node child = getFirstChild();
    if (child != null)
      return child;
    if (this == root)
      return null;
    Node next = getNextSibling();
    if (next != null)
      return next;
    // With no child and no next sibling, the walk climbs to the next sibling of an ancestor, never
    // leaving root.
    return traverseUp(root, flag);
  }

  Node getPredecessor(XMLNode root, boolean flag)
  {
    if (this == root)
      return null;
    XMLNode prev = (XMLNode) getPreviousSibling();
    if (prev != null)
      return prev.traverseDown(root, flag);
    return getParentNode();
  }

  Node traverseUp(XMLNode root, boolean flag)
  {
    if (this == root)
      return null;
    XMLNode parent = (XMLNode) getParentNode();
    if (parent != root && parent != null)
    {
      XMLNode next = (XMLNode) parent.getNextSibling();
      if (next != null)
        return next;
      return parent.traverseUp(root, flag);
    }
    return null;
  }

  Node traverseDown(XMLNode root, boolean flag)
  {
    XMLNode last = (XMLNode) getLastChild();
    if (last == null)
      return this;
    return last.traverseDown(root, flag);
  }

  /**
   * Tells if the given node is an ancestor of this node, going through
   * owner elements for attributes and the doctype for entities and notations.
   */
  boolean isAncestor(XMLNode other)
  {
    short nodeType = getNodeType();
    XMLNode ancestor;
    if (nodeType == ATTRIBUTE_NODE)
      ancestor = (XMLNode)((XMLAttr) this).getOwnerElement();
    else if (nodeType != ENTITY_NODE && nodeType != NOTATION_NODE)
      ancestor = (XMLNode) getParentNode();
    else
      ancestor = (XMLNode) getDocument().getDoctype();
    if (ancestor == null)
      return false;
    while (ancestor != null)
    {
      if (ancestor == other)
        return true;
      short ancestorType = ancestor.getNodeType();
      if (ancestorType == ATTRIBUTE_NODE)
        ancestor = (XMLNode)((XMLAttr) ancestor).getOwnerElement();
      else if (ancestorType != ENTITY_NODE && ancestorType != NOTATION_NODE)
        ancestor = (XMLNode) ancestor.getParentNode();
      else
        ancestor = (XMLNode) getDocument().getDoctype();
    }
    return false;
  }

  /**
   * Returns the nearest node that contains both this node and the given
   * one, or null if they are disconnected.
   */
  XMLNode getCommonContainer(XMLNode other)
  {
    XMLNode container = null;
    Node thisAncestor = this;
    Node otherAncestor = other;
    while (thisAncestor != null && container == null)
    {
      while (otherAncestor != null)
      {
        if (thisAncestor == otherAncestor)
        {
          container = (XMLNode) thisAncestor;
          break;
        }
        if (otherAncestor.getNodeType() == ATTRIBUTE_NODE)
          otherAncestor = ((XMLAttr) otherAncestor).getOwnerElement();
        else if (otherAncestor.getNodeType() != ENTITY_NODE && otherAncestor.getNodeType() != NOTATION_NODE)
          otherAncestor = otherAncestor.getParentNode();
        else
          otherAncestor = otherAncestor.getOwnerDocument().getDoctype();
      }
      otherAncestor = other;
      if (thisAncestor.getNodeType() == ATTRIBUTE_NODE)
        thisAncestor = ((XMLAttr) thisAncestor).getOwnerElement();
      else if (thisAncestor.getNodeType() != ENTITY_NODE && thisAncestor.getNodeType() != NOTATION_NODE)
        thisAncestor = thisAncestor.getParentNode();
      else
        thisAncestor = thisAncestor.getOwnerDocument().getDoctype();
    }
    return container;
  }

  void fireDOMMutationEvent(String type, XMLNode target, XMLNode relatedNode, String prevValue,
                            String newValue, String attrName, boolean canBubble, boolean cancelable,
                            short attrChange)
  {
    MutationEvent evt = getDocument().createMutationEvent("");
    evt.initMutationEvent(type, canBubble, cancelable, relatedNode, prevValue, newValue, attrName, attrChange);
    ((XMLDOMEvent) evt).setTarget(target);
    target.dispatchEvent(evt);
  }

  void fireDocumentMutationEvent(String type)
  {
    fireDOMMutationEvent(type, this, null, null, null, null, false, false, (short) 0);
    if (getNodeType() == ELEMENT_NODE)
    {
      XMLNode attr = (XMLNode)((XMLElement) this).getFirstAttribute();
      for (; attr != null; attr = (XMLNode) attr.getNextSibling())
        attr.fireDocumentMutationEvent(type);
    }
    XMLNode c = (XMLNode) getFirstChild();
    for (; c != null; c = (XMLNode) c.getNextSibling())
      c.fireDocumentMutationEvent(type);
  }

  boolean equalStrWithNull(String str1, String str2)
  {
    if (str1 == null && str2 == null)
      return true;
    if (str1 != null && str2 != null)
      return str1.equals(str2);
    return false;
  }

  public String getUniqueId()
  {
    // XTI_DATA is tested as a flag bit here.
    if (isNodeFlag(XTI_DATA))
      return "XTI" + xtiGetOffset();
    if (isNodeFlag(LAZY_NODE))
    {
      Object offset = xdkGetOffset();
      if (offset instanceof InfosetReader.Offset)
        return offset.toString();
      return "X" + offset.hashCode();
    }
    return "ID" + getDocOrderId();
  }

  /**
   * Compares the document order of this node with the given node.
   * @return a negative number if this node comes first, 0 if they are the
   * same, a positive number otherwise
   */
  public int compareDocOrder(XMLNode other)
  {
    if (this == other)
      return 0;
    XMLDocument doc = getDocument();
    if (doc.isNodeFlag(LAZY_NODE))
    {
      // An unchanged XTI document orders nodes by their integer addresses.
      if (doc.isNodeFlag(XTI_DATA) && !doc.isNodeFlag(UPDATED_CONTENT))
        return ((Integer) data[NODE_ADDRESS]).compareTo((Integer) other.data[NODE_ADDRESS]);

      if (xdkGetOffset() instanceof Node && other.xdkGetOffset() instanceof Node)
      {
        int order = oracle.xml.shade.util.XMLUtil.compareDocOrder((Node) xdkGetOffset(),
                                                                  (Node) other.xdkGetOffset());
        if (order == 0)
          order = compareAttrOrder(other);
        return order;
      }

      if (doc.isNodeFlag(UPDATED_CONTENT))
      {
        int thisDepth = -1;
        int otherDepth = -1;
        XMLNode thisNode = this;
        XMLNode otherNode = other;
        if (this instanceof XMLAttr)
        {
          // An attribute comes after its owner element. Attributes of the same owner are ordered
          // by their next-node chain, and otherwise by comparing their owners.
          XMLNode owner = xdkGetParentNode();
          if (owner == other)
            return 1;
          if (other instanceof XMLAttr)
          {
            otherNode = other.xdkGetParentNode();
            if (owner == otherNode)
            {
              XMLNode next = this;
              while (next != null)
              {
                next = next.xdkGetNextNode();
                if (next == other)
                  return -1;
              }
              return 1;
            }
          }
          return owner.compareDocOrder(otherNode);
        }
        if (other instanceof XMLAttr)
        {
          XMLNode owner = other.xdkGetParentNode();
          if (owner == this)
            return -1;
          return thisNode.compareDocOrder(owner);
        }

        XMLNode thisRoot = thisNode;
        XMLNode otherRoot = otherNode;
        while (thisNode != null)
        {
          thisRoot = thisNode;
          thisNode = thisNode.xdkGetParentNode();
          thisDepth++;
        }
        while (otherNode != null)
        {
          otherRoot = otherNode;
          otherNode = otherNode.xdkGetParentNode();
          otherDepth++;
        }
        // Nodes with different roots get an arbitrary order from their toString texts.
        if (thisRoot != otherRoot)
          return thisRoot.toString().compareTo(otherRoot.toString());

        // Bring both nodes to the same depth
        XMLNode thisAncestor = this;
        for (; thisDepth > otherDepth; thisDepth--)
          thisAncestor = thisAncestor.xdkGetParentNode();
        XMLNode otherAncestor = other;
        for (; thisDepth < otherDepth; otherDepth--)
          otherAncestor = otherAncestor.xdkGetParentNode();

        // When one node is an ancestor of the other, the ancestor comes first.
        if (thisAncestor == otherAncestor)
        {
          if (thisAncestor == this)
            return -1;
          return 1;
        }

        for (; thisDepth > 0; thisDepth--)
        {
          XMLNode thisParent = thisAncestor.xdkGetParentNode();
          XMLNode otherParent = otherAncestor.xdkGetParentNode();
          if (thisParent == otherParent)
          {
            if (thisParent.isNodeFlag(LAZY_NODE) && !thisParent.isNodeFlag(UPDATED_CONTENT))
            {
              ((InfosetReader.Offset) thisAncestor.xdkGetOffset())
                  .compareTo((InfosetReader.Offset) otherAncestor.xdkGetOffset());
            }
            // Siblings under a common parent are ordered by walking back from the other node;
            // reaching this node means this one comes first.
            while (otherAncestor != null)
            {
              otherAncestor = otherAncestor.xdkGetPrevNode();
              if (thisAncestor == otherAncestor)
                return -1;
            }
            return 1;
          }
          thisAncestor = thisParent;
          otherAncestor = otherParent;
        }
      }

      if (xdkGetOffset() != null && other.xdkGetOffset() != null
          && xdkGetOffset() instanceof InfosetReader.Offset
          && other.xdkGetOffset() instanceof InfosetReader.Offset)
      {
        int order = ((InfosetReader.Offset) xdkGetOffset())
            .compareTo((InfosetReader.Offset) other.xdkGetOffset());
        if (order == 0)
          order = compareAttrOrder(other);
        return order;
      }
    }
    // Without lazy offsets the order comes from the document order ids, which makeDocumentOrder
    // must have set.
    return getDocOrderId() - other.getDocOrderId();
  }

  private int compareAttrOrder(XMLNode other)
  {
    if (this instanceof XMLAttr)
    {
      if (other instanceof XMLAttr)
      {
        if (xdkGetParentNode() == other.xdkGetParentNode())
        {
          XMLNode next = this;
          while (next != null)
          {
            next = next.xdkGetNextNode();
            if (next == other)
              return -1;
          }
          return 1;
        }
        return xdkGetParentNode().compareDocOrder(other.xdkGetParentNode());
      }
      return 1;
    }
    if (other instanceof XMLAttr)
      return -1;
    return 0;
  }

  public Object getFirstChildAsOffset()
  {
    return xdkGetFirstChild();
  }

  public Object getNextSiblingAsOffset()
  {
    return xdkGetNextNode();
  }

  Object xdkGetOffset()
  {
    return null;
  }

  int xtiGetOffset()
  {
    return 0;
  }

  InfosetReader2 xdkGetReader()
  {
    return null;
  }

  void xdkSetOffset(Object offset, InfosetReader reader)
  {
  }

  void xdkRemoveNode()
  {
    XMLNode parent = xdkGetParentNode();
    if (parent != null)
    {
      XMLNode nextNode = xdkGetNextNode();
      XMLNode prevNode = xdkGetPrevNode();
      if (nextNode != null)
        nextNode.xdkSetPrevNode(prevNode);
      else
        parent.xdkSetLastChild(prevNode);
      // The previous node's next link is only changed when it is set; otherwise the parent's first
      // child is updated.
      if (prevNode != null && prevNode.xdkGetNextNode() != null)
        prevNode.xdkSetNextNode(nextNode);
      else
        parent.xdkSetFirstChild(nextNode);
      // A cached child NodeList for the parent is reset after any relinking.
      if (parent.isNodeFlag(NODELIST_CACHE))
        parent.getDocument().nl_reset(parent);
    }
  }

  void xtiRemoveNode()
  {
    getContentMgr().removeNode(data[NODE_ADDRESS]);
  }

  boolean isWellForm(boolean flag1, boolean flag2)
  {
    return true;
  }

  long xdbGetCtx()
  {
    return getDocument().xmlctx;
  }

  XMLNode xdbGetNodeFromId(long id)
  {
    if (id == 0L)
      return null;
    getDocument();
    return xdbGetNodeFromId(id, xdbGetChildType(xdbGetCtx(), id));
  }

  XMLNode xdbGetNodeFromId(long nodeId, short nodeType)
  {
    if (nodeId == 0L)
      return null;
    XMLDocument doc = getDocument();
    if (doc.nodeId == nodeId)
      return doc;
    XMLNode node = doc.createNodeFromType(nodeType);
    if (node != null)
      node.nodeId = nodeId;
    return node;
  }

  /**
   * Non-lazy nodes get a private array only when the document has flag 33554432; otherwise they
   * use doc.currentData and get an id from the document under its lock, so ids stay unique across
   * threads.
   */
  void xdkInit(XMLDocument doc)
  {
    if (doc.isNodeFlag(TYPED_NODE))
      setNodeFlag(TYPED_NODE);
    if (!doc.isNodeFlag(1048576) && !doc.isNodeFlag(LAZY_NODE))
    {
      if (doc.isNodeFlag(33554432))
      {
        data = new Object[xdkGetNodeArraySize() + 1];
        data[0] = doc;
        synchronized (doc)
        {
          nodeId = doc.xdkIncCurrentId(0);
        }
      }
      else
      {
        synchronized (doc)
        {
          nodeId = doc.xdkIncCurrentId(xdkGetNodeArraySize());
          data = doc.currentData;
        }
      }
    }
    else
    {
      // Lazy and anonymous status is copied from the document, and the node gets its own array
      // with slot 0 holding the document.
      setNodeFlag(LAZY_NODE, doc.isNodeFlag(LAZY_NODE));
      setNodeFlag(ANON_NODE, doc.isNodeFlag(1048576));
      nodeId = 1L;
      data = new Object[xdkGetNodeArraySize() + 1];
      data[0] = doc;
      // LAZY_NODE is cleared right after being set from the document, so the node ends up without
      // it.
      resetNodeFlag(LAZY_NODE);
    }
  }

  void xtiInit(XMLDocument doc)
  {
    nodeId = 1L;
    // Three slots: 0 is the document and NODE_ADDRESS (2) is the content manager address.
    data = new Object[3];
    data[0] = doc;
    setNodeFlag(XTI_DATA);
  }

  public boolean updateData(XMLDocument doc)
  {
    if (doc.isNodeFlag(LAZY_NODE))
    {
      setNodeFlag(LAZY_NODE);
      if (doc.isNodeFlag(TYPED_NODE))
        setNodeFlag(TYPED_NODE);
      if (doc.isNodeFlag(1048576))
        setNodeFlag(ANON_NODE);
      // The array must hold the subclass slots plus the document slot. On a resize the QxName is
      // read first and written back into the new array, or it would be lost.
      int size = xdkGetNodeArraySize() + 1;
      boolean resized = data.length != size;
      if (resized)
      {
        QxName name = xdkGetQxName();
        data = new Object[size];
        xdkSetQxName(name);
      }
      resetNodeFlag(LAZY_NODE);
      nodeId = 1L;
      data[0] = doc;
      return resized;
    }
    return false;
  }

  void xdkDocInit()
  {
    nodeId = 1L;
    data = new Object[xdkGetNodeArraySize() + 1];
    // Nodes built without a document point at the shared defaultDoc until setDocument is called.
    data[0] = defaultDoc;
  }

  /**
   * Marks this node kept and every ancestor UPDATED_CONTENT, stopping at the first one already
   * marked since all nodes above it are marked too. It is registered in updateNodes only once,
   * because of the KEPT_NODE check.
   */
  protected void xdkKeepNode()
  {
    if (isNodeFlag(KEPT_NODE))
      return;
    setNodeFlag(KEPT_NODE);
    XMLNode n = xdkGetParentNode();
    while (n != null && !n.isNodeFlag(UPDATED_CONTENT))
    {
      n.setNodeFlag(UPDATED_CONTENT);
      n = n.xdkGetParentNode();
    }
    XMLDocument doc = ((XMLDocument) data[0]);
      doc.updateNodes.add(this);
  }

  /**
   * Sets UPDATED_CONTENT before keeping the node, so the node itself counts as changed and not
   * just its ancestors.
   */
  protected void xdkModNode()
  {
    setNodeFlag(UPDATED_CONTENT);
    xdkKeepNode();
  }

  /**
   * Defined and used in derived classes
   */
  XMLNode xdkGetParentNode()
  { throw new RuntimeException(this + " xdkGetParentNode"); }

  /**
   * Defined and used in derived classes
   */
  void xdkSetParentNode(XMLNode node) 
  { throw new RuntimeException(this + " xdkSetParentNode"); }

  /**
   * Defined and used in derived classes
   */
QxName xdkGetQxName()
  { throw new RuntimeException(this + " xdkGetQxName"); }

  QxName xdkGetTypeQxName() { return null; }

  /**
   * Defined and used in derived classes
   */
  void xdkSetQxName(QxName qx)
  { throw new RuntimeException(this + " xdkSetQxName"); }

  /**
   * Defined and used in derived classes
   */
  String xdkGetNodeValue()
  { throw new RuntimeException(this + " xdkGetNodeValue"); }

  /**
   * Defined and used in derived classes
   */
  void xdkSetNodeValue(String str)
  { throw new RuntimeException(this + " xdkSetNodeValue"); }

  /**
   * Defined and used in derived classes
   */
  XMLNode xdkGetNextNode()
  { throw new RuntimeException(this + " xdkGetNextNode"); }

  /**
   * Defined and used in derived classes
   */
  void xdkSetNextNode(Object node)
  { throw new RuntimeException(this + " xdkSetNextNode"); }

  /**
   * Defined and used in derived classes
   */
  XMLNode xdkGetPrevNode()
  { throw new RuntimeException(this + " xdkGetPrevNode"); }

  /**
   * Defined and used in derived classes
   */
  void xdkSetPrevNode(XMLNode node)
  { throw new RuntimeException(this + " xdkSetPrevNode"); }

  /**
   * Defined and used in derived classes
   */
  XMLNode xdkGetLastChild()
  { throw new RuntimeException(this + " xdkGetLastChild"); }

  /**
   * Defined and used in derived classes
   */
  void xdkSetLastChild(Object node)
  { throw new RuntimeException(this + " xdkSetLastChild"); }

  Object xtiGetFirstChild()
  {
    ContentManager contentMgr = getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    Object firstChild = contentMgr.getFirstChild ();
    return firstChild;
  }

  void xtiSetFirstChild(Object node, boolean project)
  {
    XTIContentManager contentMgr = (XTIContentManager) getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    contentMgr.setFirstChild(node, project);
  }

  Object xtiGetNextNode()
  {
    ContentManager contentMgr = getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    Object nextChild = contentMgr.getNextSibling ();
    return nextChild;
  }

  void xtiSetNextNode(Object node, boolean project)
  {
    XTIContentManager contentMgr = (XTIContentManager) getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    contentMgr.setNextSibling(node, project);
  }

  Object xtiGetPrevNode()
  {
    ContentManager contentMgr = getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    Object prevChild = contentMgr.getPreviousSibling ();
    return prevChild;
  }

  void xtiSetPrevNode(Object node, boolean project)
  {
    XTIContentManager contentMgr = (XTIContentManager) getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    contentMgr.setPreviousSibling(node, project);
  }

  Object xtiGetParentNode()
  {
    ContentManager contentMgr = getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    Object parent = contentMgr.getParent ();
    return parent;
  }

  void xtiSetParentNode(Object node)
  {
    ContentManager contentMgr = getContentMgr();
    contentMgr.seek(data[NODE_ADDRESS]);
    contentMgr.setParent(node);
  }

  /**
   * Defined and used in derived classes
   */
  XMLNode xdkGetFirstChild()
  { throw new RuntimeException(this + " xdkGetFirstChild"); }

  /**
   * Defined and used in derived classes
   */
  void xdkSetFirstChild(Object node)
  { throw new RuntimeException(this + " xdkSetFirstChild"); }



  /**
   * Sets the owner document for the entire subtree of this node
   * @param xd owner document
   */
  final void setDescDocument(XMLDocument xd)
  {
    setDocument(xd);
    if (getNodeType() == ELEMENT_NODE)
    {
      XMLAttr attr = (XMLAttr)((XMLElement) this).getFirstAttribute();
      while (attr != null)
      {
        attr.setDocument(xd);
        attr = attr.getNextAttribute();
      }
    }

    XMLNode c = (XMLNode)getFirstChild();

    for (; c != null; c = (XMLNode) c.getNextSibling())
      c.setDescDocument(xd);
  }

  /**
   * Sets the owner document of this node
   * @param xd owner document
   */
  final void setDocument( XMLDocument xd )
  { data[0] = xd; }


  /**
   * @return size of the node data array, not counting the document slot
   */
  int xdkGetNodeArraySize()
  { return 0; }

  /** Search for a prefix which points to a given namespace
   * @param uri The namespace to search for
   * @return A prefix pointing to the given namespace or null if none is found.
   */
  protected String lookupNamespacePrefix(String uri)
  {
    switch (flags & DATA_TYPE) {
        case XDK_DATA:
        case XTI_DATA:
          String ns = getNamespaceURI();

      String pfx = getPrefix();
          if (ns != null && pfx != null && ns.equals(uri) && lookupNamespaceURI(pfx) == uri)
          {
            return pfx;
          }

          // Search through the namespace declarations on this node
          if( this.hasAttributes() )
          {
            XMLAttr attr = (XMLAttr)((XMLElement)this).getFirstAttribute();
            while (attr != null)
            {
          if (attr.isNodeFlag(262144))
          {
              if (("xmlns".equals(attr.getPrefix())) && (attr.getNodeValue().equals(uri)) &&
                  (lookupNamespaceURI(attr.getLocalName()).equals(uri)))
              { // Found declaration
                  pfx = attr.getLocalName();
            return pfx;
          }
            }
              attr = attr.getNextAttribute();
            }
          }

          // Recurse to parent:
          XMLNode parent = (XMLNode) getParentNode();
          if (parent != null)
          {
            return parent.lookupNamespacePrefix(uri);
          }
          return null; // Not found
        case XDB_DATA:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                               21997, getXMLError());
        default:
      return null;
    }
  }

  // Calls the user data handlers registered on this node
  void callUserDataHandlers(short operation, Node srcNode)
  {
    String key = null;
    UserDataHandler handler;
    // Operation 5 has no source node, so handlers get null.
    if (operation == 5)
    {
      srcNode = null;
    }
    XMLDocument doc = getDocument();
    if( (doc == null) || (doc.nodeProperties == null) )
    {
      return;
    }

    Hashtable properties = (Hashtable) doc.nodeProperties.get(this);
    if (properties == null) return;
    Enumeration keys = properties.keys();
    // The keys and elements enumerations of one Hashtable are walked together, so the key and
    // value pairs stay matched.
    Enumeration values = properties.elements();
    Object tmp;
    while(keys.hasMoreElements())
    {
      key = (String)keys.nextElement();
      tmp = values.nextElement();
      handler = ((XMLDOMUserData)tmp).getHandler();
      if (handler == null) continue;
      handler.handle(operation,
                     key,
                     ((XMLDOMUserData)tmp).getData(),
                     this,
                     srcNode);
    }
    return;
  }

  void normalizeDocument() { }

  /*****************************************************************
   * Utility Functions                                             *
   *****************************************************************/

  private void throwDomException(int xmlDomErrorCode, String arg1, String arg2, String arg3) 
    throws XMLDOMException
  {
    throw new XMLDOMException(xmldom2Dom(xmlDomErrorCode),
                              xmlDomErrorCode, 
                              getDocument().getXMLError(),
                              arg1, arg2);
  }


  private void throwDomException(int xmlDomErrorCode, String arg1, String arg2) 
    throws XMLDOMException
  {
    throw new XMLDOMException(xmldom2Dom(xmlDomErrorCode),
                              xmlDomErrorCode, 
                              getDocument().getXMLError(),
                              arg1, arg2);
  }


  private void throwDomException(int xmlDomErrorCode, String arg1) 
    throws XMLDOMException
  {
    throw new XMLDOMException(xmldom2Dom(xmlDomErrorCode),
                              xmlDomErrorCode, 
                              getDocument().getXMLError(),
                              arg1);
  }


  private void throwDomException(int xmlDomErrorCode) 
    throws XMLDOMException
  {
    throw new XMLDOMException(xmldom2Dom(xmlDomErrorCode),
                              xmlDomErrorCode, 
                              getDocument().getXMLError());
  }


  // Maps a parser error code to a DOMException code
  private short xmldom2Dom(int xmlDomErrorCode)
  {
    short nsErrorCode = DOMException.NOT_SUPPORTED_ERR;

    switch(xmlDomErrorCode)
    {
      case 21000:
      case 21001:
        nsErrorCode = DOMException.INDEX_SIZE_ERR;
        break;

      case 21002:
      case 21003:
      case 21004:
      case 21005:
        nsErrorCode = DOMException.HIERARCHY_REQUEST_ERR;
        break;

      case 21006:
        nsErrorCode = DOMException.WRONG_DOCUMENT_ERR;
        break;

      case 21007:
        nsErrorCode = DOMException.INVALID_CHARACTER_ERR;
        break;

      case 21008:
        nsErrorCode = DOMException.NO_MODIFICATION_ALLOWED_ERR;
        break;

      case 21009:
      case 21010:
        nsErrorCode = DOMException.NO_MODIFICATION_ALLOWED_ERR;
        break;

      case 21011:
      case 21012:
        nsErrorCode = DOMException.NOT_FOUND_ERR;
        break;

      case 21014:
      case 21015:
        nsErrorCode = DOMException.INUSE_ATTRIBUTE_ERR;
        break;

      case 21016:
        nsErrorCode = DOMException.NAMESPACE_ERR;
        break;

      case 21017:
        nsErrorCode = DOMException.SYNTAX_ERR;
        break;

      case 21019:
        nsErrorCode = DOMException.INVALID_STATE_ERR;
        break;

      case 21021:
        nsErrorCode = DOMException.NOT_SUPPORTED_ERR;
        break;

      case 21023:
        nsErrorCode = DOMException.NAMESPACE_ERR;
        break;

      case 21024:
        nsErrorCode = DOMException.NOT_SUPPORTED_ERR;
        break;

      case 21025:
        nsErrorCode = DOMException.NOT_SUPPORTED_ERR;
        break;

      case 21026:
        nsErrorCode = DOMException.NO_MODIFICATION_ALLOWED_ERR;
        break;

      default:
        nsErrorCode = DOMException.NOT_SUPPORTED_ERR;
    }

    return nsErrorCode;
  }
  

  /*****************************************************************
   * Native Function for XDB                                       *
   *****************************************************************/

    public long xdbGetNodeId() { return nodeId; }

  native long xdbGetParentNode(long withorWithoutContext, long nodeId);
  native String xdbGetNodeName(long withorWithoutContext, long nodeId);
  native String xdbGetNamespaceURI(long withorWithoutContext, long nodeId);
  native String xdbGetLocalName(long withorWithoutContext, long nodeId) ;
  native String xdbGetNodeValue(long withorWithoutContext, long nodeId);
  native void xdbSetNodeValue(long withorWithoutContext, long nodeId, String nodeValue);
  native String xdbGetPrefix(long withorWithoutContext, long nodeId);
  native void xdbSetPrefix(long withorWithoutContext, long nodeId, String prefix);

  /* Native CloseNode function */
  native void xdbCloseNode(long ctx, long theNode);

  native long xdbCloneNode(long ctx, long nodeId, boolean deep);

  native short xdbGetChildType(long withorWithoutContext, long nodeId);

  native long xdbGetPreviousSibling(long withorWithoutContext, long nodeId);
  native long xdbGetNextSibling(long withorWithoutContext, long nodeId) ;
  native long xdbGetChildNodes(long withorWithoutContext, long nodeId);
  native long xdbGetFirstChild(long withorWithoutContext, long nodeId);
  native long xdbGetLastChild(long withorWithoutContext, long nodeId);

  native boolean xdbHasChildNodes(long withorWithoutContext, long nodeId);

  native long xdbAppendChild(long ctx, long nodeId, long newChildId);
  native long xdbReplaceChild(long ctx, long nodeId, long newChildId, long oldChildId);
  native long xdbRemoveChild(long ctx, long nodeId, long oldChildId);
  native long xdbInsertBefore(long ctx, long nodeId, long newChildId, long oldChildId);

    native int xdbGetDocOrder(long ctx, long nodeId );

  static HashMap eventnames_capturing =
    new HashMap();
  static HashMap eventnames_noncapturing =
    new HashMap();

  final static int CLONE_NODE = 0x01;
  final static int IMPORT_NODE = 0x02;

  /** parameter used when copying a node */
  final static int DEEP_COPY = 0x00000004;
  /** parameter used when copying a node */
  final static int SHALLOW_COPY = 0x00000008;

  /** parameter used when copying a node */
  final static int PRESERVE_TYPE = 0x00000010;

  /**
   * Indexed by node type; entry n is the bit 1 << (n - 1), so TEXT_NODE (3) maps to 0x4.
   */
  static final int nodeFilterMask[] =
  {
   0x00000000,
   0x00000001,              //ELEMENT_NODE
   0x00000002,              //ATTRIBUTE_NODE
   0x00000004,              //TEXT_NODE
   0x00000008,              //CDATA_SECTION_NODE
   0x00000010,              //ENTITY_REFERENCE_NODE
   0x00000020,              //ENTITY_NODE
   0x00000040,              //PROCESSING_INSTRUCTION_NODE
   0x00000080,              //COMMENT_NODE
   0x00000100,              //DOCUMENT_NODE
   0x00000200,              //DOCUMENT_TYPE_NODE
   0x00000400,              //DOCUMENT_FRAGMENT_NODE
   0x00000800,              //NOTATION_NODE
   0,0,0
  };

    static
    {
      eventnames_capturing.put( DOMSubtreeModified,
    "oracle.xml."+DOMSubtreeModified+".capturing");
      eventnames_capturing.put( DOMNodeInserted,
    "oracle.xml."+DOMNodeInserted+".capturing");
      eventnames_capturing.put( DOMNodeRemoved,
    "oracle.xml."+DOMNodeRemoved+".capturing");
      eventnames_capturing.put( DOMNodeRemovedFromDocument,
    "oracle.xml."+DOMNodeRemovedFromDocument+".capturing");
      eventnames_capturing.put( DOMNodeInsertedIntoDocument,
    "oracle.xml."+DOMNodeInsertedIntoDocument+".capturing");
      eventnames_capturing.put( DOMAttrModified,
    "oracle.xml."+DOMAttrModified+".capturing");
      eventnames_capturing.put( DOMCharacterDataModified,
    "oracle.xml."+DOMCharacterDataModified+".capturing");

      eventnames_noncapturing.put( RANGE_SETTEXT_EVENT,
    "oracle.xml."+RANGE_SETTEXT_EVENT+".noncapturing");
      eventnames_noncapturing.put( RANGE_INSERTTEXT_EVENT,
    "oracle.xml."+RANGE_INSERTTEXT_EVENT+".noncapturing");
      eventnames_noncapturing.put( RANGE_DELETETEXT_EVENT,
    "oracle.xml."+RANGE_DELETETEXT_EVENT+".noncapturing");
      eventnames_noncapturing.put( RANGE_INSERT_EVENT,
    "oracle.xml."+RANGE_INSERT_EVENT+".noncapturing");
      eventnames_noncapturing.put( RANGE_DELETE_EVENT,
    "oracle.xml."+RANGE_DELETE_EVENT+".noncapturing");
      eventnames_noncapturing.put( RANGE_REPLACE_EVENT,
    "oracle.xml."+RANGE_REPLACE_EVENT+".noncapturing");
      eventnames_noncapturing.put( TRAVERSAL_DELETE_EVENT,
    "oracle.xml."+TRAVERSAL_DELETE_EVENT+".noncapturing");
      eventnames_noncapturing.put( TRAVERSAL_REPLACE_EVENT,
    "oracle.xml."+TRAVERSAL_REPLACE_EVENT+".noncapturing");
      eventnames_noncapturing.put( DOMSubtreeModified,
    "oracle.xml."+DOMSubtreeModified+".noncapturing");
      eventnames_noncapturing.put( DOMNodeInserted,
    "oracle.xml."+DOMNodeInserted+".noncapturing");
      eventnames_noncapturing.put( DOMNodeRemoved,
    "oracle.xml."+DOMNodeRemoved+".noncapturing");
      eventnames_noncapturing.put( DOMNodeRemovedFromDocument,
    "oracle.xml."+DOMNodeRemovedFromDocument+".noncapturing");
      eventnames_noncapturing.put( DOMNodeInsertedIntoDocument,
    "oracle.xml."+DOMNodeInsertedIntoDocument+".noncapturing");
      eventnames_noncapturing.put( DOMAttrModified,
    "oracle.xml."+DOMAttrModified+".noncapturing");
      eventnames_noncapturing.put( DOMCharacterDataModified,
    "oracle.xml."+DOMCharacterDataModified+".noncapturing");
    }

  /**
   * The shared document used by nodes made without an owner; flag 1048576 makes nodes created from
   * it anonymous.
   */
  static final XMLDocument defaultDoc = new XMLDocument();
  static
  {
    defaultDoc.setNodeFlag(1048576);
  }

  /**
   * Not implemented
   **/
  public String getNamespace()
  {
    return null;
  }

  /**
   * see getPrefix
   **/
  public String getNodePrefix()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return xdkGetQxName().getPrefix();
      case XTI_DATA:
      {
         ContentManager contentMgr = getContentMgr();
         contentMgr.seek(data[NODE_ADDRESS]);
         return contentMgr.getPrefix();
      }
      case XDB_DATA:
     {
       String prefix = xdbGetPrefix(xdbGetCtx(), nodeId);

         if (prefix != null)
           return prefix;
     }
   }

   return "";
  }

  /**
   * see getLocalName
   **/
  public String getNodeLocalName()
  {
    return "";
  }

public boolean supports(String feature, String version){
return isSupported(feature, version);
}
  /**
   * @return a description of the document access mode, or an empty string
   * for full access
   */
  String getAccessString()
  {
    int flagMode = getDocument().getAccessMode();

    if (flagMode == READ)
      return "READ ONLY";
    if (flagMode == FORWARD)
      return "FORWARD READ";
    if (flagMode == STREAM)
      return "STREAM READ";
    return "";
  }

  //Insert before node function for entity ref.
  XMLNode entityNormalizeInsertBefore(Node newNodeSrc, Node refNodeSrc) 
     throws DOMException 
  {
    XMLNode curChild;
    XMLDocument doc;

    doc = (XMLDocument)getDocument();
    XMLNode refNode = (XMLNode)refNodeSrc;
    XMLNode newNode = (XMLNode)newNodeSrc;

    if( refNode == null ){
      return (XMLNode)(this.appendChild(newNode));
    }
    else
    {
      //document fragment
      if( newNode instanceof XMLDocumentFragment )
      {
        // Children of a fragment move one at a time, so the fragment ends up empty.
        for(;;){

          curChild = (XMLNode)newNode.getFirstChild();

          if( curChild == null )
            break;

          this.entityNormalizeInsertBefore(curChild, refNode);
        }

        return newNode;
      }//append doc frag ends

      //find previous node
      newNode.xdkRemoveNode();
      XMLNode prevNode = (XMLNode)refNode.xdkGetPrevNode();

      newNode.xdkSetPrevNode(prevNode);
      newNode.xdkSetNextNode(refNode);
      refNode.xdkSetPrevNode(newNode);

      if( prevNode == null )
       xdkSetFirstChild( newNode );
      else
       prevNode.xdkSetNextNode(newNode);

      newNode.xdkSetParentNode(this);


      if( isNodeFlag( NODELIST_CACHE ) && ( doc != null ) )
       doc.nl_reset(this);

      if( isScalable() )
       newNode.xdkKeepNode();

      return newNode;
    }//append ends
  }

  XMLNode entityNormalizeRemoveChild( Node oldNodeSrc )
     throws DOMException
  {
    XMLDocument doc;

    doc = (XMLDocument)getDocument();
    XMLNode oldNode = (XMLNode)oldNodeSrc;

    XMLNode nextNode = oldNode.xdkGetNextNode();
    XMLNode prevNode = oldNode.xdkGetPrevNode();

    if( nextNode == null )
      xdkSetLastChild(prevNode);
    else
      nextNode.xdkSetPrevNode(prevNode);

    if( prevNode == null )
      xdkSetFirstChild(nextNode);
    else
      prevNode.xdkSetNextNode(nextNode);

    oldNode.xdkSetNextNode(null);
    oldNode.xdkSetPrevNode(null);
    oldNode.xdkSetParentNode(null);

    // In a scalable document a nearby sibling, or this node if there is none, is kept so the
    // removal is recorded.
    if( isScalable() )
    {
      if( nextNode != null)
        nextNode.xdkKeepNode();
      else if( prevNode != null)
        prevNode.xdkKeepNode();
      else
        xdkKeepNode();
    }

    if( isNodeFlag( NODELIST_CACHE ) && doc != null ) {
      doc.nl_reset(this);
    }

    return oldNode;
  }
}
