/*
 * Uses the package's JAXP factory classes directly, in three setups. A SAX parser's callbacks
 * record each element's namespace URI, local name, id attribute and text. A DOM builder's result
 * is read back. A validating DOM builder is given a schema through factory attributes.
 */
package oracle.xml.shade.jaxp;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.shade.parsers.DocumentBuilderFactory;
import javax.xml.shade.parsers.SAXParserFactory;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.helpers.DefaultHandler;

public class JAXPParseTest {
    static final String XML = "<p:order xmlns:p='urn:orders' id='42'><p:item>pen</p:item></p:order>";

    @Test
    public void saxParserFactoryParsesThroughTheJAXPApi() throws Exception {
        SAXParserFactory factory = new JXSAXParserFactory();
        // Namespace awareness is what makes uri urn:orders and local the name without its prefix.
        factory.setNamespaceAware(true);
        StringBuilder seen = new StringBuilder();
        factory.newSAXParser().parse(new InputSource(new StringReader(XML)), new DefaultHandler() {
            public void startElement(String uri, String local, String qname, Attributes atts) {
                seen.append('{').append(uri).append('}').append(local).append(' ');
                // getIndex returns -1 when an element has no id, so only order adds an id entry.
                // The unprefixed id belongs to no namespace and is found by its plain name.
                if (atts.getIndex("id") >= 0)
                    seen.append("id=").append(atts.getValue("id")).append(' ');
            }
            public void characters(char[] ch, int start, int length) {
                seen.append(ch, start, length).append(' ');
            }
        });
        // Here the text arrives in one characters call. Text split over several calls would put a
        // space between the pieces.
        assertEquals("{urn:orders}order id=42 {urn:orders}item pen ", seen.toString());
    }

    @Test
    public void documentBuilderFactoryParsesThroughTheJAXPApi() throws Exception {
        DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
        assertEquals("urn:orders", doc.getDocumentElement().getNamespaceURI());
        assertEquals("42", doc.getDocumentElement().getAttribute("id"));
        // getTextContent joins all descendant text, which here is only the item's "pen".
        assertEquals("pen", doc.getDocumentElement().getTextContent());
    }

    @Test
    public void documentBuilderFactoryTakesASchemaSourceForTheSchemaLanguage() throws Exception {
        DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        // Built at run time, as when the language is read from configuration.
        String language = new StringBuilder("http://www.w3.org/2001/").append("XMLSchema").toString();
        factory.setAttribute(JXDocumentBuilderFactory.SCHEMA_LANGUAGE, language);
        factory.setAttribute(JXDocumentBuilderFactory.SCHEMA_SOURCE, new InputSource(new StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='qty' type='xs:int'/></xs:schema>")));
        // The document conforms to the schema, since qty holds the int 5; after parsing, the test
        // checks the text.
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<qty>5</qty>")));
        assertEquals("5", doc.getDocumentElement().getTextContent());
    }
}
