/*
 * Checks xsl:key and key() by running small stylesheets, built with textSheet or written out in
 * full, through the shared transform helper against literal documents. The tests cover four
 * things: a node-set of lookup values returns each matching node once in document order, a
 * duplicate lookup value adds no duplicates, a path that ends in a function call leaves the
 * context node unchanged, and a lookup with no match returns nothing.
 */
package oracle.xml.shade.xslt;

import static oracle.xml.shade.xslt.XSLTestSupport.XSL;
import static oracle.xml.shade.xslt.XSLTestSupport.textSheet;
import static oracle.xml.shade.xslt.XSLTestSupport.transform;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XSLKeyTest {
    /**
     * Three n elements have v='1' and one has v='2'; the p elements hold the texts a and b.
     */
    static final String DOC = "<doc><h>H1</h><p>a</p><p>b</p><n v='1'/><n v='1'/><n v='2'/><n v='1'/></doc>";

    @Test
    public void keyOfANodeSetSelectsEachNodeOnceInDocumentOrder() throws Exception {
        // For A, the values 1, 1, 2, 1 select all four n once, giving 4. For B, the values 2 and 1
        // come out in document order as 1121. For C there are three n with v='1'. For D no p holds
        // 'c', so the count is 0.
        assertEquals("A4;B1121;C3;D0",
            transform(textSheet("<xsl:key name='kn' match='n' use='@v'/><xsl:key name='kp' match='p' use='.'/>"
                + "<xsl:template match='/'>A<xsl:value-of select='count(key(\"kn\", //n/@v))'/>;"
                + "B<xsl:for-each select='key(\"kn\", //n[3]/@v | //n[1]/@v)'><xsl:value-of select='@v'/></xsl:for-each>;"
                + "C<xsl:value-of select='count(key(\"kn\", \"1\"))'/>;"
                + "D<xsl:value-of select='count(key(\"kp\", \"c\"))'/></xsl:template>"), DOC));
    }

    @Test
    public void pathEndingInAFunctionLeavesTheContextNodeAlone() throws Exception {
        // The name() step yields "p". After apply-templates writes "h;", name(.) at the root is
        // still the document node's empty name, so nothing follows the last ';'.
        assertEquals("p;h;",
            transform("<xsl:stylesheet version='2.0' " + XSL + "><xsl:output method='text'/>"
                + "<xsl:key name='k' match='p|h' use='.'/>"
                + "<xsl:template match='/'><xsl:value-of select='key(\"k\", \"b\")/name()'/>;"
                + "<xsl:apply-templates select='doc/h'/><xsl:value-of select='name(.)'/></xsl:template>"
                + "<xsl:template match='h'>h;</xsl:template></xsl:stylesheet>", DOC));
    }

    @Test
    public void keyOfEqualValuesGivesTheNodeOnce() throws Exception {
        // Both q values are 'x' and select the same e, which is counted once.
        assertEquals("1", transform(textSheet("<xsl:key name='k' match='e' use='@v'/>"
            + "<xsl:template match='/'><xsl:value-of select='count(key(\"k\", //q))'/></xsl:template>"),
            "<r><e v='x'/><q>x</q><q>x</q></r>"));
    }
}
