/*
 * Models an entity declaration from a DTD as a DOM node. Each field lives in a slot of the shared
 * data array starting at nodeId; when the low flag bits are 2, native lookups supply the values
 * instead. The parser reads the replacement text through getReader, which keeps one XMLCharReader
 * per entity. Children are built only when first asked for: the value is parsed as markup and the
 * resulting nodes are relinked under the entity. print writes the declaration back as markup, and
 * writeExternal and readExternal move the same fields through a CXMLStream in the order that
 * writeNodeInfo and readNodeInfo share.
 */
package oracle.xml.shade.parser.v2;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;

import oracle.xml.shade.comp.CXMLReader;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.comp.CXMLWriter;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Entity;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.SAXException;

public class XMLEntity extends XMLNSNode implements Entity, Externalizable {

    public short getNodeType () {return ENTITY_NODE;}

    public String getNodeName () {
        // the low bits of flags tell where the node lives: 1 = in memory, 2 = in the database
        switch (flags & 7) {
        case 1:
            return xdkGetQxName().getQName();
        case 2:
            return xdbGetNodeName(xdbGetCtx(),nodeId);
        default:
            return null;
        }
    }

    private native String xdbGetNotationName(long ctx,long nodeId);

    private native String xdbGetPublicId(long ctx,long nodeId);

    private native String xdbGetSystemId(long ctx,long nodeId);

    /**
     * A non-zero cdata marks a single-character entity, so its stored value is returned as is.
     * Otherwise the text of the children takes precedence over the stored string. Nodes of type 2
     * refuse with NOT_SUPPORTED_ERR, and any other type gets null.
     */
    public String getNodeValue () throws DOMException {
        switch (flags & 7) {
        case 1:
            if (cdata != '\0') return xdkGetNodeValue();
            if (hasChildNodes()) return getText();
            return xdkGetNodeValue();
        case 2:
            throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,21997,getXMLError());
        default:
            return null;
        }
    }

    /**
     * An in-memory node reads its slot and a type 2 node asks the native side. Any other type
     * falls through to null, and the system id and notation getters below follow the same pattern.
     */
    public String getPublicId()
    {
        switch(flags & 7)
        {
            case 1:
                return xdkGetPublicId();
            case 2:
                return xdbGetPublicId(xdbGetCtx(),nodeId);
        }
        return null;
    }

    public String getSystemId()
    {
        switch(flags & 7)
        {
            case 1:
                return xdkGetSystemId();
            case 2:
                return xdbGetSystemId(xdbGetCtx(),nodeId);
        }
        return null;
    }

    public String getNotationName()
    {
        switch(flags & 7)
        {
            case 1:
                return xdkGetNotation();
            case 2:
                return xdbGetNotationName(xdbGetCtx(),nodeId);
        }
        return null;
    }

    /**
     * Entities sit in the DTD's entity map rather than in the document tree, so the parent and
     * both sibling getters always report null.
     */
    public Node getParentNode()
    {
        return null;
    }

    /**
     * Builds a new entity in the target document and copies every slot, the cdata character and
     * the EXTERNAL and PARAMETER_ENTITY flags. User data handlers are called before any children
     * are appended.
     */
    XMLNode xdkCopyNode(XMLDocument doc, int depth) 
    {
        XMLEntity node = (XMLEntity) doc.createNodeFromType(ENTITY_NODE);
        node.xdkSetDTD(xdkGetDTD());
        node.xdkSetQxName(xdkGetQxName());
        node.xdkSetNodeValue(xdkGetNodeValue());
        node.xdkSetSystemId(xdkGetSystemId());
        node.xdkSetPublicId(xdkGetPublicId());
        node.xdkSetNotation(xdkGetNotation());
        node.cdata = cdata;
        node.setNodeFlag(EXTERNAL,isNodeFlag(EXTERNAL));
        node.setNodeFlag(PARAMETER_ENTITY, isNodeFlag(PARAMETER_ENTITY));        
        callUserDataHandlers(getUserDataHandlerOpcode(depth), node);
        // The bit with value 8 in depth makes the copy shallow. For example, depth 8 copies only
        // this node, while depth 0 also copies each child recursively with the same depth.
        if((depth & 8)!=8 && hasChildNodes())
          for(XMLNode child = (XMLNode)getFirstChild();child!=null;child=(XMLNode)child.getNextSibling())
            node.appendChild(child.xdkCopyNode(doc,depth));
        return node;
    }

    public Node getPreviousSibling() { return null; }
    public Node getNextSibling() { return null; }


    /**
     * The encoding and version fields are plain Java fields that only in-memory nodes may use, and
     * type 2 nodes get NOT_SUPPORTED_ERR. The setters leave any other type unchanged without
     * error.
     */
    public String getInputEncoding() {
        switch (flags & 7) {
            case 1:
                return inputEncoding;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
            default:
                return null;
        }
    }
    public void setInputEncoding(String inputEncoding) {
        switch (flags & 7) {
            case 1:
                this.inputEncoding = inputEncoding;
                break;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
        }
    }
    public String getXmlEncoding() {
        switch (flags & 7) {
            case 1:
                return encoding;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
            default:
                return null;
        }
    }
    public void setXmlEncoding(String encoding) {
        switch (flags & 7) {
            case 1:
                this.encoding = encoding;
                break;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
            }
    }

    public String getXmlVersion() {
        switch (flags & 7) {
            case 1:
                return version;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
            default:
                return null;
        }
    }
    public void setXmlVersion(String version) {
        switch (flags & 7) {
            case 1:
                this.version = version;
                break;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
            }
    }
    public XMLEntity()
    {
    }

    XMLEntity(XMLDocument doc)
    {
        super(doc);
    }

    /**
     * The name fills both name positions of the QxName, with empty strings in the other two, and
     * the reference constructor builds its name the same way.
     */
    XMLEntity(String name, boolean isPE)
    {
        xdkSetQxName(QxNameHash.create("", name, "", name));
        if(isPE) setNodeFlag(PARAMETER_ENTITY);
    }

    /**
     * The character code is kept both as cdata and as a one-character value. For example, c = 60
     * stores cdata '<' and the value "<", and getLength then returns -1 for this entity.
     */
    XMLEntity(String name, boolean isPE, int c, boolean isParsed)
    {
        this(name, isPE);
        this.cdata = (char) c;
        xdkSetNodeValue(String.valueOf(cdata));
        if(isParsed) setNodeFlag(PARSED_ENTITY);
    }


    /**
     * Returns null when the value is null or empty, so the caller must be ready for no reader. A
     * new reader takes its system and public ids from the calling reader, not from this entity.
     */
    XMLCharReader getReader(XMLReader reader)
      throws IOException
    {
        String val = xdkGetNodeValue();
        if(val!=null && val.length()!=0) {
            // One reader object is kept per entity and reset with the value on later calls instead
            // of being created again.
            if(this.reader == null)
                this.reader =
                  new XMLCharReader(val, reader.getSystemId(),
                                    reader.getPublicId());
            else
                this.reader.reset(val);

            // Records the calling reader's input as the previous reader of the entity's reader.
            this.reader.setPrevReader(reader.input);
            return this.reader;
        }

        return null;
    }

    void setURL(String url)
    {
        xdkSetSystemId(url);
    }

    void setNotationName(String notation)
    {
        xdkSetNotation(notation);
    }

    public void setNodeValue(String val)
    {
        switch (flags & 7) {
            case 1:
                xdkSetNodeValue(val);
                break;
            case 2:
                throw new XMLDOMException (XMLDOMException.NOT_SUPPORTED_ERR,
                                           21997,
                                           getXMLError());
        }
    }

    /**
     * The EXTERNAL flag decides which of the two print passes writes this entity; a mismatched
     * pass writes nothing.
     */
    void print(XMLOutputStream writer, boolean inds) 
        throws IOException
    {
        if(inds != isNodeFlag(EXTERNAL)) return;

        writer.writeChars("<!ENTITY ");
        if(isNodeFlag(PARAMETER_ENTITY) )
            writer.writeChars("% ");

        // A public id writes both ids after PUBLIC, and a system id alone writes them after
        // SYSTEM. Either form may be followed by NDATA and the notation name. With neither id, the
        // value is written quoted as an internal entity.
        String nname = getNodeName();
        writer.writeChars(nname+" ");

        if (getPublicId() != null) {
            writer.writeChars(" PUBLIC ");
            writer.writeQuotedString(getPublicId());
            writer.writeChars(" ");
            writer.writeQuotedString(getSystemId());
            String notname = getNotationName();
            if(notname != null)
                writer.writeChars(" NDATA " + notname);
        }
        else if(getSystemId() != null) {
            writer.writeChars(" SYSTEM ");
            writer.writeQuotedString(getSystemId());
            String notname = getNotationName();
            if(notname != null)
                writer.writeChars(" NDATA " + notname);
        }
        else {
            writer.writeQuotedString( xdkGetNodeValue() );
        }
        writer.writeChars(">");
        writer.writeNewLine();
    }

    /**
     * Accepts only the six child types an entity may hold. Any other type raises
     * HIERARCHY_REQUEST_ERR, naming both the child type and this node's type.
     */
    void checkChildType(int type)
    throws DOMException
    {
        switch(type)
        {
            case CDATA_SECTION_NODE:
            case COMMENT_NODE:
            case ELEMENT_NODE:
            case TEXT_NODE:
            case PROCESSING_INSTRUCTION_NODE:
            case ENTITY_REFERENCE_NODE:
                return;
        }
        throw new XMLDOMException (XMLDOMException.HIERARCHY_REQUEST_ERR,21003,
                                   getXMLError(),
                                   XMLUtil.nodeTypeToString(type),XMLUtil.nodeTypeToString(getNodeType()));
    }

    /**
     * A result of -1 flags a single-character entity, and 0 means there is no value. Otherwise the
     * result is the value's length, for example 3 for "abc".
     */
    int getLength()
    {
        if(cdata != '\0') return -1;
        String val = xdkGetNodeValue();
        if(val == null) return 0;
        return val.length();
    }

    boolean isParameterEntity()
    {
        return isNodeFlag(PARAMETER_ENTITY);
    }

    /**
     * Being external here is decided by whether a system id is present, not by the EXTERNAL flag.
     */
    boolean isExternalEntity()
    {
        return getSystemId()!=null;
    }

    /**
     * Wraps the ObjectOutput in a CXMLStream and writes one entity record. The writer is closed
     * before the stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        CXMLStream stream = new CXMLStream();
        stream.setObjectOutput(out);
        CXMLWriter writer = (CXMLWriter) stream.getInfosetWriter();
        writer.init();
        writeNodeInfo(writer,true,false);
        writer.close();
        stream.close();
    }

    /**
     * Record layout between the 17 and 22 marker bytes must match readNodeInfo field for field; IO
     * errors surface as RuntimeException.
     */
    void writeNodeInfo(InfosetWriter writer, boolean fl1, boolean fl2)
    {
        // Writers that are not CXMLWriter get nothing written. The two boolean parameters are not
        // used.
        if (!(writer instanceof CXMLWriter)) return;
        try{
            CXMLWriter swriter = (CXMLWriter) writer;
            swriter.writeByte(17);
            swriter.writeUTF(getNodeName());
            swriter.writeUTF(getSystemId());
            swriter.writeUTF(getPublicId());
            swriter.writeUTF(getNotationName());
            swriter.writeUTF(xdkGetNodeValue());
            // The cdata character is written so that a single-character entity keeps its form
            // after a round trip.
            swriter.writeChar(cdata);
            swriter.writeBoolean(isNodeFlag(PARAMETER_ENTITY));
            swriter.writeBoolean(isNodeFlag(PARSED_ENTITY));
            swriter.writeBoolean(isNodeFlag(EXTERNAL));
            swriter.writeByte(22);
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Only in-memory nodes can be filled. Other types fail with INVALID_ACCESS_ERR before anything
     * is read, which also ensures the setNodeValue call inside readNodeInfo takes its in-memory
     * branch.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException, EOFException
    {
        int type = flags & 7;
        if (type != 1) {
            throw new XMLDOMException (XMLDOMException.INVALID_ACCESS_ERR,21030,getXMLError());
        }
        CXMLStream stream = new CXMLStream();
        stream.setObjectInput(in);
        CXMLReader reader = (CXMLReader) stream.getInfosetReader();
        reader.init();
        readNodeInfo(reader,true);
    }

    /**
     * Without a stored child, the value is parsed into children and the slot is read again. A
     * SAXException from a malformed value is swallowed and leaves the entity childless, so null is
     * returned, while an IOException is wrapped in a RuntimeException. A childless entity with a
     * value is parsed again on every call.
     */
    public Node getFirstChild()
    {
        XMLNode child = xdkGetFirstChild();
        if(child != null) return child;

        try {
            setChildDetails();
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        } catch(SAXException saxe) { ; }

        return xdkGetFirstChild();
    }

    /**
     * Shares the parse step with getFirstChild, so whichever of the two runs first fills both the
     * first and last slots.
     */
    public Node getLastChild()
    {
        XMLNode child = xdkGetLastChild();
        if(child != null) return child;

        try {
            setChildDetails();
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        } catch(SAXException saxe) { ; }

        return xdkGetLastChild();
    }

    private void setChildDetails()
        throws IOException, SAXException
    {
        // With no value there is nothing to parse and the child slots stay empty.
        String val = xdkGetNodeValue();
        if(val==null) return;

        // create a template element "R" and wrap the entity val in it
        // so that DOMParser can parse it.
        DOMParser parser = new DOMParser();

        // The wrapper lets plain text and several top-level nodes parse as one document. For
        // example, the value "a<b/>c" yields a text node "a", an element b and a text node "c".
        parser.parse(new StringReader("<R>" + val + "</R>"));

        Element rel = (Element) parser.getDocument().getDocumentElement();

        // Importing deeply moves the parsed nodes into this entity's document before they are
        // relinked.
        rel = (Element) getDocument().importNode(rel, true);

        XMLNode child = (XMLNode) rel.getFirstChild();

        // An empty value parses to a root element with no children, so nothing is linked.
        if(child==null) return;

        xdkSetFirstChild(child);

        child.xdkSetParentNode(this);

        // Walks the imported siblings, pointing each node's parent at the entity and setting the
        // next and previous links pairwise, so the last node visited becomes the last child.
        for(XMLNode node = (XMLNode) child.getNextSibling();
            node != null; node = (XMLNode) node.getNextSibling() ) {
            child.xdkSetNextNode(node);
            node.xdkSetParentNode(this);
            node.xdkSetPrevNode(child);
            child = node;
        }

        xdkSetLastChild(child);
    }

    /**
     * Reads the fields in the order writeNodeInfo writes them. The leading and trailing marker
     * bytes are read and discarded without being checked, and the flag parameter is not used.
     */
    void readNodeInfo(InfosetReader reader, boolean fl1)
    {
        if (!(reader instanceof CXMLReader)) return;
            try{
                CXMLReader sreader = (CXMLReader) reader;
                sreader.readByte();
                String name = sreader.readUTF();
                // The name is rebuilt into a QxName in the same way the name constructor does it.
                xdkSetQxName(QxNameHash.create("", name, "", name));
                xdkSetSystemId(sreader.readUTF());
                xdkSetPublicId(sreader.readUTF());
                setNotationName(sreader.readUTF());
                setNodeValue(sreader.readUTF());
                cdata = sreader.readChar();
                setNodeFlag(PARAMETER_ENTITY,sreader.readBoolean());
                setNodeFlag(PARSED_ENTITY,sreader.readBoolean());
                setNodeFlag(EXTERNAL,sreader.readBoolean());
                sreader.readByte();
            } catch (IOException exc) {
                throw new RuntimeException(exc);
            }
    }

    /**
     * Each accessor reads or writes the slot at nodeId plus a fixed offset in the shared data
     * array, and an entity occupies eight slots.
     */
    DTD xdkGetDTD() {return (DTD)data[(int)nodeId+ENTITY_DTD];}
	    void xdkSetDTD(DTD x) {data[(int)nodeId+ENTITY_DTD]=x;}

    QxName xdkGetQxName() {return (QxName)data[(int)nodeId+ENTITY_QXNAME];}
    void xdkSetQxName(QxName x) {data[(int)nodeId+ENTITY_QXNAME]=x;}
	
    String xdkGetNodeValue() {return (String)data[(int)nodeId+ENTITY_VALUE];}	
    void xdkSetNodeValue(String x) {data[(int)nodeId+ENTITY_VALUE]=x;}

    String xdkGetSystemId() {return (String)data[(int)nodeId+ENTITY_SYSID];}
    void xdkSetSystemId(String x) {data[(int)nodeId+ENTITY_SYSID]=x;}

    String xdkGetPublicId() {return (String)data[(int)nodeId+ENTITY_PUBID];}
    void xdkSetPublicId(String x) {data[(int)nodeId+ENTITY_PUBID]=x;}

    String xdkGetNotation() {return (String)data[(int)nodeId+ENTITY_NOTATION];}
    void xdkSetNotation(String x) {data[(int)nodeId+ENTITY_NOTATION]=x;}

    XMLNode xdkGetFirstChild() {return (XMLNode)data[(int)nodeId+ENTITY_FIRSTCHILD];}
    void xdkSetFirstChild(Object x) {data[(int)nodeId+ENTITY_FIRSTCHILD]=x;}

    XMLNode xdkGetLastChild() {return (XMLNode)data[(int)nodeId+ENTITY_LASTCHILD];}
    void xdkSetLastChild(Object x) {data[(int)nodeId+ENTITY_LASTCHILD]=x;}

    int xdkGetNodeArraySize() { return ENTITY_DATASZ; }



    /**
     * The value '\0' means the entity is not a single-character entity. Any other value changes
     * how getNodeValue and getLength answer.
     */
    private char cdata;

    /**
     * Created on the first getReader call that finds a non-empty value and reused afterwards.
     */
    private XMLCharReader reader;

    boolean inStack = false, expanderef = true;

    // information from xml declaration
    private String encoding, inputEncoding, version;

    /**
     * These node flag values sit at 1 << 16 = 65536 and 1 << 17 = 131072, above the low three type
     * bits tested by flags & 7.
     */
    static final int PARAMETER_ENTITY = 1 << 16;
    static final int PARSED_ENTITY = 1 << 17;


    // slot offsets of the node's fields in the data array

    private static final int ENTITY_DTD        = 0;

    private static final int ENTITY_QXNAME     = 1;

    private static final int ENTITY_VALUE      = 2;

    private static final int ENTITY_SYSID      = 3;

    private static final int ENTITY_PUBID      = 4;

    private static final int ENTITY_NOTATION   = 5;

    private static final int ENTITY_FIRSTCHILD = 6;

    private static final int ENTITY_LASTCHILD  = 7;

    /**
     * The number of slots each entity occupies, one more than the largest offset. A new field
     * needs both a new offset and a larger size.
     */
    private static final int ENTITY_DATASZ     = 8;
}
