package oracle.xml.shade.async;

import java.util.EventObject;

/**
 * Sent to an XSLTransformerErrorListener when a transformation fails; carries the exception.
 */
public class XSLTransformerErrorEvent extends EventObject
{
  protected Exception e;

  /**
   * EventObject rejects a null source with IllegalArgumentException; e is stored as given, even
   * null.
   */
  public XSLTransformerErrorEvent(Object source, Exception e)
  {
    super(source);
    this.e = e;
  }

  /** The exception that ended the transformation. */
  public Exception getException()
  {
    return e;
  }
}
