package oracle.xml.shade.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.URIResolver;

import oracle.xml.shade.jaxp.JXUtil;
import oracle.xml.shade.jdwp.XSLDebugProp;
import oracle.xml.shade.jdwp.XSLJDWPDebugger;
import oracle.xml.shade.jdwp.XSLJDWPUtil;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLDocumentHandler;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLParseException;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.PageManager;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xpath.XMLPathTable;
import oracle.xml.shade.xpath.XPathException;
import oracle.xml.shade.xqxp.XQException;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Runs XSLT transformations and builds stylesheets, reusing one parser, builder, context and error
 * object across calls, so one instance handles one call at a time. Parameters and base URL persist
 * between calls; resetParams clears the parameters.
 */
public class XSLProcessor implements XSLConstants
{
  XSLBuilder                    xslBuilder;

  private URL                   baseURL;

  private final SAXParser       parser;
  private final DocumentBuilder docBuilder;
  private LexicalHandler        lexHandler;
  private final XSLEventHandler eventHandler;
  private final XSLTContext     context; // stores internal info between calls
  private Hashtable             params;
  private XMLPathTable          pathtable;
  private XMLError              err;
  private OutputStream          errOut; // stored for transfer to XMLError
  private boolean               warnings; // stored for transfer to XMLError
  private Locale                errLocale; // stored for transfer to XMLError
  private XSLDebugProp            debugProp; // debug properties for java dbg wire protocol

  /**
   * Creates a new instance of XSLProcessor
   */
  public XSLProcessor()
  {
    context         = new XSLTContext();
    parser          = new SAXParser();
    xslBuilder      = new XSLBuilder();
    docBuilder      = new DocumentBuilder();
    eventHandler    = new XSLEventHandler();
    // The shared default lexical handler is used until an overload or a LexicalHandler content
    // handler replaces it; each transformation restores it in its finally block.
    lexHandler      = sLexHandler;
  }

  /**
   * Sets a debugger listener that gets access to internal XSLT processor states,
   * together with a content handler that receives the partial output of the
   * transformation. A non-null listener turns the debug mode on.
   * Users may set a null listener to clear the debugger listener value.
   *
   * @param listener
   *        A listener instance of the XSLTDebuggerTraceEventsListener interface.
   * @param xmlContentHandler
   *        An XML content handler that will be used by the debugger listeners for writing any 
   *        output data from the debugging session (typically the real-time result tree).
   *
   * @see         XSLTDebuggerTraceEventsListener
   */
  public void setXSLTDebugListener(XSLTDebuggerTraceEventsListener listener, 
                                   XMLContentHandler xmlContentHandler)
  {
    // The listener and its content handler are stored even when null, so passing null both clears
    // them and turns debug mode off.
    context.setOSBDebugListener(listener);
    context.setOSBDebugContentHandler(xmlContentHandler);

    if(listener != null)
    {
      context.setOSBDebugMode(true);
    }
    else
    {
      context.setOSBDebugMode(false);
    }
  }


/**
 * Sets the path table to be used for expression prefix to namespace mapping.
 **/
  public void setPathTable( XMLPathTable pt )
  {
    pathtable = pt;
    xslBuilder.setXMLPathTable( pathtable );
  }

/**
 * Processes an XSL stylesheet.
 * If the content handler also implements LexicalHandler, it receives the
 * lexical events as well. The SAXPrintDriver already does this.
 **/
  public void processXSL( XSLStylesheet stylesheet,
                          XMLDocument sourceDoc,
                          ContentHandler content )
    throws XSLException
  {
    processXSL( stylesheet, (XMLElement) sourceDoc, content );
  }

/**
 * Processes an XSL stylesheet.
 * @see    processXSL( XSLStylesheet, XMLElement, ContentHandler )
 **/
  public void processXSL( XSLStylesheet stylesheet,
                          XMLDocument sourceDoc,
                          XMLDocumentHandler dom ) throws XSLException
 {
  XMLContentHandler xch = new XMLContentHandler( dom );
  lexHandler=(LexicalHandler) xch;
  processXSL( stylesheet, sourceDoc, (ContentHandler) xch );
}

/**
 * Processes an XSL stylesheet.
 * @see processXSL( XSLStylesheet, XMLDocument, ContentHandler )
 **/
public void processXSL( XSLStylesheet stylesheet,
                          XMLDocument sourceDoc,
                          OutputStream ostream ) throws XSLException,
                                                        IOException
{
  XSLSAXPrintDriver  pd = getPrintHandler( stylesheet, ostream );
  lexHandler = pd;
  processXSL( stylesheet, sourceDoc, (ContentHandler) pd );
  // Flushes buffered output only after a successful transformation; when processXSL throws, this
  // line is skipped.
  pd.flush();
}

/**
 * Processes an XSL stylesheet.
 * @see processXSL( XSLStylesheet, XMLDocument, ContentHandler )
 **/
public void processXSL( XSLStylesheet stylesheet,
                          XMLDocument sourceDoc,
                          PrintWriter pwriter ) throws XSLException,
                                                        IOException
{
  XSLSAXPrintDriver  pd = getPrintHandler( stylesheet, pwriter );
  lexHandler = pd;
  processXSL( stylesheet, sourceDoc, (ContentHandler) pd );
  pd.flush();
}

  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                            XMLDocument sourceDoc) throws XSLException
  {
     XSLDocumentBuilder xdocb;

     // A THICK document kind builds the result with the connection set through setAttribute; every
     // other kind, including none set, uses the plain builder.
     if("oracle.xml.shade.parser.XMLDocument.THICK".equals(domKind))
      xdocb=new XSLDocumentBuilder(domConn);
     else xdocb=new XSLDocumentBuilder();

     lexHandler = xdocb;
     processXSL(stylesheet, sourceDoc, (ContentHandler) xdocb);
     return  xdocb.getResultFragment();
  }

/**
 * Processes an XSL stylesheet.
 *
 * @param stylesheet the stylesheet to process the documents with
 * @param sourceDoc  the source document itself
 * @param content  the content handler that will receive the processing result
**/

  public void processXSL( XSLStylesheet stylesheet,
                          XMLElement sourceDoc,
                          ContentHandler content ) throws XSLException
{

    // Created once and then reused by later transformations, whereas the parse-and-transform
    // overloads replace it with a new instance on every call.
    if (debugProp == null)
      debugProp = new XSLDebugProp();
    
 
    if (debugProp.debug()) 
    {

      XSLJDWPUtil.printForTest("Debug properties set");

      XSLJDWPDebugger xslJDWPDebugger = new XSLJDWPDebugger(stylesheet);

      xslJDWPDebugger.setTransportType(debugProp.getTransport());      
      xslJDWPDebugger.setServer(debugProp.getServer());
      xslJDWPDebugger.setHostName(debugProp.getHostname());
      xslJDWPDebugger.setPort(debugProp.getPort());
      xslJDWPDebugger.setSuspend(debugProp.getSuspend());
      stylesheet.setSuspendFlag(debugProp.getSuspend());
      xslJDWPDebugger.setErrorStream(errOut);
           
      stylesheet.setJDWPDebugger(xslJDWPDebugger);

      xslJDWPDebugger.run();

    }

    try
    {
      init();

      // A content handler that is also a LexicalHandler takes precedence over the handler the
      // calling overload stored.
      if ( content instanceof LexicalHandler ) 
        lexHandler = (LexicalHandler)content;

      eventHandler.reset( content, lexHandler, context );

      // report document events only if the handlers require them
      if ( XMLUtil.reportDocEvents( eventHandler,
                                    XMLParser.getReportedCHClasses() ) )
        eventHandler.startDocument();
                                    
      // A document is its own source root; for an element or fragment the source root and owner
      // document are taken from the node itself.
      if ( sourceDoc instanceof XMLDocument )
        context.addSourceContext( sourceDoc, (XMLDocument) sourceDoc );
      else
        context.addSourceContext( sourceDoc.getSrcRoot(),
                                    (XMLDocument) sourceDoc.getOwnerDocument() );

      context.setEventHandler( eventHandler );
      eventHandler.set2ndHandler();
      // The transformation starts with the source node as the only context item, so size and
      // position are both 1.
      context.setContextSize( 1 );
      context.setContextPosition( 1 );
      context.setContextNode( sourceDoc );
      context.setCurrentNode( sourceDoc );
      context.setStyleSheet( stylesheet );
      context.setIsJAXP(isJAXP);

      if ( params != null )
      {
        if (!debugProp.debug())
          stylesheet.execute(context, params);
        else
        {
          context.setDebugMode(true);
          context.setJDWPContentHandler(content);
          stylesheet.executeDebug(context, params, content);
        }  
      }

      else
      {
        if (!debugProp.debug())
          stylesheet.execute( context );
        else
        {
          context.setDebugMode(true);
          context.setJDWPContentHandler(content);          
          stylesheet.executeDebug(context, content);
        }  

      }

      // node flag 2048 marks a scalable document; close its infoset reader
      if ( sourceDoc instanceof XMLDocument &&
          sourceDoc.isNodeFlag( 2048 ) )
      {
        InfosetReader xp =
          ((XMLDocument)sourceDoc).getInfosetReader();
        if ( xp != null ) xp.close();
      }

      if ( XMLUtil.reportDocEvents( eventHandler,
                                    XMLParser.getReportedCHClasses() ) )
        eventHandler.endDocument();
    }
    catch( XSLException e )
    {
      // This message is a deliberate stop, not a failure: the call returns normally and the output
      // produced so far is kept.
      if ( e.getMessage().equals( "TERMINATE PROCESSING" ) ) return;
      throw e;
    }
    catch( XQException e)
    {
      // A termination wrapped in an XQException is rethrown unchanged, so outer callers still
      // recognise the stop message. Other XQExceptions become an XSLException, using the mapped
      // XPath error message when one exists and message 23002 otherwise.
      Exception e_n = e.getException();
      if ((e_n != null) && (e_n instanceof XSLException))
        if (e_n.getMessage().equals("TERMINATE PROCESSING"))
          throw (XSLException)e_n;
      String xqState = XMLError.getXPathErrorID(e.getErrorCode());
      String errMess;
      if (xqState != null)
        errMess = err.getMessage0(Integer.parseInt(xqState));
      else
        errMess = err.getMessage0(23002);
      
      throw new XSLException(errMess);
    } 
    finally {
      // Runs on success, on termination and on error, so a failed call leaves no context state,
      // pending events or per-call lexical handler behind for the next call.
      context.reset();

      // clean up the event handler
      eventHandler.flushEvents();
      eventHandler.reset( null, null, context );
      lexHandler = sLexHandler;
    }
  }

public void processXSL( XSLStylesheet  stylesheet,
                        XMLElement         sourceDoc,
                        XMLDocumentHandler dom ) throws XSLException
 {
  XMLContentHandler xch = new XMLContentHandler( dom );
  lexHandler=(LexicalHandler) xch;
  processXSL( stylesheet, sourceDoc, (ContentHandler) xch );
}

public void processXSL( XSLStylesheet stylesheet,
                        XMLElement sourceDoc,
                        OutputStream ostream ) throws XSLException,
                                                        IOException
{
  XSLSAXPrintDriver  pd = getPrintHandler( stylesheet, ostream );
  lexHandler = pd;
  processXSL( stylesheet, sourceDoc, (ContentHandler) pd );
  pd.flush();
}

public void processXSL( XSLStylesheet stylesheet,
                          XMLElement sourceDoc,
                          PrintWriter pwriter ) throws XSLException,
                                                        IOException
{
  XSLSAXPrintDriver  pd = getPrintHandler( stylesheet, pwriter );
  lexHandler = pd;
  processXSL( stylesheet, sourceDoc, (ContentHandler) pd );
  pd.flush();
}

public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                            XMLElement                 sourceDoc)
                                                      throws XSLException
{
   XSLDocumentBuilder xdocb;

     if("oracle.xml.shade.parser.XMLDocument.THICK".equals(domKind))
      xdocb=new XSLDocumentBuilder(domConn);
     else xdocb=new XSLDocumentBuilder();

  lexHandler = xdocb;
  processXSL(stylesheet, sourceDoc, (ContentHandler) xdocb);
  return  xdocb.getResultFragment();
}

public void processXSL( XSLStylesheet stylesheet,
                        XMLDocumentFragment sourceDoc,
                        XMLDocumentHandler dom) throws XSLException
{
  processXSL(stylesheet, (XMLElement) sourceDoc, dom);
}

public void processXSL( XSLStylesheet stylesheet,
                        XMLDocumentFragment sourceDoc,
                        OutputStream ostream ) throws XSLException,
                                                        IOException
{
   processXSL(stylesheet, (XMLElement) sourceDoc, ostream);
}

public void processXSL( XSLStylesheet stylesheet,
                        XMLDocumentFragment sourceDoc,
                        PrintWriter pwriter ) throws XSLException,
                                                          IOException
{
  processXSL(stylesheet, (XMLElement) sourceDoc, pwriter);
}

public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                            XMLDocumentFragment            sourceDoc)
                                                      throws XSLException
{
  return processXSL(stylesheet, (XMLElement) sourceDoc);
}


/**
 * This routine parses the source document from the given stream
 * and processes it with the XSL stylesheet.
 *
 * @param stylesheet The XSL stylesheet to process
 * @param docSource The stream holding the source document
 * @param baseURI the base URI used while parsing the document
**/
public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, 
                                      InputStream docSource,
                                      URL baseURI)
                                                      throws XSLException
{
  // The parse uses the per-call base URI. The finally block restores the processor-wide base URL
  // even when parsing fails, so the per-call value does not reach later calls.
  try {
      init(); 

      debugProp = new XSLDebugProp();
      
      docBuilder.setDebugMode(debugProp.debug());
      parser.setContentHandler(docBuilder);
      
      parser.setBaseURL(baseURI);
      
      parser.parse(docSource);
        
   }catch (Exception e){
      // reportException always throws, so the transformation below runs only after a successful
      // parse.
      reportException(e, 1005);
         } finally 
           {
         	   parser.setBaseURL(baseURL);
         	  }
    // Transforms the document the parser built in docBuilder during this call.
    return processXSL(stylesheet, docBuilder.getDocument());
}

/**
 * This routine parses the source document at the given URL
 * and processes it with the XSL stylesheet.
 *
 * @param stylesheet The XSL stylesheet to process
 * @param docSource The URL of the source document
 * @param baseURI the base URI used while parsing the document
**/
public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                                      URL docSource,
                                      URL baseURI)
                                                      throws XSLException
{
  try {
       init();

        debugProp = new XSLDebugProp();
        
        docBuilder.setDebugMode(debugProp.debug());
        parser.setContentHandler(docBuilder);
      
      //  Set URL of Baseuri for the parser.
        parser.setBaseURL(baseURI);
        parser.parse(docSource);
        
   } catch (Exception e){
      reportException(e, 1006); //URL
           } finally 
             {
         	   parser.setBaseURL(baseURL);
         	     }
     return processXSL(stylesheet, docBuilder.getDocument());
}


/**
 * This routine parses the source document from the given reader
 * and processes it with the XSL stylesheet.
 *
 * @param stylesheet The XSL stylesheet to process
 * @param docSource The reader holding the source document
 * @param baseURI the base URI used while parsing the document
**/
public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                                      Reader docSource,
                                      URL baseURI)
                                                      throws XSLException
{
  try {
      init();

      debugProp = new XSLDebugProp();
      
      docBuilder.setDebugMode(debugProp.debug());
      parser.setContentHandler(docBuilder);
      
      //  Set baseuri for the parser.
      parser.setBaseURL(baseURI);
      parser.parse(docSource);
        
   } catch (Exception e){
      reportException(e, 1007);
           } finally 
             {
         	   parser.setBaseURL(baseURL);
         	     }
    return processXSL(stylesheet, docBuilder.getDocument());
}

/**
 * This routine creates an XSL representation of the stylesheet
 * from a given DOM document.
**/
public XSLStylesheet newXSLStylesheet( XMLDocument source ) 
  throws XSLException
{
  try
  {
    init();
    // Replays the DOM as SAX events into xslBuilder, which builds the stylesheet exactly as it
    // would from a parsed file.
    source.reportSAXEvents( (ContentHandler) xslBuilder );
  }
  catch( Exception e )
  {
    reportException( e, 1900 );
  }

  XSLStylesheet sheet = xslBuilder.getStylesheet();
  // Only this overload keeps the source DOM on the stylesheet; the overloads that parse a stream,
  // URL or reader do not.
  sheet.setDocument(source);
  return sheet;
}

/**
 * This routine creates an XSL representation of the stylesheet
 * from a given input stream.
**/
public XSLStylesheet newXSLStylesheet( InputStream docSource )
  throws XSLException
{
  try
  {
    init();

    parser.setContentHandler( (ContentHandler) xslBuilder );
    parser.parse( docSource );
  }
  catch( Exception e )
  {
    reportException( e, 1000 );
  }

  return xslBuilder.getStylesheet();
}

public XSLStylesheet newXSLStylesheet( URL docSource )
  throws XSLException
{
  try
  {
    init();
    
    // This changes the processor-wide base URL and it stays set afterwards, so relative references
    // in later parses resolve against this stylesheet URL.
    setBaseURL(docSource);
    parser.setContentHandler( (ContentHandler) xslBuilder );
    parser.parse( docSource);
  }
  catch( Exception e )
  {
    reportException( e, 1000 );
  }

  return xslBuilder.getStylesheet();
}

public XSLStylesheet newXSLStylesheet( Reader docSource )
  throws XSLException
{
  try
  {
    init();

    parser.setContentHandler( (ContentHandler) xslBuilder );
    parser.parse( docSource );
  }
  catch( Exception e )
  {
    reportException( e, 1000 );
  }

  return xslBuilder.getStylesheet();
}

/**
 * Set specific context attributes used by extension functions and/or
 * elements.
 * @param name The name of the attribute.
 * @param value The value of the attribut.
**/
public void setAttribute( String name, Object value )
       throws IllegalArgumentException
{
  name = name.intern();
  // The names are interned above, so these == checks match only because string literals and the
  // compile-time constant STREAMING_PROCESSING are interned too. A name with the wrong value type,
  // or any other name, falls through to IllegalArgumentException.
  if(name == "http://javax.xml.XMLConstants/feature/secure-processing" && value instanceof Boolean){
    boolean isSecure = ((Boolean)value).booleanValue();
    context.setSecure(isSecure);
    xslBuilder.setSecure(isSecure);
  } 	
  else
  if(name == "http://www.w3.org/2001/XMLSchema" && value instanceof XMLSchema){
    XMLSchema schema = (XMLSchema) value;
    xslBuilder.setXMLSchema(schema);
    context.setXMLSchema(schema);
  } 	
  else
  if(name == "oracle.xml.shade.parser.DOMParser.PartialDOM" && value instanceof Boolean){
    // The partial DOM setting goes only to the context's parser, which builds documents during the
    // transformation; the parser this processor uses for source documents is unchanged.
    context.getParser().setAttribute( name, value );
  } 	
  else
  if(name == "oracle.xml.shade.parser.DOMParser.PageManager" && value instanceof PageManager){
  	PageManager pagem= (PageManager) value;
    context.setPageManager(pagem);
    context.getParser().setAttribute( name, value );
  }
  else
  if(name == "oracle.xml.shade.parser.XMLDocument.Connection" && value instanceof Connection ){
  	// The connection is kept both for THICK result building here and for the document builder and
  	// context.
  	domConn = (Connection) value;
    docBuilder.setAttribute(name,value); // prepare for DOM
    context.setConnection(domConn);
  }
  else
  if(name == STREAMING_PROCESSING && value instanceof Boolean){
  	context.setStreaming(((Boolean)value).booleanValue());
  }
  else
  if(name == "oracle.xml.shade.parser.XMLDocument.Kind" && value instanceof String){
  	// Only the THICK and THIN kinds are accepted; any other string is rejected before domKind
  	// changes.
  	if(!((value.equals("oracle.xml.shade.parser.XMLDocument.THICK")) || (value.equals("oracle.xml.shade.parser.XMLDocument.THIN")))) 
  	  throw new IllegalArgumentException();
  	domKind = (String) value;
    docBuilder.setAttribute(name,value); // prepare for DOM
    context.setDOMKind(domKind);
  }
  else
  {
    throw new IllegalArgumentException();
  }
}

/**
 * Sets the output stream to be used to report error messages.
**/
public final void setErrorStream( OutputStream errStream )
  throws IOException
{
  errOut = errStream;
}

/**
 * Sets the locale to be used to report error messages.
 */
public void setLocale( Locale locale )
{
  errLocale = locale;
}

public void setDecimalFormatLocale( Locale locale )
{
  context.setDecimalFormatLocale(locale);
}

/**
 * Specifies whether warning message should be displayed too.
**/
public final void showWarnings( boolean warningStatus )
{
  warnings = warningStatus;
}

public void set2029Compatibility(boolean compatibility)
{
  xslBuilder.set2029Compatibility(compatibility);
}

/**
 * Always ends by throwing an XSLException that carries the collected errors, the first error and
 * the original exception as its cause.
 */
private void reportException( Exception e, int msgCode )
 throws XSLException
{
        
  if (e instanceof SAXException) {
    // A SAXException with an inner exception is unwrapped: an XPath error is reported with its own
    // id and parameters, an XSLException is rethrown as it is, and anything else is reported again
    // through this method using the same message code.
    Exception innerE = ((SAXException)e).getException();
    if (innerE != null){
      if (innerE instanceof XPathException){
        XPathException ex = (XPathException)innerE;
        err.error(ex.errId, 1, ex.errParams);
      }
      else if (innerE instanceof XSLException)
        throw (XSLException)innerE;
      else
        reportException(innerE, msgCode);
    }
    else
      err.error1(msgCode, 1, e.getMessage());
  }
  // the parser has already reported its own parse errors
  else if (!(e instanceof XMLParseException ))
    err.error1( msgCode, 1, e.getMessage() );

  try
  {
    // A failure while flushing error output is recorded as one more error under code 1900 rather
    // than replacing the exception being reported.
    err.flushErrorStream();
  }
  catch( IOException ee )
  {
    err.setException( ee );
    // a new msg code for a differnet type of exception
    err.error1( 1900, 1, ee.getMessage() );
  }
  throw new XSLException( err, err.getFirstError(), e );
}

private void init()
{
  // The error stream, locale and warning flag are copied only when the error object is first
  // created; later calls only reset that object.
  if ( err != null )
  {
    err.reset();
  }
  else
  {
    err = new XMLError();
    if ( errOut != null ) err.setErrorStream( errOut );

    if ( errLocale != null )
    {
      err.setLocale( errLocale );
    }

    err.showWarnings( warnings );  
  }
  context.init();
  context.setError( err );

  // Every builder and the parser are reset and given the same error object, so all of them report
  // into one place for the current call.
  docBuilder.reset();
  docBuilder.setXMLError(err);
  docBuilder.retainCDATASection( false );

  xslBuilder.reset();
  xslBuilder.setError( err );

  parser.reset();
  parser.setError( err );
  // Whitespace text is kept during parsing so that whitespace handling is left to the stylesheet.
  parser.setPreserveWhitespace( true );
}

/**
 * Defines the encoding that should be used in the xml declaration.
 * This value will override the corresponding <xsl:output> value.
 * The value passed to this method is not validated.
 *
 * @param encoding The encoding to use
 */
public void setOutputEncoding( String encoding ){
  // This encoding replaces the xsl:output encoding in every print driver created afterwards,
  // whichever output settings that driver uses.
  extencspecified = true;
  this.extEncoding = encoding;
}


  /**
   * Sets the XSL Transform (XSLT) version to be used for processing.
   * @param version The XSLT version
   */
  public void setXSLTVersion(XSLTVersion version) {
    if (version == XSLT10) {
      xslBuilder.setXSLTVersion(10);
    }
    else if (version == XSLT20) {
      xslBuilder.setXSLTVersion(20);
    } 
    else 
      throw new IllegalArgumentException();
  }


  private boolean extencspecified = false;

/**
 * The following is passed in as a parameter to a call to setXSLTVersion()
 * to select the XSLT version for processing.
 */
  public static final class XSLTVersion
  {
    /**
     * The constructor is package-private, so outside code can use only the XSLT10 and XSLT20
     * constants.
     */
    int version;
    XSLTVersion( int version ) { this.version = version; }
  }
   
  public static final XSLTVersion XSLT10   = new XSLTVersion( 10 );
  public static final XSLTVersion XSLT20   = new XSLTVersion( 20 );


  public void setXSLTVersion(int version) {
    // Any value other than 10, including 0 or negative numbers, selects XSLT 2.0.
    if (version == 10)
      setXSLTVersion(XSLT10);
    else 
      setXSLTVersion(XSLT20);
  }
  

  private String extEncoding;
  private Connection domConn;
  private String domKind;
  //JAXP permission
  private boolean isJAXP=false;
  
  /*
   * Default lexical handler used when no other one is set.
   */
  private static final XMLContentHandler sLexHandler = new XMLContentHandler();
  
/**
 * Set an instance of the JAXP/SAX like URIResolver.
 */
public void setURIResolver(URIResolver uRIResolver)
{
    context.setURIResolver(uRIResolver);
}

/**
 * Set an instance of the JAXP/SAX like EntityResolver.
 */
public void setEntityResolver(EntityResolver er)
{
    parser.setEntityResolver(er);
    xslBuilder.setEntityResolver(er);
}
    
public void setBaseURL(URL baseURI){
  this.baseURL = baseURI;
  parser.setBaseURL(baseURI);
  xslBuilder.setBaseURL(baseURI);
}


/**
	 * Add a parameter for the transformation.
	 * @param uri The namespace URI of the parameter.
	 * @param localName The local name of the parameter.
	 * @param value The value object.
	 */
  public void setParam(String uri, String localName, Object value)
	     throws XSLException{
		     // Keys combine the namespace URI and local name with an empty prefix, so getParam and
		     // removeParam find a value by URI and local name alone. Setting the same name twice
		     // replaces the earlier value.
		     if(params == null)
		       params = new Hashtable(20);  // this is initial size of table. it can grow as needed
				NSNameImpl qName
            = new NSNameImpl("", localName, uri);
				params.put(qName, value);
         }

   public Object getParam(String uri, String localName)
	     throws XSLException{
		     Object param = null;
		     if(params != null){
				NSNameImpl qName = new NSNameImpl("", localName, uri);
				param =  params.get(qName);
             }
        return param; 
        }

   public void removeParam(String uri, String localName)
	     throws XSLException{
		     if(params != null){
				NSNameImpl qName = new NSNameImpl("", localName, uri);
				params.remove(qName);
             }
         }

      /**
	 * Reset Hashtable holding parameters across XSLTransform invocation.  
	 * There is such method for user to call if the parameters that were set during last transformation 
	 * are not valid for next transformation and the XSLProcessor object is reused.
    */
   public void resetParams() 
		     throws XSLException{
		     // Parameters otherwise stay in effect for every later transformation run by this
		     // processor.
		     if(params != null){
               params.clear();
             }
   }
            
/**
  * Checks if JDWP is supported
  */
  public static boolean supportsJDWP() {
   
    return true;
  
  }

 
  public void setIsJAXP(boolean permission){
  	this.isJAXP=permission;
  }
   
 /* Methods added for JAXP compliance.*/
 
 private XSLOutput m_xslOutput = null;

 public void setXSLOutput(XSLOutput xslOutput)
 {
 	m_xslOutput = xslOutput;
 }

  /** Private method to return print driver, depending on the type of Output stream passed*/
  private XSLSAXPrintDriver getPrintHandler( XSLStylesheet stylesheet,
                          OutputStream ostream )throws IOException {

   XSLSAXPrintDriver pd = null;
           
    // Output settings supplied through setXSLOutput take precedence over the stylesheet's own
    // xsl:output settings.
    if ( m_xslOutput == null )
      pd = new XSLSAXPrintDriver( ostream, stylesheet.output);
    else
      pd = new XSLSAXPrintDriver( ostream, m_xslOutput);
    
    if(extencspecified)
      pd.setOutputEncoding(extEncoding);

     return  pd;
   }
   
   /** Private method to return print driver, depending on the type of Output stream passed*/
   private XSLSAXPrintDriver getPrintHandler( XSLStylesheet stylesheet,
                                              PrintWriter pwriter ) throws IOException
   {
      	
     XSLSAXPrintDriver pd = null;
      if(m_xslOutput == null)
        pd = new XSLSAXPrintDriver( pwriter, stylesheet.output);
      else
        pd = new XSLSAXPrintDriver( pwriter, m_xslOutput);

        if(extencspecified)
          pd.setOutputEncoding(extEncoding);

     return  pd;
	   
   }
  
public Object getParam(String s) throws TransformerException, IOException {
    Object param = null;
    if(params != null){
      // The string is split into a namespace URI and a local name, matching the key layout used by
      // setParam.
      NSNameImpl qName
            = new NSNameImpl("", JXUtil.getLocalName(s), JXUtil.getURI(s));
	  param =  params.get(qName);
	}
    return param; 
}

 /**
   * Attribute name that turns streaming processing on or off.
   */
   public static final String STREAMING_PROCESSING = "StreamingProcessing";
  
 }
