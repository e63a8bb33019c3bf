/*
 * Runs xsl:attribute. processAction evaluates the name and optional namespace attribute value
 * templates, validates the name, and works out prefix and namespace URI. It then emits the
 * attribute through the event handler, with its value produced by the children between start and
 * end. setAttribute records name, namespace and type and reports unknown attributes depending on
 * version; startContent requires name.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;

import org.w3c.shade.dom.DOMException;

//***************************************************************************
//   xsl:attribute 
//***************************************************************************
class XSLAttribute extends XSLNode {
  private AttrValueTmpl  attrNameVal, attrNSVal;
  private NSName qn4type;

  XSLAttribute(XSLStylesheet xss) throws XSLException  {
    super(xss);
    elementType = CHAR_TEMPLATE;
  }


  public void processAction(XSLTContext context)  
    throws XSLException, XQException 
  {
    setContextBaseURL(context);
    setDefaultCollation(context);
    XSLEventHandler eventHandler = context.getEventHandler();
    String localName = null;
    // The name is evaluated at run time because it is an attribute value template; startContent
    // has already reported a missing one.
    String attName = attrNameVal.getValue(context);
    String namespace = null;
    try {
       XMLUtil.validateQualifiedName(attName);
    }
    catch (DOMException ex) {
       throw new XSLException(ex.getMessage());
    }
    XMLError error = context.getError();
    
    // The name xmlns is reported whenever the version is 10, and in version 20 or later only when
    // no namespace attribute is given.
    if(attName.equals("xmlns") && (version == 10 || 
      ((version == 20 || version > 20) && attrNSVal == null))){
      error.error2(1030, 0, attName, "name");
    }

    String prefix = XMLUtil.getPrefix(attName);
    if(prefix != "")
      localName = XMLUtil.getLocalName(attName);
    else
      localName = attName.intern();

    // With a namespace attribute, an empty URI drops any prefix, and a non-empty URI on an
    // unprefixed name gets a generated prefix. Example: name b with a non-empty namespace gets a
    // new prefix from the stylesheet, while p:b keeps p.
    if(attrNSVal != null){
      namespace = attrNSVal.getValue(context).intern();
      if(namespace == "")
        prefix = "";
      else if(prefix == "")
        prefix = xss.getNewNamespacePrefix();
    }
    else{
      // Without one, a prefix must resolve in this instruction's scope and is reported if it does
      // not; an unprefixed name is in no namespace.
      if(prefix != ""){
        namespace = resolveNamespacePrefix(prefix);
        if(namespace == "" || namespace == null)
          // prefix has not been declared yet
          error.error1(1008, 1, prefix);
      }
      else
        namespace = "";

    }

    if(context.isInDebugMode())
      addJDWPDataBefore(context, this, "attribute", attName, (byte) -1);
    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:attribute");

    // The namespace binding is announced before the attribute so the output can declare the
    // prefix; the empty namespace and the xml prefix are not announced.
    if(namespace != "" && !prefix.equals("xml"))
      eventHandler.namespaceAttr(prefix, namespace);
    eventHandler.startAttribute(prefix, localName, namespace);
    processChildren(context);
    eventHandler.endAttribute(prefix, localName, namespace);
    if(context.getOSBDebugMode())
      fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:attribute");
    if(context.isInDebugMode())
      addJDWPDataAfter(this, (byte) -1, null);

  }
  
  
  public void setAttribute(String prefix, String nsUri, String localName, String value) 
    throws XSLException, XQException
  {
    
    if (prefix == "") {
      
      if (localName == "name") 
        attrNameVal =  new AttrValueTmpl(value, this);
      else if (localName == "namespace") 
        attrNSVal =  new AttrValueTmpl(value, this);
      else if (localName == "type") 
        qn4type = resolveQname(value);
      else{
          // For unrecognised unprefixed attributes, version 10 reports every one; version 20
          // accepts select, separator and validation and reports the rest; other versions report
          // none.
          if(version == 10)
             xss.err.error2(1030, 0, localName, "<xsl:attribute>");
          else if(localName != "select" && localName != "separator" && localName != "validation"){
              if(version == 20)
                xss.err.error2(1030, 0, localName, "<xsl:attribute>");
          }
          
    }
  }
    
    super.setAttribute(prefix, nsUri, localName, value);
  }
  
  
  public void startContent()  throws XSLException {
    if (attrNameVal==null)
       xss.err.error2(1009, 1
                     ,"name", getQualifiedName());
  }
  
  

}
