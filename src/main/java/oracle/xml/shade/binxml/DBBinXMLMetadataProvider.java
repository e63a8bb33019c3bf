/*
 * Extends the binary XML metadata provider contract with the ways a database connection can be
 * given: an existing connection, a pooled data source, a driver with a URL or connection string
 * and credentials, or a separate data connection.
 */
package oracle.xml.shade.binxml;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public interface	DBBinXMLMetadataProvider

	extends 	BinXMLMetadataProvider
{
  public void setConnection (Connection conn) throws BinXMLException, SQLException;
  public void setConnectionPool (OracleDataSource ods) throws BinXMLException, SQLException;
  public void setDriver(Driver drv) throws BinXMLException;
  public void setURL (URL url,  String uid, String pwd) throws BinXMLException, SQLException;
  public void setConnStr (String connstr,  String uid, String pwd) throws BinXMLException, SQLException;
  public void associateDataConnection (Connection conn) throws BinXMLException;
}
