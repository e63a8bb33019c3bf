/*
 * Edits DOM trees built from this package's XMLDocument, both by hand and after parsing, and
 * checks them through XMLPrintDriver output and DOM accessors. The tests cover insertion,
 * replacement, text splitting and merging, the DOMException codes of illegal edits, the namespace
 * declarations the printer adds, DTD-defaulted attributes, read-only entity content, lookup by tag
 * name and normalizeDocument. They also cover documents parsed into the partial binary form that
 * xtiDocument sets up. The expect helper with the Edit interface lets a lambda stand for an edit
 * that has to throw.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.xml.shade.parser.schema.XSDBuilder;

import org.junit.Test;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.Text;
import org.xml.shade.sax.InputSource;

public class DOMEditTest {

    /**
     * Pretty printing is off, so there is no whitespace between nodes and the output compares as
     * one string; flushing before toString makes sure everything has been written.
     */
    private static String print(XMLDocument doc) throws Exception {
        StringWriter sw = new StringWriter();
        XMLPrintDriver pd = new XMLPrintDriver(new PrintWriter(sw));
        pd.setFormatPrettyPrint(false);
        pd.printDocument(doc);
        pd.flush();
        return sw.toString();
    }

    @Test
    public void buildsEditsAndPrintsADocument() throws Exception {
        XMLDocument doc = new XMLDocument();
        Element root = doc.createElementNS("urn:a", "a:root");
        doc.appendChild(root);
        // The value holds a quote, a < and an & to test attribute escaping.
        root.setAttribute("q", "x\"<&y");
        // The name has no prefix but is in urn:b, so the printer has to declare a default
        // namespace on kid.
        Element kid = doc.createElementNS("urn:b", "kid");
        root.appendChild(kid);
        kid.appendChild(doc.createTextNode("1 < 2 & 3"));
        root.insertBefore(doc.createComment("c"), kid);
        root.appendChild(doc.createCDATASection("<raw>"));
        root.appendChild(doc.createProcessingInstruction("pi", "d"));
        Element old = doc.createElement("old");
        root.appendChild(old);
        // replaceChild detaches old, which the next assertion checks.
        root.replaceChild(doc.createElement("new"), old);
        assertNull(old.getParentNode());

        // The printer adds xmlns:a on the root and xmlns="urn:b" on kid, while the CDATA content
        // stays unescaped.
        assertEquals("<a:root q=\"x&quot;&lt;&amp;y\" xmlns:a=\"urn:a\"><!--c-->"
            + "<kid xmlns=\"urn:b\">1 &lt; 2 &amp; 3</kid><![CDATA[<raw>]]><?pi d?><new/></a:root>",
            print(doc));

        Text t = (Text) kid.getFirstChild();
        // Offset 5 in "1 < 2 & 3" falls right after "1 < 2", and the rest becomes a new Text node
        // placed after t.
        Text rest = t.splitText(5);
        assertEquals("1 < 2", t.getData());
        assertEquals(" & 3", rest.getData());
        // normalize merges the two neighbouring text nodes back into one.
        kid.normalize();
        assertEquals(1, kid.getChildNodes().getLength());
        assertEquals("1 < 2 & 3", kid.getFirstChild().getNodeValue());

        root.removeChild(kid);
        // Once kid is removed, the root holds the comment, CDATA, PI and new, four children, and a
        // deep import copies them along with the raw attribute value.
        Node copy = new XMLDocument().importNode(root, true);
        assertEquals("x\"<&y", ((Element) copy).getAttribute("q"));
        assertEquals(4, copy.getChildNodes().getLength());
    }

    @Test
    public void illegalEditsRaiseTheirDOMExceptionCodes() throws Exception {
        XMLDocument doc = new XMLDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        Element kid = (Element) root.appendChild(doc.createElement("k"));
        // root is kid's parent, so making it kid's child would create a cycle.
        expect(DOMException.HIERARCHY_REQUEST_ERR, () -> kid.appendChild(root));
        // A document may hold only one document element.
        expect(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createElement("second")));
        expect(DOMException.NOT_FOUND_ERR, () -> root.removeChild(doc.createElement("z")));
        // An element name may not start with a digit.
        expect(DOMException.INVALID_CHARACTER_ERR, () -> doc.createElement("1bad"));
        // A prefix with no namespace URI is refused.
        expect(DOMException.NAMESPACE_ERR, () -> doc.createElementNS(null, "p:x"));
        // A node owned by another document has to be imported before it can be appended.
        expect(DOMException.WRONG_DOCUMENT_ERR, () -> root.appendChild(new XMLDocument().createElement("w")));
    }

    @Test
    public void printerDeclaresTheNamespacesTheTreeNeeds() throws Exception {
        XMLDocument doc = new XMLDocument();
        Element root = doc.createElementNS("urn:1", "p:a");
        doc.appendChild(root);
        // p:b reuses prefix p for a different URI, so it needs its own xmlns:p.
        root.appendChild(doc.createElementNS("urn:2", "p:b"));
        Element c = (Element) root.appendChild(doc.createElementNS("urn:d", "c"));
        // plain has no namespace while sitting under c's default urn:d, so the printer undeclares
        // the default with xmlns="".
        c.appendChild(doc.createElementNS(null, "plain"));
        root.setAttributeNS("urn:x", "x:att", "v");

        StringWriter sw = new StringWriter();
        XMLPrintDriver pd = new XMLPrintDriver(new PrintWriter(sw));
        pd.setFormatPrettyPrint(false);
        pd.setSchemaLocation("urn:1 s.xsd");
        pd.printElement((XMLElement) root);
        pd.printElement((XMLElement) c);
        pd.flush();
        // The root prints its own attribute, then xsi:schemaLocation, then declarations for p, xsi
        // and x; c printed on its own repeats its declarations but gets no schemaLocation.
        assertEquals("<p:a x:att=\"v\" xsi:schemaLocation=\"urn:1 s.xsd\" xmlns:p=\"urn:1\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:x=\"urn:x\"><p:b xmlns:p=\"urn:2\"/>"
            + "<c xmlns=\"urn:d\"><plain xmlns=\"\"/></c></p:a>"
            + "<c xmlns=\"urn:d\"><plain xmlns=\"\"/></c>", sw.toString());
        // The schema location exists only in the output and is never added to the tree.
        assertNull(root.getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation"));
    }

    @Test
    public void defaultedAttributesBecomeSpecifiedWhenSetAndReturnWhenRemoved() throws Exception {
        DOMParser parser = new DOMParser();
        // The internal subset gives r's attribute k the default 'dflt'.
        parser.parse(new java.io.StringReader("<!DOCTYPE r [<!ATTLIST r k CDATA 'dflt'>]><r/>"));
        XMLDocument doc = parser.getDocument();
        Element root = doc.getDocumentElement();
        // The defaulted attribute is unspecified, so the printer leaves it out.
        assertEquals(false, root.getAttributeNode("k").getSpecified());
        StringWriter sw = new StringWriter();
        ((XMLNode) root).print(sw);
        assertEquals("<r/>", sw.toString().trim());

        root.setAttribute("k", "mine");
        assertEquals(true, root.getAttributeNode("k").getSpecified());
        sw = new StringWriter();
        ((XMLNode) root).print(sw);
        assertEquals("<r k=\"mine\"/>", sw.toString().trim());

        // Removing the specified value brings back the DTD default, unspecified again.
        root.removeAttribute("k");
        assertEquals("dflt", root.getAttribute("k"));
        assertEquals(false, root.getAttributeNode("k").getSpecified());
    }

    @Test
    public void attributesOfAnEntitysElementCannotBeRemovedThroughTheMap() throws Exception {
        DOMParser parser = new DOMParser();
        // The element is taken from the entity's own replacement content through the doctype's
        // entity map, not from the expanded copy in r.
        parser.parse(new java.io.StringReader("<!DOCTYPE r [<!ENTITY e \"<x a='1'/>\">]><r>&e;</r>"));
        Element x = (Element) parser.getDocument().getDoctype().getEntities().getNamedItem("e").getFirstChild();
        // Entity content is read-only, so removing the attribute through the attribute map fails
        // and the attribute stays.
        expect(DOMException.NO_MODIFICATION_ALLOWED_ERR, () -> x.getAttributes().removeNamedItem("a"));
        assertEquals("1", x.getAttribute("a"));
    }

    @Test
    public void elementsByTagNameMatchTheQualifiedName() throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new java.io.StringReader(
            "<r xmlns:p='urn:p' xmlns:q='urn:q'><p:x/><q:x/><x/><s><p:x/></s></r>"));
        XMLDocument doc = parser.getDocument();
        // Matching is by the qualified name string: "p:x" finds both p:x elements, including the
        // one nested in s.
        assertEquals(2, doc.getDocumentElement().getElementsByTagName("p:x").getLength());
        // "x" finds only the unprefixed x, not p:x or q:x, even though their local names match.
        assertEquals(1, doc.getDocumentElement().getElementsByTagName("x").getLength());
        assertEquals(2, doc.getElementsByTagName("p:x").getLength());
    }

    @Test
    public void normalizingFixesAndDropsNamespaceDeclarations() throws Exception {
        XMLDocument doc = new XMLDocument();
        Element root = doc.createElementNS("urn:d", "r");
        doc.appendChild(root);
        Element plain = (Element) root.appendChild(doc.createElementNS(null, "plain"));
        // normalizeDocument adds an xmlns="" declaration attribute to plain, because it has no
        // namespace inside r's default.
        doc.normalizeDocument();
        assertEquals("", plain.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "xmlns").getValue());
        assertEquals("<r xmlns=\"urn:d\"><plain xmlns=\"\"/></r>", print(doc));

        DOMParser parser = new DOMParser();
        parser.parse(new java.io.StringReader("<r xmlns:p='urn:p' xmlns:q='urn:q' k='v'/>"));
        doc = parser.getDocument();
        // With namespace-declarations off, normalizeDocument drops xmlns:p and xmlns:q and leaves
        // only k.
        doc.getDomConfig().setParameter("namespace-declarations", Boolean.FALSE);
        doc.normalizeDocument();
        assertEquals(1, doc.getDocumentElement().getAttributes().getLength());
    }

    /**
     * Parses into a partial DOM in the binary format named by the string, without setting any page
     * manager.
     */
    private static XMLDocument xtiDocument(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
        parser.setAttribute("oracle.xml.shade.scalable.binary_format", "XDK_XTI_BINARY");
        parser.parse(new java.io.StringReader(xml));
        return parser.getDocument();
    }

    @Test
    public void removingAnAttributeByNamespaceUnlinksItInAContentManagerDocument() throws Exception {
        Element root = xtiDocument("<r a='1' b='2' c='3'/>").getDocumentElement();
        // removeNamedItemNS returns the node it removed, here the attribute with value 1.
        assertEquals("1", root.getAttributes().removeNamedItemNS(null, "a").getNodeValue());
        assertEquals(2, root.getAttributes().getLength());
        // The attributes that remain keep their values after a is unlinked.
        assertEquals("2", root.getAttribute("b"));
        root.getAttributes().removeNamedItemNS(null, "c");
        assertEquals(1, root.getAttributes().getLength());
    }

    @Test
    public void contentManagerDocumentClonesIntoItsOwnDocument() throws Exception {
        XMLDocument doc = xtiDocument("<r a='1'><k>t</k><!--c--></r>");
        // A deep clone builds a separate document, so the edit on the copy does not reach the
        // original.
        XMLDocument copy = (XMLDocument) doc.cloneNode(true);
        copy.getDocumentElement().setAttribute("a", "2");
        assertEquals("<r a=\"2\"><k>t</k><!--c--></r>", print(copy));
        assertEquals("<r a=\"1\"><k>t</k><!--c--></r>", print(doc));
    }

    @Test
    public void schemaTypedElementCopiesIntoAContentManagerDocument() throws Exception {
        DOMParser parser = new DOMParser();
        // The validation mode value is passed as given, together with a schema built from a string
        // in which qty is derived from xs:int.
        parser.setValidationMode(3);
        parser.setXMLSchema(new XSDBuilder().build(new InputSource(new java.io.StringReader(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:simpleType name='qty'><xs:restriction base='xs:int'/></xs:simpleType>"
                + "<xs:element name='q' type='qty'/></xs:schema>"))));
        // Keeping the PSVI makes parsed elements carry their schema type.
        parser.setAttribute(DOMParser.SCHEMA_PSVI, Boolean.TRUE);
        parser.parse(new java.io.StringReader("<q>5</q>"));
        XMLElement q = (XMLElement) parser.getDocument().getDocumentElement();
        // A copy into a plain XMLDocument keeps the type name qty.
        assertEquals("qty", q.copyNode(new XMLDocument(), true).getSchemaTypeName().getLocalPart());
        // A copy into a partial binary document keeps the element name and text.
        XMLNode copy = q.copyNode(xtiDocument("<r/>"), true);
        assertEquals("q", copy.getNodeName());
        assertEquals("5", copy.getTextContent());
    }

    interface Edit { void run() throws Exception; }

    /**
     * fail throws an AssertionError, not a DOMException, so the catch does not swallow it and an
     * edit that does not throw fails the test.
     */
    private static void expect(short code, Edit edit) throws Exception {
        try {
            edit.run();
            fail("no DOMException " + code);
        } catch (DOMException e) {
            assertEquals(code, e.code);
        }
    }

    @Test
    public void unexpandedEntityReferenceIsClonedAndKeepsScope() throws Exception {
        DOMParser p = new DOMParser();
        // Entity references stay in the tree as nodes instead of being replaced by their content.
        p.setAttribute(XMLParser.EXPAND_ENTITYREF, Boolean.FALSE);
        p.parse(new java.io.StringReader("<!DOCTYPE r [<!ENTITY e '<b>x</b>y'>]><r xmlns:p='urn:p'>a&e;</r>"));
        Element r = p.getDocument().getDocumentElement();
        // A deep clone copies the reference along with its content: "a", then b's "x", then "y".
        assertEquals("axy", r.cloneNode(true).getTextContent());
        // r's last child is the reference and its first child is b, so the lookup has to walk out
        // through the reference to r's xmlns:p.
        assertEquals("urn:p", r.getLastChild().getFirstChild().lookupNamespaceURI("p"));
    }
}
