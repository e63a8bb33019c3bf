package oracle.xml.shade.scalable;

/**
 * InfosetReader2 extends the InfosetReader with offsets held as plain objects, so that a lazily
 * built DOM can keep the position of a node, seek back to it and store it in a page. The object
 * forms need not be InfosetReader.Offset values: a reader may hand out whatever locates an event
 * for it (a DOM reader hands out the node itself).
 */
public interface InfosetReader2 extends InfosetReader {

  /**
   * Event code for a declaration that has no event of its own in InfosetReader (entity and
   * notation declarations reached while walking a tree).
   */
  public static final int NOTATION_DECLARATION = 16;

  /**
   * Get the position of the current event as an opaque object.
   * @return the position, or null if the current event has none
   * @see #seekFromObject
   */
  public Object getOffsetObject();

  /**
   * Reposition the reader on the event of an object returned by getOffsetObject or
   * offsetObjectFromBytes: that event becomes the current event.
   * @param offset the position object
   */
  public void seekFromObject(Object offset);

  /**
   * Stores a position object in buf at os.
   * @return the number of bytes written, 0 if the object cannot be stored
   */
  public byte offsetObjectToBytes(Object offset, byte[] buf, int os);

  /**
   * Rebuilds a position object from the bytes that offsetObjectToBytes wrote at os.
   */
  public Object offsetObjectFromBytes(byte[] buf, int os);
}
