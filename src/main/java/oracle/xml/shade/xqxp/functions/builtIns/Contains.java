/*
 * Implements contains for two or three arguments, using a substring-capable collator. The collator
 * comes from the default collation, or from the third argument's single item as the collation
 * string. Empty arguments count as zero-length strings. The private method always returns exactly
 * one boolean item: true for an empty search string, false for an empty source, and otherwise the
 * outcome of indexOf, or of the collator's matchFirst when a collator is present.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

// ----------------------------------------------------------------------------------
/**
 *
 *  This class contains portions of the code that implement the fn:contains()
 *  function.
 *
 */
 // ----------------------------------------------------------------------------------
class Contains extends OXMLFunction {
  private int numParams;

  Contains(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "contains";
  }

  public int getNumberArgs() {
    return numParams;
  }

  /**
   * A plain boolean, unlike compare, because even empty arguments produce one item.
   */
  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TBOOLEAN;
  }

  public OXMLSequenceType getArgType(int arg) {
    switch (arg) {
      case 0:
      case 1:
        return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
      case 2:
        return OXMLSequenceType.TSTRING;
      default:
        return null;
    }
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg1,
                             OXMLSequence arg2) throws XQException {
    OraCollator collator = FNUtil.getSubstringCollator(ctx.getDefaultCollation(),
        ctx.getDBCharSet());
    return contains(ctx, arg1, arg2, collator);
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) throws
      XQException {
    OXMLSequence retSeq = null;

    if (args.length != numParams) {
      throw new XQException("FORT0001");
    }
    // Only lengths 2 and 3 have a case. Another numParams value passing the length check would
    // leave retSeq null.
    switch (args.length) {
      case 2:
        retSeq = invoke(ctx, args[0], args[1]);
        break;
      case 3:
        OraCollator collator = FNUtil.getSubstringCollator(FNUtil.getSingleItem(args[2]).
            getString(), ctx.getDBCharSet());
        retSeq = contains(ctx, args[0], args[1], collator);
        break;
    }
    return retSeq;
  }

  private OXMLSequence contains(OXMLFunctionContext ctx, OXMLSequence arg1,
                                OXMLSequence arg2, OraCollator collator) throws
      XQException {
    OXMLItem item2 = FNUtil.getEmptyOrSingleItem(arg2);
    OXMLItem item1 = FNUtil.getEmptyOrSingleItem(arg1);
    boolean retVal = false;
    // The names are swapped relative to the arguments: str1 holds the search string from arg2 and
    // str2 the text from arg1.
    String str1 = (item2 == null) ? "" : item2.getString();
    String str2 = (item1 == null) ? "" : item1.getString();
    int lastIndex = 0;

    /**
     * If $arg2 is a zero-length string then the function returns "true".
     */
    if (str1.length() == 0) {
      retVal = true;
    }
     /**
     * Otherwise, if $arg1 is a zero-length string then the function returns
     * "false".
     */
    else if (str2.length() == 0) {
      retVal = false;
    }
    else if (collator == null) {
      // With no collator, exact character matching is used. For example, text "abc" and search
      // "bc" give index 1, so the result is true.
      lastIndex = str2.indexOf(str1);
      retVal = (lastIndex != -1);
    }
    else {
      // matchFirst takes the text first and the pattern second. Only element 0 of the returned
      // array is read, and -1 there means no match.
      int indices[] = collator.matchFirst(str2, str1);
      retVal = (indices[0] != -1);
    }

    OXMLSequence seq = ctx.createSequence();
    OXMLItem newItem = ctx.createItem();
    newItem.setBoolean(OXMLSequenceType.TBOOLEAN, retVal);
    seq.appendItem(newItem);
    return seq;
  }

}
