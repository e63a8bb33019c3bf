package oracle.xml.shade.jdwp;

import java.util.LinkedList;

import oracle.xml.shade.xslt.XSLStylesheet;

/*
 * Bundle of JDWP Events
 */
public class XSLJDWPEvents implements XSLJDWPConstants
{
    /**
     * Kept as a byte because addToOutQueue writes it with writeByte ahead of the event count in
     * every packet it builds.
     */
    byte suspendPolicy = 2;
    int events;
    /**
     * Events in the order they were added; addToOutQueue reads only the last one to choose how the
     * group is sent.
     */
    LinkedList group;
    XSLStylesheet xss;

    boolean done = false;

    XSLJDWPEvents (XSLStylesheet xss) {
        this.xss = xss;
        init();
    }

    private void init () {
        events = 0;
        group = new LinkedList();
    }

    /*
     * Add current JDWPEvents object into the
     * output queue if no additional Event goes
     * inside this duplex event group.
     */
    void add () {
        addToOutQueue();
    }

    /*
     * Adds an event into this group.
     * Doesn't add into the output queue right away
     * until the group is specified to be "done".
     *
     * @param    event              an event to join the group.
     */
    void add (XSLJDWPEvent event) {
        group.add(event);
        events++;
    }

    /*
     * Specifies what kind of action should be taken when this
     * event is fired. The policy is not ACTUALLY taken, but just
     * referenced by the protocol handler.
     *
     * @param    suspendPolicy.
     */
    void setSuspendPolicy (byte suspendPolicy)
    { this.suspendPolicy = suspendPolicy; }

    byte getSuspendPolicy () { return suspendPolicy; }

    int getEvents () { return events; }
    /**
     * Returns null for any index at or past the count instead of letting the list throw; a
     * negative index is not checked.
     */
    XSLJDWPEvent getEvent (int index) {
        if (index >= events)
            return null;
        return (XSLJDWPEvent)group.get(index);
    }

    /*
     * Specifies this event object is done and ready to be added
     * into the output queue.
     */
    void setCompositeDone () { done = true; }
    /**
     * Clears the done flag along with the events so the same object can collect a new group.
     */
    void reset () {
        done = false;
        events = 0;
        group.clear();
    }
    private boolean canPickupEventGroup () { return done; }

    /*
     * Adds the current JDWPEvents object into the output queue.
     * Before add(), it checks whether the group is ready
     * to be enqueued. The condition is that the status of
     * the group be "done" and flipped by setCompositeDone().
     * The event kinds such as JDWPEvent:VM_START and JDWPEvent:VM_DEATH
     * are processed before the ordinary checkee because they can
     * be fired without the elapsed transition stream related
     * to the other event kinds, thus the reason they cannot be
     * enforced by setCompositeDone().
     */
    private void addToOutQueue () {
        XSLJDWPOutQueue jdwpOutQueue = xss.getJDWPOutQueue();
        if (jdwpOutQueue == null)
            return;
        // An empty group sends nothing, so getLast below never throws on an empty list.
        if (group.size() == 0)
            return;

        XSLJDWPPacket packet = null;

        // Only the last event's kind decides the path, so one of these kinds added last makes the
        // whole group take that path.
        byte eventKind =
            ((XSLJDWPEvent)group.getLast()).getEventKind();

        // These kinds go out alone with a count of 1 and need no setCompositeDone call.
        if (eventKind == 90 ||
            eventKind == 99 ||
            eventKind == 6 ||
            eventKind == 7) {

            XSLJDWPPacketStream stream =
                ((XSLJDWPEvent)group.getLast()).getPacketStream();

            stream.writeByte(getSuspendPolicy());
            stream.writeInt(1);

            XSLJDWPEvent jdwpEvent = (XSLJDWPEvent)group.removeLast();
            packet = jdwpEvent.generatePacket();

            // Kind 90 is sent at once over the debugger's socket instead of through the queue; an
            // IOException there is ignored.
            if (jdwpEvent.getEventKind() == 90) {

                XSLJDWPDebugger jdwpDebugger =
                    xss.getJDWPDebugger();

                try {
                    jdwpDebugger.sockconn.sendPacket(packet, true);
                }
                catch (java.io.IOException e) {}
            }
            else {
                jdwpOutQueue.add(packet);
            }
            // Only this path resets the group, so events added before the removed one are
            // discarded with it.
            reset();
        }

        else if (eventKind == 8) {

            XSLJDWPPacketStream stream =
                ((XSLJDWPEvent)group.getLast()).getPacketStream();

            stream.writeByte(getSuspendPolicy());
            stream.writeInt(1);
            jdwpOutQueue.add(
                ((XSLJDWPEvent)group.getLast()).generatePacket());
        }

        else if (canPickupEventGroup()) {

            XSLJDWPPacketStream stream =
                ((XSLJDWPEvent)group.getLast()).getPacketStream();
            stream.writeByte(getSuspendPolicy());
            // The count written must equal the number of events appended below, e.g. 3 events
            // write 3 and then 3 records.
            stream.writeInt(group.size());

            for (int i = 0; i < group.size(); i++)
                ((XSLJDWPEvent)group.get(i)).appendPacketStream(stream);

            stream.close();
            jdwpOutQueue.add(stream.packet());
        }
    }
}
