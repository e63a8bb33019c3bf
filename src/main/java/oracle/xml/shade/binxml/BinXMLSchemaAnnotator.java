/*
 * Builds the binary XML property and type tables of a BinXMLSchema from typeID, propertyID,
 * kidList and encodingType annotations in a schema's application information.
 * processBinXMLSchemaAnnotations first gets schema nodes from a single reader, an array of readers
 * or the schema URL. It then walks every target namespace in four passes (simple types, complex
 * types, attributes, elements), creating a BinXMLProperty for each declaration and registering it
 * in bxschema. Kid lists attach child properties with kid numbers to their parent. Afterwards,
 * elements without kids inherit them from their complex type or global declaration, and kid-number
 * maps that carry no distinction are dropped. setBinXMLSchema must be called before processing,
 * because getSchemaNodes and every pass read and write that shared bxschema.
 */
package oracle.xml.shade.binxml;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XMLSchemaNode;
import oracle.xml.shade.parser.schema.XSDAnnotation;
import oracle.xml.shade.parser.schema.XSDAny;
import oracle.xml.shade.parser.schema.XSDAttribute;
import oracle.xml.shade.parser.schema.XSDBuilder;
import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDConstantValues;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLParseException;
import oracle.xml.shade.util.XMLError;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.SAXException;

/*
** Designed to process the application information section of a schema
** 
*/
class BinXMLSchemaAnnotator implements XSDConstantValues, BinXMLConstants {
  /**
   * On the single-reader path this is passed to the builder as the base location; it is used alone
   * only when neither reader nor readers is set.
   */
  URL schemaurl;
  Reader reader;
  /**
   * Consulted only when reader is null; each document is parsed separately, then all are built
   * together as one schema.
   */
  Reader[] readers;// For multiple schema documents
  /**
   * Set only on the single-reader path and returned by processBinXMLSchemaAnnotations; the readers
   * and URL paths leave it unchanged, so a fresh instance returns null there.
   */
  XMLDocument root = null;
  BinXMLProperty rootprop = null;
  String rootprefix;
  /**
   * init and reset both restore these two counters to these starting values.
   */
  int propId = 0, typeId = 101; // current free propId and typeId

  private static int DEFAULT_COMPLEX_TYPE_ID = 47;
  private static int UNDEFINED_COMPLEX_TYPE_ID = -99;

  BinXMLSchema bxschema;
  /**
   * Handed to the XSDBuilder only when non-null.
   */
  EntityResolver entResolver;
  /**
   * Used here only to build the message of the exception thrown when target namespaces do not
   * match in getSchemaNodes.
   */
  XMLError err;
  BinXMLMetadataProvider metaProvider;
  /**
   * Passed on to the annotation builder on the URL path; the passes themselves check bxschema's
   * debug mode, not this flag.
   */
  boolean debug = false;

  void setXMLError(XMLError err) {
    this.err = err;
  }

  void setEntityResolver(EntityResolver entResolver) {
    this.entResolver = entResolver;
  }

  void setBinXMLSchema(BinXMLSchema bxschema) {
    this.bxschema = bxschema;
  }

  void setSchemaURL(URL url) {
    schemaurl = url;
  }

  void setSchemaReader(Reader reader) {
    this.reader = reader;
  }

  void setSchemaReaders(Reader[] readers) {
    this.readers = readers;
  }

  /**
   * reset performs exactly the same restore.
   */
  void init() {
    propId = 0;
    typeId = 101;
  }

  void reset() {
    propId = 0;
    typeId = 101;
  }

  void setDebugMode(boolean debug) {
    this.debug = debug;
  }

  boolean getDebugMode() {
    return debug;
  }

  void setMetadataProvider(BinXMLMetadataProvider metaProvider) {
    this.metaProvider = metaProvider;
  }

  /*
  ** This is the entry point to build a BinXMLSchema for a given schema URL.
  */
  XMLDocument processBinXMLSchemaAnnotations(String[] excluded_target_nses
      ) throws XSDException, IOException, SAXException, XMLParseException,
      BinXMLException {

    // 1. Build an in-memory schema object and get different kinds of
    //    schema nodes
    XMLSchemaNode[] xsdnodes = getSchemaNodes(excluded_target_nses);
    // getSchemaNodes returns null when no reader, readers or URL was set, or when the built schema
    // has no target namespace; nothing is annotated then.
    if (xsdnodes == null)
      return null;

    // 2. Process system level annotations
    // set typeID and propertyID
    processSystemLevelAnnotations(xsdnodes);
    // The properties produced live in bxschema; the return value is only the parsed single-reader
    // document.
    return root;
  }


  /**
   * Searches for encodingType elements of the CSX namespace anywhere below ele and gives -1 unless
   * exactly one exists and its text equals an entry of ENCODING_TYPES.
   */
  private int generateCSXEncodingTypeID(XMLElement ele){
    NodeList csxenc_nl = ele.getElementsByTagNameNS("http://xmlns.oracle.com/2004/CSX", "encodingType");
    if ((csxenc_nl == null) || (csxenc_nl.getLength() == 0)) {
      return -1;
    }
    if (csxenc_nl.getLength() > 1) {
      return -1; //encodingType is not unique
    }
    XMLElement csxenc_ele = (XMLElement)csxenc_nl.item(0);
    String enctypestr = csxenc_ele.getText();

    for(int i=0; i < ENCODING_TYPES.length; i++){
      if(ENCODING_TYPES[i].equals(enctypestr)){
        // The id is one-based, so the first ENCODING_TYPES entry maps to 1 and -1 keeps meaning no
        // match.
        return i+1;
      }
    }
    return -1;
  }



  /**
   * Simple and complex types are registered before attributes and elements, so the element passes
   * can find type properties through locateProperty; the two closing steps run only after every
   * pass has registered its properties.
   */
  private void processSystemLevelAnnotations(XMLSchemaNode[] xsdnodes) {
    for (int i = 0; i < xsdnodes.length; i++) {
      XMLSchemaNode schemanode = xsdnodes[i];
      processAnnotatedSimpleTypeSet(schemanode);
    }

    // Annotate all annotatable global complex types
    for (int i = 0; i < xsdnodes.length; i++) {
      XMLSchemaNode schemanode = xsdnodes[i];
      processAnnotatedComplexTypeSet(schemanode);
    }

    // Annotate all annotatable global attributes
    for (int i = 0; i < xsdnodes.length; i++) {
      XMLSchemaNode schemanode = xsdnodes[i];
      processAnnotatedAttributeSet(schemanode);
    }

    // Annotate all annotatable global elements
    for (int i = 0; i < xsdnodes.length; i++) {
      XMLSchemaNode schemanode = xsdnodes[i];
      processAnnotatedElementSet(schemanode);
    }
    // Runs after all passes so that kid lists of types are complete before elements take them
    // over.
    assignKidsVec2ElemBasedOnType();
    // Must follow the kid copying, since maps copied onto elements are checked as well.
    resolveKidNumMap();
  }

  /**
   * Keeps a property's kid-number map only when it holds at least two distinct numbers; a map with
   * one entry, or with all values equal, is set to null on its property.
   */
  private void resolveKidNumMap() {
    Vector properties = bxschema.getBinXMLProperties();
    for (int i = 0; i < properties.size(); i++) {
      BinXMLProperty property = (BinXMLProperty)properties.get(i);
      property.getKidNum();
      HashMap hashMap = property.getKidNumMap();
      if (hashMap != null) {
        if (hashMap.size() == 1) {
          property.setKidNumMap(null);
          continue;
        }
        // The map is dropped when every kid shares the same number
        Iterator iterator = hashMap.values().iterator();
        // Example: values 3, 3, 3 give n = 3, equal to size 3, and the map is dropped; values 3,
        // 5, 3 give n = 2 and the map is kept. Which value comes first in the HashMap does not
        // change the outcome.
        short first_value = ((Short)iterator.next()).shortValue();
        int n = 1;
        while (iterator.hasNext()) {
          if (((Short)iterator.next()).shortValue() == first_value) {
            n++;
          }
        }
        if (n == hashMap.size()) {
          property.setKidNumMap(null);
          continue;
        }
      }
    }
  }

  /**
   * Gives each element property without a kid list the kid list and kid-number map of its complex
   * type's property; when that type has no property and the element is a ref, they come from the
   * global declaration with the same QName.
   */
  private void assignKidsVec2ElemBasedOnType() {
    Vector properties = bxschema.getBinXMLProperties();
    for (int i = 0; i < properties.size(); i++) {
      BinXMLProperty property = (BinXMLProperty)properties.get(i);
      XSDNode xsdNode = property.getXSDNode();
      if (!(xsdNode instanceof XSDElement))
        continue;
      Vector kidsVec = property.getKidProperties();
      // Elements without kids take them from their complex type, or for
      // refs from the global declaration of the same name
      XSDNode type = property.getTypeNode();
      // Elements that already have kids, or are untyped or simply typed, are left as they are.
      if (kidsVec != null || type == null || !(type instanceof XSDComplexType))
        continue;
      BinXMLProperty p = bxschema.locateProperty(type);
      if (p != null) {
        // Kids and kid-number map are taken from the same source so the numbers keep matching the
        // kid list.
        property.setKidProperties(p.getKidProperties());
        property.setKidNumMap(p.getKidNumMap());
        continue;
      }
      // Without a type property, only refs get a further lookup.
      if (xsdNode.getRefLocalname() == null)
        continue;
      p = getBaseProperty(property, properties);
      if (p != null) {
        property.setKidProperties(p.getKidProperties());
        property.setKidNumMap(p.getKidNumMap());
        continue;
      }
      continue;
    }
  }

  /* A base property is a global declared element/attribute, while
     other instances found is ref or non-global in its scope
  */
  private BinXMLProperty getBaseProperty(BinXMLProperty baseOne,
      Vector properties) {
    // Returns the first property whose node is not a ref and whose QName equals baseOne's, or null
    // if none; when several such declarations share the QName, the earliest in the vector wins.
    QName qname = baseOne.getQName();
    for (int i = 0; i < properties.size(); i++) {
      BinXMLProperty p = (BinXMLProperty)properties.get(i);
      XSDNode xn1 = p.getXSDNode();
      if (xn1.getRefLocalname() == null) // global declared
      {
        QName qname1 = p.getQName();
        if (qname1.equals(qname))
          return p;
        else
          continue;
      }
    }
    return null;
  }

  /**
   * Null or empty declaration arrays end the pass for this schema node at once; the other three
   * set methods follow the same rule.
   */
  private void processAnnotatedAttributeSet(XMLSchemaNode schemanode) {
    XSDAttribute[] attrs = schemanode.getAttributeDeclarations();
    if ((attrs == null) || (attrs.length == 0))
      return;

    processAnnotatedAttributeNodes(attrs);
  }

  private void processAnnotatedElementSet(XMLSchemaNode schemanode) {
    XSDNode[] es = schemanode.getElementSet();
    if ((es == null) || (es.length == 0))
      return;

    processAnnotatedElementNodes(es);
  }

  private void processAnnotatedSimpleTypeSet(XMLSchemaNode schemanode) {
    XSDNode[] sts = schemanode.getSimpleTypeSet();
    if ((sts == null) || (sts.length == 0))
      return;

    processAnnotatedSimpleTypeNodes(sts);
  }

  private void processAnnotatedComplexTypeSet(XMLSchemaNode schemanode) {
    XSDNode[] ts = schemanode.getComplexTypeSet();
    if ((ts == null) || (ts.length == 0))
      return;

    processAnnotatedComplexTypeNodes(ts);
  }

  /**
   * In bxschema debug mode, all names are printed before any node is processed.
   */
  private void processAnnotatedElementNodes(XSDNode[] nodes) {
    if (bxschema.getDebugMode()) {
      for (int i = 0; i < nodes.length; i++) {
        System.out.println(nodes[i].getName());
      }
    }

    for (int i = 0; i < nodes.length; i++) {
      processAnnotatedElementNode(nodes[i]); // Process each annotated element
    }
  }

  private void processAnnotatedSimpleTypeNodes(XSDNode[] nodes) {
    if (bxschema.getDebugMode()) {
      for (int i = 0; i < nodes.length; i++) {
        XSDSimpleType xst = (XSDSimpleType)nodes[i];
        // Built-in simple types are skipped both in the debug listing and in processing, so only
        // schema-defined types get a property.
        if (isBuiltinSimpleType(xst))
          ;
        else
          System.out.println(nodes[i].getName());
      }
    }

    for (int i = 0; i < nodes.length; i++) {
      XSDSimpleType xst = (XSDSimpleType)nodes[i];
      if (isBuiltinSimpleType(xst))
        ;
      else
        processAnnotatedSimpleTypeNode(nodes[i]); // Process each annotated simple type
    }
  }

  private void processAnnotatedComplexTypeNodes(XSDNode[] nodes) {
    if (bxschema.getDebugMode()) {
      for (int i = 0; i < nodes.length; i++) {
        System.out.println(nodes[i].getName());
      }
    }

    for (int i = 0; i < nodes.length; i++) {
      processAnnotatedComplexTypeNode(nodes[i]); // Process each annotated complex type
    }
  }

  private void processAnnotatedAttributeNodes(XSDNode[] nodes) {
    if (bxschema.getDebugMode()) {
      for (int i = 0; i < nodes.length; i++) {
        System.out.println(nodes[i].getName());
      }
    }

    for (int i = 0; i < nodes.length; i++) {
      processAnnotatedAttributeNode(nodes[i]); // Process each annotated attribute
    }
  }

  /*
  ** Path: <CSXURI:node><CSXURI:kidList>
  */
  private void processAnnotatedElementNode(XSDNode node) {
    // An element without a kid list becomes a single property. With a kid list, its attributes and
    // child elements become properties instead: non-ref children are processed recursively, and
    // ref children typed by a complex type take that type's kid list. In both cases the kidList
    // annotations of the element's type are applied last.
    boolean isWithKidList = false;
    if (bxschema.isWithKidList(node)) {
      isWithKidList = true;
    }

    // Process the node itself
    if (!isWithKidList) {
      BinXMLProperty p = createProperty(node);
      bxschema.putProperty(p, node);
    } else {
      // The element itself is not put here; processAllKidAnnotation creates and registers it if
      // its type declares a kidList.
      XSDAttribute[] attrs = ((XSDElement)node).getAttributeDeclarations();
      if ((attrs != null) && (attrs.length != 0)) {
        for (int i = 0; i < attrs.length; i++) {
          BinXMLProperty p = createProperty(attrs[i]);
          bxschema.putProperty(p, attrs[i]);
        }
      }

      XSDNode[] kids = ((XSDElement)node).getChildElements();
      if ((kids != null) && (kids.length != 0)) {
        for (int i = 0; i < kids.length; i++) {
          BinXMLProperty p = createProperty(kids[i]);
          bxschema.putProperty(p, kids[i]);
          boolean isRef = (kids[i].getRefLocalname() != null) ? true : false;
          if (!isRef) {
            // A locally declared child is processed the same way, which handles its own
            // attributes, children and kid list.
            processAnnotatedElementNode(kids[i]);
          } else {
            // A ref child uses the global declaration's type; its kids come from that type's
            // registered property, or from a freshly created one when the registered property has
            // none.
            XSDNode type = ((XSDElement)kids[i]).getType();
            if ((type != null) && (type instanceof XSDComplexType)) {
              BinXMLProperty complexTypeProperty = bxschema
                  .locateProperty(type);
              if (complexTypeProperty != null) {
                Vector mykids = complexTypeProperty.getKidProperties();
                if (mykids == null) {
                  BinXMLProperty xp = createProperty(type);
                  mykids = xp.getKidProperties();
                }
                p.setKidProperties(mykids);
              } else {
                // createProperty returns null for a complex type without a DOM node, such as the
                // built-in anyType; the kids then stay unset, and assignKidsVec2ElemBasedOnType
                // may fill them later.
                BinXMLProperty xp = createProperty(type);
                if (xp != null) { // The type is in a recursion
                  //the kid of this property has to be resolved later
                  p.setKidProperties(xp.getKidProperties());
                }
              }
            }
          }
        }
      }
    }
    // Runs on both branches, so the type's kidList annotations are read whether or not a kid list
    // was detected.
    processAnnotatedKidList(node);
  }

  /**
   * For an element, the kid list is read from its type's annotation, not the element's; for a
   * complex type, from its own. Other node kinds and types without annotations are ignored.
   */
  private void processAnnotatedKidList(XSDNode node) {
    XSDAnnotation anno;
    if (node instanceof XSDElement) {
      anno = ((XSDElement)node).getType().getAnnotation();
    } else if (node instanceof XSDComplexType) {
      anno = ((XSDComplexType)node).getAnnotation();

    } else {
      return;
    }

    if (anno == null) {
      return;
    }
    processAnnotatedKidList(node, anno.getApplicationInformation());
  }

  /**
   * Mirrors processAnnotatedElementNode for global complex types, with one difference: kidList
   * annotations are applied only when the type has a kid list, whereas the element version applies
   * them in both cases.
   */
  private void processAnnotatedComplexTypeNode(XSDNode node) {
    boolean isWithKidList = false;
    if (bxschema.isWithKidList(node)) {
      isWithKidList = true;
    }

    if (!isWithKidList) {
      BinXMLProperty p = createProperty(node);
      bxschema.putProperty(p, node);
    } else {
      XSDAttribute[] attrs = ((XSDComplexType)node)
          .getAttributeDeclarations();
      if ((attrs != null) && (attrs.length != 0)) {
        for (int i = 0; i < attrs.length; i++) {
          BinXMLProperty p = createProperty(attrs[i]);
          bxschema.putProperty(p, attrs[i]);
        }
      }

      XSDNode[] kids = ((XSDComplexType)node).getChildElements();
      if ((kids == null) || (kids.length == 0)) {
      } else {
        for (int i = 0; i < kids.length; i++) {
          BinXMLProperty p = createProperty(kids[i]);
          bxschema.putProperty(p, kids[i]);
          boolean isRef = (kids[i].getRefLocalname() != null) ? true : false;
          if (!isRef) {
            processAnnotatedElementNode(kids[i]);
          } else {
            // As in the element pass, a ref child's kids come from the property of its complex
            // type.
            XSDNode type = ((XSDElement)kids[i]).getType();
            if (type instanceof XSDComplexType) {
              BinXMLProperty complexTypeProperty = bxschema
                  .locateProperty(type);
              if (complexTypeProperty != null) {
                Vector mykids = complexTypeProperty.getKidProperties();
                if (mykids == null) {
                  BinXMLProperty xp = createProperty(type);
                  mykids = xp.getKidProperties();
                }
                p.setKidProperties(mykids);
              } else {
                BinXMLProperty xp = createProperty(type);
                if (xp != null) // The type is in a recursion

                { //the kid of this property has to be resolved later
                  p.setKidProperties(xp.getKidProperties());
                }
              }
            }
          }
        }
      }

      processAnnotatedKidList(node);
    }
  }

  /*
  ** Processes a user-defined (non built-in) simple type
  **
  */
  private void processAnnotatedSimpleTypeNode(XSDNode node) {
    // Process the node itself
    BinXMLProperty p = createProperty(node);
    // createProperty parses the typeID attribute in the CSX namespace directly, so a missing or
    // non-numeric value raises NumberFormatException.
    bxschema.putProperty(p, node);
  }

  private void processAnnotatedAttributeNode(XSDNode node) {
    // The propertyID attribute in the CSX namespace must be numeric, since createProperty parses
    // it directly.
    BinXMLProperty p = createProperty((XSDAttribute)node);
    bxschema.putProperty(p, node);
  }

  /**
   * Each application information entry may hold a kidList; only the first one within an entry is
   * used, and every entry that has one is applied to the same node.
   */
  private void processAnnotatedKidList(XSDNode node, Vector vec) {
    for (int i = 0; ((vec != null) && (i < vec.size())); i++) {
      //CSXURI:kidList
      NodeList kidList_nl = ((XMLElement)vec.get(i)).
                                getElementsByTagNameNS("http://xmlns.oracle.com/2004/CSX", "kidList");
      if (kidList_nl == null || kidList_nl.getLength() < 1) {
        continue;
      }

      XMLElement kidList = (XMLElement)kidList_nl.item(0);

      if (bxschema.getDebugMode()) {
        try {
          kidList.print(System.out);
        } catch (IOException e) {}
      }

      processAllKidAnnotation(node, kidList.getChildNodes());
    }
  }

  /*
  ** <CSXURI:all kidNum="0" typeID="604" occurs="1" propertyID="203">
   </CSXURI:all>
  */
  private Vector processAllKidAnnotation(XSDNode node,
                                           NodeList CSXall_nl) {
    // Takes the property already registered for the node if there is one, so kids are added to it
    // rather than to a separate copy; otherwise it creates a new one.
    int childCount = CSXall_nl.getLength();
    BinXMLProperty property = bxschema.locateProperty(node);
    if (property == null) {
      property = createProperty(node);
    }

    for (int i = 0; i < childCount; i++) {
      Node child = CSXall_nl.item(i);
      // Whitespace text and comments between the entries are not elements and are skipped.
      if (!(child instanceof XMLElement))
        continue;
      XMLElement CSXall = (XMLElement)child;

      if (bxschema.getDebugMode()) {
        try {
          CSXall.print(System.out);
        } catch (IOException e) {}
      }

      createKidProperty(property, CSXall);
    }

    // Registered again after its kids are added, which also covers a property created just above.
    bxschema.putProperty(property, node);
    return property.getKidProperties();
  }

  /*
  ** The created BinXMLProperty instance shares the same XSDNode with
  ** the mapped XSDNode, see BinXMLProperty.getXSDNode()
  */
  private BinXMLProperty createProperty(XSDNode node) {
    // Reads ids from the CSX attributes of the node's DOM element, chosen by node kind. Complex
    // types (type code 4) and simple types (code 8) get a typeID and propId -1. Elements (code 1)
    // and attributes (code 2) get a propertyID and their type node. Wildcards get only a QName and
    // code 1, and return early without an encoding type. Unknown kinds and complex types without a
    // DOM node give null.
    BinXMLProperty property = new BinXMLProperty();

    int typeid = -1;
    XSDNode typenode;

    if (node instanceof XSDComplexType) {
      XMLElement ele = ((XSDComplexType)node).getDomNode();
      if (ele == null) {
        // No DOM node, e.g. the built-in xsd:anyType
        return null;
      }

      String typeidstr = ele.getAttributeNS("http://xmlns.oracle.com/2004/CSX", "typeID");
      // An absent or empty typeID on a complex type gives -1 instead of an exception; simple
      // types, elements and attributes have no such fallback.
      typeid = (typeidstr == null) || (typeidstr.length() <= 0) ? -1 : Integer
          .parseInt(typeidstr);

      property.setTypeId(typeid);
      property.setPropId(-1);
      property.setTypeNode((XSDComplexType)node);
      property.setXSDTypeCode(4);

      // Sequential mode follows BinXMLUtil.canBeInSeqMode, both for a complex type itself and for
      // an element whose type is complex.
      if (BinXMLUtil.canBeInSeqMode((XSDComplexType)node)) {
        property.setIsSequential(true);
      }
    } else if (node instanceof XSDSimpleType) {
      typeid = Integer.parseInt(((XSDSimpleType)node).getDomNode().
                                    getAttributeNS("http://xmlns.oracle.com/2004/CSX", "typeID"));
      property.setTypeId(typeid);
      property.setPropId(-1);
      property.setTypeNode((XSDSimpleType)node);
      property.setXSDTypeCode(8);
    } else if (node instanceof XSDElement) {
      property.setPropId(Integer.parseInt(((XSDElement)node).getDomNode().
                                              getAttributeNS("http://xmlns.oracle.com/2004/CSX",
              "propertyID")));
      typenode = ((XSDElement)node).getType();
      property.setTypeNode(typenode);

      if ((typenode instanceof XSDComplexType) &&
          (BinXMLUtil.canBeInSeqMode((XSDComplexType)typenode))) {
        property.setIsSequential(true);
      }

      property.setXSDTypeCode(1);
    }

    else if (node instanceof XSDAny) {
      QName qname = node.getQName();
      property.setXSDTypeCode(1);
      property.setXSDNode(node);
      property.setQName(qname);
      return property;
    } else if (node instanceof XSDAttribute) {
      property.setPropId(Integer.parseInt(((XSDAttribute)node).getDomNode().
                                              getAttributeNS("http://xmlns.oracle.com/2004/CSX",
              "propertyID")));
      property.setTypeNode(((XSDAttribute)node).getType());
      property.setXSDTypeCode(2);
    } else {
      return null;
    }
    // This shared tail for types, elements and attributes stores the node, its QName and the
    // encoding type chosen by getCSXEncodingType.
    property.setXSDNode(node);
    property.setQName(node.getQName());
    int encodingType = getCSXEncodingType(node);
    property.setCSXEncodingType(encodingType);
    return property;
  }

  /**
   * A user encodingType annotation is kept only when BinXMLUtil.validateCSXEncodingType accepts it
   * for the node's XML type id; otherwise, or when there is none, the default from
   * bindXMLTypeToEncodingType for that id is used. Example: an annotation matching the third
   * ENCODING_TYPES entry yields 3, which is kept if valid for the type and replaced by the default
   * if not.
   */
  int getCSXEncodingType(XSDNode node) {
    int encodingType = processUserDefinedAnnotations(node);
    if (encodingType == -1) {
      encodingType = BinXMLUtil.bindXMLTypeToEncodingType(getXMLTypeId(node));
    } else {
      if (!BinXMLUtil.validateCSXEncodingType(getXMLTypeId(node),
                                              encodingType)) {
        encodingType = BinXMLUtil.bindXMLTypeToEncodingType(getXMLTypeId(node));
      }
    }
    return encodingType;
  }

  /**
   * Returns the built-in id of the simple type behind a node: a simple type itself, an element or
   * attribute typed by one, or a complex type with simple content. Anything else gives -1,
   * including an element typed by a complex type even when that type has simple content.
   */
  int getXMLTypeId(XSDNode node) {
    if (node instanceof XSDSimpleType) {
      return ((XSDSimpleType)node).getBuiltInId();
    } else if ((node instanceof XSDElement) &&
        ((XSDElement)node).getType() instanceof XSDSimpleType) {
      return ((XSDSimpleType)((XSDElement)node).getType()).getBuiltInId();
    } else if ((node instanceof XSDAttribute) &&
        (((XSDAttribute)node).getType() instanceof XSDSimpleType)) {
      return ((XSDSimpleType)((XSDAttribute)node).getType()).getBuiltInId();
    } else if ((node instanceof XSDComplexType) &&
               (((XSDComplexType)node).isSimpleContent())) {
      return ((XSDComplexType)node).getSimpleType().getBuiltInId();
    }
    return -1;
  }

  /*
  ** CSXURI:all: kidNum, typeID, propertyID
  **
  */
  private BinXMLProperty createKidProperty(BinXMLProperty parent,
                                            XMLElement CSXall) {
    // kidNum is read with no namespace while propertyID is read in the CSX namespace; both must
    // parse as numbers, and kidNum must fit in a short.
    String kidNumStr = CSXall.getAttributeNS("", "kidNum");
    int propId = Integer
        .parseInt(CSXall.getAttributeNS("http://xmlns.oracle.com/2004/CSX", "propertyID"));
    // A property already registered under this id is reused, so one kid can belong to several
    // parents; setKidNum is given the parent so the number is recorded against it.
    BinXMLProperty kid = bxschema.getProperty(propId);
    if (kid == null) { // No property registered for this id yet
      kid = new BinXMLProperty();
      kid.setPropId(propId);
    }

    short kidnum = Short.parseShort(kidNumStr);
    kid.setKidNum(parent, kidnum);
    parent.addKid(kid, kidnum);
    return kid;
  }

  /*
   * Returns the first CSX encoding type found in the application
   * information of the node, or -1 if there is none
  */
  private int processUserDefinedAnnotations(XSDNode n) {
    int encodingType = -1;
    XSDAnnotation anno = n.getAnnotation();
    if (anno == null) {
      return encodingType;
    }
    Vector vec = anno.getApplicationInformation();
    if ((vec == null) || (vec.size() == 0)) {
      return encodingType;
    }
    //CSXURI:encodingType: text
    for (int i = 0; i < vec.size(); i++) {
      XMLElement ele = (XMLElement)vec.get(i);
      // After one entry yields an id, later entries are still visited but no longer evaluated.
      if (encodingType == -1) {
        encodingType = generateCSXEncodingTypeID(ele);
      }
    }
    return encodingType;
  }

  private XMLDocument[] getXMLDocuments(Reader[] readers) throws IOException,
      SAXException, XMLParseException {

    // A single parser serves all readers, and each document is fetched right after its own parse,
    // before the next reader is parsed.
    DOMParser xmlparser = new DOMParser();
    int arrlen = readers.length;
    XMLDocument[] outarr = new XMLDocument[arrlen];
    for (int i = 0; i < arrlen; i++) {
      xmlparser.parse(readers[i]);
      outarr[i] = xmlparser.getDocument();
    }
    return outarr;
  }

  private XMLDocument getXMLDocument(Reader reader) throws IOException,
      SAXException, XMLParseException {
    DOMParser xmlparser = new DOMParser();
    xmlparser.parse(reader);
    return xmlparser.getDocument();
  }

  /**
   * Checks three sources in order: reader, then readers, then schemaurl. The reader and readers
   * paths build an XMLSchema and return one schema node per target namespace. The URL path passes
   * its built schema to BinXMLSchemaAnnotationBuilder and returns that result instead. Each of
   * these paths sets the built schema on bxschema before returning nodes.
   */
  private XMLSchemaNode[] getSchemaNodes(String[] excluded_target_nses
      ) throws XSDException, IOException, SAXException, XMLParseException,
      BinXMLException {

    XSDBuilder builder = new XSDBuilder();
    if (entResolver != null) {
      builder.setEntityResolver(entResolver);
    }

    XMLDocument therootdoc = null;
    XMLSchema therootschema = null;

    if (reader != null) {
      therootdoc = getXMLDocument(reader);
      root = therootdoc;
      if (bxschema.getDebugMode()) {
        therootdoc.print(System.out);
      }
      therootschema = builder.build(therootdoc, schemaurl);
    } else if (readers != null) {
      XMLDocument[] docarr = getXMLDocuments(readers);
      // When given, excluded_target_nses is matched by position: document i must have exactly the
      // target namespace at index i, or a BinXMLException with XMLError message 35009 is thrown;
      // the array must be at least as long as readers.
      if (excluded_target_nses != null) {
        for (int i = 0; i < docarr.length; i++) {
          XMLDocument d = docarr[i];
          XMLElement ele = (XMLElement) d.getDocumentElement();
          String tns = ele.getAttribute("targetNamespace");
          if ((excluded_target_nses[i]).equals(tns))
            ;
          else {
            throw new BinXMLException(err.getMessage0(35009));
          }
        }
      }
      // The documents are built together without a base URL.
      therootschema = builder.build(docarr, null);
    } else {
      if (schemaurl != null) {
        therootschema = builder.build(schemaurl);
      } else {
        return null;
      }

      bxschema.setXMLSchema(therootschema);
      BinXMLSchemaAnnotationBuilder annoBuilder = new BinXMLSchemaAnnotationBuilder(
          schemaurl, therootschema);
      annoBuilder.setDebugMode(debug);
      return annoBuilder.build();
    }

    bxschema.setXMLSchema(therootschema);
    // The order of schema nodes follows getAllTargetNS, and with it the order in which properties
    // are created within each pass.
    String[] tns_arr = therootschema.getAllTargetNS();
    if ((tns_arr == null) || (tns_arr.length == 0))
      return null;
    int tns_arr_len = tns_arr.length;
    XMLSchemaNode[] schemanodes = new XMLSchemaNode[tns_arr_len];
    for (int i = 0; i < tns_arr_len; i++) {
      String tns = tns_arr[i];
      XMLSchemaNode thetns_root_node = therootschema.getSchemaByTargetNS(tns);
      schemanodes[i] = thetns_root_node;
    }
    return schemanodes;
  }

  /**
   * A simple type counts as built-in if it has no DOM node or is the very same instance as an
   * entry of XSDSimpleType.getBuiltInArray; equal but distinct objects do not match.
   */
  static boolean isBuiltinSimpleType(XSDSimpleType xst) {
    XMLElement ele = xst.getDomNode();
    if (ele == null) // built-in simple types
      return true;
    XSDSimpleType[] builtin_stypes = XSDSimpleType.getBuiltInArray();
    for (int j = 0; j < builtin_stypes.length; j++) {
      XSDSimpleType bs = builtin_stypes[j];
      if (bs == xst) {
        return true;
      }
    }
    return false;
  }
}
