/*
 * Declares collection as a one-argument function with no argument or return types. The array entry
 * point rejects any length other than 1 with FORT0001 and then calls the one-argument overload,
 * which returns null.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

/**
 *
 *  This class contains portions of the code that implement the fn:collection() functions.
 *
 */

class Collection extends OXMLFunction {


  public String getFunctionName () {
    return "collection";
  }

  public int    getNumberArgs () {
    return 1;
  }

  public OXMLSequenceType getReturnType() {
    // not implemented, no return type is given
    return null;
  }


  /**
   * Null for every position, including the single declared argument.
   */
  public OXMLSequenceType getArgType(int arg) {
    return null;
  }


  /**
   * Returns null instead of a sequence, so callers receive no items object from this function.
   */
  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence seq) {
    return null;
  }

  public  OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) throws XQException {
    if(args.length != 1) {
      throw new XQException("FORT0001");
    }
    return invoke(ctx,args[0]);
  }
}
