/*
 * Turns SAX and parser callbacks into compressed XML records written through the CXMLWriter of a
 * CXMLStream. Character data is buffered in chars and written as one CHAR_DEF or CDATA_DEF record
 * by flushChars, which every other event calls first, so text stays in document order. An element
 * is written as its QName, optional schema type info, its attributes and a start-content call, and
 * closed with endElementContent plus an END byte. When PSVI output is on and a validator is set,
 * each type name is numbered: its first use writes TYPE_DEF with the name, later uses TYPE_TOKEN
 * with the index only. XML declaration properties must be set before startDocument.
 */
package oracle.xml.shade.comp;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.DefaultXMLDocumentHandler;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.XMLDocumentHandler;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.QxName;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * SAX handler that writes the input events to a compressed XML stream
 * through a CXMLWriter.
 */

public class CXMLHandlerBase extends DefaultXMLDocumentHandler
implements ContentHandler, CXMLConstants, LexicalHandler {

    /**
     * Set through setProperty; endDTD uses it to fetch the DTD and writes nothing while it is
     * null.
     */
    XMLParser       parser;
    org.xml.shade.sax.Locator      locator;
    /**
     * The no-argument constructor leaves out and writer null, and the event methods call writer
     * directly, so writing needs one of the other constructors.
     */
    CXMLStream      out;
    CXMLWriter      writer;

    // xmldecl stuff

    boolean         xmldecl_set = false;
    /**
     * Filled by setProperty and copied to the stream in startDocument only when xmldecl_set is
     * true.
     */
    String          version;
    String          encoding;
    String          standalone;

    //for psvi
    XSDValidator validator;
    /**
     * Maps a type QName to its Integer index; created by setPSVI, so setPSVI must run before any
     * type info is written. typeIndex is the next index to hand out.
     */
    HashMap typeNames;
    int typeIndex;

    CXMLContext cxmlContext;

    /**
     * Returned by getProperty under COMPRESSED_STREAM_VERSION and replaced by setProperty when the
     * value is non-null.
     */
    private String compressed_stream_version = "2.1";

    // big buffer  to copy all characters (if possible)
    char[] chars = new char[1024];
    /**
     * charSize tracks chars.length; charLen counts the buffered characters not yet written.
     */
    int charSize = 1024;
    int charLen = 0;
    /**
     * Marks pending text; flushChars does nothing while it is false.
     */
    boolean seenChars;
    boolean retainCDATA = false;  // parser wants CDATA sections preserved
    boolean psvi = false;
    /**
     * Nesting count of CDATA sections; only the outermost start and end flush the buffer.
     */
    int cDATASectionDepth = 0;


    /**
     * Builds a fresh context and stream over the given output and initialises the writer before
     * any event arrives.
     */
    public CXMLHandlerBase(ObjectOutput o)
    throws IOException {
        cxmlContext = new CXMLContext();
        out = new CXMLStream(cxmlContext);
        out.setObjectOutput(o);
        writer = (CXMLWriter)out.getInfosetWriter();
        writer.init();
    }

    /**
     * Reuses the stream's context so this handler and the stream share the same code spaces.
     */
    public CXMLHandlerBase(CXMLStream out)  {
        this.out = out;
        cxmlContext = this.out.cxmlContext;
        writer = (CXMLWriter)this.out.getInfosetWriter();
        writer.init();
    }

    public CXMLHandlerBase() {
        cxmlContext = new CXMLContext();
    }

    public Object getProperty(String name) {
        if (name.equals(COMPRESSED_STREAM_VERSION))
            return compressed_stream_version;
        else
            return null;
    }

    /**
     * Unknown names are ignored; a null value for standalone, encoding or stream version keeps the
     * previous value.
     */
    public void setProperty(String name, Object value) {

        if (name.equals(XMLVERSION)) {
            xmldecl_set = true;
            version = value.toString();
        } else if (name.equals(STANDALONE)) {
            if (value != null)
                standalone = value.toString();
        } else if (name.equals(ENCODING)) {
            if (value != null)
                encoding = value.toString();
        } else if (name.equals(COMPRESSED_STREAM_VERSION)) {
            if (value != null)
                compressed_stream_version = value.toString();
        } else if (name.equals("oracle.xml.shade.parser.DOMParser.Parser")) {
            parser = (XMLParser)value;
        } else if (name.equals("oracle.xml.shade.parser.XMLParser.ParserCData")) {
            // Compared by identity, so only the Boolean.TRUE instance enables it, and nothing here
            // turns it off again.
            if (value == Boolean.TRUE)
                retainCDATA = true;
        }
    }

    public void setXSDValidator(XSDValidator validator) {
        this.validator = validator;
    }

    /**
     * Each call starts a new map at index 0, so type names seen before are written again as
     * TYPE_DEF.
     */
    public void setPSVI(boolean bool) {
        psvi = bool;
        typeNames = new HashMap();
        typeIndex = 0;
    }

    public void setDocumentLocator (org.xml.shade.sax.Locator locator) {
        this.locator = locator;
    }

    public void startDocument () throws org.xml.shade.sax.SAXException {
        try {

            // The declaration values go to the stream before writeDocument, so they are available
            // when the document record is written.
            if (xmldecl_set) {
                out.setVersion(version);
                out.setEncoding(encoding);
                out.setStandalone(standalone);
            }

            writer.writeDocument();
        }
        catch (IOException e) {
            throw new org.xml.shade.sax.SAXException(e);
        }
    }

    public void endDocument () throws org.xml.shade.sax.SAXException {
        try {
            // The end marker must precede close, which finishes the output.
            writer.writeByte(END_CXMLDOC);
            //flush the data to the datastructures.
            //This must be called to finish out
            //and make sure the data is written to the file.
            writer.close();
        }
        catch(IOException e) {
            throw new org.xml.shade.sax.SAXException(e);
        }
    }

    /**
     * Prefix mappings are not recorded here; namespaces reach the output through the uri passed to
     * writeQName.
     */
    public void startPrefixMapping (String prefix, String uri)
    throws org.xml.shade.sax.SAXException {
    }

    public void endPrefixMapping (String prefix) throws org.xml.shade.sax.SAXException {
    }

    public void startElement (String uri, String localName,
    String qName, Attributes atts) throws org.xml.shade.sax.SAXException {

        // Pending text belongs before this element, so it is flushed before the element record
        // starts.
        flushChars();
        try {
            // true marks an element name; attributes use false. Type info follows the name and
            // precedes the attributes.
            writer.writeQName(qName, uri, true);
            writeElemTypeInfo();

            if (atts.getLength() != 0) {
                writeAttribute(atts);
            }

            writer.startElementContent();
        } catch (IOException e) {
            throw new org.xml.shade.sax.SAXException(e);   
        }
    }

    public void endElement (String uri, String localName, String qName)
    throws org.xml.shade.sax.SAXException {
        flushChars();

        try {
            // Content is closed before the END marker is written.
            writer.endElementContent();
            writer.writeByte(END);
        } catch (IOException e) {
            throw new org.xml.shade.sax.SAXException(e);
        }
    }

    public void characters (char[] ch, int start, int length)
    throws org.xml.shade.sax.SAXException {
        // Set even for a zero-length call, in which case the next flush writes an empty text
        // record.
        seenChars = true;
        ensureCharCapacity(length);
        System.arraycopy (ch, start, chars, charLen, length);
        charLen += length;
    }

    /**
    * Called when no more PCDATA chars to report, or when there
    * is some other kind of event (e.g. CDATA section or PI) that
    * needs to be properly inserted into the event stream.
    */
    void flushChars() throws org.xml.shade.sax.SAXException {
        if (!seenChars)
            return;

        seenChars = false;

        try {
            // Text inside a CDATA section is written as CDATA_DEF only when the parser asked to
            // keep CDATA; otherwise it merges into ordinary CHAR_DEF text.
            if (retainCDATA && (cDATASectionDepth > 0))
                writer.writeByte(CDATA_DEF);
            else
                writer.writeByte(CHAR_DEF);

            writer.writeUTF(chars, 0, charLen);
        } catch (IOException e) {
            throw new org.xml.shade.sax.SAXException(e);
        }
        // Reached only after a successful write; if writing throws, seenChars is already false but
        // the buffered characters remain.
        charLen = 0;
    }

    /**
     * Doubles charSize until the total fits with at least one spare slot: with charLen 1000 and
     * chLen 100, cap 1100 raises charSize from 1024 to 2048 and copies the 1000 buffered
     * characters.
     */
    void ensureCharCapacity (int chLen) {
        int cap = charLen + chLen;
        if (cap < charSize)
            return;

        while (cap >= charSize)
            charSize <<= 1;

        char[] tmp = new char[charSize];
        System.arraycopy (chars, 0, tmp, 0, charLen);
        chars = tmp;
    }

    /**
     * Ignorable whitespace is dropped and never reaches the buffer.
     */
    public void ignorableWhitespace (char[] ch, int start, int length)
    throws org.xml.shade.sax.SAXException {
        // NOT YET FLESHED OUT
    }

    public void processingInstruction (String target, String data)
    throws org.xml.shade.sax.SAXException {

        flushChars();
        try {
            writer.writeByte(PI_DEF);
            writer.writeUTF(target);
            writer.writeUTF(data);
            // Each PI and comment record ends with a boolean that this class always writes as
            // false.
            writer.writeBoolean(false);
        } catch (IOException e) {
            throw new org.xml.shade.sax.SAXException(e);
        }
    }

    public void startDTD (String name, String publicId, String systemId)
    throws org.xml.shade.sax.SAXException {

    }

    public void endDTD () throws org.xml.shade.sax.SAXException {
        if (parser != null) {
            // Without a parser set through setProperty, the DTD is not written at all.
            DTD dtd = (DTD)parser.getAttribute("oracle.xml.shade.parser.XMLParser.ParserDTD");
            // DTD declaration event
            writer.createEvent(11);
            // The DTD is attached to the created event, which save then writes.
            writer.setDoctype(dtd);
            writer.save();
        }
    }

    public void startEntity (String name) throws org.xml.shade.sax.SAXException {
    }
    public void endEntity (String name) throws org.xml.shade.sax.SAXException {
    }

    /**
    * CDATA is a form of character data.
    */
    public void startCDATA () throws org.xml.shade.sax.SAXException {
        // Text before the outermost CDATA start is flushed while the depth is still 0, so it is
        // written as CHAR_DEF.
        if (cDATASectionDepth == 0)
            flushChars();

        cDATASectionDepth++;
    }

    public void endCDATA () throws org.xml.shade.sax.SAXException {
        // Flushing before the decrement keeps the depth above 0, so the section text is written as
        // CDATA_DEF when retainCDATA is set.
        if (cDATASectionDepth == 1)
            flushChars();

        cDATASectionDepth--;
    }

    public void comment (char [] ch, int start, int length)
    throws org.xml.shade.sax.SAXException {
        flushChars();

        String cmt = new String(ch, start, length);

        try {
            writer.writeByte(COMMENT_DEF);
            writer.writeUTF(cmt);
            writer.writeBoolean(false);
        } catch (IOException ioe) {
            throw new org.xml.shade.sax.SAXException(ioe);
        }
    }

    /**
     * The NSName forms delegate to the SAX forms, so both callback paths write identical records.
     */
    public void startElement(NSName name, SAXAttrList atts)
    throws SAXException {
        startElement(name.getNamespace(), name.getLocalName(),
                            name.getQualifiedName(), atts);
    }

    public void endElement(NSName name)
    throws SAXException {
        endElement(name.getNamespace(), name.getLocalName(),
                            name.getQualifiedName());
    }

    public void setTextDecl(String version, String encoding)
    throws SAXException {}

    public void comment(String comment) throws SAXException {
        flushChars();

        try {
            writer.writeByte(COMMENT_DEF);
            writer.writeUTF(comment);
            writer.writeBoolean(false);
        } catch (IOException e) {
            throw new  SAXException(e);
        }
    }

    public void setHandler(XMLDocumentHandler xdh) throws SAXException {}

    public XMLDocumentHandler getHandler() {
        return null;
    }

    public void setError(XMLError error) throws SAXException {}

    public void setXMLSchema(Object schema) throws SAXException {}

    /**
     * Passes the DTD straight to the writer, without the createEvent and save steps used in
     * endDTD.
     */
    public void setDoctype(DTD dtd) throws SAXException {
        writer.setDoctype(dtd);
    }

    public void endDoctype() throws SAXException {}

    /**
     * For each attribute, writes its QName, optional type info, its value and a specified flag,
     * which is false for attribute lists other than SAXAttrList.
     */
    private void writeAttribute(Attributes atts)
    throws SAXException, IOException {
        ArrayList types = null;

        if (psvi && (validator != null)) {
            types = validator.getAttrTypes();
        }

        for (int i = 0; i < atts.getLength(); i++) {
            writer.writeQName(atts.getQName(i), atts.getURI(i), false);

            // The validator's type list is read by attribute position i, so its order must match
            // atts.
            if (psvi && (types != null) && (types.size() != 0)) {
                XSDSimpleType type = (XSDSimpleType)types.get(i);

                // The attribute's type is replaced by its named base type; when that or its QName
                // is null, no type info is written.
                if (type != null)
                    type = (XSDSimpleType)type.getNamedBaseType();

                if (type != null) {
                    QName typeName = type.getQName();
                    byte typeRef = 0, builtIn = (byte)-1;
                    builtIn = (byte)type.getBuiltInId();

                    // builtIn stays -1 when the type has no built-in id; any other id sets
                    // TYPE_SIMPLE and is written as an extra byte by writeTypeInfo.
                    if (builtIn != -1)
                        typeRef = TYPE_SIMPLE;

                    if (typeName != null)
                        writeTypeInfo(typeRef, builtIn, typeName);
                }
            }

            writer.writeUTF(atts.getValue(i));

            if (atts instanceof SAXAttrList)
                writer.writeBoolean(((SAXAttrList)atts).isSpecified(i));
            else
                writer.writeBoolean(false);
        }
    }

    private void writeElemTypeInfo()
    throws IOException {
        // Element type info is written only in strict validation mode, after the element QName.
        if (psvi && (validator != null) && (validator.getCurrentMode() == "strict")) {
            byte typeRef = 0, builtIn = (byte)-1;
            XSDElement elem = validator.getElementDeclaration();

            if (elem != null) {
                if (elem.isElementGlobal())
                    typeRef |= TYPE_GLOBAL;

                // Global and nilled flags come from the element declaration and the validator's
                // nil state; with no declaration, typeRef keeps only the bits set below.
                if (validator.elementNilled())
                    typeRef |= TYPE_NILLABLE;
            }

            XSDNode type = validator.getTypeDefinition();

            XSDSimpleType simpleType;

            // node type 2 is a simple type definition
            if (type.getNodeType() == 2)
                simpleType = (XSDSimpleType)type;
            else
                simpleType = ((XSDComplexType)type).getSimpleType();

            // A complex type without simple content gives null here, so TYPE_SIMPLE stays clear
            // and builtIn stays -1.
            if (simpleType != null) {
                typeRef |= TYPE_SIMPLE;
                builtIn = (byte)simpleType.getBuiltInId();
            }

            writeTypeInfo(typeRef, builtIn, type.getNamedBaseType().getQName());
        }
    }

    /**
     * Writes TYPE_DEF or TYPE_TOKEN, the typeRef byte, the built-in id when not -1, then the index
     * as a short, or as an int above 65535, and for a new type its namespace URI and qualified
     * name. A first type with id 5 gives TYPE_DEF, typeRef, 5, short 0, URI, name.
     */
    private void writeTypeInfo(byte typeRef, byte builtIn, QName name)
    throws IOException {
        // A change in typeIndex across getTypeIndex marks a name seen for the first time.
        int before = typeIndex;
        int index = getTypeIndex(name);
        boolean newType = (typeIndex != before);

        // Index 65536 or above sets TYPE_4BYTES so the index is written with writeInt.
        if (index > 65535)
            typeRef |= TYPE_4BYTES;

        // getTypeIndex advances typeIndex only for a name it had not seen, so this marks a
        // first use.
        if (newType) //its a new type definition
            writer.writeByte(TYPE_DEF);
        else
            writer.writeByte(TYPE_TOKEN);

        writer.writeByte(typeRef);

        if (builtIn != -1)
            writer.writeByte(builtIn);

        if (index > 65535)
            writer.writeInt(index);
        else
            writer.writeShort(index);

        if (newType) {
            writer.writeUTF(name.getNamespaceURI());
            // The name must be a QxName, because its qualified name is read through that class.
            writer.writeUTF(((QxName)name).getQName());
        }
    }

    /**
     * Assigns indexes 0, 1, 2… in order of first use since the last setPSVI; a name equal to one
     * already stored returns the stored index.
     */
    private int getTypeIndex(QName name) {
        Integer index = (Integer)typeNames.get(name);

        if (index == null) {
            index = new Integer(typeIndex++);
            typeNames.put(name, index);
        }

        return index;
    }
}
