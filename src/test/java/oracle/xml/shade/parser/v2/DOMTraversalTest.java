/*
 * Tests the DOM traversal and range support of parsed documents. TreeWalker and NodeIterator are
 * checked against whatToShow masks and a node filter, including their positions after direction
 * changes. An iterator must also keep a valid place when the subtree it stands on is removed, and
 * must step back across a long run of hidden nodes. Range is checked for its text, its cloned and
 * deleted contents, and how its boundary offsets move when text or child lists change under it.
 * Each test parses its own fresh document, so edits made in one test never reach another.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.shade.dom.DocumentFragment;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.Text;
import org.w3c.shade.dom.ranges.Range;
import org.w3c.shade.dom.traversal.NodeFilter;
import org.w3c.shade.dom.traversal.NodeIterator;
import org.w3c.shade.dom.traversal.TreeWalker;

public class DOMTraversalTest {
    /**
     * Root r has three children in order: a (attribute x, text "one"), a comment, and b (holding c
     * with text "two", then the text "three"). There is no whitespace between tags, so no extra
     * text nodes appear.
     */
    static final String XML = "<r><a x='1'>one</a><!--c--><b><c>two</c>three</b></r>";

    /** Skips b (its children stay visible) and rejects a (with its subtree). */
    static final NodeFilter FILTER = new NodeFilter() {
        // FILTER_REJECT drops a's whole subtree only for a TreeWalker. A NodeIterator treats
        // REJECT like SKIP, so a's text "one" still appears in the iterator run below.
        public short acceptNode(Node n) {
            return n.getNodeName().equals("b") ? FILTER_SKIP
                 : n.getNodeName().equals("a") ? FILTER_REJECT : FILTER_ACCEPT;
        }
    };

    private static XMLDocument parse() throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(XML));
        return parser.getDocument();
    }

    /**
     * Starts from first, then advances with nextSibling or nextNode until the walker returns null.
     * A walker that returns null does not move, so afterwards it still stands on the last node
     * listed. Text nodes are written as "#text=value" so their content can be checked.
     */
    private static String names(Node first, TreeWalker w, boolean siblings) {
        StringBuilder sb = new StringBuilder();
        for (Node n = first; n != null; n = siblings ? w.nextSibling() : w.nextNode())
            sb.append(n.getNodeName()).append(n.getNodeType() == Node.TEXT_NODE ? "=" + n.getNodeValue() : "").append(' ');
        return sb.toString().trim();
    }

    @Test
    public void walkerAndIteratorFollowWhatToShowAndTheFilter() throws Exception {
        XMLDocument doc = parse();
        Element root = doc.getDocumentElement();
        // No filter is given, and comments fall outside the mask. nextNode starts after the root,
        // so r itself is not listed.
        TreeWalker w = doc.createTreeWalker(root, NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null, true);
        assertEquals("a #text=one b c #text=two #text=three", names(w.nextNode(), w, false));
        // After the run the walker sits on the text "three", so the previous visible node in
        // document order is "two".
        assertEquals("two", w.previousNode().getNodeValue());
        assertEquals("c", w.parentNode().getNodeName());

        w = doc.createTreeWalker(root, NodeFilter.SHOW_ALL, FILTER, true);
        // a is rejected with its subtree, so firstChild of r is the comment. b is skipped, which
        // lifts c and "three" up as logical siblings of the comment.
        assertEquals("#comment c #text=three", names(w.firstChild(), w, true));
        // The real parent of "three" is b, which the filter skips, so parentNode climbs on to r.
        assertEquals("r", w.parentNode().getNodeName());

        NodeIterator it = doc.createNodeIterator(root, NodeFilter.SHOW_ALL, FILTER, true);
        StringBuilder sb = new StringBuilder();
        for (Node n = it.nextNode(); n != null; n = it.nextNode())
            sb.append(n.getNodeName()).append(' ');
        // An iterator returns its root r first. The text "one" appears because REJECT acts as SKIP
        // here, while a and b are hidden.
        assertEquals("r #text #comment c #text #text", sb.toString().trim());
        // The iterator stays after the last node once nextNode returns null, so previousNode
        // returns that same node, "three".
        assertEquals("three", it.previousNode().getNodeValue());
    }

    @Test
    public void iteratorStepsOverARemovedSubtree() throws Exception {
        // each case: how far to step (n = nextNode, p = previousNode) before a is removed
        for (String steps : new String[] {"nnn", "nnnn", "nnnnp", "nnnp"}) {
            DOMParser parser = new DOMParser();
            parser.parse(new StringReader("<r><z/><a><a1/></a><b/></r>"));
            XMLDocument doc = parser.getDocument();
            Element root = doc.getDocumentElement();
            NodeIterator it = doc.createNodeIterator(root, NodeFilter.SHOW_ELEMENT, null, true);
            // Element order is r, z, a, a1, b. "nnn" ends on a, "nnnn" on a1, and the "p" variants
            // turn back onto that same node, which leaves the iterator in front of it.
            for (char step : steps.toCharArray())
                if (step == 'n') it.nextNode(); else it.previousNode();
            // Item 1 is a, because the markup has no whitespace text between z and a.
            root.removeChild(root.getChildNodes().item(1));
            // From every start position, next is b, so the iterator has been moved off the removed
            // a and a1.
            assertEquals(steps, "b", it.nextNode().getNodeName());
            assertEquals(steps, null, it.nextNode());
            // After the null, previousNode repeats b; the step after that reaches z, which shows
            // that a and a1 are no longer visited.
            assertEquals(steps, "b", it.previousNode().getNodeName());
            assertEquals(steps, "z", it.previousNode().getNodeName());
        }
    }

    @Test
    public void previousNodeStepsBackOverManyHiddenNodes() throws Exception {
        StringBuilder xml = new StringBuilder("<r>t");
        // 20000 elements hidden by SHOW_TEXT separate the texts t and u, so previousNode from u
        // has to pass over all of them.
        for (int i = 0; i < 20000; i++)
            xml.append("<e/>");
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml.append("u</r>").toString()));
        XMLDocument doc = parser.getDocument();
        NodeIterator it = doc.createNodeIterator(doc.getDocumentElement(), NodeFilter.SHOW_TEXT, null, true);
        assertEquals("t", it.nextNode().getNodeValue());
        assertEquals("u", it.nextNode().getNodeValue());
        // The first previousNode after the forward run returns u again, and only the second
        // reaches t.
        assertEquals("u", it.previousNode().getNodeValue());
        assertEquals("t", it.previousNode().getNodeValue());
    }

    @Test
    public void rangeSpansPartlySelectedNodes() throws Exception {
        XMLDocument doc = parse();
        Element root = doc.getDocumentElement();
        Node one = root.getFirstChild().getFirstChild();
        Node three = root.getLastChild().getLastChild();
        Range range = doc.createRange();
        range.setStart(one, 1);
        range.setEnd(three, 3);
        // toString joins only the selected text: "ne" from "one", all of "two", and "thr" from
        // "three". The comment adds nothing.
        assertEquals("netwothr", range.toString());
        assertEquals(root, range.getCommonAncestorContainer());

        // a and b are only partly selected, so they are copied with just their selected text; a
        // keeps its attribute. The comment and c lie wholly inside the range and are copied whole.
        DocumentFragment copy = range.cloneContents();
        StringWriter sw = new StringWriter();
        for (Node n = copy.getFirstChild(); n != null; n = n.getNextSibling())
            ((XMLNode) n).print(sw);
        // The regex removes the line breaks and indentation that print adds, leaving the bare
        // markup to compare.
        assertEquals("<a x=\"1\">ne</a><!--c--><b><c>two</c>thr</b>", sw.toString().replaceAll("\\s*\\n\\s*", ""));

        // The comment and c are removed and the two texts are cut to "o" and "ee". a and b stay in
        // place, and the range collapses between them at (r, 1).
        range.deleteContents();
        assertTrue(range.getCollapsed());
        assertEquals(root, range.getStartContainer());
        assertEquals(1, range.getStartOffset());
        assertEquals("oee", root.getTextContent());
        assertEquals(2, root.getChildNodes().getLength());
    }

    @Test
    public void rangeFollowsChangesToTheTree() throws Exception {
        XMLDocument doc = parse();
        Element root = doc.getDocumentElement();
        Text one = (Text) root.getFirstChild().getFirstChild();
        Range text = doc.createRange();
        text.setStart(one, 1);
        text.setEnd(one, 2);
        // "one" becomes "ne" and both offsets drop by one to [0, 1), so the range still covers
        // "n".
        one.deleteData(0, 1);
        assertEquals("n", text.toString());
        // Text inserted exactly at the end offset 1 does not move it: the text is "nXYe" and the
        // range stays [0, 1).
        one.insertData(1, "XY");
        assertEquals("n", text.toString());
        // Insertion at offset 0 leaves the start at 0 but pushes the end to 2, giving "<n".
        one.insertData(0, "<");
        assertEquals("<n", text.toString());
        // "nXY" is replaced by "_", making "<_e". The end offset 2 lay inside the replaced span,
        // so it falls back to 1 and leaves "<".
        one.replaceData(1, 3, "_");
        assertEquals("<", text.toString());

        Range nodes = doc.createRange();
        nodes.setStart(root, 1);
        nodes.setEnd(root, 3);
        // Removing child 0 shifts both offsets down by one, to 0 and 2.
        root.removeChild(root.getFirstChild());
        assertEquals(0, nodes.getStartOffset());
        assertEquals(2, nodes.getEndOffset());
        root.appendChild(doc.createElement("z"));
        root.insertBefore(doc.createElement("y"), root.getFirstChild());
        // Appending z at index 2 leaves the end at 2, because an offset equal to the insertion
        // index does not move. Inserting y at index 0 moves only the end, 2 to 3.
        assertEquals("0 3", nodes.getStartOffset() + " " + nodes.getEndOffset());
        // The range now covers y, the comment and b. Only b holds text, "twothree".
        assertEquals("twothree", nodes.toString());

        XMLDocument hello = new XMLDocument();
        Text t = hello.createTextNode("Hello big world");
        hello.appendChild(hello.createElement("p")).appendChild(t);
        Range world = hello.createRange();
        world.setStart(t, 10);
        world.setEnd(t, 15);
        Range big = hello.createRange();
        big.setStart(t, 6);
        big.setEnd(t, 10);
        // Removing "big " (4 characters at offset 6) gives "Hello world". world's start of 10
        // equals the end of the deleted span, so it becomes 6, and its end moves from 15 to 11.
        big.deleteContents();
        assertEquals("6 11 world", world.getStartOffset() + " " + world.getEndOffset() + " " + world);
    }
}
