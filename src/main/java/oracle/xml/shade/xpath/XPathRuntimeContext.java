/*
 * Holds the runtime state for XPath evaluation. It tracks the context node, item, size and
 * position, a stack of reusable sequences for intermediate expression values, and a variable stack
 * addressed back from its top. It also keeps a free list of pooled items, a source context per
 * source root, and caches for namespace nodes, computed values and streamed values. Evaluators
 * call pushExprValue, fill the sequence, and pop the same count, so pushes and pops must stay
 * balanced. init clears the per-run indexes and tables, while reset also rebuilds the value stack,
 * the item pool and the node lists before calling init.
 */
package oracle.xml.shade.xpath;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.scalable.PageManagerPool;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNamespace;
import oracle.xml.shade.xslt.XSLSourceContext;
import oracle.xml.shade.xslt.XSLTDebuggerTraceEventVars;
import oracle.xml.shade.xslt.XSLTDebuggerTraceEventsListener;

public class XPathRuntimeContext
                                      implements OXMLFunctionContext, XSLConstants {
  /**
   * Starts with ten prebuilt sequences on the value stack and index -1, which means the stack is
   * empty.
   */
  public XPathRuntimeContext() {

    sourceContext = new Hashtable(20);
    valueStackSize = 10;
    valueStackIndex = -1;
    valueStack = new XPathSequence[valueStackSize];
    for (int i = 0; i < valueStackSize; ++i) {
      valueStack[i] = new XPathSequence(this);
    }
    varValuesIndex = 0;
    osbDebugVarsIndex = 0;
    baseUrl = null;
    streamValues = new HashMap(64);

    // The pool begins with a single sentinel item where first equals last, which allocItem reads
    // as no free items.
    firstFreeItem = lastFreeItem = new XPathItem();
    firstFreeItem.setContext(this);
  }

  /**
   * numberFormat is rebuilt here, but getDecimalFormatSymbols caches its result on the first call,
   * so the symbols follow the locale that was set before that call.
   */
  public void setDecimalFormatLocale(java.util.Locale dfLocale) {
    this.dfLocale = dfLocale;
    setNumberFormat(dfLocale);
  }

  Locale getDecimalFormatLocale() {
    return dfLocale;
  }

  /**
   * Built lazily from dfLocale, which is Locale.US unless set. NaN and infinity are always written
   * as "NaN" and "Infinity", whatever the locale.
   */
  DecimalFormatSymbols getDecimalFormatSymbols() {
    if (DFS != null)
      return DFS;
    
    DFS = new DecimalFormatSymbols(dfLocale);
    DFS.setNaN("NaN");
    DFS.setInfinity("Infinity");

    return DFS;
  }

  /**
   * Grouping is turned off and up to 100 fraction digits are allowed, so under Locale.US the value
   * 1234.5 formats as "1234.5" rather than "1,234.5".
   */
  void setNumberFormat(Locale l) {
    numberFormat = (DecimalFormat)DecimalFormat.getInstance(l);
    numberFormat.setGroupingUsed(false);
    numberFormat.setMaximumFractionDigits(100); 
  }
  
  public DecimalFormat getNumberFormat() {
    // When no locale was ever set, falls back to Locale.US with the same grouping and fraction
    // settings.
    if (numberFormat == null) {
      numberFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
      numberFormat.setGroupingUsed(false);
      numberFormat.setMaximumFractionDigits(100);
    }
    return numberFormat;
  }

  public XMLNode getContextNode() throws XSLException {
    return contextNode; 
  }
  public XMLNode getJDWPContextNode() throws XSLException {
    return contextNode;
  }
  
  XPathContext getXPathContext() {
    return jxContext; 
  }
  
  void setXPathContext(XPathContext ctx) {
    jxContext = ctx;
  }

  public int getContextSize()
  {
    return contextSize;
  }

  public int getContextPosition()
  {
    return contextPos;
  }

  public void setVarResolver(javax.xml.shade.xpath.XPathVariableResolver varResolver) {
    this.varResolver = varResolver;
  }

  public void setXMLSchema(XMLSchema schema) {
    this.schema = schema;
  }

  public XMLSchema getXMLSchema() {
    return schema;
  }

  public void setURIResolver (javax.xml.shade.transform.URIResolver uriResolver) {
    this.uriResolver = uriResolver;
  }

  public javax.xml.shade.transform.URIResolver getURIResolver () {
    return this.uriResolver;
  }

  /**
   * Converts the NSName to a QName and asks the external resolver. Returns null when no resolver
   * is set or it gives null.
   */
  protected Object getVariable(NSName name) {
  	
    Object val = null;
    if (varResolver != null)
      val = varResolver.resolveVariable(new javax.xml.shade.namespace.QName(name.getNamespace(), name.getLocalName()));
    return val;
  }

  /**
   * globalFlag counts back from the top of the variable stack. With three variables pushed,
   * varValuesIndex is 3 and globalFlag 1 returns varValues[2], the most recent one. A negative
   * flag returns null.
   */
  public OXMLSequence getVariable(NSName name, int globalFlag) {
    return (globalFlag >= 0) ? (OXMLSequence)(varValues[varValuesIndex - globalFlag]) : null;
  }

  public OXMLSequence getCurNodeList() {

    // Created on first use; reset reuses it and then drops it.
    if (curNodeList == null)
      curNodeList = new XPathSequence(this);
    return curNodeList;
  }
  
  public OXMLSequence getAltNodeList() {

    if (altNodeList == null)
      altNodeList = new XPathSequence(this);
    return altNodeList;
  }
  
  public OXMLSequence createSequence() { 
    return new XPathSequence(this); 
  }

  public OXMLItem createItem() { 
    return allocItem();
  }

  public String getDBCharSet() {
    return null;
  }

  public String getBaseURI() {
    if (baseUrl == null)
      return null;
    return baseUrl.toString();
  }
  
  public String getDefaultCollation() {
    return defaultcollation;
  }
  /**
   * A null or empty value keeps the current collation, and the codepoint URI is stored as is.
   * Otherwise only the first whitespace-separated token is kept, so " a b" gives "a". A string of
   * only whitespace changes nothing.
   */
  public void setDefaultCollation(String collation) {
    if(collation == null || collation.length() == 0)
      return;

    if(collation.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint"))
    {
      defaultcollation = collation;
      return;
    }

    StringTokenizer st = new StringTokenizer(collation, " \t\n\r\f");
    if(st.hasMoreTokens())
    {
      defaultcollation = st.nextToken();
    }
  }

  public String getInScopeNamespace(String prefix) {
    return null;
  }

  public GregorianCalendar getDateTime() {
    // Created once in the default time zone captured at class load. Later calls return the same
    // instance, so the current date and time stay fixed for this context.
    if (contextDateTime == null) {
      contextDateTime = new GregorianCalendar(contextTimeZone);
    }
    return contextDateTime;
  }

  public TimeZone getImplicitTimezone() {
    return contextTimeZone;
  }

  /**
   * An explicitly set context item takes precedence. Otherwise contextNode is wrapped in a newly
   * allocated pooled item on every call.
   */
  public OXMLItem getContextItem() {
    if (contextItem != null) return contextItem;
    
    if (contextNode == null) return null;
    XPathItem item = allocItem();
    item.setNode(contextNode);
    return item;
  }
  
  public void setContextItem(OXMLItem item) {
  	contextItem = item;
  }

  public void attachExternalObject(Object obj) {
  }

  public Object retrieveExternalObject() {
    return null;
  }

  /**
   * Rewinds indexes without reallocating, so the existing value-stack and variable arrays are
   * reused.
   */
  public void init() {
    sourceContext.clear();
    varValuesIndex = 0;
    osbDebugVarsIndex = 0;
    valueStackIndex = -1;
    nsTable = null;
  }

  /**
   * Errors from resetting sequences are ignored. The method ends with init, so every per-run index
   * is also rewound.
   */
  public void reset() {
    valueStackSize = 10;
    valueStackIndex = -1;
    valueStack = new XPathSequence[valueStackSize];
    for (int i = 0; i < valueStackSize; ++i) {
      valueStack[i] = new XPathSequence(this);
    }
    streamValues.clear();
    if (curNodeList != null) {
      try {
        curNodeList.reset();
      }
      catch (XQException ex) {
      }
    }
    if (altNodeList != null) {
      try {
        altNodeList.reset();
      }
      catch (XQException ex) {
      }
    }

    if(cachedValues != null) {
      cachedValues.clear(); 
    }
    
    // Replacing the head and tail with a new sentinel drops every item pooled before.
    firstFreeItem = lastFreeItem = new XPathItem();
    firstFreeItem.setContext(this);
    currentNode = null;
    contextNode = null;
    streaming = true;
    
    onlySourceContext = null;
    onlySrcRoot = null;
    curNodeList = null;
    altNodeList = null;
    numSourceContext = 0;
    
    init();
  }
									
  /**
   * No bounds check: on an empty stack (index -1) the array access throws
   * ArrayIndexOutOfBoundsException.
   */
  public OXMLSequence peekExprValue() {
    return valueStack[valueStackIndex];
  }

  /**
   * nestedLevel 0 is the top sequence and 1 is the one below it.
   */
  public OXMLSequence peekExprValue(int nestedLevel) {
    return valueStack[valueStackIndex - nestedLevel];
  }

  public OXMLSequence popExprValue() {
    return valueStack[valueStackIndex--];
  }

  /**
   * Only moves the index. The dropped sequences are cleared lazily when a later push reaches their
   * slot.
   */
  public void popExprValue(int numXPathExpr) {
    valueStackIndex -= numXPathExpr;
  }

  /**
   * Reuses the preallocated sequence in the new slot after clearing it. The eleventh push with
   * capacity 10 grows the stack to 20 first.
   */
  public OXMLSequence pushExprValue() {
    if (valueStackSize == ++valueStackIndex)
      enlargeValueStackSize();
    OXMLSequence seq = valueStack[valueStackIndex];
    try {
      seq.reset();
    } catch (XQException ex) {
    }
    return seq;
  }

  /**
   * The caller's sequence replaces the slot's own one, which is reset first unless it is the same
   * object. A later pushExprValue() at this slot will therefore reset and reuse the caller's
   * sequence.
   */
  public void pushExprValue(OXMLSequence seq) {
    ++valueStackIndex;
    if (valueStackSize == valueStackIndex)
      enlargeValueStackSize();
    if(seq != valueStack[valueStackIndex]) {
      try {
        valueStack[valueStackIndex].reset();
      } catch (XQException ex) {
      }
    }
    valueStack[valueStackIndex] = seq;
  }

  public URL getBaseURL()
  {
    return baseUrl;
  }

  public void setBaseURL(URL url)
  {
    baseUrl = url;
  }

  protected XMLElement getSrcRoot(XMLNode node) throws XSLException {
    // With exactly one registered source, the root recorded at registration is returned without
    // asking the node.
    if (numSourceContext == 1)
      return onlySrcRoot;

    return node.getSrcRoot();
  }
  
  protected XMLElement getSrcRoot() throws XSLException {
    if (numSourceContext == 1)
      return onlySrcRoot;

    return contextNode.getSrcRoot();
  }
  
  /**
   * Contexts are cached per source root and created on the first lookup for a root. A node without
   * a source root yields null.
   */
  public XSLSourceContext getSrcContext(XMLNode node) throws XSLException {
    if (numSourceContext == 1)
      return onlySourceContext;

    XMLElement srcRoot = node.getSrcRoot();
    if (srcRoot == null)
      return null;
      
    XSLSourceContext srcCxt = (XSLSourceContext)sourceContext.get(srcRoot);
    if (srcCxt != null)
      return srcCxt;

    XMLDocument doc;
    // 9 is the DOM document node type
    if(srcRoot.getNodeType() == 9) {
      doc = (XMLDocument)srcRoot;
    } else {
      doc = (XMLDocument)srcRoot.getOwnerDocument();
    }

    addSourceContext(srcRoot, doc);
    return (XSLSourceContext)sourceContext.get(srcRoot);
  }

  /**
   * The first root registered becomes the single-source shortcut. The counter grows on every call,
   * even when the same root is registered again, which disables that shortcut.
   */
  public void addSourceContext(XMLElement srcRoot, XMLDocument doc) throws XSLException {
    XSLSourceContext srcCxt = new XSLSourceContext(srcRoot, doc);
    if (numSourceContext == 0) {
      onlySrcRoot = srcRoot;
      onlySourceContext = srcCxt; 
    }
    ++numSourceContext;
    sourceContext.put(srcRoot, srcCxt);
  }

  public void setContextNode(XMLNode node) {
    contextNode = node;
  }
    
  /**
   * Returns the previous size so the caller can restore it afterwards.
   */
  public int setContextSize(int size) {
    int old = contextSize;
    contextSize = size;
    return old;
  }
  
  public void setContextPosition(int pos) {
    contextPos = pos;
  }
  
  public void setCurrentNode(XMLNode node) {
    currentNode = node;
  }
    
  public XMLNode getCurrentNode() {
    return currentNode;
  }
  
  /**
   * The first push allocates 256 slots, and a full array doubles, so the 257th push grows it to
   * 512.
   */
  public void pushVariable(OXMLSequence seq) {

    if (varValues == null)
      varValues = new XPathSequence[256];

    if (varValuesIndex == varValues.length) {
      XPathSequence[] vs = new XPathSequence[varValues.length * 2];
      System.arraycopy(varValues, 0, vs, 0, varValues.length);
      varValues = vs;
    }
    varValues[varValuesIndex++] = (XPathSequence)seq;
  }

  public void popVariable(int numVar) {
    varValuesIndex -= numVar;
  }

  /**
   * Results are cached per element. The array holds the default namespace first, when it is
   * non-empty, then the xml namespace, then each declared prefix. Every entry carries the same
   * node id.
   */
  public XMLNode[] getNSNodes(XMLElement elem) {

    if (nsTable == null)
      nsTable = new Hashtable(20);
    XSLNamespace[] nsNodes = (XSLNamespace [])nsTable.get(elem);
    if (nsNodes != null)
      return nsNodes;

    String defNS = elem.resolveNamespacePrefix("#default");
    Hashtable nsMap = elem.getAllNamespaceAttrs();
    XMLDocument doc = elem.getDocument();
    // Sized for the declared prefixes plus the xml namespace, with one more slot added when a
    // default namespace exists.
    int nsIdx = (nsMap.size() + 1);
    int i = 0;
    // namespace nodes share an id derived from the element's document order
    long nodeId = ((elem.getDocOrderId() + 1) << 32);
    XSLNamespace defaultNs = null;
    if (defNS != null && !defNS.equals("")) {
        nsNodes = new XSLNamespace[nsIdx+1];
        defaultNs = new XSLNamespace(doc);
        defaultNs.init("", defNS, elem);
        defaultNs.setNodeId(nodeId);
        nsNodes[i++] = defaultNs;
    }
    else 
        nsNodes = new XSLNamespace[nsIdx];

    XSLNamespace xml = new XSLNamespace(doc);
    xml.init("xml", "http://www.w3.org/XML/1998/namespace", elem);
    xml.setNodeId(nodeId);
    nsNodes[i++] = xml;

    if (nsMap != null) {
      for (Enumeration nsEnum = nsMap.keys(); nsEnum.hasMoreElements(); i++) {
        String prefix = (String)nsEnum.nextElement();
        String URI = (String)nsMap.get(prefix);
        XSLNamespace ns = new XSLNamespace(doc);
        ns.init(prefix, URI, elem);
        ns.setNodeId(nodeId);
        nsNodes[i] = ns;
      }
    }
    nsTable.put(elem, nsNodes);
    return nsNodes;
  }

  /**
   * Counts links from head to tail, so a pool holding only the sentinel has length 0.
   */
  private int getFreeListLength() {
    XPathItem t = firstFreeItem;
    int i = 0;
    while (t != lastFreeItem) {
      ++i;
      t = t.nextItem;
    }

    return i;
  }
  
  /**
   * When head equals tail, a new item is created instead of handing out the tail, which must stay
   * in place for freeItem to append to. Every item returned gets the current compatibility flags.
   */
  public XPathItem allocItem() {
    if (firstFreeItem == lastFreeItem) {
      XPathItem item = new XPathItem();
      item.setContext(this);
      item.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
      return item;
    }

    XPathItem item = firstFreeItem;
    item.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
    firstFreeItem = firstFreeItem.nextItem;
    item.nextItem = null;
    item.prevItem = null;
    return item;
  }

  /**
   * Appends at the tail, and the freed item becomes the new tail. The range form expects first to
   * reach last through nextItem links.
   */
  public void freeItem(XPathItem item) {
    lastFreeItem.nextItem = item;
    lastFreeItem = item;
  }
  
  public void freeItem(XPathItem first, XPathItem last) {
    lastFreeItem.nextItem = first;
    lastFreeItem = last;
  }

  /**
   * Values are keyed by expression object, and reset clears them.
   */
  public void cacheValue(XSLExprBase expr, Object value){
    if(cachedValues == null) {
      cachedValues = new HashMap();
    }
    cachedValues.put(expr, value);
  }

  public Object getCachedValue(XSLExprBase expr) {
    if(cachedValues == null) {
      return null;
    }
    return cachedValues.get(expr);
  }

  /**
   * Doubles the capacity and fills the new slots with fresh sequences, so every slot pushExprValue
   * reaches is non-null.
   */
  private void enlargeValueStackSize() {
    int newSize = valueStackSize * 2;
    XPathSequence[] vs = new XPathSequence[newSize];
    System.arraycopy(valueStack, 0, vs, 0, valueStackSize);
    for (int i = valueStackSize; i < newSize; ++i) {
      vs[i] = new XPathSequence(this);
    }
    valueStack = vs;
    valueStackSize = newSize;
  }

  /**
   * These flags are stamped onto items in allocItem, so they affect items allocated after this
   * call.
   */
  public void setCompatibilityFlags(int version, boolean bkwdCompFlag, boolean fwdCompFlag) {
    this.version = version;
    this.bkwdCompFlag = bkwdCompFlag;
    this.fwdCompFlag = fwdCompFlag;
  }
  
  protected boolean isOSBDebugMode = false;
  protected boolean debug = false;
  private boolean isDebugMode = false;
  private boolean streaming = true;
  private boolean createNode = false;
  private boolean enableException = false;
  
  /**
   * Head and tail of the singly linked pool of reusable items.
   */
  private XPathItem firstFreeItem;
  private XPathItem lastFreeItem;
  private Locale dfLocale = Locale.US;
  private DecimalFormat numberFormat;
  private DecimalFormatSymbols DFS;

  protected XMLNode contextNode;
  protected XMLNode currentNode;
  protected OXMLItem contextItem;
  protected int contextSize;
  protected int contextPos;
  protected java.util.GregorianCalendar contextDateTime;
  protected XPathContext jxContext;
  protected XMLSchema schema;
  /**
   * Variable stack. Entries at and above varValuesIndex are stale after popVariable.
   */
  protected XPathSequence[] varValues;
  protected int varValuesIndex;
  protected XMLContentHandler osbDebugContentHandler;
  protected XSLTDebuggerTraceEventsListener osbDebuglistener;
  protected XSLTDebuggerTraceEventVars[] osbDebugVars;
  protected int osbDebugVarsIndex;
  private java.util.HashMap<XSLExprBase, StreamingSequence> streamValues;    
  private URL baseUrl;
  /**
   * Maps a source root element to its XSLSourceContext.
   */
  private Hashtable sourceContext;
  private int numSourceContext;
  private XSLSourceContext onlySourceContext;
  private XMLElement onlySrcRoot;
  protected OXMLSequence[] valueStack;
  private int valueStackSize;
  protected int valueStackIndex;
  private javax.xml.shade.xpath.XPathVariableResolver varResolver;
  private javax.xml.shade.transform.URIResolver uriResolver;
  protected int version;
  protected boolean bkwdCompFlag;
  protected boolean fwdCompFlag;
  protected String defaultcollation = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
  private Hashtable nsTable;
  private OXMLSequence curNodeList;
  private OXMLSequence altNodeList;
  private HashMap cachedValues;

  /**
   * Captured once when the class loads and shared by all instances.
   */
  protected static final TimeZone contextTimeZone = TimeZone.getDefault();
  
  public PageManagerPool getPageManagerPool() { return null; }
  public boolean isInDebugMode() { return isDebugMode; }
  /**
   * Turning debug mode on forces streaming off. Turning it off again does not turn streaming back
   * on.
   */
  public void setDebugMode(boolean debugMode) {
      isDebugMode = debugMode;
      if (isDebugMode)
        streaming = false;
   }
  
  void setCreateNode(boolean flag) { createNode = flag; }
  boolean getCreateNode() { return createNode; }
  
  void setEnableException(boolean flag) { enableException = flag; }
  boolean getEnableException() { return enableException; }
  
  /**
   * Requests are ignored while in debug mode, and streaming stays off.
   */
  public void setStreaming(boolean streaming) {
      if (isDebugMode) this.streaming = false;
      else this.streaming = streaming;
  }
  public boolean isStreaming() { return streaming; }
  
  /**
   * Streaming sequences are stored per expression, and reset clears them.
   */
  StreamingSequence getStreamValue(XSLExprBase expr) {
    return streamValues.get(expr); 
  }
  
  void saveStreamValue(XSLExprBase expr, StreamingSequence value) {
    streamValues.put(expr, value); 
  }

}
