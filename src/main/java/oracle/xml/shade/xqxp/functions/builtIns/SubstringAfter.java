/*
 * Implements substring-after, returning a one-item string sequence with the part of the source
 * that follows the first match of the search string. The two-argument form gets a substring
 * collator from the context's default collation and database character set. The three-argument
 * form gets one from the collation name passed as its third argument. Both forms then call after,
 * which uses String.indexOf when no collator is obtained and the collator's matchFirst otherwise.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class SubstringAfter extends OXMLFunction
{
  /**
   * Arity fixed at construction; calls with another argument count are rejected.
   */
  private int numParams;

  SubstringAfter(int numberOfParams)
  {
    this.numParams = numberOfParams;
  }

  public String getFunctionName()
  {
	return "substring-after";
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
    if (argNum == 0 || argNum == 1)
    {
		 return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    }
    if (argNum == 2)
    {
		return OXMLSequenceType.TSTRING;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
							OXMLSequence source,
							OXMLSequence searchSeq) throws XQException
  {
	 OraCollator coll = FNUtil.getSubstringCollator(context.getDefaultCollation(), context.getDBCharSet());

     return after(context, source, searchSeq, coll);

  }

  public OXMLSequence invoke(OXMLFunctionContext context,
							 OXMLSequence[] args) throws XQException
  {

	 int size = args.length;
	 if (size != this.numParams)
		throw new XQException("FORT0001");
     OXMLSequence seq = null;
     switch (size)
     {
         case 2:
             seq = invoke(context, args[0], args[1]);
         break;
         case 3:
             OraCollator coll = FNUtil.getSubstringCollator(FNUtil.getSingleItem(args[2]).getString(), context.getDBCharSet());
             seq = after(context, args[0], args[1], coll);
         break;
         default:
      }
      return seq;
  }

  private OXMLSequence after(OXMLFunctionContext context,
                                 OXMLSequence source, 
                                 OXMLSequence searchSeq, OraCollator coll)
          throws XQException
  {
	 int[] result = null;
	 OXMLItem searchItem = FNUtil.getEmptyOrSingleItem(searchSeq);
     OXMLItem sourceItem = FNUtil.getEmptyOrSingleItem(source);

     // An empty sequence counts as the empty string.
     String searchString = searchItem == null ? "" : searchItem.getString();
     String sourceString = sourceItem == null ? "" : sourceItem.getString();

	 String stringToReturn = null;
	 // An empty search string matches at the start, so the whole source is returned.
	 if (searchString.length() == 0)
	 {
		 stringToReturn = sourceString;
	 }
	 else if (coll == null)
	 {
	 	int pos = sourceString.indexOf(searchString);
	 	if (pos == -1)
		    stringToReturn = "";
	 	else
		    stringToReturn = sourceString.substring(pos + searchString.length());
	 }
	 else
     {
     	// The code reads result[0] as the match start, negative when nothing matches, and
     	// result[1] as the offset just past the match. A match over "b" in "abcd" gives 1 and 2,
     	// returning "cd".
     	result = coll.matchFirst(sourceString, searchString);
     	if (result[0] >= 0)
     	{
     		if (sourceString.length() == result[1])
     			stringToReturn = "";
     		else
           		stringToReturn = sourceString.substring(result[1]);
     	}
     	else
           stringToReturn = "";
     }

     OXMLSequence toReturn = context.createSequence();
     OXMLItem toRetItem = context.createItem();
     toRetItem.setString(OXMLSequenceType.TSTRING, stringToReturn);
     toReturn.appendItem(toRetItem);

     return toReturn;

  }
}
