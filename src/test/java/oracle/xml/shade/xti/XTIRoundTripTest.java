/*
 * Round-trips XML through XTI binary compression and back, then compares the SAX event text of the
 * decoded stream with that of a direct parse of the same source. compress sends a SAXParser's
 * content events into an XTIStream encoder that writes to a byte buffer, and decompress replays
 * those bytes into an Infoset handler. The comment-keeping variants also send lexical events to
 * the encoder and set interleaving mode on the processor before the stream is made. The tests
 * cover long text, a non-ASCII prefix, a cut stream, comments and CDATA, node page boundaries, and
 * the namespace flag read back through the content manager.
 */
package oracle.xml.shade.xti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;

import oracle.xml.shade.parser.v2.SAXParser;

import org.junit.Test;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.helpers.DefaultHandler;

public class XTIRoundTripTest {
    /**
     * The document mixes a prefixed root, a default namespace on the unprefixed items, a prefixed
     * attribute and a PI, so URIs, local names and qnames all have to survive apart from one
     * another.
     */
    static final String XML = "<r:root xmlns:r='urn:r' xmlns='urn:d' id='1'>"
        + "<item k='a'>one</item><item k='b'>two</item><r:x r:att='v'/><?pi data?></r:root>";

    /** Writes the infoset as text: names with their namespaces, attributes, text and PIs. */
    static class Infoset extends DefaultHandler {
        final StringBuilder sb = new StringBuilder();

        public void startElement(String uri, String local, String qname, Attributes a) {
            // For example, <item k='a'> in urn:d is written as <{urn:d}item|item {}k=a>, so a
            // changed prefix, URI or value shows up as a difference in the string.
            sb.append("<{").append(uri).append('}').append(local).append('|').append(qname);
            for (int i = 0; i < a.getLength(); i++)
                sb.append(" {").append(a.getURI(i)).append('}').append(a.getLocalName(i)).append('=').append(a.getValue(i));
            sb.append('>');
        }

        public void endElement(String uri, String local, String qname) {
            sb.append("</").append(qname).append('>');
        }

        public void characters(char[] ch, int start, int length) {
            // Text can arrive in several characters calls, and appending every chunk makes the
            // result the same however the text is split.
            sb.append(ch, start, length);
        }

        public void processingInstruction(String target, String data) {
            sb.append("<?").append(target).append(' ').append(data).append("?>");
        }
    }

    private static byte[] compress(String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XTIStream stream = new XTIProcessor().createXTIStream(out);
        SAXParser parser = new SAXParser();
        parser.setContentHandler(stream.getEncoder());
        parser.parse(new StringReader(xml));
        stream.close();
        return out.toByteArray();
    }

    private static String decompress(byte[] bytes) {
        Infoset back = new Infoset();
        new XTIProcessor().createXTIStream(bytes).getDecoder().decode(back, null);
        return back.sb.toString();
    }

    private static void assertReadsBack(String xml) throws Exception {
        Infoset direct = new Infoset();
        SAXParser parser = new SAXParser();
        parser.setContentHandler(direct);
        parser.parse(new StringReader(xml));

        // The expected string comes from parsing xml directly, so the test checks that compression
        // keeps what SAX reports, not that it produces any fixed text.
        assertEquals(direct.sb.toString(), decompress(compress(xml)));
    }

    /** As compress, with comments kept, node pages compressed in interleaving mode or not. */
    private static byte[] compressWithComments(String xml, boolean interleaving) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XTIProcessor processor = new XTIProcessor();
        processor.setInterleavingMode(interleaving);
        XTIStream stream = processor.createXTIStream(out);
        SAXParser parser = new SAXParser();
        parser.setContentHandler(stream.getEncoder());
        // Comments and CDATA boundaries reach the encoder only through this lexical handler, while
        // the direct parse in assertReadsBackWithComments never sees them, so the decoded text
        // must leave them out to match.
        parser.setLexHandler(stream.getEncoder());
        parser.parse(new StringReader(xml));
        stream.close();
        return out.toByteArray();
    }

    private static void assertReadsBackWithComments(String xml, boolean interleaving) throws Exception {
        Infoset direct = new Infoset();
        SAXParser parser = new SAXParser();
        parser.setContentHandler(direct);
        parser.parse(new StringReader(xml));
        assertEquals(direct.sb.toString(), decompress(compressWithComments(xml, interleaving)));
    }

    @Test
    public void compressedDocumentReadsBackToTheSameInfoset() throws Exception {
        assertReadsBack(XML);
    }

    @Test
    public void textLongerThanTheCharacterBufferReadsBackWhole() throws Exception {
        char[] text = new char[10005];
        Arrays.fill(text, 'q');
        assertReadsBack("<doc><a k='1'>x</a><t>" + new String(text) + "</t><b>y</b></doc>");
    }

    @Test
    public void prefixOutsideASCIIReadsBack() throws Exception {
        assertReadsBack("<\u00e9:root xmlns:\u00e9='urn:e'><\u00e9:x \u00e9:a='1'>v</\u00e9:x><y/></\u00e9:root>");
    }

    @Test
    public void truncatedStreamRaisesXTIException() throws Exception {
        byte[] bytes = compress(XML);
        try {
            // fail throws AssertionError, which the XTIException clause does not catch, so a
            // decode that returns normally fails the test.
            decompress(Arrays.copyOf(bytes, 8192));
            fail("a truncated stream decoded");
        } catch (XTIException expected) {
        }
    }

    @Test
    public void commentAndCDATAReadBackWithoutALexicalHandler() throws Exception {
        assertReadsBackWithComments("<doc><!--note--><a><![CDATA[x<y]]></a></doc>", false);
    }

    @Test
    public void interleavedNodePageFilledPastSlot127ReadsBack() throws Exception {
        StringBuilder xml = new StringBuilder("<doc>");
        // Each pass adds an element and a text child under doc, giving 200 nodes with the texts 0
        // to 99.
        for (int i = 0; i < 100; i++)
            xml.append("<e>").append(i).append("</e>");
        assertReadsBackWithComments(xml.append("</doc>").toString(), true);
    }

    /**
     * The test fails if it runs longer than 20000 ms, so a decode that never finishes ends as a
     * failure.
     */
    @Test(timeout = 20000)
    public void interleavedLinkToAnEarlierNodePageReadsBack() throws Exception {
        // The comments fill node page 1, so e and b start page 2 and link back to a and doc.
        StringBuilder xml = new StringBuilder("<doc><a>");
        for (int i = 0; i < 253; i++)
            xml.append("<!--c-->");
        assertReadsBackWithComments(xml.append("<e/></a><b/></doc>").toString(), true);
    }

    @Test
    public void interleavedNamespaceDeclarationsStayMarked() throws Exception {
        byte[] bytes = compressWithComments("<doc xmlns:p='urn:p' xmlns='urn:d' k='v'/>", true);
        XTIContentManager cm = new XTIProcessor().createXTIStream(bytes).getContentManager();
        // init gives the starting position and seek moves there; the first child after it is the
        // doc element.
        cm.seek(cm.init());
        cm.seek(cm.getFirstChild());
        StringBuilder marks = new StringBuilder();
        // Each getNextSibling call runs after seeking to the current attribute, so the loop walks
        // doc's attributes in order and stops after three marks. The result nna means the two
        // xmlns declarations come first, flagged as namespace nodes, and k='v' comes last as a
        // plain attribute.
        for (Object attr = cm.getFirstAttribute(); marks.length() < 3; attr = cm.getNextSibling()) {
            cm.seek(attr);
            marks.append(cm.isNamespaceNode() ? 'n' : 'a');
        }
        assertEquals("nna", marks.toString());
    }
}
