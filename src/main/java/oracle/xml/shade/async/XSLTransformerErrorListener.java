package oracle.xml.shade.async;

import java.util.EventListener;

/**
 * Told of the exception when an XSLTransformer's transformation fails.
 */
public interface XSLTransformerErrorListener extends EventListener
{
  /**
   * p0.getException() gives the exception that ended the transformation.
   */
  public void xslTransformerErrorCalled(XSLTransformerErrorEvent p0);
}
