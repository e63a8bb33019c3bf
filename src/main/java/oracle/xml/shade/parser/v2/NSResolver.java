package oracle.xml.shade.parser.v2;

/**
 * Resolves a namespace prefix to the namespace URI bound to it, for the
 * XPath and schema code that reads qualified names.
 */
public interface NSResolver
{
  /**
   * Returns the namespace URI bound to the prefix.
   * @param prefix the prefix, "" for the default namespace
   * @return the namespace URI, or null if the prefix is not bound
   */
  public String resolveNamespacePrefix(String prefix);
}
