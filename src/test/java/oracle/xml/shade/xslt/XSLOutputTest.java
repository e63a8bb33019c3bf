package oracle.xml.shade.xslt;

import static oracle.xml.shade.xslt.XSLTestSupport.XSL;
import static oracle.xml.shade.xslt.XSLTestSupport.transform;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XSLOutputTest {
    /**
     * Wraps result in a 1.0 stylesheet's root template. The source document is only a placeholder.
     */
    static String output(String output, String result) throws Exception {
        return transform("<xsl:stylesheet version='1.0' " + XSL + ">" + output
            + "<xsl:template match='/'>" + result + "</xsl:template></xsl:stylesheet>", "<a/>");
    }

    @Test
    public void outputMethodDecidesMarkupEscapingAndIndent() throws Exception {
        String tree = "<r><a><b/><c>t<i>x</i>u</c></a><d>1 &lt; 2 &amp;</d></r>";
        // The default xml method writes the declaration in this form, then the tree without
        // indentation or added whitespace.
        assertEquals("<?xml version = '1.0' encoding = 'UTF-8'?>\n<r><a><b/><c>t<i>x</i>u</c></a><d>1 &lt; 2 &amp;</d></r>",
            output("", tree));
        // indent starts each element on its own line but leaves mixed content as it is
        assertEquals("<r>\n   <a>\n      <b/>\n      <c>t<i>x</i>u</c>\n   </a>\n   <d>1 &lt; 2 &amp;</d>\n</r>",
            output("<xsl:output indent='yes' omit-xml-declaration='yes'/>", tree));
        // The doctype takes its name from the root element.
        assertEquals("<!DOCTYPE r SYSTEM \"r.dtd\">\n<r/>",
            output("<xsl:output omit-xml-declaration='yes' doctype-system='r.dtd'/>", "<r/>"));
        // The text method writes only text content and leaves < and & unescaped.
        assertEquals("txu1 < 2 &", output("<xsl:output method='text'/>", tree));
        // an html root element chooses the html method: void elements, bare boolean attributes,
        // script text unescaped
        assertEquals("<html><br><input checked><script>if (a < b) x();</script></html>",
            output("<xsl:output indent='no'/>",
                "<html><br/><input checked='checked'/><script>if (a &lt; b) x();</script></html>"));
        // xhtml keeps attribute values, and a byte order mark is the one character U+FEFF
        assertEquals("<html><input checked=\"checked\" /></html>",
            output("<xsl:output method='xhtml' omit-xml-declaration='yes'/>", "<html><input checked='checked'/></html>"));
        assertEquals("\uFEFF<r/>", output("<xsl:output byte-order-mark='yes' omit-xml-declaration='yes'/>", "<r/>"));
    }
}
