package oracle.xml.shade.xslt;

import java.net.URL;
import java.util.Stack;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;

/**
  *
  * Whenever Node being traced, this one camrries all context set by executing the node in question.
  *
  */
public class XSLTDebuggerTraceEvent
{
  private XSLNode xslnd;
  private XSLTContext context;
  private QxName qxname;

  protected XSLTDebuggerTraceEvent(XSLNode nd, XSLTContext con, String iname)
  {
    this.xslnd = nd;
    this.context = con;
    this.qxname = convertIName2QxName(iname);
  }

  void setContext(XSLTContext con)
  {
    this.context = con;
  }

  /**
   * A name without a colon gets an empty namespace; any prefix is mapped to the XSLT namespace, so
   * "xsl:text" gives local name "text" and prefix "xsl".
   */
  private QxName convertIName2QxName(String iname)
  {
    int p;
    QxName qxname;
    if((p = iname.indexOf(':')) == -1)
    /**
      * No prefix.
      */
      qxname = new QxName("", iname, "", iname);
    else
    {
      String prefix = iname.substring(0, p);
      String lname = iname.substring(p + 1);
      qxname = new QxName("http://www.w3.org/1999/XSL/Transform", lname, prefix, iname);
    }
    return qxname;
  }

  /**
    * Returns a variable clause plus current value on which current context
    * depends.
    */
  public XSLTDebuggerTraceEventVars getCurrentVar()
  {
    // Reads from the context held at event time; setContext can replace it between firings.
    return context.getOSBDebugCurrentVar();
  }

  /**
    * Returns a list of variable clauses which currnet context lies in there scope.
    */
  public Stack<XSLTDebuggerTraceEventVars> getCurrentVarsInScope(int cur)
  {
    return context.getOSBDebugInScopeVars(xslnd, cur);
  }


  /**
    * Returns a list of variable clauses which currnet context lies in there scope.
    */
  public Stack<XSLTDebuggerTraceEventVars> getCurrentVarsInScope()
  {
    // Passes -1 as the cursor, the same value as BEFORE_PROCESSING in the listener.
    return context.getOSBDebugInScopeVars(xslnd, -1);
  }

  public void setFlushIncreamentalOutputFlag(boolean flag)
  {
    xslnd.setFlushIncreamentalOutputFlag(flag);
  }

  public boolean getFlushIncreamentalOutputFlag()
  {
    return xslnd.getFlushIncreamentalOutputFlag();
  }

  public int[] getXSLNodePath() 
  {
    return xslnd.getPath4OSBDebugger();
  }

  public int getLineNumber()
  {
    return xslnd.getLineNumber();
  }

  public int getColumnNumber()
  {
    return xslnd.getColumnNumber();
  }

  public QxName getQualifiedName()
  {
    return qxname;
  }

  public OXMLItem getContextItem()
  {
    return context.getContextItem();
  }

  public URL getBaseURL()
  {
    return xslnd.getBaseURL();
  }

  public XMLNode getContextNode() throws XSLException
  {
    return context.getContextNode();
  }

  public XMLNode getCurrentNode()
  {
   return context.getCurrentNode();
  }

  public int getContextSize()
  {
    return context.getContextSize();
  }

  public int getContextPosition()
  {
    return context.getContextPosition();
  }
}
