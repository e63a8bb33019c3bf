package oracle.xml.shade.jdwp;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLNodeList;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;

/**
 * The objects the debugger can see and their object IDs, and the ObjectReference (9),
 * StringReference (10) and ArrayReference (13) command sets over them. The top byte of an ID
 * tells its kind: 0x01 a node (class XMLNode), 0x02 a string (class XMLString, a sequence or a
 * Java string), 0x03 a node list (XMLNode[]), 0x04 the characters of a string (char[]). The low
 * bytes count the objects registered so far; an object keeps its ID for the whole transformation.
 * The transformation thread (ID 1) and its thread group (ID 11) are objects as well.
 */
public class XSLJDWPObjectReference extends XSLJDWPCommandSet
    implements XSLJDWPConstants
{
    /** context of the running transformation, to make sequences of strings */
    XSLTContext context;

    /** identity hash codes of the registered objects, in the order they were registered */
    private Vector hashCodes = new Vector();
    /**
     * ids2Objs maps every registered ID, of all four kinds, to its object. objs2Ids maps nodes,
     * strings and string sequences to their IDs. Hashtable keys by equals, so equal Java strings
     * share one ID.
     */
    private Hashtable ids2Objs = new Hashtable();
    private Hashtable objs2Ids = new Hashtable();
    /** node lists and character arrays, keyed by their object */
    private Hashtable arrays2Ids = new Hashtable();
    /**
     * A sequence can hold both a string ID and a char-array ID, since those kinds use separate
     * tables.
     */
    private Hashtable charArrays2Ids = new Hashtable();

    public XSLJDWPObjectReference (XSLTContext context)
    {
        this.context = context;
    }

    Vector getHashCodes () { return hashCodes; }
    Hashtable getIds2Objs () { return ids2Objs; }
    Hashtable getObjs2Ids () { return objs2Ids; }

    // ---- IDs ----

    /**
     * Gives obj the next free ID of the kind base.
     */
    private synchronized Integer register (Object obj, int base, Hashtable objTable)
    {
        // An object already known keeps its first ID.
        Integer id = (Integer) objTable.get(obj);
        if (id != null)
            return id;
        // The low part counts objects of all kinds together. After a node and a string, the next
        // node list gets NODE_ARRAY_ID_BASE + 2.
        int n = base + hashCodes.size();
        // IDs made by the CreateString command are not counted in hashCodes; step over them
        while (ids2Objs.containsKey(new Integer(n)))
            n++;
        id = new Integer(n);
        // hashCodes, ids2Objs and objTable change together under the lock, so hashCodes stays in
        // registration order.
        hashCodes.addElement(new Integer(System.identityHashCode(obj)));
        ids2Objs.put(id, obj);
        objTable.put(obj, id);
        return id;
    }

    Integer generateUniqueNodeID (XMLNode node)
    {
        // 0 is the JDWP null object ID, so a null is never registered.
        if (node == null)
            return new Integer(0);
        return register(node, NODE_ID_BASE, objs2Ids);
    }

    Integer generateUniqueStringID (String s)
    {
        if (s == null)
            return new Integer(0);
        return register(s, STRING_ID_BASE, objs2Ids);
    }

    Integer generateUniqueStringID (OXMLSequence seq)
    {
        if (seq == null)
            return new Integer(0);
        return register(seq, STRING_ID_BASE, objs2Ids);
    }

    Integer generateUniqueArrayID (XMLNodeList list)
    {
        // The cast picks the NodeList overload, so both list types share arrays2Ids.
        return generateUniqueArrayID((NodeList) list);
    }

    Integer generateUniqueArrayID (NodeList list)
    {
        if (list == null)
            return new Integer(0);
        return register(list, NODE_ARRAY_ID_BASE, arrays2Ids);
    }

    Integer generateUniqueCharArrayID (OXMLSequence seq)
    {
        if (seq == null)
            return new Integer(0);
        return register(seq, CHAR_ARRAY_ID_BASE, charArrays2Ids);
    }

    /**
     * Replaces the objects held by object-tagged values with their IDs. A string value is sent
     * as a string reference ('s'), so a debugger shows its text; its object is the sequence the
     * value came from when there is one.
     */
    void generateIDs (XSLJDWPPacketValue[] values)
    {
        for (int i = 0; i < values.length; i++) {
            XSLJDWPPacketValue v = values[i];
            // A value that already holds an Integer has been converted, so a second pass over the
            // same array changes nothing. Non-object values are left alone.
            if (v == null || !v.isObject() || v.getValue() instanceof Integer)
                continue;
            Object obj = v.getValue();
            Integer id;
            if (obj == null) {
                // A null object becomes ID 0 and keeps its tag.
                id = new Integer(0);
            }
            else if (obj instanceof String) {
                // The sequence behind the string is registered rather than the string, so
                // GetValues reads that sequence directly.
                if (v.getData() instanceof OXMLSequence)
                    id = generateUniqueStringID((OXMLSequence) v.getData());
                else
                    id = generateUniqueStringID((String) obj);
                v.setTag(TAG_STRING);
            }
            else if (obj instanceof XMLNode) {
                id = generateUniqueNodeID((XMLNode) obj);
                v.setTag(TAG_OBJECT);
            }
            else if (obj instanceof NodeList) {
                id = generateUniqueArrayID((NodeList) obj);
                v.setTag(TAG_ARRAY);
            }
            else if (obj instanceof OXMLSequence) {
                id = generateUniqueStringID((OXMLSequence) obj);
                v.setTag(TAG_STRING);
            }
            else {
                // Any other object is sent as the text of its toString and registered under that
                // text.
                id = generateUniqueStringID(obj.toString());
                v.setTag(TAG_STRING);
            }
            v.setValue(id);
        }
    }

    private static int kind (int id)
    {
        // Keeps the top byte: 0x02000007 gives 0x02000000, which the switches compare with the
        // *_ID_BASE constants.
        return id & 0xff000000;
    }

    // ---- command sets ----

    XSLJDWPPacket execute (XSLJDWPPacket cmd)
    {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);
        try {
            switch (cmd.cmdSet) {
            case CS_OBJECT_REFERENCE:
                switch (getCommand()) {
                case 1: return referenceTypeCmd();
                case 2: return getValuesCmd();
                case 7: // DisableCollection: objects live as long as the transformation
                case 8: // EnableCollection
                    // The ID is read but not looked up, so an unknown ID also gets an empty reply.
                    cmdStrm.readObjectID();
                    return cmd.createReply();
                case 9: return isCollectedCmd();
                default: break;
                }
                break;
            case CS_STRING_REFERENCE:
                if (getCommand() == 1)
                    return stringValueCmd();
                break;
            case CS_ARRAY_REFERENCE:
                if (getCommand() == 1)
                    return arrayLengthCmd();
                if (getCommand() == 2)
                    return arrayGetValuesCmd();
                break;
            default:
                break;
            }
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }
        // Unhandled commands in a known set, and unknown sets, end up here.
        return cmd.createErrorReply(ERR_NOT_IMPLEMENTED);
    }

    private Object lookup (int id) throws XSLJDWPException
    {
        Object obj = ids2Objs.get(new Integer(id));
        if (obj == null)
            throw new XSLJDWPException(ERR_INVALID_OBJECT);
        return obj;
    }

    /**
     * ReferenceType: the type tag and reference type ID of the object's class.
     */
    XSLJDWPPacket referenceTypeCmd () throws XSLJDWPException
    {
        int id = cmdStrm.readObjectID();
        XSLJDWPVirtualMachine vm = jdwpvm.xsl.getJDWPVirtualMachine();
        byte tag = TYPE_CLASS;
        int refType;
        // the transformation thread and its group are objects too; their classes are made on
        // first use
        if (id == XSL_THREAD_ID)
            return referenceTypeReply(TYPE_CLASS, vm.getClassID("Thread"));
        if (id == XSL_THREAD_GROUP_ID)
            return referenceTypeReply(TYPE_CLASS, vm.getClassID("ThreadGroup"));
        // Called only for its error: an unknown ID throws INVALID_OBJECT here.
        lookup(id);
        switch (kind(id)) {
        case NODE_ID_BASE:       refType = vm.getRefType("XMLNode"); break;
        case STRING_ID_BASE:     refType = vm.getRefType("XMLString"); break;
        case NODE_ARRAY_ID_BASE: refType = vm.getRefType("XMLNode[]"); tag = TYPE_ARRAY; break;
        case CHAR_ARRAY_ID_BASE: refType = vm.getRefType("char[]"); tag = TYPE_ARRAY; break;
        default: throw new XSLJDWPException(ERR_INVALID_OBJECT);
        }
        return referenceTypeReply(tag, refType);
    }

    private XSLJDWPPacket referenceTypeReply (byte tag, int refType)
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeByte(tag);
        replyStrm.writeReferenceTypeID(refType);
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * GetValues: the values of the given fields of a node or string object.
     */
    XSLJDWPPacket getValuesCmd () throws XSLJDWPException
    {
        int id = cmdStrm.readObjectID();
        int fields = cmdStrm.readInt();
        // A negative count would make the array below throw NegativeArraySizeException.
        if (fields < 0)
            throw new XSLJDWPException(ERR_ILLEGAL_ARGUMENT);
        int[] fieldIDs = new int[fields];
        for (int i = 0; i < fields; i++)
            fieldIDs[i] = cmdStrm.readFieldID();

        Object obj = lookup(id);
        XSLJDWPPacketValue[] values;
        switch (kind(id)) {
        case NODE_ID_BASE:
            values = new XSLJDWPNode((XMLNode) obj).generateValues(this, fields, fieldIDs);
            break;
        case STRING_ID_BASE:
            values = new XSLJDWPString(toSequence(obj)).generateValues(this, fields, fieldIDs);
            break;
        // Node lists and char arrays have no fields here.
        default:
            throw new XSLJDWPException(ERR_INVALID_FIELDID);
        }

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            // The values written so far are dropped, because execute answers with the error
            // instead of this reply.
            if (values[i] == null)
                throw new XSLJDWPException(ERR_INVALID_FIELDID);
            replyStrm.writeValue(values[i]);
        }
        replyStrm.close();
        return replyStrm.packet();
    }

    private OXMLSequence toSequence (Object obj)
    {
        if (obj instanceof OXMLSequence)
            return (OXMLSequence) obj;
        // An object registered as a Java string is made into a new sequence on each call.
        return XSLJDWPUtil.toOXMLSequence(XSLJDWPUtil.toString(obj), context);
    }

    XSLJDWPPacket isCollectedCmd () throws XSLJDWPException
    {
        int id = cmdStrm.readObjectID();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        // An unknown ID is reported as collected rather than as an error.
        replyStrm.writeBoolean(!ids2Objs.containsKey(new Integer(id)));
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * StringReference Value: the text of a string object.
     */
    XSLJDWPPacket stringValueCmd () throws XSLJDWPException
    {
        int id = cmdStrm.readObjectID();
        Object obj = lookup(id);
        // The lookup comes first, so an unknown ID gives INVALID_OBJECT and a known non-string
        // gives INVALID_STRING.
        if (kind(id) != STRING_ID_BASE)
            throw new XSLJDWPException(ERR_INVALID_STRING);
        String s = XSLJDWPUtil.toString(obj);
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeString(s == null ? "" : s);
        replyStrm.close();
        return replyStrm.packet();
    }

    private String chars (Object obj)
    {
        String s = XSLJDWPUtil.toString(obj);
        return (s == null) ? "" : s;
    }

    XSLJDWPPacket arrayLengthCmd () throws XSLJDWPException
    {
        int id = cmdStrm.readObjectID();
        Object obj = lookup(id);
        int length;
        if (kind(id) == NODE_ARRAY_ID_BASE)
            length = ((NodeList) obj).getLength();
        else if (kind(id) == CHAR_ARRAY_ID_BASE)
            length = chars(obj).length();
        else
            throw new XSLJDWPException(ERR_INVALID_ARRAY);
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeInt(length);
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * ArrayReference GetValues: a region of a node list (tagged node IDs) or of the characters
     * of a string (untagged chars).
     */
    XSLJDWPPacket arrayGetValuesCmd () throws XSLJDWPException
    {
        int id = cmdStrm.readObjectID();
        int first = cmdStrm.readInt();
        int length = cmdStrm.readInt();
        Object obj = lookup(id);

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        if (kind(id) == NODE_ARRAY_ID_BASE) {
            NodeList list = (NodeList) obj;
            // Checked before anything is written, so a bad region leaves no partial reply.
            checkRegion(first, length, list.getLength());
            replyStrm.writeByte(TAG_OBJECT);
            replyStrm.writeInt(length);
            for (int i = first; i < first + length; i++) {
                Node n = list.item(i);
                // Each item gets its ID as it is sent, so the debugger can ask about it next. An
                // item that is not an XMLNode is sent as null (0).
                Integer nid = (n instanceof XMLNode) ? generateUniqueNodeID((XMLNode) n)
                    : new Integer(0);
                replyStrm.writeValue(new XSLJDWPPacketValue(TAG_OBJECT, nid));
            }
        }
        else if (kind(id) == CHAR_ARRAY_ID_BASE) {
            String s = chars(obj);
            checkRegion(first, length, s.length());
            // A JDWP array region is one tag byte and a count, then each object value with its own
            // tag and each char without one.
            replyStrm.writeByte(TAG_CHAR);
            replyStrm.writeInt(length);
            for (int i = first; i < first + length; i++)
                replyStrm.writeChar(s.charAt(i));
        }
        else {
            throw new XSLJDWPException(ERR_INVALID_ARRAY);
        }
        replyStrm.close();
        return replyStrm.packet();
    }

    private static void checkRegion (int first, int length, int size) throws XSLJDWPException
    {
        // Example with size 5: first 3 with length 2 passes, and length 3 fails. A length of 0
        // passes for any first from 0 up to size.
        if (first < 0 || length < 0 || first + length > size)
            throw new XSLJDWPException(ERR_INVALID_INDEX);
    }
}
