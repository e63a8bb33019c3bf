package oracle.xml.shade.scalable;

import java.io.IOException;

/**
 *
 * Implementation of the page manager interface. Note that the actual
 * backing store for the page data is defined by the implementation of the
 * methods: seek(long), read(byte[], int, int) and write(byte[], int, int).
 * Subclasses call init() once the backing store is ready.
 *
 **/
abstract class AbstractPageManager implements PageManager {
    /**
     * Initial capacity of both page tables, and the amount appendPageTable adds each time they
     * fill up.
     */
    static final int TABLE_DEFAULT = 100;
    // Internal Page Id representation
    class PageId implements PageManager.PageId {
        int id;
        PageId(int i) {
            id = i;
        }
        int getId() {
            return id;
        }
        public String toString() {
            return "ID"+id;
        }
        public int compareTo(Object obj) {
            AbstractPageManager.PageId o =
                      (AbstractPageManager.PageId) obj;
            // Orders ids by page number. Casting obj throws ClassCastException if it is another
            // PageManager.PageId implementation.
            return id - o.id;
        }
    }

    // page management
    int      currentPage;
    /**
     * lastPage is one past the highest page in use, and lastOffset is where its data ends.
     * currentPage/currentOffset mirror the backing store position so that a redundant seek can be
     * skipped; currentOffset is -1 while that position is unknown.
     */
    int      lastPage;
    long     currentOffset;
    long     lastOffset;
    long[]   pageOffset;
    int[]    pageLength;
    int      tableSize;

    // Backing store specific methods
    public abstract void seek(long offset) throws IOException;
    public abstract int read(byte[] b, int off, int len) throws IOException;
    public abstract void write(byte[] b, int off, int len) throws IOException;
    public abstract void close();

    /**
     * Must run before any page call, because the tables are null until it does. Calling it again
     * discards every page.
     */
    public void init() {
        currentOffset = 0;
        currentPage = 0;
        tableSize = TABLE_DEFAULT;
        pageOffset = new long[tableSize];
        pageLength = new int[tableSize];
        lastPage = currentPage;
        lastOffset = currentOffset;
    }

    /**
     * Write new serialization data for a page resulting
     * in creating a new page
     **/
    public PageManager.PageId writePage(byte[] b, int off, int len) {
        // New pages always take the number lastPage. The id is built before the length check, but
        // it is returned only after a successful write.
        PageId id = new PageId(lastPage);
        // An empty page gets no id and no table entry.
        if (len == 0)
            return null;
        try {
            // New data is always appended at lastOffset, wherever the last read or rewrite left
            // the store.
            if (currentOffset != lastOffset) {
                this.seek(lastOffset);
                currentOffset = lastOffset;
                currentPage = lastPage;
            }
            this.write(b, off, len);
        } catch (IOException io) {
            currentOffset = -1;
            return null;
        }
        // Grow the tables before recording, so that index currentPage is valid.
        if (currentPage >= tableSize)
            appendPageTable();
        pageOffset[currentPage] = currentOffset;
        pageLength[currentPage] = len;
        currentPage++;
        currentOffset += len;
        lastPage = currentPage;
        lastOffset = currentOffset;
        return id;
    }

    /**
     * Rewrites a page in place. If the length changes, every later byte shifts by delta. For
     * example, a 10-byte page rewritten with 14 bytes gives delta=4, and later pages move 4 bytes
     * right.
     */
    public PageManager.PageId writePage(PageManager.PageId id, byte[] b, int off, int len) {
        AbstractPageManager.PageId pageId = (AbstractPageManager.PageId) id;
        int pageNum = pageId.getId();
        long offset = pageOffset(pageId);
        int oldLength = pageLength(pageId);
        try {
            if (oldLength != len) {
                // Need to shift offsets of subsequent pages
                long from    = offset + oldLength;
                long end     = lastOffset;
                byte[] buff  = new byte[4096];
                int  buffLen = buff.length;
                long delta   = len - oldLength;
                // When growing, copy 4096-byte chunks from the end backwards, so that no chunk
                // lands on bytes that have not been moved yet.
                if (delta > 0) {
                    long start = end;
                    for ( ; start > from; ) {
                        if ((start - buffLen) < from) {
                            buffLen = (int) (start - from);
                            start = from;
                        }
                        else
                            start -= buffLen;
                        this.seek(start);
                        this.read(buff, 0, buffLen);
                        this.seek(start+delta);
                        this.write(buff, 0, buffLen);
                    }
                }
                else if (delta < 0) {
                    // When shrinking, copy forwards from the first following byte for the same
                    // reason.
                    long start = from;
                    for ( ; start < end; start += buffLen) {
                        if ((start+buffLen) > end)
                            buffLen = (int) (end - start);
                        this.seek(start);
                        this.read(buff, 0, buffLen);
                        this.seek(start+delta);
                        this.write(buff, 0, buffLen);
                    }
                }
                // Only pages after pageNum move; the rewritten page keeps its offset.
                for (int i = pageNum+1; i < lastPage; ++i)
                    pageOffset[i] += delta;
                lastOffset += delta;
            }
            if (currentOffset != offset) {
                currentOffset = offset;
                currentPage = pageNum;
            }
            // The shift loops moved the store position, so this seek is unconditional.
            this.seek(offset);
            this.write(b, off, len);
        } catch (IOException io) {
            // The store position is unknown after a failed seek, read or write, so -1 makes the
            // next read or write seek.
            currentOffset = -1;
            return null;
        }
        pageLength[currentPage] = len;
        currentPage++;
        currentOffset += len;
        // The returned id has the same page number as the one passed in.
        return new AbstractPageManager.PageId(pageNum);
    }

    /**
     * Read the serialization data for a page, the first page ID is
     * ZERO.
     **/
    public int readPage(PageManager.PageId id, byte[] b, int off) {
        int cnt = 0;
        try {
            AbstractPageManager.PageId pageId = (AbstractPageManager.PageId) id;
            int pageNum = pageId.getId();
            long offset = pageOffset(pageId);
            // Consecutive sequential reads skip the seek.
            if (currentOffset != offset) {
                this.seek(offset);
                currentOffset = offset;
                currentPage = pageNum;
            }
            cnt = this.read(b, off, pageLength(pageId));
            currentOffset += cnt;
            currentPage++;
        } catch (IOException io) {
            currentOffset = -1;
        }
        return cnt;
    }

    /**
     * Delete the serialization data for a page.
     **/
    public void deletePage(PageManager.PageId id) {
        int i;
        int pageNum = ((AbstractPageManager.PageId) id).getId();
        // -1 marks a deleted page. Its slot stays reserved unless it is at the tail.
        pageLength[pageNum] = -1;
        // Deleting the last page also reclaims any deleted pages directly before it. For example,
        // with pages 0..4 and page 3 already deleted, deleting 4 sets lastPage to 3.
        if (lastPage == pageNum+1) {
            i = pageNum;
            while (i >= 0 && pageLength[i] == -1) {
                pageLength[i] = 0;
                pageOffset[i] = 0;
                i--;
            }
            lastPage = i+1;
        }
        // lastOffset becomes the furthest end of any remaining page table entry.
        lastOffset = 0;
        for (i = 0; i < lastPage; i++) {
            long bot = pageOffset[i] + pageLength[i];
            if (bot > lastOffset)
                lastOffset = bot;
        }
        // Keep the current position inside the region still in use.
        if (currentPage > lastPage) {
            currentPage = lastPage;
            currentOffset = lastOffset;
        }
    }

    /**
     * Returns the length of the page data, or 0 if the page Id is
     * out of range.
     **/
    public int pageLength(PageManager.PageId id) {
        int pageNum = ((AbstractPageManager.PageId) id).getId();
        try {
            return pageLength[pageNum];
        } catch (ArrayIndexOutOfBoundsException x) {}
        return 0;
    }

    /**
     * Add serialized page id to a byte array.
     **/
    public byte pageIdToBytes(PageManager.PageId id, byte[] b, int off) {
        int pageNum = ((AbstractPageManager.PageId) id).getId();
        if (off+4 > b.length)
            return -1;
        b[off++] = (byte) ((pageNum >>> 24) & 0xFF);
        b[off++] = (byte) ((pageNum >>> 16) & 0xFF);
        b[off++] = (byte) ((pageNum >>> 8) & 0xFF);
        b[off++] = (byte) ((pageNum >>> 0) & 0xFF);
        return 4;
    }

    /**
     * Read an internal page Id from a byte array.
     **/
    public PageManager.PageId pageIdFromBytes(byte[] b, int off) {
        // Inverse of pageIdToBytes. Returns null when fewer than 4 bytes remain after off.
        int pageNum = 0;
        if (off+4 > b.length)
            return null;
        pageNum = ((b[off++] & 0xFF) << 24) + ((b[off++] & 0xFF) << 16) +
                  ((b[off++] & 0xFF) << 8) + (b[off++] & 0xFF);
        return new AbstractPageManager.PageId(pageNum);
    }

    /**
     * Out-of-range ids give offset 0.
     */
    private long pageOffset(PageManager.PageId id) {
        int pageNum = ((AbstractPageManager.PageId) id).getId();
        try {
            return pageOffset[pageNum];
        } catch (ArrayIndexOutOfBoundsException x) {
        }
        return 0;
    }

    /**
     * Both tables grow by TABLE_DEFAULT, for example from 100 to 200 entries, keeping existing
     * entries.
     */
    private void appendPageTable() {
        long[] off = pageOffset;
        pageOffset = new long[tableSize+TABLE_DEFAULT];
        System.arraycopy(off, 0, pageOffset, 0, tableSize);
        int[] len = pageLength;
        pageLength = new int[tableSize+TABLE_DEFAULT];
        System.arraycopy(len, 0, pageLength, 0, tableSize);
        tableSize += TABLE_DEFAULT;
    }
}
