package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.Attr;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.TypeInfo;

/**
 * This class implements the DOM <code>Attr</code> interface: an attribute
 * of an element. Its value is kept as a string until children are
 * appended to it; the attributes of an element are linked one to the next
 * and point at the element as their parent in the node data.
 * <p>
 * Flags of an attribute: 65536 specified in the document, 131072 attached
 * to an element, 262144 namespace declaration, 524288 of type ID.
 */
public class XMLAttr extends XMLNSNode implements Attr, NSName, Externalizable
{
  /**
   * Slot offsets from nodeId into data; each attribute takes ATTR_DATASZ slots, one more when
   * typed.
   */
  private static final int ATTR_PARENT     = 0;
  private static final int ATTR_QXNAME     = 1;
  private static final int ATTR_VALUE      = 2;
  private static final int ATTR_NEXTNODE   = 3;
  private static final int ATTR_FIRSTCHILD = 4;
  private static final int ATTR_LASTCHILD  = 5;
  /** Slots of every attribute; a typed one has its type name after them */
  private static final int ATTR_DATASZ     = 6;

  static final int SPECIFIED_ATTR = 65536;
  static final int NSDECL_ATTR    = 262144;
  static final int ID_ATTR        = 524288;

  private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
  private static final String XML_URI =
    "http://www.w3.org/XML/1998/namespace";

  /**
   * Constructs an attribute without namespace.
   * @param name the name of the attribute
   * @param value the value of the attribute
   */
  public XMLAttr(String name, String value)
  {
    // No namespace: prefix and namespace are empty, and the local name is the whole name.
    xdkSetQxName(QxNameHash.create("", name, "", name));
    xdkSetNodeValue(value);
    setNodeFlag(SPECIFIED_ATTR);
    // Both "xmlns" and any "xmlns:p" mark a namespace declaration.
    if ("xmlns".equals(name) || name.startsWith("xmlns:"))
      setNodeFlag(NSDECL_ATTR);
  }

  /**
   * Constructs an attribute in a namespace.
   * @param namespaceURI the namespace of the attribute
   * @param qualifiedName the qualified name of the attribute
   * @param value the value of the attribute
   */
  public XMLAttr(String namespaceURI, String qualifiedName, String value)
  {
    // A null namespace is stored as "", so the name never holds null.
    QxName qx = QxNameHash.create((namespaceURI == null) ? "" : namespaceURI,
                                  qualifiedName);
    xdkSetQxName(qx);
    xdkSetNodeValue(value);
    setNodeFlag(SPECIFIED_ATTR);
    if ("xmlns".equals(qx.getLocalPart()) || "xmlns".equals(qx.getPrefix()))
      setNodeFlag(NSDECL_ATTR);
  }

  /**
   * For internal use: an attribute of the given document.
   */
  protected XMLAttr(XMLDocument doc)
  {
    super(doc);
  }

  public short getNodeType()
  {
    return Node.ATTRIBUTE_NODE;
  }

  /**
   * The qualified name of the attribute.
   */
  public String getNodeName()
  {
    // The name is read from where this node's data lives; the content manager is positioned at the
    // node before it is asked.
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return xdkGetQxName().getQName();
      case XDB_DATA:
        return xdbGetNodeName(xdbGetCtx(), nodeId);
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        return cm.getQName();
    }
    return null;
  }

  public String getName()
  {
    return getNodeName();
  }

  public String getQualifiedName()
  {
    return getNodeName();
  }

  /**
   * The local name; null for attributes made by DOM Level 1 methods.
   */
  public String getLocalName()
  {
    // Attributes made by Level 1 methods have no local name, except in 9.0.2 compatible mode.
    if (!XMLParser.is902compatible && isNodeFlag(DOMLEVELONE))
      return null;
    return getNodeLocalName();
  }

  /**
   * The namespace URI, null if the attribute has none.
   */
  public String getNamespaceURI()
  {
    if (!XMLParser.is902compatible && isNodeFlag(DOMLEVELONE))
      return null;
    String ns = getNamespace();
    // An empty namespace is reported as null, but as "" in 9.0.2 compatible mode.
    if (ns == null || (ns.length() == 0 && !XMLParser.is902compatible))
      return null;
    return ns;
  }

  /**
   * The prefix, null if the attribute has none.
   */
  public String getPrefix()
  {
    if (!XMLParser.is902compatible && isNodeFlag(DOMLEVELONE))
      return null;
    String prefix = getNodePrefix();
    // As for the namespace, an empty prefix becomes null unless in 9.0.2 compatible mode.
    if (prefix == null || (prefix.length() == 0 && !XMLParser.is902compatible))
      return null;
    return prefix;
  }

  /**
   * The namespace URI, "" if the attribute has none.
   */
  public String getNamespace()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return xdkGetQxName().getNamespaceURI();
      case XDB_DATA:
        String ns = xdbGetNamespaceURI(xdbGetCtx(), nodeId);
        return (ns == null) ? "" : ns;
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        String uri = cm.getNamespaceURI();
        return (uri == null) ? "" : uri;
    }
    // Reached only for a data type none of the cases handle.
    return null;
  }

  /**
   * The name as namespace:local name, or the local name without namespace.
   */
  public String getExpandedName()
  {
    String ns = getNamespace();
    // Example: namespace "urn:a" and local name "b" give "urn:a:b".
    if (ns != null && ns.length() > 0)
      return ns + ":" + getNodeLocalName();
    return getNodeLocalName();
  }

  /**
   * Sets the prefix of the attribute.
   * @exception DOMException NAMESPACE_ERR if the prefix does not fit the
   * namespace of the attribute
   */
  public void setPrefix(String prefix) throws DOMException
  {
    // A Level 1 attribute takes no namespace checks here.
    if (isNodeFlag(DOMLEVELONE))
    {
      super.setPrefix(prefix);
      return;
    }
    checkReadOnly();
    // A null prefix means no prefix.
    prefix = (prefix == null) ? "" : prefix;
    String nsURI = getNamespace();
    nsURI = (nsURI == null) ? "" : nsURI;
    // The prefix must fit the namespace: "xml" and "xmlns" need their own namespaces, any prefix
    // needs some namespace, and an attribute named "xmlns" takes no prefix.
    if ((prefix.equals("xml") && !nsURI.equals(XML_URI))
        || (prefix.equals("xmlns") && !nsURI.equals(XMLNS_URI))
        || (nsURI.equals("") && !prefix.equals(""))
        || "xmlns".equals(getNodeName()))
      throw new XMLDOMException(DOMException.NAMESPACE_ERR, 21016,
                                getXMLError(), nsURI, prefix);

    String localName = getNodeLocalName();
    // Example: prefix "p" and local name "id" give "p:id"; an empty prefix leaves "id".
    String qname = prefix.equals("") ? localName : prefix + ":" + localName;
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        XMLDocument doc = getDocument();
        // When the document skips name validation, the new name is built without namespace checks.
        if (!doc.skipNodeNameValidate)
          xdkSetQxName(doc.createQxName(nsURI, localName, prefix, qname,
                                        QxNameHash.Validation.VALIDATENS));
        else
          xdkSetQxName(doc.createQxName(nsURI, localName, prefix, qname));
        // A scalable document is told the node has changed.
        if (isScalable())
          xdkModNode();
        break;
      case XDB_DATA:
        xdbSetPrefix(xdbGetCtx(), nodeId, prefix);
        break;
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        cm.setQName(nsURI, qname);
        break;
    }
  }

  /**
   * The value of the attribute: its string, or the text of its children.
   */
  public String getNodeValue() throws DOMException
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        // With no children, the stored string is the value; a missing one reads as "".
        XMLNode child = xdkGetFirstChild();
        if (child == null)
        {
          String val = xdkGetNodeValue();
          return (val == null) ? "" : val;
        }
        StringBuffer buf = new StringBuffer();
        for (; child != null; child = child.xdkGetNextNode())
        {
          // Text children give their value, entity references their text content. Example: text
          // "a" then a reference whose text is "b" give "ab".
          String text = (child.getNodeType() == Node.TEXT_NODE)
            ? child.getNodeValue() : child.getTextContent();
          if (text != null)
            buf.append(text);
        }
        return buf.toString();
      case XDB_DATA:
        String v = xdbGetNodeValue(xdbGetCtx(), nodeId);
        return (v == null) ? "" : v;
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        String tv = cm.getNodeValue();
        return (tv == null) ? "" : tv;
    }
    return null;
  }

  /**
   * Sets the value of the attribute. Children the attribute has are
   * dropped; an ID attribute moves its owner to the new value in the ID
   * table of the document.
   */
  public void setNodeValue(String value) throws DOMException
  {
    checkReadOnly();
    // A null value is stored as "".
    if (value == null)
      value = "";
    XMLElement owner = (XMLElement) getOwnerElement();
    XMLDocument doc = getDocument();
    boolean events = (owner != null) && isDocumentFlag(XMLDocument.AUTO_EVENTS);
    // The old value is needed for the mutation event and to drop the old ID entry, so it is read
    // before the switch below overwrites it.
    String prevValue = (events || isNodeFlag(ID_ATTR)) ? getNodeValue() : null;

    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        XMLNode child = xdkGetFirstChild();
        // Each child is fully unlinked so that none still points at this attribute or its
        // siblings.
        while (child != null)
        {
          XMLNode next = child.xdkGetNextNode();
          child.xdkSetParentNode(null);
          child.xdkSetNextNode(null);
          child.xdkSetPrevNode(null);
          child = next;
        }
        xdkSetFirstChild(null);
        xdkSetLastChild(null);
        // A cached node list of this attribute would still hold the dropped children.
        if (isNodeFlag(NODELIST_CACHE))
          doc.nl_reset(this);
        xdkSetNodeValue(value);
        if (isScalable())
          xdkModNode();
        break;
      case XDB_DATA:
        xdbSetNodeValue(xdbGetCtx(), nodeId, value);
        break;
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        cm.setNodeValue(value);
        break;
    }
    // a value set through the DOM is no longer the declared default
    setNodeFlag(SPECIFIED_ATTR);

    // The ID table is kept here for all but XDB data: the old value goes first, then the owner is
    // entered under the new one.
    if (owner != null && isNodeFlag(ID_ATTR) && (flags & DATA_TYPE) != XDB_DATA)
    {
      if (prevValue != null)
        doc.removeID(prevValue);
      doc.addID(value, owner);
    }

    if (events)
    {
      // Events are fired only after the value and the ID table are updated.
      fireDOMMutationEvent(DOMAttrModified, owner, this, prevValue, value,
                           getNodeName(), true, false, (short) 1);
      fireDOMMutationEvent(DOMSubtreeModified, owner, null, null, null, null,
                           true, false, (short) 0);
    }
  }

  public String getValue()
  {
    return getNodeValue();
  }

  public void setValue(String value) throws DOMException
  {
    setNodeValue(value);
  }

  public String getTextContent() throws DOMException
  {
    return getNodeValue();
  }

  public void setTextContent(String textContent) throws DOMException
  {
    setNodeValue(textContent);
  }

  /**
   * Tells if the attribute was given in the document, not defaulted.
   */
  public boolean getSpecified()
  {
    // Attributes in XDB data are always reported as specified.
    if ((flags & DATA_TYPE) == XDB_DATA)
      return true;
    return isNodeFlag(SPECIFIED_ATTR);
  }

  /**
   * The element this attribute belongs to, null if it is not attached.
   */
  public Element getOwnerElement()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        // The parent slot of an attribute holds its owner element.
        return (Element) xdkGetParentNode();
      case XDB_DATA:
        long id = xdbGetParentNode(xdbGetCtx(), nodeId);
        return (Element) xdbGetNodeFromId(id, Node.ELEMENT_NODE);
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        Object parent = cm.getParent();
        if (parent != null)
          return (Element) getDocument().createNodeFromAddress(parent, cm);
    }
    return null;
  }

  /**
   * An attribute has no parent in the DOM; see {@link #getOwnerElement}.
   */
  public Node getParentNode()
  {
    // The owner is kept as the parent in the node data, but the DOM gives no parent for an
    // attribute.
    return null;
  }

  /**
   * The root of the owner element's tree, null if the attribute is not attached.
   */
  public XMLElement getSrcRoot()
  {
    XMLElement owner = (XMLElement) getOwnerElement();
    return (owner == null) ? null : owner.getSrcRoot();
  }

  /**
   * Returns the next attribute of the owner element, or null.
   */
  public XMLAttr getNextAttribute()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return (XMLAttr) xdkGetNextNode();
      case XDB_DATA:
        XMLElement owner = (XMLElement) getOwnerElement();
        if (owner == null)
          return null;
        return ((XMLAttrList) owner.getAttributes()).xdbGetNextAttr(this);
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        Object next = cm.getNextSibling();
        if (next != null)
          return (XMLAttr) getDocument().createNodeFromAddress(next, cm);
    }
    return null;
  }

  /**
   * Tells if the attribute is of type ID.
   */
  public boolean isId()
  {
    return isNodeFlag(ID_ATTR);
  }

  /**
   * The schema type of the attribute: its schema type name if it has one,
   * ID for an ID attribute, else an empty type information.
   */
  public TypeInfo getSchemaTypeInfo()
  {
    // A schema type name takes precedence over the ID type.
    QxName type = xdkGetTypeQxName();
    if (type != null)
      return new XMLTypeInfo(type.getNamespaceURI(), type.getLocalPart());
    if (isId())
      return new XMLTypeInfo("http://www.w3.org/TR/REC-xml", "ID");
    return new XMLTypeInfo();
  }

  public boolean checkTypeNSName(int type, String ns, String localName)
  {
    if (type != Node.ATTRIBUTE_NODE)
      return false;
    // A null local name or namespace matches any; a missing namespace compares as "".
    if (localName != null && !localName.equals(getNodeLocalName()))
      return false;
    if (ns != null)
    {
      String myNs = getNamespace();
      return ns.equals((myNs == null) ? "" : myNs);
    }
    return true;
  }

  /**
   * Checks the namespace of the name: the prefix xml needs the XML
   * namespace, xmlns the xmlns namespace, and any prefix a namespace.
   * @exception DOMException NAMESPACE_ERR if it does not hold
   */
  void checkNamespace() throws DOMException
  {
    // The prefix and namespace come with "" turned into null (outside 9.0.2 mode), so a prefix
    // without a namespace fails below.
    String prefix = getPrefix();
    String ns = getNamespaceURI();
    if (prefix == null)
      return;
    if (ns == null
        || (prefix.equals("xml") && !XML_URI.equals(ns))
        || (prefix.equals("xmlns") && !XMLNS_URI.equals(ns)))
      throw new XMLDOMException(DOMException.NAMESPACE_ERR, 21016,
                                XMLDocument.defErr, ns, prefix);
  }

  /**
   * An attribute takes text and entity references as children.
   */
  void checkChildType(int type) throws DOMException
  {
    if (type != Node.TEXT_NODE && type != Node.ENTITY_REFERENCE_NODE)
      throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21003,
                                getXMLError(), XMLUtil.nodeTypeToString(type),
                                XMLUtil.nodeTypeToString(getNodeType()));
  }

  XMLNode xdkCopyNode(XMLDocument doc, int cloneFlags)
  {
    // The copy is made in the target document; the Level 1 and namespace declaration flags are
    // carried over by hand.
    XMLAttr copy = (XMLAttr) doc.createAttribute(getNamespace(), getNodeName(),
                                                 getNodeValue());
    if (isNodeFlag(DOMLEVELONE))
      copy.setNodeFlag(DOMLEVELONE);
    if (isNodeFlag(NSDECL_ATTR))
      copy.setNodeFlag(NSDECL_ATTR);
    // The primitive type goes along only when PRESERVE_TYPE is asked for and one is set.
    if ((cloneFlags & PRESERVE_TYPE) != 0 && getPrimitiveTypeId() != 0)
      copy.setPrimitiveTypeId(getPrimitiveTypeId());
    callUserDataHandlers(getUserDataHandlerOpcode(cloneFlags), copy);
    return copy;
  }

  /**
   * Prints the attribute as name="value".
   */
  void print(XMLOutputStream out, boolean flag) throws IOException
  {
    out.writeChars(getNodeName());
    print1(out, getNodeValue());
  }

  /**
   * Prints ="value" with the characters that may not stand in an
   * attribute value escaped.
   * @param out the stream to print to
   * @param value the attribute value
   */
  static void print1(XMLOutputStream out, String value) throws IOException
  {
    out.write('=');
    out.write('"');
    // A null value prints as "".
    if (value != null)
    {
      int len = value.length();
      for (int i = 0; i < len; i++)
      {
        char ch = value.charAt(i);
        // '>' and '\'' need no escape inside double quotes; tab, newline and CR are written as
        // character references so that a parser reading the output keeps them and does not
        // normalize them to spaces.
        switch (ch)
        {
          case '&':
            out.writeChars("&amp;");
            break;
          case '<':
            out.writeChars("&lt;");
            break;
          case '"':
            out.writeChars("&quot;");
            break;
          case '\t':
            out.writeChars("&#9;");
            break;
          case '\n':
            out.writeChars("&#10;");
            break;
          case '\r':
            out.writeChars("&#13;");
            break;
          default:
            out.write(ch);
        }
      }
    }
    out.write('"');
  }

  void writeNodeInfo(InfosetWriter writer, boolean ns, boolean deep)
  {
    writer.createEvent(10);
    writer.setQName(xdkGetQxName());
    QxName type = xdkGetTypeQxName();
    if (type != null)
      writer.setTypeName(type);
    writer.setPrimitiveTypeId(getPrimitiveTypeId());
    writer.setValue(getNodeValue());
    // Of the node flags, only the specified flag is written.
    writer.setEventFlags(flags & SPECIFIED_ATTR);
    writer.save();
  }

  void readNodeInfo(InfosetReader reader, boolean endEvent)
  {
    QxName qx = (QxName) reader.getQName();
    xdkSetQxName(qx);
    xdkSetNodeValue(reader.getValue());
    // The specified flag is set or cleared from the event flags; the namespace declaration flag is
    // worked out again from the name.
    setNodeFlag(SPECIFIED_ATTR, (reader.getEventFlags() & SPECIFIED_ATTR) != 0);
    if ("xmlns".equals(qx.getLocalPart()) || "xmlns".equals(qx.getPrefix()))
      setNodeFlag(NSDECL_ATTR);
  }

  //-----------------------------------------------------------------------
  // Node Data Accessors
  //-----------------------------------------------------------------------

  XMLNode xdkGetParentNode()
  {
    // The slots of this node start at data[nodeId].
    return (XMLNode) data[(int) nodeId + ATTR_PARENT];
  }

  void xdkSetParentNode(XMLNode node)
  {
    data[(int) nodeId + ATTR_PARENT] = node;
  }

  QxName xdkGetQxName()
  {
    // With XTI data the name comes from the content manager, not the slot.
    if ((flags & DATA_TYPE) == XTI_DATA)
    {
      ContentManager cm = getContentMgr();
      cm.seek(data[NODE_ADDRESS]);
      return cm.getQxName();
    }
    return (QxName) data[(int) nodeId + ATTR_QXNAME];
  }

  void xdkSetQxName(QxName name)
  {
    data[(int) nodeId + ATTR_QXNAME] = name;
  }

  QxName xdkGetTypeQxName()
  {
    // Only a typed node with XDK data has the type slot; otherwise there is no type name.
    if (isNodeFlag(TYPED_NODE) && (flags & DATA_TYPE) == XDK_DATA)
      return (QxName) data[(int) nodeId + ATTR_DATASZ];
    return null;
  }

  /**
   * The node must be typed, or the slot past ATTR_DATASZ is not part of its array.
   */
  void xdkSetTypeQxName(QxName typeName)
  {
    data[(int) nodeId + ATTR_DATASZ] = typeName;
  }

  String xdkGetNodeValue()
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        return (String) data[(int) nodeId + ATTR_VALUE];
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        return cm.getNodeValue();
    }
    return null;
  }

  void xdkSetNodeValue(String value)
  {
    switch (flags & DATA_TYPE)
    {
      case XDK_DATA:
        data[(int) nodeId + ATTR_VALUE] = value;
        break;
      case XTI_DATA:
        ContentManager cm = getContentMgr();
        cm.seek(data[NODE_ADDRESS]);
        cm.setNodeValue(value);
        break;
    }
  }

  XMLNode xdkGetNextNode()
  {
    return (XMLNode) data[(int) nodeId + ATTR_NEXTNODE];
  }

  void xdkSetNextNode(Object node)
  {
    data[(int) nodeId + ATTR_NEXTNODE] = node;
  }

  /**
   * The attribute before this one on the owner element; the attributes
   * are linked one way only, so it is looked up from the first one.
   */
  XMLNode xdkGetPrevNode()
  {
    // Walks the owner's attributes from the first; null when detached or when not found in the
    // owner's list.
    XMLElement owner = (XMLElement) xdkGetParentNode();
    if (owner == null)
      return null;
    XMLNode prev = null;
    XMLNode attr = (XMLNode) owner.xdkGetFirstAttr();
    while (attr != null && attr != this)
    {
      prev = attr;
      attr = attr.xdkGetNextNode();
    }
    return (attr == this) ? prev : null;
  }

  XMLNode xdkGetFirstChild()
  {
    return (XMLNode) data[(int) nodeId + ATTR_FIRSTCHILD];
  }

  void xdkSetFirstChild(Object node)
  {
    data[(int) nodeId + ATTR_FIRSTCHILD] = node;
  }

  XMLNode xdkGetLastChild()
  {
    return (XMLNode) data[(int) nodeId + ATTR_LASTCHILD];
  }

  void xdkSetLastChild(Object node)
  {
    data[(int) nodeId + ATTR_LASTCHILD] = node;
  }

  /**
   * Example: 6 slots for a plain attribute, 7 for a typed one.
   */
  int xdkGetNodeArraySize()
  {
    // a typed attribute keeps its type name in one more slot
    return isNodeFlag(TYPED_NODE) ? ATTR_DATASZ + 1 : ATTR_DATASZ;
  }
}
