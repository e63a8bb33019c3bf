/*
 * Implements subsequence: the start and optional length are rounded to whole 1-based positions,
 * and each item whose position falls in range is copied into a new sequence. The array entry point
 * checks the argument count against the arity fixed at construction. It handles the three-argument
 * form itself and passes the two-argument form to the start-only overload. The source is read once
 * by advancing it with next(), so it is consumed by the call.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Subsequence extends OXMLFunction
{
  /**
   * Arity fixed at construction; the array invoke rejects calls whose argument count differs.
   */
  private int numParams;

  Subsequence(int numberOfParams)
  {
    this.numParams = numberOfParams;
  }

  public String getFunctionName()
  {
	return "subsequence";
  }

  public int getNumberArgs()
  {
    return this.numParams;
  }


  public OXMLSequenceType getReturnType()
  {
	return OXMLSequenceType.ITEM_ZERO_OR_MORE;
  }

  public OXMLSequenceType getArgType(int argNum)
  {
    if (argNum == 0)
    {
		 return OXMLSequenceType.ITEM_ZERO_OR_MORE;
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
	 OXMLSequence toReturn = context.createSequence();
	 OXMLItem searchItem = FNUtil.getSingleItem(startItem);
	 double start = searchItem.getDouble();
	 if (Double.isNaN(start))
		 return toReturn;
	 // Rounds half up, so 2.5 gives 3 and -0.5 gives 0; a start below 1 is then clamped, so a
	 // start of 0 keeps every item.
	 int iStart = (int) Math.floor(start + .5);
	 iStart = iStart < 1 ? 1 : iStart;
	 int curPos = 1;
	 while (source.next())
	 {
		 if (curPos >= iStart)
		 {
			 OXMLItem copy = context.createItem();
			 copy.copyItem(source.getItem());
			 toReturn.appendItem(copy);
		 }
		 curPos ++;
	 }

     return toReturn;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
							 OXMLSequence[] args) throws XQException
  {
	 if (args.length != this.numParams)
		throw new XQException("FORT0001");

	 if (args.length == 3)
	 {
		 OXMLSequence toReturn = context.createSequence();

		 OXMLItem searchItem = FNUtil.getSingleItem(args[1]);
		 double start = searchItem.getDouble();

		 searchItem = FNUtil.getSingleItem(args[2]);
		 double len = searchItem.getDouble();

		 if (Double.isNaN(start) || Double.isNaN(len) || len < 0.0)
			 return toReturn;

		 int iStart = (int) Math.floor(start + .5);
		 int sLen = (int) Math.floor(len + .5);
		 // The exclusive end is held as a long so that start plus length cannot wrap past int
		 // range. It is computed before start is clamped: start -1 with length 3 gives end 2, so
		 // only position 1 is kept.
		 long end = (long) iStart + sLen;
		 iStart = iStart < 1 ? 1 : iStart;
		 int curPos = 1;
		 while (args[0].next())
		 {
			 if (curPos >= iStart
                 && curPos < end)
			 {
				 OXMLItem copy = context.createItem();
				 copy.copyItem(args[0].getItem());
				 toReturn.appendItem(copy);
			 }
			 curPos ++;
		 }

		 return toReturn;
	 }
	 return invoke(context, args[0], args[1]);

  }
}
