package oracle.xml.shade.xslt;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import oracle.xml.shade.parser.v2.DOMParser;

/** Runs a stylesheet given as text over a document given as text and returns the stream output. */
class XSLTestSupport {
    static final String XSL = "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'";

    /** A version 1.0 stylesheet with text output and the given top-level elements. */
    static String textSheet(String body) {
        return "<xsl:stylesheet version='1.0' " + XSL + "><xsl:output method='text'/>" + body
            + "</xsl:stylesheet>";
    }

    static String transform(String sheet, String doc) throws Exception {
        // A new processor carries no global parameters or base URL from earlier calls.
        XSLProcessor processor = new XSLProcessor();
        return transform(processor, processor.newXSLStylesheet(new StringReader(sheet)), doc);
    }

    static String transform(XSLProcessor processor, XSLStylesheet sheet, String doc) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(doc));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.processXSL(sheet, parser.getDocument(), out);
        // Text output of an XSLT processor defaults to UTF-8, so the bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }
}
