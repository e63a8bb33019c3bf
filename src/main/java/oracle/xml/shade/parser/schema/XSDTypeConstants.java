/*
 * Defines the integer codes and local names for XML Schema built-in datatypes and facets, plus bit
 * flags for simple-type properties. Primitive type codes 0–19 index sTypes and facet codes 0–12
 * index sFacets, and the String aliases are read from those arrays. A code and its name therefore
 * stay in step only while the array order matches the int values.
 */
package oracle.xml.shade.parser.schema;

/** Constants for XML Schema simple types and facets */
public interface XSDTypeConstants
{

    //constants for xml schema/xml built-in primitive datatypes

    static final int   	iANY_SIMPLE =	0;
    /**
     * Codes 1 to 19 follow the order of sTypes, so sTypes[iSTRING] is "string" and
     * sTypes[iNOTATION] is "NOTATION".
     */
    static final int   	iSTRING	=	1;
    static final int	iBOOLEAN	=	2;
    static final int   	iFLOAT	=	3;
    static final int   	iDOUBLE	=	4;
    static final int   	iDECIMAL=	5;
    static final int   	iDURATION=	6;
    static final int	iDATE_TIME=	7;
    static final int   	iTIME   =	8;
    static final int	iDATE	=	9;
    static final int   	iGYEAR_MONTH=	10;
    static final int   	iGYEAR	=	11;
    static final int   	iGMONTH=	12;
    static final int   	iGMONTH_DAY = 	13;
    static final int   	iGDAY	=	14;
    static final int   	iHEX_BINARY = 	15;
    static final int   	iBASE64_BINARY=	16;
    static final int   	iANY_URI = 	17;
    static final int   	iQNAME	=	18;
    static final int   	iNOTATION =	19;

    /**
     * nPRIMITIVE is 20, one past iNOTATION and equal to the length of sTypes, so it bounds a loop
     * over the primitive names.
     */
    static final int	nPRIMITIVE    =	20;
    /**
     * yearMonthDuration and dayTimeDuration take codes 20 and 21, which lie past the end of
     * sTypes; iYEARMONTH_DURATION shares the value 20 with nPRIMITIVE, and indexing sTypes with
     * either code throws ArrayIndexOutOfBoundsException.
     */
    static final int	iYEARMONTH_DURATION = 20;
    static final int	iDAYTIME_DURATION = 21;

    //constants for xml schema derived datatypes

    static final int	iINTEGER	=	22;
    /**
     * Codes 22 to 34 are the integer family, and their order does not follow the derivation chain.
     * For example, iLONG (24) sits between nonPositiveInteger (23) and nonNegativeInteger (25), so
     * a numeric range test on these codes does not express derivation.
     */
    static final int   	iNON_POSITIVE_INTEGER= 23;
    // = negativeInteger	|	zero
    static final int   	iLONG	=	24;
    static final int   	iNON_NEGATIVE_INTEGER= 25;
    // = positiveInteger	|	zero
    static final int   	iNEGATIVE_INTEGER=       26;
    static final int   	iINT = 		27;
    static final int   	iSHORT   =       28;
    static final int   	iBYTE     =      29;
    static final int   	iUNSIGNED_LONG    = 30;
    /**
     * positiveInteger (31) sits among the unsigned codes yet restricts nonNegativeInteger (25),
     * not unsignedLong (30).
     */
    static final int   	iPOSITIVE_INTEGER = 31;
    // = nonNegativeInteger & not(xs:nonNegativeInteger(0))
    static final int   	iUNSIGNED_INT    = 32;
    static final int   	iUNSIGNED_SHORT  = 33;   //unsignedInt
    static final int   	iUNSIGNED_BYTE  =  34;   //unsignedShort
    /**
     * Codes 35 to 43 are the string-derived types and 44 to 46 are the three list types; nBUILTIN
     * (47) is one past the last code, 46.
     */
    static final int   	iN_STRING       =  35;   // string
    static final int   	iTOKEN         =   36;   // normalizedString
    static final int   	iLANGUAGE     =    37;   // token
    static final int   	iID           =    38;   // NCName
    static final int   	iIDREF       =     39;   // NCName
    static final int   	iNMTOKEN    =      40;   // token
    static final int   	iENTITY   =       41;   // NCName
    static final int   	iNAME    =        42;   // token
    static final int   	iNCNAME	    =     43;   // Name
    /**
     * IDREFS, ENTITIES and NMTOKENS are whitespace-separated lists whose items are of the type
     * named in each trailing note.
     */
    static final int   	iIDREFS	    = 	44;   // Special built-in list type. Restricts IDREF.
    static final int   	iENTITIES =       45;   // Special built-in list type. Restricts ENTITY
    static final int   	iNMTOKENS   =     46;   // Special built-in list type. Restricts NMTOKEN

    // number of built-in types
    static final int 	nBUILTIN =             	47;


    // array of strings of primitive built-in types
    static final String[] sTypes =
    { 	"anySimpleType",
	"string",
	"boolean",
	"float",
	"double",
	"decimal",
	"duration",
	"dateTime",
	"time",
	"date",
	"gYearMonth",
	"gYear",
	"gMonth",
	"gMonthDay",
	"gDay",
	"hexBinary",
	"base64Binary",
	"anyURI",
	"QName",
	"NOTATION",
    };

    /**
     * Primitive names are read from sTypes rather than written out, so each alias equals the array
     * entry with the matching code; for example, STRING is sTypes[iSTRING].
     */
    static final String ANY_SIMPLE     = sTypes[0];
    static final String STRING     = sTypes[1];
    static final String BOOLEAN    = sTypes[2];
    static final String FLOAT     = sTypes[3];
    static final String DOUBLE     = sTypes[4];
    static final String DECIMAL    = sTypes[5];
    static final String DURATION   = sTypes[6];
    static final String DATE_TIME  = sTypes[7];
    static final String TIME       = sTypes[8];
    static final String DATE       = sTypes[9];
    static final String GYEAR_MONTH= sTypes[10];
    static final String GYEAR      = sTypes[11];
    static final String GMONTH     = sTypes[12];
    static final String GMONTH_DAY = sTypes[13];
    static final String GDAY       = sTypes[14];
    static final String HEX_BINARY = sTypes[15];
    static final String BASE64_BINARY 	= sTypes[16];
    static final String ANY_URI    	= sTypes[17];
    static final String QNAME      	= sTypes[18];
    /**
     * The alias for "NOTATION" is named SNOTATION, not NOTATION.
     */
    static final String SNOTATION  	= sTypes[19];

    // special built-in types

    static final String N_STRING       = "normalizedString";                           // string
    /**
     * From here on the names are literals that no array ties to the codes iN_STRING through
     * iNMTOKENS, so the name list and the code list have to be kept in step by hand.
     */
    static final String TOKEN         = "token";                                // normalizedString
    static final String LANGUAGE     = "language";                                // token
    static final String ID           = "ID";                                      // NCName
    static final String IDREF        = "IDREF";                                   // NCName
    static final String NMTOKEN      = "NMTOKEN";                                 // token //pattern
    static final String ENTITY       = "ENTITY";                                  // NCName
    static final String NAME         = "Name";                                    // token //pattern
    static final String NCNAME	     = "NCName";                                  // Name  //pattern
    static final String IDREFS	  = "IDREFS";                                     // Restricts IDREF.  //pattern=NCName
    static final String ENTITIES    = "ENTITIES";                                 // Restricts ENTITY  //pattern=NCName
    static final String NMTOKENS    = "NMTOKENS";                                 // Restricts NMTOKEN		//pattern=token


    // other schema built-in types
    // derived from decimal
    static final String INTEGER_STR           = "integer";               //decimal	fractionDigits=0
    static final String NON_POSITIVE_INTEGER = "nonPositiveInteger";//integer	maxIncl.=0
    /**
     * The long bounds in these notes equal Long.MIN_VALUE and Long.MAX_VALUE, and the int bounds
     * match Integer's range. unsignedLong's maximum, 18446744073709551615, exceeds Long.MAX_VALUE
     * and does not fit a Java long.
     */
    static final String LONG	               = "long";             //integer	max.=9223372036854775807
                                                                  //min.= -9223372036854775808
    static final String NON_NEGATIVE_INTEGER   = "nonNegativeInteger";//integer minIncl.=0
    static final String NEGATIVE_INTEGER= "negativeInteger";
    //nonPositiveInteger	maxIncl=-1
    static final String INT                   = "int";
    //long	max= 2147483647
                                                                  //min= -2147483648
    static final String SHORT                 = "short";
    //int max=32767    min=-32768
    static final String BYTE                   = "byte";
    //short max=127     min=-128
    static final String UNSIGNED_LONG           =   "unsignedLong";
    //nonNegativeInteger max=18446744073709551615
    static final String POSITIVE_INTEGER     =     "positiveInteger";
    //nonNegativeInteger minIncl=1
    static final String UNSIGNED_INT               =
                                          "unsignedInt";//unsignedLong
    //max=4294967295
    static final String UNSIGNED_SHORT          =     "unsignedShort";//unsignedInt
    //max=65535
    static final String UNSIGNED_BYTE          =         "unsignedByte";
    //unsignedShort	max=255

    static final String YEARMONTH_DURATION      =     "yearMonthDuration";          //duration
    /**
     * These duration subtypes have the int codes 20 and 21 above but no slot in sTypes.
     */
    static final String DAYTIME_DURATION       =     "dayTimeDuration";         //duration

    /**
     * untypedAtomic, and the names from CDATA down to binary, have no int code in this interface.
     */
    static final String UNTYPED_ATOMIC	  =	"untypedAtomic";	//anySimpleType

    static final String CDATA		  =	"CDATA";
    static final String URI_REFERENCE	  =	"uriReference";
    static final String RECURRING_DURATION =	"recurringDuration";
    static final String TIME_PERIOD	  =	"timePeriod";
    static final String TIME_DURATION  =	"timeDuration";
    static final String TIME_INSTANT	  =	"timeInstant";
    static final String RECURRING_DATE =	"recurringDate";
    static final String RECURRING_DAY  =	"recurringDay";
    static final String CENTURY	  =	"century";
    static final String YEAR	   =	"year";
    static final String MONTH	   =	"month";
    static final String BINARY	   =	"binary";

    // facet indexes
    static final int iDUMMY =             0;
    /**
     * Facet codes 1 to 12 index sFacets, so sFacets[iPATTERN] is "pattern"; iDUMMY (0) maps to the
     * empty first entry, so real facets start at 1.
     */
    static final int iMININCLUSIVE =      1;
    static final int iMINEXCLUSIVE =      2;
    static final int iMAXINCLUSIVE =      3;
    static final int iMAXEXCLUSIVE =      4;
    static final int iTOTAL_DIGITS =      5;
    static final int iFRACTION_DIGITS =   6;
    static final int iLENGTH =            7;
    static final int iMAXLENGTH =         8;
    static final int iMINLENGTH =         9;
    static final int iENUMERATION =       10;
    static final int iPATTERN =           11;
    static final int iWHITESPACE =        12;

    /**
     * nFacets is 13, the length of sFacets including the dummy slot, so an array sized nFacets can
     * be indexed directly by any facet code.
     */
    static final int nFacets =            13;

    //flags for XSDSimpleType
    static final int fNUMERIC = 1 ;
    /**
     * Each flag is a distinct bit, so flags combine with | and test with &; for example, fNUMERIC
     * | fORDERED is 3.
     */
    static final int fORDERED= 1<<1;
    static final int fFINITE= 1<<2;
    static final int fID=1<<3;
    static final int fIDREF=1<<4;
    static final int fINTEGER= 1<<5;
    static final int fYEARMONTH=1<<6;
    /**
     * fDAYTIME is 1<<7 (128), so all eight flags fit in the low byte of an int.
     */
    static final int fDAYTIME=1<<7;


    // array of strings of facets
    static final String[] sFacets =
    {
	"",
	"minInclusive",
	"minExclusive",
	"maxInclusive",
	"maxExclusive",
	"totalDigits",
	"fractionDigits",
	"length",
	"maxLength",
	"minLength",
	"enumeration",
	"pattern",
	"whiteSpace"
    };

    /**
     * Facet names are read from sFacets so each alias matches its index code; for example, LENGTH
     * equals sFacets[iLENGTH].
     */
    static final String MININCLUSIVE = sFacets[1];
    static final String MINEXCLUSIVE = sFacets[2];
    static final String MAXINCLUSIVE = sFacets[3];
    static final String MAXEXCLUSIVE = sFacets[4];
    static final String TOTAL_DIGITS = sFacets[5];
    static final String FRACTION_DIGITS = sFacets[6];
    static final String LENGTH = sFacets[7];
    static final String MAXLENGTH = sFacets[8];
    static final String MINLENGTH = sFacets[9];
    static final String ENUMERATION = sFacets[10];
    static final String PATTERN = sFacets[11];
    static final String WHITESPACE = sFacets[12];
    /**
     * ENCODING, PRECISION, SCALE and PERIOD have no entry in sFacets and no index code.
     */
    static final String ENCODING = "encoding";
    static final String PRECISION = "precision";
    static final String SCALE = "scale";
    static final String PERIOD = "period";

    static final String _atomic = "atomic";
    static final String _hex = "hex";
    static final String _base64 = "base64";
    /**
     * _preserve, _replace and _collapse are the three values the XML Schema whiteSpace facet
     * allows.
     */
    static final String _preserve = "preserve";
    static final String _collapse = "collapse";
    static final String _replace = "replace";

}
