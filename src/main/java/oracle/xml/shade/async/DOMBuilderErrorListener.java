package oracle.xml.shade.async;

import java.util.EventListener;

/**
 * Told of the exception when a DOMBuilder's parse fails.
 */
public interface DOMBuilderErrorListener extends EventListener
{
  /**
   * p0.getException() gives the exception that ended the parse.
   */
  public void domBuilderErrorCalled(DOMBuilderErrorEvent p0);
}
