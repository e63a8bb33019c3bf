package oracle.xml.shade.jdwp;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

/**
 * Tells the debugger which node the transformation takes as its context node, so the node has
 * its object ID before the stack frame's context node slot shows it.
 */
public class XSLJDWPEventValue4ContextNode
{
    private XMLNode contextNode;
    private XSLTContext context;

    public XSLJDWPEventValue4ContextNode (XMLNode contextNode, XSLTContext context)
    {
        this.contextNode = contextNode;
        this.context = context;
    }

    /**
     * Hands the context node to the event manager of the context's stylesheet.
     */
    public void add ()
    {
        // Without a context, a stylesheet or an event manager the node is not passed on and
        // nothing fails. A null contextNode is passed on as it is.
        if (context == null)
            return;
        XSLStylesheet xss = context.getStyleSheet();
        if (xss == null || xss.getEventManager() == null)
            return;
        xss.getEventManager().setContextNode(contextNode);
    }
}
