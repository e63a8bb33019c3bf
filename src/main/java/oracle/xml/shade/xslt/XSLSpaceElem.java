package oracle.xml.shade.xslt;

import java.util.StringTokenizer;

import oracle.xml.shade.xqxp.XQException;

/**
 * Represents an XSL <tt>xsl:preserve-space</tt> or <tt>xsl:strip-space</tt>
 * element.
 */
class XSLSpaceElem extends XSLNode implements XSLConstants 
{
  private boolean preserve;
  private WildCard[] wildCards;
  int importPriority;

  /**
   * Creates an XSL <tt>xsl:preserve-space</tt> or <tt>xsl:strip-space</tt>
   * element.
   */
  XSLSpaceElem(XSLStylesheet xss, String name) throws XSLException 
  {
    super(xss);
    elementType = EMPTY;
    localName = name;
    // Identity comparison relies on the local name being an interned literal; every other name
    // means strip-space.
    preserve = (getLocalName() == "preserve-space");
  }

  public void setAttribute(String ns, String qname, String ln, String val) 
    throws XSLException, XQException
  {
    if (ns == "") {
      if (ln == "elements")
      {
	wildCards = getWildCards(val);
      }
    }
    super.setAttribute(ns, qname, ln, val);
  }

  private WildCard[] getWildCards(String s) throws XSLException 
  {
    // The list is split on whitespace, so "a  b" gives two wildcards and an empty value gives an
    // empty array.
    StringTokenizer st = new StringTokenizer(s);
    int n = st.countTokens();
    WildCard w[] = new WildCard[n];
    for (int i = 0; i < n; i++)
      w[i] = new WildCard(st.nextToken(), this);
    return w;
  }

  /**
   * Returns the import priority for this instruction.
   */
  int getImportPriority() 
  {
    return importPriority;
  }

  /**
   * Returns true if whitespace is to be stripped.
   */
  boolean strip() 
  {
    return !preserve;
  }

  int length() 
  {
    // Throws if no elements attribute was set, since wildCards stays null until then.
    return wildCards.length;
  }

  WildCard elementAt(int i) 
  {
    // An out-of-range index gives null instead of throwing.
    return (i < 0 || i >= wildCards.length) ? null : wildCards[i];
  }
}
