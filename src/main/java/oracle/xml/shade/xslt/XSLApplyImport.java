/*
 * Runs xsl:apply-imports. processAction evaluates any with-param values into a pooled table and
 * picks an imported template from the current template index held in the context. It runs that
 * template with the table, then restores the index and frees the table. appendChild moves
 * with-param children into paramList, and finalizeXSLNode finalizes them before the node's own
 * children.
 */
package oracle.xml.shade.xslt;

import java.util.Hashtable;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;

//***************************************************************************
// class XSLApplyImport
//***************************************************************************
class XSLApplyImport extends XSLNode implements XSLConstants {

  XSLApplyImport(XSLStylesheet xss) throws XSLException {
    super(xss);
    localName = "apply-imports";
    elementType = MISC_ELEMENTS;
  }

  public void processAction(XSLTContext context) 
    throws XSLException, XQException
  {
    if(context.isInDebugMode())
      addJDWPDataBefore(context, this, "xsl:apply-imports", "", (byte) -1);
    setContextBaseURL(context);
    setDefaultCollation(context);
    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:apply-imports");
    Hashtable tbl = null;
    // Parameter values are evaluated in the caller's context before the template is chosen; a
    // table is allocated only when parameters exist.
    if (nParams > 0) {
      tbl = context.allocHashtable();
      for (int pm = 0; pm < nParams; ++pm) {
        XSLVariable cparam = (XSLVariable)(paramList.elementAt(pm));
        tbl.put(cparam.getName(), cparam.getValue(context));
      }
    }

    XSLTemplate  tmpl = null;

    // The index tells where the call sits: -1 is reported as an error, zero or more means a
    // matched template whose imports are searched, and -2 means a named template. Any other value
    // leaves tmpl null, so no template runs.
    int ttt = context.getCurrentTmpl();
    if (ttt == -1)
      context.getError().error0(1046, 1);
    
    if (ttt > -1)
      tmpl = xss.getMatchingImportTemplate(context);
    else if (ttt == -2) {
      // inside a named template
      tmpl = xss.getImportedNamedTemplate(context, getCurrentTemplate());
    }
    if (tmpl!=null)  {
      tmpl.setParams(tbl, context);
      tmpl.processAction(context);
    }
    // The imported template may change the index, so it is put back for the code that follows this
    // instruction.
    context.setCurrentTmpl(ttt);
    if (tbl != null)
      context.freeHashtable(tbl);

    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:apply-imports");
    if(context.isInDebugMode())
      addJDWPDataAfter(this, (byte) -1, null);
  }


  public void appendChild(XSLNode node) throws XSLException {
     // ignore xsl:with-param in 1.0
     if (version==10)
       return;

     super.appendChild(node);

     // A with-param node is first added through super, then removed again by shrinking children by
     // one, which relies on super having appended it last.
     if (node.namespace == "http://www.w3.org/1999/XSL/Transform")
       if (node.localName == "with-param") {
         if ( paramList == null)
           paramList = new FastVector(4);
         paramList.addElement(node);
         ++nParams;
         children.setSize(children.size()-1);
       }
  }
  

  public void finalizeXSLNode() 
    throws XSLException, XQException
  {
    for (int pm = 0; pm < nParams; ++pm) {
      XSLNode cparam = (XSLNode)(paramList.elementAt(pm));
      cparam.finalizeXSLNode();
    }
    super.finalizeXSLNode();
  }
  
}
