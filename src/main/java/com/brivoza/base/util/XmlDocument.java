package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.mgmt.agent.E1AgentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.shade.parsers.DocumentBuilder;
import javax.xml.shade.parsers.DocumentBuilderFactory;
import javax.xml.shade.parsers.ParserConfigurationException;
import javax.xml.shade.parsers.SAXParser;
import javax.xml.shade.parsers.SAXParserFactory;
import javax.xml.shade.transform.OutputKeys;
import javax.xml.shade.transform.Result;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.Transformer;
import javax.xml.shade.transform.TransformerConfigurationException;
import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.TransformerFactory;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.stream.StreamResult;
import javax.xml.shade.xpath.XPath;
import javax.xml.shade.xpath.XPathConstants;
import javax.xml.shade.xpath.XPathExpressionException;
import javax.xml.shade.xpath.XPathFactory;
import javax.xml.shade.xpath.XPathFactoryConfigurationException;

import oracle.xml.shade.parser.v2.XMLDocument;

import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.XMLReader;
import org.xml.shade.sax.helpers.DefaultHandler;
import org.xml.shade.sax.helpers.XMLReaderFactory;

/**
 * The <code>XmlDocument</code> class provides a way for generating
 * <code>org.w3c.dom.Document</code> objects.
 *
 */
public class XmlDocument {
	/**
	 * The URL for the property to disallow reading any external Dtd. This should be passed to
	 * TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers
	 */
    public static final String PROP_ACCESS_EXTERNAL_DTD = "http://javax.xml.XMLConstants/property/accessExternalDTD";

    /**
     * The URL for the property to disallow accessing any external xsl stylesheet. This should be passed to
     * TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers
     */
    public static final String PROP_ACCESS_EXTERNAL_STYLESHEET = "http://javax.xml.XMLConstants/property/accessExternalStylesheet";

    /**
     * The URL for the property to enable or disable the secure processing for xml transformations. This should be passed to
     * TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers
     */
    public static final String PROP_FEATURE_SECURE_PROCESSING = "http://javax.xml.XMLConstants/feature/secure-processing";

	/**
	 * The URL for the feature to disable reading any external Dtd.
	 * This should be passed to TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers 
	 */
	public static final String ACCESS_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	/**
	 * The URL for the feature to disable processing Document type declarations.
	 * This should be passed to TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers 
	 */
	public static final String ACCESS_DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl"; 

	/**
	 * The URL for the feature to disable Parsing external parameter entities
	 * This should be passed to TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers 
	 */
	public static final String ACCESS_EXTERNAL_PARAM_ENTITY = "http://xml.org/sax/features/external-parameter-entities";

	/**
	 * The URL for the feature to disable Parsing external general entities
	 * This should be passed to TransformerFactory and DocumentBuilderFactory for the property setting to configure the XML parsers 
	 */
	public static final String ACCESS_EXTERNAl_GEN_ENTITY = "http://xml.org/sax/features/external-general-entities";

	/** The Xerces property that limits entity expansion on a SAX reader. */
	private static final String PROP_SECURITY_MANAGER = "http://apache.org/xml/properties/security-manager";

	/** The Java transformer factory property. */
	private static final String TRANSFORMER_CLASS = "javax.xml.shade.transform.TransformerFactory";
	/** The Oracle transformer property.*/
	private static final String TRANSFORMER_PACKAGE = "oracle.xml.shade.jaxp.JXSAXTransformerFactory";
	/** Oracle property that triggers XSL-FO transformation.*/
	private static final String REPORT_CLASS = "oracle.xml.reportdocevents";
	/** FO tree builder class that provides the FO engine.*/
	private static final String BUILDER_PACKAGE = "org.apache.fop.fo.FOTreeBuilder";
	
	/** The Oracle XPath factory class. */
	private static final String JXPATH_FACTORY = "oracle.xml.shade.xpath.JXPathFactory";

    private static E1Logger sE1Logger = JdeLog.getE1Logger(XmlDocument.class.getName());

    /**
     * Creates a XML document
     *
     * @return the created XML document
     */
    public static Document createXmlDocument() {
		// Validation is always off for an empty document, since nothing is parsed.
		DocumentBuilderFactory factory = createSecureDocumentBuilderFactory();
		factory.setValidating(false);
        DocumentBuilder           db = null;

        try {
            db = factory.newDocumentBuilder();
        } catch(ParserConfigurationException pce) {
            // If the builder cannot be created, the error is only printed and db stays null, so
            // the next line throws NullPointerException.
            System.err.println(pce);
        } catch(Exception e) {
            System.err.println(e);
        }

        // A plain DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones,
        // so only fatal parse errors abort.
        db.setErrorHandler(new DefaultHandler());

        Document document = null;
        document = db.newDocument();

        return document;
    }

    /**
     * Creates a XML document based on an input stream.
     *
     * @param inputStream the given input stream
     *
      * @param setValidating whether the parsing is set for validation
     *
     * @return the created XML document
     * @exception SAXException if any SAX parsing errors are encountered
     * @exception IOException if any I/O errors occur
     */
    public static Document createXmlDocument(InputStream inputStream,
                                             boolean     setValidating)
                                      throws SAXException, IOException {
    	
        return createXmlDocument(new InputSource(inputStream), setValidating);
    }
    
    /**
     * Creates a namespace aware XML document based on an input stream.
     *
     * @param inputStream the given input stream
     *
      * @param setValidating whether the parsing is set for validation
     *
     * @param setNamespaceAware whether the parsing is set to be namespace aware
     *
     * @return the created XML document
     * @exception SAXException if any SAX parsing errors are encountered
     * @exception IOException if any I/O errors occur
     */
    public static Document createXmlDocument(InputStream inputStream,
                                             boolean     setValidating,
                                             boolean setNamespaceAware)
                                      throws SAXException, IOException {
    	
        return createXmlDocument(new InputSource(inputStream),setValidating,setNamespaceAware);
    }

    /**
     * Creates a XML document based on an input source.
     *
     * @param inputSource the given input source
     *
      * @param setValidating whether the parsing is set for validation
     *
     * @return the created XML document
     * @exception SAXException if any SAX parsing errors are encountered
     * @exception IOException if any I/O errors occur
     */
    public static Document createXmlDocument(InputSource inputSource,
                                             boolean     setValidating)
                                      throws SAXException, IOException {
    	// Validation is requested on the secure factory, so these parse calls keep the entity and
    	// XInclude restrictions.
    	final boolean runValidation=setValidating;
		DocumentBuilderFactory factory = createSecureDocumentBuilderFactory();
		factory.setValidating(runValidation);
        DocumentBuilder           db = null;

        try {
            db = factory.newDocumentBuilder();
        } catch(ParserConfigurationException pce) {
            // As above, a configuration failure leaves db null and the parse below fails with
            // NullPointerException rather than the declared exceptions.
            System.err.println(pce);
        }

        db.setErrorHandler(new DefaultHandler());

        Document document = null;

        document = db.parse(inputSource);

        return document;
    }
    
    /**
     * Creates a namespace aware XML document based on an input source.
     *
     * @param inputSource the given input source
     *
      * @param setValidating whether the parsing is set for validation
     *
     * @param setNamespaceAware whether parsing is namespace aware
     *
     * @return the created XML document
     * @exception SAXException if any SAX parsing errors are encountered
     * @exception IOException if any I/O errors occur
     */
    public static Document createXmlDocument(InputSource inputSource,
                                             boolean     setValidating,
                                             boolean     setNamespaceAware)
                                      throws SAXException, IOException {
    	final boolean runValidation=setValidating;
		DocumentBuilderFactory factory = createSecureDocumentBuilderFactory();
		factory.setValidating(runValidation);
		factory.setNamespaceAware(setNamespaceAware);
        DocumentBuilder           db = null;

        try {
            db = factory.newDocumentBuilder();
        } catch(ParserConfigurationException pce) {
            System.err.println(pce);
        }

        db.setErrorHandler(new DefaultHandler());

        Document document = null;

        document = db.parse(inputSource);

        return document;
    }


    
	/**
	 * Parses the given file into a <code>Document</code> using a secure <code>DocumentBuilder</code>
	 */
	public final static Document createDocument(String fileName) 
		throws ParserConfigurationException,SAXException,IOException {
		return createDocumentBuilder().parse(fileName);
	}
	
	/**
	 * Parses the given file into a <code>Document</code> using a secure <code>DocumentBuilder</code>
	 * with the given namespace awareness
	 */
	public final static Document createDocument(String fileName,boolean namespaceAware) 
		throws ParserConfigurationException,SAXException,IOException {
		return createDocumentBuilder(namespaceAware).parse(fileName);
	}

	/**
	 * Create and setup a secure XML Document builder factory
	 * 
	 * @return DocumentBuilderFactory
	 */	
	public static final DocumentBuilderFactory createSecureDocumentBuilderFactory() {
		// Each setting is tried separately so that one unsupported feature does not stop the
		// others from being applied.
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		final StringBuilder sb = new StringBuilder();
		
		try {
			factory.setExpandEntityReferences(false);
		} catch(Throwable t) {
			sb.append("Could not Set feature 'ExpandEntityReferences' to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setXIncludeAware(false);
		} catch(Throwable t) {
			sb.append("Could not Set feature 'XIncludeAware' to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setFeature(ACCESS_EXTERNAl_GEN_ENTITY, false);
		} catch(Throwable t) {
			sb.append("Could not Set feature "+ACCESS_EXTERNAl_GEN_ENTITY+" to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setFeature(ACCESS_EXTERNAL_PARAM_ENTITY, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAL_PARAM_ENTITY+" to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setFeature(ACCESS_EXTERNAL_DTD, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAL_DTD+" to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		
		try {
			// This call sets disallow-doctype-decl to false, which keeps DOCTYPE declarations
			// allowed; the other features still turn off external entity and DTD loading.
			factory.setFeature(ACCESS_DISALLOW_DOCTYPE_DECL, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_DISALLOW_DOCTYPE_DECL+" to false for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		
		try {
			factory.setFeature(PROP_FEATURE_SECURE_PROCESSING, true);
		} catch(Throwable t) {
			sb.append("Could not set feature "+PROP_FEATURE_SECURE_PROCESSING+" to true for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		
		// The warning is logged at most once per process for DOM factories; the flag is not
		// synchronized, so concurrent first calls may log it more than once.
		if(!documentBuilderSecErrorLogged && sb.length()>0) {
			sE1Logger.warn(8, sb.toString(), null, null );
			documentBuilderSecErrorLogged=true;
		}
		
		return factory;
	}
	
    /**
     * Get non namedspace aware DocumentBuilder 
     * @return DocumnentBuilder
     * @throws ParserConfigurationException
     */
    public static final DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        return createSecureDocumentBuilderFactory().newDocumentBuilder();
    }
    
	/**
	 * Get DocumentBuilder
	 * @param namespaceAware 
	 * @return DocumnentBuilder
	 * @throws ParserConfigurationException
	 */
	public static final DocumentBuilder createDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
		final DocumentBuilderFactory factory = createSecureDocumentBuilderFactory();
		factory.setNamespaceAware(namespaceAware);

		return factory.newDocumentBuilder();
	}
	
	
    /**
	 * Method to get Node List by tagName , Method to work across Namespace
	 * 
	 */
	public static NodeList getNodesByTagName(String qName, Document doc) {
		NodeList tagNames = null;	
		// qName is placed unescaped inside single quotes; a name containing an apostrophe makes
		// the expression invalid, and the method then logs and returns null.
		String xpathExpression = "//*[local-name()='"+qName+"']";
		XPath xPath = createXPathEvaluator();
    	if(xPath != null) {
    		try {
    			tagNames = (NodeList)xPath.evaluate(xpathExpression, doc, XPathConstants.NODESET);
    		}catch(Throwable exp) {
    			// log error
				sE1Logger.severe(8,	"Exception while evaluating xpath expression "+xpathExpression, "", null, exp);
    		}
    				
    	}
		// Null is returned when no XPath evaluator is available or evaluation fails, so callers
		// must check before use.
		return tagNames;
		
	} 
	
	
	/**
	 * One flag per parser kind, so each kind reports its unsupported features once.
	 */
	private static boolean documentBuilderSecErrorLogged=false;
	private static boolean xmlReaderSecErrorLogged=false;
	private static boolean saxParserSecErrorLogged=false;
	public final static SAXParserFactory createSecureSAXParserFactory() {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		final StringBuilder sb = new StringBuilder();
		try {
			factory.setXIncludeAware(false);
		} catch(Throwable t) {
			sb.append("Could not Set feature 'XIncludeAware' to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setFeature(ACCESS_EXTERNAl_GEN_ENTITY, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAl_GEN_ENTITY+" to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setFeature(ACCESS_EXTERNAL_PARAM_ENTITY, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAL_PARAM_ENTITY+" to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");	
		}	
		try {
			factory.setFeature(ACCESS_EXTERNAL_DTD, false);
		} catch(Throwable t) {
			sb.append("Could not set security feature "+ACCESS_EXTERNAL_DTD+" to false for XML Parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		try {
			// As in the DOM factory, DOCTYPE declarations stay allowed here.
			factory.setFeature(ACCESS_DISALLOW_DOCTYPE_DECL, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_DISALLOW_DOCTYPE_DECL+" to false for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		try {
			factory.setFeature(PROP_FEATURE_SECURE_PROCESSING, true);
		} catch(Throwable t) {
			sb.append("Could not set feature "+PROP_FEATURE_SECURE_PROCESSING+" to true for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		if(!saxParserSecErrorLogged && sb.length()>0) {
			sE1Logger.warn(8, sb.toString(), null, null );
			saxParserSecErrorLogged=true;
		}	
		return factory;
	}

	public final static SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
		return createSecureSAXParserFactory().newSAXParser();
	}
	
	/**
	 * Creates a secure <code>TransformerFactory</code> instance through <code>E1AgentUtils</code>.
	 * 
	 * @return TransformerFactory
	 */
	public final static TransformerFactory createSecureTransformerFactory() {
		return E1AgentUtils.createSecureTransformerFactory();
	}

	
	/**
	 * Creates a default secure <code>Transformer</code> instance.
	 * Uses the secure <code>TransformerFactory</code> to create the transformer.
	 */
	
	public static final Transformer createTransformer() throws TransformerConfigurationException 
	{
	     return createSecureTransformerFactory().newTransformer(); 
	}
	
	
	/**
	 * Creates a <code>Transformer</code> instance based on a <code>Source</code> object.
	 * Uses the secure <code>TransformerFactory</code> to create the transformer.
	 * 
	 * @param source The <code>Source</code> object.
	 * @return A <code>Transformer</code> object.
	 * @exception TransformerConfigurationException
	 */
	public static final Transformer createTransformer(Source source)
	    throws TransformerConfigurationException 
	{
	    return createSecureTransformerFactory().newTransformer(source); 
	}
	
	/**
	 * The SAX reader is not given the disallow-doctype feature or an XInclude setting, only the
	 * three entity and DTD features and an entity expansion limit.
	 */
	public static final XMLReader createXMLReader() throws SAXException {
		final XMLReader reader =	XMLReaderFactory.createXMLReader();
		
		final StringBuilder sb = new StringBuilder();
		try {
			reader.setFeature(ACCESS_EXTERNAl_GEN_ENTITY, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAl_GEN_ENTITY+" to false for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			reader.setFeature(ACCESS_EXTERNAL_PARAM_ENTITY, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAL_PARAM_ENTITY+" to false for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");	
		}		
		
		try {
			reader.setFeature(ACCESS_EXTERNAL_DTD, false);
		} catch(Throwable t) {
			sb.append("Could not set feature "+ACCESS_EXTERNAL_DTD+" to false for XML parser. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage());
		}
		try {
			reader.setProperty(PROP_SECURITY_MANAGER, new org.apache.shade.xerces.util.SecurityManager());
		} catch(Throwable t) {
			sb.append("Could not set property "+PROP_SECURITY_MANAGER+" for XML parser. Verify support for the property in Application Server/JDK Version. "+ t.getMessage());
		}
		
		if(!xmlReaderSecErrorLogged && sb.length()>0) {
			sE1Logger.warn(8, sb.toString(), null, null );
			xmlReaderSecErrorLogged=true;
		}	
		return reader;
	}
	
	public static XPath createXPathEvaluator()  {

	     	    XPath xpath = null;
	     	    try {
	     	        XPathFactory factory = XPathFactory.newInstance();
	     	        xpath =  factory.newXPath();
	     	    }
	     	    catch(Exception ex) {
	     	        // On failure the trace is printed and null is returned.
	     	        ex.printStackTrace();
	     	    }

	    return(xpath);
	}	
	
	/*
	 * Trasforms an XML document
	 *
	 * @param source XML source document
	 * @param result XML transformation result
	 
	 * @param stylesheet XSL stylesheet for the transformation 
	 */
	
	public static void write(Source source, Result result, Source stylesheet)
	    throws TransformerException
	{
	    // The report property is set only for the duration of the transform and then restored; an
	    // empty previous value is treated as absent and removed. The property is global, so
	    // concurrent calls can see each other's value.
	    String temp = System.getProperty(REPORT_CLASS);
	    System.setProperty(REPORT_CLASS, BUILDER_PACKAGE);
	    Transformer transformer = stylesheet == null ?
	    		createTransformer():
	    		createTransformer(stylesheet); 
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	    transformer.transform(source, result);
	    // If transform throws, this restore never runs and the property keeps the builder class.
	    if(temp == null || "".equals(temp))
	        System.getProperties().remove(REPORT_CLASS);
	    else
	        System.setProperty(REPORT_CLASS, temp);
	}
	
	public static void write(Source source, Result result)
	    throws TransformerException
	{
	    write(source, result, null);
	}
	
	public static void write(Document doc, StreamResult result)
	    throws TransformerException
	{
	    // The transformer factory system property is swapped for the duration of the call and
	    // restored the same way as in the three-argument write.
	    String temp = System.getProperty(TRANSFORMER_CLASS);
	    System.setProperty(TRANSFORMER_CLASS, TRANSFORMER_PACKAGE);
	    // The root element is deep-copied into a new XMLDocument before transforming; only the
	    // document element is copied, so nodes outside it such as comments or processing
	    // instructions before the root are not written.
	    Node node = (new XMLDocument()).importNode(doc.getDocumentElement(), true);
	    Transformer transformer = createTransformer(); 
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	    transformer.transform(new DOMSource(node), result);
	    if(temp == null || "".equals(temp))
	        System.getProperties().remove(TRANSFORMER_CLASS);
	    else
	        System.setProperty(TRANSFORMER_CLASS, temp);
	}
	
	public static void write(Document doc, OutputStream out)
	    throws TransformerException
	{
	    write(doc, new StreamResult(out));
	}
	
	public static void write(Document doc, Writer out)
	    throws TransformerException
	{
		write(doc, new StreamResult(out));
	}
	
	//... EVALUATING XPATH EXPRESSONS
	
	public static Node getNodeByXPath(Document doc, String path)
	{
	    // The path is prefixed with "//", so it matches anywhere in the document; for "a/b" the
	    // query is "//a/b".
	    String xpath = "//" + path;
	    // The return value is discarded; the call only throws NullPointerException early when doc
	    // is null.
	    doc.getDocumentElement();
	    Node xpnode = null;
	    try
	    {
	        // The factory is looked up through the document's class loader, and only the first
	        // matching node is returned, or null when nothing matches.
	        xpnode = (Node) 
	        XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom", JXPATH_FACTORY, doc.getClass().getClassLoader()).
	        newXPath().compile(xpath).evaluate(doc, XPathConstants.NODE);
	    }
		catch(XPathFactoryConfigurationException fce)
		{
			// log error
			sE1Logger.severe(8,	"Exception while evaluating xpath expression "+path, "", null, fce);
		}
		catch(XPathExpressionException xee)
		{
			// log error
			sE1Logger.severe(8,	"Exception while evaluating xpath expression "+path, "", null, xee);
		}
	    return xpnode;
	}
	
	public static String getStringValueByXPath(Document doc, String path)
	{
	    String xpath = "//" + path;
	    doc.getDocumentElement();
	    String xpnodeval = null;
	    try
	    {
        	Object obj = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom", JXPATH_FACTORY, doc.getClass().getClassLoader()).
        		newXPath().compile(xpath).evaluate(doc, XPathConstants.STRING);
            // A blank result is normalised to an empty string, so null comes back only when the
            // factory or expression fails.
            if (Statics.isNullOrBlank(obj)) obj = "";
            xpnodeval = obj.toString();
        }
		catch(XPathFactoryConfigurationException fce)
		{
			// log error
			sE1Logger.severe(8,	"Exception while evaluating xpath expression "+path, "", null, fce);
		}
		catch(XPathExpressionException xee)
		{
			// log error
			sE1Logger.severe(8,	"Exception while evaluating xpath expression "+path, "", null, xee);
		}
	    return xpnodeval;
	}

}
