/*
 * Decoder that keeps the input stream plus the processor's vocabulary and token managers, and
 * hands the work to helpers built on each call. Each decode variant and decodeVocabDoc run a new
 * BinXMLDecodeReader, getReader returns a new BinXMLInfosetReader and getSerializer a new
 * BinXMLSerializer, and each helper is given this object. The DTD, declaration and lexical
 * handlers and the XMLError sit in package-visible fields that start null.
 */
package oracle.xml.shade.binxml;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.util.XMLError;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

public class BinXMLDecoderImpl implements BinXMLDecoder, BinXMLConstants
{
  BinXMLProcessorImpl   binXMLProc;
  BinXMLTokenManager    tokenMngr;
  BinXMLVocabularyManager vocabMngr;
  DTDHandler dtdHdlr;
  DeclHandler decHdlr;
  LexicalHandler lexHdlr;
  BinXMLStreamImpl stream;
  XMLError err;

  byte      version;        // header version byte
  byte      hdrflg;         // header flags byte
  byte      docid[];        // document ID
  byte      rguid[];
  byte      pathid[];       // SchemaPathId extracted from Header
  boolean   bigeflt;

  BinXMLDecoderImpl(BinXMLStreamImpl inputStream) throws BinXMLException
  {
    this.stream = inputStream;

    // The cast requires the stream's processor to be a BinXMLProcessorImpl; any other
    // implementation makes construction throw ClassCastException before the managers are fetched.
    binXMLProc = (BinXMLProcessorImpl) inputStream.getBinXMLProcessor();
    vocabMngr = binXMLProc.getVocabularyManager();
    tokenMngr = binXMLProc.getTokenManager();
    dtdHdlr = null;
    lexHdlr = null;
    decHdlr = null;
    reset();
  }

  public void decode(ContentHandler ch, ErrorHandler eh) throws BinXMLException
  { 
    // A new reader per call means no reader state is kept in this object between decodes.
    new BinXMLDecodeReader(stream, this).decode(ch, eh); 
  }

  public void decode(ContentHandler ch, ErrorHandler eh, String option) throws BinXMLException
  {
    new BinXMLDecodeReader(stream, this).decode(ch,eh,option);
  }

  public void setDTDHandler(DTDHandler dtd)
  {
    this.dtdHdlr = dtd;
  }

  public void setDeclHandler(DeclHandler dec)
  {
    this.decHdlr = dec;
  }

  public void setLexicalHandler(LexicalHandler lex)
  {
    this.lexHdlr = lex;
  }

  public InfosetReader getReader() throws BinXMLException
  { 
    return new BinXMLInfosetReader(stream, this); 
  }

  public BinXMLSerializer getSerializer()
  { 
    return new BinXMLSerializer(this); 
  }

  void setXMLError(XMLError err) { this.err = err; }  

  XMLError getXMLError() { return this.err; }

  /////////////////////////////////////////////////////////////////////////

  void decodeVocabDoc(BinXMLTokenManager mngr) throws BinXMLException
  { 
    new BinXMLDecodeReader(stream, this).decodeVocabDoc(mngr); 
  }












  private void reset() {}
}
