/*
 * Coerces an operand's result after evaluation. In conversion mode it keeps only the first item,
 * substitutes NaN or an empty string when there is none, and turns the item into a string or a
 * double. Otherwise it either atomizes the sequence or checks it against a required sequence type,
 * raising error 23006 on a mismatch. Caching and the position/last check defer to the operand.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class XPathCompatibiltyExpr extends XSLExprBase {
    
    /**
     * conversion enables first-item coercion; numberConv chooses a double result over a string.
     */
    boolean conversion = false;
    boolean numberConv = false;
    boolean atomize = false;
    OXMLSequenceType eType;
    
    XPathCompatibiltyExpr( XSLExprBase e, boolean conv, boolean numConv ) {
        leftExpr = e;
        conversion = conv;
        numberConv = numConv;
    }
    
    XPathCompatibiltyExpr( XSLExprBase e,  OXMLSequenceType eType ) {
        leftExpr = e;
        this.eType = eType;
        conversion = false;
        numberConv = false;
        // Compared by identity with the shared constant, so only that exact type switches to
        // atomizing instead of the type check.
        if(this.eType == OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE )
            atomize = true;
    }
    
    public void evaluate(XPathRuntimeContext context)
    throws XSLException, XQException {
        leftExpr.evaluate(context);
        XPathItem item = (XPathItem) ((XPathSequence)context.peekExprValue()).retainFirstItem();
        if( conversion ) {
            // An empty operand becomes NaN in number mode or "" in string mode, appended so the
            // stack entry holds one item.
            if( item == null ) {
                item = (XPathItem) context.createItem();
                if( numberConv )
                    item.setDouble( OXMLSequenceType.TDOUBLE, Double.NaN );
                else
                    item.setString( OXMLSequenceType.TSTRING, "" );
                ( (XPathSequence)context.peekExprValue()).appendItem(item);
            }

            // A node is first replaced by its lexical value even in number mode, so convert2Double
            // then works from that string.
            if( numberConv == false || item.isNode() )
                item.setString( OXMLSequenceType.TSTRING, item.getLexicalValue() );
            if( numberConv )
                item.convert2Double();
        } else {
            XPathSequence seq = (XPathSequence)context.peekExprValue();
            if( atomize )
                seq.atomizeInPlace();
            else if( !seq.isOfType(eType) )
                throw new XPathException( 23006 );
        }
    }
    
    boolean canCacheExpr() {
        return leftExpr.canCacheExpr();
    }

    void cacheSubExpr() {
        if( leftExpr.canCacheExpr() ) {
            leftExpr = leftExpr.createCachedExpr();
        }
    }

    /**
     * A negative flag means not yet computed; the operand's result is cached in flag.
     */
    int checkPosLastFN() {
        if( flag < 0 ) {
            flag = leftExpr.checkPosLastFN();
        }
        return flag;
    }

    /**
     * Always returns an empty string, whatever the operand.
     */
    public String getNormalizedExpr() throws XQException {
        return "";
    }
}
