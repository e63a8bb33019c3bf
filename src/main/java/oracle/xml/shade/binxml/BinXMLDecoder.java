package oracle.xml.shade.binxml;

import oracle.xml.shade.scalable.InfosetReader;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * BinXMLDecoder can give either a sax event callback or a Infoset reader to the XML stream.
 * It also provides serialization of the BinXML back into XML stream through the serializer.
 *
 * @see BinXMLProcessor
 * @see BinXMLSerializer
 */

public interface BinXMLDecoder
{

  /**
   * Returns a <code>BinXMLInfosetReader</code> to the underlying binary XML stream
   *
   * @return <code>BinXMLInfosetReader</code> that can be called to walk over
   * the set of nodes in the stream.
   */
  public InfosetReader getReader() throws BinXMLException;

  /**
   * Returns a <code>BinXMLSerializer</code> for the decoder
   *
   * @return <code>BinXMLSerializer</code> that can be called to serialize
   * BinXML to XML stream
   */
  public BinXMLSerializer getSerializer() ;

  /**
   * These are optional handlers for DTD, declaration and lexical events. They are set separately
   * from the ContentHandler that decode receives.
   */
  public void setDTDHandler(DTDHandler dtd) ;

  public void setDeclHandler(DeclHandler dec) ;

  public void setLexicalHandler(LexicalHandler lex);

  /**
   * Decoding pushes the stream's events to ch and reports problems to eh.
   */
  public void decode(ContentHandler ch, ErrorHandler eh) throws BinXMLException;
}
