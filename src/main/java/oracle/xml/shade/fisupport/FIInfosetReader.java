package oracle.xml.shade.fisupport;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;

/**
 * Reads the events of a Fast Infoset stream. A new reader stands before the
 * first event (START_DOCUMENT); offsets are event numbers, so every event
 * can be sought. Namespace prefixes are resolved through the xmlns
 * attributes of the current element and its ancestors.
 */
class FIInfosetReader implements InfosetReader2
{
  private FIStream     stream;
  private FIEventStore events;
  /**
   * -1 stands before the first event; close sets it to the event count.
   */
  private int          cur = -1;

  /** empty attribute list for events that have no attributes */
  private static final SAXAttrList NO_ATTRS = new SAXAttrList(1);

  FIInfosetReader(FIStream stream, FIEventStore events)
  {
    this.stream = stream;
    this.events = events;
  }

  /**
   * An offset: the number of an event.
   */
  static class FIOffset implements InfosetReader.Offset
  {
    final int index;

    FIOffset(int index)
    {
      this.index = index;
    }

    public int compareTo(Object o)
    {
      int other = ((FIOffset)o).index;
      // The comparison avoids subtraction, so the order holds for any int.
      return (index < other) ? -1 : ((index == other) ? 0 : 1);
    }

    public boolean equals(Object o)
    {
      return (o instanceof FIOffset) && ((FIOffset)o).index == index;
    }

    public int hashCode()
    {
      return index;
    }

    public String toString()
    {
      return String.valueOf(index);
    }
  }

  public boolean isNSResolutionSupported()
  {
    return true;
  }

  /**
   * The namespace bound to prefix ("" for the default namespace) where the
   * current event stands, or null when it is not bound.
   */
  public String getNamespaceURI(String prefix)
  {
    if (prefix == null)
      prefix = "";
    // The xml prefix is always bound and needs no declaration.
    if (prefix.equals("xml"))
      return "http://www.w3.org/XML/1998/namespace";
    // The search walks outward from the innermost element, so the nearest declaration hides outer
    // ones.
    for (int e = scopeElement(); e >= 0; e = events.parent[e])
    {
      SAXAttrList a = events.attrs[e];
      for (int i = 0; i < a.getLength(); i++)
      {
        if (FIEventStore.XMLNS_NS.equals(a.getURI(i)) &&
            (prefix.length() == 0 ? a.getQName(i).equals("xmlns")
                                  : a.getQName(i).equals("xmlns:" + prefix)))
        {
          String uri = a.getValue(i);
          // xmlns="" undeclares the default namespace, so it reads as unbound.
          return (uri.length() == 0) ? null : uri;
        }
      }
    }
    return null;
  }

  /**
   * A prefix bound to nsURI where the current event stands, or null.
   */
  public String getPrefix(String nsURI)
  {
    if (nsURI == null)
      return null;
    for (int e = scopeElement(); e >= 0; e = events.parent[e])
    {
      SAXAttrList a = events.attrs[e];
      for (int i = 0; i < a.getLength(); i++)
      {
        if (FIEventStore.XMLNS_NS.equals(a.getURI(i)) && nsURI.equals(a.getValue(i)))
        {
          String q = a.getQName(i);
          // "xmlns:p" minus its six-character "xmlns:" gives "p".
          String p = q.equals("xmlns") ? "" : q.substring(6);
          // the binding counts only if not hidden by an inner one
          String bound = getNamespaceURI(p);
          if (nsURI.equals(bound))
            return p;
        }
      }
    }
    return null;
  }

  /** the element whose namespace scope the current event is in, or -1 */
  private int scopeElement()
  {
    // Before the first event or after close there is no scope.
    if (cur < 0 || cur >= events.count)
      return -1;
    if (events.type[cur] == START_ELEMENT)
      return cur;
    // An end element resolves names in the scope of its start element.
    if (events.type[cur] == END_ELEMENT)
      return events.match[cur];
    // Other events use the enclosing element, which is -1 at the top level.
    return events.parent[cur];
  }

  public boolean isSeekSupported()
  {
    return true;
  }

  public BinaryStream getStream()
  {
    return stream;
  }

  public Offset getOffset()
  {
    return (cur < 0) ? null : new FIOffset(cur);
  }

  public Object getOffsetObject()
  {
    return getOffset();
  }

  public void seek(Offset offset)
  {
    int index = ((FIOffset)offset).index;
    // Only recorded events can be sought; the position after close is not one of them.
    if (index < 0 || index >= events.count)
      throw new IllegalArgumentException(String.valueOf(index));
    cur = index;
  }

  public void seekFromObject(Object offset)
  {
    seek((FIOffset)offset);
  }

  public byte offsetToBytes(Offset o, byte[] buf, int os)
  {
    // Four bytes are needed; -1 means buf has no room and nothing is written.
    if (os + 4 > buf.length)
      return -1;
    int index = ((FIOffset)o).index;
    // The index is written big-endian. Example: 258 gives 00 00 01 02.
    buf[os++] = (byte)((index >>> 24) & 0xff);
    buf[os++] = (byte)((index >>> 16) & 0xff);
    buf[os++] = (byte)((index >>>  8) & 0xff);
    buf[os]   = (byte)(index & 0xff);
    return 4;
  }

  public Offset offsetFromBytes(byte[] buf, int os)
  {
    if (os + 4 > buf.length)
      return null;
    int index = ((buf[os] & 0xff) << 24) + ((buf[os + 1] & 0xff) << 16) +
                ((buf[os + 2] & 0xff) << 8) + (buf[os + 3] & 0xff);
    return new FIOffset(index);
  }

  public byte offsetObjectToBytes(Object offset, byte[] buf, int os)
  {
    return offsetToBytes((FIOffset)offset, buf, os);
  }

  public Object offsetObjectFromBytes(byte[] buf, int os)
  {
    return offsetFromBytes(buf, os);
  }

  public int getEventType()
  {
    return (cur < 0 || cur >= events.count) ? -1 : events.type[cur];
  }

  public boolean hasNext()
  {
    // hasNext is false at the last event, and next does not move past it. Only close goes beyond.
    return cur < events.count - 1;
  }

  public void next()
  {
    if (cur < events.count - 1)
      cur++;
  }

  /**
   * On a start element, moves to its end element; on any other event, to
   * the next event.
   */
  public void skip()
  {
    // A start element with no recorded end (match -1) falls back to next.
    if (cur >= 0 && events.type[cur] == START_ELEMENT && events.match[cur] >= 0)
      cur = events.match[cur];
    else
      next();
  }

  public String getEncoding()
  {
    return stream.getEncoding();
  }

  public String getVersion()
  {
    return stream.getVersion();
  }

  public String getStandalone()
  {
    return stream.getStandalone();
  }

  public DTD getDoctype()
  {
    return stream.getDTD();
  }

  public QName getQName()
  {
    return (cur < 0) ? null : events.name[cur];
  }

  public QName getTypeName()
  {
    return null;
  }

  public int getPrimitiveTypeId()
  {
    return -1;
  }

  public boolean isGlobal()
  {
    return false;
  }

  public boolean isNilled()
  {
    return false;
  }

  public TypedAttributes getAttributes()
  {
    if (cur >= 0 && events.attrs[cur] != null)
      return events.attrs[cur];
    return NO_ATTRS;
  }

  public String getAttribute(QName qname)
  {
    if (cur < 0 || events.attrs[cur] == null)
      return null;
    return events.attrs[cur].getValue(qname.getNamespaceURI(), qname.getLocalPart());
  }

  public String getValue()
  {
    char[] d = getData();
    return (d == null) ? null : new String(d);
  }

  public char[] getData()
  {
    return (cur < 0) ? null : events.data[cur];
  }

  public int getDataStart()
  {
    // Each data array holds exactly the event's text, so the text always starts at 0.
    return 0;
  }

  public int getDataLength()
  {
    char[] d = getData();
    return (d == null) ? 0 : d.length;
  }

  public int getEventFlags()
  {
    return 0;
  }

  public void close()
  {
    // After close, getEventType gives -1 and hasNext gives false.
    cur = events.count;
  }

  /**
   * A reader over the same events, at the same event.
   */
  public Object clone()
  {
    // The clone shares the decoded events; only the position is its own.
    FIInfosetReader r = new FIInfosetReader(stream, events);
    r.cur = cur;
    return r;
  }
}
