package oracle.xml.shade.parser.schema;

import org.xml.shade.sax.InputSource;

/**
 * An InputSource that an EntityResolver may return for an include or import to hand the schema
 * builder a schema that is already built. The builder merges the schema it carries instead of
 * parsing a document; without a schema it reads the source like any other InputSource.
 */
public class XSDInputSource extends InputSource
{
  private XMLSchema schema;

  public XSDInputSource(XMLSchema schema)
  {
    super();
    this.schema = schema;
  }

  public XSDInputSource(String systemId, XMLSchema schema)
  {
    super(systemId);
    this.schema = schema;
  }

  /**
   * Null when the source was built without a schema; the builder then reads it as an ordinary
   * InputSource.
   */
  public XMLSchema getXMLSchema()
  {
    return schema;
  }
}
