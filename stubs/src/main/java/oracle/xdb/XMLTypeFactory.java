/*
 * Stand-in for the database vendor's XMLType factory (oracle.xdb.XMLTypeFactory), which no public
 * registry serves. This project's binary XML metadata provider maps SYS.XMLTYPE to this class in
 * its connection type map; the in-process driver (oracle.jdbc.driver.OracleDriver) then answers
 * SYS.XMLTYPE values as oracle.xdb.XMLType objects through create.
 */
package oracle.xdb;

import java.sql.Connection;
import java.sql.SQLException;

public class XMLTypeFactory
{
  public XMLTypeFactory()
  {
  }

  /**
   * Turns a SYS.XMLTYPE value (an XMLType, XML text or binary XML bytes) into an XMLType.
   */
  public Object create(Connection conn, Object value) throws SQLException
  {
    if (value == null || value instanceof XMLType)
      return value;
    if (value instanceof String)
      return new XMLType(conn, (String)value);
    if (value instanceof byte[])
      return new XMLType(conn, (byte[])value);
    throw new SQLException("not an XMLType value: " + value.getClass().getName());
  }
}
