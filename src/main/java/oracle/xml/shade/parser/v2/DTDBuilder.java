package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xml.shade.util.QxNameHash;

import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Builds a DTD node from declaration events (as a SAX parser or a binary XML decoder
 * reports them): the DOCTYPE's names, element types with their content models, attribute
 * lists, entities and notations. Declarations reported between startEntity("[dtd]") and
 * endEntity("[dtd]") belong to the external subset.
 */
public class DTDBuilder implements DeclHandler, DTDHandler, LexicalHandler
{
  public DTDBuilder()
  {
  }

  /**
   * The DTD built so far, null before startDTD.
   */
  public DTD getDoctype()
  {
    return dtd;
  }

  public void startDTD(String name, String publicId, String systemId)
    throws SAXException
  {
    dtd = new DTD();
    dtd.setRootTag(name);
    dtd.xdkSetPublicId(publicId);
    dtd.xdkSetSystemId(systemId);
    // Both fields are reset so that one builder can serve another DOCTYPE. A depth or end flag
    // left from an earlier DTD would mark the new declarations external or drop them.
    external = 0;
    ended = false;
  }

  public void endDTD()
    throws SAXException
  {
    ended = true;
    external = 0;
  }

  public void startEntity(String name)
    throws SAXException
  {
    // The external subset ("[dtd]") and parameter entities ("%name") can nest inside each other,
    // so a depth is counted rather than a flag kept. Every declaration reported while the depth is
    // above zero gets EXTERNAL.
    if (inDTD() && (name.equals("[dtd]") || name.startsWith("%")))
      external++;
  }

  public void endEntity(String name)
    throws SAXException
  {
    // An endEntity with no matching start does not move the depth below zero. A negative depth
    // would let the next external declaration pass as internal.
    if (inDTD() && external > 0 && (name.equals("[dtd]") || name.startsWith("%")))
      external--;
  }

  public void startCDATA()
    throws SAXException
  {
    // there is no CDATA section in a DTD
  }

  public void endCDATA()
    throws SAXException
  {
    // there is no CDATA section in a DTD
  }

  public void comment(char[] ch, int start, int length)
    throws SAXException
  {
    // a DTD node keeps no comments, like the DTD the parser builds
  }

  //------------------------------------------------------------------------
  // DeclHandler
  //------------------------------------------------------------------------

  public void elementDecl(String name, String model)
    throws SAXException
  {
    if (!inDTD())
      return;

    // An existing entry may have been made by an ATTLIST alone. Flag 65536 records that the
    // element now has its own ELEMENT declaration, and the new model replaces the old one.
    ElementDecl decl = dtd.findElementDecl(name);
    if (decl == null)
    {
      decl = dtd.createElementDecl(name);
      dtd.addElementDecl(decl);
    }
    else
      decl.setNodeFlag(65536);
    markExternal(decl);

    ContentModel cm = decl.xdkGetContentModel();
    // Surrounding whitespace is dropped, and EMPTY and ANY are matched exactly. Everything else
    // goes through the parser's content model grammar.
    String m = model.trim();
    if (m.equals("EMPTY"))
      cm.type = ContentModel.EMPTY;
    else if (m.equals("ANY"))
      cm.type = ContentModel.ANY;
    else
    {
      // a model that does not parse is reported with the parser's message
      XMLError err = new XMLError();
      XMLReader in = new XMLReader(null, err, null, true);
      try
      {
        in.pushXMLReader(new XMLCharReader(m, null, null));
        // The isEOF check rejects text left after a complete group. For example, "(a|b) c" parses
        // "(a|b)" and then fails on " c".
        if (!cm.parseContentModel(err, in) || !in.isEOF())
          err.error0(103, 0);
      }
      catch (IOException e)
      {
        err.setException(e);
        err.error0(103, 0);
      }
      err.flushErrors1();
    }
  }

  public void attributeDecl(String eName, String aName, String type, String mode,
                            String value)
    throws SAXException
  {
    if (!inDTD())
      return;

    ElementDecl elem = dtd.findElementDecl(eName);
    if (elem == null)
    {
      // An ATTLIST for an undeclared element makes a placeholder with ANY content. Its flag 65536
      // is cleared, so print writes no ELEMENT line for it.
      elem = dtd.createElementDecl(eName, ContentModel.ANY);
      elem.resetNodeFlag(65536);
      dtd.addElementDecl(elem);
      markExternal(elem);
    }

    // only the first declaration of an attribute counts
    if (elem.getAttrDeclIndex(aName) >= 0)
      return;

    AttrDecl decl = (AttrDecl) dtd.getDocument().createNodeFromType((short) 14);
    decl.xdkSetQxName(QxNameHash.create("", aName, "", aName));

    String t = type.trim();
    // substring(8) drops the eight letters of "NOTATION" and leaves the group. For example,
    // "NOTATION (gif|png)" gives [gif, png].
    if (t.startsWith("NOTATION"))
    {
      decl.atttype = AttrDecl.NOTATION;
      decl.xdkSetEnumValue(enumValues(t.substring(8)));
    }
    else if (t.startsWith("("))
    {
      decl.atttype = AttrDecl.ENUMERATION;
      decl.xdkSetEnumValue(enumValues(t));
    }
    else
    {
      decl.atttype = AttrDecl.CDATA;
      // An unknown type name stays CDATA. The search stops before the last entry of attrDeclTypes,
      // so that entry is never matched by name.
      for (int i = 0; i < AttrDecl.attrDeclTypes.length - 1; i++)
        if (AttrDecl.attrDeclTypes[i].equals(t))
          decl.atttype = i;
    }

    // A null or unmatched mode leaves DEFAULT. Entry 0 of attrDeclPresence is never compared.
    decl.attpres = AttrDecl.DEFAULT;
    if (mode != null)
      for (int i = 1; i < AttrDecl.attrDeclPresence.length; i++)
        if (AttrDecl.attrDeclPresence[i].equals(mode))
          decl.attpres = i;

    // Only DEFAULT and FIXED attributes keep the value; for any other presence it is dropped.
    if (decl.attpres == AttrDecl.DEFAULT || decl.attpres == AttrDecl.FIXED)
      decl.xdkSetAttrDeclDefault(value);

    markExternal(decl);
    elem.addAttrDecl(decl);
  }

  /**
   * The names of a group "(a|b|c)", in order.
   */
  private Vector enumValues(String group)
  {
    Vector v = new Vector();
    // Brackets, bars and whitespace are all delimiters, so "( a | b )" gives [a, b] and "()" gives
    // an empty vector.
    StringTokenizer st = new StringTokenizer(group, "()| \t\n\r");
    while (st.hasMoreTokens())
      v.addElement(st.nextToken());
    return v;
  }

  public void internalEntityDecl(String name, String value)
    throws SAXException
  {
    XMLEntity ent = entity(name);
    if (ent == null)
      return;
    ent.setNodeValue(value);
    // Only internal entities are flagged as parsed here; external and unparsed ones keep their
    // flags.
    ent.setNodeFlag(XMLEntity.PARSED_ENTITY);
  }

  public void externalEntityDecl(String name, String publicId, String systemId)
    throws SAXException
  {
    XMLEntity ent = entity(name);
    if (ent == null)
      return;
    ent.xdkSetPublicId(publicId);
    ent.xdkSetSystemId(systemId);
  }

  //------------------------------------------------------------------------
  // DTDHandler
  //------------------------------------------------------------------------

  public void unparsedEntityDecl(String name, String publicId, String systemId,
                                 String notationName)
    throws SAXException
  {
    XMLEntity ent = entity(name);
    if (ent == null)
      return;
    ent.xdkSetPublicId(publicId);
    ent.xdkSetSystemId(systemId);
    ent.setNotationName(notationName);
  }

  public void notationDecl(String name, String publicId, String systemId)
    throws SAXException
  {
    if (!inDTD() || dtd.findNotation(name) != null)
      return;
    XMLNotation not = dtd.createNotationDecl(name);
    not.setPublicId(publicId);
    not.setSystemId(systemId);
    markExternal(not);
    dtd.addNotation(not);
  }

  /**
   * A new entity declaration for the name ('%' first for a parameter entity); null when
   * the name is already declared (the first declaration counts) or no DTD is being built.
   */
  private XMLEntity entity(String name)
  {
    if (!inDTD())
      return null;
    boolean isPE = name.startsWith("%");
    // "% name" is looked up as "name". Parameter and general entities are kept apart, so the same
    // name may be declared once in each.
    if (isPE)
      name = name.substring(1).trim();
    if (dtd.findEntity(name, isPE) != null)
      return null;
    XMLEntity ent = dtd.createEntityDecl(name, isPE);
    markExternal(ent);
    dtd.addEntity(ent, isPE);
    return ent;
  }

  private void markExternal(XMLNode node)
  {
    if (external > 0)
      node.setNodeFlag(XMLNode.EXTERNAL);
  }

  private boolean inDTD()
  {
    return dtd != null && !ended;
  }

  private DTD dtd;

  // depth of external subset and external parameter entities being reported
  private int external;

  private boolean ended;
}
