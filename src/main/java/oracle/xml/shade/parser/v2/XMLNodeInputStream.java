package oracle.xml.shade.parser.v2;

import java.io.InputStream;

/**
 * Input stream over the binary content of a native node.
 */

class XMLNodeInputStream extends InputStream
{
   private long m_xctx;		// connection
   /**
    * skip only adds to m_offset; the bytes are consumed on the next read.
    */
   private long m_offset;		// bytes still to be skipped before the next read
   private long m_sctx;		// native binary input stream

   /**
    * Creates a native binary input stream for the given node.
    */
   native long xdbcreateXMLBIS(long ctx, long nodeid);
   native int xdbreadBinaryInputStream(long ctx, long sctx, byte[] buffer, int offset, int length, boolean direction);
   native int xdbcloseBinaryInputStream(long ctx, long sctx);

   public XMLNodeInputStream(long xctx, long xob)
   {
      m_xctx = xctx;
      m_offset = 0;

      m_sctx = xdbcreateXMLBIS(m_xctx, xob);
   }

   public void close()
   {
      xdbcloseBinaryInputStream(m_xctx, m_sctx);
   }

   public boolean markSupported()
   {
      return false;
   }

   public int read()
   {
      byte[] one = new byte[1];
      int n = read(one, 0, 1);
      if (n <= 0)
         return -1;
      return one[0] & 0xff;
   }

   public int read(byte[] buffer, int offset, int length)
   {
      // Pending skipped bytes are read into a throwaway buffer first.
      if (m_offset > 0)
      {
         byte skipbuffer[] = new byte[(int)m_offset];
         xdbreadBinaryInputStream(m_xctx, m_sctx, skipbuffer, 0, (int)m_offset, true);
         m_offset = 0;
      }
      return xdbreadBinaryInputStream(m_xctx, m_sctx, buffer, offset, length, true);
   }

   public long skip(long n)
   {
      if (n <= 0)
         return 0;
      m_offset += n;
      return n;
   }
}
