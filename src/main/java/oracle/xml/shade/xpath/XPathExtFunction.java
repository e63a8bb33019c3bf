package oracle.xml.shade.xpath;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xslt.XSLException;

/**
 * A call to an extension function: a function from the function resolver of the JXPath context
 * or stylesheet, a Java method or constructor named by the namespace
 * http://www.oracle.com/XSL/Transform/java/<i>class</i> (the local name "new" calls a
 * constructor), or node-set() of the namespace http://www.oracle.com/XSL/Transform/java, which
 * turns a result tree fragment into a node-set.
 */
class XPathExtFunction extends XSLExprBase
{
  /**
   * The namespace of node-set(). A class name after one more "/" selects a Java class.
   */
  private static final String JAVA_NS = "http://www.oracle.com/XSL/Transform/java";

  String ns;
  String funcname;
  FastVector exprVector;
  // the resolved function, when the resolver supplied one
  OXMLFunction func;
  // the Java class for a Java extension call
  String className;

  /**
   * Returns null without consuming anything unless the token is 113 with function type 601.
   */
  static XSLExprBase parse(XSLParseString xps) throws XSLException, XQException
  {
    if (xps.peekToken() != 113 || xps.getFunctionType() != 601)
      return null;

    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    XPathExtFunction f = new XPathExtFunction();
    f.setCompatibilityFlags(xps.getXSLTVersion(), xps.isBackwardCompatibilityMode(),
                            xps.isForwardCompatibilityMode());

    xps.nextToken();
    f.ns = xps.getNamespace();
    f.funcname = xps.getLocalName();
    // the value may be of any type
    f.setExprType(16777214);

    if (cpe != null)
      cpe.reportEventsWithStringParam(302, 0, f.ns, f.funcname, null);

    // Arguments are read until token 26; each later argument must follow separator token 1.
    f.exprVector = new FastVector();
    if (xps.peekToken() != 26)
    {
      f.exprVector.addElement(ExprSingle.parse(xps));
      while (xps.peekToken() != 26)
      {
        // Only the separator token may come between arguments; any other token is error 1020.
        if (xps.nextToken() != 1)
          throw new XPathException(1020);
        f.exprVector.addElement(ExprSingle.parse(xps));
      }
    }
    xps.nextToken();     // the closing token 26

    // The argument count is part of the lookup, so f(a) and f(a, b) can resolve to different
    // functions.
    int nargs = f.exprVector.size();
    f.func = xps.getFunction(f.ns, f.funcname, nargs);
    if (f.func == null)
    {
      // With no resolved function, only two forms are accepted. One is a Java namespace:
      // ".../java/java.lang.Math" gives the class name "java.lang.Math". The other is node-set
      // with exactly one argument. Anything else fails at parse time with 1015.
      if (f.ns.startsWith(JAVA_NS + "/"))
        f.className = f.ns.substring(JAVA_NS.length() + 1);
      else if (!(f.ns.equals(JAVA_NS) && f.funcname.equals("node-set") && nargs == 1))
        throw new XPathException(1015, f.funcname);
    }

    // The end event comes after the arguments are parsed, so the events of nested calls fall
    // between this call's start and end events.
    if (cpe != null)
    {
      cpe.reportEventsNoParam(302, 1);
      cpe.reportEventsWithStringList(401, 2, f.ns, f.funcname, null,
                                     cpe.makeXSLExprBaseList(f.exprVector));
    }
    return f;
  }

  /**
   * Replaces each cacheable argument with its cached form. The call itself is never cached (see
   * canCacheExpr), so it still runs on each evaluation.
   */
  void cacheSubExpr() throws XQException
  {
    for (int i = 0; i < exprVector.size(); i++)
    {
      XSLExprBase expr = (XSLExprBase)exprVector.elementAt(i);
      if (expr.canCacheExpr())
        exprVector.setElementAt(expr.createCachedExpr(), i);
    }
  }

  /**
   * An extension function may have side effects, so its value is never cached.
   */
  boolean canCacheExpr()
  {
    return false;
  }

  public String getNormalizedExpr() throws XQException
  {
    StringBuffer sb = new StringBuffer();
    sb.append('{').append(ns).append('}').append(funcname).append('(');
    for (int i = 0; i < exprVector.size(); i++)
    {
      if (i > 0)
        sb.append(',');
      sb.append(((XSLExprBase)exprVector.elementAt(i)).getNormalizedExpr());
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * A flag below zero means not computed yet. The value is the OR of the arguments' flags and is
   * computed only once.
   */
  int checkPosLastFN()
  {
    if (flag < 0)
    {
      flag = 0;
      for (int i = 0; i < exprVector.size(); i++)
        flag |= ((XSLExprBase)exprVector.elementAt(i)).checkPosLastFN();
    }
    return flag;
  }

  public void evaluate(XPathRuntimeContext context) throws XSLException, XQException
  {
    context.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(),
                                  isForwardCompatibilityMode());
    int nargs = exprVector.size();
    OXMLSequence[] args = new OXMLSequence[nargs];
    for (int i = 0; i < nargs; i++)
    {
      ((XSLExprBase)exprVector.elementAt(i)).evaluate(context);
      // Each argument's value is taken from the top of the stack right after that argument is
      // evaluated, before the next one runs. All nargs values are popped together below.
      args[i] = context.peekExprValue();
      // each argument is read from its first item
      XPathSequence.restart(args[i]);
    }
    context.popExprValue(nargs);

    // The result is built apart from the stack: pushing resets the slots the arguments
    // still occupy.
    OXMLSequence result;
    if (func != null)
      result = func.invoke(context, args);
    else
    {
      result = new XPathSequence(context);
      // className is null only for node-set(), which parse accepted only with exactly one
      // argument, so args[0] exists.
      if (className == null)
        nodeSet(context, args[0], result);
      else
        callJava(args, result);
    }
    context.pushExprValue(result);

    // Predicates attached to the call filter the pushed result, not the arguments.
    if (predicates != null)
      filterPredicates(context);
  }

  /**
   * The argument sequences go to the helpers in a FastVector, in call order. "new" selects a
   * constructor of className; any other name selects a method.
   */
  private void callJava(OXMLSequence[] args, OXMLSequence result)
    throws XSLException, XQException
  {
    FastVector argsVect = new FastVector(args.length);
    for (int i = 0; i < args.length; i++)
      argsVect.addElement(args[i]);

    if (funcname.equals("new"))
    {
      Constructor cons = XSLExtFunctions.getConstructor(className, argsVect);
      XSLExtFunctions.callConstructor(cons, argsVect, result);
    }
    else
    {
      Method meth = XSLExtFunctions.getMethod(className, funcname, argsVect);
      // A static method is called through callStaticMethod, and any other method through
      // callMethod.
      if (Modifier.isStatic(meth.getModifiers()))
        XSLExtFunctions.callStaticMethod(meth, argsVect, result);
      else
        XSLExtFunctions.callMethod(meth, argsVect, result);
    }
  }

  /**
   * node-set(): a result tree fragment becomes a node-set holding its root node, so that its
   * content can be reached by paths; the nodes of a node-set are kept as they are.
   */
  private static void nodeSet(XPathRuntimeContext context, OXMLSequence arg,
                              OXMLSequence result)
    throws XSLException, XQException
  {
    // Every item must be a node backed by a DOM node. An atomic value raises 1036 with its lexical
    // value and the function name.
    while (arg.next())
    {
      OXMLItem value = arg.getItem();
      if (!value.isNode() || value.getNode() == null)
        throw new XPathException(1036, value.getLexicalValue(), "node-set");
      // a fresh item, so the result-tree mark of the argument is not carried over
      XPathItem item = context.allocItem();
      item.reset();
      item.setNode(value.getNode());
      result.appendItem(item);
    }
  }
}
