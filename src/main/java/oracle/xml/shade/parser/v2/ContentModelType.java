package oracle.xml.shade.parser.v2;

/**
 * An element name of a content model together with the occurrence that applies to it
 * (1004 '?', 1005 '*', 1006 '+'), as an entry of the normalized stream that the schema
 * conversion works on.
 */
class ContentModelType
{
  String name;
  int type;

  /**
   * name starts null and type 0 until the caller sets them.
   */
  ContentModelType()
  {
  }
}
