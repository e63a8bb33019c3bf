package oracle.xml.shade.parser.v2;

import java.util.Hashtable;

/**
 * Debugging information of a document's nodes, kept by document order id: the line and
 * column where a node starts, the line of an element's end tag, and the system id of the
 * entity the node came from. Unknown ids give 0 (and null for the system id).
 */
class XMLDebugInfo
{
  XMLDebugInfo()
  {
  }

  void setDebugInfo(int docOrderID, int lineNum, int colNum, String sysID)
  {
    // Setting creates the entry.
    Entry e = entry(docOrderID, true);
    e.line = lineNum;
    e.column = colNum;
    e.sysId = sysID;
  }

  /**
   * Setting only the end tag line still creates an entry; its line and column read 0 and its
   * system id null.
   */
  void setDebugInfoEndTagLineNum(int docOrderID, int lineNum)
  {
    entry(docOrderID, true).endLine = lineNum;
  }

  int getLineNumber(int docOrderID)
  {
    Entry e = entry(docOrderID, false);
    return e == null ? 0 : e.line;
  }

  int getEndTagLineNum(int docOrderID)
  {
    Entry e = entry(docOrderID, false);
    return e == null ? 0 : e.endLine;
  }

  int getColumnNumber(int docOrderID)
  {
    Entry e = entry(docOrderID, false);
    return e == null ? 0 : e.column;
  }

  String getSystemId(int docOrderID)
  {
    Entry e = entry(docOrderID, false);
    return e == null ? null : e.sysId;
  }

  private Entry entry(int docOrderID, boolean create)
  {
    // The getters pass create=false, so asking about an unknown id never adds an entry.
    Integer key = new Integer(docOrderID);
    Entry e = (Entry) entries.get(key);
    if (e == null && create)
    {
      e = new Entry();
      entries.put(key, e);
    }
    return e;
  }

  private static final class Entry
  {
    int line, column, endLine;
    String sysId;
  }

  private final Hashtable entries = new Hashtable(256);
}
