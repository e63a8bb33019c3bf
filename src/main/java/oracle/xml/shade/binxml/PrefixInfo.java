package oracle.xml.shade.binxml;

/**
 * A namespace prefix of a binary XML stream: the prefix id that the stream's prefix definition
 * gives to a prefix bound to a namespace id.
 */
class PrefixInfo
{
  short pfxid;
  String prefix;
  long nsid;
  String uri;

  PrefixInfo(short pfxid, String prefix, long nsid, String uri)
  {
    this.pfxid = pfxid;
    this.prefix = (prefix == null) ? "" : prefix;
    this.nsid = nsid;
    this.uri = (uri == null) ? "" : uri;
  }

  public String toString()
  {
    return pfxid + ":" + prefix + "=" + uri;
  }
}
