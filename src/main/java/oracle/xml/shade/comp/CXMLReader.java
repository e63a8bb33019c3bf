/*
 * Reads a paged binary XML encoding as a pull parser. next() peeks the tag byte at the current
 * position, records where the event starts (evtPageId, evtOffset) and sets eventType; for most
 * events it only marks the payload as pending (evtInit false). Any accessor, or the following
 * next(), then calls initEvent, which rewinds readPos to evtOffset and decodes the payload into
 * shared fields (qname, typeinfo, attrs, chdata). Bytes come from pages the stream loads and
 * unloads, and the read helpers roll onto the next page at CXMLStream.BUFSIZE. Names, namespaces
 * and type names arrive either inline, where they are registered in the stream's code spaces and
 * type list, or as indexes into them, so the bytes must be consumed in order even when skipping.
 */
package oracle.xml.shade.comp;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLError;

public class CXMLReader implements InfosetReader2, CXMLConstants 
{

  /**
   * Current page's bytes; readPos indexes into it and pageid names it.
   */
  private byte[]          buf;
  private char[]          chdata;
  private int             chdataLen;
  private int             eventType;
  private int             flags;
  private int             pageid;
  private int             readPos;
  /**
   * Page and offset where the current event's tag byte sits; initEvent rewinds to evtOffset and
   * getOffset reports both.
   */
  private int             evtPageId;
  private int             evtOffset;
  /**
   * True when the current event's payload has been decoded or it has none; false while decoding is
   * pending.
   */
  private boolean            evtInit;
  private QxName          qname;
  private SAXAttrList     attrs;
  private TypeInfo        typeinfo, attrtypeinfo;
  private CXMLStream      stream;
  private short           nodeType;
  /**
   * Format version, replaced by readDocument; it decides which null-string marker readUTF and
   * checkNullStr recognise.
   */
  private byte            cxml_version = 4;

  /**
   * Set by readAttributes when the current start element carries an attribute named or prefixed
   * xmlns; cleared at each start element.
   */
  boolean                 nsDecl=false;

  private static final XMLError err = new XMLError();

  CXMLReader(CXMLStream stream)
  {
    this.stream = stream;
    // Nothing is pending yet, so the first next() must not call initEvent.
    this.evtInit = true;
    this.attrs = new SAXAttrList(4);
    this.chdata = new char[256];
    this.typeinfo = new TypeInfo();
    this.attrtypeinfo = new TypeInfo();

    init();
  }

  /**
   * Rewinds to the first byte of page 0. It also resets nodeType to -1, so a fragment marker is
   * rejected until setNodeType is called again.
   */
  public void init()
  {
    evtPageId = pageid = 0;
    evtOffset = readPos = 0;
    buf = stream.load(pageid, false);
    this.nodeType = -1;
  }


  public boolean      isNSResolutionSupported()
  {
    return false;
  }

  public BinaryStream getStream()
  {
    return stream;
  }

  public String       getNamespaceURI(String s)
  {
    return null;
  }

  public String       getPrefix(String s)
  {
    return null;
  }

  public boolean      isSeekSupported()
  {
    return true;
  }

  public Object       getOffsetObject()
  {
    return getOffset();
  }

  /**
   * Points at the current event's tag byte, so seeking to it makes next() classify that same event
   * again.
   */
  public InfosetReader.Offset getOffset()
  {
    return new Offset(evtPageId, (short) evtOffset);
  }


  /**
   * Swaps the loaded page for the target page and sets evtInit so next() does not decode a stale
   * event at the new position. The closing next() then makes the event at the offset current.
   */
  public void         seekFromObject(Object offsetObj)
  {
    stream.unload(pageid, false, buf);
    Offset cxmlOffset = (Offset)offsetObj;
    pageid = cxmlOffset.pageid;
    readPos = cxmlOffset.pageoffset;
    evtInit = true;
    buf = stream.load(pageid, false);
    next();
  }

  public void         seek(InfosetReader.Offset offset)
  {
    seekFromObject(offset);
  }

  public byte         offsetObjectToBytes(Object o,
                                          byte[] buffer,
                                          int    ptr)
  {
    Offset offset = (Offset) o;
    return offsetToBytes(offset, buffer, ptr);
  }

  /**
   * Writes 6 bytes, big-endian: 4 for the page id, then 2 for the offset, returning -1 if fewer
   * than 6 bytes fit. For example, page 1 with offset 0x0203 gives 00 00 00 01 02 03.
   */
  public byte         offsetToBytes(InfosetReader.Offset offset,
                                    byte[] buffer,
                                    int ptr)
  {
    Offset cxmlOffset = (Offset) offset;

    if (ptr+6 > buffer.length)
      return -1;

    buffer[ptr++] = (byte) ((cxmlOffset.pageid >>> 24) & 0xff);
    buffer[ptr++] = (byte) ((cxmlOffset.pageid >>> 16) & 0xff);
    buffer[ptr++] = (byte) ((cxmlOffset.pageid >>>  8) & 0xff);
    buffer[ptr++] = (byte) ((cxmlOffset.pageid >>>  0) & 0xff);
    buffer[ptr++] = (byte) ((cxmlOffset.pageoffset >>> 8)  & 0xff);
    buffer[ptr++] = (byte) ((cxmlOffset.pageoffset >>> 0)  & 0xff);
    return 6;
  }

  /**
   * Reverses offsetToBytes; it returns null when fewer than 6 bytes remain after ptr.
   */
  public InfosetReader.Offset offsetFromBytes(byte[] bytes, int ptr)
  {
    if (ptr+6 > bytes.length)
      return null;

    int  cxml_pageid;
    short cxml_pageoff;
    cxml_pageid = ((bytes[ptr++]&0xff)<<24) + ((bytes[ptr++]&0xff)<<16) +
                  ((bytes[ptr++]&0xff)<< 8) + ((bytes[ptr++]&0xff)<< 0);
    cxml_pageoff = (short)(((bytes[ptr++]&0xff)<<8) + (bytes[ptr++]&0xff));

    return new Offset(cxml_pageid, cxml_pageoff);
  }

  public Object       offsetObjectFromBytes(byte[] bytes, int ptr)
  {
    return offsetFromBytes(bytes, ptr);
  }

  public int          getEventType()
  {
    return eventType;
  }

  public boolean      hasNext()
  {
    // False only once the end-of-document event (8) has been reached.
    return eventType != 8;
  }

  public void         next()
  {
    try {
      // A pending payload must be consumed first, because readPos still points at its tag byte.
      if (!evtInit)
        initEvent();

      evtPageId = pageid;
      evtOffset = readPos;
      evtInit = true;
      flags = 0;
      // The tag is only peeked, so initEvent can re-read the event from evtOffset. Events with no
      // payload (end element, end of document) consume the byte themselves and leave evtInit true.
      byte eventbyte = peekByte();
      switch (eventbyte)
      {
        case 0: // document header
          eventType = 7;
          readDocument();
          break;
        case 15: // start element
        case 28:
          eventType = 1;
          evtInit = false;
          break;
        case 20:
          eventType = 3;
          evtInit = false;
          break;
        case 21:
          eventType = 12;
          evtInit = false;
          break;
        case 22: // end element
          eventType = 2;
          readByte();
          break;
        case 23:
          eventType = 4;
          evtInit = false;
          break;
        case 24: // attribute
        case 25:
          eventType = 10;
          evtInit = false;
          break;
        case 29:
          eventType = 5;
          evtInit = false;
          break;
        case 30:
          eventType = 14;
          evtInit = false;
          break;
        case 31: // DTD
          eventType = 11;
          evtInit = false;
          break;
        case 37: // end of document
          eventType = 8;
          readByte();
          break;
        default:
          String dbg = "byte ".concat(eventbyte + " at " + readPos + " in " + pageid);
          throw new RuntimeException(dbg);
      }
    } catch (IOException ioe) {
      RuntimeException rive = new RuntimeException(ioe.getMessage());
      rive.initCause(ioe);
      throw rive;
    }
  }

  private void initEvent()
  {
    try {
      // Resetting readPos alone is enough: next() only peeks for a deferred event, so pageid has
      // not moved since the event began.
      readPos = evtOffset;
      flags = 0;
      switch (eventType)
      {
        // Element layout: name, optional type info, optional size record, attributes, then another
        // optional size record.
        case 1:
          qname = readElemQName();
          readTypeInfo(typeinfo);
          skipElemSize();
          readAttributes();
          skipElemSize();
          break;
        case 3:
          readByte(); // tag
          qname = readTagName();
          readChars();
          checkNullStr();
          // A trailing boolean per event becomes a bit in the flags that getEventFlags reports.
          if (readBoolean())
            flags |= 0x80;
          break;
        case 4:
            readByte(); // tag
            readChars();
            checkNullStr();
            break;
        case 5:
            readByte(); // tag
            readChars();
            checkNullStr();
            if (readBoolean())
            flags |= 0x80;
          break;
        case 10:
          // No separate tag read here: readQName consumes the tag byte itself and uses it to
          // choose between an inline name and a token.
          qname = readAttrQName();
          readTypeInfo(typeinfo);
          readChars();
          checkNullStr();
          if (readBoolean())
            flags |= 0x10000;
          break;
        case 11:
            DTD dtd = stream.getDTD();
            // The DTD is shared by readers of one stream. The first reader decodes it and stores
            // its end position in stream.dtdEnd, and later readers jump straight there.
            synchronized(dtd) {
              if (stream.dtdEnd == -1)
              {
                dtd.readNodeInfo(this, true);
                stream.dtdEnd = readPos;
              }
              else
                readPos = stream.dtdEnd;
            }
            break;
        case 12:
            readByte(); // tag
            readChars();
            checkNullStr();
            break;
        case 14:
          readByte(); // tag
          qname = readTagName();
          break;
        default:
          throw new  RuntimeException("event " + eventType + " at " + readPos + " in " + pageid);
      }
      evtInit = true;
    } catch (IOException ioe) {
      RuntimeException rive = new RuntimeException(ioe.getMessage());
      rive.initCause(ioe);
      throw rive;
    }
  }

  /**
   * For a start element, skipContent consumes every byte up to the matching end tag and the reader
   * then reports that end element. Any other event is simply passed over with next().
   */
  public void         skip()
  {
    if (!evtInit)
      initEvent();

    if (eventType == 1)
    {
      try {
        skipContent(true);
      } catch (IOException bgoe) {
        RuntimeException rive = new RuntimeException(bgoe.getMessage());
        rive.initCause(bgoe);
        throw rive;
      }

      eventType = 2;
    }
    else
      next();
  }

  public String       getEncoding()
  {
    return stream.getEncoding();
  }

  public String       getVersion()
  {
    return stream.getVersion();
  }

  public String       getStandalone()
  {
    return stream.getStandalone();
  }

  public DTD          getDoctype()
  {
    return stream.getDTD();
  }

  /**
   * Like the accessors below, this decodes a pending event on first use. The value stays valid
   * only until the next read overwrites the shared fields.
   */
  public QName        getQName()
  {
    if (!evtInit)
      initEvent();

    return qname;
  }

  public QName        getTypeName()
  {
    if (!evtInit)
      initEvent();

    return typeinfo.typename;
  }

  public int          getPrimitiveTypeId()
  {
    if (!evtInit)
      initEvent();

    return typeinfo.typeid;
  }

  public boolean      isGlobal()
  {
    if (!evtInit)
      initEvent();

    return typeinfo.global;
  }

  public boolean      isNilled()
  {
    if (!evtInit)
      initEvent();

    return typeinfo.nillable;
  }

  public TypedAttributes getAttributes()
  {
    if (!evtInit)
      initEvent();

    return attrs;
  }

  public String       getAttribute(QName ename)
  {
    if (!evtInit)
      initEvent();

    return attrs.getValue(ename.getNamespaceURI(),
                          ename.getLocalPart());

  }

  public String       getValue()
  {
    if (!evtInit)
      initEvent();

    return new String(chdata, 0, chdataLen);
  }

  /**
   * Returns the internal buffer itself. Only the first getDataLength() characters, starting at 0,
   * belong to the current event, and later reads overwrite them.
   */
  public char[]       getData()
  {
    if (!evtInit)
      initEvent();

    return chdata;
  }

  public int          getDataStart()
  {
    if (!evtInit)
      initEvent();

    return 0;
  }

  public int          getDataLength()
  {
    if (!evtInit)
      initEvent();

    return chdataLen;
  }

  public int          getEventFlags()
  {
    if (!evtInit)
      initEvent();

    return flags;
  }

  public void         close()
  {
    stream.returnInfosetReader(this);
  }

  /**
   * Takes another reader from the stream, drops the page it held and loads this reader's page. It
   * then copies the position and the decoded event state, so the clone continues independently
   * from the same point.
   */
  public Object       clone()
  {
    CXMLReader clone = (CXMLReader) stream.getInfosetReader();
    stream.unload(clone.pageid, false, clone.buf);
    clone.pageid = pageid;
    clone.buf = stream.load(pageid, false);
    clone.readPos = readPos;
    clone.eventType = eventType;
    clone.evtPageId = evtPageId;
    clone.evtOffset = evtOffset;
    clone.evtInit = evtInit;
    clone.qname = qname;
    clone.flags = flags;
    clone.chdataLen = chdataLen;
    clone.attrs.copy(attrs);
    clone.typeinfo.copy(typeinfo);
    clone.attrtypeinfo.copy(attrtypeinfo);
    System.arraycopy(chdata, 0, clone.chdata, 0, chdataLen);
    return clone;
  }

  public void setEvtInit(boolean evtInit) {
    this.evtInit = evtInit;
  }

  /**
   * Fills chdata with the next length-prefixed string. The first allocation is capped at BUFSIZE
   * characters, and readUTFChars grows the array further if needed.
   */
  private void readChars() throws  IOException
  {
    int  chLen = readUTF8Len();
    if (chdata == null || chLen > chdata.length)
      chdata = new char[Math.min(chLen, CXMLStream.BUFSIZE)];
    chdataLen = readUTFChars(chdata, chLen);
  }

  /**
   * Loops while the next tag is an attribute tag, 25 for an inline name or 24 for a token. Each
   * attribute is read as name, type info, value and specified flag. count must follow the order of
   * addAttr so setTypeInfo reaches the right entry.
   */
  private void readAttributes() throws IOException
  {
    int count = 0;
    byte b = peekByte();

    attrs.reset();
    nsDecl = false;

    while (b == 25 || b == 24)
    {
      QxName attrName = readQName(false);
      if ( attrName.getPrefix() == "xmlns" || attrName.getLocalPart() == "xmlns")
        nsDecl=true;

      readTypeInfo(attrtypeinfo);
      String attrVal = readUTF();

      // A null-marked value is stored as an empty string.
      if (attrVal == null)
        attrVal = "";

      boolean spec = readBoolean();

      attrs.addAttr(attrName.getPrefix(),
                    attrName.getLocalPart(),
                    attrName.getQName(),
                    attrVal, spec, 0,
                    attrName.getNamespaceURI());

      attrs.setTypeInfo(count, attrtypeinfo.typeid, attrtypeinfo.typename);

      b = peekByte();
      count++;
    }
  }

  /**
   * When the page is used up, the current page is unloaded and the next one loaded, so a value may
   * straddle two pages.
   */
  public byte readByte() throws IOException
  {
    if (readPos >= CXMLStream.BUFSIZE) {
      stream.unload(pageid, false, buf);
      buf = stream.load(++pageid, false);
      readPos = 0;
    }
    return buf[readPos++];
  }

  public boolean readBoolean() throws IOException
  {
    return (readByte() != 0);
  }

  /**
   * At a page end this loads the next page only to read its first byte, then unloads it. buf and
   * pageid stay unchanged, and the following readByte crosses over.
   */
  public byte peekByte() throws IOException
  {
    if (readPos >= CXMLStream.BUFSIZE) {
      byte[] newbuf = stream.load(pageid + 1, false);
      byte b = newbuf[0];
      stream.unload(pageid + 1, false, newbuf);
      return b;
    }
    else
      return buf[readPos];
  }

  /**
   * Unsigned big-endian 16-bit value, 0 to 65535.
   */
  public int readShort()  throws IOException
  {
    return ( ( (readByte() & 0xff) << 8) +
             ( (readByte() & 0xff) << 0));
  }

  public char readChar() throws IOException
  {
    return  (char) (((readByte() & 0xff) << 8) +
                     ((readByte() & 0xff) << 0));
  }

  /**
   * Signed big-endian 32-bit value; the top byte's sign carries into the result.
   */
  public int readInt()  throws IOException
  {
    return  (( (readByte() & 0xff) << 24) +
             ( (readByte() & 0xff) << 16) +
             ( (readByte() & 0xff) << 8) +
             ( (readByte() & 0xff) << 0));
  }

  /**
   * Like readChars, but returns a String and maps the null marker to null. In version 4 that
   * marker is the one-character string 0x17; in version 2 it is the literal "null". Calling this
   * overwrites chdata.
   */
  public String readUTF() throws IOException
  {
    int utflen = readUTF8Len();
    if (chdata == null || utflen > chdata.length)//resize chdata if required
      chdata = new char[Math.min(utflen, CXMLStream.BUFSIZE)];
    chdataLen = readUTFChars(chdata, utflen);
    String s = new String(chdata, 0, chdataLen);
    if (cxml_version == (byte) 0x04 && chdataLen == 1 &&
        chdata[0] == (char) 0x17)
      s = null;
    else if(cxml_version == (byte) 0x02 && s.equals("null"))
      s = null;
    return s;
  }

  private QxName readElemQName() throws IOException
  {
    return  readQName(true);
  }

  private QxName readAttrQName() throws IOException
  {
    return  readQName(false);
  }

  /**
   * A tag byte chooses the form: 28 (element) or 25 (attribute) means an inline name, 15 or 24
   * means a token. A token byte with its top two bits set takes two more bytes, with only the top
   * bit set one more, and otherwise it is the value itself, so 0x05 is token 5. An optional
   * namespace follows in the same way, with 0x1b inline or 0x21 as a token; without one the
   * namespace is "".
   */
  private QxName readQName(boolean element) throws IOException
  {
    String elem = "";
    String ns = "";

    int token = -1;
    CXMLCodeSpace codeSpace;

    if (element)
      codeSpace =  stream.elemCodeSpace;
    else
      codeSpace =  stream.attrCodeSpace;


    // 1. Read qname: either inline text or a code space token
    byte b1 = readByte();
    if (b1 == (element ? 28 : 25))
    {
      elem = readUTF();

      if (cxml_version == (byte) 0x02 && elem == null)
        elem = "null";

      // Registers the inline name in the element or attribute code space, where later token forms
      // are looked up.
      codeSpace.addToken(elem);

    }
    else if (b1 == (element ? 15 : 24))
    {
      b1 = readByte();
      if ( (b1 & 0xC0) == 0xC0)
        token = CXMLCodeSpace.extractTokenValue(b1,  readByte(), readByte());
      else if ( (b1 & 0x80) == 0x80)
        token = CXMLCodeSpace.extractTokenValue(b1,  readByte());
      else
        token = b1;
      elem = codeSpace.getElementFromToken(token);
    }

    // 2. Optional namespace: inline text or a code space token
    b1 = peekByte();
    if (b1 == (byte) 0x1b || b1 == (byte) 0x21)
    {
      b1 = readByte();
      if (b1 == (byte) 0x1b)
      {
        ns = readUTF();
        stream.nsCodeSpace.addToken(ns);
      }
      else
      {
        b1 = readByte();
        if ( (b1 & 0xC0) == 0xC0)
          token = CXMLCodeSpace.extractTokenValue(b1,  readByte(), readByte());

        else if ( (b1 & 0x80) == 0x80)
          token = CXMLCodeSpace.extractTokenValue(b1,  readByte());
        else
          token = (int)b1;
        ns = stream.nsCodeSpace.getElementFromToken(token);
      }

    }
    return QxNameHash.create(ns, elem);
  }

  /**
   * Clears first, so an event without type info reports a null type name and typeid -1. Flag bits:
   * 0x1 global, 0x2 nillable, 0x4 a typeid byte follows, and 0x8 a 4-byte index instead of 2
   * bytes. For example, flags 0x05 give global, a typeid byte and a 2-byte index.
   */
  private void readTypeInfo(TypeInfo typeinfo) throws IOException
  {
    typeinfo.clear();
    byte typetag = peekByte();
    if ((typetag == 35) || (typetag == 36) )
    {
      readByte(); // this would be the tag
      byte typeinf = readByte();
      typeinfo.nillable = ( (typeinf & 0x2) == 2);
      typeinfo.global = ( (typeinf & 0x1) == 1);

      if ( (typeinf & 0x4) == 4)
        typeinfo.typeid = (int) readByte();

      int index = -1;
      if ( (typeinf & 0x8) == 8)
        index = readInt();
      else
        index = readShort();

      // A negative index can come only from the 4-byte form. A reference (36) must point into the
      // existing type list.
      if (index < 0 ||
          (typetag == 36 && index >= stream.getTypeList().size()))
        throw new IOException("type index " + index);

      // 35 defines a new type name, 36 refers to an already defined one
      if (typetag == 35)
      {
        String ns = readUTF();
        String tname = readUTF();
        typeinfo.typename = QxNameHash.create(ns,tname);
        ensureTypeCapacity(index+1);
        stream.getTypeList().set(index,typeinfo.typename);
      }
      else
        typeinfo.typename = (QxName)stream.getTypeList().get(index);
    }
  }


  /**
   * Checks the header character by character against cXMLFILE, reporting the characters read up to
   * the first mismatch. It then accepts format versions 2, 4 or 5.
   */
  private void readDocument() throws IOException
  {
    char[] startstr = new char[cXMLFILE_LEN];
    for (int i = 0; i < cXMLFILE_LEN; i++)
    {
      startstr[i] = readChar();
      if (startstr[i] != cXMLFILE[i])
      {
        String msg = err.getMessage2(37001,new String(cXMLFILE),new String(startstr, 0, i+1));
         throw new IOException( msg);
      }
    }

    // format version
    byte b = readByte();

    switch (b)
    {
      case 2:
      case 4:
      case 5:
        cxml_version = b;
        break;

      default:
        String msg = err.getMessage3(37002,""+b,"2","5");
        throw new IOException(msg);
    }
    byte peekedByte = peekByte();
    // Tag 16 carries the XML declaration. The standalone byte maps 1 to "yes", 16 to "no" and 17
    // to null; any other value leaves the setting alone.
    if (peekedByte == 16)
    {
      readByte();
      String version = readUTF();
      stream.setVersion(version);
      String encoding = readUTF();
      stream.setEncoding(encoding);
      byte standalone = readByte();
      if (standalone == 1)
        stream.setStandalone("yes");
      else if (standalone == 16)
        stream.setStandalone("no");
      else if (standalone == 17)
        stream.setStandalone(null);

    }
    else if (peekedByte == 38)
    {
      // Tag 38 is accepted only in version 5 and only after setNodeType has set
      // DOCUMENT_FRAGMENT_NODE. With any other tag, nothing further is consumed.
      if (cxml_version < 5 || nodeType != org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE)
      {
        String ver = "" + peekedByte;
        String msg = err.getMessage3(37002, ver, "5", "5");
        throw new IOException(msg);
      }
      readByte();
    }
  }

  /**
   * The byte length comes as 2 bytes, with 0xffff escaping to a 4-byte value. For example, 00 0A
   * gives 10, and FF FF 00 01 00 00 gives 65536.
   */
  private int readUTF8Len() throws IOException
  {
    int utflen = readShort();

    if (utflen == 0xffff)
      utflen = readInt();
    if (utflen < 0)
      throw new UTFDataFormatException();
    return utflen;
  }

  /**
   * Decodes 1-, 2- and 3-byte UTF-8 sequences; count tracks the bytes left, not the characters.
   * Four-byte lead bytes and stray continuation bytes are rejected.
   */
  private int readUTFChars(char[] chars, int utflen) throws IOException
  {
    int byteRead;
    int byteLen;
    int count = utflen;
    int charLen = 0;

    while (count > 0)
    {
      if (charLen == chars.length)
      {
        // The array doubles, starting at 16 at least, capped at utflen, which is enough because
        // each character takes at least one byte. For example, 256 slots with utflen 1000 grow to
        // 512, then to 1000.
        int newLen = (int) Math.min((long) utflen,
                                    Math.max(16L, 2L * chars.length));
        chars = Arrays.copyOf(chars, newLen);
        // The grown array is stored back in chdata, because callers read the result from the
        // field.
        chdata = chars;
      }
      byteRead = readByte() & 0xff;

      switch (byteRead >> 4)
      {

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0xxxxxxx*/
          count--;
          chars[charLen++] = (char) byteRead;
          break;
        case 12:
        case 13:
          /* 110x xxxx   10xx xxxx*/
          if (count < 2)
            throw new UTFDataFormatException();
          count -= 2;
          byteLen = readByte();
          if ( (byteLen & 0xC0) != 0x80)
            throw new UTFDataFormatException();
          chars[charLen++] = (char) ( ( (byteRead & 0x1F) << 6) |
                                     (byteLen & 0x3F));
          break;
        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx */
          if (count < 3)
            throw new UTFDataFormatException();
          count -= 3;
          byteLen = readByte();
          int b = readByte();
          if ( ( (byteLen & 0xC0) != 0x80) || ( (b & 0xC0) != 0x80))
            throw new UTFDataFormatException();
          chars[charLen++] = (char) ( ( (byteRead & 0x0F) << 12) |
                                     ( (byteLen & 0x3F) << 6) | ( (b & 0x3F) << 0));
          break;
        default:
          /* 10xx xxxx,  1111 xxxx */
          throw new UTFDataFormatException();
      }
    }

    return charLen;
  }

  /**
   * Builds a name with an empty namespace and prefix, using the string as both local and qualified
   * name.
   */
  private final QxName readTagName() throws IOException
  {
    String tagName = readUTF();
    return QxNameHash.create("", tagName, "", tagName);
  }

  /**
   * Scans raw tags, counting start tags up and end tags down, and stops when the depth returns to
   * 0. With end false it stops after one item.
   */
  private void skipContent(boolean end) throws IOException
  {
    int  nestdepth = 1;
    while (true)
    {
      byte b = readByte();
      switch (b)
      {
        case 15:
        case 28:
          nestdepth++;
          skipToken(b);
          skipAttrs();
          break;
        case 16:
        case 20:
          skipString();
          skipString();
          skipByte();
          break;
        case 21:
        case 23:
          skipString();
          break;
        case 22:
          nestdepth--;
          break;
        case 24:
        case 25:
          skipToken(b);
          skipString();
          skipByte();
          break;
        case 29:
          skipString();
          skipByte();
          break;
        // Steps back onto the tag so the DTD reader sees it. The DTD is decoded only if the stream
        // has none yet.
        case 31:
            readPos--;
            if (stream.getDTD() == null)
            {
              DTD dtd = new DTD();
              dtd.readNodeInfo(this, true);
              stream.setDTD(dtd);
              stream.dtdEnd = readPos;
            } else
              readPos = stream.dtdEnd;
          break;
        case 34:
          // Jumps ahead by the stored size only when the whole element is being skipped and the
          // jump stays on this page; otherwise scanning continues tag by tag.
          int size = readShort();
          if ( (end) && ( (readPos + size) <= CXMLStream.BUFSIZE))
            readPos += size;
          break;
        default:
          String dbg = "byte ".concat(b + " at " + (readPos - 1) + " in " + pageid);
          throw new RuntimeException(dbg);
      }
      if ( (! (end)) || (nestdepth == 0))
        break;
    }
  }

  /**
   * Passes over an optional size record: its tag plus two bytes.
   */
  private void skipElemSize() throws IOException
  {
    if (peekByte() == 34)
    {
      skipByte();
      skipByte();
      skipByte();
    }
  }

  private void skipAttrs() throws IOException
  {
    while (true)
    {
      byte eventbyte = peekByte();
      if ( (eventbyte != 25) &&
          (eventbyte != 24))
        return;
      skipByte();
      skipToken(eventbyte);
      skipString();
      skipByte();
    }
  }

  private void skipByte() throws IOException
  {
    if (readPos >= CXMLStream.BUFSIZE)
    {
      stream.unload(pageid, false, buf);
      buf = stream.load(++pageid, false);
      readPos = 0;
    }
    ++readPos;
  }

  /**
   * Advances past the string's bytes, rolling over as many pages as needed. For example, readPos
   * BUFSIZE-10 with length 30 ends at 20 on the next page.
   */
  private void skipString() throws IOException
  {
    int l = readShort();
    if (l == 0xffff)
      l = readInt();
    if (l < 0)
      throw new UTFDataFormatException();

    readPos += l;
    while (readPos >= CXMLStream.BUFSIZE)
    {
      readPos -= CXMLStream.BUFSIZE;
      stream.unload(pageid, false, buf);
      buf = stream.load(++pageid, false);
    }
  }

  /**
   * Even while skipping, inline element, attribute and namespace names and type definitions (35)
   * are still registered, because later tokens and references depend on them.
   */
  private void skipToken(byte type) throws IOException
  {
    int b = 0;
    if ( (type == 28) ||
        (type == 25))
    {
      String name = readUTF();
      if (type == 28)
        stream.elemCodeSpace.addToken(name);
      else if (type == 25)
        stream.attrCodeSpace.addToken(name);
    }
    else
    {
      // A token byte with its top bit set is followed by one more byte, and with its top two bits
      // set by a second, so 0xC1 skips two extra bytes.
      b = readByte();
      if ( (b & 0x80) == 0x80)
        skipByte();
      if ( (b & 0xC0) == 0xC0)
        skipByte();
    }

    b = peekByte();
    if (b == (byte) 0x1b) // namespace byte
    {
      skipByte();
      String ns = readUTF();
      stream.nsCodeSpace.addToken(ns);
    }
    else if (b == (byte) 0x21) // codespace for ns
    {
      skipByte();
      b = readByte();
      if ( (b & 0x80) == 0x80)
        skipByte();
      if ( (b & 0xC0) == 0xC0)
        skipByte();
    }

    int typetag = peekByte();
    if ( (typetag == 35) || (typetag == 36) )
    {
      readByte(); // tag
      b = readByte(); // flags
      if ( (b & 0x4) == 0x4)
        readByte();
      int tid = -1;
      if ( (b & 0x8) == 0x8)
        tid = readInt();
      else
        tid = readShort();
      if (tid < 0)
        throw new IOException("type index " + tid);
      if (typetag == 35)
      {
        String ns = readUTF();
        String tname = readUTF();
        QxName qname = QxNameHash.create(ns, tname);
        ensureTypeCapacity(tid+1);
        stream.getTypeList().set(tid,qname);
      }
    }
  }

  /**
   * Pads the type list with nulls so that set(index-1) is within range, since Vector.set rejects
   * indexes at or past the size.
   */
  private void ensureTypeCapacity(int index)
  {
    Vector list = stream.getTypeList();
    for (int i = list.size(); i < index; i++)
      list.add(null);
  }

  // Treats the version-specific null-string marker as an empty string.
  private void checkNullStr()
  {
    // Only the length is cleared; the characters stay in chdata.
    if( cxml_version == (byte) 0x04 && chdataLen == 1 &&
        chdata[0] == (char) 0x17)
    {
      chdataLen = 0;
    }
    else if( (cxml_version == (byte) 0x02) &&
             (new String(chdata,0,chdataLen).equals("null")))
      chdataLen = 0;
  }

  /**
   * Read by readDocument when it checks a fragment marker.
   */
  void setNodeType(short val)
  {
    this.nodeType = val;
  }

  static class Offset implements InfosetReader.Offset
  {
    private final int pageid;
    final short pageoffset;

    Offset(int pageid, short pageoffset)
    {
      this.pageid = pageid;
      this.pageoffset = pageoffset;
    }

    /**
     * Orders by page first, then by offset within the page.
     */
    public int compareTo(Object o)
    {
      Offset other = (Offset) o;
      int c = (pageid - other.pageid);
      if (c != 0)
        return c;
      else
        return (pageoffset - other.pageoffset);
    }

    public String toString()
    {
      // Combines the page and the offset as pageid*65536+offset, so page 2 with offset 5 gives
      // "ID131077".
      return "ID".concat(Long.toString(((long)pageid<<16)+pageoffset));
    }

    public boolean equals(Object obj)
    {
      if (obj instanceof Offset)
        return compareTo( (Offset) obj) == 0;
      else
        return false;
    }
  }

  /**
   * Schema type details for an element or attribute. A typeid of -1 means no primitive id was
   * present.
   */
  static class TypeInfo
  {
     QxName typename;
     int typeid;
     boolean global;
     boolean nillable;

    void clear()
    {
      typename = null;
      typeid = -1;
      global = false;
      nillable = false;
    }
    public void copy(TypeInfo ti)
    {
      typename = ti.typename;
      typeid = ti.typeid;
      global = ti.global;
      nillable = ti.nillable;
    }
  }

}
