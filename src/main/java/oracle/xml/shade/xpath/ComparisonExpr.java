/*
 * Parses at most one comparison operator after a RangeExpr operand (XPath 2.0) or an AdditiveExpr
 * operand, and evaluates it. The operator code selects one of four kinds in compType, and the kind
 * picks the XPathSequence routine used at run time. Outside 2.0 mode the right side is parsed by
 * recursing into this method, so chains come back right-nested and are rotated into left-nested
 * form. Evaluation leaves only the left operand's stack slot.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class ComparisonExpr extends XSLExprBase
{
  short compType;
  static short GENERALCOMP = 1;
  static short VALUECOMP = 2;
  static short NODECOMP = 3;
  static short ORDERCOMP = 4;

  ComparisonExpr()
  {
    super.setExprType(4);
  }

  static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
  {
    XSLExprBase ret = null;
    boolean xpath20Cmp = XSLExpr.isXPath20Compatible(p);
    ret = xpath20Cmp? RangeExpr.parse(p): AdditiveExpr.parse(p);

    XPathCompileEvents compileEvents = p.getXPathCompileEvents();

    int ceType = 0;
    int reportOp = 0;
  
    // Token 105 is only inspected here. It is consumed by nextToken below, once the operator has
    // been classified.
    if (p.peekToken() == 105)
    {
      if (compileEvents != null)
      {
        ceType = 224;
        compileEvents.reportEventsNoParam(ceType, 0);
      }
      XSLExprBase comp = new ComparisonExpr();
      comp.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());

      reportOp = p.getOperator();
      if (compileEvents != null)
      {
        // ceType remembers the last event type reported. It is reused after the right side is
        // parsed to send the matching end event.
        if(isEqualityOp(reportOp))
        {
          ceType = 106;
          compileEvents.reportEventsNoParam(ceType, 0);
        }
        else if (isRelationalOp(reportOp))
        {
          ceType = 116;
          compileEvents.reportEventsNoParam(ceType, 0);
        }
        if (ceType != 0)
        {
          compileEvents.reportEventsWithIntParam(ceType, 1, reportOp, 0);
        }
      }

      // Codes 216–221 are general, 210–215 are value, 208 is node (209 too in 1010-compatible
      // mode), and 222–223 are order comparisons.
      if (isGeneralCompOp(reportOp))
      {
        ((ComparisonExpr)comp).compType = GENERALCOMP;

        if (compileEvents != null)
        {
          ceType = 227;
          compileEvents.reportEventsWithIntParam(ceType, 2, reportOp, 0);
        }
      }
      else if (isValueCompOp(reportOp))
      {
        ((ComparisonExpr)comp).compType = VALUECOMP;
        if (compileEvents != null)
        {
          ceType = 228;
          compileEvents.reportEventsWithIntParam(ceType, 2, reportOp, 0);
        }
      }
      else if (isNodeCompOp(reportOp))
      {
        ((ComparisonExpr)comp).compType = NODECOMP;
        if (compileEvents != null)
        {
          ceType = 229;
          compileEvents.reportEventsWithIntParam(ceType, 2, reportOp, 0);
        }
      }
      else if (isOrderCompOp(reportOp))
      {
        ((ComparisonExpr)comp).compType = ORDERCOMP;
      }
      else
      {
        // Any other operator code returns the operand before nextToken is called, and no end
        // events are sent.
        return ret;
      }

      // move next 
      p.nextToken();
      comp.operator = reportOp;
      comp.leftExpr = ret;
      comp.rightExpr = xpath20Cmp? RangeExpr.parse(p) : ComparisonExpr.parse(p);
    
      XSLExprBase expr = comp.rightExpr;

      // make chained comparisons left-associative
      if (expr instanceof ComparisonExpr)
      {
        ret = expr;
        while (expr.leftExpr instanceof ComparisonExpr)
        {
          expr = expr.leftExpr;
        }
      
        comp.rightExpr = expr.leftExpr;
        expr.leftExpr = comp;
      }
      else
      {
        ret = comp;
      }
    

      if (p.isCachingExpr())
      {
        if (!ret.canCacheExpr())
          ret.cacheSubExpr();
      }
    }

    if (compileEvents != null)
    {
      if (ceType != 0)
      {
        compileEvents.reportEventsWithIntParam(ceType, 1, reportOp, 0);
      }

      // The closing 224 event is sent only when the result is a comparison and an operator code
      // was read.
      if ((ret instanceof ComparisonExpr) && (reportOp != 0))
      {
        compileEvents.reportEventsWithIntParam(224, 1, reportOp, 0);
      }
    }
    return ret;
  }

  static boolean isEqualityOp(int op)
  {
    return  op == 216 ||
        op == 217;
  }

  static boolean isRelationalOp(int op)
  {
    return  op == 218 ||
        op == 219 ||
        op == 220 ||
        op == 221;
  }

  static boolean isGeneralCompOp(int op)
  {
    return op == 216 ||
        op == 217 ||
        op == 218 ||
        op == 219 ||
        op == 220 ||
        op == 221;
  }

  static boolean isValueCompOp(int op)
  {
    return op == 210 ||
        op == 211 ||
        op == 212 ||
        op == 213 ||
        op == 214 ||
        op == 215;
  }

  static boolean isNodeCompOp(int op)
  {
    // The parser-wide 1010 setting decides whether code 209 also counts as a node comparison.
    if (XMLParser.getIs1010Compatible())
    {
      return op == 208 || op == 209;
    }
    else
    {
      return op == 208;
    }
  }

  static boolean isOrderCompOp(int op)
  {
    return op == 222 ||
        op == 223;
  }

  void cacheSubExpr() throws XQException
  {
    if (leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();

    if (rightExpr.canCacheExpr())
      rightExpr = rightExpr.createCachedExpr();
  }

  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr() &&
        rightExpr.canCacheExpr();
  }


  public String getNormalizedExpr() throws XQException
  {
    StringBuffer sb = new StringBuffer(leftExpr.getNormalizedExpr());
    sb.append(operator);
    sb.append(rightExpr.getNormalizedExpr());

    return sb.toString();
  }

  public void evaluate(XPathRuntimeContext runCtx) throws XSLException, XQException
  {
    runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());

    leftExpr.evaluate(runCtx);
    OXMLSequence oxmlSeq0 = runCtx.peekExprValue();

    rightExpr.evaluate(runCtx);

    if(compType == GENERALCOMP) 
    {
      // This flag is true in plain version 10 mode or in version 20 backward-compatibility mode,
      // and it is passed to compareGeneral.
      boolean xsltVer20 =( this.getXSLTVersion() == 10 && !this.isForwardCompatibilityMode() )
        || ( this.getXSLTVersion() == 20 && this.isBackwardCompatibilityMode() );
      XPathSequence.compareGeneral(oxmlSeq0, runCtx.popExprValue(), operator, xsltVer20);
    }
    // GENERALCOMP fails both tests below, so exactly one routine pops the right value for each
    // kind.
    if(compType == VALUECOMP)
      XPathSequence.compareValue(oxmlSeq0, runCtx.popExprValue(), operator);
    else if(compType == NODECOMP || compType == ORDERCOMP)
      XPathSequence.compareNodeAndOrder(oxmlSeq0, runCtx.popExprValue(), operator);
  }
}
