package oracle.xml.shade.jdwp;

/**
 * A value sent to the debugger: a JDWP tag ('Z', 'D', 'I', 'S', 'C', 'L', '[', 's' ...) and the
 * value. A primitive tag holds a Boolean, Character or Number. An object tag holds an Integer
 * object ID once XSLJDWPObjectReference.generateIDs has run; before that it may hold the object
 * itself (a String, a NodeList, a node) to be given an ID. The data is the sequence the value was
 * taken from, when the object needs it later.
 */
class XSLJDWPPacketValue implements XSLJDWPConstants
{
    private byte tag;
    private Object value;
    private Object data;

    XSLJDWPPacketValue (byte tag, Object value)
    {
        this.tag = tag;
        this.value = value;
    }

    byte getTag () { return tag; }
    void setTag (byte tag) { this.tag = tag; }
    Object getValue () { return value; }
    void setValue (Object value) { this.value = value; }
    Object getData () { return data; }
    void setData (Object data) { this.data = data; }

    /**
     * True for the tags whose value on the wire is an object ID.
     */
    static boolean isObjectTag (byte tag)
    {
        // These tags go out as a 4-byte object ID, while all other tags are written by width in
        // writeUntaggedValue.
        switch (tag) {
        case TAG_OBJECT:
        case TAG_ARRAY:
        case TAG_STRING:
        case TAG_THREAD:
        case TAG_THREAD_GROUP:
        case TAG_CLASS_LOADER:
        case TAG_CLASS_OBJECT:
            return true;
        default:
            return false;
        }
    }

    boolean isObject ()
    {
        return isObjectTag(tag);
    }

    /**
     * The object ID this value stands for; 0 (null) when none was assigned.
     */
    int getObjectID ()
    {
        // An object still held as itself, before it has an ID, is sent as null.
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        return 0;
    }
}
