/*
 * SAX handler stage that drops ignorable whitespace according to strip-space and preserve-space
 * declarations. setWSProperty must run first, to fill the four lookup tables and the stripAll
 * default. startElement then keeps a stack of reusable Property entries, one per open element
 * depth, and sets each entry's preserveWS flag through preserveNodeWS. ignorableWhitespace reads
 * the current entry's flag and forwards preserved text as characters, and endElement pops back to
 * the parent entry.
 */
package oracle.xml.shade.xslt;

import java.util.Hashtable;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLMultiHandler;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;

//***************************************************************************
// class XMLStreamFilter
//***************************************************************************
public class XMLStreamFilter extends XMLMultiHandler {
    /**
     * Default taken from a bare * declaration; when true, an element keeps whitespace only if a
     * preserve table names it.
     */
    boolean stripAll;
    /**
     * Keyed by namespace URI (stripNS, preserveNS) or by element name (stripName, preserveName),
     * each mapping to the XSLSpaceElem that supplied the entry; each stays null until first
     * needed.
     */
    Hashtable stripNS, stripName,
              preserveNS,
              preserveName;

    /**
     * Stack entry for one open element: the name it was last computed for, plus the cached
     * whitespace decision.
     */
    class Property extends NSNameImpl {
          boolean preserveWS;
          boolean preserveAttr;
    }


    /**
     * Field initializers at the end of the class run before this body, so maxSize is already 20
     * and the array exists when it is filled here.
     */
    XMLStreamFilter() { 
       for (int ii=0; ii<maxSize; ii++)
          properties[ii]=new Property();
    }

    /**
     * Walks the declarations from last to first, and each declaration's wildcards from last to
     * first, so for a given namespace or name the entry met first, which is the latest-declared
     * one, is kept.
     */
    void setWSProperty(FastVector wsdecl) {

        int     numDecls = wsdecl.size();

        String   defNS = null;

        Object def_mprio_decl = null;
        float default_priority = -1000;

        int import_priority = -1;
        int max_import_priority = -1;
        int min_import_priority = 0;
        
        // for each decl
        for (int ii=numDecls-1; ii>=0;ii--){
            XSLSpaceElem  wsd = (XSLSpaceElem)wsdecl.elementAt(ii);
    
            int length = wsd.length();
    
            // strip or preserve
            boolean strip = wsd.strip();
  
            import_priority = wsd.getImportPriority();
    
            // for each  element
            for(int jj=length-1; jj>=0;jj--){
                WildCard wc = wsd.elementAt(jj);
                if(wc == null){ continue; }
    
                if ( wc.isAll()) {
                   // keep the default from the highest import priority
                   if(max_import_priority < import_priority){
                       max_import_priority = import_priority;
                       // Only a * declaration with strictly higher import priority than any seen
                       // so far replaces the default; on ties the later-declared one, seen first,
                       // stays.
                       stripAll = wsd.strip();
                   }
                } 
                else if ( wc.isNS() ) {
                   // Namespace and name tests are recorded only if their import priority exceeds
                   // that of every * declaration seen so far in this reverse walk.
                   if(max_import_priority < import_priority){
                      // is valid namespace name
                      String  ns = wc.getNamespace();
                      if(ns != null){
                         if (strip) {
                            // A namespace already present in the opposite table is not added, so
                            // the first decision met for a namespace wins over conflicting ones.
                            if (preserveNS == null || preserveNS.get(ns)==null){

                              // store if none already
                              if (stripNS == null)
                                 stripNS = new Hashtable(20);

                              if (stripNS.get(ns) == null)
                                 stripNS.put(ns, wsd);
                            }
                         }
                         else {
                            if (stripNS == null ||   stripNS.get(ns)==null){
                               // store if none already
                               if (preserveNS == null)
                                  preserveNS = new Hashtable(20);
                                  
                               if (preserveNS.get(ns) == null)
                                  preserveNS.put(ns, wsd);
                             }
                          }
                    }
                }
                } else { 
                    // full element name wild card
                    if(max_import_priority < import_priority){
                       String ns = wc.getNamespace();
                       if(ns ==null) ns = "";
                       String lname = wc.getLocalName();
                       
    
                       NSNameImpl qname = new NSNameImpl();
                       qname.setNamespace(ns);
                       qname.setLocalName(lname);
    
                       // skip if the namespace declaration has higher import priority
                       if(stripNS != null && ns != null){
                           // A name is skipped when its namespace already has a strip or preserve
                           // entry from a higher import priority, letting that namespace rule
                           // govern it.
                           XSLSpaceElem st = (XSLSpaceElem)stripNS.get(ns);
                           if(st != null){
                               if(st.getImportPriority() > import_priority){
                                 continue;
                               }
                           }
                       }
                       if(preserveNS != null && ns != null){
                           XSLSpaceElem st = (XSLSpaceElem)preserveNS.get(ns);
                           if(st != null){
                               if(st.getImportPriority() > import_priority){
                                   continue;
                               }
                           }
                       }
    
                       // ok add to hash
                       if (strip) {
                          // Same opposite-table rule as for namespaces: a name already preserved
                          // is not also stripped, and the reverse.
                          if (preserveName == null || preserveName.get(qname)==null){
                             if (stripName == null)
                                stripName = new Hashtable(20);
        
                             if (stripName.get(qname) == null)
                                stripName.put(qname, wsd);
                          }
                       }
                       else {
                          if (stripName == null || stripName.get(qname)==null){
                             if (preserveName == null)
                                preserveName = new Hashtable(20);
        
                             if (preserveName.get(qname) == null)
                                preserveName.put(qname, wsd);
                          }
                       }
                    }
                }
            } // end for (int jj
        } // for (int ii

    }

    public void startElement(String uri, 
                             String local, 
                             String qname, 
                             Attributes atts)
       throws SAXException 
    {
       // Grows the stack by 20 slots when the next depth would pass the end; the copy runs up to
       // and including depth because the slots above it are refilled with fresh Property objects.
       if (depth + 1 == maxSize) {
          // Example: at depth 19 with maxSize 20, the array grows to 40, slots 0 to 19 are copied
          // and slots 20 to 39 get new entries.
          maxSize += 20;
          Property tmpProp[] = properties;
          properties = new Property[maxSize];
          System.arraycopy(tmpProp, 0, properties, 0, depth + 1);
          for (int ii=depth + 1; ii<maxSize; ii++)
             properties[ii]=new Property();
       }

       // Slot 0 holds no element, so the first element sits at depth 1. Entries are reused across
       // siblings, and the name check below skips recomputing preserveWS when the slot last held
       // the same name.
       curNode = properties[++depth];
     
       // A null URI becomes the empty namespace, matching the "" that setWSProperty stores for a
       // missing namespace.
       String nsUri = (uri==null) ? "" : uri;
       if (!curNode.equals(nsUri, local)) {
          curNode.setNamespace(nsUri);
          curNode.setLocalName(local);

          setCurrNode(curNode);
       }

       super.startElement(uri, local, qname, atts);
    }

    public void endElement(String uri, String local, String qname)
       throws SAXException 
    {
       // Stepping back restores the parent's entry, whose preserveWS is unchanged, so whitespace
       // after a child follows the parent's rule.
       curNode = properties[--depth];
       super.endElement(uri, local, qname);
    }

    public void ignorableWhitespace(char[] ch, int start, int len)  
       throws SAXException
    { 
       if (curNode.preserveWS)
          characters(ch, start, len);
       // else ignore
    }

    
    private void setCurrNode(Property node) {
       if (preserveNodeWS(node)) {
          node.preserveWS = true;
       } else {
          node.preserveWS = false;
       }
          
    }

    /**
     * With stripAll, a preserved namespace keeps whitespace unless the exact name is stripped;
     * otherwise only a preserved name keeps it. Without stripAll, a stripped namespace loses
     * whitespace unless the name is preserved; otherwise a stripped name loses it and everything
     * else keeps it. Example: stripAll false, namespace U in stripNS and U:a in preserveName, so
     * U:a gives true.
     */
    boolean preserveNodeWS(NSName node) {
       String uri = node.getNamespace();

       if (stripAll) {
          if (preserveNS != null && preserveNS.get(uri)!=null) 
             if (stripName!=null && stripName.get(node)!=null)
                return false;
             else
                return true;

          if (preserveName!=null && preserveName.get(node)!=null)
             return true;

          return false;
       }

       if (stripNS!=null && stripNS.get(uri)!=null) {
          if (preserveName!=null && preserveName.get(node)!=null)
             return true;
          else 
             return false;
       }

       if (stripName!=null)
          if (stripName.get(node)!=null)
             return false;
          else
             return true; 
        
       return true; 
    }

    boolean stripWS = false;
    Property curNode = null;
    int maxSize = 20, depth = 0;
    Property properties[] = new Property[maxSize];

} // end class XMLStreamFilter
