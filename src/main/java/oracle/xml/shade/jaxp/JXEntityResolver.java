/*
 * Adapts a JAXP URIResolver to a SAX EntityResolver, resolving each entity's system id against the
 * system id of the Source given at construction.
 */
package oracle.xml.shade.jaxp;

import java.io.IOException;
import java.net.URL;

import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.transform.sax.SAXSource;

import oracle.xml.shade.parser.v2.XMLConstants;

import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

public class JXEntityResolver implements EntityResolver, XMLConstants {
  URIResolver m_uriResolver;
  String m_base;
  JXEntityResolver(URIResolver uriResolver, Source source) {
    m_uriResolver = uriResolver;
    m_base = source.getSystemId();
  }

  /**
   * A null answer from the URIResolver falls back to joining systemId onto the base by URL rules;
   * for example, base file:/d/a.xml and b.dtd give file:/d/b.dtd. A missing or malformed base
   * throws MalformedURLException, an IOException.
   */
  public InputSource resolveEntity(String entName, String systemId) 
    throws SAXException, IOException {
    Source src = null;
    try {
      src = m_uriResolver.resolve(systemId, m_base);
      if (src == null) {
        src = new SAXSource ();
        // Resolve relative to the base system id when the URIResolver gives nothing
        URL base = new URL(m_base);
        src.setSystemId(new URL(base, systemId).toString());
      }
    } catch(TransformerException ex) {
      throw new SAXException(ex);
    }
    return SAXSource.sourceToInputSource(src);   
  }

}
