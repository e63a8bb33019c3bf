/*
 * Implements upper-case on one optional string; the array entry point requires exactly one
 * argument, and the sequence overload returns a one-item string sequence.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class UpperCase extends OXMLFunction {

  UpperCase() {
  }

  public String getFunctionName() {
    return "upper-case";
  }

  public int getNumberArgs() {
    return 1;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TSTRING;
  }

  public OXMLSequenceType getArgType(int argNum) {
    if (argNum == 0) {
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
                             OXMLSequence source) throws XQException {
    String uppered = null;

    OXMLItem val = FNUtil.getEmptyOrSingleItem(source);
    // An empty input gives the empty string, not an empty sequence.
    if (val == null)
    {
       // return the empty string
       uppered = "";
    }
    else
    {
       String str = val.getString();
       // String.toUpperCase uses the JVM default locale, so some letters such as the dotted i
       // depend on it. The length can also change: the German sharp s becomes "SS".
       uppered = str.toUpperCase();
    }

    OXMLSequence toReturn = context.createSequence();

    OXMLItem toRetItem = context.createItem();
    toRetItem.setString(OXMLSequenceType.TSTRING, uppered);
    toReturn.appendItem(toRetItem);
    return toReturn;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
                             OXMLSequence[] args) throws XQException {
    int size = args.length;
    if (size != 1)
      throw new XQException("FORT0001");

    return invoke(context,args[0]);
  }
}
