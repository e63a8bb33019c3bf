package oracle.xml.shade.parser.v2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import oracle.xml.shade.util.XMLUtil;

/**
 * One input of the parser: an entity read from a byte stream. The first bytes tell the
 * encoding family (UTF-8, UTF-16 in either byte order, EBCDIC); until the XML or text
 * declaration has been read, characters are decoded one at a time, so that the encoding
 * named in the declaration takes over right after it. Line ends are normalized to '\n'.
 * The characters are kept in buf between pos and end; the line and column of pos are
 * counted on demand (sync).
 */
class XMLByteReader
{
  // encoding families found from the first bytes
  static final int FAMILY_UTF8    = 0;
  static final int FAMILY_UTF16BE = 1;
  static final int FAMILY_UTF16LE = 2;
  static final int FAMILY_EBCDIC  = 3;

  char[] buf;
  int pos, end;
  int mark = -1;

  // position bookkeeping: line and column of buf[syncPos]
  int line = 1, column = 1;
  int syncPos;

  String sysId, pubId;

  // the input whose position stands for this one in messages (the referencing input)
  XMLByteReader prevReader;

  // entity expanded by this input, when it is an entity's replacement text
  XMLEntity entity;
  boolean reportEntity;

  // popped by the reader itself when used up (parameter entities in the external subset)
  boolean autoPop;

  // encoding in use and the values of this entity's XML or text declaration
  String encoding;
  String xmlDeclVersion, xmlDeclEncoding, xmlDeclStandalone;
  boolean xmlDecl;

  long bytesRead;
  long charsRead;

  boolean eof;
  boolean allowIllegalUTF8;

  // first character XML does not allow met in the last characters read, -1 if none
  int illegalChar = -1;

  private boolean lastCR;
  private PushbackInputStream in;
  private Reader decoder;
  private int family;
  private boolean prolog;
  private boolean bom;

  XMLByteReader()
  {
  }

  XMLByteReader(InputStream is, String sysId, String pubId) throws IOException
  {
    // Starts at 8192 characters and doubles when full.
    buf = new char[8192];
    this.sysId = sysId;
    this.pubId = pubId;
    in = new PushbackInputStream(new CountingStream(is), 64);
    detectFamily();
  }

  /**
   * Reads the first four bytes to find the encoding family and skips a byte order mark.
   */
  private void detectFamily() throws IOException
  {
    byte[] b = new byte[4];
    int n = 0, r;
    // read may return fewer bytes than asked for; bytes missing from a short input stay -1 below.
    while (n < 4 && (r = in.read(b, n, 4 - n)) > 0)
      n += r;

    int b0 = n > 0 ? b[0] & 0xff : -1;
    int b1 = n > 1 ? b[1] & 0xff : -1;
    int b2 = n > 2 ? b[2] & 0xff : -1;
    int b3 = n > 3 ? b[3] & 0xff : -1;
    int skip = 0;

    // UTF-8 is used when none of the patterns below match.
    family = FAMILY_UTF8;
    encoding = "UTF-8";

    // Only a byte order mark is dropped; all other bytes go back to be read as characters.
    if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
    {
      skip = 3;
      bom = true;
    }
    else if (b0 == 0xFE && b1 == 0xFF)
    {
      family = FAMILY_UTF16BE;
      encoding = "UTF-16";
      skip = 2;
      bom = true;
    }
    else if (b0 == 0xFF && b1 == 0xFE)
    {
      family = FAMILY_UTF16LE;
      encoding = "UTF-16";
      skip = 2;
      bom = true;
    }
    else if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x3F)
    {
      family = FAMILY_UTF16BE;
      encoding = "UTF-16BE";
    }
    else if (b0 == 0x3C && b1 == 0x00 && b2 == 0x3F && b3 == 0x00)
    {
      family = FAMILY_UTF16LE;
      encoding = "UTF-16LE";
    }
    else if (b0 == 0x4C && b1 == 0x6F && b2 == 0xA7 && b3 == 0x94)
    {
      family = FAMILY_EBCDIC;
      encoding = "Cp037";
    }

    // Example: after a UTF-8 mark with 4 bytes read, only the fourth byte is put back.
    if (n > skip)
      in.unread(b, skip, n - skip);
    prolog = true;
  }

  /**
   * Name of the encoding family found from the first bytes.
   */
  String getFamilyEncoding()
  {
    return encoding;
  }

  /**
   * Switches from one-at-a-time decoding to the named encoding. Encodings of another
   * family than the one the first bytes showed are refused.
   */
  void setEncoding(String enc) throws IOException
  {
    // Has effect only once, while the declaration is being read; after the decoder is opened it
    // does nothing.
    if (!prolog || in == null)
      return;

    String upper = enc.toUpperCase();
    String javaEnc;

    if (family == FAMILY_UTF16BE || family == FAMILY_UTF16LE)
    {
      if (!upper.startsWith("UTF-16") && !upper.startsWith("ISO-10646-UCS-2")
          && !upper.equals("UNICODE") && !upper.startsWith("UTF16"))
        throw new UnsupportedEncodingException(enc);
      // The byte order seen in the first bytes wins: "UTF-16" declared over little-endian bytes
      // decodes as UTF-16LE.
      javaEnc = (family == FAMILY_UTF16BE) ? "UTF-16BE" : "UTF-16LE";
    }
    else
    {
      if (upper.startsWith("UTF-16") || upper.startsWith("UTF16"))
        throw new UnsupportedEncodingException(enc);
      // After a UTF-8 byte order mark only UTF-8 may be declared.
      if (bom && !upper.equals("UTF-8") && !upper.equals("UTF8"))
        throw new UnsupportedEncodingException(enc);
      javaEnc = XMLUtil.getJavaEncoding(upper);
      // A name with no mapping is handed to Java as written.
      if (javaEnc == null)
        javaEnc = enc;
    }

    if (!Charset.isSupported(javaEnc))
      throw new UnsupportedEncodingException(enc);

    encoding = enc;
    openDecoder(javaEnc);
  }

  /**
   * Ends the declaration part without an encoding given: the family's own encoding is used.
   */
  void endProlog() throws IOException
  {
    if (!prolog || in == null)
      return;

    switch (family)
    {
    case FAMILY_UTF16BE:
      openDecoder("UTF-16BE");
      break;
    case FAMILY_UTF16LE:
      openDecoder("UTF-16LE");
      break;
    case FAMILY_EBCDIC:
      openDecoder("Cp037");
      break;
    default:
      openDecoder("UTF-8");
    }
  }

  private void openDecoder(String javaEnc) throws IOException
  {
    // The look-ahead must go back to the stream before the decoder starts reading from it.
    pushBackLookahead();
    // the stream may have ended while looking ahead; the decoder reads it again
    eof = false;
    CharsetDecoder cd = Charset.forName(javaEnc).newDecoder();
    // With allowIllegalUTF8, bad bytes become replacement characters instead of an error.
    CodingErrorAction act = allowIllegalUTF8 ? CodingErrorAction.REPLACE
                                             : CodingErrorAction.REPORT;
    cd.onMalformedInput(act);
    cd.onUnmappableCharacter(act);
    decoder = new InputStreamReader(in, cd);
    prolog = false;
  }

  /**
   * Gives the characters read one at a time but not consumed back to the byte stream, to be
   * decoded again in the encoding now in force.
   */
  private void pushBackLookahead() throws IOException
  {
    int n = end - pos;
    if (n <= 0)
      return;

    byte[] bytes;
    switch (family)
    {
    case FAMILY_UTF16BE:
    case FAMILY_UTF16LE:
      bytes = new byte[n * 2];
      for (int i = 0; i < n; i++)
      {
        char c = buf[pos + i];
        // Bytes are rebuilt in the order they were read. Example: 0x1234 gives 0x12, 0x34
        // big-endian and 0x34, 0x12 little-endian.
        byte hi = (byte) (c >> 8), lo = (byte) c;
        bytes[2 * i] = (family == FAMILY_UTF16BE) ? hi : lo;
        bytes[2 * i + 1] = (family == FAMILY_UTF16BE) ? lo : hi;
      }
      break;
    case FAMILY_EBCDIC:
      bytes = new String(buf, pos, n).getBytes("Cp037");
      break;
    default:
      // the characters stand for single bytes
      bytes = new byte[n];
      for (int i = 0; i < n; i++)
        bytes[i] = (byte) buf[pos + i];
    }

    in.unread(bytes);
    // The characters given back will be counted again when decoded, so they are taken off now.
    charsRead -= n;
    // The characters from pos on are dropped from buf; the stream has them again.
    end = pos;
  }

  /**
   * Reads more characters into buf, keeping those from mark (or pos) on. Returns the number
   * of characters added, -1 at the end of the input.
   */
  int fill() throws IOException
  {
    if (eof)
      return -1;

    makeRoom();

    int n = readChars(buf, end, buf.length - end);
    if (n <= 0)
    {
      eof = true;
      // A trailing '\r' has nothing more to pair with at the end of the input.
      if (lastCR)
        lastCR = false;
      return -1;
    }

    charsRead += n;
    if (prolog)
    {
      // kept as read: characters looked at beyond the declaration go back to the stream
      end += n;
      return n;
    }
    return normalize(end, n);
  }

  /**
   * Moves the characters still needed to the start of buf, or grows buf when it is full.
   */
  final void makeRoom()
  {
    // Lines must be counted before the consumed characters are moved away.
    sync();
    // Characters from the mark on are kept only while the mark lies before pos.
    int keep = (mark >= 0 && mark < pos) ? mark : pos;

    if (keep > 0)
    {
      System.arraycopy(buf, keep, buf, 0, end - keep);
      end -= keep;
      pos -= keep;
      syncPos -= keep;
      if (mark >= 0)
        mark -= keep;
    }

    // Grows only when nothing could be freed. Example: 8192 becomes 16384.
    if (end == buf.length)
    {
      char[] nbuf = new char[buf.length * 2];
      System.arraycopy(buf, 0, nbuf, 0, end);
      buf = nbuf;
    }
  }

  /**
   * Reads raw characters; one at a time while the declaration is read.
   */
  int readChars(char[] cbuf, int off, int len) throws IOException
  {
    if (in == null)
      return -1;

    if (!prolog)
      return decoder.read(cbuf, off, len);

    int b0, b1;
    switch (family)
    {
    case FAMILY_UTF16BE:
    case FAMILY_UTF16LE:
      b0 = in.read();
      if (b0 < 0)
        return -1;
      b1 = in.read();
      if (b1 < 0)
        return -1;
      cbuf[off] = (family == FAMILY_UTF16BE) ? (char) ((b0 << 8) | b1)
                                             : (char) ((b1 << 8) | b0);
      return 1;

    case FAMILY_EBCDIC:
      b0 = in.read();
      if (b0 < 0)
        return -1;
      // Each EBCDIC byte is one character.
      cbuf[off] = new String(new byte[] { (byte) b0 }, "Cp037").charAt(0);
      return 1;

    default:
      b0 = in.read();
      if (b0 < 0)
        return -1;
      // a byte beyond ASCII stands for itself until the encoding is known
      cbuf[off] = (char) b0;
      return 1;
    }
  }

  /**
   * Turns "\r\n" and lone '\r' into '\n' in buf[from, from+n) and notes a character that
   * XML does not allow. Returns the number of characters kept.
   */
  final int normalize(int from, int n)
  {
    int w = from;
    int stop = from + n;

    for (int r = from; r < stop; r++)
    {
      char c = buf[r];

      // lastCR carries a '\r' over from the previous fill, so a "\r\n" split between reads still
      // gives one '\n'.
      if (lastCR)
      {
        lastCR = false;
        if (c == '\n')
          continue;
      }

      if (c < 0x20)
      {
        if (c == '\r')
        {
          c = '\n';
          lastCR = true;
        }
        else if (c != '\n' && c != '\t' && illegalChar < 0)
          illegalChar = c;
      }
      else if (c >= '\uFFFE' && illegalChar < 0)
        illegalChar = c;

      // w never passes r, so the characters are compacted in place.
      buf[w++] = c;
    }

    end = w;
    return w - from;
  }

  /**
   * Counts lines and columns of the characters consumed since the last call.
   */
  final void sync()
  {
    int p = pos;
    for (int i = syncPos; i < p; i++)
    {
      if (buf[i] == '\n')
      {
        line++;
        column = 1;
      }
      else
        column++;
    }
    syncPos = p;
  }

  /**
   * Puts back the character just read.
   */
  void unread(char c)
  {
    // Quick case: the character is the one just before pos, so only pos moves back.
    if (pos > 0 && buf[pos - 1] == c)
    {
      pos--;
      if (syncPos > pos)
      {
        // the character was already counted
        syncPos = pos;
        if (c == '\n')
          line--;
        else
          column--;
      }
      return;
    }

    // Otherwise the character is inserted at pos, growing buf when it is full.
    sync();
    if (end == buf.length)
    {
      char[] nbuf = new char[buf.length * 2];
      System.arraycopy(buf, 0, nbuf, 0, end);
      buf = nbuf;
    }
    System.arraycopy(buf, pos, buf, pos + 1, end - pos);
    buf[pos] = c;
    end++;
    // The count is stepped back so that the next sync counts the inserted character again.
    if (c == '\n')
      line--;
    else
      column--;
  }

  int getLineNumber()
  {
    sync();
    return line;
  }

  int getColumnNumber()
  {
    sync();
    return column;
  }

  void setPrevReader(XMLByteReader prev)
  {
    prevReader = prev;
  }

  /**
   * Whether this input is a string held in memory (an entity value or an attribute value).
   */
  boolean isString()
  {
    return false;
  }

  void close() throws IOException
  {
    eof = true;
    // The decoder wraps the byte stream, so closing it also closes the stream.
    if (decoder != null)
      decoder.close();
    else if (in != null)
      in.close();
    in = null;
    decoder = null;
  }

  /**
   * Counts the bytes taken from the underlying stream.
   */
  private final class CountingStream extends FilterInputStream
  {
    CountingStream(InputStream is)
    {
      super(is);
    }

    public int read() throws IOException
    {
      int b = super.read();
      // The -1 at the end of the input is not counted.
      if (b >= 0)
        bytesRead++;
      return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      int n = super.read(b, off, len);
      if (n > 0)
        bytesRead += n;
      return n;
    }
  }
}
