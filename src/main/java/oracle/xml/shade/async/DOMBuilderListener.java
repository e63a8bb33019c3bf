package oracle.xml.shade.async;

import java.util.EventListener;

/**
 * Told when a DOMBuilder's parse starts, fails and is over.
 */
public interface DOMBuilderListener extends EventListener
{
  /**
   * Each call gets an event whose getID names the sending DOMBuilder.
   */
  public void domBuilderStarted(DOMBuilderEvent p0);

  public void domBuilderError(DOMBuilderEvent p0);

  public void domBuilderOver(DOMBuilderEvent p0);
}
