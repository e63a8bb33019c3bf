/*
 * Checks xsl:sort through the shared textSheet and transform helpers. sorted runs one for-each
 * over LIST with the given sort elements and prints each key and s value followed by a comma. The
 * tests cover number and text keys, order, a second key, case-order, stable ordering of equal
 * keys, and position() inside sorted apply-templates.
 */
package oracle.xml.shade.xslt;

import static oracle.xml.shade.xslt.XSLTestSupport.textSheet;
import static oracle.xml.shade.xslt.XSLTestSupport.transform;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XSLSortTest {
    /**
     * The k keys include a non-number 'x', a repeated 9 and a negative decimal. The s values mix
     * upper and lower case.
     */
    static final String LIST =
        "<l><i k='10' s='b'/><i k='9' s='B'/><i k='100' s='a'/><i k='x' s='A'/><i k='9' s='c'/><i k='-2.5' s='ab'/></l>";

    static String sorted(String sorts) throws Exception {
        return transform(textSheet("<xsl:template match='/'><xsl:for-each select='//i'>" + sorts
            + "<xsl:value-of select='@k'/><xsl:value-of select='@s'/>,</xsl:for-each></xsl:template>"), LIST);
    }

    @Test
    public void sortsByNumberTextAndOrder() throws Exception {
        // a key that is not a number is NaN, which comes before every number
        assertEquals("xA,-2.5ab,9B,9c,10b,100a,", sorted("<xsl:sort select='@k' data-type='number'/>"));
        assertEquals("100a,10b,9B,9c,-2.5ab,xA,",
            sorted("<xsl:sort select='@k' data-type='number' order='descending'/>"));
        // As text, keys compare character by character, so "-2.5" < "10" < "100" < "9" < "x".
        assertEquals("-2.5ab,10b,100a,9B,9c,xA,", sorted("<xsl:sort select='@k'/>"));
        // The two 9 entries tie, so they keep their input order, 9B before 9c, even in descending
        // order.
        assertEquals("xA,9B,9c,100a,10b,-2.5ab,", sorted("<xsl:sort select='@k' order='descending'/>"));
        // Within the tied 9 keys, the second key sorts s descending, so c comes before B.
        assertEquals("xA,-2.5ab,9c,9B,10b,100a,",
            sorted("<xsl:sort select='@k' data-type='number'/><xsl:sort select='@s' order='descending'/>"));
        // With upper-first, A precedes a and B precedes b, which gives A, a, ab, B, b, c.
        assertEquals("xA,100a,-2.5ab,9B,10b,9c,", sorted("<xsl:sort select='@s' case-order='upper-first'/>"));
        // equal numbers keep their input order however they are spelled
        assertEquals("abc", transform(textSheet("<xsl:template match='/'><xsl:for-each select='//i'>"
            + "<xsl:sort select='@k' data-type='number'/><xsl:value-of select='@s'/></xsl:for-each></xsl:template>"),
            "<l><i k='10.0' s='a'/><i k='10' s='b'/><i k='10.0' s='c'/></l>"));
    }

    @Test
    public void appliedTemplatesSeeTheSortedPositions() throws Exception {
        // position() in the called template counts in sorted order (c, b, ab, a, B, A), not
        // document order.
        assertEquals("1c,2b,3ab,4a,5B,6A,",
            transform(textSheet("<xsl:template match='/'><xsl:apply-templates select='//i'>"
                + "<xsl:sort select='@s' order='descending'/></xsl:apply-templates></xsl:template>"
                + "<xsl:template match='i'><xsl:value-of select='position()'/><xsl:value-of select='@s'/>,</xsl:template>"), LIST));
    }
}
