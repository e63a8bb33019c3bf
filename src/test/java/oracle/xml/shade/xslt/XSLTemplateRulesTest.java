/*
 * Tests how an XSLT processor picks and runs templates. Each test compiles a stylesheet from text
 * and runs it over DOC through the XSLTestSupport helpers. It then compares the text output with a
 * hand-traced string, so changing any stylesheet or DOC means tracing the expected value again.
 */
package oracle.xml.shade.xslt;

import static oracle.xml.shade.xslt.XSLTestSupport.XSL;
import static oracle.xml.shade.xslt.XSLTestSupport.textSheet;
import static oracle.xml.shade.xslt.XSLTestSupport.transform;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URL;

import org.junit.Test;

public class XSLTemplateRulesTest {
    /**
     * The root r holds a (with child b, text x), p:c in urn:p (text y) and d (attribute at='v',
     * text z).
     */
    static final String DOC = "<r xmlns:p='urn:p'><a><b>x</b></a><p:c>y</p:c><d at='v'>z</d></r>";

    @Test
    public void priorityAndModeChooseTheTemplate() throws Exception {
        String sheet = "<xsl:stylesheet version='1.0' " + XSL + " xmlns:p='urn:p'><xsl:output method='text'/>"
            + "<xsl:template match='/'><xsl:apply-templates select='//*'/>|<xsl:apply-templates select='//d/@at'/>"
            + "|<xsl:apply-templates select='/r' mode='m'/>|<xsl:apply-templates select='//b' mode='none'/></xsl:template>"
            + "<xsl:template match='node()'>N</xsl:template>"
            + "<xsl:template match='*'>S(<xsl:value-of select='name()'/>)</xsl:template>"
            + "<xsl:template match='p:*'>P</xsl:template>"
            + "<xsl:template match='b'>B</xsl:template>"
            + "<xsl:template match='a/b'>AB</xsl:template>"
            + "<xsl:template match='d' priority='-1'>D</xsl:template>"
            + "<xsl:template match='@*'>ATTR</xsl:template>"
            + "<xsl:template match='@at'>AT</xsl:template>"
            + "<xsl:template match='r' priority='3'>R3</xsl:template>"
            + "<xsl:template match='r'>R</xsl:template>"
            + "<xsl:template match='a' mode='m'>MA</xsl:template>"
            + "</xsl:stylesheet>";
        // the built-in rules carry a mode on to the children and copy text
        assertEquals("R3S(a)ABPS(d)|AT|MAyz|x", transform(sheet, DOC));
    }

    @Test
    public void nextMatchAndImportsTakeTheNextRule() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        // Resolving "." against the resource URL gives its directory, so the relative href in
        // xsl:import finds imported-rules.xsl beside it.
        processor.setBaseURL(new URL(getClass().getResource("imported-rules.xsl"), "."));
        XSLStylesheet sheet = processor.newXSLStylesheet(new StringReader(
            "<xsl:stylesheet version='2.0' " + XSL + "><xsl:import href='imported-rules.xsl'/>"
            + "<xsl:output method='text'/><xsl:variable name='v' select='\"main\"'/>"
            + "<xsl:template match='/'><xsl:apply-templates select='//b|//d'/>|<xsl:call-template name='named'/>"
            + "|<xsl:apply-templates select='//a'/>|<xsl:apply-templates select='//a' mode='m'/></xsl:template>"
            + "<xsl:template match='b'>B(<xsl:apply-imports/>)</xsl:template>"
            + "<xsl:template match='d'>D(<xsl:next-match/>)</xsl:template>"
            + "<xsl:template match='a'>A<xsl:next-match/></xsl:template>"
            + "<xsl:template match='*'>S</xsl:template>"
            + "<xsl:template match='a' mode='m'>MA<xsl:next-match/></xsl:template>"
            + "<xsl:template match='*' mode='m'>MS</xsl:template>"
            + "</xsl:stylesheet>"));
        // d's next-match falls to '*' (S), and a's falls the same way (AS). In mode m, next-match
        // stays in that mode (MAMS). The I-prefixed parts come only from the imported sheet, since
        // the main sheet has no named template.
        assertEquals("B(IB(main))D(S)|IN|AS|MAMS", transform(processor, sheet, DOC));
    }

    @Test
    public void parametersTakeTheirPassedOrDefaultValues() throws Exception {
        String sheet = textSheet("<xsl:param name='g'>dflt</xsl:param><xsl:param name='n' select='2'/>"
            + "<xsl:variable name='rtf'><x>1</x><x>2</x></xsl:variable>"
            + "<xsl:template match='/'><xsl:call-template name='t'/>;"
            + "<xsl:call-template name='t'><xsl:with-param name='p' select='5'/></xsl:call-template>;"
            + "<xsl:call-template name='t'><xsl:with-param name='p'>r<xsl:value-of select='$g'/></xsl:with-param></xsl:call-template>;"
            + "<xsl:value-of select='$n * 2'/>;<xsl:value-of select='$rtf'/>;"
            + "<xsl:apply-templates select='//b'><xsl:with-param name='q' select='\"Q\"'/></xsl:apply-templates>"
            + "<xsl:apply-templates select='//d'/></xsl:template>"
            + "<xsl:template name='t'><xsl:param name='p' select='1 + 1'/>p=<xsl:value-of select='$p'/></xsl:template>"
            + "<xsl:template match='*'><xsl:param name='q'>none</xsl:param><xsl:value-of select='concat(., $q)'/></xsl:template>");
        // The first call takes p's default 1 + 1 = 2. 'rdflt' is a result tree fragment built from
        // $g's default. $n * 2 = 4, and the string value of $rtf joins its x texts into 12. d gets
        // no q, so concat gives znone.
        assertEquals("p=2;p=5;p=rdflt;4;12;xQznone", transform(sheet, DOC));

        // global parameters set on the processor: a String is an expression, a StringBuffer a string
        XSLProcessor processor = new XSLProcessor();
        // One compiled stylesheet is reused across the parameter changes, so only processor state
        // differs between the next two runs.
        XSLStylesheet compiled = processor.newXSLStylesheet(new StringReader(sheet));
        processor.setParam("", "n", "2 + 3");
        processor.setParam("", "g", new StringBuffer("given"));
        // n evaluates to 5, so $n * 2 gives 10, and g replaces its default, giving rgiven.
        assertEquals("p=2;p=5;p=rgiven;10;12;xQznone", transform(processor, compiled, DOC));
        // After the reset the output matches the defaults-only run again.
        processor.resetParams();
        assertEquals("p=2;p=5;p=rdflt;4;12;xQznone", transform(processor, compiled, DOC));
    }
}
