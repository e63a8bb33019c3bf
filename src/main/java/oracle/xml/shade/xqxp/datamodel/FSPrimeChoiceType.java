package oracle.xml.shade.xqxp.datamodel;

import java.util.Vector;

import oracle.xml.shade.xqxp.XQException;

// ----------------------------------------------------------------------------------
/**
 *
 *  The prime type of the formal semantics: a choice between item types,
 *  such as (element(a) | xs:string). Types add themselves to the choice
 *  through calculatePrime; a type that is already a member is not added again.
 *
 */
 // ----------------------------------------------------------------------------------
public class FSPrimeChoiceType implements FSType {

  private Vector members = new Vector();

  public FSPrimeChoiceType() {}

  /**
   * Adds one item type to the choice, unless an equal type is there already.
   */
  public void addType(FSType type) {
    // none and null add nothing, since they have no values.
    if (type == null || type.isNone())
      return;
    for (int i = 0; i < members.size(); i++) {
      FSType t = (FSType)members.elementAt(i);
      // The same object or an equal type that differs only in occurrence counts as a duplicate, so
      // element(a)? and element(a)+ leave one member.
      if (t == type)
        return;
      if (t instanceof OXMLSequenceType && type instanceof OXMLSequenceType &&
          ((OXMLSequenceType)t).exactlyMatchesIgnoreOccurrence((OXMLSequenceType)type))
        return;
    }
    members.addElement(type);
  }

  /**
   * Passes the members on one by one, so a nested choice is flattened into chain rather than added
   * as one member.
   */
  public void calculatePrime(FSPrimeChoiceType chain) {
    for (int i = 0; i < members.size(); i++)
      chain.addType((FSType)members.elementAt(i));
  }

  public FSType prime() {
    // a choice of item types is its own prime; a single member stands for itself.
    if (members.size() == 1)
      return ((FSType)members.elementAt(0)).prime();
    return this;
  }

  public int quantifier() {
    // a prime type holds exactly one item of one of its members.
    return members.size() == 0 ? UNKNOWN_QUANTIFIER : EXACT_ONE;
  }

  /**
   * True when every member is an instance of st, false when none can be, unknown
   * otherwise.
   */
  public int instanceOf(FSType st) throws XQException {
    // An empty choice answers unknown, not true.
    if (members.size() == 0)
      return INSTANCE_OF_UNKNOWN;
    boolean allTrue = true, allFalse = true;
    for (int i = 0; i < members.size(); i++) {
      int r = ((FSType)members.elementAt(i)).instanceOf(st);
      if (r != INSTANCE_OF_TRUE)
        allTrue = false;
      if (r != INSTANCE_OF_FALSE)
        allFalse = false;
    }
    // Members answering true and unknown give unknown; members answering false and unknown also
    // give unknown.
    if (allTrue)
      return INSTANCE_OF_TRUE;
    if (allFalse)
      return INSTANCE_OF_FALSE;
    return INSTANCE_OF_UNKNOWN;
  }

  public int getKind() {
    return PRIME_CHOICE_TYPE;
  }

  public boolean isEmpty() {
    return members.size() == 0;
  }

  public boolean isNone() {
    return false;
  }

  public void toString(StringBuffer sb) {
    // An empty choice prints as empty-sequence rather than "()".
    if (members.size() == 0) {
      sb.append("empty-sequence");
      return;
    }
    sb.append('(');
    for (int i = 0; i < members.size(); i++) {
      if (i > 0)
        sb.append(" | ");
      FSType t = (FSType)members.elementAt(i);
      if (t instanceof OXMLSequenceType)
        ((OXMLSequenceType)t).toString(sb, false);
      else
        t.toString(sb);
    }
    sb.append(')');
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    toString(sb);
    return sb.toString();
  }
}
