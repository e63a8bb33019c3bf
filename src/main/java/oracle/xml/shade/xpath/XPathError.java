package oracle.xml.shade.xpath;

import javax.xml.shade.namespace.QName;

/**
 * Describes a node that an XPath path could not find: the path up to the missing step, the
 * name of the missing node, the name of the parent it was looked for under, and the position
 * the step asked for. Kept in the XPathContext of the evaluation.
 */
public class XPathError
{
  private String xpath;
  private QName missingNode;
  private QName parentNode;
  private int position;

  public XPathError()
  {
  }

  public void setXpath(String xpath)
  {
    this.xpath = xpath;
  }

  public void setMissingNode(QName name)
  {
    missingNode = name;
  }

  public void setParentNode(QName name)
  {
    parentNode = name;
  }

  /** The position asked for by the step's predicate; 0 when there was none. */
  public void setPosition(int position)
  {
    this.position = position;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("missing node ");
    sb.append(missingNode);
    // The position appears only when positive, e.g. "missing node item[2] under list in
    // /list/item".
    if (position > 0)
      sb.append('[').append(position).append(']');
    // Parent and path are left out when they are not set.
    if (parentNode != null)
      sb.append(" under ").append(parentNode);
    if (xpath != null)
      sb.append(" in ").append(xpath);
    return sb.toString();
  }
}
