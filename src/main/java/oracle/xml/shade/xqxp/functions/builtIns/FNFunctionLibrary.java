/*
 * Registers the fn-namespace built-ins once, in a table keyed by name, "#" and arity, and answers
 * look-ups by name and argument count. Functions with their own class are added once per arity.
 * Generic FNCoreFunction entries are expanded over an inclusive arity range by core(). concat has
 * no fixed arity: getFunction builds an entry for each new argument count at or above its minimum
 * and caches it. The constructor fills the table, so it is complete before getInstance can return
 * the instance.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import java.util.Hashtable;

import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionLibrary;

/**
 * Singleton library of the built-in functions of the fn namespace
 * (http://www.w3.org/2005/xpath-functions), looked up by local name and number of
 * arguments. The functions hold no state, so one instance per name and arity is shared.
 */
public class FNFunctionLibrary extends OXMLFunctionLibrary
{
  private static final String FN_NS = "http://www.w3.org/2005/xpath-functions";

  /**
   * Created eagerly at class load, so every caller of getInstance shares one fully built table,
   * including the entries getFunction caches later.
   */
  private static FNFunctionLibrary singleton = new FNFunctionLibrary();

  // name + "#" + arity -> function
  private Hashtable functions = new Hashtable(128);
  // names of the functions taking any number of arguments from a minimum
  private Hashtable variadic = new Hashtable(4);

  private FNFunctionLibrary()
  {
    init();
  }

  private void init()
  {
    add(new BaseURI(0));
    add(new BaseURI(1));
    add(new CodepointEqual());
    add(new Compare(2));
    add(new Compare(3));
    add(new Contains(2));
    add(new Contains(3));
    add(new Not());
    add(new Number(0));
    add(new Number(1));
    add(new ResolveURI(1));
    add(new ResolveURI(2));
    add(new Round());
    add(new RoundHalfToEven(1));
    add(new RoundHalfToEven(2));
    add(new StartsWith(2));
    add(new StartsWith(3));
    add(new StringLength(0));
    add(new StringLength(1));
    add(new StringToCodepoints());
    add(new Subsequence(2));
    add(new Subsequence(3));
    add(new Substring(2));
    add(new Substring(3));
    add(new SubstringAfter(2));
    add(new SubstringAfter(3));
    add(new SubstringBefore(2));
    add(new SubstringBefore(3));
    add(new Timezone());
    add(new UpperCase());

    // Each core entry is one FNCoreFunction that carries the name, the operation id and one arity.
    core("string", FNCoreFunction.STRING, 0, 1);
    core("last", FNCoreFunction.LAST, 0, 0);
    core("position", FNCoreFunction.POSITION, 0, 0);
    core("true", FNCoreFunction.TRUE, 0, 0);
    core("false", FNCoreFunction.FALSE, 0, 0);
    core("boolean", FNCoreFunction.BOOLEAN, 1, 1);
    core("count", FNCoreFunction.COUNT, 1, 1);
    core("sum", FNCoreFunction.SUM, 1, 2);
    core("avg", FNCoreFunction.AVG, 1, 1);
    core("min", FNCoreFunction.MIN, 1, 1);
    core("max", FNCoreFunction.MAX, 1, 1);
    core("floor", FNCoreFunction.FLOOR, 1, 1);
    core("ceiling", FNCoreFunction.CEILING, 1, 1);
    core("abs", FNCoreFunction.ABS, 1, 1);
    core("name", FNCoreFunction.NAME, 0, 1);
    core("local-name", FNCoreFunction.LOCAL_NAME, 0, 1);
    core("namespace-uri", FNCoreFunction.NAMESPACE_URI, 0, 1);
    core("root", FNCoreFunction.ROOT, 0, 1);
    core("normalize-space", FNCoreFunction.NORMALIZE_SPACE, 0, 1);
    core("translate", FNCoreFunction.TRANSLATE, 3, 3);
    core("lang", FNCoreFunction.LANG, 1, 2);
    core("lower-case", FNCoreFunction.LOWER_CASE, 1, 1);
    core("ends-with", FNCoreFunction.ENDS_WITH, 2, 3);
    core("string-join", FNCoreFunction.STRING_JOIN, 2, 2);
    core("exists", FNCoreFunction.EXISTS, 1, 1);
    core("empty", FNCoreFunction.EMPTY, 1, 1);
    core("id", FNCoreFunction.ID, 1, 2);
    core("data", FNCoreFunction.DATA, 1, 1);
    core("reverse", FNCoreFunction.REVERSE, 1, 1);
    core("matches", FNCoreFunction.MATCHES, 2, 3);
    core("replace", FNCoreFunction.REPLACE, 3, 4);
    core("tokenize", FNCoreFunction.TOKENIZE, 2, 3);
    core("distinct-values", FNCoreFunction.DISTINCT_VALUES, 1, 1);
    core("current-dateTime", FNCoreFunction.CURRENT_DATETIME, 0, 0);
    core("current-date", FNCoreFunction.CURRENT_DATE, 0, 0);
    core("current-time", FNCoreFunction.CURRENT_TIME, 0, 0);
    // concat takes two or more arguments
    variadic.put("concat", new Integer(2));
  }

  private void add(OXMLFunction f)
  {
    // For example, Substring(3) is stored under "substring#3", if that is its name. A second add
    // with the same name and arity replaces the first.
    functions.put(f.getFunctionName() + "#" + f.getNumberArgs(), f);
  }

  private void core(String name, int id, int minArgs, int maxArgs)
  {
    // Both bounds are inclusive, so ("replace", 3, 4) stores replace#3 and replace#4, and min
    // equal to max stores one entry.
    for (int n = minArgs; n <= maxArgs; n++)
      add(new FNCoreFunction(name, id, n));
  }

  public static FNFunctionLibrary getInstance()
  {
    return singleton;
  }

  /**
   * The function of that name and arity, or null when the library has none.
   */
  public OXMLFunction getFunction(String funcName, int paramCount)
  {
    // An exact name-and-arity hit wins. Variadic names are consulted only when this misses.
    OXMLFunction f = (OXMLFunction)functions.get(funcName + "#" + paramCount);
    if (f == null)
    {
      Integer min = (Integer)variadic.get(funcName);
      // With concat's minimum of 2, a call with 1 argument stays null. A call with 5 arguments
      // gets a new entry.
      if (min != null && paramCount >= min.intValue())
      {
        // The operation id is CONCAT whatever funcName is. The result is stored under its key, so
        // the next look-up with that count hits the table directly.
        f = new FNCoreFunction(funcName, FNCoreFunction.CONCAT, paramCount);
        functions.put(funcName + "#" + paramCount, f);
      }
    }
    return f;
  }

  public String getNamespace()
  {
    return FN_NS;
  }
}
