package com.brivoza.system.kernel;

import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

/**
 * A data structure exchanged with the kernel. It writes itself to the kernel stream format
 * (flatten), reads itself back (inflate), describes its layout in a format string and gives
 * access to its members by position or by id.
 * <p>
 * Format string letters, in stream order: <code>l</code> is a 4-byte int, <code>c</code> one
 * 2-byte character and <code>cN</code> a string of N 2-byte characters padded with zeros.
 */
public interface DSInterface
{
    /**
     * Writes the members to the stream, in the order of the format string.
     */
    public void flatten(JdeOutputStream outputStream) throws IOException;

    /**
     * Reads the members back from a stream written by flatten.
     */
    public void inflate(JdeInputStream inputStream) throws IOException;

    /**
     * Returns the layout written by flatten.
     */
    public String getFormatString();

    /**
     * Sets the member at the given position.
     */
    public void setItem(int index, Object value);

    /**
     * Returns the member at the given position.
     */
    public Object getItem(int index);

    /**
     * Sets the member with the given id.
     */
    public void setItemWithID(int id, Object value);

    /**
     * Returns the member with the given id.
     */
    public Object getItemWithID(int id);
}
