/*
 * Checks the DOM Level 3 validation queries of documents that have an XML Schema attached with
 * setSchema. In the schema, r holds an int element a, then an optional string element b, and may
 * carry an int attribute n. The tests cover per-edit queries (can this child or attribute be added
 * or removed), whole-document validation, namespace-qualified required attributes, and continuous
 * checking, which turns an invalid edit into a DOMException and leaves the tree unchanged. A
 * document without a schema answers every query with VAL_UNKNOWN.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.shade.dom.DOMException;
import oracle.xml.shade.parser.schema.XSDBuilder;

public class DOMValidationTest {
    /** The answers of the W3C DOM Level 3 Validation checks. */
    static final short VAL_TRUE = 5, VAL_FALSE = 6, VAL_UNKNOWN = 7;

    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='r'><xs:complexType><xs:sequence>"
        + "<xs:element name='a' type='xs:int'/><xs:element name='b' type='xs:string' minOccurs='0'/>"
        + "</xs:sequence><xs:attribute name='n' type='xs:int'/></xs:complexType></xs:element>"
        + "</xs:schema>";

    /**
     * The schema is attached after parsing, so parsing itself never validates and only the later
     * queries use the schema.
     */
    private static XMLDocument parse(String xml, boolean withSchema) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        XMLDocument doc = parser.getDocument();
        if (withSchema)
            doc.setSchema(new XSDBuilder().build(new StringReader(XSD), null));
        return doc;
    }

    @Test
    public void editChecksAnswerFromTheSchema() throws Exception {
        XMLDocument doc = parse("<r><a>1</a></r>", true);
        XMLElement r = (XMLElement) doc.getDocumentElement();
        XMLElement a = (XMLElement) r.getFirstChild();
        assertEquals(VAL_TRUE, r.isElementDefined("r"));
        assertEquals(VAL_FALSE, r.isElementDefined("zz"));
        // b may follow a in the sequence; c is not declared anywhere.
        assertEquals(VAL_TRUE, r.canAppendChild(doc.createElement("b")));
        assertEquals(VAL_FALSE, r.canAppendChild(doc.createElement("c")));
        // b before a breaks the sequence order, and removing a would leave the required a missing.
        assertEquals(VAL_FALSE, r.canInsertBefore(doc.createElement("b"), a));
        assertEquals(VAL_FALSE, r.canRemoveChild(a));
        assertEquals(VAL_TRUE, r.canSetAttribute("n", "3"));
        assertEquals(VAL_FALSE, r.canSetAttribute("n", "x"));
        // The document already has its root r, so adding another element at document level is
        // refused.
        assertEquals(VAL_FALSE, doc.canAppendChild(doc.createElement("x")));
        assertEquals(VAL_TRUE, doc.validateDocument());

        // a shallow edit check must not leave the next whole-document check shallow
        a.getFirstChild().setNodeValue("zz");
        // This check looks only at r's child sequence, so it still passes even though a's text
        // "zz" is no longer an int.
        assertEquals(VAL_TRUE, r.canAppendChild(doc.createElement("b")));
        // Whole-document validation does reach a's content and now fails.
        assertEquals(VAL_FALSE, doc.validateDocument());

        XMLElement plain = (XMLElement) parse("<r/>", false).getDocumentElement();
        // plain has no schema, so the answer is unknown rather than true or false.
        assertEquals(VAL_UNKNOWN, plain.canAppendChild(doc.createElement("b")));
    }

    @Test
    public void removingARequiredPrefixedAttributeIsRefused() throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader("<t:r xmlns:t='urn:t' t:n='1'/>"));
        XMLDocument doc = parser.getDocument();
        doc.setSchema(new XSDBuilder().build(new StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
            + " elementFormDefault='qualified' attributeFormDefault='qualified'><xs:element name='r'>"
            + "<xs:complexType><xs:attribute name='n' type='xs:int' use='required'/></xs:complexType>"
            + "</xs:element></xs:schema>"), null));
        XMLElement r = (XMLElement) doc.getDocumentElement();
        // The schema qualifies its attributes, so t:n, found by namespace and local name, is the
        // required n and cannot be removed.
        assertEquals(VAL_FALSE, r.canRemoveAttributeNode(r.getAttributeNodeNS("urn:t", "n")));
    }

    @Test
    public void continuousCheckingRefusesInvalidEdits() throws Exception {
        XMLDocument doc = parse("<r><a>1</a></r>", true);
        XMLElement r = (XMLElement) doc.getDocumentElement();
        doc.setContinuousValidityChecking(true);
        // "7" is a valid int, so this edit goes through with checking on.
        r.setAttribute("n", "7");
        for (Runnable edit : new Runnable[] {
                () -> r.setAttribute("n", "x"),
                () -> r.appendChild(doc.createElement("zz"))}) {
            try {
                edit.run();
                fail("an invalid edit was made");
            } catch (DOMException e) {
                assertEquals(DOMException.VALIDATION_ERR, e.code);
            }
        }
        // Both refused edits left the tree as it was: n is still "7" and r still has only a.
        assertEquals("7", r.getAttribute("n"));
        assertEquals(1, r.getChildNodes().getLength());
    }
}
