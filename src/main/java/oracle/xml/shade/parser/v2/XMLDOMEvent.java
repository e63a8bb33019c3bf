package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.events.Event;
import org.w3c.shade.dom.events.EventTarget;

/**
 * A DOM event dispatched through the nodes of this DOM. A new event is in
 * the AT_TARGET phase, which is where XMLNode.dispatchEvent begins a full
 * dispatch; the dispatch then sets the target, the current node and the
 * phase as the event travels down to the target and bubbles up again.
 */
public class XMLDOMEvent implements Event
{
  String  type;
  boolean bubbles;
  boolean cancelable;
  long    timeStamp;
  /**
   * A new event starts in the AT_TARGET phase, and initEvent puts it back there.
   */
  short   phase = AT_TARGET;
  XMLNode target;
  XMLNode currentNode;
  boolean preventDefault = false;
  boolean stopPropagation = false;

  /**
   * Creates an event of the given type; initEvent may set another.
   */
  public XMLDOMEvent(String type)
  {
    this.type = type;
    // The time stamp is taken once, at construction; initEvent does not renew it.
    this.timeStamp = System.currentTimeMillis();
  }

  public String getType()
  {
    return type;
  }

  public EventTarget getTarget()
  {
    return target;
  }

  public EventTarget getCurrentTarget()
  {
    return currentNode;
  }

  public short getEventPhase()
  {
    return phase;
  }

  public boolean getBubbles()
  {
    return bubbles;
  }

  public boolean getCancelable()
  {
    return cancelable;
  }

  public long getTimeStamp()
  {
    return timeStamp;
  }

  /**
   * Records that no further listeners should see the event.
   */
  public void stopPropagation()
  {
    stopPropagation = true;
  }

  /**
   * Cancels the default action of a cancelable event; dispatchEvent then
   * returns false. Has no effect on an event that is not cancelable.
   */
  public void preventDefault()
  {
    if (cancelable)
      preventDefault = true;
  }

  public void initEvent(String eventTypeArg, boolean canBubbleArg,
                        boolean cancelableArg)
  {
    this.type = eventTypeArg;
    this.bubbles = canBubbleArg;
    this.cancelable = cancelableArg;
    // Re-initialising clears the phase and both flags, so an event object can be dispatched again
    // without carrying a cancel or stop from its last dispatch.
    this.phase = AT_TARGET;
    this.preventDefault = false;
    this.stopPropagation = false;
  }

  /**
   * Package-private: only the dispatch code of this package moves the event along its path.
   */
  void setTarget(XMLNode target)
  {
    this.target = target;
  }

  void setCurrentNode(XMLNode node)
  {
    this.currentNode = node;
  }

  void setEventPhase(short phase)
  {
    this.phase = phase;
  }

  /**
   * Dispatch reads this flag to decide whether to return false.
   */
  boolean isPreventDefault()
  {
    return preventDefault;
  }
}
