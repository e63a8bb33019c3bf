package oracle.xml.shade.async;

import java.util.EventObject;

/**
 * Sent to an XSLTransformerListener when a transformation starts, fails or is over; carries the id of the
 * XSLTransformer that sent it.
 */
public class XSLTransformerEvent extends EventObject
{
  protected int id;

  /**
   * EventObject rejects a null source with IllegalArgumentException; id is stored without a check.
   */
  public XSLTransformerEvent(Object source, int id)
  {
    super(source);
    this.id = id;
  }

  /** The id of the XSLTransformer that sent this event. */
  public int getID()
  {
    return id;
  }
}
