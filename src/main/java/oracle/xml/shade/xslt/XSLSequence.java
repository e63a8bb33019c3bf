/*
 * Implements an XSLT sequence instruction. While the stylesheet is built, the select attribute is
 * compiled into an expression, and startContent reports an error if select is missing. appendChild
 * rejects any child in the XSLT namespace other than fallback. At run time processAction evaluates
 * the expression and passes the result to the context. Nodes go through reportNode, and a
 * parentless document or fragment node is replaced by its children. Atomic values become text
 * joined by single spaces. Debug hooks run before and after this work when the context's debug
 * modes are on.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathItem;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

class XSLSequence extends XSLNode implements XSLConstants
{
    XSLSequence (XSLStylesheet xss) throws XSLException
    {
      super (xss);
      this.elementType = INST_TEMPLATE;
    }
  
    public void setAttribute (String prefix, String localName, String qname, String value) 
    throws XSLException, XQException
    {
        // Prefix and qname are compared with ==, so a match depends on the parser passing the
        // interned literals. Every attribute, select included, is still handed to the superclass.
        if (prefix == "") {
            if (qname == "select") {
                select = XSLExprBase.createExpression (value, this, xss);
            }
        }
        super.setAttribute (prefix, localName, qname, value);
    }
  
    public void processAction(XSLTContext ctx) throws XSLException, XQException
    {
      if(ctx.isInDebugMode())
      {
        addJDWPDataBefore(ctx, this, "sequence","",(byte)0xff);        
      }

      // Puts this element's base URL and default collation into the context before select is
      // evaluated.
      setContextBaseURL(ctx);
      setDefaultCollation(ctx);
      
      if (ctx.getOSBDebugMode()) 
      {
         fireOSBDebuggerTraceEventBeforeExe (ctx, this, "xsl:sequence");
      }

      // process 
      getSelectValue (ctx); 

      if (ctx.getOSBDebugMode()) 
      {
         fireOSBDebuggerTraceEventAfterExe (ctx, this, "xsl:sequence");
      }

      if(ctx.isInDebugMode())
      {
        addJDWPDataAfter(this, "sequence" ,"",(byte)0xff, null);            
      }
    }
    
    public void appendChild(XSLNode node) throws XSLException
    {
        super.appendChild (node);
        // The child is appended first and then checked. The namespace is also compared by
        // identity.
        if (node.localName != "fallback"
            && node.namespace == "http://www.w3.org/1999/XSL/Transform") {
            xss.err.error1(1066, 1, "xsl:sequence");
        }
    }

    public void startContent () throws XSLException
    {
        // select is required. Reporting its absence here matters because getSelectValue calls
        // evaluate on the field without a null check.
        if (select == null) {
            xss.err.error2(1009, 1, "select",
                           getQualifiedName ());
        }
    }

    private void getSelectValue(XSLTContext ctx) throws XSLException, XQException {
        // evaluate leaves its result on the context's expression stack. popExprValue removes it,
        // so the stack is back to its previous depth.
        select.evaluate(ctx);
        OXMLSequence selectVal = ctx.popExprValue();
        
        if (selectVal.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
            // A single node that is a document or fragment with no parent counts as a temporary
            // tree, so it contributes its children rather than itself. For example, a root holding
            // elements a and b reports a, then b.
            if (selectVal.getItemOccurrence() == 1) {
                selectVal.next();
                XMLNode selectNode = selectVal.getItem().getNode();
                XMLNode retNode;
                if ((selectNode.getNodeType() == XMLNode.DOCUMENT_NODE || selectNode.getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE)  
                   && selectNode.getParentNode() == null) {
                    for (retNode = (XMLNode) selectNode.getFirstChild(); retNode != null; retNode = (XMLNode) retNode.getNextSibling()) {
                        ctx.reportNode (retNode);
                    }
                } else {
                    ctx.reportNode(selectNode);
                }
            } else {
                // Two or more nodes are reported one by one in sequence order.
                while (selectVal.next()) {
                    XMLNode node = XPathSequence.nextNode(selectVal);
                    ctx.reportNode(node);
                }
            }
        }
        else {
            // atomic values are written as text, separated by single spaces
            XSLEventHandler eventHandler = ctx.getEventHandler();
            // The first item is written without a separator, and each later item is preceded by
            // one space. For example, the values 1, 2 and 3 produce the text "1 2 3".
            OXMLItem item = null;
            selectVal.next();
            item = selectVal.getItem();
            eventHandler.characters(XPathItem.getStringValue(item), false);
            while(selectVal.next()){
                item = selectVal.getItem();
                eventHandler.characters(" ", false);
                eventHandler.characters(XPathItem.getStringValue(item), false);
            }
        }
    }
    
    /**
     * Stays null until setAttribute sees a select attribute.
     */
    private XSLExprBase select = null;
  
}
