package oracle.xml.shade.xqxp.functions.builtIns;

import java.util.Hashtable;
import java.util.Locale;

import javax.xml.shade.namespace.QName;

import oracle.i18n.text.OraCollator;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

import org.w3c.shade.dom.Node;

/**
 * Helpers shared by the built-in functions: reading single arguments, collations, and the
 * tables of the constructor functions of the xs and xdt namespaces.
 */
public class FNUtil {

  /**
   * collationName compares against this value after trimming the URI.
   */
  static final String CODEPOINT_COLLATION =
    "http://www.w3.org/2005/xpath-functions/collation/codepoint";

  private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * The constructor functions of the xs namespace, by local name, with their target type.
   */
  public static final Hashtable XSDTYPE = new Hashtable(64);

  /**
   * The constructor functions of the xdt namespace, by local name, with their target type.
   */
  public static final Hashtable XDTTYPE = new Hashtable(8);

  static {
    // Local names whose constructor functions go into XSDTYPE. A name for which createValueType
    // returns null is left out.
    String[] names = {
      "string", "boolean", "decimal", "float", "double", "duration", "dateTime", "time",
      "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary",
      "base64Binary", "anyURI", "QName", "integer", "normalizedString", "token", "language",
      "NMTOKEN", "Name", "NCName", "ID", "IDREF", "ENTITY", "nonPositiveInteger",
      "negativeInteger", "long", "int", "short", "byte", "nonNegativeInteger",
      "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger"
    };
    for (int i = 0; i < names.length; i++) {
      OXMLSequenceType type =
        OXMLSequenceType.createValueType(new QName(XS_NS, names[i]), OXMLSequenceType.EXACTLY_ONE);
      if (type != null)
        XSDTYPE.put(names[i], type);
    }
    // These three types are stored directly, and under the same names in XDTTYPE.
    XSDTYPE.put("untypedAtomic", OXMLSequenceType.TUNTYPED);
    XSDTYPE.put("yearMonthDuration", OXMLSequenceType.TYMDURATION);
    XSDTYPE.put("dayTimeDuration", OXMLSequenceType.TDTDURATION);

    XDTTYPE.put("untypedAtomic", OXMLSequenceType.TUNTYPED);
    XDTTYPE.put("yearMonthDuration", OXMLSequenceType.TYMDURATION);
    XDTTYPE.put("dayTimeDuration", OXMLSequenceType.TDTDURATION);
  }

  private FNUtil() {}

  /**
   * The one item of seq, or null when seq is empty; more than one item raises XPTY0004.
   */
  public static OXMLItem getEmptyOrSingleItem(OXMLSequence seq) throws XQException {
    // A null sequence counts as empty. This consumes the caller's sequence: up to two items are
    // read.
    if (seq == null || !seq.next())
      return null;
    OXMLItem item = seq.getItem();
    // A second next() is the only way to see a second item. The sequence is left past the returned
    // item.
    if (seq.next())
      throw new XQException(OXMLSequenceType.XPTY0004);
    return item;
  }

  /**
   * The one item of seq; an empty sequence or more than one item raises XPTY0004.
   */
  public static OXMLItem getSingleItem(OXMLSequence seq) throws XQException {
    OXMLItem item = getEmptyOrSingleItem(seq);
    if (item == null)
      throw new XQException(OXMLSequenceType.XPTY0004);
    return item;
  }

  public static boolean isNode(OXMLItem item) {
    return item != null && item.isNode();
  }

  /**
   * The element child of a document or document fragment, when it has exactly one element
   * child (other children are not counted); null otherwise.
   */
  public static XMLNode getOnlyElementChild(XMLNode node) {
    // Non-element children (text, comments) are skipped. A second element returns null at once,
    // and no element at all also gives null.
    XMLNode found = null;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (found != null)
          return null;
        found = (XMLNode)child;
      }
    }
    return found;
  }

  /**
   * Whether every surrogate char of str is part of a high-low pair.
   */
  public static boolean validateSurrogateSequence(String str) {
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (Character.isHighSurrogate(c)) {
        if (i + 1 >= len || !Character.isLowSurrogate(str.charAt(i + 1)))
          return false;
        // Skips the low surrogate just checked, so it is not seen again as a lone low surrogate.
        i++;
      }
      else if (Character.isLowSurrogate(c))
        return false;
    }
    return true;
  }

  /**
   * The collator for comparing whole strings under the collation URI. The codepoint
   * collation (also taken for a null or empty URI) gives the binary collator; another URI
   * names a locale by its last path segment (or its lang parameter). A URI that names no
   * collation raises FOCH0002.
   */
  public static OraCollator getCollator(String collation, String charset) throws XQException {
    String name = collationName(collation);
    return OraCollator.getInstance(name, charset);
  }

  /**
   * The collator for substring matching under the collation URI, or null for the codepoint
   * collation, where plain char matching applies.
   */
  public static OraCollator getSubstringCollator(String collation, String charset)
    throws XQException {
    String name = collationName(collation);
    // collationName returns "BINARY" for every form of the codepoint collation. Null tells callers
    // to match chars directly.
    if (name.equals("BINARY"))
      return null;
    return OraCollator.getInstance(name, charset);
  }

  private static String collationName(String collation) throws XQException {
    if (collation == null)
      return "BINARY";
    // Trimmed before every comparison, so surrounding whitespace never changes the result.
    collation = collation.trim();
    if (collation.length() == 0 || collation.equals(CODEPOINT_COLLATION))
      return "BINARY";
    String name = collation;
    // A lang parameter wins over the path. Its value runs to the next '&' or the end:
    // "?lang=fr&x=1" gives "fr".
    int q = name.indexOf("lang=");
    if (q >= 0) {
      name = name.substring(q + 5);
      int amp = name.indexOf('&');
      if (amp >= 0)
        name = name.substring(0, amp);
    }
    else {
      // Without lang, the last path segment is the name: ".../de_DE" gives "de_DE". With no slash,
      // the whole string is used. A trailing slash leaves an empty name, which raises FOCH0002
      // below.
      int slash = name.lastIndexOf('/');
      if (slash >= 0)
        name = name.substring(slash + 1);
    }
    // "binary" and "codepoint" in any case also mean the codepoint collation.
    if (name.equalsIgnoreCase("BINARY") || name.equalsIgnoreCase("codepoint"))
      return "BINARY";
    // '_' becomes '-' only for this check, so "de_DE" parses as a tag. The returned name keeps its
    // underscores. A name from which no language can be read raises FOCH0002.
    Locale locale = Locale.forLanguageTag(name.replace('_', '-'));
    if (name.length() == 0 || locale.getLanguage().length() == 0)
      throw new XQException(OXMLSequenceType.FOCH0002);
    return name;
  }
}
