/*
 * Carries one exception event: the location where it was raised, the exception object ID and the
 * catch location. generatePacket serializes it into the event's own packet stream as kind, request
 * ID, thread ID, location, exception and catch location, in that order. Every constructor sets the
 * event kind first, so any instance reports the same kind whichever constructor built it.
 */
package oracle.xml.shade.jdwp;

public class XSLJDWPExceptionEvent extends XSLJDWPEvent
{
    long exception;
    XSLJDWPLocation catchLocation;
    XSLJDWPExceptionEvent () {
        setEventKind((byte) 4);
    }
    /**
     * requestID, threadID and location are inherited fields of XSLJDWPEvent, filled here directly
     * rather than through setters.
     */
    XSLJDWPExceptionEvent (int requestID, int threadID) {
        setEventKind((byte) 4);
        this.requestID = requestID;
        this.threadID = threadID;
    }
    XSLJDWPExceptionEvent (XSLJDWPLocation location) {
        setEventKind((byte) 4);
        this.location = location;
    }
    XSLJDWPExceptionEvent
        (XSLJDWPLocation location,
         long exception,
         XSLJDWPLocation catchLocation) {
        setEventKind((byte) 4);
        this.location = location;
        this.exception = exception;
        this.catchLocation = catchLocation;
    }

    long getException () { return exception; }
    void setException (long exception) {}
    void setCatchLocation (XSLJDWPLocation catchLocation) {}
    @Override
    XSLJDWPPacket generatePacket () {

        // The stream is closed only after all six fields are written, and the packet is taken from
        // it only after that.
        XSLJDWPPacketStream stream = getPacketStream();

        stream.writeByte(getEventKind());
        stream.writeInt(getRequestID());
        stream.writeThreadID(getThreadID());
        stream.writeLocation(getLocation());
        stream.writeTaggedObjectID(getException());
        stream.writeLocation(catchLocation);
        stream.close();

        return stream.packet();
    }
}
