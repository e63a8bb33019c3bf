package oracle.xml.shade.jdwp;

/**
 * Numbers of the Java Debug Wire Protocol as the public specification gives them: command sets,
 * error codes, event kinds, modifier kinds, tags and suspend policies, together with the header
 * size and the thread and object ids this debugger uses on the wire.
 */
interface XSLJDWPConstants
{
    // handshake and header
    String HANDSHAKE = "JDWP-Handshake";
    /**
     * JDWP header: length 4, id 4, flags 1, then command set 1 and command 1 for a command, or an
     * error code 2 for a reply; 4 + 4 + 1 + 2 = 11.
     */
    int HEADER_SIZE = 11;
    /**
     * The high flag bit marks a reply; commands carry flags 0.
     */
    byte FLAG_REPLY = (byte) 0x80;

    // command sets
    byte CS_VIRTUAL_MACHINE = 1;
    byte CS_REFERENCE_TYPE = 2;
    byte CS_CLASS_TYPE = 3;
    byte CS_METHOD = 6;
    byte CS_OBJECT_REFERENCE = 9;
    byte CS_STRING_REFERENCE = 10;
    byte CS_THREAD_REFERENCE = 11;
    byte CS_THREAD_GROUP_REFERENCE = 12;
    byte CS_ARRAY_REFERENCE = 13;
    byte CS_EVENT_REQUEST = 15;
    byte CS_STACK_FRAME = 16;
    byte CS_EVENT = 64;
    /**
     * A command number within CS_EVENT (64), not a command set.
     */
    byte CMD_COMPOSITE = 100;

    // error codes
    short ERR_NONE = 0;
    short ERR_INVALID_THREAD = 10;
    short ERR_INVALID_THREAD_GROUP = 11;
    short ERR_INVALID_OBJECT = 20;
    short ERR_INVALID_FIELDID = 25;
    short ERR_INVALID_FRAMEID = 30;
    short ERR_INVALID_INDEX = 503;
    short ERR_NOT_IMPLEMENTED = 99;
    short ERR_ILLEGAL_ARGUMENT = 103;
    short ERR_INTERNAL = 113;
    short ERR_INVALID_LENGTH = 504;
    short ERR_INVALID_STRING = 506;
    short ERR_INVALID_ARRAY = 508;

    // event kinds
    byte EK_SINGLE_STEP = 1;
    byte EK_BREAKPOINT = 2;
    byte EK_THREAD_START = 6;
    byte EK_THREAD_DEATH = 7;
    byte EK_CLASS_PREPARE = 8;
    byte EK_METHOD_ENTRY = 40;
    byte EK_METHOD_EXIT = 41;
    byte EK_VM_START = 90;
    byte EK_VM_DEATH = 99;

    // the kinds the stylesheet itself reports at its start and end, which open and close the
    // frame of its top-level method
    byte XSL_STYLESHEET_ENTRY = 10;
    byte XSL_STYLESHEET_EXIT = 9;

    // event request modifier kinds
    byte MOD_COUNT = 1;
    byte MOD_CONDITIONAL = 2;
    byte MOD_THREAD_ONLY = 3;
    byte MOD_CLASS_ONLY = 4;
    byte MOD_CLASS_MATCH = 5;
    byte MOD_CLASS_EXCLUDE = 6;
    byte MOD_LOCATION_ONLY = 7;
    byte MOD_EXCEPTION_ONLY = 8;
    byte MOD_FIELD_ONLY = 9;
    byte MOD_STEP = 10;
    byte MOD_INSTANCE_ONLY = 11;
    byte MOD_SOURCE_NAME_MATCH = 12;

    // step size and depth
    int STEP_MIN = 0;
    int STEP_INTO = 0;
    int STEP_OVER = 1;
    int STEP_OUT = 2;

    // suspend policies
    byte SUSPEND_NONE = 0;
    /**
     * Policies are compared as numbers: among the events of one composite packet, the largest
     * policy wins.
     */
    byte SUSPEND_ALL = 2;

    // type tags
    byte TYPE_CLASS = 1;
    byte TYPE_ARRAY = 3;

    // value tags
    byte TAG_ARRAY = 91;        // '['
    byte TAG_BYTE = 66;         // 'B'
    byte TAG_CHAR = 67;         // 'C'
    byte TAG_OBJECT = 76;       // 'L'
    byte TAG_FLOAT = 70;        // 'F'
    byte TAG_DOUBLE = 68;       // 'D'
    byte TAG_INT = 73;          // 'I'
    byte TAG_LONG = 74;         // 'J'
    byte TAG_SHORT = 83;        // 'S'
    byte TAG_VOID = 86;         // 'V'
    byte TAG_BOOLEAN = 90;      // 'Z'
    byte TAG_STRING = 115;      // 's'
    byte TAG_THREAD = 116;      // 't'
    byte TAG_THREAD_GROUP = 103; // 'g'
    byte TAG_CLASS_LOADER = 108; // 'l'
    byte TAG_CLASS_OBJECT = 99; // 'c'

    // the one thread and thread group this debugger shows
    int XSL_THREAD_ID = 1;
    int XSL_THREAD_GROUP_ID = 11;

    // first object IDs of each kind of object the debugger hands out; the top byte tells the kind
    int NODE_ID_BASE = 0x01000000;
    int STRING_ID_BASE = 0x02000000;
    int NODE_ARRAY_ID_BASE = 0x03000000;
    int CHAR_ARRAY_ID_BASE = 0x04000000;
}
