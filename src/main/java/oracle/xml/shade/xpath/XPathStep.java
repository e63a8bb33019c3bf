/*
 * Compiles one XPath axis step from the token stream of an XSLParseString into an axis, a
 * node-test code, a node kind, an expanded name, an optional schema declaration, predicates and a
 * default match priority, then either evaluates it against an XPathRuntimeContext or matches nodes
 * against it as an XSL pattern. The constructor drives compilation and reports paired begin/end
 * events to the optional XPathCompileEvents. It ends in setNodeType, which interns the names and
 * turns "*" into null. matchQName, matchStep and both matchPattern overloads then read a null name
 * or namespace as "any". prevSeparator picks between direct-parent and ancestor handling at run
 * time, and DESC_SELF is one shared prebuilt step.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

/** 
 * Class for representing the grammar element AxisStep.
 * Used for XSL Patterns and expressions.
 */
 
public class XPathStep extends XSLExprBase
{
  /**
   * Node-test code, normally from exprParse.getNodeTest(); the short forms and the static
   * DESC_SELF set 403 directly. Codes 450 to 453 are the name tests that fill name and nameSpace,
   * and getAnchorName and setEvaluationHints react only to 451.
   */
  int nodeTestType;
  /**
   * Node kind passed to checkTypeNSName and returned by getAnchorType. The parsing constructor
   * starts it at 1, and attribute, kind and node tests overwrite it.
   */
  int nodeType;
  // Name of the step. Could be "*".
  String name;
  /**
   * After setNodeType, null means any namespace, matching the null-as-wildcard rule for name.
   */
  String nameSpace;
  /**
   * Set only by the schema-aware kind tests, from the schema returned by exprParse.getXMLSchema();
   * if that schema is absent or the name is unknown, the constructor throws instead.
   */
  XSDNode schNode;
  /**
   * Stays null until the constructor picks an axis; steps built from any other leading token keep
   * it null, and setNodeType then does nothing.
   */
  XPathAxis axisClass = null;

  /**
   * Separator before this step. Value 5 gives direct-parent handling and a "/" in
   * getNormalizedExpr. Value 6 gives the descendant paths in evaluate. Other values print as "//".
   */
  int prevSeparator;
  /**
   * When true, matchQName, matchStep and matchPattern skip the name and node-kind test, and
   * getAnchorType reports -1.
   */
  boolean anyNode = false;
  /**
   * Copied from the parser. In pattern mode the short tokens 3 and 4 are refused, and a named axis
   * must have type 3.
   */
  boolean isPattern;
  /**
   * Evaluation hints set only by setEvaluationHints; within this class they are otherwise read
   * only by isSame and clone.
   */
  boolean lazyLoad;
  boolean firstNodeOnly;

  /**
   * Field-by-field equality over this step's parse results and the inherited expression settings;
   * anyNode, schNode and predicates are not compared. This step's name, nameSpace and axisClass
   * must be non-null, since equals and isSame are called on them.
   */
  boolean isSame(XPathStep s) throws NullPointerException
  {
    if (!name.equals(s.name)) return false;
    if (!nameSpace.equals(s.nameSpace)) return false;
    if (prevSeparator != s.prevSeparator) return false;
    if (!axisClass.isSame(s.axisClass)) return false;
    if (nodeTestType != s.nodeTestType) return false;
    if (nodeType != s.nodeType) return false;
    if (isPattern != s.isPattern) return false;
    if (lazyLoad != s.lazyLoad) return false;
    if (firstNodeOnly != s.firstNodeOnly) return false;

    if (exprType != s.exprType) return false;
    if (operator != s.operator) return false;
    if (priority != s.priority) return false;
    if (version != s.version) return false;
    if (bkwdCompFlag != s.bkwdCompFlag) return false;
    if (fwdCompFlag != s.fwdCompFlag) return false;
    return true;
  }

  /**
   * Shallow copy: the axis instance and name strings are shared, schNode is not copied, and the
   * inherited state is handed to super.clone with copyFlag.
   */
  XPathStep clone(boolean copyFlag)
  {
    XPathStep new1 = new XPathStep();
    new1.name = name;
    new1.nameSpace = nameSpace;
    new1.prevSeparator = prevSeparator;
    new1.nodeTestType = nodeTestType;
    new1.nodeType = nodeType;
    new1.axisClass = axisClass;
    new1.anyNode = anyNode; 
    new1.isPattern = isPattern;
    new1.lazyLoad = lazyLoad;
    new1.firstNodeOnly = firstNodeOnly;
    super.clone(new1, copyFlag);
    return new1;
  }

  /**
   * Bare constructor used by clone and DESC_SELF; every field keeps its Java default (nodeType 0,
   * axisClass null) until the caller fills it.
   */
  XPathStep()
  {
  }

  // Method to be used by Pattern to detect if it can parse in *.
  static XPathStep parseAxisStep(XSLParseString exprParse, int prevSeparator)
                                                         throws XSLException,
                                                                XQException
  {
    int token;
    XPathStep step = null;

    // Only peeks, so the token is still unread when the full constructor runs. A null return,
    // either from a refused short token in pattern mode or from any unlisted token, tells the
    // caller no step was parsed.
    token = exprParse.peekToken();
    switch(token)
    {
      case 3 :
      case 4 :
        if (exprParse.isPattern())
          return null;
        step = new XPathStep(exprParse, prevSeparator);      
        break;
      case 110 :
      case 111 :
        step = new XPathStep(exprParse, prevSeparator);      
        break;
      default :
        // parse error.
        break;
    }
    return step;
  }

  XPathStep(XSLParseString exprParse, int prevSeparator)
                                      throws XSLException, XQException
  {
    int token;
    XPathCompileEvents compileEvents;

    compileEvents = exprParse.getXPathCompileEvents();
    // The version and compatibility flags are stored here so evaluate can push them into the
    // runtime context before each evaluation.
    setCompatibilityFlags(exprParse.getXSLTVersion(),
                          exprParse.isBackwardCompatibilityMode(),
                          exprParse.isForwardCompatibilityMode());

    isPattern = exprParse.isPattern();

    this.prevSeparator = prevSeparator;
    super.setExprType(35651584);
    // Default node kind; it survives for node test 403 and the name tests unless the attribute
    // branch or tryAxis with 503 changes it.
    nodeType = 1;
    token = exprParse.peekToken();
    // Short-form branch: tokens 3 and 4 outside patterns consume one token and make an any-node
    // step. Token 3 takes axis instance 11, and token 4 takes instance 8 plus an extra event. It
    // returns before predicates are parsed and without the closing 118/109 events.
    if ((!isPattern) && ((token == 3) || 
                         (token == 4)))
    {
      anyNode = true;
      nodeTestType = 403;                   
      exprParse.nextToken();                   
      if (token == 3)
      {
        axisClass = XPathAxis.getInstance(11);
      }
      else
      {
        if (compileEvents != null)
          compileEvents.reportEventsNoParam(234, 2);
        axisClass = XPathAxis.getInstance(8);
      }
      setNodeType();
      return;
    }
    else
    if ((token == 111) 
           && (exprParse.getAxisType() == 503))
    {
      exprParse.nextToken();                   // Consume the attribute marker
      // The attribute marker must be followed by a node test.
      if (exprParse.nextToken() != 110)
        throw new XPathException(1013, exprParse.getExprString());
      axisClass = XPathAxis.getInstance(2);
      nodeType = 2;
      name = exprParse.getLocalName();
      nameSpace = exprParse.getNamespace();
      nodeTestType = exprParse.getNodeTest();
      
      // Priority from the node-test code: 451 gives 0.0, 450 gives -0.5, and any other code gives
      // -0.25, so a 452 test ends at -0.25 unless a predicate later lifts it to 0.5.
      if (nodeTestType == 451)
        priority = (float) 0.0;
      else 
      if (nodeTestType == 450)
        priority = (float) -0.5;
      else 
        priority = (float) -.25;
    }
    else
    if (token == 111 || token == 110)
    {
      int eventCode;

      eventCode = 0;

      exprParse.nextToken();
      if (tryAxis(exprParse.getAxisType(), compileEvents))
      {
        int axisType;
        axisType = axisClass.getAxisType();
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(
                               103,
                               0,
                               axisType, 0);

        // Axis types 9 and 10 mark the owning stylesheet, when there is one, as using a
        // preceding-type axis.
        if (axisType == 9 ||
            axisType == 10)
        {
          XSLStylesheet sheet = exprParse.getStylesheet();
          if (sheet != null)
            sheet.setPrecedingAxis(true);
        }
        if (isPattern && (axisClass.getAxisType() != 3))
        {
          throw new XPathException(1013,
                                   new String(exprParse.getExprString()));
        }
        exprParse.nextToken();
      } 
      else
      {
        axisClass = XPathAxis.getInstance(3);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(
                               103,
                               0,
                               axisClass.getAxisType(), 0);
      }

      nodeTestType = exprParse.getNodeTest();
      // Code -2 from getNodeTest means no usable node test followed, reported as error 1013.
      if (nodeTestType == -2)
        throw new XPathException(1013, exprParse.getExprString());

      switch(nodeTestType)
      {
        case 400 :
          {
            if (compileEvents != null)
            {
              compileEvents.reportEventsNoParam(209, 0); 
              compileEvents.reportEventsWithIntParam(
                                  115,
                                  0,
                                  axisClass.getAxisType(), 0); 
              // The kind-test event code is remembered so the matching end event can be sent after
              // the switch, once the generic 103 end event is out.
              eventCode = 115;
            }
            nodeType = 7;
            token = exprParse.nextToken();
            // With literal token 109 the literal becomes the name and priority is 0.0; without it
            // the name is "*" (null after setNodeType) and priority is -0.5.
            if (token == 109)
            {
              name = exprParse.getLiteralValue();
              priority = (float) 0.0;
              token = exprParse.nextToken();
            }
            else
            {
              priority = (float) -0.5;
              name = "*";
            }
            // Every kind test must end with token 26; otherwise error 1019 reports ")" as expected
            // against the current token.
            if (token != 26)
              throw new XPathException(1019,
                                          ")", exprParse.getCurrentToken());

            if (compileEvents != null)
              compileEvents.reportEventsNoParam(209, 1);

            break;
          }

        case 401 :
          {
            if (compileEvents != null)
            {
              compileEvents.reportEventsNoParam(207, 0); 
              compileEvents.reportEventsWithIntParam(105,
                                           0, axisClass.getAxisType(), 0); 
              eventCode = 105;
            }
            nodeType = 8;
            priority = (float) -0.5;
            if (exprParse.nextToken() != 26)
              throw new XPathException(1019,
                                        ")", exprParse.getCurrentToken());
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(207, 1); 
            break;
          }

        case 402 :
          {

            if (compileEvents != null)
            {
              compileEvents.reportEventsNoParam(212, 0); 
              compileEvents.reportEventsWithIntParam(119,
                                           0, axisClass.getAxisType(), 0); 
              eventCode = 119;
            }

            nodeType = 3;
            priority = (float) -0.5;
            if (exprParse.nextToken() != 26)
             throw new XPathException(1019, ")",
                                 exprParse.getCurrentToken());
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(212, 1); 
            break;
          }

        // Any-node test: it only needs the closing token. nodeType stays 1, but anyNode makes
        // getAnchorType return -1.
        case 403 :
          if (compileEvents != null)
            compileEvents.reportEventsNoParam(205, 0); 
          priority = (float) -0.5;
          if (exprParse.nextToken() != 26)
             throw new XPathException(1019, ")",
                                 exprParse.getCurrentToken());
          anyNode = true;
          if (compileEvents != null)
            compileEvents.reportEventsNoParam(205, 1); 
          break;

        case 404 :
          {
            // Allowed only in XPath 2.0 compatible parsing; otherwise error 1013.
            if (!XSLExpr.isXPath20Compatible(exprParse))
            {
              throw new XPathException(1013, 
                                       exprParse.getExprString());
            }
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(204, 0); 
            nodeType = 9;
            // Optional inner kind test. Kind 405 takes an optional element name (token 120, or
            // token 119 which leaves the name null) and, after token 1, a type name looked up with
            // getType. Kind 407 needs a name that is looked up as an element declaration. Any
            // other kind raises error 1013.
            if (exprParse.peekToken(117))
            {
              int kindTest = exprParse.getKindTest();
              if (kindTest == 405)
              {
                token = exprParse.peekToken();
                if ((token == 120) || (token == 119))
                {
                  exprParse.nextToken();
                  if (token == 120)
                  {
                    nameSpace = exprParse.getNamespace();
                    name = exprParse.getLocalName();
                  }
                  if (exprParse.peekToken(1))
                  {
                    if (exprParse.nextToken() != 120)
                      throw new XPathException(1013, 
                                            exprParse.getExprString());

                    String schNS = exprParse.getNamespace();
                    String localName = exprParse.getLocalName();
                    XMLSchema sch = exprParse.getXMLSchema();

                    if (sch != null)
                      schNode = sch.getType(schNS, localName);

                    // A missing schema and an unknown type fail the same way, since schNode stays
                    // null in both cases.
                    if (schNode == null)
                      throw new XPathException(23056,
                                 exprParse.getQName());
                  }
                }
              }
              else
              {
                if (kindTest != 407)
                  throw new XPathException(1013, 
                                        exprParse.getExprString());
                if (exprParse.nextToken() != 120)
                  throw new XPathException(1013, 
                                        exprParse.getExprString());
                nameSpace = exprParse.getNamespace();
                name = exprParse.getLocalName();
                XMLSchema sch = exprParse.getXMLSchema();
                if (sch != null)
                  schNode = sch.getElement(nameSpace, name);

                if (schNode == null)
                  throw new XPathException(23056,
                                 exprParse.getQName());
              }
            }
            if (exprParse.nextToken() != 26)
              throw new XPathException(1019, ")",
                                    exprParse.getCurrentToken());
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(204, 1); 
            break;
          }

        case 405 :
          {
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(208, 0); 
            nodeType = 1;

            token = exprParse.peekToken();

            // An empty test closes at once with priority -0.5. Otherwise token 120 sets the
            // expected name, token 119 leaves it null, and a following token 1 adds a schema type,
            // which requires XPath 2.0 compatibility.
            if (token == 26)
            {
              priority = (float) -0.5;
            }
            else 
            if ((token == 120) || 
                (token == 119))
            {
              exprParse.nextToken();
              if (token == 120)
              {
                nameSpace = exprParse.getNamespace();
                name = exprParse.getLocalName();
              }
              if (exprParse.peekToken(1))
              {
                if (!XSLExpr.isXPath20Compatible(exprParse))
                {
                  throw new XPathException(1013, 
                                        exprParse.getExprString());
                }

                if (exprParse.nextToken() != 120)
                  throw new XPathException(1013, 
                                        exprParse.getExprString());

                String schNS = exprParse.getNamespace();
                String localName = exprParse.getLocalName();
                XMLSchema sch = exprParse.getXMLSchema();

                if (sch != null)
                  schNode = sch.getType(schNS, localName);
 
                if (schNode == null)
                  throw new XPathException(23056,
                             exprParse.getQName());

              }
            }

            if (exprParse.nextToken() != 26)
              throw new XPathException(1019,
                                        ")", exprParse.getCurrentToken());
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(208, 1);
            break;
          }

        case 406 :
          {
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(206, 0); 
            // This test forces the attribute axis instance and node kind 2, whatever axis was
            // parsed before it, and passes 2 to getType so the type lookup is made in the
            // attribute context.
            axisClass = XPathAxis.getInstance(2);
            nodeType = 2;
            token = exprParse.peekToken();
            if ((token == 120) || (token == 119))
            {
              exprParse.nextToken();
              if (token == 120)
              {
                nameSpace = exprParse.getNamespace();
                name = exprParse.getLocalName();
              }
              if (exprParse.peekToken(1))
              {
                if (!XSLExpr.isXPath20Compatible(exprParse))
                {
                  throw new XPathException(1013, 
                                        exprParse.getExprString());
                }
                if (exprParse.nextToken() != 120)
                  throw new XPathException(1013, 
                                        exprParse.getExprString());

                String schNS = exprParse.getNamespace();
                String localName = exprParse.getLocalName();
                XMLSchema sch = exprParse.getXMLSchema();
                if (sch != null)
                  schNode = sch.getType(schNS, localName, 2);

                if (schNode == null)
                  throw new XPathException(230563,
                             exprParse.getQName());
              }
            }
            if (exprParse.nextToken() != 26)
              throw new XPathException(1019, ")",
                                    exprParse.getCurrentToken());
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(206, 1); 
            break;
          }

        case 407 :
          {
            if (!XSLExpr.isXPath20Compatible(exprParse))
            {
              throw new XPathException(1013, 
                                       exprParse.getExprString());
            }

            if (compileEvents != null)
              compileEvents.reportEventsNoParam(211, 0); 

            // Token 120 must follow, and its name must resolve to an element declaration in the
            // schema, or the step fails with 1013 or 23056.
            if (exprParse.nextToken() == 120)
            {
              nameSpace = exprParse.getNamespace();
              name = exprParse.getLocalName();

              XMLSchema sch = exprParse.getXMLSchema();
              if (sch != null)
                schNode = sch.getElement(nameSpace, name);
 
              if (schNode == null)
                throw new XPathException(23056,
                                                exprParse.getQName());

              if (exprParse.nextToken() != 26)
                throw new XPathException(1019, ")",
                                      exprParse.getCurrentToken());
              if (compileEvents != null)
                compileEvents.reportEventsNoParam(211, 1); 
              break;
            }
            else
              throw new XPathException(1013, 
                                       exprParse.getExprString());
          }

        case 408 :
          {
            if (!XSLExpr.isXPath20Compatible(exprParse))
            {
              throw new XPathException(1013, 
                                       exprParse.getExprString());
            }
            if (compileEvents != null)
              compileEvents.reportEventsNoParam(210, 0); 

            // Same shape as the element case above, but the name is resolved with getAttribute.
            if (exprParse.nextToken() == 120)
            {
              nameSpace = exprParse.getNamespace();
              name = exprParse.getLocalName();
              XMLSchema sch = exprParse.getXMLSchema();
              if (sch != null)
                schNode = sch.getAttribute(nameSpace, name);
 
              if (schNode == null)
                 throw new XPathException(23056,
                                        exprParse.getQName());

              if (exprParse.nextToken() != 26)
                throw new XPathException(1019, ")",
                                     exprParse.getCurrentToken());
              if (compileEvents != null)
                compileEvents.reportEventsNoParam(210, 1); 
              break;
            }
            else
              throw new XPathException(1013, 
                                       exprParse.getExprString());
          }

        // Name-test codes: 450 gets priority -0.5 and event 233. 451 gets 0.0 and event 232
        // without the code. 452 and 453 get -0.25 and event 233.
        case 450 :
          name = exprParse.getLocalName();
          nameSpace = exprParse.getNamespace();
          priority = (float) -0.5;
          if (compileEvents != null)
            compileEvents.reportEventsWithIntStringParam(233, 2, nodeTestType, 0,
                                                         nameSpace, name, null);
          break;

        case 451 :
          name = exprParse.getLocalName();
          nameSpace = exprParse.getNamespace();
          priority = (float) 0.0;
          if (compileEvents != null)
            compileEvents.reportEventsWithStringParam(232, 2, nameSpace, name, null);
          break;

        case 452 :
          name = exprParse.getLocalName();
          nameSpace = exprParse.getNamespace();
          priority = (float) -0.25;
          if (compileEvents != null)
            compileEvents.reportEventsWithIntStringParam(233, 2, nodeTestType, 0,
                                                         nameSpace, name, null);
          break;

        case 453 :
          name = exprParse.getLocalName();
          nameSpace = exprParse.getNamespace();
          priority = (float) -0.25;
          if (compileEvents != null)
            compileEvents.reportEventsWithIntStringParam(233, 2, nodeTestType, 0,
                                                         nameSpace, name, null);
          break;

        // An unlisted code sets nothing here; name, nameSpace and priority keep their earlier
        // values.
        default :
          break;
      }
 
      if (compileEvents != null)
      {
        compileEvents.reportEventsNoParam(103, 1);
        switch (eventCode)
        {
          case 105 :
            compileEvents.reportEventsNoParam(eventCode, 1);
            break;
          case 115 :
            compileEvents.reportEventsNoParam(eventCode, 1);
            break;
          case 119 :
            compileEvents.reportEventsNoParam(eventCode, 1);
            break;
          default :
            break;
        }
      }
    }
    else
    {
      // Any other leading token consumes nothing and leaves axisClass null; only the closing
      // events are sent, and setNodeType is skipped.
      if (compileEvents != null)
      {
        compileEvents.reportEventsNoParam(118, 1);
        compileEvents.reportEventsNoParam(109, 1);
      }
      return;
    }

    // A step named xmlns is always bound to the fixed XML namespace-declaration URI, whatever
    // namespace was parsed.
    if (name != null)
      if (name.equals("xmlns"))
        nameSpace = "http://www.w3.org/2000/xmlns/";

    // Token 27 opens the predicates. Any predicate sets priority to 0.5, overriding the node-test
    // priority: a 451 name test at 0.0 becomes 0.5.
    if (exprParse.peekToken() == 27)
    {
      this.predicates = new XPathPredicate(exprParse);
      priority = (float) 0.5;
     
    }
    // Runs after the predicates are parsed so it can prepare them together with the interned
    // names.
    setNodeType();

    if (compileEvents != null)
    {
      compileEvents.reportEventsNoParam(118, 1);
      compileEvents.reportEventsNoParam(109, 1);
    }

  }

  int getPrevSeparator()
  {
    return prevSeparator;
  }

  void setPrevSeparator(int prevSeparator)
  {
    this.prevSeparator = prevSeparator;
  }

  String getLocalName()
  {
    return name;
  }

  void setLocalName(String name)
  {
    this.name = name;
  }

  String getNamespace()
  {
    return nameSpace;
  }

  void setNamespace(String namesp)
  {
    this.nameSpace = namesp;
  }

  int getNodeTestType()
  {
    return nodeTestType;
  }

  /**
   * Returns -1 for any-node steps so callers can tell "any kind" apart from a concrete node kind.
   */
  public int getAnchorType()
  {
    if (anyNode)
      return -1;
    
    return nodeType;
  }

  /**
   * Fills only for the 451 name test: out[0] gets the interned namespace and out[1] the interned
   * local name. For any other test the array is left as it was. The array needs at least two
   * slots, and nameSpace must be non-null on this path.
   */
  public void getAnchorName(String[] out)
  {
    if (nodeTestType == 451)
    {
      out[0] = nameSpace.intern();
      out[1] = name.intern();
    }
  }

  int getAxisType()
  {
    return axisClass.getAxisType();
  }

  /**
   * Maps parser axis codes 501 to 513 to XPathAxis instances and reports event 230 or 231 with the
   * code. For example, 507 becomes instance 8 with event 231. Any other code returns false and
   * leaves axisClass untouched.
   */
  private boolean tryAxis(int axisType, XPathCompileEvents compileEvents) throws XSLException
  {

    switch (axisType)
    {
      case 501:
        axisClass = XPathAxis.getInstance(3);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
        break;
      case 502:
        axisClass = XPathAxis.getInstance(4);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
        break;
      case 503:
        axisClass = XPathAxis.getInstance(2);
        // The attribute axis also sets the node kind to 2, which the name test then keeps.
        nodeType = 2;
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
        break;
      case 504:
        axisClass = XPathAxis.getInstance(11);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
        break;
      case 505:
        axisClass = XPathAxis.getInstance(6);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
        break;
      case 506:
        axisClass = XPathAxis.getInstance(12);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
        break;
      case 507:
        axisClass = XPathAxis.getInstance(8);
        if (compileEvents != null)
          compileEvents.reportEventsWithIntParam(231,
                               2, axisType, 0); 
        break;

        case 508:
          axisClass = XPathAxis.getInstance(0);
          if (compileEvents != null)
            compileEvents.reportEventsWithIntParam(231,
                               2, axisType, 0); 
          break;
        case 509:
          axisClass = XPathAxis.getInstance(9);
          if (compileEvents != null)
            compileEvents.reportEventsWithIntParam(231,
                               2, axisType, 0); 
          break;
        case 510:
          axisClass = XPathAxis.getInstance(5);
          if (compileEvents != null)
            compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
          break;

        case 511:
          axisClass = XPathAxis.getInstance(7);
          if (compileEvents != null)
            compileEvents.reportEventsWithIntParam(230,
                               2, axisType, 0); 
          break;
        case 512:
          axisClass = XPathAxis.getInstance(10);
          if (compileEvents != null)
            compileEvents.reportEventsWithIntParam(231,
                               2, axisType, 0); 
         break;

        case 513:
          axisClass = XPathAxis.getInstance(1);
          if (compileEvents != null)
            compileEvents.reportEventsWithIntParam(231,
                               2, axisType, 0); 
          break;

        default :
          return false;
    }
    return true;
  }

  private void setNodeType() throws XSLException, XQException
  {
    // Steps built without an axis keep their names as parsed, with no interning and no wildcard
    // mapping.
    if (axisClass == null)
      return;

    // Intern the names; "*" stands for any name and becomes null.
    nameSpace = (nameSpace == null) ? null :
        (nameSpace.equals("*") ? null : nameSpace.intern());
    name = (name == null) ? null :
        (name.equals("*") ? null : name.intern());
    // For steps after separator 6 or in patterns, the predicates are also asked for
    // isSimpleContext before getPositionTest.
    if (this.predicates != null)
    {
      if (prevSeparator == 6 || isPattern)
        this.predicates.isSimpleContext();
      this.predicates.getPositionTest();
    }
  }

  /**
   * Acts only when there are no predicates and subExpr is Boolean.TRUE. Under "value-of" it sets
   * firstNodeOnly. Under "for-each" it sets lazyLoad, but only for node test 451. Any other
   * parentOp changes nothing.
   */
  public void setEvaluationHints(String parentOp, Object subExpr)
  {
    if (predicates == null && 
        Boolean.TRUE.equals(subExpr))
    {      
      if ("value-of".equals(parentOp))
      {
        firstNodeOnly = true;
      }
      else if ("for-each".equals(parentOp))
      {
        if (nodeTestType == 451)
          lazyLoad = true;
      } 
    }
  }

  void cacheSubExpr()
  {
    return;
  }

  boolean canCacheExpr()
  {
    // Cacheable unless a predicate cannot be cached.
    if (predicates != null)
      if (!predicates.canCacheExpr())
        return false;
    return true;
  }

  /**
   * True when there are no predicates; otherwise the predicates decide.
   */
  public boolean isRelIndependent()
  {
    if (predicates != null)
      if (!predicates.isRelIndependent())
        return false;
    return true;
  }

  /**
   * Builds separator, optional {namespace} and name, then the predicates' own normalized text. For
   * example, separator 5, namespace "ns" and name "a" give "/{ns}a", and any other separator gives
   * "//{ns}a".
   */
  public String getNormalizedExpr() throws XQException
  {
    StringBuffer result = new StringBuffer();
    if (prevSeparator == 5)
      result.append("/");
    else
      result.append("//");
    if (nameSpace != null && nameSpace.length() > 0)
    {
      result.append("{");
      result.append(nameSpace);
      result.append("}");
    }
    result.append(name);
    if (predicates != null)
      result.append(predicates.getNormalizedExpr());
    return result.toString();
  }

  /**
   * Method to evaluate the Step.
   *
   * @param  context   The context for evaluating the expression.
   */  
  public void evaluate(XPathRuntimeContext context)
                                           throws XSLException, XQException
  {
    // Pushed first so the runtime follows this step's compatibility mode.
    context.setCompatibilityFlags(getXSLTVersion(), 
                                  isBackwardCompatibilityMode(),
                                  isForwardCompatibilityMode());

    int axisType = axisClass.getAxisType();
    // After separator 6: a type 3 axis with no predicates or simple-context predicates is handed
    // to axis instance 4 with this step. Another axis first runs axis instance 5 with no step,
    // then this step's own axis. A type 3 axis with complex predicates uses getDescNodeList.
    if (prevSeparator == 6)
    {
      if ((predicates == null || predicates.isSimpleContext()) &&
           (axisType == 3))
      {
        XPathAxis.getInstance(4).getNodeList(this, context);
      }
      else
      {
        if (axisType != 3)
        {
          XPathAxis.getInstance(5).getNodeList(null, context);
          axisClass.getNodeList(this, context);
        }
        else
        {
          XPathAxis.getDescNodeList(this, context);  
        }
      }
    }
    else
    {
      axisClass.getNodeList(this, context);
    }
  }

  /**
   * True exactly for the separator-6, axis-type-3 combination that evaluate treats first.
   */
  public boolean isDescendantStep()
  {
    return (prevSeparator == 6 && axisClass.getAxisType() == 3);
  }

  /**
   * Null name and namespace act as wildcards. A "*" step, whose name and namespace are null,
   * matches ("ns", "a"); a step named "a" without a namespace matches "a" in any namespace.
   */
  public boolean matchQName(String nsURI, String name)
  {
    return (anyNode ||
           (((this.name == null) || this.name.equals(name)) && 
            ((this.nameSpace == null) || this.nameSpace.equals(nsURI))));
  }

  public boolean filter(int position, TypedAttributes list)
  {
    // With no predicates every position passes.
    if (predicates == null)
      return true;

    return predicates.filter(position, list);
  }

  /**
   * Method to match the XSL Pattern of the form Axisname::nodetest.
   *
   * @param  context   The context used for evaluating the pattern.
   *
   * @param  in        The candidate nodes.
   *
   * @param  out       The output sequence containing effective parents.
   *
   * @return the effective parent when exactly one was found, otherwise null.
   */  
  XMLNode matchPattern(XSLTContext context, OXMLSequence in, OXMLSequence out)
                                          throws XSLException, XQException
  {
    OXMLSequence seq = context.pushExprValue();

    // A candidate survives when this is an any-node step or its kind, namespace and name pass
    // checkTypeNSName.
    while (in.next())
    {
      XMLNode node = XPathSequence.nextNode(in);
      if (anyNode || node.checkTypeNSName(nodeType, nameSpace, name))
        XPathSequence.addNode(seq, node);
    }

    if (predicates != null)
    {
      if (predicates.isSimpleContext())
      {
        // Filter
        predicates.filter(seq, context);
      }
      else
      {
        // For complex predicates, the parents of the survivors are collected, this axis is
        // evaluated, and the result is intersected with the survivors so only nodes the step would
        // select from those parents remain.
        OXMLSequence cxthdls = context.pushExprValue();
        // Contain the parents of the pattern nodes.
        XPathSequence.getParentList(seq, cxthdls);
        axisClass.getNodeList(this, context);
        XPathSequence.intersectSequence(seq, cxthdls);
        context.popExprValue();
      }
    }

    // Separator 5 reports the direct parents of the survivors; other separators report their
    // ancestors, as any of them may have started the step.
    if (seq.getItemOccurrence() != 0)
    {
      if (prevSeparator == 5)
        // Get the effective parents
        XPathSequence.getParentList(seq, out);
      else
        // arbitrary parents extracted from the DescAncNodesStep
        XPathAxis.getAncestor(seq, out, context);
    }

    context.popExprValue();

    // Only a single effective parent is returned.
    if (out.getItemOccurrence() == 1)
    {
      out.next();
      return XPathSequence.nextNode(out);
    }
    else
      return null;
  }

  XMLNode matchPattern(XSLTContext context, XMLNode node, OXMLSequence out)
                                          throws XSLException, XQException
  {
    XMLNode parent;

    // Fails fast with null on a name or kind mismatch; nothing is added to out.
    if ((anyNode ||
         node.checkTypeNSName(nodeType, nameSpace, name)) == false)
      return null;

    // The parent depends on the axis type: the owning element for axis 2 (the node must then be an
    // XMLAttr), none for axis 3 when the node's kind is 16, and the DOM parent otherwise.
    int anchorType = getAxisType();
    if (anchorType == 2)
    {
      XMLAttr atNode = (XMLAttr) node;
      parent = (XMLNode) atNode.getOwnerElement();
    }
    else
    if ((anchorType == 3) &&
        node.getNodeType() == 16)
    {
      parent = null;
    }
    else {
      parent = (XMLNode) node.getParentNode();
    }

  
    if (predicates != null)
    {
      // Complex predicates are checked by evaluating this axis from the parent and testing whether
      // the node is among the results. Separator 5 returns the parent on success; other separators
      // add the node's ancestors to out. The temporary sequence is popped on every path.
      if (!predicates.isSimpleContext())
      {
        OXMLSequence cxthdls = context.pushExprValue();
        // Contain the parents of the pattern nodes.
        XPathSequence.addNode(cxthdls, parent);
        axisClass.getNodeList(this, context);
        if (XPathSequence.contains(cxthdls, node))
        {
    
          if (prevSeparator == 5)
          {
            context.popExprValue();
            return parent;
          }
          XPathAxis.getAncestor(node, out);
        }
        context.popExprValue();
        return null;
      }
      // Executed only if the predicates are present.
      // without any predicates node test always succeeds.
      if (predicates.filterNode(node, context) == false)
        return null;
    }

    // For separator 5 the parent is the result, and it may be null.
    if (prevSeparator == 5 )
      return parent;

    // Keep track of the effective parents of the matching Node.
    if (parent != null )
      XPathAxis.getAncestor(node, out);
    return null;
  }

  /**
   * Tries to match this step against a context step.
   *
   * @param  contStep  The context that is used to check the match.
   *
   * @return 1 on a match, -1 if the context step is a child or attribute
   *         step and this step has no predicates, otherwise 0.
   */  
  int matchStep(XPathStep contStep)
  {
    // The axes are compared by object identity. A step with a null name matches only through
    // anyNode. For example, child step "a" against child step "b" fails the first test; the
    // context axis type is 3, so the result is -1.
    int axisType = contStep.axisClass.getAxisType();
    if (axisClass == contStep.axisClass && 
        predicates == null &&
        (anyNode || 
        (name != null && name.equals(contStep.name) && 
                         (nameSpace == null ? contStep.nameSpace == null
                                            : nameSpace.equals(contStep.nameSpace)))))
    {
      return 1;
    } 

    if ((axisType == 3 || 
         axisType == 2) && predicates == null)
      return -1;
    return 0;
  }

  /**
   * One shared step selecting any node through axis instance 5 after separator 5, with no name,
   * namespace or predicates. Every user sees the same object, so its fields must not be changed
   * after this initializer.
   */
  static final XPathStep DESC_SELF = new XPathStep();
  static 
  {
    DESC_SELF.axisClass = XPathAxis.getInstance(5);
    DESC_SELF.anyNode = true;
    DESC_SELF.nodeTestType = 403;
    DESC_SELF.prevSeparator = 5;
    DESC_SELF.isPattern = false;
  }
  
}
