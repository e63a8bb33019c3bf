package oracle.xml.shade.jdwp;

/**
 * One event of an Event Composite command (command set 64, command 100). Each event writes its
 * kind and the request ID that asked for it, then what its kind carries: the thread for most
 * kinds and the location for stepping, breakpoints and method entry and exit. The composite
 * packet is written through the stream of the event that comes last in its group.
 *
 * @see XSLJDWPEvents
 */
class XSLJDWPEvent implements XSLJDWPConstants
{
    byte eventKind;
    int requestID;
    /**
     * Every event names the one transformation thread unless set otherwise.
     */
    int threadID = XSL_THREAD_ID;
    XSLJDWPLocation location;

    private XSLJDWPPacketStream stream;

    XSLJDWPEvent ()
    {
    }

    XSLJDWPEvent (byte eventKind, int requestID, XSLJDWPLocation location)
    {
        this.eventKind = eventKind;
        this.requestID = requestID;
        this.location = location;
    }

    byte getEventKind () { return eventKind; }
    void setEventKind (byte eventKind) { this.eventKind = eventKind; }
    int getRequestID () { return requestID; }
    int getThreadID () { return threadID; }
    XSLJDWPLocation getLocation () { return location; }

    /**
     * The stream of this event's composite packet; the same stream on every call.
     */
    XSLJDWPPacketStream getPacketStream ()
    {
        // Made once and kept, so the suspend policy and count written first and the records
        // appended later land in one packet.
        if (stream == null)
            stream = new XSLJDWPPacketStream(new XSLJDWPPacket(CS_EVENT, CMD_COMPOSITE));
        return stream;
    }

    /**
     * Appends this event's record to a composite packet.
     */
    void appendPacketStream (XSLJDWPPacketStream stream)
    {
        stream.writeByte(getEventKind());
        stream.writeInt(getRequestID());
        switch (getEventKind()) {
        // VM_DEATH carries only its kind and request ID.
        case EK_VM_DEATH:
            break;
        case EK_SINGLE_STEP:
        case EK_BREAKPOINT:
        case EK_METHOD_ENTRY:
        case EK_METHOD_EXIT:
            stream.writeThreadID(getThreadID());
            stream.writeLocation(getLocation());
            break;
        // Every other kind carries the thread alone.
        default:
            stream.writeThreadID(getThreadID());
        }
    }

    /**
     * Finishes the composite packet of this event alone; the suspend policy and the count must
     * already be in the stream.
     */
    XSLJDWPPacket generatePacket ()
    {
        XSLJDWPPacketStream stream = getPacketStream();
        appendPacketStream(stream);
        // close finishes the packet; calling generatePacket again would append a second record to
        // the same stream.
        stream.close();
        return stream.packet();
    }
}
