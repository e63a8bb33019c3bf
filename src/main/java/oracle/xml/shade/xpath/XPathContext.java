/*
 * Holds the inputs an XPath evaluation receives from outside: a DOM context node, an arbitrary
 * external object, a variable resolver and the last error. Each is accessed through a plain getter
 * and setter that performs no checks. It also defines two shared QNames and a version string.
 */
package oracle.xml.shade.xpath;

import javax.xml.shade.namespace.QName;
import javax.xml.shade.xpath.XPathVariableResolver;

import org.w3c.shade.dom.Node;

public class XPathContext
{
  private Node ctxNode;
  private Object ctxObj;
  private XPathVariableResolver varResolver;
  private XPathError error;

  public void setContextNode( Node contextNode)
  {
    ctxNode = contextNode;
  }

  public Node getContextNode()
  {
    return ctxNode;
  }

  public void setXPathVariableResolver( XPathVariableResolver varResolver )
  {
    this.varResolver = varResolver;
  }

  public XPathVariableResolver getXPathVariableResolver()
  {
    return varResolver;
  }

  public void setExternalContext( Object context)
  {
    ctxObj = context;
  }

  public Object getExternalContext()
  {
    return ctxObj;
  }

  public void resetXPathError()
  {
    // Has the same effect as calling setError(null).
    error = null;
  }

  public XPathError getError()
  {
    return error;
  }

  public void setError( XPathError error )
  {
    this.error = error;
  }
  
  public static final QName OBJECT = new QName("http://www.w3.org/1999/XSL/Transform", "OBJECT");
  public static final QName SEQUENCE = new QName( "http://www.w3.org/TR/xpath-datamodel", "Sequence" );
  
  public static final String XPATH_VERSION_20 = "XML_PATH_LANGUAGE_20";
}
