/*
 * Builds a built-in sequence type from a numeric type code and a quantifier. Codes 0, 20 and 21
 * map to fixed XSDSimpleType constants and 22 maps to the "integer" entry of the built-in map.
 * Every other code goes through getPrimitiveType.
 */
package oracle.xml.shade.xqxp.datamodel;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;

// ----------------------------------------------------------------------------------
/**
 *
 *  This class represents built in type in XQuery grammar.
 *
 */
 // ----------------------------------------------------------------------------------
class OXMLBuiltInType extends OXMLSequenceType {

  OXMLBuiltInType() {}

  OXMLBuiltInType(int tnsType, int quantifier) {
    switch (tnsType) {
      case 0:
        typeNode = XSDSimpleType.untypedAtomic;
        break;
      case 20:
        typeNode = XSDSimpleType.yearMonthDuration;
        break;
      case 21:
        typeNode = XSDSimpleType.dayTimeDuration;
        break;
      case 22:
        // If the lookup throws XSDException, the exception is dropped and construction carries on
        // with whatever typeNode then holds.
        try {
          typeNode = (XSDNode)XSDSimpleType.getBuiltInDatatypesAsHashMap().
              get("integer");
        }
        catch (XSDException xs) {}
        break;
      default:
        typeNode = XSDSimpleType.getPrimitiveType(tnsType);
    }
    // setType and setValueFlag run only after typeNode has been chosen on every branch.
    setType();
    setValueFlag();
    // The quantifier indexes Occurs directly, so it must be within that array's bounds.
    this.occur = Occurs[quantifier];
  }

  public final XSDSimpleType getDataType() {
    return (XSDSimpleType)typeNode;
  }

  /**
   * The schema argument is not read; the node fixed in the constructor is returned.
   */
  protected final XSDNode getType(XMLSchema xSchema) {
    return typeNode;
  }

}
