package oracle.xml.shade.xslt;

import java.io.PrintWriter;

import org.w3c.shade.dom.Node;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

/**
 * Holds the sort keys and the optional select expression of an xsl:perform-sort instruction, and
 * at run time fills a freshly pushed sequence from select or from the instruction's content, then
 * calls the primary sort node with the context.
 */
class XSLPerfSort extends XSLNode implements XSLConstants {
    /**
     * First xsl:sort child; any later xsl:sort children become its secondary keys, so this field
     * is the sole holder of every key.
     */
    private XSLSort sortnode;
    private XSLExprBase select;

    XSLPerfSort(XSLStylesheet sheet) throws XSLException {
        super(sheet);
        elementType = MISC_TEMPLATE;
    }

    public void appendChild(XSLNode child) throws XSLException {
        super.appendChild(child);
        String ns = child.namespace;
        String lname = child.localName;

        // With two xsl:sort children, the first becomes sortnode and the second its secondary key,
        // and each is removed from children again right after being appended.
        if ((ns == "http://www.w3.org/1999/XSL/Transform") && (lname == "sort")) {
            if (sortnode == null) {
                sortnode = (XSLSort)child;
            }
            else {
                sortnode.addSecondaryKey((XSLSort)child);
            }

            // sort keys are kept in sortnode, not among the children
            int size = children.size()-1;
            children.setSize(size);
        }
        else if (select != null && lname != "fallback"
                 && ns == "http://www.w3.org/1999/XSL/Transform") {
            xss.err.error1(1066, 1, "xsl:perform-sort");
        }

    }

    /**
     * Reports an error when no xsl:sort was given; processAction dereferences sortnode without
     * checking it.
     */
    public void finalizeXSLNode() throws XSLException, XQException {
        if (sortnode == null) {
            xss.err.error2(1065, 1, "xsl:sort", "xsl:perform-sort");
        }
        else {
            sortnode.finalizeXSLNode();
        }

        super.finalizeXSLNode();
    }

    public void setAttribute(String prefix,
                             String namespace,
                             String lname,
                             String value) throws XSLException, XQException {

        // Only the unprefixed select attribute is compiled here; every attribute is still passed
        // to the superclass.
        if (prefix == "") {
            if (lname == "select") {
                select = XSLExprBase.createExpression(value, this, xss);
            }
        }
        super.setAttribute(prefix, namespace, lname, value);
    }

    public void processAction(XSLTContext context)
        throws XSLException, XQException {

        if (context.isInDebugMode()) {
            addJDWPDataBefore(context, this, "perform-sort", "", (byte)-1);
        }
        setContextBaseURL(context);
        setDefaultCollation(context);

        if (context.getOSBDebugMode()) {
            fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:perform-sort");
        }
        // The pushed sequence is filled by getValue before sortNodes runs, and sortNodes receives
        // only the context.
        OXMLSequence sequence = context.pushExprValue();
        getValue(context, sequence);
        sortnode.sortNodes(context);

        if (context.getOSBDebugMode()) {
            fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:perform-sort");
        }

        if (context.isInDebugMode()) {
            addJDWPDataAfter(this, "perform-sort", "", (byte)-1, null);
        }

    }

    private void getValue(XSLTContext context, OXMLSequence sequence)
        throws XSLException {
        if (select != null) {
            select.evaluate(context);
            // evaluate leaves its result on the context's expression stack, so it is popped and
            // appended to the pushed sequence.
            XPathSequence.concatSequence(sequence, context.popExprValue());
         }

         else {
            // build the sequence from the content of the instruction
            XSLDocumentBuilder resultbuilder =
                context.allocXSLDocumentBuilder();
            XSLEventHandler evHandler = context.allocXSLEventHandler();

            evHandler.reset(resultbuilder, resultbuilder, context);

            resultbuilder.setVariableContext(true);

            XSLEventHandler oldevHandler = context.getEventHandler();
            // Swapping the handler sends all output of the children into resultbuilder instead of
            // the enclosing result.
            context.setEventHandler(evHandler);

            processChildren(context);

            // Flushing before the fragment is read lets pending events reach the builder.
            evHandler.flushEvents();

            Node nd = resultbuilder.getResultFragment();

            // Only the fragment's top-level nodes become sequence items; their descendants stay
            // inside them.
            for(nd = nd.getFirstChild();nd != null;
                nd = nd.getNextSibling()) {
                XPathSequence.addNode(sequence, (XMLNode)nd);
            }

            // The previous handler is restored before the builder and handler are released to the
            // context.
            context.setEventHandler(oldevHandler);

            resultbuilder.setVariableContext(false);
            context.freeXSLDocumentBuilder(resultbuilder);
            context.freeXSLEventHandler(evHandler);

         }
    }

    void printChildren(PrintWriter out, int level) {
        // Prints the sort keys first, as they no longer sit among the children.
        if (sortnode != null) {
            sortnode.printXSLNode(out, level);
        }
        super.printChildren(out, level);
    }

}
