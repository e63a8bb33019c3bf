/*
 * Represents one XPath value and applies XPath 1.0 conversion and comparison rules unless its
 * compatibility flags select 2.0 behavior, in which case the overriding methods defer to OXMLItem.
 * The flags set through setCompatibilityFlags feed isXPath20Compatible, which convert2Boolean,
 * convert2Double, compareValue and getLexicalValue check first. In 1.0 mode the item rewrites its
 * own type and value in place, so converting or comparing changes the operands. The static helpers
 * getBooleanValue, getNumberValue and getStringValue follow the same pattern: convert the item,
 * store the result back into it and return it. Number text uses the runtime context's format when
 * a context is set.
 */
package oracle.xml.shade.xpath;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;
import oracle.xml.shade.xslt.XSLNamespace;

public class XPathItem extends OXMLItem implements XSLExprConstants
{
    /**
     * Public links to neighbouring items; the constructor leaves both null.
     */
    public XPathItem prevItem;
    public XPathItem nextItem;
    /**
     * Together with the two flags below, decides isXPath20Compatible. The default of 0 matches
     * neither 10 nor 20, so a fresh item follows the 1.0 rules until setCompatibilityFlags is
     * called.
     */
    private int version = 0;
    private boolean bkwdCompFlag = false;
    private boolean fwdCompFlag = false;
    /**
     * Source of the number format used by getDecimalFormat; when null, the inherited numberFormat
     * is used instead.
     */
    XPathRuntimeContext context;

    /**
     * Set only by setDocumentFragmentValue and cleared by reset. nodeCheck uses it to refuse a
     * result tree fragment as a node-set when the version is below 20.
     */
    private boolean typeResultTreeValue = false;

    /**
     * Shared scientific-notation format for very large or very small doubles in 2.0 mode.
     * getLexicalValue formats with a clone, so callers never mutate this shared instance.
     */
    private static final DecimalFormat dfUS;

    /** A number as XPath 1.0 writes it: an optional minus, digits and an optional fraction. */
    static final java.util.regex.Pattern XPATH10_NUMBER =
        java.util.regex.Pattern.compile("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

    static
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(java.util.Locale.US);
        // US symbols keep '.' as the decimal separator whatever the default locale is. The pattern
        // requires at least one integer digit and one fraction digit, followed by an exponent.
        dfUS = new DecimalFormat("0.0################E0##", dfs);
    }

    public XPathItem()
    {
        super();

        prevItem = nextItem = null;
        // Until a value is stored, the item is typed as untyped rather than left with a null type.
        stype = OXMLSequenceType.TUNTYPED;
    }

    public void setContext(XPathRuntimeContext ctx)
    {
        context = ctx;
    }

    public OXMLFunctionContext getContext()
    {
        return context;
    }

    public void reset()
    {
        super.reset();

        typeResultTreeValue = false;
    }

    /**
     * Only node items atomize. The item replaces its own value with the node's text as an untyped
     * value and appends itself, not a copy, to the given sequence. Non-node items are left as they
     * are and nothing is appended.
     */
    public void atomize(OXMLSequence atomicSeq) throws XQException
    {
        if (nodeValue != null)
        {
            this.setUntypedLexical(nodeValue.getText());
            if (atomicSeq != null) atomicSeq.appendItem(this);
        }
    }

    /**
     * The compatibility fields are copied before copyItem because copyItem reads the new item's
     * version to decide whether typeResultTreeValue is carried over. Copying them afterwards would
     * test the default version 0, which is below 20.
     */
    public XPathItem copy()
    {
        XPathItem p = new XPathItem();

        p.version = this.version;
        p.bkwdCompFlag = this.bkwdCompFlag;
        p.fwdCompFlag = this.fwdCompFlag;

        p.copyItem(this);
        return p;
    }

    public void copyItem(OXMLItem item)
    {
        super.copyItem(item);
        // The cast assumes the source is an XPathItem. The flag is carried over only while this
        // item's version is below 20.
        if (getXSLTVersion() < 20) this.typeResultTreeValue = ((XPathItem)item).typeResultTreeValue;
    }

    public OXMLSequence atomize() throws XQException
    {
        OXMLSequence result = null;
        return result;
    }

    /**
     * For a node, returns a new untyped item holding the node's text with the same compatibility
     * fields. Any other item is returned itself, without a copy.
     */
    public OXMLItem atomizeItem() throws XQException
    {
        if (nodeValue != null)
        {
            OXMLItem item = new XPathItem();
            item.setUntypedLexical(this.nodeValue.getText());
            ((XPathItem)item).version = this.version;
            ((XPathItem)item).bkwdCompFlag = this.bkwdCompFlag;
            ((XPathItem)item).fwdCompFlag = this.fwdCompFlag;
            return item;
        }
        else return this;
    }

    public void setNode(XMLNode node) throws XQException
    {
        super.setNode(node);
        // A null node is marked NODE_ONE, which is the only case in which nodeCheck accepts an
        // item with no node.
        if (node == null) stype = OXMLSequenceType.NODE_ONE;
    }

    /**
     * Maps Java values onto XPath types. Every Number becomes a double, so an Integer 3 is stored
     * as 3.0. Types not listed go to the superclass.
     */
    public void setExternalObject(Object param) throws XQException
    {
        if( param instanceof XMLDocumentFragment )
            setNode((XMLDocumentFragment)param);
        else if (param instanceof String)
            setString(OXMLSequenceType.TSTRING, (String)param);
        else if (param instanceof java.lang.Number)
            setDouble(OXMLSequenceType.TDOUBLE, ((java.lang.Number)param).doubleValue());
        else if (param instanceof java.lang.Boolean)
            setBoolean(OXMLSequenceType.TBOOLEAN, ((Boolean)param).booleanValue());
        else
            super.setExternalObject(param);
    }

    void setDocumentFragmentValue(XMLDocumentFragment fNode) throws XQException
    {
        // The flag must be set here because setNode alone cannot tell a result tree fragment from
        // a node-set; nodeCheck relies on it.
        typeResultTreeValue = true;
        setNode(fNode);
    }

    /**
     * Converts the item to boolean in place and returns the result. Codes 1 and 17 are true when
     * their text is non-empty, so the string "0" is true while the number 0 is false. Codes 3 and
     * 4 are false for NaN or zero. Codes not listed stay false.
     */
    public static boolean getBooleanValue(OXMLItem item) throws XQException
    {
        boolean result = false;

        switch (item.getPrimitiveType())
        {
            case 1:
            case 17:
                result = (item.getLexicalValue().length() != 0);
                break;
            case 2:
                // Already boolean, so it returns without rewriting the item.
                return item.getBoolean();
            case 3:
            case 4:
                result = (Double.isNaN(item.getDouble()) || (item.getDouble() == 0.0))? false : true;
                break;
            case 5:
            case 22:
                // For codes 5 and 22, booleanValue acts as a storage flag: when it is true the
                // number is a BigDecimal in objValue, otherwise it is intValue.
                result = (item.getBoolean()?(item.getDecimal().signum() != 0):(item.getInt() != 0));
                break;
            case 90:
                result = (item.getNode() != null);
                break;
        }
        item.setBoolean(OXMLSequenceType.TBOOLEAN, result);
        return result;
    }

    public static String getStringValue(OXMLItem item) throws XQException
    {
        // Retypes the item as a string holding its current lexical form.
        String result = item.getLexicalValue();
        item.setString(OXMLSequenceType.TSTRING, result);
        return result;
    }

    /**
     * Accepts exactly the four codes that getTypeString reports as "number".
     */
    private boolean isNumericType(int tindex)
    {
        if(tindex == 4) return true;
        if(tindex == 3) return true;
        if(tindex == 22) return true;
        if(tindex == 5) return true;
        return false;
    }

    /**
     * Computes the text form and caches it in lexicalValue. In 1.0 mode a node yields its text and
     * an item with no type yields the empty string. In 2.0 mode only numbers are formatted here
     * and every other type goes to the superclass. Codes outside the switch return whatever
     * lexicalValue already holds.
     */
    public String getLexicalValue()
    {
        if(isNode() && ( ! isXPath20Compatible()) )
        {
            // The node's text is reread on every call, so the cached value follows the current
            // node content.
            lexicalValue = nodeValue.getText();
        }
        else if(stype == null && ( ! isXPath20Compatible()) )
        {
            lexicalValue = "";
        }
        else
        {
            int primType = getPrimitiveType();

            if(isXPath20Compatible() && ( ! isNumericType(primType)) )
            {
                return super.getLexicalValue();
            }
            else
            {
                switch (primType)
                {
                    case 2:
                        // Reached only in 1.0 mode, since 2.0 mode returns earlier for non-numeric
                        // types.
                        lexicalValue = booleanValue?"true":"false";
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 22:
                    {
                        if(isXPath20Compatible())
                        {
                            switch (primType)
                            {
                            case 3:
                            case 4:
                                //Check NaN
                                if(Double.isNaN(doubleValue))
                                {
                                    lexicalValue = "NaN";
                                }
                                else if(Double.isInfinite(doubleValue))
                                {
                                    lexicalValue = (doubleValue > 0)?"INF":"-INF";
                                }
                                else
                                {
                                    double dval = doubleValue;
                                    // Example: the float 0.1f widened to double is
                                    // 0.10000000149011612, and passing it through Float.toString
                                    // yields 0.1 before formatting.
                                    if (primType == 3)                                          // float value:
                                        dval = Double.parseDouble(Float.toString((float)dval));     // round off
                                    DecimalFormat DF;
                                    double adval = Math.abs(dval);
                                    // Non-zero magnitudes of at least 1e6 or below 1e-6 use
                                    // scientific notation. For example, 2500000 and 0.0000005 do,
                                    // while 999999 does not. Zero is excluded explicitly because
                                    // it is also below 1e-6.
                                    if(adval != 0 && (adval >= 1000000 || adval < .000001))
                                    {
                                        DF = (DecimalFormat) dfUS.clone();
                                    }
                                    else
                                    {
                                        DF = getDecimalFormat();
                                    }

                                    lexicalValue = DF.format(dval);
                                }
                                break;
                            case 5:
                            case 22:
                                // booleanValue chooses between the BigDecimal in objValue and the
                                // plain intValue.
                                if(booleanValue)
                                    lexicalValue = getBigDecimalLexical((BigDecimal)objValue);
                                else
                                    lexicalValue = getDecimalFormat().format(intValue);
                                break;
                            }
                        }
                        else
                        {
                            //Check NaN
                            if(Double.isNaN(doubleValue))
                            {
                                // In 1.0 mode, Double.toString produces "NaN" here and "Infinity"
                                // or "-Infinity" in the next branch.
                                lexicalValue = Double.toString(doubleValue);
                            }
                            //Check Infinite
                            else if(Double.isInfinite(doubleValue))
                            {
                                lexicalValue = Double.toString(doubleValue);
                            }
                            else if((new Double(doubleValue)).equals(new Double(-0.0)) && ( ! oracle.xml.shade.util.XMLCompatible.useBuggyBehavior(9802632)))
                            {
                                lexicalValue = "0";
                            }
                            else
                            {
                                // Non-double numeric types are converted first so that doubleValue
                                // holds the number. This also retypes the item as a side effect.
                                if (primType != 4)
                                    convert(OXMLSequenceType.TDOUBLE);
                                lexicalValue =  getDecimalFormat().format(doubleValue);
                            }
                        }
                        break;
                    }
                }
            }
        }
        return lexicalValue;
    }

    private DecimalFormat getDecimalFormat()
    {
        // The context's format takes precedence; without a context the inherited numberFormat is
        // used.
        if( context == null ) return numberFormat;
        else return context.getNumberFormat();
    }

    /**
     * Converts the item to double in place and returns it; the cast requires an XPathItem.
     * Strings, untyped values and nodes are trimmed first. In 1.0 mode the text must also match
     * XPATH10_NUMBER, so "1e3", "+5" and "Infinity" become NaN even though parseDouble would
     * accept them. In 2.0 mode parseDouble alone decides, so "1e3" gives 1000.0, and text it
     * rejects raises error 1036.
     */
    public static double getNumberValue(OXMLItem item) throws XQException
    {
        XPathItem xitem = (XPathItem) item;
        double result = -1.0;

        switch (item.getPrimitiveType())
        {
            case 1:
            case 17:
            case 90:
            {
                String value = item.getLexicalValue().trim();
                try
                {
                    if (!xitem.isXPath20Compatible() && !XPATH10_NUMBER.matcher(value).matches())
                        throw new NumberFormatException(value);
                    result = Double.parseDouble(value);
                }
                catch (NumberFormatException npe)
                {
                    // This test is the same condition as isXPath20Compatible: " 12.5 " gives 12.5
                    // in either mode, while "abc" gives NaN in 1.0 mode and an exception in 2.0
                    // mode.
                    if((xitem.getXSLTVersion() == 20 && ! xitem.isBackwardCompatibilityMode()) ||
                        (xitem.getXSLTVersion() == 10 && xitem.isForwardCompatibilityMode() ) )
                    {
                        throw new XQException(new XPathException(1036, value, "number"));
                    }
                    else
                    {
                        result = Double.NaN;
                    }
                }
                break;
            }
            case 2:
                result = (item.getBoolean() == true)?1.0:0.0;
                break;
            case 3:
                result =  item.getDouble();
                break;
            case 4:
                // Already the target type, so it returns without storing the value again.
                return item.getDouble();
            case 5:
            case 22:
                result = (item.getBoolean()?item.getDecimal().doubleValue():(double)item.getInt());
                break;
        }
        item.setDouble(OXMLSequenceType.TDOUBLE,result);
        return result;
    }

    /**
     * Delegates to the superclass only for an item with no sequence type; typed items return null
     * here.
     */
    public Object getExternalObject()
    {
        if(stype == null) return super.getExternalObject();
        else return null;
    }

    /**
     * In 1.0 mode both operands are converted in place to a common type before compareVal. If
     * either side has code 4, both become numbers: comparing the string "10" with 9.0 compares
     * 10.0 to 9.0 rather than the two strings. Otherwise, if either side is boolean, both become
     * booleans; in all remaining cases both become strings.
     */
    public int compareValue(OXMLItem i2) throws XQException
    {
        if(isXPath20Compatible()) return super.compareValue(i2);
        else
        {
            int operand1 = getPrimitiveType();
            int operand2 = i2.getPrimitiveType();

            if((operand1 == 4) || (operand2 == 4))
            {
                if(operand1 != 4) getNumberValue(this);
                if(operand2 != 4) getNumberValue(i2);
                // When either operand is NaN, compareVal is skipped and 2 is returned directly.
                if(Double.isNaN(getDouble()) || Double.isNaN(i2.getDouble()))
                {
                    return 2;
                }
                else return super.compareVal(i2, 4);
            }
            else if((operand1 == 2) || (operand2 == 2))
            {
                getBooleanValue(this);
                getBooleanValue(i2);
                return super.compareVal(i2, 2);
            }
            else
            {
                getStringValue(this);
                getStringValue(i2);
                return super.compareVal(i2, 1);
            }
        }
    }

    /**
     * In 1.0 mode the item's value is replaced by its boolean form, using the same rules as
     * getBooleanValue, except that code 0 is treated like a string and the fields are read
     * directly.
     */
    public void convert2Boolean() throws XQException
    {
        if(isXPath20Compatible()) super.convert2Boolean();
        else
        {
            boolean b = false;
            switch (getPrimitiveType())
            {
                case 0:
                case 1:
                    b = (getLexicalValue().length() != 0);
                    break;
                case 2:
                    return;
                case 3:
                case 4:
                    b = (Double.isNaN(doubleValue) || doubleValue == 0.0)?false:true;
                    break;
                case 5:
                case 22:
                    b = (booleanValue?(((BigDecimal)objValue).signum() != 0):(intValue != 0));
                    break;
                case 90:
                    b = (nodeValue != null);
                    break;
            }
            setBoolean(OXMLSequenceType.TBOOLEAN, b);
        }
    }

    /**
     * In 1.0 mode the item's value is replaced by its double form. Text must match XPATH10_NUMBER,
     * so text that does not match, such as "abc" or "1e3", becomes NaN.
     */
    protected void convert2Double() throws XQException
    {
        if(isXPath20Compatible()) super.convert2Double();
        else
        {
            double db = -1.0;
            switch (getPrimitiveType())
            {
                case 0:
                case 1:
                case 90:
                {
                    String value = getLexicalValue().trim();
                    try
                    {
                        if (!XPATH10_NUMBER.matcher(value).matches())
                            throw new NumberFormatException(value);
                        db = Double.parseDouble(value);
                    }
                    catch(NumberFormatException npe)
                    {
                        if(isXPath20Compatible())
                            throw new XQException(new XPathException(1036, value, "number"));
                        else db = Double.NaN;
                    }
                    break;
                }
                case 2:
                    db = (booleanValue == true)?1.0:0.0;
                    break;
                case 3:
                    db = doubleValue;
                    break;
                case 4:
                    // Already double, so nothing changes.
                    return;
                case 5:
                case 22:
                    db = (booleanValue?((BigDecimal)objValue).doubleValue():(double)intValue);
                    break;
            }
            setDouble(OXMLSequenceType.TDOUBLE, db);
        }
    }

    protected void convert2QName() throws XQException
    {
        //QName is not converted to anything from XPath
    }

    /**
     * Produces the type name used in the error raised by nodeCheck. An item with no item type
     * reports the Java class name of its external object. A fragment node reports "result tree
     * fragment" and any other node reports "node-set". Codes not listed give null.
     */
    private static String getTypeString(OXMLItem item)
    {
        String type = null;

        if(item.getItemType() == null)
        {
            return item.getExternalObject().getClass().getName();
        }

        switch (item.getPrimitiveType())
        {
            case 1:
                type = "string";
                break;
            case 2:
                type = "boolean";
                break;
            case 3:
            case 4:
            case 5:
            case 22:
                type = "number";
                break;
            case 90:
            {
                if(item.getNode().getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE) {
                    type = "result tree fragment";
                }
                else {
                    type = "node-set";
                }
                break;
            }
        }
        return type;
    }

    /**
     * The second argument sets the backward-compatibility flag and the third sets the
     * forward-compatibility flag.
     */
    public void setCompatibilityFlags(int version, boolean fwdBackCompFlag, boolean fwdForCompFlag)
    {
        this.version = version;
        bkwdCompFlag = fwdBackCompFlag;
        fwdCompFlag = fwdForCompFlag;
    }

    private int getXSLTVersion()
    {
        return version;
    }

    private boolean isBackwardCompatibilityMode()
    {
        return bkwdCompFlag;
    }

    private boolean isForwardCompatibilityMode()
    {
        return fwdCompFlag;
    }

    /**
     * Returns false as soon as the primitive codes differ. Codes 7 to 9 compare full instants,
     * while codes 10 to 14 compare only selected calendar fields, such as year and month for 10 or
     * day of month for 14. Nodes compare by identity. Codes not listed count as equal.
     */
    private static boolean isEqualValue(OXMLItem val1, OXMLItem val2)
    {
        int type1 = val1.getPrimitiveType();
        int type2 = val2.getPrimitiveType();

        if(type1 != type2) return false;

        switch (type1)
        {
            case 2:
            {
                return val1.getBoolean() == val2.getBoolean();
            }
            case 3:
            case 4:
            {
                return val1.getDouble() == val2.getDouble();
            }
            case 5:
            {
                return val1.getDecimal().compareTo(val2.getDecimal()) == 0;
            }
            case 7:
            case 8:
            case 9:
            {
                return val1.getCalendar().getTime().compareTo(val2.getCalendar().getTime()) == 0;
            }
            case 10:
            {
                GregorianCalendar c1 = val1.getCalendar();
                GregorianCalendar c2 = val2.getCalendar();
                return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                       (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH));
            }
            case 11:
            {
                return val1.getCalendar().get(Calendar.YEAR) == val2.getCalendar().get(Calendar.YEAR);
            }
            case 12:
            {
                return val1.getCalendar().get(Calendar.MONTH) == val2.getCalendar().get(Calendar.MONTH);
            }
            case 13:
            {
                GregorianCalendar c1 = val1.getCalendar();
                GregorianCalendar c2 = val2.getCalendar();
                return (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) &&
                       (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
            }
            case 14:
            {
                return val1.getCalendar().get(Calendar.DAY_OF_MONTH)
                         == val2.getCalendar().get(Calendar.DAY_OF_MONTH);
            }
            case 18:
            {
                QName q1 = val1.getQName();
                QName q2 = val2.getQName();
                return q1.getPrefix()       == q2.getPrefix()   &&
                       q1.getNamespaceURI() == q2.getNamespaceURI() &&
                       q1.getLocalPart()    == q2.getLocalPart();
            }
            case 20:
            {
                return val1.getYearMonthDuration() == val2.getYearMonthDuration();
            }
            case 21:
            {
                return val1.getDayTimeDuration() == val2.getDayTimeDuration();
            }
            case 22:
            {
                return val1.getInt() == val2.getInt();
            }
            case 90:
            {
                return val1.getNode() == val2.getNode();
            }
            default:
            {
                break;
            }
        }
        return true;
    } // isEqualValue

    /**
     * Instances of XSLNamespace are accepted before the node type is read. Any other node must be
     * one of the seven listed DOM kinds. Null is rejected.
     */
    private static boolean isValidXPathNode(XMLNode node)
    {
        if(node == null) return false;
        else if( node instanceof XSLNamespace )
            return true;
        else
        {
            int type = node.getNodeType();
            switch(type)
            {
            case XMLNode.ATTRIBUTE_NODE:
            case XMLNode.DOCUMENT_NODE:
            case XMLNode.TEXT_NODE:
            case XMLNode.COMMENT_NODE:
            case XMLNode.PROCESSING_INSTRUCTION_NODE:
            case XMLNode.ELEMENT_NODE:
            case XMLNode.DOCUMENT_FRAGMENT_NODE:
                return true;
            default:
                return false;
            }
        }
    } // End isValidXPathNode()

    /**
     * Raises error 1036 with the item's type name when the value cannot serve as a node-set. This
     * happens when it holds no node and was not marked NODE_ONE, or when it is a fragment stored
     * through setDocumentFragmentValue while the version is below 20. The cast requires an
     * XPathItem.
     */
    static void nodeCheck(OXMLItem v1) throws XQException
    {
        XPathItem item = (XPathItem)v1;
        XMLNode node = item.getNode();
        if(            (node == null &&  item.stype != OXMLSequenceType.NODE_ONE )
        || (node instanceof XMLDocumentFragment && item.typeResultTreeValue && item.version < 20) )
        {
            throw new XQException(new XPathException(1036, getTypeString(item), "NodeSet"));
        }
    }

    /**
     * Version 20 without backward compatibility, or version 10 with forward compatibility, selects
     * 2.0 rules. Any other version, including the default 0, keeps the 1.0 rules.
     */
    private boolean isXPath20Compatible()
    {
        return (getXSLTVersion() == 20 && ! isBackwardCompatibilityMode()) ||
                (getXSLTVersion() == 10 && isForwardCompatibilityMode());
    } // End isXPath20Compatible()
}
