/*
 * Gathers the shared constants of the XSLT node classes, which XSLAttributeSet, XSLCallTemplate
 * and XSLCondition take in by implementing the interface. The strings are element and attribute
 * local names, decimal-format defaults, namespace URIs and property names. The ints are element
 * codes, element-type categories stored in elementType, template and variable index sentinels, and
 * severity levels. Several int groups reuse the same small values, so a bare number does not show
 * which group it came from.
 */
package oracle.xml.shade.xslt;

public abstract interface XSLConstants
{
	/**
	 * These are local names of XSLT instructions and declarations. The node classes compare
	 * localName against the same literals, for example "choose", "when", "otherwise" and "if" in
	 * XSLCondition, so a value changed here would no longer match those literals.
	 */
	public static final String STYLESHEET = "stylesheet";

	public static final String TRANSFORM = "transform";

	public static final String APPLY_TEMPLATES = "apply-templates";

	public static final String TEMPLATE = "template";

	public static final String CALL_TEMPLATE = "call-template";

	public static final String APPLY_IMPORTS = "apply-imports";

	public static final String FOR_EACH = "for-each";

	public static final String VALUE_OF = "value-of";

	public static final String COPY_OF = "copy-of";

	public static final String NUMBER = "number";

	public static final String CHOOSE = "choose";

	public static final String IF = "if";

	public static final String TEXT = "text";

	public static final String PI = "processing-instruction";

	public static final String COMMENT = "comment";

	public static final String ELEMENT = "element";

	public static final String ATTRIBUTE = "attribute";

	public static final String ATTRIBUTE_SET = "attribute-set";

	public static final String USE_ATTRIBUTE_SETS = "use-attribute-sets";

	public static final String USE = "use";

	public static final String MATCH = "match";

	public static final String COPY = "copy";

	public static final String IMPORT = "import";

	public static final String INCLUDE = "include";

	public static final String FALLBACK = "fallback";

	public static final String VARIABLE = "variable";

	public static final String KEY = "key";

	public static final String MESSAGE = "message";

	public static final String LOCALE = "locale";

	public static final String COLLATION = "collation";

	public static final String OUTPUT = "output";

	public static final String NAMESPACE_ALIAS = "namespace-alias";

	public static final String DEFAULT_COLLATION = "default-collation";

	public static final String EXCLUDE_RESULT_PREFIXES = "exclude-result-prefixes";

	public static final String EXTENSION_ELEMENT_PREFIXES = "extension-element-prefixes";

	public static final String XPATH_DEFAULT_NAMESPACE = "xpath-default-namespace";

	public static final String XPATH_DEFAULT_NS = "#xpath-default-namespace";

	public static final String DECIMAL_FORMAT = "decimal-format";

	public static final String XSLFUNCTION = "function";

	public static final String XSLIMPORTSCHEMA = "import-schema";

	public static final String XSLSORTKEY = "sort-key";

	public static final String FOR_EACH_GROUP = "for-each-group";

	public static final String NEXT_MATCH = "next-match";

	public static final String RESULT_DOCUMENT = "result-document";

	public static final String CHARACTER_MAP = "character-map";

	public static final String OUTPUT_CHARACTER = "output-character";

	public static final String XSLSEQUENCE = "sequence";

	public static final String PERFORM_SORT = "perform-sort";

	public static final String XSLDOCUMENT = "document";

	/**
	 * These are attribute names of a decimal-format declaration, and each one pairs by name with a
	 * DEFAULT_ value further down, such as DECIMAL_SEPARATOR with DEFAULT_DECIMAL_SEPARATOR ".".
	 * NAN and DEFAULT_NAN hold the same text, and GROUP_SEPARATOR has the same value as
	 * GROUPING_SEPARATOR.
	 */
	public static final String DECIMAL_SEPARATOR = "decimal-separator";

	public static final String GROUP_SEPARATOR = "grouping-separator";

	public static final String INFINITY = "infinity";

	public static final String MINUS_SIGN = "minus-sign";

	public static final String NAN = "NaN";

	public static final String PERCENT = "percent";

	public static final String PER_MILLE = "per-mille";

	public static final String ZERO_DIGIT = "zero-digit";

	public static final String DIGIT = "digit";

	public static final String PATTERN_SEPARATOR = "pattern-separator";

	public static final String SEPARATOR = "separator";

	public static final String DEFAULT_DECIMAL_SEPARATOR = ".";

	public static final String DEFAULT_GROUP_SEPARATOR = ",";

	public static final String DEFAULT_INFINITY = "Infinity";

	public static final String DEFAULT_MINUS_SIGN = "-";

	public static final String DEFAULT_NAN = "NaN";

	public static final String DEFAULT_PERCENT = "%";

	public static final String DEFAULT_PER_MILLE = "&#x2030;";

	public static final String DEFAULT_ZERO_DIGIT = "0";

	public static final String DEFAULT_DIGIT = "#";

	public static final String DEFAULT_PATTERN_SEPARATOR = ";";

	public static final String NON_MATCHING_SUBSTRING = "non-matching-substring";

	public static final String ANALYZING_STRING = "analyze-string";

	public static final String MATCHING_SUBSTRING = "matching-substring";

	public static final String PARAM = "param";

	public static final String SORT = "sort";

	public static final String WITH_PARAM = "with-param";

	public static final String WHEN = "when";

	public static final String OTHERWISE = "otherwise";

	/**
	 * Every element code is distinct, with no gaps from 1 to 49. Codes 1 to 35 follow the
	 * alphabetical order of their element names, from apply-imports to with-param, and codes 36 to
	 * 49 start a second alphabetical run, from analyze-string to sequence. Inserting a name inside
	 * a run would shift every later code.
	 */
	public static final int iAPPLY_IMPORTS = 1;

	public static final int iAPPLY_TEMPLATES = 2;

	public static final int iATTRIBUTE = 3;

	public static final int iATTRIBUTE_SET = 4;

	public static final int iCALL_TEMPLATE = 5;

	public static final int iCHOOSE = 6;

	public static final int iCOMMENT = 7;

	public static final int iCOPY = 8;

	public static final int iCOPY_OF = 9;

	public static final int iDECIMAL_FORMAT = 10;

	public static final int iELEMENT = 11;

	public static final int iFALLBACK = 12;

	public static final int iFOR_EACH = 13;

	public static final int iIF = 14;

	public static final int iIMPORT = 15;

	public static final int iINCLUDE = 16;

	public static final int iKEY = 17;

	public static final int iMESSAGE = 18;

	public static final int iNAMESPACE_ALIAS = 19;

	public static final int iNUMBER = 20;

	public static final int iOTHERWISE = 21;

	public static final int iOUTPUT = 22;

	public static final int iPARAM = 23;

	public static final int iPRESERVE_SPACE = 24;

	public static final int iPI = 25;

	public static final int iSORT = 26;

	public static final int iSTRIP_SPACE = 27;

	public static final int iSTYLESHEET = 28;

	public static final int iTEMPLATE = 29;

	public static final int iTEXT = 30;

	public static final int iTRANSFORM = 31;

	public static final int iVALUE_OF = 32;

	public static final int iVARIABLE = 33;

	public static final int iWHEN = 34;

	public static final int iWITH_PARAM = 35;

	public static final int iANALYZE_STRING = 36;

	public static final int iCHARACTER_MAP = 37;

	public static final int iXSLDOCUMENT = 38;

	public static final int iFOR_EACH_GROUP = 39;

	public static final int iXSLFUNCTION = 40;

	public static final int iIMPORT_SCHEMA = 41;

	public static final int iMATCHING_SUBSTRING = 42;

	public static final int iNAMESPACE = 43;

	public static final int iNEXT_MATCH = 44;

	public static final int iNON_MATCHING_SUBSTRING = 45;

	public static final int iOUTPUT_CHARACTER = 46;

	public static final int iPERFORM_SORT = 47;

	public static final int iRESULT_DOCUMENT = 48;

	public static final int iXSLSEQUENCE = 49;

	/**
	 * These are attribute names and keyword values read from stylesheet elements. Some repeat the
	 * text of another constant: NAMESPACE matches iNAMESPACE's element name, and SCHEMA_LOCATION
	 * holds the same string as SCHEMALOCATION.
	 */
	public static final String NODE_SET = "node-set";

	public static final String NAME = "name";

	public static final String NAMESPACE = "namespace";

	public static final String ENCODING = "encoding";

	public static final String DISABLEOUTESC = "disable-output-escaping";

	public static final String HREF = "href";

	public static final String FORMAT = "format";

	public static final String FROM = "from";

	public static final String SELECT = "select";

	public static final String LEVEL = "level";

	public static final String TEST = "test";

	public static final String MODE = "mode";

	public static final String METHOD = "method";

	public static final String TERMINATE = "terminate";

	public static final String ELEMENTS = "elements";

	public static final String FINAL = "final";

	public static final String PRIORITY = "priority";

	public static final String VERSION = "version";

	public static final String VALUE = "value";

	public static final String OVERRIDE = "override";

	public static final String GROUPBY = "group-by";

	public static final String GROUPADJACENT = "group-adjacent";

	public static final String GROUPSTARTINGWITH = "group-starting-with";

	public static final String GROUPENDINGWITH = "group-ending-with";

	public static final String GROUPING_SEPARATOR = "grouping-separator";

	public static final String GROUPING_SIZE = "grouping-size";

	public static final String COPY_NAMESPACES = "copy-namespaces";

	public static final String INHERIT_NAMESPACES = "inherit-namespaces";

	public static final String USE_CHARACTER_MAPS = "use-character-maps";

	public static final String SCHEMALOCATION = "schema-location";

	public static final String AS = "as";

	public static final String TYPE = "type";

	public static final String REQUIRED = "required";

	public static final String CHARACTER = "character";

	public static final String STRING = "string";

	public static final String STANDALONE = "standalone";

	public static final String TUNNEL = "tunnel";

	public static final String VALIDATION = "validation";

	public static final String STYLESHEET_PREFIX = "stylesheet-prefix";

	public static final String RESULT_PREFIX = "result-prefix";

	/**
	 * These two start with '#', so they cannot be confused with an ordinary prefix read from
	 * exclude-result-prefixes or a namespace alias.
	 */
	public static final String DEFAULT_PREFIX = "#default";

	public static final String ALL_PREFIX = "#all";

	public static final String ORDINAL = "ordinal";

	public static final String LETTER_VALUE = "letter-value";

	public static final String LANG = "lang";

	public static final String COUNT = "count";

	public static final String UNDECLARE_PREFIXES = "undeclare-prefixes";

	public static final String OMIT_XML_DECLARATION = "omit-xml-declaration";

	public static final String NORMALIZATION_FORM = "normalization-form";

	public static final String MEDIA_TYPE = "media-type";

	public static final String INDENT = "indent";

	public static final String INCLUDE_CONTENT_TYPE = "include-content-type";

	public static final String DOCTYPE_PUBLIC = "doctype-public";

	public static final String DOCTYPE_SYSTEM = "doctype-system";

	public static final String CDATA_SECTION_ELEMENTS = "cdata-section-elements";

	public static final String BYTE_ORDER_MARK = "byte-order-mark";

	public static final String OUTPUT_VERSION = "output-version";

	public static final String INPUT_TYPE_ANNOTATIONS = "input-type-annotations";

	public static final String SCHEMA_LOCATION = "schema-location";

	public static final String ESCAPE_URI_ATTRIBUTES = "escape-uri-attributes";

	public static final String ID = "id";

	public static final String REGEX = "regex";

	public static final String DATA_TYPE = "data-type";

	public static final String STABLE = "stable";

	public static final String ORDER = "order";

	public static final String FLAGS = "flags";

	public static final String DEFAULT_VALIDATION = "default-validation";

	public static final String CASE_ORDER = "case-order";

	public static final String USE_WHEN = "use-when";

	public static final float NEGINFPRIORITY = -1000.0F;

	/**
	 * These are element-type categories, from 0 to 8, stored in a node's elementType. The shown
	 * node classes use MISC_ELEMENTS, 4, for attribute-set, call-template, character-map and
	 * choose, and INST_TEMPLATE, 7, for when, otherwise and if. The same values recur below as
	 * severities, so the two sets must not be mixed.
	 */
	public static final int INIT = 0;

	public static final int IMPORTS = 1;

	public static final int TOP_LEVEL = 2;

	public static final int EMPTY = 3;

	public static final int MISC_ELEMENTS = 4;

	public static final int CHAR_TEMPLATE = 5;

	public static final int MISC_TEMPLATE = 6;

	public static final int INST_TEMPLATE = 7;

	public static final int XSL_TEXT_ONLY = 8;

	/**
	 * This key is a dotted property name, separate from the attribute name DISABLEOUTESC, so the
	 * two cannot be used in place of each other.
	 */
	public static final String DISABLEOUTESC_PROP = "oracle.xml.disable-output-escaping";

	public static final String STRIP_SPACE = "strip-space";

	public static final String PRESERVE_SPACE = "preserve-space";

	/**
	 * XSLNAMESPACE is the same URI that XSLCallTemplate, XSLCharacterMap and XSLCondition compare
	 * child.namespace against when they recognize with-param, output-character, when and otherwise
	 * children.
	 */
	public static final String XSLNAMESPACE = "http://www.w3.org/1999/XSL/Transform";

	public static final String XHTMLNAMESPACE = "http://www.w3.org/1999/xhtml";

	public static final String FNNAMESPACE = "http://www.w3.org/2005/xpath-functions";

	public static final String XSNAMESPACE = "http://www.w3.org/2001/XMLSchema";

	/**
	 * These two URIs differ only by the trailing slash, so an equality or prefix test has to name
	 * the exact one it means.
	 */
	public static final String XSLEXTFUNCNS = "http://www.oracle.com/XSL/Transform/java/";

	public static final String XSLBUILTINNS = "http://www.oracle.com/XSL/Transform/java";

	public static final String IGNOREXMLIDS = "ignorexmlids";

	public static final String EXTLIB = "extlib";

	public static final String CLASSNAME = "classname";

	public static final String IMPLEMENTS = "implements";

	public static final String LANGUAGE = "language";

	/**
	 * The same version is kept as both a string and a double, so changing one requires changing
	 * the other.
	 */
	public static final String XSLT_SPEC_VERSION = "2.0";

	public static final double XSLT_SPEC_VERSION_NUMBER = 2.0D;

	public static final String ORACLE_NAME = "Oracle Corporation.";

	public static final String ORACLE_URL = "http://www.oracle.com";

	/**
	 * -2 is the index XSLCallTemplate.processAction sets through setCurrentTmpl while a named
	 * template runs, before it restores the caller's index.
	 */
	public static final int TEMPLATE_INDEX_NULL = -1;

	public static final int TEMPLATE_INDEX_CALLTEMPLATE = -2;

	/**
	 * These variable sentinels reuse the same negative values, -1 and -2, as the template index
	 * sentinels above.
	 */
	public static final int VARIABLE_NOT_INDEXED = -1;

	public static final int VARIABLE_GLOBAL_REF = -2;

	/**
	 * The severity levels are ordered 0 to 2, from most to least severe, and they share values
	 * with INIT, IMPORTS and TOP_LEVEL.
	 */
	public static final int FATAL_ERROR = 0;

	public static final int ERROR = 1;

	public static final int WARNING = 2;

	public static final int V20 = 20;

	public static final int V10 = 10;

	public static final String OSB_SOA_XSLT_DEBUG_LISTENER = "OSB_SOA_XSLTDebugListener";

	public static final String OSB_SOA_XSLT_DEBUG_HANDLER = "OSB_SOA_XSLTDebugHandler";
}
