/*
 * Wraps one XDK SAXParser as a JAXP SAXParser, exposing the same object as both the SAX1 Parser
 * and the SAX2 XMLReader. The stream overloads wrap the stream in an InputSource and pass it to
 * the InputSource overloads, which register handlers on that reader and then parse. The factory
 * configures the wrapped parser through getSAXParser before handing this object out.
 */
package oracle.xml.shade.jaxp;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.shade.parsers.SAXParser;

import org.xml.shade.sax.HandlerBase;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.Parser;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;
import org.xml.shade.sax.XMLReader;
import org.xml.shade.sax.helpers.DefaultHandler;

public class JXSAXParser extends SAXParser
{
    private oracle.xml.shade.parser.v2.SAXParser saxParser;

    JXSAXParser()
    {
        saxParser = new oracle.xml.shade.parser.v2.SAXParser();
    }
    
    /**
     * Returns the wrapped parser itself, the same instance as getXMLReader, so handlers set
     * through either view apply to both.
     */
    public Parser getParser() throws SAXException
    {
        return saxParser;
    }

    public XMLReader getXMLReader() throws SAXException
    {
        return saxParser;
    }

    public boolean isNamespaceAware() 
    {
	    return true;
    }

    public boolean isValidating() 
    {
	    return saxParser.getValidationMode();
    }

    /**
     * The count limit always passes through. The JAXP schema language and source properties are
     * silently dropped unless the parser is validating, and everything else is forwarded.
     */
    public void setProperty(java.lang.String name,java.lang.Object val) throws SAXNotRecognizedException, SAXNotSupportedException
    {
	  if (name.equals("oracle.xdkjava.security.entityExpansionCountLimit")) {
	    saxParser.setProperty(name,val);
	  } else
	  {
            if (isValidating() || (!name.equals("http://java.sun.com/xml/jaxp/properties/schemaLanguage")&&
                !name.equals("http://java.sun.com/xml/jaxp/properties/schemaSource")))
            saxParser.setProperty(name,val);
	  }
    }

    public java.lang.Object getProperty(java.lang.String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
       return saxParser.getProperty(name);
    }
    
    oracle.xml.shade.parser.v2.SAXParser getSAXParser()
    {
        return saxParser ;
    }

    public void parse(InputStream in, 
                    HandlerBase hdlr, 
                    java.lang.String systemId) 
    throws SAXException, IOException
    {
      if (in == null) { throw new IllegalArgumentException("InputStream cannot be null"); }
      // The result is unused; an IOException from the stream surfaces before parsing starts.
      in.available();
      InputSource insrc = new InputSource (in);
      insrc.setSystemId (systemId);
      // Goes to the HandlerBase overload inherited from SAXParser.
      parse (insrc, hdlr);
    }
    
    
    public void parse(InputStream in, 
                    DefaultHandler hdlr) 
    throws SAXException, IOException
    {
      if (in == null) { throw new IllegalArgumentException("InputStream cannot be null"); }
      in.available();
      parse (new InputSource (in), hdlr);
    }

    
    public void parse(InputStream in, 
                    DefaultHandler hdlr,
                    java.lang.String systemId) 
    throws SAXException, IOException
    {
      if (in == null) { throw new IllegalArgumentException("InputStream cannot be null"); }
      in.available();
      InputSource insrc = new InputSource (in);
      insrc.setSystemId (systemId);
      parse (insrc, hdlr);
    }

    public void parse(InputSource is,
                    DefaultHandler hdlr) 
    throws SAXException, IOException
    {
       if (is == null) { throw new IllegalArgumentException("InputSource cannot be null"); }

       InputStream in = is.getByteStream();
       if (in != null)
     	  in.available();
       XMLReader reader = getXMLReader();

       // One handler serves as content, entity, error and DTD handler. A null handler keeps
       // whatever the reader already holds, including handlers set on an earlier parse.
       if (hdlr != null) {
         reader.setContentHandler(hdlr);
         reader.setEntityResolver(hdlr);
         reader.setErrorHandler(hdlr);
         reader.setDTDHandler(hdlr);
       }
       reader.parse(is);
    }
}
