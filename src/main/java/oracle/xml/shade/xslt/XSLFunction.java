/*
 * Represents an xsl:function declaration and runs it when it is called. While the stylesheet is
 * parsed, xsl:param children are moved out of the child list into paramList. The function
 * registers itself in the stylesheet's user-defined function pool when the first child that is not
 * an xsl:param is appended. At call time, processAction pops the argument sequences off the
 * context's expression stack and pushes them as variables in declaration order. It then runs the
 * body into a result fragment through getValue and leaves that fragment on the expression stack.
 * JDWP and OSB debugger hooks bracket the call when their modes are on.
 */
package oracle.xml.shade.xslt;

import java.util.LinkedList;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xpath.XPathSeqType;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

public class XSLFunction extends XSLNode implements XSLConstants
{
   /**
    * Starts true and becomes false only when the override attribute is exactly "no"; any other
    * value, such as "false", keeps it true.
    */
   private boolean override = true;         
   /**
    * Declared result type, parsed from the as attribute by XPathSeqType.createSequenceType.
    */
   private OXMLSequenceType asseq;          
   /**
    * Descriptor handed to the function pool; it carries the qualified name, the arity and a
    * reference back to this node.
    */
   XSLFunctionDS funcstruc = new XSLFunctionDS();
   /**
    * Set once the descriptor is in the pool, so later children do not add it a second time.
    */
   private boolean funcadded = false;

   XSLFunction(XSLStylesheet stylesheet) throws XSLException
   {
      super(stylesheet);
      elementType = MISC_TEMPLATE;
   }
 
   public void processAction(XSLTContext context) 
   throws XSLException, XQException
   {
      if (context.isInDebugMode())
      {
         // addParamValuesNums peeks at the arguments, so it must run while they are still on the
         // expression stack, before the pop loop below.
         addJDWPDataBefore(context, this, "xsl:function", "function call", (byte) 40);
         addParamValuesNums(context);
      }
        
      setContextBaseURL(context);         
      setDefaultCollation(context);
         
      if (context.getOSBDebugMode())
      {
         add2OSBDebugAttrs(context, "name", (this.funcstruc).funcqname);
         fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:function");
      }

      // Pop the parameter values off the value stack, last parameter first
      XPathSequence tmp_params[] = new XPathSequence[this.nParams];
      // The last argument is on top of the stack, so filling from the end puts each value at its
      // declaration index; for f(a, b), b is popped into slot 1, then a into slot 0. Each slot
      // holds a clone, not the popped object itself.
      for(int i = this.nParams - 1; i >= 0;i--)
         tmp_params[i] = (XPathSequence)((XPathSequence)context.popExprValue()).clone(); 

      for(int i = 0; i < this.nParams;i++)
      {
         context.pushVariable(tmp_params[i]);
      
         if(context.getOSBDebugMode())
         {   
            // paramList and tmp_params share the same index, so index i names the declaration of
            // the value just pushed.
            XSLVariable tmp_param = (XSLVariable) this.paramList.elementAt(i);
            XSLTDebuggerTraceEventVars param_info = new XSLTDebuggerTraceEventVars(tmp_param, false);
            context.pushOSBDebugVar(param_info);

            // Parameter positions reported to the debugger are 1-based.
            tmp_param.setParamPos(i+1);
            param_info.setParamPos(i+1);
            param_info.setValue(tmp_params[i]);
            fireOSBDebuggerTraceEventBeforeExe(context, tmp_param, "xsl:"+tmp_param.localName); 
            fireOSBDebuggerTraceEventAfterExe(context, tmp_param, "xsl:"+ tmp_param.localName);
         }
      }
         
      // get the result, put on the value stack
      getValue(context, context.pushExprValue());

      if (context.getOSBDebugMode())
         fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:function");
        
      if (context.isInDebugMode())
         addJDWPDataAfter(this, (byte) 41, null);
   }
   
   public void appendChild(XSLNode child) throws XSLException
   {
      super.appendChild(child);

      // The == tests compare references, so they succeed only when namespace and localName hold
      // the interned instances of these literals.
      if (child instanceof XSLVariable && 
         child.namespace == "http://www.w3.org/1999/XSL/Transform" && 
         child.localName == "param")
      {
         if(paramList == null)
            paramList = new FastVector(4);

         paramList.addElement(child);
         // super.appendChild added the param as the last child, and the shrink below removes it
         // again. processChildren in getValue therefore runs only the body, never the params.
         nParams ++;           
         // param should not appear as a child      
         children.setSize(children.size() -1);
      }
      else
      {
         // register the function once its parameters are known
         if(!funcadded)
         {
            (this.funcstruc).arity = nParams;
            (this.funcstruc).node = this;
            // The arity is fixed at the current nParams, so it counts only the params appended
            // before the first body child.
            this.xss.addUserDefinedFunctionToPool(this.funcstruc);
            this.funcadded = true;
         }
      }
   }
   
   public void setAttribute(String uri, String prefix, String name,
                            String value) 
   throws XSLException, XQException
   {
      // uri == "" selects attributes with no namespace by reference comparison.
      if (uri == "" && name == "name")
         funcstruc.funcqname = resolveQname(value);
      else if (uri == "" && name == "override")
         override = !value.equals("no");
      else if (uri == "" && name == "as")
         asseq = XPathSeqType.createSequenceType(value, this, this.xss);
      
      // Every attribute, recognised here or not, is also passed to the base class.
      super.setAttribute(uri, prefix, name, value);
   }

   public void startContent() throws XSLException
   {
      // A function without a name attribute is reported as a missing required attribute.
      if ((funcstruc).funcqname == null)
         xss.err.error2(1009, 1, "name", getQualifiedName());
   }
   
   void endContent() throws XSLException, XQException
   {
      super.endContent();
   }

   public void finalizeXSLNode() throws XSLException, XQException
   {
      // The params were removed from children, so they are finalized explicitly before the base
      // class finalizes this node.
      for (int i = 0; i < nParams; i++)
         ((XSLNode)paramList.elementAt(i)).finalizeXSLNode();

      super.finalizeXSLNode();
   }
   
   public boolean getOverride() { return override; }
   
   private void getValue(XSLTContext context, OXMLSequence s)
   throws XSLException, XQException
   {
      XSLDocumentBuilder doc_builder;
      XSLEventHandler parent_hand, doc_hand;
      
      // The builder and the handler come from the context's allocator and are given back at the
      // end of the method.
      doc_builder = context.allocXSLDocumentBuilder();
      
      doc_hand = context.allocXSLEventHandler();
      doc_hand.reset(doc_builder, doc_builder, context);
      
      // Build the function body into a result fragment.
      doc_builder.setVariableContext(true);
      // The caller's handler is saved and replaced, so the body's output goes into the fragment
      // and not into the caller's output.
      parent_hand = context.getEventHandler();
      context.setEventHandler(doc_hand);
      processChildren(context);
      // The generated events are pumped to document construction
      // when flushEvents is called.
      doc_hand.flushEvents();

      // A new Item is created with the fragment inside and appended to
      // the result Sequence.
      OXMLItem item = context.allocItem();
      // The whole fragment becomes one item of s. Because s is the sequence that pushExprValue
      // just placed on the stack, the result ends up on the expression stack.
      item.setNode(doc_builder.getResultFragment());
      s.appendItem(item);
      
      // Restore the previous event handler.
      context.setEventHandler(parent_hand);
      doc_builder.setVariableContext(false);

      context.freeXSLDocumentBuilder(doc_builder);
      context.freeXSLEventHandler(doc_hand);
   }

   private void addParamValuesNums(XSLTContext context)
   {
      LinkedList temp_list = context.xsl.getFrameParams();
      Integer numParams = new Integer(this.nParams + 1);
      // Replaces the last entry of the frame-parameter list with nParams + 1.
      temp_list.set(temp_list.size() - 1, numParams);

      // Add copies of the parameter values to the current frame
      int size = context.xsl.getFrames().size() - 1;
      // Value list of the topmost frame, at index size - 1.
      temp_list = (LinkedList) (context.xsl.getFrameValues().get(size));

      XPathSequence seq = null;
      for(int i=0; i < this.nParams; i++)
      {
         // The depth nParams - i - 1 walks from the deepest argument up to the top of the stack,
         // so the values are added in declaration order; with nParams = 3, i = 0 peeks at depth 2
         // (the first argument) and i = 2 at depth 0.
         seq = (XPathSequence) context.peekExprValue(this.nParams - i - 1);
         temp_list.add((XPathSequence)seq.clone());
      }
   }
}
