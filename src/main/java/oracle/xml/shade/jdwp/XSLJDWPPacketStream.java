package oracle.xml.shade.jdwp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the data of a received command and writes the data of a reply or event packet, in the
 * big-endian layout of JDWP. All IDs are 4 bytes wide, as the IDSizes reply says; strings are a
 * 4-byte length followed by UTF-8 bytes; a location is a type tag, class ID, method ID and an
 * 8-byte index. close() puts the written bytes into the packet.
 */
class XSLJDWPPacketStream implements XSLJDWPConstants
{
    private XSLJDWPPacket pkt;
    /**
     * The read position in the packet data. Reads only move it forward.
     */
    private int inCursor = 0;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Set by close(). packet() uses it to tell whether the data still has to be stored.
     */
    private boolean closed = false;

    XSLJDWPPacketStream (XSLJDWPPacket pkt)
    {
        this.pkt = pkt;
    }

    /**
     * Stores what was written as the packet's data; later writes are kept until the next close.
     */
    void close ()
    {
        pkt.setData(out.toByteArray());
        closed = true;
    }

    /**
     * The packet; data written since the last close is stored first.
     */
    XSLJDWPPacket packet ()
    {
        // Writes after close() always change the size, because the buffer only grows. The data is
        // then stored again.
        if (!closed || out.size() != pkt.getData().length)
            pkt.setData(out.toByteArray());
        return pkt;
    }

    // ---- reading ----

    private void need (int n)
    {
        // Checked before every read, so a short packet fails with its id and offset rather than an
        // array index error.
        if (inCursor + n > pkt.getData().length)
            throw new IllegalArgumentException("JDWP packet " + pkt.getID()
                                               + " too short: " + n + " more bytes needed at "
                                               + inCursor);
    }

    byte readByte ()
    {
        need(1);
        return pkt.getData()[inCursor++];
    }

    boolean readBoolean ()
    {
        return readByte() != 0;
    }

    int readInt ()
    {
        need(4);
        byte[] d = pkt.getData();
        // The & 0xff masks stop sign extension of each byte: bytes 00 00 01 2C give 300.
        int v = ((d[inCursor] & 0xff) << 24) | ((d[inCursor + 1] & 0xff) << 16)
            | ((d[inCursor + 2] & 0xff) << 8) | (d[inCursor + 3] & 0xff);
        inCursor += 4;
        return v;
    }

    long readLong ()
    {
        // Masking keeps a negative low word from filling the high 32 bits with ones.
        long high = readInt() & 0xffffffffL;
        long low = readInt() & 0xffffffffL;
        return (high << 32) | low;
    }

    double readDouble ()
    {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads a length-prefixed UTF-8 string; a length past the end of the data is error 504.
     */
    String readString () throws XSLJDWPException
    {
        int len = readInt();
        // A negative length is rejected along with one that runs past the end.
        if (len < 0 || inCursor + len > pkt.getData().length)
            throw new XSLJDWPException(ERR_INVALID_LENGTH);
        String s = new String(pkt.getData(), inCursor, len, StandardCharsets.UTF_8);
        // The cursor moves by bytes, not characters: "é" takes 2 UTF-8 bytes.
        inCursor += len;
        return s;
    }

    int readObjectID () { return readInt(); }
    int readReferenceType () { return readInt(); }
    int readMethodID () { return readInt(); }
    int readFieldID () { return readInt(); }
    int readFrameID () { return readInt(); }
    int readThreadID () { return readInt(); }

    XSLJDWPLocation readLocation ()
    {
        byte tag = readByte();
        int classID = readReferenceType();
        int methodID = readMethodID();
        long index = readLong();
        XSLJDWPLocation loc = new XSLJDWPLocation(classID, methodID, index);
        loc.typeTag = tag;
        return loc;
    }

    // ---- writing ----

    void writeByte (byte b)
    {
        out.write(b);
    }

    void writeBoolean (boolean b)
    {
        out.write(b ? 1 : 0);
    }

    void writeChar (char c)
    {
        // A char is sent as its 2-byte UTF-16 code unit.
        writeShort((short) c);
    }

    void writeShort (short s)
    {
        out.write((s >> 8) & 0xff);
        out.write(s & 0xff);
    }

    void writeInt (int v)
    {
        // The value goes out as exactly 4 bytes, high byte first: 300 becomes 00 00 01 2C.
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }

    void writeLong (long v)
    {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    void writeFloat (float f)
    {
        writeInt(Float.floatToIntBits(f));
    }

    void writeDouble (double d)
    {
        writeLong(Double.doubleToLongBits(d));
    }

    /**
     * Writes a length-prefixed UTF-8 string; there is no null string in JDWP, so null is
     * error 506.
     */
    void writeString (String s) throws XSLJDWPException
    {
        if (s == null)
            throw new XSLJDWPException(ERR_INVALID_STRING);
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not String.length(): "é" gives 2.
        writeInt(b.length);
        out.write(b, 0, b.length);
    }

    void writeObjectID (int id) { writeInt(id); }
    void writeReferenceTypeID (int id) { writeInt(id); }
    void writeClassLoaderID (int id) { writeInt(id); }
    void writeMethodID (int id) { writeInt(id); }
    void writeFieldID (int id) { writeInt(id); }
    void writeFrameID (int id) { writeInt(id); }
    void writeThreadID (int id) { writeInt(id); }
    void writeThreadGroupID (int id) { writeInt(id); }
    void writeStringID (int id) { writeInt(id); }

    /**
     * Writes an object ID behind the object tag 'L'.
     */
    void writeTaggedObjectID (long id)
    {
        writeByte(TAG_OBJECT);
        // Only the low 32 bits are kept, because IDs are 4 bytes wide.
        writeObjectID((int) id);
    }

    /**
     * Writes a location; a null location goes out as all zeros, which a debugger reads as none
     * (e.g. the catch location of an uncaught exception).
     */
    void writeLocation (XSLJDWPLocation loc)
    {
        if (loc == null) {
            writeByte((byte) 0);
            writeReferenceTypeID(0);
            writeMethodID(0);
            writeLong(0);
            return;
        }
        writeByte(loc.getTypeTag());
        writeReferenceTypeID(loc.getClassID());
        writeMethodID(loc.getMethodID());
        writeLong(loc.getIndex());
    }

    /**
     * Writes a tagged value: its tag, then the value.
     */
    void writeValue (XSLJDWPPacketValue value)
    {
        if (value == null) {
            // no value at all is shown as a null object
            writeByte(TAG_OBJECT);
            writeObjectID(0);
            return;
        }
        writeByte(value.getTag());
        writeUntaggedValue(value);
    }

    /**
     * Writes only the value, in the width its tag gives, as array regions of primitives need.
     */
    void writeUntaggedValue (XSLJDWPPacketValue value)
    {
        Object v = value.getValue();
        switch (value.getTag()) {
        case TAG_BOOLEAN:
            // A value that is not a Boolean counts as true only if it is a Number with a nonzero
            // int value. Null and anything else give false.
            writeBoolean(v instanceof Boolean ? ((Boolean) v).booleanValue()
                         : v instanceof Number && ((Number) v).intValue() != 0);
            break;
        case TAG_BYTE:
            writeByte((byte) number(v));
            break;
        case TAG_CHAR:
            // A Character is sent as it is. Anything else is narrowed through number().
            writeChar(v instanceof Character ? ((Character) v).charValue() : (char) number(v));
            break;
        case TAG_SHORT:
            writeShort((short) number(v));
            break;
        case TAG_INT:
            writeInt((int) number(v));
            break;
        case TAG_LONG:
            writeLong(number(v));
            break;
        case TAG_FLOAT:
            // A value that is not a Number goes out as 0.
            writeFloat(v instanceof Number ? ((Number) v).floatValue() : 0f);
            break;
        case TAG_DOUBLE:
            writeDouble(v instanceof Number ? ((Number) v).doubleValue() : 0d);
            break;
        // void has no value bytes, so only the tag is written.
        case TAG_VOID:
            break;
        default:
            // Every other tag goes out as a 4-byte object ID, which is 0 when no Integer ID is
            // held.
            writeObjectID(value.getObjectID());
        }
    }

    /**
     * Widens a value for the narrowing casts in writeUntaggedValue. Anything that is not a Number,
     * Character or Boolean, null included, gives 0.
     */
    private static long number (Object v)
    {
        if (v instanceof Number)
            return ((Number) v).longValue();
        if (v instanceof Character)
            return ((Character) v).charValue();
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? 1 : 0;
        return 0;
    }
}
