/*
 * Compiles, evaluates and matches XPath location paths: a chain of steps that may start from a
 * filter expression, from the document root, or from the context node. The constructor reads
 * tokens into stepVector, and the static parse decides whether a path is needed at all. parse may
 * also swap the path for one from a path table and shorten it to steps relative to the enclosing
 * XSL node's context path. evaluate runs the steps over the value stack of XPathRuntimeContext,
 * and streamingEvaluate chains StreamingSequence objects instead. The two matchPattern methods
 * walk the steps right to left, one against a node and one against another pattern.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

public class PathExpr extends XSLExprBase
{
  /**
   * Expression whose result seeds the first step; when it is set, evaluate ignores root and the
   * path is never cacheable or streamable.
   */
  private XSLExprBase filter;
  /**
   * Set for a leading "/" or "//", so evaluation starts from the source root of the context node.
   */
  private boolean root = false;
  /**
   * Set only for a leading "/", so matchPattern additionally requires the leftmost step's match to
   * reach the source root.
   */
  private boolean matchroot = false;
  /**
   * Steps in left-to-right order: XPathStep entries, or in XPath 2.0 other expressions;
   * convertAbs2Rel may replace it with a shorter list of trailing steps.
   */
  private FastVector stepVector;
  /**
   * Filled by parse with the step list after path-table replacement (and after any relative
   * shortening); convertAbs2Rel reads a base path's copy of it to find the prefix to strip.
   */
  private FastVector expandedStepVector;

  /**
   * Shallow copy: the new vector holds the same step objects, so editing one list's order or
   * length never touches the other, but the steps stay shared.
   */
  private static FastVector clone(FastVector origStepVector) {
        FastVector stepVector = null;
	int size = origStepVector.size();
        stepVector = new FastVector(size);
	for (int i = 0; i < size; i ++)
	  stepVector.addElement((XPathStep)origStepVector.elementAt(i));
        return stepVector;
  }

  /**
   * The filter is shared, not copied, and the step vectors are copied only when resolve_path is
   * true; otherwise both stay null in the new object.
   */
  PathExpr clone(boolean resolve_path)
  {
    PathExpr newone = new PathExpr();
    newone.filter = this.filter;
    newone.root   = this.root;
    newone.matchroot = this.matchroot;
    if (resolve_path) {
        newone.stepVector = clone(this.stepVector);
        newone.expandedStepVector = clone(this.expandedStepVector);
    }
    newone.anchorName = this.anchorName;
    newone.anchorType = this.anchorType;
    super.clone(newone, resolve_path);
    return newone; 
  }

  // set when the steps have been rewritten relative to the parent context path
  private boolean relative = false;
  void setRelative(boolean rel) { relative = rel; }
  boolean useRelative() { return relative; }

  PathExpr() {}

  /**
   * Parses one path from the current token; when parentExpr is given, the separator after it is
   * used for the first step. Trace for "/a//b": token 5 sets root and matchroot, "a" is added with
   * separator 5, then the loop reads 6 and adds "b" (or DESC_SELF plus b when b is not an
   * XPathStep), and priority ends at 0.5.
   */
  PathExpr(XSLParseString exprString, XSLExprBase parentExpr)
    throws XSLException, XQException
  {
    XPathCompileEvents events = exprString.getXPathCompileEvents();
    int xslt_version = exprString.getXSLTVersion();
    ArrayList stepItemIR = null;
    if (events != null)
       events.reportEventsNoParam(113, 0);
    stepVector     = new FastVector();
    // Two slots filled from the rightmost XPathStep; getAnchorName copies both.
    anchorName     = new String[2];
    // separator tokens: 5 is "/", 6 is "//"
    int token      = exprString.peekToken();
    // With no leading slash and no filter, the first step is parsed as if it followed "/".
    int sep        = 5;
    // a lone "/" is a complete path, so the first step may be missing
    boolean rootOnly = false;
    super.setExprType(35651584);
    filter = parentExpr;
    if (filter != null) // filter parent expr
    { sep = token;
      exprString.nextToken();
    }
    else
    if (token == 5)
    {
      root     = true;
      matchroot= true;
      exprString.nextToken();
      // Marks a root-only path; it is overwritten below when the path has a last XPathStep.
      anchorType = 1;
      rootOnly = true;
    }
    else
    if (token == 6)
    { root = true;
      sep  = 6;
      exprString.nextToken();
    }
    if (events != null) {
        if (root) {
            events.reportEventsNoParam(101, 0);
	} else {
            events.reportEventsNoParam(243, 0);
            events.reportEventsNoParam(117, 0);
        }  
    }
    XSLExprBase stepExpr = null;

    // XPath 2.0 allows filter expressions as steps
    if (xslt_version == 20 &&
        !exprString.isPattern()) {
       stepExpr = XPathFilterExpr.parse(exprString);
    }
    if (stepExpr == null) {
        stepExpr = XPathStep.parseAxisStep(exprString, sep);
    }
    if (events != null && stepExpr instanceof XPathStep) {
        stepItemIR = events.addXPathStep((XPathStep)stepExpr);
    }
    // A missing first step is legal only after a lone "/", which leaves stepVector empty; anything
    // else raises 1013 with the expression text.
    if (stepExpr == null)
    { if (!rootOnly)
        throw new XPathException(1013,
                                 new String(exprString.getExprString()));
      // exit, the path is just "/"
      if (events != null) {
          if (root) {
              events.reportEventsNoParam(101, 1);
          } else {
              events.reportEventsNoParam(243, 1);
              events.reportEventsNoParam(117, 1);
          }
          events.reportEventsNoParam(113, 1);
      }
      return;
    }
    // After "//", a non-step expression is preceded by DESC_SELF so it applies to every node that
    // step reaches; a bare "." without predicates then adds nothing, since DESC_SELF alone already
    // yields those nodes.
    if (stepExpr instanceof XPathStep || sep == 5)
      stepVector.addElement(stepExpr);
    else
    { stepVector.addElement(XPathStep.DESC_SELF);
      // for parsing //(/x|/y)
      if (stepExpr instanceof XPathContextItemExpr && 
          ((XPathContextItemExpr)stepExpr).predicates == null) { 
        // ignore .()
      }
      else
        stepVector.addElement(stepExpr);
    } 
    // Only a single-step relative path keeps its step's priority; "a" takes the step's value,
    // while "/a", a filtered path, or "a/b" (set again below) get 0.5.
    if (filter == null && !root)
      priority = stepExpr.priority;
    else
      priority = 0.5f;
    // Each further "/" or "//" is consumed and the step after it is required; a trailing separator
    // raises 1013.
    while ((sep = exprString.peekToken()) == 5 ||
           sep == 6)
    { exprString.nextToken();
      stepExpr = null;
      // XPath 2.0 allows filter expressions as steps
      if (xslt_version == 20 &&
          !exprString.isPattern()) {
         stepExpr = XPathFilterExpr.parse(exprString);
      }
      if (stepExpr == null) {
        stepExpr = XPathStep.parseAxisStep(exprString, sep);
      }
      if (stepExpr == null)
        throw new XPathException(1013,
                                 new String(exprString.getExprString()));
      if (events != null && stepExpr instanceof XPathStep) {
        stepItemIR = events.addXPathStep((XPathStep)stepExpr);
      }
      if (stepExpr instanceof XPathStep || sep == 5)
        stepVector.addElement(stepExpr);
      else
      { stepVector.addElement(XPathStep.DESC_SELF);
        // for parsing //(/x|/y)
        if (stepExpr instanceof XPathContextItemExpr && 
            ((XPathContextItemExpr)stepExpr).predicates == null) { 
          // ignore .()
        }
        else
          stepVector.addElement(stepExpr);
      }
      priority = 0.5f;
    }
    // The anchor comes from the rightmost step only when it is an XPathStep; otherwise the earlier
    // value (-1, or 1 for "/") stays.
    if (stepExpr instanceof XPathStep)
    { anchorType = ((XPathStep)stepExpr).getAnchorType();
      ((XPathStep)stepExpr).getAnchorName(anchorName);
    }
    if (events != null) {
      if (root) {
          events.reportEventsNoParam(101, 1);
      } else {
          events.reportEventsNoParam(243, 1);
          events.reportEventsNoParam(117, 1);
      }
      events.reportEventsNoParam(113, 1);
      // The IR list passed here is the one returned for the last XPathStep that was added.
      events.reportEventsWithObjectParam(403, 2, this, stepItemIR, null);
    }
  }

  void setStepVector(FastVector vector)
  {
    stepVector = vector;
  }

  FastVector getStepVector()
  {
    return stepVector;
  }

  void setExpandedStepVector(FastVector vector)
  {
     expandedStepVector = vector;
  }

  FastVector getExpandedStepVector()
  {
     return expandedStepVector;
  }


  /**
   * Tries a filter expression first and returns it alone when its type has none of the bits in the
   * mask, or when no "/" or "//" follows it. Otherwise builds a PathExpr, then lets the
   * stylesheet's or JXPathContext's path table replace it, and finally tries to make the result
   * relative to the XSL node's context path.
   */
  static XSLExprBase parse(XSLParseString exprString)
    throws XSLException, XQException
  {
    XSLStylesheet stylesheet;
    XMLPathTable pathTable;
    XSLNode xslNode;
    
    XSLExprBase parentExpr, newParentExpr;
    XSLNodeSetExpr nodeSetExpr = null;
    PathExpr pathExpr = null;
    FastVector oldStepVector;
    int sep;
    XPathCompileEvents events;

    parentExpr = XPathFilterExpr.parse(exprString);

    if (parentExpr != null)
    { if ((parentExpr.exprType & 0xa00000) <= 0 )
      {
        // A filter expression returned on its own gets the fixed pattern priority 0.5.
        parentExpr.setPriority(0.5f);
        return parentExpr;
      }
      sep = exprString.peekToken();
      if (sep != 5 && sep != 6)
        return parentExpr;
    }
 
    events = exprString.getXPathCompileEvents();
    if (events != null) {
        events.reportEventsNoParam(113, 0);
    } 
    pathExpr = new PathExpr(exprString, parentExpr);
    pathExpr.setCompatibilityFlags(exprString.getXSLTVersion(),
                                   exprString.isBackwardCompatibilityMode(),
				   exprString.isForwardCompatibilityMode());
    stylesheet = exprString.getStylesheet();
    if (stylesheet != null)
      pathTable = stylesheet.getXMLPathTable();
    else if (exprString.nsr instanceof JXPathContext)
      pathTable = ((JXPathContext)exprString.nsr).getXMLPathTable();
    else
      pathTable = null;

    if (pathTable != null)
    { oldStepVector = clone(pathExpr.stepVector);
      parentExpr    = pathTable.getReplacePath(pathExpr);
      parentExpr.setCompatibilityFlags(exprString.getXSLTVersion(),
                                       exprString.isBackwardCompatibilityMode(),
				       exprString.isForwardCompatibilityMode());
      // The replacement is either one PathExpr or a union XSLNodeSetExpr of PathExpr members;
      // union members are cast to PathExpr below.
      if (parentExpr instanceof PathExpr)           // only one path expr 
      { PathExpr replacedExpr = (PathExpr)parentExpr;
        // An unchanged replacement returns the freshly parsed path, skipping the relative rewrite.
        if (oldStepVector.equals(replacedExpr.getStepVector()))
        {
          // expandedStepVector is used to determine type of step
          pathExpr.expandedStepVector = pathExpr.stepVector;
          if (events != null) 
            events.reportEventsNoParam(113, 1);
          return pathExpr;        // no path change
        }
        pathExpr = replacedExpr;
      }
      else if (parentExpr instanceof XSLNodeSetExpr) // union path expr 
      { nodeSetExpr = (XSLNodeSetExpr)parentExpr;
        pathExpr    = null;
      }

      xslNode = exprString.getXSLNode();
      // Without an XSL node there is no base path, so each path keeps its full steps, mirrored
      // into expandedStepVector.
      if (xslNode == null) // no need to reset stepVector
      { 
        if (pathExpr != null) {
          pathExpr.expandedStepVector = pathExpr.stepVector;
          if (events != null) 
            events.reportEventsNoParam(113, 1);
          return pathExpr;        // no base path, at least one step is change
        }
        if (nodeSetExpr != null)
        { 
          int size = nodeSetExpr.getExprVector().size();
          for (int i = 0; i < size; i ++) {
            pathExpr = (PathExpr)nodeSetExpr.getExprVector().elementAt(i);
            pathExpr.expandedStepVector = pathExpr.stepVector;
          }
          if (events != null)
            events.reportEventsWithBooleanParam(121, 1, true, false);
          return nodeSetExpr;
        }
      }
      else
      { 
        // The base for the relative rewrite is the context expression of the enclosing XSL node.
        newParentExpr = xslNode.getParentCtxExpr();
        if (pathExpr != null)
        { if ((pathExpr = pathExpr.convertAbs2Rel(newParentExpr)).useRelative()) {
            pathExpr.expandedStepVector = pathExpr.stepVector;
            if (events != null) 
              events.reportEventsNoParam(113, 1);
            return pathExpr;
          }
          else 
          {
            // On failure, expandedStepVector keeps the replacement's steps while stepVector goes
            // back to the pre-replacement snapshot.
            pathExpr.expandedStepVector = pathExpr.stepVector;
            pathExpr.setStepVector(oldStepVector);
            if (events != null) 
              events.reportEventsNoParam(113, 1);
            return pathExpr;  // not relative to the base path
          }
        }

        if (nodeSetExpr != null)
        { FastVector exprVector = nodeSetExpr.getExprVector();

          for (int i = 0; i < exprVector.size(); i++)
          { pathExpr = (PathExpr)exprVector.elementAt(i);
            // Each union member is tried on its own; since convertAbs2Rel returns the same object,
            // setElementAt stores the member back in place.
            PathExpr relExpr = pathExpr.convertAbs2Rel(newParentExpr);
            if (relExpr.useRelative()) {
              relExpr.expandedStepVector = relExpr.stepVector; 
              exprVector.setElementAt(relExpr, i);
            }
            else
            { pathExpr.expandedStepVector = pathExpr.stepVector; 
              pathExpr.setStepVector(oldStepVector);
            }
          }
          nodeSetExpr.setExprVector(exprVector);

          if (events != null)
            events.reportEventsWithBooleanParam(121, 1, true, false);
          return nodeSetExpr; // at least one union path is change
        }
      }
    }
    if (events != null) 
        events.reportEventsNoParam(113, 1);
    return pathExpr;
  }

  /**
   * A path streams only with no filter, every entry an XPathStep on one of three allowed axis
   * types, no step whose predicate flags include bit 2, and at most one "//" step, which must
   * carry no predicate flags. Example: "a//b/c" can pass, "a//b//c" never does.
   */
  public boolean isStreamable()
  {
    if (filter != null) return false;
    int size = stepVector.size();
    boolean has_dos = false;
    for (int i = 0; i < size; i ++) {
      if (!(stepVector.elementAt(i) instanceof XPathStep))
        return false; 
      XPathStep step = (XPathStep)stepVector.elementAt(i);
      int axisType = step.getAxisType();
      int pflag = 0;
      XPathPredicate pred = step.predicates;
      if (pred != null) { 
        pflag = pred.checkPosLastFN();
      }
      if (step.prevSeparator == 6) {
        if (has_dos || pflag > 0)
          return false;
        else
          has_dos = true;
      }
      if (axisType != 3 && 
          axisType != 2 && 
          axisType != 11)
        return false;
      if ((pflag & 2) > 0) 
        return false;
    }
    return true;
  }

  /**
   * New list on each call; the step objects themselves are shared with stepVector.
   */
  public ArrayList getStepList() {
      ArrayList stepItemList = new ArrayList(stepVector.size());
      for (int i = 0; i < stepVector.size(); i ++) {
        stepItemList.add(stepVector.elementAt(i));
      }
      return stepItemList;
  }

  int anchorType = -1;
  private String anchorName[];

  public int getAnchorType()
  {
    return anchorType;
  }

  /**
   * The caller's array must have at least two slots.
   */
  public void getAnchorName(String name[])
  {
    name[0] = anchorName[0];
    name[1] = anchorName[1];
  }

  /**
   * Hints reach only the last step, and only when it is an XPathStep; an empty path or a final
   * non-step entry ignores them.
   */
  public void setEvaluationHints(String name, Object value)
  {
    int size = stepVector.size();
    if (size != 0 && 
        ((XSLExprBase)stepVector.elementAt(size-1)) instanceof XPathStep){
      ((XPathStep)stepVector.elementAt(size-1)).setEvaluationHints(name, value);
    }
    return;
  }

  /**
   * The result is cached in flag, where a negative value means not yet computed; only the filter
   * contributes, the steps are not consulted.
   */
  int checkPosLastFN()
  { if (flag >= 0)  return flag;
    flag = 0;
    if (filter != null)
      flag |=  filter.checkPosLastFN();
    return flag;
  }

  /**
   * Replaces the filter by its cached form; the steps are left as they are.
   */
  void cacheSubExpr() throws XQException
  { if (filter != null && filter.canCacheExpr()) {
      filter = filter.createCachedExpr();
    }
  }

  public boolean isRelIndependent()
  {
    if (filter != null && !filter.isRelIndependent())
      return false;
    int size = stepVector.size();
    for (int i = 0; i < size; ++i) {
      if (!((XSLExprBase)stepVector.elementAt(i)).isRelIndependent())
        return false;
    }
    return true;
  }

  /**
   * Only rooted, unfiltered paths qualify, since their input does not depend on the context node,
   * and only when every step is cacheable.
   */
  boolean canCacheExpr()
  { if (filter != null || !root) return false;
    int size = stepVector.size();
    for (int i = 0; i < size; ++i) {
      if (!((XSLExprBase)stepVector.elementAt(i)).canCacheExpr())
        return false;
    }
    return true;
  }

  /**
   * Each part's own normalized text is appended in order; no separators are added here.
   */
  public String getNormalizedExpr() throws XQException {
    StringBuffer expr = new StringBuffer();
    if (filter != null)
	expr.append(filter.getNormalizedExpr());    
    int size = stepVector.size();
    for (int i = 0; i < size; i ++) {
      expr.append(((XSLExprBase)stepVector.elementAt(i)).getNormalizedExpr()); 
    }
    return expr.toString();
 }

  /**
   * Leaves one value on the stack: the seed (filter result, context node or its root) is pushed
   * once and each step turns the top into its result. A non-step entry runs once per input item
   * and merges the results, and reverse-axis step results are put back in document order.
   */
  public void evaluate(XPathRuntimeContext context)
    throws XSLException, XQException
  {
    context.setCompatibilityFlags(getXSLTVersion(),
                                  isBackwardCompatibilityMode(),
				  isForwardCompatibilityMode());

    XMLNode inode;
    XSLExprBase expr;
    OXMLSequence oSeq;
    XPathSequence iSeq, tSeq;
    XPathAxis axisClass;
    int size, pos;
    boolean isNode;
    boolean allSteps = true;
    expr = null;

    if (filter != null)
      filter.evaluate(context);
    else
    { inode = context.getContextNode();
      // The seed sequence becomes the first step's input.
      oSeq  = context.pushExprValue();
      if (root)
        XPathSequence.addNode(oSeq, context.getSrcRoot(inode));
      else
        XPathSequence.addNode(oSeq, inode);
    }
    size = stepVector.size();
    for (int i = 0; i < size; ++i) {
      expr = (XSLExprBase)stepVector.elementAt(i);
      if (expr instanceof XPathStep) {
          expr.evaluate(context);
      } else {
        allSteps = false;
        oSeq = context.peekExprValue();
        pos = 1;
        isNode = true;
        // the context node and position are put back once the step has run
        XMLNode savedNode = context.getContextNode();
        int savedPos = context.getContextPosition();
        // Trace for input (n1, n2, n3): the result for n1 stays on the stack, and the results for
        // n2 and n3 are popped and merged into it. An empty input leaves pos at 1, pushes nothing,
        // and the empty input remains the result.
        for (boolean hasNext = oSeq.next();
             hasNext;
             hasNext = oSeq.next())
        {
          // change context node
          context.setContextNode(XPathSequence.nextNode(oSeq));
          // change context position
          context.setContextPosition(pos);
          expr.evaluate(context);
          if (pos == 1) {
              // the first result decides whether the step yields nodes
              isNode = ((XPathSequence)context.peekExprValue()).isNodeSequence();
              // Non-node items may come only from the last entry; an earlier entry yielding them
              // raises 23055.
              if (isNode == false && i < size -1) {
                  throw new XPathException(23055,"");
              }
          } else {
              // combine the result for this position with the earlier ones
              tSeq = (XPathSequence)context.popExprValue();
              iSeq = (XPathSequence)context.peekExprValue();
              if (tSeq.isNodeSequence()) {
                  if (isNode == false) {
                      // nodes mixed with non-node items
                      throw new XPathException(23054,"");
                  } else {
                      XPathSequence.mergeSequence(iSeq, tSeq);
                  }
              } else if (i < size -1) {
                  // only the last step may yield non-node items
                  throw new XPathException(23055, "");
              } else {
                  if (isNode == true) {
                      // non-node items mixed with nodes
                      throw new XPathException(23054,"");
                  } else {
                      // merge copies of all tuple in "tSeq" to "iSeq": tSeq's items go back to
                      // the pool when its stack slot is reused
                      while (tSeq.next()) {
                          XPathItem copy = context.allocItem();
                          copy.copyItem(tSeq.getItem());
                          iSeq.appendItem(copy);
                      }
                  }
              }
          }

          ++pos;
        }
        context.setContextNode(savedNode);
        context.setContextPosition(savedPos);
        // Without this swap the stack would hold both input and result; the input is cleared and
        // refilled so it holds the merged result in its own slot.
        if (pos > 1) {
          // the results take the place of the input beneath them, as a step's nodes do
          tSeq = (XPathSequence)context.popExprValue();
          iSeq = (XPathSequence)context.peekExprValue();
          iSeq.reset();
          XPathSequence.mergeSequence(iSeq, tSeq);
        }
      }
      oSeq = context.peekExprValue();
      if (expr != null && expr instanceof XPathStep)
      { axisClass = ((XPathStep)expr).axisClass;
        // A reverse axis yields nodes in reverse document order, so the sequence is reordered
        // before the next step uses it.
        if (axisClass != null && !axisClass.isForward())
          XPathSequence.makeDocOrder(oSeq);
      }

      // An empty step result records an error naming the path up to that step, when every step so
      // far is an XPathStep. getError casts every step to XPathStep.
      if (context.getXPathContext() != null 
          && context.getEnableException() == true && allSteps) {
        if (XPathSequence.getLength(context.peekExprValue()) == 0) {
          context.getXPathContext().setError(getError(i));
        } 
      } 
    }
  }

  // streaming this path
  public void streamingEvaluate(XPathRuntimeContext context)
    throws XSLException, XQException
  {
     // Assumes isStreamable held: every entry is cast to XPathStep, and any other entry throws
     // ClassCastException.
     int size = stepVector.size();
     XMLNode inode = context.getContextNode();;
     if (root)
        inode = context.getSrcRoot(inode);
     // Create a StreamingSequence 
     XPathSequence oSeq = (XPathSequence)context.pushExprValue(); 
     boolean creatStreamResult = true; 
     // One StreamingSequence chain is cached per expression; a finished one is reset to the new
     // start node, while one still in use is left cached and a fresh uncached chain is built.
     StreamingSequence streamSeq = context.getStreamValue(this);
     if (streamSeq != null) {
       creatStreamResult = false; 
       if (streamSeq.isDone()) {
         streamSeq.reset(inode);
       } else { // cached sequence still in use, build a fresh one
         streamSeq = null; 
       } 
     } 
     if (streamSeq == null) { 
       // push ".()"
       streamSeq = 
         new StreamingSequence(null, context, null, inode); 
       StreamingSequence preSeq = streamSeq; 

       XPathStep step;      
       for (int i = 0; i < size; ++i) 
       { // expr => XPathStep  
         step = (XPathStep)stepVector.elementAt(i);  
         // push StreamingStep ("/descendant-or-self::node()" 
         // will not push any step expr) 
         if ((step.getAxisType() != 11 || 
             step.prevSeparator == 6 || step.predicates != null)) 
           { 
             streamSeq = new StreamingSequence(step, context, preSeq, null); 
             preSeq = streamSeq; 
         }         
        }   
        if (creatStreamResult) 
          context.saveStreamValue(this, streamSeq);   
     }  
     // update streamSeq
     oSeq.streamResult = streamSeq;    
     oSeq.started = true; 

  } 

  public void setPriority(float priority) throws XSLException
  {
    this.priority = priority;
  }

  /**
   * Test whether a path expression matches a specified node, given a context
   * in which any FilterExpr should be evaluated.
   */

  public XSLExprBase matchPattern(XMLNode node,
                                  float   priority,
                                  XSLTContext context)
    throws XSLException, XQException
  {
    OXMLSequence curNodeList = context.getCurNodeList();
    OXMLSequence altNodeList = context.getAltNodeList();

    // Matching a node against a pattern involves matching the node against
    // each step (taken in reverse order). The first node-set yielded by a step
    // in the sequence will be associated with the context node while 
    // matching the step to its left, and so on.

    int     size = stepVector.size();
    // Holds the single node reached so far; once a step matches a list instead, it is null and
    // curNodeList carries the nodes.
    XMLNode nextNode = node;
    // The source root itself never matches a path with steps.
    if (size > 0 && 
        node == context.getSrcRoot(node))
      return null;
    curNodeList.reset();
 
    for (int i = size - 1; i >= 0; i --) {
       XPathStep step = (XPathStep) stepVector.elementAt(i);
       if (step instanceof XPathStep) {
          altNodeList.reset();
          if (nextNode != null) {
            nextNode = step.matchPattern(context, nextNode, altNodeList);
          } else { // nodeList
            // An empty list means no node can satisfy the remaining steps.
            if (curNodeList.getItemOccurrence() == 0)
              return null;

            nextNode = step.matchPattern(context, curNodeList, altNodeList);
          } 
          // A null result means the step's matches were put into altNodeList, so the lists swap
          // and curNodeList holds them for the next step.
          if (nextNode == null) { 
            // exchange curNodeList and altNodeList
            OXMLSequence tmpSeq = curNodeList; 
            curNodeList = altNodeList;
            altNodeList = tmpSeq;
          } 
       } else { 
          return null;
       }
    }

    // A rooted pattern matches only when the leftmost step reaches the source root, either as the
    // single node or inside the list.
    if (matchroot) {
        XMLElement root = context.getSrcRoot(node);
        if (nextNode != null) {
          if (nextNode == root)
            return this;
          else
            return null;
        } else {
          if (XPathSequence.contains(curNodeList, root))
            return this;
          else
            return null;
        }
    }
    // The filter must accept the nodes reached by the leftmost step; a single node is first added
    // to the list so the filter sees one form.
    if (filter != null) {
        if (nextNode != null) {
          XPathSequence.addNode(curNodeList, nextNode);
        }
        if (filter.matchNodeList(node, curNodeList, context))
          return this;
        else
          return null;
    } else {
       if (nextNode != null || curNodeList.getItemOccurrence() != 0) {
          return this;
       }
    }
    
    return null;
  }

  /**
   * Compares this path expression with the pattern PATTERN: returns -1 if it
   * cannot match, otherwise 1 or 0.
   */ 
  public int matchPattern(XSLExprBase pattern, float priority) 
	throws XSLException { 
	if (!(pattern instanceof PathExpr)) return 0;
	int i, j, num, mnum;
	PathExpr compPattern = (PathExpr) pattern;
	num = stepVector.size();
	mnum = compPattern.stepVector.size();
	boolean retval = true;
        
	if (matchroot && (num < mnum || (num == mnum && !compPattern.matchroot)))
	  return -1;

	for (i = num-1, j = mnum; i >= 0; i--) {
          // The other pattern has fewer steps than this one, so neither can be said to cover the
          // other.
          if (--j < 0) 
            return 0;
	  XPathStep step = (XPathStep) stepVector.elementAt(i);
          XSLExprBase compStep = (XSLExprBase) compPattern.stepVector.elementAt(j);
	  if (!(compStep instanceof XPathStep)) 
	    return -1;
	  // A negative matchStep result rules out a match at once; zero only downgrades the final
	  // answer from 1 to 0.
	  int flag = step.matchStep((XPathStep)compStep);
	  if (flag < 0) return -1;
	  if (flag == 0) retval = false;
        }

	// The other pattern's steps from the last one compared leftwards give 0 unless they are of the
	// two axis types allowed here, so a compared pattern is never a sure match at compile time.
	for (i = j; i >= 0; i--) {
	   XPathStep compStep = (XPathStep) compPattern.stepVector.elementAt(i);
	   if (compStep != null) { 
	    if (compStep.getAxisType() != 501 && compStep.getAxisType() != 503) 
	      return 0;
	  }
        }
        // A filter cannot be judged at compile time, so it downgrades any result to 0.
        if (filter != null)
            return 0;
        else
	    return (retval? 1 : 0);
  }

  /**
   * Casts every step up to locIndex to XPathStep. Trace for steps a, b[2], c at locIndex 2: the
   * path text is "/a/b[2]/c", the missing node is c and the parent node is b. Only a nonzero
   * position test is written in brackets.
   */
  private XPathError getError(int locIndex) {
     String xpathError = "";  
     XPathStep currentStep;
     currentStep = (XPathStep) stepVector.elementAt(locIndex);
     XPathError errorObj = new XPathError();
     if (locIndex == 0) {
       // A single step gets no position bracket in the text, though the position is still recorded
       // below.
       xpathError = "/" + currentStep.name;
     } else {
       for(int i=0;i<=locIndex;i++) {
          xpathError += "/" + ((XPathStep) stepVector.elementAt(i)).name;
          if(((XPathStep) stepVector.elementAt(i)).predicates != null) {
             if(((XPathStep) stepVector.elementAt(i)).predicates.getPositionTest() != 0)
                xpathError += "[" + 
                              ((XPathStep) stepVector.elementAt(i)).predicates.getPositionTest() +
                              "]";
          }
        }
     }
     if(currentStep.predicates != null)
        errorObj.setPosition(currentStep.predicates.getPositionTest());

     errorObj.setXpath(xpathError);
     errorObj.setMissingNode(new QName(currentStep.nameSpace, currentStep.name));

     if(locIndex>0)
        errorObj.setParentNode(new QName(((XPathStep) stepVector.elementAt(locIndex-1)).nameSpace, ((XPathStep) stepVector.elementAt(locIndex-1)).name));
     return errorObj;
  }


  /**
   * Mutates this path and returns it; the relative flag tells the caller whether the steps were
   * shortened.
   */
  private PathExpr convertAbs2Rel(XSLExprBase parentExpr)
  { FastVector stepV;

    stepV = convertAbs2Rel(getStepVector(), parentExpr);
    if (getStepVector() != stepV)
      setStepVector(stepV);
    return this;
  }

  private FastVector convertAbs2Rel(FastVector stepV, XSLExprBase parentExpr)
  { 
    XSLExprBase expr;
    PathExpr pathExpr;

    setRelative(false);
    expr = parentExpr;
    // A variable reference is replaced by its path so the variable's steps serve as the base.
    if (expr != null && expr instanceof XPathVarReference)
      expr = ((XPathVarReference)expr).getPathExpr();

    if (expr != null && expr instanceof PathExpr)
    { pathExpr = (PathExpr)expr;
      stepV    = pathExpr.getExpandedStepVector();     
      // A base with no expanded steps counts as relative, with this path's steps left whole.
      if (stepV == null || stepV.size() == 0) {
	relative = true;
        return getStepVector(); // heavy weight base path expr
      }  
      else
        return resolveAbs2Rel(getStepVector(), stepV);
    }

    // heavy weight base expr |relative = false|
    return getStepVector(); 
  }

  /**
   * Strips the base's steps from the front when each matches by isSame. Trace: base [a, b] with
   * steps [a, b, c, d] yields [c, d] and relative true; [a, x, c] or the shorter [a] returns the
   * steps unchanged with relative false.
   */
  private FastVector resolveAbs2Rel(FastVector stepV, FastVector baseStepV)
  { int bsize = baseStepV.size();
    int ssize = stepV.size();
    XPathStep pstep, sstep;

    setRelative(false); // fail as default
    if (ssize < bsize)  // top path should be longer than basestep(absolute path)
      return stepV;

    for (int i = 0; i < bsize; i++)
    { 
      // A null or non-XPathStep entry in either list ends the attempt the same way as a mismatch.
      try { 
       sstep = (XPathStep)stepV.elementAt(i);
       pstep = (XPathStep)baseStepV.elementAt(i);
       if (!sstep.isSame(pstep))
        return stepV;             // fail, not true relative path
      } catch (NullPointerException e) {
        return stepV;             // fail, some XSLExpr is not instance of XPathStep
      } catch (ClassCastException e) {
        return stepV;             // fail, some XSLExpr is not instance of XPathStep
      }       
    }
    // succ, get true relative expr |relative = true|
    FastVector relSteps = new FastVector(ssize-bsize);
    for (int i = bsize; i < ssize; i ++) {
      relSteps.addElement(stepV.elementAt(i));
    }
    setRelative(true); // succ, get true relative expr
    return relSteps;
  }


}
