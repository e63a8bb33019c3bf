/*
 * Tests DTD validation while parsing: a valid document with its defaults and IDs, a list of
 * invalid documents each with an expected message fragment, auto mode, and a DTD supplied from
 * outside the document. DTD requires r to hold a, then an optional b, then any number of c; a must
 * have an ID, may have an IDREF, and t defaults to x.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.shade.dom.Element;

public class DTDValidationTest {
    static final String DTD = "<!DOCTYPE r [\n"
        + "<!ELEMENT r (a, b?, c*)>\n"
        + "<!ELEMENT a (#PCDATA)>\n"
        + "<!ELEMENT b EMPTY>\n"
        + "<!ELEMENT c (#PCDATA|a)*>\n"
        + "<!ATTLIST a id ID #REQUIRED ref IDREF #IMPLIED t (x|y) 'x'>\n"
        + "]>\n";

    private static XMLDocument validate(String body) throws Exception {
        DOMParser parser = new DOMParser();
        parser.setValidationMode(true);
        parser.parse(new StringReader(DTD + body));
        return parser.getDocument();
    }

    @Test
    public void acceptsAValidDocument() throws Exception {
        // ref names the later ID i2, so a forward IDREF is accepted.
        XMLDocument doc = validate("<r><a id='i1' ref='i2'>t</a><b/><c>m<a id='i2'/></c></r>");
        Element a = (Element) doc.getDocumentElement().getFirstChild();
        // t is not written in the markup; the DTD default x is filled in.
        assertEquals("x", a.getAttribute("t"));
        // id is declared as type ID, which is what lets getElementById find a.
        assertEquals(a, doc.getElementById("i1"));
    }

    @Test
    public void rejectsInvalidDocuments() throws Exception {
        String[][] bad = {
            {"<r><b/></r>", "XML-20148"},                 // b before the required a
            {"<r/>", "XML-20150"},                        // content ends too early
            {"<r><a/></r>", "XML-20138"},                 // required attribute missing
            {"<r><a id='i1'/><d/></r>", "XML-20148"},     // undeclared element
            {"<r><a id='i1' ref='zz'/></r>", "XML-20140"}, // IDREF without its ID
            {"<r><a id='i1' t='q'/></r>", "XML-20141"},   // value outside the enumeration
            {"<r><a id='i1'/><b>x</b></r>", "XML-20145"}, // text in an EMPTY element
            {"<r><a id='i1'/><c><a id='i1'/></c></r>", "XML-20139"}, // duplicate ID
            {"<r><a id='1x'/></r>", "'1x'"}};             // an ID that is not a name
        for (String[] c : bad) {
            try {
                validate(c[0]);
                fail("valid: " + c[0]);
            } catch (XMLParseException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
                assertEquals(c[0], 8, e.getLineNumber());
            }
        }
    }

    @Test
    public void autoModeNeedsADoctypeAndAGivenDTDValidates() throws Exception {
        DOMParser auto = new DOMParser();
        auto.setValidationMode(XMLParser.AUTO_VALIDATION);
        // In auto mode a document without a DOCTYPE is not validated, so b without a parses
        // without error.
        auto.parse(new StringReader("<r><b/></r>"));
        try {
            auto.parse(new StringReader(DTD + "<r><b/></r>"));
            fail("auto mode ignored the doctype");
        } catch (XMLParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("XML-20148"));
        }

        DOMParser dtdParser = new DOMParser();
        dtdParser.parseDTD(new StringReader("<!ELEMENT r (a)><!ELEMENT a EMPTY>"), "r");
        DTD dtd = dtdParser.getDoctype();
        DOMParser parser = new DOMParser();
        parser.setValidationMode(true);
        // The DTD from dtdParser is handed to this parser, so documents with no DOCTYPE of their
        // own are validated against it.
        parser.setDoctype(dtd);
        parser.parse(new StringReader("<r><a/></r>"));
        XMLElement root = (XMLElement) parser.getDocument().getDocumentElement();
        assertTrue(root.validateContent(dtd));
        root.appendChild(parser.getDocument().createElement("a"));
        // r allows exactly one a, so a second a appended after parsing fails validateContent.
        assertEquals(false, root.validateContent(dtd));
        try {
            // The same parser and doctype are reused, and the second a is now refused during
            // parsing with its own message code.
            parser.parse(new StringReader("<r><a/><a/></r>"));
            fail("a second a was accepted");
        } catch (XMLParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("XML-20147"));
        }
    }
}
