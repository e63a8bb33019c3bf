/*
 * Stand-in for the database vendor's JDBC BLOB type (oracle.sql.BLOB of its JDBC driver), which
 * no public registry serves. It replaces only the temporary-BLOB members that the pageable DOM's
 * BlobPageManager calls, and keeps the bytes for real in memory instead of in a database LOB.
 * Positions are 1-based as in java.sql.Blob.
 */
package oracle.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Unlike the driver's BLOB, which implements java.sql.Blob, this stub implements no interface.
 */
public class BLOB
{
  public static final int MODE_READONLY = 0;
  public static final int MODE_READWRITE = 1;
  public static final int DURATION_SESSION = 10;
  public static final int DURATION_CALL = 12;

  private byte[] data = new byte[0];
  private int length;
  private int openMode = -1;
  private boolean freed;
  private BLOB()
  {
  }

  /**
   * Creates an empty temporary BLOB. The connection, cache flag and duration do not matter in
   * memory.
   */
  public static BLOB createTemporary(Connection conn, boolean cache, int duration)
    throws SQLException
  {
    if (duration != DURATION_SESSION && duration != DURATION_CALL)
      throw new SQLException("invalid duration: " + duration);
    return new BLOB();
  }

  public static void freeTemporary(BLOB blob) throws SQLException
  {
    blob.check();
    blob.freed = true;
    blob.data = null;
    blob.length = 0;
  }

  public void open(int mode) throws SQLException
  {
    check();
    if (mode != MODE_READONLY && mode != MODE_READWRITE)
      throw new SQLException("invalid open mode: " + mode);
    if (openMode != -1)
      throw new SQLException("BLOB is already open");
    openMode = mode;
  }

  public void close() throws SQLException
  {
    check();
    if (openMode == -1)
      throw new SQLException("BLOB is not open");
    openMode = -1;
  }

  public long length() throws SQLException
  {
    check();
    return length;
  }

  /**
   * Reads from position pos (1 for the first byte) to the end as the stream is read.
   */
  public InputStream getBinaryStream(long pos) throws SQLException
  {
    check();
    if (pos < 1 || pos > length + 1L)
      throw new SQLException("invalid position: " + pos);
    final int start = (int)(pos - 1);
    return new InputStream()
    {
      int p = start;

      public int read()
      {
        if (freed || p >= length)
          return -1;
        return data[p++] & 0xFF;
      }

      public int read(byte[] b, int off, int len)
      {
        if (len == 0)
          return 0;
        if (freed || p >= length)
          return -1;
        int n = Math.min(len, length - p);
        System.arraycopy(data, p, b, off, n);
        p += n;
        return n;
      }
    };
  }

  /**
   * Writes from position pos (1 for the first byte) on, overwriting and extending the BLOB.
   */
  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    check();
    if (openMode == MODE_READONLY)
      throw new SQLException("BLOB is open read only");
    if (pos < 1 || pos > length + 1L)
      throw new SQLException("invalid position: " + pos);
    final int start = (int)(pos - 1);
    return new OutputStream()
    {
      int p = start;

      public void write(int b) throws IOException
      {
        write(new byte[] { (byte)b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        if (freed)
          throw new IOException("BLOB was freed");
        ensure(p + len);
        System.arraycopy(b, off, data, p, len);
        p += len;
        if (p > length)
          length = p;
      }
    };
  }

  /**
   * Cuts the BLOB to len bytes.
   */
  public void truncate(long len) throws SQLException
  {
    check();
    if (openMode == MODE_READONLY)
      throw new SQLException("BLOB is open read only");
    if (len < 0 || len > length)
      throw new SQLException("invalid length: " + len);
    length = (int)len;
  }

  private void ensure(int size)
  {
    if (size > data.length)
    {
      byte[] n = new byte[Math.max(size, data.length * 2 + 64)];
      System.arraycopy(data, 0, n, 0, length);
      data = n;
    }
  }

  private void check() throws SQLException
  {
    if (freed)
      throw new SQLException("BLOB was freed");
  }
}
