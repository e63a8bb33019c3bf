/*
 * Writes a shallow copy of the current context node to the output. For an element it starts an
 * element with the same qualified name, applies attribute sets, optionally copies namespaces, runs
 * the child template and closes the element. Attribute, text, comment and processing-instruction
 * nodes are written directly through the event handler. A node with no parent has only its
 * attribute sets and children processed. The copy-namespaces setting is read in setAttribute and
 * then governs namespace copying in processAction.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLText;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.xqxp.XQException;

class XSLCopy extends XSLNode implements XSLConstants
{
  //---- CTOR
  XSLCopy(XSLStylesheet xss ) throws XSLException
  {
    super(xss);
    // Its content is a template of instructions.
    elementType = INST_TEMPLATE;
  }

  @Override
  public void processAction( XSLTContext ctx)
            throws XSLException, XQException
  {
     if (ctx.isInDebugMode())
     {
         addJDWPDataBefore(ctx, this, "copy", "", (byte)-1);
     }
    setContextBaseURL( ctx );
    setDefaultCollation( ctx );
    // OSB IDE Debugging Support
    if (ctx.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventBeforeExe(ctx, this,"xsl:copy");
    }

    XSLEventHandler out = ctx.getEventHandler();
    XMLNode node = ctx.getContextNode();
    boolean flag = false;
    switch ( node.getNodeType() )
    {
      case XMLNode.ELEMENT_NODE:
      case XMLNode.DOCUMENT_NODE:
      case XMLNode.DOCUMENT_FRAGMENT_NODE:
        // a node without parent (the root) only gets its content copied
        if( node.getParentNode() == null)
        {
          processAttrSets ( ctx );
          processChildren( ctx );
          break;
        }

        XMLElement elem = (XMLElement)node;

        QxName qName = elem.getQName();
        out.startElement( qName );

        String xmlSpace = elem.getAttribute( "xml:space" );

        // Source whitespace mode changes only for preserve or default; any other value clears the
        // flag so the mode is not reset afterwards. Example: with xml:space="preserve" the mode is
        // on while the children run, and resetSrcWhiteSpaceMode restores it before endElement.
        boolean flag4Whitespace = !xmlSpace.equals( "" );
        if( flag4Whitespace )
        {
          if( xmlSpace.equals( "preserve" ))
            ctx.setSrcWhiteSpaceMode( true );
          else
          if( xmlSpace.equals( "default" ))
            ctx.setSrcWhiteSpaceMode( false );
          else
            flag4Whitespace = false;
        }

        // Attribute sets run before the children so their attributes attach to the new element
        // before any child content is written.
        processAttrSets ( ctx );
        if(cpns)
          copyNamespaces( elem, out);
        processChildren( ctx);

        if( flag4Whitespace)
          ctx.resetSrcWhiteSpaceMode();
        out.endElement();

        break;

      case XMLNode.ATTRIBUTE_NODE:
        XMLAttr attr = (XMLAttr)node;
        String nsPrefix = attr.getNodePrefix();
        String nsURI = attr.getNamespace();
      // Namespace declaration attributes, whether prefixed xmlns or named xmlns, are not copied as
      // ordinary attributes.
      if ((!nsPrefix.equals("xmlns")) &&(!attr.getNodeLocalName().equals("xmlns")))
        {
            // A non-empty prefix other than xml is declared first so that the copied attribute's
            // prefix is bound in the output.
            if(!nsPrefix.equals("xml") && !nsPrefix.equals(""))
                out.namespaceAttr(nsPrefix, nsURI);
            out.attribute(nsPrefix, attr.getNodeLocalName(),
                          nsURI, attr.getNodeValue());
        }
        break;

      case XMLNode.TEXT_NODE:
        // Text goes through getStripStringVal so that the context's whitespace stripping rules
        // apply to the copied value.
        String text = ctx.getStripStringVal((XMLText)node);
        out.characters( text, false );
        break;

      case XMLNode.COMMENT_NODE:
        out.comment( node.getNodeValue(), getXSLTVersion());
        break;

      case XMLNode.PROCESSING_INSTRUCTION_NODE:
        out.processingInstruction( node.getNodeName(),
                                   node.getNodeValue(), getXSLTVersion());
        break;
    }
    // OSB IDE Debugging Support
    if (ctx.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventAfterExe(ctx, this,"xsl:copy");
    }
     if (ctx.isInDebugMode())
     {
         addJDWPDataAfter(this, (byte)-1,ctx.getJDWPContentHandler());
     }
  }

  //-----------------------------------------------------------------------
  @Override
  public void setAttribute( String uri, String elemName,
                            String attrName, String attrVal)
    throws XSLException, XQException
  {
    // These comparisons are by reference, so uri and attrName must be interned strings to match;
    // copy-namespaces is off only for the exact value no.
    if( uri == "" && attrName == "copy-namespaces" )
      cpns = attrVal.intern() != "no";
    else
    if( uri == "" && attrName == "type" )
      qn4type = resolveQname( attrVal );

    // When version is 10, copy-namespaces is forced back on whatever value the attribute had.
    if (version == 10)
      cpns = true;
    super.setAttribute( uri, elemName, attrName, attrVal);
  }

//-----------------------------------------------------------------------
  private boolean cpns = true;
  private NSName qn4type;
}
