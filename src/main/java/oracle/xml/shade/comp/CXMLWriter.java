/*
 * Encodes infoset events into the CXML binary format in the stream's write buffer. A caller starts
 * each event with createEvent, which clears the per-event name, text, flags, type info and DTD.
 * The caller then fills these through the setters and calls save, which writes the bytes for that
 * event type. Names and namespaces go through the stream's shared code spaces: when addToken
 * returns a code, that code is written instead of the text. Each start element reserves a two-byte
 * skip length, which the matching end element patches in place while those bytes are still in the
 * buffer.
 */
package oracle.xml.shade.comp;

import java.io.IOException;
import java.util.Stack;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.StreamWriter;
import oracle.xml.shade.util.QxName;

public class CXMLWriter extends StreamWriter implements CXMLConstants
{
    /**
     * Holds the buffer positions of the skip placeholders of open elements, innermost on top.
     */
    private final Stack skipOffsets; 
    /**
     * Holds one flag per open element. It is the value tkDefs had when that element's content
     * started.
     */
    private final Stack tokenDefs; 
    /**
     * Set by writeQName whenever a name or namespace is written in full. It is reset at each
     * element's content start.
     */
    private Boolean tkDefs;

    private DTD dtd;
  
    private byte[] buf;
    private char[] chdata;
    private int eventType;
    private int flags;
    private int chdataLen;
    private final int pageid;
    private int writePos;
    private QxName qname;
    private SAXAttrList attrs;
    /**
     * typeinfo is reused for every event and cleared by createEvent. attrtypeinfo is reused for
     * each attribute in writeAttributes.
     */
    private final CXMLReader.TypeInfo typeinfo, attrtypeinfo;

    private final CXMLStream stream;
  

    private  short nodeType ;

  CXMLWriter(CXMLStream s)
  {  
      stream = s;
      
      attrs = new SAXAttrList(4);
      chdata = new char[256];
      typeinfo = new CXMLReader.TypeInfo();
      attrtypeinfo = new CXMLReader.TypeInfo();

      this.pageid = 0;
      writePos = 0;
      this.buf = stream.getWriteBuffer();
      
      skipOffsets = new Stack();
      tokenDefs = new Stack();
      tkDefs=false;

      dtd=null;
      this.nodeType =(short) -1;
  }
  
  /**
   * Rebinds to the stream's current write buffer, rewinds to position 0 and clears the node type.
   * The skip and token stacks are left as they are.
   */
  public void init() {
    buf = stream.getWriteBuffer();
    writePos = 0;
    nodeType = (short )-1;
  }  
  public BinaryStream getStream()
  {
      return stream;
  }

  void setNodeType(short nt)
  {
      nodeType = nt;
  }

  // preamble
  public void setVersion(String version) {
      stream.setVersion(version);
  }
  public void setEncoding(String encoding) {
      stream.setEncoding(encoding);
  }
  public void setStandalone(String standalone) {
      stream.setStandalone(standalone);
  }
    

  /**
   * Only save's case 11 writes the DTD, and createEvent resets it to null, so it must be set after
   * createEvent(11).
   */
  public void setDoctype(DTD dtd) {
      this.dtd=dtd;
  }

    public  void setQName(QName qname)
    {
      this.qname = (QxName) qname;  
    }

    public void setTypeName(QName typename)
    {
      typeinfo.typename = (QxName) typename;
    }

    public void setPrimitiveTypeId(int typeid)
    {
      typeinfo.typeid = typeid;
    }

    public void setGlobal(boolean isGlobal)
    {
      typeinfo.global = isGlobal;
    }

    public void setNilled(boolean isNilled)
    {
      typeinfo.nillable = isNilled;
    }

    public void setAttributes(TypedAttributes attrList)
    {
      this.attrs=(SAXAttrList) attrList;  
    }

    public void setAttribute(QName qname, String value)
    {
	this.qname = (QxName) qname;
	setValue(value);
    } 

    /**
     * null is stored as empty text. chdata grows only when it is too small and is otherwise
     * reused, with chdataLen marking the valid part.
     */
    public void setValue(String value)
    {
      if (value == null) value = "";
      chdataLen = value.length();
     
      if(chdataLen > chdata.length) chdata = new char[chdataLen];
 
      value.getChars(0, chdataLen, chdata, 0);
    }
  

    public void setData(char[] dbuf, int start, int len)
    {
	if(len > chdata.length) {
	    chdata = new char[len];
	}
	chdataLen =len;
	System.arraycopy(dbuf, start, chdata, 0, len);
    }
    
    public void setEventFlags(int flags)
    {  this.flags = flags;
    }

    /**
     * Must come before the setters for an event, because clear() wipes the name, text, flags, type
     * info and DTD. The attribute list is not cleared and carries over to later start elements.
     */
    public void createEvent(int event_type)
    {   eventType =event_type;
      clear();
    }

    public boolean saveReference(InfosetReader ir, InfosetReader.Offset of)
    {
      return false;
    }
  
    private void clear()
    {
      // default
      chdataLen = 0;
      flags = 0;
      qname = null;
      typeinfo.clear();
      dtd=null;
    }
  
    /**
     * Writes the current event using the state set since createEvent. A write failure surfaces as
     * a RuntimeException with the IOException as its cause. Start and end elements must nest,
     * since each end pops the skip offset of the innermost start.
     */
    public void save()
    {
	try{ 
	    switch(eventType) {
	    case 1 : // start element
		writeElemQName(qname);
		writeTypeInfo(typeinfo);
		writeAttributes();
		startElementContent();
		break;
	    case 2 : // end element
		endElementContent();
		writeByte(END);
		break;
	    case 3 : // processing instruction
		writeByte(PI_DEF);
		writeUTF(qname.getQName());
		writeUTF(chdata, 0, chdataLen);
		// Bit 0x80 of the event flags is stored as a boolean byte after the text. Comments do the
		// same, while attributes store bit 0x10000.
		writeBoolean((flags&0x80) == 0x80);
		break;
	    case 12 :
		writeByte(CDATA_DEF);
		writeUTF(chdata, 0, chdataLen);
		break;
	    case 5 :
		writeByte(COMMENT_DEF);
		writeUTF(chdata, 0, chdataLen);
		writeBoolean((flags&0x80) == 0x80);
		break;
	
	    case 4 :
	    case 6 :
		writeByte(CHAR_DEF);
		writeUTF(chdata, 0, chdataLen);
		break;
	    case 10 : // attribute
		writeAttrQName(qname);
		writeTypeInfo(typeinfo);
		writeUTF(chdata, 0, chdataLen);
		writeBoolean((flags&0x10000)==0x10000);
		break;
	    case 11 :
		if(dtd != null) dtd.writeNodeInfo(this, true, false);
		break;
	
	    case 7: // start document
	    { 
		 writeDocument();
	    }  break;
	    case 8 : // end document
	    { 
	      writeByte(END_CXMLDOC);
	    }
	    break ;
	    case 9 :  
	    case 14: 
		 writeByte(ENTITYREF_DEF);
		 writeUTF(qname.getQName());
		 break;
	    case 15: 
		 writeByte(END);
		 break;
	    default :throw new RuntimeException();
	    }
	}
	catch(IOException io){ RuntimeException r= new RuntimeException(io.getMessage());
			       r.initCause(io);
			       throw r;}
    }

    /**
     * Each attribute is written as its name and namespace (token or definition), then type info
     * (which writes no bytes), then the value string and a specified byte.
     */
    private void writeAttributes() throws IOException
    {
	int i, len=attrs.getLength();
	for(i=0; i < len; i++){
	    writeQName(attrs.getQName(i), attrs.getURI(i), false);
	    attrtypeinfo.typename = (QxName) attrs.getTypeName(i);
	    attrtypeinfo.typeid = attrs.getPrimitiveTypeId(i);
	    writeTypeInfo(attrtypeinfo);
	    writeUTF(attrs.getValue(i));
	    writeBoolean(attrs.isSpecified(i));
	}
    } 

    /**
     * The recorded offset is where ELEM_SIZE goes, so the two length bytes sit at offset+1 and
     * offset+2.
     */
    void startElementContent() throws IOException
    {
	// write the skip token, its length is patched in endElementContent
	CXMLReader.Offset offset = new    CXMLReader.Offset(pageid,(short) writePos);
	skipOffsets.push(offset);
       tokenDefs.push(tkDefs);
	tkDefs=false;
	writeByte(ELEM_SIZE);
        // write skip
	 writeShort(0);
    }

    /**
     * Patches the count of bytes written after the three-byte header. Example: a header at 100 and
     * writePos 150 at the end give 150-100-3 = 47, stored as 0x00 0x2F. If the popped flag is
     * true, the length stays 0 and the enclosing element's flag is forced true, so its length
     * stays 0 too. With no offset on the stack, as after a flush, nothing is done.
     */
    void endElementContent() throws IOException
    {
        if(skipOffsets.isEmpty()) return;
	CXMLReader.Offset offset =(CXMLReader.Offset) skipOffsets.pop();
	int skip=writePos - offset.pageoffset -3; // 3 bytes: the skip token and its length
	
	if(skip>=0xFFFF) skip = 0; // a skip that does not fit in two bytes is written as 0
    
	if(!(Boolean)tokenDefs.pop()) {
            buf[offset.pageoffset +1] = (byte)((skip >>> 8) & 0xFF);
            buf[offset.pageoffset +2] = (byte)((skip >>> 0) & 0xFF);
	}
        else {
            if (!tokenDefs.isEmpty()) {
                tokenDefs.pop();      
                tokenDefs.push(true);
            }
            
        }
    }


    /**
     * When the buffer is full it is flushed before writing, and flushBuffer discards the skip
     * offsets that pointed into it.
     */
    public void writeByte(int v) throws IOException
    {
        if (writePos == stream.BUFSIZE) {
            flushBuffer();
        }
        buf[writePos++]=(byte) v;
    } 

    public void writeBoolean(boolean v) throws IOException
    {
        writeByte((byte)(v ? 1: 0));
    } 

    public void writeShort(int v) throws IOException
    {
        writeByte((byte)((v >>> 8) & 0xFF));
        writeByte((byte)((v >>> 0) & 0xFF));
    } 
  
    public void writeChar(int v) throws IOException
    {
        writeByte((byte)((v >>> 8) & 0xFF));
        writeByte((byte)((v >>> 0) & 0xFF));
    } 

    /**
     * Writes big-endian: 0x01020304 gives 01 02 03 04.
     */
    public void writeInt(int v) throws IOException
    {
        writeByte((byte)((v >>> 24) & 0xFF));
        writeByte((byte)((v >>> 16) & 0xFF));
        writeByte((byte)((v >>>  8) & 0xFF));
        writeByte((byte)((v >>>  0) & 0xFF));
    } 

    public void writeUTF(char[] cb, int off, int len) throws IOException
    {writeUTF(new String(cb,off,len));
    }

    /**
     * Writes a byte-count prefix, then each char in a modified UTF-8 form, with each UTF-16 unit
     * encoded on its own. Chars 0x01-0x7F take one byte, 0x0000 and 0x80-0x7FF take two, and the
     * rest take three. Example: U+00E9 becomes C3 A9. A null string is replaced by a fixed marker
     * string before encoding.
     */
    public void writeUTF(String s) throws IOException 
    {
      int strByteSize;
      if(s == null) s = "\027";
      char[] cstr = s.toCharArray();

      strByteSize = getStrByteSize(cstr);
      // Lengths below 0xFFFF take two bytes, unless the first would read as TYPE_DEF or TYPE_TOKEN
      // where a reader looks for type info after an attribute's name. Those and longer ones are
      // marked by 0xFF 0xFF followed by a four-byte length.
      if (strByteSize >=0xFFFF || (strByteSize >>> 8) == TYPE_DEF || (strByteSize >>> 8) == TYPE_TOKEN)    {  
	    writeByte((byte)0xFF);
	    writeByte((byte)0xFF);
	    writeByte((byte)((strByteSize >>> 24) & 0xFF));
	    writeByte((byte)((strByteSize >>> 16) & 0xFF));
	    writeByte((byte)((strByteSize >>>  8) & 0xFF));
	    writeByte((byte)((strByteSize >>>  0) & 0xFF));
        }
	else   {
	    writeByte((byte)((strByteSize >>> 8) & 0xFF));
	    writeByte((byte)((strByteSize >>> 0) & 0xFF));
	}
      for(int i=0;i< cstr.length; i++){
	    char c = cstr[i];
	    if((c >= 0x0001) && (c <= 0x007F)) writeByte((byte) c);
	    else if (c > 0x07FF) {
		writeByte((byte)(0xE0 | ((c >> 12) & 0x0F)));
		writeByte((byte)(0x80 | ((c >>  6) & 0x3F)));
		writeByte((byte)(0x80 | ((c >>  0) & 0x3F)));  
	    }
	    else {
		writeByte((byte)(0xC0 | ((c >> 6) & 0x1F)));
		writeByte((byte)(0x80 | ((c >> 0) & 0x3F)));  
	    }
      }
    }

    private void writeElemQName(QxName qname) throws IOException 
    {
       writeQName(qname.getQName(), qname.getNamespaceURI(), true);
    }

    private void writeAttrQName(QxName qname) throws IOException 
    {
       writeQName(qname.getQName(), qname.getNamespaceURI(), false);
    }

    void writeQName(String name, String uri, boolean iselem) throws IOException 
    {
        // When addToken returns null, the name is written in full after TAG_DEF or ATTR_DEF and
        // tkDefs is set. Otherwise the token marker is followed by tk[0] code bytes, taken from
        // tk[1] up to tk[3].
        byte[] tk = (iselem ? stream.elemCodeSpace : stream.attrCodeSpace).addToken(name);
	if(tk==null){
	    writeByte(iselem ? TAG_DEF : ATTR_DEF);
	    writeUTF(name);
	    tkDefs=true;
	}
	else{
            writeByte(iselem ? TAG_TOKEN : ATTR_TOKEN);
	    writeByte(tk[1]);
            if(tk[0]>1)writeByte(tk[2]);
            if(tk[0]>2) writeByte(tk[3]);
       }
	// namespace
	byte[] ns = stream.nsCodeSpace.addToken(uri);
	if(ns==null){
	    writeByte(NS_DEF);
	    writeUTF(uri);
	    tkDefs=true;
	}
	else{
            writeByte(NS_TOKEN);
	    // ns[0] gives the number of code bytes that follow, as for names.
	    writeByte(ns[1]);
            if(ns[0]>1)writeByte(ns[2]);
            if(ns[0]>2) writeByte(ns[3]);
        }

    }


    /**
     * Writes the cXMLFILE header chars, then 5 for a fragment or 4 otherwise. An XMLDECL_DEF block
     * follows only when a version is set: version, encoding and one standalone byte, where "yes"
     * is matched ignoring case. A fragment then gets DOCFRAG_DEF.
     */
    void writeDocument() throws IOException
    { 
        for (int r=0; r<cXMLFILE_LEN; r++)
            writeChar(cXMLFILE[r]);
    
        // node type 11 is a document fragment
        if(nodeType == 11)  
            writeByte(5);
        else writeByte(4);


        if(stream.getVersion() != null)  
        {   writeByte(XMLDECL_DEF);
	    writeUTF(stream.getVersion());
	    writeUTF(stream.getEncoding());
	    if(stream.getStandalone() != null) {
                if (stream.getStandalone().equalsIgnoreCase("yes")) 
		    writeByte(STANDALONE_YES);
                else 
		    writeByte(STANDALONE_NO);
            }
	    else writeByte(STANDALONE_NONE);
        }
        if (nodeType == 11)  
            writeByte(DOCFRAG_DEF);
    
    }

    private void writeTypeInfo(CXMLReader.TypeInfo typeinfo) throws IOException
    {// type information is not written
    }

    public void close()
    {
        // A flush failure is rethrown as RuntimeException, and the writer is returned to the stream either way.
        try {
            stream.flush();
            writePos =0;
        }catch(IOException e){ RuntimeException r= new RuntimeException(e.getMessage());
                               r.initCause(e);
                               throw r;}
        finally {
            stream.returnInfosetWriter(this);
        }
    } 
  
    /**
     * Must count exactly the bytes that writeUTF's loop emits, or the length prefix would not
     * match the data that follows.
     */
    private int getStrByteSize(char[] cstr)

    {  int strByteSize;
        int i=0;
        
        strByteSize=0;
        for(i=0; i< cstr.length; i++){
            char c = cstr[i];
            if((c >= 0x0001) && (c <= 0x007F)) strByteSize++;
            else if (c > 0x07FF) strByteSize += 3;
            else strByteSize += 2;
        }
        return strByteSize;
    }

    /**
     * The pending skip offsets point into the buffer being flushed, so they are dropped, and those
     * elements keep a zero length.
     */
    private void flushBuffer() throws IOException{
        skipOffsets.clear();
        stream.flushWriBuffer();
        writePos=0;
        buf = stream.getWriteBuffer();
    }
  
    public Object clone()
    {
        throw new RuntimeException();
    
    }
}
