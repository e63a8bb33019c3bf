package oracle.xml.shade.binxml;

import oracle.xml.shade.scalable.InfosetReader;

/**
 * A binary XML stream: the data of one encoded document, with the processor whose tokens and
 * vocabularies it uses. An encoder writes the stream, a decoder or infoset reader reads it.
 *
 * @see BinXMLProcessor#createBinXMLStream
 */
public interface BinXMLStream
{
  /**
   * Returns the encoder that writes this stream; a stream has one encoder only.
   */
  public BinXMLEncoder getEncoder() throws BinXMLException;

  /**
   * Returns a new decoder over this stream.
   */
  public BinXMLDecoder getDecoder() throws BinXMLException;

  /**
   * Returns a new infoset reader over this stream.
   */
  public InfosetReader getInfosetReader();

  /**
   * Returns the processor that created this stream.
   */
  public BinXMLProcessor getBinXMLProcessor();

  /**
   * Names the stream by a URI, which getStreamURI gives back.
   */
  public void setStreamURI(String streamURI);

  public String getStreamURI();
}
