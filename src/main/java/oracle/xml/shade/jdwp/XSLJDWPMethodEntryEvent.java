package oracle.xml.shade.jdwp;

class XSLJDWPMethodEntryEvent extends XSLJDWPEvent
{
    XSLJDWPMethodEntryEvent () {
        setEventKind((byte) 40);
    }
    XSLJDWPMethodEntryEvent (XSLJDWPLocation location) {
        setEventKind((byte) 40);
        this.location = location;
    }
    XSLJDWPMethodEntryEvent
        (int requestID, int threadID, XSLJDWPLocation location) {
        setEventKind((byte) 40);
        this.requestID = requestID;
        this.threadID = threadID;
        this.location = location;
    }
    @Override
    void appendPacketStream (XSLJDWPPacketStream stream) {
        stream.writeByte(getEventKind());
        stream.writeInt(getRequestID());
        stream.writeThreadID(getThreadID());
        stream.writeLocation(getLocation());
    }
}
