package oracle.xml.shade.parser.v2;

import oracle.xml.shade.comp.CXMLHandlerBase;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;

/**
 * Passes every SAX content event to each of its content handlers, in the
 * order they were added. Subclasses (schema validator, stream filters) do
 * their own work on an event and then call the method here to pass it on.
 */
public class XMLMultiHandler implements ContentHandler
{
  /** the handlers, exactly as many as there are */
  private ContentHandler[] handlers = new ContentHandler[0];

  public XMLMultiHandler()
  {
  }

  /**
   * Adds a handler at the end of the list. A null handler or one already
   * in the list is not added again.
   */
  public void addContentHandler(ContentHandler handler)
  {
    // Duplicates are found by identity (==), not by equals.
    if (handler == null)
      return;
    for (int i = 0; i < handlers.length; i++)
    {
      if (handlers[i] == handler)
        return;
    }

    // The array grows by one on each add. A new array replaces the old one, so an array already
    // handed out by getContentHandlers is not changed.
    ContentHandler[] tmp = new ContentHandler[handlers.length + 1];
    System.arraycopy(handlers, 0, tmp, 0, handlers.length);
    tmp[handlers.length] = handler;
    handlers = tmp;
  }

  /**
   * Removes a handler from the list; the others keep their order.
   */
  public void removeContentHandler(ContentHandler handler)
  {
    // Matching is by identity. A handler that is not in the list leaves it unchanged. Removing b
    // from [a, b, c] gives [a, c].
    for (int i = 0; i < handlers.length; i++)
    {
      if (handlers[i] == handler)
      {
        ContentHandler[] tmp = new ContentHandler[handlers.length - 1];
        System.arraycopy(handlers, 0, tmp, 0, i);
        System.arraycopy(handlers, i + 1, tmp, i, handlers.length - i - 1);
        handlers = tmp;
        return;
      }
    }
  }

  /**
   * Returns the handlers in the order they receive the events.
   */
  public ContentHandler[] getContentHandlers()
  {
    // This is the array held here, not a copy.
    return handlers;
  }

  public int getNumContentHandlers()
  {
    return handlers.length;
  }

  /**
   * Passes a property (such as the XML declaration values the parser
   * reports) on to the handlers that take properties.
   */
  public void setProperty(String name, Object value)
  {
    for (int i = 0; i < handlers.length; i++)
    {
      // Only CXMLHandlerBase handlers and nested multi-handlers receive properties; other handlers
      // are skipped.
      if (handlers[i] instanceof CXMLHandlerBase)
        ((CXMLHandlerBase)handlers[i]).setProperty(name, value);
      else if (handlers[i] instanceof XMLMultiHandler)
        ((XMLMultiHandler)handlers[i]).setProperty(name, value);
    }
  }

  public void setDocumentLocator(Locator locator)
  {
    // In every dispatch, an exception from one handler stops the event before any later handler
    // receives it.
    for (int i = 0; i < handlers.length; i++)
      handlers[i].setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].startDocument();
  }

  public void endDocument() throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].endDocument();
  }

  public void startPrefixMapping(String prefix, String uri)
    throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].endPrefixMapping(prefix);
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts)
    throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].startElement(uri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].endElement(uri, localName, qName);
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].processingInstruction(target, data);
  }

  public void skippedEntity(String name) throws SAXException
  {
    for (int i = 0; i < handlers.length; i++)
      handlers[i].skippedEntity(name);
  }
}
