/*
 * Tests the asynchronous beans: DOMBuilder, SAXBuilder and XSLTransformer report started, error
 * and over events to their listeners, hand out their result after over, and can be used again.
 * Events may come on a thread other than the test's, so listeners record into
 * CopyOnWriteArrayLists and the tests wait on CountDownLatches, bounded by ten seconds, before
 * checking. SAXBuilder is checked in both modes: in async mode queued documents each give an over
 * event, and in the default mode a parse error is thrown from parse itself after the events have
 * been sent.
 */
package oracle.xml.shade.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.xml.shade.parser.v2.XMLParseException;
import oracle.xml.shade.xslt.XSLStylesheet;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.DocumentFragment;

public class AsyncBeansTest {
    /** Records the events of one builder and lets the test wait for the over event. */
    static class DOMEvents implements DOMBuilderListener, DOMBuilderErrorListener {
        /**
         * A copy-on-write list because the listener may add entries on the builder's thread while
         * the test thread reads them.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * A count of one: released by the single over event, which comes last after both a good
         * and a bad document.
         */
        final CountDownLatch over = new CountDownLatch(1);
        /**
         * Volatile because the error listener writes it on the event thread and the test reads it
         * after the await.
         */
        volatile Exception error;

        public void domBuilderStarted(DOMBuilderEvent e) { seen.add("started"); }
        public void domBuilderError(DOMBuilderEvent e) { seen.add("error"); }
        public void domBuilderOver(DOMBuilderEvent e) { seen.add("over"); over.countDown(); }
        public void domBuilderErrorCalled(DOMBuilderErrorEvent e) { error = e.getException(); }
    }

    /**
     * Both listeners are added before parse so the started event cannot be missed; on timeout
     * assertTrue fails the test instead of letting it hang.
     */
    private static DOMEvents build(DOMBuilder builder, String xml) throws Exception {
        DOMEvents events = new DOMEvents();
        builder.addDOMBuilderListener(events);
        builder.addDOMBuilderErrorListener(events);
        builder.parse(new StringReader(xml));
        assertTrue(events.over.await(10, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void domBuilderReportsItsDocumentToTheListener() throws Exception {
        DOMBuilder builder = new DOMBuilder(7);
        DOMEvents events = build(builder, "<order id='1'><item>pen</item></order>");
        // The exact list proves that no error event came between started and over.
        assertEquals(List.of("started", "over"), events.seen);
        Document doc = builder.getResult();
        // The path runs from order to its first child item to item's text node, whose value is
        // pen.
        assertEquals("pen", doc.getDocumentElement().getFirstChild().getFirstChild().getNodeValue());
    }

    @Test
    public void domBuilderParsesAgainAfterItsFirstDocument() throws Exception {
        DOMBuilder builder = new DOMBuilder();
        build(builder, "<order><item>pen</item></order>");
        // There is no wait here, so the assertion expects getResult to hold the second document as
        // soon as parse returns.
        builder.parse(new StringReader("<order><item>ink</item></order>"));
        assertEquals("ink", builder.getResult().getDocumentElement().getFirstChild().getFirstChild().getNodeValue());
    }

    @Test
    public void saxBuilderParsesEachOfTwoQueuedDocuments() throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // In async mode parse returns before the document is built, which is why the test counts
        // over events.
        builder.setAsyncMode(true);
        List<String> roots = new CopyOnWriteArrayList<>();
        // Two counts, one for each document's over event.
        CountDownLatch over = new CountDownLatch(2);
        builder.addDOMBuilderListener(new DOMBuilderListener() {
            public void domBuilderStarted(DOMBuilderEvent e) { }
            public void domBuilderError(DOMBuilderEvent e) { }
            public void domBuilderOver(DOMBuilderEvent e) {
                // The document is read inside the over event, before the other queued parse can
                // replace it.
                roots.add(builder.getDocument().getDocumentElement().getNodeName());
                over.countDown();
            }
        });
        // Both parse calls return before either thread may enter run().
        synchronized (builder) {
            builder.parse(new StringReader("<first/>"));
            builder.parse(new StringReader("<second/>"));
        }
        assertTrue(over.await(10, TimeUnit.SECONDS));
        // Compared as sets because the two runs may finish in either order; two firsts would
        // collapse to one element and fail.
        assertEquals(Set.of("first", "second"), Set.copyOf(roots));
    }

    @Test
    public void saxBuilderThrowsASynchronousParseError() throws Exception {
        // Default mode: the parse error reaches the caller as an exception, not only as events.
        SAXBuilder builder = new SAXBuilder();
        List<String> seen = new CopyOnWriteArrayList<>();
        builder.addDOMBuilderListener(new DOMBuilderListener() {
            public void domBuilderStarted(DOMBuilderEvent e) { seen.add("started"); }
            public void domBuilderError(DOMBuilderEvent e) { seen.add("error"); }
            public void domBuilderOver(DOMBuilderEvent e) { seen.add("over"); }
        });
        try {
            builder.parse(new StringReader("<order><item></order>"));
            fail("no error");
        } catch (XMLParseException e) {
            // By the time parse throws, the listener has already seen started, error and over in
            // that order.
            assertEquals(List.of("started", "error", "over"), seen);
        }
        // The same builder is reused after the failure and still yields the new document.
        builder.parse(new StringReader("<order/>"));
        assertEquals("order", builder.getDocument().getDocumentElement().getNodeName());
    }

    @Test
    public void domBuilderReportsBadInputToTheErrorListener() throws Exception {
        // DOMBuilder does not throw on bad input: build returns normally once over arrives.
        DOMEvents events = build(new DOMBuilder(), "<order><item></order>");
        assertEquals(List.of("started", "error", "over"), events.seen);
        // The error listener got the exception behind the error event.
        assertNotNull(events.error);
    }

    @Test
    public void xslTransformerReportsItsResultToTheListener() throws Exception {
        XSLStylesheet sheet = new XSLStylesheet(new StringReader(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><total><xsl:value-of select='sum(//n)'/></total></xsl:template>"
            + "</xsl:stylesheet>"), null);
        // The number given here is what each event's getID returns, as the check on ids shows.
        XSLTransformer transformer = new XSLTransformer(3);
        CountDownLatch over = new CountDownLatch(1);
        List<Integer> ids = new CopyOnWriteArrayList<>();
        transformer.addXSLTransformerListener(new XSLTransformerListener() {
            public void xslTransformerStarted(XSLTransformerEvent e) { ids.add(e.getID()); }
            public void xslTransformerError(XSLTransformerEvent e) { }
            public void xslTransformerOver(XSLTransformerEvent e) { over.countDown(); }
        });
        transformer.processXSL(sheet, new StringReader("<ns><n>2</n><n>5</n></ns>"), null);
        assertTrue(over.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(3), ids);
        DocumentFragment result = transformer.getResult();
        assertEquals("total", result.getFirstChild().getNodeName());
        // The input's n values 2 and 5 sum to 7, which value-of writes as the text 7.
        assertEquals("7", result.getFirstChild().getFirstChild().getNodeValue());

        // A second run with no wait: the assertion expects the new result, the sum 4 of the single
        // n, right after processXSL returns.
        transformer.processXSL(sheet, new StringReader("<ns><n>4</n></ns>"), null);
        assertEquals("4", transformer.getResult().getFirstChild().getFirstChild().getNodeValue());
    }
}
