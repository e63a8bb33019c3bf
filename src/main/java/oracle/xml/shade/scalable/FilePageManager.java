/*
 * Stores pages in a random-access file opened read-write, passing each seek, read and write
 * straight to it. deletePage shortens the file only when the base class's deletePage lowers the
 * data end. An IOException while opening is swallowed, so file can stay null; close checks for
 * that.
 */
package oracle.xml.shade.scalable;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * Implementation of the page manager interface using file as the
 * backing store.
 *
 **/
public class FilePageManager extends AbstractPageManager {
    RandomAccessFile file;
    String fileName;

    public FilePageManager(String name, String mode) {
        open(name);
    }

    public FilePageManager(String name) {
        open(name);
    }

    public void seek(long offset) throws IOException {
        file.seek(offset);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    public void deletePage(PageManager.PageId id) {
        long oldOffset = lastOffset;
        super.deletePage(id);
        try {
            // Truncate only if the end moved: with pages of 10 and 20 bytes, deleting the second
            // gives lastOffset 10 and a 10-byte file, while deleting the first keeps 30.
            if (oldOffset != lastOffset)
                file.setLength(lastOffset);
        }
        catch (IOException io) {
        }
    }

    /**
     * Closes the file used to store page data
     **/
    public void close() {
        // file is null when the constructor's open failed.
        if (file == null)
            return;
        try {
            file.close();
        }
        catch (IOException io) {
        }
    }

    private void open(String name) {
        try {
            fileName = name;
            file = new RandomAccessFile(fileName, "rw");
            init();
            // Starts from the real file pointer, so the base class's skip-seek check matches the
            // file.
            currentOffset = file.getFilePointer();
        } catch (IOException io) {
        }
    }
}
