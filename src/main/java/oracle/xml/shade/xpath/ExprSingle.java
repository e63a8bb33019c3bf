/*
 * Chooses the parser for one single expression from the next token. Under XPath 2.0 compatibility,
 * token 13 goes to ForExpr, 10 to IfExpr, 14 or 15 to QuantifiedExpr, and 26 to an empty-sequence
 * constant. Any other token, and any token outside 2.0 mode, goes to OrExpr. Event 217 brackets
 * the parse.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

class ExprSingle implements XSLExprConstants
{
  protected static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
  {
    XSLExprBase ret = null;
    XPathCompileEvents compileEvents = p.getXPathCompileEvents();

    if (compileEvents != null)
    {
      compileEvents.reportEventsNoParam(217, 0);
    }

    final int ptok = p.peekToken();

    boolean xpath20Cmp = XSLExpr.isXPath20Compatible(p);

    if(ptok == 13 && xpath20Cmp)
      ret = ForExpr.parse(p);
    else if(ptok == 10 && XSLExpr.isXPath20Compatible(p))
      ret = IfExpr.parse(p);
    else if(((ptok == 14) || (ptok == 15)) &&
            xpath20Cmp)
      ret = QuantifiedExpr.parse(p);
    else if( ptok == 26 && xpath20Cmp)
    {
      // Token 26 yields a constant holding an empty sequence, and no sub-parser is called.
      XPathConstantExpr cnstExpr = new XPathConstantExpr();
      cnstExpr.setEmptySequence();
      ret = cnstExpr;
    }
    else
      ret = OrExpr.parse(p);

    if (compileEvents != null)
    {
      compileEvents.reportEventsNoParam(217, 1);
    }
    return ret;
  }
}
