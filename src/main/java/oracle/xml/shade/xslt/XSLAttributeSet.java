/*
 * Models an xsl:attribute-set declaration. setAttribute resolves the name attribute into a
 * qualified name, and startContent reports error 1009 if no name arrived. processAction sets the
 * base URL and default collation, then calls processAttrSets and then processChildren, with before
 * and after trace events around them when OSB debug mode is on.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.xqxp.XQException;

class XSLAttributeSet extends XSLNode implements XSLConstants
{
	private NSName attrsetName;

	XSLAttributeSet(XSLStylesheet xss) throws XSLException
	{
		super(xss);
		this.elementType = MISC_ELEMENTS;
	}

	public void processAction(XSLTContext context) throws XSLException, XQException
	{
		setContextBaseURL(context);
		setDefaultCollation(context);
                if (context.getOSBDebugMode())
                {
                  fireOSBDebuggerTraceEventBeforeExe(context,this, "xsl:attribute-set");
                }
		processAttrSets(context);
		processChildren(context);
                if (context.getOSBDebugMode())
                {
                  fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:attribute-set");
                }
	}

	NSName getName()
	{
		return this.attrsetName;
	}

	public void setAttribute(String uri, String prefix, String lName, String value) throws XSLException, XQException
	{
		if ((uri == "") && (lName == "name"))
		{
			this.attrsetName = resolveQname(value);
		}
		// The name attribute, like every other attribute, still goes on to the base class after it
		// has been captured here.
		super.setAttribute(uri, prefix, lName, value);
	}

	public void startContent() throws XSLException
	{
		if (this.attrsetName == null)
		{
			this.xss.err.error2(1009, 1, "name", getQualifiedName());
		}
	}
}
