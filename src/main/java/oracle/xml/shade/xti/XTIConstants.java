package oracle.xml.shade.xti;

/**
 * Shared layout constants for the XTI node (XTIN) and content (XTIC) page formats; offsets are
 * byte positions inside one fixed-size node record.
 */
public interface XTIConstants {
    public static final byte XTI_VERSION_NUMBER = (byte) 1;

    /**
     *  Max. Number of XTIN records per page supported by current format.
     */
    public static final int MAX_XTIN_PER_PAGE = 256;

    /**
     *  Offset of the Child Address entry in the XTIN record
     */
    public static final int CHILD_OFFSET = 12;
    /**
     *  Offset of the Previous Sibling Address entry in the XTIN record
     */
    public static final int PREVIOUS_SIBLING_OFFSET = 16;
    /**
     *  Offset of the Parent Address entry in the XTIN record
     */
    public static final int PARENT_OFFSET = 20;

    /**
     *  Offset of the Next Sibling Address entry in the XTIN record
     */
    public static final int NEXT_SIBLING_OFFSET = 24;

    /**
     *  Offset of the Attribute Address entry in the XTIN record
     */
    public static final int ATTRIBUTE_OFFSET = 28;

    // Attributes.
    /**
     *  Next Address offset in an Attribute entry (i.e. in a XTIN XTIC record)
     */
    public static final int NEXT_ATTRIBUTE_OFFSET = 24;
    /**
     *  Attribute Value offset the in an Attribute entry
     */
    public static final int ATTRIBUTE_VALUE_OFFSET = 12;
    /**
     *  Attribute  Parent Address in an Attribute Entry
     */
    public static final int ATTRIBUTE_PARENT_OFFSET = 20;


    /**
     *  Return Page Header Record Flags
     */
    public static final byte IS_LAST_CHILD = 0x10; //00010000
    /**
     * Page header flag; the decoder enables interleaving when this bit or bit 0x01 is set in the
     * low nibble of header byte 0.
     */
    public static final byte IS_ONE_FILE_FORMAT = 0x08;

    /**
     * Value of byte 29 of an attribute record that marks a namespace declaration; compared for
     * equality, not as a mask.
     */
    public static final byte NAMESPACE_NODE = 0x02;
    public static final byte DEFAULT_NAMESPACE_NODE = 0x04;

    public static final byte LOC1_IS_2 = 0x01;

    public static final byte LOC2_IS_4 = 0x02;

    public static final byte ATTR_LOC1_IS_NZ = 0x04;

    public static final byte ATTR_LOC2_IS_4 = 0x08;

    public static final byte NO_CHILD = 0x10;

    public static final byte HAS_ATTR = 0x20;

    public static final byte LOC1_IS_4 = 0x40;

    /**
     * Declared as int because 0x80 does not fit in a positive byte.
     */
    public static final int ATTR_HAS_FLAG2 = 0x80;


    public static final byte IND_0 = 0x00;
    public static final byte IND_1 = 0x01;
    public static final byte IND_2 = 0x02;
    public static final byte IND_3 = 0x03;
    public static final byte IND_4 = 0x04;
    public static final byte IND_5 = 0x05;
    public static final byte IND_6 = 0x06;


    /**
     * Link kinds of a node record: parent, siblings, first child and first attribute.
     */
    public static final int PARENT       = 0x00;
    public static final int NEXT_SIBLING = 0x01;
    public static final int PREV_SIBLING = 0x02;
    public static final int FIRST_CHILD  = 0x03;
    public static final int FIRST_ATTRIBUTE = 0x04;

    public static final int XTIN_RP_COMP0    = 0x01;
    public static final int XTIN_RP_COMP1 = 0x02;
    public static final int XTIN_RP_HAS_SCHHDR = 0x04;
    public static final int XTIN_RP_ONE_FILE = 0x08;


    /**
     *  XTIN Header Extention Flags
     */
	public static final byte XTINHDREXTF_HASVER       = 0x01;
    public static final byte XTINHDREXTF_HASENC      = 0x02;
    public static final byte XTINHDREXTF_HASSTDALNF  = 0x04;
    public static final byte XTINHDREXTF_HASSTDALNT  = 0x08;
    public static final byte XTINHDREXTF_HASSCH      = 0x10;


    /**
     *  Page Sizes
     */
	public static final int XTIN_PAGE_SIZE = 1 << 13; //8KB
    public static final int XTIC_PAGE_SIZE = 1 << 12; //4KB

    public static final int XTIN_CMPZ_PAGE_SIZE    = 1 << 12; //4KB
    public static final int XTIC_QNAME_PAGE_SIZE   = 1 << 12; //4KB
    /**
     * Text, string and binary pages are 4, 5 and 7 bytes short of 4KB respectively.
     */
    public static final int XTIC_TEXT_PAGE_SIZE    = 4092; // (1 << 12) - 4;
    public static final int XTIC_STRING_PAGE_SIZE  = 4091; // (1 << 12) - 5;
    public static final int XTIC_BINARY_PAGE_SIZE  = 4089; // (1 << 12) - 7;


    /**
     * Record size times MAX_XTIN_PER_PAGE must equal XTIN_PAGE_SIZE (32 * 256 = 8192).
     */
    public static final int XTIN_NODE_SIZE = 32;

    /**
    * XTIN Reference Format Control
    */
    public static final int PAGE_DIFF_LIMIT  = 128;
    public static final byte XTIC_BIN_PG      = 0x00;
    public static final byte XTIC_NAME_PG     = 0x01;
    public static final byte XTIC_VAL_PG      = 0x02;

    public static final byte XTIC_QNAME = 0x01;
    public static final byte XTIC_URI   = 0x02;
    public static final byte XTIC_TEXT  = 0x03;

    public static final byte XTIC_OFFSET = 0x05;

    public static final short XTIC_QNAME_MAX_PREFIX_LENGTH = 255;

    public static final int LOADING_INIT_PAGE_SIZE = 1024;
    public static final int LOADING_INCR_PAGE_SIZE = 1024;

    public static final int XTIN_ATTR_NODE_IS_ID_FLAG = 0x8;
}
