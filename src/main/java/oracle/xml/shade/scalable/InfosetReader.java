package oracle.xml.shade.scalable;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.TypedAttributes;

/**
 * The InfosetReader is used to read Infoset event streams.
 * The read interface provides the general iteration model and
 * basic information API of the XML Infoset, plus it adds some
 * extra functionality to deal with Namespace declaration and
 * Attribute information.
 */
public interface InfosetReader extends Cloneable {

  /**
   * XML Infoset definition
   */

  public static final int START_ELEMENT    = 1;  // Start of Element
  /**
   * Event codes returned by getEventType. InfosetWriter aliases them so that read and written
   * codes agree.
   */
  public static final int END_ELEMENT      = 2;  // End of Element
  public static final int PROCESSING_INSTRUCTION = 3;
  public static final int CHARACTERS       = 4;  // Text content
  public static final int COMMENT          = 5;
  public static final int SPACE            = 6;
  public static final int START_DOCUMENT   = 7;
  public static final int END_DOCUMENT     = 8;
  public static final int ENTITY_REFERENCE = 9;
  public static final int ATTRIBUTE        = 10;
  public static final int DTD              = 11;

  public static final int CDATA            = 12;

  /**
   * Extra events (allows XSD info item support)
   */

  public static final int NAMESPACE        = 13; // Namespace scope event
  /**
   * Codes 13-15 add namespace scope and entity boundaries beyond the basic infoset events.
   */
  public static final int START_ENTITY     = 14;
  public static final int END_ENTITY       = 15;

  /**
   * Is namespace resolution for this stream supported:
   * @return true is supported, else false
   */

  public boolean isNSResolutionSupported();

  /**
   * Prefix and URI lookups belong with isNSResolutionSupported, which reports whether this stream
   * resolves namespaces.
   */
  public String getNamespaceURI( String prefix );

  public String getPrefix( String nsURI );

  /**
   * Reports whether getOffset and seek work. getOffset returns null when they do not.
   */
  public boolean isSeekSupported();

  /**
   * Get the schema information item stream
   * @return The underlying XSD stream
   */

  public BinaryStream getStream();


  /**
   * Opaque Stream Position information
   */
  public interface Offset extends Comparable {}

  /**
   * Get a current stream position
   * @return current stream position or null if unsupported
   * @see #seek
   */

  public Offset getOffset();

  /**
   * Seek to an offset
   * @param offset position
   */

  public void seek( Offset offset );

  /**
   * Stores an offset in buf at os. offsetFromBytes rebuilds it from the same position.
   */
  public byte offsetToBytes( Offset o, byte[] buf, int os );

  public Offset offsetFromBytes( byte[] buf, int os );

  /**
   * Get the type of the current infoset item
   * @return the type of the current infoset item
   */

  public int getEventType();

  /**
   * Is there anything left in the stream to read
   * @return true if there are more events to read
   */

  public boolean hasNext();

  /**
   * Move to next event on the stream
   */

  public void next();

  /**
   * Skip an event range.
   * The next event in the stream is the end of the current element/document.
   * Skipping is only supported for element and document events.
   * For other events this will be equivalent to the next() call.
   * @see #next
   */

  public void skip();

  /**
   * Document information
   */
  public String getEncoding();
  public String getVersion();
  public String getStandalone();
  public DTD getDoctype();

  /**
   * Element/Attribute/ProcessingInstruction information
   */

  public QName getQName();

  // XSD Element information

  public QName getTypeName();
  public int   getPrimitiveTypeId();
  public boolean isGlobal();
  public boolean isNilled();

  // Current Attributes

  public TypedAttributes getAttributes();

  public String getAttribute(QName qname);

  /**
   * Value information
   */

  public String getValue();        // Character data for text/comment/space/(PI?)
  /**
   * The data array is shared with a start and length. Only chars in [start, start+length) belong
   * to the event, which is how StreamWriter passes them to setData.
   */
  public char[] getData();
  public int    getDataStart();
  public int    getDataLength();

  /**
   * Flags
   */

  public int  getEventFlags();

  /**
   * Close input stream
   * Should be called after parsing of the document to
   * release stream allocated resources
   * (e.g. free temporary files and LOBs)
   */

  public void close();

  /**
   * Redeclared public because Cloneable alone does not expose Object.clone.
   */
  public Object clone();
}
