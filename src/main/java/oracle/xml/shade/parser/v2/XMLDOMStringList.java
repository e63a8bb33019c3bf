package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.DOMStringList;

/**
 * Ordered list of strings, as the DOM methods return them (enumerated
 * values, parameter names).
 */
public class XMLDOMStringList implements DOMStringList
{
  private String[] strings;
  private int count;

  /**
   * Creates an empty list.
   * @param size the expected number of strings
   */
  public XMLDOMStringList(int size)
  {
    // At least one slot, since a zero-length array would stay at length 0 when doubled in
    // addString.
    strings = new String[(size < 1) ? 1 : size];
  }

  /**
   * Adds a string at the end of the list.
   */
  public void addString(String str)
  {
    if (count == strings.length)
    {
      // The capacity doubles when full, for example from 4 to 8.
      String[] s = new String[count * 2];
      System.arraycopy(strings, 0, s, 0, count);
      strings = s;
    }
    strings[count++] = str;
  }

  public String item(int index)
  {
    // An index out of range gives null rather than an exception.
    if (index < 0 || index >= count)
      return null;
    return strings[index];
  }

  public int getLength()
  {
    return count;
  }

  public boolean contains(String str)
  {
    for (int i = 0; i < count; i++)
      if (str == null ? strings[i] == null : str.equals(strings[i]))
        return true;
    return false;
  }
}
