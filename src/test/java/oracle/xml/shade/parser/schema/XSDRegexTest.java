/*
 * Compiles XML Schema regular expressions with XSDPatternImpl and checks that matchPattern tests
 * the whole value. The cases cover class subtraction, quantifiers, groups, Unicode categories and
 * blocks, and the XML name escapes. A second test feeds long input and checks that malformed
 * patterns fail to compile.
 */
package oracle.xml.shade.parser.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The pattern facet's regular expressions (XML Schema Part 2, appendix F), matched whole. */
public class XSDRegexTest {

    /** Each row: pattern, then strings it matches, "|", strings it does not match. */
    static final String[][] CASES = {
        { "[A-Z]{2}-\\d{3}", "AB-123", "|", "AB-12", "ab-123", "AB-1234", "xAB-123" },
        { "[a-z-[aeiou]]+", "bcd", "xyz", "|", "bad", "", "b-c" },
        { "[^a-c-[x-z]]*", "", "-d", "MN", "|", "a", "dx" },
        { "[\\d-[5]]{2}", "12", "90", "|", "15", "1" },
        { "[\\-+]?\\d+(\\.\\d{1,2})?", "-1", "+7.25", "10.5", "|", "1.", "1.234", "+-1" },
        { "a{2,4}", "aa", "aaaa", "|", "a", "aaaaa" },
        { "a{2,}b?", "aa", "aaaaab", "|", "ab", "b" },
        { "a{0}b", "b", "|", "ab" },
        { "(ab|a)*b?", "", "aab", "abab", "ab", "|", "bb", "abba" },
        { "((a*)*|b)+c", "c", "aac", "bac", "|", "ca", "bb" },
        { "x(a?){3}y", "xy", "xaay", "xaaay", "|", "xaaaay" },
        { "(\\d{1,3}\\.){3}\\d{1,3}", "192.168.0.1", "|", "1.2.3", "1234.1.1.1" },
        { "\\p{Lu}\\p{Ll}*", "Abc", "\u00c9t\u00e9", "|", "abc", "AB" },
        { "\\p{IsBasicLatin}+\\P{N}", "ab\u00e9", "|", "ab1" },
        { "\\p{IsGreek}\\p{IsPrivateUse}?", "\u03b1", "\u03b1\ue000", "|", "a", "\u03b1\u00e9" },
        { "\\s*\\S+", "  x", "\ty", "|", "x ", "" },
        { "\\i\\c*", "_a-1.b:c", "|", "1a", "-a" },
        { "\\w+@\\W", "e1@.", "|", "e1@x", "@." },
        { ".+", "a b", "|", "a\nb", "" },
        { "a|b|", "a", "", "|", "ab" },
        { "\\^a$\\.", "^a$.", "|", "a" },
    };

    @Test
    public void patternsMatchWholeValues() throws Exception {
        for (String[] row : CASES) {
            // The first row shows anchoring: AB-123 matches, but xAB-123 and AB-1234 do not, since
            // a match must span the whole value.
            XSDPatternImpl pattern = new XSDPatternImpl(row[0]);
            boolean expected = true;
            for (int i = 1; i < row.length; i++) {
                if (row[i].equals("|"))
                    expected = false;
                else
                    assertEquals(row[0] + " on '" + row[i] + "'", expected, pattern.matchPattern(row[i]));
            }
        }
    }

    @Test
    public void longValuesAndInvalidPatterns() throws Exception {
        // 5000 digits check that long values still match. The count is even, so (\d\d)+ matches
        // too.
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 5000; i++)
            digits.append(i % 10);
        assertEquals(true, new XSDPatternImpl("\\d*").matchPattern(digits.toString()));
        // One trailing non-digit must make the whole match fail.
        assertEquals(false, new XSDPatternImpl("\\d*").matchPattern(digits + "x"));
        assertEquals(true, new XSDPatternImpl("(\\d\\d)+").matchPattern(digits.toString()));

        String[] invalid = { "[a-", "a{3,2}", "(a", "a)", "*a", "[]", "a**", "\\q", "[z-a]",
                             "\\p{Foo}", "a{,2}", "\\$", "[a-\\d]" };
        for (String p : invalid) {
            try {
                // Each invalid pattern must throw XSDException from the constructor. The
                // AssertionError from fail is not caught here.
                new XSDPatternImpl(p);
                fail("compiled: " + p);
            } catch (XSDException expected) {
            }
        }
    }
}
