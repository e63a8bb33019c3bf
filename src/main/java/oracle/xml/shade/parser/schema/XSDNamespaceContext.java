package oracle.xml.shade.parser.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.shade.namespace.NamespaceContext;

/**
 * Namespace bindings handed to the schema builder from outside the schema document, for example
 * those in scope on an xsl:import-schema element. The map holds prefix to namespace URI; the
 * default namespace is stored under "#default". The xml and xmlns prefixes are always bound.
 */
public class XSDNamespaceContext implements NamespaceContext {

  private HashMap prefixHash;

  public XSDNamespaceContext(HashMap prefixHash) {
    // A null map is replaced by an empty one, so the lookups below never need a null check.
    this.prefixHash = (prefixHash != null) ? prefixHash : new HashMap();
  }

  public String getNamespaceURI(String prefix) {
    if (prefix == null)
      throw new IllegalArgumentException("prefix");
    if (prefix.equals("xml"))
      return XML_NS;
    if (prefix.equals("xmlns"))
      return XMLNS_NS;
    // The empty prefix is the default namespace: it is looked up under "#default" first and under
    // "" only if that has no binding.
    String uri = (String) prefixHash.get(prefix.length() == 0 ? "#default" : prefix);
    if (uri == null && prefix.length() == 0)
      uri = (String) prefixHash.get("");
    // An unbound prefix yields the empty string, never null.
    return (uri == null) ? "" : uri;
  }

  public String getPrefix(String namespaceURI) {
    Iterator it = getPrefixes(namespaceURI);
    return it.hasNext() ? (String) it.next() : null;
  }

  public Iterator getPrefixes(String namespaceURI) {
    if (namespaceURI == null)
      throw new IllegalArgumentException("namespaceURI");
    ArrayList list = new ArrayList();
    // The xml and xmlns URIs map only to their fixed prefixes, even if the map binds other
    // prefixes to them.
    if (namespaceURI.equals(XML_NS)) {
      list.add("xml");
      return list.iterator();
    }
    if (namespaceURI.equals(XMLNS_NS)) {
      list.add("xmlns");
      return list.iterator();
    }
    Iterator it = prefixHash.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      if (namespaceURI.equals(e.getValue())) {
        String p = (String) e.getKey();
        // Order follows the HashMap, so when several prefixes share a URI, getPrefix may return
        // any of them.
        list.add(p.equals("#default") ? "" : p);
      }
    }
    return list.iterator();
  }

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
  private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
}
