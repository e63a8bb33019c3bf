/*
 * Shared integer and string constants for the XPath parser and expression tree, which XSLExprBase
 * inherits by implementing this interface. Positive codes sit in separate numeric bands for
 * tokens, literals, kind tests, name tests, axes, function kinds, item types and occurrence
 * indicators, so the band a code falls in tells which group it belongs to. Negative values cover
 * EOF, TK_ERROR and the FN-style identifiers. A second family is bit masks, where bits 0 to 23
 * describe value kinds and bits 24 to 27 cardinality, combined by OR into expression types. The
 * file ends with template priorities, property name strings and a default collation URI.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.datamodel.OXMLConstants;

/**
 * Extends OXMLConstants, so any implementer sees both sets of names unqualified.
 */
public interface XSLExprConstants extends OXMLConstants {
  /**
   * Punctuation and keyword tokens run from 1 to 30 (0x01 to 0x1E); some keywords that come with a
   * following symbol, such as TK_IF_LPAR and TK_FOR_DOLLAR, have one combined code.
   */
  static final int TK_COMMA                           = 0x0001;
  static final int TK_SEMICOLON                       = 0x0002;
  static final int TK_DOT                             = 0x0003;
  static final int TK_DOTDOT                          = 0x0004;
  static final int TK_SLASH                           = 0x0005;
  static final int TK_SLASHSLASH                      = 0x0006;
  static final int TK_DOLLAR                          = 0x0007;
  static final int TK_QUOTE                           = 0x0008;
  static final int TK_DOUBLEQUOTE                     = 0x0009;
  static final int TK_IF_LPAR                         = 0x000A;
  static final int TK_THEN                            = 0x000B;
  static final int TK_ELSE                            = 0x000C;
  static final int TK_FOR_DOLLAR                      = 0x000D;
  static final int TK_SOME_DOLLAR                     = 0x000E;
  static final int TK_EVERY_DOLLAR                    = 0x000F;
  static final int TK_SATISFIES                       = 0x0010;
  static final int TK_OF_TYPE                         = 0x0011;
  static final int TK_TYPE                            = 0x0012;
  static final int TK_IN                              = 0x0013;
  static final int TK_INSTANCE_OF                     = 0x0014;
  static final int TK_CAST_AS                         = 0x0015;
  static final int TK_CASTABLE_AS                     = 0x0016;
  static final int TK_TREAT_AS                        = 0x0017;
  static final int TK_RETURN                          = 0x0018;
  static final int TK_LPAREN                          = 0x0019;
  static final int TK_RPAREN                          = 0x001A;
  static final int TK_LSQBRACE                        = 0x001B;
  static final int TK_RSQBRACE                        = 0x001C;
  static final int TK_LCURLYBRACE                     = 0x001D;
  static final int TK_RCURLYBRACE                     = 0x001E;

  /**
   * Operator and name-class tokens run from 100 to 120, a band kept apart from the punctuation
   * codes so a range check tells the two groups apart.
   */
  static final int TK_ADDOP                           = 0x0064;
  static final int TK_MULTOP                          = 0x0065;
  static final int TK_UNIONOP                         = 0x0066;
  static final int TK_INTERSECTOP                     = 0x0067;
  static final int TK_UNARYOP                         = 0x0068;
  static final int TK_COMPAREOP                       = 0x0069;
  static final int TK_RANGEOP                         = 0x006A;
  static final int TK_ANDOP                           = 0x006B;
  static final int TK_OROP                            = 0x006C;
  static final int TK_LITERAL                         = 0x006D;
  static final int TK_NODETEST                        = 0x006E;
  static final int TK_AXIS                            = 0x006F;
  static final int TK_VARNAME                         = 0x0070;
  static final int TK_FUNCTION                        = 0x0071;
  static final int TK_ITEMTYPE                        = 0x0072;
  static final int TK_OCCUR                           = 0x0073;
  static final int TK_VOID_SEQTYPE                    = 0x0074;
  static final int TK_KINDTEST                        = 0x0075;
  static final int TK_NCNAME                  = 0x0076;
  static final int TK_STAR                    = 0x0077;
  static final int TK_QNAME                   = 0x0078;  

  /**
   * Literal kinds take 300 to 303.
   */
  static final int INTEGER_LIT                        = 0x012C;
  static final int DOUBLE_LIT                         = 0x012D;
  static final int DECIMAL_LIT                        = 0x012E;
  static final int STRING_LIT                         = 0x012F;

  /**
   * Kind tests take 400 to 408.
   */
  static final int PI_TEST                            = 0x0190;
  static final int COMMENT_TEST                       = 0x0191;
  static final int TEXT_TEST                          = 0x0192;
  static final int ANYKIND_TEST                       = 0x0193;
  static final int DOC_TEST                           = 0x0194;
  static final int ELEMENT_TEST                       = 0x0195;
  static final int ATTR_TEST                          = 0x0196;
  static final int SCHEMA_ELEMENT_TEST                = 0x0197;
  static final int SCHEMA_ATTR_TEST                   = 0x0198;

  /**
   * Name tests take 450 to 453.
   */
  static final int STAR_NT                    = 0x01C2;
  static final int QNAME_NT                   = 0x01C3; 
  static final int STARNS_NT                  = 0x01C4; 
  static final int NSSTAR_NT                  = 0x01C5; 

  /**
   * The thirteen axes take 501 to 513 consecutively.
   */
  static final int CHILD_AXIS                         = 0x01F5;
  static final int DESCENDANT_AXIS                    = 0x01F6;
  static final int ATTRIBUTE_AXIS                     = 0x01F7;
  static final int SELF_AXIS                          = 0x01F8;
  static final int FOLLOWING_AXIS                     = 0x01F9;
  static final int NAMESPACE_AXIS                     = 0x01FA;
  static final int PARENT_AXIS                        = 0x01FB;
  static final int ANCESTOR_AXIS                      = 0x01FC;
  static final int PRECEDING_AXIS                     = 0x01FD;
  static final int DESCENDANTORSELF_AXIS              = 0x01FE;
  static final int FOLLOWINGSIBLING_AXIS              = 0x01FF;
  static final int PRECEDINGSIBLING_AXIS              = 0x0200;
  static final int ANCESTORORSELF_AXIS                = 0x0201;

  /**
   * Function kinds take 600 to 602.
   */
  static final int FN_BUILTIN                         = 0x0258;
  static final int FN_EXTENSION                       = 0x0259;
  static final int FN_USERDEFINED                     = 0x025A;

  /**
   * Item-type kinds take 710 and 711.
   */
  static final int ITEM_TYPE                          = 0x02C6;
  static final int ATOMIC_TYPE                                = 0x02C7;

  /**
   * Occurrence indicators take 720 to 722.
   */
  static final int STAR_OCCUR                         = 0x02D0;
  static final int PLUS_OCCUR                         = 0x02D1;
  static final int QMARK_OCCUR                        = 0x02D2;

  /**
   * The tokenizer result at end of input; the expression factories compare nextToken() with it to
   * detect trailing text, and TK_ERROR sits just below it at -2.
   */
  static final int EOF                                = -1;
  static final int TK_ERROR                           = -2;

  /**
   * Equal to the character codes of '{' and '}'.
   */
  static final int LEFTCURLYBRACES                    = 0x007B;
  static final int RIGHTCURLYBRACES                   = 0x007D;

  /**
   * These four take -16 to -19, below zero so they cannot collide with any positive token or band
   * code.
   */
  static final int FIRSTOFTYPE                                = -0x0010;
  static final int LASTOFTYPE                         = -0x0011;
  static final int FIRSTOFANY                         = -0x0012;
  static final int LASTOFANY                          = -0x0013;

  /**
   * Function identifiers are negative; XSLExprBase.getPositionTest compares
   * XPathFunctionCall.funcId with POSITIONFN, which is -24.
   */
  static final int COUNTFN                            = -0x0017;
  static final int POSITIONFN                         = -0x0018;
  static final int IDFN                               = -0x001A;
  static final int KEYFN                              = -0x001C;
  static final int DOCUMENTFN                         = -0x001E;
  static final int GENERATEIDFN                               = -0x0023;

  static final int IDLITFN                            = -0x0037;
  static final int KEYLITFN                           = -0x0038;
  static final int EXTENSIONFUNCTION                  = -0x0039;
  static final int EXPRFILTER                         = -0x004B;
  static final int FORMATNUMBERFN                     = -0x0063;
  static final int SYSTEMPROPERTYFN                   = -0x006E;
  static final int EXTFUNCTIONAVAILABLEFN             = -0x006F;
  static final int EXTELEMENTAVAILABLEFN              = -0x0070;
  static final int UNPARSEDENTITYURIFN                        = -0x0071;
  static final int UNPARSEDENTITYPUBLICIDFN           = -0x0072;
  /**
   * UNPARSEDTEXTFN, SORTFN and the two grouping ids continue downward from -201 to -204.
   */
  static final int UNPARSEDTEXTFN                     = -0x00C9;

  static final int SORTFN                             = -0x00CA;

  static final int CURRENTGROUPFN                     = -0x00CB;
  static final int CURRENTGROUPKEYFN                  = -0x00CC;

  /**
   * Value-kind bits: each constant is a single bit from 1 to 1<<23, so kinds combine with OR;
   * ANYSIMPLEVALUE is bit 0, which isExprType and mayBeExprType mask out.
   */
  static final int ANYSIMPLEVALUE                     = 1;
  static final int STRINGVALUE                                = 1<<1;
  static final int BOOLEANVALUE                               = 1<<2;
  static final int FLOATVALUE                         = 1<<3;
  static final int DOUBLEVALUE                                = 1<<4;
  static final int DECIMALVALUE                               = 1<<5;
  static final int DURATIONVALUE                      = 1<<6;
  static final int DATETIMEVALUE                      = 1<<7;
  static final int TIMEVALUE                          = 1<<8;
  static final int DATEVALUE                          = 1<<9;
  static final int GYEARMONTHVALUE                    = 1<<10;
  static final int GYEARVALUE                         = 1<<11;
  static final int GMONTHVALUE                                = 1<<12;
  static final int GMONTHDAYVALUE                     = 1<<13;
  static final int GDAYVALUE                          = 1<<14;
  static final int HEXBINARYVALUE                     = 1<<15;
  static final int BASE64BINARYVALUE                  = 1<<16;
  static final int ANYURIVALUE                                = 1<<17;
  static final int QNAMEVALUE                         = 1<<18;
  static final int NOTATIONVALUE                      = 1<<19;
  static final int INTEGERVALUE               = 1<<20;
  static final int NODEVALUE                          = 1<<21;
  static final int RESULTTREEVALUE                    = 1<<22;
  static final int EXTENSIONVALUE                     = 1<<23;

  /**
   * Cardinality bits 24 to 27 sit above every kind bit, and the 0xfffffe mask in isExprType drops
   * them as well.
   */
  static final int SINGLETON                          = 1<<24;
  static final int SEQUENCE                           = 1<<25;
  static final int MIXED_SEQ                          = 1<<26;
  static final int EMPTY_SEQ                          = 1<<27;

  /**
   * ORs every bit from 1<<1 through 1<<20, giving 0x1FFFFE; ANYSIMPLEVALUE is not included.
   */
  static final int ATOMICVALUE                        = STRINGVALUE | BOOLEANVALUE |
      FLOATVALUE | DOUBLEVALUE | DECIMALVALUE | DURATIONVALUE | DATETIMEVALUE |
      TIMEVALUE | DATEVALUE | GYEARMONTHVALUE | GYEARVALUE | GMONTHVALUE |
      GMONTHDAYVALUE | GDAYVALUE | HEXBINARYVALUE | BASE64BINARYVALUE |
      ANYURIVALUE | QNAMEVALUE | NOTATIONVALUE | INTEGERVALUE;

  /**
   * Adds the node, result-tree and extension bits, giving 0xFFFFFE, the same bits the isExprType
   * mask keeps.
   */
  static final int ITEMVALUE                          = ATOMICVALUE | NODEVALUE | RESULTTREEVALUE | EXTENSIONVALUE;
  /**
   * Float, double, decimal and integer bits: 8 + 16 + 32 + 0x100000 = 0x100038.
   */
  static final int NUMERICVALUE                               = FLOATVALUE | DOUBLEVALUE | DECIMALVALUE | INTEGERVALUE;
  /**
   * Each pair joins one kind with SEQUENCE or SINGLETON; for example SINGLE_STRING is 2 |
   * 0x1000000 = 0x1000002, and isExprType(ATOMICVALUE) is true for it because the cardinality bit
   * is masked off.
   */
  static final int STRING_SEQ                         = STRINGVALUE | SEQUENCE;
  static final int SINGLE_STRING                      = STRINGVALUE | SINGLETON;
  static final int BOOLEAN_SEQ                                = BOOLEANVALUE | SEQUENCE;
  static final int SINGLE_BOOLEAN                     = BOOLEANVALUE | SINGLETON;
  static final int FLOAT_SEQ                          = FLOATVALUE | SEQUENCE;
  static final int SINGLE_FLOAT                               = FLOATVALUE | SINGLETON;
  static final int DOUBLE_SEQ                         = DOUBLEVALUE | SEQUENCE;
  static final int SINGLE_DOUBLE                      = DOUBLEVALUE | SINGLETON;
  static final int DECIMAL_SEQ                                = DECIMALVALUE | SEQUENCE;
  static final int SINGLE_DECIMAL                     = DECIMALVALUE | SINGLETON;
  static final int DURATION_SEQ                               = DURATIONVALUE | SEQUENCE;
  static final int SINGLE_DURATION                    = DURATIONVALUE | SINGLETON;
  static final int DATETIME_SEQ                               = DATETIMEVALUE | SEQUENCE;
  static final int SINGLE_DATETIME            = DATETIMEVALUE | SINGLETON;
  static final int TIME_SEQ                           = TIMEVALUE | SEQUENCE;
  static final int SINGLE_TIME                                = TIMEVALUE | SINGLETON;
  static final int DATE_SEQ                           = DATEVALUE | SEQUENCE;
  static final int SINGLE_DATE                                = DATEVALUE | SINGLETON;
  static final int GYEARMONTH_SEQ                     = GYEARMONTHVALUE | SEQUENCE;
  static final int SINGLE_GYEARMONTH                  = GYEARMONTHVALUE | SINGLETON;
  static final int GYEAR_SEQ                          = GYEARVALUE | SEQUENCE;
  static final int SINGLE_GYEAR                               = GYEARVALUE | SINGLETON;
  static final int GMONTH_SEQ                         = GMONTHVALUE | SEQUENCE;
  static final int SINGLE_GMONTH                      = GMONTHVALUE | SINGLETON;
  static final int GMONTHDAY_SEQ              = GMONTHDAYVALUE | SEQUENCE;
  static final int SINGLE_GMONTHDAY           = GMONTHDAYVALUE | SINGLETON;
  static final int GDAY_SEQ                           = GDAYVALUE | SEQUENCE;
  static final int SINGLE_GDAY                                = GDAYVALUE | SINGLETON;
  static final int HEXBINARY_SEQ                      = HEXBINARYVALUE | SEQUENCE;
  static final int SINGLE_HEXBINARY           = HEXBINARYVALUE | SINGLETON;
  static final int BASE64BINARY_SEQ           = BASE64BINARYVALUE | SEQUENCE;
  static final int SINGLE_BASE64BINARY                = BASE64BINARYVALUE | SINGLETON;
  static final int ANYURI_SEQ                         = ANYURIVALUE | SEQUENCE;
  static final int SINGLE_ANYURI                      = ANYURIVALUE | SINGLETON;
  static final int QNAME_SEQ                          = QNAMEVALUE | SEQUENCE;
  static final int SINGLE_QNAME                               = QNAMEVALUE | SINGLETON;
  static final int NOTATION_SEQ                               = NOTATIONVALUE | SEQUENCE;
  static final int SINGLE_NOTATION                    = NOTATIONVALUE | SINGLETON;
  static final int INTEGER_SEQ                                = INTEGERVALUE | SEQUENCE;
  static final int SINGLE_INTEGER                     = INTEGERVALUE | SINGLETON;
  static final int NODE_SEQ                           = NODEVALUE | SEQUENCE;
  static final int SINGLE_NODE                                = NODEVALUE | SINGLETON;
  static final int EXTENSION_SEQ                      = EXTENSIONVALUE | SEQUENCE;
  static final int SINGLE_EXTENSION                   = EXTENSIONVALUE | SINGLETON;
  /**
   * Result-tree values have only a singleton form here, with no sequence counterpart.
   */
  static final int SINGLE_RESULTTREE                  = RESULTTREEVALUE | SINGLETON;

  /**
   * Further function identifiers from -156 to -159, in the same negative space as POSITIONFN and
   * the others above.
   */
  static final int CURRENTFN                          = -0x009C;
  static final int QNAMEFN                            = -0x009D;
  static final int NOTFN                              = -0x009E;
  static final int BOOLEANFN                  = -0x009F;

  /**
   * Float priorities from -0.5 to 0.5 for template rule conflicts, of the kind stored in
   * XSLExprBase.priority.
   */
  static final float DEFNEGPRIORITY                   = (float)-0.5;
  static final float DEFNSSTARPRIORITY                        = (float)-0.25;
  static final float DEFZEROPRIORITY  = (float)0.0;
  static final float DEFPOSPRIORITY   = (float)0.5;

  /**
   * Property names kept as plain strings and compared as text; XSLEXTCONSTRUCTOR holds the word
   * new.
   */
  final static String  XSLVERSION               = "version";
  final static String  XSLVENDOR                = "vendor";
  final static String  XSLVENDORURL             = "vendor-url";
  final static String  XSLPRODUCTNAME           = "product-name";
  final static String  XSLPRODUCTVERSION        = "product-version";
  final static String  XSLISSCHEMAWARE          = "is-schema-aware";
  final static String  XSLSUPPORTSERIALIZATION  = "supports-serialization";
  final static String  XSLSUPPORTSBACKWARDSCOMP = "supports-backwards-compatibility";
  final static String  XSLEXTCONSTRUCTOR        = "new";

  /**
   * The codepoint collation URI from the XPath functions namespace, named here as the default
   * collation.
   */
  public static final String  XPATHDEFAULTCOLLATION   = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
}
