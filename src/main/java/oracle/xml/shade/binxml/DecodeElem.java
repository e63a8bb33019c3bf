package oracle.xml.shade.binxml;

/**
 * What the decoder knows of an open element (or of an attribute being read): its name, the
 * token or schema property it comes from, and how its children are encoded. The flag bits are
 * 1 for a child array (repeated siblings), 2 for schema sequence mode and 0x10 for children
 * addressed by kid number; the infoset reader's offsets copy them.
 */
class DecodeElem
{
  static final short ARRAY_MODE = 1;
  static final short SEQ_MODE = 2;
  static final short KID_MODE = 0x10;

  /** qname token id; a negative id is the negated schema property id */
  long id;
  /** xsi:type id, 0 if none */
  int typeid;
  short flags;
  /** id of the stream the element was read from */
  byte streamId;
  /** prefix id given with the element, 0 if none */
  short pfxid;
  /** kid number of the element under its parent; for sequence mode, the last kid read */
  short kidnum;
  BinXMLProperty prop;
  boolean isAttr;

  String uri = "";
  String local = "";
  String prefix;

  /** namespace declarations made on this element */
  int nsCount;
  /** the last child element that ended, which array members repeat */
  DecodeElem lastChild;
  /** the element repeated by the members of the open child array */
  DecodeElem arrTemplate;

  DecodeElem()
  {
  }

  /**
   * Clears every field so the object can be reused for another element.
   */
  void reset()
  {
    id = 0;
    typeid = 0;
    flags = 0;
    streamId = 0;
    pfxid = 0;
    kidnum = 0;
    prop = null;
    isAttr = false;
    uri = "";
    local = "";
    prefix = null;
    nsCount = 0;
    lastChild = null;
    arrTemplate = null;
  }

  /**
   * Takes over the name (and what it was decoded from) of another element, as array members
   * do from the element they repeat.
   */
  void copyName(DecodeElem from)
  {
    id = from.id;
    typeid = from.typeid;
    pfxid = from.pfxid;
    prop = from.prop;
    isAttr = from.isAttr;
    uri = from.uri;
    local = from.local;
    prefix = from.prefix;
    // Only the sequence mode bit is taken over, so array and kid mode never carry across. Example:
    // flags 0x13 in the source give 0x02.
    flags = (short)(from.flags & SEQ_MODE);
  }

  void setArrMode(boolean on)
  {
    // The int result is narrowed back to short; all flag bits fit.
    flags = on ? (short)(flags | ARRAY_MODE) : (short)(flags & ~ARRAY_MODE);
  }

  boolean isArrMode()
  {
    return (flags & ARRAY_MODE) != 0;
  }

  void setSeqMode(boolean on)
  {
    flags = on ? (short)(flags | SEQ_MODE) : (short)(flags & ~SEQ_MODE);
  }

  boolean isSeqMode()
  {
    return (flags & SEQ_MODE) != 0;
  }

  void setKidMode(boolean on)
  {
    flags = on ? (short)(flags | KID_MODE) : (short)(flags & ~KID_MODE);
  }

  void setName(String uri, String local)
  {
    // Null name parts are stored as "", so getURI and getLocal never return null.
    this.uri = (uri == null) ? "" : uri;
    this.local = (local == null) ? "" : local;
  }

  void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  String getURI()
  {
    return uri;
  }

  String getLocal()
  {
    return local;
  }

  /**
   * The prefix, "" for none.
   */
  String getPrefix()
  {
    return (prefix == null) ? "" : prefix;
  }

  String getQName()
  {
    String p = getPrefix();
    // Example: prefix "x" and local "a" give "x:a"; with no prefix the result is just "a".
    return (p.length() == 0) ? local : p + ":" + local;
  }

  public String toString()
  {
    // Debug form, for example "{urn:a}x:a#12".
    return "{" + uri + "}" + getQName() + "#" + id;
  }
}
