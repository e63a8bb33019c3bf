/*
 * Checks that documents parsed as a partial DOM, with their nodes paged through a PageManager to a
 * file, to a BLOB over JDBC or to an in-memory store, print exactly like the same document parsed
 * fully in memory. The parse helpers page only when a page manager is given, and they return the
 * printed text so results compare as strings. Other tests check that a page move that fails leaves
 * an earlier page readable, and that an error from XSLT grouping over a paged document ends the
 * transform with an XSLException.
 */
package oracle.xml.shade.scalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLProcessor;

import org.junit.Test;

public class PagedDOMTest {
    /** A document whose stream is larger than the pages a stream keeps in memory. */
    static String bigDocument() {
        // There are 4000 orders, and each has a comment, the item text and a PI.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<p:orders xmlns:p=\"urn:orders\" count=\"4000\">");
        for (int i = 0; i < 4000; i++) {
            sb.append("<p:order id=\"o").append(i).append("\"><!--c").append(i).append("--><p:item>pen number ")
              .append(i).append(" with a longer description to fill pages</p:item><?audit ").append(i)
              .append("?></p:order>");
        }
        return sb.append("</p:orders>").toString();
    }

    static String print(XMLDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.print(out);
        return out.toString("UTF-8");
    }

    static String parse(String xml, PageManager pm) throws Exception {
        // XDK_CXML is the default binary format.
        return parse(xml, pm, BinaryStream.XDK_CXML);
    }

    static String parse(String xml, PageManager pm, String format) throws Exception {
        DOMParser parser = new DOMParser();
        // With no page manager the parse is an ordinary full DOM, which is the baseline the other
        // results are compared against.
        if (pm != null) {
            parser.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
            parser.setAttribute(BinaryStream.BINARY_FORMAT, format);
            parser.setAttribute(DOMParser.PAGE_MANAGER, pm);
        }
        parser.parse(new StringReader(xml));
        return print(parser.getDocument());
    }

    @Test
    public void documentPagedToAFileAndToABlobReadsBackTheSame() throws Exception {
        String xml = bigDocument();
        String expected = parse(xml, null);
        File f = File.createTempFile("paged", ".dom");
        f.deleteOnExit();
        FilePageManager fpm = new FilePageManager(f.getPath());
        try {
            // The paged parse has to print exactly the same text as the baseline.
            assertEquals(expected, parse(xml, fpm));
            assertTrue("pages were written to the file", f.length() > 0);
        } finally {
            // Closing in finally releases the file even when an assertion fails.
            fpm.close();
        }
        File f2 = File.createTempFile("paged", ".dom");
        f2.deleteOnExit();
        fpm = new FilePageManager(f2.getPath());
        try {
            // a format name built at run time, not the constant itself
            assertEquals(expected, parse(xml, fpm, new String(BinaryStream.XDB_BINXML)));
            assertTrue("binary XML pages were written to the file", f2.length() > 0);
        } finally {
            fpm.close();
        }

        Properties user = new Properties();
        user.setProperty("user", "scott");
        user.setProperty("password", "tiger");
        // The BLOB page manager writes its pages through this connection.
        Connection con = new OracleDriver().connect("jdbc:oracle:thin:@pagedom", user);
        BlobPageManager bpm = new BlobPageManager(con);
        try {
            assertEquals(expected, parse(xml, bpm));
            // The page manager's blob field is read directly to check that data was written.
            assertTrue("pages were written to the BLOB", bpm.blob.length() > 0);
        } finally {
            // The page manager is closed before the connection it writes through.
            bpm.close();
            con.close();
        }
    }

    @Test
    public void documentWithADoctypePagesAndPrints() throws Exception {
        // The document has an internal DTD subset and a comment after b.
        String xml = "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b (#PCDATA)>]><a><b>x</b><!--c--></a>";
        File f = File.createTempFile("paged", ".dom");
        f.deleteOnExit();
        FilePageManager fpm = new FilePageManager(f.getPath());
        try {
            assertEquals(parse(xml, null), parse(xml, fpm));
        } finally {
            fpm.close();
        }
    }

    @Test
    public void pageReadsBackAfterARewriteFailsBeforeShiftingLaterPages() throws Exception {
        // Pages live in a 64-byte array; the anonymous manager supplies only positioning and raw
        // reads and writes, and AbstractPageManager lays the pages out on top of them.
        byte[] store = new byte[64];
        int[] pos = {0};
        // Setting this flag makes every later read throw.
        boolean[] failRead = {false};
        AbstractPageManager pm = new AbstractPageManager() {
            public void seek(long offset) { pos[0] = (int) offset; }
            public int read(byte[] b, int off, int len) throws IOException {
                if (failRead[0])
                    throw new IOException("read failed");
                System.arraycopy(store, pos[0], b, off, len);
                pos[0] += len;
                return len;
            }
            public void write(byte[] b, int off, int len) {
                System.arraycopy(b, off, store, pos[0], len);
                pos[0] += len;
            }
            public void close() {}
        };
        pm.init();
        // Three 10-byte pages, a, b and c, are written one after another.
        PageManager.PageId a = pm.writePage("aaaaaaaaaa".getBytes(), 0, 10);
        PageManager.PageId b = pm.writePage("bbbbbbbbbb".getBytes(), 0, 10);
        pm.writePage("cccccccccc".getBytes(), 0, 10);
        byte[] buf = new byte[10];
        // Page a is read while reads still succeed.
        pm.readPage(a, buf, 0);
        failRead[0] = true;
        // growing b must first move c, whose read fails before any byte moves
        assertNull(pm.writePage(b, "bbbbbbbbbbbb".getBytes(), 0, 12));
        failRead[0] = false;
        // b keeps its length of 10 and its old bytes.
        assertEquals(10, pm.readPage(b, buf, 0));
        assertEquals("bbbbbbbbbb", new String(buf));
    }

    @Test(expected = XSLException.class)
    public void groupByKeyErrorOnAPagedDocumentFailsTheTransform() throws Exception {
        File f = File.createTempFile("paged", ".dom");
        f.deleteOnExit();
        FilePageManager fpm = new FilePageManager(f.getPath());
        try {
            DOMParser parser = new DOMParser();
            parser.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
            parser.setAttribute(BinaryStream.BINARY_FORMAT, BinaryStream.XDK_CXML);
            parser.setAttribute(DOMParser.PAGE_MANAGER, fpm);
            // The ids are 1, x and 1, and xs:integer('x') cannot be cast, so grouping fails at the
            // second order.
            parser.parse(new StringReader("<orders><order id='1'/><order id='x'/><order id='1'/></orders>"));
            XSLProcessor processor = new XSLProcessor();
            // The processor gets the same page manager, so its group lists are paged too.
            processor.setAttribute(DOMParser.PAGE_MANAGER, fpm);
            // group-by over a lazily built select on a paged document groups into paged lists
            processor.processXSL(processor.newXSLStylesheet(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:xs='http://www.w3.org/2001/XMLSchema'><xsl:template match='/'><r>"
                + "<xsl:for-each-group select='orders/order' group-by='xs:integer(@id)'>"
                + "<g n='{count(current-group())}'/></xsl:for-each-group></r></xsl:template></xsl:stylesheet>")),
                parser.getDocument(), new ByteArrayOutputStream());
        } finally {
            // The page manager is closed even though the test expects the exception.
            fpm.close();
        }
    }
}
