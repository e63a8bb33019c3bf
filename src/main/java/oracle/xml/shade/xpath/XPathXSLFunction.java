/*
 * Compiles and runs a call to a stylesheet-defined function from an XPath expression. parse
 * accepts a function token (113) whose function type is 602 and parses the comma-separated
 * arguments. It then binds the call to the stylesheet function that matches both the name and the
 * argument count. evaluate runs each argument in order on the runtime context and then calls
 * processAction on that function. The runtime context must be an XSLTContext, because evaluate
 * casts it.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLFunction;
import oracle.xml.shade.xslt.XSLTContext;

class XPathXSLFunction extends XSLExprBase
{
  static XSLExprBase parse(XSLParseString xps) throws XSLException, XQException
  {
    // Returns null before consuming anything unless this is the expected function token, so other
    // parsers can try the same token.
    if( xps.peekToken() != 113 || xps.getFunctionType() != 602 )
      return null;

    XPathCompileEvents  cpe = xps.getXPathCompileEvents();
    XPathXSLFunction    func = new XPathXSLFunction();

    xps.nextToken();
    func.setExprType(35651584);
    func.ns = xps.getNamespace();
    func.funcname = xps.getLocalName();
    
    if (cpe != null)
      cpe.reportEventsWithStringParam(302, 0, func.ns, func.funcname, null);
    
    NSNameImpl fnName = new NSNameImpl("", func.funcname, func.ns);
    /*
     * Now create the vector of expressions.
     */
    func.exprVector = new FastVector();
    int arity = 0; // number of arguments

    // A call with no arguments skips this block and keeps arity 0. Otherwise, each further
    // argument must be preceded by separator token 1, or 1020 is raised.
    if (xps.peekToken() != 26)
    {

      XSLExprBase expr = ExprSingle.parse(xps);
      if (xps.isCachingExpr() && expr.canCacheExpr())
        expr = expr.createCachedExpr();
      func.exprVector.addElement(expr);
      arity++;
      while (xps.peekToken() != 26)
      {
        if( xps.nextToken() != 1 )
          throw new XPathException( 1020 );
        expr = ExprSingle.parse(xps);
        if (xps.isCachingExpr() && expr.canCacheExpr())
          expr = expr.createCachedExpr();
        func.exprVector.addElement(expr);
        arity++;
      }
    }
    
    // The lookup uses name and arity together, so calls with one and with two arguments can bind
    // to different functions. No match raises 1054 with the namespace and name.
    func.xslfunc = xps.xss.getUserDefinedFunctionFromPool(fnName, arity);
    
    if (func.xslfunc == null) {
      throw new XPathException(1054, func.ns, func.funcname);
    }
    /*
     * Advance the token.
     */
    xps.nextToken();

    if (cpe != null)
    {
      cpe.reportEventsNoParam(302, 1);
      ArrayList exprVector = cpe.makeXSLExprBaseList(func.exprVector);
      cpe.reportEventsWithStringList(401, 2, func.ns, func.funcname, null, exprVector);      
    }

    return func;
  }
  void    cacheSubExpr()
  {
  }
  boolean canCacheExpr()
  {
    return false;
  }
  public String  getNormalizedExpr() throws XQException
  {
    StringBuffer sb = new StringBuffer();

    if (this.ns != null && this.ns.length() > 0) {
      sb.append("{");
      sb.append(ns);
      sb.append("}");
    }
    sb.append(this.funcname);
    
    // The normalized forms of the arguments are appended directly after the name, with no
    // separators.
    for (int i = 0; i < exprVector.size(); i++) {
      XSLExprBase expr = (XSLExprBase)exprVector.elementAt(i);
      sb.append(expr.getNormalizedExpr());
    }
        
    return  sb.toString();
  }
  int  checkPosLastFN()
  {
    // ORs every argument's result into flag, keeping any bits already set there.
    for(int i=0; i<exprVector.size(); i++)
    {
      XSLExprBase expr = (XSLExprBase)exprVector.elementAt(i);
      flag |= expr.checkPosLastFN();
    }
    return flag;
  }
  public  void    evaluate(XPathRuntimeContext ctx)
    throws XSLException, XQException
  {
    int size = exprVector.size();
    for(int i=0; i<size; i++)
    {
      XSLExprBase expr = (XSLExprBase)exprVector.elementAt(i);
      expr.evaluate(ctx);
    }

    // All arguments are evaluated first, in source order, before processAction runs.
    xslfunc.processAction((XSLTContext)ctx);

  }

  XSLFunction  xslfunc;
  String  ns;
  String  funcname;

  FastVector  exprVector;
}
