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

  /**
   * Leaves both the attribute type and the children type null.
   */
  OXMLSequenceTypeAllowChildren() {
    super();
  }

  /**
   * Package-private, so only classes of this package build these types; both arguments are stored
   * as given, null included.
   */
  OXMLSequenceTypeAllowChildren(FSType attributeType, FSType childrenType) {
    super();
    this.attributeType = attributeType;
    this.childrenType = childrenType;
  }

  public FSType getAttributeType() {
    return attributeType;
  }

  public FSType getChildrenType() {
    return childrenType;
  }
}
