package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.Reader;

/**
 * An input of the parser that is already characters: a Reader given by the application, or
 * a string held in memory (an entity's replacement text, an attribute value, a content
 * model). A string input reports the position of the input it was referenced from.
 */
class XMLCharReader extends XMLByteReader
{
  /**
   * Null for string input and after close; readChars then reports -1, the end of input.
   */
  private Reader reader;
  private boolean string;

  XMLCharReader(Reader reader, String sysId, String pubId)
  {
    super();
    // Only Reader input gets this fixed buffer; string input sizes its buffer in reset.
    buf = new char[8192];
    this.reader = reader;
    this.sysId = sysId;
    this.pubId = pubId;
    this.encoding = null;
  }

  XMLCharReader(String value, String sysId, String pubId)
  {
    this.sysId = sysId;
    this.pubId = pubId;
    reset(value);
  }

  /**
   * Starts reading the given string from its beginning.
   */
  void reset(String value)
  {
    string = true;
    reader = null;
    int len = value.length();
    // A buffer of at least len + 1 chars is reused, so resetting to a shorter string allocates
    // nothing; a 10-char string needs 11.
    if (buf == null || buf.length < len + 1)
      buf = new char[len + 1];
    value.getChars(0, len, buf, 0);
    pos = 0;
    mark = -1;
    syncPos = 0;
    line = 1;
    column = 1;
    illegalChar = -1;
    charsRead = len;
    entity = null;
    reportEntity = false;
    autoPop = false;
    normalize(0, len);
    // a string has nothing more to read
    eof = true;
  }

  boolean isString()
  {
    return string;
  }

  int readChars(char[] cbuf, int off, int len) throws IOException
  {
    // String input and a closed reader have no more characters, so this returns -1 as Reader.read
    // does at the end of input.
    if (reader == null)
      return -1;
    return reader.read(cbuf, off, len);
  }

  void setEncoding(String enc)
  {
    // characters need no decoding; the declared name is only recorded
    encoding = enc;
  }

  void endProlog()
  {
  }

  void close() throws IOException
  {
    eof = true;
    if (reader != null)
      reader.close();
    // Dropping the reader makes a second close do nothing and readChars return -1.
    reader = null;
  }
}
