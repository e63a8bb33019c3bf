/*
 * Stand-in for the database vendor's XMLType (oracle.xdb.XMLType), which no public registry
 * serves. It replaces the members that this project's binary XML metadata provider and
 * XMLDocument call: an XML value made from text or from a stream, read back as text, or, for
 * binary XML values (the vocabularies the in-process driver answers), as a binary XML stream of
 * this project. getConnType answers 0 for every connection: there is no native (OCI) or
 * database-side DOM here, which keeps XMLDocument's native, database-backed path unused. The
 * connection a value is made with is not used.
 */
package oracle.xdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

public class XMLType
{
  /** The binary XML processor factory of this project, reached by name (it is not in this jar). */
  private static final String PROCESSOR_FACTORY = "oracle.xml.shade.binxml.BinXMLProcessorFactory";

  private String text;
  private byte[] binary;
  private boolean closed;

  public XMLType(Connection conn, String xml)
  {
    this.text = xml;
  }

  /**
   * A binary XML value.
   */
  public XMLType(Connection conn, byte[] binxml)
  {
    this.binary = binxml.clone();
  }

  /**
   * Makes an XML value from the text of a stream (UTF-8).
   */
  public static XMLType createXML(Connection conn, InputStream is) throws SQLException
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) > 0)
        bos.write(buf, 0, n);
      is.close();
      return new XMLType(conn, new String(bos.toByteArray(), StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  public static XMLType createXML(Connection conn, String xml) throws SQLException
  {
    return new XMLType(conn, xml);
  }

  /**
   * The kind of XML support a connection has: 1 native OCI, 2 database-side contexts, 0 none.
   * Connections here have neither, so the answer is 0.
   */
  public static int getConnType(Connection conn) throws SQLException
  {
    if (conn != null && conn.isClosed())
      throw new SQLException("connection is closed");
    return 0;
  }

  /**
   * Database-side DOM contexts exist only for connection type 2, which no connection here has.
   */
  public static long createContext(Connection conn) throws SQLException
  {
    throw new SQLException("connection type " + getConnType(conn) + " has no XML context");
  }

  public static void destroyContext(long ctx) throws SQLException
  {
    throw new SQLException("no XML context " + ctx);
  }

  /**
   * The value as XML text; binary values have no text form here.
   */
  public String getStringVal() throws SQLException
  {
    check();
    // The driver's XMLType gives the text of binary XML values too; this stub throws for them.
    if (text == null)
      throw new SQLException("binary XML value has no text form here");
    return text;
  }

  /**
   * The value as a binary XML stream of this project (oracle.xml.shade.binxml.BinXMLStream),
   * made by a new processor of its BinXMLProcessorFactory.
   */
  @SuppressWarnings("unchecked")
  public <T> T getBinXMLStream() throws SQLException
  {
    check();
    if (binary == null)
      throw new SQLException("XML value is not binary XML");
    try
    {
      Class<?> factory = Class.forName(PROCESSOR_FACTORY);
      Object proc = factory.getMethod("createProcessor").invoke(null);
      Method create = proc.getClass().getMethod("createBinXMLStream", byte[].class);
      create.setAccessible(true);
      return (T)create.invoke(proc, (Object)binary.clone());
    }
    catch (InvocationTargetException e)
    {
      throw new SQLException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), e);
    }
    catch (ReflectiveOperationException e)
    {
      throw new SQLException("binary XML streams need " + PROCESSOR_FACTORY, e);
    }
  }

  public void close()
  {
    closed = true;
  }

  private void check() throws SQLException
  {
    if (closed)
      throw new SQLException("XMLType is closed");
  }
}
