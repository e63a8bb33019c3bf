package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

/**
 * An XMLNodeOutputStream writes either to a native node stream (after
 * setTargetNode has been called) or to a wrapped OutputStream.
 */

class XMLNodeOutputStream extends OutputStream
{
   /**
    * Output goes to a native binary stream once setTargetNode is called, otherwise to the wrapped
    * OutputStream.
    */
   private boolean isNodeSet;
   private long m_handle;
   private Connection m_conn;
   private long m_xctx;		// connection
   private long m_offset;
   private long m_sctx;		// native binary output stream
   private long m_xob;
   private boolean direction;	// true once setTargetNode has been called
   private OutputStream ostream; // wrapped stream used when direction is false

   /**
    * Creates a native binary output stream for the given node.
    */
   private synchronized native long xdbcreateXMLBOS(long ctx, long nodeid);
   private synchronized native int xdbwriteBinaryOutputStream(long ctx, 
			  long sctx, byte[] bytes, int offset, int len);
   private synchronized native int xdbcloseBinaryOutputStream(long ctx, long sctx);
   private synchronized native int xdbflushBinaryOutputStream(long ctx, long sctx);
   private synchronized native void xdbgetNodeValueAsBinaryPushStreamNative(long ctx, long xob);

   public XMLNodeOutputStream()
   {
      m_offset = 0;
      isNodeSet = false;
      direction = false;
   }

   public XMLNodeOutputStream(long ctx, long nodeid, OutputStream output)
   {
      m_xctx = ctx;
      direction = false;
      ostream = output;
      m_xob = nodeid;
   }

   public final void  setTargetNode(long ctx, long nodeid)
   {
      m_xctx = ctx;
      m_sctx = xdbcreateXMLBOS(m_xctx, nodeid);
      direction = true;
   }

   public final void getNodeValueAsBinaryPushStream()
   {
      
      xdbgetNodeValueAsBinaryPushStreamNative(m_xctx, m_xob);
   }

   public void close()
      throws IOException
   {
      // Closing with no wrapped stream and no target node throws NullPointerException, as the
      // no-argument constructor sets neither.
      if (direction)
         xdbcloseBinaryOutputStream(m_xctx, m_sctx);
      else
         ostream.close();
   }

   public void write(byte[] b, int off, int len)
      throws IOException
   {
      // The native write is handed off, and any status it
      // returns is discarded.
      if (direction)
         xdbwriteBinaryOutputStream(m_xctx, m_sctx, b, off, len);
      else
         ostream.write(b, off, len);
   }

   /**
    * Single-byte writes are dropped in both modes, so anything relying on OutputStream's default
    * write(int) loses data.
    */
   public void write(int b)
   {
	// single bytes are ignored
   }

   public void flush()
      throws IOException
   {
      if (direction)
         xdbflushBinaryOutputStream(m_xctx, m_sctx);
      else
         ostream.flush();
   }

   private void throwIOException(int errno)
      throws IOException
   {
      String errnoStr = String.valueOf(errno);
      throw new IOException(errnoStr);
   }
}
