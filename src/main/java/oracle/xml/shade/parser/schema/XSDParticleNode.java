package oracle.xml.shade.parser.schema;

/**
 * A schema component that can stand as a particle of a model group: an element declaration, a
 * wildcard, a nested group or (for simple content) a simple type, with its occurrence range.
 */
public interface XSDParticleNode
{
  public int getMinOccurs();

  public int getMaxOccurs();

  public void setMinOccurs(int minOccurs);

  public void setMaxOccurs(int maxOccurs);

  /**
   * Whether the particle can match no content at all.
   */
  public boolean isEmptiable();
}
