package oracle.xml.shade.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLProcessor;
import oracle.xml.shade.xslt.XSLStylesheet;

import org.w3c.shade.dom.DocumentFragment;

/**
 * Runs one XSLT transformation on its own thread. The call records its arguments and a method
 * code, and the result is read back through getResult.
 */
public class XSLTransformer implements Serializable, 
				       XSLTransformerConstants, 
				       Runnable{

    /** Which method to call, the default (0) is invalid*/
    protected int methodToCall = 0; 
    /** Result returned by the transformation*/
    protected DocumentFragment result;
    /** The id of the transformer. This is set at the time of creation, and is the
     * return value for the getId() method.
     */
    private int id;
    /** Arguments of the pending transformation*/
    XMLDocument xmlDocument;
    XSLStylesheet xslStylesheet;
    Reader xmlReader;
    InputStream xmlInputStream;
    URL xmlURL,refURL;
    OutputStream xslOutputStream;
    XSLProcessor processor;
    private Vector XSLEventListenerVect = new Vector();
    private Vector ErrorEventListenerVect = new Vector();
    private volatile boolean workingFlag;
    /**
     * Created in the constructor and replaced by each processXSL call before it is started.
     */
    Thread thrd;

    /**
     * Default constructor, sets id to 0 and processor with default values.
     */
    public XSLTransformer()
    {
	id = 0;
	processor = new XSLProcessor();
	thrd = new Thread(this);
	workingFlag = false;
	
    }

    /** 
     * Constructor for the Transformer which sets the id.
     */
    public XSLTransformer(int id)
    {
	this.id = id;
	processor = new XSLProcessor();
	thrd = new Thread(this);
	
	workingFlag = false;
    }

    /** Method to return the id of this transformer. */
    public int getId()
    {
	return id;
    }

    /**
     * Events come in this order: started, then on failure the error listeners followed by error
     * (2), and over (1) in every case.
     */
    public void run()
    {
	workingFlag = true;
	fireXSLTransformerEvent(XSL_GEN_STARTED);
	try {
	  	switch (methodToCall) {

			// Codes 1-4 store a result fragment; code 5 writes to the output stream and leaves
			// result unchanged.
			case 1:
					result = processor.processXSL(xslStylesheet, xmlDocument);
			    		break;
			case 2:
		    			result =  processor.processXSL(xslStylesheet,xmlInputStream, refURL);
		    			break;
			case 3:
		    			result = processor.processXSL(xslStylesheet,xmlReader, refURL);
		    			break;
			case 4:
		    			result = processor.processXSL(xslStylesheet,xmlURL, refURL);
		    			break;
			case 5:
		    			processor.processXSL(xslStylesheet,xmlDocument, xslOutputStream);
		    			break;
	    }

    }
    catch(Exception e)
    {
		// The exception is printed to standard output as well as passed to the error listeners.
		System.out.println(e);
	fireXSLTransformerErrorEvent(new XSLTransformerErrorEvent(this, e));
	fireXSLTransformerEvent(XSL_GEN_ERROR);
    }
    // Cleared before over fires, so an over listener may call getResult.
    workingFlag = false;
    fireXSLTransformerEvent(XSL_GEN_ENDED);

}

 /** Adds the <CODE>XSLTransformerListener</CODE> to <CODE>Vector
	    * XSLEventListenerVect</CODE> maintained by this class.
	    */

public void addXSLTransformerListener(XSLTransformerListener l)
{
    XSLEventListenerVect.addElement(l);
}

/** Adds the <CODE>XSLTransformerErrorListener</CODE> to <CODE>Vector
    * ErrorEventListenerVect</CODE> maintained by this class.
    */
public void addXSLTransformerErrorListener(XSLTransformerErrorListener l)
{
    ErrorEventListenerVect.addElement(l);
}

    /** Removes the particular <CODE>XSLTransformerListener</CODE> from the 
* <CODE>Vector XSLEventListenerVect</CODE> maintained by this class.
*/
public synchronized void removeXSLTransformerListener(XSLTransformerListener l)
{
    XSLEventListenerVect.removeElement(l);
}

	/** Removes the particular <CODE>XSLTransformerErrorListener</CODE> from the 
* <CODE>Vector ErrorEventListenerVect</CODE> maintained by this class.
*/
    public synchronized void removeDOMTransformerErrorListener(XSLTransformerErrorListener l)
{
    ErrorEventListenerVect.removeElement(l);
}

 /** Iterates through the <CODE>Vector</CODE> and depending
	    * on the event type (0 started, 1 over, 2 error) the corresponding methods are invoked.
	    */

	synchronized void fireXSLTransformerEvent(int eventtype){

    Vector listenerVect;
    synchronized(this){
	// Iterating a copy lets listeners unregister themselves during notification.
	listenerVect = (Vector)XSLEventListenerVect.clone();
    }
    XSLTransformerEvent ev = new XSLTransformerEvent(this, id);
    for (int i =0; i< listenerVect.size(); i++)
    {
	XSLTransformerListener l = (XSLTransformerListener)listenerVect.elementAt(i);
	if (eventtype==XSL_GEN_STARTED)
	{
	    l.xslTransformerStarted(ev);
	}
	else
	    if (eventtype==XSL_GEN_ENDED)
	    {
		l.xslTransformerOver(ev);
	    }
	    else
		if (eventtype==XSL_GEN_ERROR)
		{
		    l.xslTransformerError(ev);
		}

}

}
/** Iterates through the "
	    * ErrorEventListenerVector" and "XSLTransformerErrorEvent"
	    * is invoked.
	    */
	    synchronized void fireXSLTransformerErrorEvent(XSLTransformerErrorEvent ev){

    Vector listenerVect;
    synchronized(this){
	listenerVect = (Vector)ErrorEventListenerVect.clone();
    }
    for (int i =0; i< listenerVect.size(); i++)
    {
	XSLTransformerErrorListener l = (XSLTransformerErrorListener)listenerVect.elementAt(i);
	l.xslTransformerErrorCalled(ev);
    }

}

public void processXSL(XSLStylesheet xslStylesheet,  XMLDocument xmlDocument)
    throws XSLException
{
	// None of the processXSL methods is synchronized, so two callers can both get past this wait
	// and overwrite each other's arguments.
	while(workingFlag){}
	this.xslStylesheet = xslStylesheet;	
	this.xmlDocument = xmlDocument;
	methodToCall = 1;
	workingFlag = true;
	thrd = new Thread(this);
	thrd.start();
}

public void processXSL(XSLStylesheet xslStylesheet,   InputStream xmlIStream, URL refURL)
	throws XSLException
{
	while(workingFlag){}
	this.xslStylesheet = xslStylesheet;
	this.xmlInputStream = xmlIStream;
	this.refURL = refURL;
	methodToCall = 2;
	workingFlag = true;
	thrd = new Thread(this);
	thrd.start();
}

public void processXSL(XSLStylesheet xslStylesheet,  Reader xmlReader,  URL refURL)
	throws XSLException
{
	while(workingFlag){}
	this.xslStylesheet = xslStylesheet;
	this.xmlReader = xmlReader;
	this.refURL = refURL;
	methodToCall = 3;
	workingFlag = true;
	thrd = new Thread(this);
	thrd.start();
}

public void processXSL(XSLStylesheet xslStylesheet,  URL xmlURL,   URL refURL)
	throws XSLException
{
	while(workingFlag){}
	this.xslStylesheet = xslStylesheet;
	this.xmlURL = xmlURL;
	this.refURL = refURL;
	methodToCall = 4;
	workingFlag = true;
	thrd = new Thread(this);
	thrd.start();
}

public void processXSL(XSLStylesheet xslStylesheet,  XMLDocument xmlDocument,   OutputStream out)
 	throws XSLException
{
	while(workingFlag){}
	this.xslStylesheet = xslStylesheet;
	this.xmlDocument = xmlDocument;
	this.xslOutputStream = out;
	methodToCall = 5;
	workingFlag = true;
	thrd = new Thread(this);
	thrd.start();
}

/**
  * Set the outputstream to append errors messages. <p><b>Application must
  * take care of closing the stream.</b>
  *
  * @param aStream is outputstream for holding the error message.
  * @exception java.io.IOException Description of Exception
  */
 public final void setErrorStream(OutputStream aStream)
     throws java.io.IOException
 {
 	while(workingFlag){}
     try {
	
         processor.setErrorStream(aStream);
     } catch (IOException ioe) {
         // The exception is rethrown unchanged, so this try block has no effect.
         throw ioe;
     }
 }
 
 /**
  * Sets whether to display warning messages or not.
  */
 public final void showWarnings(boolean aValue)
 {
 	while(workingFlag){}
     processor.showWarnings(aValue);
 }
 
 
 /**
  * Sets the XSLT version used by the processor.
  */
 public final void setXSLTVersion(XSLProcessor.XSLTVersion aVersion)
 {
 	while(workingFlag){}
     processor.setXSLTVersion(aVersion);
 }

public DocumentFragment getResult()
{
	// If the transformation failed, or used code 5, this returns the previous result, which may be
	// null.
	while(workingFlag){}
    return result;
}

}
