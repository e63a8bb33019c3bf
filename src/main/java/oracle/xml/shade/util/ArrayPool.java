package oracle.xml.shade.util;

import java.util.Vector;

/**
 * Pool of byte and char arrays of one size, so that buffers used for a short
 * while (output buffers, page buffers) are reused instead of allocated
 * again. A shared pool of the default size serves the static methods.
 */
public class ArrayPool
{
  /** Size of the arrays of the default pool */
  public static final int DEFAULT_SIZE = 8192;

  /** Number of free arrays of each kind a pool keeps at most */
  private static final int MAX_FREE = 16;

  private static final ArrayPool defaultPool = new ArrayPool(DEFAULT_SIZE);

  private final int size;
  private final Vector freeBytes = new Vector();
  private final Vector freeChars = new Vector();

  /**
   * Creates a pool of arrays of the given size.
   * @param size the length of the arrays
   */
  public ArrayPool(int size)
  {
    this.size = size;
  }

  /**
   * Returns a byte array of the pool size, a free one if there is one.
   */
  public synchronized byte[] allocByteArr()
  {
    int n = freeBytes.size();
    if (n > 0)
    {
      // The last freed array is taken first. Its old content is not cleared, so callers must not
      // rely on zeros.
      byte[] arr = (byte[]) freeBytes.elementAt(n - 1);
      freeBytes.removeElementAt(n - 1);
      return arr;
    }
    // The pool never limits how many arrays are handed out, only how many free ones it keeps.
    return new byte[size];
  }

  /**
   * Gives a byte array back to the pool. Arrays of another length, and
   * arrays beyond the number the pool keeps, are left to the collector.
   */
  public synchronized void freeByteArr(byte[] arr)
  {
    // The length check keeps every pooled array at the pool size. The contains check stops one
    // array being listed twice, which would hand it to two callers at once.
    if (arr != null && arr.length == size && freeBytes.size() < MAX_FREE
        && !freeBytes.contains(arr))
      freeBytes.addElement(arr);
  }

  /**
   * Returns a char array of the pool size, a free one if there is one.
   */
  public synchronized char[] allocCharArr()
  {
    int n = freeChars.size();
    if (n > 0)
    {
      char[] arr = (char[]) freeChars.elementAt(n - 1);
      freeChars.removeElementAt(n - 1);
      return arr;
    }
    return new char[size];
  }

  /**
   * Gives a char array back to the pool.
   * @see #freeByteArr
   */
  public synchronized void freeCharArr(char[] arr)
  {
    // Same rules as freeByteArr: only arrays of the pool size are kept, at most MAX_FREE of them,
    // each once.
    if (arr != null && arr.length == size && freeChars.size() < MAX_FREE
        && !freeChars.contains(arr))
      freeChars.addElement(arr);
  }

  /** Byte array from the shared pool of the default size. */
  public static byte[] allocByteArrDefault()
  {
    return defaultPool.allocByteArr();
  }

  /** Gives a byte array back to the shared pool. */
  public static void freeByteArrDefault(byte[] arr)
  {
    defaultPool.freeByteArr(arr);
  }

  /** Char array from the shared pool of the default size. */
  public static char[] allocCharArrDefault()
  {
    return defaultPool.allocCharArr();
  }

  /** Gives a char array back to the shared pool. */
  public static void freeCharArrDefault(char[] arr)
  {
    defaultPool.freeCharArr(arr);
  }
}
