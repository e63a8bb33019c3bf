/*
 * Implements a one-argument constructor function that casts its argument to a fixed atomic type.
 * The library creates it with that type, and the signature methods report one optional atomic
 * argument and an optional result of the type. invoke copies the single item, if there is one, and
 * converts it.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class XSFunction extends OXMLFunction 
{
  private String funcName;
  /**
   * Target type that each argument item is converted to, and the item type of the declared result.
   */
  private OXMLSequenceType type;

  XSFunction(String name, OXMLSequenceType type)
  {
    this.funcName = name;
    this.type = type;
  }


  public String getFunctionName()
  {
    return funcName;
  }

  public int getNumberArgs()
  {
    return 1;
  }
 
  public OXMLSequenceType getReturnType()
  {
    // occurrence 2: zero or one
    return OXMLSequenceType.createSequenceType(type, 2);
  }

  public OXMLSequenceType getArgType(int pos)
  {
    if (pos == 0)
    {
      return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
    } 
    else    {
      return null;
    }
  }

  /**
   * Rejects any argument count other than one, then delegates to the single-sequence overload.
   */
  public OXMLSequence invoke(OXMLFunctionContext fc, OXMLSequence[] args
                            )
    throws XQException
  {
    if (args.length != 1)
      throw new XQException("FORT0001");
    return invoke(fc, args[0]);
  }

  public OXMLSequence invoke(OXMLFunctionContext fc, OXMLSequence arg1
                            )
    throws XQException
  {
    
    OXMLSequence res = fc.createSequence();
    // Null means the argument sequence was empty, so the result is an empty sequence rather than
    // an error.
    OXMLItem item = FNUtil.getEmptyOrSingleItem(arg1);
    if (item == null)  {
      return res;
    }
    // Conversion is applied to a fresh copy, not to the argument's own item.
    OXMLItem newItem = fc.createItem();
    newItem.copyItem(item);
    newItem.convert(type);
    res.appendItem(newItem);
    
    return res;
  }
}
