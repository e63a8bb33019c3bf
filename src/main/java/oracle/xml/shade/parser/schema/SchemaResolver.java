package oracle.xml.shade.parser.schema;

import javax.xml.shade.namespace.QName;

/**
 * Supplies built schemas to the validator for the schema locations found in an instance
 * document (xsi:schemaLocation, xsi:noNamespaceSchemaLocation), set on XSDValidator through the
 * "Schema Resolver" property. The validator builds the schema itself when the resolver gives
 * none.
 */
public interface SchemaResolver
{
  /**
   * Returns the schema for the given location, or failing that for the given name, or null when
   * neither resolves to a schema.
   *
   * @param location the schema location (URL or file path) named by the instance document; may
   *        be null
   * @param name a qualified name to look the schema up by; may be null
   */
  public XMLSchema resolve(String location, QName name);
}
