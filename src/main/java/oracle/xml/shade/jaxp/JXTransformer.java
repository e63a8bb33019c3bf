package oracle.xml.shade.jaxp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.shade.transform.ErrorListener;
import javax.xml.shade.transform.Result;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.Transformer;
import javax.xml.shade.transform.TransformerConfigurationException;
import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.transform.dom.DOMResult;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXResult;
import javax.xml.shade.transform.sax.SAXSource;
import javax.xml.shade.transform.stream.StreamResult;

import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLOutput;
import oracle.xml.shade.xslt.XSLProcessor;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTDebuggerTraceEventsListener;

import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.XMLReader;

/**
 * JAXP Transformer that applies one compiled stylesheet through its own XSLProcessor. Sources
 * are turned into an XMLDocument (or used as they are when they already are one of this
 * engine's DOM nodes); results are written by the processor to a stream, a SAX content handler
 * or a DOM node. A transformer made without a stylesheet copies its source (identity).
 * Parameters are passed as values: a String becomes a string, not an expression.
 */
public class JXTransformer extends Transformer
{
    XSLStylesheet stylesheet;
    XSLProcessor processor;
    Hashtable params;
    Properties outputOverrides;
    URIResolver uriResolver;
    ErrorListener errorListener;
    /** Set by the factory: checks the DTDs and external entities of the sources it parses. */
    EntityResolver entityResolver;

    /**
     * A transformer for the given stylesheet, as Templates.newTransformer makes it.
     */
    public JXTransformer(XSLStylesheet stylesheet)
    {
        this.stylesheet = stylesheet;
        processor = new XSLProcessor();
        processor.setIsJAXP(true);
        params = new Hashtable(10);
    }

    /**
     * The identity transformer.
     */
    JXTransformer() throws TransformerConfigurationException
    {
        this(identityStylesheet());
    }

    private static XSLStylesheet identityStylesheet() throws TransformerConfigurationException
    {
        try
        {
            return new XSLProcessor().newXSLStylesheet(new StringReader(IDENTITY));
        }
        catch (XSLException e)
        {
            throw new TransformerConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * Sets the debugger listener and the content handler that receives the partial output.
     */
    public void setXSLTDebugListener(XSLTDebuggerTraceEventsListener listener,
                                     XMLContentHandler handler)
    {
        processor.setXSLTDebugListener(listener, handler);
    }

    /**
     * Turns secure processing on or off for the transformations.
     */
    public void setSecure(Boolean secure)
    {
        processor.setAttribute(SECURE_PROCESSING, secure);
    }

    /**
     * Sets an attribute of the underlying XSLProcessor (see XSLProcessor.setAttribute).
     */
    void setProcessorAttribute(String name, Object value)
    {
        processor.setAttribute(name, value);
    }

    public void transform(Source source, Result result) throws TransformerException
    {
        if (source == null || result == null)
            throw new IllegalArgumentException();

        XMLElement input = toXMLElement(source, entityResolver);
        try
        {
            processor.resetParams();
            for (Enumeration e = params.keys(); e.hasMoreElements(); )
            {
                String name = (String) e.nextElement();
                processor.setParam(JXUtil.getURI(name), JXUtil.getLocalName(name),
                                   paramValue(params.get(name)));
            }
            if (uriResolver != null)
                processor.setURIResolver(uriResolver);
            processor.setXSLOutput(effectiveOutput());

            if (result instanceof StreamResult)
                transformToStream(input, (StreamResult) result);
            else if (result instanceof SAXResult)
                transformToSAX(input, (SAXResult) result);
            else if (result instanceof DOMResult)
                transformToDOM(input, (DOMResult) result);
            else
                throw new TransformerException("unsupported Result " + result.getClass().getName());
        }
        catch (XSLException e)
        {
            fail(e);
        }
        catch (IOException e)
        {
            fail(e);
        }
        catch (org.xml.shade.sax.SAXException e)
        {
            fail(e);
        }
    }

    private void transformToStream(XMLElement input, StreamResult result)
        throws XSLException, IOException, TransformerException
    {
        OutputStream out = result.getOutputStream();
        Writer writer = result.getWriter();
        if (out != null)
        {
            processor.processXSL(stylesheet, input, out);
            out.flush();
        }
        else if (writer != null)
        {
            PrintWriter pw = (writer instanceof PrintWriter)
                ? (PrintWriter) writer : new PrintWriter(writer);
            processor.processXSL(stylesheet, input, pw);
            pw.flush();
        }
        else if (result.getSystemId() != null)
        {
            OutputStream file = new FileOutputStream(toFile(result.getSystemId()));
            try
            {
                processor.processXSL(stylesheet, input, file);
            }
            finally
            {
                file.close();
            }
        }
        else
            throw new TransformerException("StreamResult has no output");
    }

    private void transformToSAX(XMLElement input, SAXResult result)
        throws XSLException, org.xml.shade.sax.SAXException, TransformerException
    {
        ContentHandler handler = result.getHandler();
        if (handler == null)
            throw new TransformerException("SAXResult has no ContentHandler");
        // the processor keeps document events from a transformer handler, which this call
        // brackets itself so that the chained transformation runs at its end
        boolean chained = handler instanceof JXTransformerHandler;
        if (chained)
            handler.startDocument();
        processor.processXSL(stylesheet, input, handler);
        if (chained)
            handler.endDocument();
    }

    private void transformToDOM(XMLElement input, DOMResult result)
        throws XSLException, TransformerException
    {
        Node target = result.getNode();
        Node before = result.getNextSibling();
        XMLDocumentFragment fragment = processor.processXSL(stylesheet, input);
        if (target == null)
        {
            XMLDocument doc = new XMLDocument();
            appendResult(doc, doc, fragment, null);
            result.setNode(doc);
            return;
        }
        Document owner = (target.getNodeType() == Node.DOCUMENT_NODE)
            ? (Document) target : target.getOwnerDocument();
        appendResult(owner, target, fragment, before);
    }

    private static void appendResult(Document owner, Node target, XMLDocumentFragment fragment,
                                     Node before)
    {
        for (Node n = fragment.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // a document holds no text outside its element
            if (target.getNodeType() == Node.DOCUMENT_NODE
                && n.getNodeType() == Node.TEXT_NODE)
                continue;
            Node copy = owner.importNode(n, true);
            if (before != null)
                target.insertBefore(copy, before);
            else
                target.appendChild(copy);
        }
    }

    private void fail(Exception e) throws TransformerException
    {
        TransformerException te = new TransformerException(e.getMessage(), e);
        if (errorListener != null)
            errorListener.fatalError(te);
        throw te;
    }

    /**
     * The xsl:output to use: the stylesheet's own, or a copy of its properties with the ones set
     * on this transformer put over them; null means the stylesheet's.
     */
    private XSLOutput effectiveOutput() throws XSLException
    {
        if (outputOverrides == null || outputOverrides.isEmpty())
            return null;
        XSLOutput output = new XSLOutput(stylesheet);
        Properties props = new Properties(output.getDefaultProps());
        Properties own = stylesheet.getXSLOutput().getProps();
        for (Iterator it = own.keySet().iterator(); it.hasNext(); )
        {
            Object key = it.next();
            props.put(key, own.get(key));
        }
        props.putAll(outputOverrides);
        output.setProps(props);
        return output;
    }

    private static Object paramValue(Object value)
    {
        // the processor reads a String as an XPath expression; a StringBuffer is a string value
        if (value instanceof String)
            return new StringBuffer((String) value);
        return value;
    }

    /**
     * The source as an element or document of this engine's DOM: its own node for a DOMSource
     * holding one, a copy for a foreign DOM, and a parsed document for a stream or SAX source.
     */
    static XMLElement toXMLElement(Source source, EntityResolver resolver)
        throws TransformerException
    {
        if (source instanceof DOMSource)
        {
            Node node = ((DOMSource) source).getNode();
            if (node == null)
                return new XMLDocument();
            // an element outside any tree (an imported copy, say) is transformed as the element
            // of a document of its own, so that it is not taken for the root node itself
            boolean detached = node.getNodeType() == Node.ELEMENT_NODE
                && node.getParentNode() == null;
            if (node instanceof XMLElement && !detached)
                return (XMLElement) node;
            XMLDocument doc = new XMLDocument();
            if (node.getNodeType() == Node.DOCUMENT_NODE)
                node = ((Document) node).getDocumentElement();
            if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
                throw new TransformerException("unsupported DOMSource node");
            doc.appendChild(doc.importNode(node, true));
            return doc;
        }
        return parse(source, resolver);
    }

    /**
     * Parses a stream or SAX source into an XMLDocument, with its XMLReader when a SAXSource
     * has one and with this engine's SAXParser otherwise, which asks the resolver (if any) for
     * DTDs and external entities. White space is kept.
     */
    static XMLDocument parse(Source source, EntityResolver resolver) throws TransformerException
    {
        InputSource input = SAXSource.sourceToInputSource(source);
        if (input == null)
            throw new TransformerException("unsupported Source " + source.getClass().getName());
        XMLReader reader = null;
        if (source instanceof SAXSource)
            reader = ((SAXSource) source).getXMLReader();
        DocumentBuilder builder = new DocumentBuilder();
        try
        {
            if (reader == null)
            {
                SAXParser parser = new SAXParser();
                parser.setPreserveWhitespace(true);
                if (input.getSystemId() != null)
                {
                    try
                    {
                        parser.setBaseURL(new URL(input.getSystemId()));
                    }
                    catch (MalformedURLException e)
                    {
                        // a relative system id gives no base URL
                    }
                }
                if (resolver != null)
                    parser.setEntityResolver(resolver);
                parser.setLexHandler(builder);
                reader = parser;
            }
            else
            {
                try
                {
                    reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
                }
                catch (org.xml.shade.sax.SAXException e)
                {
                    // a reader without lexical events still delivers the content
                }
            }
            reader.setContentHandler(builder);
            reader.parse(input);
        }
        catch (Exception e)
        {
            throw new TransformerException(e.getMessage(), e);
        }
        XMLDocument doc = builder.getDocument();
        if (doc == null)
            throw new TransformerException("no document parsed");
        return doc;
    }

    static File toFile(String systemId) throws TransformerException
    {
        try
        {
            if (systemId.startsWith("file:"))
                return new File(new URI(systemId));
        }
        catch (Exception e)
        {
            throw new TransformerException(e.getMessage(), e);
        }
        return new File(systemId);
    }

    public void setParameter(String name, Object value)
    {
        if (name == null || value == null)
            throw new IllegalArgumentException();
        params.put(name, value);
    }

    public Object getParameter(String name)
    {
        return (name == null) ? null : params.get(name);
    }

    public void clearParameters()
    {
        params.clear();
    }

    public void reset()
    {
        params.clear();
        outputOverrides = null;
        uriResolver = null;
        errorListener = null;
    }

    public void setURIResolver(URIResolver resolver)
    {
        uriResolver = resolver;
        processor.setURIResolver(resolver);
    }

    public URIResolver getURIResolver()
    {
        return uriResolver;
    }

    public void setOutputProperties(Properties props)
    {
        if (props == null)
        {
            outputOverrides = null;
            return;
        }
        Properties copy = new Properties();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            if (!JXUtil.isOutputProperty(name))
                throw new IllegalArgumentException(name);
            copy.setProperty(name, props.getProperty(name));
        }
        outputOverrides = copy;
    }

    /**
     * The output properties in effect: those of the stylesheet's xsl:output and of this
     * transformer, backed by the defaults of the output method.
     */
    public Properties getOutputProperties()
    {
        Properties own = stylesheet.getXSLOutput().getProps();
        String method = (outputOverrides != null && outputOverrides.getProperty("method") != null)
            ? outputOverrides.getProperty("method") : own.getProperty("method");
        Properties defaults = new Properties();
        JXUtil.setDefaultProps(defaults, method);
        Properties props = new Properties(defaults);
        for (Iterator it = own.keySet().iterator(); it.hasNext(); )
        {
            Object key = it.next();
            props.put(key, own.get(key));
        }
        if (outputOverrides != null)
            props.putAll(outputOverrides);
        return props;
    }

    public void setOutputProperty(String name, String value)
    {
        if (!JXUtil.isOutputProperty(name))
            throw new IllegalArgumentException(name);
        if (outputOverrides == null)
            outputOverrides = new Properties();
        outputOverrides.setProperty(name, value);
    }

    public String getOutputProperty(String name)
    {
        if (!JXUtil.isOutputProperty(name))
            throw new IllegalArgumentException(name);
        return getOutputProperties().getProperty(name);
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

    static final String SECURE_PROCESSING =
        "http://javax.xml.XMLConstants/feature/secure-processing";

    private static final String IDENTITY =
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"/|@*|node()\">"
        + "<xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy>"
        + "</xsl:template>"
        + "</xsl:stylesheet>";
}
