/*
 * Holds a set of schema documents as XMLSchemaNode objects keyed by target namespace; the W3C XML
 * Schema namespace is registered at construction with the built-in datatypes. Type, element and
 * attribute lookups first use the namespace to find a node, then look up the name inside that
 * node. The copy constructor shares every table and the BuildState with the original, so copies
 * see the same nodes and the same path-table flag, and all join one schemaSet. The path table is
 * built lazily under a lock on the shared BuildState, and postProcessSchema marks it for
 * rebuilding.
 */
package oracle.xml.shade.parser.schema;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxName;

/**
XMLSchema keeps a collection of XMLSchemaNode objects hashed on target namespace
where XMLSchemaNode is the actual top-level xsd:schema documentElement. XMLSchema
also keeps a collection of all xml schema URLs as well as a collection of table
names - which are the names of the concrete SQL tables.
 */

public  class XMLSchema extends XSDNode
{
  /**
   * Maps target namespace to XMLSchemaNode; a null namespace is looked up under the empty-string
   * key.
   */
  private HashMap schemaNodeTable;
  /**
   * Names already handed out by newTableName.
   */
  private HashSet<String> tableNames;
  /**
   * Maps namespace to schema location, plus composite "namespace location" keys for further
   * locations of a known namespace; filled by isNewSchemaNS and merged by mergeXMLSchema.
   */
  private HashMap schemas;
  /**
   * Notation names recorded by addNotationValue, created on first use.
   */
  private HashMap notationTable;
  private String schemaNS;
  /**
   * Shared with copies; holds the path-table flag and serves as the lock for building the path
   * table.
   */
  private BuildState bstate;
  /**
   * Every XMLSchema made by the copy constructor from the same root, the root included.
   */
  private HashSet<XMLSchema> schemaSet;
  String schemaTargetNS;
  XSDBuilder builder;
  //hold the annotationsize for the sqltype analyseXMLSchema algo
  int annoFlag;

  public XMLSchema()
  throws XSDException
  {
    init(100);
  }

  XMLSchema(int size)
    throws XSDException
    {
      init(size);
    }

  /**
   * Assigns the given schema's table references rather than copying the tables, so a change made
   * through either instance shows in both.
   */
  XMLSchema(XMLSchema schema)
    {
      schemaNodeTable = schema.schemaNodeTable;
      tableNames      = schema.tableNames;
      schemas         = schema.schemas;
      notationTable = schema.notationTable;
      schemaNS        = schema.schemaNS;
      bstate          = schema.bstate;
      schemaTargetNS  = schema.schemaTargetNS;
      builder         = schema.builder;
      annoFlag        = schema.annoFlag;
      schemaSet       = schema.schemaSet;
      schemaSet.add(this);
    }

  boolean isSameSchemaSet(XMLSchema schema)
    {
      return schemaSet.contains(schema);
    }

  /**
   * Return the public URLs of all the related XML schemas.
  */
  public String[] getXMLSchemaURLS()
    {
      // Sized for all keys, then trimmed to the number of keys kept.
      String[] urlList = new String[schemas.size()];
      int count=0;
      for (String each : (Set<String>)schemas.keySet()) {
        // Keys containing a space are the composite keys from isNewSchemaNS and are left out, so
        // only the plain namespace keys are returned: with keys "a" and "a loc2" the result is
        // {"a"}.
        if (each.indexOf(" ") < 0)
          urlList[count++] = each;
      }
      String[] tempList = urlList;
      if (count < urlList.length) {
        urlList = new String[count];
        System.arraycopy(tempList, 0, urlList, 0, count);
      }
      return urlList;
    }

  public  Hashtable getXMLSchemaNodeTable()
  {
    // A new Hashtable over the same entries, so adding or removing entries on it leaves this
    // schema's table unchanged.
    return new Hashtable(schemaNodeTable);
  }

  String getSchemaNS()
    {
      return schemaNS;
    }

  String newTableName(String name)
    {
      if (tableNames == null) tableNames = new HashSet<String>();
      // Names are cut to 20 characters, then a counter is appended until the name is unused:
      // "PurchaseOrderLineItems" becomes "PurchaseOrderLineIte", or "PurchaseOrderLineIte1" if
      // that is taken; the suffix can push the result past 20 characters.
      if (name.length() > 20)
        name = name.substring(0, 20);

      String nm = name;
      int i=0;
      while (tableNames.contains(nm))
        nm = name + ++i;

      tableNames.add(nm);
      return nm;
    }


  /**
   * Returns true and records the pair when this namespace and location are new. For namespace N
   * first seen with L1 it stores N→L1; L1 again returns false; L2 stores "N L2"→L2 and returns
   * true; L2 again finds that key and returns false.
   */
  boolean isNewSchemaNS(String schemaNS, String schemaLoc)
    {

      if (schemaLoc == null) {
        schemaLoc = "";
      }

      String loc = (String)schemas.get(schemaNS);
      String nsloc = schemaNS + " " + schemaLoc;
      if (loc != null) {
        if (loc.equals(schemaLoc))
          return false;
        else if (schemas.get(nsloc) != null)
          return false;
        else
          schemas.put(nsloc, schemaLoc);
      }
      else {
        schemas.put(schemaNS, schemaLoc);
      }

      return true;
    }

  /**
  Return the XMLSchemeNode object associated with the specified targetNS, if it
  exists.
 */
  public XMLSchemaNode getSchemaByTargetNS(String targetNS)
    {
      XMLSchemaNode res = null;
      if (targetNS == null) targetNS = "";
      res = (XMLSchemaNode)(schemaNodeTable.get(targetNS));
      return res;
    }

  boolean setXMLSchemaNode(String targetNS, XMLSchemaNode sn)
  {
    sn.setTargetNS(targetNS);
    sn.parent = this;

    // Returns true only when an existing node for this namespace was replaced.
    if (schemaNodeTable.put(targetNS, sn) == null) return false;
    else return true;
  }

  void mergeXMLSchemaNode(String tgt, XMLSchemaNode sn)
    throws XSDException
    {
      // An empty node is created for a new namespace and sn is merged into it, so nodes for one
      // namespace coming from several documents end up in a single node.
      XMLSchemaNode schema = (XMLSchemaNode)schemaNodeTable.get(tgt);
      if (schema == null) {
        schema = new XMLSchemaNode();
        schema.setTargetNS(tgt);
        schema.parent = this;
        schemaNodeTable.put(tgt, schema);
      }
      schema.mergeSchemaNode(sn);
    }


  void setSchemaNS(String ns)
    {
      schemaNS = ns;
    }

  XSDNode getComponent(String tgtNs, String compName, int type)
  {
    // Returns null when no node exists for the namespace; type is the component kind code passed
    // on to the node.
    XMLSchemaNode schemaNode = getSchemaByTargetNS(tgtNs);
    if (schemaNode == null) return null;
    else return schemaNode.getComponent(compName, type);
}

  public XSDNode getType(String tgtNs, String typeName, int tablesize)
    {
      //test for anyType
      if (tgtNs.equals(schemaNS)) {
        // Only the two ur-type names in the XML Schema namespace are answered here; every other
        // name goes to the namespace's node, along with tablesize.
        if (typeName.intern() == "anyType")
          return XSDComplexType.urType;
        else if (typeName.intern() == "anySimpleType")
          return XSDSimpleType.urType;
      }

      XMLSchemaNode schemaNode = getSchemaByTargetNS(tgtNs);
      if (schemaNode == null) return null;
      else return schemaNode.getType(typeName, tablesize);
    }

  public XSDNode getType(String tgtNs, String typeName)
    {
      //test for anyType
      if (tgtNs.intern() == schemaNS) {
        if (typeName.intern() == "anyType")
          return XSDComplexType.urType;
        else if (typeName.intern() == "anySimpleType")
          return XSDSimpleType.urType;
      }

      XMLSchemaNode schemaNode = getSchemaByTargetNS(tgtNs);
      if (schemaNode == null) return null;
      else return schemaNode.getType(typeName);
    }

  public XSDElement getElement(String tgtNs, String elemName)
    {
      XMLSchemaNode schemaNode = getSchemaByTargetNS(tgtNs);
      if (schemaNode == null) return null;
      else return schemaNode.getElement(elemName);
    }

  public XSDAttribute getAttribute(String tgtNs, String attrName)
    {
      XMLSchemaNode schemaNode = getSchemaByTargetNS(tgtNs);
      if (schemaNode == null) return null;
      else return schemaNode.getAttribute(attrName);
    }


  void mergeXMLSchema(XMLSchema schema)
    throws XSDException
    {
      // Each node of the other schema is merged under its namespace, then its location entries are
      // added, overwriting equal keys.
      Collection schemas = schema.getXMLSchemaNodeTable().values();
      for (Iterator i= ((Collection<XMLSchemaNode>)schemas).iterator();
           i.hasNext(); ) {
        XMLSchemaNode node = (XMLSchemaNode)i.next();
        mergeXMLSchemaNode(node.getTargetNS(), node);
      }
      this.schemas.putAll(schema.schemas);
    }

  public void printSchema()
    {
      for (Iterator i = schemaNodeTable.values().iterator(); i.hasNext(); ) {
        XMLSchemaNode xsn = (XMLSchemaNode)i.next();

        //if the current XMLSchemaNode is the standard schema, i.e, the schema
        //for schemas, don't print.
        if (xsn.getTargetNS() == "http://www.w3.org/2001/XMLSchema")
        {
          continue;
        }
        else
          xsn.print();
      }
    }

  public void printSchema(boolean recursive)
    {
      // With recursive set, the schema-for-schemas node is printed as well.
      if (recursive) {
        for (Iterator i = schemaNodeTable.values().iterator(); i.hasNext(); ) {
          XMLSchemaNode xsn = (XMLSchemaNode)i.next();
          xsn.print();
        }
      }
      else printSchema();
    }

  /**
  Return an array of targetNS of all the top-level XMLSchemaNodes that
  composed this XMLSchema instance.
 */
  public String [] getAllTargetNS()
    {
      // The order follows the HashMap's key iteration, which is unspecified.
      String [] targetNSArray = new String [schemaNodeTable.size()];
      int i=0;
      for (Iterator toks =
           schemaNodeTable.keySet().iterator(); toks.hasNext(); i++)
        targetNSArray[i] = (String)toks.next();

      return targetNSArray;
    }

  /**
  Return the target namespace of the schema
 */
  public String getSchemaTargetNS()
    {
      return schemaTargetNS;
    }

  void postProcessSchema()
    throws Exception
    {
      // Both tables are created fresh for each call and shared by every node in the pass.
      FastVector xsiTypeTable =  new FastVector();
      // type => derivedTypes map
      Hashtable derivedTypesTable =  new Hashtable();

      for (Iterator i = schemaNodeTable.values().iterator(); i.hasNext(); ) {
        XMLSchemaNode node = (XMLSchemaNode)i.next();
        node.postProcessSchema(xsiTypeTable, derivedTypesTable, this);
      }
      // The next buildSchemaPathTable or calculateSQLTableSize call then rebuilds the path table.
      bstate.isPathTableBuilt = false;
    }

  /**
  Build the path map for all the composing all the XSDElements and XSDAttributes
  that make up all the component XMLSchemaNodes.
 */
  public synchronized void buildSchemaPathTable()
    throws Exception
    {
      // The method lock covers only this instance, while copies share bstate; locking bstate keeps
      // copies from building the table at the same time, and the flag makes a repeat call return
      // at once.
      synchronized (bstate) {
        if (bstate.isPathTableBuilt) return;
        for (Iterator i = schemaNodeTable.values().iterator(); i.hasNext(); ) {
          XMLSchemaNode node = (XMLSchemaNode)i.next();
          node.buildSchemaPathTable();
        }
      bstate.isPathTableBuilt = true;
      }
    }

  void calculateSQLTableSize(XSDAnalyzerContext context) throws Exception
  {
    if (!bstate.isPathTableBuilt)
      buildSchemaPathTable();

       annoFlag = context.annotationFlag;
      String topSchemaNS = context.topSchemaNS;
      // Bit 0 of the annotation flag selects the mode: a flag of 3 gives path mode, a flag of 2
      // sizes every node.
      boolean pathFlag = ((annoFlag&1) == 1);

      if (pathFlag)
      {
        XMLSchemaNode topSchemaNode =
          (XMLSchemaNode)schemaNodeTable.get(topSchemaNS);
        // In path mode only the top namespace's node is sized.
        topSchemaNode.calculateSQLTableSize(context);
      }

      for (String key : (Set<String>)schemaNodeTable.keySet())
      {
        XMLSchemaNode node = (XMLSchemaNode)schemaNodeTable.get(key);
        if (!pathFlag) {
          node.calculateSQLTableSize(context);
        }
        else {
          // Every other node is pruned, except that nothing is pruned when the top namespace is
          // the XML Schema namespace itself.
          if (!topSchemaNS.equals(key)
            && !topSchemaNS.equals("http://www.w3.org/2001/XMLSchema"))
          {
            node.pruneElements(context);
          }
        }
      }
  }

  boolean isPathTableBuilt()
    {
      return bstate.isPathTableBuilt;
    }


  void setBuilder(XSDBuilder builder)
    {
      this.builder = builder;
    }

  XSDBuilder getBuilder()
    {
      return builder;
    }

  void addNotationValue(QxName name)
    {
      if (notationTable == null)
        notationTable = new HashMap(20);
      // Keyed by itself, so a repeated name is stored once.
      notationTable.put(name, name);
    }

  /**
   * Returns the first recorded notation name that has no notation component in its namespace's
   * node, or null when all resolve or none were recorded; which name comes first depends on
   * HashMap order.
   */
  QxName checkNotation()
    {
      if (notationTable == null) return null;
      for (QxName qxn : (Set<QxName>)notationTable.keySet()) {
        XMLSchemaNode sn;
        String targetNS = qxn.getNamespaceURI();
        if (targetNS == null) targetNS = "";
        sn = (XMLSchemaNode)schemaNodeTable.get(targetNS);
        // 25 is the notation component kind
        if (sn != null &&
          sn.getComponent(qxn.getLocalPart(), 25) != null) {
          // Found  match
          continue;
        }
        else return qxn;
      }
      return null;
    }

  private void init(int size)
  throws XSDException
  {
    schemaNodeTable = new HashMap(size);
    schemas         = new HashMap(size);
    tableNames      = new HashSet<String>();

    HashMap xmlSchemaXSDComponentSet =
      XSDSimpleType.getBuiltInDatatypesAsHashMap();

    XMLSchemaNode xsSchemaNode = new XMLSchemaNode();

    // The schema-for-schemas node is registered first, then given the built-in datatypes as its
    // type definitions.
    this.setXMLSchemaNode("http://www.w3.org/2001/XMLSchema", xsSchemaNode);

    xsSchemaNode.typeDefinitionSet = new HashMap<>(50);
    xsSchemaNode.typeDefinitionSet.putAll(xmlSchemaXSDComponentSet);

    bstate = new BuildState();

    XSDComplexType.init();
    // A new set containing only this instance; copies made later add themselves to it.
    schemaSet = new HashSet<XMLSchema>();
    schemaSet.add(this);
  }

  /**
   * Kept separate from XMLSchema so that copies sharing it also share the flag and the lock.
   */
  static class BuildState
  {
    boolean isPathTableBuilt;
    BuildState()
    {
      isPathTableBuilt = false;
    }
  }
}
