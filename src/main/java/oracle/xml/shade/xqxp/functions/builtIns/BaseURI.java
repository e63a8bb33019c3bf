/*
 * Implements base-uri for zero or one argument, with the arity fixed at construction and checked
 * by the array entry point. Without an argument it uses the context item: it raises FONC0001 if
 * there is none and XPTY0004 if it is not a node. With an argument, an empty sequence gives an
 * empty result. The helper takes the URI from the owning or parent element for attributes and
 * text-like nodes, and from the node itself otherwise. A null URI produces an empty sequence
 * rather than an error.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

// ----------------------------------------------------------------------------------
/**
 *
 *  This class contains portions of the code that implement the base-uri function.
 *
 */
 // ----------------------------------------------------------------------------------


class BaseURI extends OXMLFunction {
  /**
   * Arity chosen at construction. invoke(ctx, args) requires args.length to equal it and
   * getNumberArgs reports it.
   */
  private int numParams;

  BaseURI(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "base-uri";
  }

  public int getNumberArgs() {
    return numParams;
  }

  public OXMLSequenceType getReturnType() {
    // zero-or-one anyURI
    return OXMLSequenceType.getConstantType(2, 17);
  }

  public OXMLSequenceType getArgType(int arg) {
    OXMLSequenceType ret = null;
    switch(arg) {
      case 0: ret = OXMLSequenceType.NODE_ZERO_OR_ONE;break;
    }
    return ret;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx) throws XQException {
      OXMLItem item = ctx.getContextItem();
      if( null==item ) {
          throw new XQException("FONC0001");
      }
      if( FNUtil.isNode(item) ) {
          String baseuri = getBaseURI(ctx.getBaseURI(),item.getNode());
          OXMLSequence seq = ctx.createSequence();
          // A node with no base URI yields an empty sequence, not an item holding an empty string.
          if (baseuri != null) {
            OXMLItem newItem = ctx.createItem();
            newItem.setString(OXMLSequenceType.TANYURI,baseuri);
            seq.appendItem(newItem);
          }
          return seq;
      } else {
          throw new XQException("XPTY0004");
      }
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg) throws XQException {
      OXMLSequence  seq = ctx.createSequence();
      OXMLItem item = FNUtil.getEmptyOrSingleItem(arg);
      if( null!=item ) {
          String baseuri = getBaseURI(ctx.getBaseURI(),item.getNode());
          if(baseuri != null) {
              OXMLItem newItem = ctx.createItem();
              newItem.setString(OXMLSequenceType.TANYURI,baseuri);
              seq.appendItem(newItem);
          }
      }
      return seq;
  }

  private String getBaseURI(String defaultBase, XMLNode node) {
      switch(node.getNodeType()) {
        // Attributes have no parent in the DOM sense, so the owner element supplies the URI. A
        // detached attribute returns null.
        case XMLNode.ATTRIBUTE_NODE:{
            XMLNode parentElement  = (XMLNode)((XMLAttr)node).getOwnerElement();
            return (parentElement==null) ? null : parentElement.getBaseURI();
        }
        case XMLNode.TEXT_NODE:
        case XMLNode.CDATA_SECTION_NODE:
        case XMLNode.PROCESSING_INSTRUCTION_NODE:
        case XMLNode.COMMENT_NODE:{
            // Text, CDATA, processing-instruction and comment nodes inherit the URI of their
            // parent. With no parent the result is null.
            XMLNode parentElement  = (XMLNode)node.getParentNode();
            return (parentElement==null) ? null : parentElement.getBaseURI();
        }
        default:
            return node.getBaseURI();
      }
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) throws XQException {
    // A null array is treated as the zero-argument call and bypasses the arity check.
    if (args == null) {
      return invoke(ctx);
    }
    if(args.length != numParams) {
      throw new XQException("FORT0001");
    }
    // After the length check, 0 arguments uses the context item. Any other length passes only
    // args[0] on.
    return (args.length == 0)?invoke(ctx): invoke(ctx,args[0]);
  }

}
