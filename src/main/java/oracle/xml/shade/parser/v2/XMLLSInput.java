package oracle.xml.shade.parser.v2;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.shade.dom.ls.LSInput;

/**
 * The input of an LSParser: a character stream, a byte stream, a string or
 * a system id, read in that order of preference, with the public id, base
 * URI and encoding that go with it.
 */
class XMLLSInput implements LSInput
{
  private Reader      characterStream;
  private InputStream byteStream;
  private String      stringData;
  private String      systemId;
  private String      publicId;
  private String      baseURI;
  private String      encoding;
  private boolean     certifiedText = false;

  /**
   * Every source starts null. The setters keep what they are given, null included, and setting one
   * source does not clear another, so when several are set the order of preference decides which
   * is read.
   */
  XMLLSInput()
  {
  }

  public Reader getCharacterStream()
  {
    return characterStream;
  }

  public void setCharacterStream(Reader characterStream)
  {
    this.characterStream = characterStream;
  }

  public InputStream getByteStream()
  {
    return byteStream;
  }

  public void setByteStream(InputStream byteStream)
  {
    this.byteStream = byteStream;
  }

  public String getStringData()
  {
    return stringData;
  }

  public void setStringData(String stringData)
  {
    this.stringData = stringData;
  }

  public String getSystemId()
  {
    return systemId;
  }

  public void setSystemId(String systemId)
  {
    this.systemId = systemId;
  }

  public String getPublicId()
  {
    return publicId;
  }

  public void setPublicId(String publicId)
  {
    this.publicId = publicId;
  }

  public String getBaseURI()
  {
    return baseURI;
  }

  public void setBaseURI(String baseURI)
  {
    this.baseURI = baseURI;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public boolean getCertifiedText()
  {
    return certifiedText;
  }

  public void setCertifiedText(boolean certifiedText)
  {
    this.certifiedText = certifiedText;
  }
}
