/*
 * Builds an xsl:sort-key element while the stylesheet is parsed. The name attribute is resolved to
 * a qualified name and registered with the stylesheet. The first xsl:sort child becomes the
 * primary sort, and later ones are chained onto it as secondary keys. startContent reports an
 * error when no name was given, and getSortNode reports one when no sort child was added.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.xqxp.XQException;

public class XSLSortKey extends XSLNode implements XSLConstants
{
  XSLSortKey(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    elementType = MISC_ELEMENTS;
  }

  public void appendChild(XSLNode child) 
    throws XSLException
  {
    // Namespace and local name are compared by reference, so both must be interned strings. Any
    // other child reports error 1057.
    if (child.namespace == "http://www.w3.org/1999/XSL/Transform" &&
	child.localName == "sort")
    {
      // With three xsl:sort children, the first is stored and the second and third are added as
      // its secondary keys, in that order.
      if (sortnode == null)
	sortnode = (XSLSort)child;
      else
	sortnode.addSecondaryKey((XSLSort)child);
    }
    else
      xss.err.error2(1057, 1, "<xsl:sort-key>", "<xsl:sort>");
  }

  public void setAttribute(String ns, String qname, String ln, String val) 
    throws XSLException, XQException
  {
    if (ns == "") {
      if (ln == "name")
      {
	name = resolveQname(val);
	// Registration happens during attribute processing, before any children arrive.
	xss.addSortKey(name, this);
      }
    }
    super.setAttribute(ns, qname, ln, val);
  }

  public void startContent() throws XSLException
  {
    if (name == null)
      xss.err.error2(1009, 1, "name", getQualifiedName());
  }

  public void finalizeXSLNode() throws XSLException, XQException
  {
    super.finalizeXSLNode();
  }

  public XSLSort getSortNode() throws XSLException
  {
    if (sortnode == null)
      xss.err.error2(1062, 1, "xsl:sort-key", "xsl:sort");
    return sortnode;
  }

  private XSLSort sortnode = null;
  private NSName name;

}
