package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.NameList;

/**
 * Ordered list of names with their namespace URIs, as the DOM validation
 * methods return them (allowed children, allowed attributes, defined
 * elements).
 */
public class XMLNameList implements NameList
{
  private String[] names;
  private String[] namespaces;
  private int count;

  /**
   * Creates an empty list.
   * @param size the expected number of names
   */
  public XMLNameList(int size)
  {
    // At least 1, because capacity grows by doubling and 0 doubled stays 0.
    if (size < 1)
      size = 1;
    names = new String[size];
    namespaces = new String[size];
  }

  /**
   * Adds a name at the end of the list.
   * @param namespaceURI the namespace URI of the name, null if it has none
   * @param name the local name
   */
  public void addName(String namespaceURI, String name)
  {
    if (count == names.length)
    {
      // Capacity doubles when full: 1, 2, 4, and so on.
      String[] n = new String[count * 2];
      String[] ns = new String[count * 2];
      System.arraycopy(names, 0, n, 0, count);
      System.arraycopy(namespaces, 0, ns, 0, count);
      names = n;
      namespaces = ns;
    }
    names[count] = name;
    namespaces[count] = namespaceURI;
    count++;
  }

  public String getName(int index)
  {
    // An index out of range gives null, not an exception.
    if (index < 0 || index >= count)
      return null;
    return names[index];
  }

  public String getNamespaceURI(int index)
  {
    if (index < 0 || index >= count)
      return null;
    return namespaces[index];
  }

  public int getLength()
  {
    return count;
  }

  public boolean contains(String str)
  {
    // Matches the local name only, in any namespace. Null matches a null name.
    for (int i = 0; i < count; i++)
      if (str == null ? names[i] == null : str.equals(names[i]))
        return true;
    return false;
  }

  public boolean containsNS(String namespaceURI, String name)
  {
    for (int i = 0; i < count; i++)
    {
      // A null namespace and an empty namespace count as the same namespace.
      boolean sameNS = (namespaceURI == null || namespaceURI.length() == 0)
        ? (namespaces[i] == null || namespaces[i].length() == 0)
        : namespaceURI.equals(namespaces[i]);
      if (sameNS && (name == null ? names[i] == null : name.equals(names[i])))
        return true;
    }
    return false;
  }
}
