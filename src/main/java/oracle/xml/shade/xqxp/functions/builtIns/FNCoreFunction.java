/*
 * Implements the fn built-in functions that have no class of their own, one instance per name, id
 * and arity. getReturnType and getArgType give the static signature by switching on the id. invoke
 * checks the argument count, makes an empty result sequence from the context and dispatches on the
 * same id to inline code or to the private helpers below. Arguments are read by advancing their
 * iterators with next(), so each argument sequence is consumed by one call. Helpers that change an
 * input item first copy it into a new item made by the context. Errors are reported as XQException
 * carrying an error code.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;

/**
 * The core functions of the fn namespace that have no class of their own (the XPath 1.0
 * node-set, string, boolean and number functions and a few XPath 2.0 ones). One instance
 * stands for one function and arity; the function is chosen by its id.
 */
class FNCoreFunction extends OXMLFunction {

  /**
   * Function ids; every switch in this class branches on them, so a new function needs a case in
   * getReturnType, getArgType and invoke, or it gets the default types and invoke throws XPST0051.
   */
  static final int STRING = 1, CONCAT = 2, LAST = 3, POSITION = 4, TRUE = 5, FALSE = 6,
    BOOLEAN = 7, COUNT = 8, SUM = 9, FLOOR = 10, CEILING = 11, ABS = 12, NAME = 13,
    LOCAL_NAME = 14, NAMESPACE_URI = 15, NORMALIZE_SPACE = 16, TRANSLATE = 17, LANG = 18,
    LOWER_CASE = 19, ENDS_WITH = 20, STRING_JOIN = 21, EXISTS = 22, EMPTY = 23, ID = 24,
    DATA = 25, AVG = 26, MIN = 27, MAX = 28, REVERSE = 29, ROOT = 30, MATCHES = 31,
    REPLACE = 32, TOKENIZE = 33, DISTINCT_VALUES = 34, CURRENT_DATETIME = 35, CURRENT_DATE = 36,
    CURRENT_TIME = 37;

  /**
   * Zero-or-more type built from type code 1; used as the result type of tokenize and for the
   * first argument of string-join and id.
   */
  private static final OXMLSequenceType STRING_ZERO_OR_MORE =
    OXMLSequenceType.getConstantType(OXMLSequenceType.ZERO_OR_MORE, 1);

  private final String name;
  /**
   * Selects the branch taken in every switch of this class.
   */
  private final int id;
  /**
   * The arity that invoke requires exactly and that bounds getArgType.
   */
  private final int numArgs;

  FNCoreFunction(String name, int id, int numArgs) {
    this.name = name;
    this.id = id;
    this.numArgs = numArgs;
  }

  public String getFunctionName() {
    return name;
  }

  public int getNumberArgs() {
    return numArgs;
  }

  public OXMLSequenceType getReturnType() {
    switch (id) {
      case STRING:
      case CONCAT:
      case NAME:
      case LOCAL_NAME:
      case NORMALIZE_SPACE:
      case TRANSLATE:
      case LOWER_CASE:
      case STRING_JOIN:
        return OXMLSequenceType.TSTRING;
      case NAMESPACE_URI:
        return OXMLSequenceType.TANYURI;
      case LAST:
      case POSITION:
      case COUNT:
        return OXMLSequenceType.TINTEGER;
      case TRUE:
      case FALSE:
      case BOOLEAN:
      case LANG:
      case ENDS_WITH:
      case EXISTS:
      case EMPTY:
      case MATCHES:
        return OXMLSequenceType.TBOOLEAN;
      case REPLACE:
        return OXMLSequenceType.TSTRING;
      case TOKENIZE:
        return STRING_ZERO_OR_MORE;
      case DISTINCT_VALUES:
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
      case CURRENT_DATETIME:
        return OXMLSequenceType.TDATETIME;
      case CURRENT_DATE:
        return OXMLSequenceType.TDATE;
      case CURRENT_TIME:
        return OXMLSequenceType.TTIME;
      case SUM:
        return OXMLSequenceType.ANYATOMIC_ONE;
      case FLOOR:
      case CEILING:
      case ABS:
        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
      case ID:
        return OXMLSequenceType.ELEMENT_ZERO_OR_MORE;
      case DATA:
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
      case AVG:
      case MIN:
      case MAX:
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
      case ROOT:
        return OXMLSequenceType.NODE_ZERO_OR_ONE;
      default:
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }
  }

  public OXMLSequenceType getArgType(int argNo) {
    // Any argument number outside 0..numArgs-1 has no type, so callers can probe past the end and
    // get null.
    if (argNo < 0 || argNo >= numArgs)
      return null;
    switch (id) {
      case CONCAT:
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
      case SUM:
        return argNo == 0 ? OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE
                          : OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
      case AVG:
      case MIN:
      case MAX:
      case DISTINCT_VALUES:
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
      case MATCHES:
      case REPLACE:
      case TOKENIZE:
        return argNo == 0 ? OXMLSequenceType.TSTRING_ZERO_OR_ONE : OXMLSequenceType.TSTRING;
      case FLOOR:
      case CEILING:
      case ABS:
        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
      case NAME:
      case LOCAL_NAME:
      case NAMESPACE_URI:
      case ROOT:
        // a node-set is accepted, its first node counts (XPath 1.0)
        return OXMLSequenceType.NODE_ZERO_OR_MORE;
      case NORMALIZE_SPACE:
      case LOWER_CASE:
        return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
      case LANG:
        return argNo == 0 ? OXMLSequenceType.TSTRING_ZERO_OR_ONE : OXMLSequenceType.NODE_ONE;
      case ENDS_WITH:
        return argNo < 2 ? OXMLSequenceType.TSTRING_ZERO_OR_ONE : OXMLSequenceType.TSTRING;
      case TRANSLATE:
        return argNo == 0 ? OXMLSequenceType.TSTRING_ZERO_OR_ONE : OXMLSequenceType.TSTRING;
      case STRING_JOIN:
        return argNo == 0 ? STRING_ZERO_OR_MORE : OXMLSequenceType.TSTRING;
      case ID:
        return argNo == 0 ? STRING_ZERO_OR_MORE : OXMLSequenceType.NODE_ONE;
      default:
        // string, boolean, count, exists, empty, data, reverse
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args)
    throws XQException {
    // A null argument array counts as zero arguments, as for invoke(ctx).
    int n = (args == null) ? 0 : args.length;
    // A call whose argument count differs from the arity fails with FORT0001 before any argument
    // is read.
    if (n != numArgs)
      throw new XQException("FORT0001");
    // Each call builds a new result sequence, which stays empty for functions that yield the empty
    // sequence.
    OXMLSequence result = ctx.createSequence();
    switch (id) {
      case STRING:
        // With no argument the string value of the context item is used, and FONC0001 is raised
        // when there is none.
        string(ctx, (n == 0) ? null : args[0], result);
        break;
      case CONCAT: {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
          sb.append(stringArg(args[i]));
        appendString(ctx, result, sb.toString());
        break;
      }
      case LAST:
        appendInt(ctx, result, ctx.getContextSize());
        break;
      case POSITION:
        appendInt(ctx, result, ctx.getContextPosition());
        break;
      case TRUE:
      case FALSE:
        appendBoolean(ctx, result, id == TRUE);
        break;
      case BOOLEAN:
        appendBoolean(ctx, result, effectiveBooleanValue(args[0]));
        break;
      case COUNT: {
        int count = 0;
        // Counts by draining the iterator, so the argument cannot be read again afterwards.
        while (args[0].next())
          count++;
        appendInt(ctx, result, count);
        break;
      }
      case EXISTS:
      case EMPTY: {
        boolean exists = args[0].next();
        // Reading one item is enough; for empty on an empty argument, (false == false) gives true.
        appendBoolean(ctx, result, (id == EXISTS) == exists);
        break;
      }
      case SUM:
        sum(ctx, args, result);
        break;
      case AVG:
        avg(ctx, args[0], result);
        break;
      case MIN:
      case MAX:
        minMax(ctx, args[0], result);
        break;
      case FLOOR:
      case CEILING:
      case ABS:
        rounding(ctx, args[0], result);
        break;
      case NAME:
      case LOCAL_NAME:
      case NAMESPACE_URI: {
        XMLNode node = nodeArg(ctx, (n == 0) ? null : args[0]);
        String value = (node == null) ? "" : nodeName(node);
        // namespace-uri gives its string as an anyURI item, while name and local-name give plain
        // strings; a missing node gives "".
        if (id == NAMESPACE_URI) {
          OXMLItem item = ctx.createItem();
          item.setString(OXMLSequenceType.TANYURI, value);
          result.appendItem(item);
        }
        else
          appendString(ctx, result, value);
        break;
      }
      case ROOT: {
        XMLNode node = nodeArg(ctx, (n == 0) ? null : args[0]);
        if (node != null) {
          XMLNode root = node;
          // Climbs through parentOf, so an attribute reaches its owner element and then the tree
          // root; a node without a parent is its own root.
          for (XMLNode p = parentOf(root); p != null; p = parentOf(p))
            root = p;
          OXMLItem item = ctx.createItem();
          item.setNode(root);
          result.appendItem(item);
        }
        break;
      }
      case NORMALIZE_SPACE: {
        // Whitespace is collapsed in the context item's string when no argument is given.
        String s = (n == 0) ? contextString(ctx) : stringArg(args[0]);
        appendString(ctx, result, normalize(s));
        break;
      }
      case TRANSLATE:
        appendString(ctx, result, translate(stringArg(args[0]), stringArg(args[1]),
                                            stringArg(args[2])));
        break;
      case LOWER_CASE:
        appendString(ctx, result, stringArg(args[0]).toLowerCase());
        break;
      case ENDS_WITH:
        appendBoolean(ctx, result, endsWith(ctx, args));
        break;
      case STRING_JOIN: {
        String sep = stringArg(args[1]);
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        while (args[0].next()) {
          if (!first)
            sb.append(sep);
          sb.append(args[0].getItem().getString());
          first = false;
        }
        appendString(ctx, result, sb.toString());
        break;
      }
      case LANG:
        // With one argument the node is the context node.
        appendBoolean(ctx, result, lang(ctx, stringArg(args[0]), (n == 2) ? args[1] : null));
        break;
      case ID:
        id(ctx, args, result);
        break;
      case DATA:
        while (args[0].next()) {
          OXMLItem item = ctx.createItem();
          // The copy is atomized into result, so the input item itself is left unchanged.
          item.copyItem(args[0].getItem());
          item.atomize(result);
        }
        break;
      case REVERSE: {
        // Items are gathered first because the iterator only runs forward; each is copied when it
        // is appended in reverse order.
        ArrayList items = new ArrayList();
        while (args[0].next())
          items.add(args[0].getItem());
        for (int i = items.size() - 1; i >= 0; i--) {
          OXMLItem item = ctx.createItem();
          item.copyItem((OXMLItem)items.get(i));
          result.appendItem(item);
        }
        break;
      }
      case MATCHES: {
        // The optional third argument holds the flags; find() lets the pattern match anywhere, so
        // matches("abc", "b") is true.
        Pattern pattern = regex(args[1], (n == 3) ? args[2] : null);
        appendBoolean(ctx, result, pattern.matcher(stringArg(args[0])).find());
        break;
      }
      case REPLACE: {
        Pattern pattern = regex(args[1], (n == 4) ? args[3] : null);
        String replacement = stringArg(args[2]);
        // A pattern that matches the empty string, such as "a*", is refused with FORX0003 before
        // any replacing.
        if (pattern.matcher("").matches())
          throw new XQException(OXMLSequenceType.FORX0003);
        try {
          appendString(ctx, result, pattern.matcher(stringArg(args[0])).replaceAll(replacement));
        }
        catch (RuntimeException e) {
          // A replacement that Matcher.replaceAll rejects at run time, such as a reference to a
          // missing group, is reported as FORX0004.
          throw new XQException(OXMLSequenceType.FORX0004);
        }
        break;
      }
      case TOKENIZE: {
        Pattern pattern = regex(args[1], (n == 3) ? args[2] : null);
        if (pattern.matcher("").matches())
          throw new XQException(OXMLSequenceType.FORX0003);
        String input = stringArg(args[0]);
        // An empty input gives the empty sequence rather than a single empty token.
        if (input.length() == 0)
          break;
        // A limit of -1 keeps trailing empty tokens: "a,b," split on "," gives "a", "b" and "".
        String[] tokens = pattern.split(input, -1);
        for (int i = 0; i < tokens.length; i++)
          appendString(ctx, result, tokens[i]);
        break;
      }
      case DISTINCT_VALUES:
        distinctValues(ctx, args[0], result);
        break;
      case CURRENT_DATETIME:
      case CURRENT_DATE:
      case CURRENT_TIME: {
        // The context calendar is cloned so that the changes below do not alter it; all three
        // functions read the same instant from the context.
        GregorianCalendar cal = (GregorianCalendar)ctx.getDateTime().clone();
        OXMLSequenceType type = OXMLSequenceType.TDATETIME;
        if (id == CURRENT_DATE) {
          type = OXMLSequenceType.TDATE;
          // A date keeps its day but is set to midnight.
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);
        }
        else if (id == CURRENT_TIME) {
          // times are compared on the same day as parsed times are
          type = OXMLSequenceType.TTIME;
          // The date part is set to 1 January 1972, keeping the time of day.
          cal.set(1972, Calendar.JANUARY, 1);
        }
        OXMLItem item = ctx.createItem();
        item.setCalendar(type, cal, true);
        result.appendItem(item);
        break;
      }
      default:
        // An id with no case here is reported as an unknown function.
        throw new XQException(OXMLSequenceType.XPST0051);
    }
    return result;
  }

  /**
   * Compiles an XPath regular expression with its flags (s, m, i, x); bad flags raise
   * FORX0001 and a bad expression FORX0002.
   */
  private static Pattern regex(OXMLSequence patternSeq, OXMLSequence flagSeq)
    throws XQException {
    // Each flag letter adds a Pattern option, for example "ix" gives CASE_INSENSITIVE,
    // UNICODE_CASE and COMMENTS; any other letter, capitals included, raises FORX0001 before
    // compiling.
    String flags = (flagSeq == null) ? "" : stringArg(flagSeq);
    int f = 0;
    for (int i = 0; i < flags.length(); i++) {
      switch (flags.charAt(i)) {
        case 's':
          f |= Pattern.DOTALL;
          break;
        case 'm':
          f |= Pattern.MULTILINE;
          break;
        case 'i':
          f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
          break;
        case 'x':
          f |= Pattern.COMMENTS;
          break;
        default:
          throw new XQException(OXMLSequenceType.FORX0001);
      }
    }
    try {
      return Pattern.compile(stringArg(patternSeq), f);
    }
    catch (PatternSyntaxException e) {
      // Only a syntax error from Pattern.compile becomes FORX0002.
      throw new XQException(OXMLSequenceType.FORX0002);
    }
  }

  /**
   * The values of seq without repeats (by value comparison), in their first order; values
   * that cannot be compared count as distinct.
   */
  private static void distinctValues(OXMLFunctionContext ctx, OXMLSequence seq,
                                     OXMLSequence result) throws XQException {
    ArrayList seen = new ArrayList();
    while (seq.next()) {
      OXMLItem item = ctx.createItem();
      item.copyItem(seq.getItem());
      // Nodes and items of type code 0 are turned into string items, so they are compared as
      // strings against the values already seen.
      if (item.isNode() || item.getPrimitiveType() == 0)
        item.setString(OXMLSequenceType.TSTRING, item.getString());
      boolean found = false;
      for (int i = 0; i < seen.size() && !found; i++) {
        try {
          // Each new item is compared with every value kept so far, so the work grows with the
          // square of the number of distinct values.
          found = ((OXMLItem)seen.get(i)).compareValue(item) == 0;
        }
        catch (XQException e) {
          // values of types that cannot be compared are different
        }
      }
      if (!found) {
        seen.add(item);
        // The first item of each value is kept and appended, so the output keeps first-seen order.
        result.appendItem(item);
      }
    }
  }

  //---------------------------------------------------------------------------

  private static void appendString(OXMLFunctionContext ctx, OXMLSequence seq, String s)
    throws XQException {
    OXMLItem item = ctx.createItem();
    item.setString(OXMLSequenceType.TSTRING, s);
    seq.appendItem(item);
  }

  private static void appendBoolean(OXMLFunctionContext ctx, OXMLSequence seq, boolean b)
    throws XQException {
    OXMLItem item = ctx.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, b);
    seq.appendItem(item);
  }

  private static void appendInt(OXMLFunctionContext ctx, OXMLSequence seq, int i)
    throws XQException {
    OXMLItem item = ctx.createItem();
    item.setInt(OXMLSequenceType.TINTEGER, i);
    seq.appendItem(item);
  }

  /** The string value of the first item of seq; "" for an empty sequence. */
  private static String stringArg(OXMLSequence seq) throws XQException {
    // Only the first item is read; the rest of the sequence is left unread.
    if (seq == null || !seq.next())
      return "";
    return seq.getItem().getString();
  }

  private static String contextString(OXMLFunctionContext ctx) throws XQException {
    OXMLItem item = ctx.getContextItem();
    // Functions that use the context item fail with FONC0001 when there is none.
    if (item == null)
      throw new XQException(OXMLSequenceType.FONC0001);
    return item.getString();
  }

  private static void string(OXMLFunctionContext ctx, OXMLSequence arg, OXMLSequence result)
    throws XQException {
    String s = (arg == null) ? contextString(ctx) : stringArg(arg);
    appendString(ctx, result, s);
  }

  /**
   * The effective boolean value; a sequence whose first item is a node is true.
   */
  private static boolean effectiveBooleanValue(OXMLSequence seq) throws XQException {
    if (!seq.next())
      return false;
    OXMLItem item = seq.getItem();
    // A node first item decides at once, and later items are not checked.
    if (item.isNode())
      return true;
    // Two or more atomic items have no effective boolean value.
    if (seq.next())
      throw new XQException(OXMLSequenceType.FORG0006);
    // Strings are true when not empty, double-read codes when neither NaN nor zero, decimal-read
    // codes when non-zero; any other code raises FORG0006.
    switch (item.getPrimitiveType()) {
      case 0:
      case 1:
      case 17:
        return item.getString().length() != 0;
      case 2:
        return item.getBoolean();
      case 3:
      case 4: {
        double d = item.getDouble();
        return !(Double.isNaN(d) || d == 0);
      }
      case 5:
      case 22:
        return item.getDecimal().signum() != 0;
      default:
        throw new XQException(OXMLSequenceType.FORG0006);
    }
  }

  /** The node of the argument, or the context node when there is no argument. */
  private static XMLNode nodeArg(OXMLFunctionContext ctx, OXMLSequence seq) throws XQException {
    OXMLItem item;
    if (seq == null) {
      item = ctx.getContextItem();
      if (item == null)
        throw new XQException(OXMLSequenceType.FONC0001);
    }
    else {
      // An empty argument gives null, which callers turn into "" or an empty result.
      if (!seq.next())
        return null;
      item = seq.getItem();
    }
    // An atomic item where a node is needed raises XPTY0004.
    if (!item.isNode())
      throw new XQException(OXMLSequenceType.XPTY0004);
    return item.getNode();
  }

  private String nodeName(XMLNode node) {
    short type = node.getNodeType();
    String value = null;
    switch (type) {
      case Node.ELEMENT_NODE:
      case Node.ATTRIBUTE_NODE:
        // For elements and attributes the id picks the qualified name, the local name or the
        // namespace URI.
        if (id == NAME)
          value = node.getNodeName();
        else if (id == LOCAL_NAME) {
          value = node.getLocalName();
          if (value == null) {
            String qname = node.getNodeName();
            // Without a DOM local name the prefix is cut off: "x:item" gives "item", and a name
            // with no colon stays whole because indexOf returns -1.
            value = qname.substring(qname.indexOf(':') + 1);
          }
        }
        else
          value = node.getNamespaceURI();
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        // A processing instruction is named by its target but has no namespace URI.
        if (id != NAMESPACE_URI)
          value = node.getNodeName();
        break;
      default:
        // a namespace node is named by its prefix
        if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE &&
            type != Node.COMMENT_NODE && type != Node.DOCUMENT_NODE &&
            type != Node.DOCUMENT_FRAGMENT_NODE && id != NAMESPACE_URI)
          value = node.getLocalName();
        break;
    }
    return (value == null) ? "" : value;
  }

  private static XMLNode parentOf(XMLNode node) {
    // In the DOM an attribute's getParentNode returns null, so its owner element serves as the
    // parent.
    if (node instanceof XMLAttr)
      return (XMLNode)((XMLAttr)node).getOwnerElement();
    return (XMLNode)node.getParentNode();
  }

  static String normalize(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    // Only space, tab, CR and LF separate tokens; "  a \t b " gives "a b".
    StringTokenizer st = new StringTokenizer(s, " \t\r\n");
    while (st.hasMoreTokens()) {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(st.nextToken());
    }
    return sb.toString();
  }

  static String translate(String s, String from, String to) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Characters not in from are kept, and those past the end of to are dropped:
      // translate("abc", "ab", "X") gives "Xc".
      int at = from.indexOf(c);
      if (at < 0)
        sb.append(c);
      else if (at < to.length())
        sb.append(to.charAt(at));
    }
    return sb.toString();
  }

  private static boolean endsWith(OXMLFunctionContext ctx, OXMLSequence[] args)
    throws XQException {
    String s = stringArg(args[0]);
    String suffix = stringArg(args[1]);
    String collation = (args.length == 3) ? stringArg(args[2]) : ctx.getDefaultCollation();
    // An empty suffix is true even for an empty string, which is checked next.
    if (suffix.length() == 0)
      return true;
    if (s.length() == 0)
      return false;
    // Plain String.endsWith is used when the collation has no substring collator.
    if (FNUtil.getSubstringCollator(collation, ctx.getDBCharSet()) == null)
      return s.endsWith(suffix);
    // with a collation: some tail of s must be equal to the suffix
    oracle.i18n.text.OraCollator coll = FNUtil.getCollator(collation, ctx.getDBCharSet());
    // Each tail of s is tried, from the empty string up to the whole string; "abc" with suffix
    // "bc" matches at index 1.
    for (int i = s.length(); i >= 0; i--)
      if (coll.compare(s.substring(i), suffix) == 0)
        return true;
    return false;
  }

  /**
   * Whether the xml:lang of the node (or of its nearest ancestor that has one) is lang or a
   * sublanguage of it, ignoring case.
   */
  private static boolean lang(OXMLFunctionContext ctx, String lang, OXMLSequence nodeSeq)
    throws XQException {
    XMLNode node = nodeArg(ctx, nodeSeq);
    // Walks from the node up through its ancestors; the first element carrying the attribute
    // decides, and nearer elements hide farther ones.
    for (XMLNode n = node; n != null; n = parentOf(n)) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element)n;
        if (e.hasAttributeNS("http://www.w3.org/XML/1998/namespace", "lang") ||
            e.hasAttribute("xml:lang")) {
          String value = e.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
          // When the namespaced lookup gives nothing, the literal xml:lang attribute name is read
          // instead.
          if (value == null || value.length() == 0)
            value = e.getAttribute("xml:lang");
          value = value.toLowerCase();
          lang = lang.toLowerCase();
          // "en-US" matches "en" because "en-us" starts with "en-", while "english" does not match
          // "en".
          return value.equals(lang) || value.startsWith(lang + "-");
        }
      }
    }
    return false;
  }

  /**
   * The elements whose ID is one of the whitespace-separated tokens of the arguments, in
   * document order and without duplicates.
   */
  private static void id(OXMLFunctionContext ctx, OXMLSequence[] args, OXMLSequence result)
    throws XQException {
    // The optional second argument gives the node whose document is searched; an empty one gives
    // an empty result.
    XMLNode node = nodeArg(ctx, (args.length == 2) ? args[1] : null);
    if (node == null)
      return;
    XMLDocument doc = (node instanceof XMLDocument) ? (XMLDocument)node : node.getDocument();
    // A node outside any document raises FODC0001.
    if (doc == null)
      throw new XQException(OXMLSequenceType.FODC0001);
    ArrayList found = new ArrayList();
    while (args[0].next()) {
      // StringTokenizer splits on whitespace by default, so "a b" looks up both ids.
      StringTokenizer st = new StringTokenizer(args[0].getItem().getString());
      while (st.hasMoreTokens()) {
        Element e = doc.getElementById(st.nextToken());
        // Ids with no element and elements already found are skipped, so duplicates are dropped.
        if (e == null || found.contains(e))
          continue;
        // keep document order
        int at = found.size();
        // Insertion sort: the new element moves left past later elements; with found [B, D] and
        // new C, at stops at 1, giving [B, C, D].
        while (at > 0 && ((XMLNode)found.get(at - 1)).compareDocOrder((XMLNode)e) > 0)
          at--;
        found.add(at, e);
      }
    }
    for (int i = 0; i < found.size(); i++) {
      OXMLItem item = ctx.createItem();
      item.setNode((XMLElement)found.get(i));
      result.appendItem(item);
    }
  }

  /**
   * Untyped values are summed as doubles; an empty sequence gives the second argument, or
   * the integer 0.
   */
  private static void sum(OXMLFunctionContext ctx, OXMLSequence[] args, OXMLSequence result)
    throws XQException {
    OXMLItem total = null;
    OXMLSequence seq = args[0];
    while (seq.next()) {
      OXMLItem item = ctx.createItem();
      item.copyItem(seq.getItem());
      // Each copy is made numeric before adding, so the input items stay unchanged.
      numericValue(item);
      if (total == null)
        total = item;
      else {
        OXMLItem r = ctx.createItem();
        // The running total is combined pairwise through item arithmetic, which sets the result
        // type.
        total.arithmetic(item, OXMLSequenceType.OP_PLUS, r);
        total = r;
      }
    }
    if (total == null) {
      // For an empty input with two arguments the result is the first item of the second argument,
      // or nothing when that is empty too.
      if (args.length == 2) {
        if (args[1].next()) {
          total = ctx.createItem();
          total.copyItem(args[1].getItem());
        }
      }
      else {
        total = ctx.createItem();
        total.setInt(OXMLSequenceType.TINTEGER, 0);
      }
    }
    if (total != null)
      result.appendItem(total);
  }

  private static void avg(OXMLFunctionContext ctx, OXMLSequence seq, OXMLSequence result)
    throws XQException {
    OXMLItem total = null;
    int count = 0;
    while (seq.next()) {
      OXMLItem item = ctx.createItem();
      item.copyItem(seq.getItem());
      numericValue(item);
      count++;
      if (total == null)
        total = item;
      else {
        OXMLItem r = ctx.createItem();
        total.arithmetic(item, OXMLSequenceType.OP_PLUS, r);
        total = r;
      }
    }
    // An empty input gives the empty sequence, which also avoids dividing by a zero count.
    if (total == null)
      return;
    OXMLItem n = ctx.createItem();
    n.setInt(OXMLSequenceType.TINTEGER, count);
    OXMLItem r = ctx.createItem();
    // The total is divided by an integer item holding the count; values 1, 2 and 4 give 7 divided
    // by 3.
    total.arithmetic(n, OXMLSequenceType.OP_DIV, r);
    result.appendItem(r);
  }

  private void minMax(OXMLFunctionContext ctx, OXMLSequence seq, OXMLSequence result)
    throws XQException {
    OXMLItem best = null;
    while (seq.next()) {
      OXMLItem item = ctx.createItem();
      item.copyItem(seq.getItem());
      // Nodes and items of code 0 are compared as doubles.
      if (item.getPrimitiveType() == 0 || item.isNode())
        item.convert(OXMLSequenceType.TDOUBLE);
      // A NaN item of code 4 ends the scan and is returned whatever follows.
      if (item.getPrimitiveType() == 4 && Double.isNaN(item.getDouble())) {
        best = item;
        break;
      }
      if (best == null)
        best = item;
      else {
        int c = item.compareValue(best);
        // min replaces on a negative result and max on a result of 1, so on ties the earlier item
        // is kept.
        if ((id == MIN && c < 0) || (id == MAX && c == 1))
          best = item;
      }
    }
    if (best != null)
      result.appendItem(best);
  }

  /** Turns untyped values and nodes into doubles; numbers stay as they are. */
  private static void numericValue(OXMLItem item) throws XQException {
    int t = item.getPrimitiveType();
    // Codes 0 and 1, and 90 (ITEM_NODE), become doubles; other codes are left as they are.
    if (t == 0 || t == 90 || t == 1)
      item.convert(OXMLSequenceType.TDOUBLE);
  }

  private void rounding(OXMLFunctionContext ctx, OXMLSequence seq, OXMLSequence result)
    throws XQException {
    // An empty argument gives an empty result.
    OXMLItem in = FNUtil.getEmptyOrSingleItem(seq);
    if (in == null)
      return;
    OXMLItem out = ctx.createItem();
    int t = in.getPrimitiveType();
    // The result keeps the input's type code when it is 3, 4, 5 or 22; any other input is given
    // the double type.
    OXMLSequenceType type = (t == 3 || t == 4 || t == 5 || t == 22)
      ? OXMLSequenceType.getConstantType(OXMLSequenceType.EXACTLY_ONE, t)
      : OXMLSequenceType.TDOUBLE;
    // Decimal-read codes are rounded on the BigDecimal, so no precision is lost by going through a
    // double.
    if (t == 5 || t == 22) {
      BigDecimal d = in.getDecimal();
      switch (id) {
        case FLOOR:
          d = d.setScale(0, BigDecimal.ROUND_FLOOR);
          break;
        case CEILING:
          d = d.setScale(0, BigDecimal.ROUND_CEILING);
          break;
        default:
          d = d.abs();
          break;
      }
      out.setDecimal(type, d);
    }
    else {
      // Every other code is read as a double and handled with Math.floor, Math.ceil and Math.abs.
      double d = in.getDouble();
      switch (id) {
        case FLOOR:
          d = Math.floor(d);
          break;
        case CEILING:
          d = Math.ceil(d);
          break;
        default:
          d = Math.abs(d);
          break;
      }
      out.setDouble(type, d);
    }
    result.appendItem(out);
  }
}
