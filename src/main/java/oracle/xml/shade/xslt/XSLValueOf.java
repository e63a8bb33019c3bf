/*
 * Carries out an xsl:value-of instruction. It evaluates the select expression, writes the string
 * values of the result to the context's current event handler, then pops the result off the
 * context's expression stack. Version 1.0 stylesheets write only the first item. Other versions
 * write every item, joined by a separator. processAction depends on the expression that
 * setAttribute builds from select. startContent reports a missing select, and finalizeXSLNode
 * marks the expression for 1.0 use.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

class XSLValueOf extends XSLNode implements XSLConstants
{
  XSLValueOf( XSLStylesheet xss) throws XSLException {
    super(xss);

    localName = "value-of";
    elementType = EMPTY;
  }
  
  /**
   * Debug hooks bracket the work: the before-hooks run ahead of evaluation, and the after-hooks
   * run once the value has been popped.
   */
  public void processAction( XSLTContext context) throws XSLException, XQException {
    setContextBaseURL(context);
    setDefaultCollation(context);
    if(context.isInDebugMode())
        addJDWPDataBefore(context, this, "xsl:value-of", "", (byte) -1);
    if(context.getOSBDebugMode()){
      add2OSBDebugAttrs(context, "select", xslStringExpr);
      add2OSBDebugAttrs(context, "sselect", sSelect);
      this.fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:value-of");
    }

    XSLEventHandler eh = context.getEventHandler();

    // Streaming evaluation is used only when the expression supports it and the context is
    // streaming. Either path leaves its result on the expression stack, where the peek below reads
    // it and the pop at the end removes it.
    if(xslStringExpr.isStreamable() && context.isStreaming()){
      xslStringExpr.streamingEvaluate(context);
    }
    else {
      xslStringExpr.evaluate(context);
    }

    
    OXMLSequence xs = context.peekExprValue();

    if (version == 10){
      String str = "";
      // An empty sequence still emits one empty character event. In 1.0 mode, items after the
      // first are ignored.
      if (xs.next()){
        str = ((XPathSequence)xs).getStripStringVal(context);
      }
      // Under JAXP, disabled escaping is also signalled by a pair of processing instructions
      // around the text, in addition to the flag passed to characters.
      if (context.getIsJAXP() && disableoutput){
        eh.processingInstruction("javax.xml.shade.transform.disable-output-escaping", "", -1);
      }

      eh.characters(str, disableoutput);

      if (context.getIsJAXP() && disableoutput){
        eh.processingInstruction("javax.xml.shade.transform.enable-output-escaping", "", -1);
      }
    }
    else {
      String sep = "";

      // The separator is an attribute value template, so it is evaluated against the context on
      // each call. Without one, items are joined by a single space.
      if (separator != null){
        sep = separator.getValue(context);
      }
      else if (xslStringExpr != null){ /* make sure there is XPath expression associated with this node */
        sep = " ";
      }

      // Example: items a, b, c with no separator give "a b c", and with separator "-" they give
      // "a-b-c". A separator that evaluates to "" gives "abc", because an empty separator is never
      // written. An empty sequence writes nothing, not even the processing instructions.
      if (xs.next()){
        String str = ((XPathSequence)xs).getStripStringVal(context);
        if (context.getIsJAXP() && disableoutput){
          eh.processingInstruction("javax.xml.shade.transform.disable-output-escaping",
            "", -1);
        }
        eh.characters(str, disableoutput);

        while (xs.next()){
          str = ((XPathSequence)xs).getStripStringVal(context);
          if (sep.length() > 0){
            eh.characters(sep, disableoutput);
          }
          eh.characters(str, disableoutput);
        }
        if (context.getIsJAXP() && disableoutput){
          eh.processingInstruction("javax.xml.shade.transform.enable-output-escaping",
            "", -1);
        }
      }
    }
    // Removes the value peeked above, so the expression stack is left as it was before evaluation.
    context.popExprValue();
    
    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:value-of");
    if(context.isInDebugMode())
        addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());
  }

  /**
   * The namespace and attribute names are compared with ==, which matches only the identical
   * String instance. Every attribute, recognised or not, is still passed on to the superclass.
   */
  public void setAttribute( String uri, String local, String attName, String attValue)
    throws XSLException, XQException
  {
    if (uri == ""){
      if ( attName == "select"){
        sSelect = attValue;
        xslStringExpr = XSLExprBase.createExpression ( attValue, this, xss);
        // Each select value is also appended to concatedAttrs, separated by a space from any
        // earlier entry.
        if(concatedAttrs != null && concatedAttrs.length() > 0)
          concatedAttrs += ' ' + attValue;
        else
         concatedAttrs = attValue;
      }
      else if (attName == "disable-output-escaping"){
        // Only the exact value "yes" disables escaping. Any other value, including "YES", leaves
        // escaping on.
        disableoutput = attValue.equals ("yes");
      }
      else if (attName == "separator"){
        separator = new AttrValueTmpl(attValue, this);
      }
    }
    super.setAttribute( uri, local, attName, attValue);
  }
  
  public void finalizeXSLNode() throws XSLException {
    // The evaluation hint is set only for version 1.0. The select expression must already exist
    // when this runs.
    if (version == 10){
      xslStringExpr.setEvaluationHints ("value-of", Boolean.TRUE);
    }
    super.finalizeXSLNode ();
  }

  public void startContent() throws XSLException {
    // Reports error 1009, naming the select attribute, when no select was given. The separator and
    // escaping attributes are optional.
    if (xslStringExpr == null){
      xss.err.error2 (1009,
                      1,
                      "select",
                      getQualifiedName ()
        );
    }
  }
  
  private XSLExprBase        xslStringExpr = null;
  private String sSelect = "";
  private boolean            disableoutput = false;
  private AttrValueTmpl      separator = null;
}
