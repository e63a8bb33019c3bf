package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;

public class DOMParserTest {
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
        assertTrue(printed, printed.startsWith("<?xml version = '1.0'?>"));
        String[] parts = {"<p:order xmlns:p=\"urn:orders\" id=\"42\">", "<!--note-->",
                          "<p:item>pen</p:item>", "<?audit on?>", "</p:order>"};
        int at = 0;
        for (String part : parts) {
            at = printed.indexOf(part, at);
            assertTrue(part + " in order in " + printed, at >= 0);
        }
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
}
