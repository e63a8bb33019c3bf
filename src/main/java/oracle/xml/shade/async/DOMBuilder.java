package oracle.xml.shade.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.NodeFactory;
import oracle.xml.shade.parser.v2.XMLConstants;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLParseException;

import org.w3c.shade.dom.Document;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 * Runs one DOM parse or DTD parse on its own thread; a parse call records its input and a method
 * code, and run() dispatches on that code. The getters and setters spin while a parse is in
 * progress.
 */
public class DOMBuilder implements Serializable,
				   DOMBuilderConstants, Runnable {

    protected Reader reader;
    protected String rootName;
    protected String inString;
    protected InputStream inStream;
    protected URL url;
    protected InputSource inSource;
    /** Which method to call, the default (0) is invalid*/
    protected int methodToCall = 0;
    /** Result returned by the parse method*/
    protected XMLDocument result;
    /** The id of the parser. This is set at the time of creation, and is the
     * return value for the getId() method.
     */
    private int id;

    /** Vectors to store the listeners*/
    private Vector DOMEventListenerVect = new Vector();
    private Vector ErrorEventListenerVect = new Vector();
    /**
     * Set by each parse call before its thread starts, and by run(), until just before the over
     * event. The waiting loops read it with no lock; it is volatile so a waiting thread sees it
     * change.
     */
    private volatile boolean workingFlag;
    /** The object which should do all the hard work. */
    DOMParser parser;
    /** The thread used for asynchronous mode. */
    Thread thrd;

    /**
     * Default constructor, sets id to 0 and parser with default values.
     * Whitespace preservation is turned off.
     */
    public DOMBuilder()
    {
	id = 0;
	parser = new DOMParser();
	parser.setPreserveWhitespace(false);
	// A Thread can be started only once, so each parse call creates a fresh thread before
	// starting it.
	thrd = new Thread(this);
		workingFlag = false;

    }

    /**
     * Constructor for the parser which sets the id.
     * Whitespace preservation is turned off.
     */
    public DOMBuilder(int id)
    {
	this.id = id;
	parser = new DOMParser();
	parser.setPreserveWhitespace(false);
	thrd = new Thread(this);
		workingFlag = false;
    }

    /** Method to return the id of this parser. */
    public int getId()
    {
	return id;
    }

    /**
     * Events always come in this order: started (0), then, only on failure, the error listeners
     * followed by error (2), then over (1). Over fires even after an error.
     */
    public void run()
    {
		workingFlag = true;
		fireDOMBuilderEvent(DOM_GEN_STARTED);
    try {
		  // 1-5 parse a DTD, 6-10 parse a document
		  switch (methodToCall) {
				case 1:
					parser.parseDTD(reader,rootName);
					break;
				case 2:
					parser.parseDTD(inStream,rootName);
					break;
				case 3:
					parser.parseDTD(url,rootName);
					break;
				case 4:
					parser.parseDTD(inString,rootName);
					break;
				case 5:
					parser.parseDTD(inSource,rootName);
					break;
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
		// Any exception from the parser is turned into events here and never reaches the caller,
		// whose parse call has already returned.
		fireDOMBuilderErrorEvent(new DOMBuilderErrorEvent(this, e));
		fireDOMBuilderEvent(DOM_GEN_ERROR);
	    }
		// Cleared before over fires, so an over listener can call the waiting getters without
		// spinning.
		workingFlag = false;
		fireDOMBuilderEvent(DOM_GEN_ENDED);
	}

	/** Adds the <CODE>DOMBuilderListener</CODE> to <CODE>Vector
	* DOMEventListenerVector</CODE> maintained by this class.
	*/

	public void addDOMBuilderListener(DOMBuilderListener l)
	{
		DOMEventListenerVect.addElement(l);
	}

	/** Adds the <CODE>DOMBuilderErrorListener</CODE> to <CODE>Vector
	* ErrorEventListenerVector</CODE> maintained by this class.
	*/
	public void addDOMBuilderErrorListener(DOMBuilderErrorListener l)
	{
		ErrorEventListenerVect.addElement(l);
	}

	/** Removes the particular <CODE>DOMBuilderListener</CODE> from the
	* <CODE>Vector DOMEventListenerVector</CODE> maintained by this class.
	*/
	public synchronized void removeDOMBuilderListener(DOMBuilderListener l)
	{
		DOMEventListenerVect.removeElement(l);
	}

	/** Removes the particular <CODE>DOMBuilderErrorListener</CODE> from the
	* <CODE>Vector ErrorEventListenerVector</CODE> maintained by this class.
	*/
	public synchronized void removeDOMBuilderErrorListener(DOMBuilderErrorListener l)
	{
		ErrorEventListenerVect.removeElement(l);
	}



	/** Iterates through the <CODE>Vector DOMEventListenerVector</CODE> and depending
	* on the event type (0 started, 1 over, 2 error) the corresponding methods are invoked.
	*/

	private void fireDOMBuilderEvent(int eventtype){

		Vector listenerVect;
		synchronized(DOMEventListenerVect){
			// Listeners are notified from a copy, so one may add or remove listeners during the
			// notification without disturbing the loop.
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
/** Iterates through the "Vector ErrorEventListenerVector" and "DOMBuilderError"
* is invoked.
*/
	private void fireDOMBuilderErrorEvent(DOMBuilderErrorEvent ev){

		Vector listenerVect;
		synchronized(ErrorEventListenerVect){
			listenerVect = (Vector)ErrorEventListenerVect.clone();
		}
		for (int i =0; i< listenerVect.size(); i++)
		{
			DOMBuilderErrorListener l = (DOMBuilderErrorListener)listenerVect.elementAt(i);
			l.domBuilderErrorCalled(ev);
		}

	}


	/**
     * Method to get the parsed document. Waits until a running parse
     * has finished.
     * @return A reference to a document object on this runtime platform.
     */
    public synchronized Document getResult(){
	// Busy-waits while holding the lock. Because run() never takes the lock, the parse can still
	// finish, but this thread uses the CPU until it does.
	while (workingFlag) {}
	// Reads the document from the parser each time, so after a failed parse this is whatever the
	// parser holds, possibly null.
	result = parser.getDocument();
	return result;
    }

    /** Method to return the doctype of the parsed XML document. Note that
     * the doctype is maintained seperately from the <I>document</I>.
     * @return A reference to the DTD used for parsing the XML document.
     */
    public synchronized DTD getDoctype() {
	while (workingFlag) {}
        return parser.getDoctype();
    }

    /**
     * Sets/Unsets debug mode on the parser.
     */
    public void setDebugMode( boolean mode )
    {
	// The only waiting setter that is not synchronized, so two callers can reach the parser at
	// once.
	while (workingFlag) {}
        parser.setDebugMode( mode );
    }

    /**
     * Sets whether to report warning messages during the parsing process.
     * @param aValue set to TRUE to display warnings.
     */

    public synchronized void showWarnings(boolean aValue) {
	while (workingFlag) {}
        parser.showWarnings(aValue);
    }

    /**
     * Set the stream for printing error messages.
     * <p><b>Application must take care of closing the stream.</b>
     * @param ps taken as incremental-PrintWriter.
     * @throws IOException
     */

    public final synchronized void setErrorStream(PrintWriter ps)
	 throws java.io.IOException {
	while (workingFlag) {}
        parser.setErrorStream(ps);
    }

     /**
     * Set the stream for printing error messages.
     * <p><b>Application must take care of closing the stream.</b>
     * @param out taken as OutputStream.
     * @throws IOException
     */

    public final synchronized void setErrorStream(OutputStream out)
	 throws java.io.IOException {
	while (workingFlag) {}
        parser.setErrorStream(out);
    }

    /**
     * Same as @see setErrorStream(OutputStream out) , but with user-specified encoding.
     */

    public final synchronized void setErrorStream(OutputStream out, String encoding)
	 throws java.io.IOException {
	while (workingFlag) {}
        parser.setErrorStream(out,encoding);
    }

      /**
     * Return reference to the parsed document.
     * @return A reference to a document object on this runtime platform.
     */

    public synchronized XMLDocument getDocument()
    {
	while (workingFlag) {}
        return parser.getDocument();
    }

   /** Sets the factory the parser uses to create nodes.
     */

    public synchronized void setNodeFactory( NodeFactory factory )
	    throws XMLParseException
	{
	    while (workingFlag) {}
	    parser.setNodeFactory( factory );
	}

    public synchronized void setDoctype(DTD dtd)
    {
	while (workingFlag) {}
	parser.setDoctype(dtd);
    }

    /**
     * Turns on/off a validating-mode for the parser. In validating mode
     * the parser checks the document against its DTD.
     */

    public synchronized void setValidationMode(boolean aValue)
    {
	// A flag is mapped to the parser's integer modes: true gives 2 and false gives 0.
	while (workingFlag) {}
	
	// 2 validates against the DTD, 0 does not validate
	if (aValue) {

		parser.setValidationMode(XMLConstants.DTD_VALIDATION);

	} else {
		parser.setValidationMode(XMLConstants.NONVALIDATING);
	}
    }

    /**
     * Set the base-URL for this parser.
     * This is used for resolving paths to external entities.
     */
    public synchronized void setBaseURL(URL aValue)
    {
	while (workingFlag) {}
        parser.setBaseURL(aValue);
    }

    /**
     * Sets whether whitespace in the document should be preserved or not.
     */

    public synchronized void setPreserveWhitespace(boolean aValue)
    {
	while (workingFlag) {}
        parser.setPreserveWhitespace(aValue);
    }

    public synchronized boolean getValidationMode()
    {
	while (workingFlag) {}
	return parser.getValidationMode();
    }

    /**
     * Return the version of this release.
     */
    public synchronized String getReleaseVersion()
    {
	while (workingFlag) {}
        return DOMParser.getReleaseVersion();
    }

	/**
	 * Returns at once and reports no parse errors itself; outcomes reach the caller only through
	 * the listeners.
	 */
	public final synchronized void parse(org.xml.shade.sax.InputSource in)
		 throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		// The previous input fields are not cleared, so only the field selected by the code set
		// here is read.
		inSource = in;
		methodToCall = 10;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	public final synchronized void parse(String systemId)
		 throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		inString = systemId;
		methodToCall = 9;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();

	}

	public final synchronized void parse(java.net.URL url)
		 throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		this.url = url;
		methodToCall = 8;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	/** Starts parsing the document read from the given
	 * <code>InputStream</code> in the builder's thread.
	 */
	public final synchronized void parse(InputStream src)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		inStream = src;
		methodToCall = 7;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	/** Starts parsing the document read from the given
	 * java.io.Reader in the builder's thread.
	 */
	public final synchronized void parse(Reader src)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		reader = src;
		methodToCall = 6;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();

	}

/** Starts parsing a DTD from the supplied input source in the builder's thread.
	 * @param src An <CODE>InputSource</CODE> object - {@link org.xml.shade.sax.InputSource}.
	 * @param rootName The root element of the DTD.
	 */
	public final synchronized void parseDTD(InputSource src, String rootName)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {

		while (workingFlag) {}

		inSource = src;
		// rootName is read only by codes 1-5; document parses leave any previous value in place.
		this.rootName = rootName;
		methodToCall = 5;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	/** Starts parsing a DTD in the builder's thread.
	 * @param src The system-id of the file containing the XML doc.
	 * @param rootName The root element of the DTD.
	 */
	public final synchronized void parseDTD(String src, String rootName)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {

		while (workingFlag) {}

		inString = src;
		this.rootName = rootName;
		methodToCall = 4;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	/** Starts parsing a DTD in the builder's thread.
	 * @param src A {@link java.net.URL} pointing to a file containing the XML doc.
	 * @param rootName The root element of the DTD.
	 */
	public final synchronized void parseDTD(URL src, String rootName)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		this.url = src;
		this.rootName = rootName;
		methodToCall = 3;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	/** Starts parsing a DTD in the builder's thread.
	 * @param src An bytestream containing the XML doc.
	 * @param rootName The root element of the DTD.
	 */
	public final synchronized void parseDTD(InputStream src, String rootName)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		inStream = src;
		this.rootName = rootName;
		methodToCall = 2;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();
	}

	/** Starts parsing a DTD in the builder's thread.
	 * @param src A {@link java.io.Reader} object, using which the
	 * parser reads chars from the XML doc.
	 * @param rootName The root element of the DTD.
	 */
	public final synchronized void parseDTD(Reader src, String rootName)
		throws XMLParseException, org.xml.shade.sax.SAXException, IOException {
		while (workingFlag) {}
		reader = src;
		this.rootName = rootName;
		methodToCall = 1;
		workingFlag = true;
			thrd = new Thread(this);
			thrd.start();

	}
}
