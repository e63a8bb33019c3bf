/*
 * Parses small XML strings with XmlDocument and checks two uses of the resulting Document: writing
 * it back out as text that starts with an XML declaration, and reading values from it by XPath.
 */
package com.brivoza.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.shade.dom.Document;

public class XmlDocumentTest {
    /**
     * Encodes the string as UTF-8 bytes so the parser reads exactly the characters of the string.
     */
    private static Document parse(String xml) throws Exception {
        return XmlDocument.createXmlDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
    }

    @Test
    public void writesADocumentThatItParsed() throws Exception {
        Document doc = parse("<order id=\"42\"><item>pen</item></order>");
        StringWriter out = new StringWriter();
        XmlDocument.write(doc, out);
        String text = out.toString();
        assertTrue(text, text.startsWith("<?xml"));
        assertTrue(text, text.contains("<order id=\"42\">"));
        assertTrue(text, text.contains("<item>pen</item>"));
    }

    @Test
    public void evaluatesXPathOnADocument() throws Exception {
        Document doc = parse("<order><item sku=\"a1\">pen</item><item sku=\"b2\">ink</item></order>");
        // The paths are relative but still find item, which is a child of order, so evaluation is
        // expected to start at the root element. A path that matches nothing yields an empty
        // string, not null.
        assertEquals("ink", XmlDocument.getStringValueByXPath(doc, "item[@sku='b2']"));
        assertEquals("a1", XmlDocument.getNodeByXPath(doc, "item/@sku").getNodeValue());
        assertEquals("", XmlDocument.getStringValueByXPath(doc, "missing"));
    }
}
