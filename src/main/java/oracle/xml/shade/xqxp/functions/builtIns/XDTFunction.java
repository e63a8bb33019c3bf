/*
 * Casts one optional atomic value to a target type given at construction, acting as a one-argument
 * function whose name the caller also supplies. Empty input yields an empty sequence. Otherwise
 * the item is copied and the copy is converted, which leaves the argument's own item as it was.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class XDTFunction extends OXMLFunction
{
   /**
    * Target type of the conversion, and the base from which the declared return type is built.
    */
   private OXMLSequenceType type; 
   private String funcName;
   
  XDTFunction(String fName, OXMLSequenceType type)
  {
     this.funcName = fName;  
     this.type = type;
  }
  public String getFunctionName() 
  {
    return this.funcName;
  }

  public int getNumberArgs()
  {
    return 1;
  }

  public OXMLSequenceType getReturnType()
  {
	return OXMLSequenceType.createSequenceType(this.type, 2);
  }

  public OXMLSequenceType getArgType(int argNum)
  {
    if (argNum == 0)
    {
		return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
    }

    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence source)
          throws XQException
  {
    OXMLSequence toReturn = context.createSequence();

	OXMLItem item = FNUtil.getEmptyOrSingleItem(source);
    if (item != null)
    {
       OXMLItem copy = context.createItem();
       copy.copyItem(item);
       copy.convert(this.type);
       toReturn.appendItem(copy);
    }
    return toReturn;
  }

    public OXMLSequence invoke(OXMLFunctionContext context,
                               OXMLSequence[] args) throws XQException
    {
	    int size = args.length;
	    if (size != 1)
			throw new XQException("FORT0001");

	    return invoke(context, args[0]);
    }

}
