/*
 * Implements an XSLT instruction whose content is bracketed by the event handler's startNamespace
 * and endNamespace calls. The required name attribute is captured as an attribute value template
 * in setAttribute and checked in startContent. In processAction it is evaluated only after the
 * children have run, and the result is passed to endNamespace. Debugger and trace hooks wrap that
 * work.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xqxp.XQException;

class XSLNamespace2 extends XSLNode implements XSLConstants
{
    private AttrValueTmpl ncname;

    XSLNamespace2(XSLStylesheet xss) throws XSLException
    {
        super(xss);
        elementType = INST_TEMPLATE;
    }

    public void processAction(XSLTContext context)
         throws XSLException, XQException
    {
	    if(context.isInDebugMode())
      	      addJDWPDataBefore(context, this, "http://www.w3.org/1999/XSL/Transform", "", (byte) -1);
        setContextBaseURL(context);
		setDefaultCollation(context);

        // Fire OSB Debugger Event
        if(context.getOSBDebugMode()) {
          fireOSBDebuggerTraceEventBeforeExe(context, this,
             "xsl:http://www.w3.org/1999/XSL/Transform");
        }

        XSLEventHandler eh = context.getEventHandler();
        eh.startNamespace();
        processChildren(context);
        // The name is evaluated after processChildren, so endNamespace gets it once the content is
        // done; processAction dereferences ncname, which is set only when setAttribute saw a name
        // attribute.
        eh.endNamespace(ncname.getValue(context));

        // Fire OSB Debugger Event
        if(context.getOSBDebugMode()) {
          fireOSBDebuggerTraceEventAfterExe(context, this,
             "xsl:http://www.w3.org/1999/XSL/Transform");
        }
	    if(context.isInDebugMode())
      	      addJDWPDataAfter(this, "http://www.w3.org/1999/XSL/Transform", "", (byte) -1, null);
    }
    
	public void setAttribute(String uri, String qname, String localName, String attval)
	   throws XSLException, XQException
    {
        if(uri ==  ""  && localName == "name")
          ncname = new AttrValueTmpl(attval,this);
        super.setAttribute(uri, qname, localName, attval);
	}

    public void startContent() throws XSLException
    {
        // Reports an error citing the missing name attribute and this element's qualified name.
        if(ncname==null)
          xss.err.error2(1009,1,"name",getQualifiedName());

    }
}
