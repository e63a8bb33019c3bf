/*
 * Stand-in for the database vendor's connection interface (oracle.jdbc.internal.OracleConnection
 * of its JDBC driver), which no public registry serves. It replaces the one member that this
 * project's XMLDocument calls for a native, OCI based connection; connections of the in-process
 * driver (oracle.jdbc.driver.OracleDriver) implement it and have no OCI handles.
 */
package oracle.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection
{
  /**
   * The OCI handles of a native connection (OCIEnvHandle, OCISvcCtxHandle, OCIErrHandle).
   */
  Properties getOCIHandles() throws SQLException;
}
