package com.brivoza.system.lib;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads data structures in the kernel stream format written by {@link JdeOutputStream}: ints as
 * 4 bytes and characters as 2 bytes, high byte first.
 */
public class JdeInputStream extends DataInputStream
{
    public JdeInputStream(InputStream in)
    {
        // Byte order comes from DataInputStream, high byte first, matching JdeOutputStream.
        super(in);
    }
}
