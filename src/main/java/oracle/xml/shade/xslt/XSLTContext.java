/*
 * Holds the per-run state of an XSLT transformation on top of an XPath runtime context: the
 * context node, variable lookup, output of DOM nodes as events, whitespace stripping, grouping and
 * sorting stacks, object pools and debugger bookkeeping. reportNode walks a DOM subtree
 * recursively and replays it on eventHandler, sending text through isStrippedWS, which checks
 * srcSpaceStack first and spaceFilter second. Grouping values and grouping keys are kept on two
 * separate stacks that callers push and pop in step. reset drops the parser, grouping and error
 * state and then calls init, which clears variables and documents and allocates a new result
 * buffer. Hashtables, document builders and event handlers are reused through alloc/free pairs,
 * each pool capped at MAX_POOL_SIZE.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.xpath.XPathVariableResolver;

import oracle.xml.shade.jdwp.XSLJDWPEventValue4ContextNode;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDeclPI;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLText;
import oracle.xml.shade.scalable.PageManager;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xpath.XPathItem;
import oracle.xml.shade.xpath.XPathRuntimeContext;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ContentHandler;

public class XSLTContext extends XPathRuntimeContext
{
    /**
     * srcSpaceStack is created here rather than in init because init only clears it. noWSElem
     * starts true, so whitespace is preserved until setSpaceInfo installs a filter, and an index
     * of -1 marks the grouping stack as empty.
     */
    public XSLTContext()
    {
      srcSpaceStack = new Stack();
      noWSElem = true;
      grpvaluestackidx = -1;
      isJAXP = false;
    }

    boolean getOSBDebugMode(){
      return isOSBDebugMode;
    }

    //in debug mode, the instruction being executed reports trace events to the listener only if it has
    //line numbers (greater than 0) or the stack suggests that an instruction used in built-in mode needs to report such events
    boolean getOSBDebugNotInBuiltinMode(XSLNode node){
      // The call-stack test does not depend on isOSBDebugMode, so a node flagged by
      // includedInOSBDebugCallStack reports even when debug mode is off.
      if((isOSBDebugMode && node.getLineNumber()>0)||node.includedInOSBDebugCallStack())
        return true;
      else
        return false;
    }

    void setOSBDebugMode(boolean osbDebugMode){
      isOSBDebugMode = osbDebugMode;
    }

    void setOSBDebugContentHandler(XMLContentHandler osbDebugContentHandler){
      // A null argument leaves the previously set handler in place.
      if(osbDebugContentHandler!=null)
        this.osbDebugContentHandler = osbDebugContentHandler;
    }

    XMLContentHandler getOSBDebugContentHandler(){
      return osbDebugContentHandler;
    }

    void setOSBDebugListener(XSLTDebuggerTraceEventsListener listener){
      // A non-null listener also turns debug mode on; a null one changes neither field, so only
      // setOSBDebugMode(false) turns the mode off.
      if(listener!=null){
        osbDebuglistener = listener;
        isOSBDebugMode = true;
      }
    }

    XSLTDebuggerTraceEventsListener getOSBDebugListener(){
      return osbDebuglistener;
    }

    public XMLNode getContextNode() throws XSLException
    {
      // In debug mode, reading the context node also records it as a JDWP event value, so this
      // getter has a side effect.
      if (isInDebugMode()) {
        XSLJDWPEventValue4ContextNode valcn =
          new XSLJDWPEventValue4ContextNode(contextNode, this);
        valcn.add();
      }
      return contextNode;
    }

    public OXMLSequence getVariable(NSName name, int index)
    {
      // A non-negative index counts back from the top of the inherited varValues stack: with
      // varValuesIndex 5 and index 2 the slot read is varValues[3]. Index -2 looks the name up
      // among globals; any other negative index, or -2 before any global was set, gives null.
      if (index >= 0)
        return varValues[varValuesIndex-index];
      else if (globalVariables != null && index == -2)
        return (OXMLSequence)globalVariables.get(name);
      else
        return null;
    }

    /**
     * report characters to eventhandler
     */
    public void reportCharacters(String value, boolean doe) throws XSLException
    {
        // Without an event handler the characters are dropped silently.
        if (eventHandler != null)
            eventHandler.characters(value, doe);
    }

    /**
     * report node to eventhandler
     */
    public void reportNode(XMLNode node) throws XSLException
    {
        // An element is sent as startElement, then its attributes, then optionally its namespaces,
        // then each child recursively in document order, and finally endElement. Recursion depth
        // therefore equals the depth of the subtree.
        if (eventHandler == null) return;

        switch (node.getNodeType())
        {
        case XMLNode.ELEMENT_NODE:
            XMLElement elem = (XMLElement)node;

            eventHandler.startElement(elem.getQName());

            NamedNodeMap attrs = elem.getAttributes();
            if (attrs != null)
            {
              int len = attrs.getLength();
              for (int i = 0; i < len; i++)
                reportNode((XMLNode)attrs.item(i));
            }

            // reportNS is false only while reportNode(node, false) runs; in that case the
            // copyNamespaces step is skipped.
            if (reportNS) {
              XSLNode xslnode = new XSLNode();
              xslnode.copyNamespaces(elem, eventHandler);
            }

            XMLNode child = (XMLNode)elem.getFirstChild ();

            for(; child!=null; child = (XMLNode)child.getNextSibling())
              reportNode (child);

            eventHandler.endElement();
        break;

        case XMLNode.ATTRIBUTE_NODE:
            XMLAttr attr = (XMLAttr)node;
            // A prefixed declaration such as xmlns:a="u" is sent as a namespace for prefix a, a
            // default one such as xmlns="u" is sent with an empty prefix, and every other
            // attribute is sent as an ordinary attribute. equals is called on the prefix, so the
            // prefix must be non-null.
            if (attr.getNodePrefix().equals("xmlns"))
            {
              /* xmlns attr */
              eventHandler.namespaceAttr(attr.getNodeLocalName(),
                                         attr.getNodeValue());
            }
            else
            {
              if (attr.getNodeLocalName().equals("xmlns"))
                eventHandler.namespaceAttr("", attr.getNodeValue());
              else
                eventHandler.attribute(attr.getNodePrefix(),
                           attr.getNodeLocalName(),
                           attr.getNamespace(),attr.getNodeValue());
            }
          break;

        case XMLNode.TEXT_NODE:
          boolean doe = false;
          // The disable-output-escaping flag is stored on the node as a Boolean property; when it
          // is absent the text is escaped.
          Object obj = node.getProperty("oracle.xml.disable-output-escaping");
          if (obj != null)
            doe = ((Boolean)obj).booleanValue();

          // A whitespace-only text node that is stripped is still reported, but as a characters
          // event with no content.
          eventHandler.characters(getStripStringVal((XMLText)node), doe);
        break;

        case XMLNode.CDATA_SECTION_NODE:
          // CDATA content is reported as ordinary characters with escaping left on.
          String str = node.getNodeValue();
          eventHandler.characters(str, false);
          break;

        case XMLNode.PROCESSING_INSTRUCTION_NODE:
          // The XML declaration is held as a processing-instruction node and is skipped, so it is
          // never echoed as a PI.
          if(!(node instanceof XMLDeclPI))
            eventHandler.processingInstruction(node.getNodeName(), node.getNodeValue(), version);
        break;

        case XMLNode.COMMENT_NODE:
          eventHandler.comment(node.getNodeValue(), version);
        break;

        case XMLNode.DOCUMENT_FRAGMENT_NODE:
        case XMLNode.DOCUMENT_NODE:
          // Documents and fragments produce no wrapper events, only their children. The
          // declaration node is skipped only when it is the first child.
          XMLNode cld = (XMLNode)node.getFirstChild();

          if(cld instanceof XMLDeclPI)
              cld = (XMLNode)cld.getNextSibling();

          for(; cld != null; cld = (XMLNode)cld.getNextSibling())
                reportNode(cld);
        break;
        default:
            break;
        }
    }

    String getStripStringVal(XMLText node) throws XSLException
    {
        // Returns no text when isStrippedWS says the node is stripped, and the node's value
        // otherwise.
        String retval = "";
        if (!isStrippedWS(node))
          retval = node.getNodeValue();

        return retval;
    }

    public XMLError getError()
    {
      // Created on first use, so callers never receive null.
      if (err == null)
        err = new XMLError();

      return err;
    }

    public void setError(XMLError err)
    {
      this.err = err;
    }

    public void removeWhiteSpace(OXMLSequence seq)
         throws XSLException
    {
      // The sequence is cast to XPathSequence, so the argument must be one. Each item whose node
      // is stripped whitespace is removed from the sequence in place.
      for (XPathItem item = ((XPathSequence )seq).getFirstItem() ;
           item != null; item = item.nextItem)
        if (isStrippedWS(item.getNode()))
          ((XPathSequence )seq).removeItem(item);
    }

   /**
    * Clear all
    */
    public void init() {
        // Restores the defaults for a new run. The result buffer is reallocated at 100 chars every
        // time, so anything held in the old buffer is lost.
        super.init();
        emptyoxmlseq = null;
        grpvaluestackidx = -1;
        globalVariables = null;
        documentTable = null;
        srcSpaceStack.clear();
        isExtElemErr = false;
        initResultArray(100);
    }

    void initResultArray(int size) {
      resultArraySize = size;
      // Allocates a new buffer of the given size and discards the old one.
      resultArray     = new char[resultArraySize];
    }

    public void reset() {
      super.reset();
      if (parser != null)
        parser.reset();

      spaceFilter = null;
      noWSElem = true;

      // Each grouping sequence is reset separately, and an XQException from one is ignored so that
      // the others are still reset before the array is dropped.
      if (grpvaluestack != null) {
        int len = grpvaluestack.length;
        for (int i = 0; i < len; i++) {
          if (grpvaluestack[i] != null) {
            try {
              grpvaluestack[i].reset();
            } catch (XQException e) {
            }
          }
        }
        grpvaluestack = null;
      }

      curgrpkeys = null;
      err = new XMLError();
      attrset = null;
      // init runs last, so its defaults (grouping index -1, a new result buffer, cleared tables)
      // hold after every reset.
      init();
    }

    int getResultArraySize() {
      return resultArraySize;
    }


    char[] getResultArray() {
      return resultArray;
    }

    public void setStyleSheet(XSLStylesheet xslSheet) throws XSLException
    {
        this.xsl = xslSheet;
    }

    public XSLStylesheet getStyleSheet()
    {
        return xsl;
    }


    public DecimalFormatSymbols getDecimalFormat(NSNameImpl formatName)
        throws XSLException
    {
        // Delegates to the stylesheet, so setStyleSheet must have been called first.
        return xsl.getDecimalFormat(formatName);
    }

    public DecimalFormatSymbols getDecimalFormat() throws XSLException
    {
      return xsl.getDecimalFormat();
    }

    public OXMLSequence getKeyNodes(NSName keyName, String keyValue,
         XMLNode node) throws XSLException
    {
      // Returns null when the stylesheet defines no key with this name.
      XSLKey key = xsl.getKey(keyName);
      if (key == null)
        return null;

      try {
        return key.getMatchingNodes(this, keyValue, node);
      } catch (XQException e) {
        // An XSLException wrapped inside the XQException is rethrown unchanged. Any other error is
        // mapped to an XSLT message: by its XPath error id when one exists, or else by message
        // number 23002.
        Throwable error = e.getException();
        if (error != null && error instanceof XSLException)
          throw (XSLException)error;

        String msg = null;
        String code = XMLError.getXPathErrorID(e.getErrorCode());
        if (code != null)
          msg   = err.getMessage(new Integer(code).intValue());
        else
          msg   = err.getMessage(23002);

        throw new XSLException(msg);
      }
    }

    public XMLElement getDocument(URL url) throws XSLException
    {
      // Documents are cached by URL; the table exists only after the first addDocument, and until
      // then every lookup misses.
      if (documentTable == null)
        return null;

      return (XMLElement)documentTable.get(url);
    }

    public void addDocument(URL url, XMLElement domdoc)
      throws XSLException
    {
      // Adding a URL a second time replaces the cached element.
      if (documentTable == null)
        documentTable = new Hashtable(20);

      documentTable.put(url, domdoc);
    }

    void setCurrentTmpl(int idx) throws XSLException
    {
       this.currentTmpl = idx;
    }

    int getCurrentTmpl() throws XSLException
    {
       return currentTmpl;
    }

    void setGlobalVariable(NSName nsname, OXMLSequence seq)
    {
      // The table is created on first use; setting the same name again replaces the earlier value.
      if (globalVariables == null)
        globalVariables = new Hashtable(20);

      globalVariables.put(nsname, seq);
    }

    XSLTDebuggerTraceEventVars getOSBDebugCurrentVar(){
      // Returns the top entry of the debug variable stack, or null when the stack is empty.
      if(osbDebugVars==null || osbDebugVarsIndex==0)
        return null;
      else
        return osbDebugVars[osbDebugVarsIndex-1];
    }

    /**
     * Scans the debug variable stack from bottom to top, where eventIndex is an entry's distance
     * from the top (0 for the top). Only when fromIndex is -1 is the limit computed, as params
     * plus variables in scope; otherwise the limit stays 0 and only globals pass. Example: with 3
     * entries and a limit of 2, the bottom entry (eventIndex 2) is rejected and the upper two are
     * then tested against the node.
     */
    Stack<XSLTDebuggerTraceEventVars> getOSBDebugInScopeVars(XSLNode node, int fromIndex){
      if(osbDebugVars==null || osbDebugVarsIndex==0)
        return null;
      Stack<XSLTDebuggerTraceEventVars> result = new Stack<XSLTDebuggerTraceEventVars>();
      int paramNum = 0, varNum = 0;
      if(fromIndex==-1){
        varNum          = getInScopeVarsNumber(node);
        paramNum        = getInScopeParamsNumber(node);
      }
      for(int i=0; i<osbDebugVarsIndex; i++){
        XSLTDebuggerTraceEventVars ev = osbDebugVars[i];
        int eventIndex = osbDebugVarsIndex-i-1;
          if(isInScopeVar(ev, eventIndex, paramNum + varNum, node))
            result.push(ev);
      }
      return result;
    }
    private boolean canHoldParams(XSLNode node){
      // Lists the instruction kinds that declare params: apply-imports, apply-templates,
      // call-template, function, next-match and template.
      if(node instanceof XSLApplyImport || node instanceof XSLApplyTemplates || node instanceof XSLCallTemplate ||
          node instanceof XSLFunction ||node instanceof XSLNextMatch || node instanceof XSLTemplate)
        return true;
      else
        return false;
    }
    private int getInScopeParamsNumber(XSLNode node){
      // Starts at the node itself and climbs to the nearest node that can hold params, then
      // returns its nParams; with no such ancestor the result is 0.
      XSLNode parent = node;
      while(parent!=null && canHoldParams(parent)==false)
        parent = parent.parent;
      if(parent==null)
        return 0;
      return parent.nParams;
    }
    private int getInScopeVarsNumber(XSLNode node){
      //stop at the nearest node which has variables: its count stands
      XSLNode parent = node;
      // Climbs to the nearest node with a non-zero nVars. Its variable map is then checked, and
      // entries named param are subtracted: nVars 5 with 2 params gives 3. A missing or empty map
      // gives 0 even when nVars is positive.
      while(parent!=null && parent.nVars==0)
        parent = parent.parent;
      if(parent==null)
        return 0;
      HashMap map = parent.getVarHash();
      //nVars also counts params, so we need to exclude them
      if(map==null || map.size()==0)
        return 0;
        int paramsNumber = 0;
        for(Object obj: map.values()){
          if(((XSLVariable)obj).localName.equals("param")==true)
            paramsNumber++;
        }
        return parent.nVars - paramsNumber;
    }
    //if it's a global variable, report it
    //else, check if it in the proper scope: we need to check if the variable is declared before or after the instruction
    private boolean isInScopeVar(XSLTDebuggerTraceEventVars ev, int osbEventindex, int nVars, XSLNode osbNodeLastExecuted){
      if(ev.getIsGlobal()==true)
        return true;
      // A non-global entry at or beyond the limit, counted from the top, is out of scope.
      if(nVars<=0 || osbEventindex>=nVars)
        return false;
      // If the last node is a param, it only sees entries whose index is below its getParamPos. A
      // function node sees no locals. Any other variable or instruction sees every entry within
      // the limit.
      if((osbNodeLastExecuted instanceof XSLVariable && osbNodeLastExecuted.localName.equals("param") &&
            osbEventindex<(((XSLVariable)osbNodeLastExecuted).getParamPos())) ||
          (!(osbNodeLastExecuted instanceof XSLVariable) && !(osbNodeLastExecuted instanceof XSLFunction)) ||
          (osbNodeLastExecuted instanceof XSLVariable && !osbNodeLastExecuted.localName.equals("param")))
        return true;
      else
        return false;
    }
    private void printXSLTDebuggerTraceEventVars(XSLTDebuggerTraceEventVars ev){
      // Writes line:localName to standard output.
      System.out.println(ev.getLine() + ":" + ev.getName().getLocalName());
    }
    void pushOSBDebugVar(XSLTDebuggerTraceEventVars var){
      // The stack starts with 256 slots and doubles when full, so pushing the 257th entry copies
      // 256 entries into a 512-slot array.
      if(osbDebugVars==null)
        osbDebugVars = new XSLTDebuggerTraceEventVars[256];
      if(osbDebugVarsIndex==osbDebugVars.length){
        XSLTDebuggerTraceEventVars tmp[] = new XSLTDebuggerTraceEventVars[osbDebugVars.length*2];
        System.arraycopy(osbDebugVars, 0, tmp, 0, osbDebugVars.length);
        osbDebugVars = tmp;
      }
      osbDebugVars[osbDebugVarsIndex++] = var;
    }

    void popOSBDebugVar(int n){
      // Only moves the index down, without a bounds check, so n must not exceed the entries
      // pushed. Popped entries stay in the array until a later push overwrites them.
      osbDebugVarsIndex = osbDebugVarsIndex-n;
    }
    
    public Hashtable getGlobalVariables()
    {
      return globalVariables;
    }

    void setSrcWhiteSpaceMode(boolean preserve)
       throws XSLException
    {
      // Pushed flags nest: the innermost one overrides spaceFilter in isSrcWhiteSpacePreserving.
      srcSpaceStack.push(new Boolean(preserve));
    }

    void resetSrcWhiteSpaceMode() throws XSLException
    {
      // Popping an empty stack is tolerated and does nothing.
      if (!srcSpaceStack.empty())
        srcSpaceStack.pop();
    }

    boolean isSrcWhiteSpaceMode() throws XSLException
    {
      return false;
    }

    void setSpaceInfo(FastVector property)
    {
      // A null or empty property list leaves noWSElem true and the filter unchanged, so all source
      // whitespace is still preserved.
      if (property != null && property.size() != 0)
      {
        spaceFilter = new XMLStreamFilter();
        spaceFilter.setWSProperty(property);
        noWSElem    = false;
      }
    }

    boolean isSrcWhiteSpacePreserving(XMLElement node)
      throws XSLException
    {
      // The order of checks is: the innermost pushed flag, then preserve-all when no filter is
      // set, then the filter keyed by the element's namespace and local name.
      if (!srcSpaceStack.empty())
        return ((Boolean)srcSpaceStack.peek()).booleanValue();

      if (noWSElem)
        return true;

      // nsname is one shared scratch name that is overwritten on every call.
      nsname.setNamespace(node.getNamespace());
      nsname.setLocalName(node.getNodeLocalName());

      return spaceFilter.preserveNodeWS(nsname);
    }

    /**
     * Returns parser
     */
    public DOMParser getParser()
    {
      // The parser is created and configured once; whitespace is kept at parse time so that
      // stripping can be decided later through isStrippedWS.
      if (parser == null) {
        parser = new DOMParser();
        parser.retainCDATASection(false);
        parser.setPreserveWhitespace(true);
      }
      return parser;
    }


    /**
     * Set to use PageManager for variables
     */
    void setPageManager(PageManager pm)
    {
      pageMgr = pm;
    }

    /**
     * Accessor to the PageManager
     */
    PageManager getPageManager()
    {
      return pageMgr;
    }

    /**
     * Accessor to Eventhandler
     */
    XSLEventHandler getEventHandler() throws XSLException
    {
      return eventHandler;
    }

    public void setEventHandler(XSLEventHandler eventHandler)
       throws XSLException
    {
      this.eventHandler = eventHandler;
    }

  /**
   * Tells whether the node is a whitespace text node that is to be stripped.
   * @param node DOM node
   * @return boolean if true, the node is stripped
   * @throws XSLException
   */
  public boolean isStrippedWS(XMLNode node) throws XSLException
  {
    // Only whitespace-only text directly under an element can be stripped; such text under a
    // document node, or with no parent, is always kept.
    if (node.getNodeType() == XMLNode.TEXT_NODE &&
        ((XMLText)node).isWhiteSpaceNode())
    {
      Node parent = node.getParentNode();
      if( parent != null && parent.getNodeType() == XMLNode.ELEMENT_NODE &&
          !isSrcWhiteSpacePreserving((XMLElement)parent))
        return true;
    }

    return false;
  }

  Hashtable allocHashtable() {
    // The pool array is created on first allocation. Pooled tables are taken from the top, and
    // when the pool is empty a new table with capacity 20 is made.
    if (hashTablePool == null) {
      hashTablePool = new Hashtable[MAX_POOL_SIZE];
    }
    if (hashTablePoolSize == 0)
      return new Hashtable(20);
    else
      return hashTablePool[--hashTablePoolSize];
  }

  void freeHashtable(Hashtable hashtable) {
    // Call only after allocHashtable has run once, since that creates the pool array. When the
    // pool is full the table is dropped; otherwise it is cleared, so the next allocation gets an
    // empty table.
    if (hashTablePoolSize >= MAX_POOL_SIZE)
      return;

    hashtable.clear();
    hashTablePool[hashTablePoolSize++] = hashtable;
  }

  XSLDocumentBuilder allocXSLDocumentBuilder() {
    if (docBuilderPool == null) {
      docBuilderPool = new XSLDocumentBuilder[MAX_POOL_SIZE];
    }
    if (docBuilderPoolSize == 0) {
      // Only new builders consult domKind: the connection is passed only for the THICK kind. A
      // pooled builder keeps the kind it was created with.
      if ("oracle.xml.shade.parser.XMLDocument.THICK".equals(domKind)) {
        return new XSLDocumentBuilder(domConn);
      } else {
        return new XSLDocumentBuilder();
      }
    } else {
      return docBuilderPool[--docBuilderPoolSize];
    }
  }

  void freeXSLDocumentBuilder(XSLDocumentBuilder docBuilder) {
    if (docBuilderPoolSize >= MAX_POOL_SIZE)
      return;

    // The builder is reset before pooling, so the next allocation starts from a clean state.
    docBuilder.reset();
    docBuilderPool[docBuilderPoolSize++] = docBuilder;
  }

  XSLEventHandler allocXSLEventHandler() {
    if (eventHndlPool == null) {
      eventHndlPool = new XSLEventHandler[MAX_POOL_SIZE];
    }
    if (eventHndlPoolSize == 0)
      return new XSLEventHandler();
    else
      return eventHndlPool[--eventHndlPoolSize];
  }

  void freeXSLEventHandler(XSLEventHandler eventHandler) {
    if (eventHndlPoolSize >= MAX_POOL_SIZE) {
      return;
    }
    try {
      // An XSLException from the reset is ignored and the handler is pooled anyway.
      eventHandler.reset(null, null, this);
    } catch (XSLException e) {
    }
    eventHndlPool[eventHndlPoolSize++] = eventHandler;
  }

  public OXMLSequence peekExprValue4Grouping(){
    if(this.debug)
      printExprValue4Grouping();
    // When the stack is empty, one shared empty sequence is returned; the same instance is reused
    // until init clears it.
    if(grpvaluestackidx<0){
      if(emptyoxmlseq==null)
        emptyoxmlseq = new XPathSequence(this);
      return emptyoxmlseq;
      }
    else
      return grpvaluestack[grpvaluestackidx];
  }

  public OXMLSequence peekExprValue4Grouping(int inslevelidx){
    if(this.debug)
      printExprValue4Grouping();
    // The level counts down from the top: with index 3 and level 1, slot 2 is returned. When there
    // are fewer levels, the shared empty sequence is returned instead.
    if(grpvaluestackidx<inslevelidx){
      if(emptyoxmlseq==null)
        emptyoxmlseq = new XPathSequence(this);
      return emptyoxmlseq;
      }
    else
      return grpvaluestack[grpvaluestackidx-inslevelidx];
  }


  public OXMLSequence popExprValue4Grouping(){
    if(this.debug)
      printExprValue4Grouping();
    // There is no emptiness check, so a matching push must have come first. The slot is cleared so
    // that the array does not keep the popped sequence alive.
    OXMLSequence retval = grpvaluestack[grpvaluestackidx];
    grpvaluestack[grpvaluestackidx] = null;
    grpvaluestackidx--;
    return retval;
  }

  void printExprValue4Grouping(){
    if(!this.debug)
    return;
    int tmpidx = grpvaluestackidx;
    while(tmpidx>=0){
      System.out.println("grpvaluestackidx started: "+tmpidx);
      // Iterates a clone, so the stored sequence keeps its own position.
      XPathSequence xpathseq = (XPathSequence)(grpvaluestack[tmpidx].clone());
      while(xpathseq.next()){
        XMLNode node = XPathSequence.nextNode(xpathseq);
        try{
          node.print(System.out);
        }catch(IOException ioe){
        }
      }
      System.out.println("grpvaluestackidx finished: "+tmpidx);
      tmpidx--;
    }
  }

  OXMLSequence pushExprValue4Grouping() throws XQException{
    // The first push allocates 16 slots. The 17th push reaches index 16, which equals the
    // capacity, so the array doubles to 32 before the new sequence is stored.
    if(grpvaluestack==null)
      initializeGroupingSize();
    grpvaluestackidx++;
    if(groupingsize==grpvaluestackidx)
      enlargeGroupingSize();
    XPathSequence retval = new XPathSequence(this);
    grpvaluestack[grpvaluestackidx] = retval;
    if(this.debug)
      printExprValue4Grouping();
    return retval;
  }

  void pushExprValue4Grouping(OXMLSequence seq) throws XQException{
    if(grpvaluestack==null)
          initializeGroupingSize();
    grpvaluestackidx++;
    if(groupingsize==grpvaluestackidx)
          enlargeGroupingSize();
    // Stores the caller's sequence under the same growth rule as the no-argument push.
    grpvaluestack[grpvaluestackidx] = seq;
  }
  private void initializeGroupingSize(){
      // The array is created as XPathSequence[], so every sequence stored in it must be an
      // XPathSequence or the store throws ArrayStoreException.
      grpvaluestack = new XPathSequence[groupingsize];
  }
  private void enlargeGroupingSize(){
      // Copies all current slots before doubling groupingsize; the two must change together.
      int newgrpsize = groupingsize*2;
    XPathSequence[] tmparr = new XPathSequence[newgrpsize];
      System.arraycopy(grpvaluestack, 0, tmparr, 0, groupingsize);
      grpvaluestack=tmparr;
      groupingsize = newgrpsize;
    }

  void pushCurrentGroupingKey(XPathItem xpathitem){
    // The key stack is created on first push and is separate from the value stack.
    if(curgrpkeys==null)
      curgrpkeys = new Stack<XPathItem>();
    curgrpkeys.push(xpathitem);
  }

  public XPathItem popCurrentGroupingKey(){
    // There is no null check, so this must follow at least one pushCurrentGroupingKey.
    return curgrpkeys.pop();
  }

  public XPathItem peekCurrentGroupingKey(){
    if(curgrpkeys==null)
      return null;
    return curgrpkeys.peek();
  }

  public XPathItem peekCurrentGroupingKey(int inslevel){
    // Level 0 is the top: with 3 keys, level 2 reads the bottom key at index 0.
    int currentsize = curgrpkeys.size();
    return curgrpkeys.get(currentsize-1-inslevel);
  }

  void clearCurrentGroupingKey(int num){
    // Emptiness is tested only once, so num must not exceed the number of keys present, and at
    // least one key must have been pushed.
    if(curgrpkeys.isEmpty()==false){
      for(int i=0;i<num;i++)
        popCurrentGroupingKey();
    }
  }

  void setSortingGroup(boolean bvalue, int number){
    issortinggroup = bvalue;
    // false discards all groups; true replaces any earlier groups with number new empty sequences.
    if(issortinggroup==false){
      sortinggrps = null;
    }else{
      sortinggrps = new XPathSequence[number];
      for(int i=0; i<number;i++)
        sortinggrps[i] = new XPathSequence(this);
    }
  }

  public boolean isSortingGroup(){
    return issortinggroup;
  }

  OXMLSequence addSortingGroupData(int idx){
    // Returns the same slot as getSortingGroupData; idx must be below the number last passed to
    // setSortingGroup.
    return sortinggrps[idx];
  }

  public OXMLSequence getSortingGroupData(int idx){
    return sortinggrps[idx];
  }

  void setSortingGrpIdx(int idx){
    sortinggrpidx = idx;
  }

  public int getSortingGrpIdx(){
    return sortinggrpidx;
  }

  void setIsExtElemErr(boolean isexterr){
    isExtElemErr = isexterr;
  }

  boolean getIsExtElemErr(){
    return isExtElemErr;
  }

  /** Report Node only */
  void reportNode(XMLNode node, boolean onlyNode) throws XSLException
  {
    // The flag applies only during this call and is then set back to true.
    reportNS = onlyNode;
    reportNode(node);
    reportNS = true;
  }

  void setSecure(boolean isSecure)
  {
    this.isSecure = isSecure;
  }

  public boolean isSecure()
  {
    return isSecure;
  }

  /**
   * Debugger stacks of instruction nodes and names, created on first push; each pop needs a
   * matching earlier push.
   */
  Stack jdwpElementNodes, jdwpElementNames;

  void setJDWPContentHandler(ContentHandler jdwphdl)
  {
    this.jdwphdl = jdwphdl;
  }

  ContentHandler getJDWPContentHandler()
  {
    return jdwphdl;
  }

  void pushCurrentElementNode(XSLNode elem)
  {
    if (jdwpElementNodes == null) {
      jdwpElementNodes = new Stack();
    }
    jdwpElementNodes.push(elem);
  }

  XSLNode popCurrentElementNode()
  {
    return (XSLNode)jdwpElementNodes.pop();
  }

  void pushCurrentElementIName(String iname)
  {
    if (jdwpElementNames == null) {
      jdwpElementNames = new Stack();
    }
    jdwpElementNames.push(iname);
  }

  String popCurrentElementIName()
  {
    return (String)jdwpElementNames.pop();
  }

  ContentHandler jdwphdl;
  private Stack<XSLAttributeSet> attrset;

  void pushAttrSet(XSLAttributeSet atrnode)
  {
    // The stack is created on first push; isInAttrSet lets callers check whether a set is already
    // on it.
    if (attrset == null) {
      attrset= new Stack<XSLAttributeSet>();
    }
    attrset.push(atrnode);
  }

  void popAttrSet()
  {
    attrset.pop();
  }

  boolean isInAttrSet(XSLAttributeSet node)
  {
      if (attrset == null || attrset.isEmpty()) {
          return false;
      } else {
          // Membership is found by a linear search using equals.
          return attrset.contains(node);
      }
  }

  void setConnection(Connection con)
  {
    domConn = con;
  }

  void setDOMKind(String kind)
  {
    domKind = kind;
    // null falls back to the THIN kind, which allocXSLDocumentBuilder treats as non-THICK.
    if (domKind == null)
      domKind ="oracle.xml.shade.parser.XMLDocument.THIN";
  }

  void setIsJAXP(boolean b)
  {
    isJAXP = b;
  }

  boolean getIsJAXP()
  {
    return isJAXP;
  }


  private boolean inSequence = false, streaming = true;

  private boolean reportNS = true, isExtElemErr = false;

  private Hashtable[]            hashTablePool;
  private XSLDocumentBuilder[]   docBuilderPool;
  private XSLEventHandler[]      eventHndlPool;
  private int                    hashTablePoolSize, docBuilderPoolSize,
                                 eventHndlPoolSize;
  int                        currentTmpl;
  XSLEventHandler            eventHandler;

  Hashtable                  eventHandlerSet;
  /** true if no whitespace-stripping information was set for the source
   *  elements
   */
  private boolean                noWSElem;

  /**
   * Name used for whitespace lookups of source elements.
   */

  private NSNameImpl                 nsname = new NSNameImpl();

  /**
   * Filter for whitespace
   */
  private XMLStreamFilter        spaceFilter;
  /**
   * Holds Boolean preserve flags, innermost on top.
   */
  private Stack            srcSpaceStack;
  private Hashtable        globalVariables;
  private Hashtable        documentTable;
  private Hashtable                  nsTable;


  public DOMParser           parser;


  private PageManager        pageMgr;

  public XSLStylesheet       xsl;

  /**
   * Error
   */
  XMLError                   err           = new XMLError();
  //the initial size for the sizes of grouping values array
  private int groupingsize = 16;
  //grouping always happens on a oxmlsequence, so we need a stack of oxmlsequence
  private OXMLSequence[] grpvaluestack;
  //grouping values or patterns can be composed of multiple keys
  private Stack<XPathItem>   curgrpkeys;
  private boolean issortinggroup = false;
  private XPathSequence[] sortinggrps = null;
  private int sortinggrpidx = 0;

  int valueStackIndex;

  /**
   * Index of the top grouping value; -1 means empty.
   */
  int grpvaluestackidx = -1;
  OXMLSequence emptyoxmlseq;

  /**
   * Variable resolver for XPath variables.
   */
  private XPathVariableResolver varResolver;

  /**
   * jaxp uri resolver
   */
  private URIResolver uriResolver;

  /** A connection field, used to build documents of the
   * oracle.xml.shade.parser.XMLDocument.THICK kind.
   */
  private Connection domConn;

  /** A String that specifies the kind of document built by the document
   * builders, such as oracle.xml.shade.parser.XMLDocument.THIN or
   * oracle.xml.shade.parser.XMLDocument.THICK.
   * Defaults to oracle.xml.shade.parser.XMLDocument.THIN.
   */
  private String domKind;
  private boolean isJAXP;

  private boolean isSecure;

  /**
   * Scratch character buffer whose length is resultArraySize, as set by initResultArray.
   */
  private char[]  resultArray;
  private int     resultArraySize;

  /**
   * Static, so the same cap applies to each of the three pools in every context.
   */
  private static int MAX_POOL_SIZE = 16;

}
