/*
 * Runs xsl:apply-templates. The select expression (default node()) is evaluated onto the context's
 * expression stack and optionally sorted. Each resulting node then becomes the context node while
 * a template chosen for it in the current mode runs. Setup methods read the select and mode
 * attributes, move sort and with-param children into their own fields, and at finalize try to bind
 * one template for the select expression and mode. processAction restores the caller's size,
 * position, nodes and template index afterwards.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

//***************************************************************************
// class XSLApplyTemplates
//***************************************************************************
class XSLApplyTemplates extends XSLNode implements XSLConstants {
  private XSLSort sortnode;
  private XSLExprBase expr;
  private NSName mode;
  /**
   * Template bound at finalize time for the select expression and mode; null means a lookup for
   * each node in processAction.
   */
  private XSLTemplate linkedTemplate;

  XSLApplyTemplates(XSLStylesheet xss)  throws XSLException{
     super(xss);
    localName = "apply-templates";
    elementType = MISC_ELEMENTS;
    linkedTemplate = null;
  }


  XSLExprBase getContextExpr() { return expr; }


  public void processAction(XSLTContext context)  
      throws XSLException, XQException 
  {
     processAction(context, mode);
  }

  /**
   * The mode is a parameter so that a built-in element template reapplies templates in the
   * caller's mode rather than its child's own mode.
   */
  private void processAction(XSLTContext context, NSName sMode)  
    throws XSLException, XQException
  {
    setContextBaseURL(context);
    setDefaultCollation(context);
    if(context.isInDebugMode())
      addJDWPDataBefore(context, this, "xsl:apply-templates", "", (byte) -1);
    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:apply-templates");

    XMLNode cnode = context.getContextNode();
    boolean xmlSpace = false;
    // An xml:space value of preserve or default on the context element switches the source
    // whitespace mode for this call. xmlSpace records whether it must be reset at the end; any
    // other value is ignored.
    if (cnode.getNodeType() == XMLNode.ELEMENT_NODE) {
       String spval = ((XMLElement)cnode).getAttributeNS("http://www.w3.org/XML/1998/namespace", "space");

       if (xmlSpace=!spval.equals("")) {
          if (spval.equals("preserve"))
             context.setSrcWhiteSpaceMode(true);
          else if (spval.equals("default"))
             context.setSrcWhiteSpaceMode(false);
          else 
             xmlSpace = false;
       }
    }

    // evaluate pushes the selected sequence, which sortNodes may reorder; the sequence is read
    // with peek and popped only after the loop.
    expr.evaluate(context);

    if (sortnode != null)
      sortnode.sortNodes(context);
    OXMLSequence prevNodes = context.peekExprValue();
    context.removeWhiteSpace(prevNodes);
    
    Hashtable tbl = null;

    // parameters are evaluated once here unless they must be evaluated per node
    if (nParams > 0 && !xss.is2029Compatible()) {
      tbl = context.allocHashtable();
      for (int pm = 0; pm < nParams; ++pm) {
        XSLVariable cparam = (XSLVariable)(paramList.elementAt(pm));
        tbl.put(cparam.getName(), cparam.getValue(context));
      }
    }
    XSLTemplate  TEMPLATE_NODE=linkedTemplate;
    // The value returned by setContextSize is what is restored after the loop; positions count
    // from 1, so three selected nodes get positions 1, 2 and 3.
    int nodeCount = context.setContextSize(XPathSequence.getLength(prevNodes));
    int  prevContextPosition = context.getContextPosition();
    int putRunnerDownCtr=1;

    while (prevNodes.next()) {
      XMLNode prevNode = XPathSequence.nextNode(prevNodes);

      context.setContextPosition(putRunnerDownCtr++);
      context.setContextNode(prevNode);
      context.setCurrentNode(prevNode);

      // In this compatibility mode parameters are evaluated again for each node, so they see that
      // node as context.
      if (xss.is2029Compatible()) {
        tbl = null;
        if (nParams > 0) {
          tbl = context.allocHashtable();
          for (int pm = 0; pm < nParams; ++pm) {
            XSLVariable cparam = (XSLVariable)(paramList.elementAt(pm));
            tbl.put(cparam.getName(), cparam.getValue(context));
          }
        }
      }

      if (linkedTemplate == null)
          TEMPLATE_NODE = xss.getMatchingTemplate
             (prevNode, sMode, context);

      // if it be the built-in element template, apply-templates again
      if (TEMPLATE_NODE.isBuiltInElementTemplate) {
        ((XSLApplyTemplates)TEMPLATE_NODE.children.elementAt(0)).processAction(context, sMode);
      } else {
        // The current template index is set to the chosen template's index so that an
        // xsl:apply-imports inside it can find its imports, and is restored afterwards for the
        // caller.
        int ttt = context.getCurrentTmpl();
        context.setCurrentTmpl(TEMPLATE_NODE.index);
        TEMPLATE_NODE.setParams(tbl, context);
        TEMPLATE_NODE.processAction(context);
        context.setCurrentTmpl(ttt);
      }
    }

    context.setContextSize(nodeCount);
    context.setContextPosition(prevContextPosition);
    context.setContextNode(cnode);
    context.setCurrentNode(cnode);

    // Pops the sequence pushed by evaluate, keeping the expression stack balanced.
    context.popExprValue();

    if (xmlSpace) 
       context.resetSrcWhiteSpaceMode();
    if (tbl != null)
      context.freeHashtable(tbl);
    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:apply-templates");
    if(context.isInDebugMode())
      addJDWPDataAfter(this, (byte) -1, null);
  }


  /**
   * Sort and with-param children are added through super, then cut off by shrinking children by
   * one. The first sort becomes the primary key and later sorts become secondary keys in the order
   * they appear.
   */
  public void appendChild(XSLNode node) throws XSLException {
     super.appendChild(node);
     if (node.namespace == "http://www.w3.org/1999/XSL/Transform") {
       if (node.localName == "sort") {
         if ( sortnode == null)
           sortnode = (XSLSort)node;
         else
           sortnode.addSecondaryKey((XSLSort)node);
         children.setSize(children.size()-1);
       }
       if (node.localName == "with-param") {
         if ( paramList == null)
           paramList = new FastVector(4);
         paramList.addElement(node);
         ++nParams;
         children.setSize(children.size()-1);
       }
     }
  }


  public void setAttribute(String prefix, String nsUri, String localName, String value) 
      throws XSLException, XQException
   {
      // Only unprefixed select and mode are read here; every attribute is also passed on to super.
      if (prefix == "") {
        if (localName == "select") 
          expr = XSLExprBase.createExpression(value, this, xss);
        else if (localName == "mode") 
          mode = resolveQname(value);
      } 
      super.setAttribute(prefix, nsUri, localName, value);
    }


  /**
   * Defaults once the attributes are read: node() for select and an empty name for mode.
   */
  public void startContent() throws XSLException, XQException
  {
    if (expr == null){
            expr = XSLExprBase.createExpression("node()", this, xss);
    }

    if (mode == null)
      mode = new NSNameImpl();
  }
  

  /**
   * Sort and parameters are finalized explicitly because they were removed from children; the
   * template lookup for the select expression runs last.
   */
  public void finalizeXSLNode() 
    throws XSLException, XQException
  {
    if(sortnode != null)
      sortnode.finalizeXSLNode();
    for (int pm = 0; pm < nParams; ++pm) {
      XSLNode cparam = (XSLNode)(paramList.elementAt(pm));
      cparam.finalizeXSLNode();
    }
    super.finalizeXSLNode();
    
    linkedTemplate = xss.getMatchingTemplate(getContextExpr(), mode);
  }
  

  /**
   * Prints sort and parameters first, since they no longer appear in children.
   */
  void printChildren(PrintWriter out, int level) {
     if (sortnode != null)
       sortnode.printXSLNode(out, level);
     for (int pm = 0; pm < nParams; ++pm) {
       XSLNode cparam = (XSLNode)(paramList.elementAt(pm));
       cparam.printXSLNode(out, level);
     }
     super.printChildren(out, level);
  }



}
