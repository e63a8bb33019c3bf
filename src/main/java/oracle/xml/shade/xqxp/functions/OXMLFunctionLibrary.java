package oracle.xml.shade.xqxp.functions;

// ----------------------------------------------------------------------------------
/**
 *
 *  A set of functions of one namespace, looked up by local name and number
 *  of arguments.
 *
 */
 // ----------------------------------------------------------------------------------
public abstract class OXMLFunctionLibrary {

  /**
   * Lookups match both name and paramCount, so one name may resolve to a different function for
   * each arity.
   */
  protected OXMLFunctionLibrary() {}

  /**
   * The function of that name taking paramCount arguments, or null when the library has
   * none.
   */
  public abstract OXMLFunction getFunction(String funcName, int paramCount);

  /** The namespace URI of the library's functions. */
  public abstract String getNamespace();
}
