/*
 * Evaluates the select expression and copies its result into the output. A sequence of nodes is
 * copied node by node through reportNode using the copy-namespaces flag, and a single parentless
 * document or fragment contributes its children instead of itself. Any other sequence is written
 * as text. setAttribute compiles the expression and startContent checks that it exists;
 * processAction then pops the value that the expression pushed onto the context.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathItem;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

class XSLCopyOf extends XSLNode implements XSLConstants
{
  private XSLExprBase exp;

  //---- CTOR
  XSLCopyOf(XSLStylesheet xss ) throws XSLException
  {
    super(xss);
    elementType = EMPTY;
  }

  @Override
  public void processAction( XSLTContext ctx)
                throws XSLException, XQException
  {
        if (ctx.isInDebugMode())
        {
            addJDWPDataBefore(ctx, this, "copy-of", "", (byte)-1);
        }
    setContextBaseURL( ctx );
    setDefaultCollation( ctx );
    // OSB IDE Debugging Support
    if (ctx.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventBeforeExe(ctx, this,"xsl:copy-of");
    }
    XSLEventHandler out = ctx.getEventHandler();
    // evaluate leaves its result on the context's value stack, and popExprValue must follow it to
    // take that result.
    exp.evaluate(ctx);
    OXMLSequence seq = ctx.popExprValue();
    if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
    {
      int noOfItems = seq.getItemOccurrence();
      // The single-item case is handled separately so that a parentless document or fragment is
      // unwrapped and its children are copied instead of the root node.
      if (noOfItems == 1) {
        seq.next();
        XMLNode curr = seq.getItem().getNode();
        if ((curr.getNodeType() == XMLNode.DOCUMENT_NODE) ||
            (curr.getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE) )
        {
            if (curr.getParentNode() != null)
                ctx.reportNode( curr,  cpns);
            else {
                //copy all the childs to the RTF
                for (XMLNode child = (XMLNode)curr.getFirstChild();
                    child != null; child = (XMLNode)child.getNextSibling())
                    ctx.reportNode(child, cpns);
            }
        }
        else ctx.reportNode( curr,  cpns);

      } else {
        XMLNode curr;
        // With several items, each node is copied in sequence order by its own reportNode call.
        while (seq.next()) {
          curr = XPathSequence.nextNode(seq);
           ctx.reportNode( curr,  cpns);
        }
      }
    }
    else {
        // When version is 20 or more, each item's string value is written as a separate text
        // event; otherwise the whole sequence is converted to one string value.
        if(version >= 20) {
              // evaluate each item separately
              seq.next();
              out.characters(XPathItem.getStringValue(seq.getItem()), false);
              while(seq.next()) {
                out.characters(XPathItem.getStringValue(seq.getItem()), false);
              }
        }
        else {
            out.characters(XPathSequence.getStringValue(seq), false );
        }
    }
    // OSB IDE Debugging Support
    if (ctx.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventAfterExe(ctx, this,"xsl:copy-of");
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
      // The select expression is compiled once here, when the stylesheet is loaded, and is reused
      // on every processAction call.
      if( uri == "" && attrName == "select" )
    {
      exp = XSLExprBase.createExpression( attrVal, this, this.xss );
    }
    else
    if( uri == "" && attrName == "copy-namespaces" )
      cpns = attrVal.intern() != "no";
    else
    if( uri == "" && attrName == "type" )
      qn4type = resolveQname( attrVal );
    if (version == 10)
      cpns = true;
    super.setAttribute( uri, elemName, attrName, attrVal);
  }

  //-----------------------------------------------------------------------
  @Override
  public void startContent()
    throws XSLException
  {
    // A missing select attribute is reported as error 1009, naming the attribute and this element,
    // because processAction calls exp.evaluate without a null check.
    if( exp == null )
    {
      xss.err.error2( 1009, 1,
                      "select", getQualifiedName() );
    }
  }

  //-----------------------------------------------------------------------
  private boolean cpns = true;
  private NSName qn4type;
}
