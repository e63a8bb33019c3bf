/*
 * Compiles and runs XPath function calls for an XSLT processor. The static parse method reads a
 * call from an XSLParseString. A call either resolves to a library OXMLFunction with
 * type-converted arguments in exprVector, or keeps a special negative funcId whose arguments sit
 * in expr1 to expr3 or name1/nsname1. At run time evaluate either invokes the library function on
 * the value stack or runs the branch for funcId, and both paths apply any predicates afterwards.
 * Calls parsed in pattern mode for keys and IDs are renumbered so that matchPattern and
 * matchNodeList can test nodes against key tables and ID lookups.
 */
package oracle.xml.shade.xpath;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import javax.xml.shade.namespace.QName;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXSource;

import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionLibrary;
import oracle.xml.shade.xqxp.functions.builtIns.FNFunctionLibrary;
import oracle.xml.shade.xqxp.functions.builtIns.XDTFunctionLibrary;
import oracle.xml.shade.xqxp.functions.builtIns.XSFunctionLibrary;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLSortKey;
import oracle.xml.shade.xslt.XSLTContext;

public class XPathFunctionCall
    extends XSLExprBase
    implements XSLConstants, XSLExprConstants {


    /**
     * Set to -2 for calls resolved through a function library. Otherwise it holds the special id
     * that picks a branch in evaluate, matchPattern, matchNodeList and checkPosLastFN.
     */
    int    funcId;
    /**
     * Library function chosen by lookUp. evaluate invokes it whenever it is non-null, ahead of any
     * funcId branch.
     */
    OXMLFunction func;


    /**
     * In pattern mode for ids -56 and -55 this is the literal key value or ID string. When a
     * variable reference was parsed instead, it stays null until the first match, which fills it
     * in and keeps it for later matches.
     */
    String name1;
    /**
     * Key name used by pattern-mode key matching, built from a string literal with an empty
     * namespace.
     */
    NSName nsname1;
    /**
     * Fixed argument slots used only by calls that keep a special funcId. Each branch parses the
     * number of slots it needs, and unused ones stay null.
     */
    XSLExprBase expr1, expr2, expr3;
    /**
     * Arguments for library calls, possibly wrapped in conversion expressions; nargs counts them.
     * Also used by id -26, and by its pattern form -55, for its single argument.
     */
    FastVector  exprVector ;
    int         nargs ;
    /**
     * Only set for id -157, from the string literal argument, and returned as a QName item at
     * evaluation time.
     */
    QName xsqname = null;


    /**
     * Namespace resolver copied from the parser so that QName strings computed at run time (key,
     * sort key and function names) resolve against the declarations in scope at parse time.
     */
    NSResolver nsr;
    private boolean debug = false;

    /**
     * Returns null when the next token is not 113 or when the function type is not 600, which
     * leaves the call to another parser. Otherwise it consumes the whole call, including the token
     * it closes with, and returns a typed expression.
     */
    static XSLExprBase parse(XSLParseString parseString)
        throws XSLException, XQException {
        int curToken = parseString.peekToken();
        if (curToken != 113)
            return null;
        String localName = parseString.getLocalName();
        String namespace = parseString.getNamespace();



        // Marks the stylesheet as using last() whenever that local name is parsed, even before the
        // call is known to resolve.
        if (localName.equals("last")) {
            if (parseString.getStylesheet() != null)
                parseString.getStylesheet().setHasLastFN();
        }

        int functionId = -2;

        // only built-in functions are parsed here
        if (parseString.getFunctionType() != 600)
            return null;

        XPathCompileEvents oxe = parseString.getXPathCompileEvents();
        if (oxe != null)
        {
            oxe.reportEventsWithStringParam(108, 0, namespace, localName, null);
        }

        // True for version value 10, or for 20 when backward compatibility mode is on. It decides
        // which argument conversion scheme is used below.
        boolean backwardsCompat = ((parseString.getXSLTVersion() == 10) ||
                                   ((parseString.getXSLTVersion() == 20) &&
                                    parseString.isBackwardCompatibilityMode()))? true: false;
        // A special id from the functionnames table, or -2 for names handled through the function
        // libraries.
        functionId = parseString.lookUp(localName, XSLParseString.functionnames);

        // For version 10 only the empty namespace and the java extension namespace or its
        // subnamespaces are accepted; any other prefix fails with 1015.
        if ((parseString.getXSLTVersion() == 10) &&
            (namespace != "") &&
            (namespace != "http://www.oracle.com/XSL/Transform/java") &&
            !namespace.startsWith("http://www.oracle.com/XSL/Transform/java/"))
        {
            throw new XPathException(1015, localName);
        }


        // Under version 20 an unprefixed call defaults to the XPath functions namespace, so the
        // later library lookup searches that library alone instead of all three.
        if((parseString.getXSLTVersion() == 20) && (namespace == null || namespace.equals(""))){
        	namespace = "http://www.w3.org/2005/xpath-functions";
        }

        XPathFunctionCall fc = new XPathFunctionCall();
        fc.setCompatibilityFlags(parseString.getXSLTVersion(),
                                 parseString.isBackwardCompatibilityMode(),
                                 parseString.isForwardCompatibilityMode());
        parseString.nextToken();
        fc.nsr = parseString.nsr;

        // Id -157 keeps its special handling only under the XML Schema namespace. Elsewhere it
        // falls back to a library lookup by name.
        if(functionId == -157 && !namespace.equals("http://www.w3.org/2001/XMLSchema")){
        	functionId = -2;
        }
        
        // Outside backwards compatibility, ids -158, -159 and -23 called in the functions or XML
        // Schema namespace go through the library with typed arguments rather than the special
        // branches below.
        if((backwardsCompat == false) && (functionId == -158 ||
        									functionId == -159 || 
        									functionId == -23) &&
			(namespace.equals("http://www.w3.org/2005/xpath-functions") || 
			namespace.equals("http://www.w3.org/2001/XMLSchema"))){
			functionId = -2;
		}

        // Special ids parse their own arguments in the switch further down. Every other call
        // collects its arguments generically here.
        if (functionId != -2)
            fc.funcId = functionId;
        else {
            fc.nargs = 0;
            fc.exprVector = new FastVector();
            // Parses comma-free single expressions until token 26 is seen. Token 1 between
            // arguments is consumed, and a token 1 followed directly by 26 is rejected with a 1019
            // error reporting ')'.
            while (parseString.peekToken() != 26) {
                XSLExprBase rte = ExprSingle.parse(parseString);
                fc.exprVector.addElement(rte);

                fc.nargs++;
                if (parseString.peekToken() == 1) {
                    parseString.nextToken();
                    if (parseString.peekToken() == 26)
                        throw new XPathException(1019, ")",
                                                 parseString.getCurrentToken());

                }
            }

            // The library lookup uses the actual argument count, so a name that exists but not
            // with this arity fails with 1018.
            fc.func = lookUp(namespace, localName, fc.nargs);
            if (fc.func == null)
                throw new XPathException(1018, localName);

            // in backwards compatible mode the three-argument forms of
            // starts-with, contains, substring-before and substring-after are unknown functions
            if (fc.nargs > 0 && backwardsCompat) {

                if (fc.nargs == 3)
                    if ((localName.equals("starts-with") || localName.equals("substring-before") ||
                         localName.equals("substring-after") || localName.equals("contains")))
                        throw new XPathException(1018, localName);

                for (int i = 0; i< fc.nargs; i++) {
                    XSLExprBase rte = (XSLExprBase)fc.exprVector.elementAt(i);
                    OXMLSequenceType type = fc.func.getArgType(i);
                    if (type != OXMLSequenceType.ITEM_ZERO_OR_MORE) {
                        // For sum, the argument's type flags must share a bit with mask 0xa00000,
                        // which includes 2097152, the flag setExprType gives node types. Otherwise
                        // error 1038 is raised.
                        if ((localName.equals("sum")) && ((rte.exprType & 0xa00000) == 0))
                            throw new XPathException(1038, localName);

						// 2097150 is every atomic value flag from 2 to 1048576 in setExprType's
						// encoding. A constant that can be none of those cannot feed an atomic
						// parameter.
						if(!localName.equals("sum") && rte instanceof  XPathConstantExpr && type.isAnyAtomicType() && !rte.mayBeExprType(2097150)){
							throw new XPathException(1018, localName);
						}

						// 35651584 is 33554432 plus 2097152: the node value flag together with
						// setExprType's occurrence flag for occurrences 2 to 4. A node parameter
						// given an argument that can never be nodes is rejected.
						if(!localName.equals("sum") && type.isNodeType() && !rte.mayBeExprType(35651584)){
							throw new XPathException(1018, localName);
						}

                        // wrap the argument so that it is converted to the expected type
                        if (type.isOfType(OXMLSequenceType.TSTRING) ||
                            type.isOfType(OXMLSequenceType.TSTRING_ZERO_OR_ONE) ||
                            localName.equals("concat")) {

                            // Arguments already carrying flag 2 skip wrapping. Any other argument
                            // for a string parameter, or any argument of concat, gets a
                            // string-converting compatibility wrapper.
                            if(!rte.isExprType(2)){
                                XPathCompatibiltyExpr ce = new XPathCompatibiltyExpr(rte, true, false);
                                fc.exprVector.setElementAt(ce, i);
                            }
                        }
                        else if (type.isOfType(OXMLSequenceType.NUMERIC_ONE) ||
                                 type.isOfTypeIgnoreOccurence(OXMLSequenceType.NUMERIC_ZERO_OR_ONE)) {

                                // Numeric parameters accept flags 32, 16 or 1048576 directly. Any
                                // other argument gets a numeric compatibility wrapper.
                                if((!rte.isExprType(32) && !rte.isExprType(16)) && (!rte.isExprType(1048576))){
                                		XPathCompatibiltyExpr ce = new XPathCompatibiltyExpr(rte, true, true);
			                            fc.exprVector.setElementAt(ce, i);
                               }
                        }
                        else {
                          // Other parameter types use a compatibility wrapper when the occurrence
                          // is 2, and a plain XPathConvertAsExpr otherwise.
                          if (type.getOccurence() == 2) {
                                 XPathCompatibiltyExpr ce = new XPathCompatibiltyExpr(rte, type);
                                 fc.exprVector.setElementAt(ce, i);
                           }
                          else {
                                  XPathConvertAsExpr ce = new XPathConvertAsExpr(rte, type);
                                  fc.exprVector.setElementAt(ce, i);
                           }

                        }
                    }
                }
            }
            else if (fc.nargs > 0) {
                // Outside backwards compatibility, every argument whose parameter is not
                // ITEM_ZERO_OR_MORE is wrapped in XPathConvertAsExpr for the declared type, with
                // no extra checks.
                for (int i = 0; i< fc.nargs; i++) {
                     XSLExprBase rte = (XSLExprBase)fc.exprVector.elementAt(i);
                     OXMLSequenceType type = fc.func.getArgType(i);
					 if(type != OXMLSequenceType.ITEM_ZERO_OR_MORE){
                      XPathConvertAsExpr ce = new XPathConvertAsExpr(rte, type);
                      fc.exprVector.setElementAt(ce, i);
					 }
                }
            }

            if (fc.func == null && functionId == -2)
                throw new XPathException(1015, localName);

            // The call's static type comes from the function's declared return type, converted to
            // flags by setExprType below.
            setExprType(fc, fc.func.getReturnType());

        }

        // Reports the argument list to the compile event listener. For special ids exprVector may
        // still be null here, because their arguments are parsed afterwards.
        if (oxe != null) {
          oxe.reportEventsWithStringList (401, 2, namespace, localName, null,
              oxe.makeXSLExprBaseList(fc.exprVector));
          }

        // Per-id static type and argument parsing for calls that kept a special funcId. For
        // library calls funcId is -2, which falls through to default.
        switch (functionId) {
        case -204:
            fc.setExprType(2097150);
            break;
        case -203:
            fc.setExprType(35651584);
            break;
        case -202:
	    fc.setExprType(35651584);
	    // Id -202 needs exactly two arguments, and the token after the first must be 1. It
	    // evaluates later through evaluateSortFN.
	    fc.expr1 = ExprSingle.parse(parseString);
	    if (parseString.nextToken() != 1)
              throw new XPathException("sort function must take 2 parameters");
      fc.expr2     = ExprSingle.parse(parseString);
            break;
        case -201:
            // 33554434 is value flag 2 with the occurrence flag 33554432. The second argument of
            // id -201 is optional and supplies the encoding.
            fc.setExprType(33554434);

            fc.expr1 = ExprSingle.parse(parseString);
            if (parseString.peekToken() == 1) {
              parseString.nextToken();
              fc.expr2 = ExprSingle.parse(parseString);

            }
            break;
        case -159:
        case -158:
            // Both ids produce value flag 4 from one argument. In evaluate, -159 yields the
            // argument's boolean value and -158 its negation.
            fc.setExprType(4);
            fc.expr1 = ExprSingle.parse(parseString);
            break;
        case -157:
            // Checked again even though earlier code already turned -157 outside the XML Schema
            // namespace into -2.
            if (!namespace.equals("http://www.w3.org/2001/XMLSchema"))
                throw new XPathException(1018, localName);
            // 17039360 is 16777216, the exactly-one occurrence flag, plus 262144, the value flag
            // for primitive id 18. The single argument must be a string literal of type 303.
            fc.setExprType(17039360);
            if (parseString.nextToken() == 109 && parseString.getLiteralType() == 303) {
                fc.xsqname = new QName(parseString.getLiteralValue());
                break;
            }
            throw new XPathException(1018, localName);
        case -156:
            fc.setExprType(35651584);
            break;
        case -114:
        case -113:
            // Ids -114 and -113 take one argument and return a string looked up from the unparsed
            // entities of the context node's source.
            fc.setExprType(2);
            fc.expr1 = ExprSingle.parse(parseString);
            break;
            case -112:
                fc.setExprType(4);
                fc.expr1 = ExprSingle.parse(parseString);
                break;
            case -111:
                fc.setExprType(4);
                fc.expr1 = ExprSingle.parse(parseString);
                if (parseString.peekToken() == 1) {
                    parseString.nextToken();
                    fc.expr2 = ExprSingle.parse(parseString);
                }
                break;
            case -110:
                fc.setExprType(2);
                fc.expr1 = ExprSingle.parse(parseString);
                break;
        case -99:
            fc.setExprType(2);
            fc.expr1 = ExprSingle.parse(parseString);
            // Id -99 takes two arguments, or three with a third naming a decimal format; the error
            // for a missing separator names format-number.
            if (parseString.nextToken() != 1)
                throw new XPathException(1018, "format-number");
            fc.expr2 = ExprSingle.parse(parseString);
            if (parseString.peekToken() != 26) {
                if (parseString.nextToken() != 1)
                    throw new XPathException(1018, "format-number");
                fc.expr3 = ExprSingle.parse(parseString);
            }
            break;
            case -35:
                fc.setExprType(2);
                // Id -35 takes an optional node-set argument. With no argument, evaluation uses
                // the context node.
                if (parseString.peekToken() != 26)
                    fc.expr1 = XSLNodeSetExpr.parse(parseString);
                break;
        case -30:
            fc.setExprType(35651584);
            fc.expr1 = ExprSingle.parse(parseString);
            // Id -30 takes one or two arguments. The second supplies the node whose system id
            // becomes the base URL.
            if (parseString.peekToken() == 1) {
                parseString.nextToken();
                fc.expr2 = ExprSingle.parse(parseString);
            }
            break;
        case -28:
            fc.setExprType(35651584);
            // In pattern mode the key name must be a string literal. The value must be a literal
            // under version 10, while later versions also accept a variable reference. Var
            // restriction is lifted only while that reference is parsed and then restored.
            if (parseString.isPattern()) {
                if (parseString.nextToken() != 109 && parseString.getLiteralType() != 303)
                    throw new XPathException(1017, "Key",
                                             parseString.getCurrentToken());
                fc.nsname1 = new NSNameImpl("", parseString.getLiteralValue(), "");

                if (parseString.nextToken() != 1)
                    throw new XPathException(1018, "Key");


                if (parseString.getXSLTVersion() == 10) {
                    if (parseString.nextToken() != 109 &&
                        parseString.getLiteralType() != 303)
                        throw new XPathException(1017, "Key", parseString.getCurrentToken());
                    fc.name1 = parseString.getLiteralValue();
                }
                else {
                    int nextToken = parseString.peekToken();
                    if (nextToken == 109 && parseString.getLiteralType() == 303) {
                        parseString.nextToken();
                        fc.name1 = parseString.getLiteralValue();
                    }
                    else if (nextToken == 7) {
                        boolean restricted = parseString.isVarRestricted();
                        parseString.setVarRestricted(false);
                        fc.expr2 = XPathVarReference.parse(parseString);
                        parseString.setVarRestricted(restricted);
                        if (fc.expr2 == null)
                            throw new XPathException(1051);
                    }
                    else
                        throw new XPathException(1051);
                }
                // Renumbering to -56 sends pattern use of this call to the key branches of
                // matchPattern and matchNodeList instead of evaluate's -28 branch.
                fc.funcId = -56;
            }
            else {
                // Outside patterns both arguments are general expressions. evaluate resolves the
                // first as a QName and treats the second as the key value or values.
                fc.expr1 = ExprSingle.parse(parseString);
                if (parseString.nextToken() != 1)
                    throw new XPathException(1018, "Key");
                fc.expr2 = ExprSingle.parse(parseString);
            }
            break;
        case -26:
            fc.setExprType(35651584);
            fc.exprVector = new FastVector();
            // Pattern mode mirrors the key case but has one argument: a literal into name1 or a
            // variable reference in exprVector. The call is then renumbered -55.
            if (parseString.isPattern()) {

                if (parseString.getXSLTVersion() == 10) {
                    if (parseString.nextToken() != 109 &&
                        parseString.getLiteralType() != 303)
                        throw new XPathException(1017, "ID", parseString.getCurrentToken());
                    fc.name1 = parseString.getLiteralValue();
                }
                else {
                    int nextToken = parseString.peekToken();
                    if (nextToken == 109 && parseString.getLiteralType() == 303) {
                        parseString.nextToken();
                        fc.name1 = parseString.getLiteralValue();
                    }
                    else if (nextToken == 7) {
                        boolean restricted = parseString.isVarRestricted();
                        parseString.setVarRestricted(false);
                        fc.exprVector.addElement(XPathVarReference.parse(parseString));
                        fc.nargs++;
                        parseString.setVarRestricted(restricted);
                        if (fc.exprVector.elementAt(0) == null)
                            throw new XPathException(1051);
                    }
                    else
                        throw new XPathException(1051);

                }
                fc.funcId = -55;
            }
            else {
                // Outside patterns the argument is converted to the type that id's one-argument
                // library signature expects.
                fc.func = lookUp("", "id", 1);
                OXMLSequenceType type = fc.func.getArgType(0);
                XSLExprBase rte  = ExprSingle.parse(parseString);
                XPathConvertAsExpr ce = new XPathConvertAsExpr(rte, type);
                fc.exprVector.addElement(ce);
                fc.nargs++;
            }
            // Resolves the library function for the namespace, name and nargs collected above.
            // Whenever it is non-null, evaluate uses the library path.
            fc.func = lookUp(namespace, localName, fc.nargs);
            break;
        case -24:
            fc.setExprType(16);
            break;
        case -23:
        	fc.setExprType(16);
        	fc.expr1 = XSLNodeSetExpr.parse(parseString);
            // The argument must share a bit with mask 0xa00000, which includes the node flag, or
            // error 1038 is raised. The argument is then given a for-each evaluation hint.
            if((fc.expr1.exprType & 0xa00000) == 0)
                throw new XPathException(1038, localName);

            fc.expr1.setEvaluationHints("for-each", Boolean.TRUE);
        	break;
        default:
            break;
          }
        // Every form must end with token 26. Anything left before it, such as an extra argument to
        // a fixed-arity special id, fails with 1019.
        if (parseString.nextToken() != 26) {

        	 throw new XPathException(1019, ")",
                                      parseString.getCurrentToken());

        }
        // If the call as a whole cannot be cached, whichever argument subtrees can be cached are
        // cached individually.
        if (parseString.isCachingExpr()) {
        	if(!fc.canCacheExpr())
        		fc.cacheSubExpr();
        }

        if (oxe != null)
          oxe.reportEventsNoParam (108, 1);

        return fc;
    }


    /**
     * An empty namespace is searched in the FN, XDT and XS libraries in that order, and the first
     * match by name and arity wins. Any other namespace must equal one library's namespace
     * exactly, or null is returned.
     */
    private static OXMLFunction lookUp(String namespace, String name, int nargs) {
        OXMLFunctionLibrary lib = null;
        OXMLFunction function = null;

        if (namespace == "") {
            function = FNFunctionLibrary.getInstance().getFunction(name, nargs);
            if (function == null) {
                function = XDTFunctionLibrary.getInstance().getFunction(name, nargs);
                if (function == null)
                    function = XSFunctionLibrary.getInstance().getFunction(name, nargs);
            }
        }
        else {

            lib = FNFunctionLibrary.getInstance();

            if (!lib.getNamespace().equals(namespace)) {
                lib = XDTFunctionLibrary.getInstance();
                if (!lib.getNamespace().equals(namespace)) {
                    lib = XSFunctionLibrary.getInstance();
                    if (!lib.getNamespace().equals(namespace)) {
                        return null;
                    }
                }
            }
            function = lib.getFunction(name, nargs);
        }
        return function;
    }

    /**
     * Builds subsequence(argExpr, 1, 1), which selects at most the first item of the argument,
     * using the three-argument function with empty-namespace lookup and no type wrapping of the
     * arguments.
     */
    private static XPathFunctionCall createFNSubsequence(XSLParseString parseString, XSLExprBase argExpr){
        XPathFunctionCall fc = new XPathFunctionCall();
        fc.func = lookUp("", "subsequence", 3);
        fc.nargs =3;
        fc.funcId = -2;
        fc.exprVector = new FastVector(3);
        fc.exprVector.addElement(argExpr);
                fc.exprVector.addElement(createXPathConstantExprFor1());
        fc.exprVector.addElement(createXPathConstantExprFor1());
        fc.nsr = parseString.nsr;
        return fc;

    }
    /**
     * The constant holds the double 1.0. Its normalized text is the quoted string "1", which is
     * what appears in getNormalizedExpr keys.
     */
    private static XPathConstantExpr createXPathConstantExprFor1(){
            XPathConstantExpr expr = new XPathConstantExpr();
            expr.priExprValue.setDouble(OXMLSequenceType.TDOUBLE, 1.0);
            expr.normalizedStr = "\"1\"";
            return expr;
    }
    /**
     * Wraps argExpr in a call to the one-argument library function with the given name. As in
     * createFNSubsequence, the argument is not converted to the parameter type.
     */
    private static XPathFunctionCall createFNWithSingleArg(String name, XSLParseString parseString, XSLExprBase argExpr){
        XPathFunctionCall fc = new XPathFunctionCall();
        fc.func = lookUp("", name, 1);
        fc.nargs =1;
        fc.funcId = -2;
        fc.exprVector = new FastVector(1);
        fc.exprVector.addElement(argExpr);
        fc.nsr = parseString.nsr;
        return fc;
    }

    @Override
      void cacheSubExpr() throws XQException {
        if (expr1 != null && expr1.canCacheExpr())
            expr1 = expr1.createCachedExpr();

        if (expr2 != null && expr2.canCacheExpr())
            expr2 = expr2.createCachedExpr();

        if (expr3 != null && expr3.canCacheExpr())
            expr3 = expr3.createCachedExpr();

        if (exprVector != null) {
            XSLExprBase rte;
            for (int i = 0; i< nargs; i++) {
                 rte = (XSLExprBase)exprVector.elementAt(i);
                 if (rte.canCacheExpr()) {
                     rte = rte.createCachedExpr();
                      exprVector.setElementAt(rte, i);
                 }
            }
        }
    }

    @Override
    boolean canCacheExpr() {

        if (expr1 == null && expr2 == null && expr3 == null && exprVector == null)
            return false;

        if (expr1 != null)
            if (!expr1.canCacheExpr())
                return false;

        if (expr2 != null)
            if (!expr2.canCacheExpr())
                return false;

        if (expr3 != null)
            if (!expr3.canCacheExpr())
                return false;
        if (exprVector != null) {
            XSLExprBase rte;
            for (int i = 0; i< nargs; i++) {
                 rte = (XSLExprBase)exprVector.elementAt(i);
                 if (!rte.canCacheExpr())
                      return false;
            }
        }
        return true;
    }



    @Override
    public String getNormalizedExpr() throws XQException {
       // The key starts with funcId, followed by the function's class and name for library-resolved
       // calls. For example, a call with id -24 and no arguments normalizes to "-24()".
       String normalizedExpr =  funcId + (func != null ? func.getClass().getName() + ":" + func.getFunctionName() : "") + "(";
        // Fixed slots come first, then the vector arguments, separated by commas. Predicates are
        // appended after the closing parenthesis, so calls that differ only in predicates get
        // different keys.
        if (expr1 != null)
            normalizedExpr += expr1.getNormalizedExpr();
        if (expr2 != null)
            normalizedExpr += "," + expr2.getNormalizedExpr();
        if (expr3 != null)
            normalizedExpr += "," + expr3.getNormalizedExpr();
        if (exprVector != null) {
            XSLExprBase rte;
            for (int i = 0; i< nargs; i++) {
                 rte = (XSLExprBase)exprVector.elementAt(i);
                 if (i == 0)
                  normalizedExpr += rte.getNormalizedExpr();
                 else
                   normalizedExpr += "," + rte.getNormalizedExpr();
            }
        }
        normalizedExpr += ")";
        if(predicates!=null)
            normalizedExpr += predicates.getNormalizedExpr();
        return normalizedExpr;
    }


    @Override
    public void evaluate(XPathRuntimeContext context)
        throws XSLException, XQException {
        context.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(),
                                      isForwardCompatibilityMode());
        if (func != null) {
            switch (nargs) {
            case 0:
                // Each case evaluates the arguments, which pushes their values, takes references
                // to them, and removes them from the stack before pushing the function's result.
                // This leaves the stack one entry taller.
                context.pushExprValue (func.invoke(context));
                break;
            case 1:
                ((XSLExprBase)exprVector.elementAt(0)).evaluate(context);
                OXMLSequence ops1 = context.popExprValue();
                context.pushExprValue(func.invoke(context, ops1));
                break;
            case 2:
                ((XSLExprBase)exprVector.elementAt(0)).evaluate(context);
                // Both values are peeked before a single popExprValue(2), so the first argument's
                // sequence is still held when it goes to invoke.
                ops1 = context.peekExprValue();
                ((XSLExprBase)exprVector.elementAt(1)).evaluate(context);
                OXMLSequence ops2 = context.peekExprValue();
                context.popExprValue(2);
                context.pushExprValue(func.invoke(context, ops1, ops2));
                break;
            default:
                // With three or more arguments, each value is restarted after being peeked so the
                // function iterates it from the beginning. All are then popped at once; for
                // example, nargs 3 pops three entries.
                OXMLSequence[] opsArr = new XPathSequence[nargs];
                for (int i =0 ; i < nargs; i++) {
                    ((XSLExprBase)exprVector.elementAt(i)).evaluate(context);
                    opsArr[i] = context.peekExprValue();
                    XPathSequence.restart(opsArr[i]);
                }
                context.popExprValue(nargs);
                context.pushExprValue(func.invoke(context, opsArr));
                break;
            }

            if (predicates != null)
                filterPredicates(context);
            return;
        }

        // The special branches write into a fresh result sequence pushed now. Any sequences they
        // evaluate along the way are pushed above it and must be popped before the branch ends.
        OXMLSequence seq = context.pushExprValue();
        XMLNode ctx = context.getContextNode();

switch (funcId) {
        case -30:
            evaluateDocumentFN ((XSLTContext)context, seq);
            break;
        case -201:
        	evaluateUnparsedTextFN (context, seq);
  break;
        case -28: {
            // The key name is resolved with the parse-time resolver. A node-sequence value looks
            // up each node's text as a separate key value and merges the results in node order.
            // Any other value is used as one string.
            NSNameImpl nname = XPathSequence.resolveQname(expr1.getStringValue(context), nsr);
            expr2.evaluate(context);
            OXMLSequence seq2 = context.peekExprValue();
            if (seq2.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
                while (seq2.next()) {
                    String attrValue = seq2.getItem().getNode().getText();
                    OXMLSequence keyseq = ((XSLTContext)context).getKeyNodes(nname, attrValue, ctx);
                    // A clone of each key result is merged, so iteration during the merge works on
                    // a copy rather than on the sequence getKeyNodes returned.
                    XPathSequence.mergeNodeSequence(seq, (OXMLSequence)keyseq.clone());
                }
            }
            else {
                String attrValue = XPathSequence.getStringValue(seq2);
                XPathSequence.concatSequence(seq, (OXMLSequence)((XSLTContext)context).getKeyNodes(nname, attrValue, ctx).clone());
            }
            context.popExprValue();
            break;
        }
        case -23: {
            int nnodes = 0;
	    // While streaming, a streamable argument is counted by stepping through it. Otherwise the
	    // fully evaluated sequence's length is used. Either way the argument is popped before the
	    // count is stored.
	    if (expr1.isStreamable() && context.isStreaming()) {
		expr1.streamingEvaluate(context);
		OXMLSequence ss = context.peekExprValue();
                while(ss.next())
                    nnodes++;
		context.popExprValue ();
	    }
	    else {
		expr1.evaluate(context);
		nnodes = XPathSequence.getLength(context.popExprValue());
	    }
            XPathSequence.setNumberValue(seq, nnodes);
            break;
        }
        case -24:
            // Returns the context position as a number.
            XPathSequence.setNumberValue(seq, context.getContextPosition());
            break;
        case -159:
            XPathSequence.setBooleanValue(seq, expr1.testBooleanExpr(context));
            break;
        case -158:
            XPathSequence.setBooleanValue(seq, !expr1.testBooleanExpr(context));
            break;
        case -156:
            // Returns the context's current node, which may differ from the context node inside
            // predicates.
            XPathSequence.addNode(seq, context.getCurrentNode());
            break;
        case -114:
            // Looks up the unparsed entity named by the argument in the source document that
            // contains the context node.
            XPathSequence.setStringValue(seq,
                    context.getSrcContext(ctx).getUnparsedEntityPublicId(expr1.getStringValue(context)));
            break;
        case -113:
            XPathSequence.setStringValue(seq,
                    context.getSrcContext(ctx).getUnparsedEntityUri(expr1.getStringValue(context)));
            break;

        case -35:
            // Returns the unique id of the argument's first node, an empty string when the
            // argument is empty, or the context node's id when no argument was given.
            if (expr1 != null) {
                expr1.evaluate(context);
                OXMLSequence nodeseq = context.popExprValue();
                if (nodeseq.next()) {
                    XMLNode node = XPathSequence.nextNode(nodeseq);
                    XPathSequence.setStringValue(seq, node.getUniqueId());
                }
                else
                    XPathSequence.setStringValue(seq, "");
            }
            else
                XPathSequence.setStringValue(seq, ctx.getUniqueId());
            break;
        case -110: {
            // The string result defaults to empty. Known local names in the XSLT namespace get
            // fixed values: version yields the number 2.0 and the other names yield strings. Names
            // in other namespaces stay empty.
            NSNameImpl nname = XPathSequence.resolveQname(expr1.getStringValue(context), nsr);
            XPathSequence.setStringValue(seq, "");
            if(nname.getNamespace().equals("http://www.w3.org/1999/XSL/Transform")){
              if(nname.getLocalName().equals("version"))
           XPathSequence.setNumberValue(seq, 2.0);
           else if(nname.getLocalName().equals("vendor"))
           XPathSequence.setStringValue(seq, "Oracle Corporation.");
           else if(nname.getLocalName().equals("vendor-url"))
           XPathSequence.setStringValue(seq, "http://www.oracle.com");
           else if(nname.getLocalName().equals("product-name"))
           XPathSequence.setStringValue(seq, XMLParser.getReleaseVersion());
           else if(nname.getLocalName().equals("product-version"))
           XPathSequence.setStringValue(seq, XMLParser.getReleaseVersion());
           else if(nname.getLocalName().equals("is-schema-aware"))
           XPathSequence.setStringValue(seq, "no");
           else if(nname.getLocalName().equals("supports-serialization"))
           XPathSequence.setStringValue(seq, "yes");
           else if(nname.getLocalName().equals("supports-backwards-compatibility"))
           XPathSequence.setStringValue(seq, "yes");
           else
           XPathSequence.setStringValue(seq, "");
            }
           break;
        }
           
        case -111: {
            NSNameImpl nname = XPathSequence.resolveQname(expr1.getStringValue(context), nsr);
            // With no second argument the arity is 0. A fractional value is truncated by intValue;
            // for example, 2.7 checks arity 2.
            double arity = 0.0;
            if (expr2 != null)
                arity = expr2.getNumberValue(context);

            // A user-defined stylesheet function with this name answers true whatever the
            // requested arity.
            if (((XSLTContext)context).xsl.getUserDefinedFunctionFromPool(nname) != null)
                XPathSequence.setBooleanValue(seq, true);
            else {
                String namespace = nname.getNamespace();
                if (namespace != null) {
                    namespace = namespace.intern();
                    // Namespaces are interned so they can be compared by identity with the
                    // literals. In the java extension namespace only node-set is reported. Under
                    // its subnamespaces, checkMethod is given the text after the prefix together
                    // with the local name.
                    if (namespace == "http://www.oracle.com/XSL/Transform/java")
                        if (nname.getLocalName() == "node-set")
                            XPathSequence.setBooleanValue(seq, true);
                        else
                            XPathSequence.setBooleanValue(seq, false);
                    else if (namespace.startsWith("http://www.oracle.com/XSL/Transform/java/"))
                        XPathSequence.setBooleanValue(seq, XSLExtFunctions.checkMethod
                                              (nname.getNamespace().substring("http://www.oracle.com/XSL/Transform/java/".length()),
                                               nname.getLocalName()));
                    else if (namespace == "")
                      if (lookUpXPath10Fn(nname.getLocalName()) == true)
                        XPathSequence.setBooleanValue(seq, true);
                      else if (XSLParseString.functionnames.get(nname.getLocalName()) == null)
                      {
                        if (lookUp(nname.getNamespace(), nname.getLocalName(), new Double(arity).intValue()) != null)
                          XPathSequence.setBooleanValue(seq, true);
                        else
                          XPathSequence.setBooleanValue(seq, false);
                      }
                      else
                        XPathSequence.setBooleanValue(seq, true);
                    else
                        XPathSequence.setBooleanValue(seq, false);
                }
                else
                    XPathSequence.setBooleanValue(seq, false);
            }
            break;
        }
        case -157: {
            // Emits the QName stored at parse time, so no argument is evaluated at run time.
            XPathItem item = context.allocItem();
            item.setQName(OXMLSequenceType.TQNAME, xsqname);
            seq.appendItem(item);
            break;
        }
        case -112: {
            // Reports element availability. In the java extension namespace only output is true;
            // in the XSLT namespace a name must be in xsltinss. An unresolved namespace yields
            // false.
            NSNameImpl nname = XPathSequence.resolveQname(expr1.getStringValue(context), nsr);
            String namespace = nname.getNamespace();
            if (namespace != null) {
                namespace = namespace.intern();
                if (namespace == "http://www.oracle.com/XSL/Transform/java")
                {
                    if (nname.getLocalName() == "output")
                        XPathSequence.setBooleanValue(seq, true);
                    else
                        XPathSequence.setBooleanValue(seq, false);
                }
                else if (namespace == "http://www.w3.org/1999/XSL/Transform")
                {
                    if (isXSLInstruction(nname.getLocalName()))
                      XPathSequence.setBooleanValue(seq, true);
                    else
                      XPathSequence.setBooleanValue(seq, false);
                }
            }
            else
                XPathSequence.setBooleanValue(seq, false);

            break;
        }
        case -99: {
            DecimalFormatSymbols decSymbl = null;
            double value = expr1.getNumberValue(context);
            String decimalString = expr2.getStringValue(context);

            // A named decimal format is resolved as a QName against the context node, or its
            // parent when the context node is not an element. The format's symbols then come from
            // the XSLT context.
            if (expr3 != null) {
                String qName = expr3.getStringValue(context);
                XMLElement el;
                if (ctx instanceof XMLElement)
                    el = (XMLElement)ctx;
                else
                    el = (XMLElement)ctx.getParentNode();
                NSNameImpl qn = XPathSequence.resolveQname(qName, el);
                decSymbl = ((XSLTContext)context).getDecimalFormat(qn);
            }
            else {
                // Without a format name the stylesheet's default decimal format is used when the
                // context is an XSLTContext, falling back to the context's own symbols.
                if (context instanceof XSLTContext)
                    decSymbl = ((XSLTContext)context).getDecimalFormat();
                if (decSymbl == null)
                    decSymbl = context.getDecimalFormatSymbols();
            }

            // The context's shared DecimalFormat is changed with these symbols and a pattern read
            // in their localized form. It is reset from the context locale right after formatting,
            // so the next user of the formatter does not inherit this call's pattern.
            DecimalFormat df = context.getNumberFormat();
            df.setDecimalFormatSymbols(decSymbl);
            df.applyLocalizedPattern(decimalString);
            XPathSequence.setStringValue(seq, df.format(value));
            context.setNumberFormat(context.getDecimalFormatLocale());
            break;
        }
        case -204: {

            XPathItem gItem = null;
            // Inside a sorting group the key is read at that group's nesting level; otherwise from
            // the current grouping. The result holds a copy of the key item, or is empty when none
            // is set.
            if(((XSLTContext)context).isSortingGroup()){
              int level =((XSLTContext)context).getSortingGrpIdx();
              gItem = ((XSLTContext)context).peekCurrentGroupingKey(level);
            }else{
              gItem = ((XSLTContext)context).peekCurrentGroupingKey();
            }
            seq.reset();
            if(gItem != null)
              seq.appendItem(gItem.copy());
            break;
        }
        
      case -202: {
        evaluateSortFN((XSLTContext)context, seq);
        break;
        } 
        case -203: {

          XPathSequence seq3 = null;

          // The current group's nodes are taken from the sorting group at its level or from the
          // top grouping entry. A paged node list is restarted and shared; otherwise a clone is
          // iterated so the group's own sequence keeps its position.
          if(((XSLTContext)context).isSortingGroup()){
            int level =((XSLTContext)context).getSortingGrpIdx();
            seq3 = (XPathSequence)((XSLTContext)context).getSortingGroupData(level);
          }else{
            seq3 = (XPathSequence)((XSLTContext)context).peekExprValue4Grouping();
          }
            if(seq3.pagedNodeList != null){
            seq3.pagedNodeList.start();
            ((XPathSequence)seq).setPagedNodeList(seq3.pagedNodeList);
        } else {
            XPathSequence seqclone=(XPathSequence)seq3.clone();
            while (seqclone.next()) {

              XMLNode n1 = XPathSequence.nextNode(seqclone);
              if(debug) try { n1.print(System.out); } catch(IOException e) {};
              XPathSequence.addNode(seq, n1);
    
            }
        }
        break;

        }
        default:
            break;
        }
        if (predicates != null)
            filterPredicates(context);
    }

    /**
     * Local names in the XSLT namespace that element-available reports as present, read through
     * isXSLInstruction.
     */
    private static HashMap<String,Boolean> xsltinss = new HashMap<String,Boolean>();

    static {
        // XSLT instruction names reported by element-available()
        xsltinss.put("document", true);
        xsltinss.put("element", true);
        xsltinss.put("attribute", true);
        xsltinss.put("processing-instruction", true);
        xsltinss.put("comment", true);
        xsltinss.put("value-of", true);
        xsltinss.put("text", true);
        xsltinss.put("namespace", true);
        xsltinss.put("sequence", true);
        xsltinss.put("if", true);
        xsltinss.put("choose", true);
        xsltinss.put("for-each", true);
        xsltinss.put("for-each-group", true);
        xsltinss.put("apply-templates", true);
        xsltinss.put("apply-imports", true);
        xsltinss.put("call-template", true);
        xsltinss.put("variable", true);
        xsltinss.put("param", true);
        xsltinss.put("number", true);
        xsltinss.put("message", true);
        xsltinss.put("result-document", true);
        xsltinss.put("next-match", true);
        xsltinss.put("copy", true);
        xsltinss.put("copy-of", true);
        xsltinss.put("when", true);
        xsltinss.put("otherwise", true);
        xsltinss.put("perform-sort", true);
        xsltinss.put("fallback", true);
    }

    /**
     * Names absent from the map give null and therefore false.
     */
    private static boolean isXSLInstruction(String localName) {
        Boolean isXslIns = xsltinss.get(localName);
        if (isXslIns != null && isXslIns.booleanValue())
            return  true;
        else
            return false;
    }

    /**
     * The first argument names a sort key, resolved as a QName with the parse-time resolver; an
     * unknown key fails with 1052. The node sequence from the second argument is sorted in place
     * on the stack, merged into the result, then popped.
     */
    private void evaluateSortFN( XSLTContext context, OXMLSequence seq) throws XSLException, XQException {
      	String key = expr1.getStringValue(context);
      	NSNameImpl key_name = XPathSequence.resolveQname(key, nsr);

        XSLSortKey skey = context.xsl.getSortKey(key_name);
        if (skey == null)
          throw new XPathException(1052, key);

        expr2.evaluate(context);
        skey.getSortNode().sortNodes(context);
        XPathSequence.mergeSequence(seq, context.peekExprValue());
        context.popExprValue();
    }

    /**
     * Loads documents for id -30. The first argument stays on the stack until the end, and the
     * base URL comes from the second argument's first node or from the context's base URL. Each
     * URI goes to the URIResolver first. It then checks the context's document cache, and only
     * then parses the document and registers it.
     */
    private void evaluateDocumentFN( XSLTContext context, OXMLSequence seq) throws XSLException, XQException {
      URL baseURL = null;
      String msysid = null;
      URL msysURL;

      expr1.evaluate(context);
      OXMLSequence args = context.peekExprValue();
      URIResolver emuResolver = context.getURIResolver();
      DOMParser parser = context.getParser();
      int flag = 0;
      if(expr2 != null) {
        expr2.evaluate(context);
        OXMLSequence args2 = context.popExprValue();
        // Only the system id of the second argument's first node is used. A non-node second
        // argument leaves the stylesheet's base URL in force.
        if(args2.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
              if(args2.next())
            msysid = args2.getItem().getNode().getSystemId();
        }
      }
      try {
          if(msysid != null){
            msysURL = new URL(msysid);
          }else{
            // the location of the stylesheet being executed
            msysURL = context.getBaseURL();
          }
          if (msysURL != null)
            baseURL = msysURL;
        } catch (Exception ex) {
            // Covers a malformed system id. The cause is attached to the XPathException with code
            // 1021.
            XPathException xpe = new XPathException(1021, ex.getMessage());
            xpe.setException(ex);
            throw xpe;
        }

        // For a node sequence, each node's text is loaded as a separate URI and all the documents
        // are added to the result.
        if (args.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
            while (args.next()) {
                  String uri = args.getItem().getNode().getText();
                  try {
                           // A non-null Source from the resolver wins. A DOMSource node is used
                           // directly; any other Source is parsed with the context's parser.
                           // Either way it is registered as a source context and the URL path is
                           // skipped.
                           if (!uri.equals("") && emuResolver != null){
                               Source mysource = emuResolver.resolve(uri, msysid);
                               if(mysource != null){
                                  XMLElement mynode;
                                 if(mysource instanceof DOMSource){
                                        mynode = (XMLElement)((DOMSource)mysource).getNode();
                                 }
                                 else{
                                       parser.parse(SAXSource.sourceToInputSource(mysource));
                                       mynode = parser.getDocument();
                                 }

                               context.addSourceContext(mynode, (XMLDocument)mynode);
                               XPathSequence.addNode(seq, mynode);
                               continue;
                               }
                           }

                      // A non-empty URI is resolved against baseURL. An empty one leaves msysURL
                      // as it stands, which in the first iteration is the base URL itself.
                      if (!uri.equals("")) {
                          msysURL = new URL(baseURL, uri);
                          }
                      XMLElement node;
                      if (msysURL != null) {
                          node = context.getDocument(msysURL);
                          // Documents are parsed only on a cache miss and are then added to the
                          // cache, so repeated loads of one URL give the same node. In secure mode
                          // a cache miss fails with 21028 instead of parsing.
                          if (node == null && flag == 0) {
                                  if(context.isSecure())
                                       throw new XPathException(21028, msysURL.toString());
                                  parser.parse(msysURL);
                                  node = parser.getDocument();
                                  context.addDocument(msysURL, node);
                                context.addSourceContext(node, (XMLDocument)node);
                          }
                      } else {
                          // With no URL at all, the stylesheet's own document is returned. It is
                          // unavailable when the stylesheet was built from a stream or reader,
                          // giving error 1037.
                          node = context.xsl.getDocument();
                          if (node == null)
                              throw new XPathException(1037,
                                                       "document(''), when stylesheet built using InputStream or Reader");
                      }
                      XPathSequence.addNode(seq, node);
                  } catch (Exception ex) {
                      XPathException xpe = new XPathException(1021, ex.getMessage());
                      xpe.setException(ex);
                      throw xpe;
                  }
            }
            context.popExprValue();
            return;
        }

        // A non-node argument is used as one URI string and follows the same steps as a single
        // node.
        String uri = XPathSequence.getStringValue(args);
        try {
            if (!uri.equals("") && emuResolver != null){
              Source mysource = emuResolver.resolve(uri, msysid);
              if(mysource != null){
                 XMLElement mynode;
                if(mysource instanceof DOMSource){
                       mynode = (XMLElement)((DOMSource)mysource).getNode();
                }
                else{
                      parser.parse(SAXSource.sourceToInputSource(mysource));
                      mynode = parser.getDocument();
                }

              context.addSourceContext(mynode, (XMLDocument)mynode);
              XPathSequence.addNode(seq, mynode);
              context.popExprValue();
              return;
              }
            }

            if (!uri.equals(""))
                msysURL = new URL(baseURL, uri);
            XMLElement node;
            if (msysURL != null) {
                node = context.getDocument(msysURL);
                if (node == null) {

                if(context.isSecure())
                        throw new XPathException(21028, msysURL.toString());
                parser.parse(msysURL);
                node = parser.getDocument();

                context.addDocument(msysURL, node);

                context.addSourceContext(node, (XMLDocument)node);
                }
            } else {
                node = context.xsl.getDocument();
                if (node == null)
                    throw new XPathException(1037,
                                             "document(''), when stylesheet built using InputStream, Reader");
            }
            XPathSequence.addNode (seq, node);
        } catch (Exception ex) {
            XPathException xpe = new XPathException(1021, ex.getMessage());
            xpe.setException(ex);
            throw xpe;
        }

        context.popExprValue();
    }

    /**
     * Reads text resources for id -201. An empty first argument gives an empty result. Without a
     * second argument the encoding stays null and error 1053 is raised. Each item's URI is
     * resolved against a base URL and read into a string.
     */
    private void evaluateUnparsedTextFN( XPathRuntimeContext context, OXMLSequence seq) throws XSLException, XQException {
      String encoding = null ;
      expr1.evaluate (context);
      OXMLSequence args = context.peekExprValue();
      if (XPathSequence.getLength(args) == 0) { //check for zero length and then return
        context.popExprValue();
        return;
      }
      if (expr2 != null) {
        expr2.evaluate (context);
        encoding = XPathSequence.getStringValue (context.popExprValue());
        }
      if (encoding == null)
        throw new XPathException (1053);


      while (args.next()) {
        OXMLItem item = args.getItem();

        URL baseURL;
        // String items, and any type other than node, resolve against the context's base URL. Node
        // items resolve against their own system id, and a malformed id becomes an XSLException.
        switch (item.getPrimitiveType()) {
          case 2: // string
              baseURL = context.getBaseURL();
              break;
          case 2097152: // node
            XPathItem.nodeCheck(item);
            String msysid = item.getNode().getSystemId();
            try {
              baseURL = new URL (msysid);
            } catch (MalformedURLException mue){
              throw new XSLException (mue.getMessage());
            }
            break;
            default:
              baseURL = context.getBaseURL();
          }
          String uri = XPathItem.getStringValue (item);
           URL url;
          try {
            url = new URL (baseURL, uri);
          } catch (MalformedURLException mue){
            throw new XSLException (mue.getMessage());
          }
          // Secure XSLT contexts refuse every read, not only cache misses, and report the resolved
          // URL.
          if (context instanceof XSLTContext && ((XSLTContext)context).isSecure())
            throw new XPathException(21028, url.toString());
          // Bytes are read one at a time into a buffer that doubles when full. For example, after
          // 1024 bytes it grows to 2048, and current always counts the bytes kept.
          byte bytearray []  = new byte [1024];
          int iLength = 1024;
          int current = 0;
          InputStream ops = null;
          try{
               ops = url.openStream();
              int ip ;
              while ((ip = ops.read()) != -1) {
                  bytearray[current++] = (byte) ip;
                  if(current == iLength) {
                      byte newarray[] = new byte[iLength * 2];
                      System.arraycopy(bytearray,0, newarray, 0, iLength);
                      iLength *= 2;
                      bytearray =  newarray;
                      newarray = null;
                  }
              }
              ops.close();

          }catch(IOException e){
              throw new XSLException (e.getMessage());
          }

          String strResult;
          try{
              // Only the current bytes that were read are decoded. An unsupported encoding name
              // becomes an XSLException.
              byte result []= new byte[current];
              System.arraycopy(bytearray, 0, result, 0, current);
              strResult =  new String(result, encoding);
          }catch (UnsupportedEncodingException ude){
              throw new XSLException (ude.getMessage());
          }


        XPathItem xpItem = context.allocItem();
        xpItem.setString (OXMLSequenceType.TSTRING, strResult);
        seq.appendItem (xpItem);
       }

      context.popExprValue();
    }

        @Override
        public XSLExprBase matchPattern(XMLNode rtfnode, float prio, XSLTContext xctx) throws XSLException, XQException 
      {
          if (rtfnode == xctx.getSrcRoot(rtfnode))
            return null;
          switch (funcId) {
            case -56:
              // A variable-derived key value is evaluated on the first match and then cached in
              // name1, so later matches reuse that first value.
              if (name1 == null) {
                name1 = expr2.getStringValue(xctx);

                }
              // The node matches when it is among the nodes the key table maps to name1 in the
              // node's own document.
              OXMLSequence keyseq = xctx.getKeyNodes(nsname1, name1, rtfnode);
              if (XPathSequence.contains(keyseq, rtfnode))
                    return this;
              return null;
            case -55:
              if (name1 == null)
                   name1 = ((XSLExprBase)exprVector.elementAt(0)).getStringValue(xctx);

              // Matches only when the element registered under this ID in the node's source
              // document is the node itself.
              XMLElement elem = xctx.getSrcContext(rtfnode).getIDElement(name1);
              if (elem != null && elem == rtfnode)
                  return this;
              return null;
            default:
              return null;
          }
      }

      @Override
      boolean matchNodeList(XMLNode rtfnode, OXMLSequence nseq, XSLTContext xctx) throws XSLException, XQException
      {
          switch (funcId) {

            case -56:
              if (name1 == null)
                name1 = expr2.getStringValue(xctx);
              OXMLSequence keyseq = xctx.getKeyNodes(nsname1, name1, rtfnode);
              while (nseq.next()) {
                if (XPathSequence.contains(keyseq, XPathSequence.nextNode(nseq)))
                    return true;
              }
              return false;
            case -55:
              if (name1 == null)
                name1 = ((XSLExprBase)exprVector.elementAt(0)).getStringValue(xctx);
              XMLElement elem = xctx.getSrcContext(rtfnode).getIDElement(name1);
              if (elem != null && XPathSequence.contains(nseq, elem))
                return true;
              return false;              
            default:
              return false;
          }

      }


     /**
      * The 24 XPath 1.0 core function names, checked when reporting function availability for the
      * empty namespace.
      */
     static String [] xpath10fnnames = {"count", "position", "last", "id", "not", "true", "false",
                                       "boolean", "lang", "number", "floor", "ceiling", "round",
                                       "sum", "string", "starts-with", "contains", "substring-before",
                                       "substring-after", "normalize-space", "translate", "concat",
                                       "substring", "string-length"};


/**
 * Linear scan by string equality, returning true at the first match.
 */
static boolean lookUpXPath10Fn(String localname) {
      for (int i =0; i< xpath10fnnames.length; i++) {
         if (localname.equals(xpath10fnnames [i]))
           return true;
         }
       return false;
     }


    @Override
    int checkPosLastFN() {
        if (flag >= 0)
            return flag;

        flag = 0;
        if (funcId == -24)
            setFlag(1);
        else if (func != null) {
            if ((func.getFunctionName()).equals("last"))
                    setFlag(2);
            if (exprVector != null) {
                for (int i = 0; i< nargs; i++) {
                    flag |= ((XSLExprBase)exprVector.elementAt(i)).checkPosLastFN();
                }
            }
        }
        else if (exprVector != null) {
            for (int i = 0; i< nargs; i++) {
                flag |= ((XSLExprBase)exprVector.elementAt(i)).checkPosLastFN();
            }
        }
        else {
            if (expr1 != null) {
                int t1 = expr1.checkPosLastFN();
                if (t1 != 0)
                    flag |= t1;
            }
            if (expr2 != null) {
                int t2 = expr2.checkPosLastFN();
                if (t2 != 0)
                    flag |= t2;
            }
            if (expr3 != null) {
                int t3 = expr3.checkPosLastFN();
                if (t3 != 0)
                    flag |= t3;
            }
        }
        return flag;
    }

	      // maps a sequence type to the expression type flags (value type | occurrence)
	      private static void setExprType(XSLExprBase expr, OXMLSequenceType type){


	        // Value flags default to 1 for non-atomic types. Node types map to 2097152, and
	        // primitive ids 0 to 19 map to powers of two from 1 to 524288, so id n gives 2 to the
	        // power n.
	        int valTypeFlag = 1;

	        if(type.isOfTypeIgnoreOccurence(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE)){
	          if(type.isNode()){
	            valTypeFlag = 2097152;
	          }else{
	            switch(type.getPrimitiveId()){

	            case 0:
	              valTypeFlag = 1;
	              break;
	            case 1:
	              valTypeFlag = 2;
	              break;
	            case 2:
	              valTypeFlag = 4;
	              break;
            	case 3:
            		valTypeFlag = 8;
            		break;
            	case 4:
            		valTypeFlag = 16;
            		break;
            	case 5:
            		valTypeFlag = 32;
            		break;
            	case 6:
            		valTypeFlag = 64;
            		break;
            	case 7:
            		valTypeFlag = 128;
            		break;
            	case 8:
            		valTypeFlag = 256;
            		break;
            	case 9:
            		valTypeFlag = 512;
            		break;
            	case 10:
            		valTypeFlag = 1024;
            		break;
            	case 11:
            		valTypeFlag = 2048;
            		break;
            	case 12:
            		valTypeFlag = 4096;
            		break;
            	case 13:
            		valTypeFlag = 8192;
            		break;
            	case 14:
            		valTypeFlag = 16384;
            		break;
            	case 15:
            		valTypeFlag = 32768;
            		break;
            	case 16:
            		valTypeFlag = 65536;
            		break;
            	case 17:
            		valTypeFlag = 131072;
            		break;
            	case 18:
            		valTypeFlag = 262144;
            		break;
            	case 19:
            		valTypeFlag = 524288;
            		break;
	            // Ids 20 and 21 share the flag used for id 6, and id 22 gets 1048576, the highest
	            // value bit.
	            case 20:
	            case 21:
	              valTypeFlag = 64;
	              break;
	            case 22:
	              valTypeFlag = 1048576;
	              break;
	            default:
	              break;
	            }
	          }
	        }

	        // Occurrence 0 maps to 134217728, occurrence 1 to 16777216, and 2 to 4 or anything
	        // else to 33554432. For example, primitive id 1 with occurrence 1 gives 2 | 16777216 =
	        // 16777218.
	        int occurflag =  33554432;
	        switch(type.getOccurence()){

	        case 0:
	          occurflag = 134217728;
	          break;
	        case 1:
	          occurflag = 16777216;
	          break;
	        case 2:
	        case 3:
	        case 4:
	          occurflag = 33554432;
	          break;
	        default:
	          break;
	        }

	        expr.setExprType(valTypeFlag|occurflag);
	      }

	      /**
	       * Maps a type to a primitive id. Data-type flags 32, 64 and 128 give 22, 20 and 21 in
	       * that order of checks, and any other type gives its basic type.
	       */
	      private static int getPrimitiveId(OXMLSequenceType type){

	          XSDSimpleType xsdType = type.getDataType();

	          if (xsdType.hasFlag(32)){
	            return 22;

	          }
	          else if(xsdType.hasFlag(64)){
	            return 20;
	          }
	          else if(xsdType.hasFlag(128)){
	            return 21;
	          }
	          else{
	            return xsdType.getBasicType();
	          }
	      }
}
