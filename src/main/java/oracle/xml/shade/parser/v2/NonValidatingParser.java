/*
 * Parses an XML document, or an external DTD on its own, without validation, reading through an
 * XMLReader that stacks nested readers for entities and external subsets and reporting what it
 * finds to SAX content, lexical, DTD and declaration handlers. parseDocument runs the prolog, the
 * DOCTYPE with its internal and possibly fetched external subset (declarations are stored in a DTD
 * object), the root element and trailing misc, in that order. Element nesting is tracked on a
 * reusable array of ParserState objects instead of by recursion, and each state marks a range of a
 * prefix stack whose saved URIs let popState restore earlier namespace bindings. The externalDTD
 * counter tells declaration parsers whether they are reading external text, and errors go to a
 * shared XMLError that follows the current reader as its locator. init and reset clear
 * per-document state between parses, and setFeature changes the namespace features only while no
 * parse is running.
 */
package oracle.xml.shade.parser.v2;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.TagNameHashtable;

import org.w3c.shade.dom.NamedNodeMap;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;
import org.xml.shade.sax.ext.DeclHandler;

/**
 * The unqualified marker and keyword arrays used below, such as cPISTART and cDOCTYPE, come from
 * the XMLConstants interface, since this class declares none of them.
 */
class NonValidatingParser implements XMLConstants
{
  //---------------------- parser public interface ---------------------------
  public NonValidatingParser()
  {
    // The state array starts with stateSize (16) slots; stateIndex -1 means no element is open and
    // maxIndex -1 means no slot has been filled yet.
    parserStates = new ParserState[stateSize];
    stateIndex = -1;
    maxIndex = -1;
    dtd = new DTD();
  }

  /**
   * Copies references, not contents: the new parser shares the reader, DTD, error sink and the
   * very same parserStates array with src, so element-state changes in one are seen by the other.
   * Fields not assigned here, such as the namespace stack, attrList, attrHash and the SAX feature
   * flags, start from their field initializers, which leaves attrHash null.
   */
  public NonValidatingParser(NonValidatingParser src)
  {
    reader               = src.reader;
    baseURL              = src.baseURL;
    entResolver          = src.entResolver;
    entResolution        = src.entResolution;
    dtdHandler           = src.dtdHandler;
    lexHandler           = src.lexHandler;
    declHandler          = src.declHandler;
    cntHandler           = src.cntHandler;
    parserStates         = src.parserStates;
    currentState         = src.currentState;
    stateSize            = src.stateSize;
    stateIndex           = src.stateIndex;
    maxIndex             = src.maxIndex;
    dtd                  = src.dtd;
    err                  = src.err;
    fixedDTD             = src.fixedDTD;
    standalone           = src.standalone;
    preserveWS           = src.preserveWS;
    doctypePresent       = src.doctypePresent;
    valMode              = src.valMode;
    expanderef           = src.expanderef;
    entityAttributeSet   = src.entityAttributeSet;
    entityExpansionDepth = src.entityExpansionDepth;
    deterministic        = src.deterministic;
    isIgnoringComments   = src.isIgnoringComments;
  }

  /**
   * Prepares per-document state: detaches and closes any previous reader, starts a fresh DTD
   * unless fixedDTD holds one (then a DOCTYPE counts as already present), and clears the attribute
   * hash, the external-source depth, the state index and the error sink.
   */
  void init() throws org.xml.shade.sax.SAXException, java.io.IOException
  {
    doctypePresent = false;

    if (reader != null)
    {
      reader.entResolver = null;
      reader.close();
    }

    if (!fixedDTD) dtd = new DTD();
    else doctypePresent = true;

    attrHash = new HashMap(20);
    externalDTD = 0;
    stateIndex = -1;
    err.reset();
  }

  /**
   * Drops the reader and, unless fixedDTD, the DTD, and blanks every ParserState slot without
   * discarding it so later parses reuse the objects. It also rebuilds the namespace stacks at 256
   * entries, the prefix map and the attribute list, and sets deterministic back to true; unlike
   * init it leaves the error sink alone.
   */
  void reset()
  {
    if (reader != null)
      reader.entResolver = null;

    reader = null;

    if (!fixedDTD) dtd = null;

    for (int i = 0; i < stateSize; ++i)
      if (parserStates[i] != null)
        parserStates[i].reset(null, null, null, null);

    externalDTD = 0;

    currentState = null;
    stateIndex = -1;

    nsTop = 0;
    nsArraySize = 256;
    prefixes = new String[nsArraySize];
    namespaces = new String[nsArraySize];
    namespaceMap = new HashMap(36);
    attrList = new SAXAttrList(12);
    deterministic = true;
  }

  /**
    Parses the current reader as an external DTD. The start/endDTD callbacks
    will always be called.
  */

  final void parseDTD(String rootTag)
  throws org.xml.shade.sax.SAXException, java.io.IOException
  {
    // The reader appends scanned attribute text into this builder, and parseAttrValue reads the
    // result back from it.
    reader.attrValue = attrValue;
    dtd.setRootTag(rootTag);

    dtd.xdkSetPublicId(reader.getPublicId()); // may be null
    dtd.xdkSetSystemId(reader.getSystemId()); // may be null
    reader.setLexicalHandler(lexHandler);
    // Reading continues through the reader's external view; err.setLocator keeps error positions
    // tied to that reader.
    reader = reader.getExternalReader();
    err.setLocator(reader);

    // While externalDTD is above 0, declarations are flagged EXTERNAL, conditional sections and
    // parameter references in entity values are accepted, and the parameter-reference loop at the
    // head of parseMarkupDecl is skipped.
    ++externalDTD;

    lexHandler.startDTD(rootTag, dtd.getPublicId(), dtd.getSystemId());
    parseMarkupDecl();
    lexHandler.endDTD();

    --externalDTD;

    // parseMarkupDecl stops at EOF or at a ']', so anything left over here is reported as error
    // 100 naming EOF.
    if (!reader.isEOF())
      err.error1(100, 0, "EOF");

    err.flushErrors1();
  }

  /**
   * Runs one document: hooks the reader into the handlers, applies the entity depth limit, fires
   * startDocument, then parses prolog, root element and trailing misc, requires EOF, and sends
   * endDocument only if no fatal messages were recorded.
   */
  void parseDocument()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    reader.attrValue = attrValue;
    reader.setLexicalHandler(lexHandler);
    cntHandler.setDocumentLocator(reader);

    try
    {
      // The system property is used only when no explicit entity-depth setting was made; a
      // non-numeric value is ignored and leaves entityExpansionDepth as it was, -1 by default.
      if (!entityAttributeSet && entityDepthProperty != null)
      {
        try
        {
          entityExpansionDepth = Integer.valueOf(entityDepthProperty).intValue();
        }
        catch (NumberFormatException nfe)
        {
        }
      }

      // Only depths 1 through 16 reach the reader; a value of 0, -1 or 20 leaves setEntityDepth
      // uncalled.
      if (entityExpansionDepth > 0 && entityExpansionDepth <= 16)
        reader.setEntityDepth(entityExpansionDepth);

      cntHandler.startDocument();
      // A schema validator acting as content handler is given the document's base URL; if that URL
      // cannot be built it gets none.
      if (cntHandler instanceof XSDValidator)
      {
        XSDValidator xval = (XSDValidator) cntHandler;
        try
        {
          xval.setXMLProperty("baseURL", getBaseURL());
        }
        catch (java.net.MalformedURLException e)
        {
        }
      }
    }
    catch (org.xml.shade.sax.SAXException e)
    {
      // A SAXException from startDocument or the validator setup is attached to the error sink and
      // reported as error 180 instead of propagating from here.
      err.setException(e);
      err.error0(180, 1);
      err.flushErrors1();
    }

    // While parsing is true, setFeature refuses to change the namespaces, namespace-prefixes,
    // string-interning and validation features.
    parsing = true;
    parseProlog();
    parseRootElement(); //this includes all of the rest
    parseMisc();
    parsing = false;

    if (!reader.isEOF())
      err.error1(100, 0, "EOF");

    checkNames(err);
    err.flushErrors1();

    // endDocument is paired with startDocument only for a document without fatal errors.
    if (err.getNumFatalMessages() == 0)
      cntHandler.endDocument();
    err.setLocator(null);
  }

  /**
   * parseDoctypeDecl returns at once when no declaration follows, so a document without a DOCTYPE
   * simply gets two misc passes.
   */
  void parseProlog()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    parseMisc();
    parseDoctypeDecl();
    parseMisc();
  }

  /**
   * The root must begin with '<'; otherwise error 108 is flushed. parseElement then consumes the
   * root and everything nested in it.
   */
  void parseRootElement()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    if (reader.tryRead('<'))
      parseElement();
    else
    {
      err.error0(108, 0);
      err.flushErrors1();
    }
  }

  /**
   * Consumes any mix of whitespace, processing instructions and comments and stops at the first
   * other input without consuming it.
   */
  void parseMisc()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    while (true)
    {
      reader.skipWhiteSpace();

      if (reader.tryRead(cPISTART, 0, cPISTART.length))
        parsePI();
      else if (reader.tryRead(cCOMMENTSTART, 0, cCOMMENTSTART.length))
        parseComment();
      else
        break;
    }
  }

  /**
   * Called after the PI opener. A target equal to 'xml' in any letter case, such as 'XML' or
   * 'Xml', is error 109 and is not forwarded to the content handler.
   */
  void parsePI()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    boolean xmldecl = false;
    String target = reader.scanQName();

    if (target.toLowerCase().equals("xml"))
    {
      err.error0(109, 0);
      xmldecl = true;
    }

    boolean ws = reader.skipWhiteSpace();
    String data = reader.scanPI();

    // Non-empty data that was not preceded by whitespace is error 190; empty data needs none.
    if (!ws && data.length() != 0)
      err.error0(190, 0);

    if (xmldecl == false)
      cntHandler.processingInstruction(target, data);
  }

  void parseComment()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    // scanComment fills charLimits with the start offset [0] and length [1] of the comment text
    // inside the returned array; an empty comment, or ignoring comments, produces no callback.
    char[] text = reader.scanComment(charLimits);

    if (charLimits[1] != 0 && isIgnoringComments == false)
      lexHandler.comment(text, charLimits[0], charLimits[1]);
  }

  /**
   * Reads the DOCTYPE name and optional external ID, parses any internal subset, then, when
   * allowed, fetches and parses the external subset, all between startDTD and endDTD.
   */
  void parseDoctypeDecl()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    String name, publicId = null, systemId = null;

    // Without a declaration opener there is no DOCTYPE, and the method returns before any DTD
    // callback.
    if (!reader.tryRead(cDECLSTART, 0, cDECLSTART.length))
      return;

    if (!reader.tryRead(cDOCTYPE, 0, cDOCTYPE.length))
    {
      err.error1(100, 0, "DOCTYPE");
      err.flushErrors1();
    }

    doctypePresent = true;
    reader.requireWhiteSpace();
    name = reader.scanQName();

    // The external ID is only looked for after whitespace; PUBLIC requires both a public and a
    // system literal, SYSTEM only a system literal.
    if (reader.skipWhiteSpace())
    {
      if (reader.tryRead(cPUBLIC, 0, cPUBLIC.length))
      {
        reader.requireWhiteSpace();
        publicId = reader.scanPubIdLiteral();
        reader.requireWhiteSpace();
        systemId = reader.scanQuotedString();
        reader.skipWhiteSpace();
      }
      else if (reader.tryRead(cSYSTEM, 0, cSYSTEM.length))
      {
        reader.requireWhiteSpace();
        systemId = reader.scanQuotedString();
        reader.skipWhiteSpace();
      }
    }

    lexHandler.startDTD(name, publicId, systemId);

    // An internal subset sets flag 65536 on the DTD and is parsed until its closing ']'.
    if (reader.tryRead('['))
    {
      dtd.setNodeFlag(65536);
      parseMarkupDecl();
    }

    reader.skipWhiteSpace();

    if (!reader.tryRead('>'))
    {
      err.error0(191, 0);
    }

    // The external subset is considered only when a system id was given and no fixed DTD is in
    // use. Unless standalone, the id is made absolute against the base URL; a malformed result
    // leaves it as written.
    if (systemId != null && !fixedDTD)
    {
      try
      {
        if (!standalone)
          systemId = new URL(getBaseURL(), systemId).toString();
      }
      catch (MalformedURLException e)
      {
      }

      // do not fetch the external subset if the document is standalone, or
      // if the reader is standalone and does not validate.

      if (!standalone && (!reader.isStandalone() || reader.valMode != 0))
      {
        // pushExternalDTD returns false only when a system id it tried to open itself is
        // malformed; this method then ends at once.
        if (!pushExternalDTD(systemId, publicId))
          return;

        // The subset is read through the pushed source's external view with externalDTD raised,
        // and is reported to the lexical handler as the entity '[dtd]'; the steps after the parse
        // undo these in reverse order.
        reader = reader.getExternalReader();
        err.setLocator(reader);

        ++externalDTD;

        lexHandler.startEntity("[dtd]");
        parseMarkupDecl();
        lexHandler.endEntity("[dtd]");

        // Text left in the subset after its declarations is error 192.
        if (!reader.isEOF())
          err.error0(192, 0);

        --externalDTD;
        reader = reader.getInternalReader();
        err.setLocator(reader);
      }
    }

    // With a fixed DTD the document's DOCTYPE name and ids are parsed but not stored.
    if (!fixedDTD)
    {
      dtd.setRootTag(name);
      dtd.xdkSetSystemId(systemId);
      dtd.xdkSetPublicId(publicId);
    }

    lexHandler.endDTD();
  }

  // get the URL of the current XMLReader
  URL getBaseURL()
  throws MalformedURLException {
    // The configured baseURL stands only for the top-level document; inside a pushed reader the
    // reader's own system id is used, and a null or relative id there makes new URL throw
    // MalformedURLException, which each caller in this class catches.
    if (reader.isTopLevelReader() && baseURL!=null) {
      return baseURL;
    }else {
      return new URL(reader.getSystemId());
    }
  }

  /**
   * Opens the external DTD subset as a new reader on the reader stack. A source from the resolver
   * is used in the order character stream, byte stream (decoded with its encoding when one is
   * given), then its system id as a URL; without one, sysId is opened directly only when entity
   * resolution is enabled. Returns false only when that direct URL is malformed; disabled
   * resolution throws instead.
   */
  private boolean pushExternalDTD(String sysId, String pubId)
  throws org.xml.shade.sax.SAXException, java.io.IOException
  {
    // entResolver is called without a null check, so a resolver must be set before a DTD with a
    // system id is parsed.
    org.xml.shade.sax.InputSource input = entResolver.resolveEntity(pubId, sysId);

    if (input != null)
    {
      Reader cRead;

      if ((cRead = input.getCharacterStream()) != null)
        reader.pushXMLReader(cRead, input.getSystemId(), input.getPublicId());
      else
      {
        java.io.InputStream bRead;
        if ((bRead = input.getByteStream()) != null)
        {
          String enc = input.getEncoding();

          // Without a declared encoding the byte stream is handed to the reader undecoded.
          if (enc == null)
            reader.pushXMLReader(bRead, input.getSystemId(), input.getPublicId());
          else
          {
            cRead = new InputStreamReader(bRead, enc);
            reader.pushXMLReader(cRead, input.getSystemId(), input.getPublicId());
          }
        }
        else
        {
          // An InputSource with neither stream falls back to its own system id, which replaces
          // sysId from here on.
          if ((sysId = input.getSystemId()) != null)
          {
            try
            {
              reader.pushXMLReader(new URL(sysId), sysId, input.getPublicId());
            }
            catch (java.net.MalformedURLException e)
            {
              err.setException(e);
              err.error1(112, 0, sysId);
              err.flushErrors1();
            }
          }
          else // null system id
          {
            err.error1(113, 0, sysId);
            err.flushErrors1();
          }
        }
      }
    }
    else
    {
      boolean entRes;

      // A set entResolution overrides the default XMLParser.extValue; the same choice is repeated
      // wherever an entity is pushed.
      if (entResolution == null)
        entRes = XMLParser.extValue;
      else
        entRes = entResolution.booleanValue();

      // With resolution off, an unresolved external subset is fatal: the error is recorded and
      // flushed, then a SAXException carrying the same message is thrown.
      if (entRes == false)
      {
        err.error1(20242, 0, sysId);
        err.flushErrors1();
        throw new org.xml.shade.sax.SAXException(err.getMessage1(20242, sysId));
      }
      else
      {
        try
        {
          reader.pushXMLReader(new URL(sysId), sysId, pubId);
        }
        catch (java.net.MalformedURLException e)
        {
          err.setException(e);
          err.error1(112, 0, sysId);
          err.flushErrors1();
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Parses declarations, comments, PIs, parameter references and conditional sections until EOF of
   * the current reader or a ']' that closes an internal subset or an INCLUDE section. It recurses
   * for each parameter entity and each INCLUDE section, so externalDTD and the reader are restored
   * in reverse order on the way out.
   */
  void parseMarkupDecl()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    XMLEntity pe;

    reader.skipWhiteSpace();

    while (!reader.isEOF())
    {
      // Parameter references between declarations are expanded here only while externalDTD is 0;
      // when getEntity yields null nothing is pushed and parsing moves on.
      while (externalDTD == 0 && reader.tryRead('%'))
      {
        pe = reader.getEntity(true);

        if (pe == null)
          reader.skipWhiteSpace();
        else
        {
          boolean entRes;
          if (entResolution == null)
            entRes = XMLParser.extValue;
          else
            entRes = entResolution.booleanValue();

          // When pushEntityRef returns false nothing was pushed, so the loop continues without
          // recursing or popping.
          if (reader.pushEntityRef(pe, entRes, false) == false)
          {
            reader.skipWhiteSpace();
            continue;
          }

          // An external parameter entity switches to the external view and raises externalDTD
          // before the recursion; an internal one stays on the pushed reader and is popped
          // afterwards. The same isExternalEntity test after the recursion makes the teardown
          // mirror the setup.
          if (pe.isExternalEntity())
          {
            reader = reader.getExternalReader();
            err.setLocator(reader);
            ++externalDTD;
          }

          parseMarkupDecl();

          if (pe.isExternalEntity())
          {
            --externalDTD;
            reader = reader.getInternalReader();
            err.setLocator(reader);
          }
          else
            reader.popXMLReader();

          reader.skipWhiteSpace();
        }
      }

      reader.skipWhiteSpace();

      // Matching the declaration opener through setMarkupDepth pairs it with the
      // checkMarkupDepth('>') that each declaration parser ends with.
      if (reader.setMarkupDepth(cDECLSTART, 0, cDECLSTART.length))
      {
        if (reader.tryRead(cELEMENT, 0, cELEMENT.length))
          parseElementDecl();
        else if (reader.tryRead(cATTLIST, 0, cATTLIST.length))
          parseAttlistDecl();
        else if (reader.tryRead(cENTITY, 0, cENTITY.length))
          parseEntityDecl();
        else if (reader.tryRead(cNOTATION, 0, cNOTATION.length))
          parseNotationDecl();
        else if (reader.tryRead(cCOMMENTSTART, 2, cCOMMENTSTART.length - 2))
          parseComment();
        else if (externalDTD > 0 && reader.checkMarkupDepth('['))
        {
          reader.skipWhiteSpace();

          if (reader.tryRead(cINCLUDE, 0, cINCLUDE.length))
          {
            reader.skipWhiteSpace();
            if (!reader.checkMarkupDepth('['))
              err.error0(114, 0);

            // The outer section's markupDepth is saved before the nested parse and put back after
            // it, so the closing check that follows is made against this section's opener.
            XMLByteReader mdepth = ((XMLExternalReader) reader).markupDepth;
            parseMarkupDecl();
            ((XMLExternalReader) reader).markupDepth = mdepth;

            if (!reader.checkMarkupDepth(cCDATAEND, 1, cCDATAEND.length - 1))
              err.error0(115, 0);
          }
          else if (reader.tryRead(cIGNORE, 0, cIGNORE.length))
          {
            reader.skipIgnoreSection();
            reader.skipWhiteSpace();
          }
          else
          {
            // A keyword other than INCLUDE or IGNORE is error 101, and the section is then skipped
            // as if it were IGNORE.
            err.error2(101, 0, "IGNORE", "INCLUDE");
            reader.skipIgnoreSection();
            reader.skipWhiteSpace();
          }
        }
      }
      else if (reader.setMarkupDepth(cPISTART, 0, cPISTART.length))
        parsePI();
      else if (reader.tryRead(']'))
        break;
      else
      {
        // Other input that is not at EOF is error 192, flushed with flushErrors; at EOF the loop
        // ends.
        reader.skipWhiteSpace();

        if (!reader.isEOF())
        {
          err.error0(192, 0);
          err.flushErrors();
        }
        else
          break;
      }

      reader.skipWhiteSpace();
    }
  }

  /**
   * A name not yet in the DTD gets a new decl; an existing one raises error 131 if it already
   * carries flag 65536 (level 1 when reader.valMode is 2, else 2) and then has that flag set. For
   * example, an element first named only by an ATTLIST, whose decl had the flag cleared there, is
   * completed here without error.
   */
  void parseElementDecl()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    ElementDecl decl;
    String name;

    reader.requireWhiteSpace();
    name = reader.scanQName();
    decl = dtd.findElementDecl(name);

    if (decl != null) // duplicate decl
    {
      if (decl.isNodeFlag(65536))
      {
        int level = reader.valMode == 2 ? 1 : 2;
        err.error1(131, level, name);
      }
    }

    if (decl == null)
    {
      decl = dtd.createElementDecl(name);
      dtd.addElementDecl(decl);
    }
    else
      decl.setNodeFlag(65536); // mark this decl as internal

    if (externalDTD > 0)
      decl.setNodeFlag(XMLNode.EXTERNAL); // mark this decl as external

    reader.requireWhiteSpace();

    // The content model belongs to the stored decl, so a repeated declaration parses into the same
    // object.
    parseContentModel(decl.xdkGetContentModel());

    declHandler.elementDecl(name, decl.xdkGetContentModel().getStringValue());

    reader.skipWhiteSpace();

    if (!reader.checkMarkupDepth('>'))
      err.error1(100, 0, ">");
  }

  /**
   * EMPTY sets type 1 and ANY type 2; a '(' is pushed back so ContentModel.parseContentModel sees
   * the group from its opening parenthesis, and a failed parse is flushed. Anything else is error
   * 102, flushed. The deterministic setting is copied into the model first.
   */
  void parseContentModel(ContentModel contentModel)
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    contentModel.setDeterministic(deterministic);

    if (reader.tryRead(cEMPTY, 0, cEMPTY.length))
      contentModel.type = 1;
    else if (reader.tryRead(cANY, 0, cANY.length))
      contentModel.type = 2;
    else if (reader.tryRead('('))
    {
      reader.push('(');

      if (!contentModel.parseContentModel(err, reader))
      {
        err.flushErrors1();
      }
    }
    else
    {
      err.error3(102, 0, "EMPTY", "ANY", "(");
      err.flushErrors1();
    }
  }

  /**
   * Reads the element name and a run of attribute definitions up to '>'. An element not yet
   * declared gets a decl made with (byte) 2 and flag 65536 cleared, so a later ELEMENT declaration
   * of it raises no duplicate error. Returns the element decl the definitions were attached to.
   */
  ElementDecl parseAttlistDecl()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    AttrDecl decl = null;
    ElementDecl elem = null;
    String elemName;
    int sepCount = 0;
    boolean sep = false;

    reader.requireWhiteSpace();
    elemName = reader.scanQName();
    elem = dtd.findElementDecl(elemName);

    if (elem == null) // empty node with attributes
    {
      elem = dtd.createElementDecl(elemName, (byte) 2);
      elem.resetNodeFlag(65536);
      dtd.addElementDecl(elem);

      if (externalDTD > 0) // mark the decl as read only
        elem.setNodeFlag(XMLNode.EXTERNAL);
    }

    sep = reader.skipWhiteSpace();

    while (!reader.checkMarkupDepth('>'))
    {
      // sep records whether whitespace preceded this definition; one joined directly to the
      // previous definition is error 190 but is still parsed.
      if (!sep)
        err.error0(190, 0);

      decl = parseAttrDecl(elem);
      String declNodeName = decl.getNodeName();
      sepCount = elem.getAttrDeclIndex(declNodeName);

      // A repeated attribute name is error 135 at level 2. Without fixedDTD the first definition
      // stays and the repeat sends no DeclHandler event; with fixedDTD the earlier one is removed
      // and the new one added.
      if (sepCount != -1) // duplicate attribute declaration
      {
        err.error1(135, 2, declNodeName);

        if (fixedDTD)
        {
          elem.removeAttrDeclAt(sepCount); // the later declaration replaces the earlier one

          elem.addAttrDecl(decl);
        }
      }
      else
      {
        if (externalDTD > 0)
          decl.setNodeFlag(XMLNode.EXTERNAL); // mark the decl as read only

        elem.addAttrDecl(decl);

        // an enumerated or NOTATION type goes out with its value group, as SAX asks
        String type = AttrDecl.attrDeclTypes[decl.atttype];
        // For atttype 8 (NOTATION) and 9 (enumeration) the values are appended, joined by '|' in
        // parentheses, to the table's type name, so values a and b add '(a|b)'; the result is
        // trimmed.
        if (decl.atttype == 8 || decl.atttype == 9)
          type = (type + " (" + String.join("|", decl.getEnumerationValues()) + ")").trim();

        declHandler.attributeDecl(elemName, declNodeName, type,
                                 AttrDecl.attrDeclPresence[decl.attpres],
                                 decl.getDefaultValue());
      }

      sep = reader.skipWhiteSpace(); // skip white space after the attribute decl
    }

    return elem;
  }

  /**
   * Builds an AttrDecl (node type 14, created by the element's owner document) from one attribute
   * definition: name, type keyword or value group, presence keyword and, where one is allowed, a
   * normalized default. The name is stored whole as scanned, with an empty prefix and namespace.
   */
  AttrDecl parseAttrDecl(ElementDecl elem)
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    AttrDecl decl = null;
    String name = null;
    Vector enumValue = null;
    int sepCount = 0;

    name = reader.scanQName(); // scan till we get to space
    decl = (AttrDecl) elem.getDocument().createNodeFromType((short) 14);
    decl.xdkSetQxName(QxNameHash.create("",name,"",name));

    reader.requireWhiteSpace();

    // Longer keywords are tried before the shorter ones they start with, IDREFS before IDREF
    // before ID and NMTOKENS before NMTOKEN, since the shorter keyword would also match the start
    // of the longer one.
    if (reader.tryRead(cCDATA, 0, cCDATA.length))
      decl.atttype = 0;
    else if (reader.tryRead(cIDREFS, 0, cIDREFS.length))
      decl.atttype = 3;
    else if (reader.tryRead(cIDREF, 0, cIDREF.length))
      decl.atttype = 2;
    else if (reader.tryRead(cID, 0, cID.length))
      decl.atttype = 1;
    else if (reader.tryRead(cENTITY, 0, cENTITY.length))
      decl.atttype = 4;
    else if (reader.tryRead(cENTITIES, 0, cENTITIES.length))
      decl.atttype = 5;
    else if (reader.tryRead(cNMTOKENS, 0, cNMTOKENS.length))
      decl.atttype = 7;
    else if (reader.tryRead(cNMTOKEN, 0, cNMTOKEN.length))
      decl.atttype = 6;
    else if (reader.tryRead(cNOTATION, 0, cNOTATION.length))
    {
      decl.atttype = 8;
      reader.requireWhiteSpace();
    }
    else if (reader.tryRead('('))
    {
      decl.atttype = 9;
    }
    else
    {
      // An unrecognised type is error 133 and the attribute is treated as atttype 0, the CDATA
      // code.
      err.error0(133, 0);
      decl.atttype = 0;
    }

    // For both enumerated kinds, values are collected into the Vector stored on the decl until
    // ')', read as QNames for NOTATION and as name tokens otherwise; a value followed by neither
    // '|' nor ')' is error 101, flushed, and the loop goes on while input remains.
    if (decl.atttype == 8 || decl.atttype == 9)
    {
      enumValue = new Vector();
      decl.xdkSetEnumValue(enumValue);

      // a NOTATION type still has to scan its '('

      if (decl.atttype == 8)
      {
        if (!reader.tryRead('('))
          err.error1(100, 0, "(");
      }

      while (!reader.isEOF())
      {
        reader.skipWhiteSpace();
        String tokenStr;

        if (decl.atttype == 8)
          tokenStr = reader.scanQName();
        else
          tokenStr = reader.scanNmToken();

        enumValue.addElement(tokenStr);
        reader.skipWhiteSpace();

        if (reader.tryRead('|'))
          continue;
        else if (reader.tryRead(')'))
          break;

        err.error2(101, 0, ")", "|");
        err.flushErrors1();
      }
    }

    // Whitespace is required before the presence part. attpres starts at 0 and becomes 3 for
    // #FIXED, 1 for #REQUIRED or 2 for #IMPLIED; an unknown word after '#' is error 288 and leaves
    // 0, so a default value is then read.
    reader.requireWhiteSpace();
    decl.attpres = 0;

    if (reader.tryRead('#'))
    {
      if (reader.tryRead(cFIXED, 0, cFIXED.length))
      {
        decl.attpres = 3;
        reader.requireWhiteSpace();
      }
      else if (reader.tryRead(cREQUIRED, 0, cREQUIRED.length))
        decl.attpres = 1;
      else if (reader.tryRead(cIMPLIED, 0, cIMPLIED.length))
        decl.attpres = 2;
      else
        err.error0(288, 0);
    }

    // only fixed or plain default declarations carry a default value
    if (decl.attpres == 3 || decl.attpres == 0)
      decl.xdkSetAttrDeclDefault(normalizeAttrValue(parseAttrValue(), decl, true));

    return decl;
  }

  // do the manual attribute value normalization
  String normalizeAttrValue(String value, AttrDecl ad, boolean def)
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    if (ad == null || ad.atttype == 0)
      return value;

    char[] attValue = value.toCharArray();
    int i = 0;
    int wpCount = 0;
    int valueLen = attValue.length;

    // Trace of '  a  b ' (length 7): this loop stops at i=2; scanning k=3..6 finds the second
    // space of a run at k=4 (value[3] is a space), so wpCount becomes 1 and 'b' and the final
    // space shift to slots 4 and 5. len = 7 - 2 - 1 = 4, slot 5 is a space so len becomes 3,
    // giving 'a b'.
    while (i < valueLen)
    {
      if (attValue[i] == ' ')
        i++;
      else
        break;
    }

    // k starts after the first kept character, which never moves; wpCount counts the spaces
    // dropped so far and so how far each later character moves left.
    for (int k = i + 1; k < valueLen; k++)
    {
      if (wpCount != 0)
        attValue[k - wpCount] = attValue[k];  // shift the chars to left

      if (attValue[k] == ' ')
      {
        if (value.charAt(k - 1) == ' ')  // the shift may have overwritten attValue[k - 1]
          wpCount++;
      }
    }

    // An empty or all-space value gives len 0, skips the trailing check and returns an empty
    // string.
    int len = valueLen - i - wpCount;

    if (len != 0 && attValue[(i + len) - 1] == ' ')
      len--;  // if trailing spaces, trim last

    return new String(attValue, i, len);
  }

  /**
   * Parses one ENTITY declaration, general or parameter, internal or external, registers it in the
   * DTD and reports it. For a parsed external entity it may open the entity's source briefly to
   * record its encoding and XML declaration. Returns the decl built, even a duplicate that was not
   * added.
   */
  XMLEntity parseEntityDecl() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    XMLEntity ed = null;
    String nameStr;
    String value, pubid = null, sysId = null;
    boolean readExtDoc = false;
    boolean redecl = false;

    reader.requireWhiteSpace();

    boolean parEntity = reader.checkParEntity();
    String name = reader.scanQName();

    // Parameter entity names are reported to DeclHandler with a leading '%', as SAX expects; the
    // DTD lookup uses the bare name together with the parEntity flag.
    if (parEntity)
      nameStr = "%" + name;
    else
      nameStr = name;

    ed = (XMLEntity) dtd.findEntity(name, parEntity);

    // A redeclaration is error 116 at level 2, and the new decl is added to the DTD only with
    // fixedDTD. redecl suppresses the DeclHandler events below, but an NDATA redeclaration still
    // reaches dtdHandler.
    if (ed != null) // duplicate entity
    {
      err.error1(116, 2, name);

      ed = dtd.createEntityDecl(name, parEntity); // create another entityDecl
      redecl = true;

      if (fixedDTD)  // add this entityDecl to the dtd list
      {
        dtd.addEntity(ed, parEntity);
        ed.expanderef = expanderef;
        if (externalDTD > 0)
          ed.setNodeFlag(XMLNode.EXTERNAL);
      }
    }
    else
    {
      ed = dtd.createEntityDecl(name, parEntity); // create the entity decl
      ed.expanderef = expanderef;      //set the expand ref value
      dtd.addEntity(ed, parEntity); // add this entityDecl to dtd list
      if (externalDTD > 0)
        ed.setNodeFlag(XMLNode.EXTERNAL);
    }

    reader.requireWhiteSpace();

    if (reader.tryRead(cPUBLIC, 0, cPUBLIC.length))
    {
      readExtDoc = true;     // reading external entity

      reader.requireWhiteSpace();
      // set the PublicID
      ed.xdkSetPublicId(reader.scanPubIdLiteral());

      reader.requireWhiteSpace();
      // the system ID
      sysId = reader.scanQuotedString();
      ed.xdkSetSystemId(sysId);
    }
    else if (reader.tryRead(cSYSTEM, 0, cSYSTEM.length))
    {
      readExtDoc = true;

      reader.requireWhiteSpace();
      sysId = reader.scanQuotedString();
      ed.xdkSetSystemId(sysId);
    }

    if (readExtDoc) //external parsed or unparsed entity
    {
      String entSysId = ed.getSystemId();

      try
      {
        // The entity's URL is its system id resolved against the base URL; if that cannot be built
        // no URL is set here.
        ed.setURL(new URL(getBaseURL(), entSysId).toString());
      }
      catch (MalformedURLException e)
      {
      }

      boolean ws = reader.skipWhiteSpace();
      boolean unparsed = false;

      // NDATA makes the entity unparsed: it needs whitespace before it (error 190), is not allowed
      // on a parameter entity (error 117), and is reported through dtdHandler.unparsedEntityDecl
      // instead of DeclHandler.
      if (reader.tryRead(cNDATA, 0, cNDATA.length))
      {
        if (ws == false)
          err.error0(190, 0);

        if (parEntity)
          err.error0(117, 0);

        reader.requireWhiteSpace();
        String notationVal = reader.scanQName();
        ed.setNotationName(notationVal); // set the notation name

        if (!parEntity && ed.getNotationName() == null)
          err.error0(118, 0);

        dtdHandler.unparsedEntityDecl(name, ed.getPublicId(), ed.getSystemId(), ed.getNotationName());
        unparsed = true;
      }
      else if (redecl == false)
      {
        declHandler.externalEntityDecl(nameStr, ed.getPublicId(), entSysId);
      }

      // Only parsed external entities with a non-empty system id, outside a standalone document,
      // are opened here. The resolver is asked with the absolute URL; with no source and
      // resolution enabled the URL is opened directly, and a stream reporting zero available bytes
      // is not used. Any exception in this block is dropped, leaving the encoding fields unset.
      if (!standalone && unparsed == false && !sysId.equals(""))
      {
        try
        {
          entSysId = ed.getSystemId();
          pubid = ed.getPublicId();
          URL base = new URL(getBaseURL(), entSysId);
          nameStr = base.toString();

          org.xml.shade.sax.InputSource inputSrc = entResolver.resolveEntity(pubid, nameStr);
          java.io.InputStream is = null;

          boolean entRes;

          if (entResolution == null)
            entRes = XMLParser.extValue;
          else
            entRes = entResolution.booleanValue();

          // only open the entity's URL when external entities may be resolved
          if (inputSrc == null && entRes)
            is = reader.openURL(base);

          if (inputSrc != null || (is != null && is.available() != 0))
          {
            // The source is pushed only so its encoding and XML declaration can be read from the
            // reader and copied to the entity, and is popped right after.
            if (inputSrc != null)
              reader.pushXMLReader(inputSrc);
            else
              reader.pushXMLReader(is, entSysId, pubid);

            // record the encoding and the xml declaration of the entity
            ed.setInputEncoding(reader.encoding);
            ed.setXmlEncoding(reader.xmlDeclEncoding);
            ed.setXmlVersion(reader.xmlDeclVersion);

            reader.popXMLReader();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    else
    { // internal entity
      // An internal entity stores its literal value, with parameter references expanded when read
      // from an external source, and is flagged as parsed.
      value = parseEntityValue();
      ed.setNodeValue(value);
      ed.setNodeFlag(XMLEntity.PARSED_ENTITY);

      if (redecl == false)
        declHandler.internalEntityDecl(nameStr, value);
    }

    reader.skipWhiteSpace();

    if (!reader.checkMarkupDepth('>'))
      err.error1(100, 0, ">");

    return ed;
  }

  /**
   * Reads a quoted entity literal into one string up to the matching quote. A missing opening
   * quote is error 119, flushed, and the closing test then compares with whatever character was
   * read. '%' expands a parameter reference only while externalDTD is above 0 and is error 210
   * otherwise; EOF before the close is error 193.
   */
  String parseEntityValue()
  throws org.xml.shade.sax.SAXException, java.io.IOException
  {
    int quote = reader.read();
    String ret = "";

    if (quote != '"' && quote != '\'')
    {
      err.error0(119, 0);
      err.flushErrors1();
    }

    while (true)
    {
      ret = ret.concat(reader.scanEntityString(quote));

      if (reader.tryRead(quote))
        break;
      else if (reader.tryRead('%'))
      {
        if (externalDTD > 0)
          ret = ret.concat(parseEntityRefValue());
        else
          err.error1(210, 0, "%"); // parameter entity ref in internal subset
      }
      else if (!reader.isEOF())
        continue;
      else
      {
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
    }

    return ret;
  }

  /**
   * Returns a parameter entity's replacement text, expanding nested parameter references
   * recursively. It is empty when getEntity gives null or the push is refused, and a length of -1
   * takes the stored node value without pushing a reader. Otherwise the entity is scanned with
   * 0xffff as the quote, a code point XML text cannot contain, so only EOF or '%' stops a scan,
   * and the reader is popped at the end.
   */
  private String parseEntityRefValue()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    String res = "";

    XMLEntity pe = reader.getEntity(true);

    if (pe == null)
      return res;
    else if (pe.getLength() == -1)
      return pe.xdkGetNodeValue();
    else
    {
      boolean entRes;

      if (entResolution == null)
        entRes = XMLParser.extValue;
      else
        entRes = entResolution.booleanValue();

      if (reader.pushEntityRef(pe, entRes, true) == false)
        return res;
    }

    while (true)
    {
      res = res.concat(reader.scanEntityString(0xffff));

      if (reader.tryRead('%'))
        res = res.concat(parseEntityRefValue());
      else if (!reader.isEOF())
        continue;
      else
        break;
    }

    reader.popXMLReader();

    return res;
  }

  /**
   * A duplicate name is error 136 (level 1 when valMode is 2, else 2) and is parsed into a decl
   * that is never added to the DTD, though dtdHandler still receives it. PUBLIC may stand alone or
   * be followed by a system literal after whitespace; SYSTEM needs one. Neither keyword is error
   * 101 and ends the method without a callback.
   */
  void parseNotationDecl()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    XMLNotation nd;
    String name;

    reader.requireWhiteSpace();
    name = reader.scanQName();

    if ((XMLNotation) dtd.findNotation(name) != null)
    {  // duplicate declaration
      if (valMode == 2)
        err.error1(136, 1, name);
      else
        err.error1(136, 2, name);
      nd = dtd.createNotationDecl(name);
    }
    else
    {
      nd = dtd.createNotationDecl(name);
      dtd.addNotation(nd);
      if (externalDTD > 0)
        nd.setNodeFlag(XMLNode.EXTERNAL);
    }

    reader.skipWhiteSpace();

// The labeled block lets a public-only declaration, closed right after its public literal, leave
// the PUBLIC branch before the system literal is read.
can:
    {
      if (reader.tryRead(cPUBLIC, 0, cPUBLIC.length))
      {
        reader.requireWhiteSpace();
        nd.setPublicId(reader.scanPubIdLiteral());

        boolean ws = reader.skipWhiteSpace();

        if (reader.checkMarkupDepth('>'))
          break can;

        if (!ws)
          err.error0(190, 0);

        nd.setSystemId(reader.scanQuotedString());

        reader.skipWhiteSpace();

        if (!reader.checkMarkupDepth('>'))
          err.error1(100, 0, ">");
      }
      else if (reader.tryRead(cSYSTEM, 0, cSYSTEM.length))
      {
        reader.requireWhiteSpace();
        nd.setSystemId(reader.scanQuotedString());
        reader.skipWhiteSpace();

        if (!reader.checkMarkupDepth('>'))
          err.error1(100, 0, ">");
      }
      else
      {
        err.error2(101, 0, "PUBLIC", "SYSTEM");
        err.flushErrors1();

        if (!reader.checkMarkupDepth('>'))
          err.error1(100, 0, ">");

        return;
      }
    }

    // The system id is made absolute against baseURL when set, otherwise against the reader's
    // system id; if either URL cannot be built the id stays as declared.
    try
    {
      URL nsys;

      if (baseURL != null)
        nsys = new URL(baseURL, nd.getSystemId());
      else
        nsys = new URL(new URL(reader.getSystemId()), nd.getSystemId());

      nd.setSystemId(nsys.toString()); // set the absolute system id
    }
    catch (MalformedURLException e)
    {
    }

    dtdHandler.notationDecl(name, nd.getPublicId(), nd.getSystemId());
  }

  /**
   * Parse the root element and all of its content.
   *
   * Nesting is handled by pushing and popping parser states on an array
   * instead of by recursion. Returns the qualified name of the root element.
   */
  String parseElement() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException{

  // Each start tag restarts on_big: the name is read, a state pushed, attributes parsed and
  // startElement sent. The inner loop then handles the current element's content; end tags pop
  // states, and the method returns once the root's state is popped, reading its name from slot 0,
  // which popState leaves in place.
  on_big:
    while (true)
    {
      TagNameHashtable.TagName tn = reader.readQName();
      pushState(tn.getPrefix(), tn.getLocalName(), tn.getTag());

      attrList.reset();
      parseAttributes(); //sets currentState.namespace

      cntHandler.startElement(currentState.namespace, currentState.localname,
            currentState.qname, attrList);

      // An empty-element tag gets its endElement at once; if it was the root, the element tree is
      // finished.
      if (currentState.empty)
        {
        cntHandler.endElement(currentState.namespace, currentState.localname,
              currentState.qname);
        popState();

        if (stateIndex == -1)
          return parserStates[0].qname;
      }

      while (stateIndex >= 0)
      {
        parseText();

        // tryRead() classifies what follows the text: 0 start tag, 1 end tag, 2 entity reference,
        // 3 PI, 4 comment, 5 CDATA; any other result is checked for EOF.
        switch (reader.tryRead())
        {
        case 0: //start tag
            continue on_big;

          case 1:
            //end tag ('</')
          parseEndTag();

          // markupDepth counts entity readers pushed inside this element and not yet popped; an
          // end tag met while it is non-zero is error 120.
          if (currentState.markupDepth != 0)
            err.error0(120, 0);

          cntHandler.endElement(currentState.namespace,
                currentState.localname,
                currentState.qname);
          popState();

          if (stateIndex == -1)
              return parserStates[0].qname;

          break;

        case 2:
          // parseContentEntityRef returns true only when it pushed a reader; that reader is popped
          // in the default branch on EOF, which lowers the count again.
          if (parseContentEntityRef())
            currentState.markupDepth++;

          break;

          case 3:
          //PI ('<?')
          parsePI();

          break;

          case 4:
          //comment
          parseComment();

          break;

          case 5:
          //cdata

          char chars[] = null;
          lexHandler.startCDATA();

          // CDATA text may come in several chunks while charChunks is set; a zero length ends the
          // section, and each chunk goes to characters between startCDATA and endCDATA.
          do
            {
              chars = reader.scanCDATA(charLimits, charChunks);

              if (charLimits[1] == 0)
                break;

              reportCharacters(chars, charLimits[0], charLimits[1]);
            }
            while (charChunks);

          lexHandler.endCDATA();

          break;

        default:
          // At EOF the current reader is popped and the element's count of pushed entity readers
          // drops by one.
          if (reader.isEOF())
          {
                reader.popXMLReader();
                currentState.markupDepth--;
          }

          break;
        }
      }
    }
    //not reached
    }

  /**
   * Called after '</': the name must equal the open element's qname (error 121, flushed,
   * otherwise), then optional whitespace and '>' (error 123 if absent).
   */
  void parseEndTag() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    if (!reader.scanQName(currentState.qname))
    {
      err.error1(121, 0, currentState.qname);
      err.flushErrors1();
    }

    reader.skipWhiteSpace();

    if (!reader.tryRead('>'))
      err.error0(123, 0);
  }

  /**
   * Peeks without consuming; parseText uses it to tell whitespace right before markup from
   * whitespace followed by more text.
   */
  boolean isMarkup() throws org.xml.shade.sax.SAXException, java.io.IOException
  {
    return reader.peek() == '<' ||
           reader.peek(cPISTART, 0, cPISTART.length) ||
           reader.peek(cCOMMENTSTART, 0, cCOMMENTSTART.length) ||
           reader.
       peek(cCDATASTART, 0, cCDATASTART.length);
  }

  /**
   * Reports character data up to the next markup or entity. Unless preserveWS is WS_TRUE, leading
   * whitespace is scanned on its own and becomes ignorableWhitespace when markup follows and
   * either preserveWS is WS_FALSE or the element's declared content type is 4; otherwise it goes
   * out as characters.
   */
  void parseText() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    if (preserveWS != WS_TRUE)
    {
      char[] chars = reader.scanWhiteSpace(charLimits);

      if (charLimits[1] != 0)
      {
        ElementDecl ed = currentState.ed;

        if (isMarkup() &&
                (preserveWS == WS_FALSE || ed != null &&
                 ed.getContentType() == 4))
          cntHandler.ignorableWhitespace(chars, charLimits[0], charLimits[1]);
        else
          reportCharacters(chars, charLimits[0], charLimits[1]);
        }
      }

    // The reader reports through this one-element array; clearing it before each run keeps a flag
    // from an earlier call from ending the loop.
    bltent_wspace[0] = false;

    while (true)
    {
      // Scanning repeats only while charChunks is set and the reader has not raised
      // bltent_wspace[0]; a zero-length result ends it at once.
      char[] chars = reader.scanChars(charLimits, charChunks, bltent_wspace);

      if (charLimits[1] == 0)
        break;

      reportCharacters(chars, charLimits[0], charLimits[1]);

      if (!charChunks || bltent_wspace[0])
        break;
    }
  }

  /**
   * parses the attributes of the element.
   *
   * Namespace declaration attributes are registered as they are read.
   */
  void parseAttributes()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    int index = 0;

    // A tag without attributes ends at once with '>' or the empty-tag end; otherwise attributes
    // are read one by one, each needing whitespace before the next (error 190). On every path
    // defaults are added before expandNamespace, so defaulted attributes, including xmlns ones,
    // are bound and checked like written ones.
    reader.skipWhiteSpace();

    if (reader.tryRead('>'))
    {
      if (currentState.ed != null)
        checkDefaultAttributes();

      expandNamespace();

      return;
    }
    else if (reader.tryRead(cEMPTYTAGEND, 0, cEMPTYTAGEND.length))
    {
      currentState.empty = true;

      if (currentState.ed != null)
        checkDefaultAttributes();

      expandNamespace();

      return;
    }

    boolean ws;
    while (true)
    {
      parseAttr();
      ws = reader.skipWhiteSpace();

      if (reader.tryRead('>'))
        break;
      else if (reader.tryRead(cEMPTYTAGEND, 0, cEMPTYTAGEND.length))
      {
        currentState.empty = true;
        break;
        }

      if (!ws)
        err.error0(190, 0);
      }

    if (currentState.ed != null)
      checkDefaultAttributes();

    expandNamespace();
  }

  /**
   * Returns the first DocumentBuilder among the first getNumContentHandlers handlers of an
   * XMLMultiHandler content handler; any other content handler, even a DocumentBuilder itself,
   * gives null.
   */
  DocumentBuilder getDocumentBuilder()
  {
    if (cntHandler instanceof XMLMultiHandler)
      {
      ContentHandler handlers[] = ((XMLMultiHandler)cntHandler).getContentHandlers();
      int nh = ((XMLMultiHandler)cntHandler).getNumContentHandlers();

      for (int i=0; i<nh; i++)
        {
        if (handlers[i] instanceof DocumentBuilder)
          return (DocumentBuilder)handlers[i];
        }
      }

    return null;
  }

  /**
   * Name of the attribute most recently read by parseAttr; it stays set after the call returns.
   */
  TagNameHashtable.TagName attrTag = null;

  /**
   * Reads one name=value pair and normalizes the value when the current element declares the
   * attribute. A missing '=' is error 122 but the value is still read. Returns the attribute's
   * decl, or null when it is undeclared.
   */
  AttrDecl parseAttr() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException {
    AttrDecl ad = null;
    int  atype = 0;

    attrTag = reader.readQName();
    String qname = attrTag.getTag();
    String prefix = attrTag.getPrefix();
    String localname = attrTag.getLocalName();

    if (currentState.ed != null)
      ad = currentState.ed.findAttrDecl(qname);

    if (ad != null)
      atype = ad.atttype;

    reader.skipWhiteSpace();

    if (!reader.tryRead('='))
      err.error0(122, 0);

    reader.skipWhiteSpace();
    String value = parseAttrValue();

      if (ad != null) //a declared attr must be normalized
        value = normalizeAttrValue(value, ad, false);

    // namespace declaration attribute
    if ((localname == "xmlns") || (prefix == "xmlns"))
    {
      // xmlns and xmlns:* attributes go onto the namespace stack and stay in attrList only while
      // namespacePrefixFeature is true, its default. These == tests, like the other literal
      // comparisons in this class, match only when the reader hands back interned strings.
      addNamespaceDef(prefix, localname, value);

      if (!namespacePrefixFeature)
        return ad;
    }

    // Written attributes are added with true and type 0; checkDefaultAttributes later fills in the
    // declared type by index.
    attrList.addAttr(prefix, localname, qname, value, true, 0);

    return ad;
  }

  /**
   * Pushes one binding: startPrefixMapping is sent ('' for a default namespace), the key's
   * previous URI or null is saved at nsTop, and the map is updated. The key is localname, so a
   * default declaration is kept under 'xmlns', which resolveNS('xmlns') reads back.
   * currentState.nsEnd follows nsTop so popState knows which entries belong to this element.
   */
  void addNamespaceDef(String prefix, String localname, String value)
    throws org.xml.shade.sax.SAXException
  {
    value = value.intern();

    if (prefix == "xmlns")
      cntHandler.startPrefixMapping(localname, value);
    else
      cntHandler.startPrefixMapping("", value);

    // Both stacks double together when full, from 256 to 512 entries on the 257th open binding,
    // keeping their indexes in step.
    if (nsTop == nsArraySize)
    {
      String oldarray[] = prefixes;

      prefixes = new String[nsArraySize * 2];
      System.arraycopy(oldarray, 0, prefixes, 0, (int) nsArraySize);

      oldarray = namespaces;
      namespaces = new String[nsArraySize * 2];

      System.arraycopy(oldarray, 0, namespaces, 0, (int) nsArraySize);

      nsArraySize *= 2;
    }

    // put a namespace definition. They work by scoping and are not
    // deferred.
    String oldValue = (String) namespaceMap.get(localname);

    prefixes[nsTop] = localname;

    if (oldValue != null)
      namespaces[nsTop] = oldValue;
    else
      namespaces[nsTop] = null;

    nsTop++;
    currentState.nsEnd = nsTop;

    namespaceMap.put(localname, value);
  }

  /**
   * For an element with attribute declarations, records the declared type of each written
   * attribute and appends each declared one that was not written but has a default value. attrHash
   * holds the written qnames for this check only; expandNamespace may clear and reuse it
   * afterwards. Defaulted xmlns attributes also open a namespace binding, then are added with
   * false and their declared type.
   */
  void checkDefaultAttributes() throws XMLParseException, org.xml.shade.sax.SAXException
  {
    AttrDecl ad;
    NamedNodeMap childNodes = currentState.ed.getAttrDecls();
    int length;

    if (childNodes != null)
    {
      attrHash.clear();

      for (int n = 0; n < attrList.count; n++)
      {
        // attrHash maps each qname to itself and serves only as a set.
        attrHash.put(attrList.qname[n], attrList.qname[n]);

        //fill in the type of the existing attr
        ad = (AttrDecl) childNodes.getNamedItem(attrList.qname[n]);

        if (ad != null)
          attrList.attrType[n] = ad.atttype;
      }

      length = childNodes.getLength();

      for (int i = 0; i < length; i++)
      {
        ad = (AttrDecl) childNodes.item(i);
        String adnodeName = ad.getNodeName();

        if (attrHash.get(adnodeName) == null)
        {
          String defValue;

          if ((defValue = ad.getDefaultValue()) != null)
          {
            String prefix = oracle.xml.shade.util.XMLUtil.getPrefix(adnodeName);
            String localname = oracle.xml.shade.util.XMLUtil.getLocalName(adnodeName);

            if ((prefix == "xmlns") || (localname == "xmlns"))
            {
              addNamespaceDef(prefix, localname, defValue);
            }

            attrList.addAttr(prefix, localname, adnodeName, defValue, false, ad.atttype);
          }
        }
      }
    }
  }

  /**
   * Reads a quoted value. scanAttrString accumulates into attrValue, the builder given to the
   * reader as reader.attrValue by parseDocument and parseDTD, which is why it is cleared first and
   * read back at the end. A '<' is error 126 and is consumed without being added; '&' expands an
   * entity into the same builder; EOF before the close is error 193.
   */
  String parseAttrValue()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    attrValue.setLength(0);
    int quote = reader.read(); //either " or '

    if (quote != '"' && quote != '\'')
    {
      err.error0(125, 0);
      err.flushErrors1();
    }

    while (true)
    {
      reader.scanAttrString(quote);

      if (reader.tryRead(quote))
        break;
      else if (reader.tryRead('<'))
        err.error0(126, 0);
      else if (reader.tryRead('&'))
      {
        parseAttrEntityRef();
      }
      else if (reader.isEOF())
      {
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
    }

    return attrValue.toString();
  }

  /**
   * Expands one entity reference inside an attribute value into attrValue. An entity with a system
   * id is error 127 and adds nothing; a length of -1 appends the stored value directly. Otherwise
   * the entity is pushed with external resolution off and scanned to its EOF with 0xffff as the
   * quote, so only EOF, '<' or '&' stops a scan; nested references recurse, and the reader is
   * popped last.
   */
  void parseAttrEntityRef()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    XMLEntity ed = reader.getEntity(false);

    if (ed == null)
      return;

    if (ed.getSystemId() != null)   // its external entity
    {
      err.error0(127, 0);
      return;
    }
    else if (ed.getLength() == -1)
    {
      attrValue.append(ed.xdkGetNodeValue());
      return;
    }
    else
    {
      // push entity in to the reader.
      if (reader.pushEntityRef(ed, false, false) == false)
        return;
    }

    while (true)
    {
      reader.scanAttrString(0xffff);

      if (reader.isEOF())
        break;
      else if (reader.tryRead('<'))
        err.error0(126, 0);
      else if (reader.tryRead('&'))
        parseAttrEntityRef();
    }

    // entity reader has EOF now, pop the reader and
    // proceed
    reader.popXMLReader();
  }

  // The return value is true if the entity was 'real'. In that
  // some kind of push of a nested reader would be required.

  boolean parseContentEntityRef() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    // A null from getEntity and a length of -1 (stored value sent straight to characters) both
    // push nothing; an entity with a notation name is error 128.
    XMLEntity ed = reader.getEntity(false);

    if (ed == null)
      return false;
    else if (ed.getLength() == -1)
      {
      char chars[] =  ed.xdkGetNodeValue().toCharArray();

      reportCharacters(chars, 0, chars.length);
      return false;
    }
    else if (ed.getNotationName() != null)
      {
      err.error0(128, 0);
      return false;
    }

    boolean entRes;

    if (entResolution == null)
      entRes = XMLParser.extValue;
    else
      entRes = entResolution.booleanValue();

    // keep the document's xml declaration values while the entity is pushed

    String svers = reader.xmlDeclVersion;
    // pushEntityRef may set the reader's XML-declaration fields when it opens the entity; clearing
    // them first and restoring them after keeps the document's own version and encoding in place.
    String senc = reader.xmlDeclEncoding;
    reader.xmlDeclEncoding = null;
    reader.xmlDeclVersion = null;


    boolean wasReal = reader.pushEntityRef(ed, entRes, true);

      reader.xmlDeclVersion = svers;
      reader.xmlDeclEncoding = senc;

    return wasReal;
  }

  /**
   * Every character event from content, entity values and CDATA passes through here.
   */
  void reportCharacters(char[] chars, int start, int len)
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    cntHandler.characters(chars, start, len);
  }

  /**
   * Opens a state for a new element. The DTD decl found by qname may be null, which turns off
   * defaulting and the content-type whitespace rule. A slot above maxIndex gets a new ParserState,
   * doubling the array when full, so the 17th nesting level grows 16 slots to 32; lower slots are
   * reset and reused. The namespace range starts empty at nsTop.
   */
  void pushState(String prefix,
                   String localname,
                 String qname)
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    ElementDecl ed = dtd.findElementDecl(qname);

    stateIndex++;

    if (stateIndex > maxIndex)
    {
      if (stateIndex >= stateSize)
      {
        ParserState[] newArray = parserStates;
        parserStates = new ParserState[stateSize * 2];
        System.arraycopy(newArray, 0, parserStates, 0, stateSize);
        stateSize *= 2;
      }

      currentState = new ParserState(prefix, localname, qname, ed);

      parserStates[stateIndex] = currentState;
      maxIndex++;
    }
    else
    {
      currentState = parserStates[stateIndex];
      currentState.reset (prefix, localname, qname, ed);
    }

    currentState.nsStart = nsTop;
    currentState.nsEnd = nsTop;
  }

  /**
   * Closes the current element's namespace bindings newest first, sending endPrefixMapping and
   * restoring or removing each saved mapping, then steps back one state. For <a xmlns:p='u1'><b
   * xmlns:p='u2'/></a>, closing b restores p to u1 from namespaces[1], and closing a removes p
   * because its saved value was null.
   */
  ParserState popState() throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    ParserState ret = currentState;

    while (currentState.nsStart < currentState.nsEnd)
    {
      currentState.nsEnd--;

      String prefix = prefixes[currentState.nsEnd];
      String oldvalue = namespaces[currentState.nsEnd];

      if (prefix == "xmlns")
        cntHandler.endPrefixMapping("");
      else
      cntHandler.endPrefixMapping(prefix);

      if (oldvalue != null)
        namespaceMap.put(prefix, oldvalue);
      else
        namespaceMap.remove(prefix);
    }

    // nsTop drops back to this element's nsStart, freeing its stack entries for the next element.
    nsTop = currentState.nsEnd;

    stateIndex--;

    if (stateIndex >= 0)
      currentState = parserStates[stateIndex];
    else
      currentState = null;

    return ret;
  }

  /**
   * Checks attribute names for repeats and assigns namespaces to the element and its attributes.
   * For two or three attributes the qnames are compared pairwise by reference; with more, attrHash
   * is cleared and used as a seen-set in the loop below. A repeat found either way is error 124.
   */
  void expandNamespace()
  throws XMLParseException, org.xml.shade.sax.SAXException, java.io.IOException
  {
    int anum = attrList.count;

    switch (anum)
    {
    case 0:
      break;

    case 1:
      break;

    case 2:
      if (attrList.qname[0] == attrList.qname[1])
        err.error0(124, 0);

      break;

    case 3:
      if ((attrList.qname[0] == attrList.qname[2]) || (attrList.qname[1] == attrList.qname[2]))
        err.error0(124, 0);

      if (attrList.qname[0] == attrList.qname[1])
        err.error0(124, 0);

      break;

    default:
      attrHash.clear();
      break;
    }

    //namespace setting

    if (currentState.prefix != "")
    {
        // A prefix that resolves to '' is unbound and is error 129; an unprefixed element takes
        // the default namespace kept under the 'xmlns' key, or '' when none is in scope.
        currentState.namespace = resolveNS(currentState.prefix);

        if (currentState.namespace == "")
          err.error1(129, 1, currentState.prefix);
    }
    else
      currentState.namespace = resolveNS("xmlns"); // set to default

    //expand the prefixes of attributes and check for duplicates
    for (int i = 0; i < anum; i++)
    {
      if (anum > 3)
      {
        if (attrHash.get(attrList.qname[i]) == null)
          attrHash.put(attrList.qname[i], attrList.qname[i]);
        else
          err.error0(124, 0);
      }

      String prefix = attrList.prefix[i];

      // A prefixed attribute resolves through its prefix, with 'xmlns' fixed to the xmlns
      // namespace; an unprefixed one keeps what addAttr gave it, except a plain xmlns attribute.
      if (prefix != "")
      {
        //prefixs are specified in the document
        if (prefix == "xmlns")
          attrList.namespace[i] = "http://www.w3.org/2000/xmlns/";
          else
            attrList.namespace[i] = resolveNS(prefix);

          if (attrList.namespace[i] == "")
          err.error1(129, 1, prefix);
      }
      else if (attrList.name[i] == "xmlns")
        attrList.namespace[i] = "http://www.w3.org/2000/xmlns/";
    }
  }

  /**
   * The 'xml' prefix maps to the XML namespace without any declaration; other names come from the
   * current bindings, and an unbound name gives '' rather than null, which callers test for.
   */
  String resolveNS(String name)
  {
    if (name == "xml")
      return "http://www.w3.org/XML/1998/namespace";

    String ns = (String) namespaceMap.get(name);

    if (ns != null)
      return ns;

    return "";
  }

  // nothing to check for a non-validating parse
  void checkNames(XMLError e) throws XMLParseException
  {
  }

  /**
   * The name is interned so the literals can be compared by reference. validation reports valMode
   * != 0, the two external-entity features and use-locator2 read true, and any other name throws
   * SAXNotRecognizedException.
   */
  public boolean getFeature(String name)
  throws SAXNotRecognizedException, SAXNotSupportedException
  {
    String feature = name.intern();

  G:
    {
      if (feature == "http://xml.org/sax/features/namespaces")
        return this.namespaceFeature;
      else if (feature == "http://xml.org/sax/features/namespace-prefixes")
        return this.namespacePrefixFeature;
      else if (feature == "http://xml.org/sax/features/string-interning")
        return this.stringInternFeature;
      else if (feature == "http://xml.org/sax/features/validation")
        return valMode != 0;
      else if (feature == "http://xml.org/sax/features/external-general-entities")
        return true;
      else if (feature == "http://xml.org/sax/features/external-parameter-entities")
        return true;
      else if (feature == "http://xml.org/sax/features/use-locator2")
        return true;
      else
        break G;
    }

    throw new SAXNotRecognizedException(err.getMessage1(500, feature));
  }

  /**
   * namespaces, namespace-prefixes, string-interning and validation may only be set while no parse
   * runs; validation is accepted there but changes no field. The external-entity features and
   * use-locator2 accept only true, and false throws SAXNotSupportedException. Unknown names throw
   * SAXNotRecognizedException.
   */
  public void setFeature(String name, boolean state)
  throws SAXNotRecognizedException, SAXNotSupportedException
  {
    String feature = name.intern();

  S:
    {
      if ((feature == "http://xml.org/sax/features/namespaces") ||
          (feature == "http://xml.org/sax/features/namespace-prefixes") ||
          (feature == "http://xml.org/sax/features/string-interning") ||
          (feature == "http://xml.org/sax/features/validation"))
      {
        if (parsing)
          throw new SAXNotSupportedException(err.getMessage1(501, feature));
        else
        {
          if (feature == "http://xml.org/sax/features/namespaces")
            this.namespaceFeature = state;
          else if (feature == "http://xml.org/sax/features/namespace-prefixes")
            this.namespacePrefixFeature = state;
          else if (feature == "http://xml.org/sax/features/string-interning")
            this.stringInternFeature = state;

          return;
        }
      }
      else if (feature == "http://xml.org/sax/features/external-general-entities")
      {
        if (state == false)
          throw new SAXNotSupportedException(err.getMessage1(501, feature));
        else
          return;
      }
      else if (feature == "http://xml.org/sax/features/external-parameter-entities")
      {
        if (state == false)
          throw new SAXNotSupportedException(err.getMessage1(501, feature));
        else
          return;
      }
      else if (feature == "http://xml.org/sax/features/use-locator2")
      {
        if (state == false)
          throw new SAXNotSupportedException(err.getMessage1(501, feature));
        else
          return;
      }
      else
        break S;
    }

    throw new SAXNotRecognizedException(err.getMessage1(500, feature));
  }

  void setIgnoringComments(boolean value)
  {
    this.isIgnoringComments = value;
  }

  //Features
  boolean namespaceFeature = false, namespacePrefixFeature = true,
          stringInternFeature = true;
  /**
   * Set for the prolog, root and misc part of parseDocument and read by setFeature.
   */
  boolean parsing;

  //Handlers
  EntityResolver entResolver;
  DTDHandler dtdHandler;
  org.xml.shade.sax.ext.LexicalHandler lexHandler;
  DeclHandler declHandler;
  ContentHandler cntHandler;

  /**
   * Error sink shared by all parsing methods; its locator is moved to whichever reader is current.
   */
  XMLError err;
  /**
   * Top of the reader stack; it is replaced by its external or internal view when an external
   * source is entered or left.
   */
  XMLReader reader;
  URL baseURL;
  DTD dtd;
  /**
   * Nesting count of external sources being read: the external subset, external parameter
   * entities, or a DTD given to parseDTD.
   */
  int externalDTD;
  boolean doctypePresent = false;
  /**
   * When set, the DTD survives init and reset, DOCTYPE names and ids are not stored into it, and
   * repeated attribute and entity definitions are added to it.
   */
  boolean fixedDTD;
  boolean standalone = false;
  boolean expanderef = true;
  /**
   * Passed by value to the reader's scan calls and not changed in this class, so it decides
   * whether the chunk loops in parseText and the CDATA case continue.
   */
  boolean charChunks = false;

  //State -- stack style maintained on array

  ParserState currentState;
  /**
   * Slots 0..maxIndex hold ParserState objects kept for reuse; stateIndex is the open element's
   * slot, -1 when none is open.
   */
  ParserState[] parserStates;
  int stateIndex;
  int maxIndex;
  int stateSize = 16;

  //Parser flags

  Boolean entResolution = null;
  /**
   * Out-parameter for scan calls: [0] is the start offset and [1] the length of the text in the
   * returned array.
   */
  int charLimits[] = new int[2];
  int valMode = 0;
  /**
   * WS_TRUE skips the separate whitespace scan so whitespace goes out with the text; WS_FALSE
   * makes whitespace before markup ignorable; WS_UNINIT leaves that to the element's declared
   * content type.
   */
  int preserveWS = WS_UNINIT;
  HashMap attrHash;

  //Namespace support

  int nsArraySize = 256;
  /**
   * Parallel stacks of bound prefix keys and the URI each binding replaced, used from 0 to
   * nsTop-1.
   */
  String[] prefixes = new String[nsArraySize];
  String[] namespaces = new String[nsArraySize];
  int nsTop = 0;
  /**
   * Current prefix-to-URI bindings; the default namespace is stored under the key 'xmlns'.
   */
  HashMap<String, String> namespaceMap = new HashMap<>(36);
  /**
   * Attributes of the element being started, reset for each start tag and handed to startElement.
   */
  SAXAttrList attrList = new SAXAttrList(12);

  //white space manipulation
  static final int WS_UNINIT = -1;
  static final int WS_TRUE = 0;
  static final int WS_FALSE = 1;

  //Entity behavior settings
  boolean entityAttributeSet = false;
  /**
   * -1 means no depth was set; parseDocument may fill it from the system property.
   */
  int entityExpansionDepth = -1;
  private static String entityDepthProperty = null;
  /**
   * Copied into each content model parsed by parseContentModel.
   */
  boolean deterministic = true;


  static 
  {    
    // Read once when the class is loaded; parseDocument converts it to a number on each parse.
    entityDepthProperty = oracle.xml.shade.util.XMLUtil.getProperty("oracle.xdkjava.security.entityExpansionDepth");
  }

  /**
   * One-element array so the reader can report a flag back from scanChars.
   */
  boolean []bltent_wspace = new boolean[1];
  /**
   * Shared with the reader as reader.attrValue; holds the attribute value being built.
   */
  StringBuilder attrValue = new StringBuilder(48);
  private boolean isIgnoringComments = false;
}
