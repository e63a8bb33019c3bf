package oracle.xml.shade.jdwp;

import java.util.Vector;

/**
 * One event request of the debugger (EventRequest Set): its ID, event kind, suspend policy and
 * modifiers, read in the layout of the JDWP specification. It tells whether an event at a given
 * place passes its filters, counts down a count filter, and for a step request keeps the frame
 * depth, line and code index the step started from.
 */
public class XSLJDWPEventRequestGroup implements XSLJDWPConstants
{
    /** one modifier; which fields are used depends on its kind */
    static class Modifier
    {
        /**
         * Only the fields that belong to the modifier's kind are set. The others keep their
         * defaults, so an id of 0 may just mean the field is unused.
         */
        byte kind;
        int count;
        int id;
        String pattern;
        XSLJDWPLocation location;
        int size;
        int depth;
    }

    private int requestID;
    private byte eventKind;
    private byte suspendPolicy;
    /**
     * Modifiers are kept in the order the command listed them. matches needs every one to pass, so
     * the order only decides which check fails first.
     */
    private Vector modifiers = new Vector();

    /** the count filter's remaining count; 0 once no count filter is left to wait for */
    private int countLeft = 0;
    /**
     * Set once the count filter has fired. From then on matches and countDown both answer false
     * for good.
     */
    private boolean expired = false;

    // where a step request started, or was last reported
    int stepDepth;
    int stepLine;
    long stepIndex;

    XSLJDWPEventRequestGroup (int requestID, byte eventKind, byte suspendPolicy)
    {
        this.requestID = requestID;
        this.eventKind = eventKind;
        this.suspendPolicy = suspendPolicy;
    }

    public int getRequestID () { return requestID; }
    public byte getEventKind () { return eventKind; }
    public byte getSuspendPolicy () { return suspendPolicy; }

    /**
     * The number of modifiers; 0 for a request with no filter at all.
     */
    public int getModifiers () { return modifiers.size(); }

    Modifier getModifier (int i) { return (Modifier) modifiers.elementAt(i); }

    /**
     * Reads the modifiers of an EventRequest Set command.
     */
    void readModifiers (XSLJDWPPacketStream in, int count)
        throws XSLJDWPException
    {
        // A bad count or an unknown kind throws at once. The modifiers read so far stay on this
        // group, which setCmd then never adds to its list.
        for (int i = 0; i < count; i++) {
            Modifier m = new Modifier();
            m.kind = in.readByte();
            switch (m.kind) {
            case MOD_COUNT:
                m.count = in.readInt();
                if (m.count <= 0)
                    throw new XSLJDWPException(ERR_ILLEGAL_ARGUMENT);
                // Each Count modifier resets countLeft, so with several of them the last one read
                // wins.
                countLeft = m.count;
                break;
            case MOD_CONDITIONAL:
                m.id = in.readInt();
                break;
            case MOD_THREAD_ONLY:
                m.id = in.readThreadID();
                break;
            case MOD_CLASS_ONLY:
                m.id = in.readReferenceType();
                break;
            case MOD_CLASS_MATCH:
            case MOD_CLASS_EXCLUDE:
            case MOD_SOURCE_NAME_MATCH:
                m.pattern = in.readString();
                break;
            case MOD_LOCATION_ONLY:
                m.location = in.readLocation();
                break;
            case MOD_EXCEPTION_ONLY:
                m.id = in.readReferenceType();
                // The caught and uncaught flags, and the field ID below, are read only to move
                // past them in the stream. Nothing keeps them.
                in.readBoolean(); // caught
                in.readBoolean(); // uncaught
                break;
            case MOD_FIELD_ONLY:
                m.id = in.readReferenceType();
                in.readFieldID();
                break;
            case MOD_STEP:
                m.id = in.readThreadID();
                m.size = in.readInt();
                m.depth = in.readInt();
                break;
            case MOD_INSTANCE_ONLY:
                m.id = in.readObjectID();
                break;
            default:
                throw new XSLJDWPException(ERR_ILLEGAL_ARGUMENT);
            }
            modifiers.addElement(m);
        }
    }

    /**
     * The Step modifier of a step request, or null.
     */
    Modifier getStep ()
    {
        for (int i = 0; i < modifiers.size(); i++) {
            Modifier m = getModifier(i);
            if (m.kind == MOD_STEP)
                return m;
        }
        return null;
    }

    /**
     * True when an event at loc passes every filter but the count.
     *
     * @param loc         where the transformation is
     * @param line        the stylesheet line there
     * @param prevIndex   the code index the same frame was at before, or -1 in a new frame
     * @param className   the name of loc's class, e.g. "$oracle.xml.xslt._Atmp_Aa_Bxsl"
     * @param sourceName  the file name of loc's class
     */
    boolean matches (XSLJDWPLocation loc, int line, long prevIndex,
                     String className, String sourceName)
    {
        // Count, Conditional, ExceptionOnly and FieldOnly fall to the default case and pass here.
        // The count is kept apart in countDown, so when countDown follows matches only events that
        // pass these filters are counted.
        if (expired)
            return false;
        for (int i = 0; i < modifiers.size(); i++) {
            Modifier m = getModifier(i);
            switch (m.kind) {
            case MOD_THREAD_ONLY:
            case MOD_STEP:
                // There is one transformation thread, so a thread or step filter passes only for
                // XSL_THREAD_ID.
                if (m.id != XSL_THREAD_ID)
                    return false;
                break;
            case MOD_CLASS_ONLY:
                // An event with no location never passes a class filter.
                if (loc == null || m.id != loc.getClassID())
                    return false;
                break;
            case MOD_CLASS_MATCH:
                if (!patternMatches(m.pattern, className))
                    return false;
                break;
            case MOD_CLASS_EXCLUDE:
                if (patternMatches(m.pattern, className))
                    return false;
                break;
            case MOD_SOURCE_NAME_MATCH:
                if (!patternMatches(m.pattern, sourceName))
                    return false;
                break;
            case MOD_LOCATION_ONLY:
                if (!locationMatches(m, loc, prevIndex))
                    return false;
                break;
            case MOD_INSTANCE_ONLY:
                // every method is static: there is no instance to compare
                return false;
            default:
                break;
            }
        }
        return true;
    }

    /**
     * The exact code index matches. So does the first place after it in the same frame when the
     * frame moved forward over it, for a tag that raises no event of its own (e.g. a line with
     * only a text node).
     */
    private static boolean locationMatches (Modifier m, XSLJDWPLocation loc, long prevIndex)
    {
        if (loc == null || m.location == null)
            return false;
        if (loc.getClassID() != m.location.getClassID())
            return false;
        long index = m.location.getIndex();
        // Example: a breakpoint at index 7, with the frame at 5 before and at 9 now, in the same
        // method. Since 5 < 7 < 9 it matches. With prevIndex -1 (a new frame) or 7 (the exact hit,
        // already matched) it does not.
        if (loc.getIndex() == index)
            return true;
        return loc.getMethodID() == m.location.getMethodID()
            && prevIndex >= 0 && prevIndex < index && index < loc.getIndex();
    }

    /**
     * JDWP class patterns: an exact name, or a name that begins or ends with '*'.
     */
    static boolean patternMatches (String pattern, String name)
    {
        // A missing pattern matches every name; a missing name matches no pattern.
        if (pattern == null)
            return true;
        if (name == null)
            return false;
        if (pattern.equals("*"))
            return true;
        // Only a leading, or else a trailing, '*' is a wildcard. "*.xsl" matches "a.xsl",
        // "$oracle*" matches any name that starts with "$oracle", and "a*b" matches only the name
        // "a*b".
        if (pattern.startsWith("*"))
            return name.endsWith(pattern.substring(1));
        if (pattern.endsWith("*"))
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        return name.equals(pattern);
    }

    /**
     * Counts one matching event; true when it is to be reported. A request with a count filter
     * reports the count-th event and then expires.
     */
    boolean countDown ()
    {
        if (expired)
            return false;
        boolean hasCount = false;
        // Example with count 3: the first two calls answer false, and the third answers true and
        // expires the request. A request without Count answers true on every call.
        for (int i = 0; i < modifiers.size(); i++) {
            if (getModifier(i).kind == MOD_COUNT)
                hasCount = true;
        }
        if (!hasCount)
            return true;
        countLeft--;
        if (countLeft > 0)
            return false;
        expired = true;
        return true;
    }
}
