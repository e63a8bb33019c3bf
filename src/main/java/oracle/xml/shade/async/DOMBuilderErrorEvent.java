package oracle.xml.shade.async;

import java.util.EventObject;

/**
 * Sent to a DOMBuilderErrorListener when a parse fails; carries the exception.
 */
public class DOMBuilderErrorEvent extends EventObject
{
  protected Exception e;

  /**
   * EventObject throws IllegalArgumentException for a null source; e is kept as given, null
   * included.
   */
  public DOMBuilderErrorEvent(Object source, Exception e)
  {
    super(source);
    this.e = e;
  }

  /** The exception that ended the parse. */
  public Exception getException()
  {
    return e;
  }
}
