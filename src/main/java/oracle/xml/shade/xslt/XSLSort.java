/*
 * Implements xsl:sort as a chain of sort keys, where each key links to the next through
 * addSecondaryKey. Attributes are stored at build time, some as attribute value templates that
 * prepareAttributeTemplateValue resolves at each sort. prepareAttributeTemplateValue sets the
 * direction, data type, case order and collator fields that compareObjects reads, so it must run
 * before keys are compared. sortNodes takes the sequence on top of the context's expression stack
 * and either hands it to a paged lazy sort or sorts it in memory. The in-memory sort groups nodes
 * by key string, orders the distinct keys, refines each group with the next key, and writes the
 * nodes back into the same sequence.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import oracle.i18n.text.OraCollator;
import oracle.xml.shade.parser.v2.PagedNodeList;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

/**
 * The XSLSort class implements the xsl:sort {@link XSLNode xsl node}.
 *
 */
public class XSLSort extends XSLNode implements XSLConstants 
{
  private static final String SELECT_ATTR = "select";
  private static final String ORDER_ATTR = "order";
  private static final String LANG_ATTR = "lang";
  private static final String STABLE_ATTR = "stable";
  private static final String DATA_TYPE_ATTR = "data-type";
  private static final String CASE_ORDER_ATTR = "case-order";
  private static final String UPPER_FIRST = "upper-first";
  private static final String LOWER_FIRST = "lower-first";
  private static final String ASCENDING_ORDER = "ascending";
  private static final String DESCENDING_ORDER = "descending";
  private static final String TEXT_TYPE = "text";
  private static final String NUMBER_TYPE = "number";

  private boolean debug = false;
  /**
   * Next key in the chain. Each key holds at most one direct successor, and further keys are
   * attached at the tail.
   */
  private XSLSort m_seckey;
  /**
   * Key expression. When it is null, getValue evaluates the element's children into a fragment
   * instead.
   */
  XSLExprBase m_selectexpr;
  /**
   * Becomes false only when the data type resolves to the interned string "number".
   */
  private boolean m_blnTextType = true;
  private String m_strTextType = TEXT_TYPE;
  private boolean m_blnAscending = true;
  private String m_strAscending = ASCENDING_ORDER;
  /**
   * 0 means no case order, 1 means upper-first and 2 means lower-first. fillRuleBaseTables reads
   * it to choose a rule table.
   */
  private int m_intCaseOrder = 0;
  private String m_strCaseOrder = null;
  private URL m_collationURI;
  /**
   * Collator built from the rule tables below. It is used for text keys when the language is
   * English and no collation URI applies.
   */
  private RuleBasedCollator m_usCollator;
  /**
   * Locale collator, set only when handleLanguageCollator finds a language other than English.
   */
  private Collator m_collator;
  private RuleBasedCollator m_udCollator; // user defined collator
  private OraCollator m_oraCollator;
  private boolean m_blnIsEnglish = true;
  /**
   * Selects the text collator: 1 uses the codepoint OraCollator, 2 uses rules loaded from the
   * collation URI, and 0 falls back to the language-based collators.
   */
  private int m_iIsUserDefinedCollator = 0;
  private String m_strLang = "";
  /**
   * Rule fragments in RuleBasedCollator syntax, where each " < x" sorts x after the previous
   * entry. All three tables in fillRuleBaseTables share them, so punctuation and digits keep the
   * same positions.
   */
  private static final String UNICODE_TBL_BEFORE_ZERO = " < ' ' < '!' < '\"' < '#' < '$' < '%' < '&' < ''' < '(' < ')' < '*' < '+'" +
    " < ',' < '-' < '.' < '/'";
  private static final String UNICODE_TBL_BETWEEN_9_AND_A = " < ':' < ';' < '<' < '=' < '>' < '?' < '@'";
  private static final String UNICODE_TBL_BETWEEN_Z_AND_a = " < '[' < '\\' < ']' < '^' < '_' < '`'";
  private static final String UNICODE_TBL_BETWEEN_0_AND_9 = " < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";

  private XSLNode.AttrValueTmpl m_atvText;
  private XSLNode.AttrValueTmpl m_atvAsc;
  private XSLNode.AttrValueTmpl m_atvCaseOrder;
  private XSLNode.AttrValueTmpl m_atvCollationURI;
  private XSLNode.AttrValueTmpl m_atvStable;

  /**
   * Becomes true if any attribute value contains a template and never turns back. While true, the
   * rule collator is rebuilt at each sort, because direction and case order can change per
   * evaluation.
   */
  private boolean m_isATV = false;
  private boolean m_isNonEmptyContent = false;
  private boolean m_isStable = true;
  /**
   * Set by addSecondaryKey. A stable attribute seen while it is set is reported as an error.
   */
  private boolean m_isSecKey = false;
  
  XSLSort(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    this.elementType = EMPTY;
  }
  
  public void setAttribute (String prefix, String localName, String qname, String value) 
    throws XSLException, XQException {
    // ORed across all attributes, so a single template-valued attribute is enough to set it.
    m_isATV = new XSLNode.AttrValueTmpl(value, this).isAttrValueTmpl() ||
      m_isATV;
    if (prefix == "") {
      if (qname == SELECT_ATTR) {
        m_selectexpr = XSLExprBase.createExpression(value, this, xss);
      } else if (qname == "collation" && version >= 20) {
        m_atvCollationURI = new XSLNode.AttrValueTmpl(value, this);
      } else if (qname == DATA_TYPE_ATTR)  {
        // The raw string is kept as the default. prepareAttributeTemplateValue prefers the
        // template whenever one was created.
        m_strTextType = value;
        m_atvText = new XSLNode.AttrValueTmpl(m_strTextType, this);
      } else if (qname == ORDER_ATTR) {
        m_strAscending = value; 
        m_atvAsc = new XSLNode.AttrValueTmpl(m_strAscending, this);
      } else if (qname == LANG_ATTR) {
        // Interned so that getLocale can test for the empty default by identity.
        m_strLang = value.intern();
      } else if (qname == CASE_ORDER_ATTR) {
        m_strCaseOrder = value; 
        m_atvCaseOrder = new XSLNode.AttrValueTmpl(m_strCaseOrder, this);
      } else if (qname == STABLE_ATTR) {
        if (m_isSecKey) {
          xss.err.error0(1068, 1);
        } else {
          m_atvStable = new XSLNode.AttrValueTmpl(value, this);
        }
      }
    }

    super.setAttribute (prefix, localName, qname, value);
  }

  public void startContent () throws XSLException, XQException {
    // The language collator is chosen once, at build time, from the lang attribute.
    handleLanguageCollator();
    // From version 2.0 the element may have content; otherwise it stays EMPTY.
    if (getXSLTVersion() >= 20) {
      this.elementType = MISC_TEMPLATE;
    }
  }

  public void appendChild(XSLNode node) throws XSLException {
    super.appendChild (node);
    m_isNonEmptyContent = true;
  }

  void endContent () throws XSLException, XQException {
    super.endContent ();
    // select and content are mutually exclusive. With neither, the key defaults to ".", the string
    // value of the context node.
    if(m_isNonEmptyContent && m_selectexpr!= null) {
      xss.err.error1(1066, 1, "xsl:sort");
    } else if (!m_isNonEmptyContent && m_selectexpr==null) {
      m_selectexpr = XSLExprBase.createExpression(".", this, xss);
    }
  }

  /**
   * adds a sort key that is a subordinate of the current key. that is, element
   * that specifies the current secondary key.
   * @param key The secondary sort key
   */
  void addSecondaryKey(XSLSort key) throws XSLException {
    // Recurses to the tail of the chain. For example, adding B and then C to A yields A→B→C, and
    // both B and C are marked as secondary.
    key.m_isSecKey = true;
    if (m_seckey == null) {
      m_seckey = key;
    } else {
      m_seckey.addSecondaryKey(key);
    }
  }

  /**
   * returns the secondary key
   * @return the next key specification
   */
  XSLSort getSecondaryKey() {
    return m_seckey;
  }

  private OXMLSequence getValue(XSLTContext ctx) throws XSLException
  {
    OXMLSequence value;
    if (m_selectexpr != null)
    {
      // evaluate pushes the result onto the context's expression stack, and popExprValue removes
      // it.
      m_selectexpr.evaluate(ctx);
      value = ctx.popExprValue();
    }
    else
    {
          // Without select, the children are run into a temporary tree, and its fragment becomes
          // the single item of the key sequence.
          value = new XPathSequence(ctx);
          XSLDocumentBuilder retBuilder = ctx.allocXSLDocumentBuilder();
          XSLEventHandler retEventHandler = ctx.allocXSLEventHandler();
          retEventHandler.reset(retBuilder, retBuilder, ctx);
          retBuilder.setVariableContext(true);

          // Switch to using new event handler.
          XSLEventHandler saveEventHandler = ctx.getEventHandler();
          ctx.setEventHandler(retEventHandler);

          // Process children and flush events
          processChildren(ctx);
          // Events must be flushed before getResultFragment, or the fragment could be incomplete.
          retEventHandler.flushEvents();

          OXMLItem currItem = ctx.allocItem();
          currItem.setNode(retBuilder.getResultFragment());

          value.appendItem(currItem);

          // put back default event handler
          ctx.setEventHandler(saveEventHandler);
          // The builder and handler return to the context's pools only after the saved handler is
          // restored.
          retBuilder.setVariableContext(false);
          ctx.freeXSLDocumentBuilder(retBuilder);
          ctx.freeXSLEventHandler(retEventHandler);
    }
    return value;
  }

  private void prepareAttributeTemplateValue(XSLTContext ctx) throws XSLException, XQException {
    String dt = null;
    if (m_atvCollationURI != null) {
      String vCollation = m_atvCollationURI.getValue(ctx);
      // The codepoint collation URI selects mode 1. The BINARY OraCollator is created once and
      // reused by later sorts.
      if (vCollation.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint")) {
        m_iIsUserDefinedCollator = 1;
        if (m_oraCollator ==null) {
          m_oraCollator = OraCollator.getInstance("BINARY", "AL32UTF8");
        }
      } else {
        try {
          // A relative collation URI is resolved against this element's base URL.
          if (baseURL == null) {
            m_collationURI = new URL(vCollation);
          } else {
            m_collationURI = new URL(baseURL, vCollation);
          }
        } catch (MalformedURLException ex) {
          m_collationURI = null;
          m_udCollator = null;
          m_iIsUserDefinedCollator =0;
        }
    
        if (m_collationURI != null) {
          // Reads the whole response into a buffer that doubles when full. For example, it grows
          // from 1024 to 2048 bytes after the 1024th byte is read.
          int getSize = 1024;
          byte[] bytes = new byte[getSize];
          int readSize = 0;
          int nextchar;
          String getString = "UTF-8";
          try {
            URLConnection conn = m_collationURI.openConnection();
            // The content-encoding header, or UTF-8 when the header is absent, is used later to
            // decode the bytes.
            getString = conn.getContentEncoding();
            if (getString == null) {
              getString = "UTF-8";
            }
            InputStream inStream = conn.getInputStream();
            while ((nextchar = inStream.read()) != -1) {
              bytes[readSize++] = (byte)nextchar;
              if (readSize == getSize) {
                byte newtmp[] = new byte[getSize * 2];
                System.arraycopy(bytes, 0, newtmp, 0, getSize);
                getSize = getSize * 2;
                bytes = newtmp;
                newtmp = null;
              }
            }
            inStream.close();
          } catch (NullPointerException ex) {
            m_collationURI = null;
            m_udCollator = null;
            m_iIsUserDefinedCollator = 0;
          } catch (IOException ex) {
            // Read failures abort the sort as an XSLException.
            throw new XSLException(ex.getMessage());
          }
    
          try {
            // The decoded text is parsed as collation rules. A rule syntax error or an unknown
            // encoding becomes an XSLException.
            String strEst = new String(bytes, 0, readSize, getString);
            m_udCollator = new RuleBasedCollator(strEst);
            m_iIsUserDefinedCollator = 2;
          } catch (UnsupportedEncodingException ex) {
            throw new XSLException(ex.getMessage());
          } catch (ParseException ex) {
            throw new XSLException(ex.getMessage());
          }
        }
      }
    }

    dt = null;
    if (m_atvText != null) {
      dt = m_atvText.getValue(ctx).intern();
    } else {
      dt = m_strTextType;
    }
    // The comparison is by identity against the interned constant. Any other value, unknown ones
    // included, means a text sort.
    m_blnTextType = (dt != NUMBER_TYPE);

    dt = null;
    if (m_atvAsc != null) {
      dt = m_atvAsc.getValue(ctx).intern();
    } else {
      dt = m_strAscending;
    }
    // A value other than ascending or descending leaves the previous direction unchanged.
    if (dt == DESCENDING_ORDER) {
      m_blnAscending = false;
    } else if (dt == ASCENDING_ORDER) {
      m_blnAscending = true;
    }

    dt = null;
    if (m_atvCaseOrder != null) {
      dt = m_atvCaseOrder.getValue(ctx).intern(); 
    } else {
      dt = m_strCaseOrder;
    }
    // Likewise, any other case-order value keeps the earlier setting.
    if (dt == UPPER_FIRST) {
      m_intCaseOrder = 1;
    } else if (dt == LOWER_FIRST) {
      m_intCaseOrder = 2;
    }

    // The table is built on the first use, and again at every sort once a template is involved,
    // because direction and case order decide which table is chosen.
    if (m_usCollator == null || m_isATV) {
      fillRuleBaseTables(ctx);
    }

    if (m_atvStable != null) {
      dt = m_atvStable.getValue(ctx);
    }
    // The value "no" clears m_isStable, and nothing shown sets it back to true.
    if (dt != null && dt.equals("no")) {
      m_isStable = false;
    }
  }

  public void sortNodes (XSLTContext ctx) throws XSLException, XQException{
    ArrayList sortedNodes;
    // The sequence is peeked, not popped. The sorted nodes are written back into this same object,
    // so the caller finds the result still on the stack.
    XPathSequence nodeset = (XPathSequence)ctx.peekExprValue();

    /* 
     * If no secondary key exists, if sorted node-set is used as a working
     * set, and if the preceding axis is not used in the context,
     * lazily sort the node-set.
     *
     * 1. No secondary key: If there exists a secondary key, lazy sorting
     * is not applied since their isn't a converter which can handle a
     * partial-sorted node-set selected by the secondary key.
     * 2. If the working set is not sorted, no reordering occurs. So there
     * is no need to sort the working set using lazy sorting.
     * 3. Preceding axis: If preceding axis is used, lazy sorting cannot
     * be applied since it expects document order while preceding axis
     * expects reverse document order.
     */
    if ((m_seckey == null) && 
      ctx.getPageManager() != null &&
      !ctx.isSortingGroup() &&
      ctx.getContextNode().isNodeFlag(2048) &&
      nodeset.isStreaming() &&
      !xss.getPrecedingAxis()){
      sortNodesLazy(ctx);
      return;
    }

    // sort the nodes
    setContextBaseURL(ctx);
    ArrayList nodes;
    nodes = new ArrayList();
    while (nodeset.next()) {
      XMLNode node = XPathSequence.nextNode(nodeset);
      nodes.add(node);
    }

    int len = nodes.size();
    // The context size is set to the input count, so positions seen during key evaluation range
    // from 1 to len.
    ctx.setContextSize(len);
    if (ctx.isSortingGroup()) {
      // In group sorting, each node carries its group index, 0 to len-1, and that index is set in
      // the context before the node's key is evaluated.
      ArrayList groupIdx = new ArrayList();
      for (int i = 0; i < len; ++i) { // sort the input group
        groupIdx.add(Integer.valueOf(i)); // add group index i
      }
      sortedNodes = sorting(ctx, nodes, groupIdx);
    } else {
      sortedNodes = sorting(ctx, nodes, null);
    }

    // SORTING IS FINISHED BEFORE THIS POINT!!
    int size = sortedNodes.size();
    // The sequence is emptied and refilled in sorted order.
    nodeset.reset();

    for (int i = 0; i < size; ++i) {
        XMLNode node = (XMLNode)sortedNodes.get(i);
        XPathSequence.addNode (nodeset, node);
    }
  }
  
  /**
   * Nodes whose key strings are equal go into one list, in input order, and only the distinct keys
   * are sorted. For example, keys b, a, b for nodes n1, n2, n3 give a:[n2] and b:[n1,n3], so the
   * output is n2, n1, n3. Each group with more than one node is reordered by the next key.
   */
  private ArrayList sorting (XSLTContext ctx, ArrayList nodes, ArrayList groupIdx) throws XSLException, XQException{
    prepareAttributeTemplateValue (ctx);

    // sort the nodes
    Hashtable nodeMap = new Hashtable(20);
    int len = nodes.size();
    // Sized to the node count, but only the first keyCount entries are filled.
    String[] keyNameArray = new String[len];
    int keyCount = 0;
    Hashtable groupIdxMap=null;
    ArrayList grpIdx = null;

    if (ctx.isSortingGroup()) {
      groupIdxMap = new Hashtable(20);
    }
    
    for (int i = 0; i < len; ++i) {
      XMLNode node = (XMLNode)nodes.get (i);
      // Context positions are 1-based.
      ctx.setContextPosition(i+1);
      ctx.setContextNode(node);
      if (ctx.isSortingGroup()) {
        ctx.setSortingGrpIdx(((Integer)groupIdx.get(i)).intValue());
      }
      OXMLSequence keyNameOXMLSequence = getValue (ctx);
      String keyName = XPathSequence.getStringValue(keyNameOXMLSequence);
      if (!m_blnTextType) {
        // equal numbers spelled differently ("10", "10.0") share one key, so they keep input order
        try {
          keyName = String.valueOf(Double.valueOf(keyName).doubleValue());
        } catch (NumberFormatException e) {
          // Every non-numeric number key becomes "NaN", so all such nodes share one group and keep
          // their input order.
          keyName = "NaN";
        }
      }
      ArrayList sameKeys = (ArrayList)nodeMap.get(keyName);

      if (sameKeys == null) {
        sameKeys = new ArrayList();
        sameKeys.add(node);    
        nodeMap.put(keyName, sameKeys);
        keyNameArray[keyCount++] = keyName;
        if(ctx.isSortingGroup()) {
          grpIdx = new ArrayList();
          grpIdx.add(groupIdx.get(i));
          groupIdxMap.put(keyName, grpIdx);
        }
      } else {
        sameKeys.add(node);
        if(ctx.isSortingGroup()) {
          grpIdx = (ArrayList)groupIdxMap.get(keyName);
          grpIdx.add(groupIdx.get(i));
        }
      }
    }

    String[] sortedKeys = sortObjects(keyNameArray,keyCount);
    ArrayList or = new ArrayList();
    for (int idx = 0; idx < keyCount; ++idx) {
      ArrayList ns = (ArrayList)nodeMap.get(sortedKeys[idx]);
      if(ctx.isSortingGroup()) {
        grpIdx = (ArrayList)groupIdxMap.get(sortedKeys[idx]);
      }
      int sz = ns.size();
      if (m_seckey != null) {
        if (sz > 1) {
          // grpIdx stays null unless the sort is a group sort. The secondary key receives the
          // group's own indices so it can set the group index per node.
          ArrayList sortednldump = m_seckey.sorting(ctx, ns, grpIdx);
          for(int j=0;j<sz;j++) {
            or.add((XMLNode)sortednldump.get(j));
          }
        } else {
          or.add((XMLNode)ns.get(0));
        }
      } else {
        for(int j=0;j<sz;j++) {
          or.add((XMLNode)ns.get(j));
        }
      }
    }
    return or;
  }
  
  /**
   * Sorts only the first keyCount entries, in place, and returns the same array.
   */
  private String[] sortObjects(String[] a, int keyCount) throws XSLException {
    Comparator comparator = new Comparator<String>() {
        @Override
        public final int compare(String a, String b) {
            return compareObjects(a, b);
        }
    };
    Arrays.sort(a,0,keyCount,comparator);
    return a;
  }

  /**
   * Sorts the input set lazily. When the xsl:apply-xsl node finishes
   * the processing of this method, the set in the peeked position is
   * a paged set. This set has a paged node list which has starting
   * topmost node, and its underlying page manager is the same as the 
   * ctx has. If during node iteration the paged node list acquires
   * more pages as it sorts the leaf pages, then page down happens.
   * @param ctx The XSLTContext.
   */
  private void sortNodesLazy(XSLTContext ctx) throws XSLException {
    XMLDocument doc;
    PagedNodeList renderList;
    int pos = 1;
    XMLNode node = null;
    String keyName = null;
    XPathSequence nodeset = (XPathSequence)ctx.peekExprValue();

    prepareAttributeTemplateValue (ctx);
   
    // The first node supplies the document and the parent element for the paged list. An empty
    // input returns and leaves the sequence untouched.
    if (nodeset.next()){
      node = XPathSequence.nextNode(nodeset);
      doc = (XMLDocument)node.getOwnerDocument();
      renderList = new PagedNodeList(ctx.getPageManager(), doc.getInfosetReader(),
                                   (XMLElement)node.getParentNode());
      renderList.setSort(ctx,this);
      ctx.setContextPosition(pos++);
      ctx.setContextNode(node);
      // Unlike the in-memory sort, keys here are the raw strings, not numbers normalised through
      // Double.
      keyName = XPathSequence.getStringValue (getValue(ctx));
      renderList.addNode(node,keyName);
    } else {
      return;
    }

    while(nodeset.next()) {
      node = XPathSequence.nextNode(nodeset);
      ctx.setContextPosition(pos++);
      ctx.setContextNode(node);
      keyName = XPathSequence.getStringValue (getValue(ctx));
      renderList.addNode(node, keyName);
    }

    // The last page is flushed, the sort is finished and the list is started before the list is
    // attached to the emptied sequence.
    renderList.flushPage();
    renderList.finishSort();
    renderList.start();

    nodeset.reset();
    nodeset.setPagedNodeList(renderList);
  }

  public String getKeyValue(XSLTContext ctx, XMLNode currentNode) throws XSLException {
    // Only the context node is set; the context position keeps whatever value it had.
    ctx.setContextNode(currentNode);
    return XPathSequence.getStringValue (getValue(ctx));
  }

  public int compareObjects(Object c1,Object c2) {
    String o1="";
    String o2="";
    
    // A null argument is compared as the empty string.
    if(c1!=null) o1=c1.toString();
    if(c2!=null) o2=c2.toString();
    int result;
    if(m_blnTextType) {
      // Collator priority: rules from the URI, then codepoint, then the English rule table, then
      // the locale collator.
      if (m_iIsUserDefinedCollator == 2) {
        result = m_udCollator.compare(o1,o2);
      } else if (m_iIsUserDefinedCollator == 1) {
        result = m_oraCollator.compare(o1,o2);
      } else if (m_blnIsEnglish) {
        result = m_usCollator.compare(o1,o2);
      } else {
        result = m_collator.compare(o1,o2);
      }
    } else {
      // Treat it as number even if it's not.
      result = compareAsNumber(o1, o2);
    }

    if (!m_blnAscending) {
      // Descending order negates the result. For example, a comparison result of 1 becomes -1.
      result = 0 - result;
    }

    return result;
  }

  private int compareAsNumber(String s1, String s2) {
    double d1;
    double d2;
    try {
      // Values that do not parse are NaN, which precedes every number.
      d1 = Double.valueOf(s1).doubleValue();
    } catch (NumberFormatException e) {
      d1 = Double.NaN;
    }
    try {
      d2 = Double.valueOf(s2).doubleValue();
    } catch (NumberFormatException e) {
      d2 = Double.NaN;
    }
    if (Double.isNaN(d1) || Double.isNaN(d2)) {
      // NaN counts as 0 and a number as 1, and the difference is returned. For example, NaN
      // against 5 gives -1, and two NaNs give 0, so the two compare equal.
      return (Double.isNaN(d1) ? 0 : 1) - (Double.isNaN(d2) ? 0 : 1);
    }

    if (d1 < d2) {
      return -1;
    } else if (d1 == d2) {
      return 0;
    } else {
      return 1;
    }
  }

  private Locale getLocale() throws XSLException {
    Locale curLocale = Locale.getDefault();
    if (m_strLang != "") {
      // A lang of "fr-CA" gives Locale("fr","CA"). A lang of "de" takes its country from the
      // default locale. Tokens after the second are ignored.
      StringTokenizer t = new StringTokenizer(m_strLang, "-");
      String strLanguage=curLocale.getLanguage();
      String strCountry=curLocale.getCountry();
      if (t.hasMoreTokens()) {
        strLanguage = t.nextToken();
      }
      if (t.hasMoreTokens()) {
        strCountry = t.nextToken();
      }
      return new Locale(strLanguage, strCountry);
    }
    return curLocale;
  }

  void handleLanguageCollator() throws XSLException {
    Locale curLocale = getLocale();

    String strCurLang = curLocale.getLanguage();
    // an empty language counts as English
    if ((strCurLang == null) || 
      (strCurLang.length() == 0) ||
      strCurLang.equals("en")) {
      m_blnIsEnglish = true;
    } else {
      // Tertiary strength makes case differences count.
      m_collator = Collator.getInstance(curLocale);
      m_collator.setStrength(java.text.Collator.TERTIARY);
      m_blnIsEnglish = false;
    }
  }

  private void fillRuleBaseTables(XSLTContext ctx) throws XSLException {
    String strRuleBase;
    String co = "no case-order";

    // compareObjects negates results for descending order, so upper-first with descending uses the
    // a<A table, and the negation then puts A before a. The same logic applies to the lower-first
    // branch.
    if ((m_intCaseOrder == 1 && m_blnAscending)
      || (m_intCaseOrder == 2 && !m_blnAscending)) {
      strRuleBase = UNICODE_TBL_BEFORE_ZERO + UNICODE_TBL_BETWEEN_0_AND_9 + 
        UNICODE_TBL_BETWEEN_9_AND_A +
        " < A < a < B < b < C < c < D < d < E < e < F < f < G < g < H < h"+
        " < I < i < J < j < K < k < L < l < M < m < N < n"+ 
        " < O < o < P < p < Q < q < R < r < S < s < T < t" + 
        " < U < u < V < v < W < w < X < x < Y < y < Z < z" +
        UNICODE_TBL_BETWEEN_Z_AND_a;

      co = UPPER_FIRST;
    } else if ((m_intCaseOrder == 2 && m_blnAscending)
      || (m_intCaseOrder == 1 && !m_blnAscending)) {
      strRuleBase = UNICODE_TBL_BEFORE_ZERO + UNICODE_TBL_BETWEEN_0_AND_9 + 
        UNICODE_TBL_BETWEEN_9_AND_A +
        " < a < A < b < B < c < C < d < D < e < E < f < F < g < " +
        "G < h < H < i < I < j < J < k < K < l < L < m < M < n < N < o < O"+
        " < p < P < q < Q < r < R < s < S < t < T < u < U < v < V < w < W" +
        " < x < X < y < Y < z < Z " + UNICODE_TBL_BETWEEN_Z_AND_a;

      co = LOWER_FIRST;
    } else {
      // Without a case order, every uppercase letter sorts before every lowercase letter.
      strRuleBase = UNICODE_TBL_BEFORE_ZERO + UNICODE_TBL_BETWEEN_0_AND_9 +
        UNICODE_TBL_BETWEEN_9_AND_A + " < A < B < C < D < E < F < G < H < I" +
        " < J < K < L < M < N < O < P < Q"+ 
        " < R < S < T < U < V < W < X < Y < Z" + UNICODE_TBL_BETWEEN_Z_AND_a +
        " < a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q" +
        " < r < s < t < u < v < w < x < y < z ";
    }
    try {
      //Generates an exception if duplicated keys are used

      m_usCollator = new RuleBasedCollator(strRuleBase);

    } catch (ParseException ex) {

      // A parse failure is reported with the name of the table that was being built: upper-first,
      // lower-first or "no case-order".
      ctx.getError().error2(1030, 2, co, "case-order");
    }
  }

  //overwrite to finalize xsl:sort nodes
  public void finalizeXSLNode() throws XSLException,XQException
  {
      //check secondary sort nodes along the whole chain of secondary sort nodes
      if(m_seckey!=null) m_seckey.finalizeXSLNode();
      super.finalizeXSLNode();
  }
  
  //overwrite to print indentation corresponding to the tree level
  void printChildren(PrintWriter writeTo, int level){
      if(m_seckey!=null) m_seckey.printXSLNode(writeTo, level);
      super.printChildren(writeTo, level);
  }
}
