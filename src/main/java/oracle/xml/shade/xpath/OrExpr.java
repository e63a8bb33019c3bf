package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

/**
 * Logical or; the operands are and-expressions.
 */
class OrExpr extends XSLExprBase
{
	OrExpr()
	{
		super.setExprType(4);
	}

	static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
	{
		XPathCompileEvents ce = p.getXPathCompileEvents();

		// The two events bracket the whole or-expression parse, 0 before and 1 after, even when no
		// "or" follows.
		if(ce != null)
			ce.reportEventsWithBooleanParam(112, 0, true, false);

		XSLExprBase ret = AndExpr.parse(p);

		// Chains fold left: a or b or c becomes ((a or b) or c).
		while(p.peekToken(108))
		  {
		    OrExpr orExpr = new OrExpr();
		    orExpr.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());

		    orExpr.leftExpr = ret;
		    orExpr.rightExpr = AndExpr.parse(p);
		    // The operator keeps the token number that was matched.
		    orExpr.operator = 108;

		    ret = orExpr;

		    // Caching is checked after every fold, so each partial chain's cacheable operands are
		    // cached.
		    if (p.isCachingExpr())
		      {
			if (!ret.canCacheExpr())
			  ret.cacheSubExpr();
		      }
		  }

		if(ce != null)
			ce.reportEventsWithBooleanParam(112, 1, true, false);

		return ret;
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
		// An or-expression can be cached as a whole only when both of its operands can.
		return leftExpr.canCacheExpr() &&
			rightExpr.canCacheExpr();
	}

	public String getNormalizedExpr() throws XQException
	{
		StringBuffer sb = new StringBuffer(leftExpr.getNormalizedExpr());
		// The token number separates the two operands in the normalized form.
		sb.append(108);
		sb.append(rightExpr.getNormalizedExpr());

		return sb.toString();
	}

	public void evaluate(XPathRuntimeContext runCtx)
		throws XSLException, XQException
	{
		// The shared context gets this expression's version flags before either operand runs.
		runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());

		// Short-circuits: the right operand is evaluated only when the left is false; exactly one
		// boolean is pushed either way.
		if (leftExpr.testBooleanExpr(runCtx) || rightExpr.testBooleanExpr(runCtx))
		{
			XPathSequence.setBooleanValue(runCtx.pushExprValue(), true);
		}
		else
		{
			XPathSequence.setBooleanValue(runCtx.pushExprValue(), false);
		}
	}
}
