/*
 * Compiles and evaluates a variable reference in an XPath expression. parse recognises token 7
 * followed by a QName (token 112) and records the name. When a stylesheet is available, it also
 * records the variable's slot index and any PathExpr bound to it. evaluate pushes a fresh value
 * onto the runtime context, fills it from the variable and then applies predicates. References are
 * never cached, because canCacheExpr returns false.
 */
package oracle.xml.shade.xpath;

import java.util.Hashtable;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;

public class XPathVarReference extends XSLExprBase
{
  /**
   * Returns null without consuming anything when the next token is not 7, so other alternatives
   * can be tried. Once token 7 is seen, a following token other than a QName raises 1019.
   */
  static XSLExprBase parse(XSLParseString xps) throws XSLException
  {
    XPathCompileEvents cpe = xps.getXPathCompileEvents();

    if (xps.peekToken() != 7)
      return null;

    // Variables are rejected with 1013 where the parse string restricts them, unless the
    // stylesheet reports is2029Compatible.
    if (xps.isVarRestricted() && xps.xss != null && !xps.xss.is2029Compatible())
      throw new XPathException(1013, xps.getExprString());

    xps.nextToken(); //consume the token
    if (xps.nextToken() != 112)
      throw new XPathException(1019, "QNAME", xps.getCurrentToken());

    XPathVarReference  var = new XPathVarReference();
    String             nsuri = xps.getNamespace();
    String             localName =xps.getLocalName();

    var.nsname = new NSNameImpl("", localName, nsuri);
    
    XSLStylesheet       xss = xps.getStylesheet();
    if (xss != null) {
      // Without a stylesheet, varIdx stays -1 and expr stays null.
      var.varIdx = xss.getVariableIndex(var.nsname);
      XSLExprBase expr = xss.getVariableExpr(var.nsname, var.varIdx);
      if (expr instanceof PathExpr)
        var.expr = (PathExpr)expr;
    }
    var.setExprType(16777214);

    if (cpe != null)
    {
      cpe.reportEventsWithStringParam(127, 2, nsuri, localName, null);
      cpe.reportEventsWithStringParam(235, 2, nsuri, localName, null);
    }

    return var;
  }

  private static PathExpr retrievePathExpr(NSName nsname, Hashtable<NSName,PathExpr> varExprsTable)
  {
    if (varExprsTable == null)
      return null;

    return (PathExpr)varExprsTable.get(nsname);
  }
  void    cacheSubExpr()
  {
  }
  boolean canCacheExpr()
  {
    return false;
  }
  public String  getNormalizedExpr()
  {
    StringBuffer  sb = new StringBuffer();

    // The key starts with the number 7: a variable v in no namespace normalizes to 7v, and one in
    // a namespace to 7{uri}v.
    sb.append(7);
    String uri = nsname.getNamespace();
    if (uri != null && uri.length() > 0)
    {
      sb.append("{");
      sb.append(uri);
      sb.append("}");
    }
    sb.append(nsname.getLocalName());

    return  sb.toString();
  }
  int  checkPosLastFN()
  {
	  flag = 0;
	
	  return 0;
  }
  public  void    evaluate(XPathRuntimeContext ctx)
    throws XSLException, XQException
  {

    OXMLSequence exprValue = ctx.pushExprValue();
    
    // The indexed lookup is tried first. When it returns null, the result of the name-only lookup
    // is stored as an object value, and if that fails, 1031 is raised with the variable's
    // qualified name.
    OXMLSequence vvalue = ctx.getVariable(nsname, varIdx);
    
    if( vvalue == null )
    {      
      if( !(( XPathSequence )exprValue).setObjectValue( ctx.getVariable(nsname) ))
        throw new XPathException(1031, nsname.getQualifiedName());
    }
    else
    	((XPathSequence)vvalue).copyInto((XPathSequence)exprValue);
    

    if( predicates != null )
    {
      filterPredicates( ctx );

    }
  }

  PathExpr    getPathExpr()
  {
    return  expr;
  }

  private NSName  nsname;
  private int         varIdx = -1;
  private PathExpr    expr;
}
