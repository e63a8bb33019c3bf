/*
 * Stand-in for the database vendor's data source (oracle.jdbc.pool.OracleDataSource of its JDBC
 * driver), which no public registry serves. It hands out connections of the in-process driver
 * (oracle.jdbc.driver.OracleDriver) for its URL and user, as this project's binary XML metadata
 * provider takes them through setConnectionPool.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/**
 * Unlike the driver's OracleDataSource, which implements javax.sql.DataSource, this stub
 * implements no interface.
 */
public class OracleDataSource
{
  protected String url;
  protected String user;
  protected String password;
  protected Properties connectionProperties;

  public OracleDataSource() throws SQLException
  {
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setConnectionProperties(Properties props) throws SQLException
  {
    connectionProperties = (props == null) ? null : (Properties)props.clone();
  }

  public Properties getConnectionProperties() throws SQLException
  {
    return (connectionProperties == null) ? null : (Properties)connectionProperties.clone();
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    if (url == null)
      throw new SQLException("no URL set on the data source");
    Properties info = new Properties();
    if (connectionProperties != null)
      info.putAll(connectionProperties);
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    Connection c = new OracleDriver().connect(url, info);
    if (c == null)
      throw new SQLException("URL not accepted by the driver: " + url);
    return c;
  }
}
