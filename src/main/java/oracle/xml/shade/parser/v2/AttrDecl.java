/*
 * Represents one DTD attribute declaration as a DOM node. Its type and presence codes live in
 * fields, while its DTD, parent, qualified name, default value and enumerated values sit in five
 * slots of the inherited data array, starting at nodeId. The low three bits of flags pick the
 * storage mode: in mode 1 the name, default and values come from those slots; in mode 2 the name
 * comes from a native call and asking for the default or the values throws. writeNodeInfo writes a
 * fixed field order that readNodeInfo reads back in the same order, and print renders the
 * declaration as ATTLIST text.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import oracle.xml.shade.comp.CXMLReader;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.comp.CXMLWriter;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

public class AttrDecl
    extends XMLNode
    implements XMLConstants, Externalizable
{
    /**
     * Index into attrDeclTypes, one of CDATA through ENUMERATION, so print needs it to stay within
     * 0 to 9.
     */
    int atttype;
    /**
     * Index into attrDeclPresence, one of DEFAULT through FIXED; DEFAULT prints no keyword.
     */
    int attpres;

    public static final int CDATA = 0;
    public static final int ID = 1;
    public static final int IDREF = 2;
    public static final int IDREFS = 3;
    public static final int ENTITY = 4;
    public static final int ENTITIES = 5;
    public static final int NMTOKEN = 6;
    public static final int NMTOKENS = 7;
    public static final int NOTATION = 8;
    public static final int ENUMERATION = 9;

    public static final int DEFAULT = 0;
    public static final int REQUIRED = 1;
    public static final int IMPLIED = 2;
    public static final int FIXED = 3;

    AttrDecl(XMLDocument doc)
    {
        super(doc);
    }

    /**
     * Get <code>Node Type</code> of this <code>node</code>.
     */

    public short getNodeType()
    {
        // Same type code that xdkCopyNode asks createNodeFromType for when it builds a copy of
        // this class.
        return 14;
    }

    /**
     * Get <code>String</code> representation for this <code>node</code>.
     */

    public String getNodeName()
    {
        // Mode 1 reads the stored QxName and mode 2 asks the native layer by nodeId; any other
        // mode yields null.
        switch (flags & 7)
        {
        case 1:
            return xdkGetQxName().getQName();
        case 2:
            return xdbGetNodeName(xdbGetCtx(), nodeId);
        }
        return null;
    }

    public int getAttrType()
    {
        return atttype;
    }

    public int getAttrPresence()
    {
        return attpres;
    }

    /**
     * Get a default value for this Attribute;
     **/

    public String getDefaultValue()
    {
        switch (flags & 7)
        {
        case 1:
            return xdkGetAttrDeclDefault();
        case 2:
            // A declaration in mode 2 does not expose its default value and raises a DOM exception
            // instead of returning null; getEnumerationValues does the same.
            throw new XMLDOMException((short) 9,
                                      21997,
                                      getXMLError());
        }
        return null;
    }

    /**
     * Get enumeration values associated with this Attribute;
     **/
    public Vector getEnumerationValues()
    {
        switch (flags & 7)
        {
        case 1:
            return xdkGetEnumValues();
        case 2:
            throw new XMLDOMException((short) 9,
                                      21997,
                                      getXMLError());
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //      Implementation of Externalizable Interface
    ////////////////////////////////////////////////////////////////////////////

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Wraps the object stream so writeNodeInfo can write through a CXMLWriter, then closes the
        // writer before the stream once the single record is written.
        CXMLStream stream = new CXMLStream();
        stream.setObjectOutput(out);

        CXMLWriter writer = (CXMLWriter)stream.getInfosetWriter();
        writer.init();
        writeNodeInfo(writer, true, false);
        writer.close();
        stream.close();
    }

    void writeNodeInfo(InfosetWriter writer, boolean dumpAll, boolean control)
    {

        // Only a CXMLWriter is supported; any other writer gets nothing written, and dumpAll and
        // control are not consulted.
        if (!(writer instanceof CXMLWriter))
            return ;

        try
        {
            CXMLWriter out = (CXMLWriter)writer;
            // Record layout, read back in this order by readNodeInfo: marker byte, name, type int,
            // presence int, default string, value count as a short followed by that many strings,
            // then the external flag.
            out.writeByte(0x20);
            out.writeUTF(getNodeName());
            out.writeInt(atttype);
            out.writeInt(attpres);
            out.writeUTF(getDefaultValue());

            Vector ev = getEnumerationValues();
            if (ev != null)
            {
                int sz = ev.size();
                // A null list and an empty list both write a count of 0, and readNodeInfo then
                // leaves the value slot unset, so the two cannot be told apart after a round trip.
                out.writeShort(sz);
                for (int k = 0; k < sz; k++)
                    out.writeUTF((String)ev.elementAt(k));
            }
            else
                out.writeShort(0);

            // An I/O failure leaves a partly written record and is reported to the caller as an
            // unchecked exception.
            out.writeBoolean(isNodeFlag(EXTERNAL));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        CXMLStream stream = new CXMLStream();
        stream.setObjectInput(in);

        CXMLReader reader = (CXMLReader)stream.getInfosetReader();
        reader.init();
        // dumpAll is passed along, but readNodeInfo does not use it.
        readNodeInfo(reader, true);
    }


    void readNodeInfo(InfosetReader reader, boolean dumpAll)
    {
        if (!(reader instanceof CXMLReader))
            return;

        try
        {
            CXMLReader in = (CXMLReader)reader;
            // skip the node token
            in.readByte();
            String qname = in.readUTF();
            // Only the qualified name string was written, so the QxName is rebuilt from it with
            // empty first and third arguments and the name as the second and fourth.
            xdkSetQxName(QxNameHash.create("", qname, "", qname));

            atttype = in.readInt();
            attpres = in.readInt();
            xdkSetAttrDeclDefault(in.readUTF());
            // Read as a signed short to match the writeShort in writeNodeInfo; a zero count skips
            // the list entirely.
            int evlen = in.readShort();
            if (evlen != 0)
            {
                Vector ev = new Vector(evlen);
                for (int k = 0; k < evlen; k++)
                    ev.addElement(in.readUTF());
                xdkSetEnumValue(ev);
            }

            // Only ever sets the bit; a false value leaves any EXTERNAL bit the node already
            // carries.
            if (in.readBoolean()) setNodeFlag(EXTERNAL);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }



    /**
     * Returns DTD where this <code>AttrDecl</code> is being declared
     * @return associated <code>DTD</code>
     */
    DTD xdkGetDTD()
    {
        // Each slot sits at nodeId plus a fixed offset: for nodeId 10 the DTD is at data[10] and
        // the enumerated values are at data[14].
        return (DTD)data[(int)nodeId + ATTRDECL_DTD];
    }

    /**
     * Stores DTD object.
     */
    void xdkSetDTD(DTD dtd)
    {
        data[(int)nodeId + ATTRDECL_DTD] = dtd;
    }

    /**
     * Get parent node for this <code>node</code>.
     */
    XMLNode xdkGetParentNode()
    {
        return (XMLNode)data[(int)nodeId + ATTRDECL_PARENT];
    }

    /**
     * Set parent node for this <code>node</code>.
     */
    void xdkSetParentNode(XMLNode node)
    {
        data[(int)nodeId + ATTRDECL_PARENT] = node;
    }

    /**
     * @return parsed qualified name of the AttrDecl
     */
    QxName xdkGetQxName()
    {
        return (QxName)data[(int)nodeId + ATTRDECL_QXNAME];
    }

    void xdkSetQxName(QxName qname)
    {
        data[(int)nodeId + ATTRDECL_QXNAME] = qname;
    }

    /**
     * Get a default value for this Attribute;
     **/

    String xdkGetAttrDeclDefault()
    {
        return (String)data[(int)nodeId + ATTRDECL_DEFAULT];
    }

    void xdkSetAttrDeclDefault(String value)
    {
        data[(int)nodeId + ATTRDECL_DEFAULT] = value;
    }

    /**
     * Get enumeration values associated with this Attribute;
     **/
    Vector xdkGetEnumValues()
    {
        return (Vector)data[(int)nodeId + ATTRDECL_ENUMVAL];
    }

    void xdkSetEnumValue(Vector value)
    {
        data[(int)nodeId + ATTRDECL_ENUMVAL] = value;
    }

    /**
     * Get internal DOM array size to manage inheritance mechanisms
     */
    int xdkGetNodeArraySize()
    {
        // Five slots, offsets 0 through 4, reserved per declaration in data.
        return ATTRDECL_DATASZ;
    }

    /**
     * Duplicate this node
     */
    XMLNode xdkCopyNode(XMLDocument target, int deep)
    {
        // The copy shares the DTD, name, default and the very same Vector of values by reference,
        // gets no parent, and keeps the EXTERNAL bit; user data handlers are then notified with an
        // opcode derived from deep.
        AttrDecl newdecl = (AttrDecl)target.createNodeFromType((short) 14);
        newdecl.attpres = attpres ;
        newdecl.atttype = atttype ;
        newdecl.xdkSetDTD(xdkGetDTD());
        newdecl.xdkSetParentNode(null) ;
        newdecl.xdkSetQxName(xdkGetQxName());
        newdecl.xdkSetAttrDeclDefault(xdkGetAttrDeclDefault());
        newdecl.xdkSetEnumValue(xdkGetEnumValues());
        newdecl.setNodeFlag(EXTERNAL,isNodeFlag(EXTERNAL));
        callUserDataHandlers(getUserDataHandlerOpcode(deep),newdecl);
        return(newdecl) ;
    }

    void print(XMLOutputStream ops, boolean extOnly) throws IOException
    {
        // Prints only declarations whose EXTERNAL bit equals extOnly, so one pass can emit the
        // external set and another the internal set. For example, element img, attribute fmt, type
        // NOTATION with values gif and png, presence IMPLIED and no default writes ATTLIST img fmt
        // NOTATION (gif|png) #IMPLIED followed by a space and the closing bracket.
        if (extOnly == isNodeFlag(EXTERNAL))
        {
            ops.writeChars("<!ATTLIST ");
            ops.writeChars(getParentNode().getNodeName()+" ");
            ops.writeChars(getNodeName()+" ");
            // ENUMERATION maps to an empty table entry, so its type word is skipped and only the
            // value list is written.
            if (atttype != ENUMERATION)
                ops.writeChars(attrDeclTypes[atttype]+" ");

            if (atttype == ENUMERATION || atttype == NOTATION)
            {
                Vector ev = getEnumerationValues();
                // The list must hold at least one value, because element 0 is written before the
                // loop starts.
                int sz = ev.size();
                ops.write('(');
                ops.writeChars((String)ev.elementAt(0));
                for (int k = 1; k < sz; k++)
                {
                    ops.write('|');
                    ops.writeChars((String)ev.elementAt(k));
                }
                ops.write(')');
                ops.write(' ');
            }

            // Index 0 of attrDeclPresence is null, which is why DEFAULT is excluded here.
            if (attpres != DEFAULT)
            {
                ops.writeChars(attrDeclPresence[attpres]);
                ops.write(' ');
            }
            // A default is written as a quoted string whatever the presence, FIXED included.
            if (getDefaultValue() != null)
                ops.writeQuotedString(getDefaultValue());

            ops.writeChars(">");

            ops.writeNewLine(); // support for formated output
        }
    }

    public AttrDecl()
    {
    }


    /**
     * Sets only the type and the name; presence stays 0, which is DEFAULT.
     */
    AttrDecl(String name, int attrtype)
    {
        atttype = attrtype;
        xdkSetQxName(QxNameHash.create("", name, "", name));
    }

    /**
     * Array of strings representing attribute declaration types (<code>ID</code>,
     * <code>IDREF</code>, <code>IDREFS</code>, etc.)
     */
    static final String[] attrDeclTypes = {
        "CDATA",
        "ID",
        "IDREF",
        "IDREFS",
        "ENTITY",
        "ENTITIES",
        "NMTOKEN",
        "NMTOKENS",
        "NOTATION",
        ""
    };

    /**
     * Array of strings representing attribute declaration presence (<code>#REQUIRED</code>,
     * <code>#IMPLIED</code>, etc.)
     */
    static final String[] attrDeclPresence =
    {
        null,
        "#REQUIRED",
        "#IMPLIED",
        "#FIXED"
    };

    /**
     * Bit tested by print, saved and restored by the serializer and carried over by xdkCopyNode;
     * it lies above the three low bits that select the storage mode.
     */
    static final int EXTERNAL     = 0x80;

    /**
     * Internal data offset for DTD object.
     */
    private static final int ATTRDECL_DTD     = 0;

    /**
     * Internal data offset for parent object.
     */
    private static final int ATTRDECL_PARENT  = 1;

    /**
     * Internal data offset for parsed qualified name
     */
    private static final int ATTRDECL_QXNAME  = 2;

    /**
     * Internal data offset for default value
     */
    private static final int ATTRDECL_DEFAULT = 3;

    /**
     * Internal data offset for list of possible enumerated values
     */
    private static final int ATTRDECL_ENUMVAL = 4;

    /**
     * Number of inherited data elements
     */
    private static final int ATTRDECL_DATASZ = 5;
}
