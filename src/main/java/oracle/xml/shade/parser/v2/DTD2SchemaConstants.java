/*
 * Shared string and int constants for turning DTD declarations into XML Schema. They cover the
 * schema namespace and import locations, bare schema element and attribute names, the same names
 * with the xs: prefix, DTD attribute type words, and int codes for occurrence and group kinds.
 */
package oracle.xml.shade.parser.v2;

// Constants used at DTD2Schema.
interface DTD2SchemaConstants {
    /**
     * Namespace URI bound to the xs prefix that XMLNSXS declares.
     */
    static final String XMLSCHEMANS      = "http://www.w3.org/2001/XMLSchema";
    static final String XMLNSXS          = "xmlns:xs";
    static final String SCHEMA           = "schema";
    static final String PUBLIC           = "public";
    static final String SYSTEM           = "system";
    /**
     * Holds the word without a leading hash sign; CMPlus and CMQuestionMark compare child node
     * names against it to refuse a PCDATA child.
     */
    static final String PCDATA           = "PCDATA";
    static final String OPTIONAL         = "optional";
    static final String REQUIRED         = "required";
    static final String FIXED            = "fixed";
    static final String ZERO             = "0";
    static final String UNBOUNDED        = "unbounded";
    static final String MINOCCURS        = "minOccurs";
    static final String MAXOCCURS        = "maxOccurs";
    /**
     * Prefix that, placed before a bare name such as ELEMENT, gives the matching prefixed constant
     * such as NSELEMENT.
     */
    static final String NS               = "xs:";
    static final String NAME             = "name";
    static final String TYPE             = "type";
    static final String VALUE            = "value";
    static final String DEFAULT          = "default";
    static final String USE              = "use";
    static final String BASE             = "base";
    static final String ENUMERATION      = "enumeration";
    static final String REF              = "ref";
    static final String MIXED            = "mixed";
    static final String ANY              = "any";
    static final String TRUE             = "true";
    static final String FALSE            = "false";
    static final String ELEMENT          = "element";
    static final String SEQUENCE         = "sequence";
    static final String CHOICE           = "choice";
    static final String ANYTYPE          = "anyType";
    static final String STRING           = "string";
    static final String ATTRIBUTE        = "attribute";
    static final String SIMPLETYPE       = "simpleType";
    static final String COMPLEXTYPE      = "complexType";
    static final String RESTRICTION      = "restriction";
    static final String NOTATION         = "notation";
    static final String SIMPLECONTENT    = "simpleContent";
    static final String EXTENSION        = "extension";
    static final String IMPORT           = "import";
    static final String NAMESPACE        = "namespace";
    /**
     * Namespace URI of the xml prefix, with a public schema location for it just below.
     */
    static final String NAMESPACEURI     = "http://www.w3.org/XML/1998/namespace";
    static final String SCHEMALOCATION   = "schemaLocation";
    static final String SCHEMALOCATIONW3CURL = "http://www.w3.org/2001/xml.xsd";
    
    /**
     * Each value equals NS followed by the matching bare name above.
     */
    static final String NSELEMENT        = "xs:element";
    static final String NSSEQUENCE       = "xs:sequence";
    static final String NSCHOICE         = "xs:choice";
    static final String NSANYTYPE        = "xs:anyType";
    static final String NSMIXED          = "xs:mixed";
    static final String NSANY            = "xs:any";
    static final String NSSTRING         = "xs:string";
    static final String NSATTRIBUTE      = "xs:attribute";
    static final String NSSIMPLETYPE     = "xs:simpleType";
    static final String NSCOMPLEXTYPE    = "xs:complexType";
    static final String NSRESTRICTION    = "xs:restriction";
    static final String NSNOTATION       = "xs:notation";
    static final String NSSIMPLECONTENT  = "xs:simpleContent";
    static final String NSEXTENSION      = "xs:extension";
    static final String NSENUMERATION    = "xs:enumeration";
    static final String NSIMPORT         = "xs:import";

    // Postfixes for the attributes of the ATTLIST.
    static final String ID              = "ID";
    /**
     * Together with ID, these match entries 1 to 7 of AttrDecl.attrDeclTypes, so a type code from
     * 1 to 7 has the same word in both places.
     */
    static final String IDREF           = "IDREF";
    static final String IDREFS          = "IDREFS";
    static final String ENTITY          = "ENTITY";
    static final String ENTITIES        = "ENTITIES";
    static final String NMTOKEN         = "NMTOKEN";
    static final String NMTOKENS        = "NMTOKENS";

    // Prefixed tokens for the attributes of the ATTLIST.
    static final String NSID            = "xs:ID";
    /**
     * Each is NS followed by the matching type word above.
     */
    static final String NSIDREF         = "xs:IDREF";
    static final String NSIDREFS        = "xs:IDREFS";
    static final String NSENTITY        = "xs:ENTITY";
    static final String NSENTITIES      = "xs:ENTITIES";
    static final String NSNMTOKEN       = "xs:NMTOKEN";
    static final String NSNMTOKENS      = "xs:NMTOKENS";
    
    // Constants for minOccurs and maxOccurs
    static final int NONE = -1;
    /**
     * NONE is negative, so it cannot clash with the three choices numbered from zero.
     */
    static final int MIN = 0;
    static final int MAX = 1;
    static final int BOTH = 2;
    
    // Constants for CHOICE OR
    static final int PURE_OR = 1;
    static final int ASTERISK_OR = 2;
    static final int QMARK_OR = 3;
    static final int PLUS_OR = 4;
    
    // Constants for SEQUENCE COMMA
    static final int PURE_COMMA = 11;
    /**
     * Each COMMA code is its OR counterpart plus 10, for example PLUS_OR 4 and PLUS_COMMA 14, so
     * the ranges 1 to 4 and 11 to 14 never overlap.
     */
    static final int ASTERISK_COMMA = 12;
    static final int QMARK_COMMA = 13;
    static final int PLUS_COMMA = 14;   
}
