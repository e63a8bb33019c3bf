/*
 * Opens one JDBC connection when the object is built and turns off auto-commit on it. The driver
 * passed in is registered first, or a new OracleDriver if none is given. The connection string is
 * built from either host, port and SID, or from a URL. getConnection hands out the connection, and
 * finalizing closes it.
 */
package oracle.xml.shade.binxml;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

class BinXMLJDBCUtil
{
	String		hostname;
	String 		port;
	String 		sid;
	String 		servicename;
	String 		user;
	String 		passwd;
	Driver 		driver;
	String 		connstr;
	Connection	connection;
  
	BinXMLJDBCUtil(String hostname, String port, String sid, String user, String passwd,  
								 Driver driver, String connectprefix)
			throws SQLException
	{
		this.hostname		= hostname;
		this.port      	= port;
		this.sid       	= sid;
		this.user      	= user;
		this.passwd    	= passwd;

		if (driver == null)
			DriverManager.registerDriver (new OracleDriver());
		else
			DriverManager.registerDriver (driver);
		// For example, host h1, port 1521 and SID S1 give prefix + "h1:1521:S1".
		connection = DriverManager.getConnection(
										connectprefix+hostname+":"+port+":"+sid,
										user, passwd);
		// With auto-commit off, callers must commit or roll back changes themselves.
		connection.setAutoCommit (false);
	}

	/**
	 * Builds the connect string as the prefix followed by the host,
	 * the port (if any) and the path of the URL.
	 */
	BinXMLJDBCUtil(URL url, String user, String passwd, Driver driver, 
								 String connectprefix)
			throws SQLException
	{
		hostname = url.getHost();
		port = "";
		// URL.getPort returns -1 when no port is given, so the port part is then left out.
		if (url.getPort() > 0)
			port = new Integer(url.getPort()).toString();
		servicename = url.getPath();
    
		String connstr = connectprefix + hostname;
		if (port.length() > 0)
			connstr += ":" + port;
		// For example, a URL with host h1, port 1521 and path /svc gives prefix + "h1:1521/svc".
		// With no port it gives prefix + "h1/svc".
		if (servicename != null)
			connstr += servicename;
		if (driver == null)
			DriverManager.registerDriver (new OracleDriver());
		else
				DriverManager.registerDriver (driver);
		connection = DriverManager.getConnection (connstr, user, passwd);
		connection.setAutoCommit (false);
	}

	void finalizing() throws SQLException
	{
		// After this the connection can no longer be used, and getConnection still returns the
		// closed object.
		connection.close();
	}
  
	/**
	 * get Connection object
	 */
	public Connection getConnection()
	{
		return connection;
	}
}
