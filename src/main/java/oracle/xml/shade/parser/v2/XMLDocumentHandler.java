package oracle.xml.shade.parser.v2;

import org.xml.shade.sax.DocumentHandler;
import org.xml.shade.sax.SAXException;

/**
 * A SAX 1 document handler extended with the events this parser reports
 * beyond SAX 1: namespace-aware element names with typed attribute lists,
 * the XML and text declarations, the document type, CDATA sections and
 * comments. Handlers can be chained through setHandler.
 */
public interface XMLDocumentHandler extends DocumentHandler
{
  /**
   * Receives the XML declaration of the document.
   */
  public void setXMLDecl(String version, String encoding, String standalone)
    throws SAXException;

  /**
   * Receives the text declaration of an external parsed entity.
   */
  public void setTextDecl(String version, String encoding)
    throws SAXException;

  /**
   * Receives the document type; the events up to endDoctype belong to it.
   */
  public void setDoctype(DTD dtd) throws SAXException;

  /**
   * Ends the document type started by setDoctype.
   */
  public void endDoctype() throws SAXException;

  /**
   * Receives the start of an element with its expanded name and attributes.
   */
  public void startElement(NSName elem, SAXAttrList attrlist)
    throws SAXException;

  /**
   * Receives the end of an element with its expanded name.
   */
  public void endElement(NSName elem) throws SAXException;

  /**
   * Receives the text of a CDATA section.
   */
  public void cDATASection(char[] ch, int start, int length)
    throws SAXException;

  /**
   * Receives the text of a comment.
   */
  public void comment(String data) throws SAXException;

  /**
   * Sets the error object that reports this handler's errors.
   */
  public void setError(XMLError err) throws SAXException;

  /**
   * Sets the schema that the document being handled is validated against.
   */
  public void setXMLSchema(Object schema) throws SAXException;

  /**
   * Sets the handler that receives the events after this one.
   */
  public void setHandler(XMLDocumentHandler handler) throws SAXException;

  /**
   * Returns the handler set through setHandler, or null.
   */
  public XMLDocumentHandler getHandler();
}
