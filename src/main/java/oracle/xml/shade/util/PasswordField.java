/*
 * Reads one line from a stream into a char array, ending at '\n', '\r' or end of stream, while a
 * MaskingThread built from the prompt runs on its own thread. Each outgrown buffer and the final
 * working buffer are overwritten with spaces. The caller gets an exact-length copy, or null when
 * no character was read.
 */
package oracle.xml.shade.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class PasswordField {
    public static final char[] getPassword(InputStream stream, String prompt) throws IOException{
  	    MaskingThread maskingthread = new MaskingThread(prompt);
	    Thread thread = new Thread(maskingthread);
        int ch;
	    char[] lineBuffer;
	    char[] buf = lineBuffer = new char[128];
        int i = buf.length;
        int offset = 0;
        thread.start();

        loop:while ((ch = stream.read()) != -1) {
            switch (ch) {
              case '\n': break loop;
              // A lone "\r" pushes its next byte back so that byte starts the next line.
              case '\r': int c2 = stream.read();
                  if ((c2 == '\n') || (c2 == -1)) {
                      break loop;
                  } else {
                      if (!(stream instanceof PushbackInputStream)) {
                          stream = new PushbackInputStream(stream);
                      }
                      ((PushbackInputStream)stream).unread(c2);
                      break loop;
                  }
              default:
                  // i counts the free slots left. On the 129th character i drops to -1, so the
                  // buffer grows to offset+128 = 256 and i becomes 127, excluding the slot about
                  // to be filled.
                  if (--i < 0) {
                      lineBuffer = new char[offset + 128];
                      i = lineBuffer.length - offset - 1;
                      System.arraycopy(buf, 0, lineBuffer, 0, offset); 
                      Arrays.fill(buf, ' ');  
                      buf = lineBuffer;
                  }
                  buf[offset++] = (char)ch;
                  break;
            }
        }
	    // Reached after a line ending or end of stream. An IOException from read leaves the loop
	    // before this call.
	    maskingthread.stopMasking();
        if (offset == 0) {
            return null;
        }
        
        char[] ret = new char[offset];  
        System.arraycopy(buf, 0, ret, 0, offset); 
        Arrays.fill(buf, ' ');  
        return ret;
    }

}
