/*
 * Implements xsl:key definitions and key lookups. Definitions are chained through nextKey, and
 * every link of the chain fills one table stored under this key's name. On the first lookup for a
 * source root, getMatchingNodes walks the whole tree once. For every node that matches a
 * definition's match pattern, it evaluates that definition's use expression or content and files
 * the node under each resulting string. The table is then cached in that root's XSLSourceContext
 * and read directly by later lookups. setAttribute parses match, use and name and rejects variable
 * references in match and use; startContent checks the required attributes according to the XSLT
 * version.
 */
package oracle.xml.shade.xslt;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.PathExpr;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XPathVarReference;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

import org.w3c.shade.dom.NamedNodeMap;

class XSLKey extends XSLNode implements XSLConstants, Cloneable
{
    private NSName name;
    private XSLExprBase pattern;
    private XSLExprBase useExpr;
    /**
     * Singly linked chain of definitions; updateHashtable walks it starting from this.
     */
    private XSLKey nextKey;       
    /**
     * Static and created on first need, so every key returns the same empty instance for values
     * that are not found.
     */
    static XPathSequence emptyList;
    
    XSLKey(XSLStylesheet stylesheet) throws XSLException
    {
        super(stylesheet);
        // Starts as EMPTY; startContent switches it to MISC_TEMPLATE for XSLT 2.0 and later, where
        // content may replace use.
        elementType = EMPTY;
    }
    
    public NSName getName()
    {
        return name;
    }
    
    // add this node to the table for each matching key, then recurse into
    // attributes and children
    private void updateHashtable(Hashtable table, XMLNode node, XSLTContext context)
    throws XSLException, XQException
    {
        // Each definition is tested on its own, so one node can be filed by several definitions.
        for (XSLKey keys = this; keys != null; keys = keys.nextKey) {
            if (keys.pattern.matchPattern(node, -1000.0F, context) != null) {
                // The context is narrowed to this node alone (size 1, position 1) for the use
                // evaluation; getMatchingNodes restores the caller's values afterwards.
                context.setContextSize(1);
                context.setContextPosition(1);
                context.setContextNode(node);

                OXMLSequence val = keys.getValue(context);

                // For a node sequence, each node's text is a separate key value, so a node whose
                // use selects two author elements is filed under both texts. Any other result is
                // turned into one string value.
                if (val.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
                {
                    while (val.next())
                    {
                        keys.addToTable(context, table,
                            val.getItem().getNode().getText(), node);
                    }
                }
                else
                    keys.addToTable(context, table, XPathSequence.getStringValue(val), node);
            }
        }

        // Only elements are descended into. Their attributes are visited before their children, so
        // attribute nodes can match too. The recursion depth equals the tree depth.
        if (node instanceof XMLElement) {
            XMLNode child = (XMLNode) node.getFirstChild();

            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                for (int i=0, len=attrs.getLength(); i<len; i++)
                    updateHashtable(table, (XMLNode) attrs.item(i), context);
            }
            while (child != null)
            {
                updateHashtable(table, child, context);
                child = (XMLNode) child.getNextSibling();
            }
        }
    }
    
    private void addToTable(XSLTContext context, Hashtable table,
                            String val, XMLNode node)
    throws XSLException, XQException
    {
        // The first node for a value creates a new sequence; later nodes go through mergeNode on
        // the existing one.
        XPathSequence nodes = (XPathSequence)table.get(val);
        if (nodes == null) {
            nodes = new XPathSequence(context);
            nodes.addNode(nodes, node);
            table.put(val, nodes);
        } else {
            nodes.mergeNode(nodes, node);
        }
    }

    // node is a node in the nodeset
    public XPathSequence getMatchingNodes(XSLTContext c, String str, XMLNode node)
    throws XSLException, XQException
    {
        setContextBaseURL(c);         
        setDefaultCollation(c);

        XMLElement root = node.getSrcRoot();
        // Each source root has its own XSLSourceContext, so every document gets separate key
        // tables.
        XSLSourceContext srcContext = c.getSrcContext(root);

        Hashtable table = srcContext.getKeyTable(name);
        if (table == null)
        {
            // not been calculated yet. table for lazy population.
            table = new Hashtable(20);
            // The table is registered before it is filled.
            srcContext.setKeyTable(name, table);
            // updateHashtable overwrites the context node, size and position, so they are saved
            // here and restored after the walk.
            XMLNode currNode = c.getContextNode();
            int contextSize = c.getContextSize();
            int contextPos = c.getContextPosition();
            updateHashtable(table, root, c);
            // restore previous context
            c.setContextNode(currNode);
            c.setContextSize(contextSize);
            c.setContextPosition(contextPos);
        }
        // The lookup is by exact string equality; "x" does not find nodes filed under " x".
        XPathSequence nodes = (XPathSequence)table.get(str);

        if (nodes == null)
        {
            if(emptyList == null)
               emptyList = new XPathSequence(c);
            return emptyList;
        }
        return nodes;
    }

    public void setAttribute(String uri, String prefix, String name,String value) 
    throws XSLException, XQException
    {
        if (uri == "")
        {
            if (name == "match")
            {
                this.pattern = XSLExprBase.createPattern(value,this,false,xss);
                // hasVarRef flags only an expression that is itself a variable reference, or a
                // path expression with one among its direct steps.
                if(hasVarRef(this.pattern))
                    xss.err.error2(1071,1,"match","xsl:key");
            } else
                if (name == "use"){
                    this.useExpr = XSLExprBase.createExpression(value, this, xss);
                    if(hasVarRef(this.useExpr))
                        xss.err.error2(1071,1,"use","xsl:key");
                }else
                if (name == "name")
                    this.name = resolveQname(value);
        }
        super.setAttribute(uri, prefix, name,value);
    }

    private boolean hasVarRef(XSLExprBase xsle)
    {
        if(xsle ==  null)
            return false;
        if(xsle instanceof XPathVarReference)
             return true;

        if(xsle instanceof PathExpr)
        {
            ArrayList pil = ((PathExpr) xsle).getStepList();
            for(int i = 0; i < pil.size();  i++)
            {
                if(pil.get(i) instanceof XPathVarReference)
                return true;
            }
            return false;
        }
        return false;
    }

    public void startContent() throws XSLException
    {
        // Each missing required attribute is reported separately; use is required only below XSLT
        // 2.0.
        if (pattern == null) {
            xss.err.error2(1009,
                1, "match", getQualifiedName());
        }
        /* use is optional in XSLT 2.0 */
        if ((getXSLTVersion() < 20) && (useExpr == null)) {
            xss.err.error2(1009,
                1, "use", getQualifiedName());
        }
        if (name == null) {
            xss.err.error2(1009,
                1, "name", getQualifiedName());
        }
       
        if(getXSLTVersion() >= 20)
            elementType = MISC_TEMPLATE;
    }

    public void appendChild(XSLNode node)throws XSLException
    {
        super.appendChild(node);
        // Content and a use attribute are mutually exclusive. The child is appended first, and the
        // conflict is reported for each child added once use is set.
        if (useExpr != null) {
            xss.err.error1(1067, 
                1, "xsl:key");
        }
    }

    void setNextKey(XSLKey nk) { nextKey = nk; }

    private OXMLSequence getValue(XSLTContext context)
    throws XSLException
    {
        if(useExpr != null)
        {
            // The current node is set to the keyed node while use is evaluated, then put back.
            XMLNode note = context.getCurrentNode();
            context.setCurrentNode(context.getContextNode());
            useExpr.evaluate(context);
            OXMLSequence tmp = context.popExprValue();
            context.setCurrentNode(note);
            return tmp; 
        }
        // Without use, the content is run into a result fragment, and that fragment is returned as
        // a single item.
        OXMLSequence out = new XPathSequence(context);
        XSLDocumentBuilder doc_builder;
        XSLEventHandler parent_hand, doc_hand;
        
        doc_builder = context.allocXSLDocumentBuilder();
        
        doc_hand = context.allocXSLEventHandler();
        doc_hand.reset(doc_builder, doc_builder, context);
        
        // Build the key's content into a result fragment.
        doc_builder.setVariableContext(true);
        parent_hand = context.getEventHandler();
        context.setEventHandler(doc_hand);
        processChildren(context);
        // The generated events are pumped to document construction
        // when flushEvents is called.
        doc_hand.flushEvents();

        // A new Item is created with the fragment inside and appended to
        // the result Sequence.
        OXMLItem item = context.allocItem();
        item.setNode(doc_builder.getResultFragment());
        out.appendItem(item);

        // Restore the previous event handler.
        context.setEventHandler(parent_hand);
        doc_builder.setVariableContext(false);

        context.freeXSLDocumentBuilder(doc_builder);
        context.freeXSLEventHandler(doc_hand);
        return out;
    }
}
