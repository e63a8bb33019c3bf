package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;

/**
 * Base of the nodes that hold character data: text, CDATA sections,
 * comments and processing instructions. It implements the DOM
 * <code>CharacterData</code> operations over the node value, which each
 * subclass stores in its own slot of the node data (or in the content
 * manager or the database, by the scope of the node).
 */
public abstract class CharData extends XMLNode
{
  /** Mask of the scope bits of the node flags */
  static final int SCOPE_MASK = DATA_TYPE;
  /** Node held in the Java data array */
  static final int SCOPE_XDK = XDK_DATA;
  /** Node held in the database */
  static final int SCOPE_XDB = XDB_DATA;
  /** Node held by a content manager */
  static final int SCOPE_TI = XTI_DATA;

  CharData()
  {
  }

  CharData(XMLDocument doc)
  {
    super(doc);
  }

  /**
   * Returns the character data of this node.
   */
  public String getData() throws DOMException
  {
    return getNodeValue();
  }

  /**
   * Sets the character data of this node.
   * @param data the new data
   * @exception DOMException NO_MODIFICATION_ALLOWED_ERR if the node is
   * read-only
   */
  public void setData(String data) throws DOMException
  {
    setNodeValue(data);
  }

  /**
   * Returns the value of this node.
   */
  public String getNodeValue() throws DOMException
  {
    switch (flags & SCOPE_MASK)
    {
      case SCOPE_XDK:
      case SCOPE_TI:
        return xdkGetNodeValue();
      case SCOPE_XDB:
        return xdbGetNodeValue(xdbGetCtx(), nodeId);
    }
    // Any other scope bits give null, which the NoNull readers turn into "".
    return null;
  }

  /**
   * Sets the value of this node.
   * @param value the new value
   * @exception DOMException NO_MODIFICATION_ALLOWED_ERR if the node is
   * read-only
   */
  public void setNodeValue(String value) throws DOMException
  {
    checkReadOnly();
    // The whole old data is reported as replaced: offset 0 and the old length, read before the
    // store.
    changeData(value, RANGE_SETTEXT_EVENT, 0, getLength());
  }

  /**
   * Returns the number of characters of the data.
   */
  public int getLength()
  {
    return getNodeValueNoNull().length();
  }

  /**
   * Extracts a range of the data.
   * @param offset start offset of the substring
   * @param count number of characters; the substring ends at the end of
   * the data if it is longer
   * @return the substring
   * @exception DOMException INDEX_SIZE_ERR if the offset is negative or
   * greater than the length, or the count is negative
   */
  public String substringData(int offset, int count) throws DOMException
  {
    String val = getNodeValueNoNull();
    int len = val.length();
    checkRange(offset, count, len);
    // Comparing count with len - offset avoids overflowing offset + count; "hello", offset 3,
    // count 10 gives end 5 and "lo".
    int end = (count > len - offset) ? len : offset + count;
    return val.substring(offset, end);
  }

  /**
   * Appends a string to the end of the data.
   * @param arg the string to append
   */
  public void appendData(String arg) throws DOMException
  {
    checkReadOnly();
    // The read-only check comes first, so a null argument still throws on a read-only node.
    if (arg == null)
      return;
    // getLength() runs before the store, so the event offset is the old length and nothing is
    // removed.
    changeData(getNodeValueNoNull().concat(arg), RANGE_INSERTTEXT_EVENT,
               getLength(), 0);
  }

  /**
   * Inserts a string at the given offset.
   * @param offset the character offset of the insertion
   * @param arg the string to insert
   * @exception DOMException INDEX_SIZE_ERR if the offset is negative or
   * greater than the length
   */
  public void insertData(int offset, String arg) throws DOMException
  {
    checkReadOnly();
    String val = getNodeValueNoNull();
    // An offset equal to the length is allowed and inserts at the end.
    checkRange(offset, 0, val.length());
    // The offset is checked even for a null argument.
    if (arg == null)
      return;
    changeData(val.substring(0, offset) + arg + val.substring(offset),
               RANGE_INSERTTEXT_EVENT, offset, 0);
  }

  /**
   * Removes a range of characters.
   * @param offset start offset of the range
   * @param count number of characters to remove; all up to the end of the
   * data are removed if it is longer
   * @exception DOMException INDEX_SIZE_ERR if the offset is negative or
   * greater than the length, or the count is negative
   */
  public void deleteData(int offset, int count) throws DOMException
  {
    checkReadOnly();
    String val = getNodeValueNoNull();
    int len = val.length();
    checkRange(offset, count, len);
    int end = (count > len - offset) ? len : offset + count;
    // "hello", offset 1, count 2 gives "hlo", reported as offset 1 with 2 removed.
    changeData(val.substring(0, offset) + val.substring(end),
               RANGE_DELETETEXT_EVENT, offset, end - offset);
  }

  /**
   * Replaces a range of characters with a string.
   * @param offset start offset of the range
   * @param count number of characters to replace
   * @param arg the string replacing the range
   * @exception DOMException INDEX_SIZE_ERR if the offset is negative or
   * greater than the length, or the count is negative
   */
  public void replaceData(int offset, int count, String arg)
    throws DOMException
  {
    checkReadOnly();
    String val = getNodeValueNoNull();
    int len = val.length();
    checkRange(offset, count, len);
    int end = (count > len - offset) ? len : offset + count;
    // Reported as a deletion of the replaced range; a null argument removes the range only.
    changeData(val.substring(0, offset) + ((arg == null) ? "" : arg)
               + val.substring(end), RANGE_DELETETEXT_EVENT, offset, end - offset);
  }

  /**
   * Tells if the data may be replaced by the given string at the offset.
   * @return 5 if the data would stay well-formed for this node, 6 if not
   * @exception DOMException INDEX_SIZE_ERR for a bad offset or count
   */
  public short canReplaceData(int offset, int count, String arg)
    throws DOMException
  {
    // The can* methods neither check read-only nor store or report anything; they read the stored
    // value whatever the scope bits.
    String val = xdkGetNodeValueNoNull();
    int len = val.length();
    checkRange(offset, count, len);
    int end = (count > len - offset) ? len : offset + count;
    String res = val.substring(0, offset) + ((arg == null) ? "" : arg)
                 + val.substring(end);
    return isWellFormData(res) ? (short) 5 : (short) 6;
  }

  /**
   * Tells if the given string may be inserted at the offset.
   * @return 5 if the data would stay well-formed for this node, 6 if not
   * @exception DOMException INDEX_SIZE_ERR for a bad offset
   */
  public short canInsertData(int offset, String arg) throws DOMException
  {
    String val = xdkGetNodeValueNoNull();
    checkRange(offset, 0, val.length());
    String res = val.substring(0, offset) + ((arg == null) ? "" : arg)
                 + val.substring(offset);
    return isWellFormData(res) ? (short) 5 : (short) 6;
  }

  /**
   * Tells if the given range may be deleted.
   * @return 5 if the data would stay well-formed for this node, 6 if not
   * @exception DOMException INDEX_SIZE_ERR for a bad offset or count
   */
  public short canDeleteData(int offset, int count) throws DOMException
  {
    String val = xdkGetNodeValueNoNull();
    int len = val.length();
    checkRange(offset, count, len);
    int end = (count > len - offset) ? len : offset + count;
    String res = val.substring(0, offset) + val.substring(end);
    return isWellFormData(res) ? (short) 5 : (short) 6;
  }

  /**
   * Validity of the node. Well-formedness (methods 1 and 2) is the
   * well-formedness of the data; the other methods ask the parent element,
   * whose content this data is part of.
   */
  public short nodeValidity(short method)
  {
    // Always asks for the well-formedness check as well.
    return nodeValidity(false, method);
  }

  /**
   * Validity of the node.
   * @param wellFormChecked true if the caller has already checked the
   * well-formedness of this node
   * @param method 1 or 2 for well-formedness, others for validity
   * @return 5 if valid, 6 if not, 7 if it cannot be told
   */
  short nodeValidity(boolean wellFormChecked, short method)
  {
    switch (flags & SCOPE_MASK)
    {
      case SCOPE_XDK:
      case SCOPE_TI:
        // Data that isn't well-formed is 6 before any validity question.
        if (!wellFormChecked && !isWellForm(true, true))
          return 6;
        if (method == 1 || method == 2)
          return 5;
        XMLNode parent = (XMLNode) getParentNode();
        // Only an element parent can judge the content; a detached node or one under another kind
        // of node gives 7.
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
          return parent.nodeValidity(method);
        return 7;
      case SCOPE_XDB:
        // Database nodes throw instead of answering.
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                  getXMLError());
    }
    return 7;
  }

  /**
   * Checks that the data holds only XML characters and none of the
   * sequences that would end the markup of this kind of node.
   */
  boolean isWellForm(boolean recursive, boolean validateNS)
  {
    // recursive and validateNS play no part: the data has no children or names.
    return isWellFormData(getNodeValueNoNull());
  }

  /**
   * The node value, or "" if it has none.
   */
  String getNodeValueNoNull()
  {
    String val = getNodeValue();
    return (val == null) ? "" : val;
  }

  /**
   * The node value as stored in the data array or content manager, or ""
   * if it has none.
   */
  String xdkGetNodeValueNoNull()
  {
    String val;
    if ((flags & SCOPE_MASK) == SCOPE_XDB)
      val = xdbGetNodeValue(xdbGetCtx(), nodeId);
    else
      val = xdkGetNodeValue();
    return (val == null) ? "" : val;
  }

  // Stores the new value where the scope keeps it and reports the change,
  // to the ranges of the document as an event of the given range type that
  // names the removed characters (offset, count) the new text took the place of.
  private void changeData(String newValue, String rangeEvent, int offset,
                          int removed)
  {
    boolean events = isDocumentFlag(XMLDocument.AUTO_EVENTS);
    boolean ranges = isDocumentFlag(XMLDocument.RANGE_EVENTS);
    // The old value is read before the store, and only when someone listens.
    String prevValue = (events || ranges) ? getNodeValue() : null;

    switch (flags & SCOPE_MASK)
    {
      case SCOPE_XDK:
        xdkSetNodeValue(newValue);
        if (isScalable())
          xdkModNode();
        break;
      case SCOPE_TI:
        xdkSetNodeValue(newValue);
        break;
      case SCOPE_XDB:
        xdbSetNodeValue(xdbGetCtx(), nodeId, newValue);
        break;
    }

    // The ranges of the document listen without mutation events being on.
    if (ranges)
    {
      XMLDocument doc = getDocument();
      XMLRangeEvent re = (XMLRangeEvent) doc.createRangeEvent(rangeEvent);
      re.initRangeEvent(rangeEvent, false, false, this, null, prevValue,
                        newValue, null);
      // Offset and removed count are not part of initRangeEvent and are set afterward.
      re.offset = offset;
      re.removed = removed;
      re.setTarget(doc);
      doc.dispatchEvent(re);
    }
    if (events)
    {
      // The data event goes to this node first, then a subtree event to the parent; a detached
      // node fires only the first.
      fireDOMMutationEvent(DOMCharacterDataModified, this, null, prevValue,
                           newValue, null, true, false, (short) 0);
      XMLNode parent = (XMLNode) getParentNode();
      if (parent != null)
        fireDOMMutationEvent(DOMSubtreeModified, parent, null, null, null,
                             null, true, false, (short) 0);
    }
  }

  // Throws INDEX_SIZE_ERR unless 0 <= offset <= length and count >= 0.
  private void checkRange(int offset, int count, int length)
    throws DOMException
  {
    // offset == length is allowed, so empty data accepts offset 0.
    if (offset < 0 || offset > length)
      throw new XMLDOMException(DOMException.INDEX_SIZE_ERR, 21001,
                                getXMLError(), String.valueOf(offset),
                                String.valueOf(length));
    if (count < 0)
      throw new XMLDOMException(DOMException.INDEX_SIZE_ERR, 21000,
                                getXMLError(), String.valueOf(count));
  }

  // Tells if the string may be the data of this kind of node.
  private boolean isWellFormData(String str)
  {
    int len = str.length();
    for (int i = 0; i < len; i++)
    {
      char c = str.charAt(i);
      // A valid surrogate pair is skipped as a unit; a lone surrogate falls outside both ranges
      // below and fails.
      if (Character.isHighSurrogate(c) && i + 1 < len
          && Character.isLowSurrogate(str.charAt(i + 1)))
      {
        i++;
        continue;
      }
      // Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | pairs
      if (!(c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
            || (c >= 0xE000 && c <= 0xFFFD)))
        return false;
    }
    switch (getNodeType())
    {
      case Node.COMMENT_NODE:
        // A comment may not contain "--" nor end in "-", which would run into the closing "-->".
        return str.indexOf("--") < 0 && !str.endsWith("-");
      case Node.PROCESSING_INSTRUCTION_NODE:
        return str.indexOf("?>") < 0;
      case Node.CDATA_SECTION_NODE:
        return str.indexOf("]]>") < 0;
    }
    // Text and other nodes need only legal characters; "]]>" is not rejected here.
    return true;
  }
}
