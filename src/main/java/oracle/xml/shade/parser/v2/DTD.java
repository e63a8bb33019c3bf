/*
 * Holds a DOCTYPE node and its declarations. The parser or a builder makes declaration nodes
 * through the create methods and registers them with the add methods. These index each node by
 * name in one table per kind and append it to one ordered list. Lookups go through the tables,
 * while printing, copying, serializing and the DOM entity and notation maps walk the ordered list.
 * Root name, ids, sibling links and the infoset offset sit in the shared data array at fixed slots
 * past nodeId. A next sibling read from an infoset is created only when it is first asked for.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.comp.CXMLReader;
import oracle.xml.shade.comp.CXMLWriter;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.w3c.shade.dom.DocumentType;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;

/**
 * The document type node: the DOCTYPE's root name, public and system id, and the
 * declarations of the internal and external subset (element types with their attribute
 * lists, general and parameter entities, notations), which the parser fills and looks up.
 * Declarations from the external subset carry flag 128; flag 65536 marks a DOCTYPE with an
 * internal subset. Name, ids and tree links live in the shared data array at offsets from
 * nodeId; the declarations are kept in tables and in declaration order.
 */
public class DTD extends XMLNode implements DocumentType
{
  public DTD()
  {
    super();
  }

  DTD(XMLDocument doc)
  {
    super(doc);
  }

  DTD(String name)
  {
    super();
    setRootTag(name);
  }

  public short getNodeType()
  {
    return DOCUMENT_TYPE_NODE;
  }

  public String getNodeName()
  {
    return getRootTag();
  }

  public String getName()
  {
    return getRootTag();
  }

  public String getPublicId()
  {
    return xdkGetPublicId();
  }

  public String getSystemId()
  {
    return xdkGetSystemId();
  }

  //------------------------------------------------------------------------
  // root name and ids
  //------------------------------------------------------------------------

  void setRootTag(String name)
  {
    // The root name is stored as an unprefixed QxName whose local and qualified names are both the
    // given name; a null name clears the slot, so getRootTag then returns null.
    xdkSetQxName(name == null ? null : QxNameHash.create("", name, "", name));
  }

  String getRootTag()
  {
    QxName qx = xdkGetQxName();
    return qx == null ? null : qx.getQName();
  }

  //------------------------------------------------------------------------
  // DocumentType
  //------------------------------------------------------------------------

  public NamedNodeMap getEntities()
  {
    // Each call builds a new map over a fresh vector of the matching declarations in declaration
    // order, so later additions are not seen by a map already returned.
    return new DTDDecl(declarations(ENTITY_NODE));
  }

  public NamedNodeMap getNotations()
  {
    return new DTDDecl(declarations(NOTATION_NODE));
  }

  /**
   * Filters the ordered list by node type and skips parameter entities, so the DOM entity map
   * lists only general entities even when a parameter entity has the same name.
   */
  private Vector declarations(int type)
  {
    Vector v = new Vector();
    for (int i = 0; i < children.size(); i++)
    {
      XMLNode n = (XMLNode) children.elementAt(i);
      if (n.getNodeType() != type)
        continue;
      if (n instanceof XMLEntity && ((XMLEntity) n).isParameterEntity())
        continue;
      v.addElement(n);
    }
    return v;
  }

  /**
   * The declarations of the internal subset as text, null when there are none.
   */
  public String getInternalSubset()
  {
    // An IOException from the output stream yields null rather than a partly written subset.
    if (!hasInternalSubset())
      return null;
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    try
    {
      XMLOutputStream out = new XMLOutputStream(pw);
      printDeclarations(out, false);
      out.flush();
    }
    catch (IOException e)
    {
      return null;
    }
    pw.flush();
    return sw.toString();
  }

  /**
   * An element declaration counts when it or one of its attribute declarations is internal; any
   * other declaration counts when it lacks flag 128. An empty list, or one whose every entry is
   * external, gives false, so a DOCTYPE with only an external subset prints no brackets.
   */
  private boolean hasInternalSubset()
  {
    for (int i = 0; i < children.size(); i++)
    {
      XMLNode n = (XMLNode) children.elementAt(i);
      if (n instanceof ElementDecl)
      {
        if (((ElementDecl) n).hasInternalPart())
          return true;
      }
      else if (!n.isNodeFlag(128))
        return true;
    }
    return false;
  }

  //------------------------------------------------------------------------
  // element declarations
  //------------------------------------------------------------------------

  ElementDecl findElementDecl(String name)
  {
    if (name == null)
      return null;
    // Returns null for a name that was never added.
    return (ElementDecl) elementDecls.get(name);
  }

  /**
   * A new declaration of an element type with its own ELEMENT declaration (flag 65536).
   */
  ElementDecl createElementDecl(String name)
  {
    // Type 13 is the type ElementDecl reports from getNodeType; the new declaration is bound to
    // this DTD but is neither indexed nor listed until addElementDecl is called.
    ElementDecl decl = (ElementDecl) getDocument().createNodeFromType((short) 13);
    decl.xdkSetQxName(QxNameHash.create("", name, "", name));
    decl.xdkSetDTD(this);
    decl.setNodeFlag(65536);
    return decl;
  }

  /**
   * A new declaration with the given content type.
   */
  ElementDecl createElementDecl(String name, byte type)
  {
    ElementDecl decl = createElementDecl(name);
    decl.xdkGetContentModel().type = type;
    return decl;
  }

  void addElementDecl(ElementDecl decl)
  {
    decl.xdkSetDTD(this);
    // A later declaration of the same name replaces the earlier one in the table and in the list,
    // and moves to the end. For example, adding a, b and then a again leaves the list as b, a.
    Object old = elementDecls.put(decl.getNodeName(), decl);
    if (old != null)
      children.removeElement(old);
    children.addElement(decl);
  }

  //------------------------------------------------------------------------
  // entities
  //------------------------------------------------------------------------

  Node findEntity(String name, boolean isPE)
  {
    if (name == null)
      return null;
    // General and parameter entities use separate tables, so an entity x and a parameter entity %x
    // can both be declared and looked up.
    return (Node) (isPE ? paramEntities : entities).get(name);
  }

  XMLEntity createEntityDecl(String name, boolean isPE)
  {
    XMLEntity ent = (XMLEntity) getDocument().createNodeFromType(ENTITY_NODE);
    ent.xdkSetQxName(QxNameHash.create("", name, "", name));
    if (isPE)
      ent.setNodeFlag(XMLEntity.PARAMETER_ENTITY);
    ent.xdkSetDTD(this);
    return ent;
  }

  void addEntity(XMLEntity ent, boolean isPE)
  {
    ent.xdkSetDTD(this);
    // Replacement works as for element declarations, within the table of the entity's kind.
    Object old = (isPE ? paramEntities : entities).put(ent.getNodeName(), ent);
    if (old != null)
      children.removeElement(old);
    children.addElement(ent);
  }

  //------------------------------------------------------------------------
  // notations
  //------------------------------------------------------------------------

  Node findNotation(String name)
  {
    if (name == null)
      return null;
    return (Node) notations.get(name);
  }

  XMLNotation createNotationDecl(String name)
  {
    XMLNotation not = (XMLNotation) getDocument().createNodeFromType(NOTATION_NODE);
    not.xdkSetQxName(QxNameHash.create("", name, "", name));
    not.xdkSetDTD(this);
    return not;
  }

  void addNotation(XMLNotation not)
  {
    not.xdkSetDTD(this);
    // A notation of the same name replaces the earlier one and moves to the end of the list.
    Object old = notations.put(not.getNodeName(), not);
    if (old != null)
      children.removeElement(old);
    children.addElement(not);
  }

  /**
   * All declarations, in the order they were made.
   */
  Vector xdkGetDTDChildren()
  {
    // The live list is returned, so a caller that changes it also changes what is printed, copied
    // and serialized, while the name tables stay as they were.
    return children;
  }

  //------------------------------------------------------------------------
  // printing, copying, serializing
  //------------------------------------------------------------------------

  /**
   * Prints the DOCTYPE with its internal subset, or with extOnly the declarations of the
   * external subset alone (as an external DTD file).
   */
  void print(XMLOutputStream out, boolean extOnly) throws IOException
  {
    if (extOnly)
    {
      printDeclarations(out, true);
      return;
    }

    out.writeChars("<!DOCTYPE " + getRootTag());
    // A public id takes precedence: PUBLIC is written with both ids, SYSTEM only when there is no
    // public id, and with neither id the DOCTYPE carries only its root name.
    String pubId = getPublicId(), sysId = getSystemId();
    if (pubId != null)
    {
      out.writeChars(" PUBLIC ");
      out.writeQuotedString(pubId);
      out.writeChars(" ");
      out.writeQuotedString(sysId);
    }
    else if (sysId != null)
    {
      out.writeChars(" SYSTEM ");
      out.writeQuotedString(sysId);
    }

    // The brackets are written only when at least one declaration belongs to the internal subset.
    if (hasInternalSubset())
    {
      out.writeChars(" [");
      out.writeNewLine();
      printDeclarations(out, false);
      out.writeChars("]");
    }
    out.writeChars(">");
    out.writeNewLine();
  }

  private void printDeclarations(XMLOutputStream out, boolean extOnly) throws IOException
  {
    // Each declaration decides from extOnly whether it belongs to this pass, so one loop prints
    // either subset; entries of other classes are skipped.
    for (int i = 0; i < children.size(); i++)
    {
      Object n = children.elementAt(i);
      if (n instanceof ElementDecl)
        ((ElementDecl) n).print(out, extOnly);
      else if (n instanceof XMLEntity)
        ((XMLEntity) n).print(out, extOnly);
      else if (n instanceof XMLNotation)
        ((XMLNotation) n).print(out, extOnly);
    }
  }

  XMLNode xdkCopyNode(XMLDocument doc, int depth)
  {
    // The copy gets its own name tables and list: each declaration is copied into the target
    // document and registered through addDeclaration in the original order.
    DTD copy = (DTD) doc.createNodeFromType(DOCUMENT_TYPE_NODE);
    copy.xdkSetQxName(xdkGetQxName());
    copy.xdkSetSystemId(xdkGetSystemId());
    copy.xdkSetPublicId(xdkGetPublicId());
    copy.setNodeFlag(65536, isNodeFlag(65536));

    for (int i = 0; i < children.size(); i++)
    {
      XMLNode n = (XMLNode) children.elementAt(i);
      XMLNode c = n.xdkCopyNode(doc, depth);
      copy.addDeclaration(c);
    }

    // Handlers run after the copy is complete, with an opcode derived from depth.
    callUserDataHandlers(getUserDataHandlerOpcode(depth), copy);
    return copy;
  }

  private void addDeclaration(XMLNode n)
  {
    if (n instanceof ElementDecl)
      addElementDecl((ElementDecl) n);
    else if (n instanceof XMLEntity)
      addEntity((XMLEntity) n, ((XMLEntity) n).isParameterEntity());
    else if (n instanceof XMLNotation)
      addNotation((XMLNotation) n);
  }

  public void writeNodeInfo(InfosetWriter writer, boolean dumpAll, boolean control)
  {
    // Only a CXMLWriter receives a record; any other writer gets nothing for the DOCTYPE.
    if (!(writer instanceof CXMLWriter))
      return;

    try
    {
      CXMLWriter out = (CXMLWriter) writer;
      // Record layout: token, root name, system id, public id, internal subset flag, then
      // the count of declarations, each as its node type and its own record.
      out.writeByte(31);
      out.writeUTF(getRootTag());
      out.writeUTF(getSystemId());
      out.writeUTF(getPublicId());
      out.writeBoolean(isNodeFlag(65536));
      out.writeInt(children.size());
      for (int i = 0; i < children.size(); i++)
      {
        XMLNode n = (XMLNode) children.elementAt(i);
        // The node type precedes each record so that readNodeInfo can create a node of the right
        // class before reading it.
        out.writeShort(n.getNodeType());
        n.writeNodeInfo(writer, dumpAll, control);
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  public void readNodeInfo(InfosetReader reader, boolean endEvent)
  {
    if (!(reader instanceof CXMLReader))
    {
      // Other readers build the whole DOCTYPE themselves; it is copied in.
      DTD dtd = reader.getDoctype();
      // There is nothing to copy when the reader has no doctype, or when its doctype is this node.
      if (dtd == null || dtd == this)
        return;
      setRootTag(dtd.getRootTag());
      xdkSetSystemId(dtd.getSystemId());
      xdkSetPublicId(dtd.getPublicId());
      setNodeFlag(65536, dtd.isNodeFlag(65536));
      Vector decls = dtd.xdkGetDTDChildren();
      for (int i = 0; i < decls.size(); i++)
        addDeclaration(((XMLNode) decls.elementAt(i)).xdkCopyNode(getDocument(),
                                                              IMPORT_NODE | DEEP_COPY));
      return;
    }

    try
    {
      CXMLReader in = (CXMLReader) reader;
      // The token byte, 31 when written by writeNodeInfo, is skipped; the fields after it must be
      // read in the order they were written.
      in.readByte();
      setRootTag(in.readUTF());
      xdkSetSystemId(in.readUTF());
      xdkSetPublicId(in.readUTF());
      setNodeFlag(65536, in.readBoolean());
      int n = in.readInt();
      XMLDocument doc = getDocument();
      for (int i = 0; i < n; i++)
      {
        short type = (short) in.readShort();
        // A type for which no node can be created ends the loop, and the remaining declaration
        // records are left unread.
        XMLNode c = doc.createNodeFromType(type);
        if (c == null)
          break;
        c.readNodeInfo(reader, true);
        addDeclaration(c);
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  //------------------------------------------------------------------------
  // data array
  //------------------------------------------------------------------------

  XMLNode xdkGetParentNode()
  {
    // Every slot is nodeId plus a fixed offset, and the DTD_ constants below lay out its eight
    // slots.
    return (XMLNode) data[(int) nodeId + DTD_PARENT];
  }

  void xdkSetParentNode(XMLNode node)
  {
    data[(int) nodeId + DTD_PARENT] = node;
  }

  QxName xdkGetQxName()
  {
    return (QxName) data[(int) nodeId + DTD_QXNAME];
  }

  void xdkSetQxName(QxName qx)
  {
    data[(int) nodeId + DTD_QXNAME] = qx;
  }

  XMLNode xdkGetNextNode()
  {
    Object next = data[(int) nodeId + DTD_NEXTNODE];
    // Without flag 2048 the slot holds the next node itself, or null.
    if (!isNodeFlag(2048))
      return (XMLNode) next;

    Object offset;
    // A NodeReference whose node was dropped still has the offset to
    // read it again from.
    if (next instanceof NodeReference)
    {
      NodeReference ref = (NodeReference) next;
      Object node = ref.get();
      if (node != null)
        return (XMLNode) node;
      offset = ref.offset;
    }
    else if (next instanceof XMLNode)
      return (XMLNode) next;
    else if (next == null)
      return null;
    else
      offset = next;

    // The sibling is built from the stored offset with the reader this DTD was read with, and it
    // gets the same parent.
    XMLNode parent = xdkGetParentNode();
    XMLDocument doc = getDocument();
    XMLNode node = doc.createNodeFromOffset(offset, xdkGetReader(), parent);

    parent.updateNext();
    // In a scalable document the link is a NodeReference that keeps the offset, so the node can be
    // dropped and read again later; otherwise the node is linked directly. Either way it also
    // becomes the parent's last child.
    if (doc.scalable)
    {
      NodeReference ref = new NodeReference(node, offset);
      xdkSetNextNode(ref);
      parent.xdkSetLastChild(ref);
    }
    else
    {
      xdkSetNextNode(node);
      parent.xdkSetLastChild(node);
    }
    node.xdkSetParentNode(parent);
    // Without document flag 2097152, the new node also records this DTD as its previous sibling.
    if (!doc.isNodeFlag(2097152))
      node.xdkSetPrevNode(this);

    // The handler may change the slot, so it is read again.
    if (doc.nodeHandler != null)
    {
      doc.nodeHandler.reportNodeRead(node);
      return xdkGetNextNode();
    }
    return node;
  }

  void xdkSetNextNode(Object node)
  {
    // A hard link to a node keeps this node in a scalable document.
    if (isScalable() && node instanceof XMLNode)
      xdkKeepNode();
    data[(int) nodeId + DTD_NEXTNODE] = node;
  }

  XMLNode xdkGetPrevNode()
  {
    return (XMLNode) data[(int) nodeId + DTD_PREVNODE];
  }

  void xdkSetPrevNode(XMLNode node)
  {
    data[(int) nodeId + DTD_PREVNODE] = node;
  }

  String xdkGetSystemId()
  {
    return (String) data[(int) nodeId + DTD_SYSID];
  }

  void xdkSetSystemId(String sysId)
  {
    data[(int) nodeId + DTD_SYSID] = sysId;
  }

  String xdkGetPublicId()
  {
    return (String) data[(int) nodeId + DTD_PUBID];
  }

  void xdkSetPublicId(String pubId)
  {
    data[(int) nodeId + DTD_PUBID] = pubId;
  }

  int xdkGetNodeArraySize()
  {
    return DTD_DATASZ;
  }

  Object xdkGetOffset()
  {
    return data[(int) nodeId + DTD_OFFSET];
  }

  InfosetReader2 xdkGetReader()
  {
    return (InfosetReader2) data[(int) nodeId + DTD_READER];
  }

  void xdkSetOffset(Object offset, InfosetReader reader)
  {
    data[(int) nodeId + DTD_OFFSET] = offset;
    // A null reader leaves the stored reader in place, so the offset can be changed alone.
    if (reader != null)
      data[(int) nodeId + DTD_READER] = reader;
  }

  /**
   * There is one name table per kind of declaration; each indexes entries of children, and the
   * capacities only size the tables at the start.
   */
  private final Hashtable elementDecls = new Hashtable(20);
  private final Hashtable entities = new Hashtable(20);
  private final Hashtable paramEntities = new Hashtable(10);
  private final Hashtable notations = new Hashtable(10);
  /**
   * Holds every declaration in the order it was added, with each replaced one removed; printing,
   * copying, serializing and the DOM maps walk this list.
   */
  private final Vector children = new Vector();

  private static final int DTD_PARENT   = 0;
  private static final int DTD_QXNAME   = 1;
  private static final int DTD_NEXTNODE = 2;
  private static final int DTD_PREVNODE = 3;
  private static final int DTD_SYSID    = 4;
  private static final int DTD_PUBID    = 5;
  // The offset and reader of a node read from an infoset; few enough DTDs to keep them always.
  private static final int DTD_OFFSET   = 6;
  private static final int DTD_READER   = 7;
  private static final int DTD_DATASZ   = 8;
}
