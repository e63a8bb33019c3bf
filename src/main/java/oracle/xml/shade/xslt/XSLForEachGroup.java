package oracle.xml.shade.xslt;

import java.util.Vector;

import oracle.xml.shade.parser.v2.PagedNodeList;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathException;
import oracle.xml.shade.xpath.XPathItem;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

class XSLForEachGroup extends XSLNode implements XSLConstants
{
  XSLForEachGroup(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    this.elementType = MISC_TEMPLATE;
  }

  XSLExprBase getContextExpr()
  {
    return select;
  }

  public void processAction(XSLTContext context)
    throws XSLException, XQException
  {
    if (context.isInDebugMode())
    {
      addJDWPDataBefore(context, this, "for-each-group", "",
                        (byte)-1);
    }
    setContextBaseURL(context);

    setDefaultCollation(context);

    if (context.getOSBDebugMode())
    {
      // Fire the traceevent before the execution of xsl instruction
      this.fireOSBDebuggerTraceEventBeforeExe(context,this,
                                              "xsl:for-each-group");
    }

    // Cached groups are used only when finalizeXSLNode found select, the grouping expression and
    // any sort key independent of the context. This path returns before select is evaluated, so no
    // select value is left to pop.
    if (cacheGroup)
    {
      GroupingCache gcache =
        (GroupingCache) (context.getCachedValue(this.select));

      if (gcache != null)
      {
        this.processCache(gcache, context);
        return;
      }
    }

    XMLNode contextnode = context.getContextNode();

    select.evaluate(context);

    OXMLSequence values = context.peekExprValue();

    context.removeWhiteSpace(values);

    int tmplindex = context.getCurrentTmpl();
    // The current template is cleared while groups run and is restored at the end.
    context.setCurrentTmpl(-1);

    // setContextSize returns the previous size, which is restored below.
    int savedcontextsize = context.setContextSize(XPathSequence.getLength(values));
    int savedcontextpos = context.getContextPosition();

    //process grouping by modes
    if (groupby != null)
    {
      // Paged grouping is used only for group-by over a lazily built sequence, with no cache, a
      // context node carrying node flag 2048, a page manager, and a stylesheet without the
      // preceding axis. Every other case groups in memory.
      if ((((XPathSequence )values).lazyNode != null) && !cacheGroup && 
          contextnode.isNodeFlag(2048) &&
          context.getPageManager() != null && !xss.getPrecedingAxis())
      {
        processLazy(TYPE_GROUP_BY, values, context, groupby);
      }
      else // processing is done in pure memory
      {
        process(TYPE_GROUP_BY, values, context, groupby);
      }
    }
    else if (groupadjacent != null)
    {
      process(TYPE_GROUP_ADJACENT, values, context, groupadjacent);
    }
    else if (groupstartingwith != null)
    {
      process(TYPE_GROUP_STARTING_WITH, values, context, groupstartingwith);
    }
    else if (groupendingwith != null)
    {
      process(TYPE_GROUP_ENDING_WITH, values, context, groupendingwith);
    }

    context.setContextSize(savedcontextsize);
    context.setContextPosition(savedcontextpos);
    context.setContextNode(contextnode);
    context.setCurrentNode(contextnode);
    context.setCurrentTmpl(tmplindex);
    // Pops the select value pushed by select.evaluate.
    context.popExprValue();
    if (context.getOSBDebugMode())
    {
      // Fire the traceevent after the execution of xsl instruction
      this.fireOSBDebuggerTraceEventAfterExe(context,this,
                                             "xsl:for-each-group");
    }
    if (context.isInDebugMode()) 
    {
      addJDWPDataAfter(this, "for-each-group", "", (byte)-1, null);
    }
  }

  public void appendChild(XSLNode node) throws XSLException
  {
    super.appendChild(node);

    // support multiple sort conditions
    if (node.namespace == "http://www.w3.org/1999/XSL/Transform" && 
        node.localName == "sort") {
      if (sortnode == null) {
        this.sortnode = (XSLSort)node;
      } else {
        this.sortnode.addSecondaryKey((XSLSort)node);
      }
      // Consume xsl:sort node. 
      children.setSize(children.size()-1);
    }
  }

  public void setAttribute(String namespace,
                           String localName,
                           String name,
                           String value) throws XSLException, XQException
  {
    if (namespace == "" && name == "select")
    {
      this.select = XSLExprBase.createExpression(value,this,xss);
    }
    if (namespace == "" && name == "group-by")
    {
      this.groupby = XSLExprBase.createExpression(value,this,xss);
    }
    if (namespace == "" && name == "group-adjacent")
    {
      this.groupadjacent = XSLExprBase.createExpression(value,this,xss);
    }
    if (namespace == "" && name == "group-starting-with")
    {
      this.groupstartingwith = XSLExprBase.createPattern(value,this,false,xss);
    }
    if (namespace == "" && name == "group-ending-with")
    {
      this.groupendingwith = XSLExprBase.createPattern(value,this,false,xss);
    }
    super.setAttribute(namespace,localName,name,value);
  }

  public void startContent()
    throws XSLException
  {
    if (this.select == null)
    {
      xss.err.error2(1009, 1,
                     "select", getQualifiedName());
    }
    // exactly one grouping attribute is allowed
    int count = 0;
    if (this.groupby != null)
    {
      count++;
    }
    if (this.groupadjacent != null)
    {
      count++;
    }
    if (this.groupstartingwith != null)
    {
      count++;
    }
    if (this.groupendingwith != null)
    {
      count++;
    }
    // Reports when none, or more than one, of group-by, group-adjacent, group-starting-with and
    // group-ending-with is given.
    if (count != 1)
    {
      xss.err.error0(1056, 1);
    }
  }

  public void finalizeXSLNode()
    throws XSLException, XQException
  {
    if (this.sortnode != null)
    {
      this.sortnode.finalizeXSLNode();
    }
    else
    {
       // Without a sort, select is evaluated with the for-each hint.
       this.select.setEvaluationHints("for-each", Boolean.TRUE);
    }

    // groups can be cached when the select and the grouping
    // expressions do not depend on the context
    cacheGroup = false;
    // Groups are cached only if select can cache its value, the grouping expression is
    // rel-independent and, when there is a sort, the sort's select is rel-independent too.
    if(select.canCacheValue())
    {
      XSLExprBase groupByExpr;

      groupByExpr = this.groupby;
      if(groupByExpr == null)
      {
        groupByExpr = this.groupadjacent;
      }
      if(groupByExpr == null)
      {
        groupByExpr = this.groupstartingwith;
      }
      if(groupByExpr == null)
      {
        groupByExpr = this.groupendingwith;
      }

      // startContent requires exactly one grouping attribute, so one of the four is expected to be
      // set here.
      if(groupByExpr.isRelIndependent())
      {
        if(sortnode == null)
        {
          cacheGroup = true;
        }
        else if(sortnode.m_selectexpr.isRelIndependent())
        {
          cacheGroup = true;
        }
      }
    }
    super.finalizeXSLNode();
  }

  private void process(int mode, OXMLSequence values, XSLTContext context,
                       XSLExprBase key)
    throws XSLException, XQException
  {
    int size = XPathSequence.getLength(values);

    // An empty select yields no groups, so no children are processed.
    if (size == 0)
    {
      return;
    }

    XMLNode[] nodes = new XMLNode[size];
    int count = 0;
    while (values.next())
    {
      nodes[count++] = XPathSequence.nextNode(values);
    }

    switch (mode)
    {
    case TYPE_GROUP_BY:
      process01(nodes, size, context, key);
      break;
    case TYPE_GROUP_ADJACENT:
      process02(nodes, size, context, key);
      break;
    case TYPE_GROUP_STARTING_WITH:
      process03(nodes, size, context, key);
      break;
    case TYPE_GROUP_ENDING_WITH:
      process04(nodes, size, context, key);
      break;
    }
  }

  /**
   * Retrieve the grouping key.
   *
   * @param node     the node to evaluate the key for
   * @param pos      zero-based context position of the node
   * @param context  XSLTContext to be used
   * @param key      the grouping key expression
   * @param asVector whether a multi-valued key is returned as a Vector
   * @return         the atomized key, a Vector of keys, or null
   */
  private Object getKey(XMLNode node, int pos, 
                        XSLTContext context, XSLExprBase key,
                        boolean asVector)
    throws XSLException, XQException
  {
    context.setContextNode(node);
    context.setCurrentNode(node);
    context.setContextPosition(pos + 1);
    key.evaluate(context);
    // The key value is popped so that key evaluation leaves the expression stack as it was.
    OXMLSequence result = context.popExprValue();

    // Only when asVector is set and the occurrence is 2 is each item atomized into a Vector.
    // Otherwise only the first item is used, and an empty result gives null.
    if (asVector && result.getItemOccurrence() 
                 == 2)
    {
      Vector values = new Vector(5, 5);
      while (result.next())
      {
        XPathItem item = (XPathItem)result.getItem();
        item = (XPathItem)item.atomizeItem();
        values.add(item);
      }
      return values;
    }
    else
    {
      XPathItem item = ((XPathSequence)result).getFirstItem();
      return item == null? null: (XPathItem)item.atomizeItem();
    }
  }

  private static final int RATE = 5;

  private void process01(XMLNode[] values, int size,
                         XSLTContext context, XSLExprBase key)
    throws XSLException, XQException
  {
    int position = 0;
    // The initial capacity and growth step are a fifth of the node count, at least 1: 12 nodes
    // give 2.
    int capacity = values.length/RATE;
    if (capacity == 0)
    {
      capacity = 1;
    }
    Vector keys = new Vector(capacity, capacity);

    for (int i = 0; i < size; i++)
    {
      Object o = getKey(values[i], position, context, key,true);
      //If the group by key is null(), the node will NOT be included in the result
      if (o == null)
      {
        continue;
      }
      if (o instanceof Vector)
      {
        Vector vec = (Vector)o;
        for (int j=0; j<vec.size(); j++)
        {
          push4Grouping(keys, context, (XPathItem)vec.get(j), values, i);
        }
      }
      else
      {
        push4Grouping(keys, context, (XPathItem)o, values, i);
      }
      // A node with an empty key does not advance position, so the next keyed node takes the
      // context position that follows the last keyed node.
      position++;
    }

    //process each group
    processGroups(keys.size(), context, true);
  }

  /**
   * Returns the index of the first key equal by compareValue, or -1. The linear search makes
   * grouping cost nodes times groups.
   */
  private int isNewGroup(Vector keys, XPathItem o)
  {
    for(int i=0; i< keys.size(); i++)
    {
      XPathItem o1 = (XPathItem)keys.get(i);
      if ( o1.compareValue(o) == 0)
      {
        return i;
      }
    }
    return -1;
  }

  private void push4Grouping(Vector keys, XSLTContext context,
                             XPathItem o, XMLNode[] values, int pos)
    throws XPathException, XQException
  {
    int score = isNewGroup(keys, o);

    if (score == -1)
    {
      // Just new group
      // update keys
      // push to grouping stack
      // push the current grouping key
      o = o.copy();
      keys.add(o);

      OXMLSequence buff = context.pushExprValue4Grouping();
      XPathSequence.addNode(buff, values[pos]);

      context.pushCurrentGroupingKey(o);
    }
    else
    {
      // Old group, add
      OXMLSequence result = 
        context.peekExprValue4Grouping(keys.size()-score-1);
      XPathSequence.addNode(result, values[pos]);
    }
  }

  //Check if the group-adjacent key of curr node is different from
  //the key of the previous node
  private boolean add2NewGroup(XMLNode[] values, int n, int pos,
                               XSLTContext context,
                               XSLExprBase key, XPathItem o0, XPathItem o1)
    throws XSLException, XQException
  {

    // No previous key means this is the first node, which always starts a group.
    if (o0 == null)
    {
      return true;
    }
    if (o0.compareValue(o1) == 0)
    {
      return false;
    }
    return true;
  }

  private void process02(XMLNode[] values, int size,
                         XSLTContext context, XSLExprBase key)
    throws XSLException, XQException
  {
    XPathItem currKey = null;
    int position = 0;
    int count = 0;

    for (int i = 0; i < size; i++)
    {
      XPathItem o = (XPathItem)getKey(values[i], position, context, key, false);
      // A new group starts whenever the key differs from the key of the group being built. Equal
      // keys that are not adjacent form separate groups.
      if (add2NewGroup(values, i, position, context, key, currKey, o))
      {
        count++;
        OXMLSequence buff = context.pushExprValue4Grouping();
        XPathSequence.addNode(buff, values[i]);
        currKey = o.copy();
        context.pushCurrentGroupingKey(currKey);
      }
      else
      {
        OXMLSequence buff = context.peekExprValue4Grouping();
        XPathSequence.addNode(buff, values[i]);
      }
      position++;
    }
    processGroups(count, context, true);
  }

  private void process04(XMLNode[] values, int size,
                         XSLTContext context, XSLExprBase key)
    throws XSLException, XQException
  {
    int count = 0;
    boolean pmatch = false, match;
    for (int i = 0; i < size; i++)
    {
      match = (key.matchPattern(values[i], 0.0F, context) != null);
      // pmatch records whether the previous node matched. A new group begins at the first node and
      // after every matching node: for a, b*, c, d* the groups are [a, b] and [c, d].
      if (count != 0 && pmatch == false)
      {
        if (match)
        {
          pmatch = true;
        }
        else
        {
          pmatch = false;
        }
        //append to the group-ending-with
        OXMLSequence buff = context.peekExprValue4Grouping();
        XPathSequence.addNode(buff, values[i]);
      }
      else
      {
        //start of group-ending-with
        count++;
        OXMLSequence buff = context.pushExprValue4Grouping();
        XPathSequence.addNode(buff, values[i]);
        if (match)
        {
          pmatch = true;
        }
        else
        {
          pmatch = false;
        }
      }
    }
    // Pattern groups carry no grouping keys.
    processGroups(count, context, false);
  }

  private void process03(XMLNode[] values, int size,
                         XSLTContext context, XSLExprBase key)
    throws XSLException, XQException
  {

    int count = 0;
    boolean match;
    for (int i = 0; i < size; i++)
    {
      match = (key.matchPattern(values[i], 0.0F, context) != null);
      // A new group begins at the first node and at every matching node, so nodes before the first
      // match form a group of their own. For a, b*, c, d* the groups are [a], [b, c] and [d].
      if (count != 0 && match == false)
      {
        //append to the group-starting-with
        OXMLSequence buff = context.peekExprValue4Grouping();
        XPathSequence.addNode(buff, values[i]);
      }
      else
      {
        //start of group-starting-with
        count++;
        OXMLSequence buff = context.pushExprValue4Grouping();
        XPathSequence.addNode(buff, values[i]);
      }
    }
    processGroups(count, context, false);
  }

  //this method will process each group built on the grouping stack,
  //withKey tells whether grouping keys were pushed for the groups
  private void processGroups(int count, XSLTContext context, boolean withKey)
    throws XSLException, XQException
  {
    context.setContextSize(count);

    if (this.sortnode != null)
    {
      //the leading node of each group is sorted, and the groups
      //are then rebuilt on the grouping stack in the sorted order,
      //together with their grouping keys

      //make a copy for the current grouping nodes and context node
      OXMLSequence seqs = context.pushExprValue();
      XMLNode[] leadingnodes = new XMLNode[count];
      XPathSequence[] vals = new XPathSequence[count];
      XPathItem[] keys = new XPathItem[count];

      // The sort works on seqs, which holds one leading node per group. The group contents are
      // copied into the sorting group data area between the two setSortingGroup calls.
      context.setSortingGroup(true, count);

      // Popping returns the groups last-built first, so the group at index i came from depth i.
      // The matching key is therefore peeked at depth i, because keys are not popped here.
      for (int i = 0; i < count; i++)
      {
        //clone the nodes of the current group
        OXMLSequence seqN = context.popExprValue4Grouping();
        vals[i] = (XPathSequence)(seqN.clone());
        //get the first node of the group
        seqN.next();
        leadingnodes[i] = XPathSequence.nextNode(seqN);
        if (debug)
        {
          try
          {
            System.out.println("unsortedleadings " + i);
            leadingnodes[i].print(System.out);
          }
          catch (java.io.IOException ioe)
          {}
        }

        // Check if the key is available
        if (withKey)
        {
          keys[i] = context.peekCurrentGroupingKey(i);
        }

        //rebuild a sequence of leading nodes, one per group
        XPathSequence.addNode(seqs, leadingnodes[i]);
      }

      // duplicate the group data into the sort group data area,
      // where it is used while sorting
      for (int i = 0; i < count; i++)
      {
        OXMLSequence sgdata = context.addSortingGroupData(i);
        OXMLSequence groupcopy = (XPathSequence)vals[i].clone();
        while (groupcopy.next())
        {
          XPathSequence.addNode(sgdata, XPathSequence.nextNode(groupcopy));
        }
      }

      if (debug)
      {
        context.printExprValue4Grouping();
      }

      sortnode.sortNodes(context);

      XMLNode[] sortedleadings  = new XMLNode[count];
      OXMLSequence sgroup = context.peekExprValue();
      for (int i = 0; i < count; i++)
      {
        sgroup.next();
        sortedleadings[i] = XPathSequence.nextNode(sgroup);
        if (debug)
        {
          try
          {
            System.out.println("sortedleadings " + i);
            sortedleadings[i].print(System.out);
          }
          catch (java.io.IOException ioe)
          {}
        }
      }
      // Drops seqs, the leading-node sequence pushed above.
      context.popExprValue();

      //find for each sorted leading node its index [0, count)
      //among the unsorted leading nodes
      int[] index = new int[count];
      // Leading nodes are matched by reference, so index[i] is the unsorted group whose first node
      // sorts to position i.
      for (int i = 0; i < count; i++)
      {
        for (int j = 0; j < count; j++)
        {
          if (debug)
          {
            try
            {
              leadingnodes[j].print(System.out);
            }
            catch (java.io.IOException ioe)
            {}

            try
            {
              sortedleadings[i].print(System.out);
            }
            catch (java.io.IOException ioe)
            {}
          }
          if (sortedleadings[i] == leadingnodes[j])
          {
            index[i] = j;
            break;
          }
        }
      }

      //push the groups again in the sorted order
      for (int i = 0; i < count; i++)
      {
        // Groups are pushed in sorted order with the first sorted group at the bottom. The
        // reversal below then brings it to the top.
        OXMLSequence newseq = context.pushExprValue4Grouping();
        sgroup = vals[index[i]]; 
        while (sgroup.next())
        {
          XPathSequence.addNode(newseq, XPathSequence.nextNode(sgroup));
        }
      }
      
      // Check if the key is available
      if (withKey)
      {
        // reorder the grouping keys the same way
        context.clearCurrentGroupingKey(count);
        // Keys are pushed in the same order as the groups, so the reversal below keeps each key
        // with its group.
        for (int i = 0; i < count; i++)
        {
          context.pushCurrentGroupingKey(keys[index[i]]);
        }
      }

      context.setSortingGroup(false, count);
    }

    // Pop all groups and their keys and push them back in
    // reverse order, so that the first group is on top of the stack

    XPathSequence[] sequences = new XPathSequence[count];
    XPathItem[] keys          = new XPathItem[count];

    // The groups were built with the last one on top. Popping fills sequences from last to first,
    // and pushing that array in order leaves the first group on top: built A, B, C gives sequences
    // C, B, A and a stack with A on top. Keys are reversed the same way, so each key stays paired
    // with its group.
    for (int i = 0; i < count; i++)
    {
       sequences[i] = (XPathSequence) context.popExprValue4Grouping().clone();
       if (withKey)
       {
        keys[i]      = context.popCurrentGroupingKey();
       }
    }

    for (int i = 0; i < count; i++)
    {
        context.pushExprValue4Grouping(sequences[i]);
        if (withKey)
        {
          context.pushCurrentGroupingKey(keys[i]);
        }
    }

    GroupingCache gcache = null;
    if(this.cacheGroup) {
      gcache = new GroupingCache(count);
    }
    
    //process each node group
    for (int i = 0; i < count; i++)
    {
      OXMLSequence sgroup = context.peekExprValue4Grouping();
      // Only non-empty groups have their children run and are popped. Context position is the
      // one-based group index.
      if (XPathSequence.getLength(sgroup) != 0)
      {
        if(this.cacheGroup)
        {
          gcache.addGroup(i, XPathSequence.getNodeArray(sgroup));
          if(withKey)
          {
            gcache.addKey(i, context.peekCurrentGroupingKey());
          }
        }

        XMLNode headnode = ((XPathSequence)sgroup).getFirstItem().
                           getNode();
        context.setContextNode(headnode);
        context.setCurrentNode(headnode);
        context.setContextPosition(i + 1);
        this.processChildren(context);

        context.popExprValue4Grouping();

        if (withKey)
         {
           context.popCurrentGroupingKey();
         }
      }
    }
    
    // Finally cache the data if grouping is valid
    if(cacheGroup) 
    {
      // The cache is stored under the select expression, which is where processAction looks it up
      // on the next run before replaying it through processCache.
      context.cacheValue(select, gcache);
    }
  }
  
  /**
   * Processes for-each-group from the cached groups.
   * For each group its nodes are pushed on the grouping stack and the
   * first node of the group is set as context node before the children
   * are processed.
   * 
   * @param gcache this grouping cache. 
   * @param context is XSLTContext context.
   * @throws XSLException if exception happens.
   */
  private void processCache(GroupingCache gcache, XSLTContext context)
    throws XSLException
  {
    // Saves the same state that processAction restores, because the cached path returns from there
    // directly.
    int savedcurrenttmpl = context.getCurrentTmpl();
    context.setCurrentTmpl(-1);

    int savedcontextsize = context.getContextSize();
    int savedcontextpos = context.getContextPosition();
    XMLNode contextnode = context.getContextNode();

    int groupcount = gcache.getSize();    
    context.setContextSize(groupcount);
    boolean hasKey = gcache.hasKey();  
    
    for(int i = 0; i < groupcount; i++)
    {
      // Get all nodes of each group
      XMLNode[] nodes = gcache.getGroup(i);
      int len = nodes.length;
      
      // push the nodes to grouping stack for processing
      OXMLSequence seqs = context.pushExprValue4Grouping();
      for(int j = 0; j < len; j++)
      {
        XPathSequence.addNode(seqs, nodes[j]);
      }

      if(hasKey) 
      {  
        context.pushCurrentGroupingKey(gcache.getKey(i));
      }

      // Set the first node as context..
      context.setContextNode(nodes[0]);
      context.setCurrentNode(nodes[0]);
      // Set the context position
      context.setContextPosition(i + 1);
            
      processChildren(context);
      context.popExprValue4Grouping();      
      if(hasKey) 
      {
        context.popCurrentGroupingKey();
      }      
    }

    context.setContextSize(savedcontextsize);
    context.setContextPosition(savedcontextpos);
    context.setContextNode(contextnode);
    context.setCurrentNode(contextnode);
    context.setCurrentTmpl(savedcurrenttmpl);
  }
  
  //used by TYPE_GROUP_BY, collects the groups into paged node lists
  private void processLazy(int mode, OXMLSequence values,
                           XSLTContext context, XSLExprBase key)
    throws XSLException, XQException
  {
    Vector grpKeys = new Vector();
    Vector pagedLists = new Vector();
    Vector firstNodes = new Vector();
    int position = 0, groups = 0;
    PagedNodeList pagedNodeList;
    XMLDocument doc = null;
    while (values.next())
    {
      XMLNode node = XPathSequence.nextNode(values);
      //the owner document is taken from the first node
      if (doc == null)
      {
        doc = (XMLDocument)node.getOwnerDocument();
      }
      try
      {
        Object o = getKey(node, position, context, key, true);
        if (o instanceof Vector)
        {
          Vector vec = (Vector)o;
          for(int j=0; j<vec.size(); j++)
          {
            XPathItem item = (XPathItem)vec.get(j);
            int score = isNewGroup(grpKeys, item);
            if (score == -1)
            {
              grpKeys.add(item.copy());
              firstNodes.add(node);
              // Each new group gets its own paged list, rooted at the parent element of its first
              // node.
              pagedNodeList = new PagedNodeList(context.getPageManager(),
                                                doc.getInfosetReader(),
                                                (XMLElement)node.
                                                getParentNode());

              pagedLists.addElement(pagedNodeList);
              groups++;
            }
            else
            {
              pagedNodeList = (PagedNodeList) pagedLists.elementAt(score);
            }
            pagedNodeList.addNode(node);
          }
        }
        //a node whose group by key is () is not included in any group
        else if (o != null)
        {
          int score = isNewGroup(grpKeys, (XPathItem)o);
          if (score == -1)
          {
            grpKeys.add(((XPathItem)o).copy());
            firstNodes.add(node);
            pagedNodeList = new PagedNodeList(context.getPageManager(),
                                              doc.getInfosetReader(),
                                              (XMLElement)node.
                                              getParentNode());
  
            pagedLists.addElement(pagedNodeList);
            groups++;
          }
          else
          {
            pagedNodeList = (PagedNodeList) pagedLists.elementAt(score);
          }
          pagedNodeList.addNode(node);
        }
        position++;
      }
      catch (XQException e)
      {
        throw e;
      }
    }

    for (int i = 0; i < groups; i++)
    {
      XMLNode headofgroup = (XMLNode)firstNodes.elementAt(i);
      XPathSequence gvalues = (XPathSequence) context.pushExprValue4Grouping();
      PagedNodeList pnlist = (PagedNodeList) pagedLists.elementAt(i);
      // The last page is flushed before start so that nodes still buffered belong to the list.
      pnlist.flushPage();//add flush for last current page of paged node list
      pnlist.start(); //add start to notify cache to page manager
      gvalues.setPagedNodeList(pnlist);
      context.pushCurrentGroupingKey((XPathItem)grpKeys.elementAt(i));
      context.setContextNode(headofgroup);
      context.setCurrentNode(headofgroup);
      context.setContextPosition(i + 1);

      this.processChildren(context);

      context.popExprValue4Grouping();
      
      context.popCurrentGroupingKey();
    }
  }
  private boolean debug = false;
  private XSLSort sortnode;
  private XSLExprBase select;
  private XSLExprBase groupby;
  private XSLExprBase groupadjacent;
  private XSLExprBase groupstartingwith;
  private XSLExprBase groupendingwith;

  private boolean cacheGroup = false;

  /**
   * The mode values are distinct bits, but process compares them one value at a time.
   */
  private static final byte TYPE_GROUP_BY = 1;
  private static final byte TYPE_GROUP_ADJACENT = 2;
  private static final byte TYPE_GROUP_STARTING_WITH = 4;
  private static final byte TYPE_GROUP_ENDING_WITH = 8;

  /**
   *  This class is used to cache the nodes in the group and key value if present
   */
  static class GroupingCache
  {    
    /**
     * The arrays are sized once. Group i is filled only if it was non-empty when built.
     */
    private int size;        
    private boolean withKey = false;
    private XMLNode[][] groups;
    private XPathItem[] keys;

    GroupingCache(int size)
    {
      this.size = size;      
      groups = new XMLNode[this.size][];
      keys   = new XPathItem[this.size];
    }
    
    int getSize()
    {
      return this.size;
    }
    
    boolean hasKey()
    {
      return this.withKey;
    }
    
    /**
     * Returns all nodes in the specified group.
     * 
     * @param i index of a group. 
     * @return all nodes.
     */
    XMLNode[] getGroup(int i)
    {
      return groups[i];
    }

    /**
     * Returns the key for the specified group.
     * @param i index of a group.
     * @return the grouping key.
     */
    XPathItem getKey(int i)
    {
      return keys[i];
    }

    /**
     * Adds a new group to cache.
     * @param i is index of a group. 
     * @param nodes is set of nodes for the group.
     */
    void addGroup(int i, XMLNode[] nodes)
    {
      groups[i] = nodes;  
    }
    /**
     * Adds key for a group to cache.
     * @param gindex is group index.
     * @param key is grouping key.  
     */
    void addKey(int gindex, XPathItem key)
    {
      // withKey becomes true on the first key added, so hasKey reports whether any key was stored.
      this.withKey = true;
      keys[gindex] = key;      
    }  
  }
}
