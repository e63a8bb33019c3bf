/*
 * Tokenizes XPath and XSLT expression text held in a char array, one token per nextToken call, for
 * a parser that reads integer token codes plus side values. Scanning is a state machine: nextToken
 * dispatches on state to one handler, and each handler consumes characters from pos, sets
 * curToken, subToken and the side fields (name, namespace, qname, value), then returns the state
 * for the following token. peekToken gives one token of lookahead by leaving the scanned token
 * pending in curToken. Kind tests push a return state on stateStack that their closing ')' pops.
 * Prefixes are resolved through the NSResolver, and functions and schema come from a JXPathContext
 * resolver or else the stylesheet.
 */
package oracle.xml.shade.xpath;

import java.util.Hashtable;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLFunction;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLStylesheet;

public class XSLParseString implements XSLExprConstants {
  private XSLNode xslnode;
  private char[] expr;
  /**
   * pos is the next unread index and end is the array length. prevpos is where the last scan
   * began, before whitespace was skipped. curToken and subToken hold the token kind and its
   * detail, both reset to -2 at the start of each scan.
   */
  private int pos, end, prevpos, curToken, subToken;
  /**
   * Side values of the current token, cleared to null before each scan so that getters never
   * report a previous token's values.
   */
  private String qname, namespace, name, value;
  /**
   * peeked is true while curToken holds a token that has been scanned but not yet consumed by
   * nextToken.
   */
  private boolean peeked, pattern, varRestricted;
  /**
   * Selects the handler nextToken runs next. Every handler returns the state for the token after
   * the one it scanned.
   */
  private int state;
  private String exprString;
  /**
   * Holds the states to resume when a kind test's closing ')' is reached. Nested element( and
   * schema-element( calls push one entry each.
   */
  private FastVector stateStack;
  /**
   * Set through setCompatibilityFlags. parseDefaultState compares version against 20 when it
   * classifies prefixed function calls.
   */
  int version;
  boolean bkwdCompFlag, fwdCompFlag;

  XSLParseString(String expr, NSResolver nsr, XSLStylesheet xss)
  {
    this(expr.toCharArray(), 0, nsr, xss);
  }

  /**
   * exprString copies the text from the starting pos onward and is used in error messages. The
   * schema comes from the JXPathContext if the resolver is one, otherwise from the stylesheet,
   * otherwise from a new XMLSchema. If that constructor throws, schema stays null.
   */
  public XSLParseString(char[] expr, int pos, NSResolver nsr, XSLStylesheet xss)
  {
    this.expr = expr;
    this.pos = pos;
    prevpos = pos;
    this.end = expr.length;
    this.nsr = nsr;
    this.xss = xss;
    state = DEFAULT;
    pattern = varRestricted = false;
    exprString = new String(this.expr, pos, end-pos);
    stateStack = new FastVector();

    if (nsr instanceof JXPathContext)
      schema = ((JXPathContext)nsr).getXMLSchema();
    else if (xss !=null)
      schema = xss.getXMLSchema();

    if (schema == null) {
      try {
        schema = new XMLSchema();
      }
      catch (XSDException e) {
        // ignore
      }
    }
    // Must come after nsr is assigned, because the events object is taken from the resolver.
    xpce = getXPathCompileEvents();
  }

  public void setXSLNode(XSLNode node) {xslnode = node;}
  XSLNode getXSLNode() {return xslnode;}

  void setPattern(boolean p)
  {
    pattern = p;
  }

  boolean isPattern()
  {
    return pattern;
  }

  void setVarRestricted(boolean v)
  {
    varRestricted = v;
  }

  boolean isVarRestricted()
  {
    return varRestricted;
  }

  /**
   * This tokenizer reports false here.
   */
  boolean isCachingExpr()
  {
    return false;
  }

  XSLStylesheet getStylesheet()
  {
    return xss;
  }

  XMLSchema getXMLSchema()
  {
    return  schema;
  }

  /**
   * backAxis is set only inside getAxisType and is never cleared. The result is true only if a
   * caller has already asked for the axis of a preceding or preceding-sibling token.
   */
  boolean hasBackwardAxis()
  {
    return backAxis;
  }

  /**
   * Delegates to the JXPathContext when the resolver is one, otherwise to the stylesheet. It
   * returns null when neither is available.
   */
  OXMLFunction getFunction(String name, String uri, int type)
  {
    if (nsr instanceof JXPathContext){
      return ((JXPathContext)nsr).getFunction(name, uri, type);
    }
    else if (xss != null) {
      return xss.getFunction(name, uri, type);
    }
    return null;
  }

  NSResolver getNSResolver()
  {
    return nsr;
  }

  XPathCompileEvents getXPathCompileEvents()
  {
    XPathCompileEvents events = null;
    if ( (nsr!=null) && (nsr instanceof JXPathContext) )
      events = ((JXPathContext)nsr).getXPathCompileEvents();
    return events;
  }

  /**
   * Scans a token if none is pending and compares it with tok. On a match the token counts as
   * consumed, so the next nextToken scans fresh text. On a mismatch it stays pending. Example:
   * with ")" next, peekToken(26) returns true and consumes it.
   */
  boolean peekToken(int tok) throws XPathException
  {
    if (!peeked) {
      curToken = nextToken();
    }

    peeked = (tok != curToken);
    return !peeked;
  }

  /**
   * Returns the next token code but leaves it pending, so the following nextToken returns the same
   * code without scanning.
   */
  int peekToken() throws XPathException
  {
    if (!peeked) {
      curToken = nextToken();
      peeked = true;
    }
    return curToken;
  }

  /**
   * At end of input it returns -1 without touching curToken, state or the side values. prevpos is
   * recorded before whitespace is skipped, so getCurrentToken includes any leading blanks and
   * comments.
   */
  public int nextToken() throws XPathException
  {
    if (peeked) {
      peeked = false;
      return curToken;
    }
    prevpos = pos;
    skipWhitespaceAndComment();
    if (pos >= end) {
      return -1;
    }

    name = null;
    namespace = null;
    qname = null;
    value = null;
    curToken = subToken = -2;

    // Each handler stores the token in curToken and yields the next state. curToken stays -2 if
    // the handler matched nothing it recognizes.
    switch (state) {
    case DEFAULT:      state = parseDefaultState();      break;
    case OPERATOR:     state = parseOperatorState();     break;
    case QNAME:        state = parseQNameState();        break;
    case SEQTYPE:      state = parseSeqTypeState();      break;
    case VARNAME:      state = parseVarNameState();      break;
    case KINDTEST:     state = parseKindTestState();     break;
    case KINDTESTPI:   state = parseKindTestForPIState();break;
    }

    return curToken;
  }

  /**
   * Returns a namespace only for the token codes that carry one: 113, 110, 112, 114 and 120.
   * Example: after "$p:x", parseVarNameState sets 112, so the resolved namespace of p is returned.
   */
  String getNamespace()
  {
    if (  curToken == 113 || curToken == 110 ||
          curToken == 112 || curToken == 114 ||
          curToken == 120)
      return namespace;
    else
      return null;
  }

  String getLocalName()
  {
    if (  curToken == 113 || curToken == 110 ||
          curToken == 112 || curToken == 114 ||
          curToken == 120)
    return name;
  else
    return null;
  }

  /**
   * Unlike the other getters this does not check curToken. It returns null for any token whose
   * handler did not set qname.
   */
  String getQName()
  {
     return qname;
  }

  String getNCName()
  {
    if (curToken == 118)
      return name;
    else
      return null;
  }

  int getFunctionType()
  {
    if (curToken == 113)
      return subToken;
    else
      return -2;
  }

  /**
   * The five codes checked here are the ones the handlers pair with an operator subToken. For
   * example, "<=" yields curToken 105 and subToken 219.
   */
  int getOperator()
  {
    if (  curToken == 100 || curToken == 101 ||
          curToken == 103 || curToken == 104 ||
          curToken == 105)
      return subToken;
    else
      return -2;
  }

  int getLiteralType()
  {
    if (curToken == 109)
      return subToken;
    else
      return -2;
  }

  String getLiteralValue()
  {
    if  (curToken == 109)
      return value;
    else
      return null;
  }

  int getNodeTest()
  {
    if (curToken == 110)
      return subToken;
    else
      return -2;
  }

  int getKindTest()
  {
    if (curToken == 117)
      return subToken;
    else
      return -2;
  }

  /**
   * Also records whether a backward axis was seen. That flag is what hasBackwardAxis reports.
   */
  int getAxisType()
  {
    if (curToken == 111)
    {
      // preceding and preceding-sibling are backward axes
      if ((subToken == 509) || (subToken == 512))
        backAxis = true;

      return subToken;
    }
    else
      return -2;
  }

  int getItemType()
  {
    if (curToken == 114)
      return subToken;
    else
      return -2;
  }

  int getOccurIndicator()
  {
    if (curToken == 115)
      return subToken;
    else
      return -2;
  }

  /**
   * An absent key yields -2, the same value that means "no subtoken", so callers test results
   * against -2.
   */
  int lookUp(String text, Hashtable map)
  {
    Integer inte = (Integer)map.get(text);

    if (inte != null)
      return inte.intValue();
    else
      return -2;
  }

  /**
   * Covers prevpos to pos. After a peek, this is the text of the pending token including the
   * whitespace before it.
   */
  String getCurrentToken() throws XPathException
  {
    return (new String(expr, prevpos, pos-prevpos));
  }

  public int getCurrentPosition()
  {
    return pos;
  }

  public int getPrevPosition()
  {
    return prevpos;
  }

  String getExprString()
  {
    return exprString;
  }

  /**
   * The version value is compared with 20 when deciding whether a prefixed call may refer to a
   * stylesheet function.
   */
  public void setCompatibilityFlags(int version,
              boolean bkwdCompFlag, boolean fwdCompFlag) {
    this.version = version;
    this.bkwdCompFlag = bkwdCompFlag;
    this.fwdCompFlag = fwdCompFlag;
  }

  int getXSLTVersion() {
    return version;
  }

  boolean isBackwardCompatibilityMode() {
    return bkwdCompFlag;
  }

  boolean isForwardCompatibilityMode() {
    return fwdCompFlag;
  }
  /* Private methods */
  private int parseDefaultState() throws XPathException
  {
    // Handle single character operator like symbols as well other symbolic
    // lexemes like qualified number - one which doesnt start with digits
    switch (expr[pos]) {
    // A variable reference: the VARNAME state scans the name that follows.
    case '$':
      pos++;
      curToken = 7;
      return VARNAME;
    // '@' gets the same axis subToken, 503, that axisnames gives "attribute".
    case '@':
      pos++;
      curToken = 111;
      subToken = 503;
      return DEFAULT;
    case '|':
      pos++;
      curToken = 102;
      return DEFAULT;
    // In this state a sign gets curToken 104, whereas parseOperatorState gives the same characters
    // 100. This lets the parser tell a leading sign from one between operands.
    case '+':
      pos++;
      curToken = 104;
      subToken  = 200;
      return DEFAULT;
    case '?':
      // probably treat as OCCURINDICATOR for Expath
      pos++;
      curToken = 115;
      subToken = 722;
      return DEFAULT;
    case '-':
      pos++;
      curToken = 104;
      subToken  = 201;
      return DEFAULT;
    // The numeric attempt runs first so that ".5" becomes a number. Otherwise the token is "." (3)
    // or ".." (4), and ".." is also reported to the compile events.
    case '.':
      if (scanNumericLiteral())
        return OPERATOR;

      pos++;
      curToken = 3;

      if (isChar('.')) {
        curToken = 4;
        if (xpce != null)
          xpce.reportEventsNoParam(234, 2);
      }
      return OPERATOR;
    // '*' here is a wildcard name test (450). With '*:local' it becomes 452 and name holds the
    // local part.
    case '*':
      pos++;
      namespace = "*";
      name = "*";
      curToken = 110;
      subToken = 450;
      if (isChar(':')) {
        name=scanNCName();
        subToken = 452;
      }
      return OPERATOR;
    // '//' is matched as one token (6) rather than two single slashes.
    case '/':
      pos++;
      curToken = 5;
      if (isChar('/'))
        curToken = 6;
      return DEFAULT;
    case '(':
      pos++;
      curToken = 25;
      return DEFAULT;
    case ')':
      pos++;
      curToken = 26;
      return OPERATOR;
    case ']':
      pos++;
      curToken = 28;
      return OPERATOR;
    // scanLiteral stores the unquoted text in value and leaves pos after the closing quote.
    case '\'':
      pos++;
      curToken      = 109;
      subToken      = 303;
      scanLiteral('\'');
      return OPERATOR;
    case '"':
      pos++;
      curToken      = 109;
      subToken      = 303;
      scanLiteral('"');
      return OPERATOR;
    case '}':
      pos++;
      curToken = 30;
      return DEFAULT;
    default:
    }

    // scanNumericLiteral advances pos only when it accepts a number, so a failed attempt leaves
    // the name scan at the same position.
    if (scanNumericLiteral())
      return OPERATOR;

    // scan ncname
    String ncname = scanNCName();
    qname = ncname;

    // Handle QName and elementname
    skipWhitespaceAndComment();
    // "::" marks an axis name. An unknown axis name gets subToken -2 from lookUp.
    if (isChar(':')) {
      if (isChar(':')) {
        curToken = 111;
        subToken = lookUp(ncname,axisnames);
        return DEFAULT;
      }
      else {
        // A single ':' makes the name a prefix. A prefix that resolves to null or the empty string
        // raises 1008 with the prefix.
        skipWhitespaceAndComment();
        namespace = nsr.resolveNamespacePrefix(ncname);

        if (namespace != "" && namespace != null) {
          if (isChar('*')) {
            name = "*";
            curToken = 110;
            subToken = 453;
            return OPERATOR;
          }
          name = scanNCName();
          qname = qname.concat(":").concat(name);
          skipWhitespaceAndComment();

          // A prefixed name followed by '(' is a function call. subToken is 600 for the functions
          // and XMLSchema namespaces and 601 for other namespaces. This applies when there is no
          // stylesheet, version is below 20, or the pool has no such function. Otherwise subToken
          // is 602, except node-set in the java extension namespace, where the function's override
          // flag picks 602 or 601.
          if (isChar('(')) {
            XSLFunction func = null;
              if (xss != null) {
                try {
                  func = xss.getUserDefinedFunctionFromPool(namespace, name);
                }
                catch (XSLException excp) {
                  throw new XPathException(excp.getMessage());
                }
              }
              // Example: with version 10, "fn:count(" resolving to the functions namespace gives
              // 600 even if the pool holds a function of that name.
              if( xss==null || version < 20 || func == null ) {
                if (namespace.equals("http://www.w3.org/2005/xpath-functions")
                  || namespace.equals("http://www.w3.org/2001/XMLSchema")) {
                  subToken = 600;
                }
                else {
                  subToken = 601;
                }
              }
              else {
                if (name.equals("node-set") && (namespace.startsWith("http://www.oracle.com/XSL/Transform/java"))) {
                  subToken = (func.getOverride()) ? 602 : 601;
                }
                else
                  subToken = 602;
              }

              curToken = 113;
              namespace = namespace.intern();
              return DEFAULT;
          }
          else {
            // A prefixed name without '(' is a name test (451). The caller reads namespace and
            // name.
            curToken = 110;
            subToken = 451; //QName
            return OPERATOR;
          }
        }
        else {
          throw new XPathException(1008, ncname);
        }
      }
    }
    // Handle function and kindtest
    if (isChar('(')) {
      // Check for IF
      if (ncname.equals("if")) {
        curToken = 10;
        return DEFAULT;
      }

      // A known kind test pushes OPERATOR for its closing ')' to resume. Example: "text(" gives
      // subToken 402 and state KINDTEST, and the next token ')' pops OPERATOR.
      // processing-instruction (400) uses KINDTESTPI instead.
      subToken      = lookUp(ncname,kindtests);
      if (subToken != -2) {
        curToken  = 110;
        pushState(OPERATOR);
        return (subToken == 400) ? KINDTESTPI : KINDTEST;
      }

      // Unprefixed calls take the default XPath namespace, but only when the resolver is an
      // XSLNode. Otherwise, or when it resolves to null, the namespace is empty.
      name = ncname;
      if (nsr instanceof XSLNode) {
        namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace");
        if (namespace == null)
          namespace = "";
      }
      else
        namespace = "";
      curToken = 113;
      subToken = 600;
      return DEFAULT;
    }

    // for, some and every start a binding when '$' follows. Any other name before '$' leaves
    // curToken at -2 and still moves to VARNAME.
    if (isChar('$')) {
      if (ncname.equals("for"))
        curToken = 13;
      else if (ncname.equals("some"))
        curToken = 14;
      else if (ncname.equals("every"))
        curToken = 15;
      return VARNAME;
    }

    //handle OF TYPE
    if (ncname.equals("of") && isNCName()) {
      ncname = scanNCName();
      if (!ncname.equals("type"))
        throw new XPathException(1900);

      curToken = 17;
      return QNAME;
    }
    // A plain name is a name test in the default namespace, using the same XSLNode rule as
    // unprefixed calls.
    name = ncname;
    qname = name;
    if (nsr instanceof XSLNode) {
      namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace");
      if (namespace == null)
        namespace = "";
    }
    else {
      namespace = "";
    }
    curToken = 110;
    subToken = 451;
    return OPERATOR;
  }

  /**
   * Handles the token after an operand: binary operators, closing brackets, commas and keyword
   * operators. Most of these return DEFAULT so that an operand is scanned next.
   */
  private int parseOperatorState() throws XPathException
  {
    String ncname;

    switch (expr[pos]) {
    case '?':
      pos++;
      // probably treat as OCCURINDICATOR for Expath
      curToken = 115;
      subToken = 722;
      return DEFAULT;
    case '|':
      pos++;
      curToken = 102;
      return DEFAULT;
    // The operator detail is taken from the character just consumed: '+' gives 200 and '-' gives
    // 201.
    case '+':
    case '-':
      pos++;
      curToken = 100;
      subToken  = (expr[pos-1] == '+') ? 200 : 201;
      return DEFAULT;
    // Only "!=" yields a token (105, 217). A lone '!' is consumed and leaves curToken at -2.
    case '!':
      pos++;
      if (isChar('=')) {
        curToken = 105;
        subToken = 217;
      }
      return DEFAULT;
    // The longest match wins: "<" gives 218, "<=" 219 and "<<" 222. The same pattern applies to
    // '>'.
    case '<':
      pos++;
      curToken = 105;
      subToken = 218;
      if (isChar('=')) {
        subToken = 219;
      }
      else if (isChar('<')) {
        subToken = 222;
      }
      return DEFAULT;
    case '>':
      pos++;
      curToken = 105;
      subToken = 220;
      if (isChar('=')) {
        subToken = 221;
      }
      else if (isChar('>')) {
        subToken = 223;
      }
      return DEFAULT;
    case '=':
      pos++;
      curToken = 105;
      subToken = 216;
      return DEFAULT;
    case '/':
      pos++;
      curToken = 5;
      if (isChar('/'))
        curToken = 6;
      return DEFAULT;
    case '[':
      pos++;
      curToken = 27;
      return DEFAULT;
    case '(':
      pos++;
      curToken = 25;
      return DEFAULT;
    case ']':
      pos++;
      curToken = 28;
      return OPERATOR;
    case ')':
      pos++;
      curToken = 26;
      return OPERATOR;
    case '}':
      pos++;
      curToken = 30;
      return DEFAULT;
    case ',':
      pos++;
      curToken = 1;
      return DEFAULT;
    case '$':
      pos++;
      curToken = 7;
      return VARNAME;
    case '.':
      pos++;
      curToken = 3;
      if (isChar('.')) {
        curToken = 4;
        if (xpce != null)
          xpce.reportEventsNoParam(234, 2);
      }
      return OPERATOR;
    // After an operand, '*' not followed by ':' is multiplication (101, 203's neighbour 202).
    // '*:local' is still a wildcard name test.
    case '*':
      pos++;
      if (isChar(':')) {
        name=scanNCName();
        curToken = 110;
        subToken = 452;
        return OPERATOR; }
      else {
        curToken = 101;
        subToken = 202;
        return DEFAULT;
      }
    case '\'':
      pos++;
      curToken      = 109;
      subToken      = 303;
      scanLiteral('\'');
      return OPERATOR;
    case '"':
      pos++;
      curToken      = 109;
      subToken      = 303;
      scanLiteral('"');
      return OPERATOR;
    default:
    }

    if (scanNumericLiteral())
      return OPERATOR;
    ncname = scanNCName();
    // "prefix:*" is a wildcard test (453). Here the prefix is not resolved, so namespace stays
    // null and only name is set.
    if (isChar(':') && isChar('*')) {
      name = "*";
      curToken = 110;
      subToken = 453;
      return OPERATOR;
    }
    // Word operators are matched after whitespace is skipped. Each one returns DEFAULT because an
    // operand follows it.
    skipWhitespaceAndComment();
    if (ncname.equals("to")) {
      curToken = 106; return DEFAULT;
    }
    if (ncname.equals("then")) {
      curToken = 11; return DEFAULT;
    }
    if (ncname.equals("else")) {
      curToken = 12; return DEFAULT;
    }
    if (ncname.equals("in")) {
      curToken = 19; return DEFAULT;
    }
    if (ncname.equals("satisfies")) {
      curToken = 16; return DEFAULT;
    }
    if (ncname.equals("return")) {
      curToken = 24; return DEFAULT;
    }
    // "instance of" and "castable as" must be spelled in full, otherwise 1900 is raised. The
    // SEQTYPE state then reads the sequence type.
    if (ncname.equals("instance") && isNCName()) {
      ncname = scanNCName();
      if (!ncname.equals("of"))
        throw new XPathException(1900);

      curToken = 20; return SEQTYPE;
    }
    if (ncname.equals("castable") && isNCName()) {
      ncname = scanNCName();
      if (!ncname.equals("as"))
        throw new XPathException(1900);

      curToken = 22; return SEQTYPE;
    }
    // In this state the '$' must follow the keyword with no whitespace between them, and it is
    // consumed here together with the keyword.
    if (pos<end && expr[pos]=='$') {
      if (ncname.equals("for")) {
        pos++;
        curToken = 13; return VARNAME;
      }
      else if (ncname.equals("some")) {
        pos++;
        curToken = 14; return VARNAME;
      }
      else if (ncname.equals("every")) {
        pos++;
        curToken = 15; return VARNAME;
      }
    }
    if (ncname.equals("of") && isNCName()) {
      ncname = scanNCName();
      if (!ncname.equals("type"))
        throw new XPathException(1900);

      curToken = 17;
      return QNAME;
    }
    if (ncname.equals("cast") && isNCName()) {
      ncname = scanNCName();
      if (!ncname.equals("as"))
        throw new XPathException(1900);

      curToken = 21;
      return SEQTYPE;
    }
    if (ncname.equals("treat") && isNCName()) {
      ncname = scanNCName();
      if (!ncname.equals("as"))
        throw new XPathException(1900);

      curToken = 23;
      return SEQTYPE;
    }
    // Remaining words are looked up in both tables: opcategory gives curToken and operators gives
    // subToken. Example: "div" gives 101 and 203, and "eq" gives 105 and 210. An unknown word gets
    // -2 for both.
    curToken = lookUp(ncname,opcategory);
    subToken = lookUp(ncname,operators);
    return DEFAULT;
  }

  /**
   * Reads the name after '$' as token 112. A prefix must resolve or 1008 is raised. Unlike element
   * names, an unprefixed variable gets the empty namespace, not the default one. Returns OPERATOR
   * unless it throws.
   */
  private int parseVarNameState() throws XPathException
  {
    curToken = 112;
    String ncname = scanNCName();
    qname = ncname;
    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(ncname);
      if ((namespace == "") || (namespace == null)) {
        throw new XPathException(1008, ncname);
      }
      name = scanNCName();
      qname = qname.concat(":").concat(name);
    }
    else {
      namespace = "";
      name = ncname;
    }
    return OPERATOR;
  }

  /**
   * Reads the type name after "of type". '.', '..', '*' and '*:local' are handled as in DEFAULT.
   * For any other name except "prefix:*", curToken stays -2 and only qname, plus namespace for a
   * prefix, is set.
   */
  private int parseQNameState() throws XPathException
  {
    String ncname;
    switch (expr[pos]) {
    case '.':
      pos++;
      curToken = 3;
      if (isChar('.')) {
        curToken = 4;
        if (xpce != null)
          xpce.reportEventsNoParam(234, 2);
      }
      return OPERATOR;
    case '*':
      pos++;
      namespace = "*";
      name = "*";
      curToken = 110;
      subToken = 450;
      if (isChar(':')) {
        name=scanNCName();
        subToken = 452;
      }
      return OPERATOR;
    default:
    }
    ncname = scanNCName();
    qname = ncname;
    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(ncname);
      if ((namespace == "") || (namespace == null)) {
        throw new XPathException(1008, ncname);
      }
      if (isChar('*')) {
        name = "*";
        curToken = 110;
        subToken = 453;
      }
    }
    return OPERATOR;
  }

  /**
   * Reads one part of a sequence type after "instance of", "cast as", "treat as" or "castable as".
   * Occurrence indicators give 115 with 720, 721 or 722.
   */
  private int parseSeqTypeState() throws XPathException
  {
    String ncname;

    if (isChar('*')) {
      curToken = 115;
      subToken = 720;
      return OPERATOR;
    }
    else if (isChar('+')) {
      curToken = 115;
      subToken = 721;
      return OPERATOR;
    }
    else if (isChar('?')) {
      curToken = 115;
      subToken = 722;
      return OPERATOR;
    }
    ncname = scanNCName();
    skipWhitespaceAndComment();
    if (ncname.equals("void")) {
      if (isChar('('))
        skipWhitespaceAndComment();
      if (isChar(')')) {
        curToken = 116;
        return OPERATOR;
      }
    }
    // "item()" gives 114/710. The state stays SEQTYPE when an indicator follows. Example:
    // "item()*" yields 710, then 115/720, then OPERATOR.
    if (ncname.equals("item")) {
      if (isChar('('))
        skipWhitespaceAndComment();
      if (isChar(')')) {
        curToken = 114;
        subToken = 710;
        skipWhitespaceAndComment();
        if (pos < end && (expr[pos]=='*' || expr[pos]=='+' || expr[pos]=='?'))
          return SEQTYPE;
        else
          return OPERATOR;
      }
    }
    else {
      // A kind test inside a sequence type pushes SEQTYPE, so its ')' can return here to read an
      // occurrence indicator.
      if (isChar('(')) {
        subToken      = lookUp(ncname,kindtests);
        if (subToken != -2) {
          pushState(SEQTYPE);
          curToken      = 117;
          return (subToken == 400) ? KINDTESTPI : KINDTEST;
        }
      }
    }
    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(ncname);
      if ((namespace == "") || (namespace == null)) {
        throw new XPathException(1008, ncname);
      }
      // The datatypes namespace is mapped to the XMLSchema namespace, so types under either prefix
      // compare equal.
      if(namespace.equals("http://www.w3.org/2001/XMLSchema-datatypes")) {       
        namespace = "http://www.w3.org/2001/XMLSchema";
      }
      name = scanNCName();
      qname = ncname.concat(":").concat(name);
      curToken = 114;
      subToken = 711;
      skipWhitespaceAndComment();
      // Example: "xs:integer+" yields 114/711 with state SEQTYPE, then the '+' token 721.
      if (pos < end && (expr[pos]=='*' || expr[pos]=='+' || expr[pos]=='?'))
        return SEQTYPE;
      else
        return OPERATOR;
    }
    // An unprefixed name that is not item() or a kind test takes the default namespace, and
    // curToken stays -2.
    if (nsr instanceof XSLNode) {
      namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace");
      if (namespace == null)
        namespace = "";
    }
    else
      namespace = "";
    name = ncname;
    return OPERATOR;
  }

  /**
   * Scans the arguments inside a kind test's parentheses. On ')' it pops the saved state. If an
   * indicator follows, it returns the popped state so the indicator is scanned there; otherwise it
   * continues in OPERATOR. Example: "element()?" pushed from SEQTYPE returns SEQTYPE, and '?'
   * becomes 722.
   */
  private int parseKindTestState() throws XPathException
  {
    String ncname = null;

    if (isChar(')')) {
      curToken = 26;
      skipWhitespaceAndComment();
      if (pos<end && (expr[pos]=='*' || expr[pos]=='+' || expr[pos]=='?')) {
        return popState();
      }
      else {
        popState();
        return OPERATOR;
      }
    }
    // '*' as an argument is token 119, ',' separates arguments, and '?' gives the occurrence code
    // 722. All three keep the KINDTEST state.
    if (isChar('*')) {
      curToken = 119;
      return KINDTEST;
    }
    if (isChar(',')) {
      curToken = 1;
      return KINDTEST;
    }
    else if (isChar('?')) {
      curToken = 115;
      subToken = 722;
      return KINDTEST;
    }
    // Name arguments are resolved like elsewhere: a prefix must resolve or 1008 is raised, and
    // unprefixed names take the default namespace rule.
    ncname = scanNCName();
    qname = ncname;
    skipWhitespaceAndComment();
    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(ncname);
      if ((namespace == "") || (namespace == null)) {
        throw new XPathException(1008, ncname);
      }
      if (namespace.equals("http://www.w3.org/2001/XMLSchema-datatypes")) {
        namespace = "http://www.w3.org/2001/XMLSchema";
      }
      name = scanNCName();
      qname = ncname.concat(":").concat(name);
      skipWhitespaceAndComment();
    }
    else {
      if (nsr instanceof XSLNode) {
        namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace");
        if (namespace == null)
          namespace = "";
      }
      else
        namespace = "";
      name = ncname;
    }
    // A nested element( or schema-element( pushes KINDTEST. Example: for
    // "document-node(element(a))" the first ')' pops KINDTEST and the second pops the OPERATOR
    // pushed by the outer test.
    if (ncname.equals("element") && (isChar('('))) {
        curToken = 117;
        subToken = 405;
        pushState(KINDTEST);
        return KINDTEST;
    }
    if (ncname.equals("schema-element") && (isChar('('))) {
        curToken = 117;
        subToken = 407;
        pushState(KINDTEST);
        return KINDTEST;
    }
    // Any other argument name is token 120, with name, namespace and qname set above.
    curToken = 120;
    return KINDTEST;
  }

  /**
   * The processing-instruction target may be a bare name (118, held in name) or a quoted literal
   * (109/303, held in value). The state stays KINDTESTPI until ')'.
   */
  private int parseKindTestForPIState() throws XPathException
  {
    if (isChar(')')) {
      curToken = 26;
      skipWhitespaceAndComment();
      if (pos<end && (expr[pos]=='*' || expr[pos]=='+' || expr[pos]=='?')) {
        return popState();
      }
      else {
        popState();
        return OPERATOR;
      }
    }
    // Reading expr[pos] is within bounds here, because nextToken returns -1 before dispatch when
    // pos has reached end.
    if (expr[pos]!= '"' && expr[pos]!='\'') {
      name = scanNCName();
      curToken = 118;
    } else {
      curToken      = 109;
      subToken      = 303;
      pos++;
      if (expr[pos-1] == '"')
        scanLiteral('"');
      else
        scanLiteral('\'');
    }
    return KINDTESTPI;
  }

  /**
   * Consumes the character only when it matches, and returns false at end of input.
   */
  private boolean isChar(char c) throws XPathException
  {
    if (pos >= end)
      return false;

    if (expr[pos] != c)
      return false;
    pos++;
    return true;
  }

  /**
   * Alternates runs of whitespace and "(: ... :)" comments until a pass makes no progress.
   * Example: "  (:x:) 5" stops at '5'. A comment ends at the first ":)" after its opener. An
   * unterminated comment raises 1013.
   */
  private void skipWhitespaceAndComment() throws XPathException
  {
    int oldpos;

    while (true) {
      oldpos = pos;
      while (pos < end && isWS(expr[pos]))
        pos++;

      if (pos+1<end && expr[pos]=='(' && expr[pos+1]==':') {
        pos+=2;
        while (pos+1 < end && ((expr[pos] != ':') || (expr[pos+1] != ')')))
          pos++;

        if (pos+1 >= end)
          throw new XPathException(1013, getExprString());
        pos+=2;
      }

      if (oldpos == pos)
        break;
    }
  }

  /**
   * Only space, newline, carriage return and tab count as whitespace.
   */
  private boolean isWS(char c)
  {
    return (c ==' ' || c =='\n' || c =='\r' || c =='\t');
  }

  private boolean isNCName()
  {
    return pos < end && XMLUtil.isFirstNameChar(expr[pos]);
  }

  /**
   * Returns interned strings. The name must start with an XML first-name character, otherwise 1013
   * is raised with the whole expression.
   */
  private String scanNCName() throws XPathException
  {
    int opos = pos;
    if (XMLUtil.isFirstNameChar(expr[pos])) {
      pos++;
      while (pos < end && XMLUtil.isNameChar(expr[pos]))
        pos++;

      return (new String(expr, opos, pos-opos).intern());
    }
    else {
      throw new XPathException(1013, exprString);
    }
  }
 

  /**
   * Accepts digits, an optional '.' with digits, and an optional exponent. subToken ends as 300
   * for an integer, 302 for a decimal, or 301 when an exponent is present. Example: "1.5e3" gives
   * 301 with value "1.5e3", and "12." is accepted as 302.
   */
  private boolean scanNumericLiteral() throws XPathException
  {
    int op = pos;
    subToken = 300;

    if (Character.isDigit(expr[pos])) {
      pos++;
      while (pos < end && Character.isDigit(expr[pos]))
        pos++;
    }

    if (pos < end && expr[pos]=='.') {
      subToken = 302;
      pos++;
      while (pos < end && Character.isDigit(expr[pos]))
        pos++;
      // A '.' with no digit on either side is not a number. Stepping back lets the caller treat it
      // as '.' or '..'.
      if (op == pos - 1) {
        pos--;
        return false;
      }
    }

    if (op == pos)
      return false;

    if (pos < end && (expr[pos]=='e' || expr[pos]=='E')) {
      subToken = 301;
      pos++;
      if (pos < end && (expr[pos]=='+' || expr[pos]=='-'))
        pos++;

      int np = pos;
      while (pos < end && Character.isDigit(expr[pos]))
        pos++;
      // An 'e' with no digits after the optional sign raises 1013 rather than falling back to a
      // name.
      if (np == pos) {
        throw new XPathException(1013, getExprString());
      }
    }

    curToken      = 109;
    value         = new String(expr, op, pos-op);
    return true;
  }

  /**
   * Builds value in segments so that a doubled quote contributes one quote character. Example:
   * 'it''s' gives "it" then "'s", so value is "it's". Reaching the end without a closing quote
   * raises 1023.
   */
  private void scanLiteral(char c) throws XPathException
  {
    int op = pos;

    value = "";
    while (true) {
      while (pos < end && expr[pos] != c)
        pos++;

      if (pos < end && expr[pos] == c) {
        value = value.concat(new String(expr, op, pos-op));
        pos++;
        // a doubled quote stands for one quote character
        if (pos < end && expr[pos] == c) {
          // op is set to the second quote, so that quote starts the next segment and is kept in
          // value.
          op = pos;
          pos++;
        }
        else
          break;
      }
      else {
        throw new XPathException(1023);
      }
    }
  }

  private int popState()
  {
    return ((Integer)stateStack.popElement()).intValue();
  }

  private void pushState(int state)
  {
    stateStack.addElement(new Integer(state));
  }

  /**
   * Set by getAxisType and read by hasBackwardAxis.
   */
  boolean backAxis=false;
  XSLStylesheet xss;
  NSResolver nsr;
  XPathCompileEvents xpce = null;
  XMLSchema schema;

  /**
   * State codes returned by the handlers and stored in state and stateStack.
   */
  static final int DEFAULT           = 1;
  static final int OPERATOR     = 2;
  static final int QNAME        = 3;
  static final int SEQTYPE      = 4;
  static final int VARNAME      = 5;
  static final int KINDTEST     = 6;
  static final int KINDTESTPI   = 7;

  /**
   * Static tables shared by every instance. They are filled once in the static initializer and
   * read through lookUp.
   */
  static Hashtable axisnames     = new Hashtable(20);
  static Hashtable functionnames = new Hashtable(20);
  static Hashtable kindtests     = new Hashtable(20);
  static Hashtable itemtypes     = new Hashtable(20);
  static Hashtable operators     = new Hashtable(20);
  static Hashtable opcategory    = new Hashtable(20);

  static
  {
    // Used when a name is followed by "::". getAxisType flags 509 and 512 as backward.
    axisnames.put("ancestor",                   new Integer(508));
    axisnames.put("ancestor-or-self",           new Integer(513));
    axisnames.put("attribute",                  new Integer(503));
    axisnames.put("child",                      new Integer(501));
    axisnames.put("descendant",                 new Integer(502));
    axisnames.put("descendant-or-self",         new Integer(510));
    axisnames.put("following",                  new Integer(505));
    axisnames.put("following-sibling",          new Integer(511));
    axisnames.put("parent",                     new Integer(507));
    axisnames.put("preceding",                  new Integer(509));
    axisnames.put("preceding-sibling",          new Integer(512));
    axisnames.put("self",                       new Integer(504));
    axisnames.put("namespace",                  new Integer(506));

    functionnames.put("count",                new Integer(-23));
    functionnames.put("position",             new Integer(-24));
    functionnames.put("id",                   new Integer(-26));
    functionnames.put("key",                  new Integer(-28));
    functionnames.put("document",             new Integer(-30));
    functionnames.put("generate-id",          new Integer(-35));
    functionnames.put("current",              new Integer(-156));
    functionnames.put("current-group",        new Integer(-203));
    functionnames.put("current-grouping-key", new Integer(-204));
    functionnames.put("format-number",        new Integer(-99));
    functionnames.put("system-property",      new Integer(-110));
    functionnames.put("function-available",   new Integer(-111));
    functionnames.put("element-available",    new Integer(-112));
    functionnames.put("unparsed-entity-uri",  new Integer(-113));
    functionnames.put("sort",                 new Integer(-202));
    functionnames.put("unparsed-entity-public-id",new Integer(-114));
    functionnames.put("unparsed-text",        new Integer(-201));

    functionnames.put("QName",  new Integer(-157));
    functionnames.put("not",    new Integer(-158));
    functionnames.put("boolean",new Integer(-159));


    // A 400 result sends scanning to KINDTESTPI instead of KINDTEST.
    kindtests.put("document-node",                    new Integer(404));
    kindtests.put("element",                          new Integer(405));
    kindtests.put("attribute",                        new Integer(406));
    kindtests.put("schema-element",                   new Integer(407));
    kindtests.put("schema-attribute",                 new Integer(408));
    kindtests.put("processing-instruction",           new Integer(400));
    kindtests.put("comment",                          new Integer(401));
    kindtests.put("text",                             new Integer(402));
    kindtests.put("node",                             new Integer(403));

    // operators supplies subToken for word operators. "union" maps to 102 here and in opcategory,
    // the same code '|' produces.
    operators.put("and",          new Integer(107));
    operators.put("or",           new Integer(108));
    operators.put("eq",           new Integer(210));
    operators.put("ne",           new Integer(211));
    operators.put("lt",           new Integer(212));
    operators.put("le",           new Integer(213));
    operators.put("gt",           new Integer(214));
    operators.put("ge",           new Integer(215));
    operators.put("is",           new Integer(208));
    operators.put("isnot",        new Integer(209));
    operators.put("div",          new Integer(203));
    operators.put("idiv",         new Integer(204));
    operators.put("mod",          new Integer(205));
    operators.put("union",        new Integer(102));
    operators.put("intersect",    new Integer(206));
    operators.put("except",       new Integer(207));

    // opcategory supplies curToken for the same words. Example: "idiv" is category 101 with
    // operator 204, and "intersect" is 103 with 206.
    opcategory.put("and",          new Integer(107));
    opcategory.put("or",           new Integer(108));
    opcategory.put("eq",           new Integer(105));
    opcategory.put("ne",           new Integer(105));
    opcategory.put("lt",           new Integer(105));
    opcategory.put("le",           new Integer(105));
    opcategory.put("gt",           new Integer(105));
    opcategory.put("ge",           new Integer(105));
    opcategory.put("is",           new Integer(105));
    opcategory.put("isnot",        new Integer(105));
    opcategory.put("div",          new Integer(101));
    opcategory.put("idiv",         new Integer(101));
    opcategory.put("mod",          new Integer(101));
    opcategory.put("union",        new Integer(102));
    opcategory.put("intersect",    new Integer(103));
    opcategory.put("except",       new Integer(103));
  }
}
