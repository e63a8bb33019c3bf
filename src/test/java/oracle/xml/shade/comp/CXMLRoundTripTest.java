/*
 * Tests compressed XML round trips: CXMLHandlerBase takes a SAXParser's events and writes them to
 * an ObjectOutputStream, and CXMLParser reads those bytes back and replays them to a Recorder.
 * Each case compares the replayed event string with the one from parsing the text directly. The
 * cases are a mixed document, an attribute length whose first byte looks like a marker, names and
 * namespaces past the two-byte codes, and one failed write during compression that must show up as
 * a SAXException with the IOException inside.
 */
package oracle.xml.shade.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.TreeSet;

import oracle.xml.shade.parser.v2.SAXParser;

import org.junit.Test;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.helpers.DefaultHandler;

public class CXMLRoundTripTest {
    /**
     * Names such as line and p:item occur more than once, so a name written again after its first
     * use is also tested.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n"
        + "<p:order xmlns:p=\"urn:orders\" xmlns=\"urn:default\" id=\"42\" p:state=\"open\">"
        + "<p:item qty=\"2\">pen &amp; ink</p:item><line>two</line><line>three</line><?audit on?><p:item/></p:order>";

    /** Records the SAX events as a string, adjacent characters merged. */
    static class Recorder extends DefaultHandler {
        final StringBuilder sb = new StringBuilder();
        final StringBuilder text = new StringBuilder();
        void flush() { if (text.length() > 0) { sb.append("T(").append(text).append(')'); text.setLength(0); } }
        public void startPrefixMapping(String p, String u) { flush(); sb.append("NS(").append(p).append('=').append(u).append(')'); }
        public void endPrefixMapping(String p) { flush(); sb.append("/NS"); } // in any order
        public void startElement(String u, String l, String q, Attributes a) {
            flush();
            // Both local and qualified names are recorded, so prefixes must survive the round
            // trip.
            sb.append("S({").append(u).append('}').append(l).append(' ').append(q);
            TreeSet<String> s = new TreeSet<String>();
            for (int i = 0; i < a.getLength(); i++)
                s.add("{" + a.getURI(i) + "}" + a.getLocalName(i) + "=" + a.getValue(i));
            sb.append(s).append(')');
        }
        /**
         * End elements are recorded by qualified name, so a wrong prefix on an end also fails the
         * comparison.
         */
        public void endElement(String u, String l, String q) { flush(); sb.append("E(").append(q).append(')'); }
        public void characters(char[] c, int s, int n) { text.append(c, s, n); }
        public void processingInstruction(String t, String d) { flush(); sb.append("PI(").append(t).append(' ').append(d).append(')'); }
        public void endDocument() { flush(); sb.append("END"); }
    }

    static String parse(String xml) throws Exception {
        Recorder r = new Recorder();
        SAXParser p = new SAXParser();
        p.setContentHandler(r);
        p.parse(new InputSource(new StringReader(xml)));
        return r.sb.toString();
    }

    static void assertReadsBack(String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        // The handler writes all its output into oos, which is backed by the byte buffer.
        CXMLHandlerBase handler = new CXMLHandlerBase(oos);
        SAXParser p = new SAXParser();
        p.setContentHandler(handler);
        p.setLexHandler(handler);
        p.parse(new InputSource(new StringReader(xml)));
        // Closing flushes the object stream's buffered block data; without it the bytes read back
        // could be short.
        oos.close();

        Recorder r = new Recorder();
        CXMLParser cp = new CXMLParser();
        cp.setContentHandler(r);
        // The reader is a new ObjectInputStream over the finished bytes, so it reads the stream
        // header that oos wrote.
        cp.parse(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(parse(xml), r.sb.toString());
    }

    @Test
    public void documentCompressesAndReadsBack() throws Exception {
        assertReadsBack(XML);
    }

    @Test
    public void attributeValueWhoseLengthStartsLikeTypeInfoReadsBack() throws Exception {
        char[] value = new char[9000]; // 0x2328 bytes: the first length byte is TYPE_DEF
        Arrays.fill(value, 'v');
        assertReadsBack("<doc><t>x</t><u a=\"" + new String(value) + "\"/></doc>");
    }

    @Test
    public void namesAndNamespacesPastTheTwoByteCodesReadBack() throws Exception {
        // from 4096 on, a name or namespace used again is written as a three-byte code
        StringBuilder xml = new StringBuilder("<doc>");
        // The loop uses 4200 distinct names n0 to n4199 and namespaces, each used again by the
        // inner element and the end tags, so the later ones pass the two-byte range.
        for (int i = 0; i < 4200; i++)
            xml.append("<n").append(i).append(" xmlns=\"urn:").append(i).append("\"><n").append(i).append("/></n").append(i).append('>');
        assertReadsBack(xml.append("</doc>").toString());
    }

    /** One failed write, of an element's end marker (pad 2) or of buffered text (pad 3), fails the compression. */
    @Test
    public void aFailedWriteFailsTheCompression() throws Exception {
        for (int pad = 2; pad <= 3; pad++) {
            OutputStream failsOnce = new OutputStream() {
                int written;
                boolean failed;
                // Single-byte writes go through the array write, so every byte counts toward the
                // limit.
                public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
                public void write(byte[] b, int off, int len) throws IOException {
                    // Only the first write that would cross 5000 bytes fails, and later writes
                    // succeed, so the handler itself must remember the failure and report it.
                    if (written + len > 5000 && !failed) {
                        failed = true;
                        throw new IOException("disk full");
                    }
                    written += len;
                }
            };
            // The pad text in p shifts every later byte by one between the two runs, so a
            // different write is the one that crosses the limit.
            StringBuilder xml = new StringBuilder("<doc><p>").append("xxx", 0, pad).append("</p>");
            for (int i = 0; i < 2000; i++)
                xml.append("<t>text ").append(i).append("</t>");
            // The stream is never closed, so the failure must surface while parsing.
            CXMLHandlerBase handler = new CXMLHandlerBase(new ObjectOutputStream(failsOnce));
            SAXParser p = new SAXParser();
            p.setContentHandler(handler);
            p.setLexHandler(handler);
            try {
                p.parse(new InputSource(new StringReader(xml.append("</doc>").toString())));
                fail("no error with pad " + pad);
            } catch (SAXException e) {
                // The handler's SAXException carries the IOException as its wrapped exception,
                // with its message unchanged.
                assertEquals("disk full", e.getException().getMessage());
            }
        }
    }
}
