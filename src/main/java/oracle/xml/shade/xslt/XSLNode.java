/*
 * Holds one compiled XSLT stylesheet instruction or element as a tree node, and serves as the base
 * that concrete instructions extend. While parsing, setAttribute, addNamespace, appendChild and
 * appendText fill in its attributes, namespace map and children; then startContent, checkDuplicate
 * and endContent keep compile-time variable scoping. At transform time processAction,
 * processChildren and processAttrSets run the tree against an XSLTContext, and AttrValueTmpl
 * evaluates attribute value templates. The same node also acts as a namespace resolver and SAX
 * Locator for error reporting, and feeds trace and JDWP debug events from line, column and
 * code-index data.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.xml.shade.jdwp.XSLJDWPEventValue;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xpath.XPathException;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExpr;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xpath.XSLParseString;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;

/**
 * Namespace URIs, prefixes and local names are compared with == throughout, so matches depend on
 * the strings being the same instances as the literals used here, as interned names are.
 */
public class XSLNode implements XSLConstants, NSResolver, Locator
{
    /**
     * A bare node starts in the XSL namespace with element type EMPTY; subclasses and setters
     * change these afterwards.
     */
    public XSLNode() throws XSLException
    {
        namespace = "http://www.w3.org/1999/XSL/Transform";
        elementType = EMPTY;
    }

    /**
     * Creates the JDWP event value here, so every node built with a stylesheet can record debug
     * events without a null check.
     */
    public XSLNode(XSLStylesheet xss) throws XSLException
    {
        this();
        this.xss = xss;
        this.jdwpEventValue = new XSLJDWPEventValue(xss);
    }

    /**
     * Base nodes return false, so trace events for nodes with no positive line number are dropped;
     * EndElement overrides this to keep them.
     */
    boolean includedInOSBDebugCallStack() {
        return false;
    }

    public int getElementType() { return elementType; }
    public String getPrefix() { return prefix; }
    public String getLocalName() { return localName; }
    public String getURI() { return namespace; }
    /**
     * Returns "p:name" when a prefix is set and the bare local name when prefix is the empty
     * literal.
     */
    public String getQualifiedName()
    {
        if (prefix != "")
            return prefix + ":" + localName;
        else
            return localName;
    }

    void setPrefix(String prefix) { this.prefix = prefix; }
    void setLocalName(String localName) { this.localName = localName; }
    void setURI(String namespace) { this.namespace = namespace; }

    public HashMap getPrefixHash() { return prefixHash; }
    public void setPrefixHash(HashMap prefixHash)
    {
        this.prefixHash = prefixHash;
    }

    /**
     * The xml and xmlns prefixes map to their fixed URIs without a lookup; any other prefix,
     * including "#default", is looked up in prefixHash, and null means unbound or no map yet.
     */
    public String resolveNamespacePrefix(String prefix)
    {
        if (prefix == "xml")
            return "http://www.w3.org/XML/1998/namespace";
        else if (prefix == "xmlns")
            return "http://www.w3.org/2000/xmlns/";
        else
        {
            if (prefixHash != null)
                return (String)prefixHash.get(prefix);
            else
                return null;
        }
    }

    /**
     * Stores an attribute when it belongs to the element's own vocabulary. Four cases qualify: an
     * unqualified attribute on an XSL element, an unqualified attribute on a java-extension
     * element, an XSL-namespaced attribute on a literal result element, and a java-namespaced
     * attribute on an XSL element. Stored attributes are keyed only by local name, so a later one
     * with the same local name replaces the earlier. The xml:space, xml:base and version 2.0 rules
     * are checked separately, whether or not the attribute was stored.
     */
    public void setAttribute(String uri, String qName,
                             String localName, String value)
        throws XSLException, XQException
    {
        if ((namespace == "http://www.w3.org/1999/XSL/Transform" && uri == "")
            || (namespace == "http://www.oracle.com/XSL/Transform/java" && uri == "") ||
            (namespace != "http://www.w3.org/1999/XSL/Transform" &&
             uri == "http://www.w3.org/1999/XSL/Transform") ||
            (namespace == "http://www.w3.org/1999/XSL/Transform" &&
             uri == "http://www.oracle.com/XSL/Transform/java"))
        {
            if (attrHash == null)
                attrHash = new HashMap(20);

            attrHash.put(localName, value);
        }
        // xml:space changes preserveSpace only for the exact values "preserve" and "default"; any
        // other value leaves it unchanged.
        if (uri == "http://www.w3.org/XML/1998/namespace" && localName == "space")
        {
            if (value.equals("preserve"))
                preserveSpace = true;
            else if (value.equals("default"))
                preserveSpace = false;
        }
        // xml:base is resolved against the stylesheet's system id, so a relative value such as
        // "sub/" under "file:/a/b.xsl" gives "file:/a/sub/". A malformed id or value surfaces as
        // an XSLException.
        if (uri == "http://www.w3.org/XML/1998/namespace" && localName == "base")
        {
            String systemId = xss.getSystemId();
            try
            {
                URL sysURL = new URL(systemId);
                XBaseURL = new URL(sysURL, value);
            }
            catch (MalformedURLException e)
            {
                throw new XSLException(e.getMessage());
            }
        }
        // Version values are stored as 10 or 20 in this code, and only nodes at 20 or above read
        // the standard attributes.
        if (version >= 20)
        {
            processStandardAttrs(uri, localName, value);
        }
    }

    /**
     * Recognises default-collation only when isInXSLNamespace accepts it, and stores it for
     * setDefaultCollation.
     */
    private void processStandardAttrs(String namespace, String name,
                                      String value)
    {
        if (name=="default-collation" && isInXSLNamespace(namespace))
        {
            defaultcollation = value;
        }
    }

    /**
     * True for an xsl:-prefixed attribute on an element in no namespace, or for an unqualified
     * attribute on an XSL element.
     */
    private boolean isInXSLNamespace(String uri)
    {
        if (this.namespace == ""
            && uri == "http://www.w3.org/1999/XSL/Transform")
            return true;
        if (this.namespace == "http://www.w3.org/1999/XSL/Transform"
            && uri == "")
            return true;
        return false;
    }
    /**
     * At version 10 the context's collation is left untouched; otherwise the stored value is
     * pushed, which is the codepoint collation unless default-collation set another.
     */
    protected void setDefaultCollation(XSLTContext context)
    {
        if(version == 10) return;
        context.setDefaultCollation(defaultcollation);
    }

    URL getXBaseURL() { return XBaseURL; }

    protected void setBaseURL(URL url)
    {
        this.baseURL = url;
    }

    protected URL getBaseURL()
    {
        return baseURL;
    }

    /**
     * Leaves the context's base URL unchanged when this node has none, so the base inherited from
     * an enclosing call stays in effect.
     */
    protected void setContextBaseURL(XSLTContext ctx)
    {
        if (baseURL != null)
        {
            ctx.setBaseURL(baseURL);
        }
    }

    /**
     * Uses the same four namespace cases as setAttribute, so an attribute is found only through
     * the namespace pair under which it could have been stored; any other pair returns null.
     */
    public String getAttribute(String uri, String name)
        throws XSLException
    {
        if ((namespace == "http://www.w3.org/1999/XSL/Transform" &&
             uri == "")
            || (namespace == "http://www.oracle.com/XSL/Transform/java" &&
                uri == "") ||
            (namespace != "http://www.w3.org/1999/XSL/Transform" &&
             uri == "http://www.w3.org/1999/XSL/Transform") ||
            (namespace == "http://www.w3.org/1999/XSL/Transform" &&
             uri == "http://www.oracle.com/XSL/Transform/java"))
        {
            if (attrHash == null) return null;
            return (String) attrHash.get(name);
        }

        return null;
    }

    /**
     * Copy-on-write: appendChild hands a child the parent's map by reference, so the first
     * declaration on such a child clones the map before adding. Without the clone the child's
     * prefix would leak into the parent and its siblings. Because appendChild replaces the child's
     * map whenever the parent has one, a child's namespaces must be added after it is appended.
     */
    public void addNamespace(String prefix, String uri)
        throws XSLException
    {
        if (prefixHash == null)
        {
            prefixHash = new HashMap(20);
        }
        else if (parent != null && prefixHash == parent.prefixHash)
        {
            // we have to create a new map again, as we are adding to an
            // inherited prefix list.
            prefixHash = (HashMap) (parent.prefixHash.clone());
        }
        prefixHash.put(prefix, uri);
    }

    /**
     * The base action only reports an error queued by setErrorId, with this node as the locator so
     * the message carries its line and column. The flag is then cleared so the error is reported
     * once.
     */
    public void processAction(XSLTContext ctx) throws XSLException, XQException
    {
        XMLError err = ctx.getError();
        if (reportError)
        {
            err.setLocator(this);
            err.error(errId, errType, errParams);
            clearError();
        }
    }

    /**
     * Reads the two prefix lists only on an element named stylesheet in the XSL namespace; an
     * element named transform does not match this test.
     */
    public void startContent() throws XSLException, XQException
    {
        if (namespace == "http://www.w3.org/1999/XSL/Transform" &&
            localName == "stylesheet")
        {
            String exclPrefix = getAttribute("",
                                             "exclude-result-prefixes");
            if (exclPrefix != null)
                addResultPrefixes(exclPrefix);

            String extElemPrefix =
                getAttribute("",
                             "extension-element-prefixes");
            if (extElemPrefix != null)
                xss.addExtensionNamespace(this, extElemPrefix);
        }
    }

    /**
     * Pops the compile-time scope: nVars counts the local variables that checkDuplicate registered
     * under this node.
     */
    void endContent() throws XSLException, XQException
    {
        if (nVars != 0)
        {
            xss.popVariable(nVars);
        }
    }

    /**
     * Copies the children into an array before recursing, so a child's finalizeXSLNode can swap
     * itself in the shared vector, as replaceWithErrorNode does, without upsetting the loop.
     */
    public void finalizeXSLNode() throws XSLException, XQException
    {
        if (children != null)
        {
            int len = children.size();
            XSLNode[] content = new XSLNode[len];

            for (int i=0; i<len; i++)
            {
                content[i] = (XSLNode) children.elementAt(i);
            }
            for (int i=0; i<len; i++)
            {
                content[i].finalizeXSLNode();
            }
        }
    }

    /**
     * Runs each child in order, pointing the error locator at the child first so errors raised
     * inside it report its position. The locator is reset to this node at the end.
     */
    public void processChildren(XSLTContext ctx)
        throws XSLException, XQException
    {
        XSLNode node;

        XMLError err = ctx.getError();

        if (children != null)
        {
            int len = children.size();
            for (int i=0; i<len; i++)
            {
                node = (XSLNode) children.elementAt(i);
                // When an extension element failed and this is a literal result element, only
                // xsl:fallback children run; otherwise every child runs.
                if (!ctx.getIsExtElemErr() ||
                    !(this instanceof XSLResultElement) ||
                    (node instanceof XSLFallback))
                {
                    err.setLocator(node);
                    node.processAction(ctx);
                }
            }
        }
        // Drops the runtime bindings of the local variables declared among these children once
        // they go out of scope. The OSB debug variable stack is popped in step only when that mode
        // is active for this node.
        if (nVars != 0)
        {
            ctx.popVariable(nVars);
            if (ctx.getOSBDebugNotInBuiltinMode(this))
                ctx.popOSBDebugVar(nVars);
        }
        err.setLocator(this);
    }

    /**
     * Each child inherits the space-preservation setting, the namespace map by reference and the
     * version flags at the moment it is appended. Changes made to the parent later do not reach
     * children that were already added.
     */
    public void appendChild(XSLNode node)
        throws XSLException
    {
        if (children == null)
            children = new FastVector();

        children.addElement(node);
        node.preserveSpace = preserveSpace;
        node.parent = this;
        if (prefixHash != null)
            node.prefixHash = prefixHash;

        node.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
    }

    /**
     * Drops whitespace-only text unless space is preserved; any other text becomes its own XSLText
     * child.
     */
    public void appendText(char[] buf, int off, int len)
        throws XSLException
    {
        if (!preserveSpace && XMLUtil.isWhiteSpace(buf, off, len))
            return;

        XSLText xt = new XSLText(xss);
        xt.appendText(buf, off, len);
        appendChild(xt);
    }

    /**
     * Stores namespace URIs, not prefixes. A token whose prefix is unbound or maps to the empty
     * URI is skipped. "#all" clears the list, leaves "#all" as its only entry and stops, so tokens
     * after it are ignored; for "a #all b" the result is just "#all".
     */
    protected void addResultPrefixes(String prefixes)
    {
        StringTokenizer tokens = new StringTokenizer(prefixes);
        int size = tokens.countTokens();
        String tmpprefix;

        if (exclResPrefixes == null) exclResPrefixes = new FastVector(size);

        String uri = null;
        String raw = null;
        for (int i=0; i<size; i++)
        {
            tmpprefix = tokens.nextToken();
            // An exclude prefix of #all says that all
            // prefixes must be excluded.
            if(tmpprefix.equals("#all")) {
                exclResPrefixes.setSize(0);
                exclResPrefixes.addElement(tmpprefix);
                return;
            }
            uri = resolveNamespacePrefix(tmpprefix);
            if((uri != null) && (uri != "")) {
                exclResPrefixes.addElement(uri);
            }
        }
    }

    /**
     * Resolves the use-attribute-sets names once and caches them; later calls only run the sets.
     * When there is no such attribute, numattrsets is 0 and a one-slot array still marks the
     * lookup as done.
     */
    protected void processAttrSets(XSLTContext ctx)
        throws XSLException, XQException
    {
        if (attrsets==null)
        {
            String value;

            // XSL instructions carry the attribute unqualified, while literal result elements
            // carry it as xsl:use-attribute-sets.
            if (namespace == "http://www.w3.org/1999/XSL/Transform")
            {
                value = getAttribute("",
                                     "use-attribute-sets");
            }
            else
            {
                 value = getAttribute("http://www.w3.org/1999/XSL/Transform",
                                     "use-attribute-sets");
            }
            if (value != null )
            {
                NSName name;

                StringTokenizer tokens = new StringTokenizer(value);
                numattrsets = tokens.countTokens();
                attrsets = new XSLAttributeSet[numattrsets];

                for (int i = 0; i<numattrsets; i++)
                {
                    // A name that getAttributeSet does not find leaves a null slot, and null slots
                    // are skipped below.
                    name = resolveQname(tokens.nextToken());
                    attrsets[i] = xss.getAttributeSet(name);
                }
            }
            else
            {
                numattrsets = 0;
                attrsets = new XSLAttributeSet[1];
            }
        }
        for (int i = 0; i < numattrsets ; i++)
        {
            if (attrsets[i] != null)
            {
                 // A set already on the context's attribute-set stack means a set uses itself
                 // directly or through others, so an error is reported and thrown instead of
                 // recursing forever. Push and pop surround the set's action to keep the stack
                 // balanced.
                 if (ctx.isInAttrSet(attrsets[i]))
                 {
                     xss.err.error2(1123,
                                    0,
                                    attrsets[i].getName().getQualifiedName(),
                                    "xsl:attribute-set");
                     throw new XSLException(xss.err,
                                            0);
                 }
                 ctx.pushAttrSet(attrsets[i]);
                 attrsets[i].processAction(ctx);
                 ctx.popAttrSet();
            }
        }
    }

    /**
     * Walks the parent chain until it reaches an xsl:template element, so it must only be called
     * on nodes nested inside a template.
     */
    protected XSLTemplate getCurrentTemplate()
    {
        XSLNode node = this;
        while (node.localName != "template" ||
                !(node.namespace == "http://www.w3.org/1999/XSL/Transform"))
        {
            node = node.parent;
        }

        return (XSLTemplate)node;
    }

    public XSLExprBase getParentCtxExpr()
    {
        if (parent != null)
        {
            return parent.getContextExpr();
        }
        return null;
    }

    /**
     * The base walks up to the root and returns null unless some ancestor's type supplies a
     * context expression.
     */
    XSLExprBase getContextExpr()
    {
        if (parent != null)
            return parent.getContextExpr();
        else
            return null;
    }

    /**
     * Debug mode is on only when the property reads exactly "true"; an unset value or any
     * exception while reading it means off.
     */
    public boolean getDebugMode()
    {
        try
        {
            if (!(XMLUtil.getProperty
                  ("oracle.xml.shade.parser.debugmode", "false").equals
                  ("true")))
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        
        return true;
    }

    public void setDebugInfo(int line, int col, String sysid)
    {
        this.line = line;
        this.col = col;
        this.sysid = sysid;
    }

    String getLocInfo()
    {
        String locinfo = "";

        if (sysid != null)
        {
            int idx = sysid.lastIndexOf('/');
            locinfo = sysid.substring(idx+1);
        }

        return ("<"+locinfo+">:"+line);
    }

    public int getLineNumber() { return line; }
    public int getColumnNumber() { return col; }

    void setEndingLineNumber(int endingline) { this.endingline = endingline; }
    int getEndingLineNumber() { return endingline; }

    void setCodeIndexBegin(int codeIndexBegin) { this.codeIndexBegin = codeIndexBegin; }
    int getCodeIndexBegin() { return codeIndexBegin; }

    void setCodeIndexEnd(int codeIndexEnd) { this.codeIndexEnd = codeIndexEnd; }
    int getCodeIndexEnd() { return codeIndexEnd; }

    public String getSystemId() { return sysid; }
    public String getPublicId() { return null; }

    public void setCompatibilityFlags(int version,
                                      boolean bkwdCompFlag,
                                      boolean fwdCompFlag)
    {
        this.version = version;
        this.bkwdCompFlag = bkwdCompFlag;
        this.fwdCompFlag = fwdCompFlag;
    }
    public int getXSLTVersion()
    { return version; }
    public boolean isBackwardCompatibilityMode()
    { return bkwdCompFlag; }
    public boolean isForwardCompatibilityMode()
    { return fwdCompFlag;}
    /**
     * True only when the direct parent is xsl:stylesheet or xsl:transform.
     */
    boolean isTopLevel()
    {
        if(parent == null ||
           parent.namespace != "http://www.w3.org/1999/XSL/Transform" ||
           (parent.localName != "stylesheet" &&
            parent.localName != "transform"))
            return false;
        else
            return true;
    }

    /**
     * An unbound prefix does not stop processing: the name gets the empty namespace and error 1008
     * is reported with the prefix.
     */
    public NSName resolveQname(String str) throws XSLException
    {
        NSNameImpl name = XPathSequence.resolveQname(str, this);

        if (name.getNamespace() == null)
        {
            name.setNamespace("");
            xss.err.error1(1008, 1, name.getPrefix());
        }

        return name;
    }
    HashMap<NSName, XSLVariable> getVarHash() { return varHash; }

    /**
     * Returns true for a name already declared under this node and also for a null name; otherwise
     * it registers the variable and returns false. Only local, non-with-param variables raise
     * nVars, which endContent and processChildren later pop.
     */
    boolean checkDuplicate(XSLVariable var)
    {
        NSName name = var.getName();
        if (varHash == null) varHash = new HashMap<NSName, XSLVariable>(20);
        if (name != null)
        {
            if (!varHash.containsKey(name))
            {
                 // top-level variables and with-param are not
                 // counted for removal in endContent.
                 if (!var.isTopLevel() && var.localName != "with-param")
                   nVars++;
                 varHash.put(name, var);
                 return false;
            }
        }
        return true;
    }

    /**
     * Queues an error for processAction to report; addErrorParam positions must stay below
     * nerrParam.
     */
    void setErrorId(int errid, int errtyp, int nerrParam)
    {
        errId = errid;
        errType = errtyp;
        errParams = new String[nerrParam];
        reportError = true;
    }
    void addErrorParam(int pos, String val)
    {
        errParams[pos] = val;
    }

    void clearError() { reportError = false; }

    /**
     * Swaps this node in its parent's children for a plain XSLNode that keeps this node in
     * origNode. The parent must be set, and nothing changes if this node is not among its
     * children.
     */
    XSLNode replaceWithErrorNode() throws XSLException
    {
        FastVector children;

        children = parent.children;
        int idx = children.indexOf(this);
        if  (idx != -1)
        {
            XSLNode node = new XSLNode(xss);
            node.origNode = this;
            children.setElementAt(node, idx);
        }

        return null;
    }
    /**
     * Writes an indented debug dump of the subtree. Namespace declarations and attributes appear
     * in HashMap iteration order, so their order in the dump is not fixed.
     */
    void printXSLNode(PrintWriter out, int tab)
    {
        printIndent(out, tab);
        String qname = resolveNamespace(namespace)+localName;
        out.print("<"+qname);
        if (prefixHash != null)
        {
             Set<String> prefs = prefixHash.keySet();
             for (String pref : prefs)
             {
                 String uri = (String) prefixHash.get(pref);
                 String name;
                 if (pref.equals("#default"))
                     name = "xmlns";
                 else
                     name = "xmlns:"+pref;
                 out.print(" "+name+"=\""+uri+"\"");
             }
        }
        printAttributes(out);
        out.println(">");
        printChildren(out, tab+1);
        printIndent(out, tab);
        out.println("</"+qname+">");
    }

    void printChildren(PrintWriter out, int tab)
    {
        if (children != null)
        {
            int len = children.size();
            for (int i = 0; i < len; i++)
            {
                XSLNode node = (XSLNode) children.elementAt(i);
                node.printXSLNode(out, tab);
            }
        }
    }

    void printIndent(PrintWriter out, int tab)
    {
        while (tab > 0)
        {
            out.print("   ");
            tab--;
        }
    }

    void printAttributes(PrintWriter out)
    {
        if (attrHash != null)
        {
           Set<String> names = attrHash.keySet();
           for (String name : names)
               out.print(" "+name+"=\""+attrHash.get(name)+"\"");
        }
    }

    /**
     * Searches this node's map for a prefix bound to ns and then searches the ancestors. It
     * returns "p:", or "" for the default namespace, a null ns or no binding anywhere.
     */
    String resolveNamespace(String ns)
    {
        String prefix = null;

        if (ns == null) return "";

        if (prefixHash != null)
        {
            Set<String> prefixes = prefixHash.keySet();
            for (String pref : prefixes)
            {
                String uri = (String) prefixHash.get(pref);
                if (ns.equals(uri))
                {
                    if (pref.equals("#default"))
                        return "";
                    else
                        return (pref+":");
                }
            }
        }
        if (parent != null)
            prefix = parent.resolveNamespace(ns);

        if (prefix == null) return "";
        else
            return prefix;

    }

    /**
     * Declares the source element's default namespace on dst when it is non-empty or differs from
     * the parent's default, then copies every namespace attribute of the element.
     */
    void copyNamespaces(XMLElement src, XSLEventHandler dst)
        throws XSLException
    {
        Hashtable h;
        Enumeration nsprefix;
        String prefix, uri;
        String parentDefaultNS;

        prefix = "#default";
        uri = src.resolveNamespacePrefix(prefix);
        if (uri != null)
        {
            XMLElement parent = (XMLElement)src.getParentNode();
            if (parent != null)
                parentDefaultNS = parent.resolveNamespacePrefix(prefix);
            else
                parentDefaultNS = null;
            if (!uri.equals("") || !uri.equals(parentDefaultNS))
                dst.namespaceAttr("", uri);
        }

        h = src.getAllNamespaceAttrs();

        if (h != null)
        {
            for (nsprefix = h.keys();
                 nsprefix.hasMoreElements();
                 )
            {
                prefix = (String)nsprefix.nextElement();
                uri = (String)h.get(prefix);

                dst.namespaceAttr(prefix, uri);
            }
        }
    }

    /**
     * Codepoint collation is the fallback when no default-collation attribute is given.
     */
    private String defaultcollation = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    int xssImportPriority;
    private boolean preserveSpace = false;
    private URL XBaseURL;//xml:base
    /**
     * Set by subclasses and pushed into the context by setContextBaseURL.
     */
    protected URL baseURL; //xml:base used for pushing to context after each fn call.
    protected int nParams = 0;
    /**
     * nParams counts the leading entries of paramList that getPreSiblingNum treats as this node's
     * parameters.
     */
    protected FastVector paramList; // params of current template in an array
    int nVars = 0;
    private HashMap<NSName, XSLVariable> varHash; // to check duplicates

    XSLStylesheet xss;
    public FastVector children;
    /**
     * May be the same object as the parent's map; see addNamespace before changing it in place.
     */
    protected HashMap prefixHash;
    /**
     * Keyed by local name only, as stored by setAttribute.
     */
    protected HashMap attrHash;
    protected int elementType;
    String prefix;
    String localName;
    String namespace;
    XSLNode parent;
    private int line, col;
    private String sysid;
    /**
     * Filled by add2OSBDebugAttrs and sent with every trace event of this node.
     */
    protected HashMap<String, Object> osbDebugAttrs;
    // Indicating whether the incremental output should be flushed.
    private boolean flushIncreamentalOutputFlag = false;

    // The code point begin(end) with respect to the first(last) opcode addressed by the instruction.
    private int codeIndexBegin;
    private int codeIndexEnd;
    protected XSLJDWPEventValue jdwpEventValue;
    private int endingline;

    protected String concatedAttrs = "";

    // error reporting
    private int errId;
    private String[] errParams;
    private int errType;
    private XSLNode origNode;
    private boolean reportError;
    /**
     * Lazily filled by processAttrSets; null means the use-attribute-sets names have not been
     * resolved yet.
     */
    XSLAttributeSet[] attrsets;
    int numattrsets = 0;
    /**
     * Holds namespace URIs or the single marker "#all", as built by addResultPrefixes.
     */
    protected FastVector exclResPrefixes;
    /**
     * Stored as 10 or 20 by setCompatibilityFlags and read by setAttribute and
     * setDefaultCollation.
     */
    int version;
    boolean bkwdCompFlag;
    boolean fwdCompFlag;

    /**
     * Parses an attribute value template once and keeps one of three forms: plain text in
     * purestringresult, a single expression in purexprresult, or a mixedresult list of char[] text
     * pieces and parsed expressions. getValue evaluates whichever form was kept.
     */
    class AttrValueTmpl
    {
        String purestringresult;
        XSLExprBase purexprresult; //for optimization
        FastVector mixedresult;
        String source;
        boolean isAVT = false;


        boolean isAttrValueTmpl() { return isAVT; }

        /**
         * A null input leaves every field null, and an empty input becomes the empty plain string.
         * Otherwise one left-to-right scan splits text from {expr} parts. For "a{b}c": "{" at 1
         * emits "a", "}" at 3 parses "b", and the tail "c" is added after the loop, giving three
         * parts and isAVT true.
         */
        AttrValueTmpl(String input, XSLNode node)  throws XSLException, XQException
        {
            if (input == null)
            {
                return;
            }
            if( input.length() == 0) {
                purestringresult = input;
                return;
            }
            int start = 0;
            int end = 0;
            source = input;
            char[] test = input.toCharArray();
            String mode = "";
            boolean inStringLiteral = false;
           //to keep a count of number of preceding escaped left and right curly braces
            int leftBracesEscapeCount = 0;
            int rightBracesEscapeCount = 0;
            boolean lookForClosing = false;
            for (int i=0; i<input.length(); i++)
            {
                // Apostrophes toggle string-literal mode only inside an open expression, so a
                // brace within a quoted literal such as {'}'} does not end the expression.
                if (test[i] == '\''  && lookForClosing)
                {
                    inStringLiteral = (inStringLiteral==true)? false:true;
                }
                else if (!inStringLiteral && test[i] == '{')
                {
                    // A doubled "{{" is skipped as an escape and counted so that escapeCurlyBraces
                    // turns it back into one brace when the literal text is emitted.
                    if(i + 1 < input.length() && test[i+1] == '{')
                    {
                        leftBracesEscapeCount++;
                        ++i;
                    }
                    else
                    {
                        // A lone "{" as the last character can never close, so XPathException 1027
                        // is raised at once.
                        if(i + 1 >= input.length())
                            throw new XPathException(1027);
                        lookForClosing = true;
                        start = i;

                        if (start > end)
                        {
                            String text;

                            // With end still 0 no expression has closed yet, so the text starts at
                            // index 0; otherwise it starts just after the previous "}".
                            if (end == 0)
                                text = input.substring(end, start);
                            else
                                text = input.substring(end+1, start);
                            if (mixedresult == null)
                                mixedresult = new FastVector();

                            text = escapeCurlyBraces(text, leftBracesEscapeCount,
                                    rightBracesEscapeCount);
                            mixedresult.addElement(text.toCharArray());

                            rightBracesEscapeCount = leftBracesEscapeCount = 0;
                        }
                    }

                }
                else if (!inStringLiteral && test[i] == '}' )
                {
                    // A doubled "}" is skipped as an escape, whether inside an expression or in
                    // literal text.
                    if(i + 1 < input.length() && test[i+1] == '}')
                    {
                        ++i;
                        rightBracesEscapeCount++;
                    }
                    else 
                    {
                        // A single "}" with no open expression raises XPathException 1032.
                        if(lookForClosing)
                            lookForClosing = false;
                        else
                            throw new XPathException(1032);
                        end = i;
                        // Escaped "}}" pairs seen since the "{" are cut from the expression text
                        // and added back as literal text after the expression. For "{a}}}" the
                        // expression is "a", followed by the text "}".
                        String exprtxt =
                            input.substring(start+1, end-2*rightBracesEscapeCount);
                        XSLParseString st;

                        st = new XSLParseString(exprtxt.toCharArray(),0, node, node.xss);

                        st.setCompatibilityFlags(node.getXSLTVersion(),
                                                 node.isBackwardCompatibilityMode(),
                                                 node.isForwardCompatibilityMode());
                        XSLExprBase expr = XSLExpr.parse(st);

                        int p1 = st.getPrevPosition();
                        int n = st.getCurrentPosition();
                        // When the parser's previous position is before its current one, error
                        // 1070 is reported with that span of the expression text.
                        if (p1 < n)
                        {
                            node.xss.err.error2(1070,
                                                1,
                                                exprtxt.substring(p1, n), exprtxt);
                        }


                        if (mixedresult == null)
                            mixedresult = new FastVector();

                        mixedresult.addElement(expr);
                        if(rightBracesEscapeCount > 0) { // we have }}
                            String rightescaped = input.substring(end-rightBracesEscapeCount,end);
                            mixedresult.addElement(rightescaped.toCharArray());
                        }
                    }
                }
            }
            // An expression still open at the end of the input raises XPathException 1027.
            if (lookForClosing) throw new XPathException(1027);
            // Literal text after the last "}" is kept only when at least one part was already
            // collected; with no parts the whole input becomes plain text below.
            if (input.length() > end+1 && mixedresult!=null)
            {
                String text = input.substring(end+1, input.length());
                text = escapeCurlyBraces(text, leftBracesEscapeCount,
                        rightBracesEscapeCount);
                mixedresult.addElement(text.toCharArray());
            }

            // No expression was found, so the value is constant: "{{x}}" becomes the plain string
            // "{x}" and isAVT stays false.
            if ( mixedresult == null ) {
                purestringresult = source;
                purestringresult = 
                    escapeCurlyBraces(purestringresult, leftBracesEscapeCount, rightBracesEscapeCount);
                return;
            }
            // A single part is unwrapped: text stays a constant string, and a lone expression
            // becomes purexprresult so getValue can evaluate it without the buffer loop.
            if (mixedresult.size() == 1)
            {
                Object res = mixedresult.elementAt(0);
                if (res instanceof String)
                    purestringresult = (String)res;
                else
                {
                    purexprresult = (XSLExprBase)res;
                    isAVT = true;
                }
                mixedresult = null;
            }
            else
                isAVT = true;           
        }
        /**
         * Replaces doubled braces only for the kinds that were counted, so a string with no
         * escapes is returned unchanged.
         */
        private String escapeCurlyBraces(String text, int countl, int countr) { 
            if(countl > 0) {
                text = text.replaceAll("\\{{2}", "{");
            }
            if(countr > 0) {
                text = text.replaceAll("\\}{2}", "}");
            }
            return text;
        }

        /**
         * Constant values return at once. A single expression is evaluated and its result popped
         * and turned into a string. Mixed parts are concatenated into the context's shared result
         * array, and the result is copied into a new String so the array can be reused.
         */
        String getValue(XSLTContext context)
            throws XSLException, XQException
        {
            if (purestringresult != null)
                return purestringresult;
            else if (purexprresult != null)
            {
                try
                {
                    purexprresult.evaluate(context);
                }
                catch (Exception e)
                {
                    throw new XSLException(e.getMessage());
                }
                return XPathSequence.getStringValue(context.popExprValue());
            }
            else
            {
                int len = 0;
                int l = 0;
                int my_size = 0;
                int size = mixedresult.size();
                for (int i = 0; i < size; i++)
                {
                    Object res = mixedresult.elementAt(i);
                    if (res instanceof XSLExprBase)
                    {
                        ((XSLExprBase)res).evaluate(context);
                        String temper = XPathSequence.getStringValue(context.popExprValue());
                        l = temper.length();
                        // Doubles the shared array until the next piece fits and copies the first
                        // my_size characters over. For example, a 16-character array that must
                        // hold 40 grows to 32 and then to 64.
                        while ((l + my_size) > context.getResultArraySize())
                        {
                            char[] current =  context.getResultArray();
                            context.initResultArray(context.getResultArraySize() * 2);
                            System.arraycopy(current, 0,
                                             context.getResultArray(), 0, my_size);
                        }
                        temper.getChars(0, l, context.getResultArray(), my_size);
                        my_size += l;
                    }
                    else
                    {
                        char[] p = (char[])res;
                        len = p.length;

                        while ((len + my_size) > context.getResultArraySize())
                        {
                            char[] current  = context.getResultArray();
                            context.initResultArray(context.getResultArraySize() * 2);
                            System.arraycopy(current, 0,
                                             context.getResultArray(), 0, my_size);
                        }
                        System.arraycopy(p, 0,
                                         context.getResultArray(), my_size, len);

                        my_size += len;
                    }
                }
                return new String(context.getResultArray(),0, my_size);
            }
        }
        String getAVTInputString()
        {
            return source;
        }
    }

    static XSLNode createUpdateVar(XSLStylesheet xss, NSName varName,
                                   XSLExprBase expr)
        throws XSLException
    {
        // Builds an instruction that overwrites a variable's value in place when it runs.
        UpdateVar uv = new UpdateVar(xss);
        uv.varName = varName;
        uv.expr = expr;
        return uv;
    }

    static class UpdateVar extends XSLNode
    {
        XSLExprBase expr;
        NSName varName;

        UpdateVar(XSLStylesheet xss) throws XSLException
        {
            super(xss);
            elementType = INST_TEMPLATE;
        }

        /**
         * Evaluates before clearing, so the expression can still read the variable's old value.
         * The existing sequence object is then reset and refilled, so whatever already holds that
         * sequence sees the new value.
         */
        public void processAction(XSLTContext ctx)
            throws XSLException, XQException
        {
            OXMLSequence var;
            // Need to get the def var irrespective of current scope
            var = ctx.getVariable(varName, -2);

            expr.evaluate(ctx);
            var.reset();

            XPathSequence.concatSequence(var, ctx.popExprValue());
        }
    }

    static XSLNode createEndElement(XSLStylesheet xss) throws XSLException
    {
        return new EndElement(xss);
    }

    /**
     * Marks the end of an element: it pops the scope of that element's variables and closes the
     * element on the output handler.
     */
    static class EndElement extends XSLNode
    {
        EndElement(XSLStylesheet xss) throws XSLException
        {
            super(xss);
            elementType = INST_TEMPLATE;
        }

        /**
         * Returning true keeps element-end trace events even when this node has no positive line
         * number.
         */
        boolean includedInOSBDebugCallStack() {
            return true;
        }

        public void processAction(XSLTContext ctx)
            throws XSLException
        {
            XSLEventHandler h = ctx.getEventHandler();
            if (nVars != 0)
            {
                ctx.popVariable(nVars);
                if (ctx.getOSBDebugNotInBuiltinMode(this))
                    ctx.popOSBDebugVar(nVars);
            }
            h.endElement();
            // Pops the element node and name that addJDWPDataBefore pushed for result elements, so
            // those pushes and pops must stay paired.
            if (ctx.isInDebugMode()){
              this.addJDWPDataAfter(ctx.popCurrentElementNode(),
                                    ctx.popCurrentElementIName(),
                                    "",
                                    (byte) -1,
                                    ctx.getJDWPContentHandler());
            }
        }
    }

    protected FastVector getParamList() { return paramList; }

    /**
     * Gives the node's position among its parent's children for debugger paths. A variable found
     * among the parent's first nParams parameters returns its parameter index. Otherwise the count
     * is nParams plus the earlier siblings that are not EndElement markers or stylesheet or
     * transform elements. For nParams 1 and children [A, EndElement, node] the result is 2.
     */
    private int getPreSiblingNum(XSLNode node) {
      int numChildren = 0;
      if(node.parent == null) { return numChildren; }
      FastVector fv = node.parent.children;

      if (node.parent.nParams > 0 && node instanceof XSLVariable) {
        FastVector fvPara = node.parent.getParamList();
        for(int i = 0; i < node.parent.nParams; i++){
          if(fvPara.elementAt(i).equals(node)) { return i; }
        }
      }
      if (node.parent.nParams > 0) {
        numChildren += node.parent.nParams;
      }
      // With at most one child, the node can only be that child, so only the parameter count
      // applies.
      if(fv == null || fv.size() == 1) { return numChildren; }
      else {
        for(int i = 0; i < fv.size(); i++) {
          XSLNode currentChild = (XSLNode)fv.elementAt(i);
          if(currentChild.equals(node)) { break; }
          else {
            if(!(currentChild instanceof EndElement)
               && node.parent == currentChild.parent
               && !(currentChild.localName.equals("stylesheet"))
               && !((currentChild.localName.equals("transform"))
                    && (currentChild.namespace != null &&
                        currentChild.namespace.equals("http://www.w3.org/1999/XSL/Transform")))){
              numChildren++;
            }
          }
        }/*end for*/
      }/*end if for fv.size > 1*/
      return numChildren;
    }

    /**
     * Builds a root-first list of sibling positions from the stylesheet down to this node. The
     * positions are collected bottom-up into an array that doubles at 10 entries and are then
     * reversed. For a node at position 2 under a template at position 1, the path is [1, 2]; the
     * stylesheet itself gets the single-entry array [0].
     */
    protected int[] getPath4OSBDebugger() {
      XSLNode node = this;
      int[] tmpArray = new int[10];
      int maxLen = 10;
      int curIdx = 0;
      while(node != null && !(node instanceof XSLStylesheet)) {
        int siblingNo = getPreSiblingNum(node);
        tmpArray[curIdx] = siblingNo;
        curIdx++;
        node = node.parent;
        if(curIdx == maxLen) {
          int[] newArray = new int[2*maxLen];
          System.arraycopy(tmpArray, 0, newArray, 0, maxLen);
          tmpArray = newArray;
          maxLen = 2*maxLen;
        }
      }/*end while*/
      if(curIdx == 0) {
        tmpArray = new int[1]; // In this case, the node is the stylesheet itself.
      }
      else {
        int[] path = new int[curIdx];
        for(int indx = (curIdx-1), idx = 0; indx >= 0; indx--, idx++) {
          path[idx] = tmpArray[indx];
        }/*end for*/
        tmpArray = null;
        return path;
      }
      return tmpArray;
    }

    void setFlushIncreamentalOutputFlag(boolean inputFlag) {
        flushIncreamentalOutputFlag = inputFlag;
    }

    boolean getFlushIncreamentalOutputFlag() {
        return flushIncreamentalOutputFlag;
    }

    private XSLTDebuggerTraceEvent
      generateXSLTDebuggerTraceEventData(XSLTContext ctx,
                                         XSLNode cursor,
                                         String mode)
    {
      XSLTDebuggerTraceEvent xte =
        new XSLTDebuggerTraceEvent(cursor, ctx, mode);
      return xte;
    }

    /**
     * This method fires the trace event before the execution of every xslt
     * instruction and sends it to the OSB debug listener.
     */
    protected void fireOSBDebuggerTraceEventBeforeExe(XSLTContext ctx, XSLNode cursor, String mode)
        throws XSLException
    {
        // Nothing is sent unless OSB debug mode is on. Nodes without a positive line number are
        // sent only when includedInOSBDebugCallStack allows it.
        if (!ctx.getOSBDebugMode())
            return;
        if (cursor.getLineNumber()<=0) {   // To make sure only debug line number > 0 is handled
            if(!cursor.includedInOSBDebugCallStack())
                return;
        }
        XSLTDebuggerTraceEvent te = generateXSLTDebuggerTraceEventData(ctx, cursor, mode);
        XMLContentHandler debugch = ctx.getOSBDebugContentHandler();
        ctx.getOSBDebugListener().trace(te, -1, osbDebugAttrs, debugch);
    }

    /**
     * This method fires the trace event after the execution of every xslt
     * instruction and sends it to the OSB debug listener.
     */
    protected void fireOSBDebuggerTraceEventAfterExe(XSLTContext ctx, XSLNode cursor, String mode)
        throws XSLException
    {
        // Uses the same filters as the before-event and passes 1 instead of -1, so the listener
        // can tell the two apart.
        if (!ctx.getOSBDebugMode())
            return;
        if (cursor.getLineNumber()<=0) {   // To make sure only debug line number > 0 is handled
            if(!cursor.includedInOSBDebugCallStack())
                return;
        }
        XSLTDebuggerTraceEvent te = generateXSLTDebuggerTraceEventData(ctx, cursor, mode);
        XMLContentHandler debugch = ctx.getOSBDebugContentHandler();
        ctx.getOSBDebugListener().trace(te, 1, osbDebugAttrs, debugch);
    }

    /**
     * Creates the map on first use; a repeated key replaces its earlier value.
     */
    protected void add2OSBDebugAttrs(XSLTContext ctx, String key, Object value)
    {
        if (osbDebugAttrs == null)
            osbDebugAttrs = new HashMap<String, Object>(5);
        osbDebugAttrs.put(key, value);
    }

    /**
     * Switches this node to the given stylesheet and replaces its event value object before
     * recording the event.
     */
    protected void addJDWPDataBefore(XSLTContext ctx,
                                     XSLStylesheet xss,
                                     XSLNode cursor,
                                     String instructionName,
                                     String type,
                                     byte eventKind)
    {
        this.xss = xss;
        this.jdwpEventValue = new XSLJDWPEventValue(xss);
        this.addJDWPDataBefore(ctx,
                               cursor,
                               instructionName,
                               type,
                               eventKind);
    }

    protected void addJDWPDataBefore(XSLTContext ctx,
                                     XSLNode cursor,
                                     String instructionName,
                                     String type,
                                     byte eventKind)
    {
        // Records the instruction's start position, name and kind only when the stylesheet's debug
        // property is on. For result elements it also pushes the name and node that EndElement
        // later pops.
        if(!xss.getXSLDebugProp().debug()){  return;  }

        this.jdwpEventValue.setXSLTContext(ctx);

        this.jdwpEventValue.setInstructionName(instructionName);
        this.jdwpEventValue.setLineNumber(cursor.getLineNumber());
        this.jdwpEventValue.setCodeIndexBegin(cursor.getCodeIndexBegin());
        String sysID = cursor.getSystemId();
        this.jdwpEventValue.setBaseURL(sysID);
        this.jdwpEventValue.setName(type);
        this.jdwpEventValue.setEventKind(eventKind);
        if(cursor instanceof XSLResultElement ||
            cursor instanceof XSLElement){
          ctx.pushCurrentElementIName(instructionName);
          ctx.pushCurrentElementNode(cursor);
        }
        if(concatedAttrs != null && concatedAttrs.length() > 0) {
          this.jdwpEventValue.setConcatedAttrs(concatedAttrs);
        }
        this.jdwpEventValue.add();
    }

    /**
     * Records the end side of an instruction using the element's ending line and end code index.
     * When a handler is given it must be an XSLSAXPrintDriver, since it is cast to flush the debug
     * stream.
     */
    protected void addJDWPDataAfter(XSLNode element,
                                    String instructionName,
                                    String type,
                                    byte eventKind,
                                    ContentHandler ch)
    {
        if(!xss.getXSLDebugProp().debug()){  return;  }
        this.jdwpEventValue.setInstructionName(instructionName);
        this.jdwpEventValue.setLineNumber(element.getEndingLineNumber());
        this.jdwpEventValue.setCodeIndexEnd(element.getCodeIndexEnd());
        String sysID = element.getSystemId();
        this.jdwpEventValue.setBaseURL(sysID);
        this.jdwpEventValue.setName(type);
        this.jdwpEventValue.setEventKind(eventKind);
        this.jdwpEventValue.add();

        if(ch == null){ return; }
        try{
          ((XSLSAXPrintDriver)ch).flushDebugStream();
        }
        catch(java.io.IOException io){}
    }

    /**
     * Same as the overload above, but keeps the instruction name and type from the previous event.
     */
    protected void addJDWPDataAfter(XSLNode element,
                                    byte eventKind,
                                    ContentHandler ch)
    {
        if(!xss.getXSLDebugProp().debug()){  return;  }
        this.jdwpEventValue.setLineNumber(element.getEndingLineNumber());
        this.jdwpEventValue.setCodeIndexEnd(element.getCodeIndexEnd());
        this.jdwpEventValue.setEventKind(eventKind);
        this.jdwpEventValue.add();

        if(ch == null){ return; }
        try{
          ((XSLSAXPrintDriver)ch).flushDebugStream();
        }
        catch(java.io.IOException io){}
    }

    /**
    * Reports a pending start element of a result element so that the
    * partial output is flushed.
    */
    private void flushPartialOutputByReportingStartElement
      (XSLTContext ctx) throws XSLException
    {
      // Acts only for result elements, and only when the handler's QName stack holds an element
      // whose start tag has not been emitted yet.
      if(this instanceof XSLResultElement ||
         this instanceof XSLElement){
        XSLEventHandler h = ctx.getEventHandler();
        if(!(h.getQNameStack() == null) &&
           !h.getQNameStack().empty()){
          h.reportStartElement();
          h.resetCurrentState();
        }/*end if*/
      }/*end if*/
    }/*end method flushPartialOutputByReportingStartElement*/

    /**
     * Emits any pending start tag and resets the handler state. The debug stream is flushed, with
     * ch cast to XSLSAXPrintDriver, only when debugging is on.
     */
    protected void flushPartialOutput(XSLEventHandler h, ContentHandler ch){
        try{
            h.reportStartElement();
        }
        catch(XSLException se){}
        h.resetCurrentState();
        
        if (!xss.getXSLDebugProp().debug()) { return;}
        try{
            ((XSLSAXPrintDriver)ch).flushDebugStream();
        }
        catch(java.io.IOException ie){}
    }

    /**
     * Checks only ancestors, not this node, for an XSLMiscElements node whose local name is
     * message.
     */
    protected boolean isXSLMessageChildren()
    {
        XSLNode cursor = this.parent;
        while(cursor != null) {
            if (cursor instanceof XSLMiscElements) {
                if(cursor.localName == "message"){
                    return true;
                }/*end if*/
            }/*end if*/
            cursor = cursor.parent;
        }/*end while*/
        return false;
    }


    /**
     * Returns false if there are no children or the first child produces
     * content; otherwise returns true if some child is not one of the
     * content-producing or otherwise allowed instruction types.
     */
    protected boolean hasAttributeInsChild()
    {
        if (children == null)
            return false;
        int l = children.size();
        if (l==0)
            return false;
        if( children.elementAt(0) instanceof XSLValueOf ||
            children.elementAt(0) instanceof XSLText ||
            children.elementAt(0) instanceof XSLNumber ||
            children.elementAt(0) instanceof XSLElement ||
            children.elementAt(0) instanceof XSLResultElement)
            return false;
        // Each child of an allowed type lowers the counter, so any other type keeps it above zero.
        // [XSLVariable, XSLForEach] gives 0 and false, while [XSLVariable, some other instruction]
        // gives 1 and true.
        int counter  = l;
        for (int i=0; i<l; i++)
        if( children.elementAt(i) instanceof XSLValueOf ||
             children.elementAt(i) instanceof XSLText ||
             children.elementAt(i) instanceof XSLNumber ||
             children.elementAt(i) instanceof XSLElement ||
             children.elementAt(i) instanceof XSLResultElement ||
             children.elementAt(i) instanceof XSLVariable ||
             children.elementAt(i) instanceof XSLMiscElements ||
             children.elementAt(i) instanceof XSLFallback ||
             children.elementAt(i) instanceof XSLForEach)
             counter--;
        if (counter == 0)
            return false;
        return true;
    }
}
