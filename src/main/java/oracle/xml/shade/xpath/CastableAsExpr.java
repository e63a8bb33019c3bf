/*
 * Parses a castable test that follows an operand and evaluates it to a boolean. parse reads the
 * operand from XPathCastExpr under XPath 2.0 compatibility, or from ComparisonExpr otherwise. If
 * token 22 follows, parse requires an item type of kind 711, resolves it into an OXMLSequenceType
 * and reads an optional occurrence indicator. evaluate rewrites the operand's stack slot in place
 * with the boolean result.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.util.QxName;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class CastableAsExpr extends XSLExprBase
{
  private OXMLSequenceType stype;
  private boolean optional = false;

  CastableAsExpr() 
  {
    super.setExprType(4);
  }

  static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
  {
    XSLExprBase ret = null;


    if(XSLExpr.isXPath20Compatible(p))
      ret = XPathCastExpr.parse(p);
    else
      ret = ComparisonExpr.parse(p);
    
    // Without token 22 the operand is returned unchanged, so this level also passes plain
    // expressions through.
    if(p.peekToken(22))
    {
      if(p.peekToken(114) &&
	 p.getItemType() == 711)
      {
	XPathCompileEvents compileEvents = p.getXPathCompileEvents();
	if (compileEvents != null)
	{
	  compileEvents.reportEventsNoParam(223, 0);
	}
	CastableAsExpr castable = new CastableAsExpr();
	castable.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());
	castable.leftExpr = ret;

	p.getXMLSchema();
	castable.stype = OXMLSequenceType.createValueType(new QxName(p.getNamespace(), p.getLocalName()),
							  1);
	// getDataType throws XQException when the named type can't be resolved, and this becomes parse
	// error 1013 carrying the local name.
	try
	{
	  castable.stype.getDataType();
	}
	catch(XQException e)
	{
	  throw new XPathException(1013, "castable as "+p.getLocalName());
	}

	castable.optional = false;
	// The only accepted indicator is code 722. When no indicator is present, optional stays false.
	if (p.peekToken(115))
	{
	  if (p.getOccurIndicator() != 722)
	  {
	    throw new XPathException(1013, "castable as");
	  }
	  castable.optional = true;
	}


	ret = castable;

	if (p.isCachingExpr())
	{
	  if (!ret.canCacheExpr())
	    ret.cacheSubExpr();
	}
	
	if (compileEvents != null)
	{
	  compileEvents.reportEventsNoParam(223, 1);
	}
      }
      else
      {
	throw new XPathException(1013, "castable as");
      }
    }
    return ret;
  }


  void cacheSubExpr() throws XQException
  {
    if (leftExpr.canCacheExpr())
      leftExpr = leftExpr.createCachedExpr();
  }

  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr();
  }

  public String getNormalizedExpr() throws XQException
  {
    StringBuffer sb = new StringBuffer();
    sb.append(22);
    String ns = this.stype.getDataType().getTargetNS();
    if (ns != null && ns.length() > 0)
    {
      sb.append("{");
      sb.append(ns);
      sb.append("}");
    }
    sb.append(this.stype.getDataType().getName());
    sb.append(leftExpr.getNormalizedExpr());
    return sb.toString();
  }

  /**
   * A negative flag means the value is not yet computed. It is taken once from the operand and
   * then kept.
   */
  int checkPosLastFN()
  {
    if(this.flag < 0)
      this.flag = leftExpr.checkPosLastFN();
    
    return flag;
  }

  public void evaluate(XPathRuntimeContext runCtx) throws XSLException, XQException
  {
    runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());
    leftExpr.evaluate(runCtx);

    OXMLSequence oxmlSeq0 = runCtx.peekExprValue();
    // For occurrence code 0 the answer is the optional flag, and no item is examined.
    if(oxmlSeq0.getItemOccurrence() == 0)
    {
      XPathSequence.setBooleanValue(oxmlSeq0, optional);
    }
    else
    {
      oxmlSeq0.atomizeInPlace();

      // After atomization, occurrence code 2 raises error 1019. Otherwise the first item is tested
      // against stype.
      if(oxmlSeq0.getItemOccurrence() == 2)
	throw new XPathException(1019, "singleton", "sequence");
      else
      {
	if(oxmlSeq0.next()) 
        {
	  XPathSequence.setBooleanValue(oxmlSeq0, oxmlSeq0.getItem().isCastable(stype));
	}
      }
    }
  }
}
