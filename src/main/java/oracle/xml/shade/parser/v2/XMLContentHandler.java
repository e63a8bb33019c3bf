package oracle.xml.shade.parser.v2;

import oracle.xml.shade.util.NSNameImpl;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DocumentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.Attributes2;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Receives SAX 2 content, lexical and declaration events and passes them on
 * to a SAX 1 DocumentHandler or to an XMLDocumentHandler. A handler that
 * itself implements the SAX 2 interface of an event gets that event as it
 * came. Otherwise elements reach an XMLDocumentHandler as NSName and
 * SAXAttrList, text inside CDATA sections as cDATASection, comments outside
 * the DTD as comment(String) and the document type, when the parser that
 * reports the events is known, as setDoctype and endDoctype; a SAX 1 handler
 * gets elements by qualified name with a SAX 1 attribute list. Without a
 * handler every event is dropped, so subclasses override the events they
 * work on.
 */
public class XMLContentHandler implements ContentHandler, LexicalHandler, DeclHandler
{
  /** SAX 1 handler the events are passed to, or null */
  DocumentHandler    docHandler;
  /** docHandler when it is an XMLDocumentHandler, else null */
  XMLDocumentHandler xmlDocHandler;
  /** docHandler as SAX 2 handlers, each null when it does not implement it */
  ContentHandler     cntTarget;
  /**
   * Computed once in setTarget, so each event needs no instanceof test.
   */
  LexicalHandler     lexTarget;
  DeclHandler        declTarget;

  /** parser reporting the events; gives the DTD at the end of the DOCTYPE */
  XMLParser          xmlParser;

  /**
   * Reused for every element: a handler keeping the attribute list past startElement must copy it,
   * as the next element refills it.
   */
  private SAXAttrList attrList;
  /**
   * Reused between startElement and endElement, so the name passed is overwritten by the next
   * call.
   */
  private NSNameImpl  elemName;
  /**
   * True between startCDATA and endCDATA; it only decides how characters are passed on.
   */
  private boolean     inCDATA;
  /**
   * True between startDTD and endDTD; comments inside the DTD are then not passed as
   * comment(String).
   */
  private boolean     inDTD;

  /**
   * Creates a handler that drops every event.
   */
  public XMLContentHandler()
  {
  }

  /**
   * Creates a handler passing the events to a SAX 1 DocumentHandler.
   */
  public XMLContentHandler(DocumentHandler dh)
  {
    setTarget(dh);
  }

  /**
   * Creates a handler passing the events to an XMLDocumentHandler.
   */
  public XMLContentHandler(XMLDocumentHandler dh)
  {
    setTarget(dh);
  }

  private void setTarget(DocumentHandler dh)
  {
    docHandler = dh;
    xmlDocHandler = (dh instanceof XMLDocumentHandler) ? (XMLDocumentHandler)dh : null;
    cntTarget  = (dh instanceof ContentHandler) ? (ContentHandler)dh : null;
    lexTarget  = (dh instanceof LexicalHandler) ? (LexicalHandler)dh : null;
    declTarget = (dh instanceof DeclHandler) ? (DeclHandler)dh : null;
  }

  /**
   * Returns atts itself when it is a SAXAttrList, else list (a new one when
   * list is null) refilled with the attributes of atts. Attribute types are
   * kept by their DTD type name; attributes count as specified unless atts
   * tells otherwise through Attributes2.
   */
  public static SAXAttrList createSAXAttrList(Attributes atts, SAXAttrList list)
  {
    // A SAXAttrList is handed on as it is, and list is then neither reset nor filled.
    if (atts instanceof SAXAttrList)
      return (SAXAttrList)atts;

    if (list == null)
      list = new SAXAttrList(4);
    // Reset first so attributes of the previous element never remain; a null atts gives an empty
    // list.
    list.reset();
    if (atts == null)
      return list;

    int len = atts.getLength();
    for (int i = 0; i < len; i++)
    {
      String qname = atts.getQName(i);
      String local = atts.getLocalName(i);
      String uri   = atts.getURI(i);

      // Missing names are filled from each other: qname "x:a" with an empty local name gives local
      // "a" and prefix "x".
      if (qname == null || qname.length() == 0)
        qname = local;
      if (local == null || local.length() == 0)
        local = localPart(qname);
      if (uri == null)
        uri = "";

      boolean specified = true;
      // Only Attributes2 can say an attribute was defaulted; any other source counts each one as
      // specified.
      if (atts instanceof Attributes2)
        specified = ((Attributes2)atts).isSpecified(i);

      list.addAttr(prefixPart(qname), local, qname, atts.getValue(i),
                   specified, attrTypeIndex(atts.getType(i)), uri);
    }
    return list;
  }

  /**
   * Index of a DTD attribute type name in AttrDecl's table; CDATA (0) for
   * a name not found there.
   */
  static int attrTypeIndex(String type)
  {
    // A null, empty or unknown type name such as "FOO" gives 0.
    if (type != null && type.length() > 0)
    {
      for (int i = 0; i < AttrDecl.attrDeclTypes.length; i++)
      {
        if (type.equals(AttrDecl.attrDeclTypes[i]))
          return i;
      }
    }
    return 0;
  }

  /**
   * The prefix of a qualified name, "" when it has none.
   */
  static String prefixPart(String qname)
  {
    int colon = (qname == null) ? -1 : qname.indexOf(':');
    // Only a colon after the first character makes a prefix: ":a" has prefix "", and "a:b:c" has
    // prefix "a".
    return (colon > 0) ? qname.substring(0, colon) : "";
  }

  /**
   * The local part of a qualified name.
   */
  static String localPart(String qname)
  {
    if (qname == null)
      return "";
    int colon = qname.indexOf(':');
    // The first colon splits: ":a" gives "a", and "a:b:c" gives "b:c".
    return (colon >= 0) ? qname.substring(colon + 1) : qname;
  }

  // ContentHandler

  public void setDocumentLocator(Locator locator)
  {
    if (docHandler != null)
      docHandler.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException
  {
    // Cleared so state from an earlier parse that ended inside a CDATA section or DTD does not
    // carry over.
    inCDATA = false;
    inDTD = false;
    if (docHandler != null)
      docHandler.startDocument();
  }

  public void endDocument() throws SAXException
  {
    if (docHandler != null)
      docHandler.endDocument();
  }

  public void startPrefixMapping(String prefix, String uri)
    throws SAXException
  {
    // Prefix mappings reach only a SAX 2 ContentHandler; a SAX 1 handler never sees them.
    if (cntTarget != null)
      cntTarget.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
    if (cntTarget != null)
      cntTarget.endPrefixMapping(prefix);
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts)
    throws SAXException
  {
    // A SAX 2 handler gets the element unchanged; only the SAX 1 paths need the converted
    // attribute list.
    if (cntTarget != null)
      cntTarget.startElement(uri, localName, qName, atts);
    else if (docHandler != null)
    {
      attrList = createSAXAttrList(atts, attrList);
      if (xmlDocHandler != null)
        xmlDocHandler.startElement(setElemName(uri, localName, qName), attrList);
      else
        docHandler.startElement(qName, attrList);
    }
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (cntTarget != null)
      cntTarget.endElement(uri, localName, qName);
    else if (xmlDocHandler != null)
      xmlDocHandler.endElement(setElemName(uri, localName, qName));
    else if (docHandler != null)
      docHandler.endElement(qName);
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    // A LexicalHandler target sees startCDATA and endCDATA itself, so CDATA text goes to
    // cDATASection only when there is none.
    if (inCDATA && lexTarget == null && xmlDocHandler != null)
      xmlDocHandler.cDATASection(ch, start, length);
    else if (docHandler != null)
      docHandler.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {
    if (docHandler != null)
      docHandler.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {
    if (docHandler != null)
      docHandler.processingInstruction(target, data);
  }

  public void skippedEntity(String name) throws SAXException
  {
    // SAX 1 has no skipped entity event, so it is dropped without a SAX 2 target.
    if (cntTarget != null)
      cntTarget.skippedEntity(name);
  }

  // LexicalHandler

  public void startDTD(String name, String publicId, String systemId)
    throws SAXException
  {
    inDTD = true;
    if (lexTarget != null)
      lexTarget.startDTD(name, publicId, systemId);
  }

  public void endDTD() throws SAXException
  {
    inDTD = false;
    if (lexTarget != null)
      lexTarget.endDTD();
    else if (xmlDocHandler != null && xmlParser != null &&
             xmlParser.parser.dtd != null)
    {
      xmlDocHandler.setDoctype(xmlParser.parser.dtd);
      xmlDocHandler.endDoctype();
    }
  }

  public void startEntity(String name) throws SAXException
  {
    if (lexTarget != null)
      lexTarget.startEntity(name);
  }

  public void endEntity(String name) throws SAXException
  {
    if (lexTarget != null)
      lexTarget.endEntity(name);
  }

  public void startCDATA() throws SAXException
  {
    inCDATA = true;
    if (lexTarget != null)
      lexTarget.startCDATA();
  }

  public void endCDATA() throws SAXException
  {
    inCDATA = false;
    if (lexTarget != null)
      lexTarget.endCDATA();
  }

  public void comment(char[] ch, int start, int length) throws SAXException
  {
    if (lexTarget != null)
      lexTarget.comment(ch, start, length);
    else if (xmlDocHandler != null && !inDTD)
      xmlDocHandler.comment(new String(ch, start, length));
  }

  // DeclHandler

  public void elementDecl(String name, String model) throws SAXException
  {
    if (declTarget != null)
      declTarget.elementDecl(name, model);
  }

  public void attributeDecl(String eName, String aName, String type,
                            String mode, String value)
    throws SAXException
  {
    if (declTarget != null)
      declTarget.attributeDecl(eName, aName, type, mode, value);
  }

  public void internalEntityDecl(String name, String value)
    throws SAXException
  {
    if (declTarget != null)
      declTarget.internalEntityDecl(name, value);
  }

  public void externalEntityDecl(String name, String publicId,
                                 String systemId)
    throws SAXException
  {
    if (declTarget != null)
      declTarget.externalEntityDecl(name, publicId, systemId);
  }

  private NSName setElemName(String uri, String localName, String qName)
  {
    if (elemName == null)
      elemName = new NSNameImpl();

    // The same name filling as for attributes, so "x:a" with no local name gives local "a".
    if (uri == null)
      uri = "";
    if (qName == null || qName.length() == 0)
      qName = localName;
    if (localName == null || localName.length() == 0)
      localName = localPart(qName);

    elemName.set(prefixPart(qName), localName, qName, uri);
    return elemName;
  }
}
