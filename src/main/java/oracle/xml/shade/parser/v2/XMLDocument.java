/*
 * Implements the DOM document node over three storage kinds, chosen by the low three flag bits.
 * Many public methods switch on flags&7 and take one of three paths: in-memory nodes, native XDB
 * nodes reached through the xdb* native calls and a native document id, or XTI nodes reached
 * through a ContentManager. An in-memory document may also be scalable: its nodes are then built
 * lazily from offsets in an InfosetReader2 stream and written back through an InfosetWriter. The
 * factory methods create nodes owned by this document, adoptNode and importNode move or copy nodes
 * in from other documents, and appendChild, insertBefore and replaceChild keep at most one
 * document element and one doctype. The document also holds state its nodes share: ID tables, a
 * qualified-name cache, per-node properties, node-list caches, debug line data, and the slot
 * arrays handed out by xdkIncCurrentId.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.internal.OracleConnection;
import oracle.xdb.XMLType;
import oracle.xml.shade.fdom.FDOMInfosetReader;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XMLSchemaNode;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.scalable.StreamingXPath;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xti.XTIContentManager;
import oracle.xml.shade.xti.XTIProcessor;
import oracle.xml.shade.xti.XTIStream;

import org.w3c.shade.dom.Attr;
import org.w3c.shade.dom.CDATASection;
import org.w3c.shade.dom.Comment;
import org.w3c.shade.dom.DOMConfiguration;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DOMImplementation;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.DocumentFragment;
import org.w3c.shade.dom.DocumentType;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Entity;
import org.w3c.shade.dom.EntityReference;
import org.w3c.shade.dom.NameList;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.w3c.shade.dom.Notation;
import org.w3c.shade.dom.ProcessingInstruction;
import org.w3c.shade.dom.Text;
import org.w3c.shade.dom.events.DocumentEvent;
import org.w3c.shade.dom.events.Event;
import org.w3c.shade.dom.events.EventTarget;
import org.w3c.shade.dom.events.MutationEvent;
import org.w3c.shade.dom.ranges.Range;
import org.w3c.shade.dom.traversal.DocumentTraversal;
import org.w3c.shade.dom.traversal.NodeFilter;
import org.w3c.shade.dom.traversal.NodeIterator;
import org.w3c.shade.dom.traversal.TreeWalker;
import org.w3c.shade.dom.validation.DocumentEditVAL;
import org.w3c.shade.dom.validation.ExceptionVAL;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;

// The low three bits of flags hold the node context:
// 1 = in-memory DOM, 2 = XDB (native), 4 = XTI content manager.
public class XMLDocument extends XMLElement
      implements Document, Externalizable, DocumentTraversal, DocumentEvent,
                 DocumentEditVAL, EventTarget

{
    /**
     * When true, createElementNS, createAttributeNS and renameNode build qualified names without
     * the namespace-aware name validation.
     */
    boolean skipNodeNameValidate = false;
    private static final long serialVersionUID = 9044613215570627162L;
  public static final XMLError defErr =  new XMLError();
  /**
   * Returned by getQName for every document; "#document" fills both the local-name and the
   * qualified-name slots, with an empty namespace and prefix.
   */
  static final QxName CLASS_QNAME = new QxName("", "#document", "", "#document");

   /**
    * Per-document error object passed to every XMLDOMException raised here; strict error checking
    * and the locale are stored on it, and setLocale creates it when it is null.
    */
   XMLError err;
   /**
    * Present only in debug mode; while it is null, the line and column lookups return 0 and only
    * the document's own system id is kept, in sysId.
    */
   XMLDebugInfo debugInfo;
   /**
    * Holds the document URI, set either by setDocumentURI or, in fast mode, by setDebugInfo for
    * the document's own order id.
    */
   String sysId;
   /**
    * Per-node property values keyed by node; adopt moves an adopted node's entry from the old
    * document's map into this one.
    */
   HashMap nodeProperties;
   /**
    * Maps each ID string to the element registered for it most recently; created by the first
    * addID call.
    */
   Hashtable ids;
   /**
    * For IDs registered more than once, holds the first element registered under each;
    * getFirstElementById prefers it.
    */
   Hashtable firstIds;
   /**
    * Replaced by a new locator on each reportSAXEvents call and handed to the ContentHandler.
    */
   DOMLocator locator;
   XSDValidator validator;
   /**
    * Assigned only through setSchema with a non-null value; continuous validity checking and
    * getDefinedElements depend on it.
    */
   XMLSchema schema;
   boolean validChecking;
   /**
    * Shared slot array from which xdkIncCurrentId hands out ranges; slot 0 of each such array
    * holds this document.
    */
   Object[] currentData;
   long currentId; // low 32 bits: next free index in the current data array
   /**
    * Native context handle, either passed to a constructor or created from the connection by
    * xdbCreateContextFromConn.
    */
   long xmlctx;
   /**
    * Connection type recorded by xdbCreateContextFromConn; freeNode uses it to choose how to
    * destroy the native context, so documents built from a raw context keep 0 and their context is
    * left alone.
    */
   int m_conntype;
   DOMConfiguration config;
   /**
    * Stream that a scalable document's nodes are read from; getReaderClone may replace it with a
    * clone of another node's reader.
    */
   InfosetReader2 reader;
   InfosetWriter writer;
   NodeReadHandler nodeHandler;
   Connection conn;
   /**
    * Backing store of an XTI document; setContentManager keeps the first manager it is given.
    */
   ContentManager contentMgr;
   /**
    * Node set of a scalable document, replaced by a new empty set on each setScalable call; adopt
    * moves a node's membership from the old document's set into this one.
    */
   HashSet updateNodes;
   boolean scalable;
   /**
    * Raw XML declaration values. The getters substitute "1.0", the default encoding and "no" when
    * a value is null, while writeNodeInfo and getXmlEncoding pass the raw values on.
    */
   String version;
   String encoding;
   String standalone;
   String inputEncoding;
   /**
    * Checked first by getDoctype on in-memory documents, before the children are scanned.
    */
   DocumentType dtd = null;

   /**
    * Sizes of the slot arrays handed out by xdkIncCurrentId: the first array has 1024 slots, the
    * second 2048, and every later one 4096.
    */
   static final int DATA_ARRAY_LARGE = 4096;
   static final int DATA_ARRAY_SMALL = 1024;

  /**
   * Each native XDB call takes the native context and, where a document is involved, the native
   * document id; the lookups return 0 for no result, and callers check for this before wrapping
   * the id.
   */
  native long xdbCreateDocument(long xmlctx, String uri, String name);

  native long xdbCreateElement(long xmlctx, long docId, String uri, String name);

  native long xdbCreateDocumentFragment(long xmlctx, long docId);

  native long xdbCreateTextNode(long xmlctx, long docId, String text);

  native long xdbCreateAttribute(long xmlctx, long docId, String uri, String name, String value);

  native long xdbCreateEntityRef(long xmlctx, long docId, String name);

  native long xdbCreatePI(long xmlctx, long docId, String target, String data);

  native long xdbCreateComment(long xmlctx, long docId, String comment);

  native long xdbCreateCDATANode(long xmlctx, long docId, String data);

  native long xdbGetElementsByTag(long xmlctx, long docId, String uri, String name);

  native long xdbGetElementById(long xmlctx, long docId, String id);

  native void xdbDestroyDocument(long xmlctx, long docId);

  native long xdbGetDocumentElement(long xmlctx, long docId);

  native long xdbGetDocType(long xmlctx, long docId);

  native int xdbSetDocOrder(long xmlctx, long docId, int level);

  /**
   * Static context creation and destruction, used by xdbCreateContextFromConn and by freeNode for
   * connection type 1.
   */
  static native long xdbCreateContext(long envHandle, long svcHandle, long errHandle);

  static native void xdbDestroyContext(long xmlctx);

    /**
     * Creates only the error object; the data slots and the storage-kind bits are not set by this
     * constructor.
     */
    public XMLDocument()
    {
        err = new XMLError();
        
    }

  /**
   * Creates a document backed by the database connection.
   * @param conn the database connection
   * @param gbnodeId the native document id, or 0 to create a new one
   */
  public XMLDocument(Connection conn, long gbnodeId)
  {
      // Database-backed document. For connection type 0 nothing is set up and the object stays
      // without data or an error object. An SQLException is printed and then rethrown.
      try
      {
          this.conn = conn;       
          if (XMLType.getConnType(conn)!=0)
          {
              // On Windows the native library is loaded explicitly for every connection type other
              // than 2.
              if (osName != null && osName.toUpperCase().startsWith("WINDOWS") &&
                  XMLType.getConnType(conn)!=2) 
                  System.loadLibrary("oraxml12");
              
              // Marks the document as native XDB and points data slot 0 back at the document,
              // matching adopt, which stores the owning document in data[0].
              setNodeFlag(2, 7);
              this.data = new Object[1];
              this.data[0] = this;
              this.err = new XMLError();
              
              this.xmlctx = xdbCreateContextFromConn(conn);             

              // A gbnodeId of 0 asks the native side for a new empty document; any other value
              // wraps an existing native document.
              if (gbnodeId == 0)
                  nodeId = xdbCreateDocument(xdbGetCtx(), null, null);
              else 
                  nodeId = gbnodeId;
          }
      }
      catch (SQLException sqe)
      {
           sqe.printStackTrace();
           throw rethrow(sqe);
      } 
  }

  /**
   * The two-argument constructor first sets up the context with id 0; then a new native document
   * is created and its id replaces that 0.
   */
  public XMLDocument(long gbxmlctx)
  {
      this(gbxmlctx, 0L);
      
      nodeId = xdbCreateDocument(xdbGetCtx(), null, null);
      
  }

  /**
   * Creates a native document wrapper.
   * @param gbxmlctx 64-bit reference to the native context
   * @param gbnodeId the native document id
   */
  public XMLDocument(long gbxmlctx, long gbnodeId )
  {
      // Same set-up as the connection constructor but without a connection, so m_conntype stays 0
      // and freeNode destroys only the document, not the context.
      setNodeFlag(2, 7);
      this.data = new Object[1];
      this.data[0] = this;
      this.err = new XMLError();
      this.xmlctx = gbxmlctx;
      this.nodeId = gbnodeId;

      
  }

  /**
   * Set by setDocumentURI, so that getDocumentURI returns sysId directly instead of going through
   * getSystemId.
   */
  boolean docuriset = false;    

  /**
   * Turning the cache off drops both the map and the reusable probe key. Turning it on creates
   * them only when they are absent, so an existing cache survives repeated calls. While qnameCache
   * is null, createQxName delegates to QxNameHash.
   */
  void useQNameLocalCache(boolean newValue)
  {
      if (newValue == false)
      {
          qnameCache = null;
          qKey = null;
      }
      else if (qnameCache == null)
      {
          qnameCache = new HashMap<QKey,QxName>();
          qKey= new QKey(null, null);
      }
  }
  
 /**
   * Sets whether node names are validated when elements and attributes
   * are created.
   * @param skipNodeNameValidate true to skip the name validation
   */
  protected void setSkipNodeNameValidate(boolean skipNodeNameValidate) {
      this.skipNodeNameValidate = skipNodeNameValidate;
  }

    
    /**
     * Start-tag and end-tag line numbers of the document, recorded by the parser through the
     * package-private setters below.
     */
    private int linenumberstart;
    private int linenumberend;

    /**
     * Returns an empty document of the same storage kind; an XTI document gets one on a new stream.
     */
    XMLDocument createDocument()
    {
      // Kind 2 uses the single-argument constructor, so the copy gets its own new native document
      // in the context returned by xdbGetCtx.
      XMLDocument doc;

      switch (flags & 7)
      {
        case 1:
          doc = new XMLDocument();
          break;
        
        case 2:
          doc = new XMLDocument(xdbGetCtx());
          break;
        // The XTI copy gets a content manager from a new XTIStream, so it never shares a stream
        // with this document.
        case 4:
          doc = new XMLDocument();
          doc.setContentManager(new XTIProcessor().createXTIStream().getContentManager());
          break;
        default :
          doc = null;
      }

      return doc;
    }

    /**
     * Only in-memory documents build a doctype node here; the native kind and all other kinds
     * return null.
     */
    DTD createDoctype(String rootName, String publicId, String systemId)
    {
      DTD doctype;

      switch (flags & 7)
      {
        case 1:
          doctype = (DTD)createNodeFromType(DOCUMENT_TYPE_NODE);
          doctype.setRootTag(rootName);
          doctype.xdkSetSystemId(systemId);
          doctype.xdkSetPublicId(publicId);
          break;
        
        case 2:
          doctype = null;
          break;
        default :
          doctype = null;
      }

      return doctype;
    }

  /**
   * Modes are compared with ==, so only the same String instance as one of the constants is
   * recognised; any other value clears both access bits. The three recognised modes only add bits,
   * so READ_ONLY followed by FORWARD_READ leaves both bits set, and getAccessMode then reports 3.
   */
  void setAccessMode(String accessMode)
  {
    if (accessMode==STREAM_READ)
      setNodeFlag(ACCESS);
    else if (accessMode==FORWARD_READ)
    {
      // 16777216 is bit 24, the upper of the two ACCESS bits; FORWARD_READ sets NO_PREV_LINKS as
      // well.
      setNodeFlag(16777216);
      setNodeFlag(NO_PREV_LINKS);
    }
    else if (accessMode==READ_ONLY)
      setNodeFlag(8388608);
    else
      resetNodeFlag(ACCESS);
  }

  /**
   * ACCESS covers bits 23 and 24, so the shift yields 0 to 3: STREAM_READ sets both bits (3),
   * FORWARD_READ sets bit 24 (2), READ_ONLY sets bit 23 (1), and any other mode gives 0.
   */
  public int getAccessMode()
  {
    return (flags&ACCESS) >> 23;  
  }
  
  /**
   * True for any nonzero access mode, including the stream and forward-read modes, not only
   * READ_ONLY.
   */
  boolean isReadOnly()
  {
    return (flags&ACCESS) > 0;
  }

  /**
   * True only for scalable documents with flag 64 set; save tests the same flag before attempting
   * its byte copy.
   */
  @Override
  public boolean isScalableDOMDirty() { 
      return scalable && isNodeFlag(64);
  }
  
  public InfosetReader2 getInfosetReader()
  {
    return reader;
  }

  /**
   * Moves the reader to its first event; any event other than 7 leaves the document without
   * content. A non-scalable document reads its declaration and children eagerly through
   * readNodeInfo. A scalable one copies the declaration values and records offsets only: its own
   * offset at event 7 and, unless the very next event is 8 (the closing event that writeNodeInfo
   * emits), its first child's offset, marked with flag 32768.
   */
  public void setInfosetReader(InfosetReader2 reader)
  {
    this.reader = reader;
    // DOC_ORDERED is set before the first event is checked, so it stays set even when the stream
    // is rejected.
    setNodeFlag(DOC_ORDERED);
    reader.next();
    if (reader.getEventType()!=7)
      return;
    if (!scalable)
    {
      readNodeInfo(reader, true);
    }
    else
    {
      version = reader.getVersion();
      encoding = reader.getEncoding();
      standalone = reader.getStandalone();
      setNodeFlag(2048);
      xdkSetOffset(reader.getOffsetObject(), reader);
      reader.next();
      if (reader.getEventType()==8)
        return;
      xdkSetFirstChild(reader.getOffsetObject());
      setNodeFlag(32768);                                 
    }
  }

  void setInfosetWriter(InfosetWriter writer)
  {
    this.writer = writer;
  }

  /**
   * The storage-kind bits become 4 before any check runs. If a manager is already present, the
   * field keeps it, and a second XTIContentManager on a different non-null stream raises error
   * 36004. If no error is raised, data[2] receives init() of the manager passed in.
   */
  @Override
  public void setContentManager(ContentManager contentMgr)
  {
    setNodeFlag(4, 7);
    
    setNodeFlag(2048);
    if (this.contentMgr==null)
      this.contentMgr = contentMgr;
    else if (contentMgr instanceof XTIContentManager)
    {
      XTIStream stream1 = ((XTIContentManager)this.contentMgr).getXTIStream();
      XTIStream stream2 = ((XTIContentManager)contentMgr).getXTIStream();
      if (stream1 != null && stream2 != null &&
          !stream1.equals(stream2))
      {
        err.error0(36004, 1);
        throw new RuntimeException(err.getMessage0(36004));
      }
    }
    
    data[2] = contentMgr.init();
    
  }

  public void setNodeReadHandler(NodeReadHandler handler)
  {
    nodeHandler = handler;
  }

  /**
   * Turns on scalable mode: sets flag 2048, applies the access mode, and installs a new empty
   * updateNodes set that replaces any earlier one.
   */
  public void setScalable(String mode)
  {
    setNodeFlag(2048);
    scalable = true;
    setAccessMode(mode);
    updateNodes = new HashSet();
  }

  /**
   * This method write the XMLDocument to an InfosetWriter
   * @param writer InfosetWriter to which the XMLDocument should be serialized
   * @throws IOException Exception to be thrown in case of an IO exception
   */
  public void save(InfosetWriter writer) throws IOException
  {
    save(writer, false);
  }

  /**
   * This method write the XMLDocument to an InfosetWriter
   * @param writer InfosetWriter to which the XMLDocument should be
   *        serialized
   * @param writeFrag boolean to indicate If we need to write a
   *        fragment or a document.
   * @throws IOException Exception to be thrown in case of an IO exception
   */
  public void save(InfosetWriter writer, boolean writeFrag) throws IOException
  {
    // The byte copy is tried only for a scalable document that has a reader and has flag 64 clear.
    // Otherwise, and also when either stream is missing, the two stream classes differ or
    // copyBytes reports failure, the document is serialised event by event through writeNodeInfo.
    if (!isScalable() || reader == null || isNodeFlag(64))
      writeNodeInfo(writer, true, writeFrag);
    else
    {
      BinaryStream bs1 = reader.getStream();
      BinaryStream bs2 = writer.getStream();
      if (bs2 == null || bs1 == null || bs2.getClass()!=bs1.getClass() ||
          !bs2.copyBytes(bs1))
        writeNodeInfo(writer, true, writeFrag);
    }
  }

  /**
   * Replaces this document's reader with a clone of srcReader unless the current reader equals it,
   * and returns whichever reader is kept; a failed clone is rethrown unchecked.
   */
  InfosetReader2 getReaderClone(InfosetReader2 srcReader)
  {
    try
    {
      if (reader == null  || !reader.equals(srcReader))
        reader = (InfosetReader2)srcReader.clone();
      return reader;
    }
    catch (Throwable exp)
    {
      throw rethrow(exp);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // At the call sites T is inferred as RuntimeException, so the unchecked cast lets the caught
    // exception itself escape unwrapped. The return type lets callers write throw rethrow(e), so
    // the compiler treats the branch as ending.
    throw (T) thrown;
  }

  /**
   * In-memory: returns the dtd field if set; otherwise scans the children and stops at the first
   * element, so a doctype placed after the document element is not reported. XDB: returns a new
   * DTD wrapper around the native doctype id on every call, or null when that id is 0.
   */
  public DocumentType getDoctype() 
  {
    switch(flags&7)
    {
      case 1 :
        if (dtd != null)
          return dtd;
        XMLNode xn = (XMLNode)getFirstChild();
        while(xn!=null)
        {
          if (xn instanceof DTD)
            break;
          else if (xn instanceof XMLElement)
            return null;
          xn = (XMLNode)xn.getNextSibling();
        }
        return (DocumentType)xn;
      case 2 :
        long docType = xdbGetDocType(xdbGetCtx(), nodeId);
        if (docType!=0L)
        {
          DTD xndtd = new DTD(this);
          xndtd.setNodeId(docType);
          return xndtd;
        }
        break;
      default :
        break;
    }
    return null;
  }

  public short getNodeType()
  {
    return DOCUMENT_NODE;
  }

  public QxName getQName()
  {
    return CLASS_QNAME;    
  }
  
  public String getNodeName()
  {
    return "#document";
  }
  
  public String getNodeLocalName()
  {
    return "#document";
  }
  
  /**
   * getPrefix returns null, while getNodePrefix returns the empty string.
   */
  public String getPrefix()
  {
    return null;
  }
  
  public String getNodePrefix()
  {
    return "";
  }
  
  public Node getParentNode()
  {
    return null;
  }
  
  /**
   * The DOMImplementation object that handles this document. A
   * DOM application may use objects from multiple implementations.
  */
  public DOMImplementation getImplementation()
  {
    // XDB documents get a new implementation on each call, carrying the connection and KIND set to
    // THICK; in-memory and XTI documents share the static domImplXdk.
    switch(flags&7)
    {
      case 1 :
      case 4 :
        return domImplXdk;
      case 2 :
        XMLDOMImplementation implementation = new XMLDOMImplementation(); 
        implementation.setAttribute(CONNECTION, conn);
        implementation.setAttribute(KIND, THICK);
        return implementation;
      default :
        break;
    }
    return null;
  }

  /**
   * The Namespace URI of this node, or null if it is unspecified.
  */
  public String getNamespaceURI()
  {
    return null;
  }
  
  /**
   * Same as getNamespaceURI().
  */
  public String getNamespace()
  {
    return null;
  }
  
  /**
   * Returns the local part of the qualified name of this node.
  */
  public String getLocalName()
  {
    return null;
  }
  
  /**
   * The previous sibling of this node. Always null for a document.
  */
  public Node getPreviousSibling()
  {
    return null;
  }
  
  /**
   * The next sibling of this node. Always null for a document.
  */
  public Node getNextSibling()
  { 
    return null;
  }

  /**
   * A NamedNodeMap containing the attribute of this node. Null,
   * if this is not an Element.
  */
  public NamedNodeMap getAttributes()
  {
    return null;
  }

  /**
   * In-memory and XTI documents take the first child that is an XMLElement, passing over a
   * doctype, comments and PIs; XDB asks the native side and wraps the returned id as an element.
   */
  public Element getDocumentElement() 
  {
    switch(flags&7)
    {
      case 1 :
      case 4 :
        XMLNode firstChild = (XMLNode)getFirstChild();
        while (firstChild != null &&
               !(firstChild instanceof XMLElement))
          firstChild = (XMLNode)firstChild.getNextSibling();
        return (Element)firstChild;
      case 2 :
        long docElement = xdbGetDocumentElement(xdbGetCtx(), nodeId);
        if(docElement!=0L)
          return (Element)xdbGetNodeFromId(docElement, ELEMENT_NODE);
        break;
      default :
        break;
    }
    return null;
  }


  /**
   * The Document object associated with this node. Null for documents.
  */
  public Document getOwnerDocument()
  {
    return null;
  }

  /**
   * After the name is validated, each kind builds the element in its own way and sets flag 256 on
   * it. In-memory elements get a QxName with an empty namespace and prefix, so a name such as
   * "a:b" is stored as both the local part and the qualified name.
   */
  public Element createElement(String name) throws DOMException
  {
    XMLUtil.validateName(name);

    XMLElement elem;

    switch (flags & 7)
    {
      case 1:
        elem = (XMLElement)createNodeFromType(ELEMENT_NODE, "", name);
        elem.xdkSetQxName(createQxName("", name, "", name));
        elem.setNodeFlag(256);
        return elem;

      case 2:
        // An XDB element is a Java wrapper from createNodeFromType joined to a native node, whose
        // id is set on the wrapper.
        elem = (XMLElement)createNodeFromType(ELEMENT_NODE, "", name);
        long nodeId = xdbCreateElement(xdbGetCtx(), this.nodeId,
                                       null, name);
        elem.setNodeId(nodeId);
        elem.setNodeFlag(256);
        return elem;

      case 4:
        elem = (XMLElement)createNodeFromAddress(((XTIContentManager)contentMgr).createElement("", name), contentMgr);
        elem.setNodeFlag(256);
        return elem;

      default:
        break;
    }
    return null;
  }

  /**
   * XDB fragments pair a wrapper with a native fragment; XTI fragments are created by the content
   * manager and wrapped at the address it returns.
   */
  public DocumentFragment createDocumentFragment()
  {
    switch (flags & 7)
    {
      case 1:
        return (XMLDocumentFragment)createNodeFromType(DOCUMENT_FRAGMENT_NODE);

      case 4:
        return (XMLDocumentFragment)createNodeFromAddress(((XTIContentManager)contentMgr).createDocumentFragment(), contentMgr);

      case 2:
        XMLDocumentFragment frag = (XMLDocumentFragment)createNodeFromType(DOCUMENT_FRAGMENT_NODE);
        long nodeId = xdbCreateDocumentFragment(xdbGetCtx(), this.nodeId);
        frag.setNodeId(nodeId);
        return frag;

      default:
        break;
    }
    return null;
  }

  public Text createTextNode(String text)
  {
    XMLText node;

    switch (flags & 7)
    {
      case 1:
        node = (XMLText)createNodeFromType(TEXT_NODE);
        node.xdkSetNodeValue(text);
        return node;

      case 4:
        return (XMLText)createNodeFromAddress(((XTIContentManager)contentMgr).createTextNode(text), contentMgr);

      case 2:
        node = (XMLText)createNodeFromType(TEXT_NODE);
        long nodeId = xdbCreateTextNode(xdbGetCtx(), this.nodeId, text);
        node.setNodeId(nodeId);
        return node;

      default:
        break;
    }
    return null;
  }

  /**
   * Builds text from chars[start, start+length); the XDB path copies that slice into a String and
   * reuses the String overload.
   */
  public Text createTextNode(char[] chars, int start, int length)
  {
    XMLText node;

    switch (flags & 7)
    {
      case 1:
        node = (XMLText)createNodeFromType(TEXT_NODE);
        node.addText(chars, start, length);
        return node;

      case 2:
        return createTextNode(new String(chars, start, length));

      case 4:
        return (XMLText)createNodeFromAddress(contentMgr.createTextNode(new String(chars, start, length)), contentMgr);

      default:
        break;
    }
    return null;
  }

  public Comment createComment(String comment)
  {
    XMLComment node;

    switch (flags & 7)
    {
      case 1:
        node = (XMLComment)createNodeFromType(COMMENT_NODE);
        node.xdkSetNodeValue(comment);
        return node;

      case 2:
        node = (XMLComment)createNodeFromType(COMMENT_NODE);
        long nodeId = xdbCreateComment(xdbGetCtx(), this.nodeId, comment);
        node.setNodeId(nodeId);
        return node;

      case 4:
        return (XMLComment)createNodeFromAddress(contentMgr.createComment(comment), contentMgr);

      default:
        break;
    }
    return null;
  }

  public CDATASection createCDATASection(String data) throws DOMException
  {
    // create a CDATA Section Node
    XMLCDATA node;

    switch (flags & 7)
    {
      case 1:
        node = (XMLCDATA)createNodeFromType(CDATA_SECTION_NODE);
        node.xdkSetNodeValue(data);

        return node;

      case 2:
        node = (XMLCDATA)createNodeFromType(CDATA_SECTION_NODE);
        long nodeId = xdbCreateCDATANode(xdbGetCtx(), this.nodeId, data);
        node.setNodeId(nodeId);
        return node;

      case 4:
        return (XMLCDATA)createNodeFromAddress(contentMgr.createCDATASection(data), contentMgr);

      default:
        break;
    }
    return null;
  }

  /**
   * Targets that start with "xml" in any letter case are rejected unless they are exactly
   * "xml-stylesheet": "XML-foo" and "XML-STYLESHEET" fail, "xml-stylesheet" passes. Only after
   * that is the target checked as a name.
   */
  public ProcessingInstruction createProcessingInstruction(String target,
                                                           String data) throws DOMException
  {
    if (target.toLowerCase().startsWith("xml")&&
        !target.equals("xml-stylesheet"))
      throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
                                20009,
                                err, target);
    
    XMLUtil.validateName(target);

    XMLPI node;

    switch (flags & 7)
    {
      case 1:
        node = (XMLPI)createNodeFromType(PROCESSING_INSTRUCTION_NODE);
        node.xdkSetNodeValue(data);
        node.xdkSetQxName(createQxName("", target, "", target));
        return node;

      case 2:
        node = (XMLPI)createNodeFromType(PROCESSING_INSTRUCTION_NODE);
        long nodeId = xdbCreatePI(xdbGetCtx(), this.nodeId, target, data);
        node.setNodeId(nodeId);
        return node;

      case 4:
        return (XMLPI)createNodeFromAddress(contentMgr.createProcessingInstruction(target, data), contentMgr);

      default:
        break;
    }

    return null;
  }

  /**
    * A Efficient qxname version for processing instructions creation
  */
  ProcessingInstruction createProcessingInstruction(QxName qxname,
        String data) throws DOMException
  {
    // No validation and no switch on the storage kind: the node is always an in-memory PI that
    // uses the caller's QxName.
    XMLPI node;
    node = (XMLPI)createNodeFromType(PROCESSING_INSTRUCTION_NODE);
    node.xdkSetNodeValue(data);
    node.xdkSetQxName(qxname);
    return node;
  }

  /**
   * In-memory attributes start with the value "" and carry flags 256 and AUTO_EVENTS; the XDB path
   * passes null as both the namespace and the value to the native call.
   */
  public Attr createAttribute(String name) throws DOMException
  {
    XMLUtil.validateName(name);

    XMLAttr node;

    switch (flags & 7)
    {
      case 1:
        node = (XMLAttr)createNodeFromType(ATTRIBUTE_NODE, "", name);
        node.xdkSetQxName(createQxName("", name, "", name));
        node.xdkSetNodeValue("");
        node.setNodeFlag(256);
        node.setNodeFlag(AUTO_EVENTS);
        return node;

      case 2:
        node = (XMLAttr)createNodeFromType(ATTRIBUTE_NODE, "", name);
        long nodeId = xdbCreateAttribute(xdbGetCtx(), this.nodeId,
                                         null, name, null);
        node.setNodeFlag(256);
        node.setNodeId(nodeId);
        return node;

      case 4:
        node = (XMLAttr)createNodeFromAddress(contentMgr.createAttribute(null, name), contentMgr);
        node.setNodeFlag(AUTO_EVENTS);
        node.setNodeFlag(256);
        return node;

      default:
        break;
    }
    return null;
  }

  /**
   * "[dtd]" skips name validation, since its brackets cannot appear in an XML name.
   */
  public EntityReference createEntityReference(String name) throws DOMException
  {
    if (!name.equals("[dtd]"))
      XMLUtil.validateName(name);

    // create EntityReference Node
    XMLEntityReference node;
    switch (flags & 7)
    {
      case 1:
        node = (XMLEntityReference)createNodeFromType(ENTITY_REFERENCE_NODE);
        node.xdkSetQxName(createQxName("", name, "", name));
        return node;

      case 2:
        node = (XMLEntityReference)createNodeFromType(ENTITY_REFERENCE_NODE);
        long nodeId = xdbCreateEntityRef(xdbGetCtx(), this.nodeId, name);
        node.setNodeId(nodeId);
        return node;

      case 4:
        return (XMLEntityReference)createNodeFromAddress(((XTIContentManager)contentMgr).createEntityReference(name), contentMgr);

      default:
        break;
    }
    return null;
  }

  /**
   * The search starts at the document element, so a document without one yields an empty list
   * rather than null; the name is interned before the search. XDB passes "*" as the namespace and
   * returns null when the native call finds nothing.
   */
  public NodeList getElementsByTagName(String name)
  {
    switch (flags & 7)
    {
      case 1:
      case 4:
        XMLElement e = (XMLElement)getDocumentElement();
        if (e == null)
          return new XMLNodeList();

        name = name.intern();
        XMLNodeList l = new XMLNodeList();

        return (XMLNodeList)e.getElementsByTagName(name, l, e);

      case 2:
        long nodeId = xdbGetElementsByTag(xdbGetCtx(), this.nodeId, "*", name);
        if (nodeId!=0L)
          return new XMLNodeList(this, nodeId);
        break;
      default:
        break;
    }
    return null;
  }

  /**
   * Releases resources by storage kind. In-memory documents close their reader. XDB documents
   * destroy the native document, then destroy the context according to m_conntype (ignoring an
   * SQLException from XMLType), and set flag 1024. XTI documents release nothing here.
   */
  public void freeNode()
  {
    switch (flags & 7)
    {
      case 1:
        if (reader != null)
          reader.close();
        break;
      case 2:
        xdbDestroyDocument(xdbGetCtx(), nodeId);
        switch (m_conntype)
        {
          case 1:
            xdbDestroyContext(xdbGetCtx());
            break;
          case 2:
            try 
            {
              XMLType.destroyContext(xdbGetCtx());
            }
            catch (SQLException sqe)
            {

            }
            break;
          default:
            break;
        }
        setNodeFlag(1024);
        break;
      default :
        break;
    }
  }

  /**
   * Matches only the document node type. A null name matches any document; otherwise the document
   * element's local name must equal name, and a null URI skips the namespace check.
   */
  public boolean checkTypeNSName(int type, String URI, String name)
  {
    if (type!=DOCUMENT_NODE)
      return false;
    else if (name != null)
    {
      XMLElement elem = (XMLElement)getDocumentElement();
      return name.equals(elem.getNodeLocalName()) &&
        (URI==null || URI.equals(elem.getNamespace()));
    }
    return true;
  }
  
  /**
   * Element, PI, comment and doctype children are accepted; text, CDATA, attributes and every
   * other type raise HIERARCHY_REQUEST_ERR with code 21003.
   */
  void checkChildType(int type) throws DOMException
  {
    switch (type)
    {
      case ELEMENT_NODE:
      case PROCESSING_INSTRUCTION_NODE:
      case COMMENT_NODE:
      case DOCUMENT_TYPE_NODE:
        return;
      default:
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21003,
                                  err,
                                  XMLUtil.nodeTypeToString(type),
                                  XMLUtil.nodeTypeToString(getNodeType()));
    }
  }
  
  /**
   * A second element or a second doctype raises HIERARCHY_REQUEST_ERR with code 21004; all other
   * types go straight to the inherited appendChild. A doctype has RANGE_EVENTS cleared before it
   * is inserted.
   */
  public Node appendChild(Node child) throws DOMException
  {
    short nodeType = child.getNodeType();
    if (nodeType==ELEMENT_NODE)
    {
      if (getDocumentElement()!=null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21004,
                                  err,
                                  XMLUtil.nodeTypeToString(nodeType));
      return (XMLElement)super.appendChild(child);
    }
    else if (nodeType==DOCUMENT_TYPE_NODE)
    {
      if (getDoctype()!=null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21004,
                                  err,
                                  XMLUtil.nodeTypeToString(nodeType));
      ((DTD)child).resetNodeFlag(RANGE_EVENTS);
      return (DTD)super.appendChild(child);
    }
    
    return (XMLNode)super.appendChild(child);
  }

  /**
   * A null refChild raises NOT_FOUND_ERR. An element may replace only the current document element
   * and a doctype only the current doctype; when neither exists yet, either may replace any child.
   */
  public Node replaceChild(Node newChild, Node refChild) throws DOMException
  {
    Node n;
    if (refChild == null)
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                21012,
                                err);  
    short nodeType = newChild.getNodeType();
    if (nodeType==ELEMENT_NODE)
    {
      XMLElement e = (XMLElement)getDocumentElement();
      if (e!=null && !refChild.equals(e))
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21004,
                                  err,
                                  XMLUtil.nodeTypeToString(nodeType));
      n = super.replaceChild(newChild, refChild);
    }
    else if (nodeType==DOCUMENT_TYPE_NODE)
    {
      XMLNode e3 = (XMLNode)getDoctype();
      if (e3!=null && !refChild.equals(e3))
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21004,
                                  err,
                                  XMLUtil.nodeTypeToString(nodeType));
      ((DTD)newChild).resetNodeFlag(RANGE_EVENTS);
      n = super.replaceChild(newChild, refChild);
    }
    else
      n = super.replaceChild(newChild, refChild);
    
    return n;
  }

  public Node removeChild(Node child) throws DOMException
  {
    return super.removeChild(child);
  }

  /**
   * An element placed before a DTD is rejected first, which keeps the doctype ahead of the root;
   * after that the one-element and one-doctype rules of appendChild apply.
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    short nodeType = newChild.getNodeType();
    if (refChild!=null && refChild instanceof DTD && nodeType==ELEMENT_NODE)
      throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                21004,
                                err,
                                XMLUtil.nodeTypeToString(nodeType));
    
    if (nodeType==ELEMENT_NODE)
    {
      if  (getDocumentElement()!=null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21004,
                                  err,
                                  XMLUtil.nodeTypeToString(nodeType));
      return (XMLElement)super.insertBefore(newChild, refChild);
    }
    else if (nodeType==DOCUMENT_TYPE_NODE)
    {
      if (getDoctype()!=null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21004,
                                  err,
                                  XMLUtil.nodeTypeToString(nodeType));
      ((DTD)newChild).resetNodeFlag(RANGE_EVENTS);
      return (DTD)super.insertBefore(newChild, refChild);
    }
    
    return super.insertBefore(newChild, refChild);
  }

  /**
   * Attaches the clone to the same stream position through this document's reader clone. If the
   * source has a first child, only that child's offset is copied, together with flag 32768, so the
   * subtree stays in the stream.
   */
  XMLNode xdkCopyOffset(XMLNode node, XMLNode clone)
  {
    InfosetReader2 reader = getReaderClone(node.xdkGetReader());
    clone.xdkSetOffset(node.xdkGetOffset(), reader);
    XMLNode c = node.xdkGetFirstChild();
    if (c != null)
    {
      clone.xdkSetFirstChild(c.xdkGetOffset());
      clone.setNodeFlag(32768);
    }
    return clone;         
  }
  
  /**
   * Copies the declaration, schema and configuration fields by reference, then calls the user-data
   * handlers. When bit 8 of type is set, the copy stays empty. Otherwise each child is copied with
   * the same type and attached through appendChild, so the one-element and one-doctype rules also
   * apply to the copy.
   */
  XMLNode xdkCopyNode(XMLDocument doc, int type)
  {
    XMLDocument clone = createDocument();
    
    clone.debugInfo = this.debugInfo;
    clone.sysId = this.sysId;
    clone.validator = this.validator;
    clone.schema = this.schema;
    clone.validChecking = this.validChecking;
    clone.version = this.version;
    clone.encoding = this.encoding;
    clone.standalone = this.standalone;
    clone.config = this.config;
    clone.inputEncoding = this.inputEncoding;
    // A scalable or COMPACT_OFF source produces a copy marked COMPACT_OFF.
    if (scalable || isNodeFlag(COMPACT_OFF))
      clone.setNodeFlag(COMPACT_OFF);
	
    callUserDataHandlers(this.getUserDataHandlerOpcode(type),clone);
    
    if ((type&8)==8)
      return clone;
    
    Node node = this.getFirstChild();
    
    for ( ; node != null ; node = node.getNextSibling() )
      // We are sure this is an XMLNode
      clone.appendChild(((XMLNode)node).xdkCopyNode(clone, type));
    
    return clone;
  }
  

  /**
   * Extended function:
   * Set the <tt>DOCTYPE</tt> of this <tt>XMLDocument</tt> by parsing the
   * external DTD in a file named <systemID>
   * @param rootName The root element of this <tt>XMLDocument</tt>
   * @param systemID  The location of the external DTD
   * @param publicID The publicID in the external DTD
   * @see #setDoctype
   */
  public void setParsedDoctype(String rootName, String systemID, String publicID)
    throws DOMException
  {
    // In-memory only. Parses the external DTD at systemID with a new DOMParser, inserts it before
    // the first child or replaces the current doctype, then sets its ids and root name; any
    // failure becomes an XMLDOMException with code 0 and the cause's message. XDB raises
    // NOT_SUPPORTED_ERR; XTI does nothing.
    switch (flags & 7)
    {
      case 1:
        XMLNode refChild = (XMLNode)getFirstChild();
        
        try
        {
          DTD doctype = (DTD)getDoctype();
          
          DOMParser parser = new DOMParser();
          parser.parseDTD(systemID, rootName);
          DTD ndoctype = parser.getDoctype();
          
          if (doctype==null)
            doctype = ((DTD)insertBefore(ndoctype, refChild));
          else
            doctype = ((DTD)replaceChild(ndoctype, doctype));
          
          doctype.xdkSetSystemId(systemID);
          doctype.xdkSetPublicId(publicID);
          doctype.xdkSetQxName(createQxName("", rootName, "", rootName));
        }
        catch (Exception exp)
        {
          throw new XMLDOMException((short)0,
                                    exp.getMessage());
        }
    
        break;
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default :
        break;
    }
  }

  /**
   * Set the <tt>DOCTYPE</tt> of this <tt>XMLDocument</tt>
   * @param rootName The root element of this <tt>XMLDocument</tt>
   * @param systemID The location of the external DTD
   * @param publicID The publicID in the external DTD
   * @see #setParsedDoctype
   */
  public void setDoctype(String rootName, String systemID, String publicID)
  {
    // In-memory: an empty doctype is created and put before the first child only when none exists;
    // an existing doctype is updated in place. XDB raises NOT_SUPPORTED_ERR; XTI does nothing.
    switch (flags & 7)
    {
      case 1:
        XMLNode refChild = (XMLNode)getFirstChild();
        DTD doctype = (DTD)getDoctype();
        if (doctype==null)
        {
          doctype = (DTD)createNodeFromType(DOCUMENT_TYPE_NODE);
          insertBefore(doctype, refChild);
        }
        doctype.xdkSetSystemId(systemID);
        doctype.xdkSetPublicId(publicID);
        doctype.xdkSetQxName(createQxName("", rootName, "", rootName));
        break;
        
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
        break;
    }

  }

  /**
   * Register an element under an ID. The first element registered for a
   * duplicated ID is remembered separately.
   * @param str the ID value
   * @param xn the element carrying the ID
   */
  public void addID(String str, XMLElement xn)
  {
    // The newest element wins in ids, while firstIds keeps the first one. For example, addID("a",
    // e1), addID("a", e2), addID("a", e3) leaves ids mapping a to e3 and firstIds mapping a to e1,
    // because the containsKey check stops e2 from overwriting e1.
    if (ids == null)
      ids = new Hashtable(20);

    XMLElement oldXn = null; 
    oldXn = (XMLElement) ids.get(str);

    ids.put(str,xn);

    if (oldXn != null)
    {
      if (firstIds == null)
	firstIds = new Hashtable(20);

      if (!firstIds.containsKey(str))
	firstIds.put(str, oldXn);
    } 
  }

  /**
   * Drops the ID from both tables, so a later getFirstElementById cannot return an element
   * registered before the removal.
   */
  void removeID(String str)
  {
    if (ids!=null)
      ids.remove(str);
    if (firstIds!=null)
      firstIds.remove(str);
  }

  /**
   * Same as getElementById(String).
   */
  public XMLElement getIDElement(String str)
  {
    return (XMLElement)getElementById(str);
  }

  /**
   * Get the reference to the hash table of the IDs in this document.
   * @return the reference to the hash table with the ID strings
   * being the keys for the hashtable, and the elements
   * being the entries.  
   */
  public Hashtable getIDHashtable()
  {
    // Returns the live table itself, or null before the first addID; changes made through it
    // affect later lookups.
    return ids;
  }


  /**
   * Return the text content in the document element under this
   * XMLDocument
   * @return a string representing the text content of this
   *  <tt>XMLDocument</tt>
   */
  public String getText()
  {
    // Returns "" when there is no document element.
    XMLElement docElem = (XMLElement)getDocumentElement();
    if (docElem != null)
      return docElem.getText();  

    return "";
  }

  /**
   * Each of these print overloads drives a new XMLPrintDriver through internalPrint and flushes it
   * at the end.
   */
  public void print(PrintWriter writer) throws IOException
  {
    PrintDriver psr;

    psr = new XMLPrintDriver(writer);

    internalPrint(psr);
    psr.flush();
  }

  public void print(Writer writer) throws IOException
  {
    PrintDriver psr;

    psr = new XMLPrintDriver(writer);

    internalPrint(psr);
    psr.flush();
  }

  public void print(OutputStream os) throws IOException
  {
    PrintDriver psr;

    psr = new XMLPrintDriver(os);

    internalPrint(psr);
    psr.flush();
   }

  /**
   * Outputs the contents of the owner document to an OutputStream
   * using the specified characterSet to create an XML declaration and to
   * encode the document.
   * @param os the OutputStream to print to
   * @param characterSet the character set to use
   */
  public void print(OutputStream os, String characterSet) throws IOException
  {
    // The XML declaration and the output use characterSet for this call only; print(PrintDriver,
    // String) restores the document encoding afterwards.
    PrintDriver psr;

    psr = new XMLPrintDriver(os);

    print(psr, characterSet);

    psr.flush();
  }

  public void print(PrintDriver pd) throws IOException
  {
    internalPrint(pd);
    pd.flush();
  }

  /**
   * The driver class is compared by exact canonical name: only XMLPrintDriver and
   * ScalableDOMPrintDriver themselves use internalPrintChildNodes, while any other class,
   * subclasses included, uses printChildNodes. Any XMLPrintDriver instance prints the XML
   * declaration first.
   */
  private void internalPrint(PrintDriver pd) throws IOException
  {
    pd.setEncoding(getEncoding());
    String pdName=pd.getClass().getCanonicalName().intern();
	boolean isOtherDriver=(!pdName.equals(xpdName) && !pdName.equals(sdpdName)) ? true :false;
    if(pd instanceof XMLPrintDriver)
		((XMLPrintDriver)pd).printXMLDecl(this);
	if(isOtherDriver ==false) 	
		((XMLPrintDriver)pd).internalPrintChildNodes(this);
	else 
        pd.printChildNodes(this);
  }
  /**
   * Sets the document encoding for the duration of the call so printXMLDecl names characterSet,
   * and restores it in finally even when printing fails. The restored value is what getEncoding
   * returned beforehand, which is the default encoding if none had been set; setEncoding also
   * leaves version at "1.0" if it was null.
   */
  void print(PrintDriver pd, String characterSet) throws IOException
  {
    String origEncoding = getEncoding();
    pd.setEncoding(characterSet);

    // setEncoding changes the document, so restore it afterwards
    try
    {
      setEncoding(characterSet);
      String pdName=pd.getClass().getCanonicalName().intern();
	  boolean isOtherDriver=(!pdName.equals(xpdName) && !pdName.equals(sdpdName)) ? true :false;
      if(pd instanceof XMLPrintDriver)
      ((XMLPrintDriver)pd).printXMLDecl(this);
      if(isOtherDriver ==false) 	
			((XMLPrintDriver)pd).internalPrintChildNodes(this);
			else 
			pd.printChildNodes(this);
    }
    finally
    {
      setEncoding(origEncoding);
    }
  }

  /**
   * Prints nothing when there is no doctype. The PrintWriter overload sets no encoding; the
   * OutputStream overloads use the document encoding or the one passed in.
   */
  public void printExternalDTD(PrintWriter writer) throws IOException
  {
    DTD doctype =(DTD)getDoctype();
    if (doctype!=null)
    {
      XMLOutputStream os = new XMLOutputStream(writer);
	  os.err = err;
      doctype.print(os, true);
      os.close(0);
    }
  }

  public void printExternalDTD(OutputStream out) throws IOException
  {
    DTD doctype =(DTD)getDoctype();
    if (doctype!=null)
    {
      XMLOutputStream os = new XMLOutputStream(out);
	  os.err = err;
      String encoding = getEncoding();
      os.setEncoding(encoding,true,true);
      doctype.print(os, true);
      os.close(0);
    }
  }

  public void printExternalDTD(OutputStream out, String encoding) throws IOException
  {
    DTD doctype =(DTD)getDoctype();
    if (doctype!=null)
    {
      XMLOutputStream os = new XMLOutputStream(out);
	  os.err = err;
      os.setEncoding(encoding,true,true);
      doctype.print(os, true);
      os.close(0);
    }
  }

  /**
   * A new locator pointing at this document reaches the handler before startDocument, and the
   * children are reported between startDocument and endDocument.
   */
  public void reportSAXEvents(ContentHandler sax) throws SAXException
  {
    locator = new DOMLocator();
    locator.setCurrentNode(this);
    sax.setDocumentLocator(locator);

    sax.startDocument();

    reportChildSAXEvents(true, sax);

    sax.endDocument();
  }

  /**
   * Checks the content of the element against the DTD of this document.
   */
  public boolean validateElementContent(Element elem)
  {
    // Only in-memory documents validate here, and with no doctype any content counts as valid; XDB
    // and XTI raise NOT_SUPPORTED_ERR.
    switch (flags & 7)
    {
      case 2:
      case 4:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      case 1:
        DTD doctype = (DTD)getDoctype();
	if (doctype == null)
          return true;

        return ((XMLElement)elem).validateContent(doctype);
      default:
        break;
    }
    return false;
  }

  /**
   * Set the <tt>Locale</tt> to be used for generating error messages
   * @param locale the <tt>Locale</tt> to set to
   */
  public final void setLocale(Locale locale)
  {
    // Creates err when it is null, so a locale can always be stored.
    if (err == null)
      err = new XMLError();
    err.setLocale(locale);
  }

  /**
   * Returns null when there is no DTD; only the in-memory kind consults one.
   */
  public Vector expectedElements(Element xe)
  {
    switch (flags & 7)
    {
      case 1:
        DTD doctype = (DTD)getDoctype();
        if (doctype == null)
          return null;

        return ((XMLElement)xe).expectedElements(doctype);
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
        break;
    }
    return null;
  }

  /**
   * Get the document version string
   * @return the version string of the XML document.
   */
  public String getVersion()
  {
    if (this.version != null)
      return this.version;
    else
      return "1.0";
  }

  /**
   * Set the document version string
   * @param version the version string of the XML document.
   */
  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * Get the document encoding string
   * @return the encoding string used by the XML document.
   */
  public String getEncoding()
  {
    if (this.encoding != null)
      return this.encoding;
    else
      return defaultEncoding;
  }

  /**
   * Set the document encoding string
   * @param encoding the encoding string of the XML document.
   */
  public void setEncoding(String encoding)
  {
    // Setting an encoding or a standalone value supplies version "1.0" when none is set, so the
    // declaration written by writeNodeInfo carries a version alongside them.
    if (version == null)
      version = "1.0";
    
    this.encoding = encoding;
  }

  /**
   * Get the document "standalone" property.
   * @return "yes" or "no"
   */
  public final String getStandalone()
  {
    if (this.standalone != null)
      return this.standalone;
    else
      return "no";
  }

  /**
   * Set the document "standalone" property in this document.
   * @param standalone the standalone property ("yes" or "no").
   */
  public void setStandalone(String standalone)
  {
    if (version == null)
      version = "1.0";
    
    this.standalone = standalone;
  }

  /**
   * Get the value of the debug mode global property. 
   * @return true if the debug mode is on, false otherwise.
   */
  public boolean getDebugMode()
  {
    // Debug mode is on exactly when debugInfo exists; setDebugMode creates or drops it.
    return (debugInfo != null);
  }

  /**
   * Set the line number of the startTag in the document; this should only be used for parser. 
   * @param linenumberstart new startTag line number.
   */
  void setStartLineNumber(int linenumberstart)
  {
       this.linenumberstart = linenumberstart;
  }

  /**
   * Get the line number of the startTag in the document; this should only be used for parser.
   * @return line number of the startTag in the document.
   */
  int getStartLineNumber()
  {
       return linenumberstart;
  }

  /**
   * Set the line number of the endTag in the document; this should only be used for parser.
   * @param linenumberend new endTag line number.
   */
  void setEndLineNumber(int linenumberend)
  {
       this.linenumberend = linenumberend;
  }

  /**
   * Get the line number of the endTag in the document; this should only be used for parser.
   * @return line number of the endTag in the document.
   */
  int getEndLineNumber()
  {
       return linenumberend;
  }


  /**
   * Get the line number of the document. 
   * @return the line number if debug information is kept,
   * -1 for XDB documents, otherwise 0.
   */
  public int getLineNumber()
  {
    // The document-level line, column and system-id getters look up the document's own order id;
    // XDB documents give -1, -1 and null.
    switch(flags&7)
    {
      case 1 :
      case 4 :
	return getLineNumber(this.getDocOrderId());
      case 2 :
	return -1;
      default :
        break;
    }
    return 0;
  }

  /**
   * Get the column number of the document. 
   * @return the column number if debug information is kept,
   * -1 for XDB documents, otherwise 0.
   */
  public int getColumnNumber()
  {
    switch(flags&7)
    {
      case 1 :
      case 4 :
        return getColumnNumber(this.getDocOrderId());
      case 2 :
        return -1;
      default :
        break;
    }
    return 0;
  }

  public String getSystemId()
  {
    switch(flags&7)
    {
      case 1 :
      case 4 :
        return getSystemId(this.getDocOrderId());
      case 2 :
	return null;
      default :
        break;
    }
    return null;
  }

  /**
   * DOC_ORDERED is also set by setInfosetReader and setDocOrder.
   */
  public boolean isDocOrdered()
  {
    return isNodeFlag(DOC_ORDERED);
  }

  public void setDocOrdered(boolean flag)
  {
    if (flag)
      setNodeFlag(DOC_ORDERED);
    else
      resetNodeFlag(DOC_ORDERED);
  }

  /**
   * Set the document order IDs.
   * @param level the document order granularity.
   */
  public int setDocOrder(int level)
  {
    // Scalable documents return -1 without numbering anything. Every other kind gets DOC_ORDERED;
    // XTI then returns 0 without numbering. XDB normalises the document element before the native
    // numbering, so a document element must exist.
    if (scalable)
      return -1;
    setNodeFlag(DOC_ORDERED);
    switch (flags & 7)
    {
    case 1:
      return makeDocumentOrder(level);
        
    case 2:
      getDocumentElement().normalize();
      return xdbSetDocOrder(xdbGetCtx(), nodeId, level);
    default:
      return 0;
    }
  }

  /**
   * Set the debug mode on/off. 
   * @param mode boolean value representing the mode. 
   * True for debug mode on, false for debug mode off.
   */
  void setDebugMode(boolean mode)
  {
    // Turning debug mode on starts from an empty XMLDebugInfo, discarding any earlier records.
    if (mode)
      debugInfo = new XMLDebugInfo();
    else
      debugInfo = null;
  }

  /**
   * Record the debug info of a node
   * @param docOrderID the document order ID
   * @param lineNum the line number of the Element
   * @param colNum the column number of the Element
   * @param sysID the document URI of the Element
   */
  void setDebugInfo(int docOrderID, int lineNum, int colNum, String sysID)
  {
    // Without debug info, only the document's own system id is kept, and entries for other order
    // ids are dropped.
    if (debugInfo != null)
      debugInfo.setDebugInfo(docOrderID, lineNum, colNum, sysID);
    else // Fast mode
      if (docOrderID == this.getDocOrderId())
	sysId = sysID;
  }

  void setDebugInfoEndTagLineNum(int docOrderID, int lineNum)
  {
    if (debugInfo !=null )
      debugInfo.setDebugInfoEndTagLineNum(docOrderID, lineNum);
  }  

  /**
   * These per-id lookups return 0, or sysId for the system id, while debug mode is off.
   */
  int getLineNumber(int docOrderID)
  {
    if (debugInfo != null)
      return debugInfo.getLineNumber(docOrderID);
    else
      return 0;
  }

  int getEndTagLineNum(int docOrderID)
  {
    if (debugInfo != null)
      return debugInfo.getEndTagLineNum(docOrderID);
    else
      return 0;
  }

  int getColumnNumber(int docOrderID)
  {
    if (debugInfo != null)
      return debugInfo.getColumnNumber(docOrderID);
    else
      return 0;
  }

  String getSystemId(int docOrderID)
  {
    if (debugInfo != null)
      return debugInfo.getSystemId(docOrderID);
    else
      return sysId;
  }

  /**
   * XTI nodes from another document, and in-memory nodes offered to an XTI document, are refused
   * with null rather than an exception. Entity and notation nodes raise
   * NO_MODIFICATION_ALLOWED_ERR; doctype and document nodes raise NOT_SUPPORTED_ERR; both use code
   * 21026.
   */
  public Node adoptNode(Node n) throws DOMException
  {
    XMLNode node = (XMLNode)n;
    if ((node.flags&7) == 4 &&
        node.getOwnerDocument()!=this)
      return null;
    
    short nodeType = node.getNodeType();

    if ((nodeType==ENTITY_NODE)
        || (nodeType == NOTATION_NODE))
      throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                21026,
                                err,
                                XMLUtil.nodeTypeToString(nodeType));
    
    if ((nodeType==DOCUMENT_TYPE_NODE)||(nodeType==DOCUMENT_NODE))
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                21026,
                                err,
                                XMLUtil.nodeTypeToString(nodeType));

    if (((flags&7) == 4)&&
        ((node.flags&7) == 1))
      return null;

    // The node is detached first: non-attributes from their parent, attributes from their owner
    // element. The XTI branch reads the attribute value before xtiRemoveAttr and writes it back
    // onto the node that call returns.
    if (nodeType!=ATTRIBUTE_NODE)
    {
      Node parent = node.getParentNode();
      if (parent != null)
        node = (XMLNode)parent.removeChild(node);
    }
    else
    {
      XMLElement owner = (XMLElement)((Attr)node).getOwnerElement();
      if (owner != null)
      {
        switch (flags&7)
        {
          case 1:
            node = (XMLNode)owner.removeAttributeNode((Attr)node);
            break;
          case 4:
            String value = node.getNodeValue();
            node = (XMLNode)owner.xtiRemoveAttr((XMLAttr)node);
            node.setNodeValue(value);
          break;
        }
      }
      // A detached attribute loses its parent link (in-memory) or has the content manager's parent
      // set to 0 (XTI), and gets AUTO_EVENTS like a newly created attribute.
      switch (flags&7)
      {
        case 1:
          node.xdkSetParentNode(null);
          break;
        case 4:
          contentMgr.setParent(0);
          break;
      }
      node.setNodeFlag(AUTO_EVENTS);
    }
    // The last step depends on the node. Entity references are copied with type 8, XDB nodes are
    // copied with type 4, XTI nodes are deep-imported, and only the remaining in-memory nodes are
    // moved in place by xdkAdoptNode. Elements then refresh their default attributes, and the
    // handlers are called with code 5.
    if(nodeType==ENTITY_REFERENCE_NODE)
        node = (XMLNode)node.xdkCopyNode(this, 8);
    else if ((node.flags&7)==2)
      node = (XMLNode)node.xdkCopyNode(this, 4);
    else if ((node.flags&7)==4)
      node = (XMLNode)this.importNode(node, true);
    else
      node = xdkAdoptNode(node);
    if (nodeType == ELEMENT_NODE)
      ((XMLElement)node).checkDefaultAttributes();
    node.callUserDataHandlers((short)5,node);
    return node;
  }

  /**
   * Walks the subtree in document order without recursion: it descends to the first child, or else
   * climbs towards startNode taking the first next sibling it finds, and ends when the climb
   * reaches startNode. When both documents are scalable, a node with flag 32768 is not descended
   * into and a node with flag 4096 is not followed to its siblings, so those parts stay as stream
   * offsets.
   */
  private XMLNode xdkAdoptNode(XMLNode srcNode)
  {
    XMLNode startNode = srcNode;
    XMLDocument oldDoc = (XMLDocument)srcNode.getOwnerDocument();
    boolean compact = oldDoc.scalable && scalable;
    
    while(srcNode != null)
    {
      adopt(srcNode, oldDoc);
      XMLNode n = srcNode;
      if (compact && n.isNodeFlag(32768))
        srcNode = null;
      else	
        srcNode = (XMLNode)n.getFirstChild();
      if (srcNode == null)
      {
        while (!n.isSameNode(startNode))
        {
          if (compact && n.isNodeFlag(4096))
            srcNode = null;
          else
            srcNode = (XMLNode)n.getNextSibling();
          if (srcNode!=null)
            break;
          n = (XMLNode)n.getParentNode();
        }
      }
    }
    return startNode;
  }

  /**
   * Moves one node according to the old document's layout. With COMPACT_OFF only the owner in
   * data[0] changes. From a scalable document, updateNodes membership and stream offsets move as
   * well. Otherwise the node's slots are copied out of the old shared array into new ones, and the
   * old slots are cleared.
   */
  private void adopt(XMLNode node, XMLDocument oldDoc)
  {
    if (oldDoc.isNodeFlag(COMPACT_OFF))
      node.data[0] = this;
    else if (oldDoc.scalable)
    {
      boolean contained = oldDoc.updateNodes.remove(node);
      // For a node with flag 2048 from a scalable document: a scalable target rebinds the node's
      // offset to its own reader clone. A non-scalable target fixes the first-child and
      // next-sibling links from the live DOM calls, then drops the offset and clears the flag.
      if (node.isNodeFlag(2048))
      {
        if (scalable)
        {
          reader = getReaderClone(node.xdkGetReader());
          node.xdkSetOffset(node.xdkGetOffset(), reader);
          if (contained)
            updateNodes.add(node);
        }
        else
        {
          if (node instanceof XMLNSNode)
            node.xdkSetFirstChild(node.getFirstChild());
          node.xdkSetNextNode(node.getNextSibling());
          node.xdkSetOffset(null, null);
          node.resetNodeFlag(2048);
        }
      }
      node.data[0] = this;
    }
    else
    {
      // nodeId gives where the node's slots start in the old array. xdkInit assigns new slots in
      // this document, size entries are copied across, and the same number of old slots are
      // overwritten from NULL_DATA, which holds 20 nulls.
      Object[] data = node.data;
      int offset = (int)node.nodeId;
      node.xdkInit(this);
      int size = node.xdkGetNodeArraySize();
      System.arraycopy(data, offset, node.data, (int)node.nodeId, size);
      System.arraycopy(NULL_DATA, 0, data, offset, size);
    }

    // Attributes are adopted by the same rules; each next attribute is read before the current one
    // is adopted.
    if (node.getNodeType()==ELEMENT_NODE)
    {
      XMLAttr attr = (XMLAttr)((XMLElement)node).getFirstAttribute();
      while(attr != null)
      {
        XMLAttr next = (XMLAttr)attr.getNextAttribute();
        adopt(attr, oldDoc);
        attr = next;
      }
    }
    // Any stored property of the node moves into this document's nodeProperties, which is created
    // on first use.
    HashMap props = oldDoc.nodeProperties;
    
    if (props != null)
    {
      Object h = props.remove(node);
      
      if (h != null)
      {
        if (nodeProperties == null)
          nodeProperties = new HashMap();
        nodeProperties.put(node, h);
      }
    }
  }

  /**
   * The direct copy is used only when both nodes are in-memory and the source owner's class is
   * exactly XMLDocument. A subclass owner, an ownerless node or any other storage kind goes
   * through otherImportNode and the public DOM calls.
   */
  public Node importNode(Node n, boolean deep) throws DOMException
  {
    boolean copy;
    if (n instanceof XMLNode && (flags&7) == 1 &&
        (((XMLNode)n).flags&7)==1)
    {
      Document ndoc = n.getOwnerDocument();
      copy = (ndoc==null?null:ndoc.getClass())==XMLDocument.class;
    }
    else
      copy = false;
    
    return copy ? xdkImportNode((XMLNode)n, deep) : otherImportNode(n, deep);
  }

  /**
   * Rebuilds the node through this document's factory methods, so names are validated and each
   * kind's own storage is used. Elements take only specified attributes and then get defaults, and
   * entities and notations are supported only in memory. With deep set, children are imported
   * recursively and appended, except under attributes; the handlers of an XMLNode source are
   * called with code 2.
   */
  Node otherImportNode(Node n, boolean deep)
  {
    short nodeType = n.getNodeType();
    Node node = null;
    boolean unsupported = false;
    
    switch (nodeType)
    {
      case ELEMENT_NODE :
      {
        Element e = createElementNS(n.getNamespaceURI(),
                                    n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null)
        {
          int numAttrs = attrs.getLength();
          for (int i = 0; i < numAttrs; i++)
          {
            Attr attr = (Attr)attrs.item(i);
            if (attr.getSpecified())
              e.setAttributeNode((Attr)importNode(attr, deep));
          }
        }
        ((XMLElement)e).checkDefaultAttributes();
        node = e;
        break;
      }
      case ATTRIBUTE_NODE :
      {
        node = createAttributeNS(n.getNamespaceURI(),
                                 n.getNodeName());
        node.setNodeValue(n.getNodeValue());
        ((XMLAttr)node).setNodeFlag(AUTO_EVENTS);
        break;
      }
      case TEXT_NODE :
      {
        node = createTextNode(n.getNodeValue());
        break;
      }
      case CDATA_SECTION_NODE :
      {
        node = createCDATASection(n.getNodeValue());
        break;
      }
      case ENTITY_REFERENCE_NODE :
      {
        node = createEntityReference(n.getNodeName());
        break;
      }
      case ENTITY_NODE :
      {
        switch (flags&7)
        {
          case 1 :
          {
            Entity oe = (Entity)n;
            XMLEntity entity = (XMLEntity)createNodeFromType(ENTITY_NODE);
            String ename = oe.getNodeName();
            entity.xdkSetQxName(createQxName("", ename, "", ename));
            entity.xdkSetSystemId(oe.getSystemId());
            entity.xdkSetPublicId(oe.getPublicId());
            entity.xdkSetNotation(oe.getNotationName());
            node = entity;
            break;
          }
          case 2 :
          case 4 :
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997,
                                      getXMLError());
        }
        break;
      }
      case PROCESSING_INSTRUCTION_NODE :
      {
        ProcessingInstruction pi = (ProcessingInstruction)n;
        node = createProcessingInstruction(pi.getTarget(),
						   pi.getData());
        break;
      }
      case COMMENT_NODE :
      {
        node = createComment(n.getNodeValue());
        break;
      }
      case DOCUMENT_FRAGMENT_NODE :
      {
        node = createDocumentFragment();
        break;
      }
      case NOTATION_NODE :
      {
        switch (flags&7)
        {
          case 1 :
          {
            Notation on = (Notation)n;
            XMLNotation notation = (XMLNotation)createNodeFromType(NOTATION_NODE);
            String nname = on.getNodeName();
            notation.xdkSetQxName(createQxName("", nname, "", nname));
            notation.xdkSetSystemId(on.getSystemId());
            notation.xdkSetPublicId(on.getPublicId());
            node = notation;
            break;
          }
          case 2 :
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997,
                                      getXMLError());
          default :
            break;
        }
        break;
      }
      default :
        unsupported = true;
    }
    
    if (unsupported)
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                21024,
                                err,
                                XMLUtil.nodeTypeToString(nodeType));

    if (deep && nodeType!=ATTRIBUTE_NODE)
      for (Node child = n.getFirstChild();
           child != null;
           child = child.getNextSibling())
        node.appendChild(otherImportNode(child, deep));

    if (n instanceof XMLNode)
      ((XMLNode)n).callUserDataHandlers((short)2, node);

    return node;
  }

  /**
   * Copies an in-memory node by setting links directly with the xdkSet* calls instead of
   * appendChild, so no hierarchy checks run on the copy. Leaf types clear deep, so the child loop
   * does not run for them.
   */
  XMLNode xdkImportNode(XMLNode srcNode, boolean deep)
  {
    short nodeType = srcNode.getNodeType();
    XMLNode clone = null;
    boolean unsupported = false;
    
    switch (nodeType)
    {
      case ELEMENT_NODE :
      {
        // A deep element import between two documents that both have flag 2048, from a source
        // without flag 64, shares the source's stream offset through xdkCopyOffset. It returns
        // early, skipping the child loop and the user-data handler call.
        boolean compact = false;
        if (isNodeFlag(2048) &&
            srcNode.isNodeFlag(2048) &&
            !srcNode.isNodeFlag(64) && deep)
          compact = true;
        
        XMLElement element = (XMLElement)createNodeFromType(ELEMENT_NODE);

        element.xdkSetQxName(srcNode.xdkGetQxName());
        if (srcNode.isNodeFlag(256))
          element.setNodeFlag(256);
        
        XMLAttr oldAttr = (XMLAttr)((XMLElement)srcNode).xdkGetFirstAttr();
        XMLAttr cattr = null;
        // The loop stops at the first attribute that is not specified, so only the leading run of
        // specified attributes is copied before checkDefaultAttributes adds the defaults.
        while(oldAttr != null && oldAttr.getSpecified())
        {
          XMLAttr attr = (XMLAttr)xdkImportNode(oldAttr, deep);
          attr.xdkSetParentNode(element);
          if (cattr == null)
            element.xdkSetFirstAttr(attr);
          else
            cattr.xdkSetNextNode(attr);
          cattr = attr;
          oldAttr = (XMLAttr)oldAttr.xdkGetNextNode();
        }
        element.checkDefaultAttributes();
        
        if (!compact)
          clone = element;
        else
          return xdkCopyOffset(srcNode, element);
        break;
      }
      case ATTRIBUTE_NODE :
      {
        clone = createNodeFromType(ATTRIBUTE_NODE);
        XMLAttr attr = (XMLAttr)clone;
        if (srcNode.isNodeFlag(256))
          attr.setNodeFlag(256);
        attr.xdkSetNodeValue(srcNode.getNodeValue());
        attr.xdkSetQxName(srcNode.xdkGetQxName());
        if (srcNode.isNodeFlag(262144))
          attr.setNodeFlag(262144);
        attr.setNodeFlag(AUTO_EVENTS);
        deep = false;
        break;
      }
      case TEXT_NODE :
      {
        clone = createNodeFromType(TEXT_NODE);
        XMLText text = (XMLText)clone;
        text.copyFrom((XMLText)srcNode);
        deep = false;
        break;
      }
      case CDATA_SECTION_NODE :
      {
        clone = (XMLNode)createCDATASection(srcNode.getNodeValue());
        deep = false;
        break;
      }
      case ENTITY_REFERENCE_NODE :
      {
        clone = (XMLNode)createEntityReference(srcNode.getNodeName());
        break;
      }
      case ENTITY_NODE :
      {
        Entity oe = (Entity)srcNode;
        XMLEntity entity = (XMLEntity)createNodeFromType(ENTITY_NODE);
        String ename = oe.getNodeName();
        entity.xdkSetQxName(createQxName("", ename, "", ename));
        entity.xdkSetSystemId(oe.getSystemId());
        entity.xdkSetPublicId(oe.getPublicId());
        entity.xdkSetNotation(oe.getNotationName());
        clone = entity;
        break;
      }
      case PROCESSING_INSTRUCTION_NODE :
      {
        ProcessingInstruction pi = (ProcessingInstruction)srcNode;
        clone = (XMLNode)createProcessingInstruction(pi.getTarget(),
						     pi.getData());
        deep = false;
        break;
      }
      case COMMENT_NODE :
      {
        clone = (XMLNode)createComment(srcNode.xdkGetNodeValue());
        deep = false;
        break;
      }
      case DOCUMENT_FRAGMENT_NODE :
      {
        clone = (XMLNode)createDocumentFragment();
        break;
      }
      case NOTATION_NODE :
      {
        Notation on = (Notation)srcNode;
        XMLNotation notation = (XMLNotation)createNodeFromType(NOTATION_NODE);
        String nname = on.getNodeName();
        notation.xdkSetQxName(createQxName("", nname, "", nname));
        notation.xdkSetSystemId(on.getSystemId());
        notation.xdkSetPublicId(on.getPublicId());
        clone = notation;
        deep = false;
        break;
      }
      default :
        unsupported = true;
    }
    
    if (unsupported)
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                21024,
                                err,
                                XMLUtil.nodeTypeToString(nodeType));
    
    // Each imported child is linked to the previous clone through next and previous pointers and
    // to the parent through its parent link; the first child set becomes the first child and the
    // last one becomes the last child.
    if (deep)
    {
      XMLNode child = srcNode.xdkGetFirstChild();
      XMLNode last = null;
      XMLNode lastClone = null;
      for ( ; child != null; child = (XMLNode)child.xdkGetNextNode())
      {
        last = xdkImportNode(child, true);
        if (lastClone == null)
          clone.xdkSetFirstChild(last);
        else
        {
          lastClone.xdkSetNextNode(last);
          last.xdkSetPrevNode(lastClone);
        }
        last.xdkSetParentNode(clone);
        lastClone = last;
      }
      if (last != null)
        clone.xdkSetLastChild(last);
    }

    srcNode.callUserDataHandlers((short)2, clone);
    return clone;
  }

  /**
   * Import selected nodes from the given source node.
   * @param node the source node to import from.
   * @param expr an XPath that select the target 
   *             source node(s) to import from.
   */
  public Node importNode(Node node, String expr)
    throws DOMException, XSLException
  {
    // Compiles expr with the element, or the document's element, as context. It returns null when
    // nothing matches and otherwise deep-imports only the first match; an XQException is unwrapped
    // to its XSLException cause when it has one.
    NodeList list;
    Node expected = null;
    XMLElement ie = null;
    short nodeType = node.getNodeType();
    
    if (nodeType == ELEMENT_NODE)
      ie = (XMLElement)node;
    else if (nodeType == DOCUMENT_NODE)
      ie = (XMLElement)((XMLDocument)node).getDocumentElement();

    XSLExprBase expr_;
    try
    {
      expr_ = XSLExprBase.createExpression(expr, ie, null);
    }
    catch (XQException exp)
    {
      Exception cause = exp.getException();
      if (cause != null && cause instanceof XSLException)
        throw (XSLException)cause;
      throw new XSLException(exp.getMessage());
    }

    // If the path is streamable, we can optimize it by making
    // it stream from the node.
    boolean fastsearch;
    
    // A streamable path whose anchor type is not 2 can be evaluated directly over the stream.
    if (expr_.isStreamable() &&
        (expr_.getAnchorType() != 2))
      fastsearch = true;
    else
      fastsearch = false;

    // For an element with flag 2048, the path runs with StreamingXPath from the element's offset,
    // and the first match is built by createNodeFromOffset on this document's reader clone rather
    // than being imported.
    if (fastsearch && nodeType == ELEMENT_NODE)
    {
      if (ie.isNodeFlag(2048))
      {
	ArrayList steps = expr_.getStepList();
	
	InfosetReader2 reader = ie.xdkGetReader();
	reader.seekFromObject(ie.xdkGetOffset());
	
	// We have a fast route
	StreamingXPath xpath = 
	  StreamingXPath.evaluate(reader, steps);
	
	if (xpath.next())
	{
	  // First node in the list.
	  return createNodeFromOffset(xpath.getOffset(),
				      getReaderClone(reader), null);
          
	}
	else
	  // No node in the list. return null.
	  return null;
      }
    }
    
    list = ((XMLNode)node).selectNodes(expr_);
    if (list.getLength() > 0)
      expected = list.item(0);
    if(expected==null)
    {
        return null;
    }
    return importNode(expected, true);
  }

  /**
   * The qualified name is validated against the namespace unless skipNodeNameValidate is set.
   */
  public Element createElementNS(String namespaceURI, String qualifiedName)
    throws DOMException
  {
    return (XMLElement)createElement(namespaceURI, qualifiedName,!skipNodeNameValidate);
  }

  // Optimized for internal API
  Element createElement(String namespaceURI, String qualifiedName)
    throws DOMException
  {
    // No name validation here, and a null namespace becomes "". The XTI branch stores the
    // content-manager address in data[2], where renameNode and the node-list cache read it.
    XMLElement elem;
    if (namespaceURI == null)
      namespaceURI = "";
    switch (flags & 7)
    {
      case 1:
        elem = (XMLElement)createNodeFromType(ELEMENT_NODE, namespaceURI, qualifiedName);
        QxName qxName = createQxName(namespaceURI, qualifiedName);
        elem.xdkSetQxName(qxName);
        return elem;

      case 2:
        elem = (XMLElement)createNodeFromType(ELEMENT_NODE, namespaceURI, qualifiedName);
        long nodeId = xdbCreateElement(xdbGetCtx(), this.nodeId,
                                       namespaceURI, qualifiedName);
        elem.setNodeId(nodeId);
        return elem;

      case 4:
        Object address = contentMgr.createElement(namespaceURI, qualifiedName);
        elem = (XMLElement)createNodeFromAddress(address, contentMgr);
        elem.data[2] = address;
        return elem;

      default: break;
    }
    return null;
  }
  
  /**
   * The QxName is built, and validated when requested, before the switch. A bad name therefore
   * fails for every storage kind, even though only the in-memory branch stores the QxName.
   */
  Element createElement(String namespaceURI, String qualifiedName,boolean validate)
    throws DOMException
  {
    XMLElement elem = null;
    QxName qxName=null;
    if (namespaceURI == null)
      namespaceURI = "";
    if(validate == true)
     qxName = createQxName(namespaceURI, null, null, qualifiedName,QxNameHash.Validation.VALIDATENS);
    else
     qxName = createQxName(namespaceURI, qualifiedName);
    
    switch (flags & 7)
    {
      case 1:
        elem = (XMLElement) createNodeFromType(ELEMENT_NODE, namespaceURI, qualifiedName);
        elem.xdkSetQxName(qxName);
        return elem;

      case 2:
        elem = (XMLElement) createNodeFromType(ELEMENT_NODE, namespaceURI, qualifiedName);
        long nodeId = xdbCreateElement(xdbGetCtx(), this.nodeId,
                                       namespaceURI, qualifiedName);
        elem.setNodeId(nodeId);
        return elem;

      case 4:
        Object address = contentMgr.createElement(namespaceURI, qualifiedName);
        elem = (XMLElement) createNodeFromAddress(address, contentMgr);
        elem.data[2] = address;
        return elem;

      default: break;
    }
    return null;
  }
  
  // Efficient version for internal implementation
  XMLElement createElement(QxName qxname) throws DOMException
    {
    // No validation: the caller's QxName is used as given, and the element is always in-memory.
    XMLElement elem;
    elem = (XMLElement)createNodeFromType(ELEMENT_NODE);
    elem.xdkSetQxName(qxname);
    return elem;
    }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName)
    throws DOMException
  {
    // New attributes start with the value "".
    return (XMLAttr)createAttribute(namespaceURI, qualifiedName, "",!skipNodeNameValidate);
  }

  // Optimized for internal API
  Attr createAttribute(String namespaceURI, String qualifiedName, String value)
    throws DOMException
  {
      // Internal attribute factory with no name validation. Attributes whose local part or prefix
      // is "xmlns" get flag 262144: "xmlns" and "xmlns:p" are marked, "p:q" is not.
      QxName qxName;
    XMLAttr attr;
    if (namespaceURI == null)
      namespaceURI = "";
    switch (flags & 7)
    {
      case 1:
        attr = (XMLAttr)createNodeFromType(ATTRIBUTE_NODE,
                                           namespaceURI,
                                           qualifiedName);
        qxName = createQxName(namespaceURI, qualifiedName);
        attr.xdkSetQxName(qxName);
        attr.xdkSetNodeValue(value);
        attr.setNodeFlag(AUTO_EVENTS);
        String localPart = qxName.getLocalPart();
        String prefix  = qxName.getPrefix();
        if (("xmlns".equals(localPart)) ||
            ("xmlns".equals(prefix)))
          attr.setNodeFlag(262144);
        return attr;
        
      case 2:
        attr = (XMLAttr)createNodeFromType(ATTRIBUTE_NODE,
                                           namespaceURI,
                                           qualifiedName);
        long nodeId = xdbCreateAttribute(xdbGetCtx(), this.nodeId,
                                         namespaceURI,
                                         qualifiedName, value);
        attr.setNodeId(nodeId);
        return attr;
        
      case 4:
        Object address = contentMgr.createAttribute(namespaceURI,
                                                    qualifiedName);
        attr = (XMLAttr)createNodeFromAddress(address, contentMgr);
        attr.data[2] = address;
        // The manager is positioned on the new attribute before the namespace test and again
        // before its value is set.
        contentMgr.seek(address);
        if (contentMgr.isNamespaceNode())
          attr.setNodeFlag(262144);
        contentMgr.seek(address);
        attr.setNodeFlag(AUTO_EVENTS);
        contentMgr.setNodeValue(value);
        return attr;
        
      default: break;
    }
    return null;
  }
  /**
   * Same as the three-argument version, except that the QxName is built first, with
   * namespace-aware validation when validate is true.
   */
  Attr createAttribute(String namespaceURI, String qualifiedName, String value,boolean validate )
  throws DOMException
  {
    if (namespaceURI == null)
      namespaceURI = "";
      QxName qxName=null; 
      if(validate == true)
         qxName = createQxName(namespaceURI, null, null, qualifiedName,QxNameHash.Validation.VALIDATENS);
      else
         qxName = createQxName(namespaceURI, qualifiedName);
    
    switch (flags & 7)
    {
      case 1:
        XMLAttr attr = (XMLAttr)createNodeFromType(ATTRIBUTE_NODE,
                                           namespaceURI,
                                           qualifiedName);
        attr.xdkSetQxName(qxName);
        attr.xdkSetNodeValue(value);
        attr.setNodeFlag(AUTO_EVENTS);
        String localPart = qxName.getLocalPart();
        String prefix  = qxName.getPrefix();
        if (("xmlns".equals(localPart)) ||
            ("xmlns".equals(prefix)))
          attr.setNodeFlag(262144);
        return attr;
        
      case 2:
        attr = (XMLAttr)createNodeFromType(ATTRIBUTE_NODE,
                                           namespaceURI,
                                           qualifiedName);
        long nodeId = xdbCreateAttribute(xdbGetCtx(), this.nodeId,
                                         namespaceURI,
                                         qualifiedName, value);
        attr.setNodeId(nodeId);
        return attr;
        
      case 4:
        Object address = contentMgr.createAttribute(namespaceURI,
                                                    qualifiedName);
        attr = (XMLAttr)createNodeFromAddress(address, contentMgr);
        attr.data[2] = address;
        contentMgr.seek(address);
        if (contentMgr.isNamespaceNode())
          attr.setNodeFlag(262144);
        contentMgr.seek(address);
        attr.setNodeFlag(AUTO_EVENTS);
        contentMgr.setNodeValue(value);
        return attr;
        
      default: break;
    }
    return null;
  }


  /**
   * Same search as getElementsByTagName, filtered by namespace; a null namespace becomes "", and
   * both strings are interned.
   */
  public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
  {
    if (namespaceURI == null)
      namespaceURI = "";
    switch (flags & 7)
    {
      case 4:
      case 1:
        XMLElement e = (XMLElement)getDocumentElement();
        if (e == null)
          return new XMLNodeList();

        localName = localName.intern();
        XMLNodeList l = new XMLNodeList();
        return (XMLNodeList)e.getElementsByTagName(localName, l, e, 
                                                   namespaceURI.intern());
      case 2:
        long nodeId =
          xdbGetElementsByTag(xdbGetCtx(), this.nodeId, namespaceURI,
                              localName);
        if (nodeId!=0L)
          return new XMLNodeList(this, nodeId);
        break;
      default:
        break;
    }
    return null;
  }

  /**
   * Returns null while no ID has been registered through addID, for XDB documents as well, where
   * the native lookup is then skipped.
   */
  public Element getElementById(String elementId)
  {
    if (ids == null)
      return null;
    switch (flags&7)
    {
      case 1:
      case 4: 
        return (XMLElement) ids.get(elementId);
      case 2:
        long nodeId = xdbGetElementById(xdbGetCtx(), this.nodeId, elementId);
        if (nodeId!=0L)
          return (Element)xdbGetNodeFromId(nodeId, ELEMENT_NODE);
        break;
      default:
        break;
    }
    return null;
  }      

  /**
   * Prefers the first element registered under a duplicated ID, falling back to the current entry.
   */
  public Element getFirstElementById(String elementId)
  {
    if (ids == null)
      return null;

    switch (flags&7)
    {
      case 1:
      case 4:
	XMLElement element = 
	  (firstIds == null) ? null : (XMLElement) firstIds.get(elementId);
	if (element != null)
	  return element;
	else
	  return getElementById(elementId);
      case 2:
	return getElementById(elementId);
      default:
        break;
    }
    return null;
  }
  
  /**
   * Only in-memory documents report the input encoding; XTI returns null.
   */
  public String getInputEncoding()
  {
	switch (flags & 7)
	{
      case 1:
	return inputEncoding;
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
        break;
    }
    return null;
  }

  void setInputEncoding(String inputEncoding)
  {
    this.inputEncoding = inputEncoding;
  }

  /**
   * Unlike getEncoding, the in-memory path returns the raw field, which is null when no encoding
   * was set; XTI asks the content manager.
   */
  public String getXmlEncoding()
  {
      switch(flags&7)
      {
      case 1:
	return encoding;
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      case 4:
	return ((XTIContentManager)getContentMgr()).getXMLEncoding();
      default:
	break;
      }
    return null;
  }
  /**
   * In-memory: true only for "yes", in any letter case.
   */
  public boolean getXmlStandalone()
  {
      switch(flags&7)
      {
      case 1:
	if(this.standalone != null && 
	   this.standalone.equalsIgnoreCase("yes"))
	   return true;
	return false;	  
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      case 4:
	return ((XTIContentManager)contentMgr).getStandalone();
      default:
	break;
      }
    return false;
	
  }
  /**
   * The XTI branch writes the standalone field, while getXmlStandalone for XTI reads the content
   * manager instead.
   */
  public void setXmlStandalone(boolean xmlStandalone) throws DOMException
  {
      switch(flags&7)
      {
      case 1:
      case 4:
	if(xmlStandalone == true)
	  this.standalone="yes";
	else
	  this.standalone="no";
	return;  
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
	break;
      }
	
  }
  public String getXmlVersion()
  {
      switch(flags&7)
      {
      case 1:
	if(this.version != null)
	  return this.version;
	else
	  return "1.0";
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      case 4:
	return ((XTIContentManager)contentMgr).getXmlVersion();
      default:
	break;
      }
    return null;
  }
  /**
   * Only "1.0" and "1.1" are accepted. For XTI the field is set here, while getXmlVersion reads
   * the content manager.
   */
  public void setXmlVersion(String xmlVersion) throws DOMException
  {
      switch(flags&7)
      {
      case 1:
      case 4:
    
	if(xmlVersion.equals("1.0") || xmlVersion.equals("1.1"))
	  this.version=xmlVersion;
	else
	  throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
				      9,
				      err,
				      XMLUtil.nodeTypeToString(DOCUMENT_NODE));
	return;
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
	break;
      }
	return;
  }
 
  /**
   * In-memory and XTI documents keep this setting on err.
   */
  public boolean getStrictErrorChecking()
  {
      switch(flags&7)
      {
      case 1:
      case 4:
	return err.getStrictErrorChecking();
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                 getXMLError());
      default:
	break;
      }
    return false;
  }
  public void setStrictErrorChecking(boolean strictErrorChecking)
  {

      switch(flags&7)
      {
	  case 1:
	  case 4:
	      err.setStrictErrorChecking(strictErrorChecking);
	  return;
	  case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	  default:
	      break;
      }
  }

  /**
   * After setDocumentURI, the stored URI is returned as it is, even when null; before that, the
   * system-id lookup through the debug info is used.
   */
  public String getDocumentURI()
  {
      switch(flags&7)
      {
      case 1:
      case 4:
	if(docuriset)
	  return sysId;
	else
	  return getSystemId();
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
	break;
      }
    return null;
  }

  public void setDocumentURI(String documentURI)
  {
      switch(flags&7)
      {
      case 1:
      case 4:
	this.sysId = documentURI;
	docuriset = true;
	return;  
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
	break;
      }
  }

  /**
   * The configuration is created on first request and then reused.
   */
  public DOMConfiguration getDomConfig()
  {
    switch(flags&7)
    {
    case 1:
    case 4:
      if(config == null)
	config = new XMLDOMConfiguration(this);
      return config;
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
				21997,
				getXMLError());
    default:
      break;
    }
    return null;

}
  /**
   * Pending error messages are flushed to the handlers after normalising; failures during the
   * flush are ignored.
   */
  public void normalizeDocument()
  {
      switch(flags&7)
      {
      case 1:
      case 4:
	super.normalizeDocument();
        try
        {
          getXMLError().flushErrors(); // send messages upto error handlers now
        } catch (Exception exp) {}
	return;   
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      default:
	break;
      }
  }
  /**
   * Refused for any access mode above 0 and for XDB documents. Elements are renamed in place, then
   * attributes that were not specified are removed and the defaults for the new name added. An
   * in-memory attribute is detached from its owner before the rename and attached again
   * afterwards, so the owner sees the new name.
   */
  public Node renameNode(Node n, String namespaceURI, String qualifiedName)
    throws DOMException
  {
    if (getAccessMode()>0)
      throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                21028,
                                getXMLError(), getAccessString());
    else if ((flags&7)==2)
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                21997,
                                getXMLError());

    checkDocument((XMLNode)n);
    Node retNode=null;
    QxName qxname=null;
    short type = n.getNodeType();
    switch (type)
    {
      case ELEMENT_NODE:
      {
        retNode=(XMLElement)n;
        if (namespaceURI==null)
          namespaceURI="";
        if(skipNodeNameValidate==false)
            qxname = createQxName(namespaceURI, null, null, qualifiedName,QxNameHash.Validation.VALIDATENS);
        else
            qxname = createQxName(namespaceURI,qualifiedName);

        switch (flags&7)
        {
          case 1:
            ((XMLElement)retNode).xdkSetQxName(qxname);
            break;
          case 4:
            ContentManager cm = ((XMLNode)n).getContentMgr();
            cm.seek(((XMLNode)n).data[2]);
            cm.setQName(namespaceURI, qualifiedName);
            break;
        }
        ((XMLElement)retNode).checkNamespace();

        XMLAttr attr = (XMLAttr)((XMLElement)n).getFirstAttribute();
        while(attr != null)
        {   
    	    // Defaults that belonged to the old name are removed first, so that
    	    // checkDefaultAttributes adds those of the new name.
    	    if (!attr.getSpecified())
            {
		XMLAttr next = (XMLAttr)attr.getNextAttribute();
		((XMLElement)n).removeAttributeNode(attr);
		attr = next;
            }
	    else
		attr = (XMLAttr)attr.getNextAttribute();
         }
         ((XMLElement)n).checkDefaultAttributes();
	 
	 ((XMLNode)n).callUserDataHandlers((short)4,retNode);
	 // Scalable in-memory documents call xdkKeepNode on the renamed node.
	 if (scalable && (flags&7)==1)
	   ((XMLElement)n).xdkKeepNode();
	 break;	
      }
      case ATTRIBUTE_NODE:
      {
        XMLAttr attr = (XMLAttr)n;
        XMLElement owner = (XMLElement)((XMLAttr)n).getOwnerElement(); 
        if(owner !=null && ((flags&7)==1))
            owner.removeAttributeNode((Attr)n);

        retNode=attr;
        if (namespaceURI==null)
          namespaceURI="";
        
        if(skipNodeNameValidate==false)
            qxname =createQxName(namespaceURI, null, null, qualifiedName,QxNameHash.Validation.VALIDATENS);
        else
            qxname =createQxName(namespaceURI,qualifiedName);

        switch (flags&7)
        {
          case 1:
            ((XMLAttr)retNode).xdkSetQxName(qxname);
            if (("xmlns".equals(qxname.getLocalPart())) ||
                ("xmlns".equals(qxname.getPrefix())))
            attr.setNodeFlag(262144);
            break;
          case 4:
            ContentManager cm = ((XMLNode)n).getContentMgr();
            cm.seek(((XMLNode)n).data[2]);
            cm.setQName(namespaceURI, qualifiedName);
            if (("xmlns".equals(XMLUtil.getLocalName(qualifiedName))) ||
                ("xmlns".equals(XMLUtil.getPrefix(qualifiedName))))
                  attr.setNodeFlag(262144);
            break;
        }
	attr.checkNamespace();
	if(owner !=null && ((flags&7)==1))
            owner.setAttributeNode(attr);
        
	((XMLNode)n).callUserDataHandlers((short)4,retNode);
          
	if (scalable && (flags&7)==1)
	  attr.xdkKeepNode();
	break;
	}
      default:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21025,
                                  err,
                                  XMLUtil.nodeTypeToString(type));
    }
    return retNode;
  }

    /**
     * In-memory only, and a root is required. The iterator listens on this document for traversal
     * delete and replace events. TRAVERSAL_EVENTS stays set, and if AUTO_EVENTS was clear before
     * the listeners were added, it is cleared again.
     */
    public NodeIterator createNodeIterator(Node root, int whatToShow,
                                         NodeFilter filter, boolean entityRefs)
    throws DOMException
    {
	switch(flags&7)
	{
	    case 1:
	    if(root==null)
		throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
					  21014,
					  err, "null", "root");
    
	    XMLNodeIterator iterator = new XMLNodeIterator((XMLNode)root, whatToShow,
							   filter, entityRefs);
	    setNodeFlag(TRAVERSAL_EVENTS);
	    
	    boolean autoEvents = isNodeFlag(AUTO_EVENTS);
            addEventListener("TRAVERSAL_DELETE_EVENT", iterator, false);
            addEventListener("TRAVERSAL_REPLACE_EVENT", iterator, false);
            if(!autoEvents)
                resetNodeFlag(AUTO_EVENTS);
	    return iterator;
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;
    }
    public TreeWalker createTreeWalker(Node root, int whatToShow,
                                     NodeFilter filter, boolean entityRefs)
        throws DOMException
    {
	switch(flags&7)
	{
	    case 1:
	    if(root==null)
		throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
					  21014,
					  err, "null", "root");
	    return new XMLTreeWalker((XMLNode)root, whatToShow,
				    filter, entityRefs);
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;

    }

    /**
     * The new range starts collapsed at offset 0 of this document and listens for the six range
     * events. RANGE_EVENTS stays set, and AUTO_EVENTS is restored as in createNodeIterator.
     */
    public Range createRange()
    {
	switch(flags&7)
	{
	    case 1:
	    XMLRange result = new XMLRange();
	    result.init(this, this, 0, 0,this);
	    setNodeFlag(RANGE_EVENTS);
	    boolean autoEvent = isNodeFlag(AUTO_EVENTS);
	    addEventListener("RANGE_SETTEXT_EVENT", result, false);
	    addEventListener("RANGE_INSERTTEXT_EVENT", result, false);
	    addEventListener("RANGE_DELETETEXT_EVENT", result, false);
	    addEventListener("RANGE_INSERT_EVENT", result, false);
	    addEventListener("RANGE_DELETE_EVENT", result, false);
	    addEventListener("RANGE_REPLACE_EVENT", result, false);
	    if(!autoEvent)
	        resetNodeFlag(AUTO_EVENTS);
	    return result; 
	    
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;

    }


    /**
     * "MutationEvents" yields a mutation event; any other type yields a plain XMLDOMEvent.
     */
    public Event	createEvent(String eventType)
    {
	switch(flags&7)
	{
	    case 1:
	    if ("MutationEvents".equals(eventType))
            {
		return new XMLDOMMutationEvent(eventType);
            }               
	    else
            {
		return new XMLDOMEvent(eventType);
            }
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;
    }

    public MutationEvent createMutationEvent(String eventType)
    {
	switch(flags&7)
	{
	    case 1:
		return new XMLDOMMutationEvent(eventType);
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;

    }

    public Event	createRangeEvent(String eventType)
    {
	switch(flags&7)
	{
	    case 1:
		return new XMLRangeEvent(eventType);
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;
    }
    public Event	createTraversalEvent(String eventType)
    {
	switch(flags&7)
	{
	    case 1:
		return new XMLTraversalEvent(eventType);
	    case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                        21997,
                                        getXMLError());
	    default:
	    break;
	}
	return null;
    }


    
    /**
     * A null schema is ignored; failures while building the schema path table are swallowed, and
     * the schema is stored anyway.
     */
    public void setSchema(XMLSchema inschm)
    {
	if (inschm != null)
	{
	    try{inschm.buildSchemaPathTable();}catch(Exception e){}
	    this.schema = inschm;
	}
    }

    public XMLSchema getSchema()
    {
	return this.schema;
    }

    /**
     * Created on first use. Returns null when the validator cannot be built, leaving the field
     * null so the next call tries again.
     */
    XSDValidator getValidator()
    {
	if (validator ==null)
	{
	    try{validator = new XSDValidator();}
	    catch(XSDException e){return null;}
	}
	return validator;
    }
    
    public boolean getContinuousValidityChecking ()
    {
      switch(flags&7)
      {
        case 1 :
	case 4:
	  return validChecking;
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
      return false;
    } 
    
    /**
     * A schema must be set first. The field is updated before validation runs, so it stays true
     * even when the immediate validation returns 6 and VALIDATION_ERR is raised.
     */
    public void setContinuousValidityChecking (boolean continuousValidityChecking)
				throws DOMException, ExceptionVAL
    {
      switch(flags&7)
      {
        case 1:	
	case 4:
	  if (schema==null)
	    throw new ExceptionVAL((short)71,"No Schema Availabel");
	  this.validChecking = continuousValidityChecking;
          if (continuousValidityChecking ==true){
	    short valRet = validateDocument();
	    if(valRet ==6)
              throw new XMLDOMException(DOMException.VALIDATION_ERR);	  
	  }
	  return;
        case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
    }
    
    /**
     * Returns null when there is no schema, or no schema for namespaceURI (null counting as "");
     * otherwise returns one name per element declaration in that schema.
     */
    public NameList getDefinedElements(String namespaceURI)
    {
      switch (flags&7)
      {
        case 1:
	  if (namespaceURI == null)
	    namespaceURI ="";
          XMLSchema tmpSchema = getSchema();
          XMLNameList retList = null;
	  if (tmpSchema !=null)
	  {
	    XMLSchemaNode xnode = tmpSchema.getSchemaByTargetNS(namespaceURI);
	    if (xnode !=null)
	    {
	      XSDNode[] eleSet = xnode.getElementSet();
	      retList = new XMLNameList(eleSet.length);
	      for(int i=0;i < eleSet.length;i++)
	      {
	        XSDElement xe = (XSDElement)eleSet[i];
			retList.addName(xe.getTargetNS(),xe.getName());
	      }
	    }
	  }
	  return retList;
        case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
      return null;
    }
 
    /**
     * Validates from the document element with flag 4. A document without one gives 5, and any
     * storage kind other than in-memory, XTI and XDB gives 7.
     */
    public short validateDocument  ()
    {
      switch (flags&7)
      {
        case 1:
	case 4:
          return nodeValidity((short)4);
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                  getXMLError());
	default:
	  break;
      }
      return 7;
    }
    
    public short nodeValidity (short sflag)
    {
      switch (flags&7)
      {
        case 1:
	case 4:
	  XMLElement root = (XMLElement)getDocumentElement();
          if (root !=null){
            return root.nodeValidity(sflag);
	  }		
	  else 
	    return 5;
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
      return 7;
    }

    /**
     * With checkChild set, the result comes from the document element, which must exist; otherwise
     * the result is true.
     */
    boolean isWellForm(boolean checkChild, boolean checkAtt)
    {
      if (checkChild)
        return ((XMLElement)getDocumentElement()).isWellForm(checkChild, checkAtt);
      else
        return true;
    }

    /* BEGIN DocumentEdit API
       A document accepts at most one document element and one doctype.
     */


    public short canInsertBefore (Node newChild, Node refChild)
    {
      // Applies insertBefore's checks without changing anything: 6 where insertBefore would throw
      // under the element or doctype rules, 5 otherwise, and 7 for unknown storage kinds.
      switch (flags&7)
      {
        case 1:
	case 4:
	  short ntype = newChild.getNodeType();
	  if(refChild!=null && refChild instanceof DTD && ntype==ELEMENT_NODE)
            return 6;
          if (ntype == ELEMENT_NODE){
            if (getDocumentElement()!=null)
	      return 6;
	  }	
	  else if (ntype ==DOCUMENT_TYPE_NODE){
	    if (getDoctype()!=null)
	      return 6;
	  }
	  return 5;
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
      return 7;
    }
    
    /**
     * Returns 6 for the document element, 5 for any other child of this document, and 7 for null
     * or for a node whose parent is not this document.
     */
    public short canRemoveChild (Node oldChild)
    {
      switch(flags&7)
      {
        case 1 :
	case 4:
  	  Element xe = getDocumentElement();
	  Node parent;
	  if(oldChild !=null){
  	    parent = oldChild.getParentNode();
	  }	
	  else{
	    parent = null;
	  }
	  if ((oldChild == xe) && (oldChild!=null))
            return 6;
	  else if(this == parent)
            return 5;
	  return 7;
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                  getXMLError());
	default:
	  break;
      }
    return 7;
    }
    /**
     * A null oldChild gives 6; otherwise applies replaceChild's rules, comparing nodes by identity
     * where replaceChild uses equals.
     */
    public short canReplaceChild (Node newChild, Node oldChild)
    {
        
      switch(flags&7)
      {
        case 1:
	case 4:
	  if (oldChild ==null)
            return 6;
	  short ntype =  newChild.getNodeType();
          if (ntype == ELEMENT_NODE){
            XMLElement e = (XMLElement)getDocumentElement();
	    if (e!=null){
	      if (oldChild != e)
                return 6;
	    }	
	  }
	  else if (ntype ==DOCUMENT_TYPE_NODE){
	    XMLNode e3 = (XMLNode)getDoctype();
	    if (e3!=null){
	      if (oldChild != e3)
                return 6;
	    }	
	  }
	  return 5;
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
      return 7;
    }   
    /**
     * Applies appendChild's one-element and one-doctype checks and returns 6 where appendChild
     * would throw.
     */
    public short canAppendChild (Node newChild)
    {
      switch (flags&7)
      {
        case 1:
	case 4:
	  short ntype = newChild.getNodeType();
          if (ntype == ELEMENT_NODE){
            if (getDocumentElement()!=null)
	      return 6;
	  }	
	  else if (ntype ==DOCUMENT_TYPE_NODE){
	    if (getDoctype()!=null)
	      return 6;
	  }
	  return 5;
	case 2: 
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                    21997,
                                    getXMLError());
	default:
	  break;
      }
      return 7;
    }
    /* END DocumentEdit API*/

    public DOMConfiguration getConfig()
    {
      return getDomConfig();
    }


  // Streaming API

  void writeNodeInfo(InfosetWriter writer, boolean document, boolean writeFrag)
  {
    // Brackets the document between event 7, which carries the raw declaration fields, and event
    // 8. Children are written in between only when document is true, and each event is committed
    // with save().
    writer.createEvent(7);
    writer.setVersion(version);
    writer.setEncoding(encoding);
    writer.setStandalone(standalone);
    writer.save();
    if (document)
      writeChildNodes(writer, writeFrag);
    writer.createEvent(8);
    writer.save();
  }

  void readNodeInfo(InfosetReader reader, boolean document)
  {
    // Encoding and standalone are read only when the reader reports a version.
    String v = reader.getVersion();
    if (v!=null)
    {
      setVersion(v);
      setEncoding(reader.getEncoding());
      setStandalone(reader.getStandalone());
    }
    
    if (document)
      readChildNodes(reader);
  }

  /**
   * Each type maps to a new node owned by this document; types 13, 14 and 15 produce ElementDecl,
   * AttrDecl and XMLDeclPI nodes. A DOCUMENT_NODE becomes a new XDB-kind document with native id 0
   * that shares this connection.
   */
  protected XMLNode createNodeFromType(short type, String URI, String name,
                                       XMLNode parent)
  {
    XMLNode node;

    switch (type)
    {
      case DOCUMENT_NODE:
        XMLDocument doc = new XMLDocument(xdbGetCtx() , 0);
        doc.conn = conn;        
        node = (XMLNode) doc;
        break;
      case COMMENT_NODE:
        node = new XMLComment(this);
        break;
      case DOCUMENT_FRAGMENT_NODE :
        node = new XMLDocumentFragment(this);
        break;
      case TEXT_NODE:
        node = new XMLText(this);
        break;
      case CDATA_SECTION_NODE:
        node = new XMLCDATA(this);
        break;
      case PROCESSING_INSTRUCTION_NODE:
        node = new XMLPI(this);
        break;
      case DOCUMENT_TYPE_NODE:
        node = new DTD(this);
        break;
      case ELEMENT_NODE:
        node = new XMLElement(this);
        break;
      case ENTITY_NODE:
        node = new XMLEntity(this);
        break;
      case ATTRIBUTE_NODE:
        node = new XMLAttr(this);
        break;
      case ENTITY_REFERENCE_NODE:
        node = new XMLEntityReference(this);
        break;
      case NOTATION_NODE:
        node = new XMLNotation(this);
        break;
      case 13:
        node = new ElementDecl(this);
        break;
      case 14:
        node = new AttrDecl(this);
        break;
      case 15:
        node = new XMLDeclPI(this);
        break;
      default:
        node = null;
    }
    
    return node;
  }

  /**
   * Same mapping as the four-argument version; the create* methods of this document call this
   * form.
   */
  protected XMLNode createNodeFromType(short type, String URI, String name)
  {
    XMLNode node;

    switch (type)
    {
      case DOCUMENT_NODE:
        XMLDocument doc = new XMLDocument(xdbGetCtx(), 0);
        doc.conn = conn;        
        node = (XMLNode) doc;
        break;
      case COMMENT_NODE:
        node = new XMLComment(this);
        break;
      case DOCUMENT_FRAGMENT_NODE :
        node = new XMLDocumentFragment(this);
        break;
      case TEXT_NODE:
        node = new XMLText(this);
        break;
      case CDATA_SECTION_NODE:
        node = new XMLCDATA(this);
        break;
      case PROCESSING_INSTRUCTION_NODE:
        node = new XMLPI(this);
        break;
      case DOCUMENT_TYPE_NODE:
        node = new DTD(this);
        break;
      case ELEMENT_NODE:
        node = new XMLElement(this);
        break;
      case ENTITY_NODE:
        node = new XMLEntity(this);
        break;
      case ATTRIBUTE_NODE:
        node = new XMLAttr(this);
        break;
      case ENTITY_REFERENCE_NODE:
        node = new XMLEntityReference(this);
        break;
      case NOTATION_NODE:
        node = new XMLNotation(this);
        break;
      case 13:
        node = new ElementDecl(this);
        break;
      case 14:
        node = new AttrDecl(this);
        break;
      case 15:
        node = new XMLDeclPI(this);
        break;
      default:
        node = null;
    }
    
    return node;
  }

  /**
   * Positions the manager on the address and lets its node type pick the wrapper. A DOCUMENT_NODE
   * address returns this document itself, and unsupported types return null. Attributes get
   * AUTO_EVENTS and, for namespace nodes, flag 262144.
   */
  protected XMLNode createNodeFromAddress(Object address,
                                          ContentManager mgr)
  {
    mgr.seek(address);
    short type = mgr.getNodeType();
    XMLNode node;
    switch (type)
    {
      case DOCUMENT_NODE:
        return this;
      case COMMENT_NODE:
        node = new XMLComment(this);
        break;
      case DOCUMENT_FRAGMENT_NODE :
        node = new XMLDocumentFragment(this);
        break;
      case TEXT_NODE:
        node = new XMLText(this);
        break;
      case CDATA_SECTION_NODE:
        node = new XMLCDATA(this);
        break;
      case PROCESSING_INSTRUCTION_NODE:
        node = new XMLPI(this);
        break;
      case ELEMENT_NODE:
        node = new XMLElement(this);
        break;
      case ATTRIBUTE_NODE:
        node = new XMLAttr(this);
        node.setNodeFlag(AUTO_EVENTS);
        if (mgr.isNamespaceNode())
          node.setNodeFlag(262144);
        break;
      default:
        return null;
    }
    node.setContentManager(mgr);
    node.setNodeAddress(address);
    return node;
  }

  /**
   * Builds one node from a stream offset and records where its first child or next sibling starts,
   * leaving the rest of the tree in the stream; a null offset gives null.
   */
  XMLNode createNodeFromOffset(Object offset, InfosetReader2 r, XMLNode last)
    throws DOMException
  {
    if (offset == null)
      return null;
    XMLNode n;
    r.seekFromObject(offset);
    int type = r.getEventType();
    switch (type)
    {
      case 1 : // element start
      {
        // While an element whose type name is not a built-in simple type is being created, flag
        // 16384 is set on this document; it is cleared right after.
        QxName qx = (QxName)r.getTypeName();
        if (qx != null && XSDSimpleType.getBuiltInTypeId(qx)<0)
          setNodeFlag(16384);
        n = createNodeFromType(ELEMENT_NODE, null, null, last);
        resetNodeFlag(16384);
        n.xdkSetOffset(offset, r);
        n.readNodeInfo(r, false);

        // Any event other than 2 right after the start is taken as the first child. On event 2 the
        // reader moves one step further, and a next-sibling offset is recorded unless that event
        // is 2 or 8.
        r.next();
        if (r.getEventType() != 2)
        {
          n.xdkSetFirstChild(r.getOffsetObject());
          // Now the first child is available and the last
          // child is not available.
          n.setNodeFlag(32768);
          n.setNodeFlag(4096);
        }
        else
        {
          r.next();
          type = r.getEventType();
          if (type == 2 ||
              type == 8)
            return n;
          n.xdkSetNextNode(r.getOffsetObject());
        }
        return n;
      }
      case 3 : // processing instruction
        n = createNodeFromType(PROCESSING_INSTRUCTION_NODE, null, null, last);
        break;
      case 4 :
      case 6 : // character data
        n = createNodeFromType(TEXT_NODE, null, null, last);
        break;
      case 5 : // comment
        n = createNodeFromType(COMMENT_NODE, null, null, last);
        break;
      case 11 : // doctype
        n = createNodeFromType(DOCUMENT_TYPE_NODE, null, null, last);
        break;
      case 12 : // CDATA section
        n = createNodeFromType(CDATA_SECTION_NODE, null, null, last);
        break;
      default :
        return null;
    }
    // Non-element nodes read their own info (a doctype together with its children), and the reader
    // then moves past them. Unless that lands on event 2 or 8, the next sibling's offset is
    // recorded. Flag 2048 is set here, which the element branch above does not do.
    n.xdkSetOffset(offset, r);
    if (type == 11)
      n.readNodeInfo(r, true);
    else
      n.readNodeInfo(r, false);
    r.hasNext();
    r.next();
    type = r.getEventType();
    if (type != 2 && type != 8)
      n.xdkSetNextNode(r.getOffsetObject());
    n.setNodeFlag(2048);
    return n;
  }

  /**
   * Skips the node at offset, including its content, and returns the next event's offset, or null
   * at the end of the stream.
   */
  Object getNextOffset(Object offset, InfosetReader2 r)
  {
    r.seekFromObject(offset);
    r.skip();
    if (!r.hasNext())
      return null;
    r.next();
    return r.getOffsetObject();
  }

  /**
   * Delegates with an empty URI and name.
   */
  protected XMLNode createNodeFromType(short type)
  {
    return createNodeFromType(type, "", "");
  }

  /**
   * Prepares an in-memory document: a 10-slot data array with the document in slot 0, nodeId 1,
   * and currentId with high word 1 and low word 0, so the first xdkIncCurrentId call starts a new
   * slot array.
   */
  void xdkDocInit()
  {
    data = new Object[10];
    data[0] = this;
    nodeId = 1;
    currentId = 4294967296L;
  }
  
  /**
   * Hands out an id whose high 32 bits count the ids issued and whose low 32 bits index the node's
   * first slot in currentData. With COMPACT_OFF only the count advances, and the returned index is
   * 1. Otherwise a new array is started when none exists or the request does not fit in the
   * current one.
   */
  long xdkIncCurrentId(int size)
  {
    if (isNodeFlag(COMPACT_OFF))
    {
      currentId = (currentId&0xFFFFFFFF00000000L)+4294967296L;
      return currentId+1;
    }
    if (currentData == null ||
        (int)currentId+size>currentData.length)
    {
      // Example: after xdkDocInit, a request for 5 slots creates a 1024-slot array and returns
      // high 1, index 1, leaving currentId at high 2, index 6. A following request for 3 slots
      // returns high 2, index 6 and leaves high 3, index 9.
      if (currentData == null)
        currentData = new Object[DATA_ARRAY_SMALL];
      else if (currentData.length == DATA_ARRAY_SMALL)
        currentData = new Object[DATA_ARRAY_SMALL<<1];
      else
        currentData = new Object[DATA_ARRAY_LARGE];
      // Slot 0 of each new array holds the document, and index 1 is its first free slot; the count
      // in the high word carries over from array to array.
      currentData[0] = this;
      currentId &= 0xFFFFFFFF00000000L;
      currentId += 1;
    }
    long retId = currentId;
    currentId += 4294967296L;
    currentId += size;
    return retId;
  }

  /**
   * Type 1 reads the OCI environment, service-context and error handles from the connection
   * properties as decimal longs and creates a native context from them; type 2 lets XMLType create
   * the context; any other type gives 0.
   */
  private long xdbCreateContextFromConn(Connection conn_)
    throws SQLException
  {
    m_conntype = XMLType.getConnType(conn_);
    long ctx=0L;    
    
    switch (m_conntype) {
        case 1:
	    Properties oci_handles =  (((OracleConnection)conn_).getOCIHandles());
            long localHandle = Long.parseLong(oci_handles.getProperty("OCIEnvHandle"));
            long localSvcHandle = Long.parseLong(oci_handles.getProperty("OCISvcCtxHandle"));
            long localErrHandle = Long.parseLong(oci_handles.getProperty("OCIErrHandle"));
            ctx = xdbCreateContext(localHandle, localSvcHandle, localErrHandle);
        break;
        case 2:
            ctx = XMLType.createContext(conn_);
        break;  
    }                    
    return ctx;  
  } 


  /**
   * Weak reference to a cached node list that remembers the node it was built for, so that once
   * the list is collected, nl_init can remove the entry for that node and clear flag 32 on it.
   */
  class NodeList_cache extends WeakReference
  {
    XMLNode parent;
    NodeList_cache(XMLNode n, NodeList l, ReferenceQueue refQ)
    {
      super(l, refQ);
      parent = n;
    }
  }
  HashMap nodelist_caches;
  ReferenceQueue nodelist_freeq;

  /**
   * Returns the child list for n, cached per node (per content-manager address for XTI nodes)
   * behind a weak reference so unused lists can be collected. Entries whose lists were collected
   * are purged first, and a missing or collected list is rebuilt. Flag 32 is set on n on every
   * call; the method locks this document, as nl_reset does.
   */
  synchronized NodeList nl_init(XMLNSNode n) {
    Object parent = null;
    if  ((n.flags & 7)==4)
      parent = n.data[2];

    if (nodelist_caches == null) {
        nodelist_caches = new HashMap();
        nodelist_freeq = new ReferenceQueue();
    }
    NodeList_cache ref;
    while ( (ref = (NodeList_cache) nodelist_freeq.poll() ) != null)
    {
      nodelist_caches.remove(ref.parent);
      ref.parent.resetNodeFlag(32);
    }

    if (parent == null){
      ref = (NodeList_cache)nodelist_caches.get(n);
    } else {
      ref = (NodeList_cache)nodelist_caches.get(parent);
    }
    NodeList nl = null;
    if (ref!=null)
      nl = (NodeList) ref.get();
    if (nl == null) {
      nl = new XMLNodeList(n);
      ref = new NodeList_cache(n, nl, nodelist_freeq);
      if (parent == null){
        nodelist_caches.put(n, ref);
      } else {
        nodelist_caches.put(parent, ref);
      }
    }
    n.setNodeFlag(32);
    return nl;
  }
    
  /**
   * Tells a still-live cached list for n to drop its cached contents; an XTI node returns at once
   * when no cache exists yet.
   */
  synchronized void nl_reset(XMLNode n) {
    Object parent = null;

    if  ((n.flags & 7)==4) {
      if (nodelist_caches == null)
        return;
      parent = n.data[2];
    }

    NodeList_cache ref;
    if (parent == null){
      ref = (NodeList_cache)nodelist_caches.get(n);
    } else {
      ref = (NodeList_cache)nodelist_caches.get(parent);
    }

    if (ref != null) {
      XMLNodeList nl = (XMLNodeList) ref.get();
      if (nl != null){
        nl.reset_cache();
      }
    }
    return;
  }

  /**
   * Finds the XMLNode whose offset is the given FDOM node. It first searches this document when
   * its reader is an FDOMInfosetReader. If that finds nothing, it climbs from n to its root,
   * builds a node over a new FDOMInfosetReader at that root, and searches from there; it returns
   * null when nothing matches.
   */
  public XMLNode getXMLNodeFromNode(Node n)
  {
    XMLNode xn = null;
    if (xdkGetReader() instanceof FDOMInfosetReader)
	xn = fetchXMLNodeFromNode(this, n);
    if (xn == null)
    {
      // Not found in this document: build a tree from the root of the node
      Node parentNode = n.getParentNode();
      Node curNode = n;
      while (parentNode != null)
      {
        curNode = parentNode;
        parentNode = parentNode.getParentNode();
      }
      FDOMInfosetReader fir = new FDOMInfosetReader(curNode);
      XMLNode xn1 = 
        createNodeFromOffset(curNode, fir, null);
      xn = fetchXMLNodeFromNode(xn1, n);
    }
    return xn;
  }

  /**
   * Document-order walk from cur that compares each node's offset object with n by isSameNode.
   * After a leaf it climbs parents until one has a next sibling, and it returns null when the
   * climb runs out.
   */
  private XMLNode fetchXMLNodeFromNode(XMLNode cur, Node n)
  {
    if (cur == null)
      return null;
    XMLNode xn;
    Node  on = null;
    while (cur != null)
    {
      on = (Node)cur.xdkGetOffset();
      if (on != null && on.isSameNode(n))
	 return cur;
      // WARNING: getFirstChild() and getNextSibling() return an XMLNode
      //          while getParentNode() does (or might) return an FDOM Node!
      xn = (XMLNode)cur.getFirstChild();
      if (xn == null)
        xn = (XMLNode)cur.getNextSibling();
      while (xn == null)
      {
	cur = (XMLNode)cur.getParentNode();
        if (cur != null)
          xn = (XMLNode)cur.getNextSibling();
	else
	  return null;
       }
       cur = xn;
     }
   return null;
  }
 
  /**
   * Passing null for the local name and prefix makes the cached path split qname itself on a cache
   * miss.
   */
  QxName createQxName(String namespace, String qname)
  {
    return createQxName(namespace, null, null, qname);
  }

  /**
   * Without a cache, each call goes to QxNameHash.create. With one, the shared probe key is
   * refilled with qname and namespace for each lookup, so a lookup allocates nothing. On a miss
   * the new QxName is stored under a fresh QKey, so later refills of the probe cannot alter stored
   * keys. qname must not be null, since QKey hashes the name.
   */
  QxName createQxName(String namespace, String name, String prefix, String qname)
  {
    if (qnameCache==null){
      return(QxNameHash.create(namespace,name,prefix,qname));
    }
    qKey.setKey(qname, namespace);
    QxName qxName=(QxName)qnameCache.get(qKey);
    if (qxName==null){
      if (name==null){
    	name=XMLUtil.getRawLocalName(qname);
    	prefix=XMLUtil.getRawPrefix(qname);
      }
      qxName=new QxName(namespace,name, prefix, qname);
      QKey key=new QKey(qxName.getQName(), qxName.getNamespaceURI());
      qnameCache.put(key, qxName);
    }
    return qxName;
  }
  /**
   * Same cache, but names are validated only on a cache miss, so an entry already cached is
   * returned without being checked again. VALIDATENS checks the name against the namespace;
   * VALIDATE checks the name alone.
   */
  QxName createQxName(String namespace, String name, String prefix, String qname,QxNameHash.Validation validate) throws DOMException
  {
    QxName qxName;
    if (qnameCache==null){
      return(QxNameHash.create(namespace,name,prefix,qname,validate));
    }
    qKey.setKey(qname, namespace);
    qxName=(QxName)qnameCache.get(qKey);
    if (qxName==null){
      if (validate==QxNameHash.Validation.VALIDATENS){
    	XMLUtil.validateQualifiedName(namespace, qname);
      }
      else if (validate==QxNameHash.Validation.VALIDATE){
    	XMLUtil.validateQualifiedName(qname);
      }
      if (name==null){
    	name=XMLUtil.getRawLocalName(qname);
    	prefix=XMLUtil.getRawPrefix(qname);
      }
      qxName=new QxName(namespace,name, prefix, qname);
      QKey key=new QKey(qxName.getQName(), qxName.getNamespaceURI());
      qnameCache.put(key, qxName);
    }
    return qxName;
  }
  /**
   * Source of nulls that adopt copies over vacated slots; since it holds 20 entries, a node's slot
   * count there may not exceed 20.
   */
  static final Object[] NULL_DATA = new Object[20];

  /**
   * Shared implementation that getImplementation returns for in-memory and XTI documents.
   */
  static final XMLDOMImplementation domImplXdk = new XMLDOMImplementation();

  // Event flags
  static final int AUTO_EVENTS = 65536;
  /**
   * Set by createRange, and cleared on a doctype before appendChild, insertBefore or replaceChild
   * inserts it.
   */
  static final int RANGE_EVENTS = 131072;
  /**
   * Has the same value as PARTIAL_DOM and as flag 262144 set on namespace attributes, so all three
   * use one bit.
   */
  static final int TRAVERSAL_EVENTS = 262144;
  
  // ScalableDOM Flag
  static final int PARTIAL_DOM = 262144;
  
  // Optimization flag
  static final int DOC_ORDERED = 524288;

  
  // Static constants
  private static final String osName;
    /**
     * Both values are read once: the default encoding from the property
     * oracle.xml.shade.parser.default.character.set, falling back to UTF-8 on any error, and
     * osName falling back to "".
     */
    private static final String defaultEncoding;
    static {
      String prop=null;
      try{
	  prop = XMLUtil.getProperty("os.name");
      }catch(Exception e){
	  prop="";
      }
      osName=prop;
      try{ 
	  prop=XMLUtil.getProperty("oracle.xml.shade.parser.default.character.set", "UTF-8");
      }
      catch(Exception e){
	  prop="UTF-8";
      }
      defaultEncoding=prop;
    }

    // Anonymous document such as those
    // representing fragments of an XML document.
    public static final int ANON_DOCUMENT = 1048576;

    /**
     * Set by setAccessMode(FORWARD_READ) together with bit 24.
     */
    public static final int NO_PREV_LINKS = 2097152;

    static final int LAZY_DOC = 4194304;

    // Access mode bits
    static final int ACCESS = 25165824;
    
    /**
     * When set, xdkIncCurrentId hands out no slot ranges and adopt only repoints data[0];
     * xdkCopyNode passes the flag on to copies.
     */
    public static final int COMPACT_OFF = 33554432;

    /**
     * CONNECTION and KIND, with the value THICK, are the attribute names and value put on the
     * implementation that getImplementation returns for XDB documents.
     */
    public final static String CONNECTION= "oracle.xml.shade.parser.XMLDocument.Connection";

    public final static String KIND = "oracle.xml.shade.parser.XMLDocument.Kind";

    public final static String THICK = "oracle.xml.shade.parser.XMLDocument.THICK";

    public final static String THIN = "oracle.xml.shade.parser.XMLDocument.THIN";

    public final static String ACCESS_MODE = "oracle.xml.shade.parser.XMLDocument.ACCESS_MODE";
      
    /**
     * Access-mode names for setAccessMode, which matches them by reference; UPDATEABLE, like any
     * other unmatched value, clears the access bits there.
     */
    public final static String UPDATEABLE ="oracle.xml.shade.parser.XMLDocument.UPDATEABLE";
    public final static String READ_ONLY = "oracle.xml.shade.parser.XMLDocument.READ_ONLY";
    public final static String FORWARD_READ ="oracle.xml.shade.parser.XMLDocument.FORWARD_READ";
    // streaming
    public final static String STREAM_READ = "oracle.xml.shade.parser.XMLDocument.STREAM_READ";
    public final static String SCALABLE_DOM = "oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM";

    /**
     * Canonical names of the two print-driver classes that internalPrint treats specially,
     * interned once.
     */
    private static final String xpdName = XMLPrintDriver.class.getCanonicalName().intern();
    private static final String sdpdName = ScalableDOMPrintDriver.class.getCanonicalName().intern();
    
  /**
   * Key of the qualified-name cache: hashCode uses only the name while equals compares name and
   * namespace, so equal names in different namespaces share a bucket but remain separate entries.
   */
  static class QKey
  {
      String name;
      String namespace;
      
      QKey(String _name, String _namespace){
        name=_name;
        namespace=_namespace;
      }

      /**
       * Lets the single probe key be refilled for each lookup instead of allocating a new key.
       */
      void setKey(String _name, String _namespace){
        name=_name;
        namespace=_namespace;
      }
      
      public int hashCode(){
       return name.hashCode();
      }
      
      public boolean equals(Object object){
         QKey ob=(QKey)object;
         return (ob.name.equals(this.name) && ob.namespace.equals(this.namespace));
      }
  }
  /**
   * Null until useQNameLocalCache(true) is called; together with qKey it switches createQxName to
   * its cached paths.
   */
  private HashMap<QKey,QxName> qnameCache=null;
  private QKey qKey=null;


}
