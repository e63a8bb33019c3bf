/*
 * Runs fn built-in functions as XPath 2.0 expressions through the JAXP XPath API against a small
 * parsed document, and compares the string value of each result with an expected string. setUp
 * builds a new evaluator for every test, with XPath 2.0 turned on and only the "xs" prefix bound,
 * then parses a document that has a system id so that base-uri has something to resolve against.
 * The table-driven tests pass {expression, expected} pairs to check. The error test expects each
 * bad expression to throw, with its error code in the message.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.time.Duration;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.shade.namespace.NamespaceContext;
import javax.xml.shade.xpath.XPath;
import javax.xml.shade.xpath.XPathExpressionException;
import javax.xml.shade.xpath.XPathFactory;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.xpath.XPathContext;

import org.junit.Before;
import org.junit.Test;
import org.xml.shade.sax.InputSource;

/**
 * The fn built-in functions, called from XPath 2.0 expressions through the JAXP evaluator.
 */
public class BuiltInFunctionsTest {
    /**
     * Both constants are quoted XPath string literals, ready to splice in as a collation argument.
     * Under ENGLISH, a composed é and e followed by a combining acute compare equal. CODEPOINT
     * compares by code point.
     */
    static final String CODEPOINT = "'http://www.w3.org/2005/xpath-functions/collation/codepoint'";
    static final String ENGLISH = "'http://example.com/collation/en'";

    private XPath xp;
    private XMLDocument doc;

    @Before
    public void setUp() throws Exception {
        XPathFactory factory = XPathFactory.newInstance();
        // Needed for the 2.0-only features used below, such as sequences, for expressions, xs:
        // constructors and casts.
        factory.setFeature(XPathContext.XPATH_VERSION_20, true);
        xp = factory.newXPath();
        // Only "xs" maps to the XML Schema namespace, which makes xs:decimal and xs:date resolve;
        // every other prefix maps to the empty namespace.
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return "xs".equals(prefix) ? "http://www.w3.org/2001/XMLSchema" : "";
            }
            public String getPrefix(String uri) {
                return null;
            }
            public Iterator getPrefixes(String uri) {
                return null;
            }
        });
        InputSource in = new InputSource(new StringReader("<r><e xml:base='sub/'><f a='1'/></e><g/></r>"));
        in.setSystemId("http://h.org/docs/a.xml");
        DOMParser parser = new DOMParser();
        parser.parse(in);
        doc = parser.getDocument();
    }

    /**
     * The expression doubles as the assertion message, so a failure names the failing case.
     * Because evaluate returns the string value, numbers and booleans are compared as their XPath
     * string forms, such as "1", "true" or "NaN".
     */
    private void check(String[][] cases) throws Exception {
        for (String[] c : cases)
            assertEquals(c[0], c[1], xp.evaluate(c[0], doc));
    }

    @Test
    public void stringFunctionsWithAndWithoutACollation() throws Exception {
        // Without a collation, 'a' (code point 97) sorts after 'B' (66) and gives 1, while ENGLISH
        // puts 'a' first and gives -1. The accented cases match only under ENGLISH. Passing an
        // empty sequence yields an empty result. substring with a NaN start returns "". A
        // surrogate pair counts as one character, so the string-length case gives 3.
        check(new String[][] {
            {"compare('a', 'B')", "1"},
            {"compare('a', 'B', " + ENGLISH + ")", "-1"},
            {"compare('abc', 'abc', " + CODEPOINT + ")", "0"},
            {"empty(compare('a', ()))", "true"},
            {"compare('caf\u00e9', 'cafe\u0301', " + ENGLISH + ")", "0"},
            {"contains('caf\u00e9', 'fe\u0301')", "false"},
            {"contains('caf\u00e9', 'fe\u0301', " + ENGLISH + ")", "true"},
            {"starts-with('\u00e9t\u00e9', 'e\u0301', " + ENGLISH + ")", "true"},
            {"starts-with('abc', 'ab', " + CODEPOINT + ")", "true"},
            {"substring-after('tattoo', 'tat')", "too"},
            {"substring-after('caf\u00e9s!', 'e\u0301s', " + ENGLISH + ")", "!"},
            {"substring-before('tattoo', 'attoo')", "t"},
            {"substring-before('caf\u00e9s', 'e\u0301s', " + ENGLISH + ")", "caf"},
            {"substring-before('abc', 'z', " + CODEPOINT + ")", ""},
            {"substring('motor car', 6)", " car"},
            {"substring('metadata', 4, 3)", "ada"},
            {"substring('12345', 0 div 0e0, 3)", ""},
            {"string-length('a\uD834\uDD1Eb')", "3"},
            {"upper-case('abCd0')", "ABCD0"},
            {"string-join(for $c in string-to-codepoints('Th\u00e9') return string($c), ',')", "84,104,233"},
            {"codepoint-equal('abc', 'ABC')", "false"},
            {"empty(codepoint-equal('abc', ()))", "true"},
        });
    }

    @Test
    public void numbersSequencesAndBooleans() throws Exception {
        // round takes halves toward positive infinity, so round(-2.5) gives -2, while
        // round-half-to-even(2.5) gives 2. Precision -2 rounds to hundreds, so 35612.25 becomes
        // 35600. In subsequence, start 1.5 rounds to 2 and with length 2 yields items 2 and 3.
        // Start 0 with length 2 covers positions 0 and 1, so only 1 is returned. An infinite
        // length keeps everything from the start. not() of a single string or number uses its
        // effective boolean value.
        check(new String[][] {
            {"round(2.5)", "3"},
            {"round(-2.5)", "-2"},
            {"round(-0.4e0)", "-0"},
            {"round-half-to-even(2.5)", "2"},
            {"round-half-to-even(3.567812E+3, 2)", "3567.81"},
            {"round-half-to-even(35612.25, -2)", "35600"},
            {"round-half-to-even(xs:decimal('2.345'), 2)", "2.34"},
            {"round-half-to-even(xs:decimal('0.135'), 2)", "0.14"},
            {"number('12.5') + 1", "13.5"},
            {"string(number('abc'))", "NaN"},
            {"string-join(for $i in subsequence((1,2,3,4,5), 1.5, 2) return string($i), ',')", "2,3"},
            {"string-join(for $i in subsequence((1,2,3,4,5), 4) return string($i), ',')", "4,5"},
            {"string-join(for $i in subsequence((1,2,3,4,5), 0, 2) return string($i), ',')", "1"},
            {"count(subsequence((1,2,3), 2, 1 div 0e0))", "2"},
            {"not(())", "true"},
            {"not('a')", "false"},
            {"not(0)", "true"},
            {"not(resolve-uri('', 'http://a/'))", "false"},
            {"lang('en', //f)", "false"},
            {"string-join(('x', string(() cast as xs:string?)), ',')", "x,"},
        });
    }

    @Test
    public void urisAndTimezone() throws Exception {
        check(new String[][] {
            {"base-uri(/)", "http://h.org/docs/a.xml"},
            {"base-uri(//f/@a)", "http://h.org/docs/sub/"},
            {"resolve-uri('z.xml', base-uri(//f))", "http://h.org/docs/sub/z.xml"},
            {"resolve-uri('../d.xml', 'http://a.com/b/c/x.xml')", "http://a.com/b/d.xml"},
            {"resolve-uri('http://z.org/q', 'http://a.com/b/')", "http://z.org/q"},
            {"resolve-uri('../../../g', 'http://a/b/c/d;p?q')", "http://a/g"},
            {"resolve-uri('?y', 'http://a/b/c/d;p?q')", "http://a/b/c/d;p?y"},
            {"xs:date(xs:dateTime('2020-01-01T10:00:00')) = xs:date('2020-01-01')", "true"},
        });
        // implicit-timezone has the form of a dayTimeDuration such as PT1H or -PT5H, which
        // Duration.parse accepts. getRawOffset leaves out daylight saving.
        Duration zone = Duration.parse(xp.evaluate("string(implicit-timezone())", doc));
        assertEquals(TimeZone.getDefault().getRawOffset(), zone.toMillis());
    }

    @Test
    public void badArgumentsRaiseTheirErrorCodes() throws Exception {
        // These are, in order, an unknown collation URI, a relative base URI, and a two-item
        // sequence where not() needs an effective boolean value.
        String[][] cases = {
            {"compare('a', 'b', 'http://example.com/collation/123')", "FOCH0002"},
            {"resolve-uri('d', 'rel/')", "FORG0009"},
            {"not((1, 2))", "FORG0006"},
        };
        for (String[] c : cases) {
            try {
                xp.evaluate(c[0], doc);
                // fail sits inside the try, but the AssertionError it throws is not an
                // XPathExpressionException, so it still reaches JUnit.
                fail(c[0] + " was accepted");
            } catch (XPathExpressionException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
