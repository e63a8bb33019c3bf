/*
 * Keeps the binary-XML properties of one schema and lets a parser find them while it validates a
 * document. putProperty registers each property by attaching it to its XSD node in a new
 * XSDAnnotation and indexing it by property id and type id; locateProperty reads it back from a
 * node's annotation and links it to this schema. While parsing, the XSDValidator given to
 * setValidator supplies the current element or type definition, and getCurrentProperty,
 * getCurrentTypeProperty and getAttrProperty look up the matching property from it. The annotator
 * built in init processes the schema sources passed to the constructors, and annotate runs it over
 * a list of URIs.
 */
package oracle.xml.shade.binxml;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDAnnotation;
import oracle.xml.shade.parser.schema.XSDAttribute;
import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDConstantValues;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.util.XMLError;

import org.w3c.shade.dom.NodeList;

/**
 * BinXMLSchema class process an XMLSchema including the
 * the embedded binary metadata annotations
 *
 */
public class BinXMLSchema implements BinXMLConstants, XSDConstantValues
{
    /**
     * When true, putProperty, getProperty(prop, kid) and annotate print their state to standard
     * output.
     */
    boolean debug = false;
    BinXMLSchemaAnnotator annotator;
    BinXMLMetadataProvider metaProvider;
    XSDValidator validator;
    XMLSchema xmlschema;
    BinXMLVocabId sVocabID;
    BinXMLProperty rootprop;
    /**
     * All registered properties in the order they were registered; getRefProperty scans this list.
     */
    Vector properties = new Vector(100,50);
    /**
     * Maps a property id, boxed as an Integer, to its property; an id of -1 is never stored.
     */
    HashMap idprops = new HashMap(100,0.5f);
    /**
     * Maps a type id to its property, under the same rule as idprops.
     */
    HashMap idtypes = new HashMap(100,0.5f);
    XMLError err;

    /**
     * constructor
     */
    BinXMLSchema()
    {
        init();
    }

    /**
     * constructor with schemaURL
     * @param schemaURL is the schema URL
     */
    BinXMLSchema(URL schemaURL)
    {
        // init must run first, because it creates the annotator that the next lines configure.
        init();
        annotator.setSchemaURL(schemaURL);
    }

    /**
     * constructor with schemaURL and a reader
     * @param schemaURL is the schema URL
     * @param reader is the reader to access the schema
     */
    BinXMLSchema(URL schemaURL, Reader reader)
    {
        init();
        annotator.setSchemaURL(schemaURL);
        annotator.setSchemaReader(reader);
    }

    /**
     * constructor
     * @param schemaReaders to access the schemas
     */
    BinXMLSchema(Reader[] schemaReaders)
    {
        init();
        annotator.setSchemaReaders(schemaReaders);
    }


    /**
     * sets the schema metaprovider
     * @param metaProvider is a BinXMLMetadataProvider
     */
    void setMetadataProvider(BinXMLMetadataProvider metaProvider)
    {
        this.metaProvider = metaProvider;
        if (annotator != null)
            annotator.setMetadataProvider(metaProvider);
    }
        
    void setXMLError(XMLError err)
    {
        this.err = err;
        if (annotator != null)
           annotator.setXMLError(err);
    }
        
    void setXMLSchema(XMLSchema xmlschema)
    {
        this.xmlschema = xmlschema;
    }
        
    void setDebugMode(boolean debugmode)
    {
        debug = debugmode;
        annotator.setDebugMode(debug);
    }

    boolean getDebugMode()
    {
        return debug;
    }

    /**
     * gets the binxml schema annotator
     */
    BinXMLSchemaAnnotator getSchemaAnnotator()
    {
        return annotator;
    }

    /**
     * sets the schema validator
     * @param vdtor is a XSDValidator
     */
    public void setValidator(XSDValidator vdtor)
    {
        validator = vdtor;
    }


    XSDValidator getValidator()
    {
        return validator;
    }

    /**
     * gets the current property for the attribute being parsed
     */
    BinXMLProperty getAttrProperty(String localname, String namespaceURI) throws BinXMLException
    {
        // A simple type has no attribute declarations, so only a complex type can give an
        // attribute property; any node that is not a simple type is cast to XSDComplexType.
        XSDNode type = validator.getTypeDefinition();
        if (type == null)
            return null;

        if (type instanceof XSDSimpleType)
            return null;

        XSDAttribute attr = ((XSDComplexType)type).getAttributeDeclaration(localname, namespaceURI);
        if (attr == null)
            return null;

        return locateProperty(attr);
    }

    /**
     * gets the current property for the element being parsed,
     * falling back to the referenced element declaration
     */
    public BinXMLProperty getCurrentProperty()
    {
        // Tries the property annotated on the declaration itself first, then a registered property
        // for the referenced element that has the same type object.
        XSDElement element = validator.getElementDeclaration();

        if (element == null) {
            return null;
        }

        BinXMLProperty bprop = locateProperty(element);
        if (bprop != null) {
            bprop.setBinXMLSchema(this);
            return bprop;
        }

        bprop = getRefProperty(element);

        // getRefProperty returns null when nothing matches, so an unmatched element makes this
        // call return null.
        if (bprop != null)
            bprop.setBinXMLSchema(this);
        return bprop;
    }

    /**
     * A built-in type takes its id from its QName and an anonymous type gives -1. A named type
     * gives the type id of the property annotated on it, or -1 when it has none.
     */
    int getTypeId(XSDNode xNode)
    {
        int id = -1;
        if (xNode.isBuiltInDataType()) {
            id = XSDSimpleType.getBuiltInTypeId(xNode.getQName());
        } else if (xNode.getName() == null)
            return id;
        else {
            BinXMLProperty prop;
            if ((prop = locateProperty(xNode)) == null)
                return id;
            id = prop.getTypeId();
        }
        return id;
    }

    /**
     * gets the type property for the current type definition
     */
    public BinXMLProperty getCurrentTypeProperty()
    {
        XSDNode type = validator.getTypeDefinition();
        if (type == null) {
            return null;
        }
        return locateProperty(type);
    }

    /**
     * Only a simple type has an encoding id, which is its built-in id; any other node, null
     * included, gives -1.
     */
    int getEncTypeId(XSDNode typeNode)
    {
        int typeid = -1;

        if (typeNode instanceof XSDSimpleType)
            typeid = ((XSDSimpleType)typeNode).getBuiltInId();
        
        return typeid;
    }

    /**
     * Scans the registered element properties in order for one whose QName matches the element's
     * ref name and namespace and whose declaration holds the very same type object, compared with
     * ==; the first match wins.
     */
    private BinXMLProperty getRefProperty(XSDElement element)
    {
        String refName = element.getRefLocalname();
        String refNsuri = element.getRefNamespace();
        XSDNode type = element.getType();
        
        for (int i =0; i < properties.size(); i++) {
            BinXMLProperty prop = (BinXMLProperty)properties.get(i);
            XSDNode xsdnode = prop.getXSDNode();
            if (!(xsdnode instanceof XSDElement)) 
                continue;

            if (prop.getQName().getLocalPart().equals(refName) && 
                    prop.getQName().getNamespaceURI().equals(refNsuri) &&
                    ((XSDElement)xsdnode).getType() == type) {
                return prop;
            }
        }
        return null;
    }

    /**
     * gets the XML schema
     */
    public XMLSchema getXMLSchema()
    {
        return xmlschema;
    }

    // initialize the annotator
    private void init()
    {
        // err is still null at this point in every constructor, so the annotator gets an error
        // handler only once setXMLError runs.
        annotator = new BinXMLSchemaAnnotator();
        annotator.setBinXMLSchema(this);
        annotator.setXMLError(err);
    }

    Vector getBinXMLProperties()
    {
        return properties;
    }

    /**
     * Any exception from the annotator is printed and then swallowed, which leaves doc null; debug
     * mode then prints nothing, and the caller gets no sign of the failure.
     */
    void annotate(String[] arURI)
    {
        XMLDocument doc=null;

        try {
            doc = annotator.processBinXMLSchemaAnnotations(arURI);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        if (debug) {
            if (doc != null) {
                try {
                    doc.print(System.out);
                } catch (IOException ioe) {}
            }
        }
    }

    BinXMLVocabId getSchemaId()
    {
        return sVocabID;
    }

    void setSchemaId(BinXMLVocabId schemaId)
    {
        sVocabID = schemaId;
    }

    int getSchemaVer()
    {
        return 0;
    }

    public BinXMLProperty getRootElemProperty()
    {
        return rootprop;
    }

    void setRootElemProperty(BinXMLProperty prop)
    {
        this.rootprop = prop;
    }

    BinXMLProperty getProperty(int propid)
    {
        // The int is boxed into an Integer key, the same form putProperty stores; an unknown id
        // gives null.
        return (BinXMLProperty)idprops.get(propid);
    }

    BinXMLProperty getTypeProperty(int typeid)
    {
        return (BinXMLProperty)idtypes.get(typeid);
    }

    /**
     * kid is a 1-based child number, so kid 1 returns the first child, while 0 or a number past
     * the list size makes Vector.get throw. A property with no children gives null.
     */
    BinXMLProperty getProperty(BinXMLProperty prop, short kid)
    {
        Vector kids = prop.getKidProperties();
        if (kids == null || kids.size() <= 0)
            return null;

        if (debug) {
            for (int i=0; i < kids.size(); i++) {
                QName name = ((BinXMLProperty)kids.get(i)).getQName();
                if (name != null) {
                    System.out.println(name.getLocalPart());
                } else {
                    System.out.println("Any");
                }
            }
        }
        return (BinXMLProperty)kids.get(kid-1);
    }

    /**
     * Reads the property that putProperty stored in the node's annotation and points it at this
     * schema; a node with no annotation, or with an annotation that holds no object, gives null.
     */
    BinXMLProperty locateProperty(XSDNode node)
    {
        XSDAnnotation ann = node.getAnnotation();
        if (ann == null)
            return null;

        BinXMLProperty prop;

        if ((prop = (BinXMLProperty)ann.getObject()) == null)
            return null;

        prop.setBinXMLSchema(this);
        return prop;
    }


    /**
     * A property whose id or type id is already indexed is dropped without touching the node. An
     * id of -1 passes these checks because -1 is never indexed, so several properties with propId
     * -1 and typeId -1 all go into the list but into neither map. Calling getTypeId here may start
     * its lookup through the schema when the property already has one attached.
     */
    void putProperty(BinXMLProperty property, XSDNode node)
    {
        if (property == null) 
            return;

        if (getProperty(property.getPropId()) != null)
            return;

        if (getTypeProperty(property.getTypeId()) != null)
            return;

        // Replaces any annotation the node already had; locateProperty later finds the property
        // through this annotation.
        XSDAnnotation ann = new XSDAnnotation();
        ann.setObject(property);
        node.setAnnotation(ann);

        properties.add(property);
        if (property.getPropId() != -1)
            idprops.put(property.getPropId(), property);

        if (property.getTypeId() != -1)
            idtypes.put(property.getTypeId(), property);

        if (getDebugMode()) {
            for (int i=0; i < properties.size(); i++) {
                BinXMLProperty prop = (BinXMLProperty)properties.get(i);
                System.out.println(prop.getQName().getLocalPart()+" & "+prop.getPropId()+" & " + prop.getTypeId());
            }
        }
    }

    // true if metadata for this particular type has kid list or not
    boolean isWithKidList(XSDNode node)
    {
        // An element is judged by its type's annotation and a complex type by its own annotation;
        // the result is true when any application-information element of that annotation contains
        // a kidList element in the CSX namespace.
        XSDAnnotation ann;

        if (node instanceof XSDComplexType) {
            ann = node.getAnnotation();
        } else if (node instanceof XSDElement) {
            ann = ((XSDElement)node).getType().getAnnotation();
        } else {
            // the node must be either XSDComplexType or XSDElemnt
            return false;
        }

        if (ann == null) {
            return false;
        }

        NodeList nl;
        XMLElement doc;

        Vector docs = ann.getApplicationInformation();
        if (docs == null || docs.size() == 0) {
            return false;
        }

            // loop through all the annotations
        for (int docno=0; docno < docs.size(); docno++) {
            doc = (XMLElement) docs.get(docno);
            nl = doc.getElementsByTagNameNS("http://xmlns.oracle.com/2004/CSX", "kidList");
            if (nl != null && nl.getLength() >= 1)
                return true;
        }
        return false;
    }

}
