/*
 * Round-trip tests for binary XML. Each test encodes a document by feeding a SAXParser's events
 * into a stream's encoder, decodes the stream into a Recorder, and compares that event string with
 * the one from parsing the same text directly. The helpers parse, encode and decode share the
 * Recorder format, so any lost or altered infoset item shows up as a string mismatch. Cases cover
 * encoding with and without a schema, stores in memory, a file and a byte array, chunk mode, long
 * attribute values and whitespace runs, and the database metadata provider. That provider must
 * keep a saved schema for a fresh processor, keep one schema id per user, and return null for
 * unknown ids.
 */
package oracle.xml.shade.binxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDOMImplementation;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.ext.DefaultHandler2;

public class BinXMLRoundTripTest {
    /**
     * One document with a prefixed and a default namespace, a plain and a prefixed attribute, a
     * comment, an entity reference, mixed text and a processing instruction, so each kind of event
     * passes through the encoder.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n"
        + "<p:order xmlns:p=\"urn:orders\" xmlns=\"urn:default\" id=\"42\" p:state=\"open\">"
        + "<!--note--><p:item qty=\"2\">pen &amp; ink</p:item><line>two</line><?audit on?></p:order>";

    /** A schema with the binary XML annotations: type and property ids, the type's kid list. */
    static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
        + " xmlns:csx=\"http://xmlns.oracle.com/2004/CSX\" xmlns:o=\"urn:orders\""
        + " targetNamespace=\"urn:orders\" elementFormDefault=\"qualified\">"
        + "<xs:complexType name=\"orderType\" csx:typeID=\"201\">"
        + "<xs:annotation><xs:appinfo><csx:kidList sequential=\"true\">"
        + "<csx:all kidNum=\"1\" csx:propertyID=\"102\"/><csx:all kidNum=\"2\" csx:propertyID=\"103\"/>"
        + "<csx:all kidNum=\"3\" csx:propertyID=\"104\"/>"
        + "</csx:kidList></xs:appinfo></xs:annotation><xs:sequence>"
        + "<xs:element name=\"item\" type=\"xs:string\" maxOccurs=\"unbounded\" csx:propertyID=\"102\"/>"
        + "<xs:element name=\"qty\" type=\"xs:int\" csx:propertyID=\"103\"/>"
        + "</xs:sequence><xs:attribute name=\"id\" type=\"xs:string\" csx:propertyID=\"104\"/></xs:complexType>"
        + "<xs:element name=\"order\" type=\"o:orderType\" csx:propertyID=\"101\"/>"
        + "</xs:schema>";
    /**
     * Matches the schema's orderType: two item elements, a qty that is an int, and an id
     * attribute, so schema-aware encoding can write each by its property id.
     */
    static final String SXML = "<o:order xmlns:o=\"urn:orders\" id=\"7\"><o:item>pen</o:item><o:item>ink</o:item>"
        + "<o:qty>12</o:qty></o:order>";

    /** Records the infoset as a string of events, adjacent characters merged. */
    static class Recorder extends DefaultHandler2 {
        final StringBuilder sb = new StringBuilder();
        /**
         * Text is buffered and flushed before every other event, so characters split into
         * different chunks by the parser and the decoder still compare equal.
         */
        final StringBuilder text = new StringBuilder();
        void flush() { if (text.length() > 0) { sb.append("T(").append(text).append(')'); text.setLength(0); } }
        public void startPrefixMapping(String p, String u) { flush(); sb.append("NS(").append(p).append('=').append(u).append(')'); }
        public void startElement(String u, String l, String q, Attributes a) {
            flush();
            sb.append("S({").append(u).append('}').append(l);
            // A sorted set makes the record independent of the order in which the decoder gives
            // back attributes.
            TreeSet<String> s = new TreeSet<String>();
            for (int i = 0; i < a.getLength(); i++)
                if (!"http://www.w3.org/2000/xmlns/".equals(a.getURI(i))) // declarations come as NS()
                    s.add("{" + a.getURI(i) + "}" + a.getLocalName(i) + "=" + a.getValue(i));
            sb.append(s).append(')');
        }
        public void endElement(String u, String l, String q) { flush(); sb.append("E(").append(l).append(')'); }
        public void characters(char[] c, int s, int n) { text.append(c, s, n); }
        public void processingInstruction(String t, String d) { flush(); sb.append("PI(").append(t).append(' ').append(d).append(')'); }
        public void comment(char[] c, int s, int n) { flush(); sb.append("C(").append(c, s, n).append(')'); }
        public void endDocument() { flush(); sb.append("END"); }
    }

    static String parse(String xml) throws Exception {
        Recorder r = new Recorder();
        SAXParser p = new SAXParser();
        p.setContentHandler(r);
        // The lexical handler is set so comments appear as C() in the expected string, matching
        // what decode reports.
        p.setLexHandler(r);
        p.parse(new InputSource(new StringReader(xml)));
        return r.sb.toString();
    }

    static void encode(BinXMLStream stream, String xml, String schemaURL) throws Exception {
        BinXMLEncoder enc = stream.getEncoder();
        // Both settings are applied before the parser sends the first event to the encoder.
        if (schemaURL != null) {
            enc.setProperty(BinXMLEncoder.ENC_SCHEMA_AWARE, true);
            enc.setSchema(schemaURL);
        }
        SAXParser p = new SAXParser();
        p.setContentHandler(enc.getContentHandler());
        // Without the lexical handler, comments would never reach the encoder and the round trip
        // would drop them.
        p.setLexHandler(enc.getLexicalHandler());
        p.parse(new InputSource(new StringReader(xml)));
    }

    static String decode(BinXMLStream stream) throws Exception {
        Recorder r = new Recorder();
        BinXMLDecoder dec = stream.getDecoder();
        // Set before decode starts, so comments are reported to the Recorder during decoding.
        dec.setLexicalHandler(r);
        dec.decode(r, r);
        return r.sb.toString();
    }

    static String schemaURL() throws Exception {
        // The schema is written to a temporary file so it has a file URL that both setSchema and
        // registerSchema can load.
        File xsd = File.createTempFile("binxml", ".xsd");
        xsd.deleteOnExit();
        Files.write(xsd.toPath(), XSD.getBytes("UTF-8"));
        return xsd.toURI().toURL().toString();
    }

    @Test
    public void documentEncodesAndDecodesToTheSameInfoset() throws Exception {
        BinXMLStream stream = BinXMLProcessorFactory.createProcessor().createBinXMLStream();
        encode(stream, XML, null);
        assertEquals(parse(XML), decode(stream));
        // A stream gives out only one encoder, so the second request must throw BinXMLException.
        try {
            stream.getEncoder();
            fail("a stream gave a second encoder");
        } catch (BinXMLException e) {
        }
    }

    @Test
    public void documentEncodesAndDecodesWithASchema() throws Exception {
        String url = schemaURL();
        BinXMLProcessor proc = BinXMLProcessorFactory.createProcessor();
        // Registered with the processor before the stream is created from it.
        proc.registerSchema(new URL(url));
        BinXMLStream stream = proc.createBinXMLStream();
        encode(stream, SXML, url);
        assertEquals(parse(SXML), decode(stream));

        // the same stream as a DOM over its infoset reader, whose nodes are read back by offset
        XMLDOMImplementation impl = new XMLDOMImplementation();
        // Set before createDocument, so the document is built over the stream's infoset reader.
        impl.setAttribute("oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM", Boolean.TRUE);
        Document doc = impl.createDocument(stream.getInfosetReader());
        StringBuilder kids = new StringBuilder();
        // Each child of the root is an element whose first child is its text node.
        for (Node c = doc.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling())
            kids.append(c.getNodeName()).append('=').append(c.getFirstChild().getNodeValue()).append(' ');
        // The trailing space comes from the append after each child.
        assertEquals("o:item=pen o:item=ink o:qty=12 ", kids.toString());
    }

    /**
     * Every store holds the same bytes, read back from memory, a file and an array, chunked and
     * not: a text longer than a page, and many elements with attributes, where a chunk header can
     * fall right after a start opcode, also inside an attribute written as start, data and end (as
     * one in a namespace bound to two prefixes is): no attribute is lost.
     */
    @Test
    public void documentsReadBackFromEveryStoreChunkedAndNot() throws Exception {
        char[] text = new char[10005];
        Arrays.fill(text, 't');
        String[] docs = { "<doc><a>x</a><t>" + new String(text) + "</t><b>y</b></doc>", "<lib>",
            "<lib xmlns:a=\"urn:b\" xmlns:c=\"urn:b\">" };
        // Index zero is already complete; the other two are opening tags that get 2000 book
        // children and a closing tag.
        for (int d = 1; d < docs.length; d++) {
            StringBuilder xml = new StringBuilder(docs[d]);
            for (int i = 0; i < 2000; i++)
                xml.append(d == 1 ? "<book isbn=\"" : "<book a:isbn=\"").append(i).append("\"/>");
            docs[d] = xml.append("</lib>").toString();
        }
        for (String doc : docs)
            for (boolean chunked : new boolean[] { false, true }) {
                BinXMLProcessor proc = BinXMLProcessorFactory.createProcessor();
                BinXMLStream memory = proc.createBinXMLStream();
                File out = File.createTempFile("binxml", ".bin");
                out.deleteOnExit();
                // The same document and chunk mode go to both a memory stream and a file stream
                // from one processor.
                for (BinXMLStream stream : new BinXMLStream[] { memory, proc.createBinXMLStream(out) }) {
                    BinXMLEncoder enc = stream.getEncoder();
                    enc.setChunkMode(chunked);
                    SAXParser p = new SAXParser();
                    p.setContentHandler(enc.getContentHandler());
                    p.parse(new InputSource(new StringReader(doc)));
                }
                assertEquals(parse(doc), decode(memory));
                // The file is read by a new stream, then again as a byte array, so each store is
                // checked against the same expected string.
                assertEquals(parse(doc), decode(proc.createBinXMLStream(out)));
                assertEquals(parse(doc), decode(proc.createBinXMLStream(Files.readAllBytes(out.toPath()))));
            }
    }

    /**
     * An attribute value too long for the one-opcode simple form, written by qname and by kid
     * number, and a whitespace run of 32 spaces.
     */
    @Test
    public void longAttributeValuesAndWhitespaceRunsReadBack() throws Exception {
        char[] v = new char[20000];
        Arrays.fill(v, 'v');
        // A whitespace-only text node sits between a and b, so the decoder must give back the run
        // at its full length.
        String xml = "<r x=\"" + new String(v) + "\"><a/>                                <b/></r>";
        BinXMLStream stream = BinXMLProcessorFactory.createProcessor().createBinXMLStream();
        encode(stream, xml, null);
        assertEquals(parse(xml), decode(stream));

        String url = schemaURL();
        BinXMLProcessor proc = BinXMLProcessorFactory.createProcessor();
        proc.registerSchema(new URL(url));
        // The id attribute gets the same long value, so the schema-aware path writes it by kid
        // number.
        String sxml = SXML.replace("id=\"7\"", "id=\"" + new String(v) + "\"");
        stream = proc.createBinXMLStream();
        encode(stream, sxml, url);
        assertEquals(parse(sxml), decode(stream));
    }

    /** The schema lives in the database: another processor over it decodes the stream. */
    @Test
    public void databaseProviderKeepsTheSchemaForAnotherProcessor() throws Exception {
        String url = schemaURL();
        DBBinXMLMetadataProvider db = BinXMLProcessorFactory.createDBMetadataProvider();
        db.setConnStr("jdbc:oracle:thin:@binxmltest", "scott", "tiger");
        // The returned id is the handle the saved schema is stored under.
        assertNotNull(db.saveSchema(url));
        File out = File.createTempFile("binxml", ".bin");
        out.deleteOnExit();
        // The processor built over the provider encodes to a file that the second processor reads
        // later.
        encode(BinXMLProcessorFactory.createProcessor(db).createBinXMLStream(out), SXML, url);

        // A fresh provider and processor share no memory with the first, so decoding relies only
        // on what the database holds.
        DBBinXMLMetadataProvider db2 = BinXMLProcessorFactory.createDBMetadataProvider();
        db2.setConnStr("jdbc:oracle:thin:@binxmltest", "scott", "tiger");
        BinXMLProcessor proc2 = BinXMLProcessorFactory.createProcessor(db2);
        assertEquals(parse(SXML), decode(proc2.createBinXMLStream(out)));
    }

    /** A provider connected by a host, port and service URL; unknown ids find no schema and no vocabulary. */
    @Test
    public void databaseProviderConnectsByURLAndFindsNothingForUnknownIds() throws Exception {
        DBBinXMLMetadataProvider db = BinXMLProcessorFactory.createDBMetadataProvider();
        db.setURL(new URL("http://binxmlhost:1521/orcl"), "scott", "tiger");
        assertNotNull(db.saveSchema(schemaURL()));
        BinXMLVocabId unknown = new BinXMLVocabId();
        unknown.setVocabID(new byte[16]);
        // Lookups that find nothing return null rather than throw.
        assertNull(db.getCompiledSchema(unknown));
        assertNull(db.getTokenSet(999999L, false));
    }

    /** Two users register the same schema URL: each keeps its own schema id and decodes its stream. */
    @Test
    public void databaseKeepsEachUsersSchema() throws Exception {
        String url = schemaURL();
        String[] users = { "scott", "adams" };
        BinXMLVocabId[] ids = new BinXMLVocabId[2];
        File[] outs = new File[2];
        for (int i = 0; i < 2; i++) {
            DBBinXMLMetadataProvider db = BinXMLProcessorFactory.createDBMetadataProvider();
            db.setConnStr("jdbc:oracle:thin:@binxmlusers", users[i], "tiger");
            // Both users save the same schema URL; the check below requires different vocabulary
            // ids.
            ids[i] = db.saveSchema(url);
            outs[i] = File.createTempFile("binxml", ".bin");
            outs[i].deleteOnExit();
            encode(BinXMLProcessorFactory.createProcessor(db).createBinXMLStream(outs[i]), SXML, url);
        }
        assertFalse(Arrays.equals(ids[0].getVocabID(), ids[1].getVocabID()));
        // Each file is decoded through a new provider connected as the user who encoded it.
        for (int i = 0; i < 2; i++) {
            DBBinXMLMetadataProvider db = BinXMLProcessorFactory.createDBMetadataProvider();
            db.setConnStr("jdbc:oracle:thin:@binxmlusers", users[i], "tiger");
            assertEquals(parse(SXML), decode(BinXMLProcessorFactory.createProcessor(db).createBinXMLStream(outs[i])));
        }
    }

    /** A dateTime through the database provider is stored as a 13-byte timestamp and read back. */
    @Test
    public void dateTimeThroughTheDatabaseReadsBack() throws Exception {
        // The qty element becomes a dateTime, so its value goes through the timestamp encoding the
        // test name describes.
        String xsd = XSD.replace("name=\"qty\" type=\"xs:int\"", "name=\"qty\" type=\"xs:dateTime\"");
        File f = File.createTempFile("binxml", ".xsd");
        f.deleteOnExit();
        Files.write(f.toPath(), xsd.getBytes("UTF-8"));
        String url = f.toURI().toURL().toString();
        // The qty value is changed to a dateTime without a zone to match the new type.
        String xml = SXML.replace("<o:qty>12</o:qty>", "<o:qty>2020-01-02T03:04:05</o:qty>");
        DBBinXMLMetadataProvider db = BinXMLProcessorFactory.createDBMetadataProvider();
        db.setConnStr("jdbc:oracle:thin:@binxmldates", "scott", "tiger");
        db.saveSchema(url);
        // An in-memory stream from a processor over the database provider, which holds the changed
        // schema.
        BinXMLStream stream = BinXMLProcessorFactory.createProcessor(db).createBinXMLStream();
        encode(stream, xml, url);
        assertEquals(parse(xml), decode(stream));
    }
}
