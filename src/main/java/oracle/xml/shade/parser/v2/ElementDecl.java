package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.Vector;

import oracle.xml.shade.comp.CXMLReader;
import oracle.xml.shade.comp.CXMLWriter;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.w3c.shade.dom.NamedNodeMap;

/**
 * An element type declaration node: the element's content model and the attribute
 * declarations of its ATTLISTs, with the checks the validating parser and the DOM make
 * against them. Flag 65536 marks an element that has its own ELEMENT declaration (not only
 * an ATTLIST); flag EXTERNAL a declaration from the external subset. The DTD, name and the list
 * of attribute declarations live in the shared data array at offsets from nodeId.
 */
class ElementDecl extends XMLNode implements XMLConstants
{
  ElementDecl(XMLDocument doc)
  {
    super(doc);
    contentModel = new ContentModel();
    // A new declaration accepts any content until a model is set on it.
    contentModel.type = ContentModel.ANY;
  }

  public short getNodeType()
  {
    return 13;
  }

  public String getNodeName()
  {
    // The low three bits of flags choose where the name is kept. 1 reads the QxName in the data
    // array, 2 asks xdbGetNodeName, and any other value gives null.
    switch (flags & 7)
    {
    case 1:
      QxName qx = xdkGetQxName();
      return qx == null ? null : qx.getQName();
    case 2:
      return xdbGetNodeName(xdbGetCtx(), nodeId);
    }
    return null;
  }

  ContentModel xdkGetContentModel()
  {
    return contentModel;
  }

  /**
   * One of ContentModel.EMPTY, ANY, MIXED or ELEMENTS.
   */
  int getContentType()
  {
    return contentModel.type;
  }

  //------------------------------------------------------------------------
  // content checks
  //------------------------------------------------------------------------

  /**
   * Moves the element's parse state over a child (an element name or "PCDATA"); false
   * when the content model does not allow it there.
   */
  boolean checkContent(ParserState state, String name) throws XMLParseException
  {
    // Without an automaton (EMPTY, ANY, or a model with no transition table), only EMPTY rejects a
    // child.
    if (!hasAutomaton())
      return contentModel.type != ContentModel.EMPTY;
    return contentModel.checkContent(state, name);
  }

  boolean checkAcceptState(ParserState state) throws XMLParseException
  {
    if (!hasAutomaton())
      return true;
    return contentModel.checkAcceptState(state);
  }

  /**
   * Names of the elements allowed in the given state.
   */
  Vector expectedElements(int state)
  {
    // A negative state has no expected elements, so it gives an empty list.
    if (!hasAutomaton() || state < 0)
      return new Vector();
    return contentModel.expectedElements(state);
  }

  /**
   * Names of the elements allowed after the present children of the element.
   */
  Vector expectedElements(XMLElement element)
  {
    if (!hasAutomaton())
      return new Vector();
    return contentModel.expectedElements(element, xdkGetDTD());
  }

  /**
   * Whether the children of the element match the content model (and theirs, theirs).
   */
  boolean validateContent(XMLElement element)
  {
    switch (contentModel.type)
    {
    case ContentModel.ANY:
      return true;
    case ContentModel.EMPTY:
      // EMPTY content still allows comments and processing instructions. Any other child fails,
      // whitespace text included.
      for (XMLNode c = (XMLNode) element.getFirstChild(); c != null;
           c = (XMLNode) c.getNextSibling())
      {
        short t = c.getNodeType();
        if (t != COMMENT_NODE && t != PROCESSING_INSTRUCTION_NODE)
          return false;
      }
      return true;
    }
    // A MIXED or ELEMENTS model with no transition table passes every element.
    if (!hasAutomaton())
      return true;
    return contentModel.validateContent(element, xdkGetDTD());
  }

  private boolean hasAutomaton()
  {
    return (contentModel.type == ContentModel.MIXED || contentModel.type == ContentModel.ELEMENTS)
      && contentModel.dTrans != null;
  }

  //------------------------------------------------------------------------
  // attribute declarations
  //------------------------------------------------------------------------

  /**
   * The attribute declarations as a read-only map, null when there are none.
   */
  NamedNodeMap getAttrDecls()
  {
    Vector v = xdkGetAttrDecls();
    if (v == null || v.size() == 0)
      return null;
    // The map is cached until addAttrDecl or removeAttrDeclAt clears it. Any other change to the
    // vector must also set attrMap to null.
    if (attrMap == null)
      attrMap = new DTDDecl(v);
    return attrMap;
  }

  AttrDecl findAttrDecl(String name)
  {
    int i = getAttrDeclIndex(name);
    return i < 0 ? null : (AttrDecl) xdkGetAttrDecls().elementAt(i);
  }

  /**
   * A linear search by node name where the first match wins. A null name or no list gives -1.
   */
  int getAttrDeclIndex(String name)
  {
    Vector v = xdkGetAttrDecls();
    if (v == null || name == null)
      return -1;
    for (int i = 0, n = v.size(); i < n; i++)
      if (name.equals(((AttrDecl) v.elementAt(i)).getNodeName()))
        return i;
    return -1;
  }

  void addAttrDecl(AttrDecl decl)
  {
    Vector v = xdkGetAttrDecls();
    if (v == null)
    {
      v = new Vector();
      xdkSetAttrDecls(v);
    }
    // The declaration's parent and DTD become this one's without a check of where it was before.
    decl.xdkSetParentNode(this);
    decl.xdkSetDTD(xdkGetDTD());
    v.addElement(decl);
    attrMap = null;
  }

  void removeAttrDeclAt(int index)
  {
    Vector v = xdkGetAttrDecls();
    if (v == null || index < 0 || index >= v.size())
      return;
    AttrDecl decl = (AttrDecl) v.elementAt(index);
    v.removeElementAt(index);
    // The removed declaration loses its parent but keeps its DTD.
    decl.xdkSetParentNode(null);
    attrMap = null;
  }

  /**
   * Whether something of this declaration belongs to the internal subset.
   */
  boolean hasInternalPart()
  {
    // A placeholder made only by external ATTLISTs has no internal part. Its own internal ELEMENT
    // declaration or any internal attribute declaration counts as one.
    if (isNodeFlag(65536) && !isNodeFlag(EXTERNAL))
      return true;
    Vector v = xdkGetAttrDecls();
    if (v != null)
      for (int i = 0; i < v.size(); i++)
        if (!((AttrDecl) v.elementAt(i)).isNodeFlag(EXTERNAL))
          return true;
    return false;
  }

  //------------------------------------------------------------------------
  // printing, copying, serializing
  //------------------------------------------------------------------------

  /**
   * Prints the ELEMENT declaration and the attribute declarations that belong to the pass
   * (external subset or internal one).
   */
  void print(XMLOutputStream ops, boolean extOnly) throws IOException
  {
    // print runs once per subset. The ELEMENT line is written only in the pass that matches
    // EXTERNAL, and only for an element with its own declaration. Each attribute declaration
    // decides for itself.
    if (isNodeFlag(65536) && extOnly == isNodeFlag(EXTERNAL))
    {
      ops.writeChars("<!ELEMENT ");
      ops.writeChars(getNodeName() + " ");
      contentModel.print(ops);
      ops.writeChars(">");
      ops.writeNewLine();
    }

    Vector v = xdkGetAttrDecls();
    if (v != null)
      for (int i = 0; i < v.size(); i++)
        ((AttrDecl) v.elementAt(i)).print(ops, extOnly);
  }

  XMLNode xdkCopyNode(XMLDocument target, int deep)
  {
    ElementDecl decl = (ElementDecl) target.createNodeFromType((short) 13);
    decl.xdkSetQxName(xdkGetQxName());
    decl.xdkSetDTD(xdkGetDTD());
    // the content model is not changed after it is parsed, so both share it
    decl.contentModel = contentModel;
    // Both flags are copied, so the copy prints in the same subset as the original.
    decl.setNodeFlag(65536, isNodeFlag(65536));
    decl.setNodeFlag(EXTERNAL, isNodeFlag(EXTERNAL));

    Vector v = xdkGetAttrDecls();
    if (v != null)
      for (int i = 0; i < v.size(); i++)
        decl.addAttrDecl((AttrDecl) ((AttrDecl) v.elementAt(i)).xdkCopyNode(target, deep));

    // User data handlers see the copy only after its attribute declarations are added.
    callUserDataHandlers(getUserDataHandlerOpcode(deep), decl);
    return decl;
  }

  void writeNodeInfo(InfosetWriter writer, boolean dumpAll, boolean control)
  {
    if (!(writer instanceof CXMLWriter))
      return;

    try
    {
      CXMLWriter out = (CXMLWriter) writer;
      // Record layout: token, name, content type, content model, flags, then the count of
      // attribute declarations and their records. readNodeInfo reads it in this order.
      out.writeByte(0x13);
      out.writeUTF(getNodeName());
      out.writeByte(contentModel.type);
      out.writeUTF(contentModel.getStringValue());
      out.writeBoolean(isNodeFlag(65536));
      out.writeBoolean(isNodeFlag(EXTERNAL));

      Vector v = xdkGetAttrDecls();
      int n = (v == null) ? 0 : v.size();
      // The count is written as 16 bits and read back signed, so a record holds at most 32767
      // attribute declarations.
      out.writeShort(n);
      for (int i = 0; i < n; i++)
        ((AttrDecl) v.elementAt(i)).writeNodeInfo(writer, dumpAll, control);
    }
    catch (IOException e)
    {
      // The InfosetWriter method declares no IOException, so it is wrapped.
      throw new RuntimeException(e);
    }
  }

  void readNodeInfo(InfosetReader reader, boolean dumpAll)
  {
    if (!(reader instanceof CXMLReader))
      return;

    try
    {
      CXMLReader in = (CXMLReader) reader;
      // The token byte is skipped without being checked.
      in.readByte();
      String qname = in.readUTF();
      // The name comes back with no prefix or namespace, as DTDBuilder creates it.
      xdkSetQxName(QxNameHash.create("", qname, "", qname));

      byte type = in.readByte();
      String model = in.readUTF();
      contentModel = new ContentModel();
      // Only MIXED and ELEMENTS are rebuilt from their written string. EMPTY and ANY need only the
      // type, and their string is ignored.
      if (type == ContentModel.MIXED || type == ContentModel.ELEMENTS)
        contentModel.parseContentModel(model);
      else
        contentModel.type = type;

      setNodeFlag(65536, in.readBoolean());
      setNodeFlag(EXTERNAL, in.readBoolean());

      int n = in.readShort();
      for (int i = 0; i < n; i++)
      {
        AttrDecl ad = (AttrDecl) getDocument().createNodeFromType((short) 14);
        ad.readNodeInfo(reader, dumpAll);
        addAttrDecl(ad);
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

  DTD xdkGetDTD()
  {
    // Slots are offsets from nodeId, and xdkGetNodeArraySize reserves ELEMDECL_DATASZ of them.
    return (DTD) data[(int) nodeId + ELEMDECL_DTD];
  }

  void xdkSetDTD(DTD dtd)
  {
    data[(int) nodeId + ELEMDECL_DTD] = dtd;
  }

  QxName xdkGetQxName()
  {
    return (QxName) data[(int) nodeId + ELEMDECL_QXNAME];
  }

  void xdkSetQxName(QxName qname)
  {
    data[(int) nodeId + ELEMDECL_QXNAME] = qname;
  }

  Vector xdkGetAttrDecls()
  {
    return (Vector) data[(int) nodeId + ELEMDECL_ATTRDECLS];
  }

  void xdkSetAttrDecls(Vector v)
  {
    data[(int) nodeId + ELEMDECL_ATTRDECLS] = v;
  }

  int xdkGetNodeArraySize()
  {
    return ELEMDECL_DATASZ;
  }

  ContentModel contentModel;

  // map over the attribute declarations, made again after a change
  private transient DTDDecl attrMap;

  private static final int ELEMDECL_DTD       = 0;
  private static final int ELEMDECL_QXNAME    = 1;
  private static final int ELEMDECL_ATTRDECLS = 2;
  private static final int ELEMDECL_DATASZ    = 3;
}
