/*
 * Defines the shared constants of the compressed XML format: the magic characters, the format
 * version bytes, the one-byte record markers that start each written event, the flag bits combined
 * into a type reference byte, the standalone codes and the property names. Implementing classes
 * such as CXMLContext and CXMLHandlerBase use them without qualification.
 */
package oracle.xml.shade.comp;

public interface CXMLConstants  {

    // Magic bytes
    public static final char[] cXMLFILE = {'c','x','m','l'};
    /**
     * Derived from the array, so it stays correct if the magic characters change.
     */
    public static final int cXMLFILE_LEN = cXMLFILE.length;

    /**
     * Property key that CXMLHandlerBase.getProperty and setProperty match to read or replace the
     * stream version string.
     */
    static final String COMPRESSED_STREAM_VERSION = "oracle.xml.shade.comp.version";

    /**
     * The byte values do not follow the names' order (CXML_VERSION_1_1 is 0x03, above
     * CXML_VERSION_2 at 0x02), so versions should be compared for equality rather than by
     * magnitude; CXMLContext starts at CXML_VERSION_2_1.
     */
    static final byte CXML_VERSION_1    = (byte)0x01;
    static final byte CXML_VERSION_2    = (byte)0x02;
    static final byte CXML_VERSION_1_1  = (byte)0x03;
    static final byte CXML_VERSION_2_1  = (byte)0x04;
    static final byte CXML_VERSION_2_2  = (byte)0x05;

    /**
     * Record markers are written as the first byte of a record, for example END after each
     * element's content and END_CXMLDOC at the end of the document; each has a distinct value from
     * 0x0F to 0x26.
     */
    public static final byte TAG_TOKEN          = (byte)0x0F;
    public static final byte XMLDECL_DEF        = (byte)0x10;
    public static final byte ENTITY_DEF         = (byte)0x11;
    public static final byte NOTATION_DEF       = (byte)0x12;
    public static final byte ELEMENTDECL_DEF    = (byte)0x13;
    public static final byte PI_DEF             = (byte)0x14;
    public static final byte CDATA_DEF          = (byte)0x15;
    public static final byte END                = (byte)0x16;
    public static final byte CHAR_DEF           = (byte)0x17;
    public static final byte ATTR_TOKEN        = (byte)0x18;
    public static final byte ATTR_DEF           = (byte)0x19;
    public static final byte PREFIX_DEF         = (byte)0x1A;
    public static final byte NS_DEF             = (byte)0x1B;
    public static final byte TAG_DEF            = (byte)0x1C;
    public static final byte COMMENT_DEF        = (byte)0x1D;
    public static final byte ENTITYREF_DEF      = (byte)0x1E;
    public static final byte DTD_DEF            = (byte)0x1F;
    public static final byte ATTRDECL_DEF       = (byte)0x20;
    public static final byte NS_TOKEN           = (byte)0x21;
    public static final byte ELEM_SIZE          = (byte)0x22;
    public static final byte TYPE_DEF           = (byte)0x23;
    public static final byte TYPE_TOKEN         = (byte)0x24;
    public static final byte END_CXMLDOC        = (byte)0x25;
    public static final byte DOCFRAG_DEF        = (byte)0x26;

    /**
     * Single-bit flags, so they can be OR-ed into one typeRef byte; an element that is global and
     * simple gets 0x01 | 0x04 = 0x05.
     */
    static final byte TYPE_GLOBAL       = (byte)0x01;
    static final byte TYPE_NILLABLE     = (byte)0x02;
    static final byte TYPE_SIMPLE       = (byte)0x04;
    static final byte TYPE_4BYTES       = (byte)0x08;

    public static final byte STANDALONE_YES  = (byte)0x01;
    public static final byte STANDALONE_NO   = (byte)0x10;
    public static final byte STANDALONE_NONE = (byte)0x11;


    /**
     * Both forms hold the same character 0x17, which has the same value as the CHAR_DEF marker.
     */
    static final char NULL_STRING_CHAR = (char)0x17;
    static final String NULL_STRING_STRING = "\u0017";
    static final String NULLSTR = "null";

    /**
     * Property names handled in CXMLHandlerBase.setProperty to fill the XML declaration values.
     */
    static final String XMLVERSION = "oracle.xml.version";
    static final String STANDALONE = "oracle.xml.shade.comp.standalone";
    static final String ENCODING   =  "oracle.xml.shade.comp.encoding";

}
