package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.Node;

/**
 * Event that tells the node iterators of a document that a node is being
 * removed (TRAVERSAL_DELETE_EVENT) or replaced (TRAVERSAL_REPLACE_EVENT)
 * while it is still in the tree. The related node is the node going away,
 * the replacing node the one taking its place.
 */
public class XMLTraversalEvent extends XMLDOMMutationEvent
{
  Node replacingNode;

  public XMLTraversalEvent(String type)
  {
    super(type);
  }

  public void initTraversalEvent(String typeArg, boolean canBubbleArg,
                                 boolean cancelableArg, Node relatedNodeArg,
                                 Node replacingNodeArg, String prevValueArg,
                                 String newValueArg, String attrNameArg)
  {
    // Every traversal event passes 0 as the last mutation argument. Only the type, the related
    // node, the values and the attribute name vary.
    initMutationEvent(typeArg, canBubbleArg, cancelableArg, relatedNodeArg,
                      prevValueArg, newValueArg, attrNameArg, (short)0);
    // Null when nothing takes the related node's place, as for a delete event.
    this.replacingNode = replacingNodeArg;
  }

  /**
   * The node that replaces the related node, or null.
   */
  public Node getReplacingNode()
  {
    return replacingNode;
  }
}
