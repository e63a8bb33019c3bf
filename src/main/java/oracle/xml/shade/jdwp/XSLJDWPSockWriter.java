package oracle.xml.shade.jdwp;

import java.io.IOException;

/**
 *  This is XSL Socket Writer class.  The debugger VM has to read and write
 *  over the socket concurrently.  This class will be a thread that
 *  takes packets off the writer queue and writes them to the socket.
 * 
 * @see XSLJDWPDebugger.outq
 * @see XSLJDWPSockReader
 */
public class XSLJDWPSockWriter implements Runnable
{
    XSLJDWPDebugger jdwpvm;

    XSLJDWPSockWriter (XSLJDWPDebugger jdwpvm)
    {
        this.jdwpvm = jdwpvm;
    }

    /**
     * Takes each packet off the queue, writes it to the socket and checks whether it is
     * a VM_DEATH packet.  If it is, it disconnects both the reader and writer threads.
     */
    public void run()
    {
        XSLJDWPPacket pkt;
        while (cont) {
            // Polls the queue and sleeps 10 ms when it is empty, since the queue is checked rather
            // than blocked on.
            if (jdwpvm.outq.size() > 0) {
                pkt = (XSLJDWPPacket) jdwpvm.outq.get();
                try {
                    jdwpvm.sockconn.sendPacket (pkt, true);

                    // After the VM death event is sent, both threads are stopped and the
                    // connection is closed once the transformation thread has finished; this loop
                    // then ends as well.
                    if (pkt.isVMDeathEvent()) {
                        jdwpvm.disconnectReader();
                        jdwpvm.disconnectWriter();
                        try {
                            jdwpvm.joinThread (jdwpvm.xslt);
                            jdwpvm.closeConnection();
                        }
                        catch (XSLJDWPException jwe) {
                            // Thrown on close connection
                        }
                        catch (InterruptedException ie) {
                        }
                        disconnect();
                    }
                }
                catch (IOException ioe) {
                    // A write failure drops only this packet; the loop keeps serving the queue.
                    System.err.println ("Unable to write packet: " + ioe.getMessage());
                }
            }
            else {
                try {
                    // avoid busy waiting while the queue is empty
                    Thread.sleep (10);
                }
                catch (InterruptedException ie) {
                }
            }
        }
    }

    void disconnect()
    {
        // Only stops the loop after its current pass; the packet being written is still finished.
        cont = false;
    }

    /**
     * Read by run on the writer thread and cleared by disconnect; it is not volatile, so stopping
     * from another thread relies on the JVM making the change visible.
     */
    boolean cont = true;
}
