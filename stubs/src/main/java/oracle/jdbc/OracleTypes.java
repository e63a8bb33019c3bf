/*
 * Stand-in for the database vendor's type codes (oracle.jdbc.OracleTypes of its JDBC driver),
 * which no public registry serves. It replaces the SQL type code that this project's binary XML
 * metadata provider registers for out parameters: OPAQUE, the code of the vendor's opaque types
 * such as SYS.XMLTYPE.
 */
package oracle.jdbc;

public class OracleTypes
{
  public static final int OPAQUE = 2007;

  private OracleTypes()
  {
  }
}
