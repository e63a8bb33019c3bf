/*
 * Parses and evaluates the XPath cast form. parse reads a comparison-level operand and, when the
 * cast tokens follow, wraps it with the target atomic type and an optional-occurrence flag;
 * otherwise it returns the operand itself. evaluate runs the operand, atomizes its result in place
 * on the context stack, rejects a sequence of more than one item, and converts the single item to
 * the target type. An empty result passes unchanged when the type is optional.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.util.QxName;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class XPathCastExpr extends XSLExprBase {

    /**
     * Target type built from the parsed QName with occurrence code 1; its data type is resolved at
     * parse time, so an unknown type name fails during parsing.
     */
    private OXMLSequenceType stype;
    /**
     * Set by the occurrence indicator after the type name; lets an empty operand return before
     * atomizing.
     */
    private boolean optional = false;

    XPathCastExpr() {}
    
    static XSLExprBase parse(XSLParseString pstring)
    throws XSLException, XQException  {

	// When an event object is present, code 201 is reported with 0 on entry and 1 on exit,
	// bracketing this parse.
	XPathCompileEvents ev = pstring.getXPathCompileEvents();
        if (ev != null)
            ev.reportEventsNoParam(201, 0);

	XSLExprBase left = ComparisonExpr.parse(pstring);

	XSLExprBase expr;

	// "cast as" followed by an atomic type name
	if (pstring.peekToken(21)) {
            if (!pstring.peekToken(114) || pstring.getItemType() != 711)
		throw new XPathException(1013,"cast as");

	    XPathCastExpr ce = new XPathCastExpr();

	    ce.leftExpr = left;
	    ce.stype = OXMLSequenceType.createValueType(new QxName(pstring.getNamespace(), pstring.getLocalName()), 1);
	    // Called only as a check: an unresolvable type raises XQException, which is reported as
	    // error 1013 for "cast as".
	    try {
		ce.stype.getDataType();
	    }
	    catch (XQException e) {
		throw new XPathException(1013,"cast as");
	    } 

	    ce.optional = false;

	    // Any occurrence indicator other than the one accepted is rejected with the same error
	    // 1013.
	    if (pstring.peekToken(115)) {
		if (pstring.getOccurIndicator() != 722)
		    // cast as only accepts the optional occurrence indicator
		    throw new XPathException(1013,"cast as");
		ce.optional = true;
	    }
	    expr = ce;
	}
	else 
	    expr = left;

         // Whichever expression is returned, the cast wrapper or the bare operand, receives the
         // parser's compatibility flags.
         expr.setCompatibilityFlags(pstring.getXSLTVersion(),
                                    pstring.isBackwardCompatibilityMode(),
                                    pstring.isForwardCompatibilityMode());
	if (ev != null)
            ev.reportEventsNoParam(201, 1);

	return expr;
    }

    /**
     * The cast is cacheable exactly when its operand is, and caching only swaps in the operand's
     * cached form.
     */
    void cacheSubExpr() throws XQException{
	if (this.leftExpr.canCacheExpr())
	    this.leftExpr = this.leftExpr.createCachedExpr();
    }

    boolean canCacheExpr() {
	return this.leftExpr.canCacheExpr();
    }

    /**
     * Builds a key from the type's namespace in braces (when not empty), the type name and the
     * operand's normalized form.
     */
    public String getNormalizedExpr() throws XQException
    {
	StringBuffer bf = new StringBuffer();
	bf.append(21);
	
	String ns = stype.getDataType().getTargetNS();
	if( ns != null && ns.length()>0 )
	{
	    bf.append("{");
	    bf.append(ns);
	    bf.append("}");
	}
	bf.append(stype.getDataType().getName());
	bf.append(leftExpr.getNormalizedExpr());
	return bf.toString();
    }

    /**
     * A negative flag means not yet computed; the operand's answer is stored in flag and reused.
     */
    int checkPosLastFN() {
	if(flag < 0)
	    flag = leftExpr.checkPosLastFN();
	return flag;
    }

    public void evaluate(XPathRuntimeContext context)
	throws XSLException, XQException {

        context.setCompatibilityFlags(getXSLTVersion(),
                                          isBackwardCompatibilityMode(),
                                          isForwardCompatibilityMode());

	leftExpr.evaluate(context);

	// The operand's result is on top of the stack, and the cast works on it in place, so that same
	// entry becomes the cast's result.
	OXMLSequence resultSeq = context.peekExprValue();
	
        // check for sequence being empty
	if (resultSeq.getItemOccurrence() == 0 &&
	    optional == true) {
	    /* empty() sequence: Since empty() is allowed and sequence is empty(), 
	       everything is fine.*/
	    return;
	}

	resultSeq.atomizeInPlace();
	
	int seqoccur = resultSeq.getItemOccurrence();
	
	// check for sequence more than one item
	if (seqoccur == 2) 
	    throw new XPathException(1019,"singleton","sequence");
	
	// Only the first item is converted; restart rewinds the sequence so the caller reads it from
	// the beginning.
	if (resultSeq.next()){
	    resultSeq.getItem().convert(this.stype);
	    XPathSequence.restart(resultSeq);
	}	    
	
    }
}
