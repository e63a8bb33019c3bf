/*
 * Builds an element whose name and namespace are computed at run time from attribute value
 * templates. processAction resolves and validates the name, starts the element, declares its
 * namespace and applies attribute sets, but it neither runs children nor ends the element.
 * Instead, finalizeXSLNode appends an end-element action to the children and moves all children
 * into the parent right after this node. The parent therefore runs the start, the content and the
 * end as siblings, in that order.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLDOMException;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;

class XSLElement extends XSLNode implements XSLConstants
{
  private XSLNode.AttrValueTmpl elemNameVal;
  private XSLNode.AttrValueTmpl elemNSVal;
  private NSName qn4type;

  //---- CTOR
  XSLElement(XSLStylesheet xss ) throws XSLException
  {
    super(xss);
    elementType = INST_TEMPLATE;
  }

  @Override
  public void processAction( XSLTContext ctx)
                   throws XSLException, XQException
  {
    setContextBaseURL( ctx );
    setDefaultCollation( ctx );

    XSLEventHandler out = ctx.getEventHandler();

    String elemName = elemNameVal.getValue( ctx );
    // Example: the name p:a gives prefix p and local name a, while a plain name a keeps an empty
    // prefix and is interned.
    String prefix = XMLUtil.getPrefix( elemName );
    String localName;
    if (prefix != "") {
      localName = XMLUtil.getLocalName( elemName );
    }
    else
      localName = elemName.intern();

    String uri;
    // An explicit namespace value takes precedence over the prefix; with an empty namespace, the
    // name p:a becomes a with no prefix and no namespace.
    if( this.elemNSVal != null)
    {
      uri = this.elemNSVal.getValue( ctx ).intern();
      // An element in no namespace takes no prefix.
      if (uri == "")
        prefix = "";
    }
    else
    if( prefix != "" )
    {
      // Without a namespace attribute the prefix is resolved in the stylesheet's scope, and a
      // prefix that resolves to empty or null is reported as error 1008.
      uri = resolveNamespacePrefix( prefix);
      if (uri == "" || uri == null)
      //QName used with a non empty prefix must have a namespace
        ctx.getError().error1( 1008, 1, prefix);
    }
    else
      uri = "";

    QxName qxname = QxNameHash.create( uri, localName, prefix );

    if (ctx.isInDebugMode())
    {
      addJDWPDataBefore(ctx, this, "element", elemName, (byte)-1);
    }
    // OSB IDE Debugging Support
    if (ctx.getOSBDebugMode()){
        fireOSBDebuggerTraceEventBeforeExe(ctx, this, qxname.getQName());
    }

    try {
      // An invalid name is reported as error 1132 with the DOM exception's message.
      XMLUtil.validateQualifiedNameTemp(uri, elemName);
    } catch(XMLDOMException xde) {
      xss.err.error1( 1132, 1, xde.getMessage());
    }
      out.startElement( qxname );

    // Only an element in a namespace gets a declaration, and it is emitted before the attribute
    // sets run.
    if( uri != "" )
      out.namespaceAttr( prefix, uri);
    processAttrSets ( ctx );

    if (ctx.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventAfterExe(ctx, this, qxname.getQName());
    }
    if (ctx.isInDebugMode()  && !hasAttributeInsChild() && !isXSLMessageChildren())
    {
        flushPartialOutput(out, ctx.getJDWPContentHandler());
    }
  }

  @Override
  public void setAttribute( String uri, String elemName,
                            String attrName, String attrVal)
    throws XSLException, XQException
  {
    if( uri == "" )
    {
      if( attrName == "name" )
      {
        this.elemNameVal = new XSLNode.AttrValueTmpl( attrVal, this );
      }
      else
      if( attrName == "namespace" )
      {
        this.elemNSVal = new XSLNode.AttrValueTmpl( attrVal, this );
      }
      else
      if( attrName == "type" )
        qn4type = resolveQname( attrVal );
    }
    super.setAttribute( uri, elemName, attrName, attrVal);
  }

  //-----------------------------------------------------------------------
  @Override
  public void startContent() throws XSLException
  {
    if( elemNameVal == null )
    {
      xss.err.error2( 1009, 1, "name", getQualifiedName() );
    }
  }

  //-----------------------------------------------------------------------
  /** this method is overriden because new end-element action is added to the children of this
      element, but they should not be processed by the parent element */
  @Override
  public void finalizeXSLNode() throws XSLException, XQException
  {
    super.finalizeXSLNode();

    // Inserting the children after this node hands them to the parent, so the end action runs
    // after the content and closes the element started in processAction.
    XSLNode endElemAction = createEndElement( xss);
    endElemAction.nVars = nVars;
    appendChild( endElemAction );

    parent.children.insertAfter( children, this );
  }
}
