package oracle.xml.shade.util;

/**
 * Namespace-qualified name: prefix, local name, namespace
 * and the qualified and expanded forms.
 */

public interface NSName {
  public String getQualifiedName();
  public String getNamespace();
  public String getPrefix();
  public String getLocalName();
  public String getExpandedName();
}
