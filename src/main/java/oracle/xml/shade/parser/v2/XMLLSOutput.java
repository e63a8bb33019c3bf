package oracle.xml.shade.parser.v2;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.shade.dom.ls.LSOutput;

/**
 * The destination of an LSSerializer: a character stream, a byte stream or
 * a system id, written to in that order of preference, and the encoding of
 * the output.
 */
class XMLLSOutput implements LSOutput
{
  private Writer       characterStream;
  private OutputStream byteStream;
  private String       systemId;
  private String       encoding;

  /**
   * Every destination starts null. Setting one does not clear another, so when several are set the
   * order of preference decides which is written to.
   */
  XMLLSOutput()
  {
  }

  public Writer getCharacterStream()
  {
    return characterStream;
  }

  public void setCharacterStream(Writer characterStream)
  {
    this.characterStream = characterStream;
  }

  public OutputStream getByteStream()
  {
    return byteStream;
  }

  public void setByteStream(OutputStream byteStream)
  {
    this.byteStream = byteStream;
  }

  public String getSystemId()
  {
    return systemId;
  }

  public void setSystemId(String systemId)
  {
    this.systemId = systemId;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }
}
