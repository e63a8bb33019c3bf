/*
 * Tests XPath evaluation on DOM trees, through the parser's own node methods (selectNodes,
 * selectSingleNode, valueOf) and through the standard JAXP XPath interface. The tests cover axes
 * and predicates, XPath 1.0 string, number and boolean rules, XPath 2.0 expressions enabled by a
 * factory feature, resolvers for prefixes, variables and functions, a DOM built by another
 * implementation, and errors for malformed expressions. Every case runs on a fresh parse of XML.
 */
package oracle.xml.shade.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.shade.namespace.NamespaceContext;
import javax.xml.shade.parsers.DocumentBuilderFactory;
import javax.xml.shade.xpath.XPath;
import javax.xml.shade.xpath.XPathConstants;
import javax.xml.shade.xpath.XPathExpressionException;
import javax.xml.shade.xpath.XPathFactory;
import javax.xml.shade.xpath.XPathFunction;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLException;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.xml.shade.sax.InputSource;

public class XPathOnDOMTest {
    static final String XML = "<lib xmlns:x='urn:x'>"
        + "<book id='1'><title>Alpha</title><price>10.5</price></book>"
        + "<book id='2'><title>Beta</title><price>4</price></book>"
        + "<!--c--><x:note>n</x:note><mag id='3'><title>Gamma</title></mag></lib>";

    private static XMLDocument parse() throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(XML));
        return parser.getDocument();
    }

    private static XMLNode root() throws Exception {
        return (XMLNode) parse().getDocumentElement();
    }

    /** The text of each node, space-separated, in the order the list gives them. */
    private static String texts(NodeList list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getLength(); i++)
            sb.append(i == 0 ? "" : " ").append(((XMLNode) list.item(i)).getText());
        return sb.toString();
    }

    @Test
    public void selectsNodesOnTheDOM() throws Exception {
        XMLNode root = root();
        assertEquals("Alpha Beta", texts(root.selectNodes("book/title")));
        assertEquals("mag", root.selectSingleNode("//title[. = 'Gamma']").getParentNode().getNodeName());
        assertNull(root.selectSingleNode("book[3]"));
        assertEquals("4", root.valueOf("book[2]/price"));
        // @id[. > 1] compares numerically, so only "2" passes.
        assertEquals("2", root.valueOf("book/@id[. > 1]"));
        // An empty node-set converts to the empty string.
        assertEquals("", root.valueOf("nothing"));
        assertEquals("Beta", ((XMLNode) root.selectSingleNode("book/@id[. = 2]")).valueOf("../title"));
        // The prefix in an expression only has to map to the same URI; y finds the element written
        // as x:note.
        NSResolver ns = prefix -> "y".equals(prefix) ? "urn:x" : null;
        assertEquals("n", root.selectSingleNode("y:note", ns).getTextContent());
        assertEquals("n", root.valueOf("//y:*", ns));
    }

    @Test
    public void followsTheAxesAndPredicates() throws Exception {
        XMLNode root = root();
        String[][] cases = {
            {"book[price > 5]/title", "Alpha"},
            {"book[last()]/title", "Beta"},
            {"book[not(@id = 1)]/price", "4"},
            {"*[self::book or self::mag][3]/title", "Gamma"},
            {"(mag | book)[1]/title", "Alpha"},
            {"book[1]/following-sibling::*", "Beta4 n Gamma"},
            {"mag/preceding-sibling::*[1]", "n"},
            {"mag/title/ancestor::*[1]/@id", "3"},
            {"mag/title/ancestor-or-self::*[last()]/x:note", "n"},
            {"book[2]/following::title", "Gamma"},
            {"mag/preceding::title", "Alpha Beta"},
            {"book[2]/title/preceding::text()[1]", "10.5"},
            {"//title/..", "Alpha10.5 Beta4 Gamma"},
            {"descendant::price/parent::book/attribute::*", "1 2"},
            {"descendant-or-self::*[@id][last()]/@id", "3"},
            {"node()//title[1]", "Alpha Beta Gamma"},
            {"self::lib/comment()", "c"},
            {"mag/namespace::x", "urn:x"},
        };
        NSResolver ns = prefix -> "x".equals(prefix) ? "urn:x" : null;
        for (String[] c : cases)
            assertEquals(c[0], c[1], texts(root.selectNodes(c[0], ns)));
    }

    private static XPath jaxp() throws Exception {
        XPathFactory factory = XPathFactory.newInstance();
        // Asserting the factory class makes sure these tests run this package's JAXP
        // implementation and not some other one.
        assertTrue(factory.getClass().getName(), factory instanceof JXPathFactory);
        return factory.newXPath();
    }

    @Test
    public void jaxpEvaluatesStringsNumbersAndBooleans() throws Exception {
        XPath xp = jaxp();
        Document doc = parse();
        String[][] strings = {
            {"concat(//book[2]/title, '-', count(//book))", "Beta-2"},
            {"substring('12345', 1.5, 2.6)", "234"},
            {"translate('--aaa--', 'abc-', 'ABC')", "AAA"},
            {"normalize-space('  a   b ')", "a b"},
            {"name(/*/*[3])", "x:note"},
            {"string(1 div 0)", "Infinity"},
            {"string(0 div 0)", "NaN"},
            {"string(-7 mod 3)", "-1"},
            {"string(100000000)", "100000000"},
            {"string(number(' -2.50 '))", "-2.5"},
            {"string(number('1d'))", "NaN"},
            {"string(number('1e3'))", "NaN"},
        };
        for (String[] c : strings)
            assertEquals(c[0], c[1], xp.evaluate(c[0], doc, XPathConstants.STRING));
        assertEquals(14.5, (Double) xp.evaluate("sum(//price)", doc, XPathConstants.NUMBER), 0);
        // //price[1] is a node-set, and converting it to a number uses its first node in document
        // order: 10.5 times 2 is 21.
        assertEquals(21.0, (Double) xp.evaluate("//price[1] * 2", doc, XPathConstants.NUMBER), 0);
        assertEquals(Double.NaN, (Double) xp.evaluate("number('x')", doc, XPathConstants.NUMBER), 0);
        assertEquals(Double.NaN, (Double) xp.evaluate("/v", new InputSource(new StringReader("<v>1d</v>")),
                                                      XPathConstants.NUMBER), 0);
        // a namespace URI is a string in XPath 1.0
        assertEquals(Double.NaN, (Double) xp.evaluate("namespace-uri(/*/*[3]) + 1", doc, XPathConstants.NUMBER), 0);
        String[][] booleans = {
            {"//book/@id = 2", "true"},
            {"//book/@id != 2", "true"},
            {"not(//book/@id != 1)", "false"},
            {"boolean('false')", "true"},
            {"boolean(//nothing)", "false"},
            {"'abc' < 'abd'", "false"},
            {"1 < 2 = true()", "true"},
            {"3 > 2 > 1", "false"},
            {"namespace-uri(/*/*[3])", "true"},
        };
        for (String[] c : booleans)
            assertEquals(c[0], Boolean.valueOf(c[1]), xp.evaluate(c[0], doc, XPathConstants.BOOLEAN));
    }

    @Test
    public void jaxpEvaluatesXPath20Expressions() throws Exception {
        XPathFactory factory = XPathFactory.newInstance();
        // This feature switches the factory's parser to XPath 2.0, which accepts the quantified,
        // for, if, except and range expressions below.
        factory.setFeature(XPathContext.XPATH_VERSION_20, true);
        XPath xp = factory.newXPath();
        Document doc = parse();
        String[][] cases = {
            {"some $b in //book satisfies $b/@id = 2", "true"},
            {"every $p in //price satisfies $p > 5", "false"},
            {"string-join(for $b in //book return string($b/@id), ',')", "1,2"},
            {"string-join(//title/upper-case(.), ',')", "ALPHA,BETA,GAMMA"},
            {"count(//title/string(.)) + count(//book/@id)", "5"},
            {"if (0.5 and //mag) then 'y' else 'n'", "y"},
            {"count(//* except //book)", "8"},
            {"count(//nothing to 3)", "0"},
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], xp.evaluate(c[0], doc));
    }

    @Test
    public void jaxpResolvesPrefixesVariablesAndFunctions() throws Exception {
        XPath xp = jaxp();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                // Unknown prefixes map to "", which leaves them unbound.
                return "o".equals(prefix) ? "urn:x" : "";
            }
            public String getPrefix(String uri) {
                return null;
            }
            public Iterator getPrefixes(String uri) {
                return null;
            }
        });
        xp.setXPathVariableResolver(name -> "min".equals(name.getLocalPart()) ? Double.valueOf(5) : null);
        // Any function in the urn:x namespace, whatever its local name, returns its first argument
        // wrapped in angle brackets.
        xp.setXPathFunctionResolver((name, arity) -> "urn:x".equals(name.getNamespaceURI())
            ? (XPathFunction) args -> "<" + args.get(0) + ">" : null);
        // Only the first book's price of 10.5 exceeds $min, which is 5.
        assertEquals("Alpha", xp.evaluate("//book[price > $min]/title", new InputSource(new StringReader(XML))));
        assertEquals("<n>", xp.evaluate("o:wrap(string(//o:note))", parse()));

        // a DOM of another implementation: the nodes handed back are the caller's
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document foreign = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
        Node price = (Node) xp.compile("//book[2]/price").evaluate(foreign, XPathConstants.NODE);
        assertSame(foreign, price.getOwnerDocument());
        assertEquals("4", price.getTextContent());
    }

    @Test
    public void malformedOrUnknownExpressionsAreErrors() throws Exception {
        for (String expr : new String[] {"book[", "book/@"}) {
            try {
                root().selectNodes(expr);
                fail(expr + " was accepted");
            } catch (XSLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(expr));
            }
        }
        XPath xp = jaxp();
        Document doc = parse();
        // In order: an unfinished expression, an empty predicate, an unknown function, the unbound
        // prefix z, an unresolved variable, and an axis with no node test.
        String[] bad = {"1 +", "//book[@id=]", "nofn(1)", "z:a", "$nope", "book/following::"};
        for (String expr : bad) {
            try {
                xp.evaluate(expr, doc);
                fail(expr + " was accepted");
            } catch (XPathExpressionException expected) {
            }
        }
        try {
            // A string result cannot be returned as a NODESET.
            xp.evaluate("'abc'", doc, XPathConstants.NODESET);
            fail("a string was returned as a node-set");
        } catch (XPathExpressionException expected) {
        }
    }
}
