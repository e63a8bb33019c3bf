package oracle.xml.shade.binxml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMPTZ;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLLocator;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXParseException;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;
import org.xml.shade.sax.ext.Locator2;

/**
 * The instance fields carry the state of the document being encoded: open elements, pending text,
 * the schema and validator in use and the tokens already defined. isTextNode, schemaScopeLength
 * and flagPosition are static, so their values are shared by all instances.
 */
class BinXMLEncoderImpl
  implements BinXMLEncoder, ContentHandler, ErrorHandler, DTDHandler, DeclHandler,
      LexicalHandler, BinXMLConstants
{
  // Event state definitions
  static final byte NO_EVENT = 0;
  /**
   * curr_event and prev_event hold the kinds of the latest and the previous tag event; in the
   * shown code only START_ELEM_EVENT and END_ELEM_EVENT are ever assigned, by startElement and
   * endElement, so whitespace and array-closing decisions look at tags only, never at text or
   * comments.
   */
  static final byte START_ELEM_EVENT = 1;
  static final byte END_ELEM_EVENT = 2;
  static final byte CHARS_EVENT = 3;
  static final byte DTD_EVENT = 4;
  static final byte OTHER_EVENT = 5;
  
  //BinXMLEncBuffer state definitions:
  //BUFSTATE_NONE: Nothing buffered. 
  //BUFSTATE_GOTSTART: Saw a StartElement Event.
  //BUFSTATE_GOTFIRSTTEXT: Already saw one or more text nodes.
  //BUFSTATE_GOTEND: Got end element event.
  static final byte BUFSTATE_NONE = 1;
  /**
   * The buffer goes NONE to GOTSTART in BinXMLEncBuffer.reset, to GOTFIRSTTEXT when chars stores
   * the first text, and to GOTEND in endElement just before flush; flush returns it to NONE. A
   * child start, comment, processing instruction or CDATA start flushes it early, which writes the
   * start opcode on its own.
   */
  static final byte BUFSTATE_GOTSTART = 2;
  static final byte BUFSTATE_GOTFIRSTTEXT = 3;
  static final byte BUFSTATE_GOTEND = 4;
  static final byte BUFSTATE_LAST = 5;
  
  // Data kind definition for writeSimpleNode
  static final byte SIMPLENODE_QNAMEID = 1;
  /**
   * writeSimpleNode uses the kind to choose what follows the length: QNAMEID appends a name token
   * id, KIDNUM a kid number, and DATAONLY, ARRAY and SCHEMASEQ write the value alone, where a
   * short value's length code is itself written as the opcode and longer ones get 0x8a or 0x8b
   * first.
   */
  static final byte SIMPLENODE_ARRAY = 2;
  static final byte SIMPLENODE_DATAONLY = 3;
  static final byte SIMPLENODE_KIDNUM = 4;
  static final byte SIMPLENODE_SCHEMASEQ = 5;

  /**
   * Capacity of charBuffer and the starting size and growth step of the buffer's textdata; a
   * single characters call longer than this bypasses charBuffer.
   */
  static final int CHAR_SIZE = 4096;
  /**
   * Set just before pending text is passed to chars, so inside an array or schema sequence that
   * text is written as plain text instead of a typed data node.
   */
  static boolean isTextNode = false;
  /**
   * Byte count of the last schema scope start written by writeSchemaScopeStart; the first chunk
   * adds it to the prologue length so the chunk header is placed after the scope start.
   */
  static int schemaScopeLength = 0;
  /**
   * Offset of the section header flags byte, recorded by encodeSectionHeader only when
   * schemaLocationAware; -1 leaves setSchemaInformation with no byte to patch.
   */
  static int flagPosition = -1;

  // Target section of the bytes written through the page writer
  static final int TOKEN_DEF = 0;
  static final int PREFIX_DEF = 1;
  static final int NODE_DAT = 2;
  /**
   * Sizes byteBuf at start and after shrinkByteBuf, is the default chunk size and the smallest
   * size setChunkBufSize accepts.
   */
  static final int BYTE_SIZE = 4096;

  /**
   * Set in startElement from the validator's current mode; when true, endElement prefers the
   * validator's lexical value over the raw buffered characters.
   */
  boolean isStrictValidation = false;
  boolean schemaAware;

  /**
   * inlineTokenDefs makes element, attribute and namespace definitions go into the token section
   * as they are first used; when false the section header sets bit 0x01 and addNamespaceId tracks
   * namespace ids so each is defined once.
   */
  boolean inlineTokenDefs;
  boolean implicitSchemaReg;
  boolean saveSchemaValidationInfo;
  boolean midTierOpt;
  boolean schemaLocationAware;

  boolean notExtended;
  /**
   * xdbInlineTokens lets token definitions be inlined even with inlineTokenDefs false, provided
   * the token manager has a metadata provider; inlineTokenDefsSet records that option 4 was set,
   * which changes how option 8 treats false.
   */
  boolean xdbInlineTokens;    
  boolean inlineTokenDefsSet;
  
  /**
   * Names the schema loaded by getContentHandler; with a database metadata provider startElement
   * also looks each element's schema up by this string.
   */
  String schemaURL;
  BinXMLTokenManager tokenManager;
  BinXMLVocabularyManager vocabManager;
  BinXMLProcessorImpl binXMLProcessor;
  BinXMLStreamImpl binStream;
  BinXMLSectionState secState;

  BinXMLPageWriter writer;
  BinXMLSchemaResolver schemaResolver;

  XSDValidator validator;
  /**
   * Text from characters calls waits here until the next tag, comment, processing instruction or
   * CDATA start decides how it is written; it never holds more than CHAR_SIZE chars.
   */
  char[] charBuffer;
  int charLen;
  /**
   * One BinXMLElement per open element with the root at index 0, so the element at depth d sits at
   * index d-1 and flush finds the parent at depth-2.
   */
  Stack elementStack;
  /**
   * Records freed by endElement are reset and kept here; startElement pops one before allocating a
   * new record.
   */
  Stack<BinXMLElement> freeElems;
  byte[] docId = null;

  Locator locator = null;

  /**
   * The stream's write buffer, handed to the page writer as its initial buf.
   */
  byte[] page;
  boolean dtd = false;
  boolean xdbMode = false;
  int pfxsufix = 0;
  /**
   * Rises with every opcode written; the page writer compares it with its own copy to tell whether
   * the byte being stored opens a new opcode.
   */
  int opcodeCount = 0;
  /**
   * Token ids already defined in this document, keyed by myLong, so each element or attribute
   * token definition is written once; endDocument drops the table.
   */
  HashMap inlinedTokensTable;
  String xmlVersion = null;
  String standalone = null;
  String encoding = null;
  PrintWriter debugWriter;
  /**
   * Collects the validator's messages; validate turns the first error into a BinXMLException.
   */
  XMLError validatorErr = new XMLError();
  /**
   * Number of open elements: 1 while inside the root only. cdataDepth below counts open CDATA
   * sections, and while it is above 0 chars writes CDATA nodes.
   */
  int depth;
  int cdataDepth;
  BinXMLElement currentElem;
  /**
   * Holds at most one pending element start and its text; see BinXMLEncBuffer.
   */
  BinXMLEncBuffer buffer = new BinXMLEncBuffer();
  oracle.xml.shade.util.XMLError err;
  byte prev_event = NO_EVENT;
  byte curr_event = NO_EVENT;
  /**
   * Set by startDocument; startElement resets it to false right after calling startDocument
   * itself, which tells endElement to call endDocument when that root closes.
   */
  private boolean docEventCalled = false;
  /**
   * Scratch output of convCharArrToCSXString and of the char-array writeSimpleNode, valid for
   * byteLen bytes; it grows as needed and shrinks back to BYTE_SIZE for short input.
   */
  private byte byteBuf[] = null;
  private int byteLen = 0;
  /**
   * Reused lookup key for inlinedTokensTable and nsTokenIds; entries stored in them get their own
   * myLong, since this one is overwritten on every lookup.
   */
  private myLong key = new myLong();

  /**
   * Sets a boolean option by number: 1 schema awareness, 2 saving validation info, 3 implicit
   * schema registration, 4 inline token definitions, 5 mid-tier optimization, 6 xdb mode, 7
   * schema-location awareness, 8 xdb inline tokens; other ids are ignored. Options 1, 4 and 8 read
   * each other's results, so their order of setting matters.
   */
  public void setProperty(int id,
      boolean value)
    throws BinXMLException
  {
    switch (id)
    {
      // Turning schema awareness on forces inline definitions and creates a resolver and
      // validator; getContentHandler builds fresh ones later. Turning it off leaves
      // inlineTokenDefs as it was.
      case 1:
        schemaAware = value;
        if (schemaAware)
        {
          inlineTokenDefs = true;
          schemaResolver = new BinXMLSchemaResolver(vocabManager);
          try
          {
            validator = new XSDValidator();
          } catch (XSDException e)
          {
            throw new BinXMLException(e);
          }
        }
        break;
      case 2:
        saveSchemaValidationInfo = value;
        break;
      case 3:
        implicitSchemaReg = value;
        break;
      case 4:
        // While schema-aware this option cannot switch inline definitions off; a resulting true
        // also sets xdbInlineTokens.
        inlineTokenDefsSet = true;
        if (schemaAware)
        { 
          inlineTokenDefs = true;
        } else {
          inlineTokenDefs = value;
        }
        
        if (inlineTokenDefs)
           xdbInlineTokens = true;

        break;
      case 5:
        midTierOpt = value;
        break;

      case 6:
        xdbMode = value;
        break;
        
      case 7:
        schemaLocationAware = value;
        break;

      // Example: option 4 true then 8 false leaves xdbInlineTokens equal to inlineTokenDefs, so
      // true; 8 false without 4 sets both xdbInlineTokens and inlineTokenDefs to false; 8 true
      // sets only xdbInlineTokens.
      case 8: 
         if ((inlineTokenDefsSet) && (value == false))
           xdbInlineTokens = inlineTokenDefs;
         else
         {
           xdbInlineTokens = value;
           if (xdbInlineTokens == false)
              inlineTokenDefs = false;      
         }
         break;
     default:
        break;
    }
  }

  /**
   * Only stored; getContentHandler and startElement read it, so it must be set before the content
   * handler is requested.
   */
  public void setSchema(String url)
    throws BinXMLException
  {
    this.schemaURL = url;
  }

  /**
   * Turning chunk mode on allocates fresh section buffers at the current chunk size and zeroes
   * their positions, so it belongs before startDocument and after setChunkBufSize.
   */
  public void setChunkMode(boolean chunkmode)
  {
    writer.setChunkMode(chunkmode);
  }

  /**
   * Sizes below BYTE_SIZE are ignored; the size is read only when chunk buffers are allocated.
   */
  public void setChunkBufSize(int size)
  {
    writer.setChunkBufSize(size);
  }
  
  /**
   * When any schema option is on, builds a new validator with this encoder as its content handler
   * and a resolver over the vocabulary manager, so parser events are validated before they reach
   * startElement and messages land in validatorErr. With schemaURL set the schema is loaded now: a
   * database metadata provider resolves the string directly, otherwise it becomes a URL first.
   * Without schema options the encoder itself is returned. Each call replaces the validator and
   * resolver fields.
   */
  public ContentHandler getContentHandler()
    throws BinXMLException
  {
    if (schemaAware || saveSchemaValidationInfo || schemaLocationAware)
    {
      try
      {
        validator = new XSDValidator();
        validator.addContentHandler(this);
        schemaResolver = new BinXMLSchemaResolver(vocabManager);
        schemaResolver.setXMLError(err);
        validator.setProperty("SCHEMA_RESOLVER", schemaResolver);
        if (schemaLocationAware)
          validator.setXMLProperty("Schema Resolver", schemaResolver);
                   
        validatorErr.reset();
        validator.setError(validatorErr);
        if (schemaURL != null)
        {
          BinXMLSchema bxmlSchema;
          if (vocabManager.getMetadataProvider() instanceof
              DBBinXMLMetadataProviderImpl)
            bxmlSchema = schemaResolver.getSchema(schemaURL);
          else
          {
            URL url = schemaResolver.createURL(schemaURL);
            bxmlSchema = schemaResolver.getSchema(url);
          }
          validator.setXMLSchema(bxmlSchema.getXMLSchema());
          bxmlSchema.setValidator(validator);
        }
        return validator;
      } catch (XSDException e)
      {
        throw new BinXMLException(e.getMessage());
      } catch (SAXException e)
      {
        throw new BinXMLException(e.getMessage());
      } 
    } 
    return this;
  }

  /**
   * Error, DTD, declaration and lexical events reach the encoder directly, not through the
   * validator.
   */
  public ErrorHandler getErrorHandler()
    throws BinXMLException
  {
    return this;
  }

  public DTDHandler getDTDHandler()
    throws BinXMLException
  {
    return this;
  }

  public DeclHandler getDeclHandler()
    throws BinXMLException
  {
    return this;
  }

  public LexicalHandler getLexicalHandler()
    throws BinXMLException
  {
    return this;
  }

  /**
   * The infoset writer receives this encoder and writes through it.
   */
  public InfosetWriter createInfosetWriter()
    throws BinXMLException
  {
    return new BinXMLInfosetWriter(this);
  }

  XSDValidator getValidator()
  {
    return validator;
  }

  /**
   * Called at the start of startElement, endElement, chars and startCDATA, so any error the
   * validator has recorded stops encoding before more bytes are written.
   */
  private void validate()
    throws BinXMLException
  {
    if (validatorErr.getNumMessages() > 0)
    {
      int firstError = validatorErr.getFirstError();
      throw new BinXMLException(validatorErr.getMessage(firstError));
    }
  }

  /**
   * The argument is cast to BinXMLStreamImpl, so it must be one; the page writer writes into that
   * stream's write buffer, and the token and vocabulary managers come from the stream's processor.
   * Inline definitions and xdbInlineTokens start true, so setProperty is needed to turn them off.
   */
  BinXMLEncoderImpl(BinXMLStream binXMLStream)
  {
    this.schemaAware = false;
    this.implicitSchemaReg = false;
    this.saveSchemaValidationInfo = false;
    this.inlineTokenDefs = true;
    this.midTierOpt = false;
    this.charBuffer = new char[CHAR_SIZE];
    this.charLen = 0;
    this.elementStack = new Stack();
    this.freeElems = new Stack();
    this.binStream = (BinXMLStreamImpl)binXMLStream;
    this.page = binStream.getWriteBuffer();
    this.writer = new BinXMLPageWriter(page, binStream);
    this.binXMLProcessor = (BinXMLProcessorImpl)binStream.getBinXMLProcessor();
    this.tokenManager = binXMLProcessor.getTokenManager();
    this.vocabManager = binXMLProcessor.getVocabularyManager();
    this.inlinedTokensTable = new HashMap();
    // These static fields are shared by all instances, so each new encoder resets them.
    schemaScopeLength = 0;
    flagPosition = -1;
    this.schemaLocationAware = false;
    this.xdbInlineTokens = true;
    this.inlineTokenDefsSet = false;
    this.notExtended = true;
    this.opcodeCount = 0;
    // In debug mode every opcode, number and byte array written is also logged to encoder.log in
    // the working directory; an IOException opening it is ignored.
    if (this.binXMLProcessor.getDebugMode())
    {
      File f = new File("encoder.log");
      try
      {
        this.debugWriter = new PrintWriter(new FileWriter(f));
      } catch (IOException e)
      { }
    }
    this.docEventCalled = false;
    this.byteBuf = new byte[BYTE_SIZE];
    this.byteLen = 0;
  }

  BinaryStream getStream()
  {
    return binStream;
  }

  /**
   * Kept so startDocument can read the XML version and, from an XMLLocator, the declared encoding
   * and standalone value.
   */
  public void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
  }

  /**
   * Writes the section header into the token section, then the document opcode 0x9e with a
   * one-byte encoding length, two flag bytes and the encoding name in UTF-8. Values given through
   * setEncoding or setStandalone win; the locator only fills those still null.
   */
  public void startDocument()
    throws SAXException
  {
    try
    {
      secState = new BinXMLSectionState(binStream);
      secState.encodeSectionHeader();

      // Flags are set only when an XML version is known: 0x02 for the version, 0x01|0x10 for
      // standalone yes, 0x1100|0x08 on the 1.1 branch and 0x04 when an encoding is written.
      // Example: version 1.0, standalone yes and encoding UTF-8 give 0x17 and an encoding length
      // of 5; without a version the encoding is not written either.
      int flags = 0;
      if (locator != null && locator instanceof Locator2)
      {
        xmlVersion = ((Locator2)locator).getXMLVersion();
        if (locator instanceof XMLLocator)
        {
          if (encoding == null)
            encoding = ((XMLLocator)locator).getDeclEncoding();
          if (standalone == null)
            standalone = ((XMLLocator)locator).getStandalone();
        }
      }
      int encoding_length = 0;
      byte encoding_bytes[] = null;
      if (xmlVersion != null)
      {
        flags |= 0x02;
        if (standalone != null && standalone.equalsIgnoreCase("yes"))
          flags |= 0x01 | 0x10;
        if (xmlVersion == "1.1")
          flags |= 0x1100 | 0x08;
        if (encoding != null)
        {
          flags |= 0x04;
          encoding_bytes = encoding.getBytes("UTF-8");
          encoding_length = encoding_bytes.length;
        }
      }
      writer.writeOpcode((short)0x9e, TOKEN_DEF);
      writer.writeByte((byte)encoding_length, TOKEN_DEF);
      if (encoding_length > 0)
      {
        // The prologue size grows by the encoding bytes so that in chunk mode the first chunk
        // header goes after the whole prologue.
        writer.doc_plus_strtsec_size += encoding_length;
      }
      writer.writeShort(flags, TOKEN_DEF);
      if (encoding_length != 0)
        writer.writeByteArray(encoding_bytes, TOKEN_DEF, encoding_bytes.length);
      docEventCalled = true;

    } catch (IOException e)
    {
      throw new SAXException(e);
    } 
  }

  /**
   * encodeSectionEnd writes the schema scope end when schema-aware and the end opcode 0xa0 and
   * then flushes everything; the inlined-token table is then dropped.
   */
  public void endDocument()
    throws SAXException
  {
    try
    {
      secState.encodeSectionEnd();
      inlinedTokensTable = null;
    } catch (IOException e)
    {
      throw new SAXException(e);
    } 
  }
  /**
   * Runs on each startElement while schemaLocationAware and acts once the validator holds a schema
   * taken from a schema location: it takes the resolver from the validator, binds the validator to
   * the current schema and switches to schema-aware mode, inlining definitions when
   * xdbInlineTokens allows. Clearing schemaLocationAware stops later calls and lets the page
   * writer send bytes to the stream again.
   */
  private void setSchemaInformation() 
    throws BinXMLException
    {    
       try
           {        
            if ((validator != null) && (validator.getXMLSchema() != null) )
            {
             schemaResolver = (BinXMLSchemaResolver)validator.getXMLProperty("Schema Resolver");
             schemaResolver.setXMLError(err);     
             validatorErr.reset();
             validator.setError(validatorErr);
             schemaResolver.getCurrentSchema().setValidator(validator);
             schemaAware = true;
             schemaLocationAware = false;
             if (xdbInlineTokens) 
                 inlineTokenDefs = true;
             // The header was written with bit 0x02 set because the encoder was not yet
             // schema-aware; XOR clears it. While schemaLocationAware the writer only grows its
             // buffers and sends nothing, so the byte at flagPosition is still in memory: in
             // tokdefbuf when chunking with buffers never extended, else in buf.
             if (flagPosition != -1)
             {
                if ((writer.chunkmode == true) && (notExtended == true)) 
                   writer.tokdefbuf[flagPosition] =  (byte)(writer.tokdefbuf[flagPosition] ^ 0x02);
                else   
                   writer.buf[flagPosition] = (byte)(writer.buf[flagPosition] ^ 0x02); 
             }
            }//if-validator
           }
           catch (SAXException e)
           {
                throw new BinXMLException(e.getMessage());
           }          
    }
  /**
   * Handles a start tag in a fixed order: writes pending text, starts the document if needed,
   * picks schema and property, defines the name token or namespace, decides array or sequence
   * framing, then either buffers a plain element or writes its start opcode, namespace
   * declarations and attributes. Attributes are read twice: the first pass looks only at namespace
   * declarations, schema locations and xsi:type, which shape the start opcode; the second writes
   * them after it.
   */
  public void startElement(String uri,
      String localName,
      String name,
      Attributes attrs)
  throws SAXException
  {
    if (validator != null)
      isStrictValidation = (validator.getCurrentMode() == "strict");

    // Text gathered since the previous event belongs before this element and goes out first; in
    // xdb mode whitespace-only text is dropped here.
    if (charLen > 0)
    { 
      if ((!xdbMode) || (!BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen)))
      {
        isTextNode = true;
        chars(charBuffer, 0, charLen);   
       }
     charLen = 0;     
    }
    // An element with no open ancestors and no outside startDocument opens the document itself;
    // docEventCalled goes back to false so endElement closes it when this root ends.
    if (!docEventCalled && (elementStack.empty()))
    {
      startDocument();
      docEventCalled = false;
    }
    try
    {
      BinXMLElement parentElem = null;
      if ((schemaLocationAware == true))
      {
        setSchemaInformation();
      }
      validate();
      prev_event = curr_event;
      curr_event = START_ELEM_EVENT;       
      
      boolean eleArrayMode = false; 
      // A buffered parent start cannot become a value node once it has a child, so it is written
      // now as an ordinary start. This must run before currentElem is replaced, because flush
      // reads the buffered element's kid number and sequence mode from it.
      if (buffer != null)
      {
        if (buffer.state != BUFSTATE_NONE)
          buffer.flush(); 
      }
      // A reset record from the pool is reused when one is free.
      if (freeElems.empty())
      {
        currentElem = new BinXMLElement();
      } else
      {
        currentElem = freeElems.pop();
      }
      // Each element takes its schema from the resolver: by schemaURL with a database metadata
      // provider, else the resolver's current schema, which a schema location can change.
      if (schemaAware) 
      {        
        if  (vocabManager.getMetadataProvider() instanceof DBBinXMLMetadataProviderImpl)
          currentElem.binSchema = schemaResolver.getSchema(schemaURL);
        else
          currentElem.binSchema = schemaResolver.getCurrentSchema();
        if (currentElem.binSchema.getValidator() == null)
          currentElem.binSchema.setValidator(validator);
      }
      // The root writes a schema scope start when schema-aware; deeper elements take their parent
      // from the stack top before this one is pushed.
      depth++;
      if (depth > 1)
      {
        parentElem = (BinXMLElement)elementStack.peek();
      } else
      {
        if (schemaAware)
          writeSchemaScopeStart(currentElem.binSchema);          
      }
      elementStack.push(currentElem);
      boolean uri_same = true;
      boolean same_prefixAndUri = false;
      boolean explicit_xmlns_set = false;
      boolean ele_ns_emitted = false;
      short elePfxId = 0;
      long prefixID = 0;
      long eleUriID;
      // uri_same becomes false when the namespace was not yet known to the token manager, which
      // marks it for emission below. addNamespaceId returns true only when definitions are not
      // inline and the id is new, and then the definition is written at once. An empty URI uses
      // namespace id 7.
      if (uri.length() > 0)
      {
        if (tokenManager.namespaceURITokens.get(uri) == null)          
          uri_same = false;
        eleUriID = tokenManager.getNamespaceTokenId(uri); 
        if (secState.addNamespaceId(eleUriID))
        {
          encodeNamespace(eleUriID, uri);
        }
      } else{
        eleUriID = 7; 
        }
      // prop is the schema property the validator matched; none means the element is encoded as
      // any. kidNum is the element's number within its parent's property, -1 for the root or when
      // the parent has no property, and -1 or an any-element property also make it any.
      if (schemaAware)
      {
        currentElem.prop = currentElem.binSchema.getCurrentProperty();
        if (currentElem.prop == null)
        {
          currentElem.any = true;
        } else
        {
          if (parentElem == null)
          {
            currentElem.kidNum = -1; 
          } else
          {
            BinXMLProperty parentProp;

            if ((parentProp = parentElem.prop) != null)
              currentElem.kidNum = currentElem.prop.getKidNum(parentProp); 
            else
              currentElem.kidNum = (short)-1; 
          }
          if (currentElem.prop.isAnyElement() || (currentElem.kidNum == -1))
          {
            currentElem.any = true;
          }
        }
      }
      // Without a schema every element is named by a token from the token manager, created on
      // first sight.
      if (!schemaAware)
      {
        BinXMLQNameToken qanmetoken;
        if ((qanmetoken = tokenManager.getElementToken(localName,
          eleUriID, uri)) == null)
          qanmetoken = tokenManager.putElement(localName, eleUriID); 

        // The definition is written once per token id, when definitions are inline or a metadata
        // provider exists with xdbInlineTokens; a separate myLong is stored because key is reused
        // for every lookup.
        if ((tokenManager.metaProvider != null && xdbInlineTokens) || inlineTokenDefs)
        {
          key.setValue(qanmetoken.getTokenId());
          if (!inlinedTokensTable.containsKey(key))
          {
            encodeToken(qanmetoken, false); 
            myLong ml = new myLong();
            ml.setValue(qanmetoken.getTokenId());
            inlinedTokensTable.put(ml, qanmetoken);
          }
        }
        currentElem.qnameId = qanmetoken.getTokenId();
      }
      int number_of_attrs = attrs.getLength();
      short attrPfxId = 0;
      boolean ele_prop_set = false;
      int xsi_typeid = 0;


      // First pass: only namespace declarations, schema-location attributes and xsi:type are
      // handled here, since they decide namespaces, prefix ids and the start flags; attribute
      // values are written in the second pass.
      for (int i = 0; i < number_of_attrs; i++)
      {
        String attrLocalName = attrs.getLocalName(i);
        String attrURI = attrs.getURI(i);
        String value = attrs.getValue(i);
        String attrPrefix =
          (attrURI == null || attrURI.equals("")) ? "" : XMLUtil.getPrefix(attrs.getQName(i));
        // A schemaLocation or noNamespaceSchemaLocation may switch the schema, and a different one
        // gets its own scope start. The tag pushed with the current depth lets endElement pop it
        // and restore the outer validator when this element closes.
        if (schemaAware && ((attrURI.equals("http://www.w3.org/2001/XMLSchema-instance"))
            && ((attrLocalName.equals("schemaLocation")) || 
            (attrLocalName.equals("noNamespaceSchemaLocation"))))){
          BinXMLSchLocTag schlocTag;
          boolean isSchemaLocation = false;
          if (attrLocalName.equals("schemaLocation"))
            isSchemaLocation = true;
          try                   
          {
            BinXMLSchema currSch = schemaResolver.getCurrentSchema(value, isSchemaLocation, this);
            if (currSch != null)
            {
              if (currSch != currentElem.binSchema)
                writeSchemaScopeStart(currSch);
              currentElem.binSchema = currSch;
            } 
            else
            {
              currentElem.binSchema = schemaResolver.getCurrentSchema();
            }
            schlocTag = new BinXMLSchLocTag(uri, localName, name, depth);
            schlocTag.setValidator(currentElem.binSchema.getValidator());
            schemaResolver.pushSchLocTag(schlocTag);
          }
          catch(XSDException ex)
          {
             throw new BinXMLException(ex.getMessage());
          }
        }
        else if (attrPrefix.equals("xmlns") || attrPrefix.length() == 0 && attrLocalName.equals("xmlns"))
        {
            // Prefix definitions carry the prefix length in one byte, so a prefix longer than 255
            // chars is rejected.
            if (attrLocalName.length() > 0xFF)
            {
              throw new BinXMLException(err.getMessage0(35003));
            }

            long uriId;
            uriId = tokenManager.getNamespaceTokenId(value);

            // A declaration binding the element's own namespace keeps that namespace from being
            // emitted again below. Every declared id is registered, and with inline definitions
            // its URI is written too.
            if (uriId == eleUriID)
              same_prefixAndUri = true;
            secState.addNamespaceId(uriId);
            if (inlineTokenDefs)
            {
              encodeNamespace(uriId, value);
            }
            // When the element's own prefix is redeclared to a URI other than the element's,
            // uri_same is forced true, which also suppresses the separate emission of the element
            // namespace.
            if (attrPrefix.length() > 0)        // xmlns:foo
            {
              if ((attrLocalName.equals(XMLUtil.getPrefix(name)))
                && (! value.equals(uri)))
              {
                uri_same = true;
              }    
              attrPfxId = secState.insertPrefix(attrLocalName, value); 
            }
            else
              // default namespace, assume ""
            {
              // A default namespace binds the empty prefix; explicit_xmlns_set later keeps an
              // unprefixed element from binding the empty prefix a second time.
              explicit_xmlns_set = true;
              attrPfxId = secState.insertPrefix("", value);                
            }
        } 
       else if (schemaAware && (currentElem.binSchema != null) && 
             (attrURI.equals("http://www.w3.org/2001/XMLSchema-instance")) && (attrLocalName.equals("type")))
        {
             ele_prop_set = true;
             if (currentElem.prop != null)
                currentElem.propId = currentElem.prop.getPropId();
             currentElem.prop = currentElem.binSchema.getCurrentTypeProperty();
             xsi_typeid = currentElem.prop.getTypeId();
        }
      }/*  end inner loop. */
      // //////// Potentially emit the element's namespace ////////////////////////////////
      if (!same_prefixAndUri && !uri_same && inlineTokenDefs)     
      {
        ele_ns_emitted = true;
        encodeNamespace(eleUriID, uri);
        String pfx = XMLUtil.getPrefix(name);
        if (pfx.length() > 0)
          prefixID= secState.insertPrefix(pfx, uri);
        else
        {
          if (explicit_xmlns_set)
          {
            prefixID = -1;
          }
          else
          {
            String pfxSpace = "";
            prefixID= secState.insertPrefix(pfxSpace, uri);
          }
        }
      }
      // finish processing namespaces
      // //////// Element Opcode ///////////////////////////////////
      if (currentElem.prop != null && currentElem.prop.isSequential())
      {
        currentElem.schemaSeqMode = true;
        currentElem.maxKidNum = currentElem.prop.getMaxKidNum();
      }
      // Elements not addressed by kid number get a qname id: the negated
      // property id when the schema defines one, else a real token
      if (!schemaAware || currentElem.prop == null || depth == 1 ||
                 currentElem.any || currentElem.prop.isSubstitutionGroupMember())
      {
          if (currentElem.prop != null && (currentElem.prop.isElement() || currentElem.propId > 0))
          {
            int propId =  ele_prop_set ? currentElem.propId : currentElem.prop.getPropId();
            // Example: property id 5 gives qnameId -5; being below 0xFFFF as a signed long it
            // takes the two-byte start form, so with flag 0 the bytes are 0xc8 0xFF 0xFB.
            currentElem.qnameId = ~0L & -propId;
          }
          else
          {
              BinXMLQNameToken qanmetoken;
              if ((qanmetoken = tokenManager.getElementToken(localName,
                                              eleUriID, uri)) == null)
                qanmetoken = tokenManager.putElement(localName, 
                                                     eleUriID);       
              if (  (tokenManager.metaProvider != null && xdbInlineTokens) || inlineTokenDefs )
              {
                key.setValue(qanmetoken.getTokenId());
                if (!inlinedTokensTable.containsKey(key))
                {
                  encodeToken(qanmetoken, false);
                  myLong ml = new myLong();
                  ml.setValue(qanmetoken.getTokenId());
                  inlinedTokensTable.put(ml, qanmetoken);
                }
              }
              currentElem.qnameId = qanmetoken.getTokenId();
          }
      }  
      // The element gets a prefix id only if getPfxId finds one; for a namespace bound to a single
      // prefix that lookup returns -1, so no prefix id is written.
      boolean eleHasPfx = false;
      if (uri.length() > 0)
      { 
        String pfx = XMLUtil.getPrefix(name);
        elePfxId = secState.getPfxId(pfx, eleUriID, false);
        if (elePfxId >= 0)
        {
          eleHasPfx = true;            
        }
      }
      // Start flags: 0x08 a prefix id follows, 0x02 an xsi:type id follows, 0x01 the element is in
      // schema sequence mode. A flag of 0 allows the shortest start opcodes and buffering.
      byte flag = 0;
      if (eleHasPfx) 
        flag |= 0x08;
      if (ele_prop_set) 
        flag |= 0x02;
      if (currentElem.schemaSeqMode)  
        flag |= 1;

      boolean ELMSTEmitted = false;
      // Consecutive siblings with the same property or name, flags, prefix and type id form an
      // array: the first repeat writes 0xd7 and sets the parent's eArrayMode, and the first
      // differing sibling writes 0xd8 to end it. Example: <a/><a/><b/> writes 0xd7 before the
      // second a and 0xd8 before b.
      if (parentElem != null)
      {
        if (parentElem.firstChild)
        {
          parentElem.firstChild = false;
          parentElem.kidNum = 0;
        }
        else
        {
          boolean elemArrayMode = (
               ((!currentElem.any) && ((currentElem.prop != null && parentElem.prevChildProp != null
                             && (currentElem.prop.getQName()).equals(parentElem.prevChildProp.getQName())) 
                      || (currentElem.prop == null && currentElem.qnameId == parentElem.prevChildQnameId)) 
                      && (flag == parentElem.prevChildFlag) &&
                  (!eleHasPfx || (elePfxId == parentElem.prevChildPfxId)) && (xsi_typeid == parentElem.prevChildTypeId))) ? true : false;
          if (elemArrayMode) 
          {
            eleArrayMode = true;
            if (!parentElem.eArrayMode)
            {  
             writer.writeOpcode((short)0xd7, NODE_DAT);
             parentElem.eArrayMode = true;
            }
          } 
          else if (parentElem.eArrayMode)
          {
            writer.writeOpcode((short)0xd8, NODE_DAT);
            parentElem.eArrayMode = false;
          }
        }
        // The prev-child fields change only outside an array, so during a run they still describe
        // its first member.
        if (!parentElem.eArrayMode)
        {
          parentElem.prevChildQnameId = currentElem.qnameId;
          parentElem.prevChildProp = currentElem.prop;
          parentElem.prevChildFlag = flag;
          parentElem.prevChildPfxId = elePfxId;
          parentElem.prevChildTypeId = xsi_typeid;
        }
      } 
      // A plain element is buffered until its content is known
      if (!ele_ns_emitted && number_of_attrs == 0 && flag == 0)
      {
        buffer.reset(currentElem.qnameId, eleHasPfx, eleArrayMode, elePfxId, flag, ele_prop_set, xsi_typeid);
        return;
      }

      // /////////  Write Element start and Attributes  ///////////////////////////
      if (eleArrayMode)
      {
        writeELMST();
        ELMSTEmitted = true;
      }
      else if (parentElem != null && parentElem.schemaSeqMode)
      {
        short elemMaxKidNum = parentElem.maxKidNum;
        if (!currentElem.any && currentElem.prop != null &&
                        (currentElem.kidNum > parentElem.kidNum) &&
                        (currentElem.kidNum <= elemMaxKidNum) &&
                        !eleHasPfx && ! ele_prop_set &&
                        !currentElem.prop.isSubstitutionGroupMember())
        {
          for (int i = 1; i < currentElem.kidNum - parentElem.kidNum; i++)
            writer.writeOpcode((short)0x90, NODE_DAT);

          writeELMST();
          ELMSTEmitted = true;
          parentElem.kidNum = currentElem.kidNum;
        }
        else
          writer.writeOpcode ((short)0xda, NODE_DAT);
      }
      // Schema elements below the root that are neither any nor substitution-group members start
      // by kid number; all others by qnameId.
      if (!ELMSTEmitted)
      {
        if (currentElem.prop != null && depth != 1 &&
             !currentElem.any && !currentElem.prop.isSubstitutionGroupMember())
          writeNodeStartKidnum(currentElem.kidNum, flag,
                            eleHasPfx, elePfxId, ele_prop_set, xsi_typeid);
        else
           writeElementAttrStart(currentElem.qnameId, eleHasPfx, flag, elePfxId, ele_prop_set, xsi_typeid);                                       
      }
      int keepTrack_elementKidNum = 0;
      BinXMLProperty prop = null;
      // NSDEFST ties the element to the prefix bound above, directly after its start opcode.
      if (ele_ns_emitted && prefixID >= 0)
      {          
        writer.writeOpcode((short)0xdd, NODE_DAT);//NSDEFST
        writer.writeShort((short)prefixID, NODE_DAT);
      }
      // Second pass: namespace declarations become NSDEFST with the prefix id found in the section
      // state, and all other attributes are written as value nodes after the start opcode.
      for (int i = 0; i < number_of_attrs; i++)
      {
        String attrName = attrs.getLocalName(i);
        String attrURI = attrs.getURI(i);
        String value = attrs.getValue(i);

        String attrPfx =
          (attrURI == null || attrURI.equals("")) ? "" : XMLUtil.getPrefix(attrs.getQName(i));
        if (attrPfx.equals("xmlns") || attrPfx.length() == 0 && attrName.equals("xmlns"))
        {
          long nsid;
          // An empty declared value maps to namespace id 7, as an empty URI does.
          if (value != null && value.length() == 0)
            nsid = 7;
          else
            nsid = tokenManager.getNamespaceTokenId(value);

          if (attrPfx.length() > 0)
            attrPfxId = secState.getPfxId(attrName, nsid, true);
          else
            attrPfxId = secState.getPfxId("", nsid, true);           
          if (attrPfxId >= 0)
          {
             writer.writeOpcode((short)0xdd, NODE_DAT);//NSDEFST
             writer.writeShort(attrPfxId, NODE_DAT);
          }
        }
        else
        {
          // With a schema the attribute's property decides the value encoding, and the value is
          // trimmed before conversion.
          if (schemaAware)
          {
            prop = currentElem.binSchema.getAttrProperty(attrURI, attrName);
            // case of <name attname= "value"/> the attribute value should be trimmed of spaces.
            value = value.trim();
          } 
          long nsid;
          boolean hasPfx;
          if (attrURI.length() > 0)
          {
            nsid = tokenManager.getNamespaceTokenId(attrURI);
            secState.addNamespaceId(nsid);
            attrPfxId = secState.getPfxId(attrPfx,nsid,false);
            if (attrPfxId >= 0)
            {
              hasPfx = true;
            }
            else
              hasPfx = false;
          }
          else
          {
            nsid = 7;
            hasPfx = false;
          }
          // The attribute's kid number is taken relative to the element's property when there is
          // one, else it is the property's own number.
          short kidNum = (short)-1;
          BinXMLProperty parentProp = currentElem.prop;
          if (prop != null && parentProp != null)
          {
            kidNum = prop.getKidNum(parentProp);
          }
          else if (prop != null)
          {
            kidNum = prop.getKidNum();
          }
         
          // Attributes without a property or matched by an any-attribute use a name token, defined
          // once like element tokens; the rest are addressed by kid number.
          if ((prop == null) || (prop.isAnyAttr()))
          {
             BinXMLQNameToken qanmetoken;
             if ((qanmetoken = tokenManager.getAttrToken(attrName, nsid, attrURI)) == null)
               qanmetoken = tokenManager.putAttr(attrName, nsid);
             if ((tokenManager.metaProvider != null && xdbInlineTokens) || inlineTokenDefs)
             {
               key.setValue(qanmetoken.getTokenId());
               if (!inlinedTokensTable.containsKey(key))
               {
                 encodeToken(qanmetoken, true);
                 myLong ml = new myLong();
                 ml.setValue(qanmetoken.getTokenId());
                 inlinedTokensTable.put(ml, qanmetoken);
               }
             }
             long eq = qanmetoken.getTokenId();
             writeElementAttr(eq, hasPfx, attrPfxId, value, false, 0);
          }
          else
             writeNodeKidnum(hasPfx, attrPfxId, false, 0, kidNum, (byte) 0, currentElem.prop, prop, value);                 
        }
      }
    } catch (IOException e)
    {
      throw new SAXException(e);
    } catch (BinXMLException e)
    {
      throw new SAXException(e);
    } 
   }
  /**
   * After an end tag, a comment, processing instruction or text inside an element whose child
   * array is running ends the array with 0xd8, since those nodes are not array members.
   */
  private void stopArrayMode() throws SAXException 
  {
   if (elementStack.empty())
        return;
     BinXMLElement parentElem  = (BinXMLElement)elementStack.peek();
     if (parentElem != null)
     {
       if (parentElem.eArrayMode && curr_event == END_ELEM_EVENT)
       {
        try
           {
           writer.writeOpcode((short)0xd8, NODE_DAT);//EOE
           parentElem.eArrayMode = false;
           } catch (IOException e)
            {
            throw new SAXException(e);
            }
         }
     }
  }
  /**
   * Closes an element: writes its pending text, then emits a still-buffered element as one value
   * node, or ends a running child array and writes END. It then restores the validator of an outer
   * schema-location scope, returns the record to the pool and makes the parent current.
   */
  public void endElement(String namespaceURI,
                         String localName,
                         String name)
    throws SAXException
         {
           String lexicalValue = null;
           // With strict validation the validator's lexical value replaces the buffered text when
           // it is not longer; charLen is cleared so the raw text is not written as well.
           if ((validator != null) && isStrictValidation)
            {
              lexicalValue = validator.getLexicalValue();
              if ((charLen > 0) && (lexicalValue != null) && (lexicalValue.length() <= charLen))
              { 
                chars(lexicalValue.toCharArray(), 0, lexicalValue.length());
                charLen = 0; // dont use the charBuffer
              }
            }
    // In xdb mode pending whitespace is kept only when it follows the start tag directly, that is
    // when it is the element's whole content.
    if (charLen > 0)
   {    //in xdb mode pure whitespace is dropped, unless it directly follows a start element
    if ((prev_event == START_ELEM_EVENT)|| (!xdbMode) || (!BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen)))
    { 
       isTextNode = true;    
       chars(charBuffer, 0, charLen);  
    }      
    charLen = 0;
 }        
    
    prev_event = curr_event;
    curr_event = END_ELEM_EVENT;
    
        try
        {
      validate();
          // A buffer still in GOTSTART or GOTFIRSTTEXT holds this element, so it is closed as one
          // value node; the name token is looked up here because elements started by kid number
          // got none in startElement.
          if (buffer != null && (buffer.state == BUFSTATE_GOTSTART ||
                          buffer.state == BUFSTATE_GOTFIRSTTEXT))
    {
          buffer.state = BUFSTATE_GOTEND;
          BinXMLQNameToken qanmetoken;
          if ((qanmetoken = tokenManager.getElementToken(localName,
                                                         tokenManager.getNamespaceTokenId(namespaceURI), namespaceURI)) == null)
            qanmetoken = tokenManager.putElement(localName,
                                                 tokenManager.getNamespaceTokenId(namespaceURI));

          if ((tokenManager.metaProvider != null && xdbInlineTokens) || inlineTokenDefs)
          {
            key.setValue(qanmetoken.getTokenId());
            if (!inlinedTokensTable.containsKey(key))
            {
              encodeToken(qanmetoken, false);
              myLong ml = new myLong();
              ml.setValue(qanmetoken.getTokenId());
              inlinedTokensTable.put(ml, qanmetoken);
            }
          }
          currentElem.qnameId = qanmetoken.getTokenId();
          buffer.qnameid = currentElem.qnameId;
          buffer.flush();
    } 
        else
        {             
          // Otherwise the start is already written; a running child array is ended before END.
          if (currentElem.eArrayMode)
             writer.writeOpcode((short)0xd8, NODE_DAT);//EOE
          writer.writeOpcode((short)0xd9, NODE_DAT);//END
        }
        } catch (IOException e)
        {
            throw new SAXException(e);
        } catch (BinXMLException e)
        {
            throw new SAXException(e);
        } 
        
        depth--;
        // popSchLocTag returns a different validator when this element opened a schema-location
        // scope; SSPEND closes that scope and the outer validator becomes current again.
        if (schemaAware)
      {
         XSDValidator schLocValidator = schemaResolver.popSchLocTag(namespaceURI, localName, name, depth, validator);
         if (schLocValidator != validator)
         {
           try
           {
              writer.writeOpcode((short)0x94, NODE_DAT);//SSPEND
            } catch (IOException e)
            {
              throw new SAXException(e);
            }
            validator = schLocValidator;           
          }            
      }          

        // The record is reset before pooling so a reused one starts clean; the pop removes this
        // same record from the stack top.
        currentElem.reset();
            freeElems.push(currentElem);
            currentElem = (BinXMLElement)elementStack.pop();
        if (depth > 0)
            {
        currentElem = (BinXMLElement)elementStack.peek();
          }
          else
         {
        currentElem = null;
      }        
      // Closing the root of a document that startElement opened itself also ends the document.
      if (!docEventCalled && elementStack.empty())
        endDocument ();   
    }
  /**
   * Outside CDATA, text is collected in charBuffer so adjacent calls form one node and the next
   * event can decide about whitespace. Example: with 4000 chars pending, a call of 200 writes the
   * 4000 first and keeps the 200; a single call over CHAR_SIZE is written directly.
   */
  public void characters(char[] cbuf,
                         int start,
                         int len)
    throws SAXException
  {
    stopArrayMode();
    if (cdataDepth > 0)
    {
      chars(cbuf, start, len);
    } 
    // CHARS can be called many times.
    // Buffer the text in charBuf until more info is available.
    else
    {
      if ((charLen > 0) && (len + charLen > CHAR_SIZE))
      {
        chars(charBuffer, 0, charLen);
        charLen = 0;
      }
      if (len > CHAR_SIZE)
      {
        chars(cbuf, start, len);
      } else
      {
        System.arraycopy(cbuf, start, charBuffer, charLen, len);
        charLen += len;
      }
    }
  }

  /**
   * Writes one piece of text. Inside CDATA it becomes a CDATA node. Right after a buffered start,
   * up to 16383 UTF-8 bytes stay in the buffer so the element may become a value node, 16383 being
   * the largest length of the two-byte medium form; text that does not fit flushes the buffer and
   * is written as an ordinary node. Inside an array or schema sequence whitespace, plain and typed
   * text are told apart; elsewhere text is whitespace or a data-only node.
   */
  void chars(char[] cbuf,
             int start,
             int len)
    throws SAXException
  {
    try
    {
      validate();
      if (cdataDepth > 0)
      {
        if (buffer != null)
        {
          if (buffer.state != BUFSTATE_NONE)
            buffer.flush();
        }
        writeCDATA(cbuf, start, len);
        return;
      } else if (buffer != null && buffer.state == BUFSTATE_GOTSTART)
      {        
        if (byteLengthOfCharArr(cbuf, start, len) <= 16383) 
        {
          //shrinkTextDataBuf if textdata exteded and needs to be decreased to original size.
          if ((len < CHAR_SIZE) && (buffer.textdata.length > CHAR_SIZE))
              buffer.shrinkTextDataBuf();
          int ncap;
          // The first text replaces any earlier buffer contents; textdata grows in CHAR_SIZE
          // steps, so 5000 chars into a 4096-char buffer grow it to 8192.
          buffer.state = BUFSTATE_GOTFIRSTTEXT;                 
          buffer.textdatalen = 0;       
          ncap = buffer.textdata.length;
          while (buffer.textdatalen + len > ncap)
          {
                buffer.extendTextDataBuf();
                ncap = buffer.textdata.length;
          }
          System.arraycopy(cbuf, start, buffer.textdata, buffer.textdatalen, len);
          buffer.textdatalen += len;
          return;
        }
        else
        {
          buffer.flush();
          writeText(cbuf, start, len);
          return;
        }            
      } 
      else if (buffer != null && buffer.state == BUFSTATE_GOTFIRSTTEXT)
      {
          if (byteLengthOfCharArr(cbuf, start, len) + byteLengthOfCharArr(buffer.textdata, 0, buffer.textdatalen) <= 16383) 
          {
              int ncap;
              ncap = buffer.textdata.length;
              while (buffer.textdatalen + len > ncap)
              {
                buffer.extendTextDataBuf();
                ncap = buffer.textdata.length;
              }
              System.arraycopy(cbuf, start, buffer.textdata, buffer.textdatalen, len);
              buffer.textdatalen += len;
              return;
            }
            else
            {
                // Too long together: the buffered start and text are written out, and this text
                // continues below as a separate node.
                buffer.flush();
            }                                    
      }
      if (currentElem.eArrayMode || currentElem.schemaSeqMode)
      {         
        if (BinXMLUtil.isPureWhiteSpace(cbuf, start, len))
        {
          // Whitespace is written as whitespace at the element's start (kid number below 1) or
          // between two tags; otherwise it is ordinary text.
          if (currentElem.kidNum < 1 || isValidLocation4WS())
          {
           writeWhiteSpace(cbuf, start, len);
          }
          else
           writeText(cbuf, start, len);
        }
        else if (!schemaAware)
         writeText(cbuf, start, len);
        else if (isTextNode)
        {
         writeText(cbuf, start, len);
         isTextNode = false;
        }           
       else
        {
         // Typed text directly inside a schema element: the element's property picks the value
         // encoding.
         writeSimpleNode(0, null, currentElem.prop, (short)0, cbuf, start, len,
                            SIMPLENODE_DATAONLY);
        }       
      } else
      {          
          if (buffer != null && buffer.state == BUFSTATE_NONE)
            buffer.flush();
        if (BinXMLUtil.isPureWhiteSpace(cbuf, start, len))
        {
          writeWhiteSpace(cbuf, start, len);             
        }
        else
          writeSimpleNode(0, null, null, (short)0, cbuf, start, len, SIMPLENODE_DATAONLY);          
      }
      isTextNode = false;
    } catch (IOException e)
    {
      throw new SAXException(e);
    } catch (BinXMLException e)
    {
      throw new SAXException(e);
    }
  }
  /**
   * Counts UTF-8 bytes the same way convCharArrToCSXString encodes, so the 16383 checks match what
   * is written. Example: "aé€" counts 1+2+3 = 6.
   */
  private int byteLengthOfCharArr(char[] cbuf, int start, int len)
  {
    int length = 0;
    for (int i = start; i < start + len; i++)
    {
      char c = cbuf[i];
      if (c < 0x80)
        length ++;
      else if (c < 0x800)
        length += 2;
      else if (c < 0x10000)
        length += 3;
      else 
        length += 4;
    }
    return length;
  }
  /**
   * True when both the previous and current events are tags, start or end; false when either is
   * still NO_EVENT, as before the second tag of a document.
   */
  private boolean isValidLocation4WS()
  {
     if ((prev_event == START_ELEM_EVENT) && (curr_event == START_ELEM_EVENT))
            return true;
     else if ((prev_event ==  START_ELEM_EVENT) && (curr_event == END_ELEM_EVENT))
           return true;
      else if ((prev_event == END_ELEM_EVENT) && (curr_event == START_ELEM_EVENT))
            return true;
      else if ((prev_event == END_ELEM_EVENT) && (curr_event == END_ELEM_EVENT) )
            return true;
      else
         return false;
  }
  /**
   * Namespace bindings are read from xmlns attributes in startElement, so mapping events add
   * nothing.
   */
  public void startPrefixMapping(String prefix,
                                 String uri)
    throws SAXException
  {
  }

  public void endPrefixMapping(String prefix)
    throws SAXException
  {
  }

  /**
   * Ignorable whitespace is dropped.
   */
  public void ignorableWhitespace(char[] ch,
                                  int start,
                                  int length)
    throws SAXException
  {
  }

  /**
   * Writes a processing instruction as target and data joined without separator, preceded by the
   * target's length so a reader can split them. Example: target "pi" and data "x=1" give 5 bytes,
   * so 0xa9, 5, 2 and "pix=1". Over 255 bytes uses 0xaa with a four-byte total and a two-byte
   * target length.
   */
  public void processingInstruction(String target,
                                    String data)
    throws SAXException
  {
    stopArrayMode();
    if (charLen > 0)
    {         
        if ((!xdbMode) || (!BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen)))
        {
         isTextNode = true;
         chars(charBuffer, 0, charLen);
        }
      charLen = 0;
    }

    try
    {
      if (buffer != null)
      {
        if (buffer.state != BUFSTATE_NONE)
          buffer.flush();
      }
      byte[] bytes = convTextToCSXString(target.concat(data));
      int length = bytes.length;
      if (length <= 0xFF)
      {
        writer.writeOpcode((short)0xa9, NODE_DAT);
        writer.writeByte((byte)length, NODE_DAT);
        writer.writeByte((byte)target.length(), NODE_DAT);
      } else
      {
        writer.writeOpcode((short)0xaa, NODE_DAT);
        writer.writeInt(length, NODE_DAT);
        writer.writeShort(target.length(), NODE_DAT);
      }
      writer.writeByteArray(bytes, NODE_DAT, bytes.length);
    } catch (IOException e)
    {
      throw new SAXException(e);
    } catch (BinXMLException e)
    {
      throw new SAXException(e);
    } 
  }

  public void skippedEntity(String s)
    throws SAXException
  {
  }

  public void warning(SAXParseException exception)
    throws SAXException
  {
  }

  /**
   * Errors and fatal errors are rethrown so parsing stops; warnings are ignored.
   */
  public void error(SAXParseException exception)
    throws SAXException
  {	 
	  throw exception;     
  }

  public void fatalError(SAXParseException exception)
    throws SAXException
  {
	  throw exception;
  }

  /**
   * Each string is written as a two-byte length and its UTF-8 bytes, null as length 0. When a
   * public or system id is present but empty, the extended form 0xfe 0x01 adds a flag byte so an
   * empty string can be told from a missing one; the length is the strings plus 6 for three length
   * fields, plus 1 for the flag. Example: name "n", no public id and system id "s.dtd" give 0x9a
   * and length 12.
   */
  public void notationDecl(String name,
                           String publicId,
                           String systemId)
    throws SAXException
  {

    try
    {
      byte[] name_bytes = null,
            publicId_bytes = null,
            systemId_bytes = null;
      int name_len = 0, pid_len = 0, sid_len = 0;
      boolean emptyFlag = false;
      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (publicId != null)
      {
        publicId_bytes = publicId.getBytes("UTF-8");
        pid_len = publicId_bytes.length;
        if (pid_len == 0)
          emptyFlag = true;
      }
      if (systemId != null)
      {
        systemId_bytes = systemId.getBytes("UTF-8");
        sid_len = systemId_bytes.length;
        if (sid_len == 0)
          emptyFlag = true;
      }
      if (emptyFlag)
      {
        writer.writeOpcode((short)0xfe, NODE_DAT);
        writer.writeOpcode((short)0x01, NODE_DAT);//DTD-SUB opcode
        writer.writeShort(name_len + pid_len + sid_len + 7, NODE_DAT);//length
      } else
      {
        writer.writeOpcode((short)0x9a, NODE_DAT);
        writer.writeShort(name_len + pid_len + sid_len + 6, NODE_DAT);//length
      }
      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      writeShortByteArray(pid_len, publicId_bytes, NODE_DAT);
      writeShortByteArray(sid_len, systemId_bytes, NODE_DAT);
      if (emptyFlag)
        writer.writeByte(determineDTDFlag(publicId, systemId, null), NODE_DAT);
    } catch (IOException e)
    {
      throw new SAXException(e);
    } 
  }

  /**
   * Same layout as notationDecl plus a two-byte argType of 0 after the name and the notation name
   * last, hence 10 fixed bytes, or 11 with the flag.
   */
  public void unparsedEntityDecl(String name,
                                 String publicId,
                                 String systemId,
                                 String notationName)
    throws SAXException
  {

    try
    {
      byte[] name_bytes = null,
            publicId_bytes = null,
            systemId_bytes = null,
            notationName_bytes = null ;
      int name_len = 0, pid_len = 0, sid_len = 0, nnl =0 ;
      boolean emptyFlag = false;
      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (publicId != null)
      {
        publicId_bytes = publicId.getBytes("UTF-8");
        pid_len = publicId_bytes.length;
        if (pid_len == 0)
          emptyFlag = true;
      }
      if (systemId != null)
      {
        systemId_bytes = systemId.getBytes("UTF-8");
        sid_len = systemId_bytes.length;
        if (sid_len == 0)
          emptyFlag = true;
      }
      if (notationName != null)
      {
        notationName_bytes = notationName.getBytes("UTF-8");
        nnl = notationName_bytes.length;
      }

      if (emptyFlag)
      {
        writer.writeOpcode((short)0xfe, NODE_DAT);
        writer.writeOpcode((short)0x02, NODE_DAT);//DTD-SUB opcode
        writer.writeShort(name_len + pid_len + sid_len + nnl + 11, NODE_DAT);//length
      } else
      {
        writer.writeOpcode((short)0x98, NODE_DAT);
        writer.writeShort(name_len + pid_len + sid_len + nnl + 10, NODE_DAT);//length
      }

      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      //the next 2 bytes are for argType of the entity.
      writer.writeShort(0, NODE_DAT);
      writeShortByteArray(pid_len, publicId_bytes, NODE_DAT);
      writeShortByteArray(sid_len, systemId_bytes, NODE_DAT);
      writeShortByteArray(nnl, notationName_bytes, NODE_DAT);

      if (emptyFlag)
        writer.writeByte(determineDTDFlag(publicId, systemId, null), NODE_DAT);
    } catch (IOException e)
    {
        throw new SAXException(e.getMessage(), e);
    } 
  }

  /**
   * Writes ATTDEF with the element name, the attribute name and one string joined from type, mode
   * and default, the default in double quotes. Example: type CDATA, mode #IMPLIED and no default
   * give "CDATA #IMPLIED"; the length adds 6 for three length fields.
   */
  public void attributeDecl(String e,
                            String a,
                            String t,
                            String mode,
                            String v)
    throws SAXException
  {
    try
    {
      byte[] e_bytes = null,
             a_bytes = null,
             temp_bytes = null;
      String temp = "";
      int e_len = 0, a_len = 0, temp_len = 0;
      writer.writeOpcode((short)0x97, NODE_DAT);//ATTDEF
      if (e != null)
      {
        e_bytes = e.getBytes("UTF-8");
        e_len = e_bytes.length;
      }
      if (a != null)
      {
        a_bytes = a.getBytes("UTF-8");
        a_len = a_bytes.length;
      }
      if (t != null)
      {
        temp = temp + t;
      }
      if (mode != null)
      {
        temp = temp + " " + mode;
      }
      if (v != null)
      {
        temp = temp + " \"" + v + "\"";
      }
      temp_bytes = temp.getBytes("UTF-8");
      temp_len = temp_bytes.length;
      writer.writeShort(e_len + a_len + temp_len + 6, NODE_DAT);//length
      writeShortByteArray(e_len, e_bytes, NODE_DAT);
      writeShortByteArray(a_len, a_bytes, NODE_DAT);
      writeShortByteArray(temp_len, temp_bytes, NODE_DAT);
    } catch (IOException ioe)
    {
            throw new SAXException(ioe.getMessage(), ioe);
    } 
  }

  /**
   * Writes ELEDEF with the name and content model; the length adds 4 for two length fields.
   */
  public void elementDecl(String name,
                          String model)
    throws SAXException
  {
    try
    {
      writer.writeOpcode((short)0x96, NODE_DAT);//ELEDEF
      byte[] name_bytes = null,
             model_bytes = null;
      int name_len = 0, model_len = 0;
      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (model != null)
      {
        model_bytes = model.getBytes("UTF-8");
        model_len = model_bytes.length;
      }
      writer.writeShort(name_len + model_len + 4, NODE_DAT);//length
      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      writeShortByteArray(model_len, model_bytes, NODE_DAT);
    } catch (IOException e)
    {
            throw new SAXException(e.getMessage(), e);    
    } 
  }

  /**
   * Parameter entities take the extended form 0xfe 0x03 with name, value, public id, system id and
   * a flag byte; four length fields and the flag make the 9 fixed bytes.
   */
  private void writeParameterEntity(String name,
                                    String publicId,
                                    String systemId,
                                    String value)
    throws SAXException
  {
    try
    {//Encoded as extended opcode, length (2 bytes), entityName, entityValue, pub-id, sys-id, flag
      byte[] name_bytes = null,
            publicId_bytes = null,
            systemId_bytes = null,
            value_bytes = null;
      int name_len = 0, value_len =0, pid_len = 0, sid_len = 0;

      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (publicId != null)
      {
        publicId_bytes = publicId.getBytes("UTF-8");
        pid_len = publicId_bytes.length;
      }
      if (systemId != null)
      {
        systemId_bytes = systemId.getBytes("UTF-8");
        sid_len = systemId_bytes.length;
      }
      if (value != null)
      {
        value_bytes = value.getBytes("UTF-8");
        value_len = value_bytes.length;
      }    
  
                writer.writeOpcode ((short)0xfe, NODE_DAT);            
               writer.writeOpcode ((short)0x03, NODE_DAT); 
               writer.writeShort(name_len + pid_len + sid_len + value_len + 9, NODE_DAT);           

      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      writeShortByteArray(value_len, value_bytes, NODE_DAT);
      writeShortByteArray(pid_len, publicId_bytes, NODE_DAT);
      writeShortByteArray(sid_len, systemId_bytes, NODE_DAT);

      //Flags telling which of pub-id, sys-id and value are empty strings
      writer.writeByte (determineDTDFlag(publicId, systemId, value), NODE_DAT);
    } catch (IOException e)
    {
            throw new SAXException(e.getMessage(), e);    
    } 
  }

  /**
   * A name starting with % is a parameter entity and goes to writeParameterEntity without the %.
   * Others carry name, argType 0, public id, system id and notation 0, five two-byte fields, hence
   * 10 fixed bytes or 11 with the flag byte.
   */
  public void externalEntityDecl(String name,
                                 String publicId,
                                 String systemId)
    throws SAXException
  {
    try
    {
      byte[] name_bytes = null,
            publicId_bytes = null,
            systemId_bytes = null;
      int name_len = 0, pid_len = 0, sid_len = 0;
      boolean emptyFlag = true;
      if ((name != null) && (name.startsWith("%")))
      {
        writeParameterEntity(name.substring(1, name.length()), publicId, systemId, null);
        return;
      }
      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (publicId != null)
      {
        publicId_bytes = publicId.getBytes("UTF-8");
        pid_len = publicId_bytes.length;
        if (pid_len == 0)
          emptyFlag = true;
      }
      if (systemId != null)
      {
        systemId_bytes = systemId.getBytes("UTF-8");
        sid_len = systemId_bytes.length;
        if (sid_len == 0)
          emptyFlag = true;
      }
      
      if (emptyFlag)
      {
        writer.writeOpcode((short)0xfe, NODE_DAT);
        writer.writeOpcode((short)0x02, NODE_DAT);//DTD-SUB opcode
        writer.writeShort(name_len + pid_len + sid_len + 11, NODE_DAT);//length
      } else
      {
        writer.writeOpcode((short)0x98, NODE_DAT);
         writer.writeShort(name_len + pid_len + sid_len + 10, NODE_DAT);//length
      }

      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      //the next 2 bytes are for argType of the entity.
      writer.writeShort(0, NODE_DAT);
      writeShortByteArray(pid_len, publicId_bytes, NODE_DAT);
      writeShortByteArray(sid_len, systemId_bytes, NODE_DAT);
      //the next 2 bytes are for the notation name of the entity
      writer.writeShort(0, NODE_DAT);
    if (emptyFlag)
      writer.writeByte(determineDTDFlag(publicId, systemId, null), NODE_DAT);
    } catch (IOException e)
    {
            throw new SAXException(e.getMessage(), e);
    } 
  }

  /**
   * Names starting with % are handled as in externalEntityDecl. An internal entity writes name and
   * value, then zero argType, public id and system id fields; an empty value selects the extended
   * form with a flag byte.
   */
  public void internalEntityDecl(String name,
                                 String value)
    throws SAXException
  {
    try
    {
      byte[] name_bytes = null,
            value_bytes = null;
      int name_len = 0, value_len = 0;
      boolean emptyFlag = false;
      if ((name != null) && (name.startsWith("%")))
      {
        writeParameterEntity(name.substring(1, name.length()), null, null, value);
        return;
      }
      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (value != null)
      {
        value_bytes = value.getBytes("UTF-8");
        value_len = value_bytes.length;
        if (value_len == 0)
          emptyFlag = true;
      }
      if (emptyFlag)
      {
        writer.writeOpcode((short)0xfe, NODE_DAT);
        writer.writeOpcode((short)0x02, NODE_DAT);//DTD-SUB opcode
        writer.writeShort(name_len + value_len + 11, NODE_DAT);//length
      } else
      {
        writer.writeOpcode((short)0x98, NODE_DAT);
        writer.writeShort(name_len + value_len + 10, NODE_DAT);//length
      }
      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      writeShortByteArray(value_len, value_bytes, NODE_DAT);
      //the next 2 bytes are for argType of the entity.
      writer.writeShort(0, NODE_DAT);
      //the next 2 bytes are for pub-id of the entity
      writer.writeShort(0, NODE_DAT);
      //the next 2 bytes are for sys-id of the entity
      writer.writeShort(0, NODE_DAT);
      if (emptyFlag)
        writer.writeByte(determineDTDFlag(null, null, value), NODE_DAT);
    } catch (IOException e)
    {
            throw new SAXException(e.getMessage(), e);
    } 
  }

  /**
   * Closes a running array, writes pending text and flushes the buffer first, so the comment keeps
   * its place among siblings. The length class follows the UTF-8 size: up to 255 bytes one length
   * byte, up to 65535 two, else eight. Example: 300 bytes give 0xac 0x01 0x2c.
   */
  public void comment(char[] cbuf,
                      int start,
                      int len)
    throws SAXException
  {       
     stopArrayMode();
    if (charLen > 0)
    {         
        if ((!xdbMode) || (!BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen)))
        {
        isTextNode = true;    
        chars(charBuffer, 0, charLen);
        }
      charLen = 0;
    }
    try
    {
      if (buffer != null)
      {
        if (buffer.state != BUFSTATE_NONE)
          buffer.flush();
      }
      convCharArrToCSXString(cbuf, start, len);
      if (byteLen <= 0xFF)
      {
        writer.writeOpcode((short)0xab, NODE_DAT);//SHCOM
        writer.writeByte((byte)byteLen, NODE_DAT);
      }
      else if (byteLen <= 0xFFFF)
      {
        writer.writeOpcode((short)0xac, NODE_DAT);//MEDCOM
        writer.writeShort(byteLen, NODE_DAT);
      }
      else
      {
        writer.writeOpcode((short)0xad, NODE_DAT);//LNGCOM
        writer.writeLong8(byteLen, NODE_DAT);
      }
      if (byteLen > 0)
        writer.writeByteArray(byteBuf, NODE_DAT, byteLen);
    } catch (Exception e)
    {
            throw new SAXException(e.getMessage(), e);
    }
  }

  /**
   * Only the nesting count changes; text after the last CDATA end goes through charBuffer again.
   */
  public void endCDATA()
    throws SAXException
  {
    cdataDepth--;
  }

  /**
   * Marks the end of the DTD in node data.
   */
  public void endDTD()
    throws SAXException
  {
    try
    {
      writer.writeOpcode((short)0x9b, NODE_DAT);//NODTD
    } catch (IOException e)
    {
            throw new SAXException(e.getMessage(), e);
    } 
  }

  public void endEntity(String name)
    throws SAXException
  {
  }

  /**
   * Pending text is written before the first CDATA opens so it stays ordinary text, then the
   * buffered start is flushed; from here chars writes CDATA until cdataDepth is back at 0.
   */
  public void startCDATA()
    throws SAXException
  {    
    if (cdataDepth == 0)
     {
       if (charLen > 0)
       {
         if ((!xdbMode) || (!BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen)))
         {
           chars(charBuffer, 0, charLen);
         }
         charLen = 0;
       }
      }
    try
    {
        validate();
        if (buffer != null)
      {
          if (buffer.state != BUFSTATE_NONE)
              buffer.flush();
        }
      } catch (IOException ioe)
       {
            throw new SAXException(ioe.getMessage(), ioe);
      } catch (BinXMLException be)
      {
            throw new SAXException(be.getMessage(), be);
      }            
    cdataDepth++;
  }

  /**
   * Same layout as notationDecl: 0x95, or the extended form 0xfe 0x00 with a flag byte when an id
   * is empty.
   */
  public void startDTD(String name,
                       String publicId,
                       String systemId)
    throws SAXException
  {
    try
    {
      dtd = true;
      boolean emptyFlag = false;
      byte[] name_bytes = null,
            publicId_bytes = null,
            systemId_bytes = null;
      int name_len = 0, pid_len = 0, sid_len = 0;
      if (name != null)
      {
        name_bytes = name.getBytes("UTF-8");
        name_len = name_bytes.length;
      }
      if (publicId != null)
      {
        publicId_bytes = publicId.getBytes("UTF-8");
        pid_len = publicId_bytes.length;
        if (pid_len == 0)
          emptyFlag = true;
      }
      if (systemId != null)
      {
        systemId_bytes = systemId.getBytes("UTF-8");
        sid_len = systemId_bytes.length;
        if (sid_len == 0)
          emptyFlag = true;
      }
      if (emptyFlag)
      {
        writer.writeOpcode((short)0xfe, NODE_DAT);
        writer.writeOpcode((short)0x00, NODE_DAT);//DTD-SUB opcode
        writer.writeShort(name_len + pid_len + sid_len + 7, NODE_DAT);//length
      } else
      {
        writer.writeOpcode((short)0x95, NODE_DAT);
        writer.writeShort(name_len + pid_len + sid_len + 6, NODE_DAT);//length
      }
      writeShortByteArray(name_len, name_bytes, NODE_DAT);
      writeShortByteArray(pid_len, publicId_bytes, NODE_DAT);
      writeShortByteArray(sid_len, systemId_bytes, NODE_DAT);
      if (emptyFlag)
        writer.writeByte(determineDTDFlag(publicId, systemId, null), NODE_DAT);
    } catch (IOException e)
    {
        throw new SAXException(e);
    } 
  }

  public void startEntity(String name)
    throws SAXException
  {
  }
  
  /**
   * Bits: 0x01 empty system id, 0x02 empty public id, 0x04 empty value; null leaves its bit clear.
   * Example: public id "" with system id "a.dtd" gives 0x02.
   */
  private int determineDTDFlag (String publicId,
                                String systemId,
                                String value )
  {
    //1.systemid as empty string 2. public id as empty string;3. value as empty string
    int flag = 0;
    if (systemId != null && systemId.equals(""))
    flag |= 0x01;
    if (publicId != null && publicId.equals(""))
    flag |= 0x02;
    if (value != null && value.equals(""))
    flag |= 0x04;
    return flag;
  }

  /**
   * Splits whitespace into runs of one character and writes each through writeSPACEx. Example: two
   * spaces, three newlines and a tab give runs (2, space), (3, newline), (1, tab). Callers pass
   * text that isPureWhiteSpace accepted.
   */
  private void writeWhiteSpace(char[] cbuf,
                               int start,
                               int len)
    throws IOException
  {

    char white_char = ' ';
    
    int space_count = 0;
    boolean init_char = true;
    for (int i = start; i < (start + len); i++)
    {
      if (init_char)
      {
        switch (cbuf[i])
        {
          case ' ':
            white_char = ' ';
            break;
          case '\t':
            white_char = '\t';
            break;
          case '\n':
            white_char = '\n';
            break;
          case '\r':
            white_char = '\r';
            break;
        }
      }
      while ((i < (start + len)) && (cbuf[i] == white_char))
      {
        space_count++;
        init_char = false;
        i++;
      }
      // A different character ends the run: the run is written and i steps back, so the loop's
      // increment revisits that character as the start of the next run.
      if (i < (start + len))
      {
        writeSPACEx(space_count, white_char);
        space_count = 0;
        i--;
        init_char = true;
      }
    }
    // The last run is written after the loop ends.
    writeSPACEx(space_count, white_char);
  }

  /**
   * Packs a run of spaceCount equal chars, the char going in the top three bits as 0 space, 1 tab,
   * 2 newline, 3 return. Up to 31 the count fills the low five bits of one byte after 0xea; up to
   * 8191 the low 13 bits of two bytes after 0xeb; larger counts go in the last four of eight bytes
   * after 0xec. Examples: three newlines give 0xea 0x43; 100 tabs give 0xeb 0x20 0x64.
   */
  void writeSPACEx(int spaceCount,
                   char c)
    throws IOException
  {
    // Run length picks the form: 1 byte for small counts, 2 bytes up to 8191, and 8 bytes from
    // 8192.
    int size = 1;
    if (spaceCount > 31 && spaceCount < 8192)
    {
      size = 2;
    } else if (spaceCount >= 8192)
    {
      size = 8;

    }
    int mask = 0;
    switch (c)
    {
      // ' ' is the default
      case '\t':
        mask = 0x01;
        break;
      case '\n':
        mask = 0x02;
        break;
      case '\r':
        mask = 0x03;
        break;
    }
    switch (size)
    {
      case 1:
        {
          byte b = (byte)((((mask << 5) & 0xFF) + ((spaceCount >>> 0) & 0xFF)));

          writer.writeOpcode((short)0xea, NODE_DAT);
          writer.writeByte(b, NODE_DAT);
          break;
        }
      case 2:
        byteBuf[0] = (byte)(((mask << 5) & 0xFF) + ((spaceCount >>> 8) & 0xFF));
        byteBuf[1] = (byte)(((spaceCount >>> 0) & 0xFF));
        writer.writeOpcode((short)0xeb, NODE_DAT);
        writer.writeByteArray(byteBuf, NODE_DAT, 2);
        break;
      case 8:
        byteBuf[0] = (byte)(((mask << 5) & 0xFF));
        byteBuf[1] = 0;
        byteBuf[2] = 0;
        byteBuf[3] = 0;
        byteBuf[4] = (byte)((spaceCount >>> 24) & 0xFF);
        byteBuf[5] = (byte)((spaceCount >>> 16) & 0xFF);
        byteBuf[6] = (byte)((spaceCount >>> 8) & 0xFF);
        byteBuf[7] = (byte)((spaceCount >>> 0) & 0xFF);
        writer.writeOpcode((short)0xec, NODE_DAT);
        writer.writeByteArray(byteBuf, NODE_DAT, 8);
        break;
    }
  }

  /**
   * Array and sequence members start with ELMST, 0xd6 when the current element is in schema
   * sequence mode, else 0xd5; flush relies on currentElem still being the buffered element here.
   */
  void writeELMST()
    throws IOException
  {
    if (currentElem.schemaSeqMode)
    {
      writer.writeOpcode((short)0xd6, NODE_DAT);
    } else
    {
      writer.writeOpcode((short)0xd5, NODE_DAT);
    }
  }

  /**
   * Writes a start by name id. Flag 0 uses 0xc8 to 0xca; flags without prefix or type use 0xcd to
   * 0xcf plus the flag byte; with a prefix or type, 0xd2 to 0xd4 plus a byte of 2 for prefix and 4
   * for type, then id, flag, four-byte type id and two-byte prefix id. In each group the id takes
   * 2, 4 or 8 bytes by size. Example: qname 300, prefix 65, flag 0x08 give 0xd2 0x02 0x01 0x2c
   * 0x08 0x00 0x41.
   */
  void writeElementAttrStart(long qnameId,
                            boolean hasPfx,
                            int flag,
                            short pfxid,
                            boolean hasTypeID,
                            int typeid)
   throws IOException
  {
    if (flag == 0)
    {
      if (qnameId <= 0xFFFF)
      {
        writer.writeOpcode((short)0xc8, NODE_DAT);
        writer.writeShort((int)qnameId, NODE_DAT);
      } else if (qnameId <= 0xFFFFFFFFL)
      {
        writer.writeOpcode((short)0xc9, NODE_DAT);
        writer.writeLong4(qnameId, NODE_DAT);
      } else
      {
        writer.writeOpcode((short)0xca, NODE_DAT);
        writer.writeLong8(qnameId, NODE_DAT);
      }
    }
    else if (!hasPfx && ! hasTypeID)
    {
      if (qnameId <= 0xFFFF)
        {
            writer.writeOpcode((short)0xcd, NODE_DAT);
            writer.writeShort((int)qnameId, NODE_DAT);
         }
      else if (qnameId <= 0xFFFFFFFFL)
        {
                writer.writeOpcode((short)0xce, NODE_DAT);
                writer.writeLong4(qnameId, NODE_DAT);
        }
      else
        {
                 writer.writeOpcode((short)0xcf, NODE_DAT);
                 writer.writeLong8(qnameId, NODE_DAT);
        }  
         writer.writeByte(flag, NODE_DAT);        
    }
    else
    {
       int pfxOrTyepFlag = 0;
       if (hasPfx)
                pfxOrTyepFlag += 2;
       if (hasTypeID)
                pfxOrTyepFlag += 4;
       if (qnameId <= 0xFFFF)
       {
                 writer.writeOpcode((short)0xd2, NODE_DAT);
                 writer.writeByte(pfxOrTyepFlag, NODE_DAT);
                 writer.writeShort((int)qnameId & 0x0000FFFF, NODE_DAT);
       }
      else if (qnameId <= 0xFFFFFFFFL)
      {
               writer.writeOpcode((short)0xd3, NODE_DAT);
               writer.writeByte(pfxOrTyepFlag, NODE_DAT);
               writer.writeLong4(qnameId, NODE_DAT);
      }
      else
      {
               writer.writeOpcode((short)0xd4, NODE_DAT);
               writer.writeByte(pfxOrTyepFlag, NODE_DAT);
               writer.writeLong8(qnameId, NODE_DAT);
      }
      writer.writeByte(flag, NODE_DAT);
      if (hasTypeID)       
          writer.writeInt(typeid, NODE_DAT); 
      if (hasPfx)
          writer.writeShort(pfxid, NODE_DAT);            
    }
    
  }

  /**
   * Writes an attribute by name token; otherwise than the one-opcode form it is started like an
   * element, with flag 0x08 when prefixed, its value written as a data-only node and closed with
   * END 0xd9.
   */
  void writeElementAttr(long qnameId,
                        boolean hasPfx,
                        short pfxId,
                        String value,
                        boolean hasTypeId,
                        int typeId)
    throws IOException, BinXMLException
  {
    long len = convTextToCSXString(value).length;
    // Prefixed attributes and values longer than 16383 UTF-8 bytes cannot use the one-opcode
    // simple form. They are written as start, data and end.
    if (hasPfx || len > 16383)
    {
      writeElementAttrStart(qnameId, hasPfx, hasPfx ? 0x08 : 0, pfxId, hasTypeId, typeId);
      writeSimpleNode(0, null, null, (short)0, value, SIMPLENODE_DATAONLY);
      writer.writeOpcode((short)0xd9, NODE_DAT);
    } else
    {
      writeSimpleNode(qnameId, null, null, (short)0, value, SIMPLENODE_QNAMEID);
    }
  }

  void writeNodeKidnum(boolean hasPfxId,
                       short pfxId,
                       boolean hasTypeId,
                       int typeId,
                       short kidNum,
                       byte flags,
                       BinXMLProperty elemProp,
                       BinXMLProperty prop,
                       String value)
      throws IOException, BinXMLException
  {
    // Same rules as writeElementAttr but addressed by kid number; a type id also forces the long
    // form, and the attribute's property picks the value encoding.
    long len = convTextToCSXString(value).length;
    // A prefix, a type id or a value longer than 16383 UTF-8 bytes forces the start/data/end form.
    // The matching flag bits are set for the start opcode.
    if (hasPfxId || hasTypeId || len > 16383)
    {
      if (hasPfxId)
        flags |= 0x08;
      if (hasTypeId)
        flags |= 0x02;
      writeNodeStartKidnum(kidNum, flags, hasPfxId, pfxId, hasTypeId, typeId);
      writeSimpleNode(0, elemProp, prop, kidNum, value, SIMPLENODE_DATAONLY);
      writer.writeOpcode((short)0xd9, NODE_DAT);
    } else
      writeSimpleNode(0, elemProp, prop, kidNum, value, SIMPLENODE_KIDNUM);
  }

  /**
   * Writes a start by kid number, one byte up to 255 and two above. Flag 0 uses 0xc6/0xc7; flags
   * alone 0xcb/0xcc with the flag byte; with a prefix or type, 0xd0/0xd1 with a byte of 2 for
   * prefix and 4 for type, then kid number, flag, a four-byte type id and a two-byte prefix id.
   * Example: kid 3 with flag 0 gives 0xc6 0x03.
   */
  void writeNodeStartKidnum(short kidNum,
                            byte flag,
                            boolean hasPfxId,
                            short pfxId,
                            boolean hasTypeId,
                            int typeId)
    throws IOException
  {
    if (flag == 0)
    {
      if (kidNum <= 0xFF)
      {
        writer.writeOpcode((short)0xc6, NODE_DAT);
        writer.writeByte((byte)kidNum, NODE_DAT);
      } else
      {
        writer.writeOpcode((short)0xc7, NODE_DAT);
        writer.writeShort(kidNum, NODE_DAT);
      }
    }
    else if (!hasPfxId && !hasTypeId)
    {
      if (kidNum <= 0xFF)
      {
        writer.writeOpcode((short)0xcb, NODE_DAT);
        writer.writeByte((byte)kidNum, NODE_DAT);
        writer.writeByte(flag, NODE_DAT);
              }
      else
      {
        writer.writeOpcode((short)0xcc, NODE_DAT);
        writer.writeShort(kidNum, NODE_DAT);
        writer.writeByte(flag, NODE_DAT);

      }
    }
    else
    {
      int pfxOrTyepFlag = 0;
      if (hasPfxId)
        pfxOrTyepFlag += 2;
      if (hasTypeId)
        pfxOrTyepFlag += 4;

       if (kidNum <= 0xFF)
       {
          writer.writeOpcode((short)0xd0, NODE_DAT);
          writer.writeByte(pfxOrTyepFlag, NODE_DAT);
          writer.writeByte((byte)kidNum, NODE_DAT);
          writer.writeByte(flag, NODE_DAT);
          if (hasTypeId)
              writer.writeInt(typeId, NODE_DAT);
          if (hasPfxId)
              writer.writeShort(pfxId, NODE_DAT);
         }
       else
       {
          writer.writeOpcode((short)0xd1, NODE_DAT);
          writer.writeByte(pfxOrTyepFlag, NODE_DAT);
          writer.writeShort(kidNum, NODE_DAT);
          writer.writeByte(flag, NODE_DAT);
          if (hasTypeId)
              writer.writeInt(typeId, NODE_DAT);
          if (hasPfxId)
              writer.writeShort(pfxId, NODE_DAT);
       }      
      
    }
  }

  /**
   * Writes a value node: picks the value encoding, converts the text, picks the length class, then
   * writes opcode, length, name or kid number and bytes in that order. Example: "abc" with token
   * 300 as QNAMEID gives 0xc0, 0x02 (the length code for 3 string bytes), 0x01 0x2c and the three
   * bytes.
   */
  void writeSimpleNode(long tokenID,
                       BinXMLProperty elemProp,
                       BinXMLProperty prop,
                       short kidNum,
                       String s,
                       byte dataKind)
    throws IOException, BinXMLException
  {

    byte[] text_bytes = null;
    long byteLen = 0;
    int enc = 0;                            
    int typeId = 0;
    int typeEncoding = 0;
  
    // The property's CSX encoding decides the binary form; -1 means none and is handled as string
    // encoding 1.
    if (prop != null)
    {
      typeId = prop.getEncTypeId();          
      typeEncoding = prop.getCSXEncodingType();
      if (typeEncoding == -1)
        typeEncoding = 1;
    }
    // Convert text to CSX types
    if (s != null && prop != null && typeEncoding != 1)
    {
      // Enumerated properties use enum encoding 12; a null conversion result falls back to the
      // UTF-8 string.
      if (prop.enums != null)
        typeEncoding = 12;
        text_bytes = convTextToCSX(s, typeId, typeEncoding, prop);
        if (text_bytes == null)
        {
            text_bytes = convTextToCSXString(s);
            typeEncoding = 1;
        }
        byteLen = text_bytes.length;
    } 
    else if (validator != null && tokenID == 18)
    {
        // With a validator present and token id 18 the value is written as a qualified name,
        // encoding 13.
        typeEncoding = 13;
        prop = null;
        text_bytes = convTextToQName(s, prop, secState);
        byteLen = text_bytes.length;
    }
    else
    {
      typeEncoding = 1;
      if (s != null)
      {
        text_bytes = convTextToCSXString(s);
        byteLen = text_bytes.length;
      }
    }
    
    // length class: 1 inline, 2 medium, 3 long
    if (typeEncoding == 2 && byteLen <= 32 || typeEncoding != 2 && byteLen <= 64)
       enc = 1;
    else if (byteLen <= 16383)
    {
         enc = 2;
    }
    else
    {
         enc = 3;
    }   
    /*
      0x8A TXT Mid
      0x8B TXT Lng
      0xBC ENODE Sc
      0xBD ENODE Md
      0xBE QENODE Lg-Sc
      0xBF QENODE Lg-Md
      0xC0 ELMSC Sc
      0xC1 ELMSC Md
      0xC2 LELMSC Sc
      0xC3 LELMSC Md
      0xC4 ELMLG Sc
      0xC5 ELMLG Md*/
    boolean inlineReq = false;
    boolean shortLiteral = false;
    // Name and kid-number forms put the length code in a byte after their opcode; the other forms
    // write the length code as the opcode itself.
    if (enc == 1 && (dataKind == SIMPLENODE_KIDNUM || dataKind == SIMPLENODE_QNAMEID))
      inlineReq = true;

    switch (dataKind)
    {
      case SIMPLENODE_DATAONLY:
        if (enc == 1)
        {
         break;
        }
        else if (enc == 2)
        {
          writer.writeOpcode((short)0x8a, NODE_DAT);
        }
        else
          writer.writeOpcode((short)0x8b, NODE_DAT);

        break;
      case SIMPLENODE_ARRAY:
      case SIMPLENODE_SCHEMASEQ:
        if (enc == 1)
        {
          break;
        }
        else if (enc == 2)
        {
          writer.writeOpcode((short)0x8a, NODE_DAT);
        }
        else
          writer.writeOpcode((short)0x8b, NODE_DAT);
        break;
      // There is no long opcode for kid-number or qname nodes, so long values are written as start,
      // data and end.
      case SIMPLENODE_KIDNUM:
        if (kidNum <= 0xFF)
        {
            if (enc == 1)
            {
              writer.writeOpcode((short)0xbc, NODE_DAT);
            }
            else if (enc == 2)
            {
              writer.writeOpcode((short)0xbd, NODE_DAT);
            }
        }
        else
        {
            if (enc == 1)
            {
              writer.writeOpcode((short)0xbe, NODE_DAT);
            }
            else if (enc == 2)
            {
              writer.writeOpcode((short)0xbf, NODE_DAT);
            }
        }
        break;
      // Name forms choose the opcode by token id width and length class; class 3 gets no opcode
      // here, and writeElementAttr and writeNodeKidnum route longer values to the start, data and
      // end form.
      case SIMPLENODE_QNAMEID:
        if (tokenID <= 0xFFFF)
        {
          if (enc == 1)
          {
            writer.writeOpcode((short)0xc0, NODE_DAT);
          }
          else if (enc == 2)
          {
            writer.writeOpcode((short)0xc1, NODE_DAT);
          }
        }
        else if (tokenID <= 0xFFFFFFFFL)
        {
          if (enc == 1)
          {
            writer.writeOpcode((short)0xc2, NODE_DAT);
          }
          else if (enc == 2)
          {
            writer.writeOpcode((short)0xc3, NODE_DAT);
          }
        } 
        else
        {
          if (enc == 1)
          {
            writer.writeOpcode((short)0xc4, NODE_DAT);
          }
          else if (enc == 2)
          {
            writer.writeOpcode((short)0xc5, NODE_DAT);
          }
        }
        break;
    }
    short shortlen;
    // An empty value writes the code 143; others get their code from getSimpleNodeLen.
    if(enc == 1)
    {
        if(byteLen==0)
        shortlen=143;
        else
        shortlen = getSimpleNodeLen(typeEncoding, byteLen);       
        if (inlineReq)
           writer.writeByte(shortlen, NODE_DAT);
        else
           writer.writeOpcode(shortlen, NODE_DAT);
    }
    else if (byteLen <= 16383)
    {
        //bit 14 marks a value that is not encoded as a string
        writer.writeShort((int)byteLen | 
                          ((typeEncoding == 1 ? 0x0000 : 0x4000)), NODE_DAT);
    }                                                                      
    else
    {
        writer.writeLong8(byteLen | (typeEncoding == 1 ? 
                           0x0000000000000000L : 0x4000000000000000L), NODE_DAT);
    }
    switch (dataKind)
    {
      case SIMPLENODE_DATAONLY: // data of doc-case
        break;
      case SIMPLENODE_KIDNUM:
        if (kidNum <= 0xFF)
            writer.writeByte(kidNum, NODE_DAT);
        else
            writer.writeShort(kidNum, NODE_DAT);
        break;
      case SIMPLENODE_QNAMEID:
        if (tokenID <= 0xFFFF)
        {
          writer.writeShort((int)tokenID, NODE_DAT);
        } else if (tokenID <= 0xFFFFFFFFL)
        {
         writer.writeLong4(tokenID, NODE_DAT);
        } else
         {
          writer.writeLong8(tokenID, NODE_DAT);
         }
        break;
    }
    // No bytes follow an empty value.
    if (byteLen > 0)
    {
      writer.setBigLength(byteLen);
      writer.writeByteArray(text_bytes, NODE_DAT, text_bytes.length);
    }
  }

  /**
   * Char-array twin of the String version with the same opcode and length rules; the converted
   * bytes end in byteBuf and their count in the field byteLen, which convCharArrToCSXString also
   * sets.
   */
  void writeSimpleNode(long tokenID,
                       BinXMLProperty elemProp,
                       BinXMLProperty prop,
                       short kidNum,
                       char[] cbuf,
                       int start,
                       int len,
                       byte dataKind)
    throws IOException, BinXMLException
  {
    int enc = 0;
    int typeId = 0;
    int typeEncoding = 0;
    // This is the field, reset so a null cbuf yields an empty value.
    byteLen = 0;

    if (prop != null)
    {
      typeId = prop.getEncTypeId();
      typeEncoding = prop.getCSXEncodingType();
      if (typeEncoding == -1)
        typeEncoding = 1;
    }

    // Convert text to CSX types
    if (cbuf != null && prop != null && typeEncoding != 1)
    {
      if (prop.enums != null)
        typeEncoding = 12;
        String str = new String(cbuf, start, len);
        byte[] text_bytes = convTextToCSX(str, typeId, typeEncoding, prop);
        if (text_bytes == null)
        {
          typeEncoding = 1;
          convCharArrToCSXString(cbuf, start, len);
        }
        else
        {
          byteLen = text_bytes.length; //Length could have changed.
          // byteBuf doubles until the typed bytes fit; no copy is needed since they overwrite it
          // from index 0.
          while (byteLen > byteBuf.length)
          {
          extendByteBuf(false);
          }
          System.arraycopy(text_bytes, 0, byteBuf, 0, byteLen);
        }
    }
    else if (validator != null && tokenID == 18)
    {
      typeEncoding = 13;
      prop = null;
      String str = new String(cbuf, start, len);
      byte[] text_bytes = convTextToQName(str, prop, secState);
      byteLen = text_bytes.length;
      while (byteLen > byteBuf.length)
      {
            extendByteBuf(false);
      }
      System.arraycopy(text_bytes, 0, byteBuf, 0, byteLen);

    } else
    {
      typeEncoding = 1;
      if (cbuf != null)
        convCharArrToCSXString(cbuf, start, len);
    }
    // Byte arrays (encoding 2) stay inline up to 32 bytes and other encodings up to 64, matching
    // the code ranges of getSimpleNodeLen; up to 16383 is medium, beyond that long.
    if (typeEncoding == 2 && byteLen <= 32 || typeEncoding != 2 && byteLen <= 64)
       enc = 1;
    else if (byteLen <= 16383)
    {
         enc = 2;
    }
    else
        {
        enc = 3;
        }   
    boolean inlineReq = false;
    boolean shortLiteral = false;
    if (enc == 1 && (dataKind == SIMPLENODE_KIDNUM || dataKind == SIMPLENODE_QNAMEID))
      inlineReq = true;

    switch (dataKind)
    {
      case SIMPLENODE_DATAONLY:
        if (enc == 1)
        {
         break;
        }
        else if (enc == 2)
        {
          writer.writeOpcode((short)0x8a, NODE_DAT);
        }
        else
          writer.writeOpcode((short)0x8b, NODE_DAT);

        break;
      case SIMPLENODE_ARRAY:
      case SIMPLENODE_SCHEMASEQ:
        if (enc == 1)
        {
          break;
        }
        else if (enc == 2)
        {
          writer.writeOpcode((short)0x8a, NODE_DAT);
        }
        else
          writer.writeOpcode((short)0x8b, NODE_DAT);
        break;
      case SIMPLENODE_KIDNUM:
        if (kidNum <= 0xFF)
        {
            if (enc == 1)
            {
              writer.writeOpcode((short)0xbc, NODE_DAT);
            }
            else if (enc == 2)
            {
              writer.writeOpcode((short)0xbd, NODE_DAT);
            }
        }
        else
        {
            if (enc == 1)
            {
              writer.writeOpcode((short)0xbe, NODE_DAT);
            }
            else if (enc == 2)
            {
              writer.writeOpcode((short)0xbf, NODE_DAT);
            }
        }
        break;
      case SIMPLENODE_QNAMEID:
        if (tokenID <= 0xFFFF)
        {
          if (enc == 1)
          {
            writer.writeOpcode((short)0xc0, NODE_DAT);
          }
          else if (enc == 2)
          {
            writer.writeOpcode((short)0xc1, NODE_DAT);
          }
        }
        else if (tokenID <= 0xFFFFFFFFL)
        {
          if (enc == 1)
          {
            writer.writeOpcode((short)0xc2, NODE_DAT);
          }
          else if (enc == 2)
          {
            writer.writeOpcode((short)0xc3, NODE_DAT);
          }
        } 
        else
        {
          if (enc == 1)
          {
            writer.writeOpcode((short)0xc4, NODE_DAT);
          }
          else if (enc == 2)
          {
            writer.writeOpcode((short)0xc5, NODE_DAT);
          }
        }
        break;
    }
    short shortlen;
    if(enc == 1)
    {
        if(byteLen==0)
        shortlen=143;
        else
        shortlen = getSimpleNodeLen(typeEncoding, byteLen);
     
        if (inlineReq)
           writer.writeByte(shortlen, NODE_DAT);
        else
           writer.writeOpcode(shortlen, NODE_DAT);
    }
    else if (byteLen <= 16383)     
    {
        //bit 14 marks a value that is not encoded as a string
        writer.writeShort(byteLen | 
                          ((typeEncoding == 1 ? 0x0000 : 0x4000)), NODE_DAT);
    }                                                                      
    else
    {
        writer.writeLong8(byteLen | (typeEncoding == 1 ? 
                           0x0000000000000000L : 0x4000000000000000L), NODE_DAT);                    
    }
    switch (dataKind)
    {
      case SIMPLENODE_DATAONLY: // data of doc-case
        break;
      case SIMPLENODE_KIDNUM:
        if (kidNum <= 0xFF)
            writer.writeByte(kidNum, NODE_DAT);
        else
            writer.writeShort(kidNum, NODE_DAT);
        break;
      case SIMPLENODE_QNAMEID:
        if (tokenID <= 0xFFFF)
        {
          writer.writeShort((int)tokenID, NODE_DAT);
        } else if (tokenID <= 0xFFFFFFFFL)
        {
         writer.writeLong4(tokenID, NODE_DAT);
        } else
         {
          writer.writeLong8(tokenID, NODE_DAT);
         }
        break;
    }
    if (byteLen > 0)
    {          
      writer.setBigLength(byteLen);
      writer.writeByteArray(byteBuf, NODE_DAT, byteLen);
    }
  }

  // Returns the inline length opcode for a short value of the given encoding
  private short getSimpleNodeLen(int enc,
                                 long len)
    throws BinXMLException
  {
    int bnxmlkind = 0;
    short shortlen;
    // Examples of codes: a string of L bytes (1 to 64) gives L-1; a byte array of L bytes (1 to
    // 32) gives 0x40+L-1; signed integers of 1, 2, 4 and 8 bytes give 0x75 to 0x78, unsigned ones
    // 0x79 to 0x7c; a 3-byte number gives 0x62. A length the encoding cannot take raises message
    // 35004, an unknown encoding 35005.
    switch (enc)
    {
      case 1: // String
        shortlen = (short)(len - 1);
        break;
      case 2: // Byte array
        shortlen = (short)(0x40 + len - 1);
        break;
      case 3: // Boolean
        shortlen = (short)0x86;
        break;
      case 4: // Signed integer
        if (len == 1 || len == 2 || len == 4 || len == 8)
        {
          if (len != 8)
            shortlen = (short)(0x75 + (len / 2));
          else
            shortlen = 0x78;//case when int 8
        } else
        {
          throw new BinXMLException(err.getMessage0(35004));
        }
        break;
      case 5: // Unsigned integer
        if (len == 1 || len == 2 || len == 4 || len == 8)
        {
          if (len != 8)
            shortlen = (short)(0x79 + (len / 2));
          else
            shortlen = 0x7c;//case when int 8
        } else
        {
          throw new BinXMLException(err.getMessage0(35004));
        }
        break;
      case 6: // Float
        if (len == 4)
          shortlen = (short)0x7D;
        else
          throw new BinXMLException(err.getMessage0(35004));
        break;
      case 7: // Number
        if (len <= 22)
          shortlen = (short)(0x5F + len);
        else
          throw new BinXMLException(err.getMessage0(35004));
        break;
      case 8:
        shortlen = (short)0x83;
        break;
      case 9:
        shortlen = (short)0x84;
        break;
      case 10:
        if (len == 4)
          shortlen = (short)0x7F;
        else if (len == 8)
          shortlen = (short)0x80;
        else
          throw new BinXMLException(err.getMessage0(35004));
        break;
      case 11:
        if (len == 6)
          shortlen = (short)0x81;
        else if (len == 10)
          shortlen = (short)0x82;
        else
          throw new BinXMLException(err.getMessage0(35004));
        break;
      // Enum ids below 255 take one byte and code 0x88; two-byte ids take 0x89.
      case 12: // Enum
        if (len == 1)
          shortlen = (short)0x88;
        else
          shortlen = (short)0x89;
        break;
      case 13: // QualifiedName
        shortlen = (short)0x87;
        break;
      case 14: // Double
        if (len == 8)
          shortlen = (short)0x7E;
        else
          throw new BinXMLException(err.getMessage0(35004));
        break;
      default:
        throw new BinXMLException(err.getMessage0(35005));
    }
    return shortlen;

  }

  /**
   * Length first as two bytes, then the bytes; a zero length writes no bytes, so a null array with
   * length 0 writes only the length. IOException is wrapped for SAX callers.
   */
  void writeShortByteArray(int len, byte[] bytes, int flag)
    throws SAXException
  {
    try
    {
      writer.writeShort(len, flag);
      if (len != 0)
        writer.writeByteArray(bytes, flag, len);
    } catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * Plain text by UTF-8 length: 0xa3 with one length byte up to 255, 0xa4 with two bytes up to
   * 65535, 0xa5 with eight bytes above. Example: 1000 bytes give 0xa4 0x03 0xe8.
   */
  void writeText(char[] cbuf, int start, int len)
    throws IOException
  {    
    convCharArrToCSXString(cbuf, start, len);
    if (byteLen <= 0xFF)
    {
      writer.writeOpcode((short)0xa3, NODE_DAT);
      writer.writeByte((byte)byteLen, NODE_DAT);
    } else if (byteLen <= 0xFFFF)
    {
      writer.writeOpcode((short)0xa4, NODE_DAT);//MEDTXT
      writer.writeShort(byteLen, NODE_DAT);
      writer.setBigLength(byteLen);
    } else
    {
      writer.writeOpcode((short)0xa5, NODE_DAT);//LNGTXT
      writer.writeLong8(byteLen, NODE_DAT);
      writer.setBigLength(byteLen);
    }
    writer.writeByteArray(byteBuf, NODE_DAT, byteLen);
  }

  /**
   * CDATA uses the same three length classes as writeText, with opcodes 0xa6 to 0xa8.
   */
  void writeCDATA(char[] cbuf, int start, int len)
    throws IOException
  {
    convCharArrToCSXString(cbuf, start, len);
    if (byteLen <= 0xFF)
    {
      writer.writeOpcode((short)0xa6, NODE_DAT);//SHCDA
      writer.writeByte((byte)byteLen, NODE_DAT);
    }
    else if (byteLen <= 0xFFFF)
    {
      writer.writeOpcode((short)0xa7, NODE_DAT);//MEDCDA
      writer.writeShort(byteLen, NODE_DAT);
    }
    else
    {
      writer.writeOpcode((short)0xa8, NODE_DAT);//LNGCDA
      writer.writeLong8(byteLen, NODE_DAT);
    }
    writer.writeByteArray(byteBuf, NODE_DAT, byteLen);
    if (this.binXMLProcessor.getDebugMode())
    {
      debugWriter.println("\t" + new String(cbuf, start, len));
      debugWriter.flush();
    }
  }

  /**
   * Writes a namespace definition to the token section: the URI's byte length in one byte up to
   * 255 or in two below 65535, the namespace id in four bytes below 0xFFFFFFFF or eight otherwise,
   * then the URI. Example: a 20-byte URI with id 9 gives 0xae, 20, 00 00 00 09 and the URI bytes.
   */
  void encodeNamespace(long nsid,
                       String uri)
    throws IOException, BinXMLException
  { 
    byte[] uri_bytes;
    int uri_length;
    uri_bytes = convTextToCSXString(uri);
    uri_length = uri_bytes.length;
    if(uri_length >= 0xFFFF)    
        throw new BinXMLException(err.getMessage0(35006));
        
    if (uri_length <= 0xFF) 
    {
      if (nsid < 0xFFFFFFFFL) 
      {
          writer.writeOpcode((short)0xae, TOKEN_DEF);
          writer.writeByte((byte)uri_length, TOKEN_DEF);
          writer.writeInt((int)nsid, TOKEN_DEF);
        }         
      else        
        {
               writer.writeOpcode((short)0xb0, TOKEN_DEF);
               writer.writeByte((byte)uri_length, TOKEN_DEF);
               writer.writeLong8(nsid, TOKEN_DEF);
        }          
    } 
    else 
    {
      if (nsid < 0xFFFFFFFFL) 
      {
          writer.writeOpcode((short)0xaf, TOKEN_DEF);
          writer.writeShort(uri_length, TOKEN_DEF);
          writer.writeInt((int)nsid, TOKEN_DEF);         
       }
      else
       {
              writer.writeOpcode((short)0xb1, TOKEN_DEF);
              writer.writeShort(uri_length, TOKEN_DEF);
              writer.writeLong8(nsid, TOKEN_DEF);
       } 
   }
    writer.writeByteArray(uri_bytes, TOKEN_DEF, uri_length);     
  }

  /**
   * Writes an element or attribute token definition to the token section; flag is true for
   * attributes. The opcode, 0xb4 to 0xbb, encodes whether the name length needs one byte or two
   * and whether the token and namespace ids each fit four bytes. Layout: opcode, name length,
   * attribute flag, token id, namespace id, name.
   */
  void encodeToken(BinXMLQNameToken eToken, boolean flag)
    throws IOException
  {
    long tokenId = eToken.getTokenId();
    long namespace_id = eToken.getNamespaceId();
    String localname = eToken.getLocalName();
    byte[] localname_bytes = null;
    int lnl = 0;
    if (localname != null)
    {
      localname_bytes = localname.getBytes("UTF-8");
      lnl = localname_bytes.length;
    }
    if (lnl <= 0xFF )        
              
    {
      if (tokenId <= 0xFFFFFFFFL && namespace_id <= 0xFFFFFFFFL) 
      {       
        writer.writeOpcode((short)0xb4, TOKEN_DEF);
        writer.writeByte((byte)lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong4(tokenId, TOKEN_DEF);
        writer.writeLong4(namespace_id, TOKEN_DEF); 
      } 
      
      else if (tokenId <= 0xFFFFFFFFL) 
      {   
        writer.writeOpcode((short)0xb6, TOKEN_DEF);
        writer.writeByte((byte)lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong4(tokenId, TOKEN_DEF);
        writer.writeLong8(namespace_id, TOKEN_DEF);  
      } 
      
      else if (namespace_id <= 0xFFFFFFFFL) 
      {
                 
        writer.writeOpcode((short)0xb8, TOKEN_DEF);
        writer.writeByte((byte)lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong8(tokenId, TOKEN_DEF);
        writer.writeLong4(namespace_id, TOKEN_DEF);  
      } 
      
      else
      {       
        writer.writeOpcode((short)0xba, TOKEN_DEF);
        writer.writeByte((byte)lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong8(tokenId, TOKEN_DEF);
        writer.writeLong8(namespace_id, TOKEN_DEF);
      } 
    } 
    else 
    {
      if (tokenId <= 0xFFFFFFFFL && namespace_id <= 0xFFFFFFFFL) 
      {
        writer.writeOpcode((short)0xb5, TOKEN_DEF);
        writer.writeShort(lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong4(tokenId, TOKEN_DEF);
        writer.writeLong4(namespace_id, TOKEN_DEF); 
      } 
      
      else if (tokenId <= 0xFFFFFFFFL) 
      {   
        writer.writeOpcode((short)0xb7, TOKEN_DEF);
        writer.writeShort(lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong4(tokenId, TOKEN_DEF);
        writer.writeLong8(namespace_id, TOKEN_DEF);     
      } 
      
      else if (namespace_id <= 0xFFFFFFFFL) 
      {
           
        writer.writeOpcode((short)0xb9, TOKEN_DEF);
        writer.writeShort(lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong8(tokenId, TOKEN_DEF);
        writer.writeLong4(namespace_id, TOKEN_DEF);  
       } 
      
      else 
      {       
        writer.writeOpcode((short)0xbb, TOKEN_DEF);
        writer.writeShort(lnl, TOKEN_DEF);
        writer.writeBoolean(flag, TOKEN_DEF);
        writer.writeLong8(tokenId, TOKEN_DEF);
        writer.writeLong8(namespace_id, TOKEN_DEF); 
      }       
    }

    if (lnl > 0)     
    {
      writer.writeByteArray(localname_bytes, TOKEN_DEF, lnl);
    }
  }  
  
  /**
   * Opens a schema scope in the token section: 0x91 with a one-byte version up to 255, else 0x92
   * with four bytes, each after the vocabulary id length, then the id. schemaScopeLength records
   * the bytes, e.g. version 2 and a 16-byte id give 3+16 = 19, which the first chunk counts as
   * prologue.
   */
  private void writeSchemaScopeStart(BinXMLSchema bxmlSchema) 
          throws IOException
  {
    byte[] vocabulary_ID = bxmlSchema.getSchemaId().getVocabID();
    int version = bxmlSchema.getSchemaVer();
    if (version <= 0xFF)
    {
     writer.writeOpcode((short) 0x91, TOKEN_DEF);
     writer.writeByte(vocabulary_ID.length, TOKEN_DEF);  
     writer.writeByte(version, TOKEN_DEF);
     if (this.binXMLProcessor.getDebugMode()) 
     {             
       debugWriter.println("\tSCHSST1");             
      debugWriter.flush();            
     }
     schemaScopeLength = 3;
    }
   else
   { 
     writer.writeOpcode((short) 0x92, TOKEN_DEF);   
     writer.writeByte(vocabulary_ID.length, TOKEN_DEF);              
     writer.writeInt(version, TOKEN_DEF);
     if (this.binXMLProcessor.getDebugMode())        
      {            
      debugWriter.println("\tSCHSST4");   
      debugWriter.flush();          
      }  
     schemaScopeLength = 6;
   }
  writer.writeByteArray(vocabulary_ID, TOKEN_DEF, vocabulary_ID.length);
  schemaScopeLength = schemaScopeLength + vocabulary_ID.length;
  }

  /**
   * Encodes a QName value. The prefix is resolved through the validator and an empty or unresolved
   * namespace becomes id 7; the name is an element token when the property's node is an
   * XSDElement, else an attribute token, and a new token is defined at once. In the 8-byte form
   * byte 0 is 4, bytes 1-4 hold the token id, and byte 5 is 2 with bytes 6-7 the prefix id, or 0
   * when unprefixed; a namespace id of 0xFFFFFFFF or more gives 12 bytes with an 8-byte token id.
   */
  byte[] convTextToQName(String str,
                         BinXMLProperty prop,
                         BinXMLSectionState secState)
   throws BinXMLException, IOException
  {
   
    byte[] byteArray = null;
    String pfx = XMLUtil.getPrefix(str);
    String local = XMLUtil.getLocalName(str);
    String nsuri = validator.resolve(pfx);
    if (nsuri != null && nsuri.equals(""))
      nsuri = null;
    long nsid = (nsuri == null) ? 7 : tokenManager.getNamespaceTokenId(nsuri);
    BinXMLQNameToken qanmetoken;
    if (prop != null && prop.xnode instanceof XSDElement)
    {
      if ( (qanmetoken = tokenManager.getElementToken(local,
                                                      nsid, nsuri)) == null)
      {
        qanmetoken = tokenManager.putElement(local, nsid);
        encodeToken(qanmetoken, false);
      }
    } 
    else
    {
      if ( (qanmetoken = tokenManager.getAttrToken(local,
                                                   nsid, nsuri)) == null)
      {
        qanmetoken = tokenManager.putAttr(local, nsid);
        encodeToken(qanmetoken, true);
     }
   }
    long tokenid = qanmetoken.getTokenId();

    secState.addNamespaceId(nsid);
    short pfxid = secState.getPfxId(pfx, nsid, true);
    int ptr = 8;
    boolean is8 = true;
    if (nsid >= 0xFFFFFFFFL) 
    {
      ptr = 12;
      is8 = false;
    }
    byteArray = new byte[ptr];
    if (is8) 
    {
      byteArray[0] = 4;        
      writer.copyLong4ToArray(tokenid, byteArray, 1);
    } 
    else
    {
      byteArray[0] = 4;      
      writer.copyLong8ToArray(tokenid, byteArray, 1);                    
    }
    int typeIndex = ptr - 3;
    if (pfx != null && !pfx.equals(""))
    {
      byteArray[typeIndex] = 2;        
      byteArray[typeIndex + 2] = (byte)(pfxid & 0xFF);
      byteArray[typeIndex + 1] = (byte)((pfxid >> 8) & 0xFF);
    } 
    else 
    {
      byteArray[typeIndex] = 0;
    }
    return byteArray;
  }

  /* return bytes array or byte string */
  byte[] convTextToCSXString(String s)
  {
    // UTF-8 is a charset every Java platform must support, so the exception branch is not taken
    // and the bytes are returned.
    byte[] byteArray = null;
    try
    {
      byteArray = s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e)
    {
    } 
    return byteArray;
  }

  /**
   * Encodes cbuf[start..start+len) to UTF-8 into byteBuf and sets byteLen. A buffer grown past
   * BYTE_SIZE is dropped for short input, input longer than the buffer gets one of len bytes up
   * front, and growth inside the loop doubles it with copying. Each char is encoded alone, so a
   * surrogate pair becomes two three-byte sequences. Example: 'é' (0xE9) gives 0xC3 0xA9.
   */
  void convCharArrToCSXString(char[] cbuf, int start, int len)
  {
    byteLen = 0;
    if (len < CHAR_SIZE && byteBuf.length > CHAR_SIZE)
         shrinkByteBuf();
     else if (len > byteBuf.length)
         byteBuf = new byte[len];
    int clen = 0;
    for (int i = start; i < start + len; i++) 
    {
      char c = cbuf[i];
      if (c < 0x80) 
      {
        if (byteLen >= byteBuf.length) 
        {
          extendByteBuf(true);
        }
        byteBuf[byteLen] = (byte)c;
        byteLen++;
      } 
      else if (c < 0x800) 
      {
        if (byteLen + 1 >= byteBuf.length) 
        {
          extendByteBuf(true);
        }
        byteBuf[byteLen] = (byte)(0xC0 | (c >> 6));
        byteBuf[byteLen + 1] = (byte)(0x80 | (c & 0x3F));
        byteLen += 2;
      } 
      else if (c < 0x10000) 
      {
        if (byteLen + 2 >= byteBuf.length) 
        {
          extendByteBuf(true);
        }
        byteBuf[byteLen] = (byte)(0xE0 | (c >> 12));
        byteBuf[byteLen + 1] = (byte)(0x80 | ((c >> 6) & 0x3F));
        byteBuf[byteLen + 2] = (byte)(0x80 | (c & 0x3F));
        byteLen += 3;
      } else
      {
        if (byteLen + 3 >= byteBuf.length) 
        {
          extendByteBuf(true);
        }
        byteBuf[byteLen] = (byte)(0xF0 | (c >> 18));
        byteBuf[byteLen + 1] = (byte)(0x80 | ((c >> 12) & 0x3F));
        byteBuf[byteLen + 2] = (byte)(0x80 | ((c >> 6) & 0x3F));
        byteBuf[byteLen + 3] = (byte)(0x80 | (c & 0x3F));
        byteLen += 4;
      } 
    }    
  }

  /**
   * copy keeps the first byteLen bytes; callers that overwrite everything pass false.
   */
  void extendByteBuf(boolean copy) 
  {
    byte[] newbuf = new byte[2 * byteBuf.length];
    if (copy)
     System.arraycopy(byteBuf, 0, newbuf, 0, byteLen);
    byteBuf = newbuf;    
  }
  /**
   * Back to BYTE_SIZE, which also empties byteLen.
   */
  void shrinkByteBuf() 
  {
    byteBuf = new byte[BYTE_SIZE];
    byteLen = 0;
  }

  // Converts text to the binary form of the given CSX encoding;
  // null means the value is to be written as a string
  byte[] convTextToCSX(String s,
                       int typeId,
                       int typeEncoding,
                       BinXMLProperty prop)
    throws BinXMLException, IOException
  {
    // Converts a value by CSX encoding: string, byte array, boolean, signed and unsigned integer,
    // float, number, the kinds 8 to 11 through TIMESTAMPTZ, enum, QName, double, and 22 and 23
    // through the hex and base64 helpers. A null result makes the caller write the UTF-8 string
    // instead; an unknown encoding raises message 35007.
    byte[] byteArray = null;
    switch (typeEncoding)
    {
      case 1:
        return convTextToCSXString(s);
      case 2:
        // Byte arrays need type id 15 for the hex helper or 16 for base64; any other type id is an
        // error.
        switch (typeId)
        {
          case 15:
            byteArray = BinXMLUtil.convHexStringToBytes(s);
            break;
          case 16:
            byteArray = BinXMLUtil.convBase64StringToBytes(s);
            break;
          default:
            throw new BinXMLException(err.getMessage0(35007));
        }
        break;
      // "true" in any letter case, or "1", gives 1; anything else 0.
      case 3:
        byteArray = new byte[1];
        if (Boolean.parseBoolean(s.trim()) || s.trim().equals("1"))
          byteArray[0] = 1;
        else
          byteArray[0] = 0;
        break;
      // Signed integers take the smallest of 1, 2 or 4 big-endian bytes after trimming and
      // dropping a leading +; values outside int range take 8 bytes, values outside long range
      // BigInteger's two's complement bytes. Example: 300 gives 0x01 0x2c, -1 gives 0xff.
      case 4:
        try
        {
          s = s.trim();
          if (s.startsWith("+"))
            s = s.substring(1, s.length());
          int value = Integer.parseInt(s);
          if (value <= 127 && value >= -128)
          {
            byteArray = new byte[1];
            byteArray[0] = (byte)value;
          }
          else if (value <= 32767 && value >= -32768)
          {
            byteArray = new byte[2];
            writer.copyInt2ToArray(value, byteArray, 0);
          }
          else
          {
            byteArray = new byte[4];
            writer.copyInt4ToArray(value, byteArray, 0);
          }
        } catch (NumberFormatException e)
        {
          try
          {
            long lvalue = Long.parseLong(s);
            byteArray = new byte[8];
            writer.copyLong8ToArray(lvalue, byteArray, 0);
          } catch (NumberFormatException e1)
          {
            byteArray = new BigInteger(s).toByteArray();
          }
        }
        break;
      // Unsigned integers take 1 byte up to 255, 2 up to 65535, else 4; larger values go to 8
      // bytes or the BigInteger magnitude.
      case 5:
        try
        {
          s = s.trim();
          int value = Integer.parseInt(s);
          if (value <= 255)
          {
            byteArray = new byte[1];
            byteArray[0] = (byte)value;
          }
          else if (value <= 65535)
          {
            byteArray = new byte[2];
            writer.copyInt2ToArray(value, byteArray, 0);
          }
          else
          {
            byteArray = new byte[4];
            writer.copyInt4ToArray(value, byteArray, 0);
          }
        } catch (NumberFormatException e)
        {
          try
          {
            long lvalue = Long.parseLong(s);
            byteArray = new byte[8];
            writer.copyLong8ToArray(lvalue, byteArray, 0);
          } catch (NumberFormatException e1)
          {
            // drop the sign byte of the two's complement form
            BigInteger big = new BigInteger(s);
            int bitLength = big.bitLength();
            byte[] bigBytes = big.toByteArray();
            byteArray = new byte[bitLength / 8];
            for (int i = 1; i < bigBytes.length; i++)
              byteArray[i - 1] = bigBytes[i];
          }
        }
        break;
      // Floats here and doubles (14) are written as their raw IEEE 754 bits, big-endian.
      case 6:
        {
          int bits = Float.floatToRawIntBits(Float.parseFloat(s));
          byteArray = new byte[4];
          writer.copyInt4ToArray(bits, byteArray, 0);
          break;
        }
      // The scale is the count of characters after the point, e.g. "12.50" gives 2; a value NUMBER
      // rejects is written as its UTF-8 string bytes.
      case 7:
        {
          int scale = 0;
          if (s.trim().indexOf('.') >= 0)
            scale = s.length() - 1 - s.indexOf('.');
          try
          {
            byteArray = new NUMBER(s, scale).toBytes();
          } catch (SQLException e)
          {
            byteArray = convTextToCSXString(s);
          }
          break;
        }
      // Converted only with a database metadata provider, through its connection; without one, or
      // on any failure, the result is null and the caller writes a string.
      case 8:
      case 9:
      case 10:
      case 11:
        if (tokenManager.metaProvider != null &&
            tokenManager.metaProvider instanceof DBBinXMLMetadataProviderImpl)
        {
          Connection conn = ((DBBinXMLMetadataProviderImpl)tokenManager.metaProvider).getConnection();
          try
          {
            byteArray = new TIMESTAMPTZ(conn, s).toBytes();
          } catch (Exception e)
          {
            return null;
          }
        }
        break;
      // The enum id comes from the property; below 255 one byte, else two big-endian bytes.
      case 12:
        {
          int enumID = prop.getEnumID(s.trim());
          if (enumID < 255)
          {
            byteArray = new byte[1];
            byteArray[0] = (byte)enumID;
          }
          else
          {
            byteArray = new byte[2];
            writer.copyInt2ToArray(enumID, byteArray, 0);
          }
          break;
        }
      case 13:
        byteArray = convTextToQName(s, prop, secState);
        break;
      case 14:
        {
          long bits = Double.doubleToRawLongBits(Double.parseDouble(s));
          byteArray = new byte[8];
          writer.copyLong8ToArray(bits, byteArray, 0);
          break;
        }
      case 22:
        byteArray = BinXMLUtil.convHexStringToBytes(s);
        break;
      case 23:
        byteArray = BinXMLUtil.convBase64StringToBytes(s);
        break;
      default:
        throw new BinXMLException(err.getMessage0(35007));
    }
    return byteArray;
  }

  /**
   * These setters must run before startDocument, whose document opcode and section header read
   * them; values set here are not replaced by the locator's.
   */
  void setXMLVersion(String xmlVersion)
  {
    this.xmlVersion = xmlVersion;
  }

  /**
   * Supplies the message texts for every BinXMLException raised with a message number.
   */
  void setXMLError(oracle.xml.shade.util.XMLError err)
  {
    this.err = err;
  }

  void setStandalone(String standalone)
  {
    this.standalone = standalone;
  }

  void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  /**
   * One open element: its name id or schema property, its schema, and state about its children;
   * instances are pooled and cleared by reset.
   */
  private class BinXMLElement
  {
    long qnameId;
    BinXMLSchema binSchema;
    BinXMLProperty prop;
    int propId; //used for xsi:type;     
    boolean any;
    boolean eArrayMode = false;
    /**
     * firstChild and the prevChild fields describe the previous child so startElement can spot a
     * run of equal siblings for array encoding.
     */
    boolean firstChild = true;
    long prevChildQnameId;
    BinXMLProperty prevChildProp; 
    byte prevChildFlag ;
    short prevChildPfxId; 
    int prevChildTypeId;
    
    // Schema Sequencing Fields
    boolean schemaSeqMode = false;
    /**
     * First holds the element's own kid number; once its first child starts it is set to 0, and
     * from then on holds the last child kid number written in schema sequence mode.
     */
    short kidNum = 0;
    short maxKidNum;

    /**
     * Restores every field to its initial value so a pooled record behaves like a new one.
     */
    void reset()
    {
      this.eArrayMode = false;
      this.firstChild = true;
      this.schemaSeqMode = false;
      this.kidNum = 0;
      this.maxKidNum = 0;
      this.qnameId = 0;
      this.binSchema = null;
      this.prop=null;
      this.propId = 0;
      this.any = false;
      this.prevChildQnameId = 0;
      this.prevChildProp  = null; 
      this.prevChildFlag  = 0;
      this.prevChildPfxId = 0; 
      this.prevChildTypeId = 0;
    }
  }  
  // Holds a start element and its first text until the element's encoding is known
  private class BinXMLEncBuffer
  {  
        /**
         * The fields below copy what startElement computed for the buffered element, so flush can
         * write its start opcode later.
         */
        byte state = BUFSTATE_NONE;
        
        // Information for startElement or EndElement event 
        long qnameid; 
        boolean needpfxid;
        boolean ebArrayMode;//elementArrayMode
        short pfxid;
        byte flag;
        boolean needtypeid;
        int xsitypeid;
        //Information for text/white Space encountered:
        char textdata[]  =  new char [CHAR_SIZE];
        int textdatalen = 0;
        
      /**
       * Called by startElement for a plain element; clearing textdatalen discards text left from
       * an earlier element.
       */
      void reset(long nameid, boolean pfxneed, boolean ebarraymode, short pfxid,
                 byte flag, boolean typeneeded, int typeid) 
       {
         this.state = BUFSTATE_GOTSTART;
         this.qnameid = nameid;
         this.flag = flag;
         this.needpfxid = pfxneed;
         this.pfxid = pfxid;
    
         this.ebArrayMode = ebarraymode;
         this.needtypeid = typeneeded;
         this.xsitypeid = typeid;
         this.textdatalen = 0;
       }
      /**
       * Grows by CHAR_SIZE and keeps the stored text.
       */
      void extendTextDataBuf() 
      {
          char[] newbuf = new char[textdata.length + CHAR_SIZE];
          System.arraycopy(textdata, 0, newbuf, 0, textdatalen);
          textdata = newbuf;
      }
      //The aim was to keep the buf size as CHAR_SIZE.
      //Say, a large text node has resulted in an extended buf, then we should shrink-back
      //for the next generic chars() call.
      void shrinkTextDataBuf() 
      {
          textdata = new char[CHAR_SIZE];
          textdatalen = 0;
      }


        // Make sure that there are no other events in between, Validity is not checked here
    void flush()
        throws IOException,BinXMLException
    {
      // The buffered element is still on top of the stack when flush runs, and its parent sits at
      // index depth-2.
      BinXMLElement eleElem = (BinXMLElement)elementStack.peek();
      BinXMLProperty eleProp = eleElem.prop;
      BinXMLProperty parentProp = null;
      BinXMLElement parentElem = null;
      if (BinXMLEncoderImpl.this.depth > 1)
      {
         parentElem = (BinXMLElement)elementStack.get(BinXMLEncoderImpl.this.depth-2);
         parentProp = parentElem.prop;
      }

      switch (state)
      {
         case BUFSTATE_NONE:          //ignore
            return;
         // Element closed with nothing between: it becomes one value node. In an array only the
         // value is written; in a schema sequence skipped kid numbers are padded with 0x90 before
         // a SCHEMASEQ node, or 0xda breaks the sequence before a kid-number or name node;
         // elsewhere a kid-number node is used when both properties and a positive kid number
         // exist, else a name node.
         case BUFSTATE_GOTEND:
            if (ebArrayMode)
            {
               BinXMLEncoderImpl.this.writeSimpleNode(0, parentProp, eleProp, (short)0, textdata, 0, textdatalen,
                                 SIMPLENODE_ARRAY);
            } 
            else if (parentElem != null && parentElem.schemaSeqMode)
            {
              short maxKidNum = parentElem.maxKidNum;
              if ((!eleElem.any) && (eleProp != null) &&
                        (eleElem.kidNum > parentElem.kidNum) &&
                        (eleElem.kidNum <= maxKidNum) && !needpfxid &&
                        !needtypeid &&
                         !eleElem.prop.isSubstitutionGroupMember())
              {
                for (int i = 1; i < eleElem.kidNum - parentElem.kidNum; i++)
                  writer.writeOpcode((short)0x90, NODE_DAT);
                BinXMLEncoderImpl.this.writeSimpleNode(qnameid, parentProp,
                                                       eleProp, eleElem.kidNum, textdata, 0, textdatalen,
                                                       SIMPLENODE_SCHEMASEQ);
                parentElem.kidNum = eleElem.kidNum;
              }
              else
              {
               BinXMLEncoderImpl.this.writer.writeOpcode((short)0xda, NODE_DAT);
                if ((eleProp != null) && (BinXMLEncoderImpl.this.depth !=1) && ( !eleElem.any) &&
                  !(eleElem.prop.isSubstitutionGroupMember()))
                {
                  BinXMLEncoderImpl.this.writeSimpleNode(qnameid, parentProp,
                                                         eleProp, eleElem.kidNum, textdata, 0, textdatalen,
                                                         SIMPLENODE_KIDNUM);            
                } 
                else
                {
                     BinXMLEncoderImpl.this.writeSimpleNode(qnameid, null, null,
                                                         (short)0, textdata, 0, textdatalen,
                                                         SIMPLENODE_QNAMEID);
                }
                textdatalen = 0;
              }
            }
            else
            {
              if (qnameid != 0 && parentProp != null && eleProp != null && eleElem.kidNum > 0)
              {
                BinXMLEncoderImpl.this.writeSimpleNode(qnameid, parentProp, eleProp,
                                                       eleElem.kidNum, textdata, 0, textdatalen,
                                                       SIMPLENODE_KIDNUM);
              }
              else
              {
                BinXMLEncoderImpl.this.writeSimpleNode(qnameid, null, null,
                                                       (short)0, textdata, 0, textdatalen,
                                                       SIMPLENODE_QNAMEID);
              }
            }
            break;
          // Content still to come: the start is written as startElement would have, ELMST in an
          // array, padding and ELMST in an ascending sequence, else a kid-number or name start;
          // buffered text follows.
          case BUFSTATE_GOTFIRSTTEXT:
          case BUFSTATE_GOTSTART:
            {
            boolean kidNumInvalid = false;
            if (ebArrayMode) {
               BinXMLEncoderImpl.this.writeELMST();
               kidNumInvalid = true;
            } else if (parentElem != null && parentElem.schemaSeqMode)
              {
                 short maxKidNum = parentElem.maxKidNum;
                 if ((!eleElem.any) && (eleProp != null) &&
                        (eleElem.kidNum > parentElem.kidNum) &&
                        (eleElem.kidNum <= maxKidNum) && !needpfxid &&
                        !needtypeid &&
                         !eleElem.prop.isSubstitutionGroupMember())
                 {
                   for (int i = 1; i < eleElem.kidNum - parentElem.kidNum; i++)
                      writer.writeOpcode((short)0x90, NODE_DAT);
                   
                   BinXMLEncoderImpl.this.writeELMST();
                   kidNumInvalid = true;
                   parentElem.kidNum = eleElem.kidNum;
                  }
                 else
                    BinXMLEncoderImpl.this.writer.writeOpcode((short)0xda, NODE_DAT);
            } 
            if (!kidNumInvalid)
            {
              if ((eleProp != null) && (depth !=1) && ( !eleElem.any) &&
                  !(eleProp.isSubstitutionGroupMember()))
               BinXMLEncoderImpl.this.writeNodeStartKidnum(BinXMLEncoderImpl.this.currentElem.kidNum, flag, needpfxid, pfxid, needtypeid, xsitypeid);  
            else         
                        BinXMLEncoderImpl.this.writeElementAttrStart(qnameid, needpfxid, flag, pfxid, needtypeid, xsitypeid);  
           }
          }
         // Without a schema the text is plain text or whitespace; with one, non-whitespace text is
         // a data-only value typed by the element's property.
         if (state == BUFSTATE_GOTFIRSTTEXT)
         {
          if (!BinXMLEncoderImpl.this.schemaAware )
          {
            if (!(BinXMLUtil.isPureWhiteSpace(textdata, 0, textdatalen)))
            {
             writeText(textdata, 0, textdatalen);
            } 
            else
             writeWhiteSpace(textdata, 0, textdatalen);
           }
          else 
           { 
            if (BinXMLUtil.isPureWhiteSpace(textdata, 0, textdatalen))
               writeWhiteSpace(textdata, 0, textdatalen);
             else
              {
                 BinXMLEncoderImpl.this.writeSimpleNode(qnameid, parentProp,
                                                   eleProp, BinXMLEncoderImpl.this.currentElem.kidNum, textdata, 0, textdatalen,
                                                   SIMPLENODE_DATAONLY);
             }
          }           
          textdatalen = 0;
         }
         break;
        default:
                break;
      }
      // Every flush leaves the buffer empty.
      state = BUFSTATE_NONE;
    }
  }
 
 /**
  * Collects encoded bytes. In non-chunk mode bytes go straight into buf in call order and full
  * pages go to the stream. In chunk mode they are sorted into token, prefix and node buffers; when
  * their sum reaches boundary the bytes before the last opcode start become a chunk of header,
  * token definitions, prefix definitions and node data, and the partial opcode moves on to the
  * next chunk.
  */
 private class BinXMLPageWriter 
 {
      boolean chunkmode = false;
      int chunk_size = BYTE_SIZE;
      /**
       * Prologue bytes in tokdefbuf that the first chunk places ahead of its header;
       * schemaScopeLength is added when that chunk is built.
       */
      int doc_plus_strtsec_size = 7; //grows by the encoding length
      /**
       * Six bytes of each chunk are kept for the chunk header.
       */
      int boundary = chunk_size - 6;
      int tokdefpos = 0;
      int noddatpos = 0;
      int pfxdefpos = 0;
      byte[] buffer;
      byte[] tokdefbuf;
      byte[] noddatbuf;
      byte[] pfxdefbuf;
      byte[] chunkHeader;
      boolean chunkrefflag = false;
      short lastopcode = -1;
      /**
       * Buffer positions where the most recent opcode began, set by writeOpcode; they mark where a
       * chunk is cut.
       */
      int lasttokdefpos = 0;
      int lastnoddatpos = 0;
      int lastpfxdefpos = 0;
      long biglength = 0L;
      int defordat = 0;
      /**
       * Bytes appended to buf by flushBytes but not yet sent, the start of the next page.
       */
      int lastLength = 0;//towards next flush()
      int lastOpcodeCount = 0;
      
      
      
      byte[] buf;
      BinXMLStreamImpl bstream;
      int writePos;

      BinXMLPageWriter(byte page[], BinXMLStreamImpl binStream) 
      {
         this.buf = page;
         this.bstream = binStream;
         this.writePos = 0; 
      }
      /**
       * Allocates the four chunk_size buffers and the six-byte header and zeroes the positions.
       */
      void chunk_init() 
      {
         if (this.chunkmode) 
         {
            this.buffer = new byte[this.chunk_size];
            this.tokdefbuf = new byte[this.chunk_size];
            this.noddatbuf = new byte[this.chunk_size];
            this.pfxdefbuf = new byte[this.chunk_size];
            this.chunkHeader = new byte[6];	
            this.tokdefpos = 0;
            this.noddatpos = 0;
            this.chunkrefflag = false;
            this.lastopcode = -1;
            this.lasttokdefpos = 0;
            this.lastnoddatpos = 0;
            this.defordat = 0;
            this.lastOpcodeCount = 0;
         }
      }
      
      /**
       * Hands the page to the stream and starts the next page at 0.
       */
      void flushWriBuffer(int writePos) 
        throws IOException
      {
         bstream.flushWriBuffer(writePos);
         this.writePos = 0;
       }
      /**
       * Copies into the page and flushes each time it fills, so input larger than a page runs on
       * across pages like any other bytes.
       */
      void flushBytesNonChunk(byte bytes[], int length) throws IOException {
	    // Example: with writePos at BUFSIZE-3 and 10 bytes, 3 bytes fill the page, it is flushed,
	    // and the other 7 start the next page.
	    int len = length;
	    int bptr = 0;
	    while (len > 0) {
	      int avail = BinaryStream.BUFSIZE - this.writePos;
	      if (len <= avail) {
		      System.arraycopy(bytes, bptr, this.buf, this.writePos, len);
		      this.writePos += len;
		      len = 0;
          
	      }
	      else {
              System.arraycopy(bytes, bptr, this.buf, this.writePos, avail);
              this.writePos += avail;
              len  -= avail;
              bptr += avail;
          }
	      if (this.writePos == BinaryStream.BUFSIZE) {
              flushWriBuffer(this.writePos);
          }
	    }
      }            
      void setChunkMode(boolean mode) 
      {
         this.chunkmode = mode;
         if (this.chunkmode) 
           chunk_init();
      }
      /**
       * chunk_init reads chunk_size, so the size must be set before chunk mode is turned on.
       */
      void setChunkBufSize(int len) 
      {
         if (len >= BYTE_SIZE)
          this.chunk_size = len;    
         
      }
      void setBigLength(long length) 
      {
         this.biglength = length;
      }
      /**
       * Called at the end: in chunk mode the rest becomes a last chunk and the short last page is
       * sent; otherwise the writePos bytes of the page are sent.
       */
      void flushToStream() 
          throws IOException
      {
      if (this.chunkmode)
      {
           flushInChunkMode();
           if (this.lastLength > 0)
             flushWriter(this.lastLength);
      }
      else 
      {
           flushWriter(this.writePos);
      }
      
      }
        void flushByte (byte b, int flag) throws IOException 
        {
        // first check withtokdef pos, noddat pos; If no further growth can happen in either of arrays, 
        // send the array (less the last NODEDAT) to flush.
          if (this.chunkmode) 
          {     
            // Exactly at the boundary with a recorded opcode start, the bytes before that start
            // become a chunk and the cut positions are cleared.
            if (this.tokdefpos+this.noddatpos+this.pfxdefpos == this.boundary)
            {
              if (this.lasttokdefpos != 0 || this.lastnoddatpos != 0 || this.lastpfxdefpos != 0)
              {
                flushInChunkMode();
                this.defordat = flag;
                this.lastnoddatpos = 0;
                this.lasttokdefpos = 0;
                this.lastpfxdefpos = 0;
              }
            }  
            else if (this.lastOpcodeCount != opcodeCount &&
                    (this.tokdefpos+this.noddatpos+this.pfxdefpos) > this.boundary)
              {
                // Past the boundary while a new opcode begins and no node-data cut point exists,
                // the node data gathered so far is passed on as is and its buffer restarts.
                if( (this.lastnoddatpos == 0 || this.lastnoddatpos == this.noddatpos))
                {
                  if (flag == BinXMLEncoderImpl.NODE_DAT)
                  {
                    flushBytes(this.noddatbuf, 0, this.noddatpos);
                    this.noddatpos = 0;
                    this.noddatbuf = new byte[this.chunk_size];
                    this.lastnoddatpos = 0;
                  }
                } 
               }
             // The node buffer grows by a page each time its position reaches a multiple of
             // chunk_size.
             if (this.noddatpos != 0 && (this.noddatpos % this.chunk_size == 0))
              extendNodBuffers ();
             
            if (flag == TOKEN_DEF) 
                this.tokdefbuf[this.tokdefpos++] = b;
            else if (flag == PREFIX_DEF)
               this.pfxdefbuf[this.pfxdefpos++] = b;
            else
               this.noddatbuf [this.noddatpos++] = b;
             
             this.lastOpcodeCount = opcodeCount;
          }          
          else 
          {
                // Before a byte would go past a full page, the page is sent by flushWriter(0),
                // which in schema-location mode grows buf instead.
                if (this.writePos != 0 && (this.writePos % BinaryStream.BUFSIZE == 0))               
                flushWriter(0);
                this.buf[this.writePos++] = b; 
          }             
      }
      /**
       * buf is kept at least as large as the node buffer so a chunk built from it fits.
       */
      private void extendNodBuffers () 
      {
        byte[] newnodbuf = new byte[this.noddatbuf.length +  BinaryStream.BUFSIZE];
        System.arraycopy(this.noddatbuf,0, newnodbuf ,0 ,this.noddatbuf.length );
        this.noddatbuf = newnodbuf;
        if (this.buf.length < this.noddatbuf.length) 
        {
            extendBuffers();           
        }
      }  
      /**
       * Appends a chunk to the page buffer and writes the whole pages in it. The rest starts the
       * next page, and flushToStream writes the last, short page.
       */
      private void flushBytes(byte[] buff, int start, int end) 
      throws IOException {
    	  // Example: with lastLength 0 and a packet of 1.5 pages, one full page is sent and the
    	  // remaining half page moves to the front of buf. In schema-location mode flushWriter
    	  // only grows buf, so nothing leaves memory and the header flags byte can still be
    	  // patched.
    	  int packet_size =  end-start;
          while (this.lastLength + packet_size > this.buf.length)
            extendBuffers();
    	  System.arraycopy(buff,start, this.buf ,this.lastLength, packet_size );
          
          this.lastLength = this.lastLength + packet_size;
          int rest = this.lastLength % BinaryStream.BUFSIZE;
          int full = this.lastLength - rest;
          byte[] page = this.buf;
          if (schemaLocationAware)
            flushWriter(this.lastLength);
          else if (full > 0)
          {
            flushWriter(full);
            System.arraycopy(page, full, this.buf, 0, rest);
            this.lastLength = rest;
          }
      } 
      
    	  /**
    	   * Builds one chunk from the bytes before the cut point. The first chunk copies the
    	   * prologue first, then the header, then the rest of the token section, prefix
    	   * definitions and node data, and its length excludes the prologue; later chunks begin
    	   * with the header. Bytes past the cut move to fresh buffers.
    	   */
    	  private void flushInChunkMode () throws IOException
    	  {  
    		  // When the last opcode is the end opcode 0xa0 written by encodeSectionEnd and its
    		  // one byte still fits, the cut moves past it so it joins this chunk.
    		  if (lastopcode == 160 && this.noddatpos - this.lastnoddatpos == 1 && this.noddatpos +this.tokdefpos+this.pfxdefpos <= this.boundary)
              {  //One more byte in packet
                this.lastnoddatpos = this.noddatpos;
                this.lasttokdefpos = this.tokdefpos;
                this.lastpfxdefpos = this.pfxdefpos;         
              }
              int chunk_length = this.lasttokdefpos+this.lastnoddatpos+this.lastpfxdefpos;
              if (!chunkrefflag)
              {
                     this.chunkrefflag = true;
                     doc_plus_strtsec_size =  doc_plus_strtsec_size +schemaScopeLength;
                     writeChunkHeader(chunk_length - doc_plus_strtsec_size);
                     System.arraycopy(this.tokdefbuf, 0, this.buffer, 0, doc_plus_strtsec_size);
                     System.arraycopy(this.chunkHeader, 0, this.buffer, doc_plus_strtsec_size, 6);
                     System.arraycopy(this.tokdefbuf, doc_plus_strtsec_size, this.buffer, 
                         doc_plus_strtsec_size + 6, this.lasttokdefpos-doc_plus_strtsec_size);                 
                     System.arraycopy(this.pfxdefbuf, 0, this.buffer, 6+this.lasttokdefpos, this.lastpfxdefpos);
                     System.arraycopy(this.noddatbuf, 0, this.buffer, 
                                      6+this.lasttokdefpos+this.lastpfxdefpos, this.lastnoddatpos);                                                                                                    
                     flushBytes(this.buffer, 0, 6+this.lasttokdefpos+this.lastnoddatpos+this.lastpfxdefpos);
   
                   
                     this.noddatpos = this.noddatpos - this.lastnoddatpos;
                     this.tokdefpos = this.tokdefpos - this.lasttokdefpos;
                     this.pfxdefpos = this.pfxdefpos - this.lastpfxdefpos;
                     this.chunkrefflag = true;
               }
               else 
               {
                 writeChunkHeader(chunk_length);
                 System.arraycopy(this.chunkHeader, 0, this.buffer, 0, 6);                                      
                 System.arraycopy(this.tokdefbuf, 0, this.buffer, 6, this.lasttokdefpos);
                 System.arraycopy(this.pfxdefbuf, 0, this.buffer, 6+this.lasttokdefpos, this.lastpfxdefpos);
                 System.arraycopy(this.noddatbuf, 0, this.buffer, 
                                  6+this.lasttokdefpos+this.lastpfxdefpos, this.lastnoddatpos);                                                                                                    
                 flushBytes(this.buffer, 0, 6+this.lasttokdefpos+this.lastnoddatpos+this.lastpfxdefpos);
   
                 this.noddatpos = this.noddatpos - this.lastnoddatpos;
                 this.tokdefpos = this.tokdefpos - this.lasttokdefpos;
                 this.pfxdefpos = this.pfxdefpos - this.lastpfxdefpos;
                 }
               if ( this.noddatpos >0)
                 this.noddatbuf = collectRemainingData(this.lastnoddatpos, this.noddatpos, this.noddatbuf) ; 
               if (this.tokdefpos >0)   
                 this.tokdefbuf = collectRemainingData(this.lasttokdefpos, this.tokdefpos, this.tokdefbuf) ;
               if (this.pfxdefpos >0)   
                 this.pfxdefbuf = collectRemainingData(this.lastpfxdefpos, this.pfxdefpos, this.pfxdefbuf) ;
              // A leftover end opcode is appended as its single byte without a chunk of its own.
              if (this.lastopcode == 160 && this.noddatpos == 1)
               flushBytes(this.noddatbuf, 0, 1);
    	}
      private byte[] collectRemainingData(int start, int len, byte[] data) 
      {
       	  byte[] tempbuf = new byte[this.chunk_size];
       	  int i=0;   	  
       	  for (int eno = start; eno < start + len; eno++)
       	     tempbuf[i++] = data[eno];
       	  return tempbuf;
      }
      /**
       * Header layout: 0xA1, a reference flag byte, then the length in four big-endian bytes; a
       * length of 1000 gives 0x00 0x00 0x03 0xE8.
       */
      private void writeChunkHeader (int len) throws IOException
      {     
    	  int pos = 0;
    	  this.chunkHeader[pos++] = (byte)0xA1;
    	  int refflag =  (this.chunkrefflag == true)?0x01:0x00;
    	  
    	  this.chunkHeader[pos++] = (byte)refflag;
    	  byte b4 = (byte)((len >>> 24) & 0xFF);
          byte b3 = (byte)((len >>> 16) & 0xFF);	        
    	  byte b2 = (byte)((len >>>  8) & 0xFF);
    	  byte b1 = (byte)((len >>>  0) & 0xFF);
    	  this.chunkHeader[pos++]= b4;
    	  this.chunkHeader[pos++]= b3;
    	  this.chunkHeader[pos++]= b2;
    	  this.chunkHeader[pos++]= b1;
      }        
      /**
       * Grows buf by one page; clearing notExtended tells setSchemaInformation to patch the header
       * flags byte in buf.
       */
      private void extendBuffers() 
      {
           byte newpage[] = new byte[buf.length + BinaryStream.BUFSIZE];
           System.arraycopy(buf, 0, newpage, 0, buf.length);
           buf = newpage; 
           notExtended = false;
      }
      /**
       * Sends bytes of buf to the stream; in schema-location mode it only grows buf. For 0 it
       * sends all of buf page by page; for at least one page it sends ceil(length/BUFSIZE) pages,
       * the last one short, so 2.5 pages send two full pages then half a page. Shorter lengths go
       * to the stream as they are.
       */
      private void flushWriter(int length) 
      throws IOException 
      {
    	  if (schemaLocationAware)
        {
           this.extendBuffers();
        }
        else if (length ==0 || length >= BinaryStream.BUFSIZE)
        {  
              byte[] buff = this.buf;
              int piece = 0;
              int loop = 1;
              if (length == 0)
              {
                loop = buff.length / BinaryStream.BUFSIZE;
                length = buff.length;
              }
              else 
              {
                loop = (int) Math.ceil((double) length / BinaryStream.BUFSIZE);
              }
              this.buf = BinXMLEncoderImpl.this.binStream.getWriteBuffer(); 
              for (int i=0; i<loop ; i++)
              {
                if (i == 0)    
                {
                    System.arraycopy(buff, 0, this.buf, 0, BinaryStream.BUFSIZE);
                    length = length - BinaryStream.BUFSIZE;
                    this.bstream.flushWriBuffer();
                }
                else if (length < BinaryStream.BUFSIZE)
                {
                     System.arraycopy(buff, (BinaryStream.BUFSIZE * i), this.buf, 0, length);
                     this.bstream.flushWriBuffer(length);
                }
                else 
                {
                    System.arraycopy(buff, (BinaryStream.BUFSIZE * i), this.buf, 0, BinaryStream.BUFSIZE);
                    length = length - BinaryStream.BUFSIZE;
                    this.bstream.flushWriBuffer();
                }
              }
              this.writePos = 0;
              this.lastLength = 0;
         }
         else
         {
                 this.bstream.flushWriBuffer(length);
                 this.lastLength = 0;
         }    
      }

      void writeByte(int b, int flag) 
      throws IOException 
      {
        flushByte ((byte)(b & 0xFF), flag);
        if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
        {             
            debugWriter.println("\t" + b);             
            debugWriter.flush();            
        } 
      }            

      void writeBoolean(boolean b, int flag) 
      throws IOException 
      {
        flushByte ((byte)(b == true ? 1 : 0), flag);
       if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
       {             
           debugWriter.println("\t" + b);            
           debugWriter.flush();
        } 
      } 

      /**
       * Two bytes, high byte first.
       */
      void writeShort(int i, int flag) 
      throws IOException 
      {            
        flushByte ((byte)((i >>> 8)& 0xFF), flag);
        flushByte ((byte)((i >>> 0)& 0xFF), flag); 
        if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
        {             
           debugWriter.println("\t" + i);             
           debugWriter.flush();            
      } 
     }

      /**
       * Counts the opcode and records every section position before writing it, so a chunk cut
       * never separates an opcode from its operands. Opcodes above 0xFF take two bytes. The name
       * lookup serves the debug log; after 0xfe the next opcode is looked up in the extended
       * table.
       */
      void writeOpcode(short opcode, int flag) 
        throws IOException 
      {        
      BinXMLEncoderImpl.this.opcodeCount++;    	  
      boolean extended = false;
      if (this.lastopcode == 0xfe)
      {
         extended = true;
      }
      this.lastopcode = opcode;
      this.lasttokdefpos = this.tokdefpos;
      this.lastnoddatpos = this.noddatpos;
      this.lastpfxdefpos = this.pfxdefpos;
      if (opcode < 0xFF)
      {
         flushByte ((byte)((opcode) & 0xFF), flag);      
      } 
      else {
         flushByte( (byte)((opcode >>> 8)& 0xFF), flag);
         flushByte( (byte)((opcode >>> 0)& 0xFF), flag);          
      }        
         BinXMLOpcode opc = null;
      if (extended) 
      {
        opc = BinXMLFormat.extendedOpcodes[(int)opcode];
      } 
      else if(opcode == 0xFE) 
      {
        opc = BinXMLFormat.opcodes[(int)opcode - 12] ;
      } 
      else 
       {
          opc = BinXMLFormat.opcodes[(int)opcode];
       }
      if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
        {             
         debugWriter.print (flag);            
         debugWriter.print (' ');            
         debugWriter.println (opc.name);            
         debugWriter.flush();            
        } 		
      }
      /**
       * In chunk mode each byte goes through flushByte so a cut can fall inside the array;
       * otherwise the bytes are copied page by page.
       */
      void writeByteArray(byte[] barray, int flag, int len) 
          throws IOException 
      {
       if (barray == null)
          return;    
 
      if (this.chunkmode)
      {
        for(int i=0; i< len; i++)
               flushByte (barray[i], flag);
      } 
      else {
    	     flushBytesNonChunk (barray, len);
      }
        if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
        {            
            debugWriter.println("\t" + new String(barray));             
            debugWriter.flush();            
         } 
     }
   
     void writeInt(int i, int flag) 
      throws IOException 
     {        
      flushByte ((byte)((i >>> 24)& 0xFF), flag);
      flushByte ((byte)((i >>> 16)& 0xFF), flag);
      flushByte ((byte)((i >>>  8)& 0xFF), flag);
      flushByte ((byte)((i >>>  0)& 0xFF), flag);
      if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
      {             
            debugWriter.println("\t" + i);             
            debugWriter.flush();            
      } 
     }

      /**
       * Low four bytes of l, big-endian: 300 gives 00 00 01 2C.
       */
      void writeLong4(long l, int flag) 
      throws IOException 
      {
      byte[] narray = new byte[4];
      copyLong4ToArray (l, narray,0);
      writeByteArray (narray, flag, 4);
      if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
      {              
        debugWriter.println("\t" + l);             
        debugWriter.flush();            
      } 
      }
     /**
      * All eight bytes of l, big-endian.
      */
     void writeLong8(long l, int flag) 
     throws IOException 
     {         
     byte[] narray = new byte[8];        
     copyLong8ToArray (l,narray,0);                    
     writeByteArray (narray, flag, 8);
	if (BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode()) 
	{
	   debugWriter.println("\t" + l);
	   debugWriter.flush();
	}
     }
     
   void copyByteArray (byte[] source, int sourcepos, int length, byte[] target, int targetpos)
  {
     while (length > 0) 
     {
     	target[targetpos++] = source[sourcepos++];
     	length--;
     }
  } 
  /**
   * Big-endian: 300 gives 0x01 0x2C; the four- and eight-byte copies below fill their bytes the
   * same way, from the last index backwards.
   */
  void copyInt2ToArray (int i, byte barray[], int sp) 
  {
    barray[sp + 1]  = (byte)((i & 0xFF));
    barray[sp]  = (byte)((i >> 8) & 0xFF);    
   }

  void copyInt4ToArray (int i, byte barray[], int sp) 
  {
     sp += 3;
     barray[sp--] = (byte)(i & 0xFF);
     i >>= 8;    	
     barray[sp--] = (byte)(i & 0xFF);
     i >>= 8;
     barray[sp--] = (byte)(i & 0xFF);
     i >>= 8;
     barray[sp] = (byte)(i & 0xFF);	
   }
     
  void copyLong4ToArray (long l, byte barray[], int sp) 
  {
       sp += 3;
       barray[sp --] = (byte)(l & 0x00FF);
       l >>= 8;
       barray[sp --] = (byte)(l & 0x00FF);
       l >>= 8;
       barray[sp --] = (byte)(l & 0x00FF);
       l >>= 8;
       barray[sp] = (byte)(l & 0x00FF);
    } 
      
  void copyLong8ToArray (long l, byte barray[], int sp) 
  {
     sp += 7;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp --] = (byte)(l & 0x00FF);
     l >>= 8;
     barray[sp] = (byte)(l & 0x00FF);
    } 

   }

 /**
  * One prefix binding of the section; dup is set once another prefix is bound to the same
  * namespace id, which lets getPfxId return a prefix id for names in that namespace instead of -1.
  */
 private class BinXMLPrefix  
 {    
  String pfx;
  String nsuri;
  long nspid;
  short pfxid;
  boolean dup;
  /**
   * Writes the binding to the prefix section: 0xb2 when the namespace id fits four bytes, else
   * 0xb3 with eight, then prefix length byte, namespace id, two-byte prefix id and prefix.
   * Example: prefix "a", namespace 9, id 65 give b2 01 00 00 00 09 00 41 61.
   */
  private void writePrefixDef() throws IOException 
  {                
        boolean leni32 =  ( this.nspid <= 0xFFFFFFFFL) ? true : false; //ni4
         byte[] bytes = null; 
        int pfx_len = 0;
        if (this.pfx != null)
        {          	
          bytes = this.pfx.getBytes("UTF-8");
          pfx_len = bytes.length;
        }
       
        BinXMLEncoderImpl.this.writer.writeOpcode((leni32 ? (short)0xb2 : (short)0xb3), PREFIX_DEF);
        BinXMLEncoderImpl.this.writer.writeByte(pfx_len, PREFIX_DEF);        
        if (leni32)
          BinXMLEncoderImpl.this.writer.writeLong4(this.nspid, PREFIX_DEF); 
        else
          BinXMLEncoderImpl.this.writer.writeLong8(this.nspid, PREFIX_DEF); 
        BinXMLEncoderImpl.this.writer.writeShort(this.pfxid, PREFIX_DEF);
        if (pfx_len > 0)
         BinXMLEncoderImpl.this.writer.writeByteArray(bytes, PREFIX_DEF, pfx_len);
  }
 }
 /**
  * Per-section state: namespace ids already defined when definitions are not inline, and the
  * prefix bindings with their ids.
  */
 private class BinXMLSectionState
 {
   BinXMLStreamImpl binStream;
   Vector nsTokenIds;
   Vector prefixMap;
   BinXMLSectionState(BinXMLStreamImpl binStream)
   {
     this.binStream = binStream;
   }

   /**
    * Writes SECHER, a byte 1 and the flags byte: 0x01 definitions not inline, 0x02 not
    * schema-aware, 0x04 processor GUID follows, 0x08 document id follows, 0x40 set in every case,
    * 0x80 standalone yes; document id and GUID follow. Example: not inline, not schema-aware and
    * nothing else give 0x43.
    */
   void encodeSectionHeader()
      throws IOException
   {
      if (!inlineTokenDefs)
        nsTokenIds = new Vector(5);

      byte sh = 0x0;
      writer.writeOpcode((short)0x9f, TOKEN_DEF);//SECHER
      writer.writeByte(0x01, TOKEN_DEF);

      if (!inlineTokenDefs)
        sh |= 0x01;
      if (!schemaAware)
        sh |= 0x02;
      if (binXMLProcessor.getGUID() != null)
        sh |= 0x04;
      if (BinXMLEncoderImpl.this.docId != null)
        sh |= 0x08;
     if (standalone != null) 
      {
        sh |= 0x40;
        if (standalone.equalsIgnoreCase ("yes"))
          sh |= 0x80;
      }
      if (encoding != null)
        sh |= 0x100;
      sh |= 0x40;//bit 6 is always set

      
      byte xbyte = (byte)sh;
      // Remembers where the flags byte goes so setSchemaInformation can clear 0x02 once a schema
      // location supplies a schema.
      if (schemaLocationAware)
      {
         if (writer.chunkmode)
          flagPosition = writer.tokdefpos;
         else 
          flagPosition = writer.writePos;
      }  
      writer.writeByte(xbyte, TOKEN_DEF); 
      if (BinXMLEncoderImpl.this.docId != null) 
      {
         writer.writeByte((byte)docId.length, TOKEN_DEF);
         writer.writeByteArray(docId, TOKEN_DEF, docId.length);
      }
      if (binXMLProcessor.getGUID() != null)
      {
        writer.writeByteArray(BinXMLEncoderImpl.this.binXMLProcessor.getGUID(), TOKEN_DEF,
                              BinXMLEncoderImpl.this.binXMLProcessor.getGUID().length);
      }
     
   }

   /**
    * schemaLocationAware is cleared first so flushToStream really sends bytes instead of growing
    * buffers.
    */
   void encodeSectionEnd()
      throws IOException
   {
      schemaLocationAware = false;
      if (schemaAware)
      { 
        writer.writeOpcode((short)0x94, NODE_DAT);//SSPEND
      }
      writer.writeOpcode((short)0xa0, NODE_DAT);
      writer.flushToStream();
   }

   /**
    * True only when definitions are not inline and nsid is new, telling the caller to write its
    * definition; with inline definitions it returns false and records nothing.
    */
   boolean addNamespaceId(long nsid)
   {
      key.setValue(nsid);
      if (!inlineTokenDefs)
         if (!nsTokenIds.contains(key))
         {
            myLong ml = new myLong();
            ml.setValue(nsid);
            nsTokenIds.add(ml);
            return true;
        }
      return false;
   }

   Enumeration getNamespaceIdEnnumeration()
   {
      return nsTokenIds.elements();
   }
   
   /* reserved prefixes are xml, xmlns, xsi, xsd, xs and csx */
   short getReservedPrefixId(String pfx, long nsid)
   {
    // Fixed ids 1 to 6 for the standard prefixes, each only with its fixed namespace id 1 to 5;
    // any other pair gives -1, e.g. xs with namespace 4 gives 5.
    if (nsid > 6)
      return -1;

      switch ((int)nsid)
      {
         case 1:
           if (pfx.equals ("xml"))
              return 1;
           break;
         case 2:
           if (pfx.equals ("xmlns"))
             return 2;
           break;
          case 3:
           if (pfx.equals ("xsi"))
            return 3;
           break;
         case 4:
           if (pfx.equals ("xsd"))
            return 4;
           if (pfx.equals ("xs"))
            return 5; 
           break;
         case 5:
         if (pfx.equals ("csx"))
            return 6;
         break;
      }
      return -1;
    }

   /**
    * User prefixes get ids from 65 upward; past 32767 the short turns negative and insertPrefix
    * throws, so at most 32703 can be bound.
    */
   short nextPfxId = 65;

   /**
    * Returns the id of a binding of pfx to nsuri, creating and writing one when none exists.
    * Searching newest first, a binding with the same namespace and prefix is reused; other
    * prefixes on that namespace are marked dup, and so is the new binding.
    */
   short insertPrefix(String pfx, String nsuri)
      throws IOException, BinXMLException
   {
      long nsid;
      boolean found = false;
      boolean dup = false;
      boolean nsctlflag = false;
      // An absent or empty URI maps to namespace id 7.
      if (nsuri == null || nsuri.length() == 0)
         nsid = 7;
      else
         nsid = tokenManager.getNamespaceTokenId(nsuri);
      short npfxid = -1;
      int i = depth; 
      while (i > 0)
      {
         if (prefixMap != null)
         {
            for(int i1=prefixMap.size()-1; i1>=0; i1--) 
            {
               BinXMLPrefix bxp = (BinXMLPrefix)prefixMap.elementAt(i1);
               if (bxp.nspid== nsid)
               {
                  if (bxp.pfx.equals(pfx))
                  { 
                    found = true;
                    npfxid = bxp.pfxid;
                    dup = bxp.dup;
                    break;
                  }
                  else
                  {
                   dup = true;
                   bxp.dup = true;
                  }
               }
            }
            if (found)
               break;
         }
         else
         {
             prefixMap = new Vector();
         }
         i--;
     }

      if (found)
         return npfxid;
      BinXMLPrefix bxp = new BinXMLPrefix();
      bxp.pfx = pfx;
      bxp.nsuri = nsuri;
      bxp.nspid = nsid;
      bxp.dup = dup;

      // xml, xmlns, xsi
      if ( (bxp.pfxid = getReservedPrefixId(pfx, nsid)) < 0)
      {
        bxp.pfxid = nextPfxId;
        nextPfxId++;
      }

      if (bxp.pfxid < 0)
         throw new BinXMLException("Maximum number of namespace prefix exceeded");
      
      prefixMap.add(bxp);
      bxp.writePrefixDef();
      return bxp.pfxid;
   }

   /* return pfx id iff found; -1 otherwise*/
   short getPfxId(String pfx, long nsid, boolean includeDef)
   {
    // Finds a prefix id for a name. With includeDef, reserved prefixes of namespaces 1 to 5 give
    // their fixed ids; xsd and xs on namespace 4 give theirs in any case. Otherwise the newest
    // binding for nsid decides: not dup with includeDef false returns -1. Example: only a bound to
    // 9 gives -1 for a; once b is also bound to 9 both are dup and a's own id comes back.
    boolean found = false;
    if ( (nsid >= 0x01 && nsid <= 0x05) && includeDef)
    {
       short pstatic = getReservedPrefixId(pfx, nsid);
       if (pstatic > 0)
          return pstatic;
    }
    if (nsid == 0x04 && pfx.equals("xsd"))
       return 0x04;
    if (nsid == 0x04 && pfx.equals("xs"))
       return 0x05;
    if (prefixMap == null)
       return -1;  
    for(int i=prefixMap.size()-1; i>=0; i--) 
    {
       BinXMLPrefix bxp = (BinXMLPrefix)prefixMap.elementAt(i);
       if (bxp.nspid== nsid)
       {
          if (!bxp.dup && !includeDef)// qname and pfx shld be different
             return -1;
          if (bxp.pfx.equals(pfx))
            return bxp.pfxid;
          found = true;
       }
    }
    return -1;
   }
}
/**
 * Mutable long key: equals compares values and hashCode uses the low 32 bits, so ids 5 and 5+2^32
 * share a hash but are not equal.
 */
private class myLong
{
   long value;
   void setValue(long value)
   {
       this.value = value;
   }
   public boolean equals(Object m)
   {
      if (m instanceof myLong)
        return value == ((myLong)m).value;
      else
        return false;
   }
   public int hashCode()
   {
      return (int)value;
   }
}

}
