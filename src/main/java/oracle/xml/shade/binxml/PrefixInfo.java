package oracle.xml.shade.binxml;

/**
 * A namespace prefix of a binary XML stream: the prefix id that the stream's prefix definition
 * gives to a prefix bound to a namespace.
 */
class PrefixInfo
{
  short pfxid;
  String prefix;
  String uri;

  PrefixInfo(short pfxid, String prefix, String uri)
  {
    this.pfxid = pfxid;
    // "" stands for no prefix (the default namespace) and for no namespace, so neither field is
    // ever null.
    this.prefix = (prefix == null) ? "" : prefix;
    this.uri = (uri == null) ? "" : uri;
  }
}
