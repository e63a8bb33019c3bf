/*
 * Turns JAXP schema sources into a JXSchema by loading each into an XMLNode tree and handing it to
 * one XSDBuilder that the factory keeps for its lifetime. DOM sources are used directly or
 * imported. SAX and stream sources are parsed through the supplied XMLReader or a new SAXParser
 * into a DocumentBuilder. The error handler set on the factory is wired into both the parse and
 * the build, so it must be set before newSchema is called. No feature or property name is
 * recognized.
 */
package oracle.xml.shade.parser.schema;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXSource;
import javax.xml.shade.transform.stream.StreamSource;
import javax.xml.shade.validation.Schema;
import javax.xml.shade.validation.SchemaFactory;

import oracle.xml.shade.jaxp.JXXMLFilter;
import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLDocumentBuilder;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ls.LSResourceResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;
import org.xml.shade.sax.XMLReader;

public class JXSchemaFactory extends SchemaFactory
{
  /**
   * One builder serves every newSchema call of this factory; each call gives it a fresh XMLError
   * before building.
   */
  XSDBuilder builder;
  /**
   * Read at each newSchema call, both by the XMLError and by the reader used for parsing.
   */
  ErrorHandler errHandler;
  /**
   * Stored and returned only; newSchema passes it to neither the reader nor the builder.
   */
  LSResourceResolver resolver;

  public JXSchemaFactory()
    {
      try {
        builder = new XSDBuilder();
      }
      catch (XSDException ex) {}
    }

  public boolean isSchemaLanguageSupported(String schemaLanguage)
    {
      // A null language throws NullPointerException from equals; only the W3C XML Schema namespace
      // URI is accepted.
      if (schemaLanguage.equals("http://www.w3.org/2001/XMLSchema"))
        return true;
      else return false;
    }

  public boolean getFeature(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
    {
      if (name == null) {
        throw new NullPointerException("the name parameter is null");
      }

      // Any non-null name is unrecognized, and the same holds in setFeature, setProperty and
      // getProperty below.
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


  public void setErrorHandler(ErrorHandler handler)
    {
      errHandler = handler;
    }


  public ErrorHandler getErrorHandler()
    {
      return errHandler;
    }


  public void setResourceResolver(LSResourceResolver resolver)
    {
      this.resolver = resolver;
    }


  public LSResourceResolver getResourceResolver()
    {
      return resolver;
    }


  public Schema newSchema(Source schema)
    throws SAXException
    {
      return newSchema(new Source[]{schema});
    }


  public Schema newSchema(File schema)
    throws SAXException
    {
      return newSchema(new StreamSource(schema));
    }


  public Schema newSchema(URL schema)
    throws SAXException
    {
      // The URL's external form becomes the stream source's system id, which newSchema also uses
      // as the parser's base URL.
      return newSchema(new StreamSource(schema.toExternalForm()));
    }


  public Schema newSchema(Source[] schemas)
    throws SAXException
    {

      XMLSchema schema = null;
      // An empty array skips the loop and yields a JXSchema over a null XMLSchema.
      int len = schemas.length;
      XMLNode[] nodes = new XMLNode[len];
      // Owner document used to import DOM nodes that are not XMLNode instances, so the builder
      // receives XMLNode trees.
      XMLDocument xdoc = new XMLDocument();
      // Schema errors are gathered in an XMLError that hands them to the error handler when
      // flushed; without a handler the first error is thrown.
      XMLError schemaErr = new XMLError();
      schemaErr.setErrorHandler(errHandler);
      builder.setError(schemaErr);

      for (int i=0; i < len; i++) {
        Source source = schemas[i];
        String systemId = source.getSystemId();
        InputSource inputSource = null;
        XMLReader reader = null;
        if (source instanceof DOMSource) {
          Node node = ((DOMSource)source).getNode();
          if (node instanceof XMLNode) nodes[i] = (XMLNode)node;
          else nodes[i] = (XMLNode)xdoc.importNode(node, true);

        } else {
          // SAX or stream source: parse it into a DOM
          inputSource = SAXSource.sourceToInputSource(source);
          if (source instanceof SAXSource) {
            reader = ((SAXSource)source).getXMLReader();
          }
          // A SAXSource without a reader, and every StreamSource, falls back to a new SAXParser.
          if (reader == null) { // Use default SAXParser
            reader = new SAXParser();
          }
          // Set BaseURL
          if (reader instanceof SAXParser && systemId != null) {
            try {
              URL url = new URL(systemId);
              ((SAXParser)reader).setBaseURL(url);
            } catch (MalformedURLException ue) {
              // A system id that is not an absolute URL, such as a bare file name, aborts the
              // whole call here.
              throw new SAXException(ue.getMessage());
            }
          }
          try {
            DocumentBuilder db;
            // A JXXMLFilter reader is paired with an XSLDocumentBuilder and its result fragment is
            // taken instead of a document; the fragment step below then picks its first element.
            if (reader instanceof JXXMLFilter) db = new XSLDocumentBuilder();
            else db = new DocumentBuilder();
            reader.setContentHandler(db);
            if (errHandler != null) reader.setErrorHandler(errHandler);
            // Only this library's SAXParser also gets the builder as its lexical handler.
            if (reader instanceof SAXParser)
            ((SAXParser)reader).setLexHandler(db);
            reader.parse(inputSource);
            if (reader instanceof JXXMLFilter) {
              nodes[i] = ((XSLDocumentBuilder)db).getResultFragment();
            } else nodes[i] = db.getDocument();
          } catch (Exception e) {
            // Any parse failure, IOException included, is rethrown as a SAXException holding only
            // the message.
            throw new SAXException(e.getMessage());
          }
        }

        try {
          // The builder accepts only a whole document or a single element. A document fragment is
          // replaced by its first element child; any other node type is rejected and reported as
          // SAXException.
          if (nodes[i].getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            Node child = nodes[i].getFirstChild();
            while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
              child = child.getNextSibling();
            // When the fragment has no element child it stays a fragment and reaches the
            // IllegalArgumentException below.
            if (child != null) nodes[i] = (XMLNode)child;
          }
          short ntype = nodes[i].getNodeType();
          if (ntype == Node.DOCUMENT_NODE)
            schema = builder.build((XMLDocument)nodes[i], systemId);
          else if (ntype == Node.ELEMENT_NODE)
            schema = builder.build((XMLElement)nodes[i], systemId);
          else throw new IllegalArgumentException();
          // Flushing after each source sends that source's build errors to the handler, or throws,
          // before the next source is read.
          schemaErr.flushErrors();
        } catch (Exception ex) {
          throw new SAXException(ex.getMessage());
        }
      }
      // Each build call overwrites schema, so the JXSchema wraps what the last call returned.
      return new JXSchema(schema);
    }



  public Schema newSchema()
    throws SAXException
    {
      // A JXSchema with no XMLSchema; validators made from it set no schema on their XSDValidator.
      return new JXSchema();
    }
}
