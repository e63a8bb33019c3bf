/*
 * Collects the SAX and lexical events of a source document into a DocumentBuilder and, when
 * endDocument arrives, passes the finished XMLDocument as a DOMSource to the owning JXTransformer,
 * which writes to the Result given by setResult. setResult has to be called before endDocument, or
 * endDocument throws. startDocument resets the builder, so one handler can take several documents
 * in turn. JXTransformer.transformToSAX calls startDocument and endDocument on this handler
 * itself, so a chained transformation runs when the first one has finished.
 */
package oracle.xml.shade.jaxp;

import javax.xml.shade.transform.Result;
import javax.xml.shade.transform.Transformer;
import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.TransformerHandler;

import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.XMLDocument;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;

/**
 * TransformerHandler that builds the source document from the SAX events it receives and, at
 * endDocument, transforms it with its JXTransformer into the Result set on it.
 */
public class JXTransformerHandler implements TransformerHandler
{
    private JXTransformer transformer;
    private Result result;
    /**
     * Used as the system id of the DOMSource built at endDocument; it may stay null.
     */
    private String systemId;
    /**
     * Receives every forwarded content and lexical event; the document it builds is the source of
     * the transformation.
     */
    private DocumentBuilder builder;

    JXTransformerHandler(JXTransformer transformer)
    {
        this.transformer = transformer;
        builder = new DocumentBuilder();
    }

    public void setResult(Result result) throws IllegalArgumentException
    {
        // A null Result is refused here, at once, instead of failing later at endDocument.
        if (result == null)
            throw new IllegalArgumentException();
        this.result = result;
    }

    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public Transformer getTransformer()
    {
        return transformer;
    }

    public void setDocumentLocator(Locator locator)
    {
        builder.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException
    {
        // Resetting before startDocument drops any tree left from an earlier document, so the
        // events of a new document never add to it.
        builder.reset();
        builder.startDocument();
    }

    /**
     * Ends the source document and runs the transformation.
     */
    public void endDocument() throws SAXException
    {
        builder.endDocument();
        XMLDocument doc = builder.getDocument();
        // The builder has already ended the document; without a Result it is thrown away and the
        // SAX caller gets the error.
        if (result == null)
            throw new SAXException("no Result set on the TransformerHandler");
        try
        {
            // The builder's document is this engine's own node, so toXMLElement uses it as it
            // stands, without copying or parsing again; a null document is taken as an empty
            // XMLDocument.
            transformer.transform(new DOMSource(doc, systemId), result);
        }
        catch (TransformerException e)
        {
            // The TransformerException stays attached as the cause, so callers can still reach the
            // original error.
            throw new SAXException(e.getMessage(), e);
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        builder.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        builder.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        builder.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        builder.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        builder.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        builder.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        builder.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException
    {
        builder.skippedEntity(name);
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException
    {
        builder.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException
    {
        builder.endDTD();
    }

    public void startEntity(String name) throws SAXException
    {
        builder.startEntity(name);
    }

    public void endEntity(String name) throws SAXException
    {
        builder.endEntity(name);
    }

    public void startCDATA() throws SAXException
    {
        builder.startCDATA();
    }

    public void endCDATA() throws SAXException
    {
        builder.endCDATA();
    }

    public void comment(char[] ch, int start, int length) throws SAXException
    {
        builder.comment(ch, start, length);
    }

    /**
     * Notations and unparsed entities reach the document only through a builder that takes DTD
     * events.
     */
    public void notationDecl(String name, String publicId, String systemId) throws SAXException
    {
        // The declaration is forwarded only when the builder implements DTDHandler; otherwise it
        // is silently dropped.
        if (builder instanceof DTDHandler)
            ((DTDHandler) builder).notationDecl(name, publicId, systemId);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId,
                                   String notationName) throws SAXException
    {
        if (builder instanceof DTDHandler)
            ((DTDHandler) builder).unparsedEntityDecl(name, publicId, systemId, notationName);
    }
}
