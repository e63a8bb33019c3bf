/*
 * Runs the JAXP transformation API through this package's factory. Stylesheets are compiled once
 * into Templates and run into stream, DOM and SAX results, and an identity transformer copies a
 * DOM. Parameters and output properties set on a Transformer are checked against what the
 * stylesheet declares. Other tests check that a SAX result is wrapped in escaping instructions,
 * that a broken expression fails at compile time, and how the external-access attributes and a
 * URIResolver decide which include, document() target and DTD may be read. Each test gets its own
 * factory from newInstance.
 */
package oracle.xml.shade.jaxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.shade.transform.Templates;
import javax.xml.shade.transform.Transformer;
import javax.xml.shade.transform.TransformerConfigurationException;
import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.TransformerFactory;
import javax.xml.shade.transform.dom.DOMResult;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXResult;
import javax.xml.shade.transform.sax.SAXTransformerFactory;
import javax.xml.shade.transform.sax.TransformerHandler;
import javax.xml.shade.transform.stream.StreamResult;
import javax.xml.shade.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.helpers.DefaultHandler;

public class JXTransformTest {
    /**
     * The stylesheet sorts the emp elements by pay, highest first, and letters them with
     * xsl:number; it then groups them by dept in order of first appearance and multiplies each
     * group's pay sum by $rate, while key byDept recounts each group's members.
     */
    static final String SHEET =
        "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output omit-xml-declaration='yes'/>"
        + "<xsl:param name='rate' select='1'/>"
        + "<xsl:key name='byDept' match='emp' use='@dept'/>"
        + "<xsl:template match='/'><report>"
        + "<xsl:for-each select='//emp'><xsl:sort select='@pay' data-type='number' order='descending'/>"
        + "<e><xsl:number value='position()' format='A'/>:<xsl:value-of select='@name'/></e></xsl:for-each>"
        + "<xsl:for-each-group select='//emp' group-by='@dept'>"
        + "<g dept='{current-grouping-key()}' n='{count(key(\"byDept\", current-grouping-key()))}'>"
        + "<xsl:value-of select='sum(current-group()/@pay) * $rate'/></g></xsl:for-each-group>"
        + "</report></xsl:template></xsl:stylesheet>";
    static final String DOC =
        "<staff><emp name='ann' dept='b' pay='30'/><emp name='bob' dept='a' pay='10'/>"
        + "<emp name='cy' dept='b' pay='20'/></staff>";
    /**
     * Traced with rate 3: pays 30, 10 and 20 sort to ann, cy, bob as A, B, C; dept b holds ann and
     * cy, giving (30 + 20) * 3 = 150 with n=2, and dept a holds bob, giving 10 * 3 = 30 with n=1.
     */
    static final String RESULT =
        "<report><e>A:ann</e><e>B:cy</e><e>C:bob</e><g dept=\"b\" n=\"2\">150</g><g dept=\"a\" n=\"1\">30</g></report>";

    @Test
    public void transformerFactoryTransformsToAStreamADomAndSax() throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        // The default factory lookup has to resolve to this package's factory, and the cast to
        // SAXTransformerFactory further down relies on that.
        assertTrue(factory instanceof JXSAXTransformerFactory);
        // The same compiled Templates serves all three runs below, and each run gets its own
        // transformer.
        Templates templates = factory.newTemplates(new StreamSource(new StringReader(SHEET)));

        Transformer transformer = templates.newTransformer();
        // Only this transformer gets rate 3; the transformers made later from the same templates
        // fall back to the default of 1.
        transformer.setParameter("rate", Integer.valueOf(3));
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(DOC)), new StreamResult(out));
        assertEquals(RESULT, out.toString().trim());

        // A DOMResult built without a node lets the transformer create the Document, which getNode
        // then returns.
        DOMResult dom = new DOMResult();
        templates.newTransformer().transform(new StreamSource(new StringReader(DOC)), dom);
        Document doc = (Document) dom.getNode();
        assertEquals("report", doc.getDocumentElement().getNodeName());
        // With rate at its default of 1, the last child is the dept a group (10), so its previous
        // sibling is dept b with 30 + 20 = 50.
        assertEquals("50", doc.getDocumentElement().getLastChild().getPreviousSibling().getTextContent());

        // a TransformerHandler fed by SAX events writes to a SAX result
        StringBuilder seen = new StringBuilder();
        // The handler is both the parser's ContentHandler and the transformation, and setResult
        // has to be called before the first SAX event reaches it.
        TransformerHandler handler = ((SAXTransformerFactory) factory).newTransformerHandler(templates);
        // The recorder keeps only start tags and text, so the expected string has no end tags, and
        // text split over several characters calls still joins up.
        handler.setResult(new SAXResult(new DefaultHandler() {
            public void startElement(String uri, String local, String qname, Attributes atts) {
                seen.append('<').append(qname).append('>');
            }
            public void characters(char[] ch, int start, int length) {
                seen.append(ch, start, length);
            }
        }));
        // This package's SAX parser drives the handler, and with rate 1 the groups come out as 50
        // and 10.
        oracle.xml.shade.parser.v2.SAXParser parser = new oracle.xml.shade.parser.v2.SAXParser();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader(DOC)));
        assertEquals("<report><e>A:ann<e>B:cy<e>C:bob<g>50<g>10", seen.toString());
    }

    @Test
    public void identityTransformCopiesADom() throws Exception {
        Document doc = new JXDocumentBuilderFactory().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<a x='1'><b>t</b><!--c--></a>")));
        StringWriter out = new StringWriter();
        // newTransformer with no stylesheet is the identity transform, and the output property
        // stops the XML declaration.
        Transformer identity = TransformerFactory.newInstance().newTransformer();
        identity.setOutputProperty("omit-xml-declaration", "yes");
        identity.transform(new DOMSource(doc), new StreamResult(out));
        // Attribute quotes come out as double quotes, and the comment node survives the copy.
        assertEquals("<a x=\"1\"><b>t</b><!--c--></a>", out.toString().trim());
    }

    @Test
    public void parametersAndOutputPropertiesOverrideTheStylesheet() throws Exception {
        // The stylesheet declares q:p in namespace urn:q with default 'dflt', declares s with no
        // default, and asks for indented output.
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:q='urn:q'>"
            + "<xsl:output indent='yes'/><xsl:param name='q:p' select=\"'dflt'\"/><xsl:param name='s'/>"
            + "<xsl:template match='/'><r p='{$q:p}' s='{$s}'><xsl:copy-of select='//b'/></r></xsl:template>"
            + "</xsl:stylesheet>")));
        // a String parameter is a string, not an expression
        transformer.setParameter("{urn:q}p", "P<");
        // The {urn:q}p name above addresses q:p by its namespace URI, not its prefix.
        transformer.setParameter("s", "1+1");
        // This property is set on the transformer and is merged with the stylesheet's xsl:output,
        // so indent='yes' from the stylesheet still applies.
        transformer.setOutputProperty("omit-xml-declaration", "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader("<a><b>t</b></a>")), new StreamResult(out));
        // The < in the parameter is escaped as &lt; inside the attribute, r carries xmlns:q copied
        // from the stylesheet's in-scope namespaces, and indenting puts b on its own line three
        // spaces in.
        assertEquals("<r p=\"P&lt;\" s=\"1+1\" xmlns:q=\"urn:q\">\n   <b>t</b>\n</r>", out.toString().trim());

        // clearParameters drops both values, but output properties set on the transformer remain.
        transformer.clearParameters();
        transformer.setOutputProperty("method", "text");
        // getOutputProperty reports the effective value: method comes from the transformer, and
        // indent is still yes from the stylesheet.
        assertEquals("text yes", transformer.getOutputProperty("method") + " " + transformer.getOutputProperty("indent"));
        out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader("<a><b>t</b></a>")), new StreamResult(out));
        // The text method writes only text nodes, so the attributes vanish and only b's "t" is
        // left; with no trim here, indenting adds nothing to text output.
        assertEquals("t", out.toString());
    }

    /** A SAX result is told that escaping is off around all the items of a value-of, separators included. */
    @Test
    public void disabledEscapingCoversEveryItemOfAValueOf() throws Exception {
        StringBuilder seen = new StringBuilder();
        // In XSLT 2.0, value-of joins the two strings of the sequence with a single space.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
            + "<r><xsl:value-of select=\"('a&lt;', 'b&lt;')\" disable-output-escaping='yes'/></r>"
            + "</xsl:template></xsl:stylesheet>")))
            .transform(new StreamSource(new StringReader("<a/>")), new SAXResult(new DefaultHandler() {
                public void characters(char[] ch, int start, int length) {
                    seen.append(ch, start, length);
                }
                public void processingInstruction(String target, String data) {
                    // Only the part of the target after its last dot is kept, so the assertion
                    // does not depend on the target's prefix; a target with no dot is kept whole,
                    // since lastIndexOf gives -1.
                    seen.append('[').append(target.substring(target.lastIndexOf('.') + 1)).append(']');
                }
            }));
        // A single pair of instructions encloses both strings and the space between them, and the
        // text arrives unescaped as "a<".
        assertEquals("[disable-output-escaping]a< b<[enable-output-escaping]", seen.toString());
    }

    @Test
    public void badStylesheetRaisesAConfigurationError() throws Exception {
        try {
            // The expression '1 +' has no right operand, so compiling the Templates fails before
            // any transform.
            TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><xsl:value-of select='1 +'/></xsl:template></xsl:stylesheet>")));
            fail("no error");
        } catch (TransformerConfigurationException e) {
            // The message has to carry the error code checked here, and it is shown as the
            // assertion text if it does not.
            assertTrue(e.getMessage(), e.getMessage().contains("XML-22013"));
        }
    }

    /**
     * The external access properties refuse an include, a document() and a DTD read from a protocol
     * they do not list, and let one they list be read; a resolver's null reads the include itself.
     */
    @Test
    public void externalAccessPropertiesLimitWhatIsRead() throws Exception {
        // All files share one temporary directory, so the relative names in main.xsl and s.xml
        // resolve next to each other.
        File dir = Files.createTempDirectory("access").toFile();
        String open = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output omit-xml-declaration='yes'/>";
        Files.write(new File(dir, "inc.xsl").toPath(), (open + "<xsl:template name='t'><i/></xsl:template>"
            + "</xsl:stylesheet>").getBytes("UTF-8"));
        // main.xsl needs three outside reads: the include, the text of /a (which comes from the
        // entity in e.dtd) and document('d.xml').
        Files.write(new File(dir, "main.xsl").toPath(), (open + "<xsl:include href='inc.xsl'/><xsl:template match='/'>"
            + "<r><xsl:call-template name='t'/><xsl:value-of select='/a'/><xsl:value-of select=\"document('d.xml')\"/></r>"
            + "</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
        Files.write(new File(dir, "e.dtd").toPath(), "<!ENTITY e 'E'>".getBytes("UTF-8"));
        Files.write(new File(dir, "d.xml").toPath(), "<d>D</d>".getBytes("UTF-8"));
        File source = new File(dir, "s.xml");
        // &e; is defined only in e.dtd, so the value of /a depends on the DTD being read.
        Files.write(source.toPath(), "<!DOCTYPE a SYSTEM 'e.dtd'><a>&e;</a>".getBytes("UTF-8"));
        String sheet = new File(dir, "main.xsl").toURI().toString();

        TransformerFactory factory = TransformerFactory.newInstance();
        // The list has a space and is in upper case, yet the file: reads below succeed, so entries
        // are trimmed and matched regardless of case.
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "http, FILE");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "file");
        // A null from the resolver leaves the include and document() to the processor's own
        // loading, which the access properties govern.
        factory.setURIResolver((href, base) -> null);
        StringWriter out = new StringWriter();
        factory.newTransformer(new StreamSource(sheet)).transform(new StreamSource(source), new StreamResult(out));
        // The i element comes from the included template, E from the entity in the DTD, and D from
        // d.xml.
        assertEquals("<r><i/>ED</r>", out.toString().trim());

        // With only http allowed, compiling fails at the file: include, even though main.xsl
        // itself was read by file:.
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "http");
        try {
            factory.newTransformer(new StreamSource(sheet));
            fail("include read");
        } catch (TransformerConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("inc.xsl is not allowed"));
        }
        // A resolver that returns a Source for inc.xsl lets the include through under the same
        // http-only setting; d.xml still gets null.
        factory.setURIResolver((href, base) -> href.endsWith("inc.xsl") ? new StreamSource(href) : null);
        Transformer transformer = factory.newTransformer(new StreamSource(sheet));
        try {
            // Compiling now succeeds, and the refusal of document('d.xml') shows up only at
            // transform time.
            transformer.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(new StringWriter()));
            fail("document() read");
        } catch (TransformerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("d.xml is not allowed"));
        }
        // An empty list allows no protocol at all for DTDs.
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        try {
            // The identity transformer is created after the change and reads s.xml, whose DOCTYPE
            // names e.dtd.
            factory.newTransformer().transform(new StreamSource(source), new StreamResult(new StringWriter()));
            fail("DTD read");
        } catch (TransformerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("e.dtd is not allowed"));
        }
    }
}
