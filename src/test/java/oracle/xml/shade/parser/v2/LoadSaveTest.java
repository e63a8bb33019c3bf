/*
 * Tests loading and saving through the DOM Level 3 Load and Save interfaces. Documents are parsed
 * from string or byte inputs and written back with LSSerializer; the tests check exact round
 * trips, encodings, parser parameters, error reports, filters on both parsing and serializing, and
 * parsing a fragment into an existing document. BODY holds a DOCTYPE with an internal entity, a
 * namespace declaration, an attribute, a comment, an escaped ampersand, an entity reference and a
 * CDATA section, so that a round trip must keep each of them.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ls.DOMImplementationLS;
import org.w3c.shade.dom.ls.LSException;
import org.w3c.shade.dom.ls.LSInput;
import org.w3c.shade.dom.ls.LSOutput;
import org.w3c.shade.dom.ls.LSParser;
import org.w3c.shade.dom.ls.LSParserFilter;
import org.w3c.shade.dom.ls.LSSerializer;
import org.w3c.shade.dom.ls.LSSerializerFilter;
import org.w3c.shade.dom.traversal.NodeFilter;

public class LoadSaveTest {
    static final String BODY = "<!DOCTYPE r [<!ENTITY e \"ee\">]>"
        + "<r xmlns:p=\"urn:p\" a=\"1\"><!--c--><p:x>t&amp;&e;</p:x><![CDATA[<cd>]]></r>";

    /**
     * One implementation object creates every parser, serializer, input and output used below.
     */
    private final DOMImplementationLS impl = new XMLDOMImplementation();

    /**
     * The LSInput carries the text as string data, so no encoding detection is involved.
     */
    private Document load(LSParser parser, String xml) {
        LSInput in = impl.createLSInput();
        in.setStringData(xml);
        return parser.parse(in);
    }

    @Test
    public void parseAndSerializeRoundTrip() throws Exception {
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        LSSerializer serializer = impl.createLSSerializer();
        Document doc = load(parser, BODY);
        // Item 0 is the comment, so item 1 is p:x.
        Node x = doc.getDocumentElement().getChildNodes().item(1);
        // With default settings the reference &e; stays in the tree as an entity reference node
        // rather than being replaced by its text.
        assertEquals(Node.ENTITY_REFERENCE_NODE, x.getLastChild().getNodeType());
        // The text content expands both the &amp; and the entity, giving "t&" plus "ee".
        assertEquals("t&ee", x.getTextContent());

        String out = serializer.writeToString(doc);
        // A string result is declared as UTF-16. Once line breaks are removed, the output must
        // equal BODY exactly: DOCTYPE, &amp;, &e; and CDATA are all written back as they were.
        assertEquals("<?xml version = '1.0' encoding = 'UTF-16'?>" + BODY, out.replace("\n", ""));
        // Re-parsing the output and writing it again gives the same text, so the round trip is
        // stable.
        assertEquals(out, serializer.writeToString(load(parser, out)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LSOutput dest = impl.createLSOutput();
        dest.setByteStream(bytes);
        dest.setEncoding("ISO-8859-1");
        doc.getDocumentElement().setAttribute("a", "\u00e9");
        serializer.write(doc, dest);
        // é fits in ISO-8859-1, so the bytes decoded as Latin-1 must match the literal character.
        assertEquals("<?xml version = '1.0' encoding = 'ISO-8859-1'?>" + BODY.replace("a=\"1\"", "a=\"\u00e9\""),
                     bytes.toString("ISO-8859-1").replace("\n", ""));
        LSInput in = impl.createLSInput();
        in.setByteStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The byte input has no stated encoding, so the parser relies on the declaration written
        // above to read é back.
        assertEquals("\u00e9", parser.parse(in).getDocumentElement().getAttribute("a"));
    }

    @Test
    public void parserConfigurationAndErrors() throws Exception {
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        // Turning off comments drops the comment, so the root's first child becomes p:x.
        parser.getDomConfig().setParameter("comments", Boolean.FALSE);
        parser.getDomConfig().setParameter("entities", Boolean.FALSE);
        Element root = load(parser, BODY).getDocumentElement();
        assertEquals(Node.ELEMENT_NODE, root.getFirstChild().getNodeType());
        // Turning off entities replaces &e; by its text, which is merged with "t&" into a single
        // text child.
        assertEquals(1, root.getFirstChild().getChildNodes().getLength());
        assertEquals("t&ee", root.getFirstChild().getTextContent());

        try {
            load(parser, "<r>\n<x></r>");
            fail("a malformed document loaded");
        } catch (LSException e) {
            assertEquals(LSException.PARSE_ERR, e.code);
            assertTrue(e.getMessage(), e.getMessage().contains("Line 2"));
        }
    }

    @Test
    public void filtersAndParsingIntoAContext() throws Exception {
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        // startElement decides before children are read: SKIP keeps the children in place of the
        // element, and REJECT drops the whole subtree. acceptNode sees only what getWhatToShow
        // allows, elements and comments here, and rejects the comments.
        parser.setFilter(new LSParserFilter() {
            public short startElement(Element e) {
                return e.getNodeName().equals("skip") ? FILTER_SKIP
                     : e.getNodeName().equals("rej") ? FILTER_REJECT : FILTER_ACCEPT;
            }
            public short acceptNode(Node n) {
                return n.getNodeType() == Node.COMMENT_NODE ? FILTER_REJECT : FILTER_ACCEPT;
            }
            public int getWhatToShow() { return NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_COMMENT; }
        });
        LSSerializer serializer = impl.createLSSerializer();
        // With the declaration off, the output is the bare markup and can be compared directly.
        serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        assertEquals("<r><k/>t<keep/></r>", serializer.writeToString(
            load(parser, "<r><!--c--><skip><k/>t</skip><rej><x/></rej><keep/></r>")));

        // The filter is cleared so that the next document loads complete.
        parser.setFilter(null);
        Document doc = load(parser, "<r><a/><b/></r>");
        Node a = doc.getDocumentElement().getFirstChild();
        LSInput in = impl.createLSInput();
        in.setStringData("<n1/>");
        // The same LSInput is reused, with new string data for each call. n1 goes after a, n2 into
        // a, and n3 replaces the last child of r, which is still b at that point.
        parser.parseWithContext(in, a, LSParser.ACTION_INSERT_AFTER);
        in.setStringData("<n2/>");
        parser.parseWithContext(in, a, LSParser.ACTION_APPEND_AS_CHILDREN);
        in.setStringData("<n3/>");
        parser.parseWithContext(in, doc.getDocumentElement().getLastChild(), LSParser.ACTION_REPLACE);
        serializer.setFilter(new LSSerializerFilter() {
            // The serializer filter leaves n1 in the tree but keeps it out of the output.
            public short acceptNode(Node n) { return n.getNodeName().equals("n1") ? FILTER_REJECT : FILTER_ACCEPT; }
            public int getWhatToShow() { return NodeFilter.SHOW_ELEMENT; }
        });
        assertEquals("<r><a><n2/></a><n3/></r>", serializer.writeToString(doc));
    }
}
