package oracle.xml.shade.fisupport;

import java.io.IOException;
import java.io.InputStream;

import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;

/**
 * A binary stream holding a document in Fast Infoset form. The document is
 * written through getWriteStream (for instance by a Fast Infoset SAX
 * serializer) and read back as infoset events through getFIInfosetReader.
 * The events are decoded once, when the first reader is asked for, and
 * shared by all readers of the stream.
 */
public class FIStream extends BinaryStream
{
  private FIEventStore events;

  public FIStream()
  {
    super();
  }

  /**
   * Returns a reader over the document in this stream, positioned before
   * its first event.
   */
  public InfosetReader getFIInfosetReader()
  {
    // Decoding under the stream lock means concurrent first readers decode once. Data written
    // after that is not seen by later readers.
    synchronized (this)
    {
      if (events == null)
        events = FIEventStore.decode(getReadStream());
    }
    return new FIInfosetReader(this, events);
  }

  public InfosetReader getInfosetReader()
  {
    return getFIInfosetReader();
  }

  /**
   * Returns an input stream over the pages of this stream, from the first.
   */
  InputStream getReadStream()
  {
    return new ReadStream();
  }

  /**
   * Reads the pages one after another. Each page is copied out of the page
   * cache, so the cache buffer is released at once.
   */
  class ReadStream extends InputStream
  {
    int    pageId = 0;
    byte[] page   = new byte[BUFSIZE];
    /**
     * pos starts at BUFSIZE so the first read loads page 0.
     */
    int    pos    = BUFSIZE;
    boolean eof   = false;

    private boolean fill()
    {
      if (eof)
        return false;
      if (pageId >= pagedio.size())
      {
        eof = true;
        return false;
      }
      byte[] buf = load(pageId, false);
      System.arraycopy(buf, 0, page, 0, Math.min(buf.length, BUFSIZE));
      // The cache buffer is released as soon as it is copied.
      unload(pageId, false, buf);
      pageId++;
      pos = 0;
      return true;
    }

    public int read() throws IOException
    {
      if (pos >= BUFSIZE && !fill())
        return -1;
      return page[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      // A zero-length read returns 0, even at the end, as InputStream requires.
      if (len == 0)
        return 0;
      if (pos >= BUFSIZE && !fill())
        return -1;
      // A read stops at the end of the current page; callers ask again for more.
      int n = Math.min(len, BUFSIZE - pos);
      System.arraycopy(page, pos, b, off, n);
      pos += n;
      return n;
    }
  }
}
