/*
 * Implements substring on one optional string, returning a one-item sequence that holds the slice,
 * or an empty string when the input is empty or the position arguments select nothing. Start and
 * length are converted to doubles and rounded half up to 1-based positions. When the string has no
 * surrogate pairs, String.substring is used directly; otherwise the code walks code points and
 * rebuilds the slice from an int array. The array entry point checks arity, sends two-argument
 * calls to the start-only overload and handles the length form inline.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Substring extends OXMLFunction
{
  private int numParams;

  Substring(int numberOfParams)
  {
    this.numParams = numberOfParams;
  }

  public String getFunctionName()
  {
	return "substring";
  }

  public int getNumberArgs()
  {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType()
  {
	return OXMLSequenceType.TSTRING;
  }

  public OXMLSequenceType getArgType(int argNum)
  {
    if (argNum == 0)
    {
		 return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    }
    if (argNum == 1)
    {
		return OXMLSequenceType.TDOUBLE;
    }
    if (argNum == 2)
    {
		return OXMLSequenceType.TDOUBLE;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
							OXMLSequence source,
							OXMLSequence startItem) throws XQException
  {
	String val;
	OXMLItem item = FNUtil.getEmptyOrSingleItem(source);
	if (item == null)
    {
        // empty string
        OXMLSequence toReturn = context.createSequence();
	    OXMLItem toRetItem = context.createItem();
	    toRetItem.setString(OXMLSequenceType.TSTRING, "");
	    toReturn.appendItem(toRetItem);
	    return toReturn;
    }
    else
       val = item.getString();

	OXMLItem searchItem = FNUtil.getSingleItem(startItem);
	searchItem.convert(OXMLSequenceType.TDOUBLE);
	double start = searchItem.getDouble();
	// A NaN or positive infinite start yields an empty string; negative infinity falls through and
	// keeps the whole string.
	if (!Double.isNaN(start) && (!Double.isInfinite(start) || !(start > 0)))
	{
		int strLen = val.length();
		int begin;
		int end = 0;
		String substr;
		if (Double.isInfinite(start) && start < 0)
		{
            begin = 0;
            end = 0;
		}
		else
		{
            begin = (int)Math.floor(start + .5);
            if (begin > strLen)
               begin = strLen + 1;

            // Converts the 1-based start to a 0-based index, and a start past the end becomes
            // strLen so the result is empty; "motor car" with start 6 gives begin 5 and " car".
            begin = (begin < 1 ? 0 : begin - 1);
		}
        // Equal counts mean every char is a code point of its own, so char and code point indices
        // agree.
        if (strLen == val.codePointCount(0, strLen))
           substr = val.substring(begin);
        else
        {
           int aCh;
           int nCodePoint = 0;
           int codePoints[] = new int[strLen - begin];

           int i = 0;
           while (i < strLen)
           {
        	   aCh = val.codePointAt(i);
        	   // nCodePoint counts code points seen so far; only those at or after begin are
        	   // stored, and end becomes the number stored.
        	   if (nCodePoint >= begin)
        	   {
        		   codePoints[end++] = aCh;
        	   }
        	   i += Character.charCount(aCh);
        	   nCodePoint ++;
           }
           substr = new String(codePoints, 0, end);
        }

	    OXMLSequence toReturn = context.createSequence();
	    OXMLItem toRetItem = context.createItem();
	    toRetItem.setString(OXMLSequenceType.TSTRING, substr);
	    toReturn.appendItem(toRetItem);
        return toReturn;
	}
    OXMLSequence toReturn = context.createSequence();
    OXMLItem toRetItem = context.createItem();
    toRetItem.setString(OXMLSequenceType.TSTRING, "");
    toReturn.appendItem(toRetItem);
    return toReturn;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
							 OXMLSequence[] args) throws XQException
  {

	 int size = args.length;
	 if (size != this.numParams)
		throw new XQException("FORT0001");
     if (size != 3)
         return invoke(context, args[0], args[1]);

    String val;
    OXMLItem item = FNUtil.getEmptyOrSingleItem(args[0]);
    if (item == null)
    {
        // empty string
        OXMLSequence toReturn = context.createSequence();
        OXMLItem toRetItem = context.createItem();
        toRetItem.setString(OXMLSequenceType.TSTRING, "");
        toReturn.appendItem(toRetItem);
        return toReturn;
    }
    else
       val = item.getString();

	OXMLItem searchItem = FNUtil.getSingleItem(args[1]);
	searchItem.convert(OXMLSequenceType.TDOUBLE);
	double start = searchItem.getDouble();
	
	searchItem = FNUtil.getSingleItem(args[2]);
	searchItem.convert(OXMLSequenceType.TDOUBLE);
	double len = searchItem.getDouble();

	// Any of these selects nothing, including an infinite start; a positive infinite length is
	// allowed and handled below.
	if (Double.isNaN(start) || Double.isNaN(len) || Double.isInfinite(start) || len <= 0)
	{
		OXMLSequence toReturn = context.createSequence();
	    OXMLItem toRetItem = context.createItem();
	    toRetItem.setString(OXMLSequenceType.TSTRING, "");
	    toReturn.appendItem(toRetItem);
		return toReturn;
    }

	int nStart = (int) Math.floor(start + .5);
	int nLen = (int) Math.floor(len + .5);

	int begin;
	int end;
	int strLen = val.length();
	if (nStart < 1)
        begin = 0;
	else if (nStart > strLen)
        begin = strLen;
	else
        begin = nStart - 1;

	// end is an exclusive 0-based index: start 1.5 and length 2.6 round to 2 and 3, giving begin 1
	// and end 4, so "12345" yields "234".
	if (Double.isInfinite(len) && len > 0)
        end = strLen;
    else if ((end = (nStart + nLen - 1)) > strLen)
        end = strLen;
    else if (end < 0)
        end = 0;

    String substr;
    if (strLen == val.codePointCount(0, strLen))
    {
        // Keeps begin from passing end, which String.substring would reject with an exception.
        if (begin <= end)
           substr = val.substring(begin, end);
        else
           substr = "";
    }
    else
    {
       int aCh;
       int numCodePoint = 0;
       int nCodePoint = 0;
       // at most end - begin code points fall into the range
       int codePoints[] = new int[end > begin ? end - begin : 0];

       int i = 0;
       while (i < strLen)
       {
        	   aCh = val.codePointAt(i);
    	   // Keeps code points whose index lies in [begin, end); begin 1 and end 3 keep the second
    	   // and third code points.
    	   if (numCodePoint >= begin && numCodePoint < end)
    	   {
    		   codePoints[nCodePoint++] = aCh;
    	   }
    	   i += Character.charCount(aCh);
    	   numCodePoint ++;
       }
       substr = new String(codePoints, 0, nCodePoint);
    }

    OXMLSequence toReturn = context.createSequence();
    OXMLItem toRetItem = context.createItem();
    toRetItem.setString(OXMLSequenceType.TSTRING, substr);
    toReturn.appendItem(toRetItem);
    return toReturn;
  }
}
