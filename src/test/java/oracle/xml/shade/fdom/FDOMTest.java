/*
 * Checks DOM building and infoset reading in the fdom package against a reference. The same XML is
 * parsed by DOMParser, and every tree is reduced by canon to one string for comparison. One test
 * feeds SAX events into FDOMDocumentBuilder over an empty JAXP document. Another wraps a recorded
 * event stream in GenericInfosetReader to back a scalable document. Three tests walk
 * FDOMInfosetReader over plain DOM trees, checking that a reader rooted at an element stays inside
 * it, and where skip leaves the reader.
 */
package oracle.xml.shade.fdom;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.TreeSet;

import javax.xml.shade.parsers.DocumentBuilderFactory;

import oracle.xml.shade.comp.CXMLHandlerBase;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDOMImplementation;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.util.XMLUtil;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.InputSource;

public class FDOMTest {
    /**
     * Covers a prefixed namespace and a default one, a prefixed and a plain attribute, a comment,
     * an escaped ampersand and a processing instruction.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n"
        + "<p:order xmlns:p=\"urn:orders\" xmlns=\"urn:default\" id=\"42\" p:state=\"open\">"
        + "<!--note--><p:item qty=\"2\">pen &amp; ink</p:item><line>two</line><?audit on?></p:order>";

    /** The tree as a string: names with namespaces, attributes sorted, text (adjacent nodes merged), comments, PIs. */
    static String canon(Node n) {
        StringBuilder sb = new StringBuilder();
        switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
            sb.append("S({").append(n.getNamespaceURI()).append('}').append(n.getNodeName());
            // Attributes go into a TreeSet so their order does not matter. Namespace declarations
            // also appear among the attributes and are compared along with the rest.
            TreeSet<String> atts = new TreeSet<String>();
            NamedNodeMap m = n.getAttributes();
            for (int i = 0; i < m.getLength(); i++)
                atts.add("{" + m.item(i).getNamespaceURI() + "}" + m.item(i).getNodeName() + "=" + m.item(i).getNodeValue());
            sb.append(atts).append(')');
            break;
        case Node.TEXT_NODE:
            sb.append("T(");
            // Appends the whole run of adjacent text siblings, so "pen & ink" compares equal
            // whether a builder delivers it as one text node or as several.
            for (Node t = n; t != null && t.getNodeType() == Node.TEXT_NODE; t = t.getNextSibling())
                sb.append(t.getNodeValue());
            sb.append(')');
            break;
        case Node.COMMENT_NODE: sb.append("C(").append(n.getNodeValue()).append(')'); break;
        case Node.PROCESSING_INSTRUCTION_NODE: sb.append("PI(").append(n.getNodeName()).append(' ').append(n.getNodeValue()).append(')'); break;
        }
        // A text node directly after another text node is skipped, because the first node of the
        // run already covered it. The document node has no case above, so its string is only its
        // children's strings.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() != Node.TEXT_NODE || c.getPreviousSibling() == null
                || c.getPreviousSibling().getNodeType() != Node.TEXT_NODE)
                sb.append(canon(c));
        return sb.toString();
    }

    static String expected() throws Exception {
        DOMParser dp = new DOMParser();
        dp.parse(new StringReader(XML));
        return canon(dp.getDocument());
    }

    @Test
    public void builtDOMReadsBackThroughItsInfosetReader() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document foreign = f.newDocumentBuilder().newDocument();
        // The builder fills the given foreign document. It serves as both content handler and
        // lexical handler, and the lexical handler is the one that delivers the comment.
        FDOMDocumentBuilder builder = new FDOMDocumentBuilder(foreign);
        SAXParser p = new SAXParser();
        p.setContentHandler(builder);
        p.setLexHandler(builder);
        p.parse(new InputSource(new StringReader(XML)));

        String expected = expected();
        assertEquals(expected, canon(foreign));
        assertEquals(expected, canon(XMLUtil.getXMLDocumentFromDoc(foreign)));
    }

    /** A plain reader wrapped for a scalable document; its nodes import into another document. */
    @Test
    public void wrappedReaderDocumentImportsIntoAnother() throws Exception {
        CXMLStream stream = new CXMLStream();
        CXMLHandlerBase handler = new CXMLHandlerBase(stream);
        SAXParser p = new SAXParser();
        p.setContentHandler(handler);
        p.setLexHandler(handler);
        p.parse(new InputSource(new StringReader(XML)));

        XMLDOMImplementation impl = new XMLDOMImplementation();
        impl.setAttribute("oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM", Boolean.TRUE);
        // Each createDocument gets a fresh reader from the same stream, so the recorded events are
        // read twice.
        XMLDocument doc = (XMLDocument) impl.createDocument(new GenericInfosetReader(stream.getInfosetReader()));
        String expected = expected();
        assertEquals(expected, canon(doc));
        XMLDocument other = (XMLDocument) impl.createDocument(new GenericInfosetReader(stream.getInfosetReader()));
        // canon of the document has no part of its own, and the root element is its only child, so
        // it equals canon of the imported root element.
        assertEquals(expected, canon(other.importNode(doc.getDocumentElement(), true)));
    }

    /** The events of reader from its current one on, at most 50: S(name), E, T(text), D for the document end. */
    static String events(FDOMInfosetReader reader) {
        StringBuilder sb = new StringBuilder();
        // The cap of 50 ends the loop even if a reader never reports running out. The current
        // event is recorded before hasNext is checked, so the last event is included. Event types
        // not listed, such as a comment, add nothing.
        for (int n = 0; n < 50; n++) {
            switch (reader.getEventType()) {
            case InfosetReader.START_ELEMENT: sb.append("S(").append(reader.getQName().getLocalPart()).append(") "); break;
            case InfosetReader.END_ELEMENT: sb.append("E "); break;
            case InfosetReader.CHARACTERS: sb.append("T(").append(reader.getValue()).append(") "); break;
            case InfosetReader.END_DOCUMENT: sb.append("D "); break;
            }
            if (!reader.hasNext())
                break;
            reader.next();
        }
        return sb.toString();
    }

    static Document plain(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void readerOverAnElementStreamsOnlyItsSubtree() throws Exception {
        Document doc = plain("<r><a><b/></a><z>u</z></r>");
        // The reader starts at the a element and stops at its end, so there is no D and nothing
        // from z.
        assertEquals("S(a) S(b) E E ", events(new FDOMInfosetReader(doc.getDocumentElement().getFirstChild())));
    }

    @Test
    public void skippedElementEndsTheStream() throws Exception {
        FDOMInfosetReader reader = new FDOMInfosetReader(plain("<r><a><b/></a></r>"));
        reader.next();
        reader.next();
        reader.next();
        assertEquals(InfosetReader.START_ELEMENT, reader.getEventType());
        // After skip, no event from inside the skipped element is reported; only the enclosing
        // ends and the document end remain.
        reader.skip();
        assertEquals("E E D ", events(reader));
    }

    @Test
    public void skippingTheReadersRootEndsIt() throws Exception {
        Document doc = plain("<r><a><b/></a><z>u</z></r>");
        FDOMInfosetReader reader = new FDOMInfosetReader(doc.getDocumentElement().getFirstChild());
        // Skipping the reader's own root moves it to that element's end. hasNext is then false, so
        // only a single E is recorded.
        reader.skip();
        assertEquals("E ", events(reader));
    }
}
