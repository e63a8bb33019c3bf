/*
 * Validates a stream of SAX events against an XML Schema and passes start, end and character
 * events on to the XMLMultiHandler superclass. Each open element, and each model group nested
 * inside an element's content, gets a State frame on an array-backed stack. Start tags are matched
 * to particles through the schema's path tables, and attributes are checked against the complex
 * type's attribute group. Text is gathered between events and checked against simple types when
 * the next tag arrives. Validation runs only while elementDepth is not -1. The schema comes either
 * from setXMLSchema or from xsi location hints. Identity constraints are copied into an internal
 * DOM and checked with ID/IDREF pairs when the outermost validated element closes.
 */
package oracle.xml.shade.parser.schema;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DOMLocator;
import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLMultiHandler;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLProperties;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;

public class XSDValidator extends XMLMultiHandler implements XSDConstantValues {

  // XML streaming validation utilities
  public XSDValidator() throws XSDException {
    // Initial stack capacity; push() doubles it when full. Every slot is preallocated so that
    // pushes reuse State objects instead of allocating.
    stateMax = 50;
    st = new State[stateMax];
    for (int i=0; i<stateMax; i++)
      st[i] = new State();
    anyName = XSDAny.ANY_NAME;
    keyName = null;
    dataValue = new XSDDataValue();
    curState = 0;
    state = st[curState];
    nsDecl = new Vector(10);
    attrDefs = new XSDAttribute[20];
    attrDecls = new ArrayList(10);
    nslen = -1;
    nilVal = null;
    parentNode = null;
    // State 0 holds a single wildcard that admits any element in any namespace; sTag takes it as
    // the root item when no path table applies, and setMode rewrites its processContents.
    XSDAny any = new XSDAny();  // wild card for xml content
    any.processContents = "strict";
    any.namespace = "##any";
    any.maxOccurs = 0x7ffffff8;
    state.set(any, null);
    state.length = 1;           // set length to 1
    // 18 is neither accepted (isAccepted wants 19 or 20) nor done (20), so the first start tag is
    // not rejected by sTag's isDone check; reset restores the same value.
    state.status = 18;          // set status
    // A one-particle sequence shared by every simple-typed element: pushState drops the simple
    // type into its single slot so State treats simple content like a group, and an empty path
    // table gives child elements no match.
    simpleTypeGroup = new XSDGroup();
    simpleTypeGroup.order = 0;
    simpleTypeGroup.minOccurs = 1;
    simpleTypeGroup.maxOccurs = 1;
    simpleTypeGroup.addParticleNode(new XSDSimpleType());
    simpleTypeGroup.pathTable = new HashMap();
    ignoreDuplicate = null;
    // -1 means no identity DOM subtree is being copied; a positive value is the stack index of the
    // element whose subtree goes into docBuilder.
    buildNode = -1;
    docBuilder = null;
    internalDOM = false;
    err = new XMLError();
    saxAttrList = new SAXAttrList(4); // initial size cap
    // When false, pushState resolves declarations only for states at depth 1 or less; deeper
    // elements get fake states.
    deep = true;  // DeepValidation enabled as default
    return;
  }

  /**
   * Clears per-document state; startDocument calls this. A fixed schema survives and validation
   * starts at the first element (depth 0). Otherwise schema and builder are dropped and depth is
   * -1, so validation waits until an xsi location hint loads a schema.
   */
  public void reset() {
    curState = 0;
    nslen = -1;
    nilVal = null;
    state = st[curState];
    state.status = 18;
    parentNode = null;
    slocation = null;
    nnslocation = null;
    if (idConstraints != null)
      idConstraints.clear();
    if (idTable != null)
      idTable.clear();
    // characters and the identity constraint DOM of a document whose parse was cut off are dropped
    lastEvent = 0;
    buildNode = -1;
    docBuilder = null;
    internalDOM = false;
    if (!fixedSchema) {
      schema = null;
      xsdBuilder = null;
      elementDepth = -1;
    }
    else
      elementDepth = 0;
    return;
  }

  /**
   * Every later report from error, error2 and processSchemaLocation goes through the object given
   * here.
   */
  public void setError(XMLError err) throws SAXException {
    this.err = err;
    return;
  }

  void setErrorHandler(ErrorHandler handler) {
    err.setErrorHandler(handler);
    return;
  }

  ErrorHandler getErrorHandler() {
    return err.getErrorHandler();
  }

  // Load properties
  public void setXMLProperties(XMLProperties xmlProp) {
   this.xmlProp = xmlProp;
  }

  // clients should use this API to set schema
  // set fixedSchema to true.
  public void setXMLSchema(XMLSchema schema) throws SAXException {
    setXMLSchema(schema, true);
    return;
  }

  // Set schema for StreamingValidator
  private void setXMLSchema(XMLSchema schema, boolean fixedSchema) throws SAXException {
    this.schema = schema;
    if (!this.schema.isPathTableBuilt())  // schemas from builder may miss path table
      try {
        this.schema.buildSchemaPathTable();
      } catch (Exception ex) { error(24000, "build schema path tables", false); }
    if (elementDepth < 0)
      elementDepth = 0;
    this.fixedSchema = fixedSchema;
    xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
    return;
  }

  /**
   * Returns the value when the property is accepted, and null when the name is unknown, the value
   * is refused, or any exception such as a failed cast is thrown and swallowed. Mode names are
   * compared by identity after intern().
   */
  public Object setXMLProperty(String name, Object value) {
    try {
      if (name.equals("validationMode")) {
        String s = ((String) value).intern();
        if (s == "ORACLE_XSD_LaxValidation")
          return setMode("lax", false)? value : null;
        if (s == "ORACLE_XSD_StrictValidation")
          return setMode("strict", false)? value : null;
        // Auto validation needs a schema that is not fixed. It sets elementDepth to -1, so nothing
        // is checked until a location hint loads a schema.
        if (s == "ORACLE_XSD_AutoValidation" && !fixedSchema)
          return setMode("strict", true)? value: null;
        return null;
      } else if (name.equals("fixedSchema")) {
        setXMLSchema((XMLSchema) value, true);
        return value;
      } else if (name.equals("baseURL")) {
        baseUrl = (URL) value;
        return value;
      } else if (name.equals("nsResolver")) {
        nsResolver = (NSResolver) value;
        return value;
      } else if (name.equals("entityResolver")) {
        entResolver = (EntityResolver) value;
        if (xsdBuilder != null)
          xsdBuilder.setEntityResolver(entResolver);
        return value;
      } else if (name.equals("Schema Resolver")) {
        schemaResolver = (SchemaResolver) value;
        return value;
      } else if (name.equals("ORACLE_XSD_DeepValidation")) {
        deep = value == Boolean.TRUE;
        return value;
      } else if (name.equals("ORACLE_XSD_Root_Node")) {
        if (value == null){
          rootNode = null;
          return value;
        }
        else if (!(value instanceof XSDElement || value instanceof XSDComplexType || value instanceof XSDSimpleType))
          return null;
        if (!fixedSchema)
          setXMLSchema(((XSDNode)value).getOwnerSchema(), true);
        else if (schema != ((XSDNode)value).getOwnerSchema() || rootElement != null || rootType != null)
          return null;
        rootNode = (XSDNode) value;
        return value;
      } else if (name.equals("ORACLE_XSD_Root_Element")) {
        if (value == null) {
          rootElement = null;
          return value;
        }
        else if (!(value instanceof QName)||rootNode != null)
          return null;
        rootElement = (QName) value;
        return value;
      } else if (name.equals("ORACLE_XSD_Root_Type")) {
        if (value == null) {
          rootType = null;
          return value;
        }
        else if (!(value instanceof QName)||rootNode != null)
          return null;
        rootType = (QName) value;
        return value;
      } else if (name.equals("oracle.xml.schema/Ignore_Duplicate_Components") && value instanceof Boolean) {
          if (xsdBuilder != null)
            xsdBuilder.setXMLProperty(name, value);
          ignoreDuplicate = (Boolean) value;
          return value;
      }
    } catch (Exception e) {}
    return null;
  }

  /**
   * Mirrors setXMLProperty for the readable names only: validationMode, fixedSchema and the
   * duplicate option give null. The deep flag comes back autoboxed.
   */
  public Object getXMLProperty(String name) {
    if (name.equals("baseURL"))
      return baseUrl;
    else if (name.equals("nsResolver"))
      return nsResolver;
    else if (name.equals("entityResolver"))
      return entResolver;
    else if (name.equals("Schema Resolver"))
      return schemaResolver;
    else if (name.equals("ORACLE_XSD_DeepValidation"))
      return deep;
    else if (name.equals("ORACLE_XSD_Root_Node"))
      return rootNode;
    else if (name.equals("ORACLE_XSD_Root_Element"))
      return rootElement;
    else if (name.equals("ORACLE_XSD_Root_Type"))
      return rootType;
    return null;
  }

  public XMLSchema getXMLSchema() {
    return schema;
  }

  // Used to know if xml validator is used for JAXP
  public void setJAXP(boolean isJAXP) {
    this.isJAXP = isJAXP;
    if (xsdBuilder != null)
      xsdBuilder.setJAXP(isJAXP);
    return;
  }

  // Set mode of Any Object
  // Perform sanity check that preprocessor (event handler) is in
  // correct place before changing XSDAny.processContents
  private boolean setMode(String mode, boolean autoValidation) {
    if (curState != 0)
      return false;  // not initial state
    XSDNode anynode = state.curItem();
    if (!(anynode instanceof XSDAny))
      return false;  // not expect XSDAny
    ((XSDAny)anynode).processContents = mode;
    if (autoValidation)
      elementDepth = -1;
    else
      elementDepth = 0;
    return true;
  }

  // Get current mode
  public String getCurrentMode() {
    if (curState == 0)
      return "lax";
    else
      return state.getCurrentMode();
  }

  // Return the Defining Type Definition (XSDNode) for current node
  public XSDNode getTypeDefinition(){
    return state.getTypeNode();
  }

  // Return the Defining Element Declaration for current node
  public XSDElement getElementDeclaration(){
    return state.getElementNode();
  }

  // Return the parent Element Declaration for current node
  public XSDElement getParentDeclaration() {
    if (curState == 0)
      return null;
    return parentNode;
  }

  // Return nilled value for parent element
  public boolean elementNilled() {
    return nilVal == "true";
  }

  // Return attrTypes Array
  public ArrayList getAttrTypes() {
    return attrDecls;
  }

  // Return the attribute list of the current start tag
  public SAXAttrList getAttrList() {
    return curAttrList;
  }

  // Return attribute type by index
  public XSDSimpleType getAttrType(int index) {
    return (XSDSimpleType) attrDecls.get(index);
  }

  // SAX event handler
  @Override
  public void startDocument() throws SAXException {
    reset();
    super.startDocument();
  }

  @Override
  public void startElement (String  uri, String localName, String qName, Attributes atts) throws SAXException {
    // Text gathered since the last event belongs to the still-current parent state, so it is
    // validated before sTag pushes the child.
    if (lastEvent == CHARS)
      chars(sbuilder.toString());
    SAXAttrList attrlist = XMLContentHandler.createSAXAttrList(atts,saxAttrList);
    // Kept for getAttrList. validateAttribute may append defaulted attributes to this list.
    curAttrList = attrlist;

    // Check if attribute xsi:nil is true
    if (!state.isFake() && nilVal == "true" && elementDepth >= 0)
      error(24062, localName, false);
    else
      nilVal = null;

    // Check if fixed or default value is enforced
    if (state.fixedVal != null || state.defaultVal != null)
      error(24534, localName, false);
    // At the checks above, nilVal still holds the enclosing element's xsi:nil value, since it is
    // only replaced below and cleared in endElement. So a child of a nilled element, or of an
    // element with a fixed or default value, is reported.
    String xsitype = null;
    int attrLength = attrlist.getLength();
    HashMap nsm = null;

    // nslen indexes one HashMap per open element. Maps are cleared and reused across siblings, so
    // nsDecl only grows to the deepest nesting seen. endElement decrements it.
    nslen++;
    if (nslen < nsDecl.size()) {
      nsm = (HashMap) nsDecl.elementAt(nslen);
      nsm.clear();
    } else {
      nsm = new HashMap(5);
      nsDecl.addElement(nsm);
    }

    if (attrLength > 0) {
      String attrPrefix;
      String attrName, value, attrNS;
      for (int i=0; i<attrLength; i++) {
        attrPrefix = attrlist.getPrefix(i);
        attrName = attrlist.getLocalName(i);
        // Interned so nilVal can later be compared with "true" by identity.
        value = attrlist.getValue(i).intern();
        attrNS = attrlist.getURI(i);
        if (equals(attrName,"xmlns"))
          nsm.put("", value);
        else if (equals(attrPrefix,"xmlns"))
          nsm.put(attrName, value);
        else if (equals(attrNS, "http://www.w3.org/2001/XMLSchema-instance")) {
          if (equals(attrName,"nil"))
            nilVal = value.trim().intern();
          else if (equals(attrName,"type"))
            xsitype = value;
          else if (equals(attrName,"schemaLocation")) {
            if (!fixedSchema)
              processSchemaLocation(value, false);
            else
              slocation = value;
          }
          else if (equals(attrName,"noNamespaceSchemaLocation")) {
            if (!fixedSchema)
              processSchemaLocation(value, true);
            else
              nnslocation = value;
          }
         else
           error(24535, attrPrefix+":"+attrName, false);
        }
      }
    }
    // No active schema: the element passes through unchecked. Namespace scope and nilVal are still
    // tracked above so endElement can unwind them.
    if (elementDepth == -1) {
      super.startElement(uri, localName, qName, atts);
      return;
    }

    // Counts open validated elements; endElement runs the ID and identity checks when it returns
    // to 0.
    elementDepth++;
    this.lastNodeName = localName;

    // with a fixed schema, load pending schema locations when the root element is not declared
    if (isJAXP) {
      // Only for a root element the fixed schema does not declare. Loading goes through
      // setXMLSchema(..., false), so the loaded schema is no longer fixed and the next reset drops
      // it.
      if (curState == 0 && fixedSchema &&
         (schema.getElement(uri, localName) == null)) {
        if (slocation != null)
          processSchemaLocation(slocation, false);
        if (nnslocation != null)
          processSchemaLocation(nnslocation, true);
      }
    }

    // Pushes a State for this element, real or fake. This must happen before attribute validation
    // because pushState sets attrGroup for the new element's complex type.
    sTag(localName, uri, xsitype, 24534); // check if exist element (from pathTable)

    // Fake states (lax, skipped or errored subtrees) get no attribute checks.
    if (!state.isFake()) {
      // An attribute group is checked even with no attributes present, so required attributes are
      // reported and defaults added.
      if (attrLength > 0 || attrGroup != null) {
        validateAttribute(attrlist);
      }
    }
    // identity constraints compare field values as text: attributes go into their DOM in
    // canonical form, as element text does in chars()
    Attributes idAtts = (buildNode > 0 || elementNode != null && elementNode.identities != null)
      && !state.isFake() && (attrLength > 0 || attrGroup != null) ? canonicalAttrs(attrlist) : atts;
    // Downstream handlers get the original attributes. The identity DOM gets idAtts, which hold
    // canonical values whenever a DOM subtree is being built or this element declares constraints.
    super.startElement(uri, localName, qName, atts);

    // Inside a constrained element's subtree every descendant start tag is copied into the DOM.
    if (buildNode > 0)
      docBuilder.startElement(uri, localName, qName, idAtts);

    // build a DOM for elements carrying identity constraints
    if (elementNode != null && elementNode.identities != null) {
      // The first DOM gets a synthetic "root" wrapper so several constrained subtrees can sit side
      // by side. buildNode records this element's stack index.
      if (docBuilder == null) {
        docBuilder = new DocumentBuilder();
        docBuilder.setDocumentLocator(locator);
        docBuilder.startDocument();
        docBuilder.startElement("","root","root", atts);
        internalDOM = true;
        buildNode = curState;
        docBuilder.startElement(uri, localName, qName, idAtts);
      }
      else if (internalDOM && buildNode < 0) {
        buildNode = curState;
        docBuilder.startElement(uri,localName,qName, idAtts);
      }
      // The node just started is registered with each identity constraint of the declaration.
      addIdentityConstraint((XMLElement) docBuilder.getCurrentNode());
      elementNode = null;
    }
    // Marks the start tag so the next characters call starts a new buffer.
    lastEvent = STAG;
  }

  // The attributes with the values of the types validateAttribute found in canonical form
  private Attributes canonicalAttrs(SAXAttrList attrlist) {
    SAXAttrList list = null;
    int n = Math.min(attrlist.getLength(), attrDecls.size());
    for (int i = 0; i < n; i++) {
      XSDSimpleType type = (XSDSimpleType) attrDecls.get(i);
      String value = (type == null) ? null : type.getCanonicalForm(attrlist.getValue(i));
      if (value == null || value.equals(attrlist.getValue(i)))
        continue;
      if (list == null) {
        list = new SAXAttrList(attrlist.getLength());
        list.copy(attrlist);
      }
      list.setValue(i, value);
    }
    return (list == null) ? attrlist : list;
  }

  // Validate the attribute type during startElement event callback
  private void validateAttribute(SAXAttrList attrlist) {
    int i=0;
    String attrPrefix, attrName, value, attrNS;
    XSDAttribute attrDecl = null;
    XSDAny wildattr = null;
    int defNum2 = 0; // anyAttribute
    int defNum = 0; // get attr
    int attrLen = attrlist.getLength();
    attrDecls.clear();
    if (attrGroup != null) {
      attrDefs = attrGroup.copyAttrDefs(attrDefs);
      wildattr = attrGroup.getWildcard();
      defNum2 = attrGroup.getVectorSize();
    }

    for (i=0; i < attrLen; i++){
      attrDecl = null;
      attrPrefix = attrlist.getPrefix(i);
      attrName = attrlist.getLocalName(i);
      value = attrlist.getValue(i);
      attrNS = attrlist.getURI(i);

      // skip these attributes added by SAX2 and xsi namespace (the xsi namespace processing
      // is done in startElement above
      if (equals(attrName,"xmlns") || equals(attrPrefix,"xmlns") || equals(attrNS, "http://www.w3.org/2001/XMLSchema-instance")) {
        // A null placeholder keeps attrDecls aligned with attrlist indices, which canonicalAttrs,
        // getAttrType and the set(i, ...) calls below rely on.
        attrDecls.add(null);
        continue;
      }
      for (int j=defNum; j<defNum2; j++)
        if (attrDefs[j].getTargetNS().equals(attrNS) && equals(attrDefs[j].getName(), attrName)) {
          attrDecl = attrDefs[j];
          attrDefs[j] = attrDefs[defNum];
          attrDefs[defNum++] = attrDecl;
          break;
        }
      // An attribute with no declaration may still fit the wildcard. A null lookup result is
      // reported; FAKE_NODE accepts the attribute with no type to check.
      if (attrDecl == null && wildattr != null && wildattr.isMatched(attrNS)) {
        XSDNode wildAttDeclNode = wildattr.getMatchingAttr(schema, attrNS, attrName);
        if (wildAttDeclNode == null) {
          attrDecls.add(null);
          error(24538, (attrNS==""? attrName : attrNS+":"+attrName), false);
          continue;
        }
        if (wildAttDeclNode == FAKE_NODE) {
          attrDecls.add(null);
          continue;
        } else
          attrDecl = (XSDAttribute) wildAttDeclNode;
      }
      // Added before the checks so index i exists; the set(i, ...) calls below then replace the
      // entry in place.
      attrDecls.add(attrDecl); // add attrDecl to defined list
      if (attrDecl == null)
        error(24535, (attrNS==""? attrName : attrNS+":"+attrName), false);
      else {
        XSDSimpleType type = (XSDSimpleType) attrDecl.getType();
        if (type == null) {
          attrDecls.set(i, null);
          error2(24523, value, (attrNS==""? attrName : attrNS+":"+attrName));
          continue;
        }
        // A value passes the fixed check when it equals the fixed value as written or in the
        // type's canonical form, so a differently written but equal value is not reported.
        String fixedForm = (attrDecl.fixedVal == null) ? null : type.getCanonicalForm(attrDecl.fixedVal);
        if (attrDecl.fixedVal != null && !attrDecl.fixedVal.equals(type.getCanonicalForm(value))
            && (fixedForm == null || !fixedForm.equals(type.getCanonicalForm(value))))
          error2(24533, value, attrDecl.fixedVal);
        // validateValue may hand back a different type object, and that result is what gets stored
        // for this attribute.
        try {
          type = type.validateValue(value, this);
        } catch (XSDException ex) {
          // Errors with id 24000 first report their own parameter, then the generic attribute
          // error follows.
          if (ex.getErrorId() == 24000)
            error2(24000, ex.getErrorPara1(), value);
          error2(24523, value, (attrNS==""? attrName : attrNS+":"+attrName));
        } catch (Exception ex){
          error2(24523, value, (attrNS==""? attrName : attrNS+":"+attrName));
        }
        attrDecls.set(i, type);
      }
    }  // end of for

    // Declarations left over were absent from the tag. Required ones are reported; default or
    // fixed ones are added to attrlist. A missing prefix for their namespace is invented by
    // getDeclaredPrefix and bound in the current scope. Their types are appended so attrDecls
    // stays aligned with the grown list.
    for (i=defNum; i<defNum2; i++){
      attrDecl = attrDefs[i];
      attrNS = attrDecl.getTargetNS();
      attrName = attrDecl.getName();
      attrPrefix = getDeclaredPrefix(attrNS); // use declared prefix in stack
      if (attrPrefix.equals(""))
       value = attrName;
      else
       value = attrPrefix + ":" + attrName;
      if (attrDecl.isRequired())
        error(24536, attrNS==""? attrName : attrNS+":"+attrName, false);
      else if (attrDecl.defaultVal != null) {
        attrDecls.add(attrDecl.getType());
        attrlist.addAttr(attrPrefix, attrName, value, attrDecl.defaultVal, false, 0, attrNS);
      }
      else if (attrDecl.fixedVal != null) {
        attrDecls.add(attrDecl.getType());
        attrlist.addAttr(attrPrefix, attrName, value, attrDecl.fixedVal, false, 0, attrNS);
      }
    }
    return;
  }

  // SAX event callback
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (elementDepth == -1) {
      nilVal = null;
      nslen--;
      super.endElement(uri, localName, qName);
      return;
    }

    // chars(null) signals that there was no text, which lets simple content take its default or
    // fixed value or be validated as empty.
    if (lastEvent == CHARS) // CHARS event
      chars(sbuilder.toString());
    else chars(null);  // handling null value
    eTag(localName);   // check end boundary elements
    nilVal = null;
    nslen--;
    super.endElement(uri, localName, qName);

    // The end tag goes into the DOM while a subtree is being copied. Once the stack drops below
    // the constrained element's index, copying stops until another constrained element starts a
    // subtree.
    if (buildNode > 0)
      docBuilder.endElement(uri, localName, qName);
    if (curState < buildNode)
      buildNode = -1;
    elementDepth--;
    // The outermost validated element has closed: ID/IDREF and identity constraints are checked
    // over the whole document. Depth -1 then stops validation until reset or a new schema.
    if (elementDepth == 0) {
      try {
        validateIDConstraint();
      } catch (XSDException e) {
        error(24506, e.getMessage(), false);
      }
      elementDepth = -1;
    }
    lastEvent = ETAG;
  }

  @Override
  public void characters(char[] buff, int offset, int length) throws SAXException {
    if (elementDepth == -1) {
      super.characters(buff, offset, length);
      return;
    }
    if (length > 0) {
      collectChars(buff, offset, length);
      lastEvent = CHARS;
    }
    super.characters(buff, offset, length);
  }

  // some utilities to collect chars and process system defined InputSource
  private StringBuilder sbuilder = new StringBuilder();

  /**
   * The buffer restarts when the previous event was not text, so text before a tag never merges
   * with text after it.
   */
  private void collectChars(char[] chars, int start, int length) {
    if (lastEvent != CHARS)
      sbuilder.setLength(0);
    sbuilder.append(chars, start, length);
  }

  /**
   * Keyed by each constraint's expanded name; each table collects the DOM nodes of every element
   * carrying that constraint.
   */
  private Hashtable idConstraints;
  /**
   * Maps each ID to itself and each IDREF not yet matched to null; nulls left at the end are
   * references with no ID.
   */
  private HashMap idTable;
  private Locator locator;
  private ContentHandler cntHandler;
  private SAXAttrList saxAttrList;
  private SAXAttrList curAttrList; // of the current start tag, defaulted attributes included
  private XMLError err;
  private String lastNodeName;
  private XMLProperties xmlProp;
  private XSDNode rootNode;       // provide root XSDNode for schema close model
  private QName rootElement;      // provide rootElement for schema close model
  private QName rootType;         // provide rootType for schema close model
  /**
   * Interned xsi:nil of the latest start tag; endElement clears it.
   */
  private String nilVal;
  private boolean fixedSchema;
  private boolean isJAXP;
  private String slocation;       // indicate awaiting scheme location
  private String nnslocation;     // indicate awaiting no namespace scheme location
  private boolean deep;      // DeepValidation
  private XMLSchema schema;
  private XSDBuilder xsdBuilder;  // handle external xsd import
  private Boolean ignoreDuplicate;      // passed on to the schema builder
  private URL baseUrl;                // xsd import base url
  private NSResolver nsResolver;
  private EntityResolver entResolver; // xsd import resolve
  private SchemaResolver schemaResolver; // xsd import schema location resolve

  @Override
  public void setDocumentLocator(Locator locator) {
      this.locator = locator;
      super.setDocumentLocator(locator);
  }

  // Process schema location (list separated by " ")
  void processSchemaLocation(String location, boolean noNamespace) throws SAXException {
    int length = location.length();
    char[] cbuff = location.toCharArray();
    int i=0, l0;
    String namespace = null, value = null;
    URL url;
    InputSource ins;
    XMLSchema schemaNode;

    // The builder is created once and carries the JAXP flag, entity resolver and duplicate option.
    // If creation fails, the error is reported and the whole hint is skipped.
    if (xsdBuilder == null) {
      try {
        xsdBuilder = new XSDBuilder();
        xsdBuilder.setJAXP(isJAXP);
        if (entResolver != null)
          xsdBuilder.setEntityResolver(entResolver);
        if (ignoreDuplicate != null)
          xsdBuilder.setXMLProperty("oracle.xml.schema/Ignore_Duplicate_Components", ignoreDuplicate);
      } catch (Exception ex) {
        xsdBuilder =null;
        error(24101, location, false);
        return;
      }
    }

    while (i < length) {
      while (i < length && cbuff[i] == ' ')
        i++;
      if (i >= length)
        break;
      namespace = "";
      l0 = i;
      if (!noNamespace) {
        while (i < length && cbuff[i] != ' ')
          i++;
        if (i >= length)
          return;
        namespace = new String(cbuff, l0, i-l0);
        while (i < length && cbuff[i] == ' ')
          i++;
        if (i >= length)
          return;
      }
      l0 = i;
      while (i < length && cbuff[i] != ' ')
        i++;
      value = new String(cbuff, l0, i-l0);
      String namespaceSchemaLocation = value;
      // A relative location is resolved against baseUrl. A malformed URL leaves
      // namespaceSchemaLocation as the raw text.
      try {
        if (baseUrl != null)
          url = new URL(baseUrl, value);
        else
          url = new URL(value);
        namespaceSchemaLocation = url.toString();
      } catch (MalformedURLException ex) { }
      try {
        // Lookup order: a "#" reference to a schema inside the current document, else the entity
        // resolver, else the schema resolver. Anything still null falls back to building from the
        // resolved URL.
        schemaNode = null;
        // check if it is reference to internal schema
        if (value.startsWith("#")) {
          XMLDocument doc = null;
          DocumentBuilder docBuilder = getDocumentBuilder();
          if (docBuilder != null)
            doc = docBuilder.getDocument();
          if (doc != null)
            schemaNode = xsdBuilder.build(doc, value, namespace, baseUrl);
          else
            err.error2(24101, 1, namespace, value);
        } else if (entResolver != null) {
            ins =null;
            if (isJAXP)
                ins =entResolver.resolveEntity(null, namespaceSchemaLocation);
            else {
              // check that if entResolver is not using value or namespacelocation
                ins =entResolver.resolveEntity(null, value);
                if (ins == null && !value.equals(namespaceSchemaLocation))
                  ins =entResolver.resolveEntity(null, namespaceSchemaLocation);
            }
            if (ins != null)
              schemaNode = xsdBuilder.build(ins);
        } else if (schemaResolver != null) {
            schemaNode = schemaResolver.resolve(value, null);
            if (schemaNode == null && !value.equals(namespaceSchemaLocation))
              schemaNode = schemaResolver.resolve(namespaceSchemaLocation, null);
        }
        // if not resolved, try base url as resolver
        if (schemaNode == null)
          schemaNode = xsdBuilder.build(namespace, new URL(namespaceSchemaLocation));
        if (schemaNode != null)
          setXMLSchema(schemaNode, false);
      } catch (Exception ex) {
        try {
          err.setException(ex);
          err.error2(24500, 1, namespace, value);
        } catch (Exception ex1) {}
      }
    }
  }

  // looking for documentBuilder
  DocumentBuilder getDocumentBuilder() {
    if (xmlProp != null)
      return (DocumentBuilder)xmlProp.getXMLProperty("oracle.xml.shade.parser.DocumentBuilder");
    else
      return null;
  }

  // nodeName is the processing node name (xml)
  // uri is the namespace of the expected node name
  // xsiType is xsi:type name

  private void sTag(String nodeName, String uri, String xsiType, int error) {
    XSDNode nextnode = null, typedef =null;
    XSDElement ldecl;
    int[] matchNumber;
    if (state.isFake()) {
      // handle xsi:type present in element in lax mode
      if (equals(state.tag, "lax")) {
        // check if nodeName is declared in global declaration
        ldecl = schema.getElement(uri, nodeName);
        // A global declaration takes precedence over xsi:type in lax mode.
        if (ldecl != null)
          pushState(ldecl, nodeName, xsiType);
        else {
          // check if there is xsi:type idec
          if (xsiType != null) {
            // A valid xsi:type is validated; an invalid one still gives a fake state tagged as the
            // parent, so the children keep being checked in lax mode.
            typedef = getXsiType(xsiType);
            if (typedef != null)
              pushState(typedef, nodeName, null);
            else  // xsi:type invalid typedef, pass FAKE_NODE {lax} check children
              pushState(FAKE_NODE, state.tag, null);
          } else
            pushState(FAKE_NODE, state.tag, null);
        }
      } else
        pushState(FAKE_NODE, state.tag, null);
      return;
    }
    else if (state.isDone()) {
      // Status 20 means the group has nothing left to accept, so any further child is reported.
      // The error-tagged fake state absorbs the child's subtree until its end tag.
      error(error, nodeName, false);
      pushState(FAKE_NODE, _error, null);
      return;
    }

    if (state.pathTable != null) {
      // The path table is keyed by qualified name; anyName is the cached key under which wildcard
      // positions are listed.
      keyName = QxNameHash.create(uri, nodeName,"",nodeName);
      boolean any = false;
      int pos, saved;
      matchNumber = (int[])state.pathTable.get(keyName);
      if (matchNumber == null) {
        matchNumber = (int[])state.pathTable.get(anyName);
        any =true;
      }
      // Remembers the innermost state so the wildcard retry can restart there after nested groups
      // were popped.
      saved =curState;

      while(true) {
        // For wildcard positions the element's namespace is passed so eligible can check it
        // against each wildcard.
        pos = state.eligible(matchNumber, any ? uri : null); // wildcards check the namespace
        if (pos > -1) { // match found
          int branch;
          while(true) {
            // getBranch maps the flat position to an item of this group. A group item is pushed,
            // with its offset, and the search repeats inside it until a non-group particle is
            // reached.
            branch = state.getBranch(pos);
            nextnode = state.getItem(branch); // set
            if (nextnode.isNodeType(5))
              // push group and look again it has nested group
              pushGroup((XSDGroup) nextnode, state.getOffset(branch));
            else
              break;
          }
          break;  // found match
        }
        else if (curState > 1 && state.isNestedGroup() && state.isAccepted()) {
          // Nothing fits here, but the nested group is satisfied: popping counts its occurrence in
          // the enclosing group, and the same positions are tried there. curState > 1 keeps the
          // element's own top-level frame.
          state = popState(false);
          continue;
        }
        else if (!any) {
          // Named positions failed at every level, so wildcard positions are tried, restarting
          // from the saved innermost state.
          matchNumber = (int[])state.pathTable.get(anyName);
          any = true;
          if (matchNumber != null) {
            curState = saved; // reuse rolled back states
            state = state(curState);
            continue;
          }
        }
        // no matched found
        error(error, nodeName, false);
        pushState(FAKE_NODE, _error, null);
        return ;
      }
    }
    else { //usual schema and extended skip by elementDepth
      // With no path table, only the root state can accept an element, through its wildcard item;
      // anywhere else it is an error.
      if (curState != 0) {
        error(error, nodeName,false);
        pushState(FAKE_NODE, _error, null);
        return;
      }
      else
        nextnode = state.curItem(); //get first
    }
    // check schema close and root node
    if (curState == 0) {
      // At the root, a configured root element, root type or root node replaces the wildcard as
      // the item to match, in that order of preference.
      if (rootElement != null) {
        String namespace = rootElement.getNamespaceURI();
        String value = rootElement.getLocalPart();
        if (namespace == null)
          namespace = "";
        nextnode = schema.getElement(namespace, value);
        if (nextnode == null) {
          error(24002, value, false);
          pushState(FAKE_NODE, _error, null);
          return;
        }
      }
      else if (rootType != null) {
        String namespace = rootType.getNamespaceURI();
        String value = rootType.getLocalPart();
        if (namespace == null)
          namespace = "";
        nextnode = schema.getType(namespace, value);
        if (nextnode == null) {
          error(24538, value, false);
          pushState(FAKE_NODE, _error, null);
          return;
        }
      }
      else if (rootNode != null)
        nextnode = rootNode;
    }

    //  to handle any match
    typedef = nextnode.getMatchingNode(schema, uri, nodeName);
    // Only at the root may an xsi:type stand in when nothing else matched.
    if (typedef == null && curState == 0 && xsiType !=null)
      typedef = getXsiType(xsiType);
    if (typedef == null) {
      if (nextnode instanceof XSDAny)
        error(24538, nodeName, false);
      else
        error(error, nodeName,false);
      pushState(FAKE_NODE, _error, null);
      return;
    }
    else if (typedef == FAKE_NODE) {
      String mode = ((XSDAny)nextnode).processContents;
      pushState(typedef, mode, null);
    }
    else
      pushState(typedef, nodeName, xsiType);
    return;
  }

  // chars callback
  private void chars(String values) throws SAXException {
    if (state.isFake())
      return;
    lexicalValue =null;
    if (values != null) { // XML
      if (nilVal == "true")
        error(24062, lastNodeName, false);
    }
    else if (nilVal == "true") {
      // A nilled empty element is marked done so eTag accepts it without content; the
      // simple-content branch below then skips it too.
      state.status = 20;
      return;
    }
    else {
      if (state.defaultVal != null)
        values = state.defaultVal;
      else if (state.fixedVal != null)
        values = state.fixedVal;
      if (values != null) { // XML
        // Downstream handlers receive the default or fixed value as if it had been in the
        // document.
        super.characters(values.toCharArray(), 0, values.length());
      } else
        values = "";
    }

    // For this content kind only the fixed value is compared, literally, with no type validation.
    if (state.content == 13) {
      if (state.fixedVal != null && !(state.fixedVal.equals(values)))
        error2(24533, values, state.fixedVal);
      return;
    }
    else if (state.content == 11 && state.status != 20) {
      XSDSimpleType type = (XSDSimpleType) state.getSimpleType();
      // an equal value meets the fixed one: both are compared in canonical form, as for attributes
      String fixedForm = (state.fixedVal == null || type == null) ? null
        : type.getCanonicalForm(state.fixedVal);
      if (state.fixedVal != null && !(state.fixedVal.equals(values))
          && (fixedForm == null || !fixedForm.equals(type.getCanonicalForm(values))))
        error2(24533, values, state.fixedVal);
      if (type == null)
        error2(24525, values, lastNodeName);
      // On success lexicalValue keeps the whitespace-processed text, and values becomes the
      // canonical form for the identity DOM. On failure lexicalValue stays null and values stays
      // as written.
      try {
        type.validateValue(values, this);
        lexicalValue = type.processWS(values);
        values = type.getCanonicalForm(values);
      } catch (XSDException ex) {
        int flag = ex.getErrorId();
        if (flag == 24000)
          error2(24000, ex.getErrorPara1(), lastNodeName);
        error2(24525, values, lastNodeName);
      } catch (Exception ex) {
        error2(24525, values, lastNodeName);
      }
      // The DOM gets canonical text so identity field comparisons match equal values written
      // differently, as canonicalAttrs does for attributes.
      if (buildNode >0)
        docBuilder.characters(values.toCharArray(), 0, values.length());
      // Status 20 records that simple content was consumed, so a repeated call does not validate
      // again.
      state.status = 20;
      return;
    }
    else if (values != null) {
      if (!values.trim().equals("")) // SAX
        error2(24525, values, lastNodeName);
    }
    return;
  }

  // endElement callback will check boundary case
  private void eTag(String nodeName) {
    if (state.isFake()) {
      if (equals(state.tag,_error))
        state = pop();
      else
        state = popState(false);
      return;
    }

    boolean more=false;
    String value;

    do {
      value = state.tag;
      more = more || !(state.isAccepted());
      if (more && equals(value, nodeName)) {
        state.status = 19;
      }      // close current
      else if (value != null && !equals(value, nodeName)) {
        more = true;
        break;
      }  // not equal to boundary node
      state = popState(false);
    } while (!equals(value, nodeName));

    // Nested groups completed by this close are popped as well, so the next start tag is matched
    // at the enclosing level.
    while (state.isNestedGroup() && state.isDone())
      state = popState(false);
    // reset=true sets the current state's status back to 17, so isAccepted recomputes it.
    if (more)
      error(24521, nodeName, true);
    return;
  }

  // pop states, counting accepted occurrences, and leave completed nested groups
  private State popState(boolean escaped) {

    boolean accepted = false;
    while (curState >= 0) {
      accepted = state.isAccepted();
      state = pop();
      if (accepted)
        state.numOccur[state.cur]++;
      state.setStatus();
      if (state.isDone() && state.isNestedGroup())
        continue;
      else
        break;
    }
    return state;
  }

  // Get XSDNode Correspond to xsi:type="QName"
  private XSDNode getXsiType(String xsiType) {
    String prefix = resolve(getPrefix(xsiType.trim()));
    String name = getName(xsiType.trim());
    return  schema.getType(prefix, name);
  }

  // look for nested group
  private void pushGroup(XSDGroup group, int groupPosition) {
    State temstate = state;
    state = push();
    state.elemNode = temstate.elemNode;
    state.typeNode = temstate.typeNode;
    state.set(group, null, temstate.content);
    state.nullable =false;
    state.fixedVal = null;
    state.defaultVal = null;

    state.basePosition = temstate.basePosition+groupPosition;
    state.pathTable = temstate.pathTable;
    state.level =temstate.level+1;
    state.viLevel = temstate.viLevel;
    state.elemList= temstate.elemList;
    return;
  }

  // Push a new state for the matched declaration or type
  private boolean pushState(XSDNode type, String nodeName, String xsiType) {
    int content = 21;
    // Cleared so an element without a complex type is not checked against the previous element's
    // attributes.
    attrGroup = null;

    // Read from the enclosing frame before push() moves state.
    if (curState == 0)
      parentNode = null;
    else
      parentNode = state.elemNode;

    state = push();
    state.elemNode = null;
    if (type != FAKE_NODE && (deep || curState <= 1)) {
      if (type.nodeType == 3) { // element declaration
        elementNode = (XSDElement) type;
        if (elementNode.isAbstract()) // container
          error(24060, nodeName, false);

        state.elemNode = elementNode;
        BitSet properties;
        // Cloned so OR-ing in the type's properties leaves the declaration's own BitSet unchanged.
        properties = (BitSet) type.getProperties().clone();
        state.nullable = elementNode.isNillable();
        state.fixedVal = elementNode.fixedVal;
        state.defaultVal = elementNode.defaultVal;

        type = elementNode.getType();
        properties.or(type.getProperties());
        // Any xsi:nil attribute, true or false, is reported on a non-nillable declaration.
        if (nilVal != null && !state.nullable)
          error(24061, nodeName, false);

        if(xsiType != null) {
          XSDNode dtype = getXsiType(xsiType);
          if(dtype == null)
            error(24065, xsiType, false);
          else if (!(dtype.isSubstitutableFor(type, properties.get(2), properties.get(1))))
            error2(24540, xsiType, type.getName());
          else
            type = dtype;
        }
      }
      if (type.isNodeType(1)) { // complex type
        state.typeNode = type;
        XSDComplexType sel = (XSDComplexType) type;
        if (sel.isAbstract()) // container
          error(24011, nodeName, false);

        content = sel.content;
        attrGroup = sel.getAttrGroup();
        type = sel.getGroup();
      }
      else if (type.isNodeType(2)) { // simple type
        state.typeNode = type;
        if (((XSDSimpleType)type).isAbstract())
          error(24011, nodeName, false);
        content = 11;
        simpleTypeGroup.setParticleNode((XSDParticleNode)type, 0);
        type = simpleTypeGroup;
      }
      state.set((XSDGroup)type, nodeName, content);
      return true;
    }
    else {
      state.typeNode = null;
      state.set(FAKE_NODE, nodeName);
      return true;
    }
  }

  /**
   * The popped slot stays allocated and is reused by the next push.
   */
  private State pop() {
    return st[--curState]; // walk back previous State
  }

  private State state(int n) {
    return st[n];
  }

  // Currently Expandable
  private State push() {
    if (++curState == stateMax) {
      State [] oldst = st;
      // Expandable stateMax factor
      stateMax *= 2;
      st = new State[stateMax];
      System.arraycopy(oldst, 0, st, 0, curState);
      for (int i=curState; i<stateMax; i++) {
        st[i] = new State();
      }
    }
    state = st[curState];
    state.fixedVal = null;
    state.defaultVal =null;
    state.nullable = false;
    return state;
  }

  /**
   * Splits the QName text and stores it in the given value with its prefix resolved against the
   * in-scope declarations.
   */
  void checkQName(String qname,  XSDDataValue dataValue) {
    String prefix = getPrefix(qname);
    String name = getName(qname);
    dataValue.setQNameValue(qname, resolve(prefix), name);
  }

  /**
   * A repeated ID is reported. A value first seen as an IDREF holds null here, so its ID replaces
   * the placeholder without error.
   */
  void checkID(String value) {
    if (idTable == null)
      idTable = new HashMap();

    if (idTable.get(value) == null)
      idTable.put(value, value);
    else
      error(24071, value, false);
    return;
  }

  /**
   * Only unseen values get the null placeholder, so an ID recorded earlier is kept.
   */
  void addIDRef(String value) {
    if (idTable == null)
      idTable = new HashMap();

    if (!idTable.containsKey(value))
      idTable.put(value, null);
    return;
  }

  /**
   * The last colon splits the name: "a:b" gives "a", and a name without a colon gives "".
   */
  private String getPrefix(String qname) {
    int posn = qname.lastIndexOf(':');
    if (posn < 0)
      return "";
    return qname.substring(0, posn);
  } 

  private String getName(String qname) {
    int length = qname.length();
    int posn = qname.lastIndexOf(':');
    if (posn < 0)
      return qname;
    return qname.substring(posn+1, length);
  }

  /**
   * Return defined prefixed name of the URI given  
   */
  String getDeclaredPrefix(String uri) {
    if (uri == null || uri.equals("")) // default ns
      return "";
    
    HashMap map;
    String prefix, uri1;
    int index;
    for (int i=nslen; i >= 0; i--) {
      map = (HashMap) nsDecl.elementAt(i);
      if (map.containsValue(uri)) {
        Set keySet = map.keySet();
        for (Object o : keySet) {
          prefix = (String) o;
          uri1 = (String) map.get(prefix);
          if (uri.equals(uri1))
           return prefix;
        }
      }
    }
    uri1 = null;
    index = 0;
    prefix = "ns0";
    while(true) {
      for (int i=nslen; i >= 0; i--) {
        map = (HashMap) nsDecl.elementAt(i);
        uri1 = (String) map.get(prefix);
        if (uri1 != null) // stop loop immediately
          break;
      }
      if (uri1 == null)
        break;
      index++;
      prefix = "ns" + String.valueOf(index);
    }
    map = (HashMap) nsDecl.elementAt(nslen);
    map.put(prefix, uri);
    return prefix;
  }
  
  // Resolve a prefix against the namespace declarations in scope
  public String resolve (String prefix) {
    if (prefix == null)
      prefix = "";
    if (prefix.equals("xml"))
      return "http://www.w3.org/XML/1998/namespace";
    if (prefix.equals("xmlns"))
      return "http://www.w3.org/2000/xmlns/";
    HashMap map = null;
    String value = null;

    for (int i=nslen ; i >=0; i--) {
      map = (HashMap) nsDecl.elementAt(i);
      value = (String) map.get(prefix);
      if (value != null)
        return value;
    }
    if (prefix == "")
      return "";
    else
      error(24129, prefix, false);
    return ""; // not meaning
  }

  private int elementDepth = -1;   // -1 while validation is not active
  private XSDElement parentNode;
  /**
   * STAG, ETAG or CHARS for the latest event, or 0 after reset; collectChars and the tag handlers
   * use it to know whether text is pending.
   */
  private int lastEvent;
  private QName keyName;           // for checking off path
  private QName anyName;           // for checking xsd:any (cache)
  private XSDDataValue dataValue;  // for checking  xsd:QName
  private String lexicalValue;     // lexical value of the last simple content

  /**
   * One shared instance, handed out for QName values.
   */
  XSDDataValue getDataValue() {
    return dataValue;
  }

  /**
   * Set by chars for valid simple content only, and null after other content or a failed check.
   */
  public String getLexicalValue (){
    return lexicalValue;
  }
   
  // State block
  private int curState;            // State activity
  private State state;             // Current State
  private State[] st;              // Push State (XML)
  private int stateMax;            // State Max
  private XSDElement elementNode;   // for checking identity constraint
  /**
   * Entries past nslen are stale maps from closed elements and are cleared before reuse.
   */
  private Vector nsDecl;
  private int nslen;

  // for processing simple type document
  private XSDGroup simpleTypeGroup;
  private XSDAttrGroup attrGroup;  // holding complex type's attribute group
  private XSDAttribute[] attrDefs; // attribs from the attrGroup get filled here. 
  private ArrayList attrDecls;
  private String xsiNS;
  private DocumentBuilder docBuilder;
  private boolean internalDOM;// for internal doc builder
  /**
   * See the constructor: -1, or the stack index of the element whose DOM subtree is open.
   */
  private int buildNode; // the current build Node

  // last SAX event kinds
  static final int STAG = 1;
  static final int ETAG = 2;
  static final int CHARS = 3;
  /**
   * Tag of fake frames pushed after an error; eTag pops these without counting an occurrence in
   * the parent.
   */
  static final String _error = "error";

  /**
   * First reports each IDREF value never matched by an ID. Then every constraint table validates
   * its own nodes. Only after that is each key reference table checked against the table of the
   * key it names. A missing name or table throws, which endElement reports.
   */
  private void validateIDConstraint() throws XSDException {
    String key;
    XSDIdConstraintTable map, map1;

    // check if missing al id
    if (idTable != null && idTable.containsValue(null)) {
      Set sset = idTable.keySet();
      for (Object o : sset) {
        key = (String) o;
        if (idTable.get(key) == null)
          error(24070, key, false);
      }
    }

    if (idConstraints == null)
      return;
    Enumeration en = idConstraints.keys();
    while (en.hasMoreElements()) { // validate everybody first
      key = (String) en.nextElement();
      map = (XSDIdConstraintTable) idConstraints.get(key);
      map.validateIdConstraints();
    }
    en = idConstraints.elements();
    while (en.hasMoreElements()) {
      map = (XSDIdConstraintTable) en.nextElement();
      if (map.definition.getNodeType() == 24) { // key reference
        key = map.definition.getRefer();
        if (key == null)
          throw new XSDException("Empty key reference");
        map1 = (XSDIdConstraintTable) idConstraints.get(key);
        if (map1 == null)
          throw new XSDException("Reference to null keys");
        map.validateKeyref(map1);
      }
    }
    return;
  }

  /**
   * Applies only when the DOM node has the declaration's local name. Each constraint's table is
   * shared by expanded name, so every occurrence of the element adds its node to the same table.
   * Constraints with an empty name are reported and skipped.
   */
  void addIdentityConstraint(XMLElement node) {
    if (!equals(node.getNodeLocalName(), elementNode.name))
      return;
    XSDIdentity [] ics  = elementNode.getIdentities();
    int nicl  = elementNode.getNIdentities();
    String name;
    if (ics == null)
      return;
    XSDIdConstraintTable idconstraints = null;
    if (idConstraints == null)
      idConstraints = new Hashtable();

    for (int i=0; i<nicl; i++) {
      name = ics[i].getExpandedName();
      if (name == "") {
        error(24000, "Identity constraint name missing", false);
        continue;
      }
      idconstraints = (XSDIdConstraintTable) idConstraints.get(name);
      if (idconstraints == null)
        idconstraints = new XSDIdConstraintTable(ics[i]);
      // Populate map.. complete map will be
      // validated in end element
      idconstraints.addElement(node);
      idConstraints.put(name, idconstraints);
    }
  }

  /**
   * reset is passed to sendError. With the DOM error option on, the message is also flushed
   * against the node name.
   */
  private void error(int errId, String msg, boolean reset) {
    sendError(errId, err.getMessage1(errId, msg), reset);
    // support DOM error 
    if (err.getDOMErrorOption())
      sendDOMError(err.getMessage1(errId, msg), msg);
    return;
  }

  // for both XMLDocument and InputSource
  private void error2(int errId, String msg1, String msg2) {
    sendError(errId, err.getMessage2(errId, msg1, msg2), false);
    // support DOM error 
    if (err.getDOMErrorOption())
      sendDOMError(err.getMessage2(errId, msg1, msg2), msg2);
    return;
  }

  /**
   * reset puts the current state's status back to 17 so it is recomputed. After 24506, the code
   * endElement uses for identity failures, line and column info is cleared.
   */
  private void sendError(int errId, String error, boolean reset) {
    if (reset)
      state.status = 17;
    if (locator != null) // if locator set locator in the error
      err.setLocator(locator);
    err.error(errId, 1, error);
    if (errId == 24506)
      err.resetLineColInfo();
  }

  /**
   * Does nothing without a locator.
   */
  private void sendDOMError(String error, String nodeName) {
    if (locator != null) { // if locator set locator in the error
      err.setLocator((DOMLocator)locator);
      err.flushNodes(error, nodeName);
    }
  }

  /**
   * Null-safe string equality: two nulls are equal, and a single null never is.
   */
  private boolean equals(String s1, String s2) {
    if (s1 == null && s2 == null)
      return true;
    else if (s1 != null && s2 != null)
      return s1.equals(s2);
    else
      return false;
  }
  
  
  /**
   * A stack frame for an element or nested group. numOccur counts occurrences per item of group,
   * and cur is the item now being filled. Status 17 makes isAccepted recompute. Otherwise status
   * comes from nodeStatus: 18 below minOccurs, 19 acceptable, 20 at maxOccurs.
   */
  private class State {
    String tag;
    int numSize = 20;
    int[] numOccur = new int[numSize];
    int cur,
        status,     // current state
        length;
    /**
     * basePosition is where this group's items start among the top group's flat positions. level
     * is the nesting depth that eligible compares against viLevel.
     */
    int basePosition,
        level;      // prevents wrong counting for recursive group
    byte[] viLevel;
    HashMap pathTable;
    FastVector elemList;
    XSDElement elemNode;
    XSDNode typeNode;
    int content,
        order;
    boolean nullable;
    String fixedVal, defaultVal;

    /**
     * Zeroes the counts of every item and enlarges the array to length+10 when it is too short. A
     * top group also supplies path table, levels and element list; nested frames get these from
     * pushGroup afterwards.
     */
    void set(XSDGroup gp, String tag, int content) {
      this.tag = tag;
      this.cur = 0;
      this.content = content;
      status = 17;
      group = gp;
      this.order = gp.order;
      length = gp.length();
      if (numOccur.length < length) {
        numOccur = new int[length+10];
      } //zoom or short xml must reset
      for (int i=0; i<length; i++) numOccur[i] = 0;
      if (gp.topGroup) {
        pathTable = gp.pathTable;
        viLevel = gp.viLevel;
        elemList = gp.elemList;
        basePosition = 0;
        level = 1;
      }
    }
    XSDNode group;

    /**
     * Used for fake and non-group frames: only tag, status and group change, and counters are left
     * as they were.
     */
    void set(XSDNode gp, String tag) {
      this.tag = tag;
      status = 17;
      group = gp;
    }
    boolean isTopGroup() {
      if (group.isNodeType(5))
        return ((XSDGroup)group).topGroup;
      else
        return false;
    }
    /**
     * An item named "#xmlAttr" is stepped over by advancing cur. The result is null unless the
     * item is a simple type.
     */
    XSDNode getSimpleType() {
      XSDNode type = curItem();
      if (type.name == "#xmlAttr") {
        cur++;
        type = curItem();
      }
      return type.isNodeType(2) ? type : null;
    }
    /**
     * For a non-group frame, the node itself is the only item.
     */
    XSDNode curItem() {
      if (group instanceof XSDGroup)
        return(XSDNode) ((XSDGroup)group).item(this.cur);
      else
        return group; // group is not a group
    }

    XSDElement getElementNode(){
      return elemNode;
    }

    XSDNode getTypeNode() {
      return typeNode;
    }

    String getCurrentMode() {
      if (group != FAKE_NODE)
        return "strict";
      else
        return tag;
    }

    boolean isFake() {
      return (group == FAKE_NODE); // if extended skip
    }

    /**
     * Only frames pushed by pushGroup have a null tag.
     */
    boolean isNestedGroup() {
      return tag == null;
    }

    boolean isDone() {
      return status == 20;
    }

    int curStatus() {
      return nodeStatus(cur);
    }

    boolean isCurDone() {
      return nodeStatus(cur) == 20;
    }

    /**
     * A status of 17 is first turned into a real status, then 19 or 20 counts as accepted.
     */
    boolean isAccepted() {
      if (this.status == 17)
        this.setStatus();
      return status == 19
          || status == 20;
    }

    /**
     * Moving cur makes later nodeStatus calls, and popState's count, apply to this item.
     */
    XSDNode getItem(int idx) {
      if (this.group instanceof XSDGroup ) {
        this.cur = idx;
        return(XSDNode) ((XSDGroup)this.group).item(idx);
      } else
        return this.group; // group is not a group
    }

    /**
     * Returns the first flat position in vec that this frame can take now, or -1. Wildcard
     * positions must match nsURI, and positions nested deeper than level are skipped. A position
     * maps to branch b, and b equal to cur matches while cur is below maxOccurs. A sequence
     * advances cur past satisfied items towards b, and cur stays where the advance stopped. A
     * choice takes any branch only while status is 17. An all group takes b only once status is
     * computed, the current item is satisfied and b has not occurred.
     */
    int eligible(int[] vec, String nsURI) {
      if (vec == null)
        return -1;
      int b;
      int node_status;
      nextbranch:
      for (int idx : vec) {
        if (nsURI != null && !((XSDAny)elemList.elementAt(idx)).isMatched(nsURI))
          continue nextbranch;

        if (viLevel[idx] <= level) {
          b = getBranch(idx);   // mapping to any number of groups
          if (b >= 0) { // b is negative if idx < basePosition
            node_status = this.nodeStatus(cur);
            if (b == cur && node_status != 20)
              return idx; // b == cur found match, break
            switch(this.order) {
              case 0:// sequence
                while (this.nodeStatus(cur) >= 19 && cur < b) {
                  cur++;
                  if (b == cur)
                    return idx; // b == cur found match, break
                }
                continue nextbranch;   
                
              case 1:// choice
                if (this.status == 17)
                  return idx;
                else
                  continue nextbranch;   
                
              case 2: // all
                if (this.status == 17
                        || node_status < 19 || numOccur[b] != 0)
                  continue nextbranch;
                return idx;
            }               
          } // b>=0
        }
      } //for int idx
      return -1;
    }

    /**
     * Start of a nested group item's elements in the flat list; pushGroup adds it to basePosition.
     */
    int getOffset(int idx) {
      return ((XSDGroup)group).getOffset(idx);
    }

    /**
     * Positions before this group's range give -1, which eligible skips.
     */
    int getBranch(int idx) {
      if (idx < basePosition)
        return -1;
      else
        return ((XSDGroup)group).getBranch(idx-basePosition);
    }

    /**
     * A sequence scans from cur: 18 if any later item is below minOccurs, else 19 if any can take
     * more, else 20. Example: (a max 1, b 0..2), where a occurred once: a gives 20 and b gives 19,
     * so the status is 19. A choice computes once from all items, then follows only the current
     * item. An all group scans every item. Non-group frames keep order 0.
     */
    void setStatus() {
      int order =0;
      if (this.group instanceof XSDGroup)
        order = ((XSDGroup)this.group).order;
      switch(order) {
        case 0: // sequence;
          this.status = 20;
          for (int i=this.cur; i < this.length; i++)
            switch(this.nodeStatus(i)) {
              case 18:
                this.status = 18;
                break;
              case 19:
                this.status = (this.status == 20
                      ? 19 : this.status);
                break;
            }
          break;
        case 1: // choice
          if (this.status == 17) {
            this.status = 18;
            for (int i=0; i< this.length; i++)
              switch(this.nodeStatus(i)) {
                case 19:
                  this.status =(this.status == 18 ? 19 : this.status);
                  break;
                case 20:
                  this.status = 20;
              }
          } else
            this.status = this.nodeStatus(this.cur);  // check the current only
          break;
        case 2: // all
          this.status = 20;
          for (int i=0; i< this.length; i++)
              switch(this.nodeStatus(i)) {
                case 18:
                  this.status = 18;
                  break;
                case 19:
                  this.status = (this.status == 20
                          ? 19 : this.status);
                  break;
              }
          break;
        default:
          this.status = 20;
      }
    }

    /**
     * For a group item with min 2 and max 3: 1 occurrence gives 18, 2 gives 19, 3 gives 20. An
     * optional item gives 19 until maxOccurs. A particle frame uses its own min and max, and
     * anything else counts as 20.
     */
    int nodeStatus(int idx) {  // return item status
      int occNum = this.numOccur[idx];

      if (this.group instanceof XSDGroup) {
        if (occNum >= ((XSDGroup)this.group).maxOccurs(idx))
          return 20;
        if (((XSDGroup)this.group).isOptional(idx))
          return 19;
        if (occNum < ((XSDGroup)this.group).minOccurs(idx))
          return 18;
        return 19;
      }
      else
      if (this.group instanceof XSDParticleNode) {
        if (occNum < ((XSDParticleNode)group).getMinOccurs())
          return 18;
        if (occNum < ((XSDParticleNode)group).getMaxOccurs())
          return 19;
      }
      return 20; // singular node;
    }
  }
}
