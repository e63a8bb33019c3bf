/*
 * Package-private event codes 0, 1 and 2 for the start, end and error of a transformation.
 */
package oracle.xml.shade.async;

interface XSLTransformerConstants
{
  public static final int XSL_GEN_STARTED        =  0;
  public static final int XSL_GEN_ENDED          =  1;
  public static final int XSL_GEN_ERROR          =  2;
}
