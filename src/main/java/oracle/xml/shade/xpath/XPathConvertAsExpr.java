/*
 * Coerces the sequence produced by leftExpr to the target sequence type eType, and throws
 * XPathException 23006 when the result does not match. The constructor derives flags from eType
 * once. evaluate uses them to choose between a plain type check for non-atomic targets and
 * atomizing the sequence in place, then converting item by item. The result stays on the runtime
 * stack, rewound with restart, for the caller to read.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

class XPathConvertAsExpr extends XSLExprBase
{
    OXMLSequenceType eType;
    boolean  notgeneric;
    boolean atomic;
    boolean numeric;
    boolean flt;
    boolean dbl;
    boolean str;
    XPathConvertAsExpr(XSLExprBase leftExpr,OXMLSequenceType eType)
    {
      this.leftExpr = leftExpr;
      this.eType = eType;
        atomic=this.eType.isOfType(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE);
        // notgeneric is false for the three any-atomic sequence types. For those, atomizing alone
        // suffices and the per-item conversion loop is skipped.
        notgeneric = this.eType!=OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE 
        && this.eType!=OXMLSequenceType.ANYATOMIC_ONE && this.eType!=OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;

        numeric=this.eType.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) ||
            this.eType.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE) ||
            this.eType.isOfType(OXMLSequenceType.NUMERIC_ONE);

            // dbl, flt and str compare the item type while ignoring occurrence, so a double target
            // with any occurrence indicator sets dbl.
            dbl=this.eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TDOUBLE);
            flt=this.eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TFLOAT);

            str = this.eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TSTRING);
    }
    public void evaluate(XPathRuntimeContext c) throws XSLException, XQException
    {
                leftExpr.evaluate(c);
        // peekExprValue leaves the sequence on the stack, so the in-place changes below are what
        // the caller sees.
        XPathSequence v = (XPathSequence)c.peekExprValue();
  if(!atomic)
  {
     if(!v.isOfType(eType))
     throw new XPathException(23006);
     XPathSequence.restart(v);
     return ;
  }
        v.atomizeInPlace();
        if(notgeneric)
        {
            while(v.next())
            {
                OXMLItem i = v.getItem();
                // Untyped items become doubles for numeric targets and are converted straight to
                // eType otherwise.
                if(i.matchesType( OXMLSequenceType.TUNTYPED))
                {
                    if(numeric)
                        i.convert(OXMLSequenceType.TDOUBLE);
                    else
                        i.convert(eType);
                }
                if(numeric)
                {
                    int pt = i.getPrimitiveType();
                    if(dbl)
                    {
                        // For a double target, items of primitive type 3, 5 or 22 are promoted. A
                        // float target promotes only type 5, and dbl is tested first.
                        if(pt==3 || pt==5 || pt==22)
                        {
                            i.convert(OXMLSequenceType.TDOUBLE);
                        }
                    }
                    else
                    {
                        if(flt)
                        {
                            if(pt==5)
                            {
                                i.convert( OXMLSequenceType.TFLOAT);
                            }
                        }
                    }
                }
        // This check runs after the numeric block, independently of it, and turns anyURI items
        // into strings.
        if(str)
        {
                if(i.matchesType( OXMLSequenceType.TANYURI))
                {
                i.convert( OXMLSequenceType.TSTRING);
                }
        }
            }
        }
     // The final check runs after all conversions, so any item that still does not fit eType
     // raises 23006.
     if(!v.isOfType(eType))
     throw new XPathException(23006);

        XPathSequence.restart(v);
    }

    int checkPosLastFN()
  {
        // Delegates to leftExpr only while flag is negative and reuses the stored value
        // afterwards.
        if(flag<0)
            flag = leftExpr.checkPosLastFN();
        return flag;
    }
    public String getNormalizedExpr() throws XQException
  {
        return "";
    }
    boolean canCacheExpr()
  {
        return leftExpr.canCacheExpr();
    }
    void cacheSubExpr()
  {
        // Replaces leftExpr with its cached form, but only when leftExpr allows caching.
        if(leftExpr.canCacheExpr())
            leftExpr = leftExpr.createCachedExpr();
    }

}
