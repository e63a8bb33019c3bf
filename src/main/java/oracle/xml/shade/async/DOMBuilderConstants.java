package oracle.xml.shade.async;

/**
 * Status codes for a parse's start, end and failure.
 */
interface DOMBuilderConstants
{
  /**
   * The interface is package-private, so only types in this package see these codes.
   */
  public static final int DOM_GEN_STARTED        =  0;
  public static final int DOM_GEN_ENDED          =  1;
  public static final int DOM_GEN_ERROR          =  2;
}
