package oracle.xml.shade.binxml;

import oracle.xml.shade.scalable.InfosetWriter;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * The BinXMLEncoder can convert an XML stream into a binary stream. It can also
 * recieve an userdefined Infoset that can be streamed directly in Binary form by the encoder.
 */
public interface BinXMLEncoder 
{
  /**
   * Property ids for setProperty are numbered 1..8. They are ids, not bits (3 = 1 | 2), so each
   * property needs its own call and must not be combined with OR.
   */
  public static final int ENC_SCHEMA_AWARE = 1;
  public static final int ENC_SAVE_VALIDATION_INFO = 2;
  public static final int ENC_IMPLICIT_SCHEMA_REG = 3;
  public static final int ENC_INLINE_TOKEN_DEFS = 4;
  public static final int ENC_MID_TIER_OPT = 5;
  public static final int ENC_XDB_COMPATIBLE = 6;
  public static final int ENC_SCHEMA_LOCATION_AWARE = 7;
  public static final int ENC_XDB_INLINE_TOKENS = 8;

  /**
   * sets a property associated with the property id.
   *
   * @param propertyID  property ID to set
   * @param flag        boolean flag accompanying the property id
   */
  public void setProperty(int propertyID, boolean flag) throws BinXMLException;


  /**
   * Specify the schema being used for encoding.
   * 
   * @param schemaURL URL of the schema associated with th document
   */
  public void setSchema(String schemaURL) throws BinXMLException;
  


  public void setChunkMode(boolean on);

  /**
   * Makes Encoder work as a transformer. External applications can
   * set a SAX content handler onto the encoder and can stream the
   * data using SAX API's. The encoder will retain the Binary XML
   * format representation of the data being streamed.
   *
   * @return contenthandler associated with this encoder.
   */
  public ContentHandler getContentHandler() throws BinXMLException;

  /**
   * Together with getContentHandler, these handlers let a SAX source feed every kind of event into
   * the encoder.
   */
  public ErrorHandler getErrorHandler() throws BinXMLException;

  public DTDHandler getDTDHandler() throws BinXMLException;

  public DeclHandler getDeclHandler() throws BinXMLException;

  public LexicalHandler getLexicalHandler() throws BinXMLException;


  /** 
   * Returns a Infoset writer that can be used to generate the binary XML representation of the 
   * writer implemented by the user.
   */
  public InfosetWriter createInfosetWriter() throws BinXMLException;


  
}
