/*
 * Mutable holder for a name's prefix, local name, qualified name and namespace, whose fields start
 * as empty strings and are filled by a constructor, set or the setters, and cleared by reset. The
 * qualified name is built lazily from prefix and local name and cached, while the expanded and
 * braced forms are built per call. The hash code rests on the local name alone.
 */
package oracle.xml.shade.util;

/**
 * Holds the prefix, local name, qualified name and namespace
 * of a name, for both namespace aware & unaware use.
 */


public class NSNameImpl implements oracle.xml.shade.parser.v2.NSName {

  private String prefix = "";
  private String name = "";
  private String qname = "";
  private String namespace = "";
  /**
   * Refreshed wherever name is assigned; reset's 0 matches an empty name's hash.
   */
  private int hashCode;

  public NSNameImpl() {  }

  public NSNameImpl(String prefix, String localName, String namespace) {
    this(prefix, localName, "", namespace);
  }

  public NSNameImpl(String prefix, String localName, String qname, String namespace) {
    this.prefix = prefix;
    this.name = localName;
    this.qname = qname;
    this.namespace = namespace;
    hashCode = name.hashCode();
  }

  public void set(String prefix, String localName, String qname, String namespace) {
    this.prefix = prefix;
    this.name = localName;
    this.qname = qname;
    this.namespace = namespace;
    hashCode = name.hashCode();
  }

  public void reset() {
    this.prefix = "";
    this.name = "";
    this.qname = "";
    this.namespace = "";
    hashCode = 0;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void setQualifiedName(String qname) {
    this.qname = qname;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public void setLocalName(String localName) {
    this.name = localName;
    hashCode = name.hashCode();
  }

  public String getPrefix() {
    return prefix;
  }

  public String getQualifiedName() {
    // Built only while qname is the empty literal, so a given qname is kept; prefix "xsl" and name
    // "template" give "xsl:template", and an empty or null prefix gives "template".
    if(qname == "") {
      if(prefix != "" && prefix != null) {
        qname = prefix+":"+name;
      } else {
        qname = name;
      }
    }
    return qname;
  }

  public String getJAXPQualifiedName() {
    // The braced namespace form is used whenever a namespace is set; otherwise the bare local name
    // is returned.
    if(namespace != null && !namespace.equals("")) {
      return "{"+namespace+"}"+name;
    }
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getLocalName() {
    return name;
  }

  public String getExpandedName() {
    if(namespace == null || namespace.equals("")) {
      return name;
    }
    // Namespace "urn:a" and name "b" give "urn:a:b", while getJAXPQualifiedName gives "{urn:a}b".
    return namespace+":"+name;
  }

  public boolean equals(Object obj) {
    if(obj instanceof NSNameImpl) {
      NSNameImpl thatName = (NSNameImpl)obj;
      if(thatName.name.equals(name) && thatName.namespace.equals(namespace)) {
        return true;
      }
    }
    if(obj instanceof NSName) {
      NSName thatName = (NSName)obj;
      if(thatName.getLocalName().equals(name) && thatName.getNamespace().equals(namespace)) {
         return true;
      }
    }
    // A string matches the qualified name, ignoring namespace.
    if(obj instanceof String) {
      if(obj.equals(getQualifiedName())) {
         return true;
      }
    }
    return false;
  }
  
  public boolean equals(String namespace, String localName) {
	return (this.namespace.equals(namespace)) && (name.equals(localName));
  }

  public int hashCode() {
    return hashCode;
  }
}
