package oracle.xml.shade.binxml;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMPTZ;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.util.XMLError;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXParseException;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Reads the opcodes of a binary XML stream and turns them into infoset events, as the encoder
 * wrote them: token, namespace and prefix definitions are taken in as they come, element and
 * attribute names are decoded from qname ids, schema property ids and kid numbers, text from
 * string data or from the schema's typed encodings, and the DTD declarations are kept as
 * events 100 (start) to 108 (end). The events are handed to SAX handlers by decode, or read
 * one by one through the infoset reader that extends this class.
 *
 * A mark is the position of an event: the offset of the opcode it comes from times 4, plus the
 * number of events that the same opcode yields before it (an element with simple content gives
 * its start, its text and its end from one opcode).
 */
class BinXMLDecodeReader implements BinXMLConstants
{
  // event codes, as the InfosetReader numbers them
  static final int EV_START_ELEMENT = 1;
  /**
   * Codes 6 and 9 to 11 are never returned here; 100 to 108 are the DTD events this reader adds.
   */
  static final int EV_END_ELEMENT = 2;
  static final int EV_PI = 3;
  static final int EV_CHARACTERS = 4;
  static final int EV_COMMENT = 5;
  static final int EV_START_DOCUMENT = 7;
  static final int EV_END_DOCUMENT = 8;
  static final int EV_CDATA = 12;
  static final int EV_DTD_START = 100;
  static final int EV_ELEMENT_DECL = 101;
  static final int EV_ATTRIBUTE_DECL = 102;
  static final int EV_INTERNAL_ENTITY = 103;
  static final int EV_UNPARSED_ENTITY = 104;
  static final int EV_EXTERNAL_ENTITY = 105;
  static final int EV_PARAMETER_ENTITY = 106;
  static final int EV_NOTATION_DECL = 107;
  static final int EV_DTD_END = 108;

  // reader states
  static final int STATE_INIT = 0;
  static final int STATE_DOC = 1;
  static final int STATE_END = 3;

  static final int BUFSIZE = BinaryStream.BUFSIZE;

  static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

  /**
   * A stream being read, with its current page.
   */
  static class StreamState
  {
    byte id;
    /** where the stream comes from, for streams that a reference brings in */
    String locator;
    BinXMLStreamImpl stream;
    /** the page the position is in, and the page loaded in page */
    int wantPage;
    /**
     * -1 matches no page number, so the first read always loads a page.
     */
    int pageId = -1;
    byte[] page;
    int off;

    StreamState(byte id, BinXMLStreamImpl stream)
    {
      this.id = id;
      this.stream = stream;
    }

    int position()
    {
      // Assumes every page before the current one holds BUFSIZE bytes: page 2, offset 10 is byte 2
      // * BUFSIZE + 10.
      return wantPage * BUFSIZE + off;
    }
  }

  /**
   * The stack of open elements; the bottom entry stands for the document.
   */
  static class ElemStack
  {
    Vector elems = new Vector();
    Vector free = new Vector();

    int size()
    {
      return elems.size();
    }

    /**
     * Entry i from the bottom; indexes below the bottom answer the document entry.
     */
    DecodeElem get(int i)
    {
      // An empty stack answers null; an index at or above the size throws, as Vector.elementAt
      // does.
      if (elems.size() == 0)
        return null;
      if (i < 0)
        i = 0;
      return (DecodeElem)elems.elementAt(i);
    }

    DecodeElem peek()
    {
      return elems.size() == 0 ? null : (DecodeElem)elems.lastElement();
    }

    void push(DecodeElem e)
    {
      elems.addElement(e);
    }

    DecodeElem pop()
    {
      if (elems.size() == 0)
        return null;
      DecodeElem e = (DecodeElem)elems.lastElement();
      elems.removeElementAt(elems.size() - 1);
      return e;
    }

    /**
     * A cleared entry, reused from the entries popped before.
     */
    DecodeElem getNew()
    {
      // Only entries passed to release come back here. popElem never releases, so popped elements
      // still held as lastChild, arrTemplate or prevSibling are not reset under them.
      if (free.size() > 0)
      {
        DecodeElem e = (DecodeElem)free.lastElement();
        free.removeElementAt(free.size() - 1);
        e.reset();
        return e;
      }
      return new DecodeElem();
    }

    void release(DecodeElem e)
    {
      // At most 32 spare entries are kept; the rest are left to the garbage collector.
      if (free.size() < 32)
        free.addElement(e);
    }

    void clear()
    {
      // Entries dropped here are not put on the free list.
      elems.removeAllElements();
    }
  }

  /**
   * Definitions read from a stream (namespaces, names, prefixes), shared by the readers of the
   * stream so that a reader positioned by a mark knows the names defined before it.
   */
  static class Tables
  {
    Hashtable nsUris = new Hashtable();
    Hashtable qnames = new Hashtable();
    Hashtable prefixes = new Hashtable();
  }

  BinXMLStreamImpl binStream;
  BinXMLDecoderImpl decoder;
  BinXMLVocabularyManager vocabMngr;
  BinXMLTokenManager tokenMngr;
  XMLError err;
  boolean useMark = true;
  boolean printLocator = false;

  StreamState curStream;
  Vector streams = new Vector();
  Tables tables = new Tables();

  // current event
  int event;
  int state = STATE_INIT;
  int mark;
  int eventMark;
  int skipEvents;
  DecodeElem curElem;
  ElemStack elemStack = new ElemStack();
  DecodeElem prevSibling;
  /** the parent's kid number before the current element, which an offset of it restores */
  short oldKidnum;
  boolean popOnNext;
  /** a simple element named by its kid number (not an array member) whose text is owed: only
      the parent can name it again, so the element leaves the stack for its text, whose offset
      is then taken from the parent */
  DecodeElem simpleOpen;
  /**
   * simpleElement owes at most two events (text, then end), so four slots are enough.
   */
  int[] pending = new int[4];
  int pendingCount;
  int pendingPos;
  String pendingText;

  // namespace declarations in scope
  Vector nsStack = new Vector();
  SAXAttrList attrlist = new SAXAttrList(16);
  /** the attributes without namespace declarations, as SAX reports them */
  SAXAttrList saxAttrs = new SAXAttrList(16);

  // document information
  String encoding;
  String version;
  String standalone;
  byte sectionFlags;

  // event data
  String value;
  char[] chars;
  long datalen;
  String piTarget;

  // DTD event data
  String dtdName, publicId, systemId;
  String elemName, contentSpec;
  String attrName, attrType, attrMode;
  int attrCount;
  String[] attrNames = new String[4];
  String[] attrTypes = new String[4];
  String[] attrModes = new String[4];
  String[] values = new String[4];
  String entName, notName;

  // schemas
  BinXMLSchema schema;
  Vector schemas = new Vector();
  Stack schemaStack = new Stack();
  BinXMLVocabId vocabId = new BinXMLVocabId();
  long locId;

  BinXMLDecodeReader(BinXMLStreamImpl binStr, BinXMLDecoderImpl dec) throws BinXMLException
  {
    this(binStr, dec, true);
  }

  BinXMLDecodeReader(BinXMLStreamImpl binStr, BinXMLDecoderImpl dec, boolean useMark)
    throws BinXMLException
  {
    this.binStream = binStr;
    this.useMark = useMark;
    // Without a decoder, the stream's own is used.
    if (dec == null)
      dec = (BinXMLDecoderImpl)binStr.getDecoder();
    this.decoder = dec;
    this.vocabMngr = dec.vocabMngr;
    this.tokenMngr = dec.tokenMngr;
    this.err = dec.getXMLError();
    // Without an error source from the decoder, the processor's is used, or a new one.
    if (this.err == null)
      this.err = binStr.getBinXMLProcessor() instanceof BinXMLProcessorImpl ?
        ((BinXMLProcessorImpl)binStr.getBinXMLProcessor()).getXMLError() : new XMLError();
    // The stream the reader was made for is always entry 0 with id 0; resetSimple goes back to it.
    curStream = new StreamState((byte)0, binStr);
    streams.addElement(curStream);
    // resetSimple reads streams[0], so it must come after the main stream is added.
    resetSimple();
  }

  /////////////////////////////////////////////////////////////////////////
  // Byte access

  private void loadPage(StreamState s, int pageId) throws BinXMLException
  {
    if (s.page != null)
      s.stream.unload(s.pageId, false, s.page);
    // Cleared before the load so that, if load fails, the next call does not unload the old page a
    // second time.
    s.page = null;
    try
    {
      s.page = s.stream.load(pageId, false);
    }
    catch (IllegalArgumentException e)
    {
      // An IllegalArgumentException from load is reported as an unexpected end of stream.
      throw new BinXMLException(err.getMessage0(CSX_UNEXPECTED_EOF_ERR));
    }
    s.pageId = pageId;
  }

  int position()
  {
    return curStream.position();
  }

  /**
   * Moves to a byte position; the page is loaded when a byte is read.
   */
  void setPosition(int pos) throws BinXMLException
  {
    StreamState s = curStream;
    // Only the page and offset change and nothing is read, so a position past the end fails at the
    // next read. Example: BUFSIZE * 3 + 7 gives page 3, offset 7.
    s.wantPage = pos / BUFSIZE;
    s.off = pos % BUFSIZE;
  }

  /**
   * Makes the page of the position the loaded page, moving to the next page at the end of one.
   */
  private void ensurePage(StreamState s) throws BinXMLException
  {
    // Once a read has left off at the end of the loaded page, the position moves to offset 0 of
    // the next page.
    if (s.page != null && s.pageId == s.wantPage && s.off >= s.page.length)
    {
      s.wantPage++;
      s.off = 0;
    }
    if (s.page == null || s.pageId != s.wantPage)
      loadPage(s, s.wantPage);
  }

  int readByte() throws BinXMLException
  {
    StreamState s = curStream;
    ensurePage(s);
    // Masked to 0-255 so that a byte above 0x7F is not read as negative.
    return s.page[s.off++] & 0xFF;
  }

  int readShort() throws BinXMLException
  {
    // Big-endian. Java evaluates the left operand first, so the first byte is the high one: 0x12
    // then 0x34 gives 0x1234.
    return (readByte() << 8) | readByte();
  }

  long readLong4() throws BinXMLException
  {
    // The cast to long comes before the shift; in int, 0xFFFF << 16 would be negative.
    return ((long)readShort() << 16) | readShort();
  }

  long readLong8() throws BinXMLException
  {
    // The first four bytes reach bit 63, so values of 2^63 and above come out negative.
    return (readLong4() << 32) | readLong4();
  }

  long readNum(int len) throws BinXMLException
  {
    switch (len)
    {
      case 1: return readByte();
      case 2: return readShort();
      case 4: return readLong4();
      // Any length other than 1, 2 or 4 reads 8 bytes.
      default: return readLong8();
    }
  }

  byte[] readBytes(long len) throws BinXMLException
  {
    // Checked before allocating. A negative length, such as an 8-byte length with its top bit set,
    // or one too big for an array, is an invalid stream.
    if (len < 0 || len > Integer.MAX_VALUE)
      throw new BinXMLException(err.getMessage0(CSX_INVALID_BINXML_ERR));
    byte[] b = new byte[(int)len];
    readInto(b, 0, (int)len);
    return b;
  }

  private void readInto(byte[] b, int off, int len) throws BinXMLException
  {
    StreamState s = curStream;
    while (len > 0)
    {
      ensurePage(s);
      // Copies only up to the end of the page, so a run that crosses pages is read in parts.
      int n = Math.min(len, s.page.length - s.off);
      System.arraycopy(s.page, s.off, b, off, n);
      s.off += n;
      off += n;
      len -= n;
    }
  }

  /**
   * Copies bytesToRead bytes from the current position of stream into dest.
   * @return the number of bytes copied
   */
  long readBytes(BinXMLStreamImpl stream, byte[] dest, long bytesToRead) throws BinXMLException
  {
    StreamState saved = curStream;
    // curStream is switched for the read and put back in finally, even when the read fails. A
    // stream not seen before is added with a new id.
    curStream = findStream(stream);
    try
    {
      // Never more than dest holds. The count returned is exactly what was copied, since readInto
      // throws rather than read less.
      int n = (int)Math.min(bytesToRead, dest.length);
      readInto(dest, 0, n);
      return n;
    }
    finally
    {
      curStream = saved;
    }
  }

  /**
   * Moves the position in stream bytesToSkip bytes on.
   * @return the number of bytes skipped
   */
  long skipBytes(BinXMLStreamImpl stream, long bytesToSkip) throws BinXMLException
  {
    StreamState saved = curStream;
    curStream = findStream(stream);
    try
    {
      // Only the position moves; a skip past the end shows up at the next read.
      setPosition(position() + (int)bytesToSkip);
      return bytesToSkip;
    }
    finally
    {
      curStream = saved;
    }
  }

  private StreamState findStream(BinXMLStreamImpl stream)
  {
    for (int i = 0; i < streams.size(); i++)
    {
      StreamState s = (StreamState)streams.elementAt(i);
      if (s.stream == stream)
        return s;
    }
    // A new stream's id is its index in streams.
    StreamState s = new StreamState((byte)streams.size(), stream);
    streams.addElement(s);
    return s;
  }

  private int peekByte(int ahead) throws BinXMLException
  {
    int pos = position();
    int b = 0;
    try
    {
      // Reads ahead + 1 bytes and keeps the last, so peekByte(1) is the byte after next. The
      // position is restored in finally, even when a read fails.
      for (int i = 0; i <= ahead; i++)
        b = readByte();
    }
    finally
    {
      setPosition(pos);
    }
    return b;
  }

  /**
   * The opcode of the next event: the next opcode in the stream, or for events still owed by
   * the opcode last read, ENDPRP (0xD9) when an end tag comes next and TEXT1 otherwise.
   */
  short nextByte() throws BinXMLException
  {
    // Owed events have no byte of their own, so an opcode is made up for them: ENDPRP for an end,
    // TEXT1 for text.
    if (pendingPos < pendingCount)
      return pending[pendingPos] == EV_END_ELEMENT ? ENDPRP : TEXT1;
    if (state == STATE_END)
      return ENDSEC;
    return (short)peekByte(0);
  }

  /**
   * The opcode after the next one.
   */
  short nextByte2() throws BinXMLException
  {
    // After an owed event, or at the end, the opcode after next is not known, so ENDSEC is
    // answered.
    if (pendingPos < pendingCount || state == STATE_END)
      return ENDSEC;
    return (short)peekByte(1);
  }

  /////////////////////////////////////////////////////////////////////////
  // Positions

  /**
   * Reads on from a mark of the current stream.
   */
  void pushStreamMark(int mark) throws BinXMLException
  {
    // A mark is offset * 4 plus the events to skip: mark 41 is offset 10, skip 1. The unsigned
    // shift also recovers offsets from 2^29 up, whose marks are negative as int.
    setPosition(mark >>> 2);
    skipEvents = mark & 3;
    // Events still owed at the old position must not leak into the new one.
    pendingCount = pendingPos = 0;
  }

  /**
   * Reads on from a mark of the stream with the given id (the stream an offset was taken in).
   */
  void pushStreamParentMark(byte streamId, int mark) throws BinXMLException
  {
    // An id that is not found leaves curStream as it is, and the mark is read in that stream.
    for (int i = 0; i < streams.size(); i++)
    {
      StreamState s = (StreamState)streams.elementAt(i);
      if (s.id == streamId)
      {
        curStream = s;
        break;
      }
    }
    pushStreamMark(mark);
  }

  /**
   * Forgets the elements, namespaces and schemas in force, keeping the definitions read so far.
   * The stack is left with the document entry only.
   */
  void resetSimple()
  {
    // The tables, the schema list and the stream list are kept, so names defined before a mark
    // stay known.
    elemStack.clear();
    nsStack.removeAllElements();
    schemaStack.removeAllElements();
    schema = null;
    pendingCount = pendingPos = 0;
    skipEvents = 0;
    popOnNext = false;
    simpleOpen = null;
    prevSibling = null;
    oldKidnum = 0;
    attrlist.reset();
    // curStream goes back to the main stream before the document entry is made, so that entry's
    // streamId is 0.
    curStream = (StreamState)streams.elementAt(0);
    DecodeElem doc = elemStack.getNew();
    doc.streamId = curStream.id;
    elemStack.push(doc);
    curElem = doc;
    event = 0;
  }

  void pushElem(DecodeElem elem)
  {
    // Records the stream the element was opened in.
    elem.streamId = curStream.id;
    elemStack.push(elem);
  }

  private void popElem()
  {
    // The document entry is never popped; an end at depth 1 only refreshes curElem.
    if (elemStack.size() <= 1)
    {
      curElem = elemStack.peek();
      return;
    }
    DecodeElem e = elemStack.pop();
    // Drops this element's nsCount namespace declarations from the top of nsStack.
    for (int i = 0; i < e.nsCount && nsStack.size() > 0; i++)
      nsStack.removeElementAt(nsStack.size() - 1);
    DecodeElem parent = elemStack.peek();
    parent.lastChild = e;
    curElem = parent;
    // inside a child array the member that ended is the one the next members repeat
    prevSibling = parent.isArrMode() ? parent.arrTemplate : null;
  }

  void pushNamespace(PrefixInfo pinfo)
  {
    // Counted on curElem, so this must be called while the declaring element is curElem; popElem
    // removes that many.
    nsStack.addElement(pinfo);
    curElem.nsCount++;
  }

  /////////////////////////////////////////////////////////////////////////
  // Definitions and names

  String getNamespace(long nsid) throws BinXMLException
  {
    // The stream's own definitions come first, then the token manager; an id that neither knows is
    // an error.
    String uri = (String)tables.nsUris.get(Long.valueOf(nsid));
    if (uri == null && tokenMngr != null)
      uri = tokenMngr.getNamespaceURI(nsid);
    if (uri == null)
      throw new BinXMLException(err.getMessage1(CSX_NSID_ERR, String.valueOf(nsid)));
    return uri;
  }

  BinXMLQNameToken getQNameToken(long id) throws BinXMLException
  {
    BinXMLQNameToken tok = (BinXMLQNameToken)tables.qnames.get(Long.valueOf(id));
    if (tok == null && tokenMngr != null)
      tok = tokenMngr.getToken(id);
    if (tok == null)
      throw new BinXMLException(err.getMessage1(CSX_TOKEN_NOTFOUND_ERR, String.valueOf(id)));
    return tok;
  }

  /**
   * The prefix of a prefix id, null if the id is not defined.
   */
  String getPrefix(short pfxid)
  {
    // A prefix definition in the stream overrides the built-in ids 1 to 6.
    PrefixInfo p = (PrefixInfo)tables.prefixes.get(Short.valueOf(pfxid));
    if (p != null)
      return p.prefix;
    switch (pfxid)
    {
      case 1: return "xml";
      case 2: return "xmlns";
      case 3: return "xsi";
      case 4: return "xsd";
      case 5: return "xs";
      case 6: return "csx";
      default: return null;
    }
  }

  private PrefixInfo getPrefixInfo(short pfxid) throws BinXMLException
  {
    PrefixInfo p = (PrefixInfo)tables.prefixes.get(Short.valueOf(pfxid));
    if (p == null)
    {
      String pfx = getPrefix(pfxid);
      if (pfx == null)
        throw new BinXMLException(err.getMessage1(CSX_NOT_FOUND_ERR, "prefix " + pfxid));
      // Built-in namespace ids: prefixes 1-3 use ids 1-3, prefix 6 ("csx") uses id 5, and prefixes
      // 4 and 5 ("xsd", "xs") share id 4.
      long nsid = (pfxid <= 3) ? pfxid : (pfxid == 6 ? 5 : 4);
      p = new PrefixInfo(pfxid, pfx, getNamespace(nsid));
    }
    return p;
  }

  /**
   * Works out the prefix of a name in a namespace: the namespace declarations in scope first,
   * then the stream's prefix definitions. Attribute names never take the default namespace.
   */
  private String findPrefix(String uri, boolean attr)
  {
    // No namespace needs no prefix, and the xml namespace is always "xml".
    if (uri == null || uri.length() == 0)
      return "";
    if (uri.equals(BinXMLTokenManager.XML_NS))
      return "xml";
    // Innermost declarations come first. Attributes skip the default namespace, which never
    // applies to them.
    for (int i = nsStack.size() - 1; i >= 0; i--)
    {
      PrefixInfo p = (PrefixInfo)nsStack.elementAt(i);
      if (p.uri.equals(uri) && !(attr && p.prefix.length() == 0))
        return p.prefix;
    }
    // Hashtable order is unspecified, so when several prefixes map to one namespace, any of them
    // may be chosen.
    for (java.util.Enumeration e = tables.prefixes.elements(); e.hasMoreElements(); )
    {
      PrefixInfo p = (PrefixInfo)e.nextElement();
      if (p.uri.equals(uri) && !(attr && p.prefix.length() == 0))
        return p.prefix;
    }
    // No prefix is found, so the name is written without one.
    return "";
  }

  /**
   * Names elem from a qname id (a negative id names a schema property).
   */
  private void nameFromId(DecodeElem elem, long id) throws BinXMLException
  {
    // The encoder writes a negated property id in the 2-byte form, so it arrives as 0x8000-0xFFFF.
    if (id >= 0x8000 && id <= 0xFFFF && schema != null && schema.getProperty(0x10000 - (int)id) != null
        && tables.qnames.get(Long.valueOf(id)) == null && (tokenMngr == null || tokenMngr.getToken(id) == null))
      id -= 0x10000;
    // Example: property 3 is written as 0xFFFD, and 0x10000 - 0xFFFD = 3, so id becomes -3. A
    // qname token with the same id wins, and then the id is kept.
    elem.id = id;
    if (id < 0)
    {
      BinXMLProperty prop = (schema == null) ? null : schema.getProperty((int)-id);
      if (prop == null)
        throw new BinXMLException(err.getMessage1(CSX_NOT_FOUND_ERR, "property " + (-id)));
      nameFromProperty(elem, prop);
      return;
    }
    BinXMLQNameToken tok = getQNameToken(id);
    elem.isAttr = tok.isAttribute();
    elem.setName(getNamespace(tok.getNamespaceId()), tok.getLocalName());
    // A name from a token has no property, so its children cannot be named by kid number.
    elem.prop = null;
  }

  private void nameFromProperty(DecodeElem elem, BinXMLProperty prop)
  {
    elem.prop = prop;
    elem.isAttr = prop.isAttribute();
    javax.xml.shade.namespace.QName qn = prop.getQName();
    elem.setName(qn.getNamespaceURI(), qn.getLocalPart());
  }

  /**
   * Names elem from its kid number under the open element.
   */
  private void nameFromKid(DecodeElem elem, int kid) throws BinXMLException
  {
    DecodeElem parent = curElem;
    BinXMLProperty pprop = parent.prop;
    // The parent must carry a property and a schema must be in force; otherwise the kid number
    // names nothing and decoding fails.
    BinXMLProperty prop = (pprop == null || schema == null) ? null : schema.getProperty(pprop, (short)kid);
    if (prop == null)
      throw new BinXMLException(err.getMessage1(CSX_NOT_FOUND_ERR, "kid " + kid));
    elem.kidnum = (short)kid;
    // Negated in the same form as a name given by property id.
    elem.id = -prop.getPropId();
    nameFromProperty(elem, prop);
  }

  /**
   * An element entry for a qname id (a negative id names a schema property).
   */
  DecodeElem getDecodeElem(long id) throws BinXMLException
  {
    DecodeElem e = elemStack.getNew();
    nameFromId(e, id);
    return e;
  }

  /**
   * An element entry for a schema type id.
   */
  DecodeElem getDecodeElemByTypeId(int typeid) throws BinXMLException
  {
    BinXMLProperty prop = (schema == null) ? null : schema.getTypeProperty(typeid);
    if (prop == null)
      throw new BinXMLException(err.getMessage1(CSX_NOT_FOUND_ERR, "type " + typeid));
    DecodeElem e = elemStack.getNew();
    e.typeid = typeid;
    e.id = -prop.getPropId();
    nameFromProperty(e, prop);
    return e;
  }

  /////////////////////////////////////////////////////////////////////////
  // Schemas

  int getSchemaId(BinXMLSchema sch)
  {
    // -1 for a schema that was never added.
    return schemas.indexOf(sch);
  }

  /**
   * The schema of an id given by getSchemaId, null if none.
   */
  BinXMLSchema getSchema(short id)
  {
    return (id >= 0 && id < schemas.size()) ? (BinXMLSchema)schemas.elementAt(id) : null;
  }

  void addSchema(BinXMLSchema sch)
  {
    // Nulls and duplicates are skipped, so a schema's id, its index, never changes.
    if (sch != null && !schemas.contains(sch))
      schemas.addElement(sch);
  }

  void pushSchema(BinXMLSchema sch)
  {
    // A null schema is pushed too, so that SCHSEND pops stay balanced; names by property then fail
    // until it is popped.
    schemaStack.push(sch);
    schema = sch;
  }

  private void popSchema()
  {
    // Popping an empty stack does nothing; the enclosing schema, or null, comes back into force.
    if (!schemaStack.isEmpty())
      schemaStack.pop();
    schema = schemaStack.isEmpty() ? null : (BinXMLSchema)schemaStack.peek();
  }

  /////////////////////////////////////////////////////////////////////////
  // Events

  /**
   * Moves to the next event.
   * @return the event
   */
  int getNext(boolean skipData) throws BinXMLException
  {
    event = getNextEvent(skipData);
    return event;
  }

  /**
   * Reads the next event. Events that the opcode last read still owes come first, then opcodes
   * are read until one yields an event.
   * @param skipData true when the event's data is not wanted (skipping)
   */
  int getNextEvent(boolean skipData) throws BinXMLException
  {
    while (true)
    {
      int ev = readEvent(skipData);
      // Skipped events are still read in full, so the element stack and the definitions are up to
      // date at the marked event.
      if (skipEvents > 0)
      {
        skipEvents--;
        continue;
      }
      if (useMark)
        mark = eventMark;
      return ev;
    }
  }

  private int readEvent(boolean skipData) throws BinXMLException
  {
    // An ended element stays curElem until the next read, so callers can still ask for its name
    // and namespaces.
    if (popOnNext)
    {
      popOnNext = false;
      popElem();
    }
    if (pendingPos < pendingCount)
    {
      int ev = pending[pendingPos++];
      // Each owed event is one past the one before: a simple element at offset 10 gives marks 40,
      // 41 and 42.
      eventMark++;
      if (ev == EV_CHARACTERS)
      {
        setText(pendingText);
        // The element leaves the stack with its text; its end is still reported under its own name
        // below.
        if (simpleOpen != null)
          popElem();
      }
      else if (ev == EV_END_ELEMENT)
      {
        // When the element was already popped for its text, only curElem is set back to it, so it
        // is not popped twice.
        if (simpleOpen != null && elemStack.peek() != simpleOpen)
          curElem = simpleOpen;
        else
          popOnNext = true;
        simpleOpen = null;
      }
      return ev;
    }
    pendingCount = pendingPos = 0;
    if (state == STATE_END)
      return EV_END_DOCUMENT;

    // After a seek the entry in curElem may name the element that array members repeat; the
    // element whose content is read is always the top of the stack.
    DecodeElem hint = curElem;
    DecodeElem top = elemStack.peek();
    curElem = top;
    while (true)
    {
      int opPos = position();
      // An offset from 2^30 up no longer fits in a mark.
      eventMark = opPos << 2;
      int op = readByte();

      // data opcodes: members of a child array, kids of a sequence, or text
      if (isDataOpcode(op))
      {
        if (top.isArrMode())
        {
          DecodeElem e = elemStack.getNew();
          // Array members have no name of their own; each repeats the template's.
          e.copyName(arrayTemplate(top, hint));
          // a member with simple content has no children of its own; the flag makes the offset
          // of its text lead back into the array
          e.setArrMode(true);
          return simpleElement(e, readData(op, e.prop, skipData));
        }
        if (top.isSeqMode() && top.prop != null)
        {
          // DATNULL in a sequence is an absent kid: the kid number moves on and no event is given.
          if (op == DATNULL)
          {
            top.kidnum++;
            continue;
          }
          DecodeElem e = elemStack.getNew();
          // The kid number follows the last one used in this sequence.
          nameFromKid(e, top.kidnum + 1);
          top.kidnum = e.kidnum;
          return simpleElement(e, readData(op, e.prop, skipData));
        }
        String s = readData(op, top.prop, skipData);
        // Outside arrays and sequences, DATNULL is no value and gives no event.
        if (s == null)
          continue;
        return textEvent(s, skipData);
      }

      switch (op)
      {
        case 0x9f: // STRTSEC
        {
          readByte(); // version
          sectionFlags = (byte)readByte();
          // Flag 0x08 adds a document id with a 1-byte length; flag 0x04 adds a 16-byte guid.
          if ((sectionFlags & 0x08) != 0)
            readBytes(readByte()); // document id
          if ((sectionFlags & 0x04) != 0)
            readBytes(16); // guid
          continue;
        }
        case 0x9e: // DOC
        {
          int enclen = readByte();
          int flags = readShort();
          // A length of 0 leaves encoding as it was.
          if (enclen > 0)
            encoding = utf8(readBytes(enclen));
          // Without flag 0x02, version and standalone keep their values. Flag 0x08 means 1.1, and
          // 0x01 means standalone "yes".
          if ((flags & 0x02) != 0)
          {
            version = ((flags & 0x08) != 0) ? "1.1" : "1.0";
            standalone = ((flags & 0x01) != 0) ? "yes" : null;
          }
          state = STATE_DOC;
          return EV_START_DOCUMENT;
        }
        case 0xa0: // ENDSEC
          // From here on, every read answers END_DOCUMENT without touching the stream.
          state = STATE_END;
          return EV_END_DOCUMENT;
        case 0xa1: // CHUNK header
          // A chunk header is 5 bytes and yields nothing.
          readByte();
          readLong4();
          continue;
        case 0xdb: // NOP
        case 0xdc: // NOPARR
        case 0xda: // NOSEQ
          continue;
        case 0x91: // SCHSST1
        case 0x92: // SCHSST4
        case 0x93: // SCHSST4V
        {
          int idlen = readByte();
          // 0x91 has a 1-byte field before the vocabulary id; 0x92 and 0x93 have a 4-byte one.
          if (op == 0x91)
            readByte();
          else
            readLong4();
          byte[] vid = readBytes(idlen);
          vocabId.setVocabID(vid);
          BinXMLSchema sch = (vocabMngr == null) ? null : vocabMngr.getBinXMLSchema(vid);
          addSchema(sch);
          pushSchema(sch);
          continue;
        }
        case 0x94: // SCHSEND
          popSchema();
          continue;
        case 0xae: case 0xaf: case 0xb0: case 0xb1: // namespace definition
        case 0xb2: case 0xb3: // prefix definition
        case 0xb4: case 0xb5: case 0xb6: case 0xb7: // qname definition
        case 0xb8: case 0xb9: case 0xba: case 0xbb:
          readDefinition(op, null);
          continue;
        case 0xdd: // NMSPC outside a start tag
          pushNamespace(getPrefixInfo((short)readShort()));
          continue;
        case 0xd7: // ARRBEG
          top.setArrMode(true);
          // The child that ended last is the one the array's members repeat.
          top.arrTemplate = top.lastChild;
          prevSibling = top.arrTemplate;
          continue;
        case 0xd8: // ARREND
          top.setArrMode(false);
          top.arrTemplate = null;
          prevSibling = null;
          continue;
        case 0xd9: // ENDPRP
          // An end with only the document entry open is an invalid stream.
          if (elemStack.size() <= 1)
            throw new BinXMLException(err.getMessage0(CSX_INVALID_BINXML_ERR));
          popOnNext = true;
          return EV_END_ELEMENT;
        case 0xa3: case 0xa4: case 0xa5: // text
        {
          // Length fields are 1 byte for 0xa3, 2 for 0xa4 and 8 for 0xa5; CDATA and comments
          // follow the same pattern.
          long len = readNum(op == 0xa3 ? 1 : op == 0xa4 ? 2 : 8);
          return textEvent(readString(len, skipData), skipData);
        }
        case 0xea: case 0xeb: case 0xec: // whitespace
          return textEvent(readSpace(op), skipData);
        case 0xa6: case 0xa7: case 0xa8: // CDATA
        {
          long len = readNum(op == 0xa6 ? 1 : op == 0xa7 ? 2 : 8);
          setText(readString(len, skipData));
          return EV_CDATA;
        }
        case 0xab: case 0xac: case 0xad: // comment
        {
          long len = readNum(op == 0xab ? 1 : op == 0xac ? 2 : 8);
          // Comments are read whole even when skipping, so value is always set.
          value = readString(len, false);
          datalen = value.length();
          return EV_COMMENT;
        }
        case 0xa9: case 0xaa: // processing instruction
        {
          long len = readNum(op == 0xa9 ? 1 : 4);
          // len covers the whole string, target then data, and tlen is clipped so substring cannot
          // fail. "xml-stylesheet href" with tlen 14 gives target "xml-stylesheet" and data "
          // href".
          int tlen = (op == 0xa9) ? readByte() : readShort();
          String s = readString(len, false);
          if (tlen > s.length())
            tlen = s.length();
          piTarget = s.substring(0, tlen);
          value = s.substring(tlen);
          datalen = value.length();
          return EV_PI;
        }
        // simple nodes by qname id
        case 0xc0: case 0xc1: case 0xc2: case 0xc3: case 0xc4: case 0xc5:
        case 0xbc: case 0xbd: case 0xbe: case 0xbf: // by kid number
        {
          DecodeElem e = elemStack.getNew();
          String s = readSimpleNode(op, e, skipData);
          if (e.isAttr)
          {
            // an attribute out of a start tag has no event of its own
            addAttribute(e, s);
            // Attributes are never pushed, so their entries go back to the free list at once.
            elemStack.release(e);
            continue;
          }
          return simpleElement(e, s);
        }
        // starts by kid number or qname id
        case 0xc6: case 0xc7: case 0xc8: case 0xc9: case 0xca:
        case 0xcb: case 0xcc: case 0xcd: case 0xce: case 0xcf:
        case 0xd0: case 0xd1: case 0xd2: case 0xd3: case 0xd4:
        case 0xd5: case 0xd6: // implicit starts: array member or next kid of a sequence
        {
          DecodeElem e = elemStack.getNew();
          readStart(op, e, hint);
          if (e.isAttr)
          {
            addAttribute(e, readAttributeValue(e, skipData));
            elemStack.release(e);
            continue;
          }
          return startElement(e, skipData);
        }
        case 0xfe: // extended opcode
          // The byte after 0xfe is the extended opcode.
          return readDTDDecl(readByte(), true);
        case 0x95: case 0x96: case 0x97: case 0x98: case 0x99: case 0x9a:
          return readDTDDecl(op, false);
        case 0x9b: // DTDEND
          return EV_DTD_END;
        case 0x9c: // ENTREF: the entity's name
        {
          int len = readShort();
          // An entity reference is reported as the text "&name;", not as an entity event.
          setText("&" + readString(len, false) + ";");
          return EV_CHARACTERS;
        }
        case 0x9d: // CHARREF: a character code
        {
          int c = (int)readLong4();
          // Character.toChars gives one char, or a surrogate pair above U+FFFF, and throws
          // IllegalArgumentException for an invalid code point.
          setText(new String(Character.toChars(c)));
          return EV_CHARACTERS;
        }
        default:
          // Any other byte is an invalid opcode, and decoding stops.
          throw new BinXMLException(err.getMessage1(CSX_INVALID_OPCODE_ERR, Integer.toHexString(op)));
      }
    }
  }

  /**
   * Takes in a namespace, prefix or qname definition, into the stream's tables, or into mngr
   * when one is given.
   */
  private void readDefinition(int op, BinXMLTokenManager mngr) throws BinXMLException
  {
    if (op >= 0xae && op <= 0xb1)
    {
      // 0xae and 0xb0 have a 1-byte length, 0xaf and 0xb1 a 2-byte one. 0xae and 0xaf have a
      // 4-byte id, 0xb0 and 0xb1 an 8-byte one. Lengths and ids come before the string.
      int len = (op == 0xae || op == 0xb0) ? readByte() : readShort();
      long nsid = (op <= 0xaf) ? readLong4() : readLong8();
      String uri = readString(len, false);
      if (mngr != null)
        mngr.putNamespace(nsid, uri);
      else
        tables.nsUris.put(Long.valueOf(nsid), uri);
    }
    else if (op == 0xb2 || op == 0xb3)
    {
      int len = readByte();
      long nsid = (op == 0xb2) ? readLong4() : readLong8();
      short pfxid = (short)readShort();
      String pfx = readString(len, false);
      // The namespace must be defined before the prefix, because its uri is looked up once, here.
      String uri = (String)tables.nsUris.get(Long.valueOf(nsid));
      if (uri == null && tokenMngr != null)
        uri = tokenMngr.getNamespaceURI(nsid);
      tables.prefixes.put(Short.valueOf(pfxid), new PrefixInfo(pfxid, pfx, uri));
    }
    else
    {
      // Even steps from 0xb4 have a 1-byte length. 0xb4-0xb7 have a 4-byte token id and 0xb8-0xbb
      // an 8-byte one. The namespace id is 4 bytes for 0xb4, 0xb5, 0xb8 and 0xb9, and 8 bytes
      // otherwise.
      int len = ((op - 0xb4) % 2 == 0) ? readByte() : readShort();
      boolean isAttr = readByte() != 0;
      long tokenId = (op <= 0xb7) ? readLong4() : readLong8();
      long nsid = (op == 0xb4 || op == 0xb5 || op == 0xb8 || op == 0xb9) ? readLong4() : readLong8();
      String local = readString(len, false);
      BinXMLQNameToken tok = BinXMLToken.createQNameToken(tokenId, nsid, local, !isAttr);
      if (mngr != null)
        mngr.putToken(tok);
      else
        tables.qnames.put(Long.valueOf(tokenId), tok);
    }
  }

  /**
   * Reads a start opcode (its qname id or kid number, flag, type id and prefix id) into e.
   */
  private void readStart(int op, DecodeElem e, DecodeElem hint) throws BinXMLException
  {
    DecodeElem top = curElem;
    int flag = 0;
    int pfxOrType = 0;
    switch (op)
    {
      case 0xd5: case 0xd6:
      {
        // 0xd5 and 0xd6 carry no bytes: the name comes from the array template or the next kid
        // number. 0xd6 also opens a sequence.
        if (top.isArrMode())
          e.copyName(arrayTemplate(top, hint));
        else
        {
          nameFromKid(e, top.kidnum + 1);
          top.kidnum = e.kidnum;
        }
        if (op == 0xd6)
          e.setSeqMode(true);
        return;
      }
      case 0xc6: nameFromKid(e, readByte()); break;
      case 0xc7: nameFromKid(e, readShort()); break;
      case 0xc8: nameFromId(e, readShort()); break;
      case 0xc9: nameFromId(e, readLong4()); break;
      case 0xca: nameFromId(e, readLong8()); break;
      case 0xcb: nameFromKid(e, readByte()); flag = readByte(); break;
      case 0xcc: nameFromKid(e, readShort()); flag = readByte(); break;
      case 0xcd: nameFromId(e, readShort()); flag = readByte(); break;
      case 0xce: nameFromId(e, readLong4()); flag = readByte(); break;
      case 0xcf: nameFromId(e, readLong8()); flag = readByte(); break;
      // In 0xd0-0xd4 the prefix/type byte comes first, then the name, then the flag.
      case 0xd0: pfxOrType = readByte(); nameFromKid(e, readByte()); flag = readByte(); break;
      case 0xd1: pfxOrType = readByte(); nameFromKid(e, readShort()); flag = readByte(); break;
      case 0xd2: pfxOrType = readByte(); nameFromId(e, readShort()); flag = readByte(); break;
      case 0xd3: pfxOrType = readByte(); nameFromId(e, readLong4()); flag = readByte(); break;
      case 0xd4: pfxOrType = readByte(); nameFromId(e, readLong8()); flag = readByte(); break;
    }
    // Bit 4: a 4-byte type id follows, read before any prefix id. Its property, when the schema
    // knows it, replaces the one the name gave.
    if ((pfxOrType & 4) != 0)
    {
      e.typeid = (int)readLong4();
      BinXMLProperty tprop = (schema == null) ? null : schema.getTypeProperty(e.typeid);
      if (tprop != null)
        e.prop = tprop;
    }
    if ((pfxOrType & 2) != 0)
    {
      // Bit 2: a 2-byte prefix id follows; it must be defined or built in.
      e.pfxid = (short)readShort();
      e.setPrefix(getPrefixInfo(e.pfxid).prefix);
    }
    if ((flag & STARTELEM_FLAG_SSEQ) != 0)
      e.setSeqMode(true);
    // A schema element outside a sequence names its children by kid number.
    if (e.prop != null && !e.isSeqMode())
      e.setKidMode(true);
  }

  /**
   * The element that the members of top's child array repeat: the member before, or after a
   * seek into the array, the entry the seek named.
   */
  private DecodeElem arrayTemplate(DecodeElem top, DecodeElem hint) throws BinXMLException
  {
    // The template is kept in arrTemplate, so the members after this one repeat it too.
    DecodeElem tmpl = (prevSibling != null) ? prevSibling : top.arrTemplate;
    if (tmpl == null && hint != null && hint != top)
      tmpl = hint;
    if (tmpl == null)
      throw new BinXMLException(err.getMessage0(CSX_INVALID_BINXML_ERR));
    top.arrTemplate = tmpl;
    return tmpl;
  }

  /**
   * Reads a simple node opcode (name and value in one) into e and returns its value.
   */
  private String readSimpleNode(int op, DecodeElem e, boolean skipData) throws BinXMLException
  {
    boolean shortLen;
    int code = 0;
    long len = 0;
    if (op >= 0xc0)
    {
      // Even opcodes carry a 1-byte data code, odd ones a 2-byte length word. The id is 2 bytes
      // for 0xc0-0xc1, 4 for 0xc2-0xc3 and 8 for 0xc4-0xc5.
      shortLen = (op % 2 == 0);
      if (shortLen)
        code = readByte();
      else
        len = readShort();
      int idlen = (op <= 0xc1) ? 2 : (op <= 0xc3) ? 4 : 8;
      nameFromId(e, readNum(idlen));
    }
    else
    {
      // 0xbc and 0xbe carry a data code. 0xbc and 0xbd have a 1-byte kid number, 0xbe and 0xbf a
      // 2-byte one.
      shortLen = (op == 0xbc || op == 0xbe);
      if (shortLen)
        code = readByte();
      else
        len = readShort();
      nameFromKid(e, (op <= 0xbd) ? readByte() : readShort());
    }
    if (shortLen)
      return readData(code, e.prop, skipData);
    // The length word holds the length under DATL2MAXLEN and a binary flag under DATL2BINMSK.
    return readSizedData((int)len & DATL2MAXLEN, (len & DATL2BINMSK) != 0, e.prop, skipData);
  }

  /**
   * Reads the value of an attribute written as start, data and end.
   */
  private String readAttributeValue(DecodeElem e, boolean skipData) throws BinXMLException
  {
    StringBuffer sb = new StringBuffer();
    while (true)
    {
      int op = readByte();
      // The ENDPRP that closes the attribute is consumed here.
      if (op == ENDPRP)
        break;
      if (isDataOpcode(op))
        sb.append(readData(op, e.prop, skipData));
      else if (op == 0xa3 || op == 0xa4 || op == 0xa5)
        sb.append(readString(readNum(op == 0xa3 ? 1 : op == 0xa4 ? 2 : 8), skipData));
      else if (op >= 0xea && op <= 0xec)
        sb.append(readSpace(op));
      else if (op >= 0xae && op <= 0xbb)
        readDefinition(op, null);
      else if (op == 0xa1) // CHUNK header
      {
        readByte();
        readLong4();
      }
      else
        throw new BinXMLException(err.getMessage1(CSX_INVALID_OPCODE_ERR, Integer.toHexString(op)));
    }
    return sb.toString();
  }

  private void addAttribute(DecodeElem a, String val)
  {
    // An explicit prefix wins; otherwise one is found by namespace.
    String pfx = (a.prefix != null) ? a.prefix : findPrefix(a.uri, true);
    String qname = (pfx.length() == 0) ? a.local : pfx + ":" + a.local;
    attrlist.addAttr(pfx, a.local, qname, val, true, 0, a.uri);
  }

  /**
   * Makes e the open element and collects its namespace declarations and attributes, which the
   * encoder writes right after the start opcode.
   */
  private int startElement(DecodeElem e, boolean skipData) throws BinXMLException
  {
    // The parent is saved before pushElem makes e the current element.
    DecodeElem parent = curElem;
    pushElem(e);
    curElem = e;
    prevSibling = null;
    attrlist.reset();
    while (true)
    {
      int pos = position();
      int op = readByte();
      if (op == 0xdd)
      {
        // namespace declarations are also attributes to infoset readers, as in a DOM
        PrefixInfo p = getPrefixInfo((short)readShort());
        pushNamespace(p);
        if (p.prefix.length() == 0)
          attrlist.addAttr("", "xmlns", "xmlns", p.uri, true, 0, XMLNS_URI);
        else
          attrlist.addAttr("xmlns", p.prefix, "xmlns:" + p.prefix, p.uri, true, 0, XMLNS_URI);
        continue;
      }
      if (op >= 0xae && op <= 0xbb)
      {
        readDefinition(op, null);
        continue;
      }
      if (op == 0xa1) // CHUNK header
      {
        readByte();
        readLong4();
        continue;
      }
      // Simple nodes and starts are tried as attributes; a child element read this way is put
      // back.
      if ((op >= 0xbc && op <= 0xc5) || (op >= 0xc6 && op <= 0xd4))
      {
        DecodeElem a = elemStack.getNew();
        try
        {
          if (op <= 0xc5)
          {
            String s = readSimpleNode(op, a, skipData);
            if (a.isAttr)
            {
              addAttribute(a, s);
              continue;
            }
          }
          else
          {
            readStart(op, a, null);
            if (a.isAttr)
            {
              addAttribute(a, readAttributeValue(a, skipData));
              continue;
            }
          }
        }
        finally
        {
          // Released in every case: attributes are not pushed, and a child is read again later.
          elemStack.release(a);
        }
      }
      // The first opcode that is not part of the start tag is left for the next read.
      setPosition(pos);
      break;
    }
    if (e.prefix == null)
      e.setPrefix(findPrefix(e.uri, false));
    // oldKidnum is the parent's count before this element, so kid 3 gives 2. An element named by
    // id leaves the parent's count as it was.
    oldKidnum = (e.kidnum > 0) ? (short)(e.kidnum - 1) : parent.kidnum;
    parent.kidnum = (e.kidnum > 0) ? e.kidnum : parent.kidnum;
    return EV_START_ELEMENT;
  }

  /**
   * An element with simple content: its start now, its text (if any) and its end owed.
   */
  private int simpleElement(DecodeElem e, String text)
  {
    // The parent is the stack top, which after a text pop can differ from curElem.
    DecodeElem parent = elemStack.peek();
    oldKidnum = (e.kidnum > 0) ? (short)(e.kidnum - 1) : parent.kidnum;
    parent.kidnum = (e.kidnum > 0) ? e.kidnum : parent.kidnum;
    // Only a kid-numbered element outside an array leaves the stack with its text (see
    // simpleOpen).
    simpleOpen = (e.kidnum > 0 && !e.isArrMode()) ? e : null;
    pushElem(e);
    curElem = e;
    prevSibling = null;
    attrlist.reset();
    if (e.prefix == null)
      e.setPrefix(findPrefix(e.uri, false));
    pendingCount = pendingPos = 0;
    // Empty or null text owes no text event, so such an element gives only its start and end.
    if (text != null && text.length() > 0)
    {
      pending[pendingCount++] = EV_CHARACTERS;
      pendingText = text;
    }
    pending[pendingCount++] = EV_END_ELEMENT;
    return EV_START_ELEMENT;
  }

  /**
   * A text event, joined with the text and whitespace opcodes that follow it.
   */
  private int textEvent(String s, boolean skipData) throws BinXMLException
  {
    StringBuffer sb = null;
    while (true)
    {
      int pos = position();
      int op;
      try
      {
        // Running out of stream ends the join rather than failing; the error shows at the next
        // read.
        op = readByte();
      }
      catch (BinXMLException eof)
      {
        setPosition(pos);
        break;
      }
      String more;
      // Text, whitespace and plain data join the event. Data that opens an array member or a
      // sequence kid ends it, and so does DATNULL.
      if (op == 0xa3 || op == 0xa4 || op == 0xa5)
        more = readString(readNum(op == 0xa3 ? 1 : op == 0xa4 ? 2 : 8), skipData);
      else if (op >= 0xea && op <= 0xec)
        more = readSpace(op);
      else if (isDataOpcode(op) && op != DATNULL && !curElem.isArrMode() &&
               !(curElem.isSeqMode() && curElem.prop != null))
        more = readData(op, curElem.prop, skipData);
      else
      {
        setPosition(pos);
        break;
      }
      if (sb == null)
        sb = new StringBuffer(s);
      sb.append(more);
    }
    setText(sb == null ? s : sb.toString());
    return EV_CHARACTERS;
  }

  private void setText(String s)
  {
    value = s;
    // chars is rebuilt from value on demand.
    chars = null;
    datalen = (s == null) ? 0 : s.length();
  }

  private String readSpace(int op) throws BinXMLException
  {
    int b = readByte();
    // The top three bits give the character: 1 is tab, 2 newline, 3 carriage return, anything else
    // space. Byte 0x43 is kind 2.
    int kind = (b >> 5) & 0x07;
    long count;
    if (op == 0xea)
      count = b & SPACE1_IDMASK;
    else if (op == 0xeb)
      count = ((b & SPACE1_IDMASK) << 8) | readByte();
    else
    {
      // For 0xec, three bytes are skipped and then a 4-byte count is read.
      readByte();
      readByte();
      readByte();
      count = readLong4();
    }
    char c = (kind == 1) ? '\t' : (kind == 2) ? '\n' : (kind == 3) ? '\r' : ' ';
    StringBuffer sb = new StringBuffer((int)count);
    for (long i = 0; i < count; i++)
      sb.append(c);
    return sb.toString();
  }

  /////////////////////////////////////////////////////////////////////////
  // Data

  static boolean isDataOpcode(int op)
  {
    // Every opcode up to DATNULL is data, plus the two length-prefixed forms.
    return op <= DATNULL || op == DATAL2 || op == DATAL8;
  }

  /**
   * Reads the data that a data opcode (or inline length code) announces and returns it as text.
   */
  String readData(int code, BinXMLProperty prop, boolean skipData) throws BinXMLException
  {
    // DATEMPT is an empty value and DATNULL no value at all; callers treat null as no event.
    if (code == DATEMPT)
      return "";
    if (code == DATNULL)
      return null;
    if (code == DATAL2)
    {
      int len = readShort();
      return readSizedData(len & DATL2MAXLEN, (len & DATL2BINMSK) != 0, prop, skipData);
    }
    if (code == DATAL8)
    {
      long len = readLong8();
      return readSizedData(len & DATL8MAXLEN, (len & DATL8BINMSK) != 0, prop, skipData);
    }
    BinXMLOpcode opc = BinXMLFormat.getOpcode(code, false);
    // A fixed-length opcode must be known to the format table, which gives its length.
    if (opc == null || !opc.hasfixeddata)
      throw new BinXMLException(err.getMessage1(CSX_INVALID_OPCODE_ERR, Integer.toHexString(code)));
    byte[] b = readBytes(opc.fixeddatalen);
    // The bytes are read even when skipping, so the position moves past the value.
    if (skipData)
      return "";
    // These checks rely on the codes rising: strings up to DATSTR64, binary up to DATBIN32, NUMBER
    // bytes up to DATNM21.
    if (code <= DATSTR64)
      return utf8(b);
    if (code <= DATBIN32)
      return binaryText(b, prop);
    if (code <= DATNM21)
      return numberText(b);
    switch (code)
    {
      case 0x75: case 0x76: case 0x77: case 0x78: // DATINTn
        // Two's complement: byte 0xFF is -1, while as DATUINTn below it is 255.
        return signedText(b);
      case 0x79: case 0x7a: case 0x7b: case 0x7c: // DATUINTn
        return new BigInteger(1, b).toString();
      case 0x7d: // DATFLT4
        return floatText(Float.intBitsToFloat((int)unsigned(b)));
      case 0x7e: // DATFLT8
        return doubleText(Double.longBitsToDouble(unsigned(b)));
      case 0x86: // DATBOL
        // Any nonzero byte is true.
        return (b[0] != 0) ? "true" : "false";
      case 0x87: // DATQNM
        return qnameText(b);
      case 0x88: case 0x89: // DATENMn
        return enumText((int)unsigned(b), prop);
      case 0x83: case 0x84: case 0x85: case 0x7f: case 0x80: case 0x81: case 0x82:
        return timestampText(b);
      default:
        return binaryText(b, prop);
    }
  }

  /**
   * Reads len bytes of data, a string unless bin is set, in which case the property's encoding
   * type tells how the bytes read as text.
   */
  private String readSizedData(long len, boolean bin, BinXMLProperty prop, boolean skipData)
    throws BinXMLException
  {
    if (!bin)
      return readString(len, skipData);
    byte[] b = readBytes(len);
    if (skipData)
      return "";
    // Without a property, the bytes read as encoding type 2, which takes the default branch.
    int enc = (prop == null) ? 2 : prop.getCSXEncodingType();
    switch (enc)
    {
      // An empty value is false.
      case 3: return (b.length > 0 && b[0] != 0) ? "true" : "false";
      case 4: return signedText(b);
      case 5: return new BigInteger(1, b).toString();
      case 6: return floatText(Float.intBitsToFloat((int)unsigned(b)));
      case 7: return numberText(b);
      case 8: case 9: case 10: case 11: return timestampText(b);
      case 12: return enumText((int)unsigned(b), prop);
      case 13: return qnameText(b);
      case 14: return doubleText(Double.longBitsToDouble(unsigned(b)));
      case 23: return BinXMLUtil.convBytesToBase64String(b);
      default: return binaryText(b, prop);
    }
  }

  String readString(long len, boolean skipData) throws BinXMLException
  {
    // A short string is skipped by moving the position; a longer one is still read and then
    // dropped.
    if (skipData && len <= BUFSIZE)
    {
      setPosition(position() + (int)len);
      return "";
    }
    byte[] b = readBytes(len);
    return skipData ? "" : utf8(b);
  }

  /**
   * Decodes UTF-8, taking surrogates encoded one by one (three bytes each) as the encoder
   * writes character data.
   */
  static String utf8(byte[] b)
  {
    // Sequences of 1 to 3 bytes become one char each, so a surrogate written as its own 3-byte
    // sequence becomes that char and the pair is rebuilt. Example: C3 A9 gives U+00E9.
    StringBuffer sb = new StringBuffer(b.length);
    int i = 0;
    while (i < b.length)
    {
      int c = b[i] & 0xFF;
      if (c < 0x80)
      {
        sb.append((char)c);
        i++;
      }
      else if (c < 0xE0 && i + 1 < b.length)
      {
        sb.append((char)(((c & 0x1F) << 6) | (b[i + 1] & 0x3F)));
        i += 2;
      }
      else if (c < 0xF0 && i + 2 < b.length)
      {
        sb.append((char)(((c & 0x0F) << 12) | ((b[i + 1] & 0x3F) << 6) | (b[i + 2] & 0x3F)));
        i += 3;
      }
      else if (i + 3 < b.length)
      {
        int cp = ((c & 0x07) << 18) | ((b[i + 1] & 0x3F) << 12) |
                 ((b[i + 2] & 0x3F) << 6) | (b[i + 3] & 0x3F);
        sb.append(Character.toChars(cp));
        i += 4;
      }
      else
      {
        // A sequence cut short by the end of the array gives U+FFFD, and decoding goes on at the
        // next byte.
        sb.append('\uFFFD');
        i++;
      }
    }
    return sb.toString();
  }

  private static long unsigned(byte[] b)
  {
    long v = 0;
    // Big-endian. With 8 bytes the long keeps the raw bit pattern, top bit included, as the float
    // and double conversions need.
    for (int i = 0; i < b.length; i++)
      v = (v << 8) | (b[i] & 0xFF);
    return v;
  }

  private static String signedText(byte[] b)
  {
    return new BigInteger(b).toString();
  }

  private static String floatText(float f)
  {
    // Whole values below 1e15 lose the ".0", so 3.0 gives "3". NaN fails the first test and prints
    // "NaN". Infinities print "INF" and "-INF", the XML Schema forms.
    if (f == (long)f && !Float.isInfinite(f) && Math.abs(f) < 1e15f)
      return Long.toString((long)f);
    return Float.isInfinite(f) ? (f > 0 ? "INF" : "-INF") : Float.toString(f);
  }

  private static String doubleText(double d)
  {
    // Same rules as floatText.
    if (d == (long)d && !Double.isInfinite(d) && Math.abs(d) < 1e15)
      return Long.toString((long)d);
    return Double.isInfinite(d) ? (d > 0 ? "INF" : "-INF") : Double.toString(d);
  }

  private String numberText(byte[] b) throws BinXMLException
  {
    try
    {
      // b holds an Oracle NUMBER; bytes it cannot take are a type conversion error.
      return new NUMBER(b).stringValue();
    }
    catch (java.sql.SQLException e)
    {
      throw new BinXMLException(err.getMessage0(CSX_TYPECONV_ERR));
    }
  }

  private String timestampText(byte[] b) throws BinXMLException
  {
    try
    {
      return new TIMESTAMPTZ(b).stringValue();
    }
    catch (java.sql.SQLException e)
    {
      throw new BinXMLException(err.getMessage0(CSX_TYPECONV_ERR));
    }
  }

  private String enumText(int id, BinXMLProperty prop) throws BinXMLException
  {
    // id indexes the property's enumeration. An unknown id, or no property at all, is a type
    // conversion error.
    String s = (prop == null) ? null : prop.getEnum(id);
    if (s == null)
      throw new BinXMLException(err.getMessage0(CSX_TYPECONV_ERR));
    return s;
  }

  private static String binaryText(byte[] b, BinXMLProperty prop)
  {
    // Encoding type 16 prints as base64, any other as hex.
    if (prop != null && prop.getEncTypeId() == 16)
      return BinXMLUtil.convBytesToBase64String(b);
    return BinXMLUtil.convBytesToHexString(b);
  }

  /**
   * A qname value: a kind byte, the token id (4 bytes, or 8 in the 12 byte form), a prefix kind
   * byte and, for kind 2, the prefix id.
   */
  private String qnameText(byte[] b) throws BinXMLException
  {
    // Layout: 1 kind byte, the id, 1 prefix kind byte, 2 prefix id bytes. That is 8 bytes with a
    // 4-byte id and 12 with an 8-byte one.
    int idlen = (b.length >= 12) ? 8 : 4;
    long id = 0;
    for (int i = 1; i <= idlen; i++)
      id = (id << 8) | (b[i] & 0xFF);
    BinXMLQNameToken tok = getQNameToken(id);
    // The prefix part is always the last three bytes. Any kind but 2, or an unknown prefix, gives
    // the local name alone.
    int t = b.length - 3;
    String pfx = null;
    if (b[t] == 2)
      pfx = getPrefix((short)(((b[t + 1] & 0xFF) << 8) | (b[t + 2] & 0xFF)));
    if (pfx == null || pfx.length() == 0)
      return tok.getLocalName();
    return pfx + ":" + tok.getLocalName();
  }

  /////////////////////////////////////////////////////////////////////////
  // DTD

  /**
   * Reads a DTD declaration; extended opcodes carry a flag byte telling which strings are empty
   * rather than absent.
   */
  private int readDTDDecl(int op, boolean extended) throws BinXMLException
  {
    if (extended)
    {
      if (op < 0 || op >= EXTENDED_OPCODE_NUMBER)
        throw new BinXMLException(err.getMessage1(CSX_INVALID_OPCODE_ERR, "fe" + Integer.toHexString(op)));
      // Extended forms map onto their base opcode; any other extended value is taken as DTDALIST.
      op = (op == DTDSTRE) ? DTDSTR : (op == DTDNOTE) ? DTDNOT : (op == DTDENTE) ? DTDENT
         : (op == DTDPENTE) ? DTDPENT : DTDALIST;
    }
    // The total length is read and not used, because the fields are read one by one.
    readShort(); // total length
    attrCount = 0;
    switch (op)
    {
      case 0x95: // DTDSTR
      {
        dtdName = readDTDString();
        publicId = readDTDString();
        systemId = readDTDString();
        if (extended)
          applyEmptyFlag(readByte(), false);
        return EV_DTD_START;
      }
      case 0x9a: // DTDNOT
      {
        notName = readDTDString();
        publicId = readDTDString();
        systemId = readDTDString();
        if (extended)
          applyEmptyFlag(readByte(), false);
        return EV_NOTATION_DECL;
      }
      case 0x96: // DTDELEM
        elemName = readDTDString();
        contentSpec = readDTDString();
        return EV_ELEMENT_DECL;
      case 0x97: // DTDALIST: element, attribute, "type mode \"default\""
      {
        elemName = readDTDString();
        attrName = readDTDString();
        String spec = readDTDString();
        value = null;
        // Examples: `CDATA #IMPLIED` gives type CDATA and mode #IMPLIED. `CDATA #FIXED "x"` gives
        // value x, mode #FIXED and type CDATA. `(a|b) "a"` gives value a and type (a|b).
        if (spec != null && spec.endsWith("\""))
        {
          int q = spec.indexOf(" \"");
          if (q < 0)
            q = spec.indexOf('"') - 1;
          value = spec.substring(q + 2, spec.length() - 1);
          spec = spec.substring(0, Math.max(q, 0));
        }
        attrMode = null;
        if (spec != null)
        {
          int sp = spec.lastIndexOf(' ');
          // Only a last word that starts with # is a mode.
          if (sp > 0 && spec.charAt(sp + 1) == '#')
          {
            attrMode = spec.substring(sp + 1);
            spec = spec.substring(0, sp);
          }
        }
        attrType = spec;
        return EV_ATTRIBUTE_DECL;
      }
      case 0x98: // DTDENT: name, value, public id, system id, notation
      case 0x99: // DTDPENT
      {
        entName = readDTDString();
        value = readDTDString();
        publicId = readDTDString();
        systemId = readDTDString();
        // An extended parameter entity has no notation field.
        notName = (op == 0x98 || !extended) ? readDTDString() : null;
        if (extended)
          applyEmptyFlag(readByte(), true);
        // Order matters: a parameter entity first, then one with a notation (unparsed), then one
        // with an id (external). An internal entity with no value gets an empty one.
        if (op == 0x99)
          return EV_PARAMETER_ENTITY;
        if (notName != null)
          return EV_UNPARSED_ENTITY;
        if (systemId != null || publicId != null)
          return EV_EXTERNAL_ENTITY;
        if (value == null)
          value = "";
        return EV_INTERNAL_ENTITY;
      }
      default:
        throw new BinXMLException(err.getMessage1(CSX_INVALID_DTDEVT_ERR, Integer.toHexString(op)));
    }
  }

  /**
   * A 2-byte length prefixed string, null for length 0.
   */
  private String readDTDString() throws BinXMLException
  {
    int len = readShort();
    // Length 0 reads as null; only the extended flag byte tells an empty string from none.
    return (len == 0) ? null : readString(len, false);
  }

  private void applyEmptyFlag(int flag, boolean withValue)
  {
    // Flag bits: 0x01 is the system id, 0x02 the public id, 0x04 the value; each makes an absent
    // string empty.
    if ((flag & 0x01) != 0 && systemId == null)
      systemId = "";
    if ((flag & 0x02) != 0 && publicId == null)
      publicId = "";
    if (withValue && (flag & 0x04) != 0 && value == null)
      value = "";
  }

  /////////////////////////////////////////////////////////////////////////
  // Reader support

  /**
   * The text of the current text event, also appended to sb when one is given.
   */
  String getEventText(StringBuffer sb) throws BinXMLException
  {
    String s = (value == null) ? "" : value;
    if (sb != null)
      sb.append(s);
    return s;
  }

  /**
   * The characters of the current text event; datalen is their number.
   */
  char[] getEventChars() throws BinXMLException
  {
    // Built once per text event; setText clears it.
    if (chars == null)
      chars = (value == null) ? new char[0] : value.toCharArray();
    datalen = chars.length;
    return chars;
  }

  /**
   * Skips the content of the current element: the current event becomes its end. Other events
   * just move to the next event.
   */
  void skipNode() throws BinXMLException
  {
    if (event != EV_START_ELEMENT)
    {
      // Skipping reads with skipData set, so the text of skipped events is not built.
      event = getNextEvent(true);
      return;
    }
    int depth = 1;
    // Nested starts and ends are counted; the end of the document stops the skip early and becomes
    // the event.
    while (depth > 0)
    {
      int ev = getNextEvent(true);
      if (ev == EV_START_ELEMENT)
        depth++;
      else if (ev == EV_END_ELEMENT)
        depth--;
      else if (ev == EV_END_DOCUMENT)
      {
        event = ev;
        return;
      }
    }
    event = EV_END_ELEMENT;
  }

  /**
   * A new reader over the same stream, sharing the definitions read so far; it starts at the
   * beginning of the stream.
   */
  BinXMLInfosetReader getReader()
  {
    try
    {
      // The new reader has its own position and element stack but the same tables and schema list,
      // so definitions that either one reads are known to both.
      BinXMLInfosetReader r = new BinXMLInfosetReader(binStream, decoder, useMark);
      r.tables = tables;
      r.schemas = schemas;
      r.encoding = encoding;
      r.version = version;
      r.standalone = standalone;
      return r;
    }
    catch (BinXMLException e)
    {
      // The constructor's BinXMLException becomes an unchecked exception, since this method
      // declares none.
      throw new IllegalStateException(e);
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // SAX decoding

  void decode(ContentHandler ch, ErrorHandler eh) throws BinXMLException
  {
    decode(ch, eh, null);
  }

  /**
   * Reports the stream's events to the handlers: ch, eh and the DTD, declaration and lexical
   * handlers set on the decoder. The option string may hold "fragment", which leaves out the
   * document start and end.
   */
  void decode(ContentHandler ch, ErrorHandler eh, String option) throws BinXMLException
  {
    // The match ignores case and may stand anywhere in the option.
    boolean fragment = (option != null && option.toLowerCase().indexOf("fragment") >= 0);
    DTDHandler dtdh = decoder.dtdHdlr;
    DeclHandler declh = decoder.decHdlr;
    LexicalHandler lexh = decoder.lexHdlr;
    // Handlers set on the decoder win over the ones ch implements.
    if (lexh == null && ch instanceof LexicalHandler)
      lexh = (LexicalHandler)ch;
    if (declh == null && ch instanceof DeclHandler)
      declh = (DeclHandler)ch;
    if (dtdh == null && ch instanceof DTDHandler)
      dtdh = (DTDHandler)ch;
    try
    {
      boolean started = false;
      while (true)
      {
        int ev = getNext(false);
        switch (ev)
        {
          case EV_START_DOCUMENT:
            if (!fragment)
              ch.startDocument();
            started = true;
            break;
          case EV_START_ELEMENT:
          {
            if (!started && !fragment)
            {
              // Without a DOC opcode, the document start is sent before the first element.
              ch.startDocument();
              started = true;
            }
            DecodeElem e = curElem;
            // The element's own declarations are the last nsCount entries of nsStack.
            for (int i = nsStack.size() - e.nsCount; i < nsStack.size(); i++)
            {
              PrefixInfo p = (PrefixInfo)nsStack.elementAt(i);
              ch.startPrefixMapping(p.prefix, p.uri);
            }
            saxAttrs.reset();
            // Namespace declarations go to startPrefixMapping, not into the attributes SAX sees.
            for (int i = 0; i < attrlist.getLength(); i++)
              if (!XMLNS_URI.equals(attrlist.getURI(i)))
                saxAttrs.addAttr(attrlist.getPrefix(i), attrlist.getLocalName(i), attrlist.getQName(i),
                                 attrlist.getValue(i), true, 0, attrlist.getURI(i));
            ch.startElement(e.getURI(), e.getLocal(), e.getQName(), saxAttrs);
            break;
          }
          case EV_END_ELEMENT:
          {
            DecodeElem e = curElem;
            ch.endElement(e.getURI(), e.getLocal(), e.getQName());
            // Mappings end in reverse order while the element's declarations are still on nsStack,
            // because the pop waits for the next read.
            for (int i = nsStack.size() - 1; i >= nsStack.size() - e.nsCount && i >= 0; i--)
              ch.endPrefixMapping(((PrefixInfo)nsStack.elementAt(i)).prefix);
            break;
          }
          case EV_CHARACTERS:
          {
            char[] c = getEventChars();
            ch.characters(c, 0, c.length);
            break;
          }
          case EV_CDATA:
          {
            char[] c = getEventChars();
            if (lexh != null)
              lexh.startCDATA();
            ch.characters(c, 0, c.length);
            if (lexh != null)
              lexh.endCDATA();
            break;
          }
          case EV_COMMENT:
            // Without a lexical handler, comments and the DTD start and end are dropped.
            if (lexh != null)
              lexh.comment(value.toCharArray(), 0, value.length());
            break;
          case EV_PI:
            ch.processingInstruction(piTarget, value);
            break;
          case EV_DTD_START:
            if (lexh != null)
              lexh.startDTD(dtdName, publicId, systemId);
            break;
          case EV_DTD_END:
            if (lexh != null)
              lexh.endDTD();
            break;
          case EV_ELEMENT_DECL:
            if (declh != null)
              declh.elementDecl(elemName, contentSpec);
            break;
          case EV_ATTRIBUTE_DECL:
            if (declh != null)
              declh.attributeDecl(elemName, attrName, attrType, attrMode, value);
            break;
          case EV_INTERNAL_ENTITY:
            if (declh != null)
              declh.internalEntityDecl(entName, value);
            break;
          case EV_PARAMETER_ENTITY:
            if (declh != null)
            {
              // SAX names parameter entities with a leading %.
              if (value != null)
                declh.internalEntityDecl("%" + entName, value);
              else
                declh.externalEntityDecl("%" + entName, publicId, systemId);
            }
            break;
          case EV_EXTERNAL_ENTITY:
            if (declh != null)
              declh.externalEntityDecl(entName, publicId, systemId);
            break;
          case EV_UNPARSED_ENTITY:
            if (dtdh != null)
              dtdh.unparsedEntityDecl(entName, publicId, systemId, notName);
            break;
          case EV_NOTATION_DECL:
            if (dtdh != null)
              dtdh.notationDecl(notName, publicId, systemId);
            break;
          case EV_END_DOCUMENT:
            if (!fragment)
              ch.endDocument();
            return;
          default:
            break;
        }
      }
    }
    catch (SAXException se)
    {
      // A SAXException from a handler is wrapped and not reported to eh.
      throw new BinXMLException(se);
    }
    catch (BinXMLException be)
    {
      if (eh != null)
      {
        try
        {
          // eh hears of decoding errors as fatal. An exception it throws is ignored, so the
          // original error is rethrown.
          eh.fatalError(new SAXParseException(be.getMessage(), null));
        }
        catch (SAXException se)
        {
        }
      }
      throw be;
    }
  }

  /**
   * Reads a vocabulary document (namespace and qname definitions) into mngr.
   */
  void decodeVocabDoc(BinXMLTokenManager mngr) throws BinXMLException
  {
    // A vocabulary document is read from byte 0 and may hold only headers, NOPs and definitions,
    // which go into mngr rather than the tables.
    setPosition(0);
    while (true)
    {
      int op = readByte();
      switch (op)
      {
        case 0x9f: // STRTSEC
        {
          readByte();
          int flags = readByte();
          if ((flags & 0x08) != 0)
            readBytes(readByte());
          if ((flags & 0x04) != 0)
            readBytes(16);
          break;
        }
        case 0x9e: // DOC
        {
          int enclen = readByte();
          readShort();
          // The encoding and flags are skipped.
          readBytes(enclen);
          break;
        }
        case 0xa0: // ENDSEC
          return;
        case 0xdb: // NOP
          break;
        default:
          if (op >= 0xae && op <= 0xbb)
            readDefinition(op, mngr);
          else
            throw new BinXMLException(err.getMessage1(CSX_INVALID_OPCODE_ERR, Integer.toHexString(op)));
      }
    }
  }
}
