package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.events.MutationEvent;

/**
 * A DOM mutation event: the node related to the change, the old and new
 * value of a modified attribute or character data, the attribute name and
 * how the attribute changed.
 */
public class XMLDOMMutationEvent extends XMLDOMEvent implements MutationEvent
{
  Node   relatedNode;
  String prevValue;
  String newValue;
  String attrName;
  /**
   * Until initMutationEvent runs, the four references are null and attrChange is 0.
   */
  short  attrChange;

  public XMLDOMMutationEvent(String type)
  {
    super(type);
  }

  public Node getRelatedNode()
  {
    return relatedNode;
  }

  public String getPrevValue()
  {
    return prevValue;
  }

  public String getNewValue()
  {
    return newValue;
  }

  public String getAttrName()
  {
    return attrName;
  }

  public short getAttrChange()
  {
    return attrChange;
  }

  public void initMutationEvent(String typeArg, boolean canBubbleArg,
                                boolean cancelableArg, Node relatedNodeArg,
                                String prevValueArg, String newValueArg,
                                String attrNameArg, short attrChangeArg)
  {
    // initEvent runs first and clears the phase and the cancel and stop flags. Every mutation
    // field is then overwritten, so nothing from an earlier init survives.
    initEvent(typeArg, canBubbleArg, cancelableArg);
    this.relatedNode = relatedNodeArg;
    this.prevValue = prevValueArg;
    this.newValue = newValueArg;
    this.attrName = attrNameArg;
    this.attrChange = attrChangeArg;
  }
}
