/*
 * Parses the text of an XPath 2.0 SequenceType from an XSLParseString token stream into an
 * OXMLSequenceType. createSequenceType builds the parse string and hands it to parse. parse reads
 * one token and dispatches to empty-sequence(), item(), an atomic type or one of the kind-test
 * helpers. Each helper checks for its closing token 26 and then reads an optional occurrence
 * indicator through nextOccurIndicator and mapOccurIndicator. When the parse string has an
 * XPathCompileEvents listener, each construct is reported with second argument 0 before it and 1
 * after it. Malformed input raises XPathException 1013 naming the test, and a schema test that
 * finds no declaration raises 23048.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDAttribute;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLStylesheet;

public class XPathSeqType implements XSLExprConstants
{  
  /**
   * Returns null when the first token matches none of the handled cases, or when an item()
   * occurrence indicator maps to -1. createSequenceType passes that null on unchanged.
   */
  static OXMLSequenceType parse(XSLParseString xps) throws XSLException
  {
    OXMLSequenceType st = null;
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(241, 0);
    
    int token = xps.nextToken();
    switch (token)
    {
      case (116) : // empty-sequence()
      {
        st = OXMLSequenceType.EMPTY_SEQUENCE;
        if (cpe != null)
          cpe.reportEventsNoParam(242, 2);
      } break;
      case (114) :
      {
        switch (xps.getItemType())
        {
          case (710) : // item()
          {
            if (cpe != null)
              cpe.reportEventsNoParam(214, 0);
            
            // With an indicator present, 722 maps to 2 (zero or one), 721 to 3 (one or more) and
            // 720 to 4 (zero or more). An unknown indicator maps to -1, which falls to the default
            // branch and leaves st null.
            if (xps.peekToken(115)){
              switch (mapOccurIndicator(xps.getOccurIndicator()))
              {
                case (1) :
                {
                  st = OXMLSequenceType.ITEM_ONE;
                } break;
                case (2) :
                {
                  st = OXMLSequenceType.ITEM_ZERO_OR_ONE;
                } break;
                case (3) :
                {
                  st = OXMLSequenceType.ITEM_ONE_OR_MORE;
                } break;
                case (4) :
                {
                  st = OXMLSequenceType.ITEM_ZERO_OR_MORE;
                } break;
                default :break;
              }
            }
            else //default cardinality is exactly one
            {
              st = OXMLSequenceType.ITEM_ONE;
            }
            
            if (cpe != null)
              cpe.reportEventsNoParam(214, 1);
            
          } break;
          case (711) : // atomic value type
          {
            if (cpe != null)
              cpe.reportEventsNoParam(215, 0);
            
            // The atomic type name is built from the namespace and local name held by the parse
            // string after token 114, and it is matched against the schema inside createValueType.
            QxName qxn = new QxName(xps.getNamespace(), xps.getLocalName());
            if (xps.peekToken(115))
            {
              int occurType = xps.getOccurIndicator();
              
              st = OXMLSequenceType.createValueType(qxn, mapOccurIndicator(occurType), xps.getXMLSchema());
              
              // Only the 722 indicator (zero or one) triggers the extra event 240, which carries
              // the type name.
              if (cpe != null && occurType == 722)              
                cpe.reportEventsWithStringParam(240, 1, xps.getNamespace(),  xps.getLocalName(), null);
            }
            else //default cardinality is exactly one
            {
              st = OXMLSequenceType.createValueType(qxn, 1, xps.getXMLSchema());
            }          
            
            if (cpe != null)
              cpe.reportEventsNoParam(215, 1);
            
          } break;
          default :break;
        }
      } break;
      case (117) : // kind test
      {
        if (cpe != null)
          cpe.reportEventsNoParam(213, 0);
        
        switch (xps.getKindTest())
        {
          case (403) :
          {
            st = parseAnyKindTest(xps);            
          } break;
          case (404) :
          {
            // Passes the still-null st, so parseDocTest can replace it with the result of an inner
            // element test.
            st = parseDocTest(xps, st);            
          } break;
          case (401) :
          {
            st = parseCommentTest(xps);          
          } break;
          case (400) :
          {
            st = parsePITest(xps);            
          } break;
          case (402) :
          {
            st = parseTextTest(xps);            
          } break;
          case (405) :
          {
            // Kind 1 makes parseElementTest read its own occurrence indicator; document-node()
            // passes 9 instead.
            st = parseElementTest(xps, 1);
          } break;
          case (406) :
          {
            st = parseAttrTest(xps);
          } break;
          case (407) :
          {
            st = parseSchemaElementTest(xps, 1);            
          } break;
          case (408) :
          {
            st = parseSchemaAttrTest(xps);          
          } break;
          default :break;
        }
        
        if (cpe != null)
          cpe.reportEventsNoParam(213, 1);
        
      } break;
      default :break;
    }
    
    if (cpe != null)
      cpe.reportEventsNoParam(241, 1);
    
    return st;
  }
  static String getNormalizedExpr(OXMLSequenceType s) throws XQException
  {
    return "";
  }
  /**
  * Creates a SequenceType expression
  *  @param  expr       A string containing SequenceType expression
  *  @param  resolver   The NSResolver used to resolve prefix to
  *                     namespace in expression.
  *  @param  xss        Stylesheet reference
  *  @return A OXMLSequenceType expression.
  */
  public static OXMLSequenceType createSequenceType(String expr,
                               NSResolver resolver, XSLStylesheet xss)
                               throws XSLException, XQException
  {
    OXMLSequenceType st = null;
    
    // An empty expression is rejected with 1025 before any parsing; whitespace-only text is not
    // caught by this check.
    if ("".equals(expr))
      throw new XPathException(1025);

    /* Construct the parse string */
    XSLParseString xps = new XSLParseString(expr, resolver, xss);
    // When the resolver is a stylesheet node, its XSLT version and compatibility modes are copied
    // onto the parse string before parsing starts.
    if (resolver instanceof XSLNode) {
      XSLNode node = (XSLNode)resolver;
      xps.setCompatibilityFlags(node.getXSLTVersion(), node.isBackwardCompatibilityMode(), node.isForwardCompatibilityMode());
    }
    st = parse(xps);

    return st;

  }

  /**
   * Parses document-node() after its kind-test token, optionally wrapping an element() or
   * schema-element() test, as in document-node(element(a)). The inner test builds a node type of
   * kind 9, and element() then skips its own occurrence indicator. The outer indicator read here
   * is set on that type with setOccurence. Any other inner kind test throws 1013. Without an inner
   * test, a plain kind-9 node type is created.
   */
  private static OXMLSequenceType parseDocTest(XSLParseString xps, OXMLSequenceType st) throws XPathException
  {
    int occ;
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(204, 0);
    
    if (xps.peekToken(117))
    {
      switch (xps.getKindTest())
      {
        case (405) :
        {
          st = parseElementTest(xps, 9);
        } break;
        case (407) :
        {
          st = parseSchemaElementTest(xps, 9);
        } break;
        default :
        {
          throw new XPathException(1013, "document-node");
        }
      }
    }
    
    // The inner test consumes its own token 26, so a second one is required here for the
    // document-node() itself.
    if (xps.nextToken() != 26)
      throw new XPathException(1013, "document-node");
    
    occ = nextOccurIndicator(xps);
    
    if (st == null)
      st = OXMLSequenceType.createNodeType(9, occ);
    else
      st.setOccurence(occ);
    
    if (cpe != null)
      cpe.reportEventsNoParam(204, 1);
    
    return st;
  }
  /**
   * Handles element(), element(name) and element(name, type) with an optional nillable marker.
   * Token 119 is consumed without setting a name, while token 120 records the element name. After
   * separator token 1, a type name (token 120) must follow. An occurrence indicator right after
   * that type name is accepted only as 722 and marks the type nillable. A trailing occurrence
   * indicator is read only when kind is 1; any other kind keeps the default 1.
   */
  private static OXMLSequenceType parseElementTest(XSLParseString xps, int kind) throws XPathException
  {
    QxName qxn = null;
    QxName qxt = null;
    boolean isnilable = false;
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(208, 0);
    
    int kb = xps.peekToken();
    if (kb == 119 || kb == 120)
    {
      xps.nextToken();

      if (kb == 120) //match on name
        qxn = new QxName(xps.getNamespace(), xps.getLocalName()); 
    
      if (xps.peekToken(1))
      {
        if (xps.nextToken() != 120)
          throw new XPathException(1013, "element");
        
        qxt = new QxName(xps.getNamespace(), xps.getLocalName());
        
        if (xps.peekToken(115))
        {
          int occ = xps.getOccurIndicator();
          // Inside the test only indicator 722 is allowed, and it means nillable; any other
          // indicator raises 1013.
          if (occ != 722)
            throw new XPathException(1013, "element");
          
          isnilable = true;
        }      
      }    
    }
    
    if (xps.nextToken() != 26)
      throw new XPathException(1013, "element");
    
    int occurIndicator = 1; //default
    if (kind == 1)
    {
      occurIndicator = nextOccurIndicator(xps);
    }
    
    OXMLSequenceType st =
      OXMLSequenceType.createNodeType(qxn, qxt, kind, isnilable, occurIndicator, xps.getXMLSchema());
    
    if (cpe != null)
      cpe.reportEventsNoParam(208, 1);
    
    return st;
  }
  /**
   * Follows the same token pattern as parseElementTest but for attribute(). No nillable marker is
   * accepted, the node kind is fixed at 2, and the trailing occurrence indicator is always read.
   */
  private static OXMLSequenceType parseAttrTest(XSLParseString xps) throws XPathException
  {
    QxName qxn = null;
    QxName qxt = null;
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(206, 0);
    
    int kb = xps.peekToken();
    if (kb == 119 ||  kb == 120)
    {          
      xps.nextToken();
      
      if (kb == 120) //match on name
        qxn = new QxName(xps.getNamespace(), xps.getLocalName());
      
      if (xps.peekToken(1))
      {
        if (xps.nextToken() != 120)
          throw new XPathException(1013, "attribute");
        
        qxt = new QxName(xps.getNamespace(), xps.getLocalName());        
      }
    }
    
    if (xps.nextToken() != 26)
      throw new XPathException(1013, "attribute");
    
    OXMLSequenceType st = OXMLSequenceType.createNodeType(qxn, qxt, 2,
                                                          false, nextOccurIndicator(xps), xps.getXMLSchema());
    
    if (cpe != null)
      cpe.reportEventsNoParam(206, 1);
    
    return st;
  }
  
  /**
   * Parses schema-element(name), which requires exactly one name token 120 followed by token 26,
   * then an optional occurrence indicator. The name must resolve to an element through the parse
   * string's schema. With no schema, or with no such element, the method throws 23048. The type
   * name always stays null and nillable always stays false.
   */
  private static OXMLSequenceType parseSchemaElementTest(XSLParseString xps, int nodeKind)
                                                          throws XPathException
  {
    QxName qn = null;
    QxName qnType = null;
    boolean bNillable = false;
    
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(211, 0);
      
    if (xps.nextToken() != 120)
      throw new XPathException(1013, "schema-element");
      
    qn = QxNameHash.create(xps.getNamespace(), xps.getLocalName());
    
    if (xps.nextToken() != 26)
    {
      throw new XPathException(1013, "schema-element");
    }
    
    // The occurrence indicator is read before the schema lookup, so a missing declaration is
    // reported only after the whole test has been tokenized.
    int occurIndicator = nextOccurIndicator(xps);



    XMLSchema schema = xps.getXMLSchema();
    
    XSDElement element = null;
    
    if (schema != null)
    {
      element = schema.getElement(qn.getNamespaceURI(), qn.getLocalPart());
    }
    
    if (element == null)
    {
      throw new XPathException(23048, "schema-element");
    }
    
    OXMLSequenceType st =
      OXMLSequenceType.createNodeType(qn, qnType, nodeKind, bNillable, occurIndicator, schema);
    
    if (cpe != null)
      cpe.reportEventsNoParam(211, 1);
     
    return st;
  }
  
  /**
   * Attribute counterpart of parseSchemaElementTest. The name must resolve through
   * schema.getAttribute, otherwise 23048 is raised. The resulting type has node kind 2 and no type
   * name.
   */
  private static OXMLSequenceType parseSchemaAttrTest(XSLParseString xps) throws XPathException
  {
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(210, 0);

    if (xps.nextToken() != 120)
      throw new XPathException(1013, "schema-attribute");
      
    String uriName    = xps.getNamespace();
    String localName  = xps.getLocalName();
    
    if (xps.nextToken() != 26)
    {
      throw new XPathException(1013, "schema-attribute");
    }
    
    int occurIndicator = nextOccurIndicator(xps);
    
    XMLSchema schema = xps.getXMLSchema();
    
    XSDAttribute attr = null;
    
    if (schema != null)
    {
      attr = schema.getAttribute(uriName, localName);
    }
    
    if (attr == null)
    {
      throw new XPathException(23048, "schema-attribute");
    }
    
    QxName qn = QxNameHash.create(uriName, localName);
    OXMLSequenceType st 
      = OXMLSequenceType.createNodeType(qn,null,2,false,occurIndicator,schema);
      
    if (cpe != null)
      cpe.reportEventsNoParam(210, 1);
    
    
    return st;
  }
  
  /**
   * Parses processing-instruction() with an optional target, given either as an NCName (token 118)
   * or as a literal (token 109) of literal type 303. Any other literal type throws 1013. With no
   * target, a kind-7 type without a name is created; otherwise the target becomes a name in the
   * empty namespace.
   */
  private static OXMLSequenceType parsePITest(XSLParseString xps) throws XPathException
  {
    String target = null;
    int    occ;
    OXMLSequenceType st = null;
    
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(209, 0);
    
    if (xps.peekToken(118))
    {      
      target = xps.getNCName();
    }
    else if (xps.peekToken(109))
    {            
      if (xps.getLiteralType() == 303)
        target = xps.getLiteralValue();
      else
        throw new XPathException(1013, "processing-instruction");       
    }
    
    if (xps.nextToken() != 26)
      throw new XPathException(1013, "processing-instruction");    
    
    occ = nextOccurIndicator(xps);
    
    if (target == null)
      st = OXMLSequenceType.createNodeType(7, occ);
    else
    {
      QxName qn = new QxName("", target);
      st = OXMLSequenceType.createNodeType(qn, null, 7,false, occ);
    }
    
    if (cpe != null)
      cpe.reportEventsNoParam(209, 1);
    
    return st;
  }
  
  private static OXMLSequenceType parseCommentTest(XSLParseString xps) throws XPathException
  {
    int occ;

    // Token 26 is checked before event 207 is reported, so a malformed comment() test throws
    // without reporting any event.
    if (xps.nextToken() != 26)
      throw new XPathException(1013, "comment");
    
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(207, 0);
    
    occ = nextOccurIndicator(xps);
    
    OXMLSequenceType st = OXMLSequenceType.createNodeType(8, occ);
    
    if (cpe != null)
      cpe.reportEventsNoParam(207, 1);
    
    return st;
  }
  
  /**
   * Works like parseCommentTest but for text(), building node kind 3 and reporting event 212.
   */
  private static OXMLSequenceType parseTextTest(XSLParseString xps) throws XPathException
  {
    int occ;    
    if (xps.nextToken() != 26)
      throw new XPathException(1013, "text");
    
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(212, 0);
    
    occ = nextOccurIndicator(xps);
    
    OXMLSequenceType st = OXMLSequenceType.createNodeType(3, occ);
    
    if (cpe != null)
      cpe.reportEventsNoParam(212, 1);
    
    return st;
  }
  /**
   * Same pattern for node(), except that createNodeType receives only the occurrence and no kind,
   * and the events use 205.
   */
  private static OXMLSequenceType parseAnyKindTest(XSLParseString xps) throws XPathException
  {
    int occ;

    if (xps.nextToken() != 26)
      throw new XPathException(1013, "node");
    
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsNoParam(205, 0);
    
    occ = nextOccurIndicator(xps);
    
    OXMLSequenceType st = OXMLSequenceType.createNodeType(occ);
    
    if (cpe != null)
      cpe.reportEventsNoParam(205, 1);
    
    return st;
  }
  /**
   * Returns the mapped value of an optional occurrence indicator after a test, defaulting to 1
   * when none is present. The chosen value is reported as event 216 in both cases.
   */
  private static int nextOccurIndicator(XSLParseString xps) throws XPathException
  {
    int occ = 1;
    
    if (xps.peekToken(115))
    {
      occ = mapOccurIndicator(xps.getOccurIndicator());
    }
    
    XPathCompileEvents cpe = xps.getXPathCompileEvents();
    
    if (cpe != null)
      cpe.reportEventsWithIntParam(216, 2, occ, 0);
    
    return occ;
  }
  // maps the parser's occurrence indicator to the sequence type occurrence
  private static int mapOccurIndicator(int ind)
  {
    // The results 2, 3 and 4 match the ITEM_ZERO_OR_ONE, ITEM_ONE_OR_MORE and ITEM_ZERO_OR_MORE
    // branches in parse. Any other input yields -1, never 1, because exactly one is the callers'
    // default when no indicator appears.
    switch (ind)
    {

      case (722) :
      {
        return 2;
      }
      case (721) :
      {
        return 3;
      }
      case (720) :
      {
        return 4;
      }
    }
    return -1;
  }
}
