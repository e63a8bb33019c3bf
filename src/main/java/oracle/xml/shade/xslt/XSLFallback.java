/*
 * Runs xsl:fallback by processing its child instructions under the node's base URL and default
 * collation, wrapped in before and after hooks for each debug mode that the context enables.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xqxp.XQException;

class XSLFallback extends XSLNode implements XSLConstants {

  XSLFallback(XSLStylesheet s) throws XSLException {
    super(s);
    // Registered as a template instruction, so its children are processed as instructions.
    elementType = INST_TEMPLATE;
  }

  @Override
  public void processAction(XSLTContext context) 
    throws XSLException, XQException {

    if (context.isInDebugMode())
 	    addJDWPDataBefore(context, this, "fallback", "", (byte)-1);

    setContextBaseURL(context);
    setDefaultCollation(context);

    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:fallback");

    processChildren(context);

    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:fallback");

    if (context.isInDebugMode()){
      addJDWPDataAfter(this, (byte)-1, context.getJDWPContentHandler());
    }
  }

}
