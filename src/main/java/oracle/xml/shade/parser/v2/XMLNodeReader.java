package oracle.xml.shade.parser.v2;

import java.io.Reader;
import java.sql.Connection;

/**
 * Reader over the character content of a native node.
 */

class XMLNodeReader extends Reader
{
   public final static int CONNTYPE_KPRB = 2;
   private long m_handle;
   private Connection m_conn;
   private long m_xctx;		// connection
   /**
    * skip only adds to m_offset; the characters are consumed on the next read.
    */
   private long m_offset;		// characters still to be skipped before the next read
   private long m_sctx;		// native character input stream

   /**
    * Creates a native character input stream for the given node.
    */
   native long xdbcreateXMLCIS(long ctx, long nodeid);
   native int xdbreadCharacterInputStream(long ctx, long sctx, char[] chbuffer, int offset, int length, boolean direction);
   native int xdbcloseCharacterInputStream(long ctx, long sctx);

   public XMLNodeReader(long xctx, long xob)
   {
      m_xctx = xctx;
      m_offset = 0;

      m_sctx = xdbcreateXMLCIS(m_xctx, xob);
   }


   public void close()
   {
      xdbcloseCharacterInputStream(m_xctx, m_sctx);
   }
    
   public boolean markSupported()
   {
      return false;
   }


   public int read(char[] chbuffer, int offset, int length)
   {
      // Pending skipped characters are read into a throwaway buffer sized to the full skip count,
      // so a very large skip allocates that much memory and is cut down by the int cast.
      if(m_offset > 0)
      {
         char skipbuffer[] = new char[(int)m_offset];
         xdbreadCharacterInputStream(m_xctx, m_sctx, skipbuffer, 0, (int)m_offset, true);	// skip the chars.
         m_offset = 0;
      }
      return xdbreadCharacterInputStream(m_xctx, m_sctx, chbuffer, offset, length, true);
   }

   public long skip(long n)
   {
      // just set the offset.
      m_offset += n;
      // Reports all n characters as skipped without checking how many remain.
      return n;
   }
}
