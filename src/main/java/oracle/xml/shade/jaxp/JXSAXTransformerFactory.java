/*
 * Compiles XSLT stylesheets into reusable templates and makes transformers, SAX transformer
 * handlers, templates handlers and XML filters that run them. A stylesheet source is read through
 * an XSLProcessor from newProcessor, and each new JXTransformer is set up by configure. The
 * factory's resolver, error listener, secure flag and attribute table are read when an object is
 * made, so later changes reach only objects made afterwards. When accessExternalDTD or
 * accessExternalStylesheet is set, ResolverAdapter checks the protocol of each DTD, include,
 * import and document() URI before it is read. Every failure during set-up becomes a
 * TransformerConfigurationException through configurationError, which reports it to the error
 * listener first.
 */
package oracle.xml.shade.jaxp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.shade.transform.ErrorListener;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.Templates;
import javax.xml.shade.transform.Transformer;
import javax.xml.shade.transform.TransformerConfigurationException;
import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.transform.dom.DOMResult;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXResult;
import javax.xml.shade.transform.sax.SAXSource;
import javax.xml.shade.transform.sax.SAXTransformerFactory;
import javax.xml.shade.transform.sax.TemplatesHandler;
import javax.xml.shade.transform.sax.TransformerHandler;
import javax.xml.shade.transform.stream.StreamResult;
import javax.xml.shade.transform.stream.StreamSource;

import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLProcessor;
import oracle.xml.shade.xslt.XSLStylesheet;

import org.w3c.shade.dom.Node;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.XMLFilter;

/**
 * The JAXP TransformerFactory of this engine (named in META-INF/services). Templates are
 * compiled XSLStylesheets; transformers, transformer handlers and XML filters run them through
 * JXTransformer. Secure processing and the attributes that XSLProcessor.setAttribute takes are
 * passed on to what the factory makes.
 */
public class JXSAXTransformerFactory extends SAXTransformerFactory
{
    private URIResolver uriResolver;
    private ErrorListener errorListener;
    private boolean secure;
    /**
     * Holds both the external access properties and the processor attributes under their names. A
     * Hashtable keeps no null values, so getAttribute can treat a missing entry as never set.
     */
    private Hashtable attributes;

    public JXSAXTransformerFactory()
    {
        super();
        attributes = new Hashtable(5);
    }

    public Transformer newTransformer(Source source) throws TransformerConfigurationException
    {
        // Compiles a new stylesheet on every call, then applies the factory settings to the
        // transformer it makes.
        return configure((JXTransformer) newTemplates(source).newTransformer());
    }

    /**
     * The identity transformer.
     */
    public Transformer newTransformer() throws TransformerConfigurationException
    {
        return configure(new JXTransformer());
    }

    /**
     * Compiles the stylesheet of the source.
     */
    public Templates newTemplates(Source source) throws TransformerConfigurationException
    {
        if (source == null)
            throw new IllegalArgumentException();
        // The processor gets the source's system id as its base URL, so relative xsl:include and
        // xsl:import hrefs resolve even when the stylesheet comes from a stream or reader.
        XSLProcessor processor = newProcessor(source.getSystemId());
        XSLStylesheet stylesheet;
        try
        {
            if (source instanceof StreamSource
                && (((StreamSource) source).getInputStream() != null
                    || ((StreamSource) source).getReader() != null
                    || source.getSystemId() != null))
            {
                StreamSource ss = (StreamSource) source;
                InputStream in = ss.getInputStream();
                Reader reader = ss.getReader();
                // The input stream comes first, then the reader, then the system id. The system id
                // still sets the base URL when one of the others is used.
                if (in != null)
                    stylesheet = processor.newXSLStylesheet(in);
                else if (reader != null)
                    stylesheet = processor.newXSLStylesheet(reader);
                else
                    stylesheet = processor.newXSLStylesheet(toURL(source.getSystemId()));
            }
            else
                stylesheet = processor.newXSLStylesheet(toDocument(source, accessAdapter()));
        }
        catch (XSLException e)
        {
            throw configurationError(e);
        }
        catch (TransformerException e)
        {
            throw configurationError(e);
        }
        // The compiled stylesheet is marked secure as well as the processor that compiled it.
        if (secure)
            stylesheet.setSecure(Boolean.TRUE);
        return stylesheet;
    }

    /**
     * The stylesheet that an xml-stylesheet processing instruction of the source document names,
     * for the given media, title and charset (null matches any).
     */
    public Source getAssociatedStylesheet(Source source, String media, String title,
                                          String charset)
        throws TransformerConfigurationException
    {
        XMLDocument doc;
        try
        {
            // The whole source is parsed, only so that its top-level processing instructions can
            // be read.
            doc = toDocument(source, accessAdapter());
        }
        catch (TransformerException e)
        {
            throw configurationError(e);
        }
        // Only children of the document node are scanned, so an instruction inside the root
        // element is ignored. The first instruction in document order that passes all checks wins.
        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE
                || !"xml-stylesheet".equals(n.getNodeName()))
                continue;
            Hashtable pseudo = pseudoAttributes(n.getNodeValue());
            String type = (String) pseudo.get("type");
            // A missing type is accepted. Any other type, for example "text/css", skips the
            // instruction.
            if (type != null && !type.equals("text/xsl") && !type.equals("text/xml")
                && !type.equals("application/xml") && !type.equals("application/xslt+xml"))
                continue;
            // A null criterion matches anything. A non-null one must equal the pseudo-attribute
            // exactly, so media "screen" does not match an instruction that has no media
            // attribute.
            if (!matches(media, (String) pseudo.get("media"))
                || !matches(title, (String) pseudo.get("title"))
                || !matches(charset, (String) pseudo.get("charset")))
                continue;
            String href = (String) pseudo.get("href");
            if (href == null)
                continue;
            String base = source.getSystemId();
            try
            {
                if (uriResolver != null)
                {
                    // The resolver receives the raw href and the source's system id. It gets first
                    // say, and a null answer falls back to plain URI resolution.
                    Source resolved = uriResolver.resolve(href, base);
                    if (resolved != null)
                        return resolved;
                }
                if (base != null)
                    href = new URI(base).resolve(href).toString();
            }
            catch (Exception e)
            {
                throw configurationError(e);
            }
            return new StreamSource(href);
        }
        // Null when no instruction matches, or when every match lacks an href.
        return null;
    }

    private static boolean matches(String wanted, String value)
    {
        return wanted == null || wanted.equals(value);
    }

    /**
     * The pseudo-attributes (name="value" or name='value') of an xml-stylesheet instruction.
     */
    private static Hashtable pseudoAttributes(String data)
    {
        Hashtable map = new Hashtable(8);
        // Null data gives an empty map. For `type="text/xsl" href='a.xsl'`, the map is
        // {type=text/xsl, href=a.xsl}, and a repeated name keeps its last value.
        int i = 0, n = (data == null) ? 0 : data.length();
        while (i < n)
        {
            while (i < n && Character.isWhitespace(data.charAt(i)))
                i++;
            int nameStart = i;
            while (i < n && data.charAt(i) != '=' && !Character.isWhitespace(data.charAt(i)))
                i++;
            String name = data.substring(nameStart, i);
            while (i < n && Character.isWhitespace(data.charAt(i)))
                i++;
            // A name with no following '=' ends the scan, and the pairs read so far are kept.
            if (i >= n || data.charAt(i) != '=')
                break;
            i++;
            while (i < n && Character.isWhitespace(data.charAt(i)))
                i++;
            // An unquoted value also ends the scan. A value whose quote is never closed runs to
            // the end of the data.
            if (i >= n || (data.charAt(i) != '"' && data.charAt(i) != '\''))
                break;
            char quote = data.charAt(i++);
            int valueStart = i;
            while (i < n && data.charAt(i) != quote)
                i++;
            map.put(name, data.substring(valueStart, i));
            // Steps past the closing quote before the next name is read.
            i++;
        }
        return map;
    }

    public void setURIResolver(URIResolver resolver)
    {
        uriResolver = resolver;
    }

    public URIResolver getURIResolver()
    {
        return uriResolver;
    }

    public void setFeature(String name, boolean value) throws TransformerConfigurationException
    {
        if (name == null)
            throw new NullPointerException();
        // Secure processing is the only feature that can be set. Any other name is refused, with
        // the name as the message.
        if (name.equals(JXTransformer.SECURE_PROCESSING))
            secure = value;
        else
            throw new TransformerConfigurationException(name);
    }

    public boolean getFeature(String name)
    {
        if (name == null)
            throw new NullPointerException();
        if (name.equals(JXTransformer.SECURE_PROCESSING))
            return secure;
        // Reports true for each source and result type and SAX capability this factory handles.
        // These features are fixed and cannot be set.
        return name.equals(StreamSource.FEATURE) || name.equals(StreamResult.FEATURE)
            || name.equals(DOMSource.FEATURE) || name.equals(DOMResult.FEATURE)
            || name.equals(SAXSource.FEATURE) || name.equals(SAXResult.FEATURE)
            || name.equals(SAXTransformerFactory.FEATURE)
            || name.equals(SAXTransformerFactory.FEATURE_XMLFILTER);
    }

    /**
     * Takes the external access properties (accessExternalDTD, accessExternalStylesheet) and
     * the attributes that XSLProcessor.setAttribute takes; anything else is rejected.
     */
    public void setAttribute(String name, Object value)
    {
        if (name == null)
            throw new NullPointerException();
        // The access properties are not checked here. Their values are kept as given, for example
        // "file,http", and are parsed later by ResolverAdapter.allowed.
        if (!name.equals(ACCESS_EXTERNAL_DTD) && !name.equals(ACCESS_EXTERNAL_STYLESHEET))
            // rejects names and values the processor does not take
            new XSLProcessor().setAttribute(name, value);
        // Stored for later use. Nothing already made by the factory is changed.
        attributes.put(name, value);
    }

    public Object getAttribute(String name)
    {
        if (name == null)
            throw new NullPointerException();
        // An attribute that was never set is reported as an unknown name.
        Object value = attributes.get(name);
        if (value == null)
            throw new IllegalArgumentException(name);
        return value;
    }

    public void setErrorListener(ErrorListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException();
        errorListener = listener;
    }

    public ErrorListener getErrorListener()
    {
        return errorListener;
    }

    public TransformerHandler newTransformerHandler(Source source)
        throws TransformerConfigurationException
    {
        // newTransformer(source) has already applied the factory settings.
        return new JXTransformerHandler((JXTransformer) newTransformer(source));
    }

    public TransformerHandler newTransformerHandler(Templates templates)
        throws TransformerConfigurationException
    {
        // The templates make a bare transformer, so the factory settings are applied here.
        return new JXTransformerHandler(configure((JXTransformer) templates.newTransformer()));
    }

    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException
    {
        return new JXTransformerHandler((JXTransformer) newTransformer());
    }

    public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException
    {
        // The handler keeps the factory itself, so the stylesheet it builds is compiled with the
        // settings in force when getTemplates is called.
        return new JXTemplatesHandler(this);
    }

    public XMLFilter newXMLFilter(Source source) throws TransformerConfigurationException
    {
        return new JXXMLFilter((JXTransformer) newTransformer(source));
    }

    public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException
    {
        return new JXXMLFilter(configure((JXTransformer) templates.newTransformer()));
    }

    /**
     * Hands the factory's resolver, error listener, secure processing, external access
     * properties and processor attributes to a new transformer.
     */
    private JXTransformer configure(JXTransformer transformer)
    {
        // Null unless an access property is set. When it is null, sources are parsed without any
        // DTD check.
        transformer.entityResolver = accessAdapter();
        // With access properties, the user's resolver is wrapped so that document() URIs it does
        // not resolve are still checked against accessExternalStylesheet. Without them, the user's
        // resolver is passed on as is.
        if (transformer.entityResolver != null)
            transformer.setURIResolver(new ResolverAdapter(uriResolver, attributes, secure));
        else if (uriResolver != null)
            transformer.setURIResolver(uriResolver);
        if (errorListener != null)
            transformer.setErrorListener(errorListener);
        if (secure)
            transformer.setSecure(Boolean.TRUE);
        // The access properties are skipped, because only the other attributes were checked by
        // XSLProcessor.setAttribute.
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            if (!name.equals(ACCESS_EXTERNAL_DTD) && !name.equals(ACCESS_EXTERNAL_STYLESHEET))
                transformer.setProcessorAttribute(name, e.getValue());
        }
        return transformer;
    }

    /**
     * A processor to compile a stylesheet with: secure processing, the factory's attributes,
     * the stylesheet's base URL, and the URIResolver and external access properties for
     * xsl:include, xsl:import and DTDs.
     */
    private XSLProcessor newProcessor(String systemId)
    {
        XSLProcessor processor = new XSLProcessor();
        // Secure processing is set before the copied attributes, which may also change it.
        if (secure)
            processor.setAttribute(JXTransformer.SECURE_PROCESSING, Boolean.TRUE);
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            if (!name.equals(ACCESS_EXTERNAL_DTD) && !name.equals(ACCESS_EXTERNAL_STYLESHEET))
                processor.setAttribute(name, e.getValue());
        }
        // A system id that toURL cannot turn into a URL leaves the processor without a base.
        if (systemId != null)
        {
            try
            {
                processor.setBaseURL(toURL(systemId));
            }
            catch (TransformerException e)
            {
                // a system id that is no URL leaves relative references unresolved
            }
        }
        if (uriResolver != null)
            processor.setURIResolver(uriResolver);
        // The adapter is the entity resolver whenever a resolver or an access property exists.
        // Includes and imports then go through the user's resolver and the stylesheet access
        // check.
        if (uriResolver != null || accessAdapter() != null)
            processor.setEntityResolver(new ResolverAdapter(uriResolver, attributes, secure));
        return processor;
    }

    /**
     * A resolver that applies the external access properties alone, or null when neither is set.
     */
    private ResolverAdapter accessAdapter()
    {
        // A new adapter is made on each call. Null tells callers that no access check applies.
        if (!attributes.containsKey(ACCESS_EXTERNAL_DTD)
            && !attributes.containsKey(ACCESS_EXTERNAL_STYLESHEET))
            return null;
        return new ResolverAdapter(null, attributes, secure);
    }

    private TransformerConfigurationException configurationError(Exception e)
        throws TransformerConfigurationException
    {
        // The exception is returned for the caller to throw. If the listener throws from
        // fatalError, that exception, wrapped, is thrown instead.
        TransformerConfigurationException tce =
            new TransformerConfigurationException(e.getMessage(), e);
        if (errorListener != null)
        {
            try
            {
                errorListener.fatalError(tce);
            }
            catch (TransformerException te)
            {
                throw new TransformerConfigurationException(te.getMessage(), te);
            }
        }
        return tce;
    }

    /**
     * The source as an XMLDocument, for compiling a stylesheet or reading its instructions.
     */
    static XMLDocument toDocument(Source source, EntityResolver resolver)
        throws TransformerException
    {
        // A DOM element that is not a document is copied into a new document, so callers always
        // receive a document node.
        XMLElement node = JXTransformer.toXMLElement(source, resolver);
        if (node instanceof XMLDocument)
            return (XMLDocument) node;
        XMLDocument doc = new XMLDocument();
        doc.appendChild(doc.importNode(node, true));
        return doc;
    }

    static URL toURL(String systemId) throws TransformerException
    {
        try
        {
            return new URL(systemId);
        }
        catch (MalformedURLException e)
        {
            try
            {
                return JXTransformer.toFile(systemId).toURI().toURL();
            }
            catch (MalformedURLException e2)
            {
                throw new TransformerException(e2.getMessage(), e2);
            }
        }
    }

    private static final String ACCESS_EXTERNAL_DTD =
        "http://javax.xml.XMLConstants/property/accessExternalDTD";
    private static final String ACCESS_EXTERNAL_STYLESHEET =
        "http://javax.xml.XMLConstants/property/accessExternalStylesheet";

    /**
     * Lets the stylesheet builder read included and imported stylesheets through a URIResolver
     * (if any). What the resolver leaves is read directly where the external access properties
     * allow it: an include or import (which XSLBuilder asks for with an empty public id) or a
     * document() URI by accessExternalStylesheet, a DTD or external entity by accessExternalDTD.
     */
    static class ResolverAdapter implements EntityResolver, URIResolver
    {
        private URIResolver resolver;
        /**
         * Raw attribute values. Null means the property was not set, which allows any protocol.
         */
        private Object dtdAccess;
        private Object stylesheetAccess;
        private boolean secure;

        ResolverAdapter(URIResolver resolver, Hashtable attributes, boolean secure)
        {
            this.resolver = resolver;
            dtdAccess = attributes.get(ACCESS_EXTERNAL_DTD);
            stylesheetAccess = attributes.get(ACCESS_EXTERNAL_STYLESHEET);
            this.secure = secure;
        }

        public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException
        {
            // An empty public id marks an include or import and selects the stylesheet check. Any
            // other value, null included, selects the DTD check.
            boolean stylesheet = "".equals(publicId);
            try
            {
                // The resolver is asked with no base URI. A Source it returns is turned into an
                // InputSource without any access check.
                Source source = (resolver == null) ? null : resolver.resolve(systemId, null);
                if (source != null)
                    return SAXSource.sourceToInputSource(source);
            }
            catch (TransformerException e)
            {
                throw new SAXException(e.getMessage(), e);
            }
            if (!allowed(stylesheet ? stylesheetAccess : dtdAccess, systemId))
                throw new SAXException(refusal(systemId, stylesheet
                    ? "the accessExternalStylesheet property" : "the accessExternalDTD property"));
            // secure processing forbids reading an include directly; one that is no URL is not read
            if (stylesheet && secure)
                throw new SAXException(refusal(systemId, "secure processing"));
            // For a stylesheet, the system id is normalised through URL, and a malformed one
            // throws MalformedURLException. For a DTD, null lets the parser read the entity
            // itself.
            return stylesheet ? new InputSource(new URL(systemId).toString()) : null;
        }

        /**
         * Asks the resolver for a document() URI; null (read it directly) if it may be read.
         */
        public Source resolve(String href, String base) throws TransformerException
        {
            Source source = (resolver == null) ? null : resolver.resolve(href, base);
            if (source != null)
                return source;
            String uri = href;
            try
            {
                uri = new URL((base == null) ? null : new URL(base), href).toString();
            }
            catch (MalformedURLException e)
            {
                // no base URL: the href as it is
            }
            if (!allowed(stylesheetAccess, uri))
                throw new TransformerException(
                    refusal(uri, "the accessExternalStylesheet property"));
            // Null tells the processor to read the URI itself, once the check has passed.
            return null;
        }

        /**
         * Whether the protocol of the system id is in the access value: "all" allows any, "" none;
         * a jar URL's protocol is "jar:" and the inner scheme, and a system id without one is a
         * file.
         */
        private static boolean allowed(Object access, String systemId)
        {
            // "all" is matched after trimming and ignoring case. Any other value, including "", is
            // treated as a comma-separated list of protocols.
            if (access == null || "all".equalsIgnoreCase(access.toString().trim()))
                return true;
            int colon = systemId.indexOf(':', systemId.startsWith("jar:") ? 4 : 0);
            // A colon at index 0 or 1, as in "C:\a.xsl", or no colon at all, as in "a.xsl", means
            // "file". The protocol is therefore never empty.
            String protocol = (colon > 1
                && systemId.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.:-]*"))
                ? systemId.substring(0, colon) : "file";
            // Each entry is trimmed and compared without case, so "file, HTTP" allows "http". An
            // empty value splits into one empty entry, which matches no protocol.
            String[] allowed = access.toString().split(",");
            for (int i = 0; i < allowed.length; i++)
                if (allowed[i].trim().equalsIgnoreCase(protocol))
                    return true;
            return false;
        }

        private static String refusal(String systemId, String by)
        {
            return "access to " + systemId + " is not allowed by " + by;
        }
    }

    /**
     * TemplatesHandler that builds the stylesheet document from SAX events and compiles it when
     * the templates are asked for.
     */
    static class JXTemplatesHandler extends DocumentBuilder implements TemplatesHandler
    {
        private JXSAXTransformerFactory factory;
        private String systemId;

        JXTemplatesHandler(JXSAXTransformerFactory factory)
        {
            super();
            this.factory = factory;
        }

        public Templates getTemplates()
        {
            // Null when no document has been built from the SAX events yet.
            XMLDocument doc = getDocument();
            if (doc == null)
                return null;
            try
            {
                // The system id set on this handler becomes the base URL for relative includes and
                // imports.
                return factory.newTemplates(new DOMSource(doc, systemId));
            }
            catch (TransformerConfigurationException e)
            {
                // getTemplates declares no checked exception, so a compile failure is raised
                // unchecked, after configurationError has told the listener.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        public void setSystemId(String systemId)
        {
            this.systemId = systemId;
        }

        public String getSystemId()
        {
            return systemId;
        }
    }
}
