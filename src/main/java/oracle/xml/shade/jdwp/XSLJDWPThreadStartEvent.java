package oracle.xml.shade.jdwp;

/**
 * THREAD_START event (kind 6) of the one transformation thread, sent when the transformation
 * begins and a debugger asked for it.
 */
public class XSLJDWPThreadStartEvent extends XSLJDWPEvent
{
    public XSLJDWPThreadStartEvent (int requestID)
    {
        setEventKind(EK_THREAD_START);
        this.requestID = requestID;
        // Always XSL_THREAD_ID, the same ID as in the THREAD_DEATH event, because the debugger
        // sees a single thread.
        this.threadID = XSL_THREAD_ID;
    }
}
