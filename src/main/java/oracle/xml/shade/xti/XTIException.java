package oracle.xml.shade.xti;

/**
 * Raised by XTI compression, decompression and node access. It is unchecked because the content
 * manager interface that XTIContentManager implements declares only RuntimeException. Its
 * constructors are package-private, so only this package can create it.
 */
public class XTIException extends RuntimeException
{
  //Constructor for String exception
  XTIException(String s)
  {
    super(s);
  }

  //Constructor for exception passing
  XTIException(Exception e)
  {
    // The cause is kept, and the message becomes the cause's toString().
    super(e);
  }
}
