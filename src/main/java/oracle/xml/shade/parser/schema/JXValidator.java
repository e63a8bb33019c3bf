/*
 * Validates a DOM or SAX source against a JXSchema using one XSDValidator that is created at
 * construction and reused by every call. A DOM source is checked by walking its element with
 * validateContent. A SAX source is parsed with the XSDValidator installed as the reader's content
 * handler, and an optional SAXResult handler receives the same events. Errors collect in the
 * shared XMLError and are flushed at the end of each pass. Any failure surfaces as a SAXException
 * carrying only the original message.
 */
package oracle.xml.shade.parser.schema;

import java.io.IOException;

import javax.xml.shade.transform.Result;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.dom.DOMResult;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXResult;
import javax.xml.shade.transform.sax.SAXSource;
import javax.xml.shade.validation.Schema;
import javax.xml.shade.validation.Validator;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLNode;

import org.w3c.shade.dom.ls.LSResourceResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;
import org.xml.shade.sax.XMLReader;

public class JXValidator extends Validator
{
  /**
   * Receives the events of every pass; its error handler is the one set through setErrorHandler.
   */
  XSDValidator validator;
  LSResourceResolver resolver;
  XMLError error;

  JXValidator(Schema schema)
    throws XSDException, SAXException
    {
      validator = new XSDValidator();
      error = new XMLError();
      validator.setError(error);
      // Works only for a Schema made by this package; a null schema field, as from newSchema(),
      // leaves the validator without a schema.
      XMLSchema xmlSchema = ((JXSchema)schema).schema;
      if (xmlSchema != null) {
        validator.setXMLSchema(xmlSchema);
      }
    }
  public void reset()
    {
      validator.reset();
    }

  public void validate(Source source)
    throws SAXException, IOException
    {
      validate(source, null);
    }

  public void validate(Source source, Result result)
    throws SAXException, IOException
    {
      // A DOMSource with no result or with a DOMResult takes the DOM branch; otherwise the source
      // must be a SAXSource with no result or a SAXResult. For example, a DOMSource with a
      // SAXResult fails both tests and throws IllegalArgumentException.
      if (!(source instanceof DOMSource) ||
        (result != null && !(result instanceof DOMResult))) {

        if (!(source instanceof SAXSource) ||
          (result != null && !(result instanceof SAXResult))) {
          throw new IllegalArgumentException();
        }

        try {
          InputSource inputSource = ((SAXSource)source).getInputSource();
          // The reader comes from the SAXSource alone; no default parser is created on this path.
          XMLReader reader = ((SAXSource)source).getXMLReader();
          reader.setContentHandler(validator);
          if (result != null) {
            // The validator passes each event on to the result's handler as well.
            validator.addContentHandler(((SAXResult)result).getHandler());
          }
          try {
            reader.parse(inputSource);
          } finally {
            // the result's handler takes the events of this pass only
            if (result != null)
              validator.removeContentHandler(((SAXResult)result).getHandler());
          }
          // as on the DOM path, the errors gathered in XMLError are flushed after the pass
          error.flushErrors();
        } catch (Exception e) {
          throw new SAXException(e.getMessage());
        }
      } else {
        try {
        XMLNode node = (XMLNode)((DOMSource)source).getNode();
        XMLNode node2 = null;
        // Only an XMLElement node is validated on this path.
        if (node instanceof XMLElement) {
          // no startDocument comes on this path, so the state of an earlier pass is dropped here
          validator.reset();
          if (result != null) {
            // With true, validateContent returns a node that becomes the DOMResult's node; with
            // false only the checks run.
            node2 = ((XMLElement)node).validateContent(validator, true);
            ((DOMResult)result).setNode(node2);
          } else ((XMLElement)node).validateContent(validator, false);
          error.flushErrors();
        }
      } catch (Exception e) {
        throw new SAXException(e.getMessage());
      }
      }
    }

  public void setErrorHandler(ErrorHandler handler)
    {
      // Delegates to the validator, so errors flushed from XMLError reach this handler.
      validator.setErrorHandler(handler);
    }


  public ErrorHandler getErrorHandler()
    {
      return validator.getErrorHandler();
    }


  public void setResourceResolver(LSResourceResolver resolver)
    {
      // Stored and returned only; neither validation path reads it.
      this.resolver = resolver;
    }


  public LSResourceResolver getResourceResolver()
    {
      return resolver;
    }


  public boolean getFeature(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException("the name parameter is null");
      }

      // Every non-null name is unrecognized, here and in the three methods below.
      throw new SAXNotRecognizedException(name);
    }



  public void setFeature(String name, boolean value)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException("the name parameter is null");
      }

      throw new SAXNotRecognizedException(name);
    }


  public void setProperty(String name, Object object)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
          throw new NullPointerException("the name parameter is null");
      }
      throw new SAXNotRecognizedException(name);
    }


  public Object getProperty(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException("the name parameter is null");
      }
      throw new SAXNotRecognizedException(name);
    }

}
