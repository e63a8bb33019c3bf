/*
 * Copies one element subtree from an InfosetReader into this writer as a series of events. Each
 * event is begun with createEvent, given its fields and stored with save(). After the start
 * element's name, type data and attributes are saved, the reader advances and child events are
 * copied in a loop. Nested elements are copied by recursion until the matching END_ELEMENT.
 */
package oracle.xml.shade.scalable;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.util.QxNameHash;

public abstract class StreamWriter implements InfosetWriter {

  /**
   * The reader must be on a START_ELEMENT. On return it is left on the matching END_ELEMENT, so
   * the parent loop's doc.next() moves past the child.
   */
  public void writeElement(InfosetReader doc) {
    // Create Element XdmNode
    createEvent(InfosetReader.START_ELEMENT);

    // Set Name
    setQName(doc.getQName());

    // Set Type
    QName tname = doc.getTypeName();
    // The type name is copied only when present. The other type fields are always copied.
    if (tname != null)
      setTypeName(tname);
    setPrimitiveTypeId(doc.getPrimitiveTypeId());
    setGlobal(doc.isGlobal());
    setNilled(doc.isNilled());

    // Set Attributes
    setAttributes(doc.getAttributes());

    // Save Element Node
    save();

    // Save Element Content
    doc.next();
    while( true ) {
      int type = doc.getEventType();
      // Event types without a case, such as NAMESPACE or START_ENTITY, write nothing. The reader
      // just moves on.
      switch(type) {
      case InfosetReader.START_ELEMENT:
        writeElement(doc);
        break;

      case InfosetReader.CHARACTERS:
        createEvent(InfosetReader.CHARACTERS);
        setData(doc.getData(), doc.getDataStart(), doc.getDataLength());
        save();
        break;

      case InfosetReader.PROCESSING_INSTRUCTION:
        createEvent(InfosetReader.PROCESSING_INSTRUCTION);
        setQName(doc.getQName());
        setData(doc.getData(), doc.getDataStart(), doc.getDataLength());
        save();
        break;

      case InfosetReader.SPACE:
        createEvent(InfosetReader.SPACE);
        setData(doc.getData(), doc.getDataStart(), doc.getDataLength());
        save();
        break;

      case InfosetReader.CDATA:
        createEvent(InfosetReader.CDATA);
        setData(doc.getData(), doc.getDataStart(), doc.getDataLength());
        save();
        break;

      case InfosetReader.COMMENT:
        createEvent(InfosetReader.COMMENT);
        setData(doc.getData(), doc.getDataStart(), doc.getDataLength());
        save();
        break;
      // Returning before doc.next() leaves the reader on this end tag, as the caller expects.
      case InfosetReader.END_ELEMENT:
        createEvent(InfosetReader.END_ELEMENT);
        save();
        return;
      case InfosetReader.ENTITY_REFERENCE:
        // an entity reference is written as an entity reference event
        createEvent(InfosetReader.ENTITY_REFERENCE);
        setQName(doc.getQName());
        save();
        break;
      }
      doc.next();
    }
  }
  private SAXAttrList        xAttrs = new SAXAttrList(4);

  /**
   * XInclude constants
   */
  public  static final  String     XINCLUDE_NAMESPACE = "http://www.w3.org/2001/XInclude";
  public  static final  QName      XINCLUDE_NAME      =  QxNameHash.create(XINCLUDE_NAMESPACE, "include","xi", "xi:include");
}
