/*
 * Declares shared constants as fields of an interface, so any class that implements it can use
 * them without qualifying them. It groups validation modes and error levels, character codes and
 * token arrays for the XML syntax, node names, namespace URIs, character class flags, token
 * indices and SAX or JAXP feature URIs.
 */
package oracle.xml.shade.parser.v2;

/**
 * Holds useful tokens and constants accross all the package.
 * Used somehow like #defines in C++
 *
 */

public interface XMLConstants {        

///////////////////////////////////////////////////////////
// Validation modes
///////////////////////////////////////////////////////////
int FATAL_ERROR = 0;
/**
 * Error levels 0 to 2 reuse the same numbers as the validation modes below, so a value's meaning
 * depends on where it is used.
 */
int ERROR = 1;
int WARNING = 2;

int NONVALIDATING = 0;
int PARTIAL_VALIDATION = 1;
int DTD_VALIDATION = 2;
int SCHEMA_VALIDATION = 3;
int AUTO_VALIDATION = 4;
int SCHEMA_LAX_VALIDATION = 5;
int SCHEMA_STRICT_VALIDATION = 6;


///////////////////////////////////////////////////////////
// Basic tokens' characters
///////////////////////////////////////////////////////////
int TAGSTART = '<';
/**
 * Characters are stored as int so they compare directly with int character reads, where EOF is -1.
 */
int TAGEND = '>';
int SLASH = '/';
int EQ = '=';
int LPAREN = '(';
int RPAREN = ')';
int QMARK = '?';
int PERCENT = '%';
int AMP = '&';
int LEFTSQB = '[';
int RIGHTSQB = ']';
int QUOTE = '\'';
int DOUBLEQUOTE = '\"';

int OR = '|';
int ASTERISK = '*';
int PLUS = '+';
int HASH = '#';
int COMMA = ',';
int COLON = ':';
int SEMICOLON = ';';

int EOF = -1;

int EXCLAMATION = '!'; 

///////////////////////////////////////////////////////////
// Other useful constants
///////////////////////////////////////////////////////////
int DEFAULT_HASHSIZE_SMALL = 20;
/**
 * Two fixed starting sizes for hash tables, 20 and 600.
 */
int DEFAULT_HASHSIZE_BIG = 600;


///////////////////////////////////////////////////////////
// String constants
///////////////////////////////////////////////////////////
String nameVERSION = "version";
String nameENCODING = "encoding";
String nameSTANDALONE = "standalone";

String nameXML = "xml";       // for xml declaration
String nameXSLPI ="xml-stylesheet"; // for xsl stylesheet declaration

String nameXMLSpace = "xml:space";
String nameXMLLang = "xml:lang";

String nameNameSpace = "xmlns";
String nameXMLNamespace = "http://www.w3.org/XML/1998/namespace";

String DEFAULT_PREFIX = "#default"; 
String nameXMLNSNamespace = "http://www.w3.org/2000/xmlns/";

String nameDOCUMENTFRAGMENT = "#document-fragment";
String nameDOCUMENT = "#document";
String nameTEXT = "#text";
String nameCOMMENT = "#comment";
String nameCDATA = "#cdata-section";

String XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";

///////////////////////////////////////////////////////////
// Char flags
///////////////////////////////////////////////////////////

int FWHITESPACE = 0x0001;
/**
 * Each flag is a separate bit, so a character class can combine them: FLETTER | FSTARTNAME is
 * 0x14.
 */
int FDIGIT      = 0x0002;
int FLETTER     = 0x0004;
int FMISCNAME   = 0x0008;
int FSTARTNAME  = 0x0010;


///////////////////////////////////////////////////////////
// Char constants
///////////////////////////////////////////////////////////
char nameSpaceSeparator = ':';

/**
 * The char arrays spell out the fixed markup sequences; cCDATASTART and cCDATAEND are the
 * delimiters that XMLCDATA writes as strings.
 */
char [] cPISTART = { '<','?' };
char [] cPIEND = { '?','>' };
char [] cCOMMENTSTART = {'<','!','-','-'};
char [] cCOMMENTEND = {'-','-','>'};
char [] cXML   = { 'x','m','l' };
char [] cDECLSTART = { '<','!' };
char [] cEMPTYTAGEND = {'/','>' };
char [] cENDTAGSTART = { '<','/' };
char [] cCDATASTART = { '<','!','[','C','D','A','T','A','['};
char [] cCDATAEND = {']',']','>' };
char [] cDOCTYPE = { 'D','O','C','T','Y','P','E' };
char [] cSYSTEM = { 'S','Y','S','T','E','M' };
char [] cPUBLIC = { 'P','U','B','L','I','C' };
char [] cVERSION = { 'v','e','r','s','i','o','n' };
char [] cENCODING = { 'e','n','c','o','d','i','n','g' };
char [] cSTANDALONE = { 's','t','a','n','d','a','l','o','n','e' };
char [] cELEMENT = { 'E','L','E','M','E','N','T' };
char [] cATTLIST = { 'A','T','T','L','I','S','T' };
char [] cENTITY = { 'E','N','T','I','T','Y' };
char [] cNOTATION = { 'N','O','T','A','T','I','O','N' };
char [] cEMPTY = { 'E','M','P','T','Y' };
char [] cANY = { 'A','N','Y' };
char [] cCDATA = { 'C','D','A','T','A' };
char [] cID = { 'I','D' };
char [] cIDREF = { 'I','D','R','E','F' };
char [] cIDREFS = { 'I','D','R','E','F','S' };
char [] cENTITIES = { 'E','N','T','I','T','I','E','S' };
char [] cNMTOKEN = { 'N','M','T','O','K','E','N' };
char [] cNMTOKENS = { 'N','M','T','O','K','E','N','S' };
char [] cNDATA = { 'N','D','A','T','A' };
char [] cINCLUDE = { 'I','N','C','L','U','D','E' };
char [] cIGNORE = { 'I','G','N','O','R','E' };
char [] cIMPLIED = { 'I','M','P','L','I','E','D' };
char [] cREQUIRED = { 'R','E','Q','U','I','R','E','D' };
char [] cFIXED = { 'F','I','X','E','D' };
char [] cHEXCREF = { '&','#','x' };
char [] cDECCREF = { '&','#' };


///////////////////////////////////////////////////////////
// Char Token  
///////////////////////////////////////////////////////////

int ISTART = 0;
/**
 * ISTART and ICOUNT are positions 0 and 1 within a token pair.
 */
int ICOUNT = 1;

// for input stream parsing
int iTAGSTART = 0;
/**
 * Indices 0 to 6 name the markup start tokens recognized in stream parsing, with iEOF last.
 */
int iENDTAGSTART = 1;
int iAMP = 2;
int iPISTART = 3;
int iCOMMENTSTART = 4;
int iCDATASTART = 5;

int iEOF = 6;


String JAXP_FEATURE_SECURE_PROCESSING =
                  "http://javax.xml.XMLConstants/feature/secure-processing";

/**
 * Same URI as the JAXP secure processing feature, under a shorter name.
 */
String FEATURE_SECURE_PROCESSING = JAXP_FEATURE_SECURE_PROCESSING;
String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
String NAMESPACE_PREFIX_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
String STRING_INTERN_FEATURE = "http://xml.org/sax/features/string-interning";
String VALIDATION_FEATURE="http://xml.org/sax/features/validation";

String EXT_GEN_ENTITY_FEATURE = "http://xml.org/sax/features/external-general-entities";
String EXT_PAR_ENTITY_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
String USE_LOC2_FEATURE = "http://xml.org/sax/features/use-locator2";
}
