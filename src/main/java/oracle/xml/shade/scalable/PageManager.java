package oracle.xml.shade.scalable;

/**
 * A PageManager keeps pages of serialized data out of memory (in a file, a BLOB, ...) and hands
 * back an id for each page, by which the page is read, rewritten or deleted later. Ids can be
 * stored in byte arrays and rebuilt from them.
 */
public interface PageManager {

  /**
   * Identifies one page of a PageManager. Ids of one manager order as their pages do.
   */
  public interface PageId extends Comparable {}

  /**
   * Write the data of a new page.
   * @return the id of the new page, or null if nothing was written
   */
  public PageId writePage(byte[] b, int off, int len);

  /**
   * Replace the data of an existing page.
   * @return the id of the page, or null if the write failed
   */
  public PageId writePage(PageId id, byte[] b, int off, int len);

  /**
   * Read the data of a page into b at off.
   * @return the number of bytes read
   */
  public int readPage(PageId id, byte[] b, int off);

  /**
   * Delete the data of a page.
   */
  public void deletePage(PageId id);

  /**
   * Returns the length of the page data.
   */
  public int pageLength(PageId id);

  /**
   * Store a page id in b at off.
   * @return the number of bytes written, or -1 if b has no room for it
   */
  public byte pageIdToBytes(PageId id, byte[] b, int off);

  /**
   * Rebuild a page id from the bytes that pageIdToBytes wrote at off.
   */
  public PageId pageIdFromBytes(byte[] b, int off);

  /**
   * Release the backing store.
   */
  public void close();
}
