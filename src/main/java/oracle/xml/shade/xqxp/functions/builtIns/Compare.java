/*
 * Implements compare for two or three arguments, with the arity fixed at construction. The
 * two-argument path resolves a collator from the context's default collation. The three-argument
 * path uses the string of the third argument's single item as the collation. Both paths pass the
 * database character set and finish in the private compare, which returns the empty sequence if
 * either string is empty and otherwise one integer item.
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
 *  This class contains portions of the code that implement the fn:compare()
 *  function.
 *
 */
 // ----------------------------------------------------------------------------------
class Compare extends OXMLFunction {
  /**
   * Arity chosen at construction. invoke(ctx, args) rejects any other array length with FORT0001.
   */
  private int numParams;

  Compare(int numParams) {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "compare";
  }

  public int getNumberArgs() {
    return numParams;
  }

  public OXMLSequenceType getReturnType() {
    // zero-or-one integer
    return OXMLSequenceType.getConstantType(2, 22);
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

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence seq1,
                             OXMLSequence seq2) throws XQException {
    OraCollator collator = FNUtil.getCollator(ctx.getDefaultCollation(), ctx.
        getDBCharSet());
    return compare(ctx, seq1, seq2, collator);
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) throws
      XQException {
    OXMLSequence retSeq = null;

    if (args.length != numParams) {
      throw new XQException("FORT0001");
    }
    // Only lengths 2 and 3 have a case. If numParams held another value, the length check would
    // pass and retSeq would stay null.
    switch (args.length) {
      case 2:
        retSeq = invoke(ctx, args[0], args[1]);
        break;
      case 3:
        OraCollator collator = FNUtil.getCollator(FNUtil.getSingleItem(args[2]).
            getString(), ctx.getDBCharSet());
        retSeq = compare(ctx, args[0], args[1], collator);
        break;
    }
    return retSeq;
  }

  private OXMLSequence compare(OXMLFunctionContext ctx, OXMLSequence seq1,
                               OXMLSequence seq2, OraCollator collator) throws
      XQException {
    int result = 0;
    OXMLItem item1 = FNUtil.getEmptyOrSingleItem(seq1);
    // Checked in order, so seq2 is not examined when seq1 is empty. For example, compare((), "b")
    // gives the empty sequence.
    if (item1 == null) {
      return ctx.createSequence();
    }
    OXMLItem item2 = FNUtil.getEmptyOrSingleItem(seq2);
    if (item2 == null) {
      return ctx.createSequence();
    }

    // Compare based on available collator.
    int check = collator.compare(item1.getString(), item2.getString());
    // Reduces the collator result to its sign, e.g. a raw 37 becomes 1 and -5 becomes -1. A raw 0
    // keeps the initial 0.
    if (check > 0) {
      result = 1;
    }
    else if (check < 0) {
      result = -1;
    }

    OXMLSequence seq = ctx.createSequence();
    OXMLItem newItem = ctx.createItem();
    newItem.setInt(OXMLSequenceType.TINTEGER, result);
    seq.appendItem(newItem);
    return seq;
  }

}
