/*
 * Represents a notation declaration whose fields either sit in slots of the shared data array
 * starting at nodeId (flag mode 1) or are read through native calls by nodeId (mode 2). Getters
 * dispatch on flags & 7 and return null for any other mode, while setters work only in mode 1 and
 * throw in mode 2. print writes a NOTATION declaration, and writeNodeInfo and readNodeInfo write
 * and read one record of name, system ID, public ID and EXTERNAL flag through the compressed
 * stream classes. writeExternal and readExternal wrap Java serialization around those two methods.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xml.shade.comp.CXMLReader;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.comp.CXMLWriter;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.Notation;

/**
 * @desc XMLNotation is the XDK implementation of org.w3c.shade.dom.notation
 */
public class XMLNotation extends XMLNode implements Notation, Externalizable
{
    int ntype;

    /**
     * Slot offsets added to nodeId; xdkGetNodeArraySize reports NOTATION_DATASZ slots so the four
     * offsets below it fit in the node's share of the array.
     */
    private final static int NOTATION_DTD        = 0;
    private final static int NOTATION_QXNAME     = 1;
    private final static int NOTATION_SYSID      = 2;
    private final static int NOTATION_PUBID      = 3;
    private final static int NOTATION_DATASZ     = 4;

    private native String xdbGetPublicId(long xctx, long nodeid);
    private native String xdbGetSystemId(long xctx, long nodeid);

    public XMLNotation()
    {
	// Marks the node as mode 1, so its getters read the data array slots.
	setNodeFlag(1);

    }
    
    XMLNotation(XMLDocument doc)
    {
	super(doc);
    }

    /**
     * XMLNotation constructor
     */
    public XMLNotation(String name)
    {
        super();
	// The qualified name is built from name alone, with empty strings in the other two arguments.
	xdkSetQxName(QxNameHash.create("", name, "", name));
    }


    // I/F for DOM
    public short getNodeType()
    {
	return NOTATION_NODE;
    }
  
    /** 
     * getNodeName() should return qualified name (w/ prefix)
     */
    public String getNodeName()
    {
	// Mode 1 reads the QxName slot, mode 2 asks the native layer by nodeId; any other mode returns
	// null.
	switch(flags & 7) {
	case 1:
	    return xdkGetQxName().getQName();
	case 2:
	    return xdbGetNodeName(xdbGetCtx(), nodeId);
	default:
	    break;
	}
	return null;
    }

    //This is never parented.
    public Node getParentNode()
    { return null; }

    public Node getPreviousSibling()
    { return null; }

    public Node getNextSibling()
    { return null; }

    public String getPublicId()
    { 
	switch(flags & 7) {
	case 1:
	    return xdkGetPublicId();
	case 2:
	    return xdbGetPublicId(xdbGetCtx(), nodeId);
	default:
	    break;
	}
	return null;
    }

    public String getSystemId()
    {
	switch(flags & 7) {
	case 1:
	    return xdkGetSystemId();
	case 2:
	    return xdbGetSystemId(xdbGetCtx(), nodeId);
	default:
                break;
        }
        return null;
    }

    // Non-DOM methods
    // Note that Notation has no other child nodes.
    public void setPublicId(String pubId)
    {
	switch(flags & 7) {
	case 1:
	    xdkSetPublicId(pubId);
	    break;
	// Native-backed notations cannot be changed here, so the set fails with an XMLDOMException and
	// leaves the node as it was.
	case 2:
	    throw new XMLDOMException((short) 9, 
					21997,
					getXMLError());
	}
    }

    public void setSystemId(String sysId)
    {
	switch(flags & 7) {
	case 1:
	    xdkSetSystemId(sysId);
	    break;
	case 2:
	    throw new XMLDOMException((short) 9, 
					21997,
					getXMLError());
	}
    }

    /**
     * Node copy method
     */
    XMLNode xdkCopyNode(XMLDocument doc, int deep)
    {
	// The copy is created by the target document and filled through the xdk accessors; deep only
	// selects the user-data handler opcode, since a notation has no children.
	XMLNotation notation = (XMLNotation)doc.createNodeFromType(NOTATION_NODE);

	notation.xdkSetQxName(this.xdkGetQxName());
	notation.xdkSetSystemId(this.xdkGetSystemId());
	notation.xdkSetPublicId(this.xdkGetPublicId());
	notation.setNodeFlag(EXTERNAL, isNodeFlag(EXTERNAL));
	notation.ntype = ntype;
	callUserDataHandlers(getUserDataHandlerOpcode(deep), notation);

	return notation;
    }

    /**
     * Prints the notation declaration when its DTD flag matches fHasDTDOnly.
     */
    void print(XMLOutputStream os, boolean fHasDTDOnly) throws IOException
    {
	// The EXTERNAL flag marks where the declaration belongs; it is printed only when it matches
	// the requested DTD-only pass.
	if (fHasDTDOnly == isNodeFlag(EXTERNAL)) {
	    os.writeChars("<!NOTATION ");
	    os.writeChars(getNodeName()+" ");
	    // With a public ID the system ID is optional and written only when present; without one,
	    // SYSTEM is always followed by the system ID.
	    if (getPublicId() != null) {
		os.writeChars(" PUBLIC ");
		os.writeQuotedString(getPublicId());
		os.writeChars(" ");
		if (getSystemId() != null)
		    os.writeQuotedString(getSystemId());
	    } else {
		os.writeChars(" SYSTEM ");
		os.writeQuotedString(getSystemId());
	    }
	    os.writeChars(">");
            os.writeNewLine();
	}
    }

    //
    // Externalizable Interface
    //
    public void writeExternal(ObjectOutput oo)
	throws IOException
    {
	CXMLStream cs = new CXMLStream();
	cs.setObjectOutput(oo);
	CXMLWriter writer = (CXMLWriter)cs.getInfosetWriter();
	writer.init();
	writeNodeInfo(writer, true, false);
	writer.close();
	cs.close();
    }

    void writeNodeInfo(InfosetWriter writer, boolean final_bytes, boolean gen_intl_dtd)
    {
	// Writers other than CXMLWriter are ignored, so nothing is written for them.
	if (!(writer instanceof CXMLWriter))
	    return;

	try {
	    CXMLWriter cwriter = (CXMLWriter)writer;
	    // Record is a type token, then name, system ID, public ID and the EXTERNAL flag;
	    // readNodeInfo reads back in exactly this order.
	    cwriter.writeByte(18);
	    cwriter.writeUTF(getNodeName());
	    cwriter.writeUTF(getSystemId());
	    cwriter.writeUTF(getPublicId());
	    cwriter.writeBoolean(isNodeFlag(EXTERNAL));
	} catch (IOException ex) {
	    // IO failures surface as an unchecked RuntimeException because this method declares no
	    // checked exceptions.
	    throw new RuntimeException(ex);
	}
    }
    
    public void readExternal(ObjectInput oi)
	throws IOException,
	       ClassNotFoundException
    {
	// Only a mode 1 node, whose fields live in the data array, can be filled from a stream; other
	// modes throw before anything is read.
	if ((flags&7) != 1)
	    throw new XMLDOMException((short) 15, 
					21030,
					this.getXMLError());
	CXMLStream cs = new CXMLStream();
	cs.setObjectInput(oi);
	CXMLReader reader = (CXMLReader)cs.getInfosetReader();
	reader.init();

	readNodeInfo(reader, true);
    }

    void readNodeInfo(InfosetReader infoset, boolean final_bytes)
    {
	if (!(infoset instanceof CXMLReader))
	    return;

	try {
	    CXMLReader reader = (CXMLReader)infoset;
	    reader.readByte();	// skip the node type token

	    // The fields come back in the order writeNodeInfo wrote them, and the stored name fills
	    // both name arguments of the new QxName.
	    String qxname = reader.readUTF();
	    xdkSetQxName(QxNameHash.create("", qxname, "", qxname));
	    xdkSetSystemId(reader.readUTF());
	    xdkSetPublicId(reader.readUTF());
	    setNodeFlag(EXTERNAL, reader.readBoolean());
	} catch (IOException ex) {
	    throw new RuntimeException(ex);
	}
    }


    //
    // Xdk private API implementation
    //
    DTD xdkGetDTD() { return (DTD) data[(int) nodeId + NOTATION_DTD]; }
    /**
     * Each accessor indexes the data array at nodeId plus a slot offset, casting nodeId to int;
     * for example nodeId 40 puts the DTD at index 40 and the system ID at index 42.
     */
    void xdkSetDTD(DTD dtd) { data[(int) nodeId + NOTATION_DTD] = dtd; }

    QxName xdkGetQxName() { return (QxName) data[(int) nodeId + NOTATION_QXNAME]; }
    void xdkSetQxName(QxName qx) { data[(int) nodeId + NOTATION_QXNAME] = qx; }
    String xdkGetSystemId() { return (String) data[(int) nodeId + NOTATION_SYSID]; }
    void xdkSetSystemId(String sysid) { data[(int) nodeId + NOTATION_SYSID] = sysid; }
    String xdkGetPublicId() { return (String) data[(int) nodeId + NOTATION_PUBID]; }
    void xdkSetPublicId(String pubid) { data[(int) nodeId + NOTATION_PUBID] = pubid; }

    /**
     * Number of nodeArray entries needed for this node
     */
    int xdkGetNodeArraySize() { return NOTATION_DATASZ; }
}
