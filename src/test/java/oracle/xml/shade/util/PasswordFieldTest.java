/*
 * Tests that PasswordField.getPassword returns one line of input from a stream, ending at LF, CRLF
 * or a lone CR, that an empty line gives null, and that a long line is kept whole.
 */
package oracle.xml.shade.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.junit.Test;

public class PasswordFieldTest {
    private static InputStream in(String s) {
        // The inputs are ASCII, so the platform's default charset gives the same bytes.
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void returnsTheLineItWasGiven() throws Exception {
        // Only the first line is read; "next" remains in the stream.
        assertArrayEquals("s3cret".toCharArray(), PasswordField.getPassword(in("s3cret\nnext\n"), "Password: "));
        assertArrayEquals("ab".toCharArray(), PasswordField.getPassword(in("ab\r\n"), ""));
        // An empty line gives null rather than an empty array.
        assertNull(PasswordField.getPassword(in("\n"), ""));
        // Wrapped in a PushbackInputStream, a lone \r ends the first line and the following "cd"
        // is still there for the second call.
        InputStream lone = new PushbackInputStream(in("ab\rcd\n"));
        assertArrayEquals("ab".toCharArray(), PasswordField.getPassword(lone, ""));
        assertArrayEquals("cd".toCharArray(), PasswordField.getPassword(lone, ""));
    }

    @Test
    public void keepsALineLongerThanTheFirstBuffer() throws Exception {
        String line = "x".repeat(300);
        // All 300 characters must come back, not a truncated prefix.
        assertArrayEquals(line.toCharArray(), PasswordField.getPassword(in(line + "\n"), ""));
    }
}
