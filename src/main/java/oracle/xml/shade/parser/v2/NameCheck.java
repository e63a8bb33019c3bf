package oracle.xml.shade.parser.v2;

import org.xml.shade.sax.Locator;

/**
 * A name the validating parser could not check where it met it (an IDREF, an entity or
 * notation name, an element named in an ATTLIST), kept with the place it was met at so
 * that it can be reported there once all names are known. Checks form a list through next.
 */
class NameCheck implements Locator
{
  NameCheck next;
  String name;
  int type;

  private final int line, column;
  private final String sysId, pubId;

  NameCheck(NameCheck next, String name, XMLReader reader, int type)
  {
    // Each new check goes in front of the list, so the list runs newest first.
    this.next = next;
    this.name = name;
    this.type = type;
    // The position is copied now because the reader moves on, so a later report points where the
    // name was met.
    this.line = reader.getLineNumber();
    this.column = reader.getColumnNumber();
    this.sysId = reader.getSystemId();
    this.pubId = reader.getPublicId();
  }

  public String getPublicId()
  {
    return pubId;
  }

  public String getSystemId()
  {
    return sysId;
  }

  public int getLineNumber()
  {
    return line;
  }

  public int getColumnNumber()
  {
    return column;
  }
}
