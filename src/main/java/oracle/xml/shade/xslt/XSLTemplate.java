/*
 * Models an xsl:template during compilation and execution. Attributes supply the match pattern,
 * the name (registered with the stylesheet), the mode, the priority and the declared type.
 * startContent then checks that match or name is present, settles the priority and anchor data
 * from the pattern, and defaults the mode. At run time, matchTemplate filters by mode and pattern,
 * and setParams pushes one value per xsl:param onto the context. processAction then runs the body
 * under the template's base URL, with debugger events around it. Params are kept apart from the
 * body in paramList.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xpath.XPathSeqType;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

/**
 * Represents an XSL xsl:template element.
 */
class XSLTemplate extends XSLNode implements XSLConstants 
{
  private OXMLSequenceType asseq;
  private XSLExprBase pattern;
  private float priority;
  private NSName mode;
  /**
   * This stays -1 until startContent copies it from the pattern, and it stays -1 for templates
   * that have only a name.
   */
  int anchorNodeType = -1;
  String anchorNodeLocalName = null;
  /**
   * Two-slot buffer filled by getAnchorName: slot 0 holds the namespace and slot 1 the local name.
   */
  private String[] anchorNodeName = new String[2];
  private String anchorNodeNamespace = null;
  String patternString;
  int importPriority;
  int index;
  int importLevel;
  NSName templateNSName;
  /**
   * When true, processAction skips the trace-listener events for this template.
   */
  boolean isBuiltInElementTemplate = false;

  /**
   * Creates an XSL <tt>xsl:template</tt> element.
   *
   * @param xslt reference to the root stylesheet
   */
  XSLTemplate(XSLStylesheet xslt) throws XSLException 
  {
    super(xslt);
    localName = "template";
    elementType = MISC_TEMPLATE;
  }

  XSLExprBase getPattern() 
  {
    return pattern;
  }

  /**
   * Returns the context expression.
   */
  XSLExprBase getContextExpr()
  {
    return pattern;
  }

  /**
   * If this template matches, then returns the associated XSLExprBase
   * object; else returns null.
   */
  XSLExprBase matchTemplate(XMLNode node, NSName mode, float ip, XSLTContext ctx) 
    throws XSLException, XQException
  {
    // A template with no match pattern never matches. A template without a mode attribute carries
    // the empty NSNameImpl from startContent, so it matches only a mode equal to that.
    if (!mode.equals(this.mode) || pattern == null)
      return null;
    URL oldBase = ctx.getBaseURL();
    // The template's own base URL is installed so relative URIs in the pattern resolve against it;
    // the caller's base is restored afterwards.
    ctx.setBaseURL(this.baseURL);
    XSLExprBase cexpr = pattern.matchPattern(node, ip, ctx);
    ctx.setBaseURL(oldBase);
    return cexpr;
  }

  int matchTemplate(XSLExprBase cexpr, NSName mode, float ip) 
    throws XSLException, XQException
  {
    // This overload works on an already computed context expression and returns -1 when the mode
    // differs or there is no pattern.
    if (!mode.equals(this.mode) || pattern == null)
      return -1;
    return pattern.matchPattern(cexpr, ip);
  }

  /********************************************************************
   * Interface methods for SAX processing
   ********************************************************************/
  public void processAction(XSLTContext ctx) 
      throws XSLException, XQException
  {
    ctx.getError().setLocator(this);
    URL oldBase = ctx.getBaseURL();
    ctx.setBaseURL(this.baseURL);
    setDefaultCollation(ctx);
    if (ctx.isInDebugMode())
    {
      // Named templates have no pattern string, so an empty string is substituted for the debug
      // record.
      if (patternString == null)
        patternString = "";

      addJDWPDataBefore(ctx, this, "xsl:template", patternString, (byte) 40);
    }
    if (ctx.getOSBDebugMode())
    {
      if (!isBuiltInElementTemplate)
      {
        add2OSBDebugAttrs(ctx, "match", patternString);
        add2OSBDebugAttrs(ctx, "name", templateNSName);
        fireOSBDebuggerTraceEventBeforeExe(ctx, this, "xsl:template");
      }
    }

    // Params were moved out of children, so only the body runs here; setParams must already have
    // pushed their values.
    processChildren(ctx);
    ctx.setBaseURL(oldBase);

    if (ctx.getOSBDebugMode())
    {
      fireOSBDebuggerTraceEventAfterExe(ctx, this, "xsl:template");
    }
    if (ctx.isInDebugMode())
      addJDWPDataAfter(this, (byte) 41, null);
  }

  /********************************************************************/

  /**
   * Adds the specified child to this XSL element. XSL parameters are added in
   * the <tt>paramList</tt>, and the rest of the children are added to the
   * <tt>children</tt> array.
   */
  public void appendChild(XSLNode child)
      throws XSLException
  {
    super.appendChild(child);
    if(child instanceof XSLVariable) {
      if(child.namespace == "http://www.w3.org/1999/XSL/Transform" && child.localName == "param") {
        if(paramList == null)
          paramList = new FastVector(4);
        paramList.addElement(child);
        nParams++;
        // super.appendChild has already added the param to the end of children, so shrinking by
        // one moves it to paramList alone.
        children.setSize(children.size() - 1);
      }
    }
  }

  public void setAttribute(String ns, String qname, String ln, String val) 
      throws XSLException, XQException
  {
    if (ns == "") {
      if (ln == "priority")
        priority = new Float(val).floatValue();
      else
      if (ln == "name") {
        templateNSName = resolveQname(val);
        xss.addNamedTemplate(templateNSName, this);
      }
      else
      if (ln == "match") {
        pattern = XSLExprBase.createPattern(val, this, true, xss);
        this.patternString = val;
      }
      else
      if (ln == "mode")
      {
        mode = resolveQname(val);
      }
      else
      if (ln == "as")
	asseq = XPathSeqType.createSequenceType(val, this, xss);
      else
        xss.err.error2(1030, 1, ln, "template");
    }
    super.setAttribute(ns, qname, ln, val);
  }

  public void startContent() throws XSLException
  {
    if (pattern == null && templateNSName == null)
      xss.err.error2(1009, 1, "match", "template");
    // An explicit priority wins and is pushed into the pattern; for example, priority="2" sets the
    // pattern's priority to 2.0. Otherwise the field takes the pattern's computed default.
    if (getAttribute("", "priority") != null) 
    {
      if (pattern != null)
        pattern.setPriority(priority);
    }
    else
    if (pattern != null)
      priority = pattern.getPriority();
    if (pattern != null) 
    {
      anchorNodeType = pattern.getAnchorType();
      pattern.getAnchorName(anchorNodeName);
      anchorNodeNamespace = anchorNodeName[0];
      anchorNodeLocalName = anchorNodeName[1];
    }

    // Giving every template a non-null mode lets matchTemplate call mode.equals without a null
    // check.
    if (mode == null)
      mode = new NSNameImpl();	
  }

  void endContent()
    throws XSLException, XQException
  {	
    super.endContent();
  }

  public void finalizeXSLNode() throws XSLException, XQException
  {
    // Params are finalized here because they are no longer in children.
    for (int i = 0; i < nParams; i++)
      ((XSLNode)paramList.elementAt(i)).finalizeXSLNode();
    super.finalizeXSLNode();
  }

  NSName getMode() 
  {
    return mode;
  }

  float getPriority() 
  {
    return priority;
  }

  /**
   * Returns the import priority for this template.
   */
  int getImportPriority() 
  {
    return importPriority;
  }

  void setParams(Hashtable arg, XSLTContext ctx)
    throws XSLException, XQException
  {
    Object key = null;
    ctx.getError().setLocator(this);
    URL oldBase = ctx.getBaseURL();
    ctx.setBaseURL(this.baseURL);

    if (ctx.isInDebugMode())
    {
      LinkedList frames = xss.getFrames();
      // A null marker frame is added unless the last frame already is one, together with an empty
      // value list and a counter starting at 1 in the parallel lists at the same index.
      if (frames.size() == 0 || frames.size() > 0 && frames.getLast() != null)
      {
        frames.add(null);
        xss.frameValues.add(new LinkedList());
        xss.frameParams.add(new Integer(1));
      }
    }
    if (arg != null) 
    {
      for (int i = 0; i < nParams; i++) 
      {
        XSLVariable param = (XSLVariable)paramList.elementAt(i);
        // Arguments are looked up by param name, and a missing entry falls back to the param's
        // default. With params $a and $b and only $a passed, $a comes from arg and $b from its
        // select or content.
        XPathSequence val = (XPathSequence)arg.get(param.getName());
        if (val == null)
          val = param.getValue(ctx);
        // One value is pushed per param, in declaration order, so later code can reach it by
        // position.
        ctx.pushVariable(val);

        if (ctx.isInDebugMode())
        {
          addParamValuesNums(xss, xss.getFrames().size() - 1, val);
        }

        // Fire out debugging event to the listener if there is a listener at present.
        if (ctx.getOSBDebugMode())
        {
          add2OSBDebugAttrs(ctx, "name", param.getName());
          add2OSBDebugAttrs(ctx, "value", val);
          XSLTDebuggerTraceEventVars var = new XSLTDebuggerTraceEventVars(param, false);
          ctx.pushOSBDebugVar(var);
          // Param positions are 1-based: the first declared param gets 1.
          param.setParamPos(i + 1);
          var.setParamPos(i + 1);
          var.setValue(val);
          fireOSBDebuggerTraceEventBeforeExe(ctx, param, "xsl:" + param.localName);
          fireOSBDebuggerTraceEventAfterExe(ctx, param, "xsl:" + param.localName);
        }
      }
    }
    else 
    {
      // With no argument table, every param takes its default value.
      for (int i = 0; i < nParams; i++) 
      {
        XSLVariable param = (XSLVariable)paramList.elementAt(i);
        XPathSequence val = param.getValue(ctx);
        ctx.pushVariable(val);
        if (ctx.isInDebugMode())
        {
          int pos = xss.getFrames().size() - 1;
          addParamValuesNums(xss, pos, val);
        }
        if (ctx.getOSBDebugMode())
        {
          add2OSBDebugAttrs(ctx, "name", param.getName());
          add2OSBDebugAttrs(ctx, "value", val);
          XSLTDebuggerTraceEventVars var = new XSLTDebuggerTraceEventVars(param, false);
          ctx.pushOSBDebugVar(var);
          param.setParamPos(i + 1);
          var.setParamPos(i + 1);
          var.setValue(val);
          fireOSBDebuggerTraceEventBeforeExe(ctx, param, "xsl:" + param.localName);
          fireOSBDebuggerTraceEventAfterExe(ctx, param, "xsl:" + param.localName);
        }
      }
    }
    ctx.setBaseURL(oldBase);
  }

  private void addParamValuesNums(XSLStylesheet xss, int pos, XPathSequence val)
  {
    // pos is the index of the last frame; the value is appended to that frame's list and its
    // counter is raised by one.
    Object value = xss.frameValues.get(pos);
    ((LinkedList)value).add(val);
    Integer n = (Integer)xss.frameParams.get(pos);
    xss.frameParams.set(pos, new Integer(n.intValue() + 1));
  }

  void printChildren(PrintWriter out, int indent) 
  {
    // Params are printed ahead of the body, matching their declaration order.
    for (int iparam = 0; iparam < nParams; iparam++) 
    {
      XSLNode param = (XSLNode)paramList.elementAt(iparam);
      param.printXSLNode(out, indent);
    }
    super.printChildren(out, indent);
  }
}
