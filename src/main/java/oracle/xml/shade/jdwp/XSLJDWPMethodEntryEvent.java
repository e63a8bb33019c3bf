/*
 * A method-entry event that writes its kind, request ID, thread ID and location into a stream
 * supplied by the caller rather than its own packet. XSLJDWPEvents does this when it puts a
 * finished group of events into one composite packet.
 */
package oracle.xml.shade.jdwp;

class XSLJDWPMethodEntryEvent extends XSLJDWPEvent
{
    XSLJDWPMethodEntryEvent () {
        setEventKind(EK_METHOD_ENTRY);
    }
    XSLJDWPMethodEntryEvent (XSLJDWPLocation location) {
        setEventKind(EK_METHOD_ENTRY);
        this.location = location;
    }
    XSLJDWPMethodEntryEvent
        (int requestID, int threadID, XSLJDWPLocation location) {
        setEventKind(EK_METHOD_ENTRY);
        this.requestID = requestID;
        this.threadID = threadID;
        this.location = location;
    }
    /**
     * Writes no header and does not close the stream; the caller writes the suspend policy and the
     * count first, and closes the stream after all events.
     */
    @Override
    void appendPacketStream (XSLJDWPPacketStream stream) {
        stream.writeByte(getEventKind());
        stream.writeInt(getRequestID());
        stream.writeThreadID(getThreadID());
        stream.writeLocation(getLocation());
    }
}
