package oracle.xml.shade.parser.v2;

import com.sun.xml.fastinfoset.sax.SAXDocumentSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Connection;
import java.util.Hashtable;

import oracle.xml.shade.binxml.BinXMLEncoder;
import oracle.xml.shade.binxml.BinXMLException;
import oracle.xml.shade.binxml.BinXMLProcessorFactory;
import oracle.xml.shade.binxml.BinXMLStreamImpl;
import oracle.xml.shade.comp.CXMLHandlerBase;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.fisupport.FIStream;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.PageManager;
import oracle.xml.shade.xti.XTIContentManager;
import oracle.xml.shade.xti.XTIEncoder;
import oracle.xml.shade.xti.XTIProcessor;
import oracle.xml.shade.xti.XTIStream;

import org.xml.shade.sax.HandlerBase;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 * An XML parser that creates an in-memory Document tree.
 */
public class DOMParser extends XMLParser implements XMLConstants{

/** @exclude */
  public static final int   ERROR_STREAM_ID       = 20;
/** @exclude */
  public static final int   ERROR_ENCODING_ID     = 21;
/** @exclude */
  public static final int   SHOW_WARNINGS_ID      = 22;
/** @exclude */
  public static final int   DEBUG_MODE_ID         = 23;
/** @exclude */
  public static final int   NODE_FACTORY_ID       = 24;
/** @exclude */
  public static final int   CONNECTION_ID         = 25;
/** @exclude */
  public static final int   KIND_ID               = 26;
/** @exclude */
  public static final int   PARTIAL_DOM_ID        = 27;
/** @exclude */
  public static final int   BINARY_FORMAT_ID      = 28;
/** @exclude */
  public static final int   ACCESS_MODE_ID        = 29;
/** @exclude */
  public static final int   COMPACT_DOC_ID        = 30;
/** @exclude */
  public static final int   CXML_RESULT_ID        = 31;
/** @exclude */
  public static final int   PAGE_MANAGER_ID       = 32;
/** @exclude */
  public static final int   SCHEMA_PSVI_ID        = 33;
/** @exclude */
  public static final int   QNAME_LOCAL_CACHE_ID  = 34;   

  /**
   * ErrorStream: stream all errors are reported to.
   * Accepts an OutputStream or a PrintWriter.
   */

  public final static String  ERROR_STREAM =
    "oracle.xml.shade.parser.DOMParser.ErrorStream";
    
  /**
   * ErrorEncoding: encoding of the information on all errors reported
   * to an OutputStream error stream.
   * Accepts a String value.
   */

  public final static String  ERROR_ENCODING =
    "oracle.xml.shade.parser.DOMParser.ErrorEncoding";

  /**
   * ShowWarnings: warnings reported.
   * Accepts Boolean value.
   */

  public final static String  SHOW_WARNINGS =
    "oracle.xml.shade.parser.DOMParser.ShowWarning";

  /**
   * DebugMode: accepts Boolean value.
   */

  public final static String  DEBUG_MODE =
    "oracle.xml.shade.parser.DOMParser.DebugMode";

  /**
   * NodeFactory: NodeFactory used to create Nodes.
   */
   
  public final static String  NODE_FACTORY =
    "oracle.xml.shade.parser.DOMParser.NodeFactory";


  /**
   * PartialDOM: enables streaming mode.
   * Accepts Boolean value, default <code>false</code>.
   */

  public final static String PARTIAL_DOM =
    "oracle.xml.shade.parser.DOMParser.PartialDOM";

  /**
   * CompactDoc: enables compact document model
   * Accepts Boolean value
   */
  public final static String COMPACT_DOC =
    "oracle.xml.shade.parser.DOMParser.CompactDoc";



  /**
   * JAXP feature name for the compact document model.
   */
  public final static String ORACLE_JAXP_FEATURE_COMPACT_DOC =
    "http://oracle.com/oracle.xml.parser.DOMParser.CompactDoc";

  /**
   * CXMLResult: Uses supplied CXML Result for output of
   * streamed CXML. Value may be a BLOB, a File or an OutputStream.
   */
  
  public final static String CXML_RESULT =
    "oracle.xml.shade.parser.DOMParser.CXMLResult";
    
  /**
   * SchemaPSVI: Supply PSVI for validated document.
   * Accepts a Boolean value.
   */
  
  public final static String SCHEMA_PSVI =
    "oracle.xml.shade.parser.DOMParser.SchemaPSVI";    


  /**
   * PageManager: used by the streamed binary formats to manage memory.
   * Accepts a PageManager value.
   */

  public final static String PAGE_MANAGER =
   "oracle.xml.shade.parser.DOMParser.PageManager";

 
  /**
   * QNameLocalCache: use local string and symbol caches.
   * Accepts a Boolean value.
   */
  public final static String QNAME_LOCAL_CACHE =
    "oracle.xml.shade.parser.DOMParser.localQNameCache";    

 
  DocumentBuilder hndl     = new DocumentBuilder();
  CXMLHandlerBase chndl;
  CXMLStream      cxmlStream;
  BinXMLStreamImpl binxmlStream;
  FIStream        fiStream;
  XTIStream        xtiStream;


  PageManager       pageMgr;
  
  boolean partial;
  String  binaryFormat;
  String  accessMode;
  
  //-- COMPACT_DOC specific
  private boolean compact_doc;

  /**
   * Creates an instance of Oracle's XML Parser.
   */
  public DOMParser(){
    // The builder is registered as content, lexical and declaration handler, and shares the
    // parser's XMLError, so both report to the same error stream.
    hndl.xmlParser = this;
    parser.cntHandler = hndl;
    parser.lexHandler = hndl;
    parser.declHandler = hndl;

    // A single HandlerBase serves as both entity resolver and DTD handler.
    HandlerBase base = new HandlerBase();
    parser.entResolver = base;
    parser.dtdHandler = base;

    parser.err = new XMLError();
    hndl.err = parser.err;
    
    accessMode = "oracle.xml.shade.parser.XMLDocument.UPDATEABLE";
    binaryFormat = "XDK_CXML_BINARY";
    
    // -- COMPACT_DOC specific
    compact_doc = !hndl.compactOff;    
  }

  /**
   * reset this instance of the parser
   * for reparsing. 
   */ 
  @Override
  public void reset()
  {
      super.reset();
      hndl.reset();
      // A reparse needs a fresh stream, because the previous one holds the earlier document's
      // content, so streaming state is rebuilt after the builder is reset.
      if (partial) {
          initPartialDOM();
      }
  }

  /**
   * Called by the parsing methods to initialize the parser
   * and the document builder.
   */ 
  @Override
  void init() throws SAXException, IOException
  {
      super.init();    
      hndl.init();
  }
  
  /**
   * Returns an XMLDocument representing input document.
   */
  public XMLDocument getDocument() {
    XMLDocument doc = null;
    // Without streaming, the builder's tree is returned. With streaming, a new scalable
    // XMLDocument is wrapped around the reader of whichever binary stream initPartialDOM created.
    if (!partial) {
      doc = hndl.getDocument();
    }
    else if (binaryFormat == "XDK_CXML_BINARY") {
      // The CXML stream is reset before its infoset reader is taken, so reading starts from the
      // beginning of the streamed content.
      cxmlStream.reset();
      doc = new XMLDocument();
      doc.setScalable(accessMode);
      doc.setInfosetReader((InfosetReader2)cxmlStream.getInfosetReader());
      // System id and encoding come from the parser's reader, so this branch assumes a parse has
      // already run.
      doc.setDocumentURI(parser.reader.getSystemId());
      // -- set input encoding from the internal
      //    XML reader in XMLParser.
      
      doc.setInputEncoding(parser.reader.encoding);
    } 
    else if (binaryFormat == "XDB_BINXML_BINARY") {
      try {
        InfosetReader rdr = binxmlStream.getDecoder().getReader();
        doc = new XMLDocument();
        doc.setScalable(accessMode);
        doc.setInfosetReader((InfosetReader2)rdr);
      } 
      catch (BinXMLException e) {    
          throw new RuntimeException(e);
      }
    }
    else if (binaryFormat == "SUN_FASTINFOSET_BINARY") {
      InfosetReader rdr = fiStream.getFIInfosetReader();
      doc = new XMLDocument();
      doc.setScalable(accessMode);
      doc.setInfosetReader((InfosetReader2)rdr);
    }
    else if (binaryFormat == "XDK_XTI_BINARY") {
      XTIContentManager contentMgr = xtiStream.getContentManager();
      XMLDOMImplementation ximpl = new XMLDOMImplementation();
      ximpl.setAttribute("oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM", Boolean.TRUE);
      doc = (XMLDocument)ximpl.createDocument(contentMgr);
    }
    // A document that has no schema of its own takes the validator's schema, when a validator is
    // set.
    XSDValidator xsdvalidator = getSchemaValidator();
    if (doc.getSchema() == null && xsdvalidator != null) 
        doc.setSchema(xsdvalidator.getXMLSchema());
    return doc;
  }

  /**
   * Specifies the error stream to send all error output to.
   *
   * @param es error stream PrintWriter
   */
  public final void setErrorStream(PrintWriter es) throws IOException {
    parser.err.setErrorStream(es);
  }

  /**
   * Specifies the error stream to send all error output to.
   *
   * @param es error stream OutputStream
   */
  public final void setErrorStream(OutputStream es) throws IOException {
    parser.err.setErrorStream(es);
  }

  /**
   * Specifies the error stream to send all error output to.
   *
   * @param es error stream OutputStream
   * @param ec encoding to use
   */
  public final void setErrorStream(OutputStream es, String ec)
    throws IOException {
    parser.err.setErrorStream(es, ec);
  }

  /**
   * Specifies a user defined NodeFactory. This is used to create
   * the Nodes of the document.
   *
   * @param nf NodeFactory that creates Node objects.
   */
  public void setNodeFactory(NodeFactory nf) throws XMLParseException{
    hndl.setNodeFactory(nf);
  }

  /**
   * Returns the DTD for the parsed XML document.
   */
  public DTD getDoctype() {
    return hndl.dtd;
  }

  /**
   * Specifies if warnings should be shown.
   *
   * @param warnables <code>true</code> if warnings should be shown
   */
  public void showWarnings(boolean warnables) {
    parser.err.showWarnings(warnables);
  }

  /**
   * Retains CDATA sections.
   */
  public void retainCDATASection(boolean retain) {
    hndl.retainCDATASection(retain);
    // -- if we are streaming CXML, also set this param
    if (retain && chndl!=null)
        chndl.setProperty("oracle.xml.shade.parser.XMLParser.ParserCData", Boolean.TRUE);
  }

  /**
   * Specifies debugging mode.
   *
   * @param dm <code>true</code> to enable debugging mode
   */

  public void setDebugMode(boolean dm) {
    hndl.setDebugMode(dm);
  }

  /**
   * Parses character data representing a DTD declaration(s).
   *
   * @param input Input source representing DTD declaration
   *
   * @param rootName Root element name
   *
   * @exception XMLParseException Parsing error
   */

  public final void parseDTD(InputSource input, String rootName)
    throws XMLParseException, SAXException, IOException {

    try {
      // DTD parsing always runs in validation mode 2. The finally block restores the caller's
      // validating_mode and closes the reader even when parsing fails.
      this.setValidationMode(2);
      parser.init();
      parser.reader = new XMLReader (parser.dtd, parser.err,
                         parser.entResolver, 2);
      parser.reader.externalDTD = true;
      parser.reader.pushXMLReader(input);
      parser.parseDTD(rootName);
    }
    finally {
      parser.reader.close();
      this.setValidationMode(validating_mode);
    }
  }

  /**
   * Parses character data representing a DTD declaration(s).
   *
   * @param systemId SystemId representing the DTD declaration(s)
   *
   * @param rootName Root element name
   *
   * @exception XMLParseException Parsing error
   */
  public final void parseDTD(String systemId, String rootName)
    throws XMLParseException, SAXException, IOException {

    try {
      this.setValidationMode(2);
      InputSource input = new InputSource(systemId);
      parser.init();
      parser.reader = new XMLReader (parser.dtd, parser.err,
                         parser.entResolver, 2);
      parser.reader.externalDTD = true;
      parser.reader.pushXMLReader(input);
      parser.parseDTD(rootName);
    }
    finally {
      parser.reader.close();
      this.setValidationMode(validating_mode);
    }
  }

  /**
   * Parses character data representing a DTD declaration(s).
   *
   * @param url Input source representing DTD declaration(s)
   *
   * @param rootName Root element name
   *
   * @exception XMLParseException Parsing error
   */
  public final void parseDTD (URL url, String rootName)
    throws XMLParseException, SAXException, IOException {

    try {
      parser.init();
      parser.reader = new XMLReader (parser.dtd,
                                            parser.err,
                                            parser.entResolver,
                                            2);
      parser.reader.externalDTD = true;
      parser.reader.pushXMLReader(url, url.toString(), null);
      parser.parseDTD(rootName);
    }
    finally {
      parser.reader.close();
      this.setValidationMode(validating_mode);
    }
  }

  /**
   * Parses character data representing a DTD declaration(s).
   *
   * @param in InputStream representing DTD declaration(s)
   *
   * @param rootName Root element name
   *
   * @exception XMLParseException Parsing error
   */

  public final void parseDTD(InputStream in, String rootName)
    throws XMLParseException, SAXException, IOException {

    try {
      this.setValidationMode(2);
      parser.init();
      parser.reader = new XMLReader (parser.dtd, parser.err,
                         parser.entResolver, 2);
      parser.reader.externalDTD = true;
      parser.reader.pushXMLReader(in, null, null);
      parser.parseDTD(rootName);
    }
    finally {
      parser.reader.close();
      this.setValidationMode(validating_mode);
    }
  }

  /**
   * Parses character data representing a DTD declaration(s).
   *
   * @param reader Reader representing DTD declaration(s)
   *
   * @param rootName Root element name
   *
   * @exception XMLParseException Parsing error
   */

  public final void parseDTD(Reader reader, String rootName)
     throws XMLParseException, SAXException, IOException {

      try {
          this.setValidationMode(2);
          parser.init();
          parser.reader = new XMLReader (parser.dtd, parser.err,
                                         parser.entResolver,
                                         2);
          parser.reader.externalDTD = true;
          parser.reader.pushXMLReader(reader, null, null);
          parser.parseDTD(rootName);
      }
      finally {
          parser.reader.close();
          this.setValidationMode(validating_mode);
      }
  }

  /**
   * Returns total bytes read.
   *
   * @return total bytes read
   */
  public final long getTotalBytesRead() {
    // try to grab the bytes read, if it returns zero, then user might be
    // using a Reader for parsing, resort to average bytes per char
    long bytesRead = 0;
    if(parser.reader != null) {
      // Readers fill inputArray from the front, so the first null slot ends the list.
      for (XMLByteReader byteReader : parser.reader.inputArray) {
        if (byteReader == null) break;
        bytesRead += byteReader.bytesRead;
      }
    }

    // When no bytes were counted, for example when parsing from a Reader, bytes are estimated from
    // characters. For example, 1000 characters in an encoding whose encoder averages 2 bytes per
    // char gives 2000. The result is truncated to a long.
    if (bytesRead == 0) {
      long charactersRead = this.getTotalCharsRead();
      if (charactersRead != 0) {
        Charset ec = Charset.forName(parser.reader.getEncoding());
        if (ec != null) {
          bytesRead = (long)(charactersRead * ec.newEncoder().averageBytesPerChar());
        }
      }
    }

    return bytesRead;
    }

  /**
   * Returns total chars read.
   *
   * @return total chars read
   */
  public final long getTotalCharsRead() {
    long charsRead = 0;
    if (parser.reader != null) {
      for (XMLByteReader byteReader : parser.reader.inputArray) {
        if (byteReader == null)
          break;
        charsRead += byteReader.charsRead;
      }
    }

    return charsRead;
  }
  
  public void setAttribute(String name, Object value)
  throws IllegalArgumentException {
    // fast check - all constants are interned
    name = name.intern();
    if (name == ERROR_STREAM) {
      try {
        if(value instanceof OutputStream) {
          // The encoding is taken from the stored ERROR_ENCODING attribute, so an encoding set
          // earlier applies to this stream.
          String enc = (String)getAttribute(ERROR_ENCODING);
          if(enc == null) {
            parser.err.setErrorStream((OutputStream)value);
          } else {
            parser.err.setErrorStream(((OutputStream)value), enc);
          }
        }
        else if(value instanceof PrintWriter) {
          parser.err.setErrorStream((PrintWriter)value);
        }
        else
          throw new IllegalArgumentException();
      }
      catch(IOException e) {
        throw new IllegalArgumentException();
      }
    }
    else
    if (name == ERROR_ENCODING && value instanceof String) {
        try {
          // Setting an encoding rewraps an OutputStream error stream that is already stored; for a
          // PrintWriter, the encoding is only recorded.
          Object stream = getAttribute(ERROR_STREAM);
          if(stream != null && stream instanceof OutputStream) {
            parser.err.setErrorStream((OutputStream)stream, (String)value);
          }
        }
        catch(IOException e) {
          throw new IllegalArgumentException();
        }
    }
    else
    if (name == SHOW_WARNINGS && value instanceof Boolean) {
        parser.err.showWarnings((Boolean)value);
    }
    else
    if (name == DEBUG_MODE && value instanceof Boolean) {
        parser.err.showWarnings((Boolean)value);
    }
    else
    if (name == NODE_FACTORY && value instanceof NodeFactory) {
        hndl.setNodeFactory((NodeFactory) value);
    }
    else
    if (name == "oracle.xml.shade.parser.XMLDocument.Connection" && value instanceof Connection) {
        hndl.conn = (Connection)value;
    }
    else
    if (name == "oracle.xml.shade.parser.XMLDocument.Kind" && value instanceof String) {
        if(value.equals("oracle.xml.shade.parser.XMLDocument.THICK")
           || value.equals("oracle.xml.shade.parser.XMLDocument.THIN"))
          hndl.kind = ((String)value).intern();
        else
          throw new IllegalArgumentException();
    }
    else
    if (name == PARTIAL_DOM && value instanceof Boolean) {
        if((Boolean)value)
          initPartialDOM();
        else {
          if(partial) {
            // Turning streaming off puts the document builder back as the content handler in place
            // of the streaming handler, and always restores it as the lexical handler.
            setContentHandler(hndl, chndl);
          }
          parser.lexHandler = hndl;
          partial = false;
        }
    }
    else
    if (name == "oracle.xml.shade.scalable.binary_format" && value instanceof String) {
        if(partial &&
           (value.equals("XDK_CXML_BINARY") || value.equals("XDB_BINXML_BINARY") ||
            value.equals("SUN_FASTINFOSET_BINARY") || value.equals("XDK_XTI_BINARY"))) {
          // Changing to a different format rebuilds the streams through initPartialDOM. Setting
          // the same format again keeps the existing stream and its buffered content. The format
          // is only accepted while partial is already true, so PARTIAL_DOM must be set first.
          if(binaryFormat != ((String)value).intern()) {
            binaryFormat = ((String)value).intern();
            initPartialDOM();
          } else
            binaryFormat = ((String)value).intern();
        }
    }
    else
    if (name == "oracle.xml.shade.parser.XMLDocument.ACCESS_MODE" && value instanceof String) {
        // Access mode is only recorded while streaming is on; otherwise the value is ignored on
        // this path.
        if(partial &&
           (value.equals("oracle.xml.shade.parser.XMLDocument.UPDATEABLE") ||
            value.equals("oracle.xml.shade.parser.XMLDocument.READ_ONLY") ||
            value.equals("oracle.xml.shade.parser.XMLDocument.FORWARD_READ"))) {
          accessMode = (String)value;
        }
    }
    else
    if (name == COMPACT_DOC && value instanceof Boolean) {
        compact_doc = ((Boolean)value).booleanValue();
        hndl.setCompactDoc(compact_doc);
    }
    else
    if (name == CXML_RESULT) {
        // As on the int path, failures to attach the CXML result are wrapped in
        // IllegalArgumentException. The target only applies to a CXML stream that already
        // exists.
        try {
            if (value instanceof Blob) 
                cxmlStream.setBlob ((Blob) value);                
            else if (value instanceof File) 
                cxmlStream.setFile ((File) value);            
            else if (value instanceof OutputStream)
                cxmlStream.setOutputStream((OutputStream) value);
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }    
    else
    if (name == PAGE_MANAGER && value instanceof PageManager) {
        // The manager is kept for streams created later and also applied to any stream that exists
        // now.
        pageMgr = (PageManager) value;
        if (cxmlStream != null) cxmlStream.setPageManager(pageMgr);
        if (binxmlStream != null) binxmlStream.setPageManager(pageMgr);
        if (fiStream != null) fiStream.setPageManager(pageMgr);
    }
    // for pluggable schema validation
    else
    if (name == SCHEMA_PSVI && value instanceof Boolean) {
        hndl.setPSVI((Boolean) value);
        if (chndl != null)
            chndl.setPSVI((Boolean) value); 
    }
    // QNAME Cache: use local symbol and string caches
    else
    if (name == QNAME_LOCAL_CACHE && value instanceof Boolean) {
        hndl.useQNameLocalCache ((Boolean)value);
    }  
    else {
      super.setAttribute(name, value);
      return;
    }

    // Only names handled here are recorded; names passed to the superclass return early and are
    // not stored in this table.
    if(attributes == null)
      attributes = new Hashtable<String,Object>(5);
    attributes.put(name, value);
  }
  
  public void setAttribute(int ID, Object value)
  throws IllegalArgumentException {
    switch(ID) {
      case ERROR_STREAM_ID:
      try {
        if(value instanceof OutputStream) {
          String enc = (String)getAttribute(ERROR_ENCODING);
          if(enc == null) {
            parser.err.setErrorStream((OutputStream)value);
          } else {
            parser.err.setErrorStream(((OutputStream)value), enc);
          }
        }
        else if(value instanceof PrintWriter) {
          parser.err.setErrorStream((PrintWriter)value);
        }
        else
          throw new IllegalArgumentException();
      }
      catch(IOException e) {
        throw new IllegalArgumentException();
      } break;
      case ERROR_ENCODING_ID:
      if(value instanceof String) {
        try {
          Object stream = getAttribute(ERROR_STREAM);
          if(stream != null && stream instanceof OutputStream) {
            parser.err.setErrorStream((OutputStream)stream, (String)value);
          }
        }
        catch(IOException e) {
          throw new IllegalArgumentException();
        }
      }
      else throw new IllegalArgumentException(); break;
      case SHOW_WARNINGS_ID:
      if(value instanceof Boolean)
        parser.err.showWarnings((Boolean)value);
      else throw new IllegalArgumentException(); break;
      case DEBUG_MODE_ID:
      if(value instanceof Boolean)
        parser.err.showWarnings((Boolean)value);
      else throw new IllegalArgumentException(); break;
      case NODE_FACTORY_ID:
      if(value instanceof NodeFactory)
        hndl.setNodeFactory((NodeFactory) value);
      else throw new IllegalArgumentException(); break;
      case CONNECTION_ID:
      if(value instanceof Connection)
        hndl.conn = (Connection)value;
      else throw new IllegalArgumentException(); break;
      case KIND_ID:
      if(value.equals("oracle.xml.shade.parser.XMLDocument.THICK")
         || value.equals("oracle.xml.shade.parser.XMLDocument.THIN"))
        hndl.kind = ((String)value).intern();
      else throw new IllegalArgumentException(); break;
      case PARTIAL_DOM_ID:
      if(value instanceof Boolean) {
        if((Boolean)value)
          initPartialDOM();
        else {
          if(partial) {
            setContentHandler(hndl, chndl);
          }
          parser.lexHandler = hndl;
          partial = false;
        }
      } else throw new IllegalArgumentException(); break;
      case BINARY_FORMAT_ID:
      if(partial &&
         (value.equals("XDK_CXML_BINARY") || value.equals("XDB_BINXML_BINARY") ||
          value.equals("SUN_FASTINFOSET_BINARY") || value.equals("XDK_XTI_BINARY"))) {
        if(binaryFormat != ((String)value).intern()) {
          binaryFormat = ((String)value).intern();
          initPartialDOM();
        } else
          binaryFormat = ((String)value).intern();
      } else throw new IllegalArgumentException(); break;
      case ACCESS_MODE_ID:
      if(partial &&
         (value.equals("oracle.xml.shade.parser.XMLDocument.UPDATEABLE") ||
          value.equals("oracle.xml.shade.parser.XMLDocument.READ_ONLY") ||
          value.equals("oracle.xml.shade.parser.XMLDocument.FORWARD_READ"))) {
        accessMode = (String)value;
      } else throw new IllegalArgumentException(); break;
      case COMPACT_DOC_ID:
        if (value instanceof Boolean) {
          compact_doc = ((Boolean)value).booleanValue();
          hndl.setCompactDoc(compact_doc);
        }
        else throw new IllegalArgumentException();
        break;

      case CXML_RESULT_ID:
        try {
            if (value instanceof Blob)
                cxmlStream.setBlob ((Blob) value);                
            else if (value instanceof File)
                cxmlStream.setFile ((File) value);
            else if (value instanceof OutputStream)
                cxmlStream.setOutputStream((OutputStream) value);           
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        break;

      case PAGE_MANAGER_ID:
        if (value instanceof PageManager) {
          pageMgr = (PageManager) value;
          if (cxmlStream != null) cxmlStream.setPageManager(pageMgr);
          if (binxmlStream != null) binxmlStream.setPageManager(pageMgr);
          if (fiStream != null) fiStream.setPageManager(pageMgr);
        }
        else throw new IllegalArgumentException();
        break;

      case SCHEMA_PSVI_ID:
        if (value instanceof Boolean) {
          hndl.setPSVI((Boolean) value);
          if (chndl != null)
            chndl.setPSVI((Boolean) value);
        }
        else throw new IllegalArgumentException(ID + ": " + value);
        break;

      case QNAME_LOCAL_CACHE_ID:
        if(value instanceof Boolean)
          hndl.useQNameLocalCache ((Boolean)value);
        else throw new IllegalArgumentException();
        break;
      
      // Unknown IDs go to the superclass and are not stored here.
      default: super.setAttribute(ID, value); return;
    }

    if(attributes == null)
      attributes = new Hashtable<String,Object>(5);
    // ATTR_TABLE is indexed by ID - ERROR_STREAM_ID, so its entries must stay in the same order as
    // the IDs 20 through 34. For example, BINARY_FORMAT_ID 28 maps to index 8,
    // "oracle.xml.shade.scalable.binary_format". Adding an ID without adding its table entry in
    // the matching slot would store the value under the wrong name.
    attributes.put(ATTR_TABLE[ID - ERROR_STREAM_ID], value);
  }

  /**
   * Builds the stream for the current binaryFormat, routes parser content and lexical events to
   * its encoder instead of the document builder, and nulls the other three streams so at most one
   * is non-null. A PageManager set earlier is applied to the new stream. An unrecognised format
   * leaves every field, including partial, unchanged.
   */
  private void initPartialDOM() throws IllegalArgumentException {
    if(binaryFormat == "XDK_CXML_BINARY") {
      cxmlStream = new CXMLStream();
      if(pageMgr != null)
        cxmlStream.setPageManager(pageMgr);
      chndl = new CXMLHandlerBase(cxmlStream);
      chndl.setProperty("oracle.xml.shade.parser.DOMParser.Parser", this);
      if(hndl.retainCDATA)
        chndl.setProperty("oracle.xml.shade.parser.XMLParser.ParserCData", Boolean.TRUE);
      chndl.setPSVI(hndl.psvi);
      if (xsdValidatorSet)
          chndl.setXSDValidator(getSchemaValidator());
      // From here on the CXML handler, not hndl, receives content events. The handler gets the
      // current CDATA, PSVI and schema-validator settings first, so later changes must also be
      // pushed to chndl, as retainCDATASection and SCHEMA_PSVI do.
      setContentHandler(chndl, hndl);
      parser.lexHandler = chndl;
      binxmlStream = null;
      fiStream = null;
      xtiStream = null;
      partial = true;
    } else
    if(binaryFormat == "XDB_BINXML_BINARY") {
      try {
        binxmlStream = (BinXMLStreamImpl)
        BinXMLProcessorFactory.createProcessor().createBinXMLStream();
        if (pageMgr != null) 
            binxmlStream.setPageManager(pageMgr);
        BinXMLEncoder enc = binxmlStream.getEncoder();
        enc.setProperty(1, false);
        enc.setProperty(4, true);
        setContentHandler(enc.getContentHandler(), hndl);
        parser.lexHandler = enc.getLexicalHandler();
        partial = true;
        cxmlStream = null;
        fiStream = null;
        xtiStream = null;
      } catch (BinXMLException e) {
        throw new IllegalArgumentException(e);
      }
    } else
    if(binaryFormat == "SUN_FASTINFOSET_BINARY") {
        fiStream = new FIStream();
        if(pageMgr != null)
          fiStream.setPageManager(pageMgr);
        SAXDocumentSerializer fiEnc = new SAXDocumentSerializer();
        fiEnc.setOutputStream(fiStream.getWriteStream());
        setContentHandler(fiEnc, hndl);
        parser.lexHandler = fiEnc;
        cxmlStream = null;
        binxmlStream = null;
        xtiStream = null;
        partial = true;
    } else
    if(binaryFormat == "XDK_XTI_BINARY") {
        xtiStream = new XTIProcessor().createXTIStream();
        if(pageMgr != null)
          xtiStream.setPageManager(pageMgr);
        XTIEncoder xtiEnc = xtiStream.getEncoder();
        setContentHandler(xtiEnc, hndl);
        parser.lexHandler = xtiEnc;
        cxmlStream = null;
        binxmlStream = null;
        fiStream = null;
        partial = true;

    }

  }

  /**
   * Until some attribute has been stored, every name returns null here, COMPACT_DOC included. Only
   * the five error and factory names are read back from the table; the rest are delegated to the
   * superclass.
   */
  public Object getAttribute(String name)
  throws IllegalArgumentException {
    if(attributes == null)
      return null;
    name = name.intern();
    if (name == ERROR_STREAM ||
        name == ERROR_ENCODING ||
        name == SHOW_WARNINGS ||
        name == DEBUG_MODE ||
        name == NODE_FACTORY)
      return attributes.get(name);
    else
    if (name == COMPACT_DOC)
      return new Boolean(compact_doc);
    else
      return super.getAttribute(name);
  }

  // Table that contains realAttribute name for each attribute ID
  private static String[] ATTR_TABLE = {
    ERROR_STREAM,
    ERROR_ENCODING,
    SHOW_WARNINGS,
    DEBUG_MODE,
    NODE_FACTORY,
    "oracle.xml.shade.parser.XMLDocument.Connection",
    "oracle.xml.shade.parser.XMLDocument.Kind",
    PARTIAL_DOM,
    "oracle.xml.shade.scalable.binary_format",
    "oracle.xml.shade.parser.XMLDocument.ACCESS_MODE",
    COMPACT_DOC,
    CXML_RESULT,
    PAGE_MANAGER,
    SCHEMA_PSVI,
    QNAME_LOCAL_CACHE
  };

}
