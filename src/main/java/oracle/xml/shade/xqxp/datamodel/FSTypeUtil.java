package oracle.xml.shade.xqxp.datamodel;

import javax.xml.shade.namespace.QName;

// ----------------------------------------------------------------------------------
/**
 *
 *  Helpers shared by the sequence type representations: the untyped type
 *  names, and the arithmetic of the quantifiers ('1', '?', '+', '*').
 *
 */
 // ----------------------------------------------------------------------------------
public class FSTypeUtil {

  private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

  /** xs:untyped, the type of an element that was not validated */
  public static final QName UNTYPED_QNAME = new QName(XS_NS, "untyped", "xs");

  /** xs:untypedAtomic, the type of an attribute or value that was not validated */
  public static final QName UNTYPED_ATOMIC_QNAME = new QName(XS_NS, "untypedAtomic", "xs");

  // the occurrence bits of each quantifier, indexed by the quantifier:
  // 1 = one item, 2 = empty, 4 = more than one
  private static final int[] BITS = { 2, 1, 1 | 2, 1 | 4, 1 | 2 | 4 };

  private FSTypeUtil() {}

  /**
   * Relies on the quantifier constants being consecutive from EXACT_ONE to ZERO_OR_MORE, which
   * also keeps the BITS index in range.
   */
  private static boolean isQuantifier(int q) {
    return q >= FSType.EXACT_ONE && q <= FSType.ZERO_OR_MORE;
  }

  /**
   * The quantifier of a type with quantifier q2 repeated q1 times (the product of the two,
   * as in the formal semantics): for example '?' times '+' gives '*'. When either is not
   * one of the four quantifiers, dflt is returned.
   */
  public static int calculateQuantifier(int q1, int q2, int dflt) {
    if (!isQuantifier(q1) || !isQuantifier(q2))
      return dflt;
    // '1' leaves the other side unchanged: '1' times '+' gives '+'. Equal quantifiers give
    // themselves: '+' times '+' gives '+'.
    if (q1 == FSType.EXACT_ONE)
      return q2;
    if (q2 == FSType.EXACT_ONE)
      return q1;
    if (q1 == q2)
      return q1;
    // mixing an optional quantifier with a repeating one
    return FSType.ZERO_OR_MORE;
  }

  /**
   * Whether every count that q1 allows is also allowed by q2 (for example '1' against '?'
   * or '+' against '*'). An unknown quantifier is never less.
   */
  public static boolean quantifierLessThan(int q1, int q2) {
    if (!isQuantifier(q1) || !isQuantifier(q2))
      return false;
    // q1 is less when its occurrence bits are a subset of q2's. '+' (one or many) is less than '*'
    // (also empty), but neither of '?' and '+' is less than the other.
    return (BITS[q1] | BITS[q2]) == BITS[q2];
  }

  /**
   * Appends the occurrence indicator of quantifier q: nothing for one item,
   * '?', '+' or '*' otherwise.
   */
  public static void appendQuanString(int q, StringBuffer sb) {
    switch (q) {
      case FSType.ZERO_OR_ONE:
        sb.append('?');
        break;
      case FSType.ONE_OR_MORE:
        sb.append('+');
        break;
      case FSType.ZERO_OR_MORE:
        sb.append('*');
        break;
      default:
        break;
    }
  }
}
