/*
 * Supplies JAXP XPath evaluators for the DOM object model only. The setters store two resolvers
 * and two boolean features in fields, and newXPath hands their current values to each new JXPath,
 * so later factory settings reach only evaluators created afterward. Unknown feature names throw
 * XPathFactoryConfigurationException, and null arguments throw NullPointerException.
 */
package oracle.xml.shade.xpath;

import javax.xml.shade.XMLConstants;
import javax.xml.shade.xpath.XPath;
import javax.xml.shade.xpath.XPathFactory;
import javax.xml.shade.xpath.XPathFactoryConfigurationException;
import javax.xml.shade.xpath.XPathFunctionResolver;
import javax.xml.shade.xpath.XPathVariableResolver;

/**
 * The JAXP XPath factory of this engine, for the DOM object model. It hands out JXPath
 * evaluators. Features: secure processing (no extension functions), and
 * XPathContext.XPATH_VERSION_20, which compiles expressions under XPath 2.0 rules.
 */
public class JXPathFactory extends XPathFactory
{
  /**
   * Stays null until a resolver is set, and newXPath then passes null on.
   */
  private XPathVariableResolver varResolver;
  private XPathFunctionResolver funcResolver;
  /**
   * Secure processing forbids extension functions in the evaluators created while it is on.
   */
  private boolean secure = false;
  private boolean version20 = false;

  public JXPathFactory()
  {
  }

  public boolean isObjectModelSupported(String objectModel)
  {
    if (objectModel == null)
      throw new NullPointerException();
    // An exact string match, so any other model URI returns false.
    return objectModel.equals(DEFAULT_OBJECT_MODEL_URI);
  }

  public void setFeature(String name, boolean value)
    throws XPathFactoryConfigurationException
  {
    if (name == null)
      throw new NullPointerException();
    if (name.equals(XMLConstants.FEATURE_SECURE_PROCESSING))
      secure = value;
    else if (name.equals(XPathContext.XPATH_VERSION_20))
      version20 = value;
    else
      throw new XPathFactoryConfigurationException("feature not supported: " + name);
  }

  public boolean getFeature(String name)
    throws XPathFactoryConfigurationException
  {
    if (name == null)
      throw new NullPointerException();
    if (name.equals(XMLConstants.FEATURE_SECURE_PROCESSING))
      return secure;
    if (name.equals(XPathContext.XPATH_VERSION_20))
      return version20;
    throw new XPathFactoryConfigurationException("feature not supported: " + name);
  }

  public void setXPathVariableResolver(XPathVariableResolver resolver)
  {
    if (resolver == null)
      throw new NullPointerException();
    varResolver = resolver;
  }

  public void setXPathFunctionResolver(XPathFunctionResolver resolver)
  {
    if (resolver == null)
      throw new NullPointerException();
    funcResolver = resolver;
  }

  /**
   * A new evaluator with the factory's resolvers and features.
   */
  public XPath newXPath()
  {
    JXPath xpath = new JXPath(varResolver, funcResolver, secure);
    // The version feature is not a constructor argument, so it is applied after construction.
    xpath.setVersion20(version20);
    return xpath;
  }
}
