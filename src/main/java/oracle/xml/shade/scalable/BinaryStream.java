/*
 * Keeps binary document data in fixed-size pages behind a small pool of NBUFFERS page buffers,
 * over a pluggable PagedIO backend: in memory, a caller's byte array, a file, a JDBC Blob, or an
 * object or byte stream. Callers pin a page with load, which reuses a cached buffer or evicts one
 * (round-robin over unpinned slots, else least recently loaded), writes back the victim if dirty
 * and reads the page in; unload releases the pin. Sequential output goes through the shared
 * wriBuf, either directly or through WriteStream, and is appended to the backend one page at a
 * time by the flushWriBuffer methods. The backend can only be swapped while no readers are
 * registered. newInstance picks a format-specific subclass by name.
 */
package oracle.xml.shade.scalable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import oracle.xml.shade.binxml.BinXMLException;
import oracle.xml.shade.binxml.BinXMLProcessorFactory;
import oracle.xml.shade.binxml.BinXMLProcessorImpl;
import oracle.xml.shade.binxml.BinXMLStreamImpl;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.fisupport.FIStream;
import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.xti.XTIProcessor;

public class BinaryStream
{
  /**
   * Number of 1024-entry sections in reversePageIds; 128 sections cover page ids 0 to 131071
   * before load has to grow the table.
   */
  private int pidSize                   = 128;//(1024 * pidSize) page ids

  /**
   * Every page read and write goes through this backend; the set* methods replace it, and it
   * starts as a MemoryPagedIO.
   */
  protected PagedIO pagedio;
  /**
   * Page contents, indexed by buffer slot; bufCount and bufUpdated use the same slot index.
   */
  private byte[][]  bufArray;
  /**
   * Pin count per slot: load adds one and unload takes one away; replacement prefers slots at
   * zero.
   */
  private int[]     bufCount;
  /**
   * Dirty flag per slot: a dirty buffer is written back to its page before the slot is reused.
   */
  private boolean[] bufUpdated;
  /**
   * Single BUFSIZE staging page for sequential writes; it is separate from the page pool and
   * shared by every WriteStream.
   */
  private byte[]    wriBuf;

  /**
   * Maps a page id to its buffer slot in two levels: section id>>10, entry id&0x3FF, with -1
   * meaning not cached; sections are allocated lazily.
   */
  private int[][]   reversePageIds;
  /**
   * Inverse of reversePageIds: the page id held by each slot, or -1 for a free slot.
   */
  private int[]     pageIds;
  /**
   * Holds the pageTickCnt value from the last load of each slot, or -1 for an empty slot.
   */
  private int[]     pageTicks;   //To track most recently used pages

  /**
   * Counter that goes up on every load, so a higher tick marks a more recently used slot.
   */
  private int       pageTickCnt;
  /**
   * Round-robin cursor for getReplacementBuf1; it always stays within 0..NBUFFERS-1.
   */
  private int       pageOrderIdx; 

  /*
   * Meta data
   */
  private DTD           dtd;
  /**
   * XML declaration values; they are only stored and returned here.
   */
  private String        version,  encoding,  standalone;
  private String        systemId;
  private Vector        typelist;

  /*
   * Instance related
   */
  protected Vector  readers;
  /**
   * writer and updated are shared with subclasses; updated means wriBuf may hold bytes that
   * flush() still has to write.
   */
  protected boolean writer;  
  protected boolean updated;
  /**
   * When true, load does not write back dirty buffers when it evicts them.
   */
  protected boolean readOnly = false;

  /**
   * True once a PageManager has been installed; it makes isSeekSupported report true even on
   * stream backends.
   */
  private boolean pgmSet;

  /**
   * Must be a power of two, because getReplacementBuf1 wraps with & (NBUFFERS-1); the pool arrays
   * are sized from it at construction, so it must not change while instances exist.
   */
  public static int NBUFFERS = 64;
  /**
   * Page size in bytes; FilePagedIO computes its remainder with & (BUFSIZE-1), so it must also be
   * a power of two.
   */
  public static int BUFSIZE  = 4096;

  //scalability options: access modes  
  public static final String BINARY_FORMAT = 
              "oracle.xml.shade.scalable.binary_format";
  /**
   * Format names accepted by newInstance, compared with exact string equality.
   */
  public static final String XDK_CXML      = "XDK_CXML_BINARY";
  public static final String XDB_BINXML    = "XDB_BINXML_BINARY";
  public static final String SUN_FI        = "SUN_FASTINFOSET_BINARY";
  public static final String XDK_XTI       = "XDK_XTI_BINARY";

  /**
   * Used by setFiles to build its error message.
   */
  XMLError  err = new XMLError();
  
  /**
   * Only section 0 of reversePageIds is allocated up front; every slot starts free, with page id
   * and tick set to -1.
   */
  public BinaryStream()
  {
    wriBuf     = new byte[BUFSIZE];

    bufArray   = new byte[NBUFFERS][];
    bufCount   = new int[NBUFFERS];
    bufUpdated = new boolean[NBUFFERS];
    pageIds    = new int[NBUFFERS];

    reversePageIds = new int[pidSize][];
    reversePageIds[0] = new int[1024];
    for(int i = 0; i < 1024; i++)
      reversePageIds[0][i] = -1;

    pageTicks   = new int[NBUFFERS];
    pageTickCnt = 0;
    pageOrderIdx= 0;

    for(int i = 0; i < NBUFFERS; i++)
    {
      pageIds[i]  = -1;
      pageTicks[i]= -1;
    }

    // Default backend: pages live in a list in memory until another backend is set.
    pagedio = new MemoryPagedIO();

    typelist= new Vector();
    readers = new Vector(); 
    writer  = false;
    pgmSet  = false;
    dtd     = new DTD();
  }

  /**
   * A null format throws NullPointerException at format.equals, and an unknown name throws
   * IllegalArgumentException; for XDB_BINXML the result is null if the processor cannot be
   * created.
   */
  public static BinaryStream newInstance(String format)
  {
    BinaryStream fs = null;
      
    if (format.equals(XDK_CXML))
    {
      fs = new CXMLStream();
    }
    else if (format.equals(XDB_BINXML))
    {
      try
      {
        //use Binary XML Impl to create stream 
        new BinXMLProcessorFactory();
        fs = (BinXMLStreamImpl)((BinXMLProcessorImpl)
                BinXMLProcessorFactory.createProcessor()).createBinXMLStream();
      }
      catch (BinXMLException e) 
      {
        //stream stays null
      }
    }
    else if (format.equals(SUN_FI))
    {
      fs = new FIStream();
    }
    else if (format.equals(XDK_XTI))
    {
      fs = new XTIProcessor().createXTIStream();
    }
    else throw new IllegalArgumentException(format);

    return fs;
  }

  /**
   * The base stream provides no reader and returns null.
   */
  public InfosetReader getInfosetReader()
  {
    return null;
  }

  public ContentManager getContentManager()
  {
    return null;
  }

  public void setDTD(DTD ddtd)
  {
    this.dtd = ddtd;
  }

  public DTD getDTD()
  {
    return this.dtd;
  }

  public void setEncoding(String enc)
  {
    this.encoding = enc;
  }

  public String getEncoding()
  {
    return this.encoding;
  }

  public void setStandalone(String alone)
  {
    this.standalone = alone;
  }

  public String getStandalone()
  {
    return this.standalone;
  }

  public void setVersion(String ver)
  {
    this.version = ver;
  }

  /**
   * Get the list of Types in the stream.
   */
  public Vector getTypeList()
  {
    return typelist;
  }

  /**
   * @return true if this stream supports the seek api
   */
  public boolean isSeekSupported()
  {
    if (pgmSet || 
        (!(pagedio instanceof StreamPagedIO) && 
         !(pagedio instanceof ObjectPagedIO)))
      return true;

    return false;
  }

  /**
   * Copy the content from the given bstream
   */
  public boolean copyBytes(BinaryStream bstream) throws IOException
  {
    // Works only when the source is backed by a byte array and this backend exposes an
    // OutputStream (stream or blob backends); otherwise it returns false without writing anything.
    // The whole source array is written, including any unused tail.
    byte[] data = bstream.getByteArray();
    if (data == null)
      return false;

    OutputStream os = pagedio.getOutputStream();
    if (os == null)
      return false;

    os.write(data);
    os.flush();

    return true;
  }

  /**
   * Set the current ObjectOutput
   */
  public void setObjectOutput(ObjectOutput oos)
  {
    // Swapping backends is refused while readers are registered, because their cached positions
    // would refer to the old data.
    if (readers.size() > 0)
      throw new RuntimeException();

    // An existing ObjectPagedIO is reused, so an input, output or PageManager set earlier is kept.
    if (! (pagedio instanceof ObjectPagedIO))
      pagedio = new ObjectPagedIO();

    ((ObjectPagedIO)pagedio).setObjectOutput(oos);
  }

  /**
   * Set the current ObjectInput
   */
  public void setObjectInput(ObjectInput ois)
  {
    if (readers.size() > 0)
      throw new RuntimeException();

    if (! (pagedio instanceof ObjectPagedIO))
      pagedio = new ObjectPagedIO();

    ((ObjectPagedIO)pagedio).setObjectInput(ois);
  }

  /**
   * Return the current ObjectOutput
   */
  public ObjectOutput getObjectOutput()
  {
    if (pagedio instanceof ObjectPagedIO)
      return ((ObjectPagedIO)pagedio).getObjectOutput();
    return null;
  }

  /**
   * Return the current ObjectInput
   */
  public ObjectInput getObjectInput()
  {
    if (pagedio instanceof ObjectPagedIO)
      return ((ObjectPagedIO)pagedio).getObjectInput();
    return null;
  }

  public String getVersion()
  {
    return version;
  }

  /**
   * Set the current OutputStream
   */
  public void setOutputStream(OutputStream os)
  {
    if (readers.size() > 0)
      throw new RuntimeException();

    if (! (pagedio instanceof StreamPagedIO))
      pagedio = new StreamPagedIO();

    ((StreamPagedIO)pagedio).setOutputStream(os);
  }

  /**
   * Set the current Blob
   */
  public void setBlob(Blob blob) throws IOException
  {
    if (readers.size() > 0)
      throw new RuntimeException();

    // Blob and File always get a fresh backend; the page sizes are computed from the current
    // length.
    pagedio = new BlobPagedIO(blob);
  }

  /**
   * Set the current File
   */
  public void setFile(File file) throws IOException
  {
    if (readers.size() > 0)
      throw new RuntimeException();

    pagedio = new FilePagedIO(file);
  }

  /**
   * Always fails: it records error 36002 and throws it as a RuntimeException.
   */
  public void setFiles(File doc, File schema) throws IOException
  {
    err.error0(36002, 1);
    throw new RuntimeException(err.getMessage0(36002));
  }

  /**
   * Set the current InputStream
   */
  public void setInputStream(InputStream is)
  {
    if (readers.size() > 0)
      throw new RuntimeException();

    if (! (pagedio instanceof StreamPagedIO))
      pagedio = new StreamPagedIO();

    ((StreamPagedIO)pagedio).setInputStream(is);
  }

  /**
   * Set the current byte array
   */
  public void setByteArray(byte[] backingStore)
  {
    // Unlike the other setters, it does not check for registered readers.
    pagedio = new ArrayPagedIO(backingStore);
  }

  /**
   * Get the underlying byte array
   */
  public byte[] getByteArray()
  {
    // Returns the backing array itself, so later writes through the backend show up in it.
    if (pagedio instanceof ArrayPagedIO)
      return ((ArrayPagedIO)pagedio).data;

    return null;
  }

  /**
   * Set a PageManager to aid buffer management
   */
  public void setPageManager(PageManager pageMgr)
  {
    // Setting a manager on the in-memory backend first replaces it with an empty StreamPagedIO, so
    // pages held in memory are dropped. Only the first call has any effect, and file, blob and
    // array backends ignore the call.
    if (pagedio instanceof MemoryPagedIO)
    {
      pagedio = new StreamPagedIO();
    }

    if (!pgmSet && 
        (pagedio instanceof StreamPagedIO || 
         pagedio instanceof ObjectPagedIO))
    {
      if (pagedio instanceof StreamPagedIO)
        ((StreamPagedIO)pagedio).setPageManager(pageMgr);
      else
        ((ObjectPagedIO)pagedio).setPageManager(pageMgr);
      pgmSet = true;
    } 
  }

  /**
   * Forgets every cached page without writing back dirty buffers, so unflushed page changes are
   * lost.
   */
  public void resetBuffer()
  {
    for(int i = 0; i < NBUFFERS; i++)
    {
      int id = pageIds[i];
      if (id >= 0)
      {
        bufArray[i]  = null;
        bufUpdated[i] = false;
        bufCount[i]  = 0;
        pageTicks[i] = -1;
        pageIds[i]   = -1;
        reversePageIds[id>>10][id&0x03FF] = -1;
      }
    }
  }

  /**
   * Scans slots round-robin from pageOrderIdx for one with pin count zero, leaving the cursor just
   * past the chosen slot so that successive loads spread across the pool. If a full circle finds
   * only pinned slots, it falls back to the least recently loaded slot.
   */
  int getReplacementBuf1()
  {
    int initIdx = pageOrderIdx; 
    do
    {
      int i = pageOrderIdx;
      // The mask wraps the cursor, e.g. with 64 buffers 63 becomes 0.
      pageOrderIdx = (pageOrderIdx+1) & (NBUFFERS-1);
      if (bufCount[i] == 0)
        return i;
      if (pageOrderIdx == initIdx)
        return getReplacementBuf2();
    } while(pageOrderIdx != initIdx);
    return getReplacementBuf2();
  }

  /**
   * Picks the slot with the smallest tick below pageTickCnt, so empty slots (tick -1) come first.
   * Pin counts are ignored, and a pinned slot can be chosen. Loaded slots all have distinct ticks,
   * so with more than one buffer a candidate always exists; -1 is returned only if none is found.
   */
  int getReplacementBuf2()
  {
    int replbuf  = -1;
    int leastcnt = pageTickCnt;

    for(int i = 0; i < NBUFFERS; i++)
    {
      if (pageTicks[i] < leastcnt)
      {
        replbuf  = i;
        leastcnt = pageTicks[i];
      }
    }

    return replbuf;
  }

  /**
   * Allocates a section filled with -1 on first touch; the section index must already be below
   * pidSize, which load ensures by growing the table first.
   */
  int getBufferId(int pageId)
  {
    int secId = pageId/1024;
    if (reversePageIds[secId] == null)
    {
      reversePageIds[secId] = new int[1024];
      for(int i  = 0; i < 1024; i++)
        reversePageIds[secId][i] = -1;
    }

    return reversePageIds[secId][pageId&0x03FF];
  }

  /**
   * Same lazy section allocation as getBufferId, then records the slot for the page.
   */
  void setBufferId(int pageId, int bufferId)
  {
    int secId = pageId/1024;
    if (reversePageIds[secId] == null)
    {
      reversePageIds[secId] = new int[1024];
      for(int i  = 0; i < 1024; i++)
        reversePageIds[secId][i] = -1;
    }

    reversePageIds[secId][pageId&0x03FF] = bufferId;
  }

  public byte[] load(int pageId, boolean forWrite)
  {
    return load(pageId, BUFSIZE, forWrite);
  }

  /**
   * On a hit, the cached array is returned and pinned once more. On a miss, a slot is evicted and
   * the page is read in, unless it lies at or past the backend's end, which is allowed only for
   * writes. bufSize is used only when a new array is allocated; a reused array keeps its old
   * length.
   */
  public byte[] load(int pageId, int bufSize, boolean forWrite)
  {
    synchronized(bufArray)
    {
      // dynamically double pid size for pages beyond the current range
      if(pageId >= pidSize*1024)
      {
        int tmppidSize = pidSize;
        int candidatePidSize = pageId/1024;
        while(candidatePidSize >= pidSize)
          pidSize *= 2;

       //Allocate the larger array and copy
       int[][]tempPids = reversePageIds;
       reversePageIds      = new int[pidSize][];
       System.arraycopy(tempPids,0,reversePageIds,0,tmppidSize);
      }
   
      try
      {

      //Check for concrete page number
      int bufId = getBufferId(pageId);
      if (bufId != -1)
      {
        pageTicks[bufId] = ++pageTickCnt;
        bufCount[bufId]++;
        if (forWrite)
          bufUpdated[bufId] = true;
        return bufArray[bufId];
      }

      //pick a buffer to replace
      bufId = getReplacementBuf1();

      //write back a modified buffer before reusing it
      if (!this.readOnly && bufArray[bufId] != null && 
          bufUpdated[bufId])
      {
        flushBuffer(bufArray[bufId], 
                      pageIds[bufId], 
                      bufArray[bufId].length);
      }
      //reallocate if empty or still in use
      if (bufArray[bufId] == null || bufCount[bufId] > 0)
        bufArray[bufId] = new byte[bufSize];
  
      // Reading a page that does not exist fails; writing may create a page just past the end.
      if (!forWrite && pageId >= pagedio.size())
        throw new IllegalArgumentException("Invalid Page IO size!!!");

      byte[] rdbuf = bufArray[bufId];
     
      //Remove earlier Id for this buffer
      int oldPageId = pageIds[bufId];
      // Unmap the victim's previous page so a later load of it misses instead of returning this
      // slot.
      if (oldPageId != -1)
        reversePageIds[oldPageId>>10][oldPageId&0x03FF] = -1;

      //Add new id
      reversePageIds[pageId>>10][pageId&0x03FF] = bufId;
      pageIds[bufId] = pageId;
      
      //Update count
      pageTicks[bufId] = ++pageTickCnt;
      bufCount[bufId]  = 1;
      if (forWrite)
        bufUpdated[bufId] = true;
      else
        bufUpdated[bufId] = false;

      //read pages only if it has been flushed
      if (pageId < pagedio.size())
      {
        pagedio.seek(pageId);
        pagedio.read(rdbuf);
      }
      
      return rdbuf;

      }
      catch(IOException e)
      {
        RuntimeException rte = new RuntimeException(e);
        throw rte;
      }
    
    }
  }

  public void unload(int pageId, boolean writeBack, byte[] data)
  {
    synchronized(bufArray)
    {
      int bufId = getBufferId(pageId);
  
      if (bufId < 0 || bufArray[bufId] == data)
      {
        if (bufId >= 0)
        {
          bufCount[bufId]--;
        }
      }
    }
  }

  /**
   * Marks the stream updated so that flush() will write wriBuf as a full page.
   */
  public byte[] getWriteBuffer()
  {
    updated = true;
    return wriBuf;
  }

  /**
   * Each call returns a new stream with its own index starting at 0, but all of them fill the same
   * wriBuf.
   */
  public OutputStream getWriteStream()
  {
    updated = true;

    return new WriteStream();
  }

  /**
   * Fills wriBuf and appends it as a full page once it is full. A full buffer is written only when
   * the next byte arrives, so a buffer filled exactly at the end is written by flush().
   */
  class WriteStream extends OutputStream
  {
    int index = 0;

    /**
     * Example: index 4000 and 200 bytes: 96 bytes fill the page, the loop flushes and resets
     * index, then 104 bytes go into the new page.
     */
    public void write(byte[] b) throws IOException
    {
      int len = b.length;
      int bh = 0, bl = 0;
      while(len > 0) 
      {
        if (index == BUFSIZE) 
        {
          flushWriBuffer();  
          index = 0;
        }
        bh = BUFSIZE-index;
        bh = (bh > len)? len : bh;
        len -= bh;
        System.arraycopy(b, bl, wriBuf, index, bh);
        index += bh;
        bl += bh;
      }
    }

    public void write(byte[] b, int off,int len) throws IOException
    {
      int bh = 0, bl = off;
      while(len > 0) 
      {
        if (index == BUFSIZE) 
        {
          flushWriBuffer();  
          index = 0;
        }
        bh = BUFSIZE-index;
        bh = (bh > len)? len : bh;
        len -= bh;
        System.arraycopy(b, bl, wriBuf, index, bh);
        index += bh;
        bl += bh;
      }
    }

    public void write(int b) throws IOException
    {
      if (index == BUFSIZE) 
      {
        flushWriBuffer();  
        index = 0;
      }
      wriBuf[index++] = (byte)b;
    }

    /**
     * Appends the partial page of index bytes; index is not reset, so later writes continue in the
     * same buffer.
     */
    public void flush() throws IOException
    {
      flushWriBuffer(index);
    }
  }

  /**
   * Writes back every dirty slot to its page; bufUpdated is left set, so a later eviction writes
   * those pages again.
   */
  protected void flushAllPagesInMemory() throws IOException
  {
    synchronized(bufArray)
    {
      for(int i = 0; i < NBUFFERS; i++)
      {
        if (bufUpdated[i])
        {
          flushBuffer(bufArray[i], pageIds[i], bufArray[i].length);
        }
      }
    }
  }

  /**
   * Appends a full BUFSIZE page at the backend's sequential position and leaves updated unchanged.
   */
  public void flushWriBuffer() throws IOException
  {
    pagedio.write(wriBuf);
  }

  /**
   * ofs is a byte count: the first ofs bytes of wriBuf are appended as a page.
   */
  public void flushWriBuffer(int ofs) throws IOException
  {
    pagedio.write(wriBuf, ofs);
    updated = false;
  }

  public void flushBuffer(byte[] buf, int ofs) throws IOException
  {
    pagedio.write(buf, ofs);
    updated = false;
  }

  /**
   * Random-access write of nbytes to page number ofs; it sets updated, so the next flush() also
   * appends wriBuf.
   */
  public void flushBuffer(byte[] buf, int ofs, int nbytes) throws IOException
  {
    pagedio.write(buf, ofs, nbytes);
    updated = true;
  }

  /**
   * If wriBuf may hold data it is appended as a full page, whatever its fill, and then the backend
   * is flushed.
   */
  public void flush() throws IOException
  {
    if (updated)
      pagedio.write(wriBuf);

    updated = false;
    pagedio.flush();
  }

  /**
   * Rewinds to page 0; on a stream backend without a manager this throws once any page has been
   * read.
   */
  public void reset()
  {
    synchronized(bufArray)
    {
      pagedio.seek(0);
    }
  }

  public void setSystemId(String url)
  {
    systemId = url;
  }

  public String getSystemId()
  {
    return systemId;
  }

  /**
   * Backend IOExceptions become RuntimeException here, while closeAll passes them on.
   */
  public void close()
  {
    synchronized(bufArray)
    {
      try
      {
        pagedio.close();
      }
      catch(IOException e) 
      {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Unlike close, stream backends also close their underlying input and output streams here.
   */
  public void closeAll() throws IOException
  {
    synchronized(bufArray)
    {
      pagedio.closeAll();
    }
  }

  /**
   * Paged io interface with seek support
   */
  public static interface PagedIO
  {
    /**
     * Read a page. Returns the number of bytes read
     */
    public int       read(byte[] data)                    throws IOException;
    /**
     * write(data) appends one full page at the sequential position; write(data, pos) appends the
     * first pos bytes as a page; write(data, page, nbytes) addresses a page number directly.
     */
    public void      write(byte[] data)                   throws IOException;
    public void      write(byte[] data, int pos)           throws IOException;
    public void      write(byte[] data, int page, int nbytes) throws IOException;
    /**
     * Sets the page that the next read returns; size() is a count of pages, not bytes.
     */
    public void      seek(int pagenum);
    public OutputStream getOutputStream()                 throws IOException;
    public int       size();
    public void      flush();
    public void      close()                              throws IOException;
    public void      closeAll()                           throws IOException;
  }

  /**
   * Provide seek support over a File.
   */
  public static class FilePagedIO implements PagedIO  
  {
    /**
     * The file is opened "rw", so a missing file is created; sz is the page count and offset the
     * current page.
     */
    RandomAccessFile file;
    int sz, offset;

    public FilePagedIO(File file) throws IOException 
    {
      this.file = new RandomAccessFile(file,"rw");
      long len  = this.file.length();
      // Ceiling division: a 10000-byte file with 4096-byte pages gives 2 full pages plus a
      // 1808-byte remainder, so sz is 3.
      sz = (int)(len/BUFSIZE);
      if ((len & (BUFSIZE-1)) != 0)
        sz++;
    }

    public void close() throws IOException
    {
      file.close();
    }

    public void closeAll() throws IOException
    {
      file.close();
    }

    public OutputStream getOutputStream() throws IOException
    {
      return null;
    }

    public void seek(int blocknum)
    {
      try
      {
        offset = blocknum;
        // The long cast keeps offsets past 2 GB from overflowing int.
        file.seek(((long)blocknum)*BUFSIZE);
      }
      catch(IOException e)
      {
        RuntimeException rte = new RuntimeException(e);
        rte.initCause(e);
        throw rte;
      }
    }

    public int size()
    {
      return sz;
    }

    /**
     * Loops because RandomAccessFile.read may return fewer bytes than asked; it stops at end of
     * file and returns the bytes read, leaving the rest of data untouched.
     */
    public int read(byte[] data) throws IOException 
    {
      int start = 0;
      int len   = data.length;

      while (len != 0 ) 
      {
        int count = file.read(data, start, len);
        if (count == -1) 
          break;
          
        len -= count;
        start += count;
      }

      return start;
    }

    /**
     * Writes at the current file pointer; sz and offset advance only when appending the page at
     * the end, not when overwriting an earlier page.
     */
    public void write(byte[] data) throws IOException 
    {
      file.write(data);
      if (offset == sz)
      {
        offset++;
        sz++;
      }
    }

    public void write(byte[] data, int current) throws IOException 
    {
      file.write(data, 0, current);
      if (offset == sz)
      {
        offset++;
        sz++;
      }
    }

    /**
     * Extends the file so the page start exists, writes, and recomputes sz from the new length.
     * Example: page 5 starts at 20480; after 4096 bytes the length is 24576, so sz is 6.
     */
    public void write(byte[] data, int blocknum, int nbytes) throws IOException 
    {
      long loffset;
      loffset = ((long)BUFSIZE)*blocknum;
      if (loffset >= this.file.length())
      {
        this.file.setLength(loffset + 1);
      }
      this.file.seek(loffset);
      this.file.write(data,0,nbytes);

      long len  = this.file.length();
      sz = (int)(len/BUFSIZE);
      if ((len & (BUFSIZE-1)) != 0)
        sz++;
    }

    /**
     * RandomAccessFile writes go straight to the file, so nothing is buffered here.
     */
    public  void flush() 
    {
    }

  }

  /**
   * Reads use blob.getBytes, with 1-based positions, per page; all writes share one OutputStream
   * opened on first use.
   */
  static class BlobPagedIO implements PagedIO
  {
    Blob blob;
    OutputStream os;
    int  offset;
    int  sz;

    BlobPagedIO(Blob blob) throws IOException
    {
      try
      {
        this.blob = blob;
        long len  = blob.length();
        // Same ceiling page count as FilePagedIO, using % instead of a mask.
        sz = (int)(len/BUFSIZE);
        if ((len % BUFSIZE) != 0)
          sz++;
      }
      catch(SQLException e)
      {
        IOException ioe = new IOException(e.getMessage());
        ioe.initCause(e);
        throw ioe;
      }
    }

    /**
     * Dropping the stream makes the next write open a new one.
     */
    public void close() throws IOException
    {
      if (os != null)
        os.close();
      os = null;
    }

    public void closeAll() throws IOException
    {
      close();
    }

    public OutputStream getOutputStream() throws IOException
    {
      if (os == null)
      {
        try
        {
          // The stream is opened once and reused, so later writes follow on from earlier ones.
          os = blob.setBinaryStream(0);
        }
        catch(SQLException e)
        {
          IOException ioe = new IOException(e.getMessage());
          ioe.initCause(e);
          throw ioe;
        }
      }
      return os;
    }

    public void seek(int blocknum)
    {
      offset = blocknum;
    }

    public int size()
    {
      return sz;
    }

    /**
     * offset is 0-based, so getBytes gets start+1. Example: blob length 10000, sz 3, offset 2:
     * start 8192, and buflen is trimmed to 1808. Each read advances offset.
     */
    public int read(byte[] data) throws IOException
    {
      try
      {  
        int start  = offset*BUFSIZE;
        int buflen = data.length;
        //the last page may be shorter
        if (offset == sz - 1)
        {
          int len = (int)blob.length();
          if (start + buflen > len)
            buflen = len - start;
        }
        System.arraycopy(blob.getBytes(start+1,buflen), 0, data, 0, buflen);
        offset++;
        return buflen;
      }
      catch(SQLException e)
      {
        IOException ioe = new IOException(e.getMessage());
        ioe.initCause(e);
        throw ioe;
      }
    }

    /**
     * Writes exactly BUFSIZE bytes, one at a time, and counts one more page.
     */
    public void write(byte[] buf) throws IOException 
    {
      if (os == null)
      {
        try
        {
          os = blob.setBinaryStream(0);
        }
        catch(SQLException e)
        {
          IOException ioe = new IOException(e.getMessage());
          ioe.initCause(e);
          throw ioe;
        }
      }
      for(int i = 0; i < BUFSIZE; i++)
        os.write(buf[i]);
      sz++;
    }

    public void write(byte[] buf, int current) throws IOException
    {
      if (os == null)
      {
        try
        {
          os = blob.setBinaryStream(0);
        }
        catch(SQLException e)
        {
          IOException ioe = new IOException(e.getMessage());
          ioe.initCause(e);
          throw ioe;
        }
      }
      for(int i = 0; i < current; i++)
        os.write(buf[i]);
      sz++;
    }

    /**
     * bufnum only positions a newly opened stream; if one is already open, the bytes follow
     * whatever was written before, and sz is not changed.
     */
    public void write(byte[] buf, int bufnum, int nbytes) throws IOException
    {
      if (os == null)
      {
        try
        {
          os = blob.setBinaryStream(bufnum*BUFSIZE);
        }
        catch(SQLException e)
        {
          IOException ioe = new IOException(e.getMessage());
          ioe.initCause(e);
          throw ioe;
        }
      }
      for(int i = 0; i < nbytes; i++)
        os.write(buf[i]);
    }

    /**
     * Flush failures are ignored.
     */
    public void flush()
    {
      try
      {
        if (os != null)
          os.flush();
      }
      catch(IOException e) {}
    }
  }

  /**
   * Each page is its own BUFSIZE array at list index equal to its page number; seekBuf is the read
   * cursor, and sequential writes append whatever seekBuf is.
   */
  static class MemoryPagedIO implements PagedIO
  {
    ArrayList buffers;
    int       seekBuf;

    MemoryPagedIO()
    {
      buffers    = new ArrayList();
    }

    public void close() throws IOException
    {
    }

    public void closeAll() throws IOException
    {
    }

    public OutputStream getOutputStream() throws IOException
    {
      return null;
    }

    public void seek(int blocknum)
    {
      seekBuf = blocknum;
    }

    public int       size() //number of pages
    {
      return buffers.size();
    }

    /**
     * Copies BUFSIZE bytes per page until data is filled, advancing the cursor, so data's length
     * is expected to be a multiple of BUFSIZE.
     */
    public int read(byte[] data) throws IOException 
    {
      if (buffers == null)
        return -1;
      
      int len  = data.length;
      int loff = 0; 

      while(len > 0)
      {
        System.arraycopy((byte[])buffers.get(seekBuf), 0, data, loff, BUFSIZE);
        seekBuf++;
        len -= BUFSIZE;
        loff += BUFSIZE;
      }

      return loff;
    }

    /**
     * Stores a copy, so later changes to the caller's buffer do not alter the stored page.
     */
    public void write(byte[] data) throws IOException 
    {
      byte[] buf = new byte[BUFSIZE];
      System.arraycopy(data, 0, buf, 0, BUFSIZE);
      buffers.add(buf);
    }

    /**
     * Bytes past current stay zero in the stored page.
     */
    public void write(byte[] data, int current) throws IOException 
    {
      byte[] buf = new byte[BUFSIZE];
      System.arraycopy(data, 0, buf, 0, current);
      buffers.add(buf);
    }

    /**
     * Stores nbytes as whole pages from blocknum on; each step copies BUFSIZE bytes, so data must
     * hold nbytes rounded up to a page. Missing pages in between become null: with 2 pages and
     * blocknum 5, entries 2 to 4 are null and page 5 is added.
     */
    public void write(byte[] data, int blocknum, int nbytes) throws IOException 
    {
      byte[] buf = null;
      int l = 0;

      while (nbytes > 0)
      {
        //create new page;
        buf = new byte[BUFSIZE];

        //copy pagesize amt of data 
        System.arraycopy(data,l,buf,0,BUFSIZE); 
        l += BUFSIZE;
        nbytes -= BUFSIZE;

        //Storing in arraylist, maintain blocknum with actual list
        if (buffers.size() <= blocknum)
        {
          while(buffers.size() < blocknum)
            buffers.add(null);
          buffers.add(buf);
        }
        else
        {
          //override
          buffers.set(blocknum, buf);
        }
        blocknum++;
      }
    }

    public  void flush() 
    {
    }
  }

  /**
   * Reads and writes directly in the caller's array, with separate byte offsets readPos and
   * wriPos; size is fixed at construction and never grows.
   */
  static class ArrayPagedIO implements PagedIO
  {
    byte[] data;
    int    readPos = 0, wriPos = 0;
    int    size;

    ArrayPagedIO(byte[] data)
    {
      this.data = data;
      // Ceiling page count, e.g. 10000 bytes gives 3 pages.
      size = this.data.length/BUFSIZE;
      if (this.data.length % BUFSIZE != 0)
        size++;
    }

    public void close() throws IOException
    {
    }

    public void closeAll() throws IOException
    {
    }

    public OutputStream getOutputStream() throws IOException
    {
      return null;
    }

    /**
     * Moves only the read position; sequential writes keep going from wriPos.
     */
    public void seek(int blocknum)
    {
      readPos = blocknum*BUFSIZE;
    }

    public int       size() //number of pages
    {
      return size;
    }

    /**
     * Returns -1 at the end; the last page may be short, e.g. length 10000 at readPos 8192 copies
     * 1808 bytes.
     */
    public int read(byte[] bdata) throws IOException 
    {
      if (data == null || readPos >= data.length)
        return -1;

      int len = BUFSIZE;
      if (readPos + len  > data.length)
      {
        len = (data.length - readPos);
      }
      
      System.arraycopy(data, readPos, bdata, 0, len);
      readPos += len;

      return len;
    }

    /**
     * Writing past the end of the array throws from System.arraycopy, since the array is never
     * resized.
     */
    public void write(byte[] bdata) throws IOException 
    {
      System.arraycopy(bdata, 0, data, wriPos, BUFSIZE);
      wriPos += BUFSIZE;
    }

    public void write(byte[] bdata, int current) throws IOException 
    {
      System.arraycopy(bdata, 0, data, wriPos, current);
      wriPos += current;
    }

    public void write(byte[] bdata, int page, int nbytes) throws IOException 
    {
      // The page number offsets into the destination array, and wriPos does not
      // advance.
      System.arraycopy(bdata, 0, data, page*BUFSIZE, nbytes);
    }

    public  void flush() 
    {
    }
  }

  /**
   * Page io over ObjectOutputStream. The seek is supported over
   * streams only with pagemanager set
   */
  static class ObjectPagedIO implements PagedIO
  { 
    /**
     * streamPos counts pages consumed from the input, and seekPos is the next page to return. With
     * a PageManager, every page read or written is also stored and its id kept in pageIdList by
     * index, which allows seeking backward.
     */
    ObjectOutput oos;
    ObjectInput  ois;
    PageManager  pageMgr;
    ArrayList    pageIdList;
    int          streamPos;
    int          seekPos;

    /**
     * Set the current ObjectOutput
     */
    public void setObjectOutput(ObjectOutput oos)
    {
      this.oos = oos;
    }

    /**
     * Set the current ObjectInput
     */
    public void setObjectInput(ObjectInput ois)
    {
      this.ois = ois;
    }

    /**
     * get the current ObjectOutput
     */
    public ObjectOutput getObjectOutput()
    {
      return oos;
    }

    /** 
     * get the current ObjectInput
     */
    public ObjectInput  getObjectInput()
    {
      return ois;
    }

    public OutputStream getOutputStream() throws IOException
    {
      return null;
    }

    /**
     * Set a pagemanager used for managing data written to the stream.
     * This enables seek but at the cost of storage size 
     */
    public void setPageManager(PageManager pageMgr)
    {
      this.pageMgr   = pageMgr;
      // Starts a new id list, so ids recorded before are no longer tracked.
      pageIdList = new ArrayList();
    }
  
    /**
     * Reads pages from the input until the one at seekPos, storing each in the manager if present;
     * without a manager, skipped pages are discarded. Example: streamPos 0 and seek(2) read pages
     * 0, 1 and 2, then return page 2. A page already passed is fetched from the manager instead.
     */
    public int read(byte[] buf) throws IOException
    {
      while(seekPos >= streamPos && ois != null)
      {
        //read on ObjectInput
        int len  = 0, l = 0;
        int left = BUFSIZE;
        while(left != 0)
        {
          l = ois.read(buf, len, left);
          if (l == -1)
            break;
          left -= l;
          len += l;
        }
        // streamPos advances even when the input is exhausted and len is 0.
        streamPos++;
  
        //write to pagemanager if present
        PageManager.PageId pid = null;
        if (pageMgr != null)
        {
          pid = pageMgr.writePage(buf, 0, len);
          pageIdList.add(pid);
        }

        //If seek pos is reached then no need to read further
        if (seekPos == streamPos - 1)
        {
          seekPos++;
          return len;
        }
      }

      //read on pagemanager with pid @ seekpos
      PageManager.PageId pid = (PageManager.PageId)pageIdList.get(seekPos);
      pageMgr.readPage(pid, buf, 0);
      seekPos++;
    
      // Reports a full page regardless of how many bytes the stored page had.
      return BUFSIZE;
    }

    /**
     * Each page goes to both the output and the manager, so the manager's list mirrors what was
     * written.
     */
    public void write(byte[] buf) throws IOException
    {
      if (oos != null)
        oos.write(buf);
      if (pageMgr != null)
      {
        PageManager.PageId pid = pageMgr.writePage(buf, 0, BUFSIZE);
        pageIdList.add(pid);
      }
    }

    public void write(byte[] buf, int pos) throws IOException
    {
      if (oos != null)
        oos.write(buf, 0, pos);
      if (pageMgr != null)
      {
        PageManager.PageId pid = pageMgr.writePage(buf, 0, pos);
        pageIdList.add(pid);
      }
    }

    /**
     * Random-access writes are dropped, so load's write-back of evicted dirty pages has no effect
     * on this backend.
     */
    public void write(byte[] buf, int page, int nbytes) throws IOException
    {
      //no-op
    }

    /**
     * Seeking backward requires a manager; seeking forward is allowed, and the next read skips
     * ahead.
     */
    public void seek(int pageNum)
    {
      if (pageMgr == null && pageNum < streamPos)
      {
        throw new RuntimeException("Seek not supported");
      }
      seekPos = pageNum;
    }

    /**
     * With an input set the length is unknown, so MAX_VALUE keeps load's bounds check from
     * rejecting any page.
     */
    public int size() //number of pages
    {
      if (ois != null)
        return Integer.MAX_VALUE;
      if (pageMgr != null)
        return pageIdList.size();
      return 0;
    }

    public void flush()
    {
      try
      {
        if (oos != null)
          oos.flush();
      }
      catch(IOException e) {}
    }

    /**
     * Deletes the stored pages, newest first, and empties the list; the streams stay open.
     */
    public void close()  throws IOException
    {
      if (pageMgr != null)
      {
        for(int i = pageIdList.size()-1; i >= 0; i--)
        {
          pageMgr.deletePage((PageManager.PageId)pageIdList.remove(i));
        }
      }
    }

    public void closeAll()  throws IOException
    {
      close();
      if (ois != null)
        ois.close();
      if (oos != null)
        oos.close();
    }
  }

  /**
   * Page io over streams. By default this doesnt support seek. But 
   * setting PageManager allows this at the expense of storage size
   */
  public static class StreamPagedIO implements PagedIO
  {
    /**
     * Same page logic as ObjectPagedIO over plain byte streams; streamPos and seekPos have the
     * same meaning.
     */
    OutputStream oos;
    InputStream  ois;
    PageManager  pageMgr;
    ArrayList    pageIdList;
    int          streamPos;
    int          seekPos;

    /**
     * Set the current OutputStream
     */
    public void setOutputStream(OutputStream oos)
    {
      this.oos = oos;
    }

    /**
     * Set the current InputStream
     */
    public void setInputStream(InputStream ois)
    {
      this.ois = ois;
    }

    /**
     * Set a pagemanager used for managing data written to the stream.
     * This enables seek but at the cost of storage size 
     */
    public void setPageManager(PageManager pageMgr)
    {
      this.pageMgr   = pageMgr;
      // Resetting the list forgets ids recorded before the manager changed.
      pageIdList = new ArrayList();
    }
  
    /**
     * Exposes the raw output so copyBytes can write a whole array past the page logic.
     */
    public OutputStream getOutputStream() throws IOException
    {
      return oos;
    }

    /**
     * Reads forward from the input up to seekPos, keeping copies in the manager if present, or
     * serves already-passed pages from the manager.
     */
    public int read(byte[] buf) throws IOException
    {
      while(seekPos >= streamPos && ois != null)
      {
        //read on InputStream
        int len  = 0, l = 0;
        int left = BUFSIZE;
        while(left != 0)
        {
          // InputStream.read may return fewer bytes than asked, hence the loop; a short final page
          // leaves the rest of buf unchanged.
          l = ois.read(buf, len, left);
          if (l == -1)
            break;
          left -= l;
          len += l;
        }
        streamPos++;
  
        //write to pagemanager if present
        PageManager.PageId pid = null;
        if (pageMgr != null)
        {
          pid = pageMgr.writePage(buf, 0, len);
          pageIdList.add(pid);
        }

        //If seek pos is reached then no need to read further
        if (seekPos == streamPos - 1)
        {
          seekPos++;
          return len;
        }
      }

      //read on pagemanager with pid @ seekpos
      PageManager.PageId pid = (PageManager.PageId)pageIdList.get(seekPos);
      pageMgr.readPage(pid, buf, 0);
      seekPos++;
    
      return BUFSIZE;
    }

    public void write(byte[] buf) throws IOException
    {
      if (oos != null)
        oos.write(buf);
      if (pageMgr != null)
      {
        // Stored as a full page even if the output write did less.
        PageManager.PageId pid = pageMgr.writePage(buf, 0, BUFSIZE);
        pageIdList.add(pid);
      }
    }

    public void write(byte[] buf, int pos) throws IOException
    {
      if (oos != null)
        oos.write(buf, 0, pos);
      if (pageMgr != null)
      {
        PageManager.PageId pid = pageMgr.writePage(buf, 0, pos);
        pageIdList.add(pid);
      }
    }

    /**
     * Page-addressed writes are ignored on streams.
     */
    public void write(byte[] buf, int page, int nbytes) throws IOException
    {
      //no-op
    }

    public void seek(int pageNum)
    {
      // Without a manager, pages already read from the input are gone, so seeking back to them
      // throws.
      if (pageMgr == null && pageNum < streamPos)
      {
        throw new RuntimeException("Seek not supported");
      }
      seekPos = pageNum;
    }

    public int size() //number of pages
    {
      // Unknown length while reading, so any page number passes load's check.
      if (ois != null)
        return Integer.MAX_VALUE;
      if (pageMgr != null)
        return pageIdList.size();
      return 0;
    }

    public void flush()
    {
      try
      {
        if (oos != null)
          oos.flush();
      }
      catch(IOException e) {}
    }

    /**
     * Releases stored pages from the manager, newest first; the streams themselves stay open.
     */
    public void close()  throws IOException
    {
      if (pageMgr != null)
      {
        for(int i = pageIdList.size()-1; i >= 0; i--)
        {
          pageMgr.deletePage((PageManager.PageId)pageIdList.remove(i));
        }
      }
    }

    public void closeAll()  throws IOException
    {
      close();
      if (ois != null)
        ois.close();
      if (oos != null)
        oos.close();
    }
  }
}
