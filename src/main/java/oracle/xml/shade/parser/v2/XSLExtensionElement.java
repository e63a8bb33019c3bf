package oracle.xml.shade.parser.v2;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLTContext;

/**
 * Base class of the classes that implement XSLT extension elements. A
 * stylesheet maps an element of an extension namespace to a class name; the
 * processor creates an instance of that class (through its public no-argument
 * constructor) for the element, hands it the stylesheet node and calls
 * processAction each time the element is instantiated. Subclasses override
 * processAction; this one instantiates the element's content.
 */
public class XSLExtensionElement
{
  /** the extension element in the stylesheet */
  protected XSLNode xslNode;

  public XSLExtensionElement()
  {
  }

  /**
   * Sets the stylesheet node of the extension element.
   */
  public void setXSLNode(XSLNode node)
  {
    // Set before processAction is called. Without a node, the default processAction does nothing.
    this.xslNode = node;
  }

  /**
   * Carries out the extension element in the given transformation context.
   */
  public void processAction(XSLTContext ctx)
    throws XSLException, XQException
  {
    // The default action instantiates the element's children in ctx, as if the element were a
    // plain container.
    if (xslNode != null)
      xslNode.processChildren(ctx);
  }
}
