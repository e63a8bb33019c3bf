/*
 * Parses operands joined by token 107 into left-nested AndExpr nodes. Under XPath 2.0
 * compatibility each operand comes from InstanceOfExpr, and otherwise from ComparisonExpr.
 * Evaluation tests the children as booleans and pushes one boolean onto the runtime expression
 * stack. Compile events with type 104 bracket the whole chain, even when no operator follows.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

class AndExpr extends XSLExprBase
{
	AndExpr() 
	{
		super.setExprType(4);
	}
	static XSLExprBase parse(XSLParseString p) throws XSLException, XQException
	{
		XPathCompileEvents ce = p.getXPathCompileEvents();

		if(ce != null)
			ce.reportEventsWithBooleanParam(104, 0, true, false);

		boolean xpath20Cmp = XSLExpr.isXPath20Compatible(p);
		XSLExprBase ret = xpath20Cmp? InstanceOfExpr.parse(p): ComparisonExpr.parse(p);

		// The loop nests to the left, so operands a, b, c give ((a and b) and c).
		while(p.peekToken(107))
		  {

		    AndExpr andExpr = new AndExpr();
		    andExpr.setCompatibilityFlags(p.getXSLTVersion(), p.isBackwardCompatibilityMode(), p.isForwardCompatibilityMode());

		    andExpr.leftExpr = ret;
		    andExpr.rightExpr = xpath20Cmp? InstanceOfExpr.parse(p): ComparisonExpr.parse(p);
		    andExpr.operator = 107;

		    ret = andExpr;

		    if (p.isCachingExpr())
		      {
			if (!ret.canCacheExpr())
			  ret.cacheSubExpr();
		      }
		  }

		if(ce != null)
			ce.reportEventsWithBooleanParam(104, 1, true, false);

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
		return leftExpr.canCacheExpr() &&
			rightExpr.canCacheExpr();
	}


	public String getNormalizedExpr() throws XQException 
	{
		StringBuffer sb = new StringBuffer(leftExpr.getNormalizedExpr());
		// The operator is appended as its numeric code, so the normalized text holds the digits
		// 107 between the two operand strings.
		sb.append(107);
		sb.append(rightExpr.getNormalizedExpr());

		return sb.toString();
	}

	public void evaluate(XPathRuntimeContext runCtx)
		throws XSLException, XQException
	{
		runCtx.setCompatibilityFlags(this.getXSLTVersion(), this.isBackwardCompatibilityMode(), this.isForwardCompatibilityMode());
	
		// Java's && short-circuits, so a false left result means the right child is never
		// evaluated.
		if (leftExpr.testBooleanExpr(runCtx) && rightExpr.testBooleanExpr(runCtx))
		{
			XPathSequence.setBooleanValue(runCtx.pushExprValue(), true);
		}
		else
		{
			XPathSequence.setBooleanValue(runCtx.pushExprValue(), false);
		}
	}

}
