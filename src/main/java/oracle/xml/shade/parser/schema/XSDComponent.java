package oracle.xml.shade.parser.schema;

/**
 * Any component of a built schema: declarations, definitions and annotations. The node type
 * numbers are those of XSDConstantValues (ELEMENT, ATTRIBUTE, ..., ANNOTATION).
 */
public interface XSDComponent
{
  /**
   * Whether this component is of the given kind.
   */
  public boolean isNodeType(int type);
}
