package oracle.xml.shade.xpath;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.xml.shade.namespace.QName;
import javax.xml.shade.xpath.XPathConstants;
import javax.xml.shade.xpath.XPathExpression;
import javax.xml.shade.xpath.XPathExpressionException;
import javax.xml.shade.xpath.XPathVariableResolver;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;

import org.w3c.shade.dom.Attr;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.xml.shade.sax.InputSource;

/**
 * A compiled XPath expression of the JAXP API. It evaluates on this engine's DOM; a node of
 * another DOM implementation is evaluated on a copy of its document, and the nodes of the result
 * are mapped back to the caller's nodes.
 */
public class JXPathExpression
  implements XPathExpression
{
  private XSLExprBase expr;
  private XPathVariableResolver varResolver;
  private String xpath;
  private XMLSchema schema;
  private boolean createNode;
  private boolean enableException;

  JXPathExpression(XSLExprBase expr, XPathVariableResolver varResolver, String xpath)
  {
    this.expr = expr;
    this.varResolver = varResolver;
    this.xpath = xpath;
  }

  void setXMLSchema(XMLSchema schema)
  {
    this.schema = schema;
  }

  /**
   * With createNode set, evaluation creates the elements of the path that are missing.
   */
  void setCreateNode(boolean createNode)
  {
    this.createNode = createNode;
  }

  /**
   * With enableException set, a path step that finds no node makes evaluation fail, naming
   * the missing node.
   */
  void setEnableException(boolean enableException)
  {
    this.enableException = enableException;
  }

  /**
   * The steps of the expression when it is a plain location path, or null.
   */
  private static FastVector getSteps(XSLExprBase e)
  {
    // A cached wrapper is looked through to the expression it holds.
    if (e instanceof CachedExpr)
      e = e.leftExpr;
    if (e instanceof PathExpr)
      return ((PathExpr)e).getStepVector();
    if (e instanceof XPathStep)
    {
      FastVector v = new FastVector(1);
      v.addElement(e);
      return v;
    }
    return null;
  }

  /**
   * A missing node can only be reported for a location path made of axis steps; any other
   * expression is rejected (1013).
   */
  void validateXPathExpression() throws XPathException
  {
    FastVector steps = getSteps(expr);
    // An empty step list is rejected like any other expression that is not a path.
    if (steps == null || steps.size() == 0)
      throw new XPathException(1013, xpath);
    for (int i = 0; i < steps.size(); i++)
    {
      if (!(steps.elementAt(i) instanceof XPathStep))
        throw new XPathException(1013, xpath);
    }
  }

  /**
   * Nodes can only be created along a path of named child or attribute steps separated by
   * "/"; any other expression is rejected (1013).
   */
  void validateCreateXPathExpression(XSLExprBase e) throws XPathException
  {
    FastVector steps = getSteps(e);
    if (steps == null || steps.size() == 0)
      throw new XPathException(1013, xpath);
    for (int i = 0; i < steps.size(); i++)
    {
      Object o = steps.elementAt(i);
      if (!(o instanceof XPathStep))
        throw new XPathException(1013, xpath);
      XPathStep step = (XPathStep)o;
      // A step with no axis gets -1, which then fails the axis check below.
      int axis = (step.axisClass == null) ? -1 : step.axisClass.getAxisType();
      // "*" and node() count as unnamed, since they give no name for a node to create.
      boolean named = !step.anyNode && step.name != null && !step.name.equals("*");
      // the first step may be "." or "/" context; the others must name what to create
      if (step.prevSeparator == 6 ||
          (axis != XPathAxis.CHILD && axis != XPathAxis.ATTRIBUTE &&
           !(i == 0 && axis == XPathAxis.SELF)) ||
          (axis != XPathAxis.SELF && !named))
        throw new XPathException(1013, xpath);
    }
  }

  public Object evaluate(Object item, QName returnType)
    throws XPathExpressionException
  {
    // JAXP requires a NullPointerException for a null return type; a null item is allowed.
    if (returnType == null)
      throw new NullPointerException();
    // Checked before evaluation, so an unsupported type fails without evaluating anything.
    checkReturnType(returnType);

    XMLNode contextNode;
    IdentityHashMap copies = null;   // copy -> caller's node
    // With no item, the context is a new empty document: expressions that need no context still
    // evaluate, and paths find nothing.
    if (item == null)
      contextNode = new XMLDocument();
    else if (item instanceof XMLNode)
      contextNode = (XMLNode)item;
    else if (item instanceof Node)
    {
      // Only a node of another DOM needs the map; for this engine's nodes it stays null and result
      // nodes are returned as they are.
      copies = new IdentityHashMap();
      contextNode = copyForeign((Node)item, copies);
    }
    else
      throw new XPathExpressionException("context item is not a node: " +
                                         item.getClass().getName());
    // Extension functions see the caller's own node through XPathContext, not the copy.
    ArrayList values = evaluate(contextNode, (item instanceof Node) ? (Node)item : null);
    return convert(values, returnType, copies);
  }

  public String evaluate(Object item) throws XPathExpressionException
  {
    // The STRING conversion only returns strings, so this cast holds.
    return (String)evaluate(item, XPathConstants.STRING);
  }

  public Object evaluate(InputSource source, QName returnType)
    throws XPathExpressionException
  {
    if (source == null || returnType == null)
      throw new NullPointerException();
    checkReturnType(returnType);
    XMLDocument doc;
    try
    {
      DOMParser parser = new DOMParser();
      parser.parse(source);
      doc = parser.getDocument();
    }
    catch (Exception e)
    {
      XPathExpressionException ex = new XPathExpressionException(e.getMessage());
      ex.initCause(e);
      throw ex;
    }
    // The parsed document is both context and caller node; its nodes need no mapping back.
    return convert(evaluate(doc, doc), returnType, null);
  }

  public String evaluate(InputSource source) throws XPathExpressionException
  {
    return (String)evaluate(source, XPathConstants.STRING);
  }

  private static void checkReturnType(QName returnType)
  {
    // Only the five JAXP return types are accepted; JAXP specifies IllegalArgumentException for
    // any other.
    if (!returnType.equals(XPathConstants.NODESET) && !returnType.equals(XPathConstants.NODE) &&
        !returnType.equals(XPathConstants.STRING) && !returnType.equals(XPathConstants.NUMBER) &&
        !returnType.equals(XPathConstants.BOOLEAN))
      throw new IllegalArgumentException("unsupported return type " + returnType);
  }

  /**
   * Evaluates the expression with contextNode as context and returns the values of the
   * result: XMLNodes, or items copied out of the runtime context.
   */
  private ArrayList evaluate(XMLNode contextNode, Node callerNode)
    throws XPathExpressionException
  {
    XPathRuntimeContext context = new XPathRuntimeContext();
    XPathContext xpcontext = new XPathContext();
    xpcontext.setContextNode(callerNode);
    xpcontext.setXPathVariableResolver(varResolver);
    ArrayList values = new ArrayList();
    try
    {
      context.init();
      context.setVarResolver(varResolver);
      context.setXMLSchema(schema);
      context.setXPathContext(xpcontext);
      context.setCreateNode(createNode);
      context.setEnableException(enableException);
      // The context is a single node: size 1, position 1.
      context.setContextSize(1);
      context.setContextPosition(1);
      context.setContextNode(contextNode);
      expr.evaluate(context);
      XPathSequence result = (XPathSequence)context.popExprValue();
      while (result.next())
      {
        // A streaming sequence yields nodes directly, without items.
        if (result.isStreaming())
          values.add(XPathSequence.nextNode(result));
        else
        {
          OXMLItem item = result.getItem();
          if (item.isNode())
            values.add(item.getNode());
          else
            // a copy keeps the value, and the version rules that format it, once the
            // context's items are reused
            values.add(((XPathItem)item).copy());
        }
      }
    }
    catch (XQException e)
    {
      // When the XQException wraps another exception, the inner one is reported, so the message
      // names the actual failure.
      Exception cause = (e.getException() != null) ? e.getException() : e;
      XPathExpressionException ex = new XPathExpressionException(messageOf(cause));
      ex.initCause(cause);
      throw ex;
    }
    catch (Exception e)
    {
      XPathExpressionException ex = new XPathExpressionException(messageOf(e));
      ex.initCause(e);
      throw ex;
    }
    // A missing node is recorded in xpcontext rather than thrown; with enableException it fails
    // the call here, and the values already collected are dropped.
    if (enableException && xpcontext.getError() != null)
      throw new XPathExpressionException(xpcontext.getError().toString());
    return values;
  }

  private static String messageOf(Exception e)
  {
    // An exception with no message still yields its class name through toString.
    return (e.getMessage() != null) ? e.getMessage() : e.toString();
  }

  /**
   * Converts the result values to the JAXP return type, as the XPath 1.0 functions string(),
   * number() and boolean() would.
   */
  private static Object convert(ArrayList values, QName returnType, IdentityHashMap copies)
    throws XPathExpressionException
  {
    try
    {
      if (returnType.equals(XPathConstants.NODESET) || returnType.equals(XPathConstants.NODE))
      {
        // Nodes are mapped back before they are returned, so the caller never receives the copies.
        final ArrayList nodes = new ArrayList(values.size());
        for (int i = 0; i < values.size(); i++)
        {
          Object v = values.get(i);
          // An atomic value cannot be returned as a node, so a result such as count(//a) fails for
          // NODE and NODESET.
          if (!(v instanceof Node))
            throw new XPathExpressionException("result is not a node-set");
          nodes.add(callerNode((Node)v, copies));
        }
        if (returnType.equals(XPathConstants.NODE))
          return nodes.isEmpty() ? null : nodes.get(0);
        return new NodeList()
        {
          public Node item(int index)
          {
            // An index out of range gives null, as DOM's NodeList does.
            return (index >= 0 && index < nodes.size()) ? (Node)nodes.get(index) : null;
          }
          public int getLength()
          {
            return nodes.size();
          }
        };
      }
      // Scalar types use only the first value; for //a as STRING, that is the text of the first a.
      Object first = values.isEmpty() ? null : values.get(0);
      if (returnType.equals(XPathConstants.BOOLEAN))
      {
        if (first == null)
          return Boolean.FALSE;
        // A non-empty node result is true.
        if (first instanceof Node)
          return Boolean.TRUE;
        return Boolean.valueOf(XPathItem.getBooleanValue((OXMLItem)first));
      }
      if (returnType.equals(XPathConstants.NUMBER))
      {
        if (first == null)
          return new Double(Double.NaN);
        if (first instanceof XMLNode)
        {
          // Double(String) also accepts forms such as "1e3" and "Infinity"; only text matching
          // XPATH10_NUMBER is parsed, anything else is NaN.
          String text = ((XMLNode)first).getText().trim();
          if (!XPathItem.XPATH10_NUMBER.matcher(text).matches())
            return new Double(Double.NaN);
          return new Double(text);
        }
        return new Double(XPathItem.getNumberValue((OXMLItem)first));
      }
      // STRING
      if (first == null)
        return "";
      if (first instanceof XMLNode)
        return ((XMLNode)first).getText();
      return ((OXMLItem)first).getLexicalValue();
    }
    catch (XQException e)
    {
      XPathExpressionException ex = new XPathExpressionException(messageOf(e));
      ex.initCause(e);
      throw ex;
    }
  }

  private static Node callerNode(Node node, IdentityHashMap copies)
  {
    // No map means the nodes belong to the caller already.
    if (copies == null)
      return node;
    Node original = (Node)copies.get(node);
    // A node with no original in the map is returned as it is.
    return (original != null) ? original : node;
  }

  /**
   * Copies the document of a node of another DOM implementation into a new XMLDocument,
   * recording which copy stands for which original node; returns the copy of node.
   */
  private static XMLNode copyForeign(Node node, IdentityHashMap copies)
    throws XPathExpressionException
  {
    // The whole document is copied, not only node's subtree, so paths can reach its ancestors and
    // siblings.
    Document owner = (node.getNodeType() == Node.DOCUMENT_NODE)
      ? (Document)node : node.getOwnerDocument();
    XMLDocument doc = new XMLDocument();
    copies.put(doc, owner);
    IdentityHashMap toCopy = new IdentityHashMap();
    toCopy.put(owner, doc);
    try
    {
      Node top = owner;
      if (owner == null)
      {
        // a node with no document: copy its own tree under the new document
        top = node;
        // Climbs to the top of the detached tree so that node's ancestors are copied too.
        while (top.getParentNode() != null)
          top = top.getParentNode();
        copyChild(doc, doc, top, copies, toCopy);
      }
      else
      {
        for (Node c = owner.getFirstChild(); c != null; c = c.getNextSibling())
          copyChild(doc, doc, c, copies, toCopy);
      }
    }
    catch (RuntimeException e)
    {
      XPathExpressionException ex = new XPathExpressionException(messageOf(e));
      ex.initCause(e);
      throw ex;
    }
    // Null for a node that was not copied: a document type, an entity reference, or a node not
    // attached to its document's tree.
    XMLNode copy = (XMLNode)toCopy.get(node);
    if (copy == null)
      throw new XPathExpressionException("context node cannot be evaluated: " + node.getNodeName());
    return copy;
  }

  private static void copyChild(XMLDocument doc, Node parent, Node n, IdentityHashMap copies,
                                IdentityHashMap toCopy)
  {
    Node c;
    switch (n.getNodeType())
    {
      case Node.ELEMENT_NODE:
      {
        // getNodeName keeps the prefix, so the copy has the same qualified name.
        Element e = doc.createElementNS(n.getNamespaceURI(), n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++)
        {
          Attr a = (Attr)attrs.item(i);
          Attr ca = doc.createAttributeNS(a.getNamespaceURI(), a.getNodeName());
          ca.setValue(a.getValue());
          e.setAttributeNodeNS(ca);
          // Attributes are mapped both ways, so attribute results map back to the caller's
          // attributes.
          copies.put(ca, a);
          toCopy.put(a, ca);
        }
        c = e;
        break;
      }
      case Node.TEXT_NODE:
        c = doc.createTextNode(n.getNodeValue());
        break;
      case Node.CDATA_SECTION_NODE:
        c = doc.createCDATASection(n.getNodeValue());
        break;
      case Node.COMMENT_NODE:
        c = doc.createComment(n.getNodeValue());
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        c = doc.createProcessingInstruction(n.getNodeName(), n.getNodeValue());
        break;
      case Node.ENTITY_REFERENCE_NODE:
        // the replacement text stands in place of the reference
        for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling())
          copyChild(doc, parent, k, copies, toCopy);
        return;
      default:
        // document type and other nodes are not part of the XPath data model
        return;
    }
    // The node is appended and mapped before its children are copied, so they attach under the
    // copy in their original order.
    parent.appendChild(c);
    copies.put(c, n);
    toCopy.put(n, c);
    for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling())
      copyChild(doc, c, k, copies, toCopy);
  }
}
