/*
 * Prints an element subtree as XML text. Elements that are not lazy, or whose content was updated,
 * go to the inherited printer. The rest are printed by seeking an infoset reader to the element's
 * start event and walking its events recursively, writing tags, attributes, namespace
 * declarations, text, comments and CDATA. The namespace tables nsVector, prefixVector,
 * prefixCount, nsDeclToPrint and prevSize are shared across the recursion; each element saves
 * their sizes on entry and cuts them back on exit, so declarations stay scoped to that element.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.util.QxName;

public class ScalableDOMPrintDriver extends XMLPrintDriver {

  public ScalableDOMPrintDriver(Writer  w) {
    super(w);
  }

  public ScalableDOMPrintDriver(PrintWriter w) {
    super(w);
  }

  public ScalableDOMPrintDriver(OutputStream w) {
    super(w);
  }

  /**
   * The flush happens once, after the whole subtree, so the text reaches the underlying writer
   * before this returns.
   */
  public void printElement(XMLElement elem, boolean  printAllAttrs)
    throws IOException {

    internalPrintElement(elem, printAllAttrs);
    out.flush();
  }

  void internalPrintElement(XMLElement e, boolean  printAllAttrs)
    throws IOException {

    // Elements backed by the infoset are printed by walking its reader
    if (!e.isNodeFlag(XMLNode.LAZY_NODE)  || e.isNodeFlag(XMLNode.UPDATED_CONTENT))
       super.internalPrintElement(e, printAllAttrs);
    else {
      InfosetReader2 r = e.xdkGetReader();
      // The recursive printer expects the reader to be on a start-element event, so the reader is
      // first moved to the offset stored for this element.
      r.seekFromObject(e.xdkGetOffset()); // position at the start of event

      printElement(r);
    }
  }

  /**
   * Called with the reader on a start-element event; returns with it on the matching end-element
   * event. A nested start element recurses and consumes events up to its own end, so this loop
   * picks up after the child.
   */
  private void printElement(InfosetReader r) throws IOException {

     QName       qn;
     boolean     empty    = true;
     boolean     m        = out.mixed;
     int         savedstyle = out.getOutputStyle();
     // These sizes are restored at the end, which drops any namespace entries pushed while
     // printing this element and its children.
     int         savedSize  = nsVector.size();
     int         savedCount = prefixCount;
     int         eventType;

     // printNsDecls passes prevSize to lookupNsDecl.
     prevSize = savedSize; // used by printNsDecls

     // Children clear this same table, so this element's declarations must be written (via
     // printNsDecls) before the reader advances into its content.
     nsDeclToPrint.clear();

     out.writeIndent();
     out.writeChars("<");

     SAXAttrList atlist = (SAXAttrList)r.getAttributes();

     scanNSDecls(atlist); // This method adds any needed namespace decls
                          // in nsDeclToPrint

    // Print tag name
     qn = r.getQName();
     String qname = ((QxName)qn).getQName();
     String pf = qn.getPrefix();
     String lp = qn.getLocalPart();

    // check for conflicts and assign appropriate prefix
     String prefix = checkConflicts(pf, qn.getNamespaceURI(), true);

     // A null prefix means the original qualified name is written. An empty prefix writes only the
     // local name. Otherwise the output is prefix:local, for example p:item.
     if (prefix == null) out.writeChars(qname);
     else {
         if (!prefix.equals("")) {
           out.writeChars(prefix);
           out.write(':');
         }
         out.writeChars(lp);
     }

     // Print attributes
     printAttributes(atlist);
     printNsDecls();

     // move to next event
     r.next(); eventType = r.getEventType();

     // 2: end element
     if (eventType != 2) {
       out.writeChars(">");
       empty = false;
       // The mixed flag and indent set here are restored after the loop, using m and
       // addIndent(-1).
       out.mixed = true;
       out.writeNewLine();
       out.addIndent(1);
     }

   loop:
     for (;;) {

       // At this point we should be positioned on event to print
       switch(eventType) {

       case 6: // space
         printSpace(r); break;

       case 1: // start element
         printElement(r); break;

       case 4: // text
         printText(r); break;

       case 3: // processing instruction
         printPI(r); break;

       case 5: // comment
         printComment(r); break;

       case 12: // CDATA
         printCDATA(r); break;

       case 9: // entity reference
         printEntityReference(r); break;
       case 2: // end element
         break loop;
       default:
         break;
       }
       // The result of hasNext is not used; next() alone moves the reader on.
       r.hasNext();
       r.next(); eventType = r.getEventType();
    }

      if (!empty) out.addIndent(-1);
      out.writeIndent();
      out.mixed = m;
      if (empty) out.writeChars("/>");
      else {
        out.writeChars("</");
        if (prefix == null) out.writeChars(qname);
	else {
	    if (!prefix.equals("")) {
  	        out.writeChars(prefix);
	        out.write(':');
	    }
                out.writeChars( lp);
        }
        out.writeChars(">");
      }
      out.writeNewLine();

    out.setOutputStyle(savedstyle);

    // Remove NS table local to this element

    prefixCount = savedCount;
    // Truncating both vectors to the saved size discards prefix mappings added inside this
    // element.
    nsVector.setSize(savedSize);
    prefixVector.setSize(savedSize);

  }

  /**
   * An attribute with prefix xmlns maps its local name to the URI. An attribute named xmlns maps
   * the empty prefix, meaning the default namespace.
   */
  private void scanNSDecls(SAXAttrList atlist) throws IOException {

    // Test for name space declarations

    int   i;
    int   len = atlist.count;

    for (i=0;  i<len; i++) {

      String name  = atlist.name[i];
      String pref  = atlist.prefix[i];
      String value = atlist.values[i];
      String defaultNS = "xmlns";


      if (defaultNS.equals(pref)) {
// xmlns:prefix
        addNsDeclPrinted(name, value);
      }
     // default namespace declaration
      else if (defaultNS.equals(name))
        addNsDeclPrinted("", value);

    }
  }

  /**
   * xmlns attributes are taken out of nsDeclToPrint because they are printed here as ordinary
   * attributes. Only the remaining entries are written later by printNsDecls. Unspecified,
   * defaulted attributes appear only when printAllAttrs is set.
   */
  private void printAttributes(SAXAttrList atlist) throws IOException {

    int   i;
    int   len = atlist.count;


    for (i=0;  i<len; i++) {

      String uri  = atlist.namespace[i];
      String name = atlist.name[i];
      String prefix = atlist.prefix[i];
      String qname= atlist.qname[i];

      String nspref = "xmlns";

      if (nspref.equals(prefix)) nsDeclToPrint.remove(name);
      else {
        // default namespace declaration
        if (nspref.equals(name)) nsDeclToPrint.remove("");
      // It is possible for the attribute to have no namespace
        else
        if (uri != null && !uri.equals(""))
          prefix = checkConflicts(prefix, uri, false);
        else
          prefix = null;
      }


      if (atlist.specified[i] || printAllAttrs == true) {
        out.write(' ');

        if (prefix == null) out.writeChars ( qname);
        else {
          if (!prefix.equals("")) {
             out.writeChars ( prefix);
             out.write(':');
          }
        out.writeChars(name);
        }
        XMLAttr.print1(out, atlist.values[i]);

      }

    }
  }

  private void printNsDecls() throws IOException {
    String tmpPrefix;
    String tmpNS;
    int    lookupRes;
    Enumeration e1 = nsDeclToPrint.keys();

    // walk through all namespace declarations that we need to print

    while(e1.hasMoreElements()) {

      tmpPrefix = (String) e1.nextElement();
      tmpNS = (String)nsDeclToPrint.get(tmpPrefix);

      // skip declarations already in scope
        lookupRes = lookupNsDecl(tmpPrefix, tmpNS, prevSize);
        // A result of 1 means the mapping is already in scope, so no declaration is written for
        // it.
        if (lookupRes == 1 /* present */) continue;


      out.write(' ');
      out.writeChars( "xmlns");
      // The colon is added only for a non-empty prefix. Writing an empty prefix adds nothing,
      // which gives xmlns="uri".
      if (tmpPrefix != null && !tmpPrefix.equals("")) {
        out.write(':');
      }
      out.writeChars( tmpPrefix);
      out.write('=');
      out.write('"');
      if (tmpNS != null) {
        out.writeChars(tmpNS);
       }
      out.write('"');

    }
  }



  private void printText(InfosetReader r) throws IOException {

     char[] tmp = r.getData();
     int start = r.getDataStart();
     int len = r.getDataLength();

     for(int i=start; i<start+len; i++) {

         // '&' and '<' are always escaped, while '>' is escaped only after "]]", so that text
         // never contains "]]>". For example, a]]>b is written as a]]&gt;b.
         if (tmp[i] == '&')
           out.writeChars( "&amp;");
         else {
           if (tmp[i] == '<') {
             out.writeChars( "&lt;");
           }
           else if (i > 1 && tmp[i] == '>' ) {
               if (tmp[i-1] == ']' && tmp[i-2] == ']')
                 out.writeChars("&gt;");
             else out.write('>');
           }
           else out.write(tmp[i]);
         }
     }
  }

  /**
   * Whitespace events are written through the same escaping path as text.
   */
  private void printSpace(InfosetReader r) throws IOException {
   printText(r);
  }

  private void printComment(InfosetReader r) throws IOException {
    out.writeIndent();
    out.writeChars( "<!--");
    char[] tmp = r.getData();
    int len = r.getDataLength();

    // The comment body goes through printText, so any & or < in it is written escaped.
    printText(r);
    out.writeChars( "-->");
    out.writeNewLine();
  }

  private void printCDATA(InfosetReader r) throws IOException {
    out.writeIndent();
    out.writeChars( "<![CDATA[");
    char[] tmp = r.getData();
    int start = r.getDataStart();
    int len = r.getDataLength();
    // CDATA content is copied character by character with no escaping.
    for(int i=start; i<start+len; i++){
        out.write(tmp[i]);
    }
    out.writeChars( "]]>");
    out.writeNewLine();
  }

   // Processing instructions are not printed
   private void printPI(InfosetReader r){
 }

  // Entity references are not printed
  private void printEntityReference(InfosetReader r){
  }
}
