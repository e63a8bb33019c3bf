/*
 * Holds an xsl:import-schema declaration, which has no run-time effect. During parsing it records
 * the namespace and schema-location attributes. When its content ends, it builds an XMLSchema from
 * them with XSDBuilder, unless a schema was already supplied through setXMLSchema. An optional
 * EntityResolver can redirect the schema location; otherwise the location is resolved against the
 * node's base URL. The node can also hold an embedded schema document, which
 * validateImportSchemaNode checks against the attributes, and it can render itself as an xs:import
 * element.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDBuilder;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNamespaceContext;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.xqxp.XQException;

import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

class XSLImportSchema extends XSLNode implements XSLConstants
{
    /**
     * Raw attribute values; each stays null when its attribute is absent.
     */
    String nsvalue, slvalue;
    XMLSchema schema;
    EntityResolver entityResolver;
    int importprecedence = 0;
    XMLDocument embededom = null;
    
    XSLImportSchema(XSLStylesheet stylesheet) throws XSLException
    {
        super(stylesheet);
        elementType = MISC_TEMPLATE;
    }
    
    XMLElement convert2XMLElement(XMLDocument doc) {
        // Builds an xs:import element in the XML Schema namespace. An attribute is added only when
        // its value is non-null and non-empty, so namespace="" produces no namespace attribute.
        XMLElement ele = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:import");
        if(nsvalue != null && nsvalue.length() > 0)
            ele.setAttribute("namespace", nsvalue);
        if(slvalue != null && slvalue.length() > 0)
            ele.setAttribute("schemaLocation", slvalue);
        return ele;
    }
    
    String getNamespaceValue() {
        return nsvalue;
    }

    String getSchemaLocationvalue() {
        return slvalue;
    }

    public void processAction(XSLTContext context) 
    throws XSLException, XQException
    {
        // xsl:import-schema has no run-time action.
    }
    
    public void setAttribute(String uri, String prefix, String name,
                             String value) 
    throws XSLException, XQException
    {
        if (uri == "" && name == "namespace")
            nsvalue = value;
        // The XSLT attribute name schema-location is written out as schemaLocation by
        // convert2XMLElement.
        if (uri == "" && name == "schema-location")
            slvalue = value;
        super.setAttribute(uri, prefix, name, value);
    }

    public void startContent() throws XSLException
    {
        super.startContent(); 
    }

    public void setEntityResolver(EntityResolver eres)
    {
        entityResolver = eres;
    }
    
    void endContent() throws XSLException, XQException
    {
        super.endContent();

        try {
            // Runs after all attributes are set. If an XSDException occurs, the error is reported
            // and schema keeps its previous value.
            schema = createXMLSchema();
        } catch (XSDException e) {
            xss.err.error0(24000, 1);
        }
    }

    public void finalizeXSLNode() throws XSLException, XQException
    {
        super.finalizeXSLNode();
    }
    
    void setXMLSchema(XMLSchema schema)
    {
        this.schema = schema;
    }
    
    void setEmbededSchemaDOM(XMLDocument edom)
    {
        this.embededom = edom;
    }
    
    XMLDocument getEmbededSchemaDOM()
    {
        return this.embededom;
    }

    private XMLSchema createXMLSchema() throws XSDException
    {
        // A schema set directly on this node takes precedence.
        if(this.schema != null) 
            return this.schema;

        // Both attributes are required to build a schema; if either is missing, null is returned
        // and schema stays unset.
        if (nsvalue == null || slvalue == null)
            return null;
        
        XSDBuilder builder = new XSDBuilder();
        // Gives the builder a namespace context built from this node's prefix table.
        builder.setXMLProperty("XDK_Namespace_Context",
                               new XSDNamespaceContext(getPrefixHash()));
        
        URL sl = null;
        try {
            // When an entity resolver is set and returns a system id, that id is the location
            // used for the build call below.
            InputSource src = (entityResolver != null)
                ? entityResolver.resolveEntity("", slvalue) : null;
            if(src != null && src.getSystemId() != null)
                sl = new URL(src.getSystemId());
            else if(baseURL != null)
                sl = new URL(baseURL, slvalue);
            else
                sl = new URL(slvalue);                
        } catch (MalformedURLException urlE) {
                // Every failure while resolving the location reports the same error and then
                // continues to the build call with the current value of sl.
                xss.err.error0(24000, 1);
        }
        catch(IOException ioE)
        {
            // This can be FileNotFound or UnknownHost Exception
            xss.err.error0(24000, 1);
        }
        catch(SAXException se)
        {
            xss.err.error0(24000, 1);
        }
        return builder.build(nsvalue, sl);
    }
    int validateImportSchemaNode()
    {
        // An embedded schema and a schema-location attribute are mutually exclusive; having both
        // is reported, and -1 is returned.
        if(embededom != null && slvalue != null)
        {
            xss.err.error2(1130, 1, "xs:schema", "schema-location");
            return -1;
        }
        
        if(embededom != null && nsvalue != null)
        {
            // A null namespace on the embedded document passes the check; only a non-null
            // namespace that differs from the namespace attribute fails it.
            String ns = embededom.getNamespaceURI();
            if(ns != null && !ns.equals(nsvalue))
            {
                xss.err.error2(1131, 1, "namespace", "xs:schema");
                return -1;
            }
        }
        // 0 means the node is consistent.
        return 0;
    }
}
