package oracle.xml.shade.jdwp;

import java.util.Vector;

/**
 * The EventRequest command set (15): keeps the debugger's event requests. Set reads a request
 * with its modifiers and answers its new ID, Clear removes one request, ClearAllBreakpoints
 * removes every breakpoint request.
 */
public class XSLJDWPEventRequestManager extends XSLJDWPCommandSet
    implements XSLJDWPConstants
{
    private Vector requests = new Vector();
    /**
     * IDs start at 1 and rise by one per Set. They are never reused, not after clear and not after
     * a Set that fails on its modifiers.
     */
    private int nextRequestID = 1;

    XSLJDWPEventRequestManager (XSLJDWPDebugger jdwpvm)
    {
        setVM(jdwpvm);
    }

    /**
     * The number of requests in force.
     */
    public synchronized int size ()
    {
        return requests.size();
    }

    /**
     * The request at index i, an XSLJDWPEventRequestGroup.
     */
    public synchronized Object get (int i)
    {
        return requests.elementAt(i);
    }

    /**
     * The request with the given ID, or null.
     */
    synchronized XSLJDWPEventRequestGroup getRequest (int requestID)
    {
        for (int i = 0; i < requests.size(); i++) {
            XSLJDWPEventRequestGroup g = (XSLJDWPEventRequestGroup) requests.elementAt(i);
            if (g.getRequestID() == requestID)
                return g;
        }
        return null;
    }

    /**
     * Drops every request, as when the debugger goes away.
     */
    synchronized void clear ()
    {
        requests.removeAllElements();
    }

    XSLJDWPPacket execute (XSLJDWPPacket cmd)
    {
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream(this.cmd);

        // 1 is Set, 2 is Clear and 3 is ClearAllBreakpoints. Every other command of this set
        // answers NOT_IMPLEMENTED.
        switch (getCommand()) {
        case 1:
            return setCmd();
        case 2:
            return clearCmd();
        case 3:
            return clearAllBreakpointsCmd();
        default:
            return cmd.createErrorReply(ERR_NOT_IMPLEMENTED);
        }
    }

    /**
     * Set: event kind, suspend policy, modifier count and modifiers; the reply is the request ID.
     */
    XSLJDWPPacket setCmd ()
    {
        byte eventKind = cmdStrm.readByte();
        byte suspendPolicy = cmdStrm.readByte();
        int modifiers = cmdStrm.readInt();
        // Refused before any modifier is read. Otherwise a negative count would read none and look
        // like a request with no filter.
        if (modifiers < 0)
            return cmd.createErrorReply(ERR_ILLEGAL_ARGUMENT);

        XSLJDWPEventRequestGroup group;
        synchronized (this) {
            // Only the ID counter needs the lock. The new group is not yet shared while its
            // modifiers are read.
            group = new XSLJDWPEventRequestGroup(nextRequestID++, eventKind, suspendPolicy);
        }
        try {
            group.readModifiers(cmdStrm, modifiers);
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }

        // a step starts from where the transformation stands now
        if (eventKind == EK_SINGLE_STEP) {
            // A step request needs its Step modifier for the thread, size and depth. Without one
            // the request is refused and not kept.
            if (group.getStep() == null)
                return cmd.createErrorReply(ERR_ILLEGAL_ARGUMENT);
            XSLJDWPEventManager em = jdwpvm.xsl.getEventManager();
            // With no event manager yet, the step start is left unset.
            if (em != null)
                em.initStep(group);
        }

        synchronized (this) {
            // A request joins the list only once it is complete, including its step start, so
            // nothing found through get or getRequest is half built.
            requests.addElement(group);
        }
        XSLJDWPUtil.printTrace(jdwpvm.xsl.getXSLDebugProp(),
                               "Event request " + group.getRequestID() + ": kind " + eventKind
                               + ", suspend policy " + suspendPolicy + ", " + modifiers
                               + " modifiers");

        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        replyStrm.writeInt(group.getRequestID());
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Clear: event kind and request ID; an unknown request is no error.
     */
    XSLJDWPPacket clearCmd ()
    {
        byte eventKind = cmdStrm.readByte();
        int requestID = cmdStrm.readInt();
        synchronized (this) {
            // Walks backwards so a removal does not shift the next element to check. ID and kind
            // must both match, and no match still gets an empty reply.
            for (int i = requests.size() - 1; i >= 0; i--) {
                XSLJDWPEventRequestGroup g = (XSLJDWPEventRequestGroup) requests.elementAt(i);
                if (g.getRequestID() == requestID && g.getEventKind() == eventKind)
                    requests.removeElementAt(i);
            }
        }
        return cmd.createReply();
    }

    XSLJDWPPacket clearAllBreakpointsCmd ()
    {
        synchronized (this) {
            // Walks backwards for the same reason as clearCmd.
            for (int i = requests.size() - 1; i >= 0; i--) {
                XSLJDWPEventRequestGroup g = (XSLJDWPEventRequestGroup) requests.elementAt(i);
                if (g.getEventKind() == EK_BREAKPOINT)
                    requests.removeElementAt(i);
            }
        }
        return cmd.createReply();
    }
}
