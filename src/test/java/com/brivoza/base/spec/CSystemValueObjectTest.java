/*
 * Checks that CSystemValueObject reads its fields from a systemvalobj element and renders them as
 * a net packet and as display text. It also checks a round trip: an object built from a constant
 * is written with writeXMLCDANode and read back from the node it produced.
 */
package com.brivoza.base.spec;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.shade.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.xml.shade.sax.InputSource;

/**
 * CSystemValueObject read from its XML node.
 */
public class CSystemValueObjectTest
{
    @Test
    public void fromNode() throws Exception
    {
        String xml = "<systemvalobj><idsystemval>71</idsystemval>"
            + "<type>5</type><idevdt>11</idevdt><displaystring>DateToday [SL]</displaystring>"
            + "</systemvalobj>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));

        CSystemValueObject value = new CSystemValueObject(doc.getDocumentElement());

        assertEquals(71, value.getIdSystemValue());
        assertEquals(11, value.getIdEVDT());
        // The packet is three newline-ended lines: 21, then the idevdt value 11, then the
        // idsystemval value 71.
        assertEquals("21\n11\n71\n", value.convertToNetPacket());
        // The text is the display string, then " | ", then the system value id, after the "SL: "
        // prefix.
        assertEquals("SL: DateToday [SL] | 71", value.toString());
    }

    @Test
    public void writeAndReadBack() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("dsobjects");
        doc.appendChild(root);
        new CSystemValueObject(CSystemValueObject.SYSTEMVAL_DATEAGEASOF).writeXMLCDANode(doc, root);

        // root was empty before the write, so its first child is the element writeXMLCDANode
        // appended.
        CSystemValueObject value = new CSystemValueObject(root.getFirstChild());

        assertEquals(18, value.getIdSystemValue());
        assertEquals("SL: DateAgeAsOf [SL] | 18", value.toString());
    }
}
