package oracle.xml.shade.xti;

import java.nio.charset.StandardCharsets;

/**
 * Byte-level helpers shared by the XTI encoder, decoder, stream and compressor. Numbers are
 * stored high byte first, as XTIEncoder writes the node links itself. Strings are UTF-8, ended
 * by a zero byte.
 */
class XTIUtil implements XTIConstants
{
  static byte[] intToByteArray(int value)
  {
    byte[] b = new byte[4];
    intToByteArray(value, b, 0);
    return b;
  }

  /** Writes value into arr at off. */
  static void intToByteArray(int value, byte[] arr, int off)
  {
    // High byte first: 0x01020304 is written as 01 02 03 04.
    arr[off]     = (byte) (value >>> 24);
    arr[off + 1] = (byte) (value >>> 16);
    arr[off + 2] = (byte) (value >>> 8);
    arr[off + 3] = (byte) value;
  }

  static int byteArrayToInt(byte[] arr, int off)
  {
    // Each "& 0xFF" stops a byte of 0x80 or more from sign-extending. Without it, a byte 0xFF
    // would become -1 and set every higher bit.
    return ((arr[off] & 0xFF) << 24) | ((arr[off + 1] & 0xFF) << 16)
           | ((arr[off + 2] & 0xFF) << 8) | (arr[off + 3] & 0xFF);
  }

  /** The two low bytes of value. */
  static byte[] shortToByteArray(int value)
  {
    // Bits above the low 16 are dropped: 0x12345 gives 0x23 0x45.
    return new byte[] { (byte) (value >>> 8), (byte) value };
  }

  static short byteArrayToShort(byte[] arr, int off)
  {
    // The cast restores the sign: bytes FF FF read back as -1.
    return (short) (((arr[off] & 0xFF) << 8) | (arr[off + 1] & 0xFF));
  }

  static byte[] longToByteArray(long value)
  {
    byte[] b = new byte[8];
    intToByteArray((int) (value >> 32), b, 0);
    intToByteArray((int) value, b, 4);
    return b;
  }

  static long byteArrayToLong(byte[] arr, int off)
  {
    // The mask keeps the low word from sign-extending over the high word. A low word of 0x80000000
    // would otherwise set all 32 high bits.
    return ((long) byteArrayToInt(arr, off) << 32)
           | (byteArrayToInt(arr, off + 4) & 0xFFFFFFFFL);
  }

  /** The zero-ended UTF-8 string at off; it ends at the end of the array when no zero comes. */
  static String getStringFromArray(byte[] arr, int off)
  {
    int end = off;
    // Stops at the first zero or at the array end. The zero byte is not part of the string.
    while (end < arr.length && arr[end] != 0)
      end++;
    return new String(arr, off, end - off, StandardCharsets.UTF_8);
  }

  /** A namespace or a local name of a stored qname: a zero-ended string like any other. */
  static String getQNameFromArray(byte[] arr, int off)
  {
    return getStringFromArray(arr, off);
  }

  /**
   * Data bytes of one content page for a mode: 0 for content kept in the platform encoding,
   * otherwise the UTF-8 string and text pages. Every content page starts with the same 5-byte
   * header, and the free counts of both kinds start at 4091.
   */
  static int getXTICSizePerPage(int xticmode)
  {
    // Every mode other than 0 gets the string page size.
    return (xticmode == 0) ? XTIC_BINARY_PAGE_SIZE : XTIC_STRING_PAGE_SIZE;
  }
}
