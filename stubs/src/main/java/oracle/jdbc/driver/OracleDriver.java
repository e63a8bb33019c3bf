/*
 * Stand-in for the database vendor's JDBC driver (oracle.jdbc.driver.OracleDriver), which no
 * public registry serves and whose database cannot be had here. It is a plain in-process driver:
 * each connect string names an in-memory database (InProcessDatabase) that lives as long as the
 * JVM, and its connections accept exactly the statements that this project's binary XML
 * metadata provider sends (XML schema registration, the compiled schema and vocabulary
 * look-ups, the ALL_XML_SCHEMAS and USER_XML_SCHEMAS queries), answering them from what was
 * registered and assigned through them in the same run. Any other statement is refused with an
 * SQLException. The connect string is only a name: nothing is contacted.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.internal.OracleConnection;
import oracle.xdb.XMLType;

public class OracleDriver implements Driver
{
  /** Connect strings of the vendor's form. */
  private static final String PREFIX = "jdbc:oracle:";

  public OracleDriver()
  {
  }

  public boolean acceptsURL(String url)
  {
    if (url == null)
      return false;
    return url.startsWith(PREFIX);
  }

  /**
   * Opens a connection to the database named by url, as the user of the "user" property.
   * @return null for a connect string of another driver
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String user = (info == null) ? null : info.getProperty("user");
    // This stub requires a user in the properties, while the vendor's driver can also take one
    // from the connect string itself.
    if (user == null || user.length() == 0)
      throw new SQLException("no user name given");
    return openConnection(url, user.toUpperCase());
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    DriverPropertyInfo user = new DriverPropertyInfo("user", info == null ? null : info.getProperty("user"));
    user.required = true;
    DriverPropertyInfo pwd = new DriverPropertyInfo("password", null);
    return new DriverPropertyInfo[] { user, pwd };
  }

  public int getMajorVersion()
  {
    // This stub fixes the value at 1, while the vendor's driver reports the major number of its
    // own release.
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("no logging");
  }

  static Connection openConnection(String url, String user)
  {
    ConnectionHandler h = new ConnectionHandler(InProcessDatabase.get(url), user);
    return (Connection)Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                              new Class<?>[] { OracleConnection.class }, h);
  }

  /////////////////////////////////////////////////////////////////////////

  /**
   * Statement text with runs of white space made one blank, in lower case.
   */
  static String normalize(String sql)
  {
    return sql.trim().replaceAll("\\s+", " ").toLowerCase();
  }

  static Object invokeObject(Object proxy, Method m, Object[] args)
  {
    String name = m.getName();
    if (name.equals("equals"))
      return proxy == args[0];
    if (name.equals("hashCode"))
      return System.identityHashCode(proxy);
    return proxy.getClass().getInterfaces()[0].getSimpleName() + "@" +
      Integer.toHexString(System.identityHashCode(proxy));
  }

  static SQLException unsupported(Method m)
  {
    return new SQLFeatureNotSupportedException(m.getName() + " is not supported by the in-process database");
  }

  static class ConnectionHandler implements InvocationHandler
  {
    final InProcessDatabase db;
    final String user;
    boolean closed;
    boolean autoCommit = true;
    Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();

    ConnectionHandler(InProcessDatabase db, String user)
    {
      this.db = db;
      this.user = user;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      if (m.getDeclaringClass() == Object.class)
        return invokeObject(proxy, m, args);
      String name = m.getName();
      if (name.equals("isClosed"))
        return closed;
      if (name.equals("close"))
      {
        closed = true;
        return null;
      }
      if (closed)
        throw new SQLException("connection is closed");
      if (name.equals("setTypeMap"))
      {
        typeMap = new HashMap<String, Class<?>>((Map<String, Class<?>>)args[0]);
        return null;
      }
      if (name.equals("getTypeMap"))
        return new HashMap<String, Class<?>>(typeMap);
      if (name.equals("setAutoCommit"))
      {
        autoCommit = (Boolean)args[0];
        return null;
      }
      if (name.equals("getAutoCommit"))
        return autoCommit;
      if (name.equals("commit") || name.equals("rollback") && (args == null || args.length == 0))
        return null;
      if (name.equals("isValid"))
        return !closed;
      if (name.equals("getOCIHandles"))
        throw new SQLException("the in-process database has no OCI handles");
      if (name.equals("createStatement") && (args == null || args.length == 0))
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                      new Class<?>[] { Statement.class },
                                      new StatementHandler(this, (Connection)proxy));
      if (name.equals("prepareCall") && args.length == 1)
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                      new Class<?>[] { CallableStatement.class },
                                      new CallHandler(this, (Connection)proxy, (String)args[0]));
      if (name.equals("unwrap") && ((Class<?>)args[0]).isInstance(proxy))
        return proxy;
      if (name.equals("isWrapperFor"))
        return ((Class<?>)args[0]).isInstance(proxy);
      throw unsupported(m);
    }
  }

  /**
   * Plain statements: the two schema list queries.
   */
  static class StatementHandler implements InvocationHandler
  {
    final ConnectionHandler conn;
    final Connection proxyConn;
    boolean closed;

    StatementHandler(ConnectionHandler conn, Connection proxyConn)
    {
      this.conn = conn;
      this.proxyConn = proxyConn;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      if (m.getDeclaringClass() == Object.class)
        return invokeObject(proxy, m, args);
      String name = m.getName();
      if (name.equals("close"))
      {
        closed = true;
        return null;
      }
      if (name.equals("isClosed"))
        return closed;
      if (name.equals("getConnection"))
        return proxyConn;
      if (closed || conn.closed)
        throw new SQLException("statement is closed");
      if (name.equals("executeQuery"))
      {
        String sql = normalize((String)args[0]);
        if (sql.equals("select schema_url, schema_id from all_xml_schemas"))
          return resultSet(conn.db.schemaRows(conn.user, true));
        if (sql.equals("select schema_url, schema_id from user_xml_schemas"))
          return resultSet(conn.db.schemaRows(conn.user, false));
        throw new SQLException("statement not supported by the in-process database: " + args[0]);
      }
      throw unsupported(m);
    }
  }

  static ResultSet resultSet(List<Object[]> rows)
  {
    return (ResultSet)Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                             new Class<?>[] { ResultSet.class },
                                             new ResultSetHandler(rows));
  }

  static class ResultSetHandler implements InvocationHandler
  {
    final List<Object[]> rows;
    int row = -1;
    boolean closed;
    boolean wasNull;

    ResultSetHandler(List<Object[]> rows)
    {
      this.rows = rows;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      if (m.getDeclaringClass() == Object.class)
        return invokeObject(proxy, m, args);
      String name = m.getName();
      if (name.equals("close"))
      {
        closed = true;
        return null;
      }
      if (name.equals("isClosed"))
        return closed;
      if (closed)
        throw new SQLException("result set is closed");
      if (name.equals("next"))
        return ++row < rows.size();
      if (name.equals("wasNull"))
        return wasNull;
      if ((name.equals("getString") || name.equals("getObject") || name.equals("getBytes")) &&
          args[0] instanceof Integer)
      {
        if (row < 0 || row >= rows.size())
          throw new SQLException("no current row");
        int col = (Integer)args[0];
        Object[] r = rows.get(row);
        if (col < 1 || col > r.length)
          throw new SQLException("no column " + col);
        Object v = r[col - 1];
        wasNull = (v == null);
        if (name.equals("getString"))
          return (v == null) ? null : (v instanceof byte[]) ? hex((byte[])v) : v.toString();
        if (v instanceof byte[])
          return ((byte[])v).clone();
        if (name.equals("getBytes") && v != null)
          throw new SQLException("column " + col + " is not binary");
        return v;
      }
      throw unsupported(m);
    }
  }

  static String hex(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
      sb.append(String.format("%02X", x & 0xFF));
    return sb.toString();
  }

  /**
   * Calls: schema registration and the dbms_csx_int look-ups.
   */
  static class CallHandler implements InvocationHandler
  {
    static final int REGISTER = 1, SCHEMA_BY_ID = 2, SCHEMA_BY_URL = 3, VOCAB_FROM_TOKEN = 4, VOCAB = 5;

    final ConnectionHandler conn;
    final Connection proxyConn;
    final int kind;
    final int params;
    final Map<Integer, Object> in = new HashMap<Integer, Object>();
    boolean outRegistered;
    Object out;
    boolean closed;

    CallHandler(ConnectionHandler conn, Connection proxyConn, String sql) throws SQLException
    {
      this.conn = conn;
      this.proxyConn = proxyConn;
      String s = normalize(sql);
      if (s.equals("begin dbms_xmlschema.registerschema(?, ?, true, false, false, false, false, '', 2, 2); end;"))
      {
        kind = REGISTER;
        params = 2;
      }
      else if (s.equals("begin ? := dbms_csx_int.getcompiledschemabyid(?); end;"))
      {
        kind = SCHEMA_BY_ID;
        params = 2;
      }
      else if (s.equals("begin ? := dbms_csx_int.getcompiledschema(?); end;"))
      {
        kind = SCHEMA_BY_URL;
        params = 2;
      }
      else if (s.equals("begin ? := dbms_csx_int.getvocabularyfromtoken(?, ?, ?, ?); end;") ||
               s.equals("begin ? := dbms_csx_int.getvocabularyfromtoken(?, ?, ?, ?,?); end;"))
      {
        kind = VOCAB_FROM_TOKEN;
        params = s.endsWith("?,?); end;") ? 6 : 5;
      }
      else if (s.equals("begin ? := dbms_csx_int.getvocabulary(?, ?); end;") ||
               s.equals("begin ? := dbms_csx_int.getvocabulary(?, ?,?); end;"))
      {
        kind = VOCAB;
        params = s.endsWith("?,?); end;") ? 4 : 3;
      }
      else
        throw new SQLException("statement not supported by the in-process database: " + sql);
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      if (m.getDeclaringClass() == Object.class)
        return invokeObject(proxy, m, args);
      String name = m.getName();
      if (name.equals("close"))
      {
        closed = true;
        return null;
      }
      if (name.equals("isClosed"))
        return closed;
      if (name.equals("getConnection"))
        return proxyConn;
      if (closed || conn.closed)
        throw new SQLException("statement is closed");
      if ((name.equals("setString") || name.equals("setBytes") || name.equals("setLong") ||
           name.equals("setObject")) && args.length == 2 && args[0] instanceof Integer)
      {
        int i = (Integer)args[0];
        if (i < 1 || i > params || (kind != REGISTER && i == 1))
          throw new SQLException("no in parameter " + i);
        in.put(i, args[1]);
        return null;
      }
      if (name.equals("registerOutParameter") && args[0] instanceof Integer)
      {
        if (kind == REGISTER || (Integer)args[0] != 1)
          throw new SQLException("no out parameter " + args[0]);
        outRegistered = true;
        return null;
      }
      if (name.equals("execute") && (args == null || args.length == 0))
      {
        execute();
        return Boolean.FALSE;
      }
      if (name.equals("getObject") && args[0] instanceof Integer)
      {
        if ((Integer)args[0] != 1 || !outRegistered)
          throw new SQLException("no out parameter " + args[0]);
        Map<?, ?> map = (args.length > 1 && args[1] instanceof Map) ? (Map<?, ?>)args[1] : conn.typeMap;
        return mapXMLType(map, out);
      }
      if (name.equals("wasNull"))
        return out == null;
      throw unsupported(m);
    }

    private Object param(int i) throws SQLException
    {
      if (!in.containsKey(i))
        throw new SQLException("in parameter " + i + " is not set");
      return in.get(i);
    }

    private void execute() throws SQLException
    {
      for (int i = (kind == REGISTER ? 1 : 2); i <= params; i++)
        param(i);
      if (kind != REGISTER && !outRegistered)
        throw new SQLException("out parameter 1 is not registered");
      InProcessDatabase db = conn.db;
      switch (kind)
      {
        case REGISTER:
        {
          Object doc = param(2);
          String text = (doc instanceof XMLType) ? ((XMLType)doc).getStringVal() : (String)doc;
          db.registerSchema((String)param(1), conn.user, text);
          out = null;
          break;
        }
        case SCHEMA_BY_ID:
          out = db.compiledSchema((byte[])param(2));
          break;
        case SCHEMA_BY_URL:
          out = db.compiledSchema((String)param(2), conn.user);
          break;
        case VOCAB_FROM_TOKEN:
          out = db.vocabularyFromToken((String)param(2));
          break;
        case VOCAB:
          out = db.vocabulary(((Number)param(2)).longValue());
          break;
      }
    }

    /**
     * Hands a SYS.XMLTYPE value out through the factory class that the type map names, or as a
     * plain XMLType without one.
     */
    private Object mapXMLType(Map<?, ?> map, Object value) throws SQLException
    {
      if (value == null)
        return null;
      Object factory = (map == null) ? null : map.get("SYS.XMLTYPE");
      if (factory instanceof Class)
      {
        try
        {
          Object f = ((Class<?>)factory).getConstructor().newInstance();
          Method create = f.getClass().getMethod("create", Connection.class, Object.class);
          return create.invoke(f, proxyConn, value);
        }
        catch (InvocationTargetException e)
        {
          Throwable t = e.getCause();
          if (t instanceof SQLException)
            throw (SQLException)t;
          throw new SQLException(String.valueOf(t), t);
        }
        catch (ReflectiveOperationException e)
        {
          throw new SQLException("type map class " + factory + " cannot make SYS.XMLTYPE values", e);
        }
      }
      return (value instanceof byte[]) ? new XMLType(proxyConn, (byte[])value)
                                       : new XMLType(proxyConn, (String)value);
    }
  }
}
