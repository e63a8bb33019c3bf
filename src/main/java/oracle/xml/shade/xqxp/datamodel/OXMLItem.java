/*
 * Holds one data model item in a reusable, mutable object and implements the casting, comparison
 * and arithmetic rules that work on it. Each setter clears every value field and then tags the
 * item with a sequence type. getPrimitiveType turns that type into an integer code, and most other
 * methods switch on that code to decide which field to read. convert parses or reformats the
 * current value and then calls the setter for the target type, so a cast rewrites the item in
 * place; isCastable runs the same cast on a copy. Node comparison and arithmetic write their
 * answer into a result item that the caller supplies.
 */
package oracle.xml.shade.xqxp.datamodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;

// ----------------------------------------------------------------------------------
/**
 *
 *  An item of the data model: either a node or an atomic value with its
 *  sequence type (stype), or, with a null stype, an external Java object.
 *  The value lives in the field that fits its primitive type:
 *  <ul>
 *  <li>untypedAtomic, string, anyURI, binary: lexicalValue</li>
 *  <li>boolean: booleanValue</li>
 *  <li>float, double: doubleValue</li>
 *  <li>decimal, integer: intValue, or a BigDecimal in objValue; booleanValue
 *      tells which (true for the BigDecimal)</li>
 *  <li>dates and times: a GregorianCalendar in objValue</li>
 *  <li>durations: the months in intValue and the milliseconds apart</li>
 *  <li>QName: the QName in objValue</li>
 *  </ul>
 *  Items are reused, so every setter clears what the item held before.
 *
 */
 // ----------------------------------------------------------------------------------
public class OXMLItem implements OXMLConstants {

  /**
   * The sequence type of the value. A null value marks an external Java object, and
   * getPrimitiveType derives its dispatch code from this field.
   */
  protected OXMLSequenceType stype;
  /**
   * Cached canonical text for most atomic types. For string-like, QName and binary values this
   * text is the value itself.
   */
  protected String lexicalValue;
  /**
   * Set only by setNode. convert and atomize replace a node with its text as an untypedAtomic
   * value.
   */
  protected XMLNode nodeValue;
  protected double doubleValue;
  protected int intValue;
  /**
   * Read by withinRange and by every numeric getter, so setDecimal must set it whenever it stores
   * a BigDecimal.
   */
  protected boolean booleanValue;
  /**
   * getCalendar and getQName decide what to return by testing the class of this field, which is
   * why every setter clears it first.
   */
  protected Object objValue;

  // milliseconds of a duration
  private long millisValue;
  // whether a date/time value carries its own timezone
  private boolean hasTimezone;

  /**
   * Formats numbers in the XPath 1.0 way (no grouping, no exponent, US digits).
   */
  protected DecimalFormat numberFormat;

  /**
   * Template that is cloned into each item's numberFormat.
   */
  private static final DecimalFormat US_FORMAT;

  static {
    // The pattern "0", with grouping off and US symbols, gives plain digits and a '.' separator
    // whatever the default locale is.
    US_FORMAT = new DecimalFormat("0", new DecimalFormatSymbols(Locale.US));
    US_FORMAT.setGroupingUsed(false);
    US_FORMAT.setMaximumFractionDigits(340);
  }

  /**
   * Bounds that setDecimal uses to decide whether a whole value fits the int field.
   */
  private static final BigDecimal INT_MIN = BigDecimal.valueOf(Integer.MIN_VALUE);
  private static final BigDecimal INT_MAX = BigDecimal.valueOf(Integer.MAX_VALUE);

  public OXMLItem() {
    // Each item gets its own clone, because a DecimalFormat keeps mutable formatting state and
    // must not be shared between items.
    numberFormat = (DecimalFormat)US_FORMAT.clone();
    // Starts as an empty untypedAtomic value, the same state that reset produces.
    clear();
    stype = OXMLSequenceType.TUNTYPED;
    lexicalValue = "";
  }

  /**
   * Zeroes every value field but leaves stype alone, so each caller sets the type afterwards.
   * Without this, a leftover objValue would make getCalendar or getQName answer for the previous
   * value.
   */
  private void clear() {
    lexicalValue = null;
    nodeValue = null;
    doubleValue = 0.0;
    intValue = 0;
    booleanValue = false;
    objValue = null;
    millisValue = 0;
    hasTimezone = false;
  }

  /**
   * Makes the item an empty untypedAtomic value.
   */
  public void reset() {
    clear();
    stype = OXMLSequenceType.TUNTYPED;
    lexicalValue = "";
  }

  /**
   * Makes this item a copy of item.
   */
  public void copyItem(OXMLItem item) {
    // Copies field by field. objValue, nodeValue and the strings are shared references, so both
    // items then point to the same calendar, QName or BigDecimal.
    stype = item.stype;
    lexicalValue = item.lexicalValue;
    nodeValue = item.nodeValue;
    doubleValue = item.doubleValue;
    intValue = item.intValue;
    booleanValue = item.booleanValue;
    objValue = item.objValue;
    millisValue = item.millisValue;
    hasTimezone = item.hasTimezone;
  }

  //---------------------------------------------------------------------------
  // setters
  //---------------------------------------------------------------------------

  public void setNode(XMLNode node) throws XQException {
    // Clears first so that no atomic value survives next to the node.
    clear();
    nodeValue = node;
    stype = nodeType(node);
  }

  /**
   * Maps the DOM node kind to an exactly-one node sequence type. A null node, or any kind not
   * listed, falls back to the generic node type, and CDATA sections count as text.
   */
  private static OXMLSequenceType nodeType(XMLNode node) {
    if (node == null)
      return OXMLSequenceType.NODE_ONE;
    switch (node.getNodeType()) {
      case XMLNode.ELEMENT_NODE:
        return OXMLSequenceType.ELEMENT_ONE;
      case XMLNode.ATTRIBUTE_NODE:
        return OXMLSequenceType.ATTRIBUTE_ONE;
      case XMLNode.TEXT_NODE:
      case XMLNode.CDATA_SECTION_NODE:
        return OXMLSequenceType.TEXT_ONE;
      case XMLNode.COMMENT_NODE:
        return OXMLSequenceType.COMMENT_ONE;
      case XMLNode.PROCESSING_INSTRUCTION_NODE:
        return OXMLSequenceType.PI_ONE;
      case XMLNode.DOCUMENT_NODE:
        return OXMLSequenceType.DOCUMENT_ONE;
      default:
        return OXMLSequenceType.NODE_ONE;
    }
  }

  /** Makes the item an xs:untypedAtomic value. */
  public void setUntypedLexical(String value) {
    clear();
    stype = OXMLSequenceType.TUNTYPED;
    lexicalValue = value;
  }

  /**
   * Sets a string-like value (string, untypedAtomic, anyURI). For any other atomic type
   * the string is taken as the lexical form of a value of that type.
   */
  public void setString(OXMLSequenceType type, String value) throws XQException {
    // Codes 0, 1 and 17, a negative code from a null type, and 199 store the text as given. Every
    // other type sends the text through convert: setString(TINTEGER, " 42 ") parses it and stores
    // the int 42, while bad text raises FORG0001.
    int id = primitiveId(type);
    if (id == 0 || id == 1 || id == 17 || id < 0 || id == 199) {
      clear();
      stype = type;
      lexicalValue = value;
    }
    else {
      setUntypedLexical(value);
      convert(type);
    }
  }

  public void setBoolean(OXMLSequenceType type, boolean value) {
    clear();
    stype = type;
    booleanValue = value;
  }

  public void setDouble(OXMLSequenceType type, double value) {
    clear();
    stype = type;
    // For code 3, the float code, the value is narrowed to float precision and widened back, so
    // 0.1 is stored as 0.10000000149011612. formatDouble later prints it through Float.toString as
    // 0.1.
    doubleValue = (primitiveId(type) == 3) ? (double)(float)value : value;
  }

  /**
   * Writes only intValue and leaves booleanValue false, so a decimal or integer set here reads as
   * an in-range int.
   */
  public void setInt(OXMLSequenceType type, int value) {
    clear();
    stype = type;
    intValue = value;
  }

  /**
   * A value that is whole and fits an int is kept as an int.
   */
  public void setDecimal(OXMLSequenceType type, BigDecimal value) {
    // Examples: 12.00 strips to 12 with scale 0 and is kept as the int 12; 1E+3 strips to scale -3
    // and becomes the int 1000. 1.5 (scale 1) and 3000000000 (above INT_MAX) go into objValue with
    // the flag set.
    clear();
    stype = type;
    // Zero of any scale, such as 0.000, goes straight to the int 0.
    if (value.signum() == 0) {
      intValue = 0;
    }
    else if (value.compareTo(INT_MIN) >= 0 && value.compareTo(INT_MAX) <= 0 &&
             value.stripTrailingZeros().scale() <= 0) {
      intValue = value.intValue();
    }
    else {
      objValue = value;
      booleanValue = true;
    }
  }

  public void setQName(OXMLSequenceType type, QName value) {
    clear();
    stype = type;
    objValue = value;
    // A prefix p with local part a gives the text "p:a"; a null or empty prefix gives just "a".
    String prefix = value.getPrefix();
    lexicalValue = (prefix == null || prefix.length() == 0)
      ? value.getLocalPart()
      : prefix + ":" + value.getLocalPart();
  }

  /**
   * Sets a duration of months and milliseconds (yearMonthDuration keeps only the months,
   * dayTimeDuration only the milliseconds).
   */
  public void setDuration(OXMLSequenceType type, int months, long millis) {
    // The canonical text is computed here, and getLexicalValue rebuilds it from intValue and
    // millisValue on every call.
    clear();
    stype = type;
    intValue = months;
    millisValue = millis;
    lexicalValue = formatDuration(primitiveId(type), months, millis);
  }

  /** Holds an external Java object; such an item has no sequence type. */
  public void setExternalObject(Object value) throws XQException {
    // The null stype is what getPrimitiveType, getExternalObject and getLexicalValue check to
    // recognise an external object.
    clear();
    stype = null;
    objValue = value;
  }

  /**
   * Sets a date or time value of the given type; tz tells whether the value has its own
   * timezone (the calendar's).
   */
  public void setCalendar(OXMLSequenceType type, GregorianCalendar cal, boolean tz) {
    // The calendar is stored by reference, so castToCalendar and arithmetic pass in clones before
    // changing a date.
    clear();
    stype = type;
    objValue = cal;
    hasTimezone = tz;
    lexicalValue = formatCalendar(primitiveId(type), cal, tz);
  }

  //---------------------------------------------------------------------------
  // getters
  //---------------------------------------------------------------------------

  public OXMLSequenceType getItemType() {
    return stype;
  }

  public Object getExternalObject() {
    // Returns null for any item that has a sequence type, even when objValue holds a calendar or a
    // QName.
    return (stype == null) ? objValue : null;
  }

  public boolean isNode() {
    return stype != null && stype.isNode();
  }

  public XMLNode getNode() {
    return nodeValue;
  }

  /**
   * The primitive type code (see XMLItemConstants): 0 to 22 for atomic values, 90 for a
   * node, 98 for an external object.
   */
  public int getPrimitiveType() {
    // The tests run in this order so that an external object never reaches stype.isNode(), and an
    // item holding a node always reports a node.
    if (stype == null)
      return ITEM_EXTERNAL;
    if (nodeValue != null || stype.isNode())
      return ITEM_NODE;
    int id = stype.getPrimitiveId();
    // a bare anyAtomicType (or an unresolved type) is treated as untyped.
    return (id < 0 || id == 199) ? 0 : id;
  }

  private static int primitiveId(OXMLSequenceType type) {
    // Returning -1 for a null type lets the setters treat it like an unresolved type.
    return (type == null) ? -1 : type.getPrimitiveId();
  }

  /**
   * The raw boolean field: the value of a boolean; for decimal and integer values, whether
   * the value is held as a BigDecimal.
   */
  public boolean getBoolean() {
    return booleanValue;
  }

  /**
   * For decimal and integer values, whether the value is held as an int.
   */
  public boolean withinRange() {
    // Returns false for every non-numeric item, so compareVal takes its int shortcut only when
    // both sides are decimals or integers held as ints.
    int t = getPrimitiveType();
    return (t == 5 || t == 22) && !booleanValue;
  }

  public int getInt() throws XQException {
    // A BigDecimal is cut to an int by intValue, so 2.9 gives 2. Code 20 returns the months of a
    // yearMonthDuration. Every other code, strings and dates included, goes through parseInteger
    // on the lexical form, so "12.5" raises FORG0001.
    switch (getPrimitiveType()) {
      case 5:
      case 22:
        return booleanValue ? ((BigDecimal)objValue).intValue() : intValue;
      case 3:
      case 4:
        // The (int) cast truncates toward zero, so -2.7 becomes -2, and NaN becomes 0.
        return (int)doubleValue;
      case 2:
        return booleanValue ? 1 : 0;
      case 20:
        return intValue;
      default:
        return parseInteger(getLexicalValue()).intValue();
    }
  }

  public BigDecimal getDecimal() throws XQException {
    switch (getPrimitiveType()) {
      case 5:
      case 22:
        return booleanValue ? (BigDecimal)objValue : BigDecimal.valueOf(intValue);
      case 3:
      case 4:
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
          throw new XQException(FOCA0002);
        // Going through Double.toString keeps the shortest decimal form, so 0.1 becomes 0.1 and
        // not its exact binary expansion.
        return new BigDecimal(Double.toString(doubleValue));
      case 2:
        return booleanValue ? BigDecimal.ONE : BigDecimal.ZERO;
      default:
        return parseDecimal(getLexicalValue());
    }
  }

  /**
   * The value as a double; a string that is not a number gives NaN.
   */
  public double getDouble() throws XQException {
    // Other codes, untyped and string values included, are parsed from the lexical form. The
    // FORG0001 from parseDouble is swallowed, so "abc" yields NaN, which compareVal then reports
    // as unordered (2).
    switch (getPrimitiveType()) {
      case 3:
      case 4:
        return doubleValue;
      case 5:
      case 22:
        return booleanValue ? ((BigDecimal)objValue).doubleValue() : (double)intValue;
      case 2:
        return booleanValue ? 1.0 : 0.0;
      default:
        try {
          return parseDouble(getLexicalValue());
        }
        catch (XQException e) {
          return Double.NaN;
        }
    }
  }

  public String getString() throws XQException {
    return getLexicalValue();
  }

  public GregorianCalendar getCalendar() {
    return (objValue instanceof GregorianCalendar) ? (GregorianCalendar)objValue : null;
  }

  public QName getQName() {
    return (objValue instanceof QName) ? (QName)objValue : null;
  }

  /** The months of a duration. */
  public int getYearMonthDuration() {
    return intValue;
  }

  /** The milliseconds of a duration. */
  public long getDayTimeDuration() {
    return millisValue;
  }

  /**
   * The lexical (string) value of the item: the string value of a node, the canonical
   * form of an atomic value.
   */
  public String getLexicalValue() {
    // For boolean, numeric and duration codes the text is rebuilt from the value fields on every
    // call and stored back into lexicalValue. A calendar is formatted only while lexicalValue is
    // null. String-like, QName and binary values return the stored text.
    if (stype == null)
      return (objValue == null) ? "" : objValue.toString();
    int t = getPrimitiveType();
    switch (t) {
      case ITEM_NODE:
        // A node item with no nodeValue yields the empty string.
        return (nodeValue == null) ? "" : nodeValue.getText();
      case 2:
        lexicalValue = booleanValue ? "true" : "false";
        break;
      case 3:
      case 4:
        lexicalValue = formatDouble(doubleValue, t == 3);
        break;
      case 5:
      case 22:
        lexicalValue = booleanValue ? getBigDecimalLexical((BigDecimal)objValue)
                                    : Integer.toString(intValue);
        break;
      case 6:
      case 20:
      case 21:
        lexicalValue = formatDuration(t, intValue, millisValue);
        break;
      default:
        if (lexicalValue == null && objValue instanceof GregorianCalendar)
          lexicalValue = formatCalendar(t, (GregorianCalendar)objValue, hasTimezone);
        break;
    }
    return (lexicalValue == null) ? "" : lexicalValue;
  }

  /**
   * The canonical lexical form of a decimal: no exponent, no trailing zeros after the
   * point, no point for a whole number.
   */
  public String getBigDecimalLexical(BigDecimal value) {
    // Zero is answered directly, so any zero such as 0.00 prints as 0. Otherwise 1.50 prints as
    // 1.5 and 1E+3 as 1000, because toPlainString never uses an exponent.
    if (value.signum() == 0)
      return "0";
    return value.stripTrailingZeros().toPlainString();
  }

  /**
   * A value whose magnitude lies in [0.000001, 1000000) is printed as a plain decimal without
   * trailing zeros, so 12.0 gives 12 and 0.5 gives 0.5. A larger or smaller value keeps Java's
   * scientific text, such as 1.0E7.
   */
  private static String formatDouble(double d, boolean isFloat) {
    if (Double.isNaN(d))
      return "NaN";
    if (Double.isInfinite(d))
      return d > 0 ? "INF" : "-INF";
    // 1 / d is -Infinity only for negative zero, which is how -0 is told apart from 0.
    if (d == 0)
      return (1 / d < 0) ? "-0" : "0";
    double a = Math.abs(d);
    // A float uses Float.toString so that its shortest digits appear, such as 0.1 and not
    // 0.10000000149011612.
    String s = isFloat ? Float.toString((float)d) : Double.toString(d);
    if (a >= 0.000001 && a < 1000000)
      return new BigDecimal(s).stripTrailingZeros().toPlainString();
    // scientific form such as 1.0E7
    return s;
  }

  //---------------------------------------------------------------------------
  // type tests
  //---------------------------------------------------------------------------

  /**
   * Whether this single item matches the sequence type (its occurrence must allow one
   * item).
   */
  public boolean matchesType(OXMLSequenceType type) {
    // A null target matches only an external object, and an external object matches no other type.
    if (type == null)
      return stype == null;
    if (stype == null)
      return false;
    // An EMPTY occurrence admits no items, so a single item can never match it.
    if (type.getOccurence() == EMPTY)
      return false;
    if (isNode()) {
      // A node item without an actual node can only be checked by its declared type; otherwise the
      // target tests the real node.
      if (nodeValue == null)
        return stype.isOfType(type);
      return type.matchNode(nodeValue);
    }
    return stype.isOfType(type);
  }

  public void atomize(OXMLSequence atomicSeq) throws XQException {
    // A node is replaced by its text as an untypedAtomic value, and an atomic item stays as it is.
    // The item itself is then handed to atomicSeq.
    if (nodeValue != null)
      setUntypedLexical(nodeValue.getText());
    if (atomicSeq != null)
      atomicSeq.appendItem(this);
  }

  //---------------------------------------------------------------------------
  // casting
  //---------------------------------------------------------------------------

  /**
   * Casts the value in place to the atomic type of target (XPath 2.0 casting rules,
   * F&amp;O 17). A node is atomized first. A value that cannot be cast raises FORG0001;
   * a pair of types with no cast raises XPTY0004. A node, item or anyAtomicType target
   * leaves the item as it is; a numeric target turns a non-numeric value into a double.
   */
  public void convert(OXMLSequenceType target) throws XQException {
    // A null target or an external object leaves nothing to cast.
    if (target == null || stype == null)
      return;
    // Node, item, anyAtomicType and empty-sequence targets, and unresolved primitive codes, return
    // without any change.
    if (target.isNode() || target.isAnyAtomicType() || target.getOccurence() == EMPTY)
      return;
    int tid = target.getPrimitiveId();
    if (tid < 0 || tid == 199)
      return;
    // Atomization happens here, before sid is read, so a node casts like an untypedAtomic holding
    // its text.
    if (nodeValue != null)
      setUntypedLexical(nodeValue.getText());
    int sid = getPrimitiveType();

    // a choice of numeric types, such as numeric(): numbers stay, the rest become doubles
    OXMLSequenceType single = OXMLSequenceType.getConstantType(EXACTLY_ONE, tid);
    // A target that differs from the built-in exactly-one type for tid, has no type name and has a
    // numeric code is a choice of numeric types. An integer then stays an integer, while untyped
    // "3" becomes the double 3.0.
    if (!target.exactlyMatchesIgnoreOccurrence(single) && target.getTypeName() == null &&
        isNumericId(tid)) {
      if (!isNumericId(sid))
        convert2Double();
      return;
    }

    // Each case ends by calling a setter or writing the fields directly, so the item holds the new
    // value before the facet check that follows the switch.
    switch (tid) {
      case 0:
      case 1:
      case 17:
        // anyURI accepts only string, untypedAtomic and anyURI sources and trims its text; string
        // and untypedAtomic targets keep whitespace as it is.
        if (tid == 17 && !isStringId(sid) && sid != 17)
          throw new XQException(XPTY0004);
        String s = getLexicalValue();
        clear();
        stype = single;
        lexicalValue = (tid == 17) ? s.trim() : s;
        break;
      case 2:
        convert2Boolean();
        break;
      case 3:
        // Converting to double first and then calling setDouble with TFLOAT rounds the value to
        // float precision.
        convert2Double();
        setDouble(OXMLSequenceType.TFLOAT, doubleValue);
        break;
      case 4:
        convert2Double();
        break;
      case 5:
        // Casting an integer to decimal only changes the tag, because setDecimal lays out a value
        // the same way whatever its type.
        if (sid == 22)
          stype = single;     // an integer is already a decimal value
        else if (sid != 5)
          setDecimal(OXMLSequenceType.TDECIMAL, toDecimal(sid));
        break;
      case 22:
        // Decimal, float, double, boolean and string sources go through toInteger, which truncates
        // toward zero.
        if (sid != 22)
          setDecimal(OXMLSequenceType.TINTEGER, toInteger(sid));
        break;
      case 6:
      case 20:
      case 21:
        castToDuration(sid, tid);
        break;
      case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14:
        castToCalendar(sid, tid);
        break;
      case 15:
      case 16:
        castToBinary(sid, tid);
        break;
      case 18:
        // Only a string or an untypedAtomic value can become a QName; an existing QName passes
        // through unchanged.
        if (sid != 18) {
          if (!isStringId(sid))
            throw new XQException(XPTY0004);
          convert2QName();
        }
        break;
      default:
        throw new XQException(XPTY0004);
    }
    if (stype == null || getPrimitiveType() == sid && sid != tid)
      return;   // a subclass chose to leave the value alone
    // the item now holds one value of the target type
    OXMLSequenceType t = (target.getOccurence() == EXACTLY_ONE)
      ? target
      : OXMLSequenceType.createSequenceType(target, EXACTLY_ONE);
    // t is the target's own type, which may be a derived type with facets. A target with any other
    // occurrence is rebuilt as exactly-one, so the stored type describes a single value.
    if (t != single && t.getTypeName() != null) {
      // a derived type: the value must also meet its facets
      try {
        XSDSimpleType dt = t.getDataType();
        dt.validateValue(getLexicalValue());
      }
      catch (XQException e) {
        // a type without a simple type node is checked by its primitive only
      }
      catch (Exception e) {
        throw new XQException(FORG0001);
      }
    }
    // Only a successful cast reaches this point, and the stored type is the exact requested type
    // rather than the primitive one.
    stype = t;
  }

  /**
   * Whether the value can be cast to the atomic type of target (castable as); the item itself
   * is left unchanged.
   */
  public boolean isCastable(OXMLSequenceType target) {
    // The cast runs on a fresh copy, so this item is left as it is even though convert rewrites in
    // place. castToCalendar clones a shared calendar before changing it.
    OXMLItem copy = new OXMLItem();
    copy.copyItem(this);
    try {
      copy.convert(target);
      return true;
    }
    catch (XQException e) {
      return false;
    }
  }

  /**
   * Codes 3, 4, 5 and 22 are float, double, decimal and integer, matching the setters that store
   * them.
   */
  private static boolean isNumericId(int id) {
    return id == 3 || id == 4 || id == 5 || id == 22;
  }

  /**
   * untypedAtomic (0) and string (1). anyURI (17) is tested on its own wherever it is allowed.
   */
  private static boolean isStringId(int id) {
    return id == 0 || id == 1;
  }

  /**
   * Casts to xs:boolean: numbers are false for zero and NaN, strings must be one of
   * true, false, 1, 0.
   */
  public void convert2Boolean() throws XQException {
    // A boolean stays as it is. Numbers map zero and NaN to false, so -0.0 is false too, and a
    // BigDecimal is tested by its signum.
    int sid = getPrimitiveType();
    boolean b;
    switch (sid) {
      case 2:
        return;
      case 3:
      case 4:
        b = !(Double.isNaN(doubleValue) || doubleValue == 0.0);
        break;
      case 5:
      case 22:
        b = booleanValue ? ((BigDecimal)objValue).signum() != 0 : intValue != 0;
        break;
      case 0:
      case 1:
      // A node arrives here only when this method is called directly, since convert atomizes
      // first. Its text is trimmed and read like a string: " 0 " gives false and "yes" raises
      // FORG0001.
      case ITEM_NODE: {
        String s = getLexicalValue().trim();
        if (s.equals("true") || s.equals("1"))
          b = true;
        else if (s.equals("false") || s.equals("0"))
          b = false;
        else
          throw new XQException(FORG0001);
        break;
      }
      default:
        throw new XQException(XPTY0004);
    }
    setBoolean(OXMLSequenceType.TBOOLEAN, b);
  }

  /**
   * Casts to xs:double; a string that is not a number raises FORG0001.
   */
  protected void convert2Double() throws XQException {
    // A float keeps its already-narrowed doubleValue and is retagged as a double. A string goes
    // through parseDouble, so "1e3" gives 1000.0, "INF" gives infinity and "abc" raises FORG0001.
    int sid = getPrimitiveType();
    double d;
    switch (sid) {
      case 4:
        return;
      case 3:
        d = doubleValue;
        break;
      case 5:
      case 22:
        d = booleanValue ? ((BigDecimal)objValue).doubleValue() : (double)intValue;
        break;
      case 2:
        d = booleanValue ? 1.0 : 0.0;
        break;
      case 0:
      case 1:
      case ITEM_NODE:
        d = parseDouble(getLexicalValue());
        break;
      default:
        throw new XQException(XPTY0004);
    }
    setDouble(OXMLSequenceType.TDOUBLE, d);
  }

  /**
   * Casts a string to xs:QName. Without a namespace context only a name with no prefix
   * can be resolved; a prefix raises FONS0004.
   */
  protected void convert2QName() throws XQException {
    // Text such as "p:a" raises FONS0004 because no prefix can be looked up here. "a" becomes a
    // QName with no namespace, and an empty or all-space string raises FORG0001.
    String s = getLexicalValue().trim();
    int colon = s.indexOf(':');
    if (colon >= 0)
      throw new XQException(FONS0004);
    if (s.length() == 0)
      throw new XQException(FORG0001);
    setQName(OXMLSequenceType.TQNAME, new QName("", s));
  }

  /**
   * Called only for sources that are neither decimal nor integer. A double goes through
   * Double.toString, so 2.5E-3 becomes 0.0025, and NaN or INF raise FOCA0002.
   */
  private BigDecimal toDecimal(int sid) throws XQException {
    switch (sid) {
      case 3:
      case 4:
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
          throw new XQException(FOCA0002);
        return new BigDecimal(Double.toString(doubleValue));
      case 2:
        return booleanValue ? BigDecimal.ONE : BigDecimal.ZERO;
      case 0:
      case 1:
        return parseDecimal(getLexicalValue());
      default:
        throw new XQException(XPTY0004);
    }
  }

  private BigDecimal toInteger(int sid) throws XQException {
    switch (sid) {
      case 5:
        // Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return new BigDecimal(getDecimal().toBigInteger());
      case 3:
      case 4:
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
          throw new XQException(FOCA0002);
        // Applies the same truncation to the decimal text of the double, so 1.0E10 becomes
        // 10000000000.
        return new BigDecimal(new BigDecimal(Double.toString(doubleValue)).toBigInteger());
      case 2:
        return booleanValue ? BigDecimal.ONE : BigDecimal.ZERO;
      case 0:
      case 1:
        // A string must be plain integer text, so "2.5" raises FORG0001 instead of being
        // truncated.
        return new BigDecimal(parseInteger(getLexicalValue()));
      default:
        throw new XQException(XPTY0004);
    }
  }

  /**
   * Accepts an optional sign, then digits with an optional fraction or a fraction with a leading
   * point, then an optional exponent. "1.", ".5" and "-1e-3" match; "1e", "." and "" do not.
   */
  private static final Pattern DOUBLE_PATTERN =
    Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
  /**
   * The same shape without the exponent, so "1e3" is not a decimal.
   */
  private static final Pattern DECIMAL_PATTERN =
    Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
  private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?\\d+");

  /** Parses the lexical form of xs:double (with INF, -INF and NaN). */
  protected static double parseDouble(String s) throws XQException {
    s = s.trim();
    if (s.equals("INF"))
      return Double.POSITIVE_INFINITY;
    if (s.equals("-INF"))
      return Double.NEGATIVE_INFINITY;
    if (s.equals("NaN"))
      return Double.NaN;
    // Double.parseDouble on its own would also accept forms such as "Infinity", hex floats and a
    // trailing d or f suffix. The pattern check limits the input to the XML Schema forms first.
    if (!DOUBLE_PATTERN.matcher(s).matches())
      throw new XQException(FORG0001);
    return Double.parseDouble(s);
  }

  private static BigDecimal parseDecimal(String s) throws XQException {
    s = s.trim();
    if (!DECIMAL_PATTERN.matcher(s).matches())
      throw new XQException(FORG0001);
    return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
  }

  private static BigInteger parseInteger(String s) throws XQException {
    s = s.trim();
    if (!INTEGER_PATTERN.matcher(s).matches())
      throw new XQException(FORG0001);
    return new BigInteger(s.startsWith("+") ? s.substring(1) : s);
  }

  //---------------------------------------------------------------------------
  // durations
  //---------------------------------------------------------------------------

  private static final Pattern DURATION_PATTERN = Pattern.compile(
    "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

  /**
   * Worked example: "P1Y2M" gives months 1*12+2 = 14. "-PT1H30M" gives millis
   * ((0*24+1)*60+30)*60000 = 5400000, which is then negated to -5400000.
   */
  private void castToDuration(int sid, int tid) throws XQException {
    int months;
    long millis;
    // Any duration converts to any other; the part the target lacks is zeroed by the setDuration
    // call at the end.
    if (sid == 6 || sid == 20 || sid == 21) {
      months = intValue;
      millis = millisValue;
    }
    else if (isStringId(sid)) {
      String s = getLexicalValue().trim();
      Matcher m = DURATION_PATTERN.matcher(s);
      // The pattern lets every part be missing, so the endsWith checks reject "P", "-P" and a
      // trailing "T" such as "P1DT".
      if (!m.matches() || s.endsWith("P") || s.endsWith("T"))
        throw new XQException(FORG0001);
      boolean neg = m.group(1) != null;
      months = num(m.group(2)) * 12 + num(m.group(3));
      // Seconds may carry a fraction, so 1.5S adds Math.round(1500.0) = 1500 milliseconds.
      double secs = (m.group(7) == null) ? 0 : Double.parseDouble(m.group(7));
      millis = ((num(m.group(4)) * 24L + num(m.group(5))) * 60L + num(m.group(6))) * 60000L +
               Math.round(secs * 1000);
      // Text cast to a yearMonthDuration may have no day or time part, and text cast to a
      // dayTimeDuration no year or month part; otherwise the cast raises FORG0001.
      if ((tid == 20 && (m.group(4) != null || s.indexOf('T') >= 0)) ||
          (tid == 21 && (m.group(2) != null || m.group(3) != null)))
        throw new XQException(FORG0001);
      if (neg) {
        months = -months;
        millis = -millis;
      }
    }
    else
      throw new XQException(XPTY0004);
    OXMLSequenceType t = (tid == 6) ? OXMLSequenceType.TDURATION
                       : (tid == 20) ? OXMLSequenceType.TYMDURATION
                       : OXMLSequenceType.TDTDURATION;
    // yearMonthDuration keeps only the months and dayTimeDuration only the milliseconds;
    // xs:duration keeps both.
    setDuration(t, (tid == 21) ? 0 : months, (tid == 20) ? 0 : millis);
  }

  /**
   * A regex group that did not match counts as zero.
   */
  private static int num(String s) {
    return (s == null) ? 0 : Integer.parseInt(s);
  }

  /**
   * Example: months 14 and millis 90061500 give P1Y2M1DT1H1M1.5S, since 90061500 ms is one day
   * (86400000) plus 3661500 ms, which is 1 hour, 1 minute and 1500 ms. A zero duration prints P0M
   * for code 20 and PT0S for the others.
   */
  private static String formatDuration(int type, int months, long millis) {
    if (months == 0 && millis == 0)
      return (type == 20) ? "P0M" : "PT0S";
    StringBuffer sb = new StringBuffer();
    // both parts have the same sign for a valid duration
    if (months < 0 || millis < 0)
      sb.append('-');
    sb.append('P');
    months = Math.abs(months);
    millis = Math.abs(millis);
    if (months / 12 != 0)
      sb.append(months / 12).append('Y');
    if (months % 12 != 0)
      sb.append(months % 12).append('M');
    long days = millis / 86400000L;
    long rest = millis % 86400000L;
    if (days != 0)
      sb.append(days).append('D');
    if (rest != 0) {
      sb.append('T');
      long h = rest / 3600000L, mi = (rest / 60000L) % 60, ms = rest % 60000L;
      if (h != 0)
        sb.append(h).append('H');
      if (mi != 0)
        sb.append(mi).append('M');
      // Milliseconds become seconds through a scale of 3, so 1500 prints as 1.5 and 30000 as 30.
      if (ms != 0)
        sb.append(new BigDecimal(BigInteger.valueOf(ms), 3).stripTrailingZeros().toPlainString())
          .append('S');
    }
    return sb.toString();
  }

  //---------------------------------------------------------------------------
  // dates and times
  //---------------------------------------------------------------------------

  private static final String TZ = "(Z|[+-]\\d\\d:\\d\\d)?";
  /**
   * Indexed by the primitive codes 7 to 14, one pattern per date/time type. The lower slots stay
   * null, and castToCalendar indexes only with codes 7 to 14.
   */
  private static final Pattern[] CAL_PATTERNS = new Pattern[15];

  static {
    CAL_PATTERNS[7] = Pattern.compile(
      "(-?\\d{4,})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d(?:\\.\\d+)?)" + TZ);
    CAL_PATTERNS[8] = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d(?:\\.\\d+)?)" + TZ);
    CAL_PATTERNS[9] = Pattern.compile("(-?\\d{4,})-(\\d\\d)-(\\d\\d)" + TZ);
    CAL_PATTERNS[10] = Pattern.compile("(-?\\d{4,})-(\\d\\d)" + TZ);
    CAL_PATTERNS[11] = Pattern.compile("(-?\\d{4,})" + TZ);
    CAL_PATTERNS[12] = Pattern.compile("--(\\d\\d)" + TZ);
    CAL_PATTERNS[13] = Pattern.compile("--(\\d\\d)-(\\d\\d)" + TZ);
    CAL_PATTERNS[14] = Pattern.compile("---(\\d\\d)" + TZ);
  }

  /**
   * A date/time source is cloned before use so its own calendar is left unchanged. Casting to date
   * (9) clears the clock fields.
   */
  private void castToCalendar(int sid, int tid) throws XQException {
    GregorianCalendar cal;
    boolean tz;
    if (sid >= 7 && sid <= 14) {
      if (sid == tid)
        return;
      // only dateTime and date give other date/time types; any type gives itself
      if (!(sid == 7 || (sid == 9 && tid != 8)))
        throw new XQException(XPTY0004);
      cal = (GregorianCalendar)((GregorianCalendar)objValue).clone();
      tz = hasTimezone;
      if (tid == 9) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
      }
    }
    else if (isStringId(sid)) {
      String s = getLexicalValue().trim();
      Matcher m = CAL_PATTERNS[tid].matcher(s);
      if (!m.matches())
        throw new XQException(FORG0001);
      // A type without some fields takes these defaults. 1972 is a leap year, so a gMonthDay of
      // --02-29 passes the strict calendar check below.
      int year = 1972, month = 1, day = 1, hour = 0, minute = 0;
      double second = 0;
      String zone;
      switch (tid) {
        case 7:
          year = Integer.parseInt(m.group(1));
          month = num(m.group(2));
          day = num(m.group(3));
          hour = num(m.group(4));
          minute = num(m.group(5));
          second = Double.parseDouble(m.group(6));
          zone = m.group(7);
          break;
        case 8:
          hour = num(m.group(1));
          minute = num(m.group(2));
          second = Double.parseDouble(m.group(3));
          zone = m.group(4);
          break;
        case 9:
          year = Integer.parseInt(m.group(1));
          month = num(m.group(2));
          day = num(m.group(3));
          zone = m.group(4);
          break;
        case 10:
          year = Integer.parseInt(m.group(1));
          month = num(m.group(2));
          zone = m.group(3);
          break;
        case 11:
          year = Integer.parseInt(m.group(1));
          zone = m.group(2);
          break;
        case 12:
          month = num(m.group(1));
          zone = m.group(2);
          break;
        case 13:
          month = num(m.group(1));
          day = num(m.group(2));
          zone = m.group(3);
          break;
        default:
          day = num(m.group(1));
          zone = m.group(2);
          break;
      }
      // The ranges are checked before the calendar is built. Hour 24 is allowed only as 24:00:00,
      // and seconds must be below 60.
      if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 24 || minute > 59 ||
          second >= 60 || (hour == 24 && (minute != 0 || second != 0)))
        throw new XQException(FORG0001);
      tz = (zone != null);
      // No zone and Z both build the calendar in GMT. tz records whether a zone was written, and
      // formatting prints one only in that case.
      TimeZone timeZone = TimeZone.getTimeZone(
        (zone == null || zone.equals("Z")) ? "GMT" : "GMT" + zone);
      cal = new GregorianCalendar(timeZone);
      cal.clear();
      // Strict mode makes getTimeInMillis throw IllegalArgumentException for an impossible date
      // such as 2001-02-30, which becomes FORG0001 below. Leniency is restored afterwards so that
      // later field arithmetic can roll over.
      cal.setLenient(false);
      // Year 0 maps to 1 BC and -1 to 2 BC, because the calendar's BC era counts from 1;
      // formatCalendar reverses this.
      if (year <= 0) {
        cal.set(Calendar.ERA, GregorianCalendar.BC);
        year = 1 - year;
      }
      // The hour is set separately through HOUR_OF_DAY so that 24 can be stored as 0 and moved to
      // the next day after validation.
      cal.set(year, month - 1, day, 0, minute);
      cal.set(Calendar.HOUR_OF_DAY, hour == 24 ? 0 : hour);
      cal.set(Calendar.SECOND, (int)second);
      // Fractional seconds: 30.25 gives SECOND 30 and MILLISECOND 250.
      cal.set(Calendar.MILLISECOND, (int)Math.round((second - (int)second) * 1000));
      try {
        cal.getTimeInMillis();
      }
      catch (IllegalArgumentException e) {
        throw new XQException(FORG0001);
      }
      cal.setLenient(true);
      // Example: 2000-01-31T24:00:00 becomes 2000-02-01T00:00:00.
      if (hour == 24)
        cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    else
      throw new XQException(XPTY0004);
    setCalendar(OXMLSequenceType.getConstantType(EXACTLY_ONE, tid), cal, tz);
  }

  /**
   * Codes 7, 9, 10 and 11 share one path that stops after the year, month or day as the type
   * requires. A BC year 1 prints as 0000, and 2 BC prints as -0001.
   */
  private static String formatCalendar(int type, GregorianCalendar cal, boolean tz) {
    StringBuffer sb = new StringBuffer();
    int year = cal.get(Calendar.YEAR);
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
      year = 1 - year;
    switch (type) {
      case 7:
      case 9:
      case 10:
      case 11:
        if (year < 0)
          sb.append('-');
        pad(sb, Math.abs(year), 4);
        if (type == 11)
          break;
        sb.append('-');
        pad(sb, cal.get(Calendar.MONTH) + 1, 2);
        if (type == 10)
          break;
        sb.append('-');
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        if (type == 9)
          break;
        sb.append('T');
        appendTime(sb, cal);
        break;
      case 8:
        appendTime(sb, cal);
        break;
      case 12:
        sb.append("--");
        pad(sb, cal.get(Calendar.MONTH) + 1, 2);
        break;
      case 13:
        sb.append("--");
        pad(sb, cal.get(Calendar.MONTH) + 1, 2);
        sb.append('-');
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        break;
      case 14:
        sb.append("---");
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        break;
      default:
        break;
    }
    if (tz) {
      // The offset in minutes is the zone offset plus daylight saving. -19800000 ms gives -330
      // minutes, printed as -05:30, and zero prints as Z.
      int off = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
      if (off == 0)
        sb.append('Z');
      else {
        sb.append(off < 0 ? '-' : '+');
        off = Math.abs(off);
        pad(sb, off / 60, 2);
        sb.append(':');
        pad(sb, off % 60, 2);
      }
    }
    return sb.toString();
  }

  private static void appendTime(StringBuffer sb, GregorianCalendar cal) {
    pad(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
    sb.append(':');
    pad(sb, cal.get(Calendar.MINUTE), 2);
    sb.append(':');
    pad(sb, cal.get(Calendar.SECOND), 2);
    int ms = cal.get(Calendar.MILLISECOND);
    if (ms != 0) {
      // Adding 1000 keeps the leading zeros, and then the trailing zeros are dropped. 50 ms
      // becomes "1050", then "050", then "05", giving .05; 500 ms gives .5.
      String f = Integer.toString(1000 + ms).substring(1);
      while (f.endsWith("0"))
        f = f.substring(0, f.length() - 1);
      sb.append('.').append(f);
    }
  }

  /**
   * Pads with zeros on the left up to width; a longer value is kept whole, so year 12345 prints as
   * 12345.
   */
  private static void pad(StringBuffer sb, int value, int width) {
    String s = Integer.toString(value);
    for (int i = s.length(); i < width; i++)
      sb.append('0');
    sb.append(s);
  }

  //---------------------------------------------------------------------------
  // binary
  //---------------------------------------------------------------------------

  private void castToBinary(int sid, int tid) throws XQException {
    // A hexBinary source is reparsed from its text and a base64Binary source with the MIME
    // decoder. A string uses the target's own decoder, with all whitespace removed for base64, and
    // either binary type can become the other.
    byte[] bytes;
    try {
      if (sid == 15)
        bytes = hexToBytes(getLexicalValue());
      else if (sid == 16)
        bytes = Base64.getMimeDecoder().decode(getLexicalValue().trim());
      else if (isStringId(sid)) {
        String s = getLexicalValue().trim();
        bytes = (tid == 15) ? hexToBytes(s) : Base64.getDecoder().decode(s.replaceAll("\\s", ""));
      }
      else
        throw new XQException(XPTY0004);
    }
    catch (IllegalArgumentException e) {
      // Decoding errors, an odd hex length included, become FORG0001.
      throw new XQException(FORG0001);
    }
    clear();
    stype = OXMLSequenceType.getConstantType(EXACTLY_ONE, tid);
    // The bytes are encoded again, so the stored text is canonical: hex "0aff" becomes "0AFF".
    lexicalValue = (tid == 15) ? bytesToHex(bytes) : Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Each pair of hex digits becomes one byte, so "0aFF" gives 0x0A and 0xFF. An odd length or a
   * non-hex character throws IllegalArgumentException.
   */
  private static byte[] hexToBytes(String s) {
    s = s.trim();
    if (s.length() % 2 != 0)
      throw new IllegalArgumentException(s);
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new IllegalArgumentException(s);
      b[i] = (byte)((hi << 4) | lo);
    }
    return b;
  }

  private static String bytesToHex(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      // The high nibble is shifted down and masked so that a negative byte prints correctly:
      // (byte)0xFF gives "FF".
      sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xF, 16)));
      sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xF, 16)));
    }
    return sb.toString();
  }

  //---------------------------------------------------------------------------
  // comparison
  //---------------------------------------------------------------------------

  /**
   * Compares two atomic values by the XPath 2.0 value comparison rules: -1, 0 or 1 for
   * less, equal and greater, 2 when they are unordered (a NaN). Values that cannot be
   * compared raise XPTY0004.
   */
  public int compareValue(OXMLItem other) throws XQException {
    // The rules are tried in order and the first match wins. Untyped or node values compare as
    // strings against strings, anyURI or each other, and as doubles against numbers. Two numbers
    // compare as decimals when both are decimal or integer, and as doubles otherwise.
    int t1 = getPrimitiveType();
    int t2 = other.getPrimitiveType();
    if (t1 == ITEM_NODE || t2 == ITEM_NODE || t1 == 0 || t2 == 0) {
      // nodes and untyped values compare by their string values here
      if ((t1 == ITEM_NODE || t1 == 0) && (t2 == ITEM_NODE || t2 == 0 || isStringId(t2) ||
                                            t2 == 17))
        return compareVal(other, 1);
      if ((t2 == ITEM_NODE || t2 == 0) && (isStringId(t1) || t1 == 17))
        return compareVal(other, 1);
    }
    // Example: untypedAtomic "10" against the integer 9 compares 10.0 with 9.0 and returns 1,
    // while against the string "9" it compares text and returns -1.
    if ((t1 == ITEM_NODE || t1 == 0) && isNumericId(t2) ||
        (t2 == ITEM_NODE || t2 == 0) && isNumericId(t1))
      return compareVal(other, 4);
    if (isNumericId(t1) && isNumericId(t2)) {
      if ((t1 == 5 || t1 == 22) && (t2 == 5 || t2 == 22))
        return compareVal(other, 5);
      return compareVal(other, 4);
    }
    if ((isStringId(t1) || t1 == 17) && (isStringId(t2) || t2 == 17))
      return compareVal(other, 1);
    if (t1 == 2 && t2 == 2)
      return compareVal(other, 2);
    // Dates and times compare by their instant in milliseconds, and only when both values have the
    // same type.
    if (t1 >= 7 && t1 <= 14 && t1 == t2) {
      long m1 = getCalendar().getTimeInMillis(), m2 = other.getCalendar().getTimeInMillis();
      return (m1 < m2) ? -1 : (m1 == m2 ? 0 : 1);
    }
    // Durations compare months first and then milliseconds, for any mix of the three duration
    // codes.
    if ((t1 == 6 || t1 == 20 || t1 == 21) && (t2 == 6 || t2 == 20 || t2 == 21)) {
      if (intValue != other.intValue)
        return (intValue < other.intValue) ? -1 : 1;
      return (millisValue < other.millisValue) ? -1 : (millisValue == other.millisValue ? 0 : 1);
    }
    if (t1 == 18 && t2 == 18) {
      QName q1 = getQName(), q2 = other.getQName();
      // QNames are only equal or not; an unequal pair reports 1
      return (q1 != null && q1.equals(q2)) ? 0 : 1;
    }
    // Binary values of the same type compare by their canonical text.
    if ((t1 == 15 || t1 == 16) && t1 == t2)
      return compareVal(other, 1);
    // External objects are equal when they are the same object or equals says so; otherwise the
    // result is 1.
    if (t1 == ITEM_EXTERNAL && t2 == ITEM_EXTERNAL)
      return (objValue == other.objValue ||
              (objValue != null && objValue.equals(other.objValue))) ? 0 : 1;
    throw new XQException(XPTY0004);
  }

  /**
   * Compares the two values as values of the primitive type code type (1 string,
   * 2 boolean, 3/4 double, 5/22 decimal): -1, 0, 1, or 2 when a NaN takes part.
   */
  public int compareVal(OXMLItem other, int type) throws XQException {
    // Strings compare by String.compareTo, that is by UTF-16 code units, and the sign is reduced
    // to -1, 0 or 1.
    switch (type) {
      case 1:
      case 0:
      case 17: {
        int c = getLexicalValue().compareTo(other.getLexicalValue());
        return (c < 0) ? -1 : (c == 0 ? 0 : 1);
      }
      case 2: {
        // A non-boolean side counts as true when its double value is non-zero, and true sorts
        // after false.
        boolean b1 = (getPrimitiveType() == 2) ? booleanValue : getDouble() != 0;
        boolean b2 = (other.getPrimitiveType() == 2) ? other.booleanValue : other.getDouble() != 0;
        if (b1 == b2)
          return 0;
        return b1 ? 1 : -1;
      }
      case 3:
      case 4: {
        double d1 = getDouble(), d2 = other.getDouble();
        if (Double.isNaN(d1) || Double.isNaN(d2))
          return 2;
        return (d1 < d2) ? -1 : (d1 == d2 ? 0 : 1);
      }
      case 5:
      case 22: {
        // When both sides hold ints, the fields are compared directly without building
        // BigDecimals.
        if (withinRange() && other.withinRange())
          return (intValue < other.intValue) ? -1 : (intValue == other.intValue ? 0 : 1);
        int c = getDecimal().compareTo(other.getDecimal());
        return (c < 0) ? -1 : (c == 0 ? 0 : 1);
      }
      default:
        // Any other code falls back to compareValue, which picks the comparison from both types.
        return compareValue(other);
    }
  }

  /**
   * Node comparisons: is, isnot, &lt;&lt; and &gt;&gt; (OP_IS, OP_ISNOT, OP_NODEBEFORE,
   * OP_NODEAFTER); the boolean answer goes into result.
   */
  public void compareNodes(OXMLItem other, int op, OXMLItem result) throws XQException {
    // Both items must hold an actual node. The order tests use only the sign of compareDocOrder.
    XMLNode n1 = getNode();
    XMLNode n2 = other.getNode();
    if (n1 == null || n2 == null)
      throw new XQException(XPTY0004);
    boolean b;
    switch (op) {
      case OP_IS:
        b = n1.isSameNode(n2);
        break;
      case OP_ISNOT:
        b = !n1.isSameNode(n2);
        break;
      case OP_NODEBEFORE:
        b = n1.compareDocOrder(n2) < 0;
        break;
      case OP_NODEAFTER:
        b = n1.compareDocOrder(n2) > 0;
        break;
      default:
        throw new XQException(XPTY0004);
    }
    result.setBoolean(OXMLSequenceType.TBOOLEAN, b);
  }

  //---------------------------------------------------------------------------
  // arithmetic
  //---------------------------------------------------------------------------

  /**
   * Applies the arithmetic operator op (OP_PLUS to OP_MOD) to this value and other, with
   * numeric type promotion (integer, decimal, float, double), and puts the answer into
   * result. Durations add, subtract, multiply and divide as well.
   */
  public void arithmetic(OXMLItem other, int op, OXMLItem result) throws XQException {
    int t1 = getPrimitiveType();
    int t2 = other.getPrimitiveType();
    if (isNumericId(t1) && isNumericId(t2)) {
      // Any double gives double arithmetic, and any float without a double gives float. Otherwise
      // decimal arithmetic runs, and its result stays an integer only when both operands are
      // integers.
      if (t1 == 4 || t2 == 4 || t1 == 3 || t2 == 3)
        doubleArithmetic(getDouble(), other.getDouble(), op, (t1 != 4 && t2 != 4), result);
      else
        decimalArithmetic(getDecimal(), other.getDecimal(), op, (t1 == 22 && t2 == 22), result);
      return;
    }
    // Two durations of the same kind work on months or on milliseconds. Dividing gives their ratio
    // as a decimal to 16 digits, so P1Y div P5M is 12/5 = 2.4.
    if ((t1 == 20 || t1 == 21) && t1 == t2) {
      long a = (t1 == 20) ? intValue : millisValue;
      long b = (t1 == 20) ? other.intValue : other.millisValue;
      switch (op) {
        case OP_PLUS:
          setDurationResult(result, t1, a + b);
          return;
        case OP_MINUS:
          setDurationResult(result, t1, a - b);
          return;
        case OP_DIV:
          if (b == 0)
            throw new XQException(FOAR0001);
          result.setDecimal(OXMLSequenceType.TDECIMAL,
                            BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), MathContext.DECIMAL64));
          return;
        default:
          break;
      }
    }
    else if ((t1 == 20 || t1 == 21) && isNumericId(t2) && (op == OP_MULT || op == OP_DIV)) {
      long a = (t1 == 20) ? intValue : millisValue;
      double f = other.getDouble();
      if (Double.isNaN(f))
        throw new XQException(FOCA0005);
      if (op == OP_DIV && f == 0)
        throw new XQException("FODT0002");
      double r = (op == OP_MULT) ? a * f : a / f;
      if (Double.isInfinite(r))
        throw new XQException("FODT0002");
      setDurationResult(result, t1, Math.round(r));
      return;
    }
    else if (isNumericId(t1) && (t2 == 20 || t2 == 21) && op == OP_MULT) {
      other.arithmetic(this, op, result);
      return;
    }
    else if (t1 >= 7 && t1 <= 9) {
      if ((t2 == 6 || t2 == 20 || t2 == 21) && (op == OP_PLUS || op == OP_MINUS) &&
          !(t1 == 8 && t2 != 21)) {
        // a date or time moved by a duration
        int sign = (op == OP_PLUS) ? 1 : -1;
        GregorianCalendar cal = (GregorianCalendar)getCalendar().clone();
        if (other.intValue != 0)
          cal.add(Calendar.MONTH, sign * other.intValue);
        if (other.millisValue != 0)
          cal.setTimeInMillis(cal.getTimeInMillis() + sign * other.millisValue);
        // The result keeps this item's type and timezone flag.
        result.setCalendar(stype, cal, hasTimezone);
        return;
      }
      // Subtracting two values of the same type gives a dayTimeDuration of the difference between
      // their instants in milliseconds.
      if (t1 == t2 && op == OP_MINUS) {
        // the distance between two dates or times
        long diff = getCalendar().getTimeInMillis() - other.getCalendar().getTimeInMillis();
        result.setDuration(OXMLSequenceType.TDTDURATION, 0, diff);
        return;
      }
    }
    else if ((t1 == 6 || t1 == 20 || t1 == 21) && t2 >= 7 && t2 <= 9 && op == OP_PLUS) {
      other.arithmetic(this, op, result);
      return;
    }
    throw new XQException(XPTY0004);
  }

  /**
   * For a yearMonthDuration the long value is cast to int months.
   */
  private static void setDurationResult(OXMLItem result, int type, long value) {
    if (type == 20)
      result.setDuration(OXMLSequenceType.TYMDURATION, (int)value, 0);
    else
      result.setDuration(OXMLSequenceType.TDTDURATION, 0, value);
  }

  private static void doubleArithmetic(double a, double b, int op, boolean isFloat,
                                       OXMLItem result) throws XQException {
    double r;
    switch (op) {
      case OP_PLUS:
        r = a + b;
        break;
      case OP_MINUS:
        r = a - b;
        break;
      case OP_MULT:
        r = a * b;
        break;
      case OP_DIV:
        r = a / b;
        break;
      case OP_MOD:
        // Java's % keeps the sign of the dividend, so -7.5 mod 2 is -1.5.
        r = a % b;
        break;
      // idiv divides as doubles, takes the decimal text of the quotient and truncates toward zero.
      // 7.5 idiv 2 is 3.75, giving 3, and -7.5 idiv 2 gives -3; the answer is an integer.
      case OP_IDIV:
        if (b == 0)
          throw new XQException(FOAR0001);
        if (Double.isNaN(a) || Double.isNaN(b) || Double.isInfinite(a))
          throw new XQException(FOAR0002);
        BigDecimal q = new BigDecimal(Double.toString(a / b));
        result.setDecimal(OXMLSequenceType.TINTEGER, new BigDecimal(q.toBigInteger()));
        return;
      default:
        throw new XQException(XPTY0004);
    }
    // For float operands the double result is narrowed to float precision before it is stored.
    if (isFloat)
      result.setDouble(OXMLSequenceType.TFLOAT, (float)r);
    else
      result.setDouble(OXMLSequenceType.TDOUBLE, r);
  }

  /**
   * The result is an integer only when both inputs are integers, except that div always gives a
   * decimal and idiv always an integer. setDecimal then stores any whole result that fits as an
   * int.
   */
  private static void decimalArithmetic(BigDecimal a, BigDecimal b, int op, boolean isInteger,
                                        OXMLItem result) throws XQException {
    BigDecimal r;
    OXMLSequenceType type = isInteger ? OXMLSequenceType.TINTEGER : OXMLSequenceType.TDECIMAL;
    switch (op) {
      case OP_PLUS:
        r = a.add(b);
        break;
      case OP_MINUS:
        r = a.subtract(b);
        break;
      case OP_MULT:
        r = a.multiply(b);
        break;
      case OP_DIV:
        if (b.signum() == 0)
          throw new XQException(FOAR0001);
        // Quotients are rounded to 34 significant digits: 1 div 3 gives 0.333 followed by more
        // threes, 34 in all, and 6 div 3 gives 2.
        r = a.divide(b, MathContext.DECIMAL128);
        type = OXMLSequenceType.TDECIMAL;
        break;
      case OP_IDIV:
        if (b.signum() == 0)
          throw new XQException(FOAR0001);
        // Truncates toward zero, so -7 idiv 2 is -3.
        r = a.divideToIntegralValue(b);
        type = OXMLSequenceType.TINTEGER;
        break;
      case OP_MOD:
        if (b.signum() == 0)
          throw new XQException(FOAR0001);
        // remainder takes the sign of the dividend: -7 mod 2 is -1, and 7 mod -2 is 1.
        r = a.remainder(b);
        break;
      default:
        throw new XQException(XPTY0004);
    }
    result.setDecimal(type, r);
  }
}
