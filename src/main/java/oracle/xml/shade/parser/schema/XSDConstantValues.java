/*
 * Gathers the shared vocabulary of the schema package. It holds small int codes for namespace
 * kinds, child kinds, top-level/include/import/redefine, reference-resolution states, component
 * kinds, compositors, content kinds, derivation methods, processing states, identity constraints
 * and block/final bit positions. It also holds numeric error codes, and strings for namespace
 * URIs, property and feature keys, and schema element names and attribute values. Implementing the
 * interface, as XSDConstrainingFacet does, lets a class use these names unqualified. The interface
 * also builds two placeholder objects once, when it is initialized, and every user shares them.
 */
package oracle.xml.shade.parser.schema;

/**
 * An inherited set of constants. The constants are defined as int and String, the two most often used data types
 */

public interface XSDConstantValues {
    /**
     * The int groups reuse the same small numbers: ABSENT_NS, NO_CHILD, TOP_LEVEL, REF_RESOLVED,
     * ANY and SEQ are all 0, so a value only means something inside its own group and cannot tell
     * groups apart. The content, derivation, state, identity and NOTATION codes do not collide
     * with each other, taking 10 to 25, with ERROR at 16 between EXTENTION and NEW_STATE. INFINITY
     * is 2147483640, seven below Integer.MAX_VALUE. The I-prefixed entries are bit positions 0 to
     * 7, so their masks (1 << index) run from 1 to 128 and all fit in one byte.
     */
    final static int 
        ABSENT_NS= 0,
        SCHEMA_NS= 1,

        NO_CHILD     = 0,
        FACET_CHILD  = 1,
        ELEMENT_CHILD= 2,

        TOP_LEVEL    = 0,
        INCLUDE      = 1,
        IMPORT       = 2,
        REDEFINE     = 3,

        REF_RESOLVED    = 0,
        REF_UNRESOLVED  = 1,
        TYPE_RESOLVED   = 2,
        TYPE_UNRESOLVED = 3,
        EQUIV_RESOLVED  = 4,
        EQUIV_UNRESOLVED= 5,
        BASE_RESOLVED   = 6,
        BASE_UNRESOLVED = 7,

        ANY                 = 0,
        TYPE                = 1,
        DATATYPE            = 2,
        ELEMENT             = 3,
        ATTRIBUTE           = 4,
        GROUP               = 5,
        ATTRIBUTE_GROUP     = 6,
        ANY_ATTRIBUTE       = 7,
        ANNOTATION          = 8,

        SEQ                 = 0,
        CHOICE              = 1,
        ALL                 = 2,

        EMPTY               = 10,
        TEXT_ONLY          = 11,
        ELEMENT_ONLY       = 12,
        MIXED               = 13,

        RESTRICTION         = 14,
        EXTENTION           = 15,

        NEW_STATE          = 17,
        NOT_DONE           = 18,
        ACCEPTED           = 19,
        DONE         = 20,
        UNDEF              = 21,
        ERROR              = 16,

        INFINITY       = 0x7ffffff8,

        IDENTITY_UNIQUE = 22,
        IDENTITY_KEY    = 23,
        IDENTITY_KEYREF = 24,

	NOTATION	= 25,
        //Bit index for blockDefault/finalDefault
        IBLOCKSUB   =  0,
        IBLOCKEXT   =  1,
        IBLOCKRST   =  2,
        IFINALEXT   =  3,
        IFINALRST   =  4,
        IFINALLIST  =  5,
        IFINALUNION =  6,
        IABSTRACT   =  7;


    // SysProperty
    public static final String XSDRECNS="http://www.w3.org/2001/XMLSchema";
    /**
     * XSDRECNS above and the two URIs here are namespace names from the W3C XML Schema standard;
     * XML compares namespace names as exact strings, so a changed letter or an added slash stops
     * them matching.
     */
    public static final String XSDRECTYPENS="http://www.w3.org/2001/XMLSchema-datatypes";
    public static final String XSIRECNS="http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Every String and int constant in this interface is a compile-time constant, so classes
     * compiled against it hold their own copy of the value; changing one here takes effect
     * elsewhere only after those classes are recompiled.
     */
    public static final String VALIDATION_MODE   = "validationMode";
    public static final String FIXED_SCHEMA      = "fixedSchema";
    public static final String BASE_URL          = "baseURL";
    public static final String NS_RESOLVER       = "nsResolver";
    public static final String ENTITY_RESOLVER   = "entityResolver";
    /**
     * Unlike the other keys in this block, this one contains a space, which has to be given
     * exactly.
     */
    public static final String SCHEMA_RESOLVER   = "Schema Resolver";

    // Feature
    public static final String STRICT_VALIDATION = "ORACLE_XSD_StrictValidation";
    public static final String LAX_VALIDATION    = "ORACLE_XSD_LaxValidation";
    public static final String AUTO_VALIDATION   = "ORACLE_XSD_AutoValidation";
    public static final String DEEP_VALIDATION   = "ORACLE_XSD_DeepValidation";
    public static final String ROOT_NODE         = "ORACLE_XSD_Root_Node";
    public static final String ROOT_ELEMENT         = "ORACLE_XSD_Root_Element";
    public static final String ROOT_TYPE             = "ORACLE_XSD_Root_Type";

    // XMLSchema element names
    public static final String _attrTag          = "#xmlAttr";
    /**
     * _attrTag above starts with '#', which XML forbids at the start of a name, so it cannot equal
     * an element or attribute name read from a document; _undef below has the same form.
     */
    public static final String _simpleType       = "simpleType";
    public static final String _complexType      = "complexType";
    public static final String _element          = "element";
    public static final String _attribute        = "attribute";
    public static final String _annotation       = "annotation";
    public static final String _group            = "group";
    public static final String _attributeGroup   = "attributeGroup";
    /**
     * Differs from _restriction only by its final 's'; these are two separate strings and match
     * different input.
     */
    public static final String _restrictions     = "restrictions";
    public static final String _import           = "import";
    public static final String _include          = "include";
    public static final String _redefine         = "redefine";
    public static final String _sequence         = "sequence";
    public static final String _choice           = "choice";
    public static final String _all              = "all";
    public static final String _schema           = "schema";
    public static final String _any              = "any";
    public static final String _anyAttribute     = "anyAttribute";
    public static final String _notation         = "notation";
    public static final String _simpleContent    = "simpleContent";
    public static final String _complexContent   = "complexContent";
    public static final String _union            = "union";
    public static final String _restriction      = "restriction";
    public static final String _extension        = "extension";
    public static final String _list             = "list";
    public static final String _pattern          = "pattern";
    public static final String _enumeration      = "enumeration";
    public static final String _documentation    = "documentation";
    public static final String _appinfo          = "appinfo";
    public static final String _name             = "name";
    public static final String _content          = "content";
    public static final String _abstract         = "abstract";
    public static final String _final            = "final";
    public static final String _form             = "form";
    public static final String _block            = "block";
    public static final String _derivedBy        = "derivedBy";
    public static final String _base             = "base";
    public static final String _mixed            = "mixed";
    public static final String _value            = "value";
    public static final String _equivClass       = "equivClass";
    /**
     * The constant name is shortened, but the string is the full attribute name; _equivClass above
     * and this one are two different values, as are _nullable and _nillable below.
     */
    public static final String _substitutionGrp  = "substitutionGroup";
    public static final String _substitution     = "substitution";
    public static final String _use              = "use";
    public static final String _minOccurs        = "minOccurs";
    public static final String _maxOccurs        = "maxOccurs";
    public static final String _type             = "type";
    public static final String _default          = "default";
    public static final String _fixed            = "fixed";
    public static final String _nullable         = "nullable";
    public static final String _nillable         = "nillable";
    public static final String _nil         = "nil";
    public static final String _ref              = "ref";
    public static final String _refer            = "refer";
    public static final String _id               = "id";
    public static final String _targetNS         = "targetNamespace";
    public static final String _processContents  = "processContents";
    public static final String _namespace        = "namespace";
    public static final String _schemaLocation   = "schemaLocation";
    public static final String _noNSSchemaLocation = "noNamespaceSchemaLocation";
    public static final String _null             = "null";
    public static final String _xmlns            = "xmlns";
    public static final String _finalDefault     = "finalDefault";
    public static final String _blockDefault     = "blockDefault";
    public static final String _attrFormDefault  = "attributeFormDefault";
    public static final String _elemFormDefault  = "elementFormDefault";
    public static final String _version          = "version";
    public static final String _unique           = "unique";
    public static final String _key              = "key";
    public static final String _keyref           = "keyref";
    public static final String _selector         = "selector";
    public static final String _field            = "field";
    /**
     * These two hold the bare words "public" and "system", without the "id" that their constant
     * names end in.
     */
    public static final String _publicid         = "public";
    public static final String _systemid         = "system";
    public static final String _itemType         = "itemType";
    public static final String _memberTypes      = "memberTypes";
    public static final String _undef            = "#undef";

    //Possible attrValues
    public static final String _true             = "true";
    public static final String _false            = "false";
    public static final String _elementOnly      = "elementOnly";
    public static final String _textOnly         = "textOnly";
    public static final String _empty            = "empty";
    /**
     * Holds a single '#', while the namespace tokens below start with "##"; the two forms are
     * distinct values.
     */
    public static final String _nall             = "#all";
    public static final String _skip             = "skip";
    public static final String _lax              = "lax";
    public static final String _strict           = "strict";
    public static final String _nnlist           = "##list";
    public static final String _nnlocal          = "##local";
    public static final String _nnany            = "##any";
    public static final String _nnother          = "##other";
    public static final String _nntargetNS       = "##targetNamespace";
    public static final String _this             = "##this";
    public static final String _required         = "required";
    public static final String _optional         = "optional";
    public static final String _prohibited       = "prohibited";
    public static final String _qualified        = "qualified";
    public static final String _unqualified      = "unqualified";
    public static final String _anyType          = "anyType";
    public static final String _anySimpleType    = "anySimpleType";

    // Error message codes
    public static final int INVALID_SCHEMA_NS		    = 24100;
    /**
     * INVALID_SCHEMA_NS above and the codes below are not in numeric order and mix naming styles;
     * as listed, no two error constants share a number, so each code points to exactly one
     * constant.
     */
    public static final int INVALID_NOTATION		    = 24282;
    public static final int INVALID_DERIVATION            = 24226;
    public static final int INVALID_FACET                 = 24068;
    public static final int NS_CONFLICT                   = 24121;
    public static final int MISSING_NS                    = 24122;
    public static final int NS_DIF_SPECIFIED              = 24123;
    public static final int NS_NOT_EXPECTED               = 24124;
    public static final int NS_NOT_SAME                   = 24126;
    public static final int NS_NOT_ALLOWED                = 24127;
    public static final int INTERNAL_ERROR                = 24000;
    public static final int XSITYPE_ABSENT                = 24065;
    public static final int CIRCULAR_SUBST                = 24297;
    public static final int INVALID_DATE                  = 24022;
    public static final int INVALID_TIME                  = 24024;
    public static final int INVALID_DATETIME              = 24023;
    public static final int BUILD_FAIL                    = 24500;
    public static final int invalidTargetNS               = 24519;
    public static final int invalidPrefix                 = 24520;
    public static final int notComplete                   = 24521;
    public static final int invalidAttrVal                = 24523;
    public static final int invalidChars                  = 24525;
    public static final int invalidAttr                   = 24526;
    public static final int invalidElem                   = 24527;
    public static final int invalidRef                    = 24528;
    public static final int invalidNS                     = 24530;
    public static final int elemNotNullable               = 24532;
    public static final int invalidFixedChars             = 24533;
    public static final int unexpectedElem                = 24534;
    public static final int unexpectedAttr                = 24535;
    public static final int missingAttr                   = 24536;
    public static final int notSubTypeOf                  = 24537;
    public static final int noDefinition                  = 24538;
    public static final int derivationBlock               = 24539;
    public static final int notSubstitutable              = 24540;
    public static final int invalidSubstitution           = 24541;
    public static final int INCORRECT_ELEM                = 24542;
    public static final int INCORRECT_ATTR                   = 24543;
    public static final int duplicateId                   = 24544;
    public static final int invalidProperty               = 24545;

    /**
     * These codes sit between BUILD_FAIL (24500) and invalidTargetNS (24519); XSDConstrainingFacet
     * throws INVALID_FACET_VALUE, VIOLATE_FACET and INVALID_TYPE_VALUE from this block, along with
     * INTERNAL_ERROR above.
     */
    public static final int INVALID_REGEX   = 24501;
    public static final int VIOLATE_FACET   = 24502;
    public static final int CONFLICIT_FACET = 24504;
    public static final int INVALID_FACET_VALUE = 24505;
    public static final int IDENTITY_ERROR      = 24506;
    public static final int INVALID_TYPE_VALUE  = 24507;
    public static final int DUPLICATE_DEF       = 24509;

    /**
     * Holds 27 names in a fixed order; an array entry is found only by its position, so inserting
     * or moving one changes the name at every later index.
     */
    public static final String[] constName = {"ANY", "TYPE", "DATATYPE", "ELEMENT", "ATTRIBUTE", "GROUP", "ATTRIBUTE_GROUP", "CHOICE", "SEQ", "ALL", "TEXT_ONLY", "MIXED", "ELEMENT_ONLY", "EMPTY", "RESTRICTION", "EXTENTION", "SCHEMA", "ERROR", "NEW_STATE", "NOT_DONE", "ACCEPTED", "DONE", "UNDEF", "UNIQUE", "KEY", "KEYREF", "NOTATION"};

    /**
     * Built once when the interface is initialized; as a static field, the same object is seen by
     * every class using the name, so a change made to it through one user is seen by all.
     */
    public static final XSDGroup FAKE_NODE = new XSDGroup();

    /**
     * Starts with ':', which a namespace-aware local name cannot contain, so no such name can
     * equal this string.
     */
    public static final String ANY_NODE = ":any";

    /**
     * Like FAKE_NODE, this is a single shared instance created when the interface is initialized.
     */
    public static final XSDAttribute FAKE_ATTR = new XSDAttribute();

}
