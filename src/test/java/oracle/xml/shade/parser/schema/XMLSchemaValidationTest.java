/*
 * Builds one order schema with a pattern, an integer range, a required attribute and a key, and
 * checks it through several entry points: the DOM parser's schema mode, validators and validator
 * handlers from JXSchemaFactory, and a JXDocumentBuilderFactory given that schema. Most invalid
 * documents come from a single replace on VALID, so each breaks one rule. assertRejected then
 * matches the error by a substring of its message. Several tests reuse one parser, validator or
 * factory across documents, so they also show that a failure leaves nothing behind for the next
 * document.
 */
package oracle.xml.shade.parser.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.URL;

import javax.xml.shade.parsers.DocumentBuilder;
import javax.xml.shade.parsers.DocumentBuilderFactory;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXResult;
import javax.xml.shade.transform.sax.SAXSource;
import javax.xml.shade.transform.stream.StreamSource;
import javax.xml.shade.validation.Schema;
import javax.xml.shade.validation.Validator;
import javax.xml.shade.validation.ValidatorHandler;

import oracle.xml.shade.jaxp.JXDocumentBuilderFactory;
import oracle.xml.shade.jaxp.JXSAXTransformerFactory;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLParseException;

import org.junit.Test;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXParseException;
import org.xml.shade.sax.XMLFilter;
import org.xml.shade.sax.helpers.DefaultHandler;

/**
 * A schema with simple and complex types, facets with a pattern and a key, used by the
 * parser's schema mode, by JXSchemaFactory's Validator and by JXDocumentBuilderFactory; and the
 * schema building and content rules these rest on.
 */
public class XMLSchemaValidationTest {
    /**
     * The schema has no target namespace, so the unprefixed documents below match it. Codes are
     * two capital letters, a hyphen and three digits. qty runs from 1 to 99 inclusive. The key
     * makes each item's code unique within one order.
     */
    static final String XSD =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
      + " <xs:simpleType name='code'><xs:restriction base='xs:string'>"
      + "  <xs:pattern value='[A-Z]{2}-\\d{3}'/></xs:restriction></xs:simpleType>"
      + " <xs:simpleType name='qty'><xs:restriction base='xs:int'>"
      + "  <xs:minInclusive value='1'/><xs:maxInclusive value='99'/></xs:restriction></xs:simpleType>"
      + " <xs:complexType name='item'><xs:sequence><xs:element name='qty' type='qty'/></xs:sequence>"
      + "  <xs:attribute name='code' type='code' use='required'/></xs:complexType>"
      + " <xs:element name='order'><xs:complexType><xs:sequence>"
      + "  <xs:element name='item' type='item' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
      + "  <xs:key name='itemKey'><xs:selector xpath='item'/><xs:field xpath='@code'/></xs:key>"
      + " </xs:element>"
      + "</xs:schema>";

    /**
     * Both items are valid and their codes differ. The second qty sits on the upper bound, so
     * raising it to 100 crosses the bound. Copying the first code onto the second breaks only the
     * key.
     */
    static final String VALID =
        "<order><item code='AB-123'><qty>5</qty></item><item code='CD-456'><qty>99</qty></item></order>";

    /**
     * With a null schema neither a validation mode nor a schema is set. This lets the validator
     * tests build DOM trees even from invalid documents.
     */
    static XMLDocument parse(XMLSchema schema, String xml) throws Exception {
        DOMParser parser = new DOMParser();
        if (schema != null) {
            parser.setValidationMode(3);
            parser.setXMLSchema(schema);
        }
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getDocument();
    }

    /**
     * Passes only when parsing throws an XMLParseException whose message contains code. The
     * AssertionError from fail is not an XMLParseException, so this catch does not take it, and
     * any other exception type also propagates and fails the test.
     */
    static void assertRejected(XMLSchema schema, String xml, String code) throws Exception {
        try {
            parse(schema, xml);
            fail("accepted: " + xml);
        } catch (XMLParseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(code));
        }
    }

    @Test
    public void builtSchemaValidatesInTheParsersSchemaMode() throws Exception {
        XMLSchema schema = new XSDBuilder().build(new InputSource(new StringReader(XSD)));
        XMLDocument doc = parse(schema, VALID);
        // The last child of order is the second item, whose only text is inside its qty, so its
        // text content is 99.
        assertEquals("99", doc.getDocumentElement().getLastChild().getTextContent());
        assertRejected(schema, VALID.replace("AB-123", "AB-12"), "XML-24523");       // pattern
        assertRejected(schema, VALID.replace(">99<", ">100<"), "XML-24525");         // maxInclusive
        // Both items then carry AB-123, so the key sees the same value twice.
        assertRejected(schema, VALID.replace("CD-456", "AB-123"), "duplicate keys"); // key
        // Removing the first qty leaves that item empty, which the item sequence does not allow.
        assertRejected(schema, VALID.replace("<qty>5</qty>", ""), "XML-24521");      // content model
    }

    @Test
    public void parserValidatesAgainAfterACutOffDocument() throws Exception {
        DOMParser parser = new DOMParser();
        parser.setValidationMode(3);
        parser.setXMLSchema(new XSDBuilder().build(new InputSource(new StringReader(XSD))));
        // Cutting the last 21 characters drops '</qty></item></order>', so the document ends
        // inside the second qty and is not well-formed. The two documents after it show that one
        // parser still accepts a valid document after a fatal error and still reports a key
        // violation.
        String[] docs = { VALID.substring(0, VALID.length() - 21), VALID, VALID.replace("CD-456", "AB-123") };
        String[] errors = { "Fatal Error", null, "duplicate keys" };
        for (int i = 0; i < docs.length; i++) {
            try {
                parser.parse(new InputSource(new StringReader(docs[i])));
                // Reached only when parse succeeds, so the expected error for this document must
                // be null. The AssertionError from a mismatch is not caught below.
                assertEquals(docs[i], null, errors[i]);
            } catch (XMLParseException e) {
                // If the valid document threw, calling contains(null) would raise a
                // NullPointerException. The null check makes that case fail this assertion with
                // the message instead.
                assertTrue(docs[i] + ": " + e.getMessage(), errors[i] != null && e.getMessage().contains(errors[i]));
            }
        }
    }

    @Test
    public void includesAndImportsResolveFromAFilePathOrAURL() throws Exception {
        // The same classpath schema is built once from a plain file path and once from a URL
        // string, so its relative include and import locations must resolve from either form.
        URL url = XMLSchemaValidationTest.class.getResource("/xsdjob/main.xsd");
        String[] locations = { new File(url.toURI()).getPath(), url.toString() };
        for (String location : locations) {
            XMLSchema schema = new XSDBuilder().build(location);
            // The root is in urn:m while an attribute and a child element are in urn:c, so one
            // build must cover both namespaces.
            String r = "<root xmlns='urn:m' xmlns:c='urn:c' c:lang='en'>";
            parse(schema, r + "<a>9</a><c:note>n</c:note></root>");
            assertRejected(schema, r + "<a>10</a></root>", "XML-24525");
            // A space inside the urn:c attribute's value is rejected with the same code as the
            // order schema's pattern case.
            assertRejected(schema, r.replace("'en'", "'e n'") + "<a>1</a></root>", "XML-24523");
        }
        // The two-argument build takes a namespace along with the location; only the file path
        // form is tried here.
        XMLSchema schema = new XSDBuilder().build("urn:m", locations[0]);
        parse(schema, "<root xmlns='urn:m'><a>9</a></root>");
        assertRejected(schema, "<root xmlns='urn:m'><a>10</a></root>", "XML-24525");
    }

    @Test
    public void substitutionGroupsHonourTheBlockOfTheirHead() throws Exception {
        XMLSchema schema = new XSDBuilder().build(new InputSource(new StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
          + "<xs:complexType name='base'><xs:sequence><xs:element name='a' minOccurs='0'/></xs:sequence></xs:complexType>"
          + "<xs:complexType name='narrow'><xs:complexContent><xs:restriction base='base'/></xs:complexContent></xs:complexType>"
          + "<xs:complexType name='wide'><xs:complexContent><xs:extension base='narrow'>"
          + " <xs:attribute name='x'/></xs:extension></xs:complexContent></xs:complexType>"
          + "<xs:element name='h' type='base' block='restriction'/><xs:element name='m' type='wide' substitutionGroup='h'/>"
          + "<xs:element name='e' type='base' block='extension'/><xs:element name='n' type='narrow' substitutionGroup='e'/>"
          + "<xs:element name='r'><xs:complexType><xs:choice maxOccurs='unbounded'>"
          + " <xs:element ref='h'/><xs:element ref='e'/></xs:choice></xs:complexType></xs:element></xs:schema>")));
        // n may stand in for e because narrow derives from base by restriction only, and e blocks
        // only extension. h and e themselves appear directly through the choice.
        parse(schema, "<r><h/><e/><n/></r>");
        // wide derives from base by a restriction and then an extension
        assertRejected(schema, "<r><m/></r>", "XML-24534");
    }

    @Test
    public void fixedValuesAreMetByEqualValues() throws Exception {
        XMLSchema schema = new XSDBuilder().build(new InputSource(new StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
          + "<xs:element name='r'><xs:complexType><xs:sequence>"
          + " <xs:element name='d' type='xs:decimal' fixed='1.0' minOccurs='0'/>"
          + " <xs:element name='t' type='xs:token' fixed='a b' minOccurs='0'/></xs:sequence>"
          + " <xs:attribute name='a' type='xs:decimal' fixed='1.0'/>"
          + "</xs:complexType></xs:element></xs:schema>")));
        // Equality is by value: 01 and 01.00 both equal the decimal 1.0, and ' a  b ' collapses
        // under xs:token to 'a b'.
        parse(schema, "<r a='01'><d>01.00</d><t> a  b </t></r>");
        // An empty d takes its fixed value. Since d is the only child of r, the root's text
        // content is that value.
        assertEquals("1.0", parse(schema, "<r><d/></r>").getDocumentElement().getTextContent());
        assertRejected(schema, "<r a='1.5'/>", "XML-24533");
        assertRejected(schema, "<r><d>1.5</d></r>", "XML-24533");
        // As tokens 'ab' and 'a b' differ, since collapsing keeps a single space between words.
        assertRejected(schema, "<r><t>ab</t></r>", "XML-24533");
    }

    @Test
    public void wildcardsAdmitOnlyTheirNamespaces() throws Exception {
        // The first wildcard takes exactly one element from any namespace but urn:t. The second,
        // optional one takes one element in urn:a or in no namespace.
        XMLSchema schema = new XSDBuilder().build(new InputSource(new StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
          + "<xs:element name='r'><xs:complexType><xs:sequence>"
          + " <xs:any namespace='##other' processContents='skip'/>"
          + " <xs:any namespace='urn:a ##local' processContents='skip' minOccurs='0'/>"
          + "</xs:sequence></xs:complexType></xs:element></xs:schema>")));
        String r = "<t:r xmlns:t='urn:t' xmlns:a='urn:a' xmlns:x='urn:x'>";
        // urn:x meets ##other for the first position, and urn:a is listed for the second.
        parse(schema, r + "<x:y/><a:y/></t:r>");
        // urn:a is not the target namespace, so a:y fills the first position, and the unqualified
        // y fills the second through ##local.
        parse(schema, r + "<a:y/><y/></t:r>");
        assertRejected(schema, r + "<t:y/></t:r>", "XML-24534");
        // An unqualified element does not meet ##other, even though ##local would admit it in the
        // second position.
        assertRejected(schema, r + "<y/></t:r>", "XML-24534");
        // urn:x is not in the second wildcard's list, so the second x:y has no place.
        assertRejected(schema, r + "<x:y/><x:y/></t:r>", "XML-24534");
    }

    @Test
    public void schemaFactoryValidatorChecksDocumentsAgainAndAgain() throws Exception {
        Schema schema = new JXSchemaFactory().newSchema(new StreamSource(new StringReader(XSD)));
        Validator validator = schema.newValidator();
        // Two rejected documents sit between valid ones: qty 0 is below the minimum and the third
        // document repeats a key. The final VALID shows that neither rejection leaves state
        // behind.
        String[] docs = { VALID, VALID.replace(">5<", ">0<"), VALID.replace("CD-456", "AB-123"), VALID };
        boolean[] valid = { true, false, false, true };
        for (int i = 0; i < docs.length; i++) {
            // a validator is reused; the DOM pass has no startDocument to reset it
            assertEquals(docs[i], valid[i], accepts(validator,
                new DOMSource(parse(null, docs[i]).getDocumentElement())));
            // Each SAX pass gets a new SAXParser as its reader, while the same validator serves
            // both kinds of source in every round.
            assertEquals(docs[i], valid[i], accepts(validator,
                new SAXSource(new SAXParser(), new InputSource(new StringReader(docs[i])))));
        }
    }

    @Test
    public void validatorPassesEventsToTheResultOfItsOwnPassOnly() throws Exception {
        Validator validator = new JXSchemaFactory().newSchema(new StreamSource(new StringReader(XSD))).newValidator();
        StringBuilder seen = new StringBuilder();
        validator.validate(new SAXSource(new SAXParser(), new InputSource(new StringReader(VALID))),
            new SAXResult(new DefaultHandler() {
                public void startElement(String uri, String local, String qName, Attributes atts) {
                    seen.append(qName).append(';');
                }
            }));
        // This second call has no result, so it must not send events to the handler of the first
        // call. That is why the log holds one document's elements, not two.
        validator.validate(new SAXSource(new SAXParser(), new InputSource(new StringReader(VALID))));
        assertEquals("order;item;qty;item;qty;", seen.toString());
    }

    @Test
    public void schemaFactoryReportsToItsErrorHandler() throws Exception {
        JXSchemaFactory factory = new JXSchemaFactory();
        StringBuilder seen = new StringBuilder();
        factory.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e) {
                seen.append("error;");
            }
            public void fatalError(SAXParseException e) throws SAXException {
                seen.append("fatal;");
                throw e;
            }
        });
        // A reference to an undeclared type goes to error, which returns, so newSchema still
        // completes without throwing.
        factory.newSchema(new StreamSource(new StringReader(XSD.replace("type='qty'", "type='none'"))));
        assertEquals("error;", seen.toString());
        try {
            // Without its end tag the schema is not well-formed; fatalError rethrows, so the
            // exception comes out of newSchema.
            factory.newSchema(new StreamSource(new StringReader(XSD.replace("</xs:schema>", ""))));
            fail("a cut off schema was built");
        } catch (SAXException expected) {
        }
        // The factory keeps the same handler across both calls, so the log holds both reports in
        // order.
        assertEquals("error;fatal;", seen.toString());
    }

    @Test
    public void schemaFactoryBuildsATransformedSchema() throws Exception {
        // The identity stylesheet copies the schema unchanged, so a schema built from the filtered
        // events must act like one built from the text.
        XMLFilter filter = new JXSAXTransformerFactory().newXMLFilter(new StreamSource(new StringReader(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
          + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>")));
        // The filter reads the schema text through this parser.
        filter.setParent(new SAXParser());
        Validator validator = new JXSchemaFactory().newSchema(
            new SAXSource(filter, new InputSource(new StringReader(XSD)))).newValidator();
        assertEquals(true, accepts(validator, new SAXSource(new SAXParser(), new InputSource(new StringReader(VALID)))));
        assertEquals(false, accepts(validator, new SAXSource(new SAXParser(),
            new InputSource(new StringReader(VALID.replace(">5<", ">0<"))))));
    }

    @Test
    public void validatorHandlerPassesEventsToTheLastContentHandlerOnly() throws Exception {
        ValidatorHandler handler = new JXSchemaFactory().newSchema(new StreamSource(new StringReader(XSD)))
            .newValidatorHandler();
        StringBuilder seen = new StringBuilder();
        // The content handler is set twice in a row, and only the second one should receive
        // events, so the log holds only 'second'.
        for (String name : new String[] { "first", "second" })
            handler.setContentHandler(new DefaultHandler() {
                public void startElement(String uri, String local, String qName, Attributes atts) {
                    seen.append(name).append(':').append(qName).append(';');
                }
            });
        SAXParser parser = new SAXParser();
        parser.setContentHandler(handler);
        // One item keeps the document valid while reaching every element of the schema.
        parser.parse(new InputSource(new StringReader("<order><item code='AB-123'><qty>5</qty></item></order>")));
        assertEquals("second:order;second:item;second:qty;", seen.toString());
    }

    @Test
    public void validatorHandlerTellsDefaultedAttributesFromSpecifiedOnes() throws Exception {
        // Attribute a has a default and b has none, so only b can appear in the document as
        // specified.
        ValidatorHandler handler = new JXSchemaFactory().newSchema(new StreamSource(new StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r'><xs:complexType>"
          + "<xs:attribute name='a' default='d'/><xs:attribute name='b'/></xs:complexType></xs:element>"
          + "</xs:schema>"))).newValidatorHandler();
        StringBuilder seen = new StringBuilder();
        handler.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                for (int i = 0; i < atts.getLength(); i++)
                    seen.append(atts.getQName(i)).append('=').append(atts.getValue(i)).append(' ')
                        .append(handler.getTypeInfoProvider().isSpecified(i)).append(';');
            }
        });
        SAXParser parser = new SAXParser();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader("<r b='x'/>")));
        // The defaulted a is listed after the specified b, and isSpecified tells them apart by
        // index.
        assertEquals("b=x true;a=d false;", seen.toString());
    }

    /**
     * Only a SAXException counts as a rejection; any other exception propagates and fails the
     * calling test.
     */
    static boolean accepts(Validator validator, Source source) throws Exception {
        try {
            validator.validate(source);
            return true;
        } catch (SAXException e) {
            return false;
        }
    }

    @Test
    public void documentBuilderFactoryWithSchemaValidatesWhileParsing() throws Exception {
        DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        factory.setSchema(new JXSchemaFactory().newSchema(new StreamSource(new StringReader(XSD))));
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The schema is applied while parsing, so the builder returns a tree only for valid input.
        assertEquals("order", builder.parse(new InputSource(new StringReader(VALID)))
            .getDocumentElement().getNodeName());
        try {
            // 'x' is not an int, so parse throws instead of returning a tree.
            builder.parse(new InputSource(new StringReader(VALID.replace(">5<", ">x<"))));
            fail("invalid document parsed");
        } catch (SAXException expected) {
        }
    }
}
