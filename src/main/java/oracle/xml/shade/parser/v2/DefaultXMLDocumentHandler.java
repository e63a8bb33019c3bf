/*
 * Forms one link of a handler chain: each event received through the SAX 1, SAX 2 or this parser's
 * own interface goes on to the next handler when one is set. SAX 2 element events go unchanged to
 * a next handler that is also a ContentHandler. For any other next handler, the names go into one
 * reused NSName and the attributes into one reused SAXAttrList, so that handler must not keep them
 * past the call. Prefix mappings and skipped entities have no place in XMLDocumentHandler and are
 * dropped unless the next handler is a ContentHandler.
 */
package oracle.xml.shade.parser.v2;

import oracle.xml.shade.util.NSNameImpl;

import org.xml.shade.sax.AttributeList;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;

/**
 * Base class for document handlers. Every event is passed on unchanged to
 * the next handler set through setHandler, and dropped when none is set, so
 * a subclass overrides only the events it works on. SAX 2 element events
 * reach a next handler that is no ContentHandler as NSName and SAXAttrList.
 */
public class DefaultXMLDocumentHandler implements XMLDocumentHandler, ContentHandler
{
  /** next handler in the chain, or null */
  private XMLDocumentHandler nextHandler;

  /** name and attribute list reused to pass SAX 2 element events on */
  private NSNameImpl  elemName;
  /**
   * Created with room for four attributes, and only when a SAX 2 start event has to be converted.
   */
  private SAXAttrList attrList;

  public DefaultXMLDocumentHandler()
  {
  }

  public void setHandler(XMLDocumentHandler handler) throws SAXException
  {
    // The handler can be replaced between events; every later event goes to the new one.
    this.nextHandler = handler;
  }

  public XMLDocumentHandler getHandler()
  {
    return nextHandler;
  }

  public void setError(XMLError err) throws SAXException
  {
    if (nextHandler != null)
      nextHandler.setError(err);
  }

  public void setXMLSchema(Object schema) throws SAXException
  {
    if (nextHandler != null)
      nextHandler.setXMLSchema(schema);
  }

  // Events shared by SAX 1 and SAX 2

  public void setDocumentLocator(Locator locator)
  {
    if (nextHandler != null)
      nextHandler.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException
  {
    if (nextHandler != null)
      nextHandler.startDocument();
  }

  public void endDocument() throws SAXException
  {
    if (nextHandler != null)
      nextHandler.endDocument();
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.processingInstruction(target, data);
  }

  // SAX 1 element events

  public void startElement(String name, AttributeList atts)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.startElement(name, atts);
  }

  public void endElement(String name) throws SAXException
  {
    if (nextHandler != null)
      nextHandler.endElement(name);
  }

  // SAX 2 events

  public void startPrefixMapping(String prefix, String uri)
    throws SAXException
  {
    // The instanceof test is false for null, so this also covers the case of no next handler.
    if (nextHandler instanceof ContentHandler)
      ((ContentHandler)nextHandler).startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
    if (nextHandler instanceof ContentHandler)
      ((ContentHandler)nextHandler).endPrefixMapping(prefix);
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts)
    throws SAXException
  {
    if (nextHandler == null)
      return;

    if (nextHandler instanceof ContentHandler)
      ((ContentHandler)nextHandler).startElement(uri, localName, qName, atts);
    else
    {
      if (attrList == null)
        attrList = new SAXAttrList(4);
      // The reused list is passed to createSAXAttrList together with the SAX 2 attributes, and
      // setElemName fills the reused name, so the next element event overwrites both.
      nextHandler.startElement(setElemName(uri, localName, qName),
                               XMLContentHandler.createSAXAttrList(atts, attrList));
    }
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (nextHandler == null)
      return;

    // The end event converts its names into the same reused NSName that the start event used.
    if (nextHandler instanceof ContentHandler)
      ((ContentHandler)nextHandler).endElement(uri, localName, qName);
    else
      nextHandler.endElement(setElemName(uri, localName, qName));
  }

  public void skippedEntity(String name) throws SAXException
  {
    // Dropped like prefix mappings when the next handler cannot take it.
    if (nextHandler instanceof ContentHandler)
      ((ContentHandler)nextHandler).skippedEntity(name);
  }

  // Events of this parser

  public void setXMLDecl(String version, String encoding, String standalone)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.setXMLDecl(version, encoding, standalone);
  }

  public void setTextDecl(String version, String encoding)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.setTextDecl(version, encoding);
  }

  public void setDoctype(DTD dtd) throws SAXException
  {
    if (nextHandler != null)
      nextHandler.setDoctype(dtd);
  }

  public void endDoctype() throws SAXException
  {
    if (nextHandler != null)
      nextHandler.endDoctype();
  }

  public void startElement(NSName elem, SAXAttrList attrlist)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.startElement(elem, attrlist);
  }

  public void endElement(NSName elem) throws SAXException
  {
    if (nextHandler != null)
      nextHandler.endElement(elem);
  }

  public void cDATASection(char[] ch, int start, int length)
    throws SAXException
  {
    if (nextHandler != null)
      nextHandler.cDATASection(ch, start, length);
  }

  public void comment(String data) throws SAXException
  {
    if (nextHandler != null)
      nextHandler.comment(data);
  }

  /**
   * Fills the reused name from the parts of a SAX 2 name. The prefix is
   * the part of qName before the colon.
   */
  private NSName setElemName(String uri, String localName, String qName)
  {
    if (elemName == null)
      elemName = new NSNameImpl();

    // Missing parts are filled from the others: a null uri becomes empty, an empty qName is
    // replaced by localName, and an empty localName is taken from qName. For example, a null uri
    // with localName "a" and an empty qName gives uri "" and qName "a".
    if (uri == null)
      uri = "";
    if (qName == null || qName.length() == 0)
      qName = localName;
    if (localName == null || localName.length() == 0)
      localName = XMLContentHandler.localPart(qName);

    elemName.set(XMLContentHandler.prefixPart(qName), localName, qName, uri);
    return elemName;
  }
}
