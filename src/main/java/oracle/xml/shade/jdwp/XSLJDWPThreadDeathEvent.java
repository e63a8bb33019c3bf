package oracle.xml.shade.jdwp;

/**
 * THREAD_DEATH event (kind 7) of the one transformation thread, sent when the transformation
 * ends and a debugger asked for it.
 */
public class XSLJDWPThreadDeathEvent extends XSLJDWPEvent
{
    public XSLJDWPThreadDeathEvent (int requestID)
    {
        setEventKind(EK_THREAD_DEATH);
        this.requestID = requestID;
        // Always XSL_THREAD_ID, the same ID as in the THREAD_START event, because the debugger
        // sees a single thread.
        this.threadID = XSL_THREAD_ID;
    }
}
