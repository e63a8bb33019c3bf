package oracle.xml.shade.xpath;

import java.util.MissingResourceException;

import oracle.xml.shade.util.XMLError;
import oracle.xml.shade.xslt.XSLException;

/**
 * An error found while parsing or evaluating an XPath expression. It carries the message id
 * (errId) and its parameters (errParams), so that a processor can report it again through its
 * own XMLError; the message text is looked up in the message bundle.
 */
public class XPathException extends XSLException
{
  /** message id, as XMLError.error takes it (1xxx for XML-22xxx, 23xxx for XML-23xxx) */
  public int errId;
  /** parameters of the message */
  public String[] errParams;

  public XPathException(int errId)
  {
    this(errId, new String[0]);
  }

  public XPathException(int errId, String param)
  {
    this(errId, new String[] { param });
  }

  public XPathException(int errId, String param1, String param2)
  {
    this(errId, new String[] { param1, param2 });
  }

  /**
   * An error with a plain message and no message id; it is reported as an internal XPath
   * error (23002) with the message as its parameter.
   */
  public XPathException(String msg)
  {
    super(msg);
    this.errId = 23002;
    this.errParams = new String[] { msg };
  }

  /**
   * All id-based constructors end here. The message text is built once, at construction, from the
   * same id and parameters kept in errId and errParams, so the two always agree.
   */
  private XPathException(int errId, String[] params)
  {
    super(formatMessage(errId, params));
    this.errId = errId;
    this.errParams = params;
  }

  /**
   * Looks up the bundle text for errId. An id the bundle lacks does not throw; for example, id
   * 1015 with parameter foo gives "XPath error 1015: foo".
   */
  private static String formatMessage(int errId, String[] params)
  {
    XMLError err = new XMLError();
    try
    {
      return err.getMessage(errId, params);
    }
    catch (MissingResourceException e)
    {
      // an id the bundle does not hold: report the id and its parameters as they are
      StringBuffer sb = new StringBuffer("XPath error ").append(errId);
      // The first parameter follows a colon and the rest follow commas. Parameters a and b give ":
      // a, b"; with no parameters only the id is shown.
      for (int i = 0; i < params.length; i++)
        sb.append(i == 0 ? ": " : ", ").append(params[i]);
      return sb.toString();
    }
  }
}
