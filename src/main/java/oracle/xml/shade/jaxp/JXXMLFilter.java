/*
 * Runs a JXTransformer as a SAX filter, one whole transform per parse call, and the String form
 * only wraps its system id in an InputSource. The nested listener turns each TransformerException
 * into a SAXParseException for the filter's ErrorHandler. Parse turns a failed transform back into
 * the IOException or SAXException it wraps, so callers see the exceptions a plain XMLReader
 * throws. The transformer is shared state, since each parse that finds an ErrorHandler replaces
 * its error listener.
 */
package oracle.xml.shade.jaxp;

import java.io.IOException;

import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXResult;
import javax.xml.shade.transform.sax.SAXSource;

import oracle.xml.shade.parser.v2.XMLDocument;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.XMLReader;
import org.xml.shade.sax.helpers.XMLFilterImpl;

/**
 * XMLFilter that transforms the document its parent reader parses: the input is read into a
 * document (by the parent, or by this engine's SAXParser when there is none), transformed with
 * the filter's JXTransformer, and the result goes as SAX events to the filter's ContentHandler.
 */
public class JXXMLFilter extends XMLFilterImpl
{
    /**
     * Held by reference, not copied: parse reads its entity resolver for the input and sets its
     * error listener, so both constructors' callers share this object with the filter.
     */
    private JXTransformer transformer;

    /**
     * Without a parent, getParent() returns null in parse and the SAXSource carries no reader.
     */
    JXXMLFilter(JXTransformer transformer)
    {
        super();
        this.transformer = transformer;
    }

    JXXMLFilter(JXTransformer transformer, XMLReader parent)
    {
        super(parent);
        this.transformer = transformer;
    }

    public void parse(InputSource input) throws SAXException, IOException
    {
        // Checked before any input is read, so nothing is parsed when there is nowhere to send the
        // output.
        ContentHandler handler = getContentHandler();
        if (handler == null)
            throw new SAXException("no ContentHandler set on the XMLFilter");
        try
        {
            // JXTransformer.parse is static and gets only the resolver, so the listener set below
            // plays no part in reading the input.
            XMLDocument doc = JXTransformer.parse(new SAXSource(getParent(), input),
                                                  transformer.entityResolver);
            // With no ErrorHandler, whatever listener the transformer already has is left in
            // place.
            if (getErrorHandler() != null)
                transformer.setErrorListener(new JXErrorListener(getErrorHandler()));
            // The input's system id becomes the DOMSource's system id, which JAXP uses as the base
            // for relative references during the transform.
            transformer.transform(new DOMSource(doc, input.getSystemId()), new SAXResult(handler));
        }
        catch (TransformerException e)
        {
            // A listener method that fails wraps the handler's SAXException in a
            // TransformerException, so here that SAXException is the cause and is rethrown
            // unchanged.
            Throwable cause = e.getException();
            if (cause instanceof IOException)
                throw (IOException) cause;
            if (cause instanceof SAXException)
                throw (SAXException) cause;
            // Any other cause, and the case of no cause at all, is wrapped with the transform's
            // message, keeping e as the cause.
            throw new SAXException(e.getMessage(), e);
        }
    }

    public void parse(String systemId) throws SAXException, IOException
    {
        parse(new InputSource(systemId));
    }

    /**
     * Reports transformation errors to the filter's SAX ErrorHandler.
     */
    static class JXErrorListener implements javax.xml.shade.transform.ErrorListener
    {
        /**
         * Parse builds this listener only after checking that getErrorHandler() is not null.
         */
        private org.xml.shade.sax.ErrorHandler handler;

        JXErrorListener(org.xml.shade.sax.ErrorHandler handler)
        {
            this.handler = handler;
        }

        /**
         * The wrapping TransformerException carries the handler's SAXException as its cause, which
         * parse unwraps and rethrows; error and fatalError below follow the same pattern.
         */
        public void warning(TransformerException e) throws TransformerException
        {
            try
            {
                handler.warning(toSAX(e));
            }
            catch (SAXException se)
            {
                throw new TransformerException(se);
            }
        }

        public void error(TransformerException e) throws TransformerException
        {
            try
            {
                handler.error(toSAX(e));
            }
            catch (SAXException se)
            {
                throw new TransformerException(se);
            }
        }

        public void fatalError(TransformerException e) throws TransformerException
        {
            try
            {
                handler.fatalError(toSAX(e));
            }
            catch (SAXException se)
            {
                throw new TransformerException(se);
            }
        }

        /**
         * With no locator, the public and system ids are null and line and column are -1, the SAX
         * value for unknown; in both branches e stays the wrapped exception.
         */
        private static org.xml.shade.sax.SAXParseException toSAX(TransformerException e)
        {
            javax.xml.shade.transform.SourceLocator loc = e.getLocator();
            if (loc == null)
                return new org.xml.shade.sax.SAXParseException(e.getMessage(), null, null, -1, -1, e);
            return new org.xml.shade.sax.SAXParseException(e.getMessage(), loc.getPublicId(),
                loc.getSystemId(), loc.getLineNumber(), loc.getColumnNumber(), e);
        }
    }
}
