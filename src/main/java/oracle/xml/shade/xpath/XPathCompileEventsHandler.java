/*
 * Declares the callbacks an XPath compiler uses to report each construct it recognises while
 * parsing, along with the integer codes those reports carry. Most constructs have a startX/endX
 * pair of callbacks. Leaf pieces such as literals, numbers, variable references, axes, qualified
 * names and wildcards get a single call. XPathConstantExpr shows the TYPE_* codes being passed to
 * XPathCompileEvents together with EVENTSTART, EVENTEND or EVENTFIRED. Values repeat across the
 * constant groups, so a number only has meaning together with the parameter that carries it.
 */
package oracle.xml.shade.xpath;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Every method below is abstract with no default body, so an implementation must define each one,
 * even if only as an empty method.
 */
public interface XPathCompileEventsHandler
{
  /**
   * Phase codes that go with a TYPE_* code. XPathConstantExpr reports true() and false() as an
   * EVENTSTART followed by an EVENTEND of TYPE_FUNCTION, and reports each literal or number as a
   * single EVENTFIRED.
   */
  public static final int EVENTSTART    =   0;
  public static final int EVENTEND      =   1;
  public static final int EVENTFIRED    =   2;

  /**
   * Secondary structures
   */

  public static final int EMPTY         =   0;
  /**
   * Occurrence codes run from EMPTY at 0 to ZERO_OR_MORE at 4. The group is headed secondary
   * structures, which is also the name of OccurrenceIndicator's parameter. Values 0 to 2 are the
   * same as the phase codes.
   */
  public static final int EXACTLY_ONE   =   1;
  public static final int ZERO_OR_ONE   =   2;
  public static final int ONE_OR_MORE   =   3;
  public static final int ZERO_OR_MORE  =   4;


  /**
   * Binary Operator Types
   */

  public static final int PLUS          =   200;
  /**
   * The binary operator codes are declared out of numeric order but fill 200 to 223. EQ to GE take
   * 210-215, EQUAL to NOTGREATERTHAN take 216-221, NODEBEFORE and NODEAFTER take 222-223, and IS
   * and ISNOT take 208-209. INTERSECT and EXCEPT in the next group cover 206-207, so the range has
   * no gaps.
   */
  public static final int MINUS         =   201;
  public static final int EQUAL         =   216;
  public static final int NOTEQUAL      =   217;
  public static final int MULT          =   202;
  public static final int DIV           =   203;
  public static final int IDIV          =   204;
  public static final int MOD           =   205;
  public static final int GREATERTHAN   =   220;
  public static final int LESSTHAN      =   218;
  public static final int NOTLESSTHAN   =   221;
  public static final int NOTGREATERTHAN=   219;
  public static final int IS            =   208;
  public static final int ISNOT         =   209;
  public static final int EQ            =   210;
  public static final int NE            =   211;
  public static final int LT            =   212;
  public static final int LE            =   213;
  public static final int GT            =   214;
  public static final int GE            =   215;
  public static final int NODEBEFORE    =   222;
  public static final int NODEAFTER     =   223;


  /**
   * Misc Operator Types
   */

  public static final int SOME_DOLLAR       =       14;
  /**
   * SOME_DOLLAR and EVERY_DOLLAR use 14 and 15, well below the 200-223 operator range, so they
   * never equal an operator code.
   */
  public static final int EVERY_DOLLAR      =       15;
  public static final int INTERSECT         =       206;
  public static final int EXCEPT            =       207;

  /**
   * Axis Types
   */

  public static final int ANCESTOR          =       0;
  /**
   * Axis codes run from 0 to 12 and overlap the phase and occurrence codes. An axis value can only
   * be told apart by the parameter it arrives in, such as axisType in the step starts or axis in
   * hitForwardAxis and hitReverseAxis.
   */
  public static final int ANCESTOR_SELF     =       1;
  public static final int ATTRIBUTE         =       2;
  public static final int CHILD             =       3;
  public static final int DESCENDANT        =       4;
  public static final int DESC_SELF         =       5;
  public static final int FOLLOWING         =       6;
  public static final int FOLLOWING_SIBLING =       7;
  public static final int PARENT            =       8;
  public static final int PRECEDING         =       9;
  public static final int PRECEDING_SIBLING =       10;
  public static final int SELF              =       11;
  public static final int NAMESPACE         =       12;

  /**
   * Node Test Types
   */


  public static final int STAR_NT           =       450;
  /**
   * Node-test codes occupy 450-453 and share no value with any other group declared here.
   */
  public static final int QNAME_NT          =       451;
  public static final int STARNS_NT         =       452;
  public static final int NSSTAR_NT         =       453;

  /**
   * Data Types
   */

  public static final int TYPE_ABSOLUTE_LOCATION_PATH             =      101;
  /**
   * Construct codes fall into blocks: 101-127 for the constructs listed first, 201-243 for the
   * later ones, and 301-302 and 401-403 for the rest. The 401-403 codes match addParameters,
   * addPredicates and addSteps by name. The codes are unique among TYPE_* but reuse operator
   * values; for example, TYPE_CAST_EXPR and MINUS are both 201.
   */
  public static final int TYPE_ADDITIVE_EXPR                      =      102;
  public static final int TYPE_ALL_NODE_STEP                      =      103;
  public static final int TYPE_AND_EXPR                           =      104;
  public static final int TYPE_COMMENT_NODE_STEP                  =      105;
  public static final int TYPE_EQUALITY_EXPR                      =      106;
  public static final int TYPE_FILTER_EXPR                        =      107;
  public static final int TYPE_FUNCTION                           =      108;
  public static final int TYPE_LOCATION_PATH                      =      109;
  public static final int TYPE_MULTIPLICATIVE_EXPR                =      110;
  public static final int TYPE_NAME_STEP                          =      111;
  public static final int TYPE_OR_EXPR                             =      112;
  public static final int TYPE_PATH_EXPR                          =      113;
  public static final int TYPE_PREDICATE                          =      114;
  public static final int TYPE_PI_NODE_STEP                       =      115;
  public static final int TYPE_RELATIONAL_EXPR                    =      116;
  public static final int TYPE_RELATIVE_LOCATION_PATH             =      117;
  public static final int TYPE_STEP                               =      118;
  public static final int TYPE_TEXT_NODE_STEP                     =      119;
  public static final int TYPE_UNARY_EXPR                         =      120;
  public static final int TYPE_UNION_EXPR                         =      121;
  public static final int TYPE_XPATH                              =      122;
  public static final int TYPE_LITERAL                            =      123;
  /**
   * XPathConstantExpr reports these three codes with a double, a BigDecimal and an int value
   * respectively, the same value kinds that the three number overloads accept.
   */
  public static final int TYPE_NUMBER_OF_DOUBLE                   =      124;
  public static final int TYPE_NUMBER_OF_BIG_DECIMAL              =      125;
  public static final int TYPE_NUMBER_OF_INTEGER                  =      126;
  public static final int TYPE_VARIABLE_REFERENCE                 =      127;
  public static final int TYPE_CAST_EXPR                          =      201;
  public static final int TYPE_CONTEXT_ITEM_EXPR                  =      202;
  public static final int TYPE_PRIMARY_EXPR                       =      203;
  public static final int TYPE_DOCUMENT_TEST                      =      204;
  public static final int TYPE_ANY_KIND_TEST                      =      205;
  public static final int TYPE_ATTRIBUTE_TEST                     =      206;
  public static final int TYPE_COMMENT_TEST                       =      207;
  public static final int TYPE_ELEMENT_TEST                       =      208;
  public static final int TYPE_PI_TEST                            =      209;
  public static final int TYPE_SCHEMA_ATTRIBUTE_TEST              =      210;
  public static final int TYPE_SCHEMA_ELEMENT_TEST                =      211;
  public static final int TYPE_TEXT_TEST                          =      212;
  public static final int TYPE_KIND_TEST                          =      213;
  public static final int TYPE_ITEM_TYPE                          =      214;
  public static final int TYPE_ATOMIC_TYPE                        =      215;
  public static final int TYPE_OCCURRENCE_INDICATOR               =      216;
  public static final int TYPE_EXPR_SINGLE                        =      217;
  public static final int TYPE_FOR_EXPR                           =      218;
  public static final int TYPE_QUANTIFIED_EXPR                    =      219;
  public static final int TYPE_IF_EXPR                            =      220;
  public static final int TYPE_INSTANCE_OF_EXPR                   =      221;
  public static final int TYPE_TREAT_EXPR                         =      222;
  public static final int TYPE_CASTABLE_AS_EXPR                   =      223;
  public static final int TYPE_COMPARISON_EXPR                    =      224;
  public static final int TYPE_RANGE_EXPR                         =      225;
  public static final int TYPE_INTERSECT_EXCEPT_EXPR              =      226;
  public static final int TYPE_GENERAL_COMP                       =      227;
  public static final int TYPE_VALUE_COMP                         =      228;
  public static final int TYPE_NODE_COMP                          =      229;
  public static final int TYPE_FORWARD_AXIS                       =      230;
  public static final int TYPE_REVERSE_AXIS                       =      231;
  public static final int TYPE_QNAME                              =      232;
  public static final int TYPE_WILDCARD                           =      233;
  public static final int TYPE_ABBREV_REVERSE_STEP                =      234;
  public static final int TYPE_VAR_REF                            =      235;
  public static final int TYPE_LITERAL_INTEGER                    =      236;
  public static final int TYPE_LITERAL_DECIMAL                    =      237;
  public static final int TYPE_LITERAL_DOUBLE                     =      238;
  public static final int TYPE_PARENTHESIZED_EXPR                 =      239;
  public static final int TYPE_SINGLE_TYPE                        =      240;
  public static final int TYPE_SEQUENCE_TYPE                      =      241;
  public static final int TYPE_EMPTY_SEQUENCE                     =      242;
  public static final int TYPE_RELATIVE_PATH_EXPR                 =      243;
  public static final int TYPE_ORACLE_EXT_FUNC                    =      301;
  public static final int TYPE_XSLT_FUNC                          =      302;
  public static final int TYPE_ADD_PARAMETERS                     =      401;
  public static final int TYPE_ADD_PREDICATES                     =      402;
  public static final int TYPE_ADD_STEPS                          =      403;

  public void startAbsoluteLocationPath();
  public void endAbsoluteLocationPath();

  public void startAdditiveExpr();
  /**
   * The additive, multiplicative, equality, relational, unary, comparison and intersect-except
   * pairs pass the op only to the end callback. An implementation therefore learns which operator
   * joined the operands only when the end call arrives.
   */
  public void endAdditiveExpr(int op);

  /**
   * The step start callbacks for all-node, comment, text, processing-instruction and name steps
   * receive an axisType int, while their end callbacks take no arguments.
   */
  public void startAllNodeStep(int axisType);
  public void endAllNodeStep();

  public void startAndExpr();
  /**
   * endAndExpr, endOrExpr and endUnionExpr take an isPredForStep flag instead of an operator code.
   */
  public void endAndExpr(boolean isPredForStep);

  public void startCommentNodeStep(int axisType);
  public void endCommentNodeStep();

  public void startEqualityExpr();
  public void endEqualityExpr(int op);

  public void startFilterExpr();
  public void endFilterExpr();

  /**
   * XPathConstantExpr sends the TYPE_FUNCTION start event for true() and false() before it checks
   * the closing token. A malformed call therefore produces a start event with no matching end
   * event.
   */
  public void startFunction(String ns, String name);
  public void endFunction();

  /**
   * endLocationPath and endStep have no start counterpart in this interface, so implementations
   * cannot rely on a matching start call for them.
   */
  public void endLocationPath();

  public void startMultiplicativeExpr();
  public void endMultiplicativeExpr(int op);

  /**
   * startNameStep is the only step start that also carries a namespace URI and a local name in
   * addition to the axis.
   */
  public void startNameStep(int axisType,String nsURI,String localname);
  public void endNameStep();

  public void startOrExpr();
  public void endOrExpr(boolean isPredForStep);

  public void startPathExpr();
  public void endPathExpr();

  public void startPredicate();
  public void endPredicate();

  public void startProcessingInstructionNodeStep(int axisType, String piName);
  public void endProcessingInstructionNodeStep();

  public void startRelationalExpr();
  public void endRelationalExpr(int op);

  public void startRelativeLocationPath();
  public void endRelativeLocationPath();

  public void endStep();

  public void startTextNodeStep(int axisType);
  public void endTextNodeStep();

  public void startUnaryExpr();
  public void endUnaryExpr(int op);

  public void startUnionExpr();
  public void endUnionExpr(boolean isPredForStep);

  public void startXPath();
  public void endXPath();

  /**
   * Leaf callbacks with no start/end pair. The literal string and number values are delivered
   * directly instead of through nested calls.
   */
  public void literal(String literal);
  public void number(double dnumber);
  public void number(BigDecimal bdnumber);
  public void number(int number);

  public void variableReference(String ns, String name);

  public void startCastExpr();
  public void endCastExpr();
  public void startContextItemExpr();
  public void endContextItemExpr();
  /**
   * This start callback takes localName, ns and prefix in that order. That reverses
   * startFunction's namespace-first order and adds a prefix, so implementations must not mix up
   * the argument positions.
   */
  public void startOracleExtFunction(String localName, String ns, String prefix);
  public void endOracleExtFunction();
  public void startPrimaryExpr();
  public void endPrimaryExpr();
  public void startDocumentTest();
  public void endDocumentTest();
  public void startAnyKindTest();
  public void endAnyKindTest();
  public void startAttributeTest();
  public void endAttributeTest();
  public void startCommentTest();
  public void endCommentTest();
  public void startElementTest();
  public void endElementTest();
  public void startPITest();
  public void endPITest();
  public void startSchemaAttributeTest();
  public void endSchemaAttributeTest();
  public void startSchemaElementTest();
  public void endSchemaElementTest();
  public void startTextTest();
  public void endTextTest();
  public void startKindTest();
  public void endKindTest();
  public void startItemType();
  public void endItemType();
  public void startAtomicType();
  public void endAtomicType();
  /**
   * OccurrenceIndicator, OPGeneralComp, OPValueComp, OPNodeComp, VarRef and NumericLiteral start
   * with a capital letter, unlike the other methods. Implementations must match that spelling
   * exactly to override them.
   */
  public void OccurrenceIndicator(int secondaryStructure);
  public void startExprSingle();
  public void endExprSingle();
  public void startForExpr();
  public void endForExpr();
  /**
   * startQuantifiedExpr receives its kind as an int when the construct opens, whereas the binary
   * expression pairs give their op only at the end.
   */
  public void startQuantifiedExpr(int type);
  public void endQuantifiedExpr();
  public void startIfExpr();
  public void endIfExpr();
  public void startInstanceOfExpr();
  public void endInstanceOfExpr();
  public void startTreatExpr();
  public void endTreatExpr();
  public void startCastableAsExpr();
  public void endCastableAsExpr();
  public void startComparisonExpr();
  public void endComparisonExpr(int op);
  public void startRangeExpr();
  public void endRangeExpr();
  public void startIntersectExceptExpr();
  public void endIntersectExceptExpr(int op);
  /**
   * General, value and node comparison operators each have their own single callback, separate
   * from the op that endComparisonExpr receives.
   */
  public void OPGeneralComp(int op);
  public void OPValueComp(int op);
  public void OPNodeComp(int op);
  /**
   * The hit callbacks report a single syntax piece each (forward or reverse axis, qualified name,
   * wildcard, abbreviated reverse step, empty sequence) and are never followed by an end call.
   */
  public void hitForwardAxis(int axis);
  public void hitReverseAxis(int axis);
  public void hitQName(String ns, String name);
  public void hitWildcard(int type, String ns, String name);
  public void hitAbbrevReverseStep();
  /**
   * VarRef and the NumericLiteral overloads have the same parameter shapes as variableReference
   * and number. Both sets exist, and the reporting code decides which one is called.
   */
  public void VarRef(String ns, String name);
  public void NumericLiteral(int i);
  public void NumericLiteral(double d);
  public void NumericLiteral(BigDecimal bd);
  /**
   * endSingleType carries the type's namespace and name only at the end and has no start
   * counterpart.
   */
  public void endSingleType(String ns, String name);
  public void startSequenceType();
  public void endSequenceType();
  public void hitEmptySequence();
  public void startRelativePathExpr();
  public void endRelativePathExpr();

  /**
   * The add callbacks take raw ArrayList arguments with no declared element type, so
   * implementations must cast each element themselves.
   */
  public void addParameters(String functionName, String methodName, ArrayList pathExprList);
  public void addPredicates(XPathPredicate pathExpr, ArrayList predicates);
  public void addSteps( PathExpr expr, ArrayList expression );
 }
