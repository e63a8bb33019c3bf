/*
 * Runs the child template between startXSLDocumentInst and endXSLDocumentInst on the current event
 * handler, so everything the children emit is bracketed as one document-instruction result. In
 * setAttribute the type attribute is resolved to a qualified name, and every attribute is also
 * passed on to the base class.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.xqxp.XQException;

class XSLDocument  extends XSLNode implements XSLConstants
{
    private NSName qn4type;

    //---- CTOR
    XSLDocument(XSLStylesheet xss ) throws XSLException
    {
       super(xss);
       elementType = INST_TEMPLATE;
    }

    @Override
    public void processAction( XSLTContext ctx)
        throws XSLException, XQException
    {
        if (ctx.isInDebugMode())
        {
            addJDWPDataBefore(ctx, this, "document", "",(byte)-1);
        }
        setContextBaseURL( ctx );
        setDefaultCollation( ctx );
        // OSB IDE Debugging Support

        if (ctx.getOSBDebugMode()){
            fireOSBDebuggerTraceEventBeforeExe(ctx, this, "xsl:document");
        }

        XSLEventHandler out = ctx.getEventHandler();
            out.startXSLDocumentInst();

        // The children run strictly between the start and end calls, so their output falls inside
        // the bracketed document.
        processChildren( ctx );
         out.endXSLDocumentInst();

        if (ctx.getOSBDebugMode())
        {
            fireOSBDebuggerTraceEventAfterExe(ctx, this, "xsl:document");
        }
        if (ctx.isInDebugMode())
        {
          addJDWPDataAfter(this, (byte)-1,null);
        }
    }

    //-----------------------------------------------------------------------
    @Override
    public void setAttribute( String uri, String elemName,
            String attrName, String attrVal)
        throws XSLException, XQException
    {
        if( uri == "" && attrName == "type" )
            qn4type = resolveQname( attrVal );
        super.setAttribute( uri, elemName, attrName, attrVal);
    }

}
