package oracle.xml.shade.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLLSDocumentBuilder;
import oracle.xml.shade.parser.v2.XMLParseException;

import org.w3c.shade.dom.ls.LSParserFilter;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 * A SAX parser wired to an XMLLSDocumentBuilder that builds a DOM. Unlike DOMBuilder, it can run
 * synchronously, and each asynchronous start makes a new thread.
 */
public class SAXBuilder implements Serializable, 
				   DOMBuilderConstants, Runnable {

    protected Reader reader;
    protected String inString;
    protected InputStream inStream;
    protected URL url;
    protected InputSource inSource;
    protected int methodToCall; // which method to call, the default (0) is invalid
    SAXParser parser; // the object which should do all the hard work
    Thread thrd; // the thread used for asynchronous mode
    private boolean async;
    private Exception error; // the failure of the last parse, rethrown in synchronous mode
    private int id; // the id of the builder, set at the time of creation
    private Vector DOMEventListenerVect; // container to store the listeners
   
    public SAXBuilder()
    {
	init(0);
    }
    
    public SAXBuilder(int id)
    {
	init(id);
    }
    synchronized void init(int id)
    {
	this.id = id;
	methodToCall = 0; 
	DOMEventListenerVect = new Vector();
	parser = new SAXParser();
	// One object acts as the content, lexical and declaration handler; getDocument and the filter
	// setters later cast the content handler back to it.
	XMLLSDocumentBuilder b = new XMLLSDocumentBuilder(parser);
	try {
	    parser.setPreserveWhitespace(true);
	    parser.setAttribute("oracle.xml.shade.parser.XMLParser.ExpandEntityRef", Boolean.TRUE);
	  
	    parser.setProperty("http://xml.org/sax/properties/lexical-handler", b);
	    parser.setProperty("http://xml.org/sax/properties/declaration-handler", b);
	    parser.setContentHandler(b);
	} catch (Exception err) {
	    // Listeners cannot be registered yet during init, so this error event reaches nobody and
	    // the failure goes unnoticed.
	    fireDOMBuilderEvent(DOM_GEN_ERROR);  
	}
	
    }

    /** 
     *If async mode is set, the <code> run() </code> method is executed in a new thread,
     *otherwise in the calling thread.
     */
    public synchronized void start()
    {
	if(async)
	{
	    // A new thread each time, so repeated asynchronous parses are allowed. Calls do not wait
	    // for an earlier parse to finish; the new thread simply blocks on run()'s lock.
	    final int m = methodToCall;
	    final Reader r = reader;
	    final InputStream s = inStream;
	    final URL u = url;
	    final String str = inString;
	    final InputSource src = inSource;
	    thrd = new Thread(new Runnable() {
		public void run() {
		    synchronized (SAXBuilder.this) {
			methodToCall = m; reader = r; inStream = s;
			url = u; inString = str; inSource = src;
			SAXBuilder.this.run();
		    }
		}
	    });
	    thrd.start();
	}
	else
	{
	    // In synchronous mode every event fires on the caller's thread before parse returns.
	    error = null;
	    run();
	}
    }
    
    /** 
     *Drops the reference to the parsing thread; a running parse is not interrupted.
     */
    public synchronized void stop()
    {
	// Only the reference is cleared. The running thread goes on, and isBusy then reports false
	// even though it is still working.
	thrd = null;
    }

    /**
     * Synchronized, so parses run one at a time, and every other synchronized method, including
     * getDocument, waits for the current parse.
     */
    public synchronized void run()
    {
		fireDOMBuilderEvent(DOM_GEN_STARTED);
		try {
			switch(methodToCall)
			{			
				case 6:
					parser.parse(reader);
					break;
				case 7:
					parser.parse(inStream);
					break;
				case 8:
					parser.parse(url);
					break;
				case 9:		     
					parser.parse(inString);
					break;
				case 10:
					parser.parse(inSource);
					break;
			}
		    
	    }
	    catch(Exception e)
	    {
			// Failure fires only the error event; no exception object reaches the listeners. Over
			// still fires afterwards, and a synchronous parse then throws the exception.
			error = e;
			fireDOMBuilderEvent(DOM_GEN_ERROR);
	    }
		fireDOMBuilderEvent(DOM_GEN_ENDED);
	}

    public synchronized void setBuilderFilter(LSParserFilter filter)
    {
	    // The cast holds only while the content handler is still the one installed in init.
	    XMLLSDocumentBuilder b =(XMLLSDocumentBuilder)parser.getContentHandler();
	    b.setBuilderFilter(filter);
    }
    
    /** Adds the <CODE>DOMBuilderListener</CODE> to <CODE>Vector
     * DOMEventListenerVector</CODE> maintained by this class.
     */
 
    public synchronized void addDOMBuilderListener(DOMBuilderListener l)
    {
	DOMEventListenerVect.addElement(l);
    }

    /** Removes the particular <CODE>DOMBuilderListener</CODE> from the 
     * <CODE>Vector DOMEventListenerVector</CODE> maintained by this class.
     */
    public synchronized void removeDOMBuilderListener(DOMBuilderListener l)
    {
	DOMEventListenerVect.removeElement(l);
    }
      
    /**
     * Method to get the parsed document from the document builder
     * attached to the parser.
     * @return A reference to a document object on this runtime platform.
     */
    public synchronized XMLDocument getDocument()
    {
	// If the caller installs a different content handler, this cast fails.
	DocumentBuilder b = (DocumentBuilder)parser.getContentHandler();	
	return b.getDocument();
    }
	

		/**
    * Sets whether the document should preserve the CDATA section or not.
    * @param aValue set to "true" raw-CDATA are kept.
    */
   public synchronized void retainCDATASection(boolean aValue)
   {
       DocumentBuilder b = (DocumentBuilder)parser.getContentHandler();
       b.retainCDATASection(aValue);
   }


	public synchronized void setEntityResolver(EntityResolver aResolver)
   {
		parser.setEntityResolver(aResolver);
   }

	public synchronized void setErrorHandler(ErrorHandler anErrorHandler)
   {
		parser.setErrorHandler(anErrorHandler);
   }
 
   public synchronized void setValidationMode(int mode)
	{
		parser.setValidationMode(mode);
	}

    public synchronized void setDoctype(DTD aDoctype)
    {
	parser.setDoctype(aDoctype);
    }
	

   public synchronized void setAsyncMode(boolean value)
   {
       async = value;
   }

    /**
     * Set the base-URL for this parser.
     * This is used for resolving paths to external entities.
     */
    public synchronized void setBaseURL( URL aURL )
    {
	parser.setBaseURL(aURL);
    }

    public synchronized void setPreserveWhitespace( boolean aValue )
    {
        parser.setPreserveWhitespace(aValue);
    }	

        public final synchronized void parse(org.xml.shade.sax.InputSource in) throws XMLParseException, org.xml.shade.sax.SAXException, IOException
    {
	inSource = in;
        methodToCall = 10;
	start();
	rethrowError();
    }

    public final synchronized void parse(String systemId) 
	throws XMLParseException, org.xml.shade.sax.SAXException, IOException
    {
	inString = systemId;
	methodToCall = 9;
	start();
	rethrowError();
    }

    public final synchronized void parse(java.net.URL url) throws XMLParseException, org.xml.shade.sax.SAXException, IOException
    {
	this.url = url;
	methodToCall = 8;
	start();
	rethrowError();
    }

     /** Parses the document read from the given
      * <code>InputStream</code>.
      */
    public final synchronized void parse(InputStream src)
	throws XMLParseException, org.xml.shade.sax.SAXException, IOException
    {
	inStream = src;
	methodToCall = 7;
	start();
	rethrowError();
    }

     /** Parses the document read from the given java.io.Reader.
      */
    public final synchronized void parse(Reader src)
	throws XMLParseException, org.xml.shade.sax.SAXException, IOException
    {
	reader = src;
	methodToCall = 6;
	start();
	rethrowError();
    }

    /**
     * Throws the failure of a synchronous parse to the caller of parse.
     */
    private void rethrowError() throws org.xml.shade.sax.SAXException, IOException
    {
	if (async || error == null)
	    return;
	if (error instanceof org.xml.shade.sax.SAXException)
	    throw (org.xml.shade.sax.SAXException)error;
	if (error instanceof IOException)
	    throw (IOException)error;
	throw new org.xml.shade.sax.SAXException(error);
    }

    /**
     * Like stop, this does not halt a parse already running.
     */
    public void abort()
    {
	stop();
    }

    public boolean isBusy()
    {
	return thrd != null && thrd.isAlive();
    }
 
    /** Iterates through the <CODE>Vector DOMEventListenerVector</CODE> and depending
     * on the event type (0 started, 1 over, 2 error) the corresponding methods are invoked.
     */
  
    private synchronized void fireDOMBuilderEvent(int eventtype){

	Vector listenerVect;
	synchronized(this){
	    listenerVect = (Vector)DOMEventListenerVect.clone();
	}
	DOMBuilderEvent ev = new DOMBuilderEvent(this, id);
	for (int i =0; i< listenerVect.size(); i++)
	{
	    DOMBuilderListener l = (DOMBuilderListener)listenerVect.elementAt(i);
	    if (eventtype==DOM_GEN_STARTED)
	    {
		l.domBuilderStarted(ev);
	    }
	    else
		if (eventtype==DOM_GEN_ENDED)
		{
		    l.domBuilderOver(ev);
		}
		else
		    if (eventtype==DOM_GEN_ERROR)
		    {
			l.domBuilderError(ev);
		    }
	    
	}
	
    }

 
}
