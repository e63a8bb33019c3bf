package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.UserDataHandler;

/**
 * User data set on a node, with the handler to call when the node is
 * cloned, imported, deleted, renamed or adopted.
 */
class XMLDOMUserData
{
  private Object data;
  private UserDataHandler handler;

  /**
   * Both values are kept as given, null included.
   */
  XMLDOMUserData(Object data, UserDataHandler handler)
  {
    this.data = data;
    this.handler = handler;
  }

  Object getData()
  {
    return data;
  }

  UserDataHandler getHandler()
  {
    return handler;
  }
}
