package com.brivoza.system.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data structures in the kernel stream format: ints as 4 bytes and characters as 2 bytes,
 * high byte first, and strings as fixed-size character arrays padded with zeros. A one-byte member
 * written twice fills one character position.
 *
 * @see JdeInputStream
 */
public class JdeOutputStream extends DataOutputStream
{
    public JdeOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * Writes the string as exactly aSize characters. At most aSize - 1 characters of the string are
     * written, so the field always ends with a zero character; the rest is filled with zeros. A
     * null string is written as an empty one.
     */
    public void writeUnicodeStringPad(String aString, int aSize) throws IOException
    {
        int length = 0;
        if (aString != null)
        {
            // aSize - 1 leaves room for the ending zero: for aSize 4 and "ABCDE" it writes A, B, C
            // and one zero.
            length = Math.min(aString.length(), aSize - 1);
        }
        // Always writes aSize characters of 2 bytes, so a field of 4 takes 8 bytes; aSize 0 or
        // less writes nothing.
        for (int i = 0; i < aSize; i++)
        {
            writeChar(i < length ? aString.charAt(i) : 0);
        }
    }
}
