/*
 * Always uses a new OracleDriver. The host, port and SID form builds a thin-style "host:port:sid"
 * string, while the URL form uses the "//" prefix followed by host, optional port and path.
 */
package oracle.xml.shade.binxml;

import java.net.URL;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class BinXMLJDBCUtil4Oracle extends BinXMLJDBCUtil 
{
  static final String ORACLE_JDBC_THIN_CONN = "jdbc:oracle:thin:@";
  static final String ORACLE_JDBC_OCI_CONN = "jdbc:oracle:oci:@//";

  public BinXMLJDBCUtil4Oracle(String hostname, String port, String sid, 
                               String user, String passwd) throws SQLException
  {
    super(hostname, port, sid, user, passwd, 
          new OracleDriver(),
          ORACLE_JDBC_THIN_CONN);
  }
    
  public BinXMLJDBCUtil4Oracle(URL url, String user, String passwd) 
  throws SQLException
  {
    super(url, user, passwd, 
          new OracleDriver(),
          ORACLE_JDBC_OCI_CONN);
  }
}
