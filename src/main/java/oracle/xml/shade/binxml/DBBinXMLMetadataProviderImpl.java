/*
 * Serves binary XML metadata by running PL/SQL calls and dictionary queries on a database
 * connection and turning the returned XMLType values into readers or binary streams. A connection
 * setter or associateDataConnection must run first; each connection setter installs the type map
 * built by the constructor, which makes SYS.XMLTYPE results come back as XMLType objects. Every
 * lookup goes through getConnectionInUse, which prefers the metadata connection and otherwise uses
 * the data connection. When setGUID has given a guid, the vocabulary calls pass it as one extra
 * bind argument.
 */
package oracle.xml.shade.binxml;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.xdb.XMLType;
import oracle.xml.shade.util.XMLError;

/**
 * Metadata provider that fetches binary XML vocabularies and compiled
 * schemas from an XDB database through PL/SQL calls.
 */
class	DBBinXMLMetadataProviderImpl

	implements DBBinXMLMetadataProvider,
		   BinXMLConstants 
{
    /**
     * Connection for metadata calls; set by each connection setter and preferred over dataconn by
     * getConnectionInUse.
     */
    Connection			metaconn = null;
    /**
     * Fallback connection, read only while metaconn is null.
     */
    Connection			dataconn = null;
    /**
     * Registered with DriverManager by setURL and setConnStr; while it is null they register a new
     * OracleDriver instead.
     */
    Driver 			driver;
    /**
     * Holds one entry mapping SYS.XMLTYPE to the XMLTypeFactory class; it is set on metaconn and
     * passed to every getObject call so results arrive as XMLType.
     */
    HashMap			map = null;
    Class			cls = null;
    XMLError			err;
    /**
     * When non-null, the vocabulary calls switch to the PL/SQL signature with one more bind
     * argument carrying this value.
     */
    String 			guid = null;

    DBBinXMLMetadataProviderImpl ()
	throws
		BinXMLException
	{
	    map = new HashMap(1);
	    try
	    {
		// Loading the factory by name fails construction with message 35002 when the class is not
		// on the classpath, before any map entry is made.
		cls = Class.forName("oracle.xdb.XMLTypeFactory");
	    }
	    catch (ClassNotFoundException cnfe)
	    {
		throw new BinXMLException(err.getMessage1(35002, "oracle.xdb.XMLTypeFactory"));
	    }
	    map.put("SYS.XMLTYPE", cls);
	}

    public void  setConnection (java.sql.Connection conn)
	throws
		BinXMLException, SQLException
	{
	    metaconn = conn;
	    // The calls below also pass the map to getObject explicitly.
	    metaconn.setTypeMap(map);
	}

    public void  setConnectionPool (OracleDataSource ods)
	throws
	    BinXMLException, SQLException
	{
	    // For an OCI pool the limits are set to min 1, max 2, increment 0 before a connection is
	    // taken; other properties are kept and a null property set is replaced by an empty one.
	    // Other data sources are used unchanged.
	    if (ods instanceof OracleOCIConnectionPool)
	    {
		Properties prop = ods.getConnectionProperties();
		if (prop == null) prop = new Properties();
		prop.put("connpool_increment","0");
		prop.put("connpool_max_limit","2");
		prop.put("connpool_min_limit","1");
		ods.setConnectionProperties(prop);
	    }

	    metaconn = ods.getConnection();
	    metaconn.setTypeMap(map);
	}

    public void setDriver(Driver drv)
	{
	    // After this call driver is never null.
	    if (drv == null)
		driver = new OracleDriver();
	    else
		driver = drv;
	}

    public void setURL (URL url, String uid, String pwd)
	throws
	    BinXMLException, SQLException
	{
	    String host = url.getHost();
	    String port = "";
	    if (url.getPort()>0)
		port = new Integer(url.getPort()).toString();
	    String file = url.getPath();

	    String connstr = "jdbc:oracle:thin:@" + host;
	    if (port.length()>0) 
		connstr = connstr + ":"+port;
	    // getPath is empty or starts with "/", which separates the service name from host:port.
	    if (file != null) 
		connstr = connstr + file;

	    // Registers the driver from setDriver, or a new OracleDriver when none was set, before
	    // connecting.
	    if (driver == null)
		DriverManager.registerDriver(new OracleDriver());
	    else
		DriverManager.registerDriver(driver);
	    metaconn = DriverManager.getConnection(connstr, uid, pwd);
	    metaconn.setTypeMap(map);
	}


    public void setConnStr(String connstr, String uid, String pwd)
	throws
	    BinXMLException, SQLException
	{
	    // Same registration and connection as setURL, but the caller's connection string is used
	    // as given.
	    if (driver == null)
		DriverManager.registerDriver(new OracleDriver());
	    else
		DriverManager.registerDriver(driver);
	    metaconn = DriverManager.getConnection(connstr, uid, pwd);
	    metaconn.setTypeMap(map);
	}


    public void associateDataConnection (Connection conn)
	throws
	    BinXMLException
	{
	    // conn is kept only when no metadata connection exists at this point; otherwise the
	    // metadata connection is reused. Since getConnectionInUse also prefers metaconn, a
	    // metadata connection set later still takes over.
	    if (metaconn == null)
		dataconn = conn;
	    else
		dataconn = metaconn;
	}

    public boolean	isSchemaAnnotationAvailable () throws BinXMLException
	{return true;}

    public java.io.Reader getCompiledSchema (BinXMLVocabId vocId)
	throws
	    BinXMLException 
	{
	    String stmt1 = "begin ? := dbms_csx_int.getCompiledSchemaByID(?); end;";
	    CallableStatement produceStmt = null;

	    try
	    {
		// Passes the raw vocabulary id bytes to getCompiledSchemaByID; the out value is registered
		// as an opaque SYS.XMLTYPE so getObject with the map yields an XMLType.
		produceStmt = getConnectionInUse().prepareCall(stmt1);
		produceStmt.setBytes ( 2, vocId.getVocabID() );
		produceStmt.registerOutParameter(1, OracleTypes.OPAQUE, "SYS.XMLTYPE");
		produceStmt.execute();
		// The function returns NULL when no compiled schema has this id.
		XMLType out = (oracle.xdb.XMLType) produceStmt.getObject(1, map);
		if (out == null)
		{
		    produceStmt.close();
		    return null;
		}
		// The schema text is copied into a char array, so the returned reader stays usable after
		// the statement and the XMLType are closed.
		char[] schStr = out.getStringVal().toCharArray();
		CharArrayReader cr = new CharArrayReader(schStr);
		produceStmt.close();
		out.close();
		return cr;
	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }

	}

    void setXMLError (XMLError err)
	{
	    this.err = err;
	}

    public java.io.Reader getCompiledSchema (String schemaURL)
	throws
	    BinXMLException 
	{
	    // Same flow as the id-based overload, but the compiled schema is looked up by its URL
	    // string.
	    String stmt1 = "begin ? := dbms_csx_int.getCompiledSchema(?); end;";
	    CallableStatement produceStmt = null;
	    try
	    {
		produceStmt = getConnectionInUse().prepareCall(stmt1);
		produceStmt.setString ( 2, schemaURL );
		produceStmt.registerOutParameter(1, OracleTypes.OPAQUE, "SYS.XMLTYPE");
		produceStmt.execute();
		XMLType out = (oracle.xdb.XMLType) produceStmt.getObject(1, map);
		if (out == null)
		{
		    produceStmt.close();
		    return null;
		}

		char[] schStr = out.getStringVal().toCharArray();
		CharArrayReader cr = new CharArrayReader(schStr);
		produceStmt.close();
		out.close();
		return cr;
	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }

	}



    public BinXMLVocabId saveSchema (String schemaURL)
	throws
	    BinXMLException 
	{
	    // Registration runs only for a parseable URL; the id is then read from ALL_XML_SCHEMAS and
	    // is null when no row carries exactly this URL string.
	    URL url = null;
	    try
	      {
	        url = new URL(schemaURL);
	      }
	    catch (MalformedURLException urle)
	      {
		url = null;
	      }
	    // a malformed schema url is taken to be already in the repository
	    saveSchema(schemaURL, url);
	    return getSchemaID(schemaURL);
	}


    public BinXMLVocabId saveCompiledSchema(String schemaURL)
	throws
	    BinXMLException 
	{
	    return null;
	}


    /**
     * Not supported
     */
    public BinXMLStream getDTD  (BinXMLVocabId dtdSysID)	throws BinXMLException 	{ return null;}
   /**
     * Not supported
     */
    public BinXMLStream getDTD (String dtdSystemID)	throws BinXMLException 	{return null;}

    /**
     * Not supported
     */
    public BinXMLVocabId saveDTD (String dtdSystemID)	throws BinXMLException 	{return null;}


    public BinXMLStream
    		getTokenSet (String URL, boolean computed) throws BinXMLException
	{
	    int computedInt = 0;
            // Maps computed true to flag 1 and false to 0, then resolves to the private token
            // lookup taking a String and a long.
            if ( computed == true)
		   computedInt = 1;
	    return getTokenSet (URL, computedInt);
	}


    public Connection getConnection()
	{
	    // Returns only the metadata connection, so this is null when just a data connection was
	    // associated.
	    return metaconn;
	}

    /**
     * Looks up the id of the given schema URL; returns null if it is not found.
     */ 
    BinXMLVocabId getSchemaID(String schemaURL)
	throws
	    BinXMLException
	{
	    Connection conn = getConnectionInUse();
	    // Reads every row and compares URLs in Java with case-sensitive equals; the first match
	    // wins and its SCHEMA_ID bytes become the returned id.
	    String sql = "select SCHEMA_URL, SCHEMA_ID from ALL_XML_SCHEMAS";

	    try
	    {
		Statement stmt = conn.createStatement();
		ResultSet rset = stmt.executeQuery(sql);
		byte[] b;
		while (rset.next()) 
		{	
		    String surl = rset.getString(1);
		    if ( surl.equals(schemaURL) )
		    {
			b = (byte[])rset.getObject(2);
			BinXMLVocabId bxmlid = new BinXMLVocabId();
			bxmlid.setVocabID(b);
			stmt.close();
			return bxmlid;
		    }
		}
		stmt.close();

	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }
	    return null;
	}

    private boolean isSchemaRegistered (String schemaUrl)
	throws
		BinXMLException
	{
	    // Unlike getSchemaID this reads USER_XML_SCHEMAS, so only schemas of the connected user
	    // count; one visible only through ALL_XML_SCHEMAS leads saveSchema to attempt
	    // registration.
	    String sql = "select SCHEMA_URL, SCHEMA_ID from USER_XML_SCHEMAS";
	    Connection conn = getConnectionInUse();

	    try
	      {
	        Statement stmt = conn.createStatement();
	        ResultSet rset = stmt.executeQuery(sql);
	        while (rset.next())
	        {
	          String surl = rset.getString(1);
	          if ( surl.equals(schemaUrl) )
		      {
	            stmt.close();
	            return true;
		      }
		 }
	        stmt.close();
	 	  }
	    catch (SQLException sqle)
	      {
	        throw new BinXMLException (sqle);
	      }
		  return false;
	}

    /**
     * Registers the schema read from the given URL, unless the URL is null
     * or the schema is already registered.
     */
    private  void  saveSchema(String schemaURL, URL url)
	throws
		BinXMLException 
	{
	    if (url == null) return;
	    if(isSchemaRegistered(schemaURL)) return;

	    Connection conn = getConnectionInUse();;
	    // Registers under schemaURL a document read from url; the remaining arguments are fixed
	    // literals passed as they stand.
	    String pl_sql_block =
				  "begin dbms_xmlschema.registerSchema(?, ?, true, false, false, false, false, '', 2, 2); end;";
	    try
	      {
	        CallableStatement cstmt = conn.prepareCall(pl_sql_block);
	        cstmt.setString(1, schemaURL);
	        cstmt.setObject(2, createXMLType(url, conn));
	        cstmt.execute();
	        cstmt.close();
		    return;
	      }
	    catch (SQLException sqle)
	      {
	        throw new BinXMLException (sqle);
	      }
	}


    private XMLType createXMLType(URL url, Connection conn)
	throws BinXMLException
	{
	    try {
		// Reads the document from the URL's stream into an XMLType on the same connection; I/O and
		// SQL failures are both wrapped in BinXMLException.
		return XMLType.createXML(conn, url.openStream());
	    }
	    catch (java.io.IOException e)
	    {
		throw new BinXMLException (e);
	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }
	}


    /**
     * Fetches the vocabulary for the given token with the given flags.
     */
    private BinXMLStream 
		getTokenSet(String token, long f) 
	throws
	    BinXMLException
	{
	    try
	    {
		Connection conn = getConnectionInUse();
		String stmt1 = null;
		// Placeholder order: return value, token, flags, two numeric arguments, and the guid only
		// in the longer form.
		if (guid != null)
		    stmt1 = "begin ? := dbms_csx_int.getVocabularyFromToken(?, ?, ?, ?,?); end;";
		else
		    stmt1 = "begin ? := dbms_csx_int.getVocabularyFromToken(?, ?, ?, ?); end;";

		CallableStatement produceStmt = conn.prepareCall(stmt1);
		// These two values are always bound as 0; only the token and flags vary between calls.
		long himu = 0;
		long himm = 0;
		produceStmt.setString ( 2, token );
		produceStmt.setLong(3, f);
		produceStmt.setLong(4, himu);
		produceStmt.setLong(5, himm);
		if (guid != null) // setters are 1 based
		    produceStmt.setString(6, guid);

		produceStmt.registerOutParameter(1, OracleTypes.OPAQUE, 
			"SYS.XMLTYPE");
		produceStmt.execute();
		XMLType vocab = (oracle.xdb.XMLType) 
		    produceStmt.getObject(1, map);
		produceStmt.close();
		// The function returns NULL for a token without a vocabulary.
		return (vocab == null) ? null : vocab.getBinXMLStream();
	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }

	}

    public BinXMLStream 
    getTokenSet(long w) 
	throws
	    BinXMLException
	{
	    // Equivalent to passing computed false, which gives flags 1.
	    return getTokenSet(w, false) ;
	}


    public  BinXMLStream 
		    getTokenSet(long w, boolean computed) 
			throws
			    BinXMLException
	{
	    long flags;
	    // This mapping is the reverse of the String overload: computed true gives flags 0, false
	    // gives 1.
	    if ( computed == true)
		flags = 0;
	    else
		flags = 1;

	    // flags is a long, so this resolves to the private overload taking two longs rather than
	    // back to this method.
	    BinXMLStream b = getTokenSet ( w, flags); 
	    if (b != null ) 
		return b;

	    return getTokenSet ( w, flags); 
	}


    /**
     * This method fetches the XML vocabulary based on the vocabulary id and flags given.
     */
    private BinXMLStream 
		    getTokenSet(long vocabId, long f) 
			throws
			    BinXMLException
	{
	    try 
	    {
		Connection conn = getConnectionInUse();
		String stmt1 = null;
		// getVocabulary takes the id and flags, plus the guid as a third argument when one is set.
		if (guid != null)
		    stmt1 = "begin ? := dbms_csx_int.getVocabulary(?, ?,?); end;";
		else
		    stmt1 = "begin ? := dbms_csx_int.getVocabulary(?, ?); end;";

		CallableStatement produceStmt = conn.prepareCall(stmt1);
		produceStmt.setLong ( 2, vocabId );
		produceStmt.setLong ( 3, f );
		if (guid != null)
		    produceStmt.setString(4, guid);

		produceStmt.registerOutParameter(1, OracleTypes.OPAQUE, 
			"SYS.XMLTYPE");
		produceStmt.execute();
		XMLType out = (oracle.xdb.XMLType) produceStmt.getObject(1, map);
		produceStmt.close();
		// A null XMLType from the function becomes a null stream instead of an exception.
		return (out == null) ? null : out.getBinXMLStream();
	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }
    }

    /** 
     * Fetches the vocabulary for the given namespace uri, calling
     * dbms_csx_int.getVocabularyFromToken with all flags set to 0.
     */
    BinXMLStream  getNamespaceIDfromXDBByPLSQL(String nsUri) 
	throws
	    BinXMLException
    {
	    try
	    {
		Connection conn = getConnectionInUse();
		String stmt1 = null;
		if (guid != null)
		    stmt1 = "begin ? := dbms_csx_int.getVocabularyFromToken(?, ?, ?, ?,?); end;";
		else
		    stmt1 = "begin ? := dbms_csx_int.getVocabularyFromToken(?, ?, ?, ?); end;";

		CallableStatement produceStmt = conn.prepareCall(stmt1);
		// Uses the same call and binding order as the token lookup, with flags fixed at 0 instead
		// of taken from a caller.
		long lowflags = 0;
		long himu = 0;
		long himm = 0;
		produceStmt.setString ( 2, nsUri );
		produceStmt.setLong(3, lowflags);
		produceStmt.setLong(4, himu);
		produceStmt.setLong(5, himm);
		if (guid != null)
		    produceStmt.setString(6, guid);

		produceStmt.registerOutParameter(1, OracleTypes.OPAQUE, 
			"SYS.XMLTYPE");
		produceStmt.execute();
		XMLType vocab = (oracle.xdb.XMLType) 
		    produceStmt.getObject(1, map);
		produceStmt.close();
		// Returns null when the function yields no XMLType for this namespace.
		return (vocab == null) ? null : vocab.getBinXMLStream();
	    }
	    catch (SQLException sqle)
	    {
		throw new BinXMLException (sqle);
	    }
    }


    /**
     * Not supported
     */
    public BinXMLVocabId saveTokenSet(String preactSchemaURL) 
	throws
	    BinXMLException
	{
	    return null;
	}


	private Connection getConnectionInUse ()
	{
		// Returns null when neither a connection setter nor associateDataConnection has supplied a
		// connection.
		if (metaconn != null)
			return metaconn;
		else
			return dataconn;
	}

	protected void finalize() throws java.lang.Throwable
	{
		super.finalize();
	}

    public void setGUID(String s)
	{
	    // Setting null switches the vocabulary lookups back to their shorter signatures.
	    guid = s;
	}

}
