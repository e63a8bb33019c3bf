/*
 * Tests the SAX parser's reporting of content, lexical and DTD declaration events, and the
 * resolution of a nested external parameter entity. Recorder, a single object, is registered for
 * every handler type and writes each event as one line in arrival order, so a test compares the
 * whole event stream in one assertion.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;
import org.xml.shade.sax.helpers.DefaultHandler;

public class SAXParserTest {

    /** Writes every event it receives as one line. */
    static class Recorder extends DefaultHandler implements LexicalHandler, DeclHandler {
        final List<String> events = new ArrayList<String>();
        /**
         * Holds the characters reported since the last other event, so that text split across
         * several characters calls becomes one "chars" line.
         */
        private final StringBuilder text = new StringBuilder();

        /**
         * Writing out any pending text first keeps text in its place in the event order.
         */
        private void add(String e) { flush(); events.add(e); }
        private void flush() {
            if (text.length() > 0) { events.add("chars " + text); text.setLength(0); }
        }
        public void startDocument() { add("startDocument"); }
        public void endDocument() { add("endDocument"); }
        public void startPrefixMapping(String p, String uri) { add("prefix " + p + "=" + uri); }
        public void startElement(String uri, String local, String qName, Attributes atts) {
            StringBuilder sb = new StringBuilder("start {" + uri + "}" + local + " " + qName);
            for (int i = 0; i < atts.getLength(); i++)
                sb.append(" {").append(atts.getURI(i)).append('}').append(atts.getLocalName(i))
                  .append('=').append(atts.getValue(i));
            add(sb.toString());
        }
        public void endElement(String uri, String local, String qName) { add("end " + qName); }
        public void characters(char[] ch, int start, int len) { text.append(ch, start, len); }
        public void processingInstruction(String target, String data) { add("pi " + target + " " + data); }
        /**
         * Public ids are not written; only the name and system id are recorded.
         */
        public void notationDecl(String name, String pub, String sys) { add("notation " + name + " " + sys); }
        public void unparsedEntityDecl(String name, String pub, String sys, String notation) {
            add("unparsed " + name + " " + sys + " " + notation);
        }
        public void startDTD(String name, String pub, String sys) { add("startDTD " + name); }
        public void endDTD() { add("endDTD"); }
        public void startEntity(String name) { add("startEntity " + name); }
        public void endEntity(String name) { add("endEntity " + name); }
        public void startCDATA() { add("startCDATA"); }
        public void endCDATA() { add("endCDATA"); }
        public void comment(char[] ch, int start, int len) { add("comment " + new String(ch, start, len)); }
        public void elementDecl(String name, String model) { add("elementDecl " + name + " " + model); }
        public void attributeDecl(String e, String a, String type, String mode, String value) {
            add("attributeDecl " + e + " " + a + " " + type + " " + mode + " " + value);
        }
        public void internalEntityDecl(String name, String value) { add("internalEntityDecl " + name + " " + value); }
        public void externalEntityDecl(String name, String pub, String sys) { add("externalEntityDecl " + name); }
    }

    @Test
    public void reportsContentLexicalAndDTDEvents() throws Exception {
        String xml = "<!DOCTYPE r [\n"
            + "<!ELEMENT r (#PCDATA|x:i)*>\n"
            + "<!ELEMENT x:i (x:j+,(k?|l)*)>\n"
            + "<!ATTLIST r kind (a|b) 'a'>\n"
            + "<!NOTATION gif SYSTEM 'viewer'>\n"
            + "<!ENTITY pic SYSTEM 'p.gif' NDATA gif>\n"
            + "<!ENTITY e 'ee'>\n"
            + "]>\n"
            + "<r xmlns:x='urn:x'><!--c-->t&e;<![CDATA[<d>]]><x:i x:n='1'/><?p q?></r>";
        SAXParser parser = new SAXParser();
        Recorder rec = new Recorder();
        parser.setContentHandler(rec);
        parser.setDTDHandler(rec);
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", rec);
        parser.setProperty("http://xml.org/sax/properties/declaration-handler", rec);
        // With namespace-prefixes off, xmlns attributes are left out of Attributes, so r shows
        // only its kind attribute.
        parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        parser.parse(new InputSource(new StringReader(xml)));

        String[] expected = {
            "startDocument", "startDTD r", "elementDecl r (#PCDATA|x:i)*",
            "elementDecl x:i ((x:j)+,((k)?|l)*)",
            "attributeDecl r kind (a|b) null a", "notation gif viewer", "unparsed pic p.gif gif",
            "internalEntityDecl e ee", "endDTD",
            "prefix x=urn:x", "start {}r r {}kind=a", "comment c", "chars t",
            "startEntity e", "chars ee", "endEntity e",
            "startCDATA", "chars <d>", "endCDATA",
            "start {urn:x}i x:i {urn:x}n=1", "end x:i", "pi p q", "end r", "endDocument"};
        assertEquals(String.join("\n", expected), String.join("\n", rec.events));
    }

    @Test
    public void nestedExternalEntityResolvesAgainstTheEntityThatDeclaresIt() throws Exception {
        // The entity files live in a subdirectory named "dtd" of a new temporary directory, so
        // n.ent exists only next to m.ent.
        File dtd = new File(Files.createTempDirectory("sax").toFile(), "dtd");
        dtd.mkdir();
        // m.ent refers to n.ent by a relative system id, which must be resolved against the
        // directory of m.ent.
        Files.write(new File(dtd, "m.ent").toPath(), "<!ENTITY % n SYSTEM 'n.ent'>%n;".getBytes("UTF-8"));
        Files.write(new File(dtd, "n.ent").toPath(), "<!ENTITY e 'from n'>".getBytes("UTF-8"));
        // the document has no system id, so the first entity is named relative to the working directory
        String m = new File("").getAbsoluteFile().toPath().relativize(new File(dtd, "m.ent").toPath()).toString();
        SAXParser parser = new SAXParser();
        Recorder rec = new Recorder();
        parser.setContentHandler(rec);
        parser.parse(new InputSource(new StringReader("<!DOCTYPE r [<!ENTITY % m SYSTEM '" + m + "'>%m;]><r>&e;</r>")));
        // Only a content handler is set, so DTD events are not recorded; &e; expands to the text
        // declared in n.ent.
        assertEquals("startDocument\nstart {}r r\nchars from n\nend r\nendDocument", String.join("\n", rec.events));
    }
}
