/*
 * Serves the debugger's stack-frame GetValues and SetValues requests for an XSL transformation.
 * execute stores the packet and its read stream, and each handler reads the thread id, frame id
 * and slot data from that stream. Frame id n selects entry n-1 of the XSL VM's frame-value list,
 * which is a list of that frame's local-variable sequences. Slots 0, 1 and 2 stand for the context
 * position, size and node of the XSLTContext set through setXSLTContext, and slot 3 onward selects
 * local variables, starting with list entry 0. Reads convert values into packet values and hand
 * them to generateIDs before writing; writes change the context or the sequence in place.
 */
package oracle.xml.shade.jdwp;

import java.util.LinkedList;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLTContext;

public class XSLJDWPStackFrame extends XSLJDWPCommandSet
    implements XSLJDWPConstants
{
    /**
     * Command 1 reads slot values and command 2 sets them; any other command gets
     * ERR_NOT_IMPLEMENTED.
     */
    XSLJDWPPacket execute(XSLJDWPPacket cmd)
    {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream (this.cmd);

        XSLJDWPPacket reply;
        switch (getCommand()) {
            case 1:
                reply = getValuesCmd();
                break;

            case 2:
                reply = setValuesCmd();
                break;

            default:
                reply = cmd.createErrorReply(ERR_NOT_IMPLEMENTED);
        }

        return reply;
    }

    // Context of the running transformation
    XSLTContext context;

    /**
     * This should be set each time a new context is created
     */
    public void setXSLTContext (XSLTContext context)
    {
        this.context = context;
    }


    /**
     * Unlike getValuesCmd, this handler is synchronized on this instance.
     */
    synchronized XSLJDWPPacket setValuesCmd()
    {
        int threadID = cmdStrm.readThreadID();
        int frameID = cmdStrm.readFrameID();
        // The slot entries after the count are not read here; setValuesData reads them straight
        // from cmdStrm, so the stream must still be positioned just after the count.
        int slots = cmdStrm.readInt();

        try {
            // Valid frame ids are 1..size. For example, with 3 frames, ids 1 to 3 are accepted and
            // 0 and 4 are rejected.
            if (frameID > jdwpvm.xsl.getFrameValues().size() ||
                frameID <= 0) {
                throw new XSLJDWPException (ERR_INVALID_FRAMEID);
            }
            setValuesData (threadID, frameID, slots);
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply (e.errorCode());
        }

        // On success the reply carries no data. If an error is thrown partway, slots handled
        // before it have already been changed.
        return cmd.createReply();
    }

    XSLJDWPPacket getValuesCmd()
    {
        int threadID = cmdStrm.readThreadID();
        int frameID = cmdStrm.readFrameID();
        int slots = cmdStrm.readInt();
        // A negative count is refused before it is used as an array size.
        if (slots < 0) {
            return cmd.createErrorReply (ERR_ILLEGAL_ARGUMENT);
        }
        int[] slotID = new int[slots];
        byte[] types = new byte[slots];

        // Each slot entry is an int slot number followed by a tag byte; the tags are passed along,
        // but values are chosen by slot number alone.
        for (int i = 0; i < slots; i++) {
            slotID[i] = cmdStrm.readInt();
            types[i] = cmdStrm.readByte();
        }

        XSLJDWPPacketValue[] values = null;
        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (cmd.createReply());

        try {
            if (frameID > jdwpvm.xsl.getFrameValues().size() ||
                frameID <= 0) {
                throw new XSLJDWPException (ERR_INVALID_FRAMEID);
            }
            values = generateGetValuesData (threadID, frameID, slots, slotID, types);
            int valueLength = values.length;
            replyStrm.writeInt (valueLength);

            if (valueLength == 0) {
                replyStrm.close();
                return replyStrm.packet();
            }

            jdwpvm.xsl.getJDWPObjectReference().generateIDs (values);

            for (int i = 0; i < valueLength; i++) {
                replyStrm.writeValue (values[i]);
            }
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply (e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    // slot codes:
    // 0 = context position
    // 1 = context size
    // 2 = context node
    // higher slots map to the frame's local variables

    private Integer getContextPosData() throws XSLException {
        Integer pos = null;

        // Without a context, position and size are reported as -1.
        if (context == null) {
            pos = new Integer (-1);
        }
        else {
            pos = new Integer (context.getContextPosition());
        }
        return pos;
    }

    private void setContextPosData(int pos)
    {
        // There is no null case here, so a context must already be set.
        context.setContextPosition (pos);
    }

    private Integer getContextSizeData() throws XSLException {
        Integer size = null;

        if (context == null) {
            size = new Integer (-1);
        }
        else {
            size = new Integer (context.getContextSize());
        }
        return size;
    }

    private void setContextSizeData(int size)
    {
        context.setContextSize (size);
    }

    private XMLNode getContextNodeData() throws XSLException {
        // Without a context the node is null, and that null is passed on to generateUniqueNodeID.
        if (context == null) {
            return null;
        }
        return context.getJDWPContextNode();
    }

    private void setValuesData (int threadID, int frameID, int slots)
        throws XSLJDWPException
    {
        // Frame ids were checked by the caller, so frameID-1 is within the frame list.
        LinkedList stack = (LinkedList) jdwpvm.xsl.getFrameValues().get (frameID-1);
        OXMLSequence value = null;
        int previousSlotIndex = -1;
        
        int slotIndex;
        for (int i = 0; i < slots; i++) {
            slotIndex = cmdStrm.readInt();

            // Trying to set the context position
            if (slotIndex == 0) {
                // The tag byte is read and dropped, and the new value is read as an int.
                int type = cmdStrm.readByte();
                int pos = cmdStrm.readInt();
                setContextPosData (pos);
            }
            // trying to set the context size
            else if (slotIndex == 1) {
                int type = cmdStrm.readByte();
                int size = cmdStrm.readInt();
                setContextSizeData (size);
            }
            // the context node: nothing to set
            else if (slotIndex == 2) {
                // For slot 2 nothing beyond the slot number is read from the stream.
                continue;
            }
            else {
                // Local variables start at slot 3, stack index 0, as generateGetValuesData reads
                // them.
                int stackIndex = slotIndex - 3;
                // Slot 3 maps to stack index 0. A slot past the last local throws error 35; for
                // example, slot 5 with 2 locals gives index 2.
                if (stackIndex < 0 || stackIndex >= stack.size()) {
                    throw new XSLJDWPException ((short) 35);
                }
                value = (OXMLSequence) stack.get (stackIndex);

                byte type = cmdStrm.readByte();

                // Only boolean and double tags change the sequence; other tags change nothing and
                // read no value.
                switch (type) {
                    case TAG_BOOLEAN:
                        XPathSequence.setBooleanValue (value, cmdStrm.readBoolean());
                        break;

                    case TAG_DOUBLE:
                        XPathSequence.setNumberValue (value, cmdStrm.readDouble());
                        break;
                }
            }
        }
    }

    private XSLJDWPPacketValue[] generateGetValuesData (int threadID, int frameID, int slots, 
                                                        int[] slotID, byte[] types) 
        throws XSLJDWPException
    {
        // three context slots precede the local variables
        LinkedList stack = (LinkedList) jdwpvm.xsl.getFrameValues().get (frameID-1);
        // The three context slots come before the local variables.
        int baseSlots = 3;
        // For example, 2 locals give 5 addressable slots.
        int stackLength = stack.size() + baseSlots;
        XSLJDWPPacketValue[] values = new XSLJDWPPacketValue[slots];
        XSLJDWPPacketValue value = null;

        for (int i = 0; i < slots; i++) {
            // This compares the request index i, not the slot number, so with 2 locals every
            // request after the fifth gets a null-converted value, whatever its slot id.
            if (i >= stackLength) {
                value = XSLJDWPUtil.convertXPathSequence2PacketValue (null);
                values[i] = value;
                continue;
            }

            int stackIndex = slotID[i] - baseSlots;
            int pos = slotID[i];

            try {
                // baseSlots - 3, - 2 and - 1 are slots 0, 1 and 2: context position, context size
                // and context node.
                if (pos == baseSlots - 3) {
                    value = new XSLJDWPPacketValue (TAG_INT, getContextPosData()); 
                }
                else if (pos == baseSlots - 2) {
                    value = new XSLJDWPPacketValue (TAG_INT, getContextSizeData()); 
                }
                else if (pos == baseSlots - 1) {
                    // ID must be generated
                    Integer id = jdwpvm.xsl.getJDWPObjectReference().generateUniqueNodeID (getContextNodeData());
                    value = new XSLJDWPPacketValue (TAG_OBJECT, id); 
                }
                // let the actual local variables follow
                else if (stackIndex >= stack.size()) {
                    value = XSLJDWPUtil.convertXPathSequence2PacketValue (null);
                }
                else if (stackIndex >= 0) {
                    OXMLSequence seq = (OXMLSequence) stack.get (stackIndex);
                    value = XSLJDWPUtil.convertXPathSequence2PacketValue (seq);
                    // After conversion, the original sequence is attached to the packet value with
                    // setData.
                    value.setData (seq);
                }
                values[i] = value;
            }
            catch (XSLException e) {
                // An XSLException from the context getters is rethrown as ERR_INVALID_OBJECT, and
                // the caller turns it into an error reply.
                throw new XSLJDWPException (e, ERR_INVALID_OBJECT);
            }
        }
        return values;
    }
}
