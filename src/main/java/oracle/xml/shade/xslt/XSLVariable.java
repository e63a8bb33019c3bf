/*
 * Handles a variable-binding element whose local name is passed in, with-param among them.
 * setAttribute records the name, select expression and declared type, startContent checks the
 * name, and endContent registers bindings that are neither top-level nor with-param with the
 * stylesheet. At run time, processAction computes the value with getValue and pushes it onto the
 * context's variable stack. getValue either evaluates the select expression or, without one, runs
 * the element's children into a fresh document builder and wraps the resulting fragment. While
 * doing so it temporarily swaps the context's base URL, default collation and event handler.
 */
package oracle.xml.shade.xslt;

import java.net.URL;
import java.util.LinkedList;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.xpath.XPathSeqType;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

public class XSLVariable extends XSLNode implements XSLConstants {

  XSLVariable( XSLStylesheet xss, String name) throws XSLException {
    super(xss);

    localName = name;
    elementType = INST_TEMPLATE;
  }

  public void processAction( XSLTContext context) throws XSLException, XQException {
    if(context.isInDebugMode())
        addJDWPDataBefore(context, this, "variable", this.getName().getExpandedName(), (byte) -1);
    XSLTDebuggerTraceEventVars xslTrcEvVar = null;
    if(context.getOSBDebugMode()){
      add2OSBDebugAttrs(context, "name", xslVarName);
      // The OSB trace record is pushed before the value is computed and is given the value
      // afterwards, once it exists.
      xslTrcEvVar = new XSLTDebuggerTraceEventVars(this, false);
      context.pushOSBDebugVar(xslTrcEvVar); // pushes xsl variable
      this.fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:" + localName);
    }
    XPathSequence contents = getValue (context);
    context.pushVariable(contents);
    if(context.getOSBDebugMode()){
      add2OSBDebugAttrs(context, "value", contents);
      xslTrcEvVar.setValue(contents); // keeps xsl variable value
      this.fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:" + localName);
    }
    if(context.isInDebugMode()){
      // In JDWP debug mode, the value is also appended to the value list of the newest frame,
      // which is the last entry of frameValues.
      int stackFrameSize = context.xsl.getFrames().size();
      ((LinkedList)context.xsl.frameValues.get(stackFrameSize -1)).add(contents);
      addJDWPDataAfter(this, (byte) -1, null);
    }
  }

  public void setAttribute (String uri, String local, String attName, String attValue)
    throws XSLException, XQException
  {
    if (uri == ""){
      if (attName == "name"){
        // A missing name is not reported here; startContent reports it.
        xslVarName = resolveQname (attValue);
      }
      else {
        if (attName == "select"){
          exp = XSLExprBase.createExpression(attValue, this, xss);
        }
        else if (attName == "as"){
          asseq = XPathSeqType.createSequenceType(attValue, this, xss);
        }
      }
    }
    super.setAttribute (uri, local, attName, attValue);
  }


  public void startContent () throws XSLException {
    // A missing name (error 1009) is checked first. Only a named binding is checked against its
    // parent for duplicates, which gives error 1050 with the qualified name.
    if ( xslVarName == null){
      xss.err.error2 (1009,
                      1,
                      "name",
                      getQualifiedName ()
        );
    }
    else if ( parent.checkDuplicate (this)){
      xss.err.error1 (1050,
                      1,
                      xslVarName.getQualifiedName ()
        );
    }
  }

  void endContent() throws XSLException, XQException {
    super.endContent();

    /* Top-level variables and with-param are not pushed here */
    if ( !isTopLevel() && localName != "with-param" ){
      xss.pushVariable(this);
    }
  }

  public NSName getName() {
    return xslVarName;
  }

  /**
   * On a normal return, the caller's default collation is restored, and so is its base URL when
   * this node has one.
   */
  XPathSequence getValue (XSLTContext context)
    throws XSLException, XQException
  {
    XPathSequence result = null;

    URL baseURLTmp = null;
    String defcoll = null;

    defcoll = context.getDefaultCollation();

    // The base URL is swapped only when this node has its own; otherwise the context's URL stays
    // in effect.
    if(baseURL != null){
      baseURLTmp = context.getBaseURL();
      context.setBaseURL(baseURL);
    }

    setDefaultCollation(context);

    if (exp != null){
      exp.evaluate (context);
      result = (XPathSequence) context.popExprValue();                          
      // The clone is returned, so the binding holds a sequence object separate from the one taken
      // off the expression stack.
      result = (XPathSequence) result.clone();
    }
    else{
      result = new XPathSequence(context);

      XSLDocumentBuilder docb = context.allocXSLDocumentBuilder();
      XSLEventHandler eh = context.allocXSLEventHandler();
      // The builder is passed as both targets of reset. Variable-context mode stays on while the
      // children run and is switched off before the builder is freed.
      eh.reset( docb, docb, context);
      docb.setVariableContext(true);

      XSLEventHandler oldEventHandler = context.getEventHandler();
      // Output from the children goes into the builder instead of the caller's handler until the
      // old handler is restored. flushEvents runs before the fragment is read, so pending events
      // reach the builder first.
      context.setEventHandler (eh);
      processChildren ( context);
      eh.flushEvents();

      XMLDocumentFragment result_node = docb.getResultFragment();

      result_node.makeDocumentOrder(0);

      // Version 2.0 wraps the fragment as a single node item; other versions store it as a
      // document-fragment value.
      if(version == 20) {
        OXMLItem item = context.allocItem();
        item.setNode(result_node);
        result.appendItem(item);
      }
      else {
        XPathSequence.setDocumentFragmentValue(result, result_node);
      }
      context.setEventHandler (oldEventHandler);
      docb.setVariableContext(false);
      // The builder and the handler both come from the context's allocators and go back to them
      // here, so neither may be used after these calls.
      context.freeXSLDocumentBuilder (docb);
      context.freeXSLEventHandler (eh);
    }  

    if(baseURL != null){
      context.setBaseURL(baseURLTmp);
    }
    context.setDefaultCollation(defcoll);    

    return result;
  }

  public XSLExprBase getExp () {
    return exp;
  }
  
  /**
   * iParam stays -1 until setParamPos is called.
   */
  void setParamPos(int iParam) { this.iParam = iParam ; }
  int getParamPos() { return iParam ; }

  private XSLExprBase    exp;
  private NSName         xslVarName;
  private OXMLSequenceType asseq;
  private int iParam = -1;

}
