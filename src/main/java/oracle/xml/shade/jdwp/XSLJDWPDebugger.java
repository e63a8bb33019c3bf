package oracle.xml.shade.jdwp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.xslt.XSLStylesheet;

/**
 * The debug agent of one transformation. run() opens the socket transport: it listens on this
 * machine's loopback address (or the host the settings name) for a debugger to attach, or
 * attaches to a listening debugger, and does the JDWP handshake. A reader thread then serves the
 * debugger's commands through the command sets of the stylesheet, and a writer thread sends the
 * event packets of the out queue; VM_START goes out at once.
 *
 * @see XSLJDWPSockReader
 * @see XSLJDWPSockWriter
 */
public class XSLJDWPDebugger implements XSLJDWPConstants
{
    /** the socket to the debugger; packets in both directions go through it */
    static class Connection
    {
        private Socket socket;
        private DataInputStream in;
        private OutputStream out;
        /** set once the VM_DEATH event has been written */
        volatile boolean deathSent = false;

        Connection (Socket socket) throws IOException
        {
            this.socket = socket;
            // Replies and events are small packets; without this the socket could hold them back
            // waiting for more data.
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // Buffered: nothing reaches the debugger until a flush, so a packet sent with flush
            // false stays in the buffer.
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        /**
         * The debugger sends "JDWP-Handshake" first, whichever side connected; this side answers
         * with the same 14 bytes.
         */
        void handshake (int timeout) throws IOException
        {
            byte[] expected = HANDSHAKE.getBytes(StandardCharsets.US_ASCII);
            byte[] got = new byte[expected.length];
            // The timeout bounds only the handshake read.
            socket.setSoTimeout(timeout);
            // Throws when the debugger closes before all 14 bytes arrive, or when the timeout
            // passes.
            in.readFully(got);
            // Later reads on the reader thread must block for as long as the debugger stays idle;
            // keeping the timeout would end them with an exception.
            socket.setSoTimeout(0);
            for (int i = 0; i < expected.length; i++) {
                if (got[i] != expected[i])
                    throw new IOException("JDWP handshake failed: received \""
                                          + new String(got, StandardCharsets.US_ASCII) + "\"");
            }
            // Same lock as sendPacket, so the handshake reply never interleaves with a packet.
            synchronized (this) {
                out.write(expected);
                out.flush();
            }
        }

        /**
         * Writes one packet; packets of the reader, the writer and the transformation thread do
         * not interleave.
         */
        synchronized void sendPacket (XSLJDWPPacket packet, boolean flush) throws IOException
        {
            packet.write(out);
            if (flush)
                out.flush();
            // Set once the bytes are written, even when they are still in the buffer.
            if (packet.isVMDeathEvent())
                deathSent = true;
        }

        /**
         * The next packet from the debugger, or null at the end of the stream.
         */
        XSLJDWPPacket receivePacket () throws IOException
        {
            return XSLJDWPPacket.read(in);
        }

        boolean isClosed ()
        {
            return socket.isClosed();
        }

        void close () throws IOException
        {
            socket.close();
        }
    }

    /** how long the handshake may take, in milliseconds */
    static final int HANDSHAKE_TIMEOUT = 30000;

    /** how long closing waits for the transformation thread, in milliseconds */
    static final int JOIN_TIMEOUT = 1000;

    /** how long the transformation waits for its VM_DEATH event to go out, in milliseconds */
    static final int DEATH_TIMEOUT = 2000;

    XSLStylesheet xsl;
    /** the transformation thread, which called run() */
    Thread xslt;
    XSLJDWPOutQueue outq = new XSLJDWPOutQueue();
    Connection sockconn;

    private XSLJDWPEventRequestManager eventRequestManager;
    private String transport = "dt_socket";
    private boolean server = true;
    private String hostName;
    private int port;
    private boolean suspend = true;
    private PrintStream err = System.err;

    /**
     * Written by the reader and read by the transformation thread, so volatile.
     */
    private volatile boolean dispose = false;
    private volatile boolean closePending = false;
    private XSLJDWPSockReader reader;
    private XSLJDWPSockWriter writer;
    private Thread readerThread;

    public XSLJDWPDebugger (XSLStylesheet xsl)
    {
        this.xsl = xsl;
        eventRequestManager = new XSLJDWPEventRequestManager(this);
    }

    public void setTransportType (String transport) { this.transport = transport; }
    public void setServer (boolean server) { this.server = server; }
    public void setHostName (String hostName) { this.hostName = hostName; }
    public void setPort (int port) { this.port = port; }
    public void setSuspend (boolean suspend) { this.suspend = suspend; }

    public void setErrorStream (OutputStream out)
    {
        // null restores System.err; any other stream is wrapped with autoflush, so each message
        // appears at once.
        if (out == null)
            err = System.err;
        else if (out instanceof PrintStream)
            err = (PrintStream) out;
        else
            err = new PrintStream(out, true);
    }

    boolean getSuspend () { return suspend; }

    public XSLJDWPEventRequestManager getEventRequestManager () { return eventRequestManager; }

    public XSLJDWPOutQueue getOutQueue () { return outq; }

    Thread getXSLThread () { return xslt; }

    /**
     * True once the debugger has let go (Dispose) or gone away; the transformation then no
     * longer waits.
     */
    public boolean getDispose () { return dispose; }

    /**
     * Disposing cancels every event request.
     */
    public void setDispose (boolean dispose)
    {
        this.dispose = dispose;
        if (dispose)
            eventRequestManager.clear();
    }

    boolean isConnected ()
    {
        return sockconn != null && !sockconn.isClosed();
    }

    /**
     * Waits, for a short while at most, until the writer thread has sent VM_DEATH, so the event
     * is not lost when the application ends right after the transformation.
     */
    void awaitVMDeathSent ()
    {
        // Polls every 10 ms for at most DEATH_TIMEOUT; ends early when the connection closes or
        // the thread is interrupted.
        long end = System.currentTimeMillis() + DEATH_TIMEOUT;
        while (isConnected() && !sockconn.deathSent && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ie) {
                return;
            }
        }
    }

    /**
     * Connects to the debugger, starts the reader and writer threads and sends VM_START. On
     * failure the message goes to the error stream and to the stylesheet, which then does not
     * transform.
     */
    public void run ()
    {
        // Recorded before any check, so joinThread and getXSLThread see the transformation thread
        // even after a failed start.
        xslt = Thread.currentThread();
        if (transport == null || !transport.equals("dt_socket")) {
            fail("JDWP transport " + transport + " is not supported; use dt_socket");
            return;
        }
        try {
            // With no host named, only the loopback address listens or is connected to.
            InetAddress addr = (hostName == null)
                ? InetAddress.getLoopbackAddress() : InetAddress.getByName(hostName);
            Socket socket;
            if (server) {
                // Backlog 1 for the one debugger. Port 0 lets the system pick; the printed port is
                // the one really bound.
                ServerSocket ss = new ServerSocket(port, 1, addr);
                try {
                    err.println("Listening for transport dt_socket at address: "
                                + ss.getLocalPort());
                    err.flush();
                    socket = ss.accept();
                }
                finally {
                    // Closed after the one accept, so no second debugger can attach.
                    ss.close();
                }
            }
            else {
                socket = new Socket(addr, port);
            }
            sockconn = new Connection(socket);
            sockconn.handshake(HANDSHAKE_TIMEOUT);
        }
        catch (IOException e) {
            // A socket that connected but failed the handshake is closed before reporting.
            if (sockconn != null) {
                try {
                    sockconn.close();
                }
                catch (IOException ce) {
                }
            }
            fail("JDWP connection failed: " + e.getMessage());
            return;
        }
        XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "JDWP debugger connected");

        // The writer runs before VM_START is queued, and the reader before the transformation may
        // wait on it, so the Resume can be served.
        writer = new XSLJDWPSockWriter(this);
        Thread writerThread = new Thread(writer, "XSL JDWP writer");
        // Daemon threads do not keep the JVM alive after the application ends; awaitVMDeathSent
        // covers the last event.
        writerThread.setDaemon(true);
        writerThread.start();

        reader = new XSLJDWPSockReader(this);
        readerThread = new Thread(reader, "XSL JDWP reader");
        readerThread.setDaemon(true);
        readerThread.start();

        // Last, once both threads run; with suspend set, the transformation then waits for a
        // Resume the reader must serve.
        xsl.fireVMSTART();
    }

    private void fail (String message)
    {
        err.println(message);
        err.flush();
        xsl.setJDWPErrorMesg(message);
        // Disposing keeps the transformation from waiting on a debugger that never came.
        setDispose(true);
    }

    /**
     * Serves one command of the debugger and returns the reply.
     */
    XSLJDWPPacket dispatch (XSLJDWPPacket cmd)
    {
        XSLJDWPCommandSet set = null;
        switch (cmd.cmdSet) {
        case CS_VIRTUAL_MACHINE:
            // Resume of a transformation that is not suspended does nothing
            if (cmd.cmd == 9 && xsl.getSuspendCount() <= 0)
                return cmd.createReply();
            // Command 2, ClassesBySignature, is answered here instead of by the VirtualMachine
            // set.
            if (cmd.cmd == 2)
                return classesBySignatureCmd(cmd);
            set = xsl.getJDWPVirtualMachine();
            break;
        case CS_REFERENCE_TYPE:
            set = xsl.getJDWPReferenceType();
            break;
        case CS_CLASS_TYPE:
            return classTypeCmd(cmd);
        case CS_METHOD:
            set = xsl.getJDWPMethod();
            break;
        case CS_OBJECT_REFERENCE:
        case CS_STRING_REFERENCE:
        case CS_ARRAY_REFERENCE:
            set = xsl.getJDWPObjectReference();
            // String and array commands go through the object reference set; with no such set,
            // every object ID is invalid.
            if (set == null)
                return cmd.createErrorReply(ERR_INVALID_OBJECT);
            break;
        case CS_THREAD_REFERENCE:
            if (cmd.cmd == 2 || cmd.cmd == 3 || cmd.cmd == 12)
                return threadSuspensionCmd(cmd);
            set = xsl.getJDWPThreadReference();
            break;
        case CS_THREAD_GROUP_REFERENCE:
            return threadGroupCmd(cmd);
        case CS_EVENT_REQUEST:
            set = eventRequestManager;
            break;
        case CS_STACK_FRAME:
            set = xsl.getJDWPStackFrame();
            if (set == null)
                return cmd.createErrorReply(ERR_INVALID_FRAMEID);
            break;
        default:
            break;
        }
        // Unknown command sets, and sets the stylesheet has not created, answer NOT_IMPLEMENTED.
        if (set == null)
            return cmd.createErrorReply(ERR_NOT_IMPLEMENTED);

        XSLJDWPPacket reply;
        // A set holds the command and stream being served in fields, so two commands must not run
        // through one set at once.
        synchronized (set) {
            set.setVM(this);
            try {
                reply = set.execute(cmd);
            }
            catch (RuntimeException e) {
                XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(),
                                       "JDWP command " + cmd + " failed: " + e);
                reply = cmd.createErrorReply(ERR_INTERNAL);
            }
        }
        // The debugger waits for a reply to every command, so a missing one still gets an error
        // reply.
        if (reply == null)
            reply = cmd.createErrorReply(ERR_INTERNAL);
        return reply;
    }

    /**
     * ClassType: the stylesheet classes have no superclass (Superclass answers the null class).
     */
    private XSLJDWPPacket classTypeCmd (XSLJDWPPacket cmd)
    {
        if (cmd.cmd != 1)
            return cmd.createErrorReply(ERR_NOT_IMPLEMENTED);
        XSLJDWPPacketStream in = new XSLJDWPPacketStream(cmd);
        // The class argument is read only to consume it; every class gets the same answer.
        in.readReferenceType();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        // ID 0 is the null reference type.
        replyStrm.writeReferenceTypeID(0);
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * VirtualMachine ClassesBySignature: the classes whose signature, as AllClasses gives it,
     * equals the one asked for, with their type tag, ID and status.
     */
    private XSLJDWPPacket classesBySignatureCmd (XSLJDWPPacket cmd)
    {
        XSLJDWPPacketStream in = new XSLJDWPPacketStream(cmd);
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        try {
            String signature = in.readString();
            Vector found = new Vector();
            Hashtable classes = xsl.getJDWPVirtualMachine().getAllClassesByID();
            // Hashtable methods lock on the table itself, so holding that lock keeps the table
            // from changing while its keys are enumerated.
            synchronized (classes) {
                Enumeration ids = classes.keys();
                while (ids.hasMoreElements()) {
                    Integer id = (Integer) ids.nextElement();
                    if (signature.equals(classSignature((String) classes.get(id))))
                        found.addElement(id);
                }
            }
            replyStrm.writeInt(found.size());
            for (int i = 0; i < found.size(); i++) {
                // A signature beginning with "[" names an array type.
                replyStrm.writeByte(signature.startsWith("[") ? TYPE_ARRAY : TYPE_CLASS);
                replyStrm.writeReferenceTypeID(((Integer) found.elementAt(i)).intValue());
                replyStrm.writeInt(xsl.getClassStatus());
            }
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * The signature of a class: made of its URL for a stylesheet document, of its name for a
     * built-in class.
     */
    static String classSignature (String className)
    {
        try {
            // Names that do not parse as a URL throw and take the built-in class form.
            return XSLJDWPUtil.getClassSignature(new URL(className));
        }
        catch (MalformedURLException e) {
            return XSLJDWPUtil.getClassSignature(className);
        }
    }

    /**
     * ThreadReference Suspend (2), Resume (3) and SuspendCount (12): the transformation thread is
     * the only thread, so suspending it suspends the transformation.
     */
    private XSLJDWPPacket threadSuspensionCmd (XSLJDWPPacket cmd)
    {
        XSLJDWPPacketStream in = new XSLJDWPPacketStream(cmd);
        // Any thread other than the one transformation thread is invalid.
        if (in.readThreadID() != XSL_THREAD_ID)
            return cmd.createErrorReply(ERR_INVALID_THREAD);
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        switch (cmd.cmd) {
        case 2:
            xsl.suspendDebugger(true);
            break;
        case 3:
            // Check and resume are one step under the stylesheet's lock, so Resume of an
            // unsuspended thread does nothing, as in dispatch.
            synchronized (xsl) {
                if (xsl.getSuspendCount() > 0)
                    xsl.suspendDebugger(false);
            }
            break;
        default:
            // A count below 0 reads as 0.
            replyStrm.writeInt(Math.max(0, xsl.getSuspendCount()));
        }
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * ThreadGroupReference: the one thread group, named "XSLT", has no parent, the
     * transformation thread and no child groups.
     */
    private XSLJDWPPacket threadGroupCmd (XSLJDWPPacket cmd)
    {
        XSLJDWPPacketStream in = new XSLJDWPPacketStream(cmd);
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
        try {
            if (in.readObjectID() != XSL_THREAD_GROUP_ID)
                return cmd.createErrorReply(ERR_INVALID_THREAD_GROUP);
            switch (cmd.cmd) {
            case 1: // Name
                replyStrm.writeString("XSLT");
                break;
            case 2: // Parent
                // ID 0 is the null thread group: no parent.
                replyStrm.writeThreadGroupID(0);
                break;
            case 3: // Children
                // One thread, then a count of 0 child groups.
                replyStrm.writeInt(1);
                replyStrm.writeThreadID(XSL_THREAD_ID);
                replyStrm.writeInt(0);
                break;
            default:
                return cmd.createErrorReply(ERR_NOT_IMPLEMENTED);
            }
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * The debugger went away without Dispose: the transformation goes on alone.
     */
    void detached ()
    {
        XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "JDWP debugger detached");
        // Disposing first stops the transformation from waiting before the connection goes.
        setDispose(true);
        disconnectWriter();
        try {
            if (sockconn != null)
                sockconn.close();
        }
        catch (IOException e) {
        }
    }

    void disconnectReader ()
    {
        if (reader != null)
            reader.disconnect();
    }

    void disconnectWriter ()
    {
        if (writer != null)
            writer.disconnect();
    }

    /**
     * Waits, for a short while at most, for a thread to end; no wait for the calling thread
     * itself.
     */
    void joinThread (Thread t) throws InterruptedException
    {
        // Joining itself would only wait out the full timeout.
        if (t == null || t == Thread.currentThread() || !t.isAlive())
            return;
        t.join(JOIN_TIMEOUT);
    }

    /**
     * Closes the connection; the transformation no longer waits for the debugger. Called on the
     * reader thread, the socket closes once the reply to the command being served is sent.
     */
    void closeConnection () throws XSLJDWPException
    {
        // Also clears every event request before the socket closes.
        setDispose(true);
        // Closing now would lose the reply to the command being served; the socket closes once
        // isClosePending is seen after the reply is sent.
        if (Thread.currentThread() == readerThread) {
            closePending = true;
            return;
        }
        if (sockconn == null)
            return;
        try {
            sockconn.close();
        }
        catch (IOException e) {
            throw new XSLJDWPException(e, ERR_INTERNAL);
        }
    }

    boolean isClosePending ()
    {
        return closePending;
    }
}
