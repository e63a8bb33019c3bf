package oracle.xml.shade.parser.v2;

import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;

import org.w3c.shade.dom.TypeInfo;

/**
 * Schema type of an element or attribute: the name of its type and the
 * derivation of that type from other types. A node without a declaration
 * has an empty type information.
 */
public class XMLTypeInfo implements TypeInfo
{
  /** The schema type, null if only the name is known or there is none */
  private XSDNode type;
  private String typeName;
  private String typeNamespace;

  /**
   * Type information of a node without a declaration.
   */
  public XMLTypeInfo()
  {
  }

  /**
   * Type information of an element with the given declaration.
   */
  public XMLTypeInfo(XSDElement element)
  {
    type = element.getType();
    if (type != null)
    {
      typeName = type.getName();
      typeNamespace = type.getTargetNS();
    }
  }

  /**
   * Type information known by its name only.
   * @param namespaceURI the namespace of the type
   * @param name the local name of the type
   */
  public XMLTypeInfo(String namespaceURI, String name)
  {
    typeNamespace = namespaceURI;
    typeName = name;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public String getTypeNamespace()
  {
    return typeNamespace;
  }

  /**
   * Tells if the type is derived from the given type, by walking up its
   * base types. With a derivation method of 0 any derivation counts;
   * otherwise every step must be one of the given methods.
   */
  public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg,
                               int derivationMethod)
  {
    // A type known by name only, or no type at all, is never derived from anything.
    if (type == null || typeNameArg == null)
      return false;
    XSDNode t = type;
    int used = 0;
    while (t != null)
    {
      XSDNode base;
      int step;
      if (t instanceof XSDComplexType)
      {
        XSDComplexType ct = (XSDComplexType) t;
        base = ct.getBaseType();
        short m = ct.getDerivationMethod();
        // Codes 1 and 2 map to extension and restriction. Any other code adds no bit to used.
        step = (m == 1) ? DERIVATION_EXTENSION
               : (m == 2) ? DERIVATION_RESTRICTION : 0;
      }
      else if (t instanceof XSDSimpleType)
      {
        XSDSimpleType st = (XSDSimpleType) t;
        base = st.getBase();
        String m = st.getDerivedMethod();
        // A simple type that is neither a list nor a union counts as a restriction step.
        step = "list".equals(m) ? DERIVATION_LIST
               : "union".equals(m) ? DERIVATION_UNION
               : DERIVATION_RESTRICTION;
      }
      else
        return false;
      // The top of the chain was reached. The self check stops a type whose base is itself from
      // looping forever.
      if (base == null || base == t)
        return false;
      // used gathers every method along the chain. For restriction then extension, a caller asking
      // for DERIVATION_EXTENSION alone gets false.
      used |= step;
      // Only bases are compared, so a type is not derived from itself.
      if (typeNameArg.equals(base.getName())
          && sameNamespace(typeNamespaceArg, base.getTargetNS()))
        return derivationMethod == 0 || (used & ~derivationMethod) == 0;
      t = base;
    }
    return false;
  }

  private static boolean sameNamespace(String ns1, String ns2)
  {
    // A null namespace and an empty one both mean no namespace and match each other.
    if (ns1 == null || ns1.length() == 0)
      return ns2 == null || ns2.length() == 0;
    return ns1.equals(ns2);
  }
}
