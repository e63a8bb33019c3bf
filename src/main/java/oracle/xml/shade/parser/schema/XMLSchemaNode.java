/*
 * Holds the top-level components of one schema in six name-keyed maps. Each map stays null until
 * addComponent stores the first component of its kind. addComponent picks the map from the node's
 * type code and stamps the node with this parent and target namespace. The lookup, removal, size
 * and array getters read the same maps and treat a null map as empty. mergeSchemaNode folds
 * another node's maps into these. postProcessSchema and buildSchemaPathTable walk the global
 * elements and type definitions, and calculateSQLTableSize and pruneElements report to an
 * XSDAnalyzerContext, pruneElements also deleting unused declarations from the DOM.
 */
package oracle.xml.shade.parser.schema;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLText;
import oracle.xml.shade.util.FastVector;

public class XMLSchemaNode extends XSDNode {
	
   /**
    * Node codes 1 and 2 share this map, so a name can hold only one definition of either code;
    * getComponent and getType check the code of what they find.
    */
   HashMap typeDefinitionSet; // contains XSDComplexType or XSDSimpleType
   HashMap elemSet;           // each XSDNode is a XSDElement
   HashMap groupSet;          // each XSDNode is a XSDGroup
   HashMap attributeSet;      // each XSDNode is an XSDAttribute
   HashMap attrGroupSet;      // each XSDNode is an XSDAttrGroup
   HashMap notationSet;       // each XSDNode is an XSDNotation
   /**
    * Only read by print within this class.
    */
   String schemaLocation;

   /**
    * Both constructors leave every map null and set targetNS to the empty string through init.
    */
   public XMLSchemaNode () { init(10); }

   XMLSchemaNode(int numberOfNS) { init(numberOfNS); }

   /**
    * Runs postProcess on every global element, then walks the type definitions. Complex types get
    * postProcess with the same orphan list and complex-type table. Any other entry is cast to
    * XSDSimpleType and has its derivation parsed. Orphans are drained only after both passes, so
    * they see the whole schema already processed.
    */
   void postProcessSchema(FastVector orphanElements, 
		                    Hashtable complexTypeTable,
				                XMLSchema schema) throws Exception {
      if (elemSet != null) {
        Collection elemSetColl = elemSet.values();
        for (Iterator it = elemSetColl.iterator(); it.hasNext(); ) {
          XSDElement elem = (XSDElement)it.next();
          elem.postProcess (orphanElements, complexTypeTable, schema);
        }
      }
      if (typeDefinitionSet != null) {
        Collection typeDefsColl = typeDefinitionSet.values(); 
        for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {
         XSDNode typeDef = (XSDNode)it.next();
         if (typeDef instanceof XSDComplexType)
            ((XSDComplexType)typeDef).postProcess(orphanElements, complexTypeTable, schema);
         else 
            ((XSDSimpleType)typeDef).parseDerivation (schema);
        }
      }
      // Pops until empty, so entries pushed during an orphan's processing are handled in this same
      // loop; an orphan whose type is not an XSDComplexType is popped and dropped.
      while (orphanElements.size() > 0) {
        XSDElement elem = (XSDElement)orphanElements.popElement ();
        XSDNode n = elem.getType ();
        if (n instanceof XSDComplexType)
          ((XSDComplexType)n).postProcess (orphanElements, complexTypeTable, schema);
      }
   }

   /**
    * Starts path-table building from each global element and from the group of each complex type
    * definition, always with the arguments null, null, 0; simple types are skipped.
    */
   void buildSchemaPathTable() throws Exception {
      if (elemSet != null) {
        Collection elemSetColl = elemSet.values();
        for (Iterator it = elemSetColl.iterator(); it.hasNext(); ) {
          XSDElement elem = (XSDElement)it.next();
          elem.buildPathTable(null, null, 0);
        }
      }
      if (typeDefinitionSet != null) {
        Collection typeDefsColl = typeDefinitionSet.values();
        for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {
          XSDNode typeDef = (XSDNode)it.next();
          if (typeDef instanceof XSDComplexType) {
            XSDGroup group = ((XSDComplexType)typeDef).getGroup();
            group.buildPathTable (null, null, 0);
          }
        }
     }
   }

   /**
    * Applies one rule to each of the six maps. If this map is null, it becomes a clone of the
    * other node's map; HashMap.clone copies the table but shares the XSDNode values. Otherwise
    * keys missing here are added, and a key present in both must map to the identical object. A
    * different object under the same name throws XSDException with the existing component's name.
    * Entries merged before the throw stay merged. Example: both maps binding element key a to the
    * same XSDElement is accepted, while two distinct objects under a throw.
    */
   void mergeSchemaNode(XMLSchemaNode schemaNode) throws XSDException {
     // Merge elemSet
     if (elemSet == null) {
       if (schemaNode.elemSet != null)
         elemSet = (HashMap)schemaNode.elemSet.clone();
     }
     else {
       if (schemaNode.elemSet != null) {
         Iterator iter = schemaNode.elemSet.keySet().iterator();
         while (iter.hasNext()) {
           String key = (String)iter.next();
           XSDNode obj = (XSDNode)schemaNode.elemSet.get(key);
           XSDNode obj1 = (XSDNode)elemSet.get(key);
           if (obj1 != null) {
             // Identity comparison, not equals: the same component reached through both nodes
             // passes, while a distinct object with the same key is a conflict.
             if (obj != obj1)
               throw new XSDException (obj1.getName());
           }
           else
             elemSet.put(key, obj);
         }
       }
     }

     // Merge typeDefinitionSet
     if (typeDefinitionSet == null) {
        if (schemaNode.typeDefinitionSet != null) 
         typeDefinitionSet = (HashMap)schemaNode.typeDefinitionSet.clone();
     }
     else {
       if (schemaNode.typeDefinitionSet != null) {
         Iterator iter = schemaNode.typeDefinitionSet.keySet().iterator();
         while (iter.hasNext()) {
           String key = (String)iter.next();
           XSDNode obj = (XSDNode)schemaNode.typeDefinitionSet.get(key);
           XSDNode obj1 = (XSDNode)typeDefinitionSet.get(key);
           if (obj1 != null) {
             if (obj != obj1)
               throw new XSDException (obj1.getName());
           }
           else
             typeDefinitionSet.put(key, obj);
         }
       }
     }

     // Merge attributeSet
     if (attributeSet == null) {
       if (schemaNode.attributeSet != null)
        attributeSet = (HashMap)schemaNode.attributeSet.clone();
     }
     else {
       if (schemaNode.attributeSet != null) {
        Iterator iter = schemaNode.attributeSet.keySet().iterator();
        while (iter.hasNext()) {
           String key = (String)iter.next();
           XSDNode obj = (XSDNode)schemaNode.attributeSet.get(key);
           XSDNode obj1 = (XSDNode)attributeSet.get(key);
           if (obj1 != null) {
             if (obj != obj1)
               throw new XSDException (obj1.getName());
           }
           else
             attributeSet.put(key, obj);
         }
       }
     }

     // Merge groupSet
     if (groupSet == null) {
       if (schemaNode.groupSet != null)
        groupSet = (HashMap)schemaNode.groupSet.clone();
     }
     else {
       if (schemaNode.groupSet != null) {
         Iterator iter = schemaNode.groupSet.keySet().iterator();
         while (iter.hasNext()) {
           String key = (String)iter.next();
           XSDNode obj = (XSDNode)schemaNode.groupSet.get(key);
           XSDNode obj1 = (XSDNode)groupSet.get(key);
           if (obj1 != null) {
             if (obj != obj1)
               throw new XSDException (obj1.getName());
           }
           else
             groupSet.put(key, obj);
         }
       }
     }

     // Merge attrGroupSet
     if (attrGroupSet == null) {
       if (schemaNode.attrGroupSet != null)
         attrGroupSet = (HashMap)schemaNode.attrGroupSet.clone();
     }
     else {
       if (schemaNode.attrGroupSet != null) {
         Iterator iter = schemaNode.attrGroupSet.keySet().iterator();
         while (iter.hasNext()) {
           String key = (String)iter.next();
           XSDNode obj = (XSDNode)schemaNode.attrGroupSet.get(key);
           XSDNode obj1 = (XSDNode)attrGroupSet.get(key);
           if (obj1 != null) {
             if (obj != obj1)
               throw new XSDException (obj1.getName());
           }
           else
             attrGroupSet.put(key, obj);
         }
       }
     }
     
     // Merge notationSet
    if (notationSet == null) {
       if (schemaNode.notationSet != null)
         notationSet = (HashMap)schemaNode.notationSet.clone();
     }
     else {
       if (schemaNode.notationSet != null) {
         Iterator iter = schemaNode.notationSet.keySet().iterator();
         while (iter.hasNext()) {
           String key = (String)iter.next();
           XSDNode obj = (XSDNode)schemaNode.notationSet.get(key);
           XSDNode obj1 = (XSDNode)notationSet.get(key);
           if (obj1 != null) {
             if (obj != obj1)
               throw new XSDException (obj1.getName());
           }
           else
             notationSet.put(key, obj);
         }
       }
     }
                                  
   }

   /**
    * Passes ctx.tableSize to getSQLTableSize of every global element and then every type
    * definition. Each element is counted in ctx.totalElements, but only complex types are counted
    * in ctx.totalTypes. With no element map it returns before the type definitions are visited, so
    * they are neither sized nor counted in that case.
    */
   void calculateSQLTableSize(XSDAnalyzerContext ctx) {
     XMLElement node;
     if (elemSet == null)
       return;
     int thePathTableSize = ctx.tableSize;

     Collection elemSetColl = elemSet.values();
     for (Iterator it = elemSetColl.iterator(); it.hasNext(); ) {
       XSDElement elem = (XSDElement)it.next();
       node = elem.domNode;
       // Calculate SQL table size for each element
       elem.getSQLTableSize(thePathTableSize);
       ctx.totalElements++;
     } 

     // Calculate the SQL table size of each type
     if (typeDefinitionSet == null)
       return;
     Collection typeDefsColl = typeDefinitionSet.values(); 
     for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {
        XSDNode typeDef = (XSDNode)it.next();
        typeDef.getSQLTableSize(thePathTableSize);
        if (typeDef instanceof XSDComplexType) ctx.totalTypes++;
     }
   }

   /**
    * Counts every global element and every complex type definition in ctx. Each one whose inUsed
    * flag is false is detached from the DOM together with an XMLText node just before it, and the
    * removal is counted. The maps are not changed, so pruned components stay reachable through
    * getComponent and the getters.
    */
   void pruneElements(XSDAnalyzerContext ctx) {
   XMLElement node;
   XMLNode xmlnode, xTempNode;
   if (elemSet != null) {
       Collection elemSetColl = elemSet.values();
       for (Iterator it = elemSetColl.iterator(); it.hasNext(); ) {
       XSDElement elem = (XSDElement)it.next();
       ctx.totalElements++;
       if (elem.inUsed) continue;

       // Remove all elements that are not in use
       node = elem.domNode;
       // Captured before removeChild, because a detached DOM node no longer has a previous
       // sibling; removing that text node takes the line break or indentation before the
       // declaration with it.
       xmlnode = (XMLNode) node.getPreviousSibling();
       xTempNode=(XMLNode) node.getParentNode();
       xTempNode.removeChild(node);
       if ( xmlnode != null && (xmlnode instanceof XMLText))
         {
           xTempNode.removeChild(xmlnode);
         }
       ctx.removedElements++;
     } // for (..)
   }

   if (typeDefinitionSet != null) {
     // Remove all named complex types that are not in use
     Collection typeDefsColl = typeDefinitionSet.values();
     for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {
       XSDNode typeDef = (XSDNode)it.next();
       node = typeDef.domNode;
       if (typeDef instanceof XSDComplexType) ctx.totalTypes++;
       if (typeDef.inUsed) continue;
       // A type whose domNode is null is counted but left in place and not counted as removed;
       // simple types are never removed here.
       if (node != null && typeDef instanceof XSDComplexType) {
         // go up until we reach the complexType node
         while (!(node.getLocalName().equals("complexType")))
             node = (XMLElement)node.getParentNode();
         // also drop the preceding text sibling, e.g. a new line
         xTempNode = (XMLNode) node.getParentNode();
         xmlnode = (XMLNode) node.getPreviousSibling();
         xTempNode.removeChild(node);
         if (xmlnode != null && (xmlnode instanceof XMLText))
           {
              xTempNode.removeChild(xmlnode);
           }          
         ctx.removedTypes++;
       }
     }
   }
 }

   /**
    * A new Hashtable copy, so callers can add or remove entries without touching this node's map;
    * the XSDNode values themselves are shared.
    */
   public Hashtable getTypeDefinitionTable()  { 
      if (typeDefinitionSet==null) return new Hashtable();
      else                         return new Hashtable(typeDefinitionSet); 
   }

   /**
    * Builds a fresh table of the code-2 definitions, keyed by each node's getName rather than by
    * the map key.
    */
   public Hashtable getSimpleTypeTable() {
     Hashtable sTable = new Hashtable();
     if (typeDefinitionSet==null) return sTable;
     Collection typeDefsColl = typeDefinitionSet.values(); 
     for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {  
       XSDNode obj = (XSDNode)it.next();
       if (obj.isNodeType(2))
         sTable.put(obj.getName(), obj);
     }
     return sTable;
   }

   /**
    * Same as getSimpleTypeTable but keeps the code-1 definitions.
    */
   public Hashtable getComplexTypeTable() {
     Hashtable cTable = new Hashtable();
     if (typeDefinitionSet==null) return cTable; 
     Collection typeDefsColl = typeDefinitionSet.values(); 
     for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {  
       XSDNode obj = (XSDNode)it.next(); 
       if (obj.isNodeType(1))
         cTable.put(obj.getName(), obj);
     }
     return cTable;
   }

   /**
    * Interning lets addComponent compare targetNS with the XML Schema namespace literal by ==,
    * since string literals are interned; a null argument throws NullPointerException.
    */
   void setTargetNS(String targetNS) { this.targetNS = targetNS.intern(); }
   @Override
   public String getTargetNS()  { return targetNS; }

   /**
    * Files obj under obj.name in the map chosen by its nodeType, after making this node its
    * parent. Returns true when the name was already taken, and overrideExisting decides whether
    * obj then replaces the old entry. Unhandled codes are stamped but stored nowhere, and the call
    * returns false. Example: adding element a twice without override keeps the first and returns
    * true; with override the second replaces it and still returns true.
    */
   boolean addComponent(XSDNode obj, boolean overrideExisting) {
     obj.parent = this;
     // Copied at add time, so a later setTargetNS does not change components already added.
     obj.targetNS = targetNS;  
     boolean returnVal = false;
     switch (obj.nodeType) {
       case 1:
       case 2:
        if (typeDefinitionSet == null)
          typeDefinitionSet = new HashMap(16);
        if (typeDefinitionSet.containsKey(obj.name)) {
          returnVal = true;
          // In the XML Schema namespace an existing type definition is never replaced, even when
          // overrideExisting is set.
          if (targetNS == "http://www.w3.org/2001/XMLSchema")
            break;
        }
        if (overrideExisting || (!returnVal))
          typeDefinitionSet.put(obj.name, obj);
        break;
       case 3:   
        if (elemSet == null)
          elemSet = new HashMap(16);
        if (elemSet.containsKey(obj.name))
          returnVal = true;
        if (overrideExisting || (!returnVal))
          elemSet.put(obj.name, obj);
        break;
       case 5:
        if (groupSet == null) 
          groupSet = new HashMap(16); 
        if (groupSet.containsKey(obj.name))
          returnVal = true;
        if (overrideExisting || (!returnVal))
          groupSet.put(obj.name, obj); 
        break;
       case 4:
        if (attributeSet == null) 
          attributeSet = new HashMap(16); 
        if (attributeSet.containsKey(obj.name))
          returnVal = true;
        if (overrideExisting || (!returnVal))
          attributeSet.put(obj.name, obj); 
        break;
       case 6:
        if (attrGroupSet == null) 
          attrGroupSet = new HashMap(16); 
        if (attrGroupSet.containsKey(obj.name))
          returnVal = true;
        if (overrideExisting || (!returnVal))
          attrGroupSet.put(obj.name, obj); 
        break;
      case 25:
        if (notationSet == null) 
          notationSet = new HashMap(16); 
        if (notationSet.containsKey(obj.name))
          returnVal = true;
        if (overrideExisting || (!returnVal))
          notationSet.put(obj.name, obj); 
        break;
      }
      if(targetNS == "http://www.w3.org/2001/XMLSchema")
        return false; // built-in components never report a duplicate
      return returnVal;
    }


    /**
     * Returns null when the map is missing, the name is absent, or the code is not handled. For
     * codes 1 and 2 the found entry's own isNodeType check keeps a code-2 request from returning a
     * code-1 definition of the same name.
     */
    XSDNode getComponent(String name, int nodeType) {
      switch (nodeType) {
        case 1:
        case 2:
          if (typeDefinitionSet == null) break;
          XSDNode obj = (XSDNode)typeDefinitionSet.get(name);
          if (obj != null && obj.isNodeType(nodeType)) return obj;
          else return null;
        case 3:
          if (elemSet == null) break;
          return (XSDNode)elemSet.get(name);
        case 4:
          if (attributeSet == null) break;
          return (XSDNode)attributeSet.get(name);
        case 5:
          if (groupSet == null) break;
          return (XSDNode)groupSet.get(name);
        case 6:
          if (attrGroupSet == null) break;
          return (XSDNode)attrGroupSet.get(name);
        case 25:
          if (notationSet == null) break;
          return (XSDNode)notationSet.get(name);
      }
      return null;
    }

    XSDNode removeComponent(String name, int nodeType) {
      switch (nodeType) {
        case 1:
        case 2:
          if (typeDefinitionSet == null) break;
          XSDNode obj = (XSDNode)typeDefinitionSet.remove(name);
          if (obj != null && obj.isNodeType(nodeType)) return obj;
          else return null;
        case 3:
          if (elemSet == null) break;
          return (XSDNode)elemSet.remove(name);
        case 4:
          if (attributeSet == null) break;
          return (XSDNode)attributeSet.remove(name);
        case 5:
          if (groupSet == null) break;
          return (XSDNode)groupSet.remove(name);
        case 6:
          if (attrGroupSet == null) break;
          return (XSDNode)attrGroupSet.remove(name);
        case 25:
          if (notationSet == null) break;
          return (XSDNode)notationSet.remove(name);
      }
      return null;
    }     


    /**
     * Same lookup as getComponent for type definitions, but checks the found entry against any
     * code passed in.
     */
    XSDNode getType(String name, int nodeType) {
      if (typeDefinitionSet == null) return null;
      XSDNode obj = (XSDNode)typeDefinitionSet.get(name);
      if (obj != null && obj.isNodeType(nodeType)) return obj;
      else return null;
    }

  /**
   * Returns the definition under that name whatever its code.
   */
  XSDNode getType(String name) {
      if (typeDefinitionSet == null) return null;
      return (XSDNode)typeDefinitionSet.get(name);
   }


    public XSDElement getElement(String name) { 
      if (elemSet == null) return null;
      return (XSDElement)elemSet.get(name);
    }

   XSDAttribute getAttribute(String name) { 
     if (attributeSet == null) return null;
     return (XSDAttribute)attributeSet.get(name);
   }
   
   public XSDAttrGroup getAttrGroup(String name) { 
     if (attrGroupSet == null) return null;
     return (XSDAttrGroup)attrGroupSet.get(name);
   }
    


   /**
    * Each size getter counts a null map as zero.
    */
   int getElementSetSize() { 
      if (elemSet==null) return 0;
      return elemSet.size(); 
   }


   int getAttributeSetSize() { 
      if (attributeSet==null) return 0;
      return attributeSet.size(); 
   }

   public int getNotationSetSize() {
      if (notationSet==null) return 0;
      return notationSet.size(); 
   }

  
   int getGroupSetSize() { 
      if (groupSet==null) return 0;
      return groupSet.size(); 
   }

   /**
    * Fills the array in the map's iteration order, which HashMap leaves unspecified; i advances
    * with the iterator, so every slot is filled.
    */
   public XSDNode[] getElementSet() { 
      if (elemSet==null) return new XSDNode[0];
      XSDNode result[] = new XSDNode[elemSet.size()];
      int i = 0;
      for (Iterator it = elemSet.values().iterator(); it.hasNext(); i++)
         result[i] = (XSDNode)it.next();
      return result;
   }

   public XSDNode[] getAttrGroupSet() { 
      if (attrGroupSet == null) return new XSDNode[0];
      XSDNode result[] = new XSDNode[attrGroupSet.size()];
      int i = 0;
      for (Iterator it = attrGroupSet.values().iterator(); it.hasNext(); i++)
         result[i] = (XSDNode)it.next();
      return result;
   }

   public XSDNode[] getGroupSet() { 
      if (groupSet==null) return new XSDNode[0];
      XSDNode result[] = new XSDNode[groupSet.size()];
      int i = 0;
      for (Iterator it = groupSet.values().iterator(); it.hasNext(); i++)
         result[i] = (XSDNode)it.next();
      return result;
   }

   /**
    * Unlike getAttributeDeclarations, wraps each stored attribute in a new XSDElement, so the
    * array holds new objects rather than the map's values.
    */
   public XSDNode[] getAttributeSet() { 
      if (attributeSet==null) return new XSDNode[0];
      XSDNode result[] = new XSDNode[attributeSet.size()];
      int i = 0;
      for (Iterator it = attributeSet.values().iterator(); it.hasNext(); i++)
         result[i] = new XSDElement((XSDAttribute)it.next());
      return result;
   }

   // Returns ALL top-level attribute Declarations of the given Schema
   public XSDAttribute[] getAttributeDeclarations() { 
      if (attributeSet==null) return new XSDAttribute[0];
      XSDAttribute result[] = new XSDAttribute[attributeSet.size()];
      int i = 0;
      for (Iterator it = attributeSet.values().iterator(); it.hasNext(); i++)
         result[i] = (XSDAttribute)it.next();
      return result;
   }
   
   /**
    * The scratch array gets one slot per definition but only code-1 entries are stored, so the
    * first i slots are copied to an exact-length result. Example: 3 definitions, 2 of code 1, give
    * a 3-slot scratch array and a 2-element result.
    */
   public XSDNode[] getComplexTypeSet() { 
      if (typeDefinitionSet==null) return new XSDNode[0];
      XSDNode result[] = new XSDNode[typeDefinitionSet.size()];
      int i = 0;
      for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
         XSDNode elem = (XSDNode)it.next();
         if (elem.isNodeType(1)) result[i++] = elem;
      }
      XSDNode trimmed[] = new XSDNode[i];
      System.arraycopy (result, 0, trimmed, 0, i);
      return trimmed;
   }

   public XSDNode[] getSimpleTypeSet() { 
      if (typeDefinitionSet==null) return new XSDNode[0];
      XSDNode result[] = new XSDNode[typeDefinitionSet.size()];
      int i = 0;   
      for (Iterator it = typeDefinitionSet.values().iterator(); it.hasNext(); ) {
         XSDNode elem = (XSDNode)it.next();
         if (elem.isNodeType(2)) result[i++] = elem;
      }
      XSDNode trimmed[] = new XSDNode[i];
      System.arraycopy (result, 0, trimmed, 0, i);
      return trimmed;   
  }


   /**
    * Sets targetNS to the empty string, so getTargetNS returns an empty string rather than null
    * before setTargetNS runs.
    */
   private void init(int numberOfNS) {
       targetNS = "";
   }

   /**
    * Writes the namespace, location and every component map to standard output in a fixed order;
    * type definitions are cast by code, code 1 to XSDComplexType and any other to XSDSimpleType.
    */
   @Override
   void print() {
      System.out.println(" === Start XMLSchemaNode === ");
      System.out.println("Target NameSpace =" + targetNS);
      System.out.println("SchemaLocation =" + schemaLocation);
      if (typeDefinitionSet!=null) {
         Collection typeDefsColl = typeDefinitionSet.values(); 
         for (Iterator it = typeDefsColl.iterator(); it.hasNext(); ) {
         XSDNode typeDef = (XSDNode)it.next();
         if (typeDef.isNodeType(1)) 
	   ((XSDComplexType)typeDef).print(0);
         else
            ((XSDSimpleType)typeDef).print(0);
         }
      }
      if (elemSet!=null) {
         Collection elemSetColl = elemSet.values();
         for (Iterator it = elemSetColl.iterator(); it.hasNext(); ) {
            XSDElement e = (XSDElement)it.next();
            e.print(0);
         }
      }
      if (groupSet!=null) {
         Collection groupSetColl = groupSet.values();
         for (Iterator it = groupSetColl.iterator(); it.hasNext(); ) {
            XSDGroup g = (XSDGroup)it.next();
            g.print(0);
         }
      }
      if (attributeSet!=null) {
         Collection attrSetColl = attributeSet.values();
         for (Iterator it = attrSetColl.iterator(); it.hasNext(); ) {
            XSDAttribute attr = (XSDAttribute)it.next();
            attr.print(0);
         }
      }
      if (attrGroupSet !=null) {
         Collection attrGroupSetColl = attrGroupSet.values();
         for (Iterator it = attrGroupSetColl.iterator(); it.hasNext(); ) {
            XSDAttrGroup attrGroup = (XSDAttrGroup)it.next();
            attrGroup.print(0);
         }
      }
      if (notationSet !=null) {
         Collection notationSetColl = notationSet.values();
         for (Iterator it = notationSetColl.iterator(); it.hasNext(); ) {
            XSDNotation notationObj = (XSDNotation)it.next();
            notationObj.print(0);
         }
      }
      System.out.println(" === End XMLSchemaNode === ");
   }

} // XMLSchemaNode
