/*
 * Turns the output events of an XSLT transformation into SAX calls on a content handler and a
 * lexical handler. Each forwarded call is repeated on a second content handler taken from the
 * context, when one is set. A single state field orders the events: a start tag is held back, with
 * its name on a stack and its attributes and namespace declarations collected, until the first
 * child, text, PI, comment or end tag arrives. Text for attributes, PIs, comments, namespace nodes
 * and messages is buffered and read once by getData when that construct ends. Namespace scopes are
 * parallel prefix and URI vectors marked per open element; a message state makes structural events
 * return early while text accumulates as the message.
 */
package oracle.xml.shade.xslt;

import java.util.Stack;

import oracle.xml.shade.jaxp.JXTransformerHandler;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Stateful event sink: callers bracket each construct with its start and end methods (or use the
 * one-shot attribute, processingInstruction, comment and message forms), and the class validates
 * the order through currentState before anything reaches the handlers.
 */
public class XSLEventHandler implements XSLConstants {

  /**
   * Primary receiver of element, text, PI and prefix-mapping events; comments go to lexHandler
   * instead.
   */
  ContentHandler    xmlHandler;
  LexicalHandler    lexHandler;
  /**
   * Optional mirror handler from getOSBDebugContentHandler; every call made on xmlHandler or
   * lexHandler is repeated here when it is non-null.
   */
  XMLContentHandler extraHandler;
 
  /**
   * True only after set2ndHandler finds a XSLSAXPrintDriver as the second handler; flushExtraOut
   * relies on this to make its cast valid.
   */
  Boolean           flushExtra = false;
 

  XSLTContext       context;

  XMLError err;
  SAXAttrList       attrList;
  /**
   * Buffered text held as a single string while only one piece has arrived (currentDataType
   * STR_DATA), avoiding a copy.
   */
  String            strData;
  /**
   * Growable text buffer for CHAR_DATA mode, filled up to charlen; it is also reused as scratch
   * space when text is forwarded in element content.
   */
  char              charData[];

  /**
   * Capacity that the buffering code in characters compares against before growing charData.
   */
  int               size;
  int               charlen;
  /**
   * Slot in attrList of the attribute being built between startAttribute and endAttribute.
   */
  int               currentAttrIndex;
  int               currentDataType;
  int               currentState;
  /**
   * State saved by startMessage and restored by endMessage, so output resumes where it left off
   * after a message.
   */
  int               previousState;

  /**
   * prefixVect and namespaceVect are index-aligned: entry i of each is one in-scope prefix
   * binding, with newer bindings at higher indexes.
   */
  FastVector        prefixVect;
  FastVector        namespaceVect;

  /**
   * One entry per open element, holding the size of prefixVect when that element started, so
   * endElement knows which bindings belong to it.
   */
  int               nspStack[];
  int               nspIndex = 0;
  
  /**
   * Names of open elements; the top is the tag that reportStartElement or endElement will emit.
   */
  Stack             qNameStack;

  /**
   * How the pending text is stored: nothing yet, in charData, or as the single string strData.
   */
  final static int  NONE = 0, CHAR_DATA = 1, STR_DATA = 2;
  
  /**
   * Values for currentState and previousState, also used as labels in error messages through
   * stateToString.
   */
  final static int  DOCUMENT = 0, ELEMENT = 1, START_ELEMENT = 2, ATTRIBUTE = 3, PI = 4, COMMENT = 5, MESSAGE = 6, NAMESPACE = 7, TEXT=8;
  
  int ds = 0;  /* Document state: 0 none, 1 inside xsl:document, 2 root element closed */
  int ed = 0;  /* Element depth  */
  

  /**
   * Handlers, context and error reporter stay null until reset supplies them.
   */
  public XSLEventHandler() { init();}

  /**
   * Binds the handlers and context, initializes a print-driver handler, and wraps any SAXException
   * as an XSLException carrying only its message.
   */
  public XSLEventHandler(ContentHandler xmlHandler, LexicalHandler lexHandler, 
    		XSLTContext context) throws XSLException {

      this.xmlHandler = xmlHandler;
      this.lexHandler = lexHandler;
      this.context    = context;
      // flushExtra is not set here, so flushExtraOut does nothing for this handler until
      // set2ndHandler runs.
      extraHandler    = context.getOSBDebugContentHandler();      
      err = context.getError();      
    try {
      if (xmlHandler instanceof XSLSAXPrintDriver) {
        ((XSLSAXPrintDriver)xmlHandler).init();
      } 
    } catch (SAXException e) {
	 throw new XSLException(e.getMessage());
    }

    init();
  }                

  /**
   * Allocates fresh buffers: namespace stacks for 16 levels (grown on demand), a 4-slot attribute
   * list and a 1024-char text buffer.
   */
  void init() {

    prefixVect    = new FastVector(16);
    namespaceVect = new FastVector(16);
    nspStack = new int[16];
    nspIndex = 0;

    currentDataType = NONE;
    currentState = ELEMENT;
    attrList  = new SAXAttrList(4);
    // Must equal charData.length, since growth in characters is decided from size rather than from
    // the array.
    size      = 1024;
    charData  = new char[size];
    charlen   = 0;
    qNameStack = new Stack();
  }        

  /**
   * Re-reads the second handler from the context; if it is a print driver, enables flushing after
   * each mirrored call and initializes it, ignoring any SAXException. With no handler it returns,
   * leaving flushExtra unchanged.
   */
  public void set2ndHandler(){

   extraHandler    = context.getOSBDebugContentHandler();
   if(extraHandler == null) return;

   if (extraHandler instanceof XSLSAXPrintDriver){
     flushExtra = true;
   }

   try {
    if (flushExtra){
         ((XSLSAXPrintDriver)extraHandler).init();
     }
    } catch (SAXException e) {
   }
  }
  

  /**
   * Rebinds the handlers for a new run while keeping the allocated buffers; ds, ed, extraHandler
   * and flushExtra are left as they are.
   */
  public void reset(ContentHandler xmlHandler, LexicalHandler lexHandler, 
    		XSLTContext context) throws XSLException {

      this.xmlHandler = xmlHandler;
      this.lexHandler = lexHandler;
      this.context    = context;
      err = context.getError();      
      
    try {          
      if (xmlHandler instanceof XSLSAXPrintDriver) {
        ((XSLSAXPrintDriver)xmlHandler).init();
      } 
    } catch (SAXException e) {
	 throw new XSLException(e.getMessage());
    }

    
    // setSize(0) empties the vectors but keeps their storage for reuse.
    prefixVect.setSize(0);
    namespaceVect.setSize(0);
    currentDataType = NONE;
    currentState = ELEMENT;
    attrList.reset();
    charlen = 0;

    nspIndex = 0;
    qNameStack.clear();
  }        

  // PRE: currentDataType = CHAR_DATA = 1, STR_DATA = 2

  String getData() {
    // Returns the buffered text and empties the buffer. Example: characters("ab") then
    // characters("cd") in attribute state leave charData "abcd" with charlen 4, so this returns
    // "abcd" and resets charlen to 0. With nothing buffered it returns "" because charlen is 0.
    String strData1 = "";
    if (currentDataType == STR_DATA) {
      strData1 = strData;
    } else {
      strData1 = new String(charData, 0, charlen);
    }
    currentDataType = NONE;
    charlen = 0;
    return strData1;
  }
  
  
  void flushEvents() throws XSLException{
  }
  
  // retrieve the QNameStack

  Stack getQNameStack() {
    return qNameStack;
  }
  
  /**
   flush the debug output stream 
  */
  void flushExtraOut(){
   // Exceptions from flushing the debug stream are swallowed so they cannot interrupt the
   // transformation.
   try{
    if(flushExtra){
    ((XSLSAXPrintDriver)extraHandler).flushDebugStream();}
   } catch (Exception e) {
   }
  }
 
  /**
   * Emits the deferred start tag from the top of qNameStack with all attributes collected so far.
   * The list is reset only after both handlers have received it, so the next element starts with
   * no attributes.
   */
  void reportStartElement() throws XSLException {
      try {
        QxName qName = (QxName)qNameStack.peek();
        xmlHandler.startElement(qName.getNamespaceURI(), qName.getLocalPart(),
                                qName.getQName(), attrList);
		if(extraHandler!=null){
         extraHandler.startElement(qName.getNamespaceURI(), qName.getLocalPart(),
                           qName.getQName(), attrList);
                           flushExtraOut();
        }
        attrList.reset();
      } catch (SAXException e) {
	 throw new XSLException(e.getMessage());
      }      
  }
  
    /**
     * Declares prefix for uri on the pending element unless the innermost binding of that prefix
     * already maps to the same URI. Otherwise the binding is pushed, an xmlns attribute is added
     * and startPrefixMapping is reported; endElement later ends it.
     */
    void namespaceAttr(String prefix, String uri) throws XSLException {
                
        int initialSize = prefixVect.size();
        int lastIndex   = initialSize - 1;
        boolean defaultNS = false;
        
        // Scans from the newest binding backwards so the innermost declaration of the prefix is
        // the one compared.
        for (int i = lastIndex; i >= 0; i--) {
          String str = prefixVect.elementAt(i).toString();
          if (str.equals(prefix)) {
            defaultNS = true;
            if ((namespaceVect.elementAt(i).toString()).equals(uri)) {
              return;
            }
            break;
          }
        }
        
        prefixVect.addElement(prefix);
        namespaceVect.addElement(uri);   
        // For the default namespace an xmlns attribute is written when the URI is non-empty, or
        // when an earlier default binding exists and is being undeclared. Example: "" to "" with
        // no earlier default adds no attribute, but the binding and startPrefixMapping still
        // happen.
        if (prefix.length() == 0) {
          if(defaultNS || uri.length() > 0) {
            attribute(prefix,"xmlns","http://www.w3.org/2000/xmlns/",uri);    
          }
        } else {
          attribute("xmlns",prefix,"http://www.w3.org/2000/xmlns/",uri);    
        }

        try {
          // The prefix mapping is reported while the start tag is still pending, so it reaches the
          // handler before the startElement it applies to.
          xmlHandler.startPrefixMapping(prefix, uri);
        
	   if(extraHandler!=null){
          extraHandler.startPrefixMapping(prefix, uri);   
          flushExtraOut();  
          }   
        } catch (SAXException e) {
	     throw new XSLException(e.getMessage());
        }    
    }                                    
                                
  /**
   * Forces element-content state without reporting a pending start tag or clearing buffered text.
   */
  void resetCurrentState() {
    currentState = ELEMENT;
  }

  /*******************************************************************************
    *                                                                              *                
    *                             Document                                         *                
    *                                                                              *                
    *******************************************************************************/

  
  void startDocument() throws XSLException {
    // Document events are forwarded only when XMLUtil.reportDocEvents accepts the handler and it
    // is not a JXTransformerHandler; the second handler is notified only under the same condition.
    try {
      if (XMLUtil.reportDocEvents(xmlHandler, XMLParser.getReportedCHClasses()) &&
        !(xmlHandler instanceof JXTransformerHandler)) {
        xmlHandler.startDocument();

	   if(extraHandler!=null){
        extraHandler.startDocument();
        flushExtraOut();
        }

      }
    } catch (SAXException e) {
	 throw new XSLException(e.getMessage());
    }
  }

  /**
   * Enters the xsl:document state; an error is reported if one is already open or its root has
   * closed (ds not 0).
   */
  void startXSLDocumentInst() throws XSLException {
      if(ds != 0){ 
      err.error2(1047, 1, stateToString(currentState), stateToString(DOCUMENT));
    }
    
    ds = 1;
  }

  void endDocument() throws XSLException { 
    try {
      if (XMLUtil.reportDocEvents(xmlHandler, XMLParser.getReportedCHClasses()) &&
        !(xmlHandler instanceof JXTransformerHandler)) {
        xmlHandler.endDocument();

	   if(extraHandler!=null){
        extraHandler.endDocument();
        flushExtraOut();
        }

      }
    } catch (SAXException e) {
	 throw new XSLException(e.getMessage());
    }
  }

  
  /**
   * Leaving xsl:document requires its single root element to have closed (ds 2); the state then
   * returns to 0.
   */
  void endXSLDocumentInst() throws XSLException { 

      if(ds != 2){
      err.error2(1047, 1, stateToString(currentState), stateToString(DOCUMENT));
    }

    ds = 0;
  }
  

  /*******************************************************************************
   *                                                                              *
   *                              Elements                                        *                
   *                                                                              *                
   *******************************************************************************/
    
  void startElement(QxName qName) throws XSLException {
          
  // Inside xsl:document the element depth is counted; once the root has closed (ds 2), any further
  // element would be a second root and is reported.
  if(ds == 1)
     ed++;

  else  if(ds == 2){
      err.error2(1047, 1, stateToString(ELEMENT), stateToString(DOCUMENT));
    }

    // A pending parent start tag must be emitted before its first child element.
    if (currentState == START_ELEMENT) {
      reportStartElement();

    } 
    else if (currentState == MESSAGE) {     
      // Inside a message, elements are dropped: nothing is pushed, and endElement returns early
      // the same way, so the stacks stay balanced.
      return;

    }   
    else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(ELEMENT), 
                    stateToString(currentState));
    }

    qNameStack.push(qName);
    if (nspIndex == nspStack.length) growNamespaceStack();
    // Marks the start of this element's namespace scope. Example: with 2 bindings in scope when
    // <a> starts, 2 is stored; an xmlns:p declared on <a> raises the size to 3, and endElement
    // ends the mapping at index 2 and truncates back to 2.
    nspStack[nspIndex++] = prefixVect.size();
    currentState = START_ELEMENT;
    
  }


  /**
   * Closes the innermost element. A still-pending start tag is emitted first, so an empty element
   * becomes a start and end pair. The prefixes declared on it are ended in declaration order, its
   * scope is popped, and endElement is reported.
   */
  void endElement() throws XSLException {

    // The depth only changes while ds is 1; when it drops back to 0 the xsl:document root has
    // closed and ds moves to 2.
    if(ds == 1){
      ed--;
    
      if(ed == 0){
       ds = 2;
      } 
    } 
    
    if (currentState == START_ELEMENT) {
      reportStartElement();

    } 
    else if (currentState == MESSAGE) {
      return;

    }       
    else if (currentState != ELEMENT) {
      err.error0(1900, 1); //Internal Error
    }
        
    // In this case neither qNameStack is popped nor endElement reported.
    if (nspIndex == 0) return;  // Fragments may call this method

    // Bindings from startSize up to the current size were declared on this element.
    int startSize = nspStack[nspIndex - 1];
    int endSize = prefixVect.size();

    try {
      for (int i = startSize; i < endSize; i++) {
        xmlHandler.endPrefixMapping((String)prefixVect.elementAt(i));

	   if(extraHandler!=null){
         extraHandler.endPrefixMapping((String)prefixVect.elementAt(i));
         flushExtraOut();
        }          

      }

    } catch (SAXException e) {
	 throw new XSLException(e.getMessage());
    }

    nspIndex--;
    // Truncating both vectors to the saved mark drops this element's bindings, so inherited ones
    // become innermost again.
    prefixVect.setSize(nspStack[nspIndex]);                                     
    namespaceVect.setSize(nspStack[nspIndex]);                                     

    currentState = ELEMENT;
    
    try {
      // Popped only after the prefix mappings are ended, matching the SAX order of
      // endPrefixMapping around endElement.
      QxName qName = (QxName)qNameStack.pop();

      xmlHandler.endElement(qName.getNamespaceURI(), qName.getLocalPart(), 
                            qName.getQName());
	   if(extraHandler!=null){
        extraHandler.endElement(qName.getNamespaceURI(), qName.getLocalPart(), 
                           qName.getQName());
                           flushExtraOut();
                           }              
    } catch (SAXException e) {
		 throw new XSLException(e.getMessage());
    }

  }


  /*******************************************************************************
   *                                                                              *                
   *                              Attribute                                       *                
   *                                                                              *                
   *******************************************************************************/
  
  void startAttribute(String prefix, String localpart, String uri)  throws XSLException {  
    
    // At depth 0 inside xsl:document, whether before or after the root, there is no element to
    // carry the attribute, so an error is reported.
    if ((ds == 1 || ds == 2) && ed == 0){
      err.error2(1047, 1, stateToString(ATTRIBUTE), stateToString(DOCUMENT));
    }
    
    if (currentState == START_ELEMENT) {
      // While a start tag is pending, a prefix that is not xml or xmlns (and is not the ""
      // literal, compared by reference) is first bound to the attribute's URI, so the output
      // carries a matching declaration.
      if (prefix != "" && !prefix.equals("xml") && !prefix.equals("xmlns")) {
        namespaceAttr(prefix,uri);
      }
    } 
    else if (currentState == MESSAGE) {
      return;  

    }      
    else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(ATTRIBUTE), 
                    stateToString(currentState));
    }

    currentState = ATTRIBUTE;                         

    currentAttrIndex = -1;                         
    // Looking up by URI and local name makes a repeated attribute reuse its slot, so the last
    // value wins; two attributes named x on one element yield one x holding the second value.
    currentAttrIndex = attrList.getIndex(uri, localpart);                          

    if (currentAttrIndex == -1) {
      String qName;
      if (prefix.equals("")) {
        qName = localpart;
      } else {
        qName = prefix + ":" + localpart;
      }                         
      // Added with an empty value; endAttribute fills it in from the buffered text.
      attrList.addAttr(prefix, localpart, qName, "", true, 0, uri);
      currentAttrIndex = (attrList.getLength() - 1);
      
    }
  }
  
  
  /**
   * One-shot form: the whole value is known, so it is stored as strData and the attribute is
   * closed at once.
   */
  void attribute(String prefix, String localpart, String uri, String strData1) 
  throws XSLException {

    if (currentState == MESSAGE) return;  

     startAttribute(prefix, localpart, uri);
     this.strData = strData1;
     currentDataType = STR_DATA;
     endAttribute(prefix, localpart, uri);
  } 

  /**
   * Stores the buffered text as the attribute's value and returns to START_ELEMENT so more
   * attributes or namespaces may follow.
   */
  void endAttribute(String prefix, String localpart, String uri) 
  throws XSLException{

    if (currentState != ATTRIBUTE) {
      if (currentState == MESSAGE) return;  
      err.error0(1900, 1); //Internal Error
    }

    currentState = START_ELEMENT;
    attrList.setValue(currentAttrIndex, getData());    
    currentDataType = NONE;
  }

  /*******************************************************************************
    *                                                                              *                
    *                              Processing Instructions                         *                
    *                                                                              *                
    *******************************************************************************/
 
  void startProcessingInstruction(String target) throws XSLException {
   
    // A pending start tag is emitted first, since a PI is content of that element.
    if (currentState == START_ELEMENT) {
      reportStartElement();
    } else if (currentState == MESSAGE) {
      return;  
    } else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(PI), stateToString(currentState));
    }

    currentState = PI;
    
  }


  /**
   * One-shot PI: the data is held as strData and handed to endProcessingInstruction.
   */
  void processingInstruction(String target, String strData1, int option) 
  throws XSLException {
    if (currentState == MESSAGE) return;  
	startProcessingInstruction(target);
    this.strData = strData1;
    currentDataType = STR_DATA;
    endProcessingInstruction(target, option);
  }
  
  
  /**
   * Forwards the buffered PI data. If it contains "?>", which would end the PI early, option 10
   * reports an error and emits nothing; any other option emits the data with each "?>" split by a
   * space.
   */
  void endProcessingInstruction(String target, int option) 
  throws XSLException{
  
    if (currentState != PI) {
      if (currentState == MESSAGE) return;  
      
      err.error0(1900, 1); //Internal Error
    }

    // The state is restored before getData and the handler calls, so a failing handler does not
    // leave the PI state open.
    currentState = ELEMENT;                  
	
    String val = getData();
	  
    int index = val.indexOf("?>");	
    if(index == -1){
	  try{
        xmlHandler.processingInstruction(target, val);
        if(extraHandler!=null){
        extraHandler.processingInstruction(target, val);
        flushExtraOut();}
        }catch(SAXException e){
			throw new XSLException(e.getMessage());
        }	 
    }
    else{
       if (option == 10)
            err.error1(1011,1,val);
       else{
        String val1 = convertIllegalPIChars(val);
        
        try{
           xmlHandler.processingInstruction(target, val1);
           if(extraHandler!=null){
           extraHandler.processingInstruction(target, val1);
           flushExtraOut();}
           }catch(SAXException e){
            throw new XSLException(e.getMessage());
        } 
          
    }

 }
}

	
  /**
   * Inserts a space after every '?' that is directly followed by '>'. Example: "a?>b" becomes "a?
   * >b". Each inserted space needs a following '>', so at most half the length is added; for
   * "?>?>" the result has 6 chars, exactly 4 * 1.5.
   */
  private String convertIllegalPIChars(String str){
    char[] orgCharArray = str.toCharArray();
    char[] finalCharArray = new char[(int)(orgCharArray.length * 1.5)];
    
    int finalCharIndex = 0;
    
    for(int i=0; i < orgCharArray.length; i++){
      if(orgCharArray[i] != '?'){ //ordinary
        finalCharArray[finalCharIndex++] = orgCharArray[i];
      }else{ //current char == '?'
          //if current char is the last char ,then it's ordinary
          //otherwise check the next char
          if((i!=orgCharArray.length-1) && (orgCharArray[i+1]== '>')){
            finalCharArray[finalCharIndex++] = orgCharArray[i];
            finalCharArray[finalCharIndex++] = ' ';  
          }else{ //ordinary 
            finalCharArray[finalCharIndex++] = orgCharArray[i];
          }
      }
    }
    
    return new String(finalCharArray,0,finalCharIndex);
    
  }


  /*******************************************************************************
   *                                                                              *                
   *                              Namespaces                                      *                
   *                                                                              *                
   *******************************************************************************/
  
  void startNamespace() throws XSLException {

    // A namespace node is accepted only while a start tag is pending; in any other state (except a
    // message) an error is reported, labelled as an attribute.
    if (currentState == START_ELEMENT) {
    } 
    else if (currentState == MESSAGE) {
      return;  
    }     
    else { 
      err.error2(1047, 1, stateToString(ATTRIBUTE), 
                    stateToString(currentState));
    }

    currentState = NAMESPACE;
                     
  }


  /**
   * Takes the buffered text as the URI and declares it only if both prefix and URI are non-empty
   * and the prefix begins with a valid name-start character; otherwise the node is dropped and the
   * state is restored.
   */
  void endNamespace(String prefix) throws XSLException {
    
    if (currentState != NAMESPACE) {
      if (currentState == MESSAGE) return;  
      err.error0(1900, 1); //Internal Error
    }

    currentState = START_ELEMENT;
    String nsURI = getData();                             
    
    if ((prefix.length() > 0) && (nsURI.length() > 0) && 
         XMLUtil.isFirstNameChar(prefix.toCharArray()[0])) {
        namespaceAttr(prefix, nsURI);
    }
  }


  /*******************************************************************************
   *                                                                              *                
   *                             Comment                                          *                
   *                                                                              *                
   *******************************************************************************/
  
  void startComment() throws XSLException {

    // A pending start tag is emitted first, since the comment belongs to that element's content.
    if (currentState == START_ELEMENT) {
      reportStartElement();
    } else if (currentState == MESSAGE) {
      return;  
    } else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(COMMENT), 
                    stateToString(currentState));
    }

    currentState = COMMENT;
             
  }


  /**
   * One-shot comment: the text is held as strData and passed to endComment.
   */
  void comment(String strData1, int option) throws XSLException {
      if (currentState == MESSAGE) return;  
      startComment();
      this.strData = strData1;
      currentDataType = STR_DATA;
      endComment(option);
  }

  
  /**
   * Forwards the buffered comment text to the lexical handler. Text containing "--" or ending in
   * "-" cannot be a valid comment: option 10 reports an error, and other options emit a spaced-out
   * copy.
   */
  void endComment(int option) throws XSLException {
    //Make sure we are in a comment state
    if (currentState != COMMENT) {
      if (currentState == MESSAGE) 
        return;
      err.error0(1900, 1); //Internal Error
    }
    
    currentState = ELEMENT;

	String val = getData();

	int index = val.indexOf("--");
	if (index == -1 && !val.endsWith("-")) {
	
		int len = val.length();
		// An empty comment with no dashes is dropped without any event.
		if(len == 0) return;
		// charData is reused as the output buffer and replaced only when the text is longer than
		// it.
		if (len > charData.length)
			charData = new char[len];
		val.getChars(0, len, charData, 0);
        
        try{
          lexHandler.comment(charData, 0, len);
          if(extraHandler!=null){
            extraHandler.comment(charData, 0, len);
            flushExtraOut();}
     }catch(SAXException e){
           throw new XSLException(e.getMessage());
       }
  }
  else{
    if (option == 10)
  		err.error1(1012,1,val);
    else{
      // charData becomes the converted array itself, and size is set to its length.
      charData = convertCommentString(val);
      size = charData.length;
      try{
         lexHandler.comment(charData, 0, charData.length);
         if(extraHandler!=null){
          extraHandler.comment(charData, 0, charData.length);
          flushExtraOut();}
        }catch(SAXException e){
			throw new XSLException(e.getMessage());
      }
           
  
    }
  }
  }
    
  /**
   * Puts a space after every '-' that is followed by another '-' and after a final '-'. Example:
   * "a--b-" becomes "a- -b- ". At most every character gains a space, so twice the length
   * suffices: "---" grows to 6 chars.
   */
  private char[] convertCommentString(String val){
    char[] orgCharArray = val.toCharArray();
    char[] finalCharArray = new char[orgCharArray.length*2];
    int finalCharIndex = 0;
    
    for(int i=0;i<orgCharArray.length; i++){
      if(orgCharArray[i] != '-'){ //ordinary
        finalCharArray[finalCharIndex++] = orgCharArray[i];
      }else { //current char == '-'
          //if current char is the last char ,then we need add one more space
          //otherwise check the next char
          if(i!=orgCharArray.length-1 && orgCharArray[i+1]=='-'){
            finalCharArray[finalCharIndex++] = orgCharArray[i];
            finalCharArray[finalCharIndex++] = ' ';  
          }else if(i==orgCharArray.length-1){
            finalCharArray[finalCharIndex++] = orgCharArray[i];
            finalCharArray[finalCharIndex++] = ' ';
          }else {
            finalCharArray[finalCharIndex++] = orgCharArray[i];
          }  
      }  
    }
    
    val = new String(finalCharArray,0,finalCharIndex);

    return val.toCharArray();
    
  }


  /*******************************************************************************
    *                                                                              *                
    *                              Message                                         *                
    *                                                                              *                
    *******************************************************************************/
  
  void startMessage() throws XSLException {
    // The current state is saved so endMessage can restore it; while in MESSAGE, structural events
    // return early and text is buffered as the message.
    previousState = currentState;
    currentState = MESSAGE;

  }

  void message(String strData1) throws XSLException {
    startMessage();
    this.strData = strData1;
    currentDataType = STR_DATA;
    endMessage();
  }

  void endMessage() throws XSLException {
    
    // ELEMENT is tolerated besides MESSAGE.
    if (currentState != MESSAGE && currentState != ELEMENT) {
      err.error0(1900, 1); //Internal Error
    }

    currentState = previousState;
    String message = getData();
    
    StringBuffer msgBuffer = new StringBuffer();
 
    Locator loc = (err.getLocator());
   
    String fileName = loc.getSystemId();
    int lineNum = loc.getLineNumber();
    int columnNum = loc.getColumnNumber();

    if (fileName != null) msgBuffer.append(fileName);
    
    // The location line is printed when both line and column are known (neither 0 nor -1), or else
    // when only a file name is available.
    if ((lineNum != 0 && columnNum != 0) && (lineNum!=-1 && columnNum!=-1)) {
      msgBuffer.append("<Line "+ lineNum +", Column "+ columnNum +">");
      msgBuffer.append(": ");
        System.out.println(msgBuffer.toString());
    }      
      else if (fileName != null) {
        msgBuffer.append(": ");
          System.out.println(msgBuffer.toString());

      }
            
    System.out.println("Message: " + message);
                 
   }
		    	                

  /*******************************************************************************
    *                                                                              *                
    *                             Character Data                                   *                
    *                                                                              *                
    *******************************************************************************/
  
void characters(String chars, boolean escape) throws XSLException {
    // Text at depth 0 inside xsl:document, before or after its root, has no element to belong to
    // and is reported as an error.
    if((ds == 1 || ds == 2) && ed == 0 ){
      err.error2(1047, 1, stateToString(TEXT), stateToString(DOCUMENT));
    }
    
    // Text ends the start tag, so the pending element is emitted and the state becomes element
    // content.
    if (currentState == START_ELEMENT) {
      reportStartElement();
      currentState = ELEMENT;
    }
    
    // In element content, text is forwarded at once; null and empty strings produce no event.
    if (currentState == ELEMENT) {
      if (chars == null) return;                    
      int len = chars.length();
      if (len == 0) return;                    
            
      if (len > charData.length) {
        charData = new char[len];
      }            
      chars.getChars(0, len, charData, 0);  
            
        try {
          // When escape is true, output escaping is turned off on a print driver or document
          // builder for just this call and turned back on afterwards; the second handler receives
          // the text before the primary one.
          if (escape) {
              if (xmlHandler instanceof XSLSAXPrintDriver)
                  ((XSLSAXPrintDriver)xmlHandler).setDisableOutEsc(true); 
              else if (xmlHandler instanceof XSLDocumentBuilder)
                  ((XSLDocumentBuilder)xmlHandler).setDisableOutEsc(true);    
          		 if(extraHandler!=null){
              if (extraHandler instanceof XSLSAXPrintDriver)
                  ((XSLSAXPrintDriver)extraHandler).setDisableOutEsc(true); 
              extraHandler.characters(charData, 0, len);
              flushExtraOut();}
              xmlHandler.characters(charData, 0, len);
              if(xmlHandler instanceof XSLSAXPrintDriver)
                  ((XSLSAXPrintDriver)xmlHandler).setDisableOutEsc(false);  
              else if(xmlHandler instanceof XSLDocumentBuilder)
                  ((XSLDocumentBuilder)xmlHandler).setDisableOutEsc(false);     
              if(extraHandler!=null){
                if(extraHandler instanceof XSLSAXPrintDriver)
                    ((XSLSAXPrintDriver)extraHandler).setDisableOutEsc(false);
              }    
          } else {
              xmlHandler.characters(charData, 0, len);
      		if(extraHandler!=null){
              extraHandler.characters(charData, 0, len);
              flushExtraOut();}
          }
        } catch (SAXException e) {
              throw new XSLException(e.getMessage());
        }
        
    } else {
      // Not in element content: buffer the text for the pending attribute, PI, comment, namespace or message
       switch(currentDataType) {
        // First piece of text: the string is kept by reference, with no copy.
        case NONE: 
                this.strData = chars;
                currentDataType = STR_DATA;
                break;

        // A second piece arrives: the stored string is copied into charData, then control falls
        // through to CHAR_DATA to append. Example: strData "ab" then "cd" leaves "abcd" with
        // charlen 4.
        case STR_DATA: 
                
                int len1 = strData.length();                    
                // Grows to double the capacity, or to the exact need if that is larger; no copy is
                // needed because the array is about to be overwritten from index 0.
                if (size < len1) {
                    size *= 2;
                    size = len1 > size ? len1 : size;
                    charData = new char[size];
                }
                strData.getChars(0, len1, charData, 0);
                charlen = len1;
                
        case CHAR_DATA:
                
                currentDataType = CHAR_DATA;
                
                int len2 = chars.length();
                int totalLen = charlen + len2;
                                
                // Example: with size 1024 and charlen 1000, appending 100 chars needs 1100, so
                // size becomes 2048 and the first 1000 chars are copied over.
                if (size < totalLen) {
                    size *= 2;
                    size = totalLen > size ? totalLen : size;
                    char[] tempChar = new char[size];
                    System.arraycopy(charData, 0, tempChar, 0, charlen);
                    charData = tempChar;
                }
                                                
                chars.getChars(0, len2, charData, charlen);
                charlen = charlen + len2;        
                break;                               
      }      
    }
  }

  /**
   * Same state handling as the String form, but in element content the caller's array range is
   * forwarded directly without being copied.
   */
  void characters(char[] chars, int start, int len, boolean escape) 
  throws XSLException {
    
    if((ds == 1 || ds == 2) && ed == 0 ){
      err.error2(1047, 1, stateToString(TEXT), stateToString(DOCUMENT));
    }
    
    if (currentState == START_ELEMENT) {
      reportStartElement();
      currentState = ELEMENT;
    
    } 
    
    if (currentState == ELEMENT) {
      try {
        if (escape) {
              if (xmlHandler instanceof XSLSAXPrintDriver)
                  ((XSLSAXPrintDriver)xmlHandler).setDisableOutEsc(true); 
              else if (xmlHandler instanceof XSLDocumentBuilder)
                  ((XSLDocumentBuilder)xmlHandler).setDisableOutEsc(true);    
        		 if(extraHandler!=null){
              if (extraHandler instanceof XSLSAXPrintDriver)
                  ((XSLSAXPrintDriver)extraHandler).setDisableOutEsc(true); 
              extraHandler.characters(chars, start, len);
              flushExtraOut();}

              xmlHandler.characters(chars, start, len);
              if(xmlHandler instanceof XSLSAXPrintDriver)
                  ((XSLSAXPrintDriver)xmlHandler).setDisableOutEsc(false);  
              else if(xmlHandler instanceof XSLDocumentBuilder)
                  ((XSLDocumentBuilder)xmlHandler).setDisableOutEsc(false);     
              if(extraHandler!=null){
                if(extraHandler instanceof XSLSAXPrintDriver)
                    ((XSLSAXPrintDriver)extraHandler).setDisableOutEsc(false);
              }    
          } else {
              xmlHandler.characters(chars, start, len);
                    if(extraHandler!=null){
              extraHandler.characters(chars, start, len);
              flushExtraOut();}
          }
          
      } catch (SAXException e) {
              throw new XSLException(e.getMessage());
      }
        
    } else {
            
       switch(currentDataType) {
            
        case NONE: 
            // Outside element content the text is copied into charData, since it must stay
            // available until getData reads it.
            currentDataType = CHAR_DATA;                                                
            if (size < len) {
              size *= 2;
              size = len > size ? len : size;
              charData = new char[size];                    				
            }
 
            System.arraycopy(chars, start, charData, 0, len);
         
            charlen = len;
            break;	
        // As in the String form: the stored string is copied into charData and control falls
        // through to append the new range.
        case STR_DATA: 
                
                int len1 = strData.length();                    
                if (size < len1) {
                    size *= 2;
                    size = len1 > size ? len1 : size;
                    charData = new char[size];
                }
                strData.getChars(0, len1, charData, 0);
                charlen = len1;
                
        case CHAR_DATA:
                
                currentDataType = CHAR_DATA;
                int totalLen = charlen + len;

                if (size < totalLen) {                    				
                    size *= 2;
                    size = totalLen > size ? totalLen : size;
                    char[] tempChar = new char[size];
                    System.arraycopy(charData, 0, tempChar, 0, charlen);
                    charData = tempChar;
                }
                
                System.arraycopy(chars, start, charData, charlen, len);
                charlen = charlen + len;        
                break;                               
      }      
    }
    
  }

  /*******************************************************************************
    *                                                                              *                
    *                             Misc                                             *                
    *                                                                              *                
    *******************************************************************************/
  
  void growNamespaceStack() {
    // Doubles the capacity of the per-element namespace marks, keeping the existing entries.
    int size = nspStack.length;           
    int[] newStack = new int[2*size];                        
    System.arraycopy(nspStack, 0, newStack, 0, size);                                                        
    nspStack = newStack;
  }
  
  /**
   * Gives the labels used in error messages; any state without a case here, such as NAMESPACE,
   * gives "".
   */
  String stateToString(int state){
    switch(state){
     case DOCUMENT: return "Document";
     case ELEMENT : return"Element"; 
     case START_ELEMENT: return "Start element";    
     case ATTRIBUTE: return "Attribute";  
     case PI: return "PI";                     
     case COMMENT : return "Comment";
     case MESSAGE : return "Message";
     case TEXT : return "Text";     
     default: return "";     

    }
   
  }
  
}
