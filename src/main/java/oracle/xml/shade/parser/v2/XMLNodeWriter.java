package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;

/**
 * Writer that targets either a native node stream (after setTargetNode has
 * been called) or a wrapped Writer.
 */
class XMLNodeWriter extends Writer
{
   public final static int CONNTYPE_KPRB = 2;
   protected boolean isNodeSet;

   private long m_handle;
   private Connection m_conn;
   private long m_xctx;		// connection
   private long m_offset;
   private long m_sctx;		// native character output stream
   private long m_xob;
   private boolean direction;	// true once setTargetNode has been called
   private Writer writer;		// wrapped writer used when direction is false

   /**
    * Creates a native character output stream for the given node.
    */
   private native synchronized long xdbcreateXMLCOS(long ctx, long nodeid);
   private native synchronized int xdbwriteCharacterOutputStream(long ctx, long sctx, String buffer, int offset, int length);
   private native synchronized int xdbcloseCharacterOutputStream(long ctx, long sctx);
   private native synchronized int xdbflushCharacterOutputStream(long ctx, long sctx);


   private native synchronized void xdbreadNodeValueNative(long ctx, long xob);

   public XMLNodeWriter()
   {
      m_offset = 0;
      isNodeSet = false;
      direction = false;
   }

   public XMLNodeWriter(long xctx, long xob, Writer writerp)
   {
      m_xctx = xctx;
      direction = false;
      writer = writerp;
      m_xob = xob;
   }

   public final void readNodeValue()
   {
      xdbreadNodeValueNative(m_xctx, m_xob);
   }

   public final void    setTargetNode(long ctx, long nodeid)
   {
      m_xctx = ctx;
      m_sctx = xdbcreateXMLCOS(m_xctx, nodeid);
      direction = true;
   }

   public void close()
      throws IOException
   {
      // Closing with neither a wrapped writer nor a target node throws NullPointerException.
      if (direction)
         xdbcloseCharacterOutputStream(m_xctx, m_sctx);
      else
         writer.close();
   }

   public void write(char[] cbuf, int off, int len)
      throws IOException
   {
      // The char range is copied into a String so both modes take the same argument.
      String buffer = new String(cbuf, off, len);
      // The native write gets the String at m_offset, which stays zero, not at off; in this
      // overload the copied buffer already starts at the first requested character.
      if (direction)
         xdbwriteCharacterOutputStream(m_xctx, m_sctx, buffer, (int)m_offset, len);
      else
         writer.write(buffer, 0, len);
   }

   public void write(String buffer, int off, int len)
      throws IOException
   {
      // Here the caller's off is passed through in both modes, so writing starts at off in
      // buffer.
      if (direction)
         xdbwriteCharacterOutputStream(m_xctx, m_sctx, buffer, off, len);
      else
         writer.write(buffer, off, len);
   }

   public void flush()
      throws IOException
   {
      if (direction)
         xdbflushCharacterOutputStream(m_xctx, m_sctx);
      else
         writer.flush();
   }

   private void throwIOException(int errno)
      throws IOException
   {
      String errnoStr = String.valueOf(errno);
      throw new IOException(errnoStr);
   }
}
