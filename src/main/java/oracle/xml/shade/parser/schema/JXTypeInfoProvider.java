package oracle.xml.shade.parser.schema;

import java.util.ArrayList;

import javax.xml.shade.validation.TypeInfoProvider;

import oracle.xml.shade.parser.v2.SAXAttrList;

import org.w3c.shade.dom.TypeInfo;

/**
 * Type information of the element and attributes that a JXValidatorHandler's XSDValidator is
 * validating; read during the startElement event of the handler's content handler.
 */
class JXTypeInfoProvider extends TypeInfoProvider
{
  private XSDValidator validator;

  JXTypeInfoProvider(XSDValidator validator)
  {
    this.validator = validator;
  }

  public TypeInfo getElementTypeInfo()
  {
    XSDNode type = validator.getTypeDefinition();
    // This is null when the validator holds no type definition.
    return (type == null) ? null : new SchemaTypeInfo(type);
  }

  public TypeInfo getAttributeTypeInfo(int index)
  {
    XSDNode type = attributeType(index);
    return (type == null) ? null : new SchemaTypeInfo(type);
  }

  public boolean isIdAttribute(int index)
  {
    XSDNode type = attributeType(index);
    // Only a simple type flagged fID makes an ID attribute. Complex and unknown types never do.
    return (type instanceof XSDSimpleType) && ((XSDSimpleType) type).hasFlag(fID);
  }

  /**
   * Attributes that the validator added from default or fixed values are not specified.
   */
  public boolean isSpecified(int index)
  {
    SAXAttrList atts = validator.getAttrList();
    // A bad index throws, and so does any index when there is no attribute list.
    if (index < 0 || atts == null || index >= atts.getLength())
      throw new IndexOutOfBoundsException(String.valueOf(index));
    return atts.isSpecified(index);
  }

  private XSDNode attributeType(int index)
  {
    ArrayList decls = validator.getAttrTypes();
    if (index < 0 || decls == null || index >= decls.size())
      throw new IndexOutOfBoundsException(String.valueOf(index));
    // An entry is either an attribute declaration, whose type is used, or a type itself. Anything
    // else has no type.
    Object decl = decls.get(index);
    if (decl instanceof XSDAttribute)
      return ((XSDAttribute) decl).getType();
    if (decl instanceof XSDNode)
      return (XSDNode) decl;
    return null;
  }

  private static final int fID = XSDTypeConstants.fID;

  /**
   * The DOM TypeInfo of a simple or complex type definition.
   */
  static class SchemaTypeInfo implements TypeInfo
  {
    private XSDNode type;

    SchemaTypeInfo(XSDNode type)
    {
      this.type = type;
    }

    public String getTypeName()
    {
      return type.getName();
    }

    public String getTypeNamespace()
    {
      return type.getTargetNS();
    }

    /**
     * Follows the base type definitions from this type, the type itself included. For
     * DERIVATION_RESTRICTION every step must be a restriction, for DERIVATION_EXTENSION at least one must be an extension;
     * DERIVATION_UNION and DERIVATION_LIST also accept a member or item type of a union or list
     * on the way; 0 accepts any derivation.
     */
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg,
                                 int derivationMethod)
    {
      // No type name can match null.
      if (typeNameArg == null)
        return false;
      // A null namespace means no namespace. It matches a type whose target namespace is null or
      // empty.
      String ns = (typeNamespaceArg == null) ? "" : typeNamespaceArg;
      boolean extension = false;
      XSDNode t = type;
      // The depth limit of 256 ends the walk if a chain of base types loops back without pointing
      // at itself.
      for (int depth = 0; t != null && depth < 256; depth++) {
        if (matches(t, ns, typeNameArg)) {
          if (derivationMethod == 0)
            return true;
          // Restriction matches only while no extension has been passed between this type and t.
          if ((derivationMethod & DERIVATION_RESTRICTION) != 0 && !extension)
            return true;
          if ((derivationMethod & DERIVATION_EXTENSION) != 0 && extension)
            return true;
        }
        if (t instanceof XSDSimpleType) {
          XSDSimpleType st = (XSDSimpleType) t;
          if ((derivationMethod == 0 || (derivationMethod & DERIVATION_UNION) != 0)
              && st.getMemberTypes() != null && "union".equals(st.getVariety())) {
            for (int i = 0; i < st.getMemberTypes().size(); i++) {
              Object m = st.getMemberTypes().elementAt(i);
              // Member and item types are checked with 0, which accepts any derivation, because
              // reaching them is itself the union or list step.
              if (m instanceof XSDNode
                  && (matches((XSDNode) m, ns, typeNameArg)
                      || new SchemaTypeInfo((XSDNode) m).isDerivedFrom(ns, typeNameArg, 0)))
                return true;
            }
          }
          if ((derivationMethod == 0 || (derivationMethod & DERIVATION_LIST) != 0)
              && st.getItemType() != null && "list".equals(st.getVariety())) {
            XSDSimpleType item = st.getItemType();
            if (matches(item, ns, typeNameArg)
                || new SchemaTypeInfo(item).isDerivedFrom(ns, typeNameArg, 0))
              return true;
          }
          XSDSimpleType base = st.getBase();
          // A simple type with no other base is the top of the chain. Only anySimpleType goes one
          // step further, to anyType.
          if (base == null || base == st) {
            // anySimpleType is derived by restriction from anyType
            return st == XSDSimpleType.urType && "anyType".equals(typeNameArg)
              && XSDConstantValues.XSDRECNS.equals(ns)
              && (derivationMethod == 0 || (derivationMethod & DERIVATION_RESTRICTION) != 0
                  && !extension);
          }
          t = base;
        }
        else if (t instanceof XSDComplexType) {
          XSDComplexType ct = (XSDComplexType) t;
          XSDNode base = ct.getBaseType();
          if (base == null || base == ct)
            return false;
          // Here 1 marks extension. The flag is set after the match test, so a type still matches
          // itself as a restriction. Once set, it stays set for the rest of the walk.
          if (ct.getDerivationMethod() == 1)
            extension = true;
          t = base;
        }
        else
          return false;
      }
      return false;
    }

    private static boolean matches(XSDNode t, String ns, String name)
    {
      String tns = t.getTargetNS();
      return name.equals(t.getName()) && ns.equals(tns == null ? "" : tns);
    }
  }
}
