/*
 * Exercises XSLProcessor directly. A stylesheet is compiled with newXSLStylesheet, then processXSL
 * runs it to a DOM fragment, a byte stream or a SAX handler. Further tests use the XSLTestSupport
 * transform helpers, which return the serialized result as a string. They cover a terminating
 * xsl:message, result-document with a base URL, strip-space on a reused processor, attribute value
 * template braces, prefixes with an empty namespace, and compile errors whose messages carry their
 * XML- codes.
 */
package oracle.xml.shade.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;

import org.junit.Test;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.helpers.DefaultHandler;

public class XSLProcessorTest {
    /**
     * The sheet uses sort, number, a key, a variable and grouping, so a single run covers several
     * instructions at once.
     */
    static final String SHEET =
        "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:key name='byDept' match='emp' use='@dept'/>"
        + "<xsl:variable name='rate' select='2'/>"
        + "<xsl:template match='/'>"
        + "<report>"
        + "<xsl:for-each select='//emp'><xsl:sort select='@pay' data-type='number' order='descending'/>"
        + "<e><xsl:number value='position()' format='i'/>:<xsl:value-of select='@name'/></e></xsl:for-each>"
        + "<xsl:for-each-group select='//emp' group-by='@dept'><xsl:sort select='current-grouping-key()'/>"
        + "<g dept='{current-grouping-key()}' n='{count(key(\"byDept\", current-grouping-key()))}'>"
        + "<xsl:value-of select='sum(current-group()/@pay) * $rate'/></g></xsl:for-each-group>"
        + "<xsl:apply-templates select='//emp[1]'/>"
        + "</report></xsl:template>"
        + "<xsl:template match='emp'><first><xsl:value-of select='@name'/></first></xsl:template>"
        + "</xsl:stylesheet>";
    static final String DOC =
        "<staff><emp name='ann' dept='b' pay='30'/><emp name='bob' dept='a' pay='10'/>"
        + "<emp name='cy' dept='b' pay='20'/></staff>";
    /**
     * Sorted by pay descending, ann (30), cy (20) and bob (10) are numbered i, ii and iii. Group a
     * holds bob's 10, which times rate 2 gives 20, and has one key match. Group b holds ann and
     * cy, whose 50 gives 100, with two matches. //emp[1] is ann.
     */
    static final String RESULT =
        "<report><e>i:ann</e><e>ii:cy</e><e>iii:bob</e>"
        + "<g dept=\"a\" n=\"1\">20</g><g dept=\"b\" n=\"2\">100</g><first>ann</first></report>";

    /**
     * Uses a fresh parser for each call.
     */
    static XMLDocument parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        return parser.getDocument();
    }

    @Test
    public void transformsToADomAStreamAndSax() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        XSLStylesheet sheet = processor.newXSLStylesheet(new StringReader(SHEET));
        XMLDocument doc = parse(DOC);

        XMLDocumentFragment frag = processor.processXSL(sheet, doc);
        // The first child of report is the first e, which holds the text i:ann.
        assertEquals("report", frag.getFirstChild().getNodeName());
        assertEquals("i:ann", frag.getFirstChild().getFirstChild().getTextContent());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.processXSL(sheet, doc, out);
        String text = out.toString("UTF-8");
        // The stream may begin with an XML declaration and end with whitespace, so the check is
        // endsWith, with a second try on the trimmed text.
        assertTrue(text, text.endsWith(RESULT) || text.trim().endsWith(RESULT));

        StringBuilder seen = new StringBuilder();
        // The handler rebuilds the markup from SAX events without escaping anything. This matches
        // RESULT only because no text or attribute value there needs escaping.
        processor.processXSL(sheet, doc, new DefaultHandler() {
            public void startElement(String uri, String local, String qname, Attributes atts) {
                seen.append('<').append(qname);
                for (int i = 0; i < atts.getLength(); i++)
                    seen.append(' ').append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append('"');
                seen.append('>');
            }
            public void endElement(String uri, String local, String qname) {
                seen.append("</").append(qname).append('>');
            }
            public void characters(char[] ch, int start, int length) {
                seen.append(ch, start, length);
            }
        });
        assertEquals(RESULT, seen.toString());
    }

    @Test
    public void terminatingMessageEndsTheCallNormally() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        XSLStylesheet sheet = processor.newXSLStylesheet(new StringReader(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><out><v>1</v><xsl:message terminate='yes'>stop</xsl:message>"
            + "<w/></out></xsl:template></xsl:stylesheet>"));
        XMLDocument doc = parse(DOC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The message stops the transformation, yet the call returns without throwing. The stream
        // keeps what was written before the message, and <w/> never appears.
        processor.processXSL(sheet, doc, out);
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("<out><v>1</v>") && !text.contains("<w"));
        assertEquals("out", processor.processXSL(sheet, doc).getFirstChild().getNodeName());
        assertNull(doc.transformNode(sheet));
        try {
            // The try wraps both compiling and running the sheet, so an error from either one
            // satisfies the test.
            processor.processXSL(processor.newXSLStylesheet(new StringReader(
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><xsl:message terminate='maybe'/></xsl:template></xsl:stylesheet>")), doc);
            fail("a bad terminate value was accepted");
        } catch (XSLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("XML-22061"));
        }
    }

    @Test
    public void textBeforeAReferenceOrCDATAKeepsItsLeadingWhitespace() throws Exception {
        String text = XSLTestSupport.transform(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><out> <xsl:value-of select=\"'A'\"/> &lt;b <xsl:value-of select=\"'C'\"/>"
            + " <![CDATA[<d]]></out></xsl:template></xsl:stylesheet>", DOC);
        // The leading space of " &lt;b " survives, and the space before the CDATA section is
        // joined with its text.
        assertTrue(text, text.endsWith("<out>A &lt;b C &lt;d</out>"));
    }

    @Test
    public void outputAfterAResultDocumentGoesToTheMainResult() throws Exception {
        // The base URL points at a new temporary directory, so href='side.txt' is written there.
        // The B written after the result-document still goes to the main result.
        File dir = Files.createTempDirectory("xsl").toFile();
        XSLProcessor processor = new XSLProcessor();
        processor.setBaseURL(dir.toURI().toURL());
        String text = XSLTestSupport.transform(processor, processor.newXSLStylesheet(new StringReader(
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
            + "<xsl:template match='/'>A<xsl:result-document href='side.txt' method='text'>S</xsl:result-document>B"
            + "</xsl:template></xsl:stylesheet>")), DOC);
        assertEquals("AB", text);
        assertEquals("S", new String(Files.readAllBytes(new File(dir, "side.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aProcessorRunsASheetWithoutStripSpaceAfterOneWithIt() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        String doc = "<r> <x> </x> </r>";
        String all = "<xsl:template match='/'>[<xsl:apply-templates/>]</xsl:template>";
        // Both runs reuse one processor on a document with three whitespace text nodes. The first
        // sheet strips the one inside x, leaving two spaces. The second sheet must not inherit
        // that stripping, so it shows all three.
        assertEquals("[  ]", XSLTestSupport.transform(processor, processor.newXSLStylesheet(new StringReader(
            XSLTestSupport.textSheet("<xsl:strip-space elements='x'/>" + all))), doc));
        assertEquals("[   ]", XSLTestSupport.transform(processor, processor.newXSLStylesheet(new StringReader(
            XSLTestSupport.textSheet(all))), doc));
    }

    /**
     * The unprefixed version='2.0' is copied as an ordinary attribute. value-of therefore keeps
     * the 1.0 rule and outputs only the first pay, 30.
     */
    @Test
    public void aVersionAttributeOfALiteralElementKeepsTheRules() throws Exception {
        // only xsl:version on a literal result element sets the rules for its content
        assertEquals("<rss version=\"2.0\">30</rss>", XSLTestSupport.transform(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output omit-xml-declaration='yes'/>"
            + "<xsl:template match='/'><rss version='2.0'><xsl:value-of select='//emp/@pay'/></rss></xsl:template></xsl:stylesheet>", DOC));
    }

    @Test
    public void lastIsTheNumberOfGroupsEachTimeTheGroupsRun() throws Exception {
        // For each of the three emp, the grouping over //emp forms two groups by dept, so last()
        // is 2 in both. Each run prints "22".
        assertEquals("[22][22][22]", XSLTestSupport.transform(
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
            + "<xsl:template match='/'><xsl:for-each select='//emp'>[<xsl:for-each-group select='//emp' group-by='@dept'>"
            + "<xsl:value-of select='last()'/></xsl:for-each-group>]</xsl:for-each></xsl:template></xsl:stylesheet>", DOC));
    }

    @Test
    public void aPrefixedAttributeInNoNamespaceLosesItsPrefix() throws Exception {
        // An empty namespace drops the p prefix, so the attribute is written as plain x.
        String text = XSLTestSupport.transform(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><e><xsl:attribute name='p:x' namespace=''>v</xsl:attribute></e></xsl:template>"
            + "</xsl:stylesheet>", DOC);
        assertTrue(text, text.endsWith("<e x=\"v\"/>"));
    }

    @Test
    public void aPrefixedElementInNoNamespaceLosesItsPrefix() throws Exception {
        String text = XSLTestSupport.transform(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><xsl:element name='p:e' namespace=''>v</xsl:element></xsl:template>"
            + "</xsl:stylesheet>", DOC);
        assertTrue(text, text.endsWith("<e>v</e>"));
    }

    @Test
    public void doubledBracesAfterTheLastExpressionOfAnAttributeValueTemplateAreOneBrace() throws Exception {
        // The expression gives 1, the literal x follows, and the doubled }} after it becomes a
        // single '}'.
        String text = XSLTestSupport.transform(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><e a='{1}x}}'/></xsl:template></xsl:stylesheet>", DOC);
        assertTrue(text, text.endsWith("<e a=\"1x}\"/>"));
    }

    @Test
    public void badStylesheetRaisesItsError() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        // Each fragment must be rejected by newXSLStylesheet itself, before any transformation.
        // The cases are a call to an undefined named template, an incomplete expression, and a
        // value-of without select.
        String[][] cases = {
            {"<xsl:call-template name='none'/>", "XML-22049"},
            {"<xsl:value-of select='1 +'/>", "XML-22013"},
            {"<xsl:value-of/>", "XML-22009"},
        };
        for (String[] c : cases) {
            try {
                processor.newXSLStylesheet(new StringReader(
                    "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                    + "<xsl:template match='/'>" + c[0] + "</xsl:template></xsl:stylesheet>"));
                fail(c[0]);
            } catch (XSLException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
