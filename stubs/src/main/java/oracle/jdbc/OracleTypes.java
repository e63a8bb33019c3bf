/*
 * Stand-in for the database vendor's type codes (oracle.jdbc.OracleTypes of its JDBC driver),
 * which no public registry serves. It replaces the SQL type codes that this project's binary XML
 * metadata provider registers for out parameters; the standard codes are those of
 * java.sql.Types, OPAQUE is the code of the vendor's opaque types such as SYS.XMLTYPE.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int VARCHAR = Types.VARCHAR;
  public static final int NUMBER = Types.NUMERIC;
  public static final int BLOB = Types.BLOB;
  public static final int CLOB = Types.CLOB;
  public static final int RAW = Types.VARBINARY;
  public static final int OPAQUE = 2007;

  private OracleTypes()
  {
  }
}
