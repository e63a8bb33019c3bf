/*
 * Runs the next template for the current node. In appendChild, with-param children are moved into
 * paramList; they are finalized with the node and evaluated on each call into a Hashtable borrowed
 * from the context, keyed by parameter name. The context's current template index decides where
 * the next template comes from: the next matching template, or after a named template, the next
 * one in sorted order.
 */
package oracle.xml.shade.xslt;

import java.util.Hashtable;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;

class XSLNextMatch extends XSLNode implements XSLConstants
{
    XSLNextMatch(XSLStylesheet xss) throws XSLException
    {
        super(xss);
        localName = "next-match";
        elementType = MISC_ELEMENTS;
    }


    public void processAction(XSLTContext context)
        throws XSLException, XQException
    {
	if(context.isInDebugMode())
      	    addJDWPDataBefore(context, this, "next-match", "", (byte) -1);
        setContextBaseURL(context);
        setDefaultCollation(context);

        // Fire OSB Debugger Event
        if(context.getOSBDebugMode()) {
          fireOSBDebuggerTraceEventBeforeExe(context, this,
             "xsl:next-match");
        }

        Hashtable passed_params = null ;
        XSLVariable p;
        // With no parameters, passed_params stays null, and setParams receives null.
        if(this.nParams > 0 )
          {
             passed_params = context.allocHashtable() ;
             for(int i=0; i < this.nParams; i++)
               {
                 // Parameters are evaluated in document order, and all of them are computed before
                 // any template is chosen.
                 p = (XSLVariable)paramList.elementAt(i);
                 passed_params.put(p.getName(),p.getValue(context));
               }
          }


        int curtmpl = context.getCurrentTmpl();
        XSLTemplate tmpl = null ;

        // Any index that is neither non-negative nor -2, such as -1, leaves tmpl null, so nothing
        // runs.
        if(curtmpl > -1 )
          {
            tmpl = xss.getNextMatchingTemplate(context);
          }
        else
          {
            if(curtmpl == -2)   // a named template was matched
              {
                XSLTemplate cur  = getCurrentTemplate();
                tmpl = xss.getSortedNamedTemplate(context, cur);
              }
          }
        
        if(tmpl != null )
          {
            tmpl.setParams(passed_params,context);
            tmpl.processAction(context);
        
          }

        // The table goes back to the context only after the chosen template has run, since
        // setParams was handed this table.
        if(passed_params != null)
          context.freeHashtable(passed_params);
        
     
        // Fire OSB Debugger Event
        if(context.getOSBDebugMode()) {
          fireOSBDebuggerTraceEventAfterExe(context, this,
             "xsl:next-match");
        }
	if(context.isInDebugMode())
      	    addJDWPDataAfter(this, "next-match", "", (byte) -1, null);
    }

    public void appendChild( XSLNode n )
      throws XSLException
    {
        super.appendChild(n);

        // with-param children are kept as parameters, not as content
        if(n.namespace == "http://www.w3.org/1999/XSL/Transform" &&
           n.localName == "with-param")
          {
            if(this.paramList == null)
              this.paramList = new FastVector(4);
            this.paramList.addElement(n);
            this.nParams++;
            // Drops the last entry of children again, so the with-param node is held only in
            // paramList.
            children.setSize(children.size()-1);
          }
    }

    public void finalizeXSLNode() throws XSLException, XQException
    {
        // Params are finalized here because they sit in paramList rather than in children.
        for(int i=0; i<nParams; i++)
         {
           XSLNode n = (XSLNode)paramList.elementAt(i);
           n.finalizeXSLNode();
         }

        super.finalizeXSLNode();
    }


}
