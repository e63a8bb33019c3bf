package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.Node;

/**
 * Event that tells the ranges of a document about a change to the tree
 * before it happens: a node inserted (RANGE_INSERT_EVENT), removed
 * (RANGE_DELETE_EVENT) or replaced (RANGE_REPLACE_EVENT), or the text of a
 * character data node set, inserted into or deleted from
 * (RANGE_SETTEXT_EVENT, RANGE_INSERTTEXT_EVENT, RANGE_DELETETEXT_EVENT).
 * The related node is the node changed; the replacing node, for a
 * replacement, the node taking its place; the previous and new values the
 * text before and after a text change, offset and removed the characters
 * that the new text replaced.
 */
public class XMLRangeEvent extends XMLDOMMutationEvent
{
  /**
   * Set only by initRangeEvent; stays null for events made with the constructor alone and for
   * changes with no replacing node.
   */
  Node replacingNode;
  /** For a text change: where the changed characters start, and how many were removed. */
  int offset, removed;

  public XMLRangeEvent(String type)
  {
    super(type);
  }

  public void initRangeEvent(String typeArg, boolean canBubbleArg,
                             boolean cancelableArg, Node relatedNodeArg,
                             Node replacingNodeArg, String prevValueArg,
                             String newValueArg, String attrNameArg)
  {
    // The attribute change kind is always passed as 0; offset and removed are not set here and
    // keep whatever value they already had.
    initMutationEvent(typeArg, canBubbleArg, cancelableArg, relatedNodeArg,
                      prevValueArg, newValueArg, attrNameArg, (short)0);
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
