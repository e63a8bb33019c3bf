package oracle.xml.shade.jdwp;

import java.io.IOException;

/**
 * The reader thread of the XSL debugger: reads each command the debugger sends, has the
 * debugger serve it and writes the reply straight back. It ends when the debugger closes the
 * connection, which lets the transformation go on alone, or when disconnected.
 *
 * @see XSLJDWPSockWriter
 */
class XSLJDWPSockReader implements Runnable
{
    XSLJDWPDebugger jdwpvm;

    /** cleared by disconnect; the loop ends after the command it serves */
    volatile boolean cont = true;

    XSLJDWPSockReader (XSLJDWPDebugger jdwpvm)
    {
        this.jdwpvm = jdwpvm;
    }

    public void run ()
    {
        while (cont) {
            XSLJDWPPacket pkt;
            try {
                pkt = jdwpvm.sockconn.receivePacket();
            }
            catch (IOException ioe) {
                // A read failure is handled like the end of the stream.
                pkt = null;
            }
            if (pkt == null) {
                // end of stream: the debugger is gone, unless this side closed on purpose
                if (cont)
                    jdwpvm.detached();
                break;
            }
            // this side sends no commands that need a reply
            if (pkt.isReply())
                continue;

            // Each reply is written from this thread before the next command is read, so replies
            // go out in command order.
            XSLJDWPPacket reply = jdwpvm.dispatch(pkt);
            try {
                jdwpvm.sockconn.sendPacket(reply, true);
            }
            catch (IOException ioe) {
                System.err.println("Unable to write packet: " + ioe.getMessage());
            }

            // Checked only after the reply is sent, so the debugger still gets the reply to the
            // command that asked to close.
            if (jdwpvm.isClosePending()) {
                try {
                    jdwpvm.sockconn.close();
                }
                catch (IOException ioe) {
                }
                break;
            }
        }
    }

    void disconnect ()
    {
        cont = false;
    }
}
