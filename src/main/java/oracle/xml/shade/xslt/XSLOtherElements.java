/*
 * Runs an element that has no behavior of its own. Wrapped in the debugger and trace hooks and
 * labeled unimplemented, it sets the base URL and collation and then just processes its children,
 * so only their output appears.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xqxp.XQException;

class XSLOtherElements extends XSLNode implements XSLConstants
{
	XSLOtherElements(XSLStylesheet xss) throws XSLException  
	{
	    super(xss);
	    elementType = MISC_ELEMENTS;
	}
	
	public void processAction(XSLTContext context)
		throws XSLException, XQException
	{
	  if(context.isInDebugMode())
	  addJDWPDataBefore(context, this, "xsl:unimplemented", "", (byte) -1);
	    setContextBaseURL(context);
	    setDefaultCollation(context);
    
        // Fire OSB Debugger Event
        if(context.getOSBDebugMode()) {
          fireOSBDebuggerTraceEventBeforeExe(context, this,
             "xsl:unimplemented");
        }
	    processChildren(context);
	
        // Fire OSB Debugger Event
        if(context.getOSBDebugMode()) {
          fireOSBDebuggerTraceEventAfterExe(context, this,
             "xsl:unimplemented");
        }

	  if(context.isInDebugMode())
          addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());	
	}
}
