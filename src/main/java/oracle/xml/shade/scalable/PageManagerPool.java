package oracle.xml.shade.scalable;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A pool of file backed page managers. Each manager pages into a temporary file of its own in
 * the pool's directory; a released manager is emptied and handed out again, and at most
 * maxManagers are in use at once. Recreating the pool with other parameters changes how much
 * is allocated.
 */
public class PageManagerPool {
  File    dir;
  int     maxManagers;
  Vector  free  = new Vector();
  Vector  inUse = new Vector();
  Vector  files = new Vector();

  /**
   * Pool paging into the system's temporary directory, without a limit.
   */
  public PageManagerPool() {
    this(null, 0);
  }

  /**
   * @param dir directory for the page files, null for the system's temporary directory
   * @param maxManagers most managers in use at once, 0 for no limit
   */
  public PageManagerPool(File dir, int maxManagers) {
    this.dir = dir;
    this.maxManagers = maxManagers;
  }

  /**
   * Hands out a free manager, or a new one while the limit allows.
   * @return the manager, or null when the limit is reached
   */
  public synchronized PageManager getPageManager() throws IOException {
    PageManager pm;
    if (free.size() > 0) {
      // The most recently released manager is reused first, without creating a new file.
      pm = (PageManager) free.remove(free.size() - 1);
    }
    else {
      // Only managers in use count toward the limit. Free ones are reused before this check, so
      // the limit never blocks them.
      if (maxManagers > 0 && inUse.size() >= maxManagers)
        return null;
      File f = File.createTempFile("xdkpage", ".pg", dir);
      // The file is removed at JVM exit even if close is never called.
      f.deleteOnExit();
      FilePageManager fpm = new FilePageManager(f.getPath());
      // A manager without a file is reported as an IOException naming the path.
      if (fpm.file == null)
        throw new IOException(f.getPath());
      // Recorded so that close deletes the file.
      files.addElement(f);
      pm = fpm;
    }
    inUse.addElement(pm);
    return pm;
  }

  /**
   * Gives a manager back to the pool; its pages are discarded.
   */
  public synchronized void releasePageManager(PageManager pm) {
    // An unknown or already released manager is ignored, so a double release cannot list it twice
    // in free.
    if (!inUse.removeElement(pm))
      return;
    // Pages are emptied so the next user starts with none. Managers of other kinds are pooled as
    // they are.
    if (pm instanceof AbstractPageManager)
      ((AbstractPageManager) pm).init();
    free.addElement(pm);
  }

  /**
   * Closes every manager of the pool and deletes their files.
   */
  public synchronized void close() {
    for (int i = 0; i < inUse.size(); i++)
      ((PageManager) inUse.elementAt(i)).close();
    for (int i = 0; i < free.size(); i++)
      ((PageManager) free.elementAt(i)).close();
    // Files are deleted only after every manager using them has been closed.
    for (int i = 0; i < files.size(); i++)
      ((File) files.elementAt(i)).delete();
    inUse.removeAllElements();
    free.removeAllElements();
    files.removeAllElements();
  }
}
