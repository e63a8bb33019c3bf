package oracle.xml.shade.scalable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 *
 * Implementation of the page manager interface using temporary BLOBs as the
 * backing store.
 *
 **/
public class BlobPageManager extends AbstractPageManager {
    // Backing Store and current offset
    BLOB blob;
    /**
     * Position for the next stream read or write, counted from 0; BLOB stream positions count
     * from 1. seek only records it.
     */
    long blobOffset;

    /**
     * init runs only after the BLOB is created and opened; a SQLException from either leaves no
     * usable manager.
     */
    public BlobPageManager(Connection con) throws SQLException {
        // cached temporary BLOB, duration 12, opened in mode 1
        blob = BLOB.createTemporary(con, true, 12);
        blob.open(1);
        init();
    }

    public void seek(long offset) throws IOException {
        blobOffset = offset;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int left = len;
            int cnt = 0;
            InputStream is = blob.getBinaryStream(blobOffset + 1);
            // A stream read may return fewer bytes than asked, so loop until len bytes are read or
            // the stream ends. The return value can then be less than len.
            while (left > 0 && (cnt = is.read(b, off, left)) != -1) {
                blobOffset += cnt;
                left -= cnt;
                off += cnt;
            }
            is.close();
            return len - left;
        }
        catch (SQLException x) {
            // Wrapping the SQLException keeps its cause and lets the page manager's IOException
            // handling apply.
            IOException e = new IOException(x.getMessage());
            e.initCause(x);
            throw e;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        try {
            OutputStream os = blob.setBinaryStream(blobOffset + 1);
            os.write(b, off, len);
            blobOffset += len;
            os.close();
        }
        catch (SQLException x) {
            IOException e = new IOException(x.getMessage());
            e.initCause(x);
            throw e;
        }
    }

    public void deletePage(PageManager.PageId id) {
        long oldOffset = lastOffset;
        super.deletePage(id);
        try {
            // The BLOB is shortened only when deleting lowered the data end. A truncate failure is
            // ignored.
            if (oldOffset != lastOffset)
                blob.truncate(lastOffset);
        }
        catch (SQLException x) {
        }
    }

    /**
     * Closes and frees the BLOB used to store page data
     **/
    public void close() {
        try {
            // The BLOB is closed before it is freed. Failures are ignored.
            blob.close();
            BLOB.freeTemporary(blob);
        }
        catch (SQLException x) {
        }
    }
}
