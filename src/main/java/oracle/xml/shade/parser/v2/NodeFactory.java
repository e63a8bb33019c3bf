package oracle.xml.shade.parser.v2;

import java.io.Serializable;

import org.w3c.shade.dom.CDATASection;
import org.w3c.shade.dom.Comment;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.ProcessingInstruction;
import org.w3c.shade.dom.Text;

/**
 * Creates the nodes of the documents a parser builds. An application gives
 * the parser a subclass (<code>DOMParser.setNodeFactory</code>) to have its
 * own node classes in the tree; the methods it does not override make the
 * standard nodes. Each method gets the document the node is made in, and
 * the node it returns is moved to the document being built.
 */
public class NodeFactory implements Serializable
{
  public NodeFactory()
  {
  }

  /**
   * Creates the document node.
   * @return the document, null makes the parse fail
   */
  public XMLDocument createDocument()
  {
    // A subclass may return its own XMLDocument subclass.
    return new XMLDocument();
  }

  /**
   * Creates an element.
   * @param doc the document the node is made in
   * @param namespaceURI the namespace of the element, "" for none
   * @param qualifiedName the qualified name
   */
  public XMLElement createElement(XMLDocument doc, String namespaceURI,
                                  String qualifiedName)
  {
    // An NFDocument's createElement calls back into this factory, so calling it here would loop.
    // The base method makes the node directly.
    if (doc instanceof NFDocument)
      return (XMLElement) ((NFDocument) doc).baseCreateElement(namespaceURI,
                                                               qualifiedName);
    return (XMLElement) doc.createElement(namespaceURI, qualifiedName);
  }

  /**
   * Creates an attribute.
   * @param doc the document the node is made in
   * @param namespaceURI the namespace of the attribute, "" for none
   * @param qualifiedName the qualified name
   * @param value the value
   * @return the attribute, or null to leave it out of the element
   */
  public XMLAttr createAttribute(XMLDocument doc, String namespaceURI,
                                 String qualifiedName, String value)
  {
    if (doc instanceof NFDocument)
      return (XMLAttr) ((NFDocument) doc).baseCreateAttribute(namespaceURI,
                                                             qualifiedName,
                                                             value);
    return (XMLAttr) doc.createAttribute(namespaceURI, qualifiedName, value);
  }

  /**
   * Creates a text node.
   * @param doc the document the node is made in
   * @param text the text
   */
  public XMLText createTextNode(XMLDocument doc, String text)
  {
    if (doc instanceof NFDocument)
      return (XMLText) ((NFDocument) doc).baseCreateTextNode(text);
    return (XMLText) doc.createTextNode(text);
  }

  /**
   * Creates a CDATA section.
   * @param doc the document the node is made in
   * @param text the text of the section
   */
  public XMLCDATA createCDATASection(XMLDocument doc, String text)
  {
    if (doc instanceof NFDocument)
      return (XMLCDATA) ((NFDocument) doc).baseCreateCDATASection(text);
    return (XMLCDATA) doc.createCDATASection(text);
  }

  /**
   * Creates a comment.
   * @param doc the document the node is made in
   * @param text the text of the comment
   */
  public XMLComment createComment(XMLDocument doc, String text)
  {
    if (doc instanceof NFDocument)
      return (XMLComment) ((NFDocument) doc).baseCreateComment(text);
    return (XMLComment) doc.createComment(text);
  }

  /**
   * Creates a processing instruction.
   * @param doc the document the node is made in
   * @param target the target
   * @param data the data
   */
  public XMLPI createProcessingInstruction(XMLDocument doc, String target,
                                           String data)
  {
    if (doc instanceof NFDocument)
      return (XMLPI) ((NFDocument) doc).baseCreateProcessingInstruction(target,
                                                                        data);
    return (XMLPI) doc.createProcessingInstruction(target, data);
  }

  /**
   * The document a DocumentBuilder creates its nodes through when this
   * factory is set.
   */
  XMLDocument createNFDocument()
  {
    // Every call makes a new NFDocument bound to this factory.
    return new NFDocument(this);
  }

  /**
   * Document that makes its nodes through a node factory and moves them to
   * the document the factory created last. Its nodes have arrays of their
   * own, so that moving them touches no other node.
   */
  static class NFDocument extends XMLDocument
  {
    private NodeFactory factory;
    /** The document being built */
    private XMLDocument built;

    NFDocument(NodeFactory factory)
    {
      super();
      this.factory = factory;
      // Set before the first node is made here, so that every node made by this document has
      // arrays of its own.
      setNodeFlag(COMPACT_OFF);
    }

    XMLDocument createDocument()
    {
      // Each call replaces the target. Nodes made afterwards are moved to the newest document.
      built = factory.createDocument();
      return built;
    }

    // Moves a node made here to the document being built.
    private XMLNode adopt(XMLNode node)
    {
      // A null node, such as an attribute the factory leaves out, passes through. Nodes made
      // before createDocument stay in this document.
      if (node != null && built != null && node.getDocument() != built)
        node.setDescDocument(built);
      return node;
    }

    Element createElement(String namespaceURI, String qualifiedName)
      throws DOMException
    {
      // A null namespace becomes "", so factory methods always see "" for no namespace.
      return (Element) adopt(factory.createElement(this,
                                 (namespaceURI == null) ? "" : namespaceURI,
                                 qualifiedName));
    }

    org.w3c.shade.dom.Attr createAttribute(String namespaceURI,
                                           String qualifiedName, String value)
      throws DOMException
    {
      return (org.w3c.shade.dom.Attr) adopt(factory.createAttribute(this,
                                 (namespaceURI == null) ? "" : namespaceURI,
                                 qualifiedName, value));
    }

    public Text createTextNode(String text)
    {
      return (Text) adopt(factory.createTextNode(this, text));
    }

    public Text createTextNode(char[] chars, int start, int length)
    {
      // The factory takes a String, so the character range is copied into one.
      return (Text) adopt(factory.createTextNode(this,
                                                 new String(chars, start,
                                                            length)));
    }

    public CDATASection createCDATASection(String text) throws DOMException
    {
      return (CDATASection) adopt(factory.createCDATASection(this, text));
    }

    public Comment createComment(String text)
    {
      return (Comment) adopt(factory.createComment(this, text));
    }

    public ProcessingInstruction createProcessingInstruction(String target,
                                                             String data)
      throws DOMException
    {
      return (ProcessingInstruction)
        adopt(factory.createProcessingInstruction(this, target, data));
    }

    public org.w3c.shade.dom.EntityReference createEntityReference(String name)
      throws DOMException
    {
      // Entity references and the doctype have no factory method. The document makes them and they
      // are moved like the rest.
      return (org.w3c.shade.dom.EntityReference)
        adopt((XMLNode) super.createEntityReference(name));
    }

    DTD createDoctype(String rootName, String publicId, String systemId)
    {
      return (DTD) adopt(super.createDoctype(rootName, publicId, systemId));
    }

    // The node creation of the document itself, for the factory's defaults.

    Element baseCreateElement(String namespaceURI, String qualifiedName)
    {
      // The base methods skip this class's overrides, which would go back to the factory.
      return super.createElement(namespaceURI, qualifiedName);
    }

    org.w3c.shade.dom.Attr baseCreateAttribute(String namespaceURI,
                                               String qualifiedName,
                                               String value)
    {
      return super.createAttribute(namespaceURI, qualifiedName, value);
    }

    Text baseCreateTextNode(String text)
    {
      return super.createTextNode(text);
    }

    CDATASection baseCreateCDATASection(String text)
    {
      return super.createCDATASection(text);
    }

    Comment baseCreateComment(String text)
    {
      return super.createComment(text);
    }

    ProcessingInstruction baseCreateProcessingInstruction(String target,
                                                          String data)
    {
      return super.createProcessingInstruction(target, data);
    }
  }
}
