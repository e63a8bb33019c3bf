package oracle.xml.shade.parser.v2;

import javax.xml.shade.namespace.QName;

import org.xml.shade.sax.Attributes;

/**
 * SAX attributes that also carry the schema type of each attribute, as the
 * infoset readers and writers pass them along with an element.
 */
public interface TypedAttributes extends Attributes
{
  /**
   * Returns the name of the schema type of the attribute at index i, or null
   * when it has no type information.
   */
  public QName getTypeName(int i);

  /**
   * Returns the id of the built-in primitive type of the attribute at index
   * i, or -1 when none is known.
   */
  public int getPrimitiveTypeId(int i);
}
