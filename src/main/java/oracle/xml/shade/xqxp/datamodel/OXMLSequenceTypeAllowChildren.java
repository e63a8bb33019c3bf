package oracle.xml.shade.xqxp.datamodel;

// ----------------------------------------------------------------------------------
/**
 *
 *  A node sequence type that also describes the content of the node: the
 *  type of its attributes and the type of its children, as built for
 *  constructed elements and documents.
 *
 */
 // ----------------------------------------------------------------------------------
public class OXMLSequenceTypeAllowChildren extends OXMLSequenceType {

  private FSType attributeType;
  private FSType childrenType;

  OXMLSequenceTypeAllowChildren() {
    super();
  }

  OXMLSequenceTypeAllowChildren(FSType attributeType, FSType childrenType) {
    super();
    this.attributeType = attributeType;
    this.childrenType = childrenType;
  }

  /**
   * Sets the attribute type when replace is true or none is set yet; otherwise the new
   * type joins the present one as a choice.
   */
  public void addAttributeType(FSType type, boolean replace) {
    attributeType = combine(attributeType, type, replace);
  }

  /**
   * Sets the children type when replace is true or none is set yet; otherwise the new
   * type joins the present one as a choice.
   */
  public void addChildrenType(FSType type, boolean replace) {
    childrenType = combine(childrenType, type, replace);
  }

  public FSType getAttributeType() {
    return attributeType;
  }

  public FSType getChildrenType() {
    return childrenType;
  }

  private static FSType combine(FSType present, FSType type, boolean replace) {
    if (replace || present == null)
      return type;
    if (type == null)
      return present;
    FSPrimeChoiceType choice = new FSPrimeChoiceType();
    present.calculatePrime(choice);
    if (choice.isEmpty())
      choice.addType(present);
    int n = choice.getNumberOfTypes();
    type.calculatePrime(choice);
    if (choice.getNumberOfTypes() == n)
      choice.addType(type);
    return choice;
  }
}
