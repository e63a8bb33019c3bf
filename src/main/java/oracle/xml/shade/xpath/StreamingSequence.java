/*
 * Walks a DOM tree lazily for a location path, using one object per step. Each object pulls
 * context nodes from the sequence in ctxSeq and yields matching nodes through next() and
 * getNode(). The innermost object has no step and yields its start node once. Each outer object
 * applies its axis, name test and predicates to each context node in turn, resuming from curNode
 * on the following call. When a child or attribute step matches nothing, the code can add the
 * missing nodes to the document or record an XPathError describing them. reset() restarts the
 * whole chain from a new start node.
 */
package oracle.xml.shade.xpath;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.DocumentType;
import org.w3c.shade.dom.Node;

class StreamingSequence {
  /**
   * This is the node last produced. next() treats null as the start of a new context node and
   * non-null as a point to resume after.
   */
  XMLNode                 curNode    =  null;
  // sequence supplying the context nodes; null for the innermost sequence
  StreamingSequence ctxSeq  = null;
  /**
   * The constructor may rewrite this when the step follows "//", so next() dispatches on the
   * rewritten axis.
   */
  int                axistype = -1; // Axis type
  XPathStep          step     = null;
  XPathRuntimeContext context;
  
  /**
   * Holds one counter per predicate and is created only when the predicates use position or last.
   * It is passed to filterStreamNode and zeroed whenever a new context node begins, so positions
   * count per context node.
   */
  int[]              posArray = null;
  /**
   * Before the first next() call the attribute, child and descendant cases advance ctxSeq once to
   * reach their first context node.
   */
  boolean            started  = false;

  StreamingSequence(XPathStep st, XPathRuntimeContext cxt, StreamingSequence ctx, XMLNode node){
    if (st!=null) {
      step      = st;
      axistype  = step.getAxisType();
      if (step.prevSeparator == 6) {          // "//" before this step
        if (axistype == 2) {
          StreamingSequence ctx2 = new StreamingSequence(null, cxt, ctx, null); // descendant-or-self source for //@attr
          ctx2.axistype = 5;
          ctx  = ctx2;
        }
        else if (axistype == 11)
          axistype = 5;
        else
          axistype = 4;
      }
      XPathPredicate predicate = st.predicates;
      if (predicate != null && predicate.checkPosLastFN() > 0){
        posArray = new int[predicate.predicateSize];
      }
    }
    context   =   cxt;
    ctxSeq    =   ctx;
    if(node != null)
      curNode   =   node;
  }

  /// reset...
  void reset(XMLNode node){
    started = false;
    if (ctxSeq != null) {
      ctxSeq.reset(node);
    } else {
      curNode   =   node;
    }
  }

  boolean isDone(){
    // This becomes true once next() has run and curNode is null, which is how a finished sequence
    // reports its end.
    return started && curNode == null;
  }

  void resetPosArray(){
    for(int i = 0;i < posArray.length ;i ++)
        posArray[i] = 0;
  }

  boolean next() throws XSLException {
    switch  (axistype) {
      case    -1:                         // no step: a single context item
              // A stepless sequence yields its node on the first call. The second call clears
              // curNode, so isDone() and getNode() both report the end.
              if (started) {
                curNode   = null;
                return false;
              }else{
                started = true;
                return true;
              }
      case    2:                          // attribute axis
              {
              // node remembers the latest context node reached during this call, and the creation
              // step below uses it.
              XMLNode node = null;
              if (!started) {
                started = true;
                ctxSeq.next();
                node = ctxSeq.getNode();
              }

              XMLNode  ctx = ctxSeq.getNode();
              while (ctx != null){
                // A null curNode means a new context node, so scanning starts at its first
                // attribute. A non-element context leaves curNode null, so the loop skips it.
                if (curNode == null) {
                  if (posArray != null)
                    resetPosArray();
                  if (ctx instanceof XMLElement)
                    curNode = ((XMLElement)ctx).getFirstAttribute();
                }else
                  curNode = ((XMLAttr)curNode).getNextAttribute();
                for (; curNode != null; curNode = ((XMLAttr)curNode).getNextAttribute()) {
                  // Attributes carrying this node flag are skipped without being tested.
                  if (curNode.isNodeFlag(262144))
                    continue;                  

                  if (step.anyNode || curNode.checkTypeNSName(step.nodeType, step.nameSpace, step.name)) {
                    if (step.predicates == null || step.predicates.filterStreamNode(curNode, posArray, context)){
                      return true;
                    }
                  }
                }
                if(ctxSeq.next()){
                  ctx = ctxSeq.getNode();
                  node = ctx;
                }else{
                  ctx = null;
                }
              }
              // no matching attribute: create it if requested
              if (!context.getCreateNode() || !(node instanceof XMLElement))
                return false;
              XMLElement elem = (XMLElement)node;
              elem.setAttributeNS(step.nameSpace,step.name,"");
              curNode  =((XMLAttr)elem.getAttributeNodeNS(step.nameSpace,step.name));
              return true;
              }
      case    3:                          // child axis
              {
              XMLNode node = null;
              boolean flag = true;        // false when the context node had no children
              if (!started) {
                started = true;
                ctxSeq.next();
              }
              XMLNode  ctx = ctxSeq.getNode();
              while (ctx != null){
                // A new context node starts at its first child. Otherwise scanning resumes at the
                // sibling after the node returned last time.
                if (curNode == null) {
                  if (posArray != null)
                    resetPosArray();
                  node = ctx;
                  curNode = (XMLNode) ctx.getFirstChild();
                  if (curNode == null)
                    flag = false;
                } else {
                  node = curNode;
                  curNode = (XMLNode) curNode.getNextSibling();
                }
                for (; curNode != null; curNode = (XMLNode) curNode.getNextSibling()) {
                  // node tracks the last node examined so that createNode knows which parent lacks
                  // the wanted child.
                  node = curNode;
                  // A wildcard test skips DocumentType children, but an explicit name test has no
                  // such exclusion.
                  if ((step.anyNode && !(curNode instanceof DocumentType) || curNode.checkTypeNSName(step.nodeType, step.nameSpace, step.name))
                      && (step.predicates == null || step.predicates.filterStreamNode(curNode, posArray, context))) {
                    return true;
                  }
                }
                if(ctxSeq.next()){
                  ctx = ctxSeq.getNode();
                }else{
                  ctx = null;
                }
              }
              // Every context node has been scanned without a match, so createNode decides whether
              // a node is created and returned.
              return createNode(node, flag);
              }
      case      4:                        // descendant
      case      5:                        // descendant-or-self
              {
              if(!started){
                started = true;
                ctxSeq.next();
              }
              for (XMLNode node = ctxSeq.getNode(); node != null; node = ctxSeq.getNode()){
                // For a new context node under descendant-or-self, the node itself is tested
                // first. A stepless sequence returns every node unfiltered.
                if(curNode == null){
                  curNode = node;
                  if (posArray != null)
                    resetPosArray();
                  if(this.axistype == 5){
                  ///// self-axis    
                   if (step == null) {
                     return true;
                   }else{
                     if(step.anyNode || curNode.checkTypeNSName(step.nodeType, step.nameSpace, step.name)){
                       if (step.predicates == null||step.predicates.filterStreamNode(curNode,posArray, context)){
                         return true;
                       }
                     }
                   }
                  }
                }

                // The walk goes to the first child, or else the next sibling, or else climbs to
                // the parent and tries its sibling. It stops on reaching the context node, so it
                // stays inside that subtree. Example: from <a><b/><c/></a> it visits b, then c,
                // then climbs to a and ends.
                XMLNode parent = curNode;
                while (parent != null) {
                 // document-order walk below the context node
                 curNode = (XMLNode)parent.getFirstChild();
                 while (curNode == null && !parent.isSameNode(node)) {
                   curNode = (XMLNode)parent.getNextSibling();
                   if ( curNode== null)
             	     parent = (XMLNode)parent.getParentNode();
                 }
                 if(curNode != null ) {
                   if (step == null) {
                     return true;
                   }else{
                     if(step.anyNode && !(curNode instanceof DocumentType)|| curNode.checkTypeNSName(step.nodeType, step.nameSpace, step.name) == true){
                       if (step.predicates == null||step.predicates.filterStreamNode(curNode,posArray, context)){
                         return true;
                       }
                     }
                   } 
                 }
                 // The walk continues below the node just examined. A null here means the subtree
                 // is finished and the outer loop ends.
                 parent= curNode;
               }
               // Moves to the next context node. Because curNode is null after a finished walk,
               // the loop treats that node as new.
               ctxSeq.next();
              }
              return false;
              }
      case    11:                         // self axis
              // Each context node is tested only against itself. There is no started check, so
              // each call advances ctxSeq.
              while (ctxSeq.next()) {
                curNode = ctxSeq.getNode();
                if (posArray != null)
                  resetPosArray();
                if ((step.anyNode || curNode.checkTypeNSName(step.nodeType, step.nameSpace, step.name))
                    && (step.predicates == null || step.predicates.filterStreamNode(curNode, posArray, context))) {
                  return true;
                }
              }
              curNode = null;
              return false;
      default:
                return false;
    }
  }
  
  /**
   * Returns true only when missing child elements were appended, with curNode on the last one. In
   * the other branch it only records an error and returns false.
   */
  boolean createNode(XMLNode node, boolean flag)throws XSLException{
      if (!context.getCreateNode()){
          if(!context.getEnableException())
              return false;
          else{
              ///// report the missing node
              if(context.getXPathContext() == null)
                  return false;
              Node curRoot     = node;
              if((node !=null) && (flag == true)){
                  // When flag is true, node is a child that was examined, so its parent is the
                  // element missing the wanted child. Otherwise node is the childless context node
                  // itself.
                  curRoot         = node.getParentNode(); // node is a child: use its parent
              }                            
              
              int childCount     = (curRoot instanceof XMLElement)
                  ? ((XMLElement)curRoot).getChildrenByTagName(step.name, step.nameSpace).getLength() : 0;
              // Example: x[3] when two same-name children exist gives 3 > 2, so the missing node
              // is recorded. x[2] with two children records nothing.
              int position          = 1;
              if(step.predicates != null && step.predicates.getPositionTest() > 0)
                  position             = step.predicates.getPositionTest();
              
              if(position > childCount){//can't find the proper node suited for the predicate
                  
                  XPathError error = new XPathError();
                  error.setMissingNode(new QName(step.nameSpace,step.name));
                  error.setXpath(createXPath());
                  // For a document root the error carries no parent or position. For an element it
                  // also records the parent's name and any nonzero position test.
                  if((curRoot != null) && (curRoot instanceof XMLDocument)){
                      context.getXPathContext().setError(error);
                  }
                  else if((curRoot != null) && (curRoot instanceof XMLElement)){
                  if( (step.predicates != null) && (step.predicates.getPositionTest() != 0)){
                      error.setPosition(step.predicates.getPositionTest());
                  }
                      error.setParentNode(new QName(((XMLElement)curRoot).getNamespaceURI(),((XMLElement)curRoot).getLocalName()));
                      context.getXPathContext().setError(error);
                }   
              }
          }
      }else {
          ///// create the missing elements under the parent element
              XMLDocument document;
              XMLElement newNode        = null;
              Node curRoot     = node;
              
              if((node != null) && (flag == true))
                  curRoot     = node.getParentNode();
              boolean retOutput = false;
              if((curRoot != null) && (curRoot instanceof XMLElement)){
                  document     = ((XMLElement)curRoot).getDocument();                                    
                  int position  = 1;
                  if(step.predicates != null){
                      // The runtime position, clamped to at least 1, minus the existing same-name
                      // children gives the number of elements to append. Example: x[3] with one
                      // existing x appends two, and curNode ends on the new third x. A non-element
                      // parent gets nothing.
                      position  = step.predicates.getPosition(context);
                      if(position < 1)
                          position = 1;
                  }
                  position     -= ((XMLElement)curRoot).getChildrenByTagName(step.name, step.nameSpace).getLength();
                  for(int i = 0; i < position; i++){
                      newNode = (XMLElement)document.createElementNS(step.nameSpace,step.name);
                      curRoot.appendChild(newNode);
                      curNode = newNode;
                      retOutput = true;
                  }
              }
              return retOutput;
         }
      return false;
  }
  
    /**
     * Builds a path from this step outward by prepending /name and any positive position test for
     * each step. For example, steps a then b[2] give "/a/b[2]". Stepless sequences add nothing,
     * and only local names are used.
     */
    private String createXPath(){
        String ret = "";
        String predString = "";
        
        StreamingSequence xseq = this;
        do{
            if(xseq.step != null){
                String temp = "/";
                temp += xseq.step.name;
                if((xseq.step.predicates != null) && (xseq.step.predicates.getPositionTest() > 0)){
                    temp += "[" + xseq.step.predicates.getPositionTest() + "]";
                }
                ret = temp + ret;//append it to the front
            }
            xseq = xseq.ctxSeq;
        }while(xseq != null);
        return ret;
    }

  XMLNode getNode(){
    return curNode;
  }
}
