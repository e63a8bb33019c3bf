/*
 * Checks xsl:number output through the shared textSheet and transform helpers. The tests cover
 * each format token kind, explicit values with grouping, formats given as attribute value
 * templates, multi-level numbering with separators, and numbering of text and comment nodes. BOOK
 * supplies a chapter and section tree for the level='any' and level='multiple' cases.
 */
package oracle.xml.shade.xslt;

import static oracle.xml.shade.xslt.XSLTestSupport.textSheet;
import static oracle.xml.shade.xslt.XSLTestSupport.transform;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XSLNumberTest {
    /**
     * BOOK has two ch elements, three sec elements (A1, A2 and B1) and five t elements.
     */
    static final String BOOK =
        "<book><ch><t>A</t><sec><t>A1</t></sec><sec><t>A2</t></sec></ch>"
        + "<ch><t>B</t><sec><t>B1</t></sec></ch></book>";

    @Test
    public void formatTokensGiveTheirKindOfNumber() throws Exception {
        // level='any' counts sec elements from the start of the document up to the current one, so
        // the three sections are numbered 1 to 3 in every format.
        assertEquals("[1|a|A|i|I|01|(1)][2|b|B|ii|II|02|(2)][3|c|C|iii|III|03|(3)]",
            transform(textSheet("<xsl:template match='/'><xsl:for-each select='//sec'>"
                + "[<xsl:number level='any'/>|<xsl:number level='any' format='a'/>|<xsl:number level='any' format='A'/>"
                + "|<xsl:number level='any' format='i'/>|<xsl:number level='any' format='I'/>"
                + "|<xsl:number level='any' format='01'/>|<xsl:number level='any' format='(1)'/>]</xsl:for-each></xsl:template>"), BOOK));
        // In alphabetic numbering z is 26 and aa is 27, so 28 is ab and 52 is az. 3.6 rounds to 4.
        // The format 001 pads 7 to three digits.
        assertEquals("1,234,567;ab;az;MCMXCIX;xl;4;007",
            transform(textSheet("<xsl:template match='/'>"
                + "<xsl:number value='1234567' grouping-separator=',' grouping-size='3'/>;"
                + "<xsl:number value='28' format='a'/>;<xsl:number value='52' format='a'/>;"
                + "<xsl:number value='1999' format='I'/>;<xsl:number value='40' format='i'/>;"
                + "<xsl:number value='3.6'/>;<xsl:number value='7' format='001'/></xsl:template>"), BOOK));
        // a format given as a template is taken afresh for each node
        assertEquals("[1];2;c);(i;",
            transform(textSheet("<xsl:template match='/'><xsl:for-each select='//t'><xsl:number format='{@f}'/>;"
                + "</xsl:for-each></xsl:template>"), "<x><s><t f='[1]'/><t f='1'/><t f='a)'/></s><s><t f='(i'/></s></x>"));
    }

    @Test
    public void multipleLevelsAreJoinedByTheSeparatorsBetweenTokens() throws Exception {
        // Each t is numbered by its ch ancestor and, when present, its sec ancestor. With '(1-a)',
        // '(' and ')' are the prefix and suffix and '-' joins the levels. With 'I ', a single
        // token means the levels are joined by '.', and the trailing space stays at the end.
        String sheet = textSheet("<xsl:template match='t'>[<xsl:number level='multiple' count='ch|sec' format='1.1'/>"
            + "|<xsl:number level='multiple' count='ch|sec' format='(1-a)'/>"
            + "|<xsl:number level='multiple' count='ch|sec' format='I '/>"
            + "|<xsl:number level='multiple' count='ch|sec'/>]</xsl:template>");
        assertEquals("[1|(1)|I |1][1.1|(1-a)|I.I |1.1][1.2|(1-b)|I.II |1.2][2|(2)|II |2][2.1|(2-a)|II.I |2.1]",
            transform(sheet, BOOK));
    }

    @Test
    public void nodesOtherThanElementsAreCountedAmongTheirKind() throws Exception {
        // Text nodes and comments are counted only among nodes of their own kind. So text a and
        // comment c1 are both 1, and b and c2 are both 2.
        assertEquals("[a=1][c1=1][b=2][c2=2]",
            transform(textSheet("<xsl:template match='/'><xsl:apply-templates select='//p/text()|//comment()'/></xsl:template>"
                + "<xsl:template match='node()'>[<xsl:value-of select='.'/>=<xsl:number level='any'/>]</xsl:template>"),
                "<doc><p>a</p><!--c1--><p>b</p><!--c2--></doc>"));
    }
}
