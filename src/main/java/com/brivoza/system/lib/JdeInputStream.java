package com.brivoza.system.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data structures in the kernel stream format written by {@link JdeOutputStream}: ints as
 * 4 bytes and characters as 2 bytes, high byte first, and strings as fixed-size character arrays
 * padded with zeros.
 */
public class JdeInputStream extends DataInputStream
{
    public JdeInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Reads a string field of exactly aSize characters and returns its characters before the
     * first zero character.
     */
    public String readUnicodeStringPad(int aSize) throws IOException
    {
        StringBuffer value = new StringBuffer(aSize);
        boolean ended = false;
        for (int i = 0; i < aSize; i++)
        {
            char c = readChar();
            if (c == 0)
            {
                ended = true;
            }
            else if (!ended)
            {
                value.append(c);
            }
        }
        return value.toString();
    }
}
