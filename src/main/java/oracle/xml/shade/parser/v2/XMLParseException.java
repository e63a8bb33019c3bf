package oracle.xml.shade.parser.v2;

import org.xml.shade.sax.SAXParseException;

/**
 * A parse error: the message of the XMLError it was raised from, with the public and system
 * id, line and column of the place it was found at, and its severity (0 fatal error,
 * 1 error, 2 warning).
 */
public class XMLParseException extends SAXParseException
{
  /**
   * Not checked against 0..2; whatever value is passed is stored.
   */
  private final int messageType;

  public XMLParseException(String mesg, String pubId, String sysId, int line, int col,
                           int type)
  {
    super(mesg, pubId, sysId, line, col);
    messageType = type;
  }

  /**
   * Severity of the error: 0 fatal error, 1 error, 2 warning.
   */
  public int getMessageType()
  {
    return messageType;
  }
}
