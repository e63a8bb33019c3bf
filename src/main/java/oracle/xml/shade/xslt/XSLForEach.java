/*
 * Implements the xsl:for-each instruction. Setup compiles the select attribute and collects
 * xsl:sort children. At run time, processAction evaluates select, which leaves a result on the
 * context's expression value stack, and sorts it if needed. It then saves the enclosing context
 * state and runs the child instructions once per item, with that item as the context. Afterward it
 * restores the saved state and pops the result. Sort elements are kept out of the normal children,
 * so finalizing and printing handle them separately.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.XMLDeclPI;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

class XSLForEach extends XSLNode implements XSLConstants 
{    
  /***************************************************************************
   * Constructors                                                            *
   ***************************************************************************/
  XSLForEach (XSLStylesheet sst)
    throws XSLException
  {
    super (sst);
    this.elementType = MISC_TEMPLATE;
  }

  /**
   * Holds the first xsl:sort child; each later sort is chained to it as a secondary key rather
   * than stored here.
   */
  private XSLSort sortnode;
  private XSLExprBase expr;
  /**
   * Raw select text, used only for the OSB debug attributes.
   */
  private String sSelect;

  /***************************************************************************
   * Evaluation Methods                                                      *
   ***************************************************************************/
  
  XSLExprBase getContextExpr ()
  {
    return this.expr;
  }

  public void processAction (XSLTContext tctx) 
    throws XSLException, XQException
  {
    //jdwp start
     if (tctx.isInDebugMode())
	 {
		 addJDWPDataBefore(tctx,this,"for-each","",(byte) -1);
	 }
    //jdwp stop
	  //OSB support - start
	  if(tctx.getOSBDebugMode())
	  {
		  add2OSBDebugAttrs(tctx, "select", expr);
		  add2OSBDebugAttrs(tctx, "sselect", sSelect);
		  fireOSBDebuggerTraceEventBeforeExe(tctx,this,"xsl:for-each");
	  }
	  //OSB support - end
       
    /*
     * The base URI and default collation used for evaluating the select
     * expression are taken from this element.
     */
    this.setContextBaseURL (tctx);
    this.setDefaultCollation(tctx); 
     
    XMLNode cnode = tctx.getContextNode();
	OXMLItem currentItem =null;
	// With no context node, the context is a non-node item; it is saved so it can be put back
	// after the loop.
	if (cnode == null){
		currentItem = tctx.getContextItem();
	}
    
    /*
     * An xml:space attribute on the context element switches the source
     * whitespace mode until the loop is done.
     */
    boolean xml_space = false;
    String xml = null;
    if (cnode != null && cnode.getNodeType() == XMLNode.ELEMENT_NODE) {
      xml = ((XMLElement)cnode).getAttribute ("xml:space");
      // An empty string means the attribute is absent. Only "preserve" or "default" leave
      // xml_space true, so the mode is reset after the loop only when it was changed.
      xml_space = !xml.equals("");
      if (xml_space) {
         if (xml.equals("preserve"))
            tctx.setSrcWhiteSpaceMode (true);
         else if (xml.equals ("default"))
            tctx.setSrcWhiteSpaceMode (false);
         else
            xml_space = false;
      }
    }

    // Either branch leaves the result on the expression value stack, where peekExprValue reads it
    // below; it must be popped at the end.
    if(expr.isStreamable() && tctx.isStreaming())
    	expr.streamingEvaluate (tctx);
    else
    	expr.evaluate (tctx);

    // Saves the enclosing template, size and position before the loop overwrites them, so the
    // caller's context is intact afterward.
    int currentTmple = tctx.getCurrentTmpl();
    int prev_context_size = tctx.getContextSize();
    int prev_context_pos = tctx.getContextPosition();

    if (sortnode != null) 
    {
      // Runs after evaluation and before the peek, so the loop sees the value the sort works on.
      sortnode.sortNodes (tctx);
    }
    
	OXMLSequence dtmits = tctx.peekExprValue();
    if(((XPathSequence)dtmits).isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE) && 
    		( ((XPathSequence)dtmits).hasTextNode() ))
    	tctx.removeWhiteSpace(dtmits);
    
    // Cleared for the duration of the loop and restored from currentTmple afterward.
    tctx.setCurrentTmpl(-1);

    boolean streaming = ((XPathSequence) dtmits).isStreaming();
    
    // A streaming sequence's length is not read up front, so in that case the context size keeps
    // the outer value.
    if (!streaming)
    	tctx.setContextSize( XPathSequence.getLength(dtmits));

    int newPosition=1;
    while(dtmits.next())
    {
        OXMLItem item = null;
        XMLNode curr_child;
        if (streaming)
        	curr_child = XPathSequence.nextNode(dtmits);
        else{
			item = dtmits.getItem();
			curr_child = item.getNode();
		}
        // XML declarations and DTD nodes skip the body but still use up a position. For the
        // sequence declaration, element, element, the elements get positions 2 and 3.
        if (!((curr_child instanceof XMLDeclPI) ||
            (curr_child instanceof DTD))) {
          tctx.setContextPosition(newPosition++);          
          // A null node means a non-node item. With version 10, error 1038 is reported; the item
          // then becomes the context item.
          if (curr_child == null){
				if(version == 10){
					tctx.getError().error0(1038, 1);
				}
				tctx.setContextItem(item);
			}
			else{
				tctx.setContextItem(null);
			}
          tctx.setContextNode (curr_child);
          tctx.setCurrentNode (curr_child);   
          processChildren (tctx);
        }
        else
            newPosition++;
    }
    
    // Restores the context saved before the loop, in the same fields the loop changed.
    tctx.setContextItem(currentItem);
    tctx.setContextNode (cnode);
    tctx.setCurrentNode (cnode);
    tctx.setCurrentTmpl (currentTmple);

    tctx.setContextSize (prev_context_size);
    tctx.setContextPosition (prev_context_pos);

    // Removes the select result pushed by evaluation, keeping the value stack balanced.
    tctx.popExprValue ();
    if (xml_space)
       tctx.resetSrcWhiteSpaceMode();

    //OSB support - start	
	if(tctx.getOSBDebugMode())
	{
		fireOSBDebuggerTraceEventAfterExe(tctx, this, "xsl:for-each");
	}	
	//OSB support - end
	//JDWP start
	if (tctx.isInDebugMode()){
	addJDWPDataAfter(this,"for-each","",(byte) -1, null);
}
	//JDWP stop	
  }

  /***************************************************************************
   * Other Methods                                                           *
   ***************************************************************************/
  
  public void appendChild (XSLNode node)
    throws XSLException
  {
    super.appendChild (node);
    if (node.namespace  == "http://www.w3.org/1999/XSL/Transform" &&
        node.localName  == "sort")
    {
      // The first sort becomes the primary key; each later sort is added as a secondary key in the
      // order appended.
      if (sortnode == null)
        sortnode = (XSLSort)node;
      else
        sortnode.addSecondaryKey ((XSLSort)node);
      // Sort nodes are kept apart, so remove it from children again.
      this.children.setSize (this.children.size() -1);
    }
  }

  public void setAttribute 
    (String nsURI, String qName, String lName, String value)
    throws XSLException, XQException
  {
    if (nsURI == "" &&
        lName == "select")
    {
      // Compiles the select expression against this node and the stylesheet; the attribute is
      // still passed on to the superclass below.
      expr = XSLExprBase.createExpression(value, this, this.xss);
	   //OSB support - start
	  this.sSelect= value;
	  //OSB support - end
    }
    super.setAttribute (nsURI, qName, lName, value);
  }
  
  public void startContent ()
    throws XSLException
  {
    // select is required, so error 1009 is reported, naming the attribute and this element, when
    // content starts without it.
    if (expr == null)
    {
      xss.err.error2 (1009, 1,
                    "select",
                    this.getQualifiedName());
    }
  }
  
  public void finalizeXSLNode ()
    throws XSLException, XQException
  {
    // The sort node is not among the children, so it is finalized here separately; printChildren
    // prints it the same way.
    if (sortnode != null)
    {
      sortnode.finalizeXSLNode();
    }
    super.finalizeXSLNode();
  }
  
  /* Print */
  void printChildren (PrintWriter pw, int depth)
  {
    if (sortnode != null)
      sortnode.printXSLNode (pw, depth);
    super.printChildren (pw, depth);
  }
}
