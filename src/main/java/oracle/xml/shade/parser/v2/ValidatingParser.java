/*
 * Adds DTD validity checks on top of the non-validating parser by overriding its declaration,
 * attribute, text and element-state hooks. Declarations and attribute values are checked as they
 * are parsed, but names that may be declared later (notations, element names, IDREF targets,
 * unparsed entities) are queued in the nameCheck list. checkNames resolves that list at call time
 * against the DTD and the ids table. normalizeAttrValue rescans each typed attribute value through
 * a temporary reader, checks its tokens and rebuilds them joined by single spaces. pushState,
 * reportCharacters and popState check each element's content against its declaration's content
 * model.
 */
package oracle.xml.shade.parser.v2;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.NamedNodeMap;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;

class ValidatingParser extends NonValidatingParser
    implements XMLConstants
{
    /**
     * Head of a singly linked list of deferred name checks, newest first, built by addNameCheck
     * and walked by checkNames; init and reset set it back to null so checks from an earlier parse
     * are not carried over.
     */
    transient NameCheck nameCheck;
    
    /**
     * ID values seen so far, each stored as both key and value; created on the first addID, so
     * findID must handle null.
     */
    transient Hashtable ids;

    /**
     * Sets valMode on an existing reader; pushState reads valMode to choose the second error
     * argument when no DOCTYPE is present.
     */
    public ValidatingParser()
    {
        if (reader != null)
            reader.valMode = 1;
    }

    public ValidatingParser(NonValidatingParser parser)
    {
        super(parser);
    }
   
    void init() throws SAXException, java.io.IOException
    {
        super.init();
        nameCheck = null;
        ids = null;
    }

    void reset()
    {
        super.reset();
        nameCheck = null;
        ids = null;
    }

    /**
     * Parses the root element if the reader accepts the expected start, then compares its tag with
     * the DTD's declared root tag when one exists; otherwise reports the missing root and flushes
     * errors at once.
     */
    void parseRootElement() throws XMLParseException, SAXException, java.io.IOException
    {
        if (reader.tryRead(60))
        {
            String rootTag = parseElement();
            if (dtd.getRootTag() != null && !rootTag.equals(dtd.getRootTag()))
                err.error0(130, 1);
        }
        else
        {
            // expect root element tag
            err.error0(108, 0);
            err.flushErrors1();
        }
    }

    XMLEntity parseEntityDecl() throws XMLParseException, SAXException, java.io.IOException
    {
        XMLEntity entity = super.parseEntityDecl();
        String notation = entity.getNotationName();
        // A notation can be declared after the entity that names it, so an unknown notation is
        // queued as a type 12 check rather than reported here.
        if (notation != null)
        {
            XMLNotation not = (XMLNotation)dtd.findNotation(notation);
            if (not == null)
                addNameCheck(entity.getNotationName(), reader, 12);
        }
        return entity;
    }

    ElementDecl parseAttlistDecl() throws XMLParseException, SAXException, java.io.IOException
    {
        ElementDecl ed = super.parseAttlistDecl();
        // Declarations carrying flag 65536 get their element name queued as a type 1 check, which
        // checkNames resolves against the element declarations.
        if (ed.isNodeFlag(65536))
            addNameCheck(ed.getNodeName(), reader, 1);
        return ed;
    }

    AttrDecl parseAttrDecl(ElementDecl attlistDecl) throws XMLParseException, SAXException, java.io.IOException
    {
        AttrDecl attrDecl = super.parseAttrDecl(attlistDecl);
        
        // Flag 131072 is set on the element declaration by its first ID attribute, so a second ID
        // attribute on the same element is reported.
        if (attrDecl.atttype == 1)
        {
            if (attlistDecl.isNodeFlag(131072))
                err.error0(132, 1);
            else
                attlistDecl.setNodeFlag(131072);
        }

        // For a NOTATION attribute each enumerated name that is not yet declared is queued as a
        // type 12 check.
        if (attrDecl.atttype == 8)
        {
            Vector ev = attrDecl.getEnumerationValues();
            int size = ev.size();
            for (int i = 0; i < size; i++)
            {
                String notation = (String)ev.elementAt(i);
                XMLNotation not = (XMLNotation)dtd.findNotation(notation);
                if (not == null)
                    addNameCheck(notation, reader, 12);
            }
        }

        if ((attrDecl.attpres == 3 ||
             attrDecl.attpres == 0) &&
            attrDecl.atttype == 1)
        {
            /* an ID attribute may not have a fixed or plain default value */
            err.error0(134, 1);
        }

        return attrDecl;
    }

    /**
     * Without an element declaration, text is left to the superclass. Otherwise leading whitespace
     * is reported first: as ignorable only when isMarkup is true, preserveWS is nonzero and the
     * content type is 4, else as characters. The remaining text goes through reportCharacters,
     * which checks PCDATA against the content model.
     */
    void parseText() throws XMLParseException, SAXException, java.io.IOException
    {
        if (currentState.ed == null)
            super.parseText();
        else
        {
            char[] chunk = reader.scanWhiteSpace(charLimits);
            if (charLimits[1] != 0)
            {
                if (currentState.ed.getContentType() == 4 && 
                    reader.isStandalone() && currentState.ed.isNodeFlag(128)) 
                    err.error1(145, 1, currentState.qname);
                
                if (isMarkup() && 
                    preserveWS != 0 && 
                    currentState.ed.getContentType() == 4)
                    cntHandler.ignorableWhitespace(chunk, charLimits[0], charLimits[1]);
                else
                    cntHandler.characters(chunk, charLimits[0], charLimits[1]);
            }

            // One-element array so scanChars can report back whether it stopped at a boundary; the
            // loop repeats only while charChunks is set and no boundary was hit, and returns on an
            // empty chunk.
            boolean[] boundFlag = new boolean[1];
            boundFlag[0] = false;

            do
            {
                chunk = reader.scanChars(charLimits, charChunks, boundFlag);
                if (charLimits[1] == 0)
                    return;

                reportCharacters(chunk, charLimits[0], charLimits[1]);
            }
            while (charChunks && !boundFlag[0]);
        }
    }

    AttrDecl parseAttr() throws XMLParseException, SAXException, java.io.IOException
    {
        AttrDecl attrDecl = super.parseAttr();
        // A null declaration means the attribute is undeclared; the second argument is 1 with a
        // DOCTYPE present and 2 without.
        if (attrDecl == null)
            err.error1(137, doctypePresent ? 1 : 2, attrTag.getTag());
        return attrDecl;
    }

    /**
     * Works in two passes. The first records each specified attribute name in ht and copies its
     * declared type into attrList.attrType. The second walks the declared attributes, skips those
     * recorded, reports unspecified attributes whose attpres is 1, and appends each remaining
     * declaration that has a default value. For example, a declaration with an attribute required
     * without default and another defaulting to "x" against an empty start tag gives one error,
     * and one added attribute with value "x".
     */
    void checkDefaultAttributes() throws XMLParseException, SAXException
    {
        if (currentState.ed == null)
            return;

        Hashtable ht = new Hashtable(20);
        NamedNodeMap attributes = currentState.ed.getAttrDecls();

        if (attributes != null)
        {
            // update type of specified attributes
            for (int i = 0; i < attrList.count; i++)
            {
                // remember specified attributes so defaults are not applied to them
                ht.put(attrList.qname[i], attrList.qname[i]);

                // update actual type
                AttrDecl attrDecl = (AttrDecl)attributes.getNamedItem(attrList.qname[i]);
                if (attrDecl != null)
                    attrList.attrType[i] = attrDecl.atttype;
            }

            // set default or required attributes
            for (int n = 0, num = attributes.getLength(); n < num; n++)
            {
                AttrDecl attrDecl = (AttrDecl)attributes.item(n);
                String attrName = attrDecl.getNodeName();
                if (ht.get(attrName) != null)
                    continue;

                if (attrDecl.attpres == 1)
                {
                    // VC: Required Attribute
                    err.error1(138, 1, attrName);
                }

                String value = attrDecl.getDefaultValue();

                if (value != null)
                {
                    // VC: Standalone Document Declaration
                    if (reader.isStandalone() && attrDecl.isNodeFlag(128)) 
                        err.error1(137, 1, attrName);

                    // An IDREF default whose target ID has not been seen yet is queued so
                    // checkNames can resolve it after later IDs are added.
                    if(attrDecl.atttype == 2 && findID(value) == null)
                        addNameCheck(value, reader, 2);
                    if(attrDecl.atttype == 3)
                    {
                        // idrefs could be a list of idrefs
                        int pos = 0;
                        // Splits on single spaces: for "a b c", indexOf finds 1 giving "a" and pos
                        // 2, then 3 giving "b" and pos 4, then -1 giving "c" and the loop ends;
                        // each token not yet in ids is queued.
                        while(true)
                        {
                            int prev = pos;
                            pos = value.indexOf(' ', pos);
                            String v;
                            if(pos == -1)
                                v = value.substring(prev, value.length());
                            else
                            {
                                v = value.substring(prev, pos);
                                pos++;
                            }

                            if(findID(v) == null)
                                addNameCheck(v, reader, 2);
                            if(pos == -1)
                                break;
                        }
                    }

                    String localName = XMLUtil.getLocalName(attrName);
                    String prefix = XMLUtil.getPrefix(attrName);
                    // default attributes can define namespaces
                    if (localName == "xmlns" || prefix == "xmlns")
                        addNamespaceDef(prefix, localName, value);
                    attrList.addAttr(prefix, localName, attrName, value, false, attrDecl.atttype);
                }
            }
        }
    }

    /**
     * Only attributes with a declared non-zero type are rescanned; untyped or undeclared ones keep
     * the raw value. bDefault is true when a declared default is being normalized: IDREF targets
     * are then not queued, and unknown entities are queued rather than reported. The result is
     * what the FIXED-default comparison and the standalone check below compare against.
     */
    String normalizeAttrValue(String value, AttrDecl attrDecl, boolean bDefault) throws XMLParseException, SAXException, java.io.IOException
    {
        String normalizedValue = value;

        if (attrDecl != null && attrDecl.atttype != 0)
        {
            // check attribute content according to defined attribute type
            XMLCharReader tmpReader = new XMLCharReader(value, 
                                                        reader.getSystemId(), 
                                                        reader.getPublicId());
            // The temporary reader is chained to the current input after syncing its position, so
            // the attribute text is read as a separate source stacked on the document reader.
            reader.syncCurrentPos();
            tmpReader.setPrevReader(reader.input);
            XMLReader attrReader = new XMLReader(dtd, err, entResolver, true);
            attrReader.attrReader = true;
            attrReader.pushXMLReader(tmpReader);
            attrReader.skipWhiteSpace();
            // Starts empty so the list cases below can build the result by concatenation.
            normalizedValue = new String();

            switch (attrDecl.atttype)
            {
                // ID
                case 1:
                {
                    String s = attrReader.scanQName();
                    if (s == null || s.length() == 0)
                        err.error2(24523, 0, value, "ID");
                    // A repeated ID is reported, and then added again, which leaves the table
                    // unchanged since key and value are the same string.
                    if (findID(s) != null)
                        err.error1(139, 1, s);
                    addID(s);
                    normalizedValue = s;
                    break;
                }

                // IDREF
                case 2:
                    normalizedValue = attrReader.scanQName();
                    // IDREFs may point forward, so a target not yet seen is queued rather than
                    // reported.
                    if(!bDefault && findID(normalizedValue) == null)
                        addNameCheck(normalizedValue, reader, 2);
                    break;
		
                // IDREFS
                case 3:
                    // Each token is appended, followed by one space only if whitespace follows it
                    // and input remains, so "a   b " becomes "a b".
                    do
                    {
                        String s = attrReader.scanQName();
                        normalizedValue = normalizedValue.concat(s);
                        if(!bDefault && findID(s) == null)
                            addNameCheck(s, reader, 2);
                        if (!attrReader.skipWhiteSpace() || attrReader.isEOF())
                            break;
                        normalizedValue = normalizedValue.concat(" ");
                    } while (true);
                    break;

                // ENTITIES
                case 5:
                    do
                    {
                        String s = attrReader.scanQName();
                        normalizedValue = normalizedValue.concat(s);
                
                        // An ENTITIES token must name an entity that has a notation. An instance
                        // value is reported at once, while a default value is queued as a type 6
                        // check because the entity may be declared later.
                        XMLEntity entity = (XMLEntity)dtd.findEntity(s, false);
                        if (entity == null)
                        {
                            if (bDefault)
                                addNameCheck(s, reader, 6);
                            else
                                err.error1(105, 1, s);
                        }
                        else
                        {
                            if (entity.getNotationName() == null)
                                err.error1(105, 1, s);
                        }

                        if (!attrReader.skipWhiteSpace() || attrReader.isEOF())
                            break;
                        normalizedValue = normalizedValue.concat(" ");
                    } while (true);
                    break;

                // ENTITY
                case 4:
                    normalizedValue = attrReader.scanQName();
                    XMLEntity entity = (XMLEntity)dtd.findEntity(normalizedValue, false);
                    if (entity == null)
                    {
                        if (bDefault)
                            addNameCheck(normalizedValue, reader, 6);
                        else
                            err.error1(105, 1, normalizedValue);
                    }
                    else
                    {
                        if (entity.getNotationName() == null)
                            err.error1(105, 1, normalizedValue);
                    }
                    break;

                // NMTOKENS
                case 7:
                    do
                    {
                        String s = attrReader.scanNmToken();
                        normalizedValue = normalizedValue.concat(s);
                        if (!attrReader.skipWhiteSpace() || attrReader.isEOF())
                            break;
                        normalizedValue = normalizedValue.concat(" ");
                    } while (true);
                    break;

                // NMTOKEN
                case 6:
                    normalizedValue = attrReader.scanNmToken();
                    break;

                // NOTATION
                case 8:
                // ENUMERATION
                case 9:
                {                    
                
                    // NOTATION values are scanned as qualified names and enumeration values as
                    // name tokens; membership uses exact equals against the declared list.
                    if(attrDecl.atttype == 8)
                        normalizedValue = attrReader.scanQName();
                    else
                        normalizedValue = attrReader.scanNmToken();

                    boolean isInEnumeration = false;
                    Vector ev = attrDecl.getEnumerationValues();
                    
                    for(int i = 0; i < ev.size(); i++)
                    {
                        Object possibleValue = ev.elementAt(i);
                        if(possibleValue.equals(normalizedValue))
                        {
                            isInEnumeration = true;
                            break;
                        }
                    }
                    
                    if(!isInEnumeration)
                    {
                        // values is not valid. Message is same for enumerations and Notations
                        err.error1(141, 1, normalizedValue);
                    }
                    
                    break;
                }
                
                // Any other type reports an error and flushes errors immediately.
                default:
                    err.error0(142, 0);
                    err.flushErrors1();
                    break;
            }

            // Anything left after the expected tokens, other than whitespace, is reported.
            attrReader.skipWhiteSpace();
            if (!attrReader.isEOF())
                err.error0(143, 1);
            // In a standalone document, an attribute whose declaration carries flag 128 and whose
            // value normalization changed is reported.
            if (reader.isStandalone() && attrDecl.isNodeFlag(128) && 
                !value.equals(normalizedValue))
                err.error1(137, 1, attrDecl.getNodeName());
        }

        // Only instance values are checked against a FIXED default, using the normalized value, so
        // "  x " matches a fixed "x" for a typed attribute.
        if (!bDefault && attrDecl != null && attrDecl.attpres == 3)
        {
            if (!normalizedValue.equals(attrDecl.getDefaultValue()))
            {
                // VC: Fixed Attribute Default
                err.error1(144, 1, normalizedValue);
            }
        }

        // restore locator
        err.setLocator(reader);
        return normalizedValue;
    }

    /**
     * Asks the current content model whether PCDATA may appear in the current state; the error
     * lists the expected elements, or uses a separate message when none are expected.
     */
    void reportCharacters(char[] ch, int start, int length) throws XMLParseException, SAXException, java.io.IOException
    {
        // validate content if parser uses DTD
        if (currentState.ed != null && !currentState.ed.checkContent(currentState, "PCDATA"))
        {
            int pref = doctypePresent ? 1 : 2;
            Vector expected = currentState.ed.expectedElements(currentState.state);
            if (expected.isEmpty())
                err.error1(145, pref, currentState.qname);
            else
                err.error2(146, pref, currentState.qname, expected.toString());
        }

        super.reportCharacters(ch, start, length);
    }

    void pushState(String uri, String localName, String qname) throws XMLParseException, SAXException, java.io.IOException
    {
        // stateIndex -1 means there is no parent yet, so the root element skips the content-model
        // check against a parent.
        if (stateIndex != -1 && currentState.ed != null && !currentState.ed.checkContent(currentState, qname))
        {
            int pref = doctypePresent ? 1 : 2;
            Vector expected = currentState.ed.expectedElements(currentState.state);
            if (expected.isEmpty())
                err.error2(147, pref, qname, currentState.ed.getNodeName());
            else
                err.error3(148, pref, qname, currentState.ed.getNodeName(), expected.toString());
        }

        super.pushState(uri, localName, qname);

        // After pushing, the new element must have a declaration with flag 65536; the second
        // argument is 1 when a DOCTYPE is present or valMode is not 1, else 2.
        ElementDecl contextDecl = currentState.ed;
        if (contextDecl == null || !contextDecl.isNodeFlag(65536))
        {
            int pref = doctypePresent ? 1 : 
                reader.valMode != 1 ? 
                1 : 2;
            err.error1(149, pref, qname);
        }
    }

    ParserState popState() throws XMLParseException, SAXException, java.io.IOException
    {
        // Before leaving an element its content model must be in an accepting state, otherwise the
        // expected elements are reported.
        if (currentState.ed != null && !currentState.ed.checkAcceptState(currentState))
        {
            int pref = doctypePresent ? 1 : 2;
            Vector expected = currentState.ed.expectedElements(currentState.state);
            err.error2(150, pref, currentState.qname, expected.toString());
        }

        return super.popState();
    }        

    /**
     * Prepends, so checks run in reverse order of addition, and duplicate names are queued again;
     * the reader is kept so errors can be located at the point of reference.
     */
    final void addNameCheck(String name, XMLReader reader, int type)
    {
        nameCheck = new NameCheck(nameCheck, name, reader, type);
    }

    /**
     * Each queued name is checked against the DTD and ids as they stand when this runs, so it must
     * come after everything that could declare them. Each entry is installed as the locator while
     * it is checked, and the previous locator is restored afterwards.
     */
    void checkNames(XMLError err) throws XMLParseException
    {
        Locator lastLocator = err.getLocator();

        for (NameCheck nc = nameCheck; nc != null; nc = nc.next)
        {
            err.setLocator(nc);
            switch (nc.type)
            {
            case 1:
                if (dtd.findElementDecl(nc.name) == null)
                    err.error1(
                        107, 
                        1, 
                        nc.name);
                break;

            case 2:
                if (findID(nc.name) == null)
                    // Id not found
                    err.error1(
                        140, 
                        1, 
                        nc.name);
                break;

            case 6:
            {
                XMLEntity entity = (XMLEntity)dtd.findEntity(nc.name, false);
                if (entity == null || entity.getNotationName() == null)
                    err.error1(
                        105, 
                        1, 
                        nc.name);
                break;
            }

            case 12:
                if (dtd.findNotation(nc.name) == null)
                    err.error1(
                        106, 
                        1, 
                        nc.name);
                break;
            }
        }

        // restore locator
        err.setLocator(lastLocator);
    }

    private void addID(String s)
    {
        if(ids == null)
            ids = new Hashtable(20);

        ids.put(s, s);
    }

    private Object findID(String s)
    {
        if(ids == null)
            return null;
        else 
            return ids.get(s);
    }
}
