package oracle.xml.shade.xqxp.datamodel;

// ----------------------------------------------------------------------------------
/**
 *
 *  The 'none' type of the formal semantics: the static type of an expression
 *  that always raises an error. It has no values, so it is a subtype of every
 *  type. The one instance is FSType.NoneType.
 *
 */
 // ----------------------------------------------------------------------------------
public class FSNoneType implements FSType {

  FSNoneType() {}

  public void calculatePrime(FSPrimeChoiceType sequenceTypesToApplyOn) {
    // none contributes no item type.
  }

  /**
   * none is its own prime, although calculatePrime contributes nothing.
   */
  public FSType prime() {
    return this;
  }

  /**
   * none has no items, so no occurrence count applies.
   */
  public int quantifier() {
    return UNKNOWN_QUANTIFIER;
  }

  public int instanceOf(FSType st) {
    // an expression of type none never yields a value, so no check can fail.
    return INSTANCE_OF_TRUE;
  }

  public int getKind() {
    return NONE_TYPE;
  }

  /**
   * Not empty: the empty-sequence type has the value (), while none has no value at all.
   */
  public boolean isEmpty() {
    return false;
  }

  public boolean isNone() {
    return true;
  }

  public void toString(StringBuffer sb) {
    sb.append("none");
  }

  public String toString() {
    return "none";
  }
}
