/*
 * Decodes a Fast Infoset document once and keeps its events in six parallel arrays that all share
 * one index, the event number. decode runs the Fast Infoset SAX parser with an inner Recorder as
 * both content and lexical handler, and Recorder appends each event through add. Text is held back
 * in a buffer and written out as one event before any other event is recorded. Prefix mappings are
 * gathered until the next start element, which takes them in. The current field links children to
 * their parent and links each start element to its matching end.
 */
package oracle.xml.shade.fisupport;

import java.io.InputStream;
import java.util.ArrayList;

import com.sun.xml.fastinfoset.sax.SAXDocumentParser;

import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;
import org.xml.shade.sax.helpers.DefaultHandler;

/**
 * The infoset events of a Fast Infoset document, decoded once through the
 * Fast Infoset SAX parser and kept in arrays indexed by event number, so
 * that readers can move to any event. Adjacent character events are joined
 * into one; namespace declarations become xmlns attributes of their element.
 */
class FIEventStore
{
  static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  /**
   * Number of events recorded so far, which is also the index the next add fills; every array
   * always has the same length.
   */
  int        count;
  int[]      type   = new int[64];
  /** element name, or PI target as a name */
  QxName[]   name   = new QxName[64];
  /** attributes of a start element, without schema types (type id -1) */
  SAXAttrList[] attrs = new SAXAttrList[64];
  /** text of characters, CDATA, comment and PI data */
  char[][]   data   = new char[64][];
  /** for a start element, the number of its end element, and back */
  int[]      match  = new int[64];
  /** number of the enclosing start element, -1 at the top */
  int[]      parent = new int[64];

  private FIEventStore()
  {
  }

  /**
   * Decodes the document read from in. A malformed document gives a
   * RuntimeException with the decoding error as its cause.
   */
  static FIEventStore decode(InputStream in)
  {
    FIEventStore store = new FIEventStore();
    // Recorder is an inner class, so its calls to add and its writes to the arrays go to this
    // store.
    Recorder rec = store.new Recorder();
    SAXDocumentParser parser = new SAXDocumentParser();
    parser.setContentHandler(rec);
    parser.setLexicalHandler(rec);
    try
    {
      parser.parse(in);
    }
    catch (Exception e)
    {
      // Checked parse failures become unchecked, and both the message and the cause are kept.
      RuntimeException re = new RuntimeException(e.getMessage());
      re.initCause(e);
      throw re;
    }
    return store;
  }

  /**
   * Appends an event and returns its number. When full, every array doubles together: the 65th
   * event grows them from 64 to 128 entries. match starts at -1, meaning no partner, and each
   * caller sets parent itself.
   */
  private int add(int evtType)
  {
    if (count == type.length)
    {
      int size = count * 2;
      int[] t = new int[size];
      System.arraycopy(type, 0, t, 0, count);
      type = t;
      QxName[] n = new QxName[size];
      System.arraycopy(name, 0, n, 0, count);
      name = n;
      SAXAttrList[] a = new SAXAttrList[size];
      System.arraycopy(attrs, 0, a, 0, count);
      attrs = a;
      char[][] d = new char[size][];
      System.arraycopy(data, 0, d, 0, count);
      data = d;
      int[] m = new int[size];
      System.arraycopy(match, 0, m, 0, count);
      match = m;
      int[] p = new int[size];
      System.arraycopy(parent, 0, p, 0, count);
      parent = p;
    }
    type[count] = evtType;
    match[count] = -1;
    return count++;
  }

  /**
   * Records the SAX events as infoset events.
   */
  class Recorder extends DefaultHandler implements LexicalHandler
  {
    /**
     * Number of the open start element, or -1 outside any element; new events take it as their
     * parent.
     */
    int       current = -1;
    boolean   inCDATA = false;
    boolean   inDTD   = false;
    /**
     * Mappings reported before the next startElement, in order; entry i of both lists forms one
     * pair.
     */
    ArrayList pmPrefixes = new ArrayList();
    ArrayList pmURIs     = new ArrayList();
    /** pending text and the event it belongs to */
    StringBuilder text = new StringBuilder();
    /**
     * -1 means no text is pending.
     */
    int       textType = -1;

    private void flushText()
    {
      if (textType < 0)
        return;
      int e = add(textType);
      char[] c = new char[text.length()];
      text.getChars(0, c.length, c, 0);
      data[e] = c;
      parent[e] = current;
      text.setLength(0);
      textType = -1;
    }

    private void addText(int t, char[] ch, int start, int length)
    {
      // A change between CHARACTERS and CDATA flushes the buffer, so a run of one type never
      // merges with the other.
      if (textType != t)
        flushText();
      textType = t;
      text.append(ch, start, length);
    }

    public void startDocument() throws SAXException
    {
      // This is the first add, so the document start is always event 0; endDocument relies on
      // that.
      int e = add(InfosetReader.START_DOCUMENT);
      parent[e] = -1;
    }

    public void endDocument() throws SAXException
    {
      // Pending text is written out first, so it comes before END_DOCUMENT.
      flushText();
      int e = add(InfosetReader.END_DOCUMENT);
      parent[e] = -1;
      // Links the document start and end in both directions, as elements are linked.
      match[e] = 0;
      match[0] = e;
    }

    public void startPrefixMapping(String prefix, String uri)
      throws SAXException
    {
      pmPrefixes.add(prefix == null ? "" : prefix);
      pmURIs.add(uri == null ? "" : uri);
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts)
      throws SAXException
    {
      flushText();
      if (uri == null)
        uri = "";
      // Fills in a missing name from the other one. For example, qName "a:b" with an empty
      // localName gives prefix "a" and local name "b".
      if (qName == null || qName.length() == 0)
        qName = localName;
      String prefix = prefixOf(qName);
      if (localName == null || localName.length() == 0)
        localName = (prefix.length() > 0) ? qName.substring(prefix.length() + 1) : qName;

      int e = add(InfosetReader.START_ELEMENT);
      name[e] = QxNameHash.create(uri, localName, prefix);
      parent[e] = current;

      int len = (atts == null) ? 0 : atts.getLength();
      // Sized for one slot for each mapping and each attribute, and at least 1 slot.
      SAXAttrList list = new SAXAttrList(Math.max(1, len + pmPrefixes.size()));
      for (int i = 0; i < pmPrefixes.size(); i++)
      {
        String p = (String)pmPrefixes.get(i);
        String q = (p.length() == 0) ? "xmlns" : "xmlns:" + p;
        // A mapping that the parser also reports as an xmlns attribute is added only once, from
        // the attribute loop.
        if (len == 0 || atts.getIndex(q) < 0)
          list.addAttr(p.length() == 0 ? "" : "xmlns", p.length() == 0 ? "xmlns" : p,
                       q, (String)pmURIs.get(i), true, 0, XMLNS_NS);
        list.setTypeInfo(list.getLength() - 1, -1, null);
      }
      // Mappings belong to this element only; clearing them keeps the next element from taking
      // them in.
      pmPrefixes.clear();
      pmURIs.clear();
      for (int i = 0; i < len; i++)
      {
        String aq = atts.getQName(i);
        String al = atts.getLocalName(i);
        String an = atts.getURI(i);
        if (aq == null || aq.length() == 0)
          aq = al;
        String ap = prefixOf(aq);
        if (al == null || al.length() == 0)
          al = (ap.length() > 0) ? aq.substring(ap.length() + 1) : aq;
        if (an == null)
          an = "";
        list.addAttr(ap, al, aq, atts.getValue(i), true, 0, an);
        list.setTypeInfo(list.getLength() - 1, -1, null);
      }
      attrs[e] = list;
      // Later events become children of this element until its endElement.
      current = e;
    }

    public void endElement(String uri, String localName, String qName)
      throws SAXException
    {
      flushText();
      int e = add(InfosetReader.END_ELEMENT);
      // The end reuses the start's name and shares its parent; then current goes back to the
      // enclosing element.
      name[e] = name[current];
      match[e] = current;
      match[current] = e;
      parent[e] = parent[current];
      current = parent[current];
    }

    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      addText(inCDATA ? InfosetReader.CDATA : InfosetReader.CHARACTERS,
              ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException
    {
      characters(ch, start, length);
    }

    public void processingInstruction(String target, String pidata)
      throws SAXException
    {
      // Processing instructions and comments inside the DTD are not recorded.
      if (inDTD)
        return;
      flushText();
      int e = add(InfosetReader.PROCESSING_INSTRUCTION);
      name[e] = QxNameHash.create("", target, "");
      // Missing PI data is stored as an empty array, so a PI event's data is never null.
      data[e] = (pidata == null) ? new char[0] : pidata.toCharArray();
      parent[e] = current;
    }

    public void comment(char[] ch, int start, int length)
      throws SAXException
    {
      if (inDTD)
        return;
      flushText();
      int e = add(InfosetReader.COMMENT);
      char[] c = new char[length];
      System.arraycopy(ch, start, c, 0, length);
      data[e] = c;
      parent[e] = current;
    }

    public void startCDATA() throws SAXException
    {
      flushText();
      inCDATA = true;
    }

    public void endCDATA() throws SAXException
    {
      flushText();
      inCDATA = false;
    }

    public void startDTD(String dtdName, String publicId, String systemId)
      throws SAXException
    {
      inDTD = true;
    }

    public void endDTD() throws SAXException
    {
      inDTD = false;
    }

    public void startEntity(String entName) throws SAXException
    {
    }

    public void endEntity(String entName) throws SAXException
    {
    }
  }

  /**
   * Returns the text before the first colon, or "" when there is none. A colon at position 0 also
   * gives "", so ":x" has no prefix, while "xmlns:p" gives "xmlns".
   */
  static String prefixOf(String qname)
  {
    int colon = qname.indexOf(':');
    return (colon > 0) ? qname.substring(0, colon) : "";
  }
}
