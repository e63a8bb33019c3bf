package oracle.xml.shade.xqxp.functions;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;

// ----------------------------------------------------------------------------------
/**
 *
 *  A function callable from XPath/XQuery: its name, arity and signature, and
 *  its body. Every function implements the array form of invoke; the forms
 *  with zero, one and two arguments pass their arguments to it unless a
 *  function overrides them with a faster path.
 *
 */
 // ----------------------------------------------------------------------------------
public abstract class OXMLFunction {

  /**
   * Subclasses must implement the array form of invoke, which every other form reaches unless
   * overridden.
   */
  protected OXMLFunction() {}

  /** The local name of the function. */
  public abstract String getFunctionName();

  /** The number of arguments of this form of the function. */
  public abstract int getNumberArgs();

  /** The static type of the result. */
  public abstract OXMLSequenceType getReturnType();

  /** The declared type of argument argNo (from 0), or null past the last argument. */
  public abstract OXMLSequenceType getArgType(int argNo);

  /** Calls the function with its arguments in args (null or empty for none). */
  public abstract OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    throws XQException;

  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException {
    // Passes an empty array rather than null, so the array form sees length 0.
    return invoke(context, new OXMLSequence[0]);
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
    throws XQException {
    // A null arg is still wrapped, so the array form sees one argument and its arity check still
    // matches.
    return invoke(context, new OXMLSequence[] { arg });
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg1,
                             OXMLSequence arg2) throws XQException {
    // As in the one-argument form, two slots are passed even when either of them is null.
    return invoke(context, new OXMLSequence[] { arg1, arg2 });
  }
}
