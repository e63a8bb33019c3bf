package oracle.xml.shade.xqxp.datamodel;

// ----------------------------------------------------------------------------------
/**
 *
 *  Constants of the data model items: the primitive type codes that
 *  OXMLItem.getPrimitiveType() returns, in the numbering of the built-in
 *  schema types (0 to 22), plus the code of a node item.
 *
 */
 // ----------------------------------------------------------------------------------
public interface XMLItemConstants {

  public final static int ITEM_UNTYPEDATOMIC   = 0;
  public final static int ITEM_STRING          = 1;
  public final static int ITEM_BOOLEAN         = 2;
  public final static int ITEM_FLOAT           = 3;
  public final static int ITEM_DOUBLE          = 4;
  public final static int ITEM_DECIMAL         = 5;
  public final static int ITEM_DURATION        = 6;
  public final static int ITEM_DATETIME        = 7;
  public final static int ITEM_TIME            = 8;
  public final static int ITEM_DATE            = 9;
  public final static int ITEM_GYEARMONTH      = 10;
  public final static int ITEM_GYEAR           = 11;
  public final static int ITEM_GMONTH          = 12;
  public final static int ITEM_GMONTHDAY       = 13;
  public final static int ITEM_GDAY            = 14;
  public final static int ITEM_HEXBINARY       = 15;
  public final static int ITEM_BASE64BINARY    = 16;
  public final static int ITEM_ANYURI          = 17;
  public final static int ITEM_QNAME           = 18;
  public final static int ITEM_NOTATION        = 19;
  public final static int ITEM_YEARMONTHDURATION = 20;
  public final static int ITEM_DAYTIMEDURATION = 21;
  public final static int ITEM_INTEGER         = 22;
  /** the code of an item that holds a node */
  public final static int ITEM_NODE            = 90;
  /** the code of an item that holds an external (Java) object */
  public final static int ITEM_EXTERNAL        = 98;
}
