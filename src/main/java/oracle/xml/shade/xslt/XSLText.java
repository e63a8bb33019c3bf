/*
 * Holds the literal content of an xsl:text element, built up from character chunks, and writes it
 * to the output event handler when executed. disable-output-escaping is honoured, and debugger
 * hooks fire before and after the write.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;

import oracle.xml.shade.xqxp.XQException;

/**
 * Represents an XSL text node.
 */
class XSLText extends XSLNode implements XSLConstants 
{
  private boolean disableoutput;
  private String text;

  XSLText(XSLStylesheet xslt) throws XSLException 
  {
    super(xslt);
    localName = "text";
    elementType = XSL_TEXT_ONLY;
    disableoutput = false;
    text = "";
  }

  public void appendText(char[] ch, int start, int count) 
      throws XSLException 
  {
    // Zero-length chunks are skipped, and the others are concatenated in arrival order.
    if (count != 0)
      text += new String(ch, start, count);
  }


  /********************************************************************
   * Interface methods for SAX processing
   ********************************************************************/
  public void processAction(XSLTContext ctx)
      throws XSLException
  {
    if (ctx.isInDebugMode())
      addJDWPDataBefore(ctx, this, "text", "", (byte) -1);

    // Fire out debugging event to the listener if there is a listener at present.
    if (ctx.getOSBDebugMode())
    {
      fireOSBDebuggerTraceEventBeforeExe(ctx, this, "xsl:text");
    }


    /**
     * Under JAXP, the text is bracketed by processing instructions that
     * switch output escaping off and on again.
     */
    XSLEventHandler eh = ctx.getEventHandler();
    // Under JAXP the escaping switch is also signalled by processing instructions. The same
    // condition is tested before and after, so the off and on instructions always come as a pair.
    if(ctx.getIsJAXP() && disableoutput)
      eh.processingInstruction("javax.xml.shade.transform.disable-output-escaping", "", -1);
    eh.characters(text, disableoutput);
    if(ctx.getIsJAXP() && disableoutput)
      eh.processingInstruction("javax.xml.shade.transform.enable-output-escaping", "", -1);


    if (ctx.getOSBDebugMode())
    {
      fireOSBDebuggerTraceEventAfterExe(ctx, this, "xsl:text");
    }
    if (ctx.isInDebugMode())
      addJDWPDataAfter(this, (byte) -1, ctx.getJDWPContentHandler());
  }

  /********************************************************************/

  public void setAttribute(String ns, String qname, String ln, String val) 
      throws XSLException, XQException
  {
    if (ns == "") {
      if (ln == "disable-output-escaping") {
        // Only the exact value "yes" turns escaping off; "no", "YES" or anything else leaves it
        // on.
        disableoutput = val.equals("yes");
      }
    }
    super.setAttribute(ns, qname, ln, val);
  }

  void printXSLNode(PrintWriter out, int indent) 
  {
    printIndent(out, indent);
    // The text is printed as stored, without escaping.
    out.println("<xsl:text>" + text + "</xsl:text>");
  }
}
