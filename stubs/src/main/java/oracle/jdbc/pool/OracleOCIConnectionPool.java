/*
 * Stand-in for the database vendor's OCI connection pool (oracle.jdbc.pool.OracleOCIConnectionPool
 * of its JDBC driver), which no public registry serves. It is a data source of the in-process
 * driver that keeps to the pool limits of its connection properties: at most connpool_max_limit
 * connections are open at once (unlimited without it).
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.internal.OracleConnection;

public class OracleOCIConnectionPool extends OracleDataSource
{
  private int open;

  public OracleOCIConnectionPool() throws SQLException
  {
  }

  public synchronized int getMaxLimit()
  {
    String max = (connectionProperties == null) ? null : connectionProperties.getProperty("connpool_max_limit");
    return (max == null) ? Integer.MAX_VALUE : Integer.parseInt(max.trim());
  }

  public synchronized Connection getConnection(String user, String password) throws SQLException
  {
    if (open >= getMaxLimit())
      throw new SQLException("connection pool exhausted: " + open + " of " + getMaxLimit() + " in use");
    final Connection c = super.getConnection(user, password);
    open++;
    return (Connection)Proxy.newProxyInstance(OracleOCIConnectionPool.class.getClassLoader(),
      new Class<?>[] { OracleConnection.class },
      new InvocationHandler()
      {
        boolean released;

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
          if (m.getName().equals("close") && (args == null || args.length == 0) && !released)
          {
            released = true;
            synchronized (OracleOCIConnectionPool.this)
            {
              open--;
            }
          }
          if (m.getName().equals("equals") && args != null && args.length == 1)
            return proxy == args[0];
          try
          {
            return m.invoke(c, args);
          }
          catch (InvocationTargetException e)
          {
            throw e.getCause();
          }
        }
      });
  }
}
