package oracle.xml.shade.async;

import java.util.EventObject;

/**
 * Sent to a DOMBuilderListener when a parse starts, fails or is over; carries the id of the
 * DOMBuilder that sent it.
 */
public class DOMBuilderEvent extends EventObject
{
  protected int id;

  /**
   * EventObject throws IllegalArgumentException for a null source; id is kept unchecked.
   */
  public DOMBuilderEvent(Object source, int id)
  {
    super(source);
    this.id = id;
  }

  /** The id of the DOMBuilder that sent this event. */
  public int getID()
  {
    return id;
  }
}
