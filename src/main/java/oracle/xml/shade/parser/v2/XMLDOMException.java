package oracle.xml.shade.parser.v2;

import oracle.xml.shade.util.XMLError;

import org.w3c.shade.dom.DOMException;

/**
 * DOM exception raised by the nodes of this parser. The DOM code says what
 * kind of failure it is; the message comes from the message bundle through
 * the given XMLError, looked up by the message id with its arguments.
 */
public class XMLDOMException extends DOMException
{
  /**
   * Exception with a DOM code and no message.
   * @param code the DOM exception code
   */
  public XMLDOMException(short code)
  {
    // No message text at all; getMessage gives null.
    super(code, null);
  }

  /**
   * Exception with a DOM code and a message text.
   * @param code the DOM exception code
   * @param mesg the message
   */
  public XMLDOMException(short code, String mesg)
  {
    super(code, mesg);
  }

  /**
   * Exception with a DOM code and a message without arguments.
   * @param code the DOM exception code
   * @param id the message id
   * @param err the error object reading the message bundle
   */
  public XMLDOMException(short code, int id, XMLError err)
  {
    // The message is built inside the super call, so the lookup of the error object has to be a
    // static helper.
    super(code, errorOf(err).getMessage0(id));
  }

  /**
   * Exception with a DOM code and a message with one argument.
   * @param code the DOM exception code
   * @param id the message id
   * @param err the error object reading the message bundle
   * @param arg0 the message argument
   */
  public XMLDOMException(short code, int id, XMLError err, String arg0)
  {
    // The argument is passed to the bundle as given.
    super(code, errorOf(err).getMessage1(id, arg0));
  }

  /**
   * Exception with a DOM code and a message with two arguments.
   * @param code the DOM exception code
   * @param id the message id
   * @param err the error object reading the message bundle
   * @param arg0 the first message argument
   * @param arg1 the second message argument
   */
  public XMLDOMException(short code, int id, XMLError err, String arg0,
                         String arg1)
  {
    super(code, errorOf(err).getMessage2(id, arg0, arg1));
  }

  // A node outside any document has no error object; the shared one of
  // the documents reads the bundle then.
  private static XMLError errorOf(XMLError err)
  {
    // Without this fallback, an exception on a detached node would fail with a
    // NullPointerException while building its own message.
    return (err != null) ? err : XMLDocument.defErr;
  }
}
