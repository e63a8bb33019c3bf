package oracle.xml.shade.async;

import java.util.EventListener;

/**
 * Told when a DOMBuilder's parse starts, fails and is over.
 */
public interface DOMBuilderListener extends EventListener
{
  public void dOMBuilderStarted(DOMBuilderEvent p0);

  public void dOMBuilderError(DOMBuilderEvent p0);

  public void dOMBuilderOver(DOMBuilderEvent p0);
}
