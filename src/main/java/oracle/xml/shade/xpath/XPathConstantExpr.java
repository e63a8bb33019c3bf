/*
 * Compiles a literal, a number or a true()/false() call into a constant expression whose value is
 * built once at parse time and pushed onto the runtime stack on each evaluation. parse peeks the
 * token, stores the value in priExprValue, sets an expression type code and a normalized form, and
 * reports matching events when the parse string has an XPathCompileEvents attached. Numeric
 * literals become BigDecimal or int values when isXPath20Compatible holds, and doubles otherwise.
 * evaluate pushes an empty sequence after setEmptySequence has been called, and otherwise pushes a
 * newly allocated item filled from the stored value.
 */
package oracle.xml.shade.xpath;

import java.math.BigDecimal;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class XPathConstantExpr extends XSLExprBase
{
    /**
     * Holds the value built at parse time. evaluate copies from it through copyItem and never
     * pushes this object itself.
     */
    final OXMLItem priExprValue= new XPathItem();
    /**
     * Text returned by getNormalizedExpr. It is either the literal text wrapped in double quotes
     * or the looked-up function id followed by ().
     */
    String  normalizedStr;

    /**
     * Set only by setEmptySequence. Once it is true, evaluate pushes an empty sequence and ignores
     * priExprValue.
     */
    private boolean emptySeq= false;

    static XSLExprBase parse(XSLParseString exprStr) throws XSLException, XQException
    {
        XPathConstantExpr ret= null;
        // peekToken does not consume the token, so when it is neither 109 nor 113 nothing is
        // consumed before the IllegalStateException at the end.
        int token = exprStr.peekToken();
       XPathCompileEvents xpathCompEvents = exprStr.getXPathCompileEvents();
        if(token == 109)
        {
          ret= new XPathConstantExpr();
            exprStr.nextToken();
            String s= exprStr.getLiteralValue();
             int lType = exprStr.getLiteralType();

            // Literal type 303 is stored as a string. The event receives the unquoted text, and
            // the quotes are added to normalizedStr only afterwards.
            if( lType == 303)
          {
                ret.setExprType(2);
                ret.normalizedStr=s;
                ret.priExprValue.setString(OXMLSequenceType.TSTRING, ret.normalizedStr);
                if(xpathCompEvents != null)
                  xpathCompEvents.reportEventsWithStringParam(XPathCompileEventsHandler.TYPE_LITERAL,
                                                              XPathCompileEventsHandler.EVENTFIRED,
                                                              ret.normalizedStr,null,null);
            ret.normalizedStr="\""+ret.normalizedStr+"\"";
          }
            else if(lType == 302)
            {
                ret.setExprType(32);
                // In XPath 2.0 compatibility mode, type 302 keeps full precision as a BigDecimal.
                // The decimal events pass 0.0 in the double slot and carry bd instead.
                if(XSLExpr.isXPath20Compatible(exprStr))
                {
                  BigDecimal bd;
                  bd= new BigDecimal(s);
                  if(xpathCompEvents != null)
                  {
                    xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_NUMBER_OF_BIG_DECIMAL,
                                              XPathCompileEventsHandler.EVENTFIRED,0.0,bd);
                    xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_LITERAL_DECIMAL,
                                              XPathCompileEventsHandler.EVENTFIRED,0.0,bd);
                  }
                  ret.priExprValue.setDecimal(OXMLSequenceType.TDECIMAL, bd);
                }
                else
                {
                  // Outside that mode the same text is parsed as a double. For example, "0.1"
                  // becomes the nearest double to 0.1.
                  double d=Double.parseDouble(s);
                  if(xpathCompEvents != null)
                  {
                    xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_NUMBER_OF_DOUBLE,
                                              XPathCompileEventsHandler.EVENTFIRED,d,null);
                    xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_LITERAL_DOUBLE,
                                              XPathCompileEventsHandler.EVENTFIRED,d,null);
                  }
                  ret.priExprValue.setDouble(OXMLSequenceType.TDOUBLE, d);
                }

            ret.normalizedStr="\""+s+"\"";
          }
            else if(lType == 301)
            {
                // Type 301 is always parsed as a double, whatever the compatibility mode.
                ret.setExprType(16);
                double d=Double.parseDouble(s);
                if(xpathCompEvents != null)
                {
                  xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_NUMBER_OF_DOUBLE,
                                            XPathCompileEventsHandler.EVENTFIRED,d,null);
                  xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_LITERAL_DOUBLE,
                                            XPathCompileEventsHandler.EVENTFIRED,d,null);
                }
            ret.priExprValue.setDouble(OXMLSequenceType.TDOUBLE, d);
            ret.normalizedStr="\""+s+"\"";
            }
            else if(lType == 300)
            {
                ret.setExprType(1048576);
                if(XSLExpr.isXPath20Compatible(exprStr))
                {
                  int i;
                  // Integer.parseInt fails above 2147483647. For example, "3000000000" throws
                  // NumberFormatException, is kept as a BigDecimal still tagged TINTEGER, and is
                  // reported with decimal events instead of integer ones.
                  try
                  {
                    i = Integer.parseInt(s);
                    if(xpathCompEvents != null)
                    {
                      xpathCompEvents.reportEventsWithIntParam(XPathCompileEventsHandler.TYPE_NUMBER_OF_INTEGER,
                                                XPathCompileEventsHandler.EVENTFIRED,i,0);
                      xpathCompEvents.reportEventsWithIntParam(XPathCompileEventsHandler.TYPE_LITERAL_INTEGER,
                                                XPathCompileEventsHandler.EVENTFIRED,i,0);
                    }
                    ret.priExprValue.setInt(OXMLSequenceType.TINTEGER, i);
                  }
                  catch(NumberFormatException nfe)
                  {
                    BigDecimal bd= new BigDecimal(s);
                    if(xpathCompEvents != null)
                    {
                      xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_NUMBER_OF_BIG_DECIMAL,
                                                XPathCompileEventsHandler.EVENTFIRED,0.0,bd);
                      xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_LITERAL_DECIMAL,
                                                XPathCompileEventsHandler.EVENTFIRED,0.0,bd);
                    }
                    ret.priExprValue.setDecimal(OXMLSequenceType.TINTEGER, bd);
                  }
                }
                else
                {
                  double d=Double.parseDouble(s);
                  if(xpathCompEvents != null)
                  {
                    xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_NUMBER_OF_DOUBLE,
                                              XPathCompileEventsHandler.EVENTFIRED,d,null);
                    xpathCompEvents.reportEventsWithDoubleParam(XPathCompileEventsHandler.TYPE_LITERAL_DOUBLE,
                                              XPathCompileEventsHandler.EVENTFIRED,d,null);
                  }
                  ret.priExprValue.setDouble(OXMLSequenceType.TDOUBLE, d);
                }
                ret.normalizedStr="\""+s+"\"";
            }
        }
        else if(token == 113)
        {
            // Only a function of type 600 named true or false is folded into a constant. Any other
            // function leaves ret null and reaches the IllegalStateException below without
            // consuming a token.
            String functionname=exprStr.getLocalName();
            // check for a possible constant function like true() or false()
            if(exprStr.getFunctionType() == 600
                  && (functionname.equals("true") || functionname.equals("false")) )
            {
              if(xpathCompEvents != null)
                xpathCompEvents.reportEventsWithStringParam(XPathCompileEventsHandler.TYPE_FUNCTION,
                                                          XPathCompileEventsHandler.EVENTSTART,
                                                            exprStr.getNamespace(),functionname, null);
                // The first nextToken consumes the peeked token. The following one must be 26;
                // otherwise XPathException 1019 is thrown naming ')', after the start event has
                // already been reported.
                exprStr.nextToken();
                if(exprStr.nextToken() == 26)
              {
                ret= new XPathConstantExpr();
                ret.setExprType(4);
                ((XPathItem)ret.priExprValue).setCompatibilityFlags(exprStr.getXSLTVersion(),
                                                                 exprStr.isBackwardCompatibilityMode(),
                                                                 exprStr.isForwardCompatibilityMode());
                int functionid= exprStr.lookUp(functionname, XSLParseString.functionnames);
                // normalizedStr uses the index found in functionnames rather than the name itself,
                // so an id of 5 would give "5()".
                ret.normalizedStr=functionid+"()";
                ret.priExprValue.setBoolean(OXMLSequenceType.TBOOLEAN, functionname.equals("true"));
              if(xpathCompEvents != null)
                xpathCompEvents.reportEventsNoParam(XPathCompileEventsHandler.TYPE_FUNCTION, XPathCompileEventsHandler.EVENTEND);
              }
              else
                throw new XPathException(1019, ")", exprStr.getCurrentToken());
            }
        }
        // An exprType of 0 means no branch set a type. This happens, for example, for token 109
        // with a literal type outside 300-303.
        if(ret == null || ret.exprType == 0)
            throw new IllegalStateException("expr: " + ret + (ret == null ? "" : "  type: " + ret.exprType));
        // Copies the version and mode flags from the parse string so that evaluate can pass them
        // on to the runtime context.
        ret.setCompatibilityFlags(exprStr.getXSLTVersion(),
                                  exprStr.isBackwardCompatibilityMode(),
                                  exprStr.isForwardCompatibilityMode());
        return ret;
    }
    /**
     * A constant has no subexpressions to cache, so it serves as its own cached form.
     */
    XSLExprBase createCachedExpr()
    {
            return this;
    }
    void cacheSubExpr()
    {

    }
    boolean canCacheExpr()
    {
            return true;
    }

    public boolean isRelIndependent()
    {
            return true;
    }

    public String getNormalizedExpr()
    {
            return normalizedStr;
    }

    void setEmptySequence()
    {
            emptySeq= true;
    }

    /**
     * When isExprType(1048632) holds, returns the stored number cast to int, which truncates
     * toward zero (3.7 gives 3). Otherwise it returns 0.
     */
    int getPositionValue()
  {
        if(super.isExprType(1048632))
            return (int) XPathItem.getNumberValue(priExprValue);
        return 0;
    }

    OXMLItem getValue()
  {
      return priExprValue;
    }

    /**
     * Resets flag and returns 0 without consulting any subexpression, because a constant has none.
     */
    int checkPosLastFN()
    {
        flag = 0;
        return 0;
    }

    public void evaluate(XPathRuntimeContext c) throws XSLException, XQException
    {
      // The runtime context takes this expression's compatibility flags before anything is pushed.
      c.setCompatibilityFlags( getXSLTVersion() ,isBackwardCompatibilityMode(),isForwardCompatibilityMode());
        if(emptySeq)
          c.pushExprValue().reset();
        else
        {
          // Each evaluation pushes its own allocated item filled by copyItem, not priExprValue
          // itself.
          XPathItem item = c.allocItem();
          item.copyItem(priExprValue);
          c.pushExprValue().appendItem(item);
        }
    }
}
