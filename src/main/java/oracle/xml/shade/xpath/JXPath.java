/*
 * Implements the standard XPath evaluator interface. compile turns an expression string into a
 * JXPathExpression, and each evaluate overload compiles afresh on every call and delegates to the
 * result. The namespace context, resolvers, schema, path table, compile event handler and the
 * version, create-node and exception flags all feed into compile. compile copies them into a new
 * JXPathContext and the resulting expression. reset clears only the path table and the event
 * handler.
 */
package oracle.xml.shade.xpath;

import javax.xml.shade.namespace.NamespaceContext;
import javax.xml.shade.namespace.QName;
import javax.xml.shade.xpath.XPath;
import javax.xml.shade.xpath.XPathExpression;
import javax.xml.shade.xpath.XPathExpressionException;
import javax.xml.shade.xpath.XPathFunctionResolver;
import javax.xml.shade.xpath.XPathVariableResolver;

import oracle.xml.shade.parser.schema.XMLSchema;

import org.xml.shade.sax.InputSource;

public class JXPath 
  implements XPath
{
  NamespaceContext nsContext;
  XPathVariableResolver varResolver;
  XPathFunctionResolver funcResolver;
  XMLSchema schema;
  boolean version20 = false;
  /**
   * When this is true, compile gives the compile context no function resolver, so external
   * functions cannot be resolved.
   */
  boolean secure;
  boolean createNode;
  boolean enableException;
  XPathCompileEventsHandler xpcehandler;
  XMLPathTable pathtable;

  /**
   * The namespace context starts null, so until it is set only the xml and xmlns prefixes resolve.
   */
  JXPath(XPathVariableResolver varResolver, 
         XPathFunctionResolver funcResolver, 
         boolean secure)
  {
    this.varResolver  = varResolver;
    this.funcResolver = funcResolver;
    this.secure = secure;
  }

  @Override
  public void reset()
  {
      // Resolvers, the namespace context, the schema and the flags all survive a reset.
      this.pathtable = null;
      this.xpcehandler = null;
  }

  public void setPathTable(XMLPathTable pathtable) {
      this.pathtable = pathtable;
  }

  @Override
  public void setXPathVariableResolver(XPathVariableResolver varResolver)
  {
    // Null is rejected here, as in the function resolver, namespace context and schema setters.
    // The path table and event handler setters accept null, which switches them off.
    if (varResolver == null) 
      throw new NullPointerException();
    this.varResolver = varResolver;
  }
  
  @Override
  public XPathVariableResolver getXPathVariableResolver() 
  {
    return varResolver;
  }
  
  @Override
  public void setXPathFunctionResolver(XPathFunctionResolver funcResolver)
  {
    if (funcResolver == null)
      throw new NullPointerException();
    this.funcResolver = funcResolver;
  }

  @Override
  public XPathFunctionResolver getXPathFunctionResolver()
  {
    return funcResolver;
  }
  
  @Override
  public void setNamespaceContext(NamespaceContext nsContext)
  {
    if (nsContext == null)
      throw new NullPointerException();
    this.nsContext = nsContext;
  }
  
  @Override
  public NamespaceContext getNamespaceContext()
  {
    return nsContext;
  }  

  public void setXMLSchema(XMLSchema schema) {
    if (schema == null) 
      throw new NullPointerException();
    this.schema = schema;
  }
  
  void setVersion20(boolean b) {
    version20 = b;
  }
  
  public void setXPathCompileEventsHandler(XPathCompileEventsHandler xpcehandler) {
    this.xpcehandler = xpcehandler;
  }
  
  @Override
  public XPathExpression compile(String xpath) throws XPathExpressionException {
    if (xpath == null) 
      throw new NullPointerException();

    XSLExprBase expr = null;
    try {
        JXPathContext xpcontext = new JXPathContext(nsContext, secure?null:funcResolver);
        xpcontext.setXMLSchema(schema);
        if (xpcehandler != null) {
            xpcontext.setXPathCompileEventsHandler(xpcehandler);
        }
        if (this.pathtable != null) {
            xpcontext.setXMLPathTable(pathtable);
        }
        
        // Version 20 is passed when version20 is set, and 10 otherwise.
        expr = XSLExprBase.createExpression(xpath, xpcontext, (version20?20:10));
    } catch (Exception e) {
        XPathExpressionException ex = new XPathExpressionException(e.getMessage());
        ex.initCause(e);
        throw ex;
    }   

    JXPathExpression jxpexpr = new JXPathExpression(expr, varResolver, xpath); 
    jxpexpr.setXMLSchema(schema);
    // The flags are copied by value at compile time, so changing them later affects only
    // expressions compiled afterwards.
    jxpexpr.setCreateNode(createNode);
    jxpexpr.setEnableException(enableException);
    // With exceptions enabled, the expression is checked at once, but only when create-node mode
    // is off; create-node mode uses its own check below instead.
    if (enableException && !createNode) {
       try {
          jxpexpr.validateXPathExpression();
       } catch (XPathException e) {
           XPathExpressionException ex = new XPathExpressionException(e.getMessage());
           ex.initCause(e);
           throw ex;
       }
    }
    if (createNode) {
       try {
           jxpexpr.validateCreateXPathExpression(expr);
       } catch (XPathException e) {
           XPathExpressionException ex = new XPathExpressionException(e.getMessage());
           ex.initCause(e);
           throw ex;
       }
    }
    return jxpexpr;
  }

  @Override
  public Object evaluate(String expr, Object item, QName rt)
    throws XPathExpressionException
  {
    // No compiled expression is kept, so repeated calls parse the same string each time.
    return compile(expr).evaluate(item, rt);
  }

  @Override
  public String evaluate(String expr, Object item)
    throws XPathExpressionException
  {
    return compile(expr).evaluate(item);
  }

  @Override
  public Object evaluate(String expr, InputSource in, QName rt)
    throws XPathExpressionException
  {
    return compile(expr).evaluate(in, rt);
  }

  @Override
  public String evaluate(String expr, InputSource in)
    throws XPathExpressionException
  {
    return compile(expr).evaluate(in);
  }

  void setCreateNode(boolean createNode) {
     this.createNode = createNode;
  }
  
  boolean getCreateNode() {
     return this.createNode;
  }
  
  void setEnableException(boolean enableException) {
     this.enableException = enableException;
  }
  
  boolean getEnableException() {
     return this.enableException;
  }
}
