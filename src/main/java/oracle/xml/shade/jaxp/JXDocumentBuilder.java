/*
 * Wraps one XDK DOMParser as a JAXP DocumentBuilder. The factory creates the builder, reaches its
 * parser through getDOMParser to configure it, and may then pass in a schema, a database
 * connection and a DOM kind. Each parse call runs that parser and returns its document; a schema
 * that is not a JXSchema is checked afterwards by a separate Validator. The kind string decides
 * whether newDocument and getDOMImplementation produce connection-backed THICK documents or plain
 * ones. It stays null, meaning plain, unless setDOMKind is called.
 */
package oracle.xml.shade.jaxp;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import javax.xml.shade.parsers.DocumentBuilder;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.validation.Schema;
import javax.xml.shade.validation.Validator;

import oracle.xml.shade.parser.schema.JXSchema;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDOMImplementation;
import oracle.xml.shade.parser.v2.XMLDocument;

import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

public class JXDocumentBuilder extends DocumentBuilder
{
    /**
     * Created once in the constructor and reused by every parse call, so handlers and options set
     * on it persist across parses.
     */
    private DOMParser domParser;
    private Connection domConn;
    private String domKind;
    private Schema jxschema;
    
    JXDocumentBuilder()
    {
        domParser=new DOMParser();
    }
    
    DOMParser getDOMParser()
    {
        return domParser;
    }

    /**
     * A JXSchema is compiled into the parser, so checking happens while parsing; any other Schema
     * is only stored here and applied by parse after the document is built.
     */
    void setSchema(Schema schema)
    {
        jxschema=schema;
        if (jxschema instanceof JXSchema)
            domParser.setXMLSchema(((JXSchema)jxschema).getXMLSchema());
    }

    public Schema getSchema()
    {
        return jxschema;
    }

    public org.w3c.shade.dom.Document parse (InputStream is) 
	throws SAXException, IOException {
      if (is == null) { throw new IllegalArgumentException("InputStream cannot be null"); }
      // The result is discarded; any IOException the stream raises here surfaces before parsing
      // begins.
      is.available();
      return parse (new InputSource (is));
    }
    
    public org.w3c.shade.dom.Document parse (InputStream is, String systemId) 
	throws SAXException, IOException {
      if (is == null) { throw new IllegalArgumentException("InputStream cannot be null"); }
      is.available();
      InputSource insrc = new InputSource (is);
      insrc.setSystemId (systemId);
      return parse (insrc);
    }

    public org.w3c.shade.dom.Document parse (InputSource insrc) 
	throws SAXException, IOException {
      if (insrc == null) { throw new IllegalArgumentException("InputSource is null"); }
      domParser.parse(insrc);
      XMLDocument doc=domParser.getDocument();
      // Errors go to whatever ErrorHandler the parser holds, so setErrorHandler affects both
      // parsing and this later check.
      if (jxschema !=null && !(jxschema instanceof JXSchema)) // XMLSchema already used
      {
         Validator valida=jxschema.newValidator();
         valida.setErrorHandler(domParser.getErrorHandler());
         valida.validate(new DOMSource(doc), null);
      }
      return doc; 
    }

    public boolean isNamespaceAware()
    {
        // Fixed at true, whatever the factory's namespace setting.
        return true;
    }

    public boolean isValidating()
    {
        return domParser.getValidationMode();
    }

    public void setEntityResolver(EntityResolver er)
    {
        domParser.setEntityResolver(er);
    }

    public void setErrorHandler(ErrorHandler eh)
    {
        domParser.setErrorHandler(eh);
    }

    public org.w3c.shade.dom.Document newDocument()
    {
        if ("oracle.xml.shade.parser.XMLDocument.THICK".equals (domKind))
          return new XMLDocument (domConn, 0);
        else
          return new XMLDocument ();
    }

    public org.w3c.shade.dom.DOMImplementation getDOMImplementation()
    {
        XMLDOMImplementation domimpl = new XMLDOMImplementation();
        if ("oracle.xml.shade.parser.XMLDocument.THICK".equals (domKind))
        {
            domimpl.setAttribute ("oracle.xml.shade.parser.XMLDocument.Connection", domConn);
            domimpl.setAttribute ("oracle.xml.shade.parser.XMLDocument.Kind",
                    "oracle.xml.shade.parser.XMLDocument.THICK");
        }
        return domimpl;
    }

    void setConnection (Connection conn)
    {
        domConn = conn;
    }

    void setDOMKind (String kind)
    {
        domKind = kind;
	if (domKind == null) { domKind = "oracle.xml.shade.parser.XMLDocument.THIN"; }
    }

}
