/*
 * Implements codepoint-equal. Each argument is reduced to at most one item, and if either is empty
 * the result is the empty sequence. Otherwise both strings are compared with a collator that
 * FNUtil resolves for the codepoint collation URI and the database character set. One boolean item
 * is returned, true exactly when the comparison gives 0.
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
 *  This class contains portions of the code that implement the fn:codepoint-equal()
 *  function.
 *
 */
 // ----------------------------------------------------------------------------------
class CodepointEqual extends OXMLFunction {

  public String getFunctionName() {
    return "codepoint-equal";
  }

  public int getNumberArgs() {
    return 2;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TBOOLEAN_ZERO_OR_ONE;
  }

  public OXMLSequenceType getArgType(int arg) {
    OXMLSequenceType ret = null;
    switch(arg) {
      case 0:
      case 1: ret = OXMLSequenceType.TSTRING_ZERO_OR_ONE;break;
    }
    return ret;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence seq1, OXMLSequence seq2) throws XQException {
    // The collator is resolved before the empty checks, so it is obtained even when the result
    // turns out empty.
    OraCollator collator = FNUtil.getCollator("http://www.w3.org/2005/xpath-functions/collation/codepoint",
        ctx.getDBCharSet());

    boolean retValue ;
    OXMLItem item1 = FNUtil.getEmptyOrSingleItem(seq1);

    // Returns before seq2 is read. For example, codepoint-equal((), "a") gives the empty sequence,
    // and so does codepoint-equal("a", ()).
    if (item1 == null) {
      return ctx.createSequence();
    }

    OXMLItem item2 = FNUtil.getEmptyOrSingleItem(seq2);

    if (item2 == null) {
      return ctx.createSequence();
    }

    // Compare based on 'Unicode code point' collation.
    int result = collator.compare(item1.getString(),item2.getString());
    // Only equality matters here. A comparison result of -3 or 5 both give false.
    retValue = (result == 0);

    OXMLSequence seq = ctx.createSequence();
    OXMLItem newItem = ctx.createItem();
    newItem.setBoolean(OXMLSequenceType.TBOOLEAN,retValue);
    seq.appendItem(newItem);
    return seq;
  }

 public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) throws XQException {
    if(args.length != 2) {
      throw new XQException("FORT0001");
    }
    return invoke(ctx,args[0],args[1]);
  }

}
