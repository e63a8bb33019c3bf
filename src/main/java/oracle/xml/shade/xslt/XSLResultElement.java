/*
 * Runs a literal result element in a stylesheet, plus two special forms: elements in a declared
 * extension namespace, which are delegated to a class loaded by name, and an output element in a
 * fixed Java namespace, which writes its children to a file. During building, setAttribute
 * collects attributes into parallel vectors and startContent inherits excluded prefixes from the
 * nearest ancestor that has them. finalizeXSLNode then computes the namespace declarations,
 * applies aliases, and splices an end-element node and the children into the parent after this
 * node. At run time, processAction emits only the start tag, attribute sets, attributes and
 * namespace declarations.
 */
package oracle.xml.shade.xslt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XSLExtensionElement;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.xqxp.XQException;

public class XSLResultElement extends XSLNode implements XSLConstants {

XSLResultElement(XSLStylesheet inXSLStylesheet) throws XSLException {
    super(inXSLStylesheet);
    this.elementType = INST_TEMPLATE;
}

public void processAction(XSLTContext tc)
    throws XSLException, XQException {
    setContextBaseURL(tc);
    setDefaultCollation(tc);
    // The prefixed name is used only as the label for the debugger hooks.
    String qname = this.localName;
    if (prefix != null && prefix.length() > 0) {
         qname = prefix + ":" + qname;
    }
    if (tc.isInDebugMode())
        addJDWPDataBefore(tc, this, qname, "", (byte)-1);
    if (tc.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventBeforeExe(tc, this, qname);
    }
    // extelemerr is set when the extension class could not be loaded. The children then run with
    // the context flag on, as fallback content, and the flag is cleared afterwards.
    if (extelemerr) {
        tc.setIsExtElemErr(true);
        processChildren(tc);
        tc.setIsExtElemErr(false);
        return;
    }

    // The loaded extension is given this node and does all of the work; no start tag is emitted.
    if (extElem != null) {
        extElem.setXSLNode(this);
        try {
            extElem.processAction(tc);
        } catch (XSLException ex) {
            throw ex;
        }
        return;
    }

    if (namespace == "http://www.oracle.com/XSL/Transform/java"
        && localName == "output")
    {
        processOraOutput(tc);
        return;

    }

    XSLEventHandler eventHandler = tc.getEventHandler();
    // Attribute sets are emitted first, then literal attributes, then namespace declarations, so a
    // literal attribute with the same name is emitted after an attribute set's copy.
    eventHandler.startElement(qxname);
    processAttrSets(tc);
    if (attrPrefixVec != null) {
        int xsz = attrPrefixVec.size();
        for (int i=0; i <  xsz; i++) {
            // Attribute values are evaluated per run, and each attribute's namespace is mapped
            // through any namespace alias before it is emitted.
            String val = ((XSLNode.AttrValueTmpl)attrValueVec.elementAt(i)).getValue(tc);
            String ns = (String)attrNamespaceVec.elementAt(i);
            String alias = xss.getNamespaceAlias(ns);
            if (alias == null) alias = ns;
            eventHandler.attribute((String)attrPrefixVec.elementAt(i),
                                   (String)attrLocalNameVec.elementAt(i),
                                   alias, val);
        }
    }
    // These prefix and URI pairs were collected by finalizeXSLNode and nsfixup.
    if (nsKeyVec != null) {
        int ksz = nsKeyVec.size();
        for (int i = 0; i < ksz; i++) {
            String k = (String)nsKeyVec.elementAt(i);
            String v = (String)nsValVec.elementAt(i);
            eventHandler.namespaceAttr(k, v);
        }
    }
    if (tc.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventAfterExe(tc, this, qname);
    }
    if (tc.isInDebugMode()) {
        if (!this.hasAttributeInsChild() && !isXSLMessageChildren()) {
            flushPartialOutput(eventHandler, tc.getJDWPContentHandler());
        }
    }
}

/**
 * Makes sure the element's own prefix is declared. A prefix that is not already a key is added
 * with its URI, so for x:a with keys [y], the keys become [y, x]. Unprefixed names add nothing.
 * The two vectors always grow together, so their indexes stay aligned.
 */
private void nsfixup(QxName qn) {
    String prefix = qn.getPrefix();
    if (prefix == null || prefix.length() == 0) return;
    if (nsKeyVec == null) {
        nsKeyVec = new FastVector();
        nsValVec = new FastVector();
        nsKeyVec.addElement(prefix);
        nsValVec.addElement(qn.getNamespaceURI());
    } else {
        if (nsKeyVec.indexOf(prefix) == -1) {
            nsKeyVec.addElement(prefix);
            nsValVec.addElement(qn.getNamespaceURI());
        }
    }
}

/**
 * Unlike result-document, href is used directly as a file path and is not resolved against the
 * base URL. The children are written through the output definition resolved in finalizeXSLNode.
 */
void processOraOutput(XSLTContext tc) throws XSLException, XQException {
    XSLEventHandler cur = tc.getEventHandler();
    String href = "";
    try {
        href = oraOutputHrefVal.getValue(tc);
        File xc = new File(href);
            String fParentName = xc.getParent();
            if (fParentName != null) {
                File fParent = new File(fParentName);
                if (!fParent.exists()) fParent.mkdirs();
            }
            // last, it will create the file. It is outside instead
            // of "if" block because 'href' should be a filename.

        FileOutputStream foutstream = new FileOutputStream(xc);
        XSLSAXPrintDriver  xs = new XSLSAXPrintDriver(foutstream, oraXSLOutput);
        XSLEventHandler dh = new XSLEventHandler(xs, xs, tc);
        tc.setEventHandler(dh);
        processChildren(tc);
        xs.flush();
        foutstream.close();
    } catch (IOException ex2) {
        tc.getError().error1(1003, 1, href);
    }
    // Puts back the handler saved on entry so that following siblings write to the original
    // output.
    tc.setEventHandler(cur);
}

/**
 * For the special output element, only use and href are stored, and the method returns without
 * calling the superclass. For other elements, attributes outside the XSLT namespace are appended
 * at the same index of four parallel vectors, while XSLT-namespace attributes set excluded
 * prefixes, extension prefixes or the type.
 */
public void setAttribute(String uri, String prefix, String localName, String value )
    throws XSLException, XQException {
    if (this.namespace == "http://www.oracle.com/XSL/Transform/java"
        && this.localName == "output") {
        if (uri == "") {
            if (localName == "use") oraOutputName = value;
            else if (localName == "href") oraOutputHrefVal = new AttrValueTmpl(value, this);
        }
        return;
    }

    if (uri != "http://www.w3.org/1999/XSL/Transform") {
        //Add attribute to a vector
        if (attrPrefixVec ==null ) {
            attrPrefixVec = new FastVector();
            attrLocalNameVec = new FastVector();
            attrNamespaceVec = new FastVector();
            attrValueVec = new FastVector();
        }
        attrPrefixVec.addElement(prefix);
        attrLocalNameVec.addElement(localName);
        attrNamespaceVec.addElement(uri);
        attrValueVec.addElement(new AttrValueTmpl(value, this));
    } else {
        if (localName == "exclude-result-prefixes") {
            addResultPrefixes(value);
        } else if (localName == "extension-element-prefixes") {
            xss.addExtensionNamespace(this, value);
        } else if (localName == "type") {
            qn4type = resolveQname(value);
        }
    }
    super.setAttribute(uri, prefix, localName, value);
}


/**
 * Returns the unevaluated template text of the first attribute that matches both local name, or
 * null when none matches.
 */
public String getAttributeValue(String uri, String localName) {
    AttrValueTmpl avt = getAttrTmpl(uri, localName);
    if (avt != null) {
      return avt.getAVTInputString();
    }
    return null;
}

public String getAttributeTemplateValue(XSLTContext tc, String uri, String localName)
     throws XSLException, XQException {
     AttrValueTmpl avt = getAttrTmpl(uri, localName);
     if (avt != null) {
       return avt.getValue(tc);
     }
     return null;
}

/**
 * Linear search over the parallel vectors; the same index in attrValueVec holds the matching
 * template.
 */
XSLNode.AttrValueTmpl getAttrTmpl(String uri, String localName) {
  if (attrLocalNameVec != null) {
    int size = attrLocalNameVec.size();
    for (int i = 0; i < size; ++i) {
      if (attrLocalNameVec.elementAt(i).equals(localName) &&
                  attrNamespaceVec.elementAt(i).equals(uri)){
        return (XSLNode.AttrValueTmpl)attrValueVec.elementAt(i);
      }
    }
  }
  return null;
}

/**
 * Only the nearest ancestor with a non-null list is consulted. If this node has no list, it shares
 * that ancestor's vector object. Otherwise the missing entries are appended; for example, own [a]
 * plus ancestor [a, b] gives [a, b].
 */
public void startContent()
    throws XSLException {

    if ( namespace == "http://www.oracle.com/XSL/Transform/java"
         && localName == "output" && oraOutputName == null) {
        xss.err.error2(1009, 1, "use", getQualifiedName());
    }

    XSLNode n = this.parent;
    FastVector  f=null;
    while(n!=null)
    {
      if(n.exclResPrefixes != null){
        f = n.exclResPrefixes;
        break;
      }
      n=n.parent;
    }
    if(f!=null){
      if(this.exclResPrefixes==null)
          this.exclResPrefixes=f;
        else
        {
          int x = f.size();
          for(int i=0; i < x ; i++)
          {
            String temp = (String)f.elementAt(i);
              if(this.exclResPrefixes.indexOf(temp) == -1)
                this.exclResPrefixes.addElement(temp);
          }
        }
      }

}


/**
 * For each in-scope mapping except the xpath-default-namespace key and the XSLT namespace, the URI
 * is aliased and then classified. With ALL it is skipped, with NONE it is declared, and with SOME
 * (URI listed) it is declared only for the default namespace. For example, with exclusion list
 * [urn:a], p→urn:a is dropped but #default→urn:a is kept, with an empty key.
 */
public void finalizeXSLNode() throws XSLException, XQException {
    super.finalizeXSLNode();
  if (prefixHash != null) {
      Set s = prefixHash.keySet();
      Iterator it = s.iterator();
      while(it.hasNext()){
      String k = (String)it.next();
        if (k.equals("#xpath-default-namespace")) continue;
     String v = (String)prefixHash.get(k);
        if(v == "http://www.w3.org/1999/XSL/Transform") continue;

      String alias = xss.getNamespaceAlias(v);
      if (alias == null) alias = v;
      int checkval = excludeResultNamespace(alias);
      if (checkval == EXCL_PREFIX_ALL) continue;
      if (checkval == EXCL_PREFIX_NONE || (k == "#default" && checkval == EXCL_PREFIX_SOME)) {
          if (k == "#default") k = "";
          if (nsKeyVec == null) {
              nsKeyVec = new FastVector();
              nsValVec = new FastVector();
          }
          nsKeyVec.addElement(k);
          nsValVec.addElement(alias);
      }
    }
  }
  // The named output definition must exist. When no href attribute was given, the definition's own
  // href is used instead. Either failure is reported and stops finalisation.
  if (namespace == "http://www.oracle.com/XSL/Transform/java"
      && localName == "output")
  {
    oraXSLOutput = xss.getOutput(oraOutputName);
    if (oraXSLOutput == null) {
      xss.err.error2(1030, 1, oraOutputName, "output");
      return ;
    }
    if (oraOutputHrefVal == null) {
        String ohref = oraXSLOutput.getOraHref();
        if (ohref != null)
            oraOutputHrefVal = new AttrValueTmpl(ohref, (XSLNode)oraXSLOutput);
    }
    if (oraOutputHrefVal == null) {
        xss.err.setLocator(oraXSLOutput);
        xss.err.error2(1009, 1, "href", oraXSLOutput.getQualifiedName() );
        return;
    }
  } else {
      // Any failure to find or instantiate the class turns the element into fallback mode instead
      // of failing.
      if (xss.isExtensionNamespace(namespace)) {
          String ename = xss.getExtensionElement(namespace, localName);
          try {
              extElem = (XSLExtensionElement)Class.forName(ename).newInstance();
          } catch (Exception e) { extelemerr = true; extElem = null; }
      } else {
          String alias = xss.getNamespaceAlias(namespace);
          if (alias != null) namespace = alias;
          this.qxname = QxNameHash.create(namespace, localName, prefix);
          // The end-element node inherits the variable count. The children, now ending with that
          // node, are inserted into the parent after this element, so the siblings produce the
          // content and the closing tag.
          XSLNode n = XSLElement.createEndElement(xss);
          n.nVars = nVars;
          appendChild(n);
          parent.children.insertAfter(children, this);
      }
  }
  // qxname is set only for literal elements, after aliasing, so the declared URI matches the
  // emitted name.
  if (qxname != null) nsfixup(qxname);
}

/* results of excludeResultNamespace
*/
private static int EXCL_PREFIX_NONE = 0;
private static int EXCL_PREFIX_ALL = 1;
private static int EXCL_PREFIX_SOME = 2;
/**
* will check if the given namespace is to be
* excluded from output by exclude-result-prefixes.
*/
private int excludeResultNamespace( String nsuri ) {
    if(exclResPrefixes == null)
      return EXCL_PREFIX_NONE;

    String this_namespace = (String)exclResPrefixes.elementAt(0);
    if (this_namespace == null)
        return EXCL_PREFIX_NONE;
    if (this_namespace.equals("#all"))
        return EXCL_PREFIX_ALL;

  int x = exclResPrefixes.size();
  for (int i = 0; i<x; i++) {
    this_namespace = (String)exclResPrefixes.elementAt(i);
    if ( nsuri.equals(this_namespace))
    {
      return EXCL_PREFIX_SOME;
    }
  }

  return EXCL_PREFIX_NONE;
}
/**
 * Writes each literal attribute as prefix:name="value", using the template object's string form;
 * an empty prefix gets no colon.
 */
void printAttributes(PrintWriter out) {
    if(this.attrPrefixVec != null){
      int k = attrPrefixVec.size();

        for(int i=0;i < k;i++){
            String prefix = (String)attrPrefixVec.elementAt(i);
            if(prefix != "")
                prefix = prefix +":";

            out.print(" "+prefix+attrLocalNameVec.elementAt(i)+"=\""+attrValueVec.elementAt(i)+"\"");
       }
    }
}

private QxName qxname;
/**
 * These four vectors are parallel: index i describes one attribute.
 */
private FastVector attrPrefixVec;
private FastVector attrLocalNameVec;
private FastVector attrNamespaceVec;
private FastVector attrValueVec;

/**
 * Declared prefixes, with an empty string for the default namespace, aligned with the URIs in
 * nsValVec.
 */
private FastVector nsKeyVec;
private FastVector nsValVec;

private String oraOutputName;
private AttrValueTmpl oraOutputHrefVal;
/**
 * Resolved in finalizeXSLNode from oraOutputName and used as the serialisation settings in
 * processOraOutput.
 */
private XSLOutput oraXSLOutput;

private XSLExtensionElement extElem;
/**
 * True once the extension class fails to load; processAction then runs the children as fallback.
 */
private boolean extelemerr = false;
private NSName qn4type;
}
