/*
 * Holds an XPath, XQuery or XSLT result as a doubly linked list of XPathItem objects, which are
 * allocated from and freed back to a shared XPathRuntimeContext. Nodes can also be streamed from
 * one of three sources instead: a StreamingSequence, a PagedNodeList, or a chain of same-named
 * sibling elements. Callers move through a sequence with next() and then read the current position
 * with getItem() or nextNode(); next() checks the sources in a fixed precedence. The static
 * helpers cast any OXMLSequence to XPathSequence and work directly on its list fields. They cover
 * document-order merges and set operations that splice items across lists, value, general and node
 * comparisons read through optable, arithmetic, and conversions to and from Java objects for
 * extension calls. The merge and concat helpers relink the second list's items into the first, so
 * the second sequence is left empty afterwards.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;

import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.PagedNodeList;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLNodeList;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.builtIns.FNUtil;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;

/**
 * Use to manage XPath sequences.  
 * Sequence methods is used by XQuery/XPath/XSLT to manage their input/output results.
 */
public class XPathSequence extends OXMLSequence implements XSLExprConstants
{
  // Virtual sequences can return streaming nodes when possible
  int length;                            // the number of items in the sequence
  /**
   * Head of the item list, linked to later items through nextItem and prevItem; null when nothing
   * has been appended.
   */
  XPathItem firstItem;                   // the first item in XPathItem linked list
  XPathItem lastItem;                    // the last item in XPathItem linked list
  /**
   * Pool that allocItem and createItem draw items from and that freeItem returns them to; the
   * static helpers also use it to allocate their result items.
   */
  XPathRuntimeContext ctx;
  /**
   * False until the first next() call, which then places iterItem on firstItem instead of
   * advancing it; restart and reset set it back to false.
   */
  boolean started;
  /**
   * Current position of an iteration over the linked list; null before the first next() call and
   * after the last item.
   */
  XPathItem iterItem;
  /**
   * When set, next() advances this paged source and getLength reports its length instead of the
   * list's.
   */
  PagedNodeList pagedNodeList;
  StreamingSequence streamResult;        // streamResult returns streaming expression results
  /**
   * lazyNode is reset when going from a XMLNodeList producer to consumer.
   */
  public XMLElement lazyNode;

  /**
   * Only the context is given; length starts at Java's default of zero, and streaming sources are
   * attached later.
   */
  public XPathSequence(XPathRuntimeContext ctx)
  {
    this.ctx      = ctx;
    this.lastItem = null;
    this.firstItem = null;
    this.iterItem = null;
    this.started = false;
    this.iterItem = null;
  }

  /**
   * Returns "" only when a streamed node's first child is whitespace that the XSLT context strips.
   * A non-streaming result, a non-node value, or a node without children all fall back to
   * getItemString.
   */
  public String getStripStringVal(XSLTContext ctx) throws XSLException
  {
    if (streamResult == null)
      return getItemString();

    XMLNode node = streamResult.getNode();
    if (node == null) // result is a virtual value and not a node
      return getItemString();

    XMLNode child = (XMLNode) node.getFirstChild();

    if (child == null)
      return getItemString();

    String value;
    // Only the first child is tested: an element whose first child is a strippable whitespace text
    // node yields "", even if later children hold text.
    if (ctx.isStrippedWS(child))
    {
      value = "";
    }
    else
    {
      value = getItemString();
    }
    return value;
  }

  /**
   * Use to reset the sequence progress and status in the iterator state.
   */
  public void reset() throws XQException
  {
    // Clears the iteration state and every streaming source, so the sequence becomes an empty list
    // again.
    started = false;
    streamResult = null;

    // length counts appended items, so freeItem is given the first..last range only when there is
    // at least one item to return to the pool.
    if (length > 0)
      ctx.freeItem(firstItem, lastItem);

    lastItem = null;
    firstItem = null;
    iterItem = null;
    this.length = 0;
    this.lazyNode = null;
    this.pagedNodeList = null;
  }

  public XPathItem getFirstItem()
  {
    return firstItem;
  }

  /**
   * Cuts the list down to its first item and frees every later item back to the context. For a
   * list of zero or one item, firstItem equals lastItem and the list is left as it is.
   */
  XPathItem retainFirstItem()
  {
    if (firstItem != lastItem)
    {
      // Frees from the second item through the tail; the head is then unlinked from them and
      // becomes the tail, with length set to 1.
      ctx.freeItem(firstItem.nextItem, lastItem);
      length = 1;
      lastItem = firstItem;
      lastItem.nextItem = null;
    }
    return firstItem;
  }

  /**
   * Switches the sequence into lazy mode. After the first next(), later next() calls walk siblings
   * of the first item's node through getNextSiblingByName. The cast requires that node to be an
   * XMLElement.
   */
  void setLazyLoad() throws XQException
  {
    if (firstItem != null)
      lazyNode = (XMLElement)firstItem.getNode();
  }

  /**
   * Use to return a row of nodes.
   */
  public void setPagedNodeList(PagedNodeList nodes)
  {
    // Advances the paged list once so getNode() returns its first node, and wraps that node as
    // firstItem. length and lastItem are not updated, so the list fields see a one-item head while
    // getLength asks the paged list.
    this.pagedNodeList = nodes;
    if (nodes.next())
    {
      XMLNode node = nodes.getNode();
      firstItem = ctx.allocItem();
      firstItem.setNode(node);
    }
  }

  /**
   * Checks if sequence is of the same type as the specified sequence type.
   */
  public boolean isOfType(OXMLSequenceType st) throws XQException
  {
    // The occurrence code decides which lengths are accepted: an empty sequence matches codes 0, 2
    // and 4, and a sequence of two or more items is rejected for codes 0, 1 and 2.
    int occurence = st.getOccurence();

    if (length == 0)
    {
      return occurence == 0 || occurence == 2
        || occurence == 4;
    }
    else if (length == 1)
    {
      if (occurence == 0)
        return false;
      // A single node is tested against the type's node test rather than an atomic item type.
      if (firstItem.isNode())
        return st.matchNode(firstItem.getNode());

      OXMLSequenceType itemType = firstItem.getItemType();
      if (itemType != null && st != null)
        return firstItem.matchesType(st);

      if (itemType == null && st == null)
        return true;
      return false;
    }

    if (occurence == 0 || occurence == 2 ||
        occurence == 1)
    {  // length > 1
       return false;
    }

    // For more than one item, every item's type must match while ignoring occurrence; the loop
    // stops at the first mismatch.
    boolean result = true;
    for (XPathItem item = firstItem; item != null && result;
         item = item.nextItem)
    {
      // every item has to match the type, ignoring the occurrence
      result = item.getItemType().isOfTypeIgnoreOccurence(st);
    }
    return result;
  }

  boolean isNodeSequence()
  {
    // Streaming sources only ever yield nodes, so they count as node sequences without a check. An
    // empty list also returns true.
    if (isStreaming())
      return true;

    for (XPathItem item = firstItem; item != null; item = item.nextItem)
    {
      if (!item.isNode())
        return false;
    }
    return true;
  }

  public boolean hasTextNode()
  {
    // Returns false only when the streaming step selects a specific node type other than text. Any
    // other case, including a non-streaming sequence, conservatively answers true.
    if (streamResult != null)
    {
      XPathStep step = streamResult.step;
      if (step != null && !step.anyNode && step.nodeType != Node.TEXT_NODE)
        return false;
    }
    return true;
  }

  /**
   * Use to check if streaming nodes  
   */
  public boolean isStreaming()
  {
    // True when any of the three streaming sources is attached, even if the linked list also holds
    // items.
    return streamResult != null || pagedNodeList != null || lazyNode != null;
  }

  /** Use to iterate through the sequence. */
  public boolean next() throws XQException
  {
    // The first call sets iterItem to the head and reports whether one exists, whichever source is
    // attached. Later calls advance only the active source, checked in this order: lazy siblings,
    // then streamResult, then pagedNodeList, then the linked list.
    if (!started)
    {
      started = true;
      iterItem = firstItem;
    }
    else
    {
      if (lazyNode != null)
      {
        // Moves to the next sibling that getNextSiblingByName returns; once it returns null, the
        // lazy chain is exhausted and iterItem is cleared.
        lazyNode = lazyNode.getNextSiblingByName();
        if (lazyNode != null)
          return true;
        else
        {
          iterItem = null;
          return false;
        }
      }
      else if (streamResult != null)
      {
        StreamingSequence ss = streamResult;
        try
        {
          return streamResult.next();
        }
        catch (XSLException e)
        {
          // StreamingSequence reports failures as XSLException, which is wrapped here because
          // next() declares XQException.
          throw new XQException(e);
        }
      }
      else if (pagedNodeList != null)
      {
        // Paged sources keep their own cursor; nextNode reads the node at that cursor through
        // getNode().
        if (pagedNodeList.next())
        {
          return true;
        }
        else
        {
          iterItem = null;
          return false;
        }
      }
      else if (iterItem == null)
        return false;
      else
        iterItem = iterItem.nextItem;
    }
    
    // Reached after the first call or after a list advance; any position other than null is a
    // valid item.
    if (iterItem == null)
      return false;
    else
      return true;
  }

  /**
   * Returns the current item of the iteration.
   */
  public OXMLItem getItem() throws XQException
  {
    // For a stream, a new item is taken from the pool on each call to wrap the current streamed
    // node. For the list, the live iterItem itself is returned, so changes to it affect the
    // sequence.
    if (streamResult != null)    
    {
      iterItem = ctx.allocItem();
      iterItem.setNode(streamResult.getNode());
    }
    return iterItem;
  }

  public String getItemString() throws XQException
  {
    // A streamed value is read as the text of the current node; otherwise the current list item is
    // converted through XPathItem.getStringValue, which receives null once the iteration has
    // ended.
    if (streamResult != null)
      return streamResult.getNode().getText();
    else
      return XPathItem.getStringValue(iterItem);
  }

  /**
   * Set the specified <code>item</code> into the sequence and apply the item to the
   * end of the sequence.
   */
  public void appendItem(OXMLItem item) throws XQException
  {
    // The item must be an XPathItem and is linked in without copying, so it now belongs to this
    // list.
    XPathItem itm = (XPathItem)item;

    if (firstItem != null && lastItem != null)
    {
      lastItem.nextItem = itm;
      itm.prevItem = lastItem;
      lastItem = itm;
    }
    else
      firstItem = lastItem = itm;

    // Clearing nextItem means an item taken from another list cannot drag that list's tail along.
    // Example: appending to a two-item list makes it the third item and sets length to 3.
    itm.nextItem = null;
    length++;
  }

  /**
   * Each item atomizes itself in place, so node items become atomic values inside this same
   * sequence; streaming sources are not visited.
   */
  public void atomizeInPlace() throws XQException
  {
    for (XPathItem item = firstItem; item != null; item = item.nextItem)
    {
      item.atomize(null);
    }
  }

  /**
   * Builds a new sequence on the same context from each item's atomized copy, leaving this
   * sequence unchanged.
   */
  public OXMLSequence atomize() throws XQException
  {
    XPathSequence result = new XPathSequence(ctx);

    for (XPathItem item = firstItem; item != null; item = item.nextItem)
    {
      result.appendItem((XPathItem)item.atomizeItem());
    }
    return result;
  }

  /**
   * Returns the Effective Boolean value. (XQuery 2.4.3)
   */
  public boolean getEffectiveBooleanValue() throws XQException
  {
    // For a stream, the value is whether another item is available; that call advances the stream.
    if (streamResult != null)
    {
      if (next())
        return true;
      else
        return false;
    }

    // Without 10.1.0 compatibility, the rules follow the switch below. An empty sequence is false,
    // a single node is true, and a single atomic value is judged by its primitive type code. More
    // than one item raises the 23034 error.
    if (!XMLParser.getIs1010Compatible())
    {
      boolean result = true; 
      if (length == 0)
      {
        result = false;
      }
      else if (length == 1)
      {
        if (FNUtil.isNode(firstItem))
        {
          result = true;
        }
        else
        {
          int itemPrimitiveType = firstItem.getPrimitiveType();
          switch (itemPrimitiveType)
          {
            // The type codes follow getPrimitiveType. Codes 0, 1 and 17 (anyURI) are true when the
            // string is non-empty. NaN and 0 are false for codes 3 and 4.
            case 0:
            case 1:
            case 17:
              result = firstItem.getString().length() != 0;
              break;
            case 2:
              result = firstItem.getBoolean();
              break;
            case 3:
            case 4:
              {
                double value = firstItem.getDouble();
                if (Double.isNaN(value))
                {
                  result = false;
                }
                else
                {
                  result = value != 0;
                }
              }
              break;
            case 5:
            case 22:
              // Uses the int form when the value fits; otherwise it falls back to the decimal's
              // double value. Example: a decimal of 0.0 gives false, and 3 gives true.
              if (firstItem.withinRange()) {
                result = firstItem.getInt() != 0; 
              } else {
                result = firstItem.getDecimal().doubleValue() != 0; 
              }
              break;
            default:
              // A single atomic item of any type code not listed above raises the same 23034 error
              // as a multi-item sequence.
              throw new XQException(new XPathException(
                23034)); 
          }
        }
      }
      else // ELSE 2.4.3, step 5
      {
        throw new XQException(new XPathException(
          23034)); 
      }
      return result;
    }

    // compatible behaviour
    else if (length == 0)
    {
      // Compatible mode never raises an error. A sequence of two or more items, or a single item
      // that matches none of the tests below, is true.
      return false;
    }
    else if (length == 1)
    {
      // The tests run in order and each returns false only on its own zero-like value. Example: a
      // single double NaN passes the boolean, string, decimal and integer tests and is caught by
      // the double/float test.
      if (isOfType(OXMLSequenceType.TBOOLEAN) && !firstItem.getBoolean())
      {
        return false;
      }
      else if ((isOfType(OXMLSequenceType.TSTRING)
        || isOfType(OXMLSequenceType.ANYATOMIC_ONE))
        && firstItem.getString() != null
        && firstItem.getString().equals(""))
      {
        return false;
      }
      else if (isOfType(OXMLSequenceType.TDECIMAL)
        && firstItem.getDecimal().intValue() == 0)
      {
        return false;
      }
      else if (isOfType(OXMLSequenceType.TINTEGER)
        && firstItem.getInt() == 0)
      {
        return false;
      }
      else if (
        (isOfType(OXMLSequenceType.TDOUBLE)
        || isOfType(OXMLSequenceType.TFLOAT)
        ) && (
             Double.isNaN(firstItem.getDouble())
          || firstItem.getDouble() == 0
          ))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a copy of the sequence.
   */  
  public Object clone()
  {
    // The clone shares the context, and copyInto gives it freshly allocated items, so freeing one
    // sequence's items does not touch the other's.
    XPathSequence cloned = new XPathSequence(ctx);
    copyInto(cloned);
    return cloned;
  }

  /**
   * Use copyInto(XPathSequence rval) to copy this sequence into a sequence <code>rval</code>.
   */
  public void copyInto(XPathSequence rval)
  {
    // A paged source is rewound and the same PagedNodeList object is handed to the target; paged
    // nodes are not copied item by item.
    if (pagedNodeList != null)
    {
      pagedNodeList.start();
      rval.setPagedNodeList(pagedNodeList);
      return;
    }

    if (firstItem == null)
      return;

    for (XPathItem item = firstItem; item != null; item = item.nextItem)
    {
      // Each item is copied into a new pooled item, so the two lists never share link fields.
      XPathItem itm = ctx.allocItem();
      itm.copyItem(item);
      try
      {
        // appendItem is declared to throw XQException but the copy keeps going; any exception is
        // dropped here.
        rval.appendItem(itm);
      }
      catch (XQException e)
      {
      }
    }
  }

  /**
   * Appends the Java result of an extension call as sequence items. The result may be a sequence,
   * a NodeList, a single Node, a String, a Double or a Boolean. It returns false for null or for
   * any other class and true once the items are added.
   */
  boolean setObjectValue(Object result)
  {
    if (result == null)
      return false;
    else if (result instanceof OXMLSequence)
    {
      OXMLSequence seq = (OXMLSequence)result;
      // Walks the source with next()/getItem(), which uses up its iteration, and copies each item
      // into a new pooled item.
      while (seq.next())
      {
        XPathItem item = (XPathItem)seq.getItem();
        OXMLItem itm = ctx.allocItem();
        itm.copyItem(item);
        try
        {
          appendItem(itm);
        }
        catch (XQException e)
        {
        }
      }
    }
    else if (result instanceof NodeList)
    {
      NodeList nodes = (NodeList)result;
      int l = nodes.getLength();

      for (int i = 0; i < l; i++)
      {
        // Each node must be an XMLNode; the cast fails for any other DOM implementation.
        XMLNode node = (XMLNode)nodes.item(i);
        OXMLItem itm = ctx.allocItem();
        itm.setNode(node);
        try
        {
          appendItem(itm);
        }
        catch (XQException e)
        {
        }
      }
    }
    else if (result instanceof Node)
    {
      OXMLItem itm = ctx.allocItem();
      itm.setNode((XMLNode)result);
      try
      {
        appendItem(itm);
      }
      catch (XQException e)
      {
      }
    }
    else if (result instanceof String)
    {
      OXMLItem itm = ctx.allocItem();
      itm.setString(OXMLSequenceType.TSTRING, (String)result);
      try
      {
        appendItem(itm);
      }
      catch (XQException e)
      {
      }
    }
    else if (result instanceof Double)
    {
      OXMLItem itm = ctx.allocItem();
      itm.setDouble(OXMLSequenceType.TDOUBLE, ((Double)result));
      try
      {
        appendItem(itm);
      }
      catch (XQException e)
      {
      }
    }
    else if (result instanceof Boolean)
    {
      OXMLItem itm = ctx.allocItem();
      itm.setBoolean(OXMLSequenceType.TBOOLEAN, ((Boolean)result).booleanValue());
      try
      {
        appendItem(itm);
      }
      catch (XQException e)
      {
      }
    }
    else
    {
      return false;
    }
    return true;
  }

  /**
   * @return the occurence of the sequence
   */
  public int getItemOccurrence() throws XQException
  {
    // Reports 0 for empty, 1 for one item and 2 for more. It is read from length, so streaming
    // sources report 0.
    if (length == 0)
    {
      return 0;
    }
    else if (length == 1)  // item
    {
      return 1;
    }
    return 2;
  }

  public ArrayList<OXMLItem> toArrayList()
  {
    // Only the linked list can be turned into an array list. Any attached streaming source makes
    // this throw, even if list items exist as well.
    if (isStreaming())
      throw new UnsupportedOperationException();

    ArrayList<OXMLItem> rval = new ArrayList<OXMLItem>(length);
    for (XPathItem item = firstItem; item != null; item = item.nextItem)
      rval.add(item);

    return rval;
  }

  /**
   * Rewinds iteration so the next next() starts again at firstItem, without freeing items or
   * detaching streaming sources.
   */
  static void restart(OXMLSequence seq)
  {
    XPathSequence xpathSeq = (XPathSequence)seq;
    xpathSeq.started = false;
    xpathSeq.iterItem = null;
  }

  public static int getLength(OXMLSequence seq)
  {
    // In lazy mode the count walks siblings from the current lazy node, so it counts the current
    // node and the ones still ahead. Example: the current element plus two later same-named
    // siblings gives 3.
    XMLElement ln = ((XPathSequence)seq).lazyNode;
    if (ln != null)
    {
      int len = 0;
      while (ln != null)
      {
        ln = ln.getNextSiblingByName();
        len++;
      }

      return len;
    }

    if (((XPathSequence)seq).pagedNodeList != null)
      return ((XPathSequence)seq).pagedNodeList.getLength();
    else
      return ((XPathSequence)seq).length;
  }

  // for creating sorted explicit list;
  public static void addNode(OXMLSequence seq, XMLNode node) throws XQException
  {
    // Appends without any ordering or duplicate check; callers building a sorted list must add
    // nodes in document order.
    XPathItem itm = ((XPathSequence)seq).ctx.allocItem();
    itm.setNode(node);
    seq.appendItem(itm); // throws XQException
  }

  public static XMLNode nextNode(OXMLSequence seq) throws XQException
  {
    // Returns the node at the current position and expects next() to have been called. Lazy mode
    // returns the current sibling, while a plain list goes through getItem and nodeCheck.
    XMLElement ln = ((XPathSequence)seq).lazyNode;
    if (ln != null)
      return ln;

    if (((XPathSequence)seq).pagedNodeList != null)
      return ((XPathSequence)seq).pagedNodeList.getNode();
    else if (((XPathSequence)seq).streamResult != null)
    {
      return ((XPathSequence)seq).streamResult.getNode();
    }
    else
    {
      XPathItem item = (XPathItem)seq.getItem();
      XPathItem.nodeCheck(item);
      return item.getNode();
    }
  }

  public static void concatSequence(OXMLSequence seq1, OXMLSequence seq2)
  {
    // Moves every item of seq2 to the end of seq1 by relinking, with no ordering or duplicate
    // check. Example: lengths 2 and 3 become 5 and 0.
    XPathSequence list1 = (XPathSequence)seq1;
    XPathSequence list2 = (XPathSequence)seq2;

    if (list2.firstItem == null)
      return; // nothing to merge

    if (list1.firstItem == null)
    {
      list1.firstItem = list2.firstItem;
      list1.lastItem = list2.lastItem;
    }
    else
    {
        // just link that together.
        list1.lastItem.nextItem = list2.firstItem;
        list2.firstItem.prevItem = list1.lastItem;
        list1.lastItem = list2.lastItem;
    }
    list1.length += list2.length;
    list2.firstItem = null;
    list2.lastItem = null;
    list2.length = 0;
  }

  public static void mergeNodeSequence(OXMLSequence seq1, OXMLSequence seq2)
  {
    // Joins two node lists that are each already in document order, choosing the cheapest of three
    // cases. If seq2 lies wholly after seq1 it is appended, and if it lies wholly before seq1 it
    // is prepended. Overlapping ranges go to mergeSequence.
    XPathSequence list1 = (XPathSequence)seq1;
    XPathSequence list2 = (XPathSequence)seq2;

    if (list2.firstItem == null)
      return; // nothing to merge

    if (list1.firstItem == null)
    {
      list1.firstItem = list2.firstItem;
      list1.lastItem = list2.lastItem;
    }
    else
    {
      XMLNode firstNode = list2.firstItem.getNode();
      XMLNode lastNode = list1.lastItem.getNode();

      // Compares seq2's first node with seq1's last node; a positive result means no node of seq2
      // comes before or inside seq1's range.
      if (firstNode.compareDocOrder(lastNode) > 0)
      {
        // just link that together.
        list1.lastItem.nextItem = list2.firstItem;
        list2.firstItem.prevItem = list1.lastItem;
        list1.lastItem = list2.lastItem;
      }
      else
      {
        firstNode = list1.firstItem.getNode();
        lastNode = list2.lastItem.getNode();
        // When seq1 starts at or before seq2 ends, the ranges overlap, so the lists are
        // interleaved item by item and duplicates removed.
        if (firstNode.compareDocOrder(lastNode) <= 0)
        {
          mergeSequence(seq1, seq2); // sort out the duplication.
          return;
        }

        // seq2 lies wholly before seq1, so its tail is linked to seq1's head and its head becomes
        // the new head.
        list2.lastItem.nextItem = list1.firstItem;
        list1.firstItem.prevItem = list2.lastItem;
        list1.firstItem = list2.firstItem;
      }
    }
    list1.length += list2.length;
    list2.firstItem = null;
    list2.lastItem = null;
    list2.length = 0;
  }

  static void mergeSequence(OXMLSequence seq1, OXMLSequence seq2)
  {
    // a very simple sorter implementation.
    XPathSequence list1 = (XPathSequence)seq1;
    // Interleaves seq2 into seq1 in one pass over both lists, which only works when both are
    // already in document order. item1 walks seq2, item2 is the insertion cursor in seq1, and cnt
    // counts seq2 items not yet inserted or dropped.
    XPathSequence list2 = (XPathSequence)seq2;

    if (list2.firstItem == null)
      return; // nothing to merge.

    if (list1.firstItem != null)
    {
      XPathItem item1 = list2.firstItem;
      XPathItem item2 = list1.firstItem;
      int cnt = list2.length;

      while (item1 != null)
      {
        int order = item1.getNode().compareDocOrder(item2.getNode());
        if (order < 0)
        {
          // insert item1 before item2.
          XPathItem back = item1.nextItem;
          // item1 comes first in document order, so it is spliced in before the cursor; the cursor
          // stays put because more seq2 items may also belong before it.
          item1.nextItem = item2;
          item1.prevItem = item2.prevItem;

          item2.prevItem = item1;
          if (item1.prevItem != null)
            item1.prevItem.nextItem = item1;

          item1 = back;
          list1.length++;
          cnt--; // do not compare those ones.
        }
        else
        {
          // if these two matches, free the current one.
          if (order == 0 && (item1.getNode().getDocument() ==
                             item2.getNode().getDocument()))
          {
            list1.ctx.freeItem(item1);
            item1 = item1.nextItem;
            cnt--;
            // don't need to insert into seq1 anymore
          }
          // Once the cursor is at seq1's tail, the rest of seq2 is attached unchanged and cnt is
          // added to the length. Example: [B,D] merged with [A,C,E] inserts A and C, then appends
          // E, giving length 5.
          if (item2.nextItem == null && item1 != null)
          {
            // just append the rest of list 2 into list 1.
            item2.nextItem = item1;
            item1.prevItem = item2;
            list1.length += cnt;
            break;
          }
          item2 = item2.nextItem;
        }
      }
      // The old head has a predecessor only if items were inserted ahead of it; in that case
      // seq2's head becomes the new head. The tail check below works the same way.
      if (list1.firstItem.prevItem != null)
        list1.firstItem = list2.firstItem;
      if (list1.lastItem.nextItem != null)
        list1.lastItem = list2.lastItem;
    }
    else
    {
      list1.firstItem = list2.firstItem;
      list1.lastItem = list2.lastItem;
      list1.length = list2.length;
    }
    list2.firstItem = null;
    list2.lastItem = null;
    list2.length = 0;
  }

  static void makeDocOrder(OXMLSequence seq)
  {
    // Check the first one, check the last one, and order them into doc order
    // assume the rest of the set are not too bad.
    XPathSequence list = (XPathSequence)seq;
    // Only the first and last items are compared. If they are reversed the whole list is assumed
    // to be in reverse document order and is flipped; it is not sorted.
    if (list.firstItem == null || list.firstItem == list.lastItem)
      return; // the sequence has less than two items, no need to check for order.

    XMLNode firstNode = list.firstItem.getNode();
    XMLNode lastNode = list.lastItem.getNode();

    if (firstNode.compareDocOrder(lastNode) <= 0)
      return;

    // now, just reverse the items.
    XPathItem next;
    // Reverses by swapping each item's two links. Example: C,B,A becomes A,B,C, and the head and
    // tail fields are then exchanged.
    for (XPathItem item1 = list.firstItem; item1 != null; item1 = next)
    {
      next = item1.nextItem;
      item1.nextItem = item1.prevItem;
      item1.prevItem = next;
    }
    XPathItem temp = list.firstItem;
    list.firstItem = list.lastItem;
    list.lastItem = temp;
  }

  static void mergeOrderedList(OXMLSequence seq1, OXMLSequence seq2,
                                     boolean preceding)
  {
    // a very simple sorter implementation.
    if (preceding)
    {
      // With preceding set, the lists are in normal document order and the ordinary merge applies.
      mergeSequence(seq1, seq2);
      return;
    }

    // Without preceding, both lists run in reverse document order. The merge mirrors
    // mergeSequence, except that an item is inserted when it follows the cursor in document order.
    XPathSequence list1 = (XPathSequence)seq1;
    XPathSequence list2 = (XPathSequence)seq2;

    if (list2.firstItem == null)
      return; // nothing to merge.

    if (list1.firstItem != null)
    {
      XPathItem item1 = list2.firstItem;
      XPathItem item2 = list1.firstItem;
      int cnt = list2.length;

      while (item1 != null)
      {
        int order = item1.getNode().compareDocOrder(item2.getNode());
        if (order > 0)
        {
          // insert item1 before item2.
          XPathItem back = item1.nextItem;
          item1.nextItem = item2;
          item1.prevItem = item2.prevItem;

          item2.prevItem = item1;
          if (item1.prevItem != null)
            item1.prevItem.nextItem = item1;

          item1 = back;
          list1.length++;
          cnt--; // do not compare those ones.
        }
        else
        {
          // if these two matches, free the current one.
          if (order == 0)
          {
            list1.ctx.freeItem(item1);
            item1 = item1.nextItem;
            cnt--;
            // don't need to insert into seq1 anymore
          }
          if (item2.nextItem == null && item1 != null)
          {
            // just append the rest of list 2 into list 1.
            item2.nextItem = item1;
            item1.prevItem = item2;
            list1.length += cnt;
            break;
          }
          item2 = item2.nextItem;
        }
      }
      if (list1.firstItem.prevItem != null)
        list1.firstItem = list2.firstItem;
      if (list1.lastItem.nextItem != null)
        list1.lastItem = list2.lastItem;
    }
    else
    {
      list1.firstItem = list2.firstItem;
      list1.lastItem = list2.lastItem;
      list1.length = list2.length;
    }
    list2.firstItem = null;
    list2.lastItem = null;
    list2.length = 0;
  }

  // removes the items of list1 whose node is not in list2
  static void intersectSequence(OXMLSequence seq1, OXMLSequence seq2)
  {
    // Keeps only the items of seq1 whose node is the same node, by identity, as some node in seq2.
    // Each item scans all of seq2, so the cost grows with the product of the lengths.
    XPathSequence list1 = (XPathSequence)seq1;
    XPathSequence list2 = (XPathSequence)seq2;

    for (XPathItem item1 = list1.firstItem; item1 != null;
         item1 = item1.nextItem)
    {
      XPathItem item2 = list2.firstItem;
      while (item2 != null)
      {
        if (item1.getNode().isSameNode(item2.getNode()))
          break;
        item2 = item2.nextItem;
      }
      if (item2 == null)
        list1.removeItem(item1);
    }
  }

  // removes the items of list1 whose node is in list2
  static void exceptSequence(OXMLSequence seq1, OXMLSequence seq2)
  {
    // Drops the seq1 items whose node is identical to a node in seq2, using the same full scan of
    // seq2 for each item.
    XPathSequence list1 = (XPathSequence)seq1;
    XPathSequence list2 = (XPathSequence)seq2;

    for (XPathItem item1 = list1.firstItem; item1 != null;
         item1 = item1.nextItem)
    {
      XPathItem item2 = list2.firstItem;
      while (item2 != null)
      {
        if (item1.getNode().isSameNode(item2.getNode()))
          break;
        item2 = item2.nextItem;
      }
      if (item2 != null)
        list1.removeItem(item1);
    }
  }

  /*------------------------------------------------------------*/
  public static void setBooleanValue(OXMLSequence seq, boolean value) throws XQException
  {
    // The setters reset the sequence, which frees its items and detaches streams, then store one
    // item of the given type.
    seq.reset();    
    XPathItem itm =  ((XPathSequence) seq).ctx.allocItem();
    itm.setBoolean(OXMLSequenceType.TBOOLEAN, value);
    seq.appendItem(itm);
  }

  public static void setNumberValue(OXMLSequence seq, double value) throws XQException
  {
    seq.reset();    
    OXMLItem itm = ((XPathSequence) seq).ctx.allocItem();
    itm.setDouble(OXMLSequenceType.TDOUBLE, value);
    seq.appendItem(itm);
  }

  public static void setStringValue(OXMLSequence seq, String value) throws XQException
  {
    seq.reset();
    OXMLItem itm = ((XPathSequence) seq).ctx.allocItem();
    itm.setString(OXMLSequenceType.TSTRING, value);
    seq.appendItem(itm);
  }

  /**
   * Use to set a sequence value into an external object.
   */
  public static void setExtensionValue(OXMLSequence seq, Object value) throws XQException
  {
    // A NodeList becomes one node item per entry, in list order. Any other value, including null,
    // is stored as a single external-object item.
    if (value instanceof NodeList)
    {
      int l  = ((NodeList)value).getLength();
      seq.reset();
      for (int i = 0; i < l; i++)
      {
        XMLNode node = (XMLNode)((NodeList)value).item(i);
        OXMLItem itm =  ((XPathSequence) seq).ctx.allocItem();
        itm.setNode(node);
        seq.appendItem(itm);
      }
    }
    else
    {
      seq.reset();
      XPathItem itm =  ((XPathSequence) seq).ctx.allocItem();
      itm.setExternalObject(value);
      seq.appendItem(itm);
    }
  }

  public static void setDocumentFragmentValue(OXMLSequence seq, XMLDocumentFragment df) throws XQException
  {
    seq.reset();
    XPathItem itm = (XPathItem)((XPathSequence) seq).ctx.allocItem();
    itm.setDocumentFragmentValue((XMLDocumentFragment)df);
    seq.appendItem(itm);
  }

  public static void setNodeValue(OXMLSequence seq, XMLNode node) throws XQException
  {
    seq.reset();
    XPathItem itm =  ((XPathSequence) seq).ctx.allocItem();
    itm.setNode(node);
    seq.appendItem(itm);
  }

  public static boolean getBooleanValue(OXMLSequence seq) throws XQException
  {
    // The static getters read only the head item and ignore the iteration position. An empty
    // sequence gives false here, "" for strings and NaN for numbers.
    XPathItem item = ((XPathSequence)seq).firstItem;
    if (item == null)
      return false;
    else
      return XPathItem.getBooleanValue(item);
  }

  public static String getStringValue(OXMLSequence seq) throws XQException
  {
    OXMLItem item = ((XPathSequence)seq).firstItem;
    if (item == null)
      return "";
    else
      return item.getLexicalValue();
  }

  public static double getNumberValue(OXMLSequence seq) throws XQException
  {
    XPathItem item = ((XPathSequence)seq).firstItem;
    if (item == null)
      return Double.NaN;
    else
      return XPathItem.getNumberValue(item);
  }

  static Object getExtensionValue(OXMLSequence seq) throws XQException
  {
    OXMLItem item = ((XPathSequence)seq).firstItem;
    if (item == null)
    {
      // An empty sequence has no object to hand out, so this raises the 1900 XPath error.
      throw new XQException(new XPathException(1900));
    }
    return item.getExternalObject();
  }

  boolean getBooleanValue() throws XQException
  {
    // The instance getters advance the iteration once and convert the item at the new position, so
    // each call uses up one item.
    if (next())
      return XPathItem.getBooleanValue(getItem());
    return false;
  }

  String getStringValue() throws XQException
  {
    if (next())
      return XPathItem.getStringValue(getItem());
    else
      return null;
  }

  double getNumberValue() throws XQException
  {
    if (next())
      return XPathItem.getNumberValue(getItem());
    return Double.NaN;
  }

  Object getExtensionValue() throws XQException
  {
    if (next())
      return getItem().getExternalObject();
    else
    {
      throw new XQException(new XPathException(1900));
    }
  }

  Object getObjectValue() throws XQException
  {
    // Collects nodes into a single node or an XMLNodeList and stops at the first atomic item. An
    // atomic item followed by any further item raises "FOTY0001".
    Object value = null;

    XMLNodeList nl = null;
    while (next())
    {
      OXMLItem item = getItem();
      if (item.isNode())  // node is precedent
      {
        // One node is returned as itself; the second node promotes the value into an XMLNodeList
        // that holds both.
        if (value == null)
          value = item.getNode();
        else if (nl == null)
        {
          nl = new XMLNodeList();
          nl.addNode((XMLNode)value);
          nl.addNode(item.getNode());
          value = nl;
        }
        else
          nl.addNode(item.getNode());
      }
      else
      {
        // Type codes map to Java objects: 2 to Boolean; 3, 4, 5 and 22 to Double; and 1, 17, 18
        // and 19 to String. An atomic item with any other code leaves the value as it was.
        int types = item.getPrimitiveType();
        if (types == 2)
          value = new Boolean(item.getBoolean()); // object type

        if (types == 3 || types == 4)
          value = new Double(item.getDouble());
        else if (types == 5 || types == 22)
        {
          if (item.withinRange())
            value = new Double(item.getInt());
          else
            value = new Double(item.getDecimal().doubleValue());
        }
        else if (types == 1 || types == 17 || types == 18 ||
                  types == 19)
          value = item.getString();

        if (next())
        {
          throw new XQException("FOTY0001");
        }
        else
          break;
      }
    }
    // An empty sequence yields an empty XMLNodeList rather than null.
    if (value != null)
      return value;
    else
      return new XMLNodeList();
 }

  /**
   * Use to return XMLDocumentfragment from a result tree object.
   */
  public static XMLDocumentFragment getResultTreeValue(OXMLSequence seq)
  {
    // Returns the head node only when it is a document fragment; otherwise, or for an empty
    // sequence, it returns null.
    XPathItem item = ((XPathSequence)seq).firstItem;
    XMLDocumentFragment rval = null;
    if (item != null)
    {
      XMLNode node = item.getNode();
      if (node instanceof XMLDocumentFragment)
        rval = (XMLDocumentFragment)node;
    }
    return rval;
  }

  /* Callback */
  public static NodeList getNodeList(OXMLSequence seq)
  {
    // Copies the list's nodes in order into a new XMLNodeList; nodeCheck runs on each item before
    // its node is read.
    XMLNodeList rval = new XMLNodeList();
    XPathItem item = ((XPathSequence)seq).firstItem;
    while (item != null)
    {
      XPathItem.nodeCheck(item);
      rval.addNode(item.getNode());
      item = item.nextItem;
    }
    return rval;
  }

  public static XMLNode[] getNodeArray(OXMLSequence seq)
  {
    // The array is sized by getLength but filled from the linked list, so it suits plain lists,
    // where both counts agree.
    int l = getLength(seq);
    XMLNode[] nodeArray = new XMLNode[l];
    XPathItem item = ((XPathSequence)seq).firstItem;
    int i = 0;
    while (item != null)
    {
      XPathItem.nodeCheck(item);
      XMLNode node = item.getNode();
      nodeArray[i++] = node;
      item = item.nextItem;
    }
    return nodeArray;
  }

  NodeList getNodeList()
  {
    // Uses next() and nextNode, so unlike the static form it also drains streaming sources; it
    // uses up the iteration.
    XMLNodeList rval = new XMLNodeList();
    while (next())
    {
      XMLNode node = XPathSequence.nextNode(this);
      rval.addNode(node);
    }
    return rval;
  }

  /**
   * Use to return a list of parent lists requested
   */
  static void getParentList(OXMLSequence list, OXMLSequence rval)
      throws XSLException, XQException
  {
    // Appends each node's parent to rval in input order, without removing duplicates or sorting.
    // For an attribute, the parent is its owner element.
    XPathItem item = ((XPathSequence)list).firstItem;
    while (item != null)
    {
      XPathItem.nodeCheck(item);
      XMLNode node = item.getNode();
      XMLNode parent;
      if (node instanceof XMLAttr)
        parent =  (XMLNode) ((XMLAttr)node).getOwnerElement();
      else
        parent =  (XMLNode) node.getParentNode();

      OXMLItem itm = ((XPathSequence) list).ctx.allocItem();
      itm.setNode((XMLNode)parent);
      rval.appendItem(itm);
      item = item.nextItem;
    }
  }

  /**
   * Value-comparison operator codes start here; op minus this base selects an optable column, 0 to
   * 5 for =, !=, <, <=, >, >=.
   */
  private static final int OPBASE_VAL  = 210;

  /**
   * Value comparisons: (F&O 4.2)
   * @param v1 left-hand argument comparison sequence
   * @param v2 right-hand argument sequence
   * @param op operator applied between v1 and v2
   */
  public static void compareValue(OXMLSequence v1, OXMLSequence v2, int op)
      throws XQException
  {
    // Empty on either side leaves v1 empty; more than one item on either side raises the 1900
    // error. The boolean result replaces v1's contents.
    int occ1 = v1.getItemOccurrence();
    int occ2 = v2.getItemOccurrence();
    if (occ1 == 0 || occ2 == 0)
    {
      v1.reset();
      return;
    }

    if (occ1 != 1 || occ2 != 1)
      throw new XQException(new XPathException(
        1900));

    XPathSequence seq1 = (XPathSequence) v1; 
    XPathSequence seq2 = (XPathSequence) v2;
    int type = 0; // @todo: process types
    seq1.atomizeInPlace();
    seq2.atomizeInPlace();
    XPathItem item1 = seq1.firstItem;
    XPathItem item2 = seq2.firstItem;

    // untypedAtomic promoted to string
    if (item1.matchesType(OXMLSequenceType.TUNTYPED))
    {
      String s1 = XPathItem.getStringValue(item1);
      item1.setString(OXMLSequenceType.TSTRING, s1);
    }
    if (item2.matchesType(OXMLSequenceType.TUNTYPED))
    {
      String s2 = XPathItem.getStringValue(item2);
      item2.setString(OXMLSequenceType.TSTRING, s2);
    }
    // compareValue's result plus 2 picks the optable row. Example: a less-than result of -1 with
    // op 212 reads row 1, column 2 ("<"), giving true.
    int rval = item1.compareValue(item2);
    setBooleanValue(v1, optable[rval + 2][op - OPBASE_VAL]);
  }

  /**
   * General-comparison operator codes start here and use the same six optable columns as value
   * comparisons.
   */
  private static final int OPBASE_GEN  = 216;
   
  public static void _compareGeneral(OXMLSequence v1, OXMLSequence v2, int op, boolean pre1010)
    throws XQException
  {
    XPathSequence first = (XPathSequence)v1;
    XPathSequence second = (XPathSequence)v2;
    boolean rval = false;
    int rel;
    if (pre1010)
    {
      // In pre-1.0.10 mode, comparing a node with a boolean replaces the node side by whether that
      // side is non-empty. The two booleans are then compared and v1 receives the result.
      if (v1.isOfType(OXMLSequenceType.NODE_ONE) &&
          v2.isOfType(OXMLSequenceType.TBOOLEAN))
      {
        XPathItem item2 = new XPathItem();
        boolean value = (first.length > 0);
        item2.setBoolean(OXMLSequenceType.TBOOLEAN, value);
        boolean value2 = XPathItem.getBooleanValue(second.firstItem);
        rel = item2.compareVal(second.firstItem, 2);
        rval = optable[rel + 2][op -OPBASE_GEN];
        setBooleanValue(v1, rval);
        return;
      }
      if (v1.isOfType(OXMLSequenceType.TBOOLEAN) &&
          v2.isOfType(OXMLSequenceType.NODE_ONE))
      {
        XPathItem item2 = new XPathItem();
        boolean value = (second.length > 0);
        item2.setBoolean(OXMLSequenceType.TBOOLEAN, value);
        boolean value2 = XPathItem.getBooleanValue(second.firstItem);
        rel = first.firstItem.compareVal(item2, 2);
        rval = optable[rel + 2][op -OPBASE_GEN];
        setBooleanValue(v1, rval);
        return;
      }
    }

    first.atomizeInPlace();
    second.atomizeInPlace();
      
    // Existential rule: the result is true as soon as any pair of items satisfies the operator,
    // and both loops stop there.
    for (XPathItem item1 = first.firstItem; item1 != null;
         item1 = item1.nextItem)
    {
      for (XPathItem item2 = second.firstItem; item2 != null;
           item2 = item2.nextItem)
      {
        // Items are converted in place, so the operands' items keep their converted types after
        // the call. Two untyped values compare as strings, and an untyped value next to a number
        // becomes a double.
        if (item1.matchesType(OXMLSequenceType.TUNTYPED)
          && item2.matchesType(OXMLSequenceType.TUNTYPED))
        {
          String s1 = item1.getLexicalValue();
          item1.setString(OXMLSequenceType.TSTRING, s1);
          String s2 = item2.getLexicalValue();
          item2.setString(OXMLSequenceType.TSTRING, s2);
        }
        else if (item1.matchesType(OXMLSequenceType.TUNTYPED))
        {
          if (item2.matchesType(OXMLSequenceType.NUMERIC_ONE))
            item1.convert(OXMLSequenceType.TDOUBLE);
          else
            item1.convert(item2.getItemType());
        }
        else if (item2.matchesType(OXMLSequenceType.TUNTYPED))
        {
          if (item1.matchesType(OXMLSequenceType.NUMERIC_ONE))
            item2.convert(OXMLSequenceType.TDOUBLE);
          else
            item2.convert(item1.getItemType());
        } 
        // end item1.matchesType(UNTYPED) ||item2.matchesType(UNTYPED)

        if (pre1010)
        {
          // The older rule promotes both sides to double whenever either side is numeric.
          if (item1.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE)
              || item2.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
          {
            item1.convert(OXMLSequenceType.TDOUBLE);
            item2.convert(OXMLSequenceType.TDOUBLE);
          }
        }
        rel = item1.compareValue(item2);
        if (optable[rel + 2][op -OPBASE_GEN])
        {
          rval = true;
          break;
        }
      }
    }
    
    setBooleanValue(v1, rval);
  }
  
  /**
   * General comparison: (F&O 4.3)
   * @param v1 left-hand argument comparison sequence 
   * @param v2 right-hand argument sequence
   * @param op operator applied between v1 and v2
   */
  public static void compareGeneral(OXMLSequence v1, OXMLSequence v2, int op,
      boolean pre1010) throws XQException
  {   
    XPathSequence first = (XPathSequence)v1;
    XPathSequence second = (XPathSequence)v2;
    boolean rval = false;

    // The 1.0 pre-pass may replace one side by its boolean value before the pairwise loop below
    // runs.
    if (pre1010)
       compareGeneral10(first, second, op);
                           
    int rel;
    for (XPathItem item1 = first.firstItem; item1 != null;
        item1 = item1.nextItem) 
    {
      int t1 = item1.getPrimitiveType();
      // Items with primitive type code 90 are atomized before their type is used; the code is read
      // again afterwards.
      if (t1 == 90) 
      {
        item1.atomize(null);
        t1 = item1.getPrimitiveType();
      }
      for (XPathItem item2 = second.firstItem; 
          item2 != null; item2 = item2.nextItem) 
      {
        int t2 = item2.getPrimitiveType();
        String str1, str2;

        if (t2 == 90) 
        {
          item2.atomize(null);
          t2 = item2.getPrimitiveType();
        } 

        if (t1 == 0)
        {
          if (t2 == 0) 
          {
            str1 = item1.getLexicalValue();
            str2 = item2.getLexicalValue();
            double d1 = 0.0;
            double d2 = 0.0;
            int parsed1 = -1;
            int parsed2 = -1;

            // both values are compared as numbers when both parse as numbers
            if (isEqualRelationalOperator(op) || isNonEqualRelationalOperator(op))
            {
              try
              {
                // An empty or null string counts as numeric NaN rather than as a parse failure.
                // Example: "10" and "9.5" compare as doubles, while "10" and "abc" fall back to
                // strings.
                if (str1 != null && str1.length() != 0)
                  d1 = Double.parseDouble(str1);
                else
                  d1 = Double.NaN;
                parsed1 = 1;
              }
              catch (NumberFormatException e)
              {
                parsed1 = 0;
              }
              // The second string is parsed only when the first succeeds, so one failure keeps
              // both as strings.
              if (parsed1 == 1)
              {
                try
                {
                  if (str2 != null && str2.length() != 0)
                    d2 = Double.parseDouble(str2);
                  else
                    d2 = Double.NaN;
                  parsed2 = 1;
                }
                catch (NumberFormatException e)
                {
                  parsed2 = 0;
                }
              }
            }

            if (parsed1 == 1 && parsed2 == 1)
            {
              item1.setDouble(OXMLSequenceType.TDOUBLE, d1);
              item2.setDouble(OXMLSequenceType.TDOUBLE, d2);
            }
            else
            {
              item1.setString(OXMLSequenceType.TSTRING, str1);
              item2.setString(OXMLSequenceType.TSTRING, str2);
            }
          } 
          else
          {
            // With code 0 on one side only, that side becomes a double when the other has code 22
            // or 3, and otherwise takes the other side's type.
            item1.convert( (t2 == 22 || t2 == 3) ?
                OXMLSequenceType.TDOUBLE : item2.getItemType());
          }
        } 
        else if (t2 == 0) 
        {
          item2.convert((t1 == 22 || t1 == 3) ?
              OXMLSequenceType.TDOUBLE : item1.getItemType());
        }

        if (pre1010) 
        { 
          // In pre-1.0.10 mode, codes 4, 22 and 3 on either side pull the other side to double.
          // Relational operators convert both sides to double unless the XMLCompatible switch is
          // set.
          if (t1 == 4 || t1 == 22 || t1 == 3) 
          { 
            item2.convert(OXMLSequenceType.TDOUBLE);
          }
          else if (t2 == 4 || t2 == 22 || t2 == 3) 
          { 
            item1.convert(OXMLSequenceType.TDOUBLE);
          } 
          else if (isNonEqualRelationalOperator(op)
              && !XMLCompatible.useBuggyBehavior(9294329)) 
          { 
            // relational comparsion relies on numerics as well
            item1.convert(OXMLSequenceType.TDOUBLE);
            item2.convert(OXMLSequenceType.TDOUBLE);
          } 
        }

        // Returns right away, writing true into v1, when the first matching pair is found.
        rel = item1.compareValue(item2);
        rval = optable[rel + 2][op -OPBASE_GEN];
        if (rval)  
          // true comparison short-cut
        {   
          setBooleanValue(v1, true);
          return;
        }
      } //loop of v2 items
    } // loop of v1 items
    
    // now take care of early false comparison
    // (these only appear in XP10 compatibility mode)
    if (first.length == 0) 
    { 
      if (pre1010 && v2.isOfType(OXMLSequenceType.TBOOLEAN))
      {
        XPathItem left = new XPathItem();
        left.setBoolean(OXMLSequenceType.TBOOLEAN, false);
        rel = left.compareValue(second.firstItem);
        rval = optable[rel + 2][op -OPBASE_GEN];
      }
    }
    else if (second.length == 0 && pre1010
        && v1.isOfType(OXMLSequenceType.TBOOLEAN))
    {
      XPathItem right = new XPathItem();
      right.setBoolean(OXMLSequenceType.TBOOLEAN, false);
      rel = first.firstItem.compareValue(right);
      rval = optable[rel + 2][op -OPBASE_GEN];
    }
    setBooleanValue(v1, rval);
  }

  private static boolean isEqualRelationalOperator(int op)
  {
    // True only for the first two columns, = and !=, under either operator base.
    return !(op!=OPBASE_VAL && op!=OPBASE_VAL+1
          && op!=OPBASE_GEN && op!=OPBASE_GEN+1);
  }

  private static boolean isNonEqualRelationalOperator(int op)
  {
    // True for the ordering operators <, <=, > and >= under either base.
    return !( op!=OPBASE_VAL+2 && op!=OPBASE_VAL+3
           && op!=OPBASE_VAL+4 && op!=OPBASE_VAL+5
           && op!=OPBASE_GEN+2 && op!=OPBASE_GEN+3
           && op!=OPBASE_GEN+4 && op!=OPBASE_GEN+5 );
  }
   /*
   XSLT section 3 and section 10.3.1:
   ===================================

      If neither object is a node-set and the operator is = or !=, then the
      objects are compared by converting them to a common type as follows and
      then comparing them:

      * If at least one object is a boolean, then each object is converted to
        a boolean as if by calling the boolean function.
  
      * Otherwise, if at least one object is a number, then each object is
        converted to a number as if by calling the number function.
  
      * Otherwise, both objects must be strings and are compared as strings.
  
     If neither object is a node-set and the operator is one of <=, <, >=, >,
     then the objects are compared by converting both objects to numbers and
     comparing the numbers according to IEEE 754. 

    Value Comparisons
    =================

      Value comparions takes exact two atomic value as its operands.
      
      They convert untyped operands to string first.
      Numeric promotation is used whenever both operands are numeric,
      or one is untyped. String comparison is case-senistive and 
      unicode codepoint collation is used.
  */
  private static void compareGeneral10(OXMLSequence v1, OXMLSequence v2,
                                       int op) throws XQException
  {
    XPathSequence seq1 = (XPathSequence)v1;
    XPathSequence seq2 = (XPathSequence)v2;
    // An empty side on either operand rewinds that sequence and leaves both operands unchanged.
    if (seq1.next() == false)
    {  // empty seq
      restart(seq1);
      return;
    }
    else if (seq2.next() == false)
    {
      restart(seq2);
      return;
    }
 
    XPathItem item1 = (XPathItem)seq1.getItem();
    XPathItem item2 = (XPathItem)seq2.getItem();
    int t1 = item1.getPrimitiveType();
    int t2 = item2.getPrimitiveType();
    // when one side is a single boolean, the other side is converted to a boolean
    XPathSequence resultSeq;
    // The second next() call tests whether a side holds more than one item. Only a side with
    // exactly one item of type code 2 makes the opposite side convert.
    if (seq1.next() || t1 != 2)
    {
      if (seq2.next() || t2 != 2)
      {
        restart(seq1);
        restart(seq2);
        return;
      }
      else
      {
        resultSeq = seq1;
      }
    }
    else
    {
      resultSeq = seq2;
    }

    restart(seq1);
    restart(seq2);
    // The chosen sequence is replaced by the boolean of its head item. Example: true() compared
    // with "abc" turns the string side into a boolean before the general comparison.
    setBooleanValue(resultSeq, getBooleanValue(resultSeq));
  }

  // rows: compareValue() result + 2, columns: operator - operator base
  static final boolean[][]optable = 
  {
    //  =      !=     <      <=     >      >=
    {  false, false, false, false, false, false},
    {  false, true,  true,  true,  false, false},  // less
    {  true,  false, false, true,  false, true },  // equal
    {  false, true,  false, false, true,  true },  // greater
    {  false, false, false, false, false, false},
  };

  /*-------------------------------------------------------------*/
  // compares the single nodes of both sequences by identity or order
  public static void compareNodeAndOrder(OXMLSequence v1, OXMLSequence v2, int op)
       throws XQException
  {
    // Both operands must be empty or a single node; any other shape raises the 1900 error. An
    // empty side leaves v1 empty.
    if (v1.isOfType(OXMLSequenceType.NODE_ZERO_OR_ONE) &&
        v2.isOfType(OXMLSequenceType.NODE_ZERO_OR_ONE))
    {
      if (v1.getItemOccurrence() == 0 || v2.getItemOccurrence() == 0)
      {
        v1.reset();
        return;
      }

      // even for document comparison, current node cannot be
      // calculated by this seq, this should be done before.
      OXMLItem rval = ((XPathSequence)v1).ctx.createItem();
      ((XPathSequence)v1).firstItem.compareNodes(
        ((XPathSequence)v2).firstItem, op, rval);

      // The result item comes from createItem and is appended only after reset, so v1 ends up
      // holding just that result.
      v1.reset();
      v1.appendItem(rval);
      return;
    }
    throw new XQException(new XPathException(1900));
  }

  /**
   * Local Utility: compare the boolean values.
   * @param value1
   * @param value2
   * @return 0 both values are equal, -1 if value1 is less than value2,
   * otherwise return 1
   */
  private static int compareBoolean(boolean value1, boolean value2)
  {
    // Orders false before true. Example: (false, true) gives -1, and (true, false) gives 1.
    if (value1 == value2) return 0;
    if (value1 != true) return -1;
    else return 1;
  }

  // arithmetic *,/,mod,
  public static void arithmetic(OXMLSequence v1, OXMLSequence v2, int op)
       throws XQException
  {
    // Reads each side's head value as a number, NaN when empty, and replaces v1 with the double
    // result.
    double value = getNumberValue(v1);
    double value2 = getNumberValue(v2);

    value = arithmetic(value, value2, op);
    setNumberValue(v1, value);
  }

  // doing the raw arithmetic.
  public static double arithmetic(double value, double value2, int op)
       throws XQException
  {
    // The operation is chosen by code: 200 adds, 201 subtracts, 202 multiplies, 203 divides and
    // 205 takes the Java remainder. Any other code returns 0.0.
    switch (op)
    {
      case 200 :
        return value + value2;
      case 201 :
        return value - value2;
      case 202 :
        return value * value2;
      case 203 :
        return value / value2;
      case 204 :
        {
          // Code 204 truncates both operands to int and divides without a remainder. Example: 7.9
          // and 2.5 give 7 and 2, so (7 - 1) / 2 = 3.0. When the divisor truncates to 0, the plain
          // double division is returned instead.
          Double d = new Double(value);
          Double d2 = new Double(value2);
          int idd = d.intValue();
          int idd2 = d2.intValue();
          if (idd2 == 0)
            return value / value2;
          return (idd - idd % idd2) / idd2;
        }
      case 205 :
        return value % value2;
    }
    return 0.0;
  }

  // arithmetic +,-,div,mod,idiv
  // new Xquery arithmetic operator calculations with correct datatype
  public static void arithmetic20(OXMLSequence v1, OXMLSequence v2, int op)
      throws XSLException, XQException
  {
    // Both operands are atomized first, so node arguments take part as their typed values; an
    // empty side leaves v1 empty.
    v1.atomizeInPlace();
    v2.atomizeInPlace();

    if (v1.getItemOccurrence() == 0 || v2.getItemOccurrence() == 0)
    {
      v1.reset();
      return;
    }

    // More than one item on either side raises the 23006 error.
    if(v1.getItemOccurrence() == 2 || v2.getItemOccurrence() == 2)
    {
      throw new XPathException(23006);
    }

    XPathItem item1 = ((XPathSequence)v1).firstItem;
    XPathItem item2 = ((XPathSequence)v2).firstItem;
    if (v1.isOfType(OXMLSequenceType.TUNTYPED))
    {
      // Untyped operands become integers for operator 204 and doubles for every other operator,
      // before the items do the arithmetic themselves.
      if (op == 204)
      {
        item1.convert(OXMLSequenceType.TINTEGER);
      }
      else
      {
        item1.convert(OXMLSequenceType.TDOUBLE);
      }
    }
    if (v2.isOfType(OXMLSequenceType.TUNTYPED))
    {
      if (op == 204)
      {
        item2.convert(OXMLSequenceType.TINTEGER);
      }
      else
      {
        item2.convert(OXMLSequenceType.TDOUBLE);
      }
    }
    // The result is a fresh context item, and v1 is reset before it is appended, so v1 holds only
    // the result.
    OXMLItem rval = ((XPathSequence)v1).ctx.createItem();
    item1.arithmetic(item2, op, rval);

    v1.reset();
    v1.appendItem(rval);
  }

  /**
   * Use getTypeString(Sequence val) to return a type of a sequence.
   */
  public static String getTypeString(OXMLSequence val) throws XQException
  {
    // The checks run in order: a single document fragment is reported before the general node-set
    // case, and the external object's class name is the last resort. An empty non-node sequence
    // makes getExtensionValue throw.
    String typeStr = null;
    if (val.isOfType(OXMLSequenceType.NODE_ONE) && ((XPathSequence)val).firstItem.getNode()
         instanceof XMLDocumentFragment)
      typeStr = "result tree fragment";
    else if (val.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
      typeStr = "node-set";
    else if (val.isOfType(OXMLSequenceType.TSTRING))
      typeStr = "string";
    else if (val.isOfType(OXMLSequenceType.TBOOLEAN))
      typeStr = "boolean";
    else if (val.isOfType(OXMLSequenceType.TDOUBLE))
      typeStr = "number";
    else if (getExtensionValue(val) != null)
      typeStr = getExtensionValue(val).getClass().getName();
    return typeStr;
  }

  /**
   * Use to check a sequence against a specific type.
   */
  public static boolean checkType(OXMLSequence val, Class type)
      throws XPathException
  {
    // A single external object is accepted only if the target class can take its actual class.
    // Otherwise any target that accepts String, Float, Double, Integer or Boolean, or a primitive
    // named int, float, double or boolean, returns true.
    String typeName = type.getName();
    try
    {
      if (((XPathSequence)val).length == 1 &&
          ((XPathSequence)val).firstItem.getExternalObject() != null)
      {
        if (type.isAssignableFrom(((XPathSequence)val).firstItem.getExternalObject().getClass()))
          return true;
        return false;
      }
      if (type.isAssignableFrom(Class.forName("java.lang.String")) ||
        type.isAssignableFrom(Class.forName("java.lang.Float")) ||
        type.isAssignableFrom(Class.forName("java.lang.Double")) ||
        type.isAssignableFrom(Class.forName("java.lang.Integer")) ||
        type.isAssignableFrom(Class.forName("java.lang.Boolean")) ||
        typeName.equals("int") || typeName.equals("float") ||
        typeName.equals("double") || typeName.equals("boolean"))
        return true;
      else if (val.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE ))
      {
        // For nodes, a document fragment head needs a target that accepts XMLDocumentFragment, and
        // other node sets need one that accepts XMLNodeList.
        if (((XPathSequence)val).firstItem.getNode() instanceof XMLDocumentFragment)
          if (type.isAssignableFrom(Class.forName("oracle.xml.shade.parser.v2.XMLDocumentFragment")))
            return true;
          else
            return false;
        else  if (type.isAssignableFrom(Class.forName("oracle.xml.shade.parser.v2.XMLNodeList")))
            return true;
        else
          return false;
      }
      else
        return false;
    }
    catch (Exception e)
    {
      // Any exception, including ClassNotFoundException from Class.forName, is rethrown as a 1900
      // XPathException that carries the cause.
      XPathException xpe = new XPathException(1900, e.getMessage());
      xpe.setException(e);
      throw xpe;
    }
  }

  /**
   * Automatic conversion between XPath datatypes and java datatypes.
   */
  static Object convertType(OXMLSequence val, Class type)
      throws XPathException
  {
    // Picks the conversion from the target's class name: wrapper and primitive targets read the
    // head item's value through the static getters.
    String typeName = type.getName();
    try
    {
      if (typeName.equals("java.lang.String"))
        return getStringValue(val);
      else if (typeName.equals("java.lang.Float") || typeName.equals("float"))
        return new Float(getNumberValue(val));
      else if (typeName.equals("java.lang.Double") || typeName.equals("double"))
        return new Double(getNumberValue(val));
      else if (typeName.equals("java.lang.Integer") || typeName.equals("int"))
        return new Integer((int)getNumberValue(val));
      else if (typeName.equals("java.lang.Boolean") || typeName.equals("boolean"))
        return new Boolean(getBooleanValue(val));
      else if (typeName.equals("java.lang.Object"))
      {
        // An Object target follows the sequence's content: an empty sequence gives an empty
        // XMLNodeList, then string, numeric, boolean and node checks are tried in that order.
        if (val == null)
          return getExtensionValue(val);
        else if (getLength(val) == 0)
          return new XMLNodeList();
        else if (val.isOfType(OXMLSequenceType.TSTRING))
          return getStringValue(val);
        else if (val.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE))
          return new Double(getNumberValue(val));
        else if (val.isOfType(OXMLSequenceType.TBOOLEAN))
          return new Boolean(getBooleanValue(val));
        else if (val.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
        {
          if (((XPathSequence)val).firstItem.getNode() instanceof XMLDocumentFragment)
            return ((XPathSequence)val).firstItem.getNode();
          else
            return getNodeList(val);
        }
        else if (val.isOfType(OXMLSequenceType.TBOOLEAN))
          return getExtensionValue(val);
      }
      // Targets that are not matched above get a document fragment or node list for node
      // sequences, and the external object otherwise.
      if (val.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
      {
        if (((XPathSequence)val).firstItem.getNode() instanceof XMLDocumentFragment)
          return ((XPathSequence)val).firstItem.getNode();
        else
          return getNodeList(val);
      }
      else
        return getExtensionValue(val);
    }
    catch (Exception e)
    {
      XPathException xpe = new XPathException(1900, e.getMessage());
      xpe.setException(e);
      throw xpe;
    }
  }

  public static void mergeNode(OXMLSequence seq, XMLNode node) throws XQException
  {
    // Inserts a node so the list stays in document order with no duplicates, scanning linearly
    // from the head for the first item not before the node.
    XPathSequence list1 = (XPathSequence)seq;

    // find the first item that is not before the node in document order.
    XPathItem pivot = list1.firstItem;

    while (pivot != null)
    {
      int order = pivot.getNode().compareDocOrder(node);
      if (order < 0)
      {
        pivot = pivot.nextItem;
        continue;
      }
      else if (order == 0)
      {
        // the node is already in the list
        return;
      }
      else // if already greater, add into the ordered list
        break;
    }

    // this is a new node, add it into the list.
    XPathItem newItem = list1.ctx.allocItem();
    newItem.setNode(node);
    // No later item exists, so the node is appended at the tail through appendItem, which also
    // updates length.
    if (pivot == null)
    {
      seq.appendItem(newItem);
      return;
    }

    // Splices the new item before the pivot; a pivot with no predecessor means the new item
    // becomes the head. Example: adding B to A,C places it between them.
    newItem.nextItem = pivot;
    newItem.prevItem = pivot.prevItem;
    if (pivot.prevItem != null)
      pivot.prevItem.nextItem = newItem;
    else
      list1.firstItem = newItem;
    pivot.prevItem = newItem;
    list1.length++;
  }

  /**
   * Use to normalize a string to return string with a normalized space
   */
  public static String normalizeString(String value)
    throws XQException
  {
    // Strips leading and trailing whitespace and collapses each inner run to one space, using
    // Character.isWhitespace. Example: "  a \n b " becomes "a b". The output is never longer than
    // the input, so a buffer of the same length is enough.
    char[] buffer = value.toCharArray();
    int length = buffer.length;
    char[] normalizeBuffer = new char[length];
    int pos = 0;
    // remove any white space from the beginning of the string
    int index = 0;
    for (; index < length && Character.isWhitespace(buffer[index]); index++)
    {
    }

    while (true)
    {
      if (index < length && !Character.isWhitespace(buffer[index]))
      {
        normalizeBuffer[pos++] = buffer[index++];
        continue;
      }

      // a run of white space becomes a single ' ', trailing white space is dropped
      for (; index < length && Character.isWhitespace(buffer[index]); index++)
      {
      }
      if (index == length)
        return new String(normalizeBuffer, 0, pos);

      // Only reached when more text follows the run, so no trailing space is ever written.
      normalizeBuffer[pos++] = ' ';
    }
  }

  /**
   * Use to return a string value of a string.
   */
  public static String translateString(String value, String from, String to)
       throws XQException
  {
    char[] buffer = value.toCharArray();
    int length = buffer.length;
    char[] rval = new char[length];
    int pos = 0;
    for (int i = 0; i < length; i++)
    {
      // Each character found in from maps to the character at the same index in to. Characters
      // whose index is past the end of to are dropped, and a repeated from character uses its
      // first position. Example: value "abc", from "ab", to "X" gives "Xc".
      int index = from.indexOf(value.charAt(i));
      if (index != -1)
      {
        // translate
        if (index <= to.length()-1)
          rval[pos++] = to.charAt(index);
      }
      else
        rval[pos++] = buffer[i];
    }
    return new String(rval,0,pos);
  }

  static void tokenize(String value, FastVector rval)
      throws XQException
  {
    // local utility for tokenizing a string.
    char[] buffer = value.toCharArray();
    // Splits on runs of Character.isWhitespace and appends each non-empty token in order. Example:
    // " a  bc " adds "a" and "bc"; an all-whitespace string adds nothing.
    int length = buffer.length;
    int i = 0;
    while (true)
    {
      while (i < length)
      {
        char ch = buffer[i];
        if (Character.isWhitespace(ch))
          i++; // skip it
        else
          break;  // start lookin for the right one.
      }
      // if it's the end, just break out.
      if (i == length)
        break;

      int start = i;
      // this is the fist char of the token
      while (i < length)
      {
        char ch = buffer[i];
        if (Character.isWhitespace(ch))
          break;  // end of the token.
        i++;
      }
      // got the start and end point.
      String token = new String(buffer, start, i - start);
      rval.addElement(token);
    }
  }

  /**
   * Use to resolve the qualified specified.
   */
  public static NSNameImpl resolveQname(String qname, NSResolver nsresolver)
  {
    // The namespace URI stays empty unless the prefix check passes, in which case the resolver is
    // asked to map the prefix.
    String nsprefix = XMLUtil.getPrefix(qname);
    String nsuri = "";
    if (nsprefix != "")
      nsuri = nsresolver.resolveNamespacePrefix(nsprefix);
    NSNameImpl rval = new NSNameImpl(nsprefix, XMLUtil.getLocalName(qname), nsuri);
    return rval;
  }
   
  /**
   * Use to check if a XMLnode is contained in the XPathSequence
   */
  static boolean contains(OXMLSequence seq, XMLNode checkNode) throws XQException
  {
    // Tests node identity with isSameNode rather than equal content; every item is checked as a
    // node first.
    XPathItem item = ((XPathSequence)seq).firstItem;
    while (item != null)
    {
      XPathItem.nodeCheck(item);
      if (checkNode.isSameNode(item.getNode()))
        return true;

      item = item.nextItem;
    }
    return false;
  }

  /**
   * Use to remove a specific item from the sequence.
   */
  public void removeItem(XPathItem item)
  {
    // The item must belong to this list. A one-item list is cleared whichever item is passed;
    // otherwise its neighbours are relinked. The item is always returned to the context pool
    // afterwards.
    length--;
    if (firstItem == lastItem )
    {
      lastItem = null;
      firstItem = null;
    }
    else if (item == firstItem )
    {
      firstItem = firstItem.nextItem;
      firstItem.prevItem = null;
    }
    else if (item == lastItem )
    {
      lastItem = lastItem.prevItem;
      lastItem.nextItem = null;
    }
    else
    {
      item.prevItem.nextItem = item.nextItem;
      item.nextItem.prevItem = item.prevItem;
    }
    ctx.freeItem(item);
  }

  /**
   * Type names used when reporting a sequence's kind; they match the strings getTypeString
   * returns.
   */
  public final static String BOOLEAN    ="boolean";
  public final static String NODESET ="node-set";
  public final static String NUMBER        ="number";
  public final static String STRING    ="string";
  public final static String RESULTTREE = "result tree fragment";

   /**
    * Writes the length and each item's node name, or "null" for non-node items, to standard error
    * on one line.
    */
   static void print(OXMLSequence seq, String str)
   {
     XPathSequence sequence = (XPathSequence)seq;
     System.err.print(str + " NL [" + sequence.length + "] ");
     XPathItem item = sequence.firstItem;
     while (item != null)
     {
       if (item.getNode() != null)
         System.err.print(item.getNode().getNodeName() + " ");
       else
         System.err.print("null ");
       item = item.nextItem;
     }
     System.err.println();
   }
}
