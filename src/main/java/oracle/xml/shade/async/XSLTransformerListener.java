package oracle.xml.shade.async;

import java.util.EventListener;

/**
 * Told when an XSLTransformer's transformation starts, fails and is over.
 */
public interface XSLTransformerListener extends EventListener
{
  /**
   * Each call carries an event whose getID names the XSLTransformer that sent it.
   */
  public void xslTransformerStarted(XSLTransformerEvent p0);

  public void xslTransformerError(XSLTransformerEvent p0);

  public void xslTransformerOver(XSLTransformerEvent p0);
}
