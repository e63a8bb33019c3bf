package oracle.xml.shade.jdwp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One JDWP packet. On the wire it is an 11-byte header (length, id, flags, then command set and
 * command for a command packet or the error code for a reply), all big-endian, followed by the
 * data. Commands come from the debugger; replies and the Event Composite commands go to it.
 */
class XSLJDWPPacket implements XSLJDWPConstants
{
    /** ids of the packets this side starts; replies reuse the id of their command */
    private static int nextID = 1;

    int id;
    byte flags;
    byte cmdSet;
    byte cmd;
    short errorCode;
    byte[] data = new byte[0];

    /**
     * A new command packet of this side, e.g. an Event Composite command (64, 100).
     */
    XSLJDWPPacket (byte cmdSet, byte cmd)
    {
        this.id = newID();
        this.cmdSet = cmdSet;
        this.cmd = cmd;
    }

    private XSLJDWPPacket ()
    {
    }

    private static synchronized int newID ()
    {
        // Synchronized because both threads may create packets; unsynchronized increments could
        // hand out the same id twice.
        return nextID++;
    }

    int getID () { return id; }
    byte[] getData () { return data; }

    void setData (byte[] data)
    {
        this.data = (data == null) ? new byte[0] : data;
    }

    boolean isReply ()
    {
        return (flags & FLAG_REPLY) != 0;
    }

    /**
     * An empty reply to this command with no error; the handlers fill its data.
     */
    XSLJDWPPacket createReply ()
    {
        return createErrorReply(ERR_NONE);
    }

    /**
     * A reply to this command that carries only the given error code.
     */
    XSLJDWPPacket createErrorReply (short errorCode)
    {
        XSLJDWPPacket reply = new XSLJDWPPacket();
        // The reply must carry its command's id, since the debugger matches each reply to its
        // command by that id.
        reply.id = id;
        reply.flags = FLAG_REPLY;
        reply.errorCode = errorCode;
        return reply;
    }

    /**
     * True for an Event Composite command whose first event is VM_DEATH. Its data starts with the
     * suspend policy (1 byte) and the event count (4 bytes), then the first event's kind.
     */
    boolean isVMDeathEvent ()
    {
        // data[5] is the first byte after the 1-byte suspend policy and the 4-byte count. The
        // length test keeps a short body from causing an index error.
        return !isReply() && cmdSet == CS_EVENT && cmd == CMD_COMPOSITE
            && data.length > 5 && data[5] == EK_VM_DEATH;
    }

    /**
     * Writes header and data in one piece.
     */
    void write (OutputStream out) throws IOException
    {
        // The length counts the header too: 11 header bytes plus 20 data bytes give 31.
        int length = HEADER_SIZE + data.length;
        byte[] buf = new byte[length];
        putInt(buf, 0, length);
        putInt(buf, 4, id);
        buf[8] = flags;
        // A reply puts its 2-byte error code where a command has its command set and command.
        if (isReply()) {
            buf[9] = (byte) (errorCode >> 8);
            buf[10] = (byte) errorCode;
        }
        else {
            buf[9] = cmdSet;
            buf[10] = cmd;
        }
        System.arraycopy(data, 0, buf, HEADER_SIZE, data.length);
        out.write(buf);
        // Flushed so the packet leaves at once instead of waiting in a buffered stream.
        out.flush();
    }

    /**
     * Reads one packet; returns null when the stream ends before a new packet starts.
     */
    static XSLJDWPPacket read (DataInputStream in) throws IOException
    {
        int length;
        try {
            length = in.readInt();
        }
        catch (EOFException e) {
            // An EOF while reading the length, even partway through it, counts as the end of the
            // stream. An EOF later in the packet is thrown.
            return null;
        }
        // Without this check, the body size below would be negative.
        if (length < HEADER_SIZE)
            throw new IOException("JDWP packet length " + length + " is shorter than its header");
        XSLJDWPPacket packet = new XSLJDWPPacket();
        packet.id = in.readInt();
        packet.flags = in.readByte();
        if (packet.isReply()) {
            packet.errorCode = in.readShort();
        }
        else {
            packet.cmdSet = in.readByte();
            packet.cmd = in.readByte();
        }
        // The body is empty when the length equals the header size.
        byte[] body = new byte[length - HEADER_SIZE];
        in.readFully(body);
        packet.data = body;
        return packet;
    }

    private static void putInt (byte[] buf, int off, int v)
    {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    public String toString ()
    {
        if (isReply())
            return "reply id=" + id + " error=" + errorCode + " length=" + data.length;
        return "command id=" + id + " " + cmdSet + "/" + cmd + " length=" + data.length;
    }
}
