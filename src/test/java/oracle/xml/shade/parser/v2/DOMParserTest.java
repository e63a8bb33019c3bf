/*
 * Parses documents with this package's DOMParser and checks the DOM it builds and the text it
 * prints. The tests cover namespaces, comments and processing instructions, a NodeFactory that
 * drops an attribute, the line and column numbers of parse errors, entity expansion and DTD
 * attribute defaults, unexpanded entity references, and xml:base resolution. The parse helper uses
 * a new parser with default settings on each call.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.InputSource;

public class DOMParserTest {
    /**
     * There is no whitespace inside the root, so its first child is the comment and its last child
     * is the PI.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n"
        + "<p:order xmlns:p=\"urn:orders\" id=\"42\"><!--note--><p:item>pen</p:item><?audit on?></p:order>";

    private static XMLDocument parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        return parser.getDocument();
    }

    @Test
    public void parsesAndPrintsADocument() throws Exception {
        XMLDocument doc = parse(XML);
        Element root = doc.getDocumentElement();
        assertEquals("urn:orders", root.getNamespaceURI());
        assertEquals("order", root.getLocalName());
        assertEquals("42", root.getAttribute("id"));
        Node comment = root.getFirstChild();
        assertEquals(Node.COMMENT_NODE, comment.getNodeType());
        assertEquals("pen", comment.getNextSibling().getTextContent());
        assertEquals(Node.PROCESSING_INSTRUCTION_NODE, root.getLastChild().getNodeType());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.print(out);
        String printed = out.toString("UTF-8");
        // The printer writes the declaration with spaces around = and single quotes.
        assertTrue(printed, printed.startsWith("<?xml version = '1.0'?>"));
        String[] parts = {"<p:order xmlns:p=\"urn:orders\" id=\"42\">", "<!--note-->",
                          "<p:item>pen</p:item>", "<?audit on?>", "</p:order>"};
        int at = 0;
        // Each part is searched for from where the previous one was found, so the parts must
        // appear in this order, though the printer may put whitespace between them.
        for (String part : parts) {
            at = printed.indexOf(part, at);
            assertTrue(part + " in order in " + printed, at >= 0);
        }
    }

    @Test
    public void nodeFactoryMayLeaveOutTheFirstAttribute() throws Exception {
        DOMParser parser = new DOMParser();
        // A null from createAttribute makes the parser leave that attribute out.
        parser.setAttribute(DOMParser.NODE_FACTORY, new NodeFactory() {
            public XMLAttr createAttribute(XMLDocument doc, String ns, String qname, String value) {
                return qname.equals("skip") ? null : super.createAttribute(doc, ns, qname, value);
            }
        });
        parser.parse(new StringReader("<r skip='1' a='2' b='3'/>"));
        Element root = parser.getDocument().getDocumentElement();
        // Of skip, a and b, two attributes remain.
        assertEquals(2, root.getAttributes().getLength());
        assertEquals("3", root.getAttribute("b"));
    }

    @Test
    public void malformedDocumentReportsItsLine() throws Exception {
        try {
            parse("<a>\n<b>\n</a>");
            fail("a malformed document parsed");
        } catch (XMLParseException e) {
            assertEquals(3, e.getLineNumber());
        }
    }

    @Test
    public void expandsEntitiesAndAppliesTheInternalSubset() throws Exception {
        // The internal subset gives kind a default and declares tokens as NMTOKENS, so its value
        // is normalized from "a  b c  d e" to "a b c d e"; greet's replacement holds an element in
        // urn:g with a nested reference to who.
        XMLDocument doc = parse("<!DOCTYPE r [\n"
            + "<!ENTITY who 'World'>\n"
            + "<!ENTITY greet '<g xmlns=\"urn:g\">Hello &who;</g>'>\n"
            + "<!ATTLIST r kind CDATA 'plain' tokens NMTOKENS #IMPLIED>\n"
            + "]>\n"
            + "<r xmlns='urn:d' xmlns:x='urn:x' x:a='1' tokens='a  b c  d e'>&greet;&#65;&#x42;&lt;&amp;<x:c/></r>");
        Element root = doc.getDocumentElement();
        assertEquals("urn:d", root.getNamespaceURI());
        assertEquals("plain", root.getAttribute("kind"));
        assertEquals("a b c d e", root.getAttribute("tokens"));
        assertEquals("1", root.getAttributeNS("urn:x", "a"));
        Element g = (Element) root.getElementsByTagNameNS("urn:g", "g").item(0);
        assertEquals("Hello World", g.getTextContent());
        // The text content joins "Hello World", &#65; as A, &#x42; as B, then < and &, while x:c
        // adds nothing.
        assertEquals("Hello WorldAB<&", root.getTextContent());
        Node c = root.getLastChild();
        assertEquals("urn:x", c.getNamespaceURI());
        assertEquals("c", c.getLocalName());
        assertEquals("r", doc.getDoctype().getName());
        assertEquals("World", doc.getDoctype().getEntities().getNamedItem("who").getTextContent());
    }

    @Test
    public void badInputReportsLineAndColumn() throws Exception {
        String[] bad = {"<r>\n  <a x='1' x='2'/></r>", "<r>\n  <p:a/></r>",
                        "<r>\n  &nope;</r>", "<r>\n  <a></b></r>", "<r>\n  <a>&#0;</a></r>"};
        int[] columns = {19, 9, 9, 9, 10};
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail("parsed: " + bad[i]);
            } catch (XMLParseException e) {
                assertEquals(bad[i], 2, e.getLineNumber());
                assertEquals(bad[i], columns[i], e.getColumnNumber());
            }
        }
    }

    @Test
    public void keepsUnexpandedEntitiesAsReferenceNodes() throws Exception {
        DOMParser parser = new DOMParser();
        parser.setAttribute(XMLParser.EXPAND_ENTITYREF, Boolean.FALSE);
        // The resolver ignores both ids and returns this declaration for any external entity, so
        // the system identifier is never fetched.
        parser.setEntityResolver((publicId, systemId) ->
            new org.xml.shade.sax.InputSource(new StringReader("<!ENTITY e '<g>x</g>y'>")));
        parser.parse(new StringReader("<!DOCTYPE r SYSTEM 'http://example.invalid/r.dtd'><r>t&e;</r>"));
        // The document holds two nodes: the doctype and the root element.
        assertEquals(2, parser.getDocument().getChildNodes().getLength());
        Element root = parser.getDocument().getDocumentElement();
        // r holds the text t and the entity reference node.
        assertEquals(2, root.getChildNodes().getLength());
        Node ref = root.getLastChild();
        assertEquals(Node.ENTITY_REFERENCE_NODE, ref.getNodeType());
        assertEquals("g", ref.getFirstChild().getNodeName());
        assertEquals("txy", root.getTextContent());
        java.io.StringWriter out = new java.io.StringWriter();
        ((XMLNode) root).print(out);
        // Printing writes the reference back as &e; instead of its content.
        assertEquals("<r>t&e;</r>", out.toString().trim());
    }

    @Test
    public void resolvesARelativeXmlBaseWithParentSegments() throws Exception {
        InputSource in = new InputSource(new StringReader("<r><e xml:base='../x/../../y/'><f/></e></r>"));
        // e's xml:base resolves against the directory /a/b/c/: the segments "..", "x", "..", ".."
        // and "y" lead to /a/y/, which f inherits.
        in.setSystemId("http://h.org/a/b/c/doc.xml");
        DOMParser parser = new DOMParser();
        parser.parse(in);
        assertEquals("http://h.org/a/y/", parser.getDocument().getElementsByTagName("f").item(0).getBaseURI());
    }
}
