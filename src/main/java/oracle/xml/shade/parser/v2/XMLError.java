package oracle.xml.shade.parser.v2;

import java.io.IOException;

import org.w3c.shade.dom.DOMError;
import org.w3c.shade.dom.DOMErrorHandler;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;

/**
 * The error collector of the parser and the DOM. On top of the message
 * buffer of {@link oracle.xml.shade.util.XMLError} it hands the collected
 * messages to a SAX ErrorHandler when they are flushed, or raises the first
 * error as an XMLParseException when there is no handler; and it reports
 * DOM Level 3 errors to the DOMErrorHandler set in the document's
 * configuration.
 */
public class XMLError extends oracle.xml.shade.util.XMLError
{
  /** SAX handler that receives the flushed messages */
  private ErrorHandler errorHandler;

  /** DOM handler that receives the DOM errors */
  private DOMErrorHandler domErrorHandler;

  /** Number of stored messages already flushed */
  private int flushedCount;

  /** Set when the DOM error handler asked to stop the processing */
  private boolean stopNormalizing;

  // Base of the DOM messages in the message bundle
  private static final int DOM_MESG_BASE = 21000;

  public XMLError()
  {
  }

  /**
   * Also forgets how many messages were flushed and any stop request from the DOM error handler.
   */
  public void reset()
  {
    super.reset();
    flushedCount = 0;
    stopNormalizing = false;
  }

  /**
   * Sets the SAX handler that receives the messages on a flush.
   */
  public void setErrorHandler(ErrorHandler handler)
  {
    errorHandler = handler;
  }

  public ErrorHandler getErrorHandler()
  {
    return errorHandler;
  }

  /**
   * Sets the DOM handler that receives the DOM errors.
   */
  public void setDOMErrorHandler(DOMErrorHandler handler)
  {
    domErrorHandler = handler;
  }

  public DOMErrorHandler getDOMErrorHandler()
  {
    return domErrorHandler;
  }

  /**
   * Tells if errors are also to be reported to a DOM error handler.
   */
  public boolean getDOMErrorOption()
  {
    return domErrorHandler != null;
  }

  /**
   * Tells if the DOM error handler asked to stop the current processing.
   */
  public boolean getStopNormalizing()
  {
    return stopNormalizing;
  }

  /**
   * Reports a DOM error. The message is the DOM message of the given code
   * with the node name as argument; it is stored like any other message and
   * handed at once to the DOM error handler, which may ask to stop.
   * @param severity DOMError.SEVERITY_WARNING, SEVERITY_ERROR or
   * SEVERITY_FATAL_ERROR
   * @param nodeName the name of the node the error is about
   * @param code the DOM message code
   * @param type the DOM error type
   * @param relatedData data about the error, an exception or null
   * @param relatedNode the node the error is about
   */
  public void error(short severity, String nodeName, int code, String type,
                    Object relatedData, Node relatedNode)
  {
    // Only the last three digits of the code pick the message, for example code 3042 gives message
    // 21042; the same id is stored below.
    String mesg = getMessage1(DOM_MESG_BASE + (code % 1000), nodeName);

    // Stored with the severities of this class: 0 fatal, 1 error,
    // 2 warning.
    int sev;
    // Any severity other than warning or error, including an unknown value, is stored as fatal.
    if (severity == DOMError.SEVERITY_WARNING)
      sev = 2;
    else if (severity == DOMError.SEVERITY_ERROR)
      sev = 1;
    else
      sev = 0;
    if (relatedData instanceof Exception)
      setException((Exception) relatedData);
    error(DOM_MESG_BASE + (code % 1000), sev, mesg);

    // The message is stored whether or not there is a DOM handler. A handler answer of false sets
    // stopNormalizing, which stays set until reset.
    if (domErrorHandler != null)
    {
      DOMErrorImpl de = new DOMErrorImpl(severity, mesg, type, relatedData,
                                         relatedNode);
      if (!domErrorHandler.handleError(de))
        stopNormalizing = true;
    }
  }

  /**
   * Reports an error found while validating a DOM to the DOM error handler.
   * The node is the current node of the locator, when it is a DOMLocator.
   * @param mesg the message
   * @param type the DOM error type, the name of the item in error
   */
  public void flushNodes(String mesg, String type)
  {
    // Unlike error(...), nothing is stored here; without a DOM handler the report is dropped.
    if (domErrorHandler == null)
      return;
    Node node = null;
    Locator locator = getLocator();
    // The node is known only when the locator is a DOMLocator; otherwise the error carries none.
    if (locator instanceof DOMLocator)
      node = ((DOMLocator) locator).getCurrentNode();
    DOMErrorImpl de = new DOMErrorImpl(DOMError.SEVERITY_ERROR, mesg, type,
                                       null, node);
    if (!domErrorHandler.handleError(de))
      stopNormalizing = true;
  }

  /**
   * Flushes the messages stored since the last flush: each goes to the
   * SAX error handler if one is set, and they are written to the error
   * stream. Without a handler the first error or fatal error is raised.
   * @exception XMLParseException the first error, when there is no
   * handler, or the exception the handler raised
   */
  public void flushErrors() throws XMLParseException
  {
    flush(false);
  }

  /**
   * Like {@link #flushErrors()}, used by the parser: a fatal error ends the
   * parse even when the handler returns.
   * @exception XMLParseException the first error, or the first fatal error
   * when there is a handler
   */
  public void flushErrors1() throws XMLParseException
  {
    flush(true);
  }

  private void flush(boolean stopOnFatal) throws XMLParseException
  {
    int count = getNumMessages();
    // flushedCount marks where the next flush starts. With nothing new, even the error stream is
    // left alone.
    int first = flushedCount;
    if (first >= count)
      return;
    // Advanced before any handler runs. Messages of this batch after one whose handler threw are
    // therefore not reported by a later flush either.
    flushedCount = count;

    try
    {
      // A failure writing the copy must not keep the messages from the handler.
      flushErrorStream();
    }
    catch (IOException e)
    {
      // the error stream is only a copy of the messages
    }

    int firstError = -1;
    int firstFatal = -1;
    for (int i = first; i < count; i++)
    {
      int type = getMessageType(i);
      // Type 1 and type 0 both count as the first error; type 2 is a warning.
      if (type != 2 && firstError < 0)
        firstError = i;
      if (type == 0 && firstFatal < 0)
        firstFatal = i;

      if (errorHandler != null)
      {
        // Each message becomes its own exception, with its own position and type.
        XMLParseException e = createException(i, getMessage(i));
        try
        {
          if (type == 2)
            errorHandler.warning(e);
          else if (type == 1)
            errorHandler.error(e);
          else
            errorHandler.fatalError(e);
        }
        catch (XMLParseException xe)
        {
          // A parser exception passes through unchanged; any other SAXException is rewrapped below
          // with the position of the message being reported.
          throw xe;
        }
        catch (SAXException se)
        {
          throw createException(i, se.getMessage());
        }
      }
    }

    // With no handler, warnings alone raise nothing, and the first error is raised even if a fatal
    // one follows it. With a handler, only flushErrors1 raises, and only for a fatal error.
    if (errorHandler == null)
    {
      if (firstError >= 0)
        throw createException(firstError, formatErrorMesg(firstError));
    }
    else if (stopOnFatal && firstFatal >= 0)
      throw createException(firstFatal, formatErrorMesg(firstFatal));
  }

  private XMLParseException createException(int nerror, String mesg)
  {
    return new XMLParseException(mesg, getPublicId(nerror),
                                 getSystemId(nerror), getLineNumber(nerror),
                                 getColumnNumber(nerror),
                                 getMessageType(nerror));
  }

  /**
   * A DOM error handed to the DOM error handler.
   */
  static class DOMErrorImpl implements DOMError
  {
    private short severity;
    private String message;
    private String type;
    private Object relatedData;
    private DOMLocator location;

    DOMErrorImpl(short severity, String message, String type,
                 Object relatedData, Node relatedNode)
    {
      this.severity = severity;
      this.message = message;
      this.type = type;
      this.relatedData = relatedData;
      // The location is never null; it holds a node only for an XMLNode.
      location = new DOMLocator();
      if (relatedNode instanceof XMLNode)
        location.setCurrentNode((XMLNode) relatedNode);
    }

    public short getSeverity()
    {
      return severity;
    }

    public String getMessage()
    {
      return message;
    }

    public String getType()
    {
      return type;
    }

    public Object getRelatedException()
    {
      // Data that is not an Exception still shows through getRelatedData.
      return (relatedData instanceof Exception) ? relatedData : null;
    }

    public Object getRelatedData()
    {
      return relatedData;
    }

    public org.w3c.shade.dom.DOMLocator getLocation()
    {
      return location;
    }
  }
}
