/*
 * Exposes an XSDValidator as a push-style SAX ContentHandler. Each event the caller sends goes
 * straight to the validator, which checks it against the JXSchema and passes it through a filter
 * to the handler set by setContentHandler. Errors gather in a shared XMLError and are flushed
 * after every end tag and at the end of the document, so problems are reported as soon as an
 * element closes. getTypeInfoProvider gives a view over the same validator, so its type
 * information follows the events already sent.
 */
package oracle.xml.shade.parser.schema;

import javax.xml.shade.validation.Schema;
import javax.xml.shade.validation.TypeInfoProvider;
import javax.xml.shade.validation.ValidatorHandler;

import oracle.xml.shade.parser.v2.XMLError;

import org.w3c.shade.dom.ls.LSResourceResolver;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;
import org.xml.shade.sax.helpers.XMLFilterImpl;

public class JXValidatorHandler extends ValidatorHandler
                                implements ContentHandler
{
  XSDValidator validator;
  XMLError error;
  ContentHandler chdl;
  LSResourceResolver resolver;
  /**
   * Created on the first setContentHandler and kept, so later calls retarget it instead of adding
   * more handlers to the validator.
   */
  XMLFilterImpl forward;

  JXValidatorHandler(Schema schema)
    throws XSDException, SAXException
    {
      validator = new XSDValidator();
      error = new XMLError();
      validator.setError(error);
      XMLSchema xmlSchema = ((JXSchema)schema).schema;
      if (xmlSchema != null) {
        validator.setXMLSchema(xmlSchema);
      }
    }


  public void setContentHandler(ContentHandler handler)
    {
      this.chdl = handler;
      // The validator receives the handler through one forwarding filter added with
      // addContentHandler. chdl only serves getContentHandler.
      if (forward == null) {
        forward = new XMLFilterImpl();
        validator.addContentHandler(forward);
      }
      // A null handler is accepted; XMLFilterImpl then drops the events it receives.
      forward.setContentHandler(handler);
    }


  public ContentHandler getContentHandler()
    {
      return chdl;
    }


  public void setErrorHandler(ErrorHandler errorHandler)
    {
      validator.setErrorHandler(errorHandler);
    }


  public ErrorHandler getErrorHandler()
    {
      // Reads the handler back from the validator, so it reflects setErrorHandler with no separate
      // field.
      return validator.getErrorHandler();
    }


  public void setResourceResolver(LSResourceResolver resourceResolver)
    {
      resolver = resourceResolver;
    }


  public LSResourceResolver getResourceResolver()
    {
      return resolver;
    }


  public TypeInfoProvider getTypeInfoProvider()
    {
      // A new provider on each call, each reading the same validator.
      return new JXTypeInfoProvider(validator);
    }


  public boolean getFeature(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException();
      }
      else {
        // Any non-null name is unrecognized, here and in the three methods below; a null name
        // gives a NullPointerException with no message.
        throw new SAXNotRecognizedException(name);
      }
    }


  public void setFeature(String name, boolean value)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
          throw new NullPointerException();
      }
      else {
          throw new SAXNotRecognizedException(name);
      }
    }


  public void setProperty(String name, Object object)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException();
      }
      else {
        throw new SAXNotRecognizedException(name);
      }
    }


  public Object getProperty(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException();
      }
      else {
        throw new SAXNotRecognizedException(name);
      }
    }


  public void setDocumentLocator(Locator locator)
    {
      // Passed straight to the validator, as is each event method below.
      validator.setDocumentLocator(locator);
    }


  public void startDocument()
    throws SAXException
    {
      validator.startDocument();
    }


  public void endDocument()
    throws SAXException
    {
      validator.endDocument();
      // the errors gathered in XMLError go to the error handler, as JXValidator flushes them
      error.flushErrors();
    }


  public void startPrefixMapping(String prefix, String uri)
    throws SAXException
    {
      validator.startPrefixMapping(prefix, uri);
    }


  public void endPrefixMapping(String prefix)
    throws SAXException
    {
      validator.endPrefixMapping(prefix);
    }


  public void startElement(String uri, String localName, String qName,
    Attributes atts)
    throws SAXException
    {
      validator.startElement(uri, localName, qName, atts);
    }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
      validator.endElement(uri, localName, qName);
      // Flushing after each end tag reports that element's errors before later events arrive.
      error.flushErrors();
    }

  public void characters(char[] data, int start, int len)
    throws SAXException
    {
      validator.characters(data, start, len);
    }

  public void ignorableWhitespace(char[] data, int start, int len)
    throws SAXException
    {
      validator.ignorableWhitespace(data, start, len);
    }

  public void processingInstruction(String target, String data)
    throws SAXException
    {
      validator.processingInstruction(target, data);
    }

  public void skippedEntity(String name)
    throws SAXException
    {
      validator.skippedEntity(name);
    }
}
