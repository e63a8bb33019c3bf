/*
 * Builds one PrtInfo and checks both of its encodings. The flattened kernel stream is checked by
 * its leading printer name and its total byte length. The XML form is checked by reading it back
 * through the stream constructor.
 */
package com.brivoza.system.kernel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import com.brivoza.system.lib.JdeOutputStream;

import org.junit.Test;

public class PrtInfoTest {
    private static PrtInfo sample() {
        PrtInfo info = new PrtInfo();
        info.setPrinterName("LASER1");
        info.setNumberOfCopies(3);
        info.setOrientation(2);
        info.setPaperSource(4);
        return info;
    }

    @Test
    public void flattensToTheKernelStreamFormat() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JdeOutputStream out = new JdeOutputStream(bytes);
        sample().flatten(out);
        // Flushes before the bytes are taken, so nothing still held by the stream is left out of
        // the length checked below. By the sum in the assertion that length is 4 + 606 + 2 + 56 +
        // 794 + 6 = 1468 bytes.
        out.flush();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Skips the leading int. The printer name follows as two-byte characters ended by a zero
        // character.
        in.readInt();
        StringBuilder printer = new StringBuilder();
        for (char c; (c = in.readChar()) != 0; )
            printer.append(c);
        assertEquals("LASER1", printer.toString());
        // lc256c31cc11c5, 14 ints, c8c256c31cc31cc31cc11c29: an int takes 4 bytes, a padded
        // string 2 a character, a pad byte 1.
        assertEquals(4 + 2 * (256 + 31 + 11 + 5) + 2 + 14 * 4
                     + 2 * (8 + 256 + 31 + 31 + 31 + 11 + 29) + 3 * 2, bytes.size());
    }

    @Test
    public void readsBackItsXml() throws Exception {
        // The XML bytes go straight into a new PrtInfo. Only the four fields that sample sets are
        // compared afterwards.
        byte[] xml = sample().toXML("R0001", "XJDE0001").toByteArray();
        PrtInfo back = new PrtInfo(new ByteArrayInputStream(xml));
        assertEquals("LASER1", back.getPrinterName());
        assertEquals(2, back.getOrientation());
        assertEquals(4, back.getPaperSource());
        assertEquals(3, back.getNumberOfCopies());
    }
}
