package oracle.xml.shade.parser.v2;

import java.io.IOException;

/**
 * Prints the nodes of a DOM tree. A document prints itself through a print
 * driver; {@link XMLPrintDriver} is the default one, and an application can
 * give its own to change how each kind of node is written.
 */
public interface PrintDriver
{
  /**
   * Sets the encoding the output is written in.
   * @param encoding the encoding name
   */
  public void setEncoding(String encoding) throws IOException;

  /** Prints a document type node. */
  public void printDoctype(DTD doctype) throws IOException;

  /** Prints a document. */
  public void printDocument(XMLDocument doc) throws IOException;

  /** Prints an element and its subtree. */
  public void printElement(XMLElement element) throws IOException;

  /** Prints a document fragment. */
  public void printDocumentFragment(XMLDocumentFragment frag)
    throws IOException;

  /** Prints a text node. */
  public void printTextNode(XMLText text) throws IOException;

  /** Prints a comment. */
  public void printComment(XMLComment comment) throws IOException;

  /** Prints a CDATA section. */
  public void printCDATASection(XMLCDATA cdata) throws IOException;

  /** Prints a processing instruction. */
  public void printProcessingInstruction(XMLPI pi) throws IOException;

  /** Prints an attribute. */
  public void printAttribute(XMLAttr attr) throws IOException;

  /** Prints an entity reference. */
  public void printEntityReference(XMLEntityReference entityRef)
    throws IOException;

  /** Prints the children of a node. */
  public void printChildNodes(XMLNode node) throws IOException;

  /** Prints the attributes of an element. */
  public void printAttributeNodes(XMLElement elem) throws IOException;

  /** Flushes the output. */
  public void flush() throws IOException;

  /** Closes the output. */
  public void close() throws IOException;
}
