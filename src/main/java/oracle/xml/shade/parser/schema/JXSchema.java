package oracle.xml.shade.parser.schema;

import javax.xml.shade.validation.Schema;
import javax.xml.shade.validation.Validator;
import javax.xml.shade.validation.ValidatorHandler;

/**
 * The JAXP Schema made by JXSchemaFactory: an immutable wrapper of one built XMLSchema. Each
 * Validator and ValidatorHandler it makes runs its own XSDValidator over that schema. A schema
 * made without sources wraps no XMLSchema; its validators then take the schemas the instance
 * documents name through xsi:schemaLocation.
 */
public class JXSchema extends Schema
{
  XMLSchema schema;

  JXSchema()
  {
    this(null);
  }

  JXSchema(XMLSchema schema)
  {
    // This is null for a schema made without sources.
    this.schema = schema;
  }

  public XMLSchema getXMLSchema()
  {
    return schema;
  }

  public Validator newValidator()
  {
    try {
      return new JXValidator(this);
    }
    catch (Exception e) {
      // newValidator cannot throw checked exceptions, so a failure is rethrown unchecked with its
      // cause kept.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public ValidatorHandler newValidatorHandler()
  {
    try {
      return new JXValidatorHandler(this);
    }
    catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
