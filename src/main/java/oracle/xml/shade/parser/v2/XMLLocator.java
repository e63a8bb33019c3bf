package oracle.xml.shade.parser.v2;

import org.xml.shade.sax.ext.Locator2;

/**
 * A locator that also tells what the document's XML declaration said: the encoding it
 * named and its standalone value (null when not given).
 */
public interface XMLLocator extends Locator2
{
  /**
   * The encoding named in the XML declaration, or null.
   */
  String getDeclEncoding();

  /**
   * The standalone value of the XML declaration ("yes" or "no"), or null.
   */
  String getStandalone();
}
