package oracle.xml.shade.jdwp;

import java.util.LinkedList;

/**
 * Packets waiting to be written to the debugger, first in first out. The transformation thread
 * adds event packets; the socket writer thread takes them off.
 *
 * @see XSLJDWPSockWriter
 */
public class XSLJDWPOutQueue
{
    private LinkedList queue = new LinkedList();

    XSLJDWPOutQueue ()
    {
    }

    synchronized void add (XSLJDWPPacket packet)
    {
        // A null packet is dropped, so get() returning null always means the queue was empty.
        if (packet != null)
            queue.addLast(packet);
    }

    /**
     * Takes the oldest packet off the queue; null when the queue is empty.
     */
    synchronized Object get ()
    {
        if (queue.isEmpty())
            return null;
        return queue.removeFirst();
    }

    synchronized int size ()
    {
        return queue.size();
    }
}
