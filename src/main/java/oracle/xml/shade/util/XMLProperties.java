package oracle.xml.shade.util;

/**
 * Named properties of an XML processor (parser, validator) that other processors can read
 * and set through one interface.
 */
public interface XMLProperties
{
  /**
   * Sets a property; returns the value taken, or null when the property is not supported
   * or the value not accepted.
   */
  Object setXMLProperty(String name, Object value);

  /**
   * Returns the value of a property, or null.
   */
  Object getXMLProperty(String name);

  /**
   * Whether name is a property this processor recognises.
   */
  boolean isXMLPropertySupported(String name);

  /**
   * Whether name can be read but not changed through setXMLProperty.
   */
  boolean isXMLPropertyReadOnly(String name);
}
