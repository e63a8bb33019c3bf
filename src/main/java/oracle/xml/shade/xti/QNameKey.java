package oracle.xml.shade.xti;

/**
 * Hash key of a stored qname: its namespace and its full (prefixed) name. One instance can be
 * reset with set() and reused for look-ups.
 */
class QNameKey
{
  private String namespace;
  private String qname;

  QNameKey()
  {
  }

  QNameKey(String namespace, String qname)
  {
    set(namespace, qname);
  }

  void set(String namespace, String qname)
  {
    // Null becomes "" so hashCode and equals never meet null; a null and an empty part make equal
    // keys.
    this.namespace = (namespace == null) ? "" : namespace;
    this.qname = (qname == null) ? "" : qname;
  }

  public int hashCode()
  {
    // Must agree with equals. A key stored in a table must not be set() again, or its hash changes
    // under it.
    return namespace.hashCode() * 31 + qname.hashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof QNameKey))
      return false;
    QNameKey k = (QNameKey) o;
    return namespace.equals(k.namespace) && qname.equals(k.qname);
  }
}
