/*
 * Implements xsl:call-template. While the tree is built, setAttribute resolves the target name and
 * appendChild moves each with-param child out of the ordinary children into paramList.
 * finalizeXSLNode finalizes those params and then looks up the named template in the stylesheet,
 * reporting error 1049 if there is none. At run time processAction evaluates every param into a
 * pooled Hashtable and hands the table to the template. It runs the template with the current
 * template index set to -2, then restores the index and frees the table, with JDWP and OSB trace
 * events around the call.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;

class XSLCallTemplate extends XSLNode implements XSLConstants
{
	private NSName templName;

	/**
	 * Bound in finalizeXSLNode. processAction calls it with no null check, so the lookup must have
	 * succeeded before any run.
	 */
	private XSLTemplate template;

	XSLCallTemplate(XSLStylesheet xss) throws XSLException
	{
		super(xss);
		this.elementType = MISC_ELEMENTS;
	}

	public void processAction(XSLTContext context) throws XSLException, XQException
	{
          if (context.isInDebugMode())
          {
            addJDWPDataBefore(context, this, "xsl:call-template", this.templName.getExpandedName(), (byte) -1 );
          }
          if (context.getOSBDebugMode())
          {
            fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:call-template");
          }          
          setContextBaseURL(context);
          setDefaultCollation(context);
		// This stays null when there are no with-param children, so no table is taken from or
		// given back to the context pool.
		Hashtable params = null;
		if (this.nParams > 0)
		{
			params = context.allocHashtable();
			for (int i = 0; i < this.nParams; i++)
			{
				XSLVariable param = (XSLVariable)this.paramList.elementAt(i);
				// Values are evaluated in the caller's context before the call. If two params
				// share a name, only the later value stays in the table.
				params.put(param.getName(), (Object)param.getValue(context));
			}
		}
		int tidx = context.getCurrentTmpl();
		// The caller's template index is saved before this and put back once the called template
		// returns. The value -2 is TEMPLATE_INDEX_CALLTEMPLATE.
		context.setCurrentTmpl(-2);
		this.template.setParams(params, context);
		this.template.processAction(context);
		context.setCurrentTmpl(tidx);
		if (params != null) {
			context.freeHashtable(params);
		}
                if (context.getOSBDebugMode())
                {
                  fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:call-template");
                }  
                if (context.isInDebugMode())
                {
                  addJDWPDataAfter(this, (byte) -1, null);
                }
	}

	public void appendChild(XSLNode child) throws XSLException
	{
		super.appendChild(child);
		if ((child.namespace == "http://www.w3.org/1999/XSL/Transform") && (child.localName == "with-param"))
		{
			if (this.paramList == null) {
				this.paramList = new FastVector(4);
			}
			this.paramList.addElement(child);
			this.nParams += 1;
			// super.appendChild put the child at the end of children, so shrinking by one takes it
			// off again. For example, children [a] plus a with-param p becomes [a, p], then [a],
			// with p in paramList and nParams 1.
			this.children.setSize(this.children.size() - 1);
		}
	}

	public void setAttribute(String uri, String prefix, String lName, String value) throws XSLException, XQException
	{
		if ((uri == "") && (lName == "name"))
		{
			this.templName = resolveQname(value);
		}
		super.setAttribute(uri, prefix, lName, value);
	}

	public void startContent() throws XSLException
	{
		if (this.templName == null)
		{
			this.xss.err.error2(1009, 1, "name", getQualifiedName());
		}
	}

	public void finalizeXSLNode() throws XSLException, XQException
	{
		// Params are finalized here by hand because they were removed from children.
		for (int i = 0; i < this.nParams; i++)
		{
			XSLNode n = (XSLNode)this.paramList.elementAt(i);
			n.finalizeXSLNode();
		}
		super.finalizeXSLNode();
		// A missing name was already reported by startContent, so the lookup is skipped.
		if (this.templName != null)
		{
			this.template = this.xss.getNamedTemplate(this.templName);
			if (this.template == null)
			{
				this.xss.err.setLocator(this);
				this.xss.err.error1(1049, 1, this.templName.getQualifiedName());
				return;
			}
		}
	}

	void printChildren(PrintWriter p, int level)
	{
		for (int i = 0; i < this.nParams; i++)
		{
			XSLNode node = (XSLNode)this.paramList.elementAt(i);
			node.printXSLNode(p, level);
		}
		super.printChildren(p, level);
	}
}
