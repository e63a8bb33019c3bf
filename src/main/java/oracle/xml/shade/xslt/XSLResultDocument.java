/*
 * Implements the result-document instruction. At parse time, attributes are stored either as raw
 * values or as attribute value templates; at run time, processAction wraps process with debugger
 * hooks. When href is absent or empty, process writes the children to the current output.
 * Otherwise it creates the resolved file, takes the output definition selected by format,
 * overrides it through processAttributes, and routes the children through a new event handler
 * bound to that file. Whenever the handler is replaced, the previous one is put back in a finally
 * block.
 */
package oracle.xml.shade.xslt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;

class XSLResultDocument extends XSLNode implements XSLConstants {

/**
 * Marks the node as a template instruction so it is executed like other instructions in a template
 * body.
 */
XSLResultDocument(XSLStylesheet xss) throws XSLException {
    super(xss);
    this.elementType = INST_TEMPLATE;
}

/**
 * The context base URL and default collation are set before process runs, so href and child
 * evaluation see this node's settings.
 */
public void processAction(XSLTContext tc)
    throws XSLException, XQException {
    if (tc.isInDebugMode())
        addJDWPDataBefore(tc, this, "result-document", "", (byte)-1);
    setContextBaseURL(tc);
    setDefaultCollation(tc);
    if (tc.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventBeforeExe(tc, this, "xsl:result-document");
    }
    if (parent instanceof XSLVariable || parent instanceof XSLAttribute
       || parent instanceof XSLMiscElements || parent instanceof XSLFunction) {
    }
    process(tc);
    if (tc.getOSBDebugMode()) {
        fireOSBDebuggerTraceEventAfterExe(tc, this, "xsl:result-document");
    }
    if (tc.isInDebugMode())
        addJDWPDataAfter(this, "result-document", "", (byte)-1, null);
}

/**
 * Names are compared with ==, so a match requires the interned strings the parser supplies. Only
 * attributes with an empty namespace are recognised, and every attribute is still passed to the
 * superclass. format and type become QNames at once, the cdata and character-map lists stay raw
 * (the latter trimmed), and all others become templates evaluated on each run.
 */
public void setAttribute(String uri, String prefix, String localName, String value)
    throws XSLException, XQException {
    if (uri == "") {
        if (localName == "format") format = resolveQname(value);
        else if (localName == "type") qn4type = resolveQname(value);
        else if (localName == "href") hrefavt = new AttrValueTmpl(value, this);
        else if (localName == "method") methodavt = new AttrValueTmpl(value, this);
        else if (localName == "cdata-section-elements")
            cdataSecElemQNameList = value;
        else if (localName == "doctype-public")
            doctypepubavt = new AttrValueTmpl(value, this);
        else if (localName == "doctype-system")
            doctypesysavt = new AttrValueTmpl(value, this);
        else if (localName == "encoding") encodingavt = new AttrValueTmpl(value, this);
        else if (localName == "escape-uri-attributes")
            eua_avt = new AttrValueTmpl(value, this);
        else if (localName == "include-content-type")
            ict_avt = new AttrValueTmpl(value, this);
        else if (localName == "indent") indentavt = new AttrValueTmpl(value, this);
        else if (localName == "media-type") mediatypeavt = new AttrValueTmpl(value, this);
        else if (localName == "omit-xml-declaration")
            omitxmldecavt = new AttrValueTmpl(value, this);
        else if (localName == "standalone") standaloneavt = new AttrValueTmpl(value, this);
        else if (localName == "byte-order-mark") bomavt = new AttrValueTmpl(value, this);
        else if (localName == OUTPUT_VERSION)
            outversionavt = new AttrValueTmpl(value, this);
        else if (localName == "use-character-maps") ucmlist = value.trim();
        else if (localName == "normalization-form")
            normalizationformavt = new AttrValueTmpl(value, this);
    }
    super.setAttribute(uri, prefix, localName, value);
}

/**
 * Each template that was set is evaluated against tc and written onto xo, overriding the output
 * definition's value. Yes/no attributes go through XMLUtil.checkYesNo, which reports bad values to
 * the stylesheet error handler. The evaluated strings are also kept in fields, so they hold the
 * latest run's values.
 */
private void processAttributes(XSLOutput xo, XSLTContext tc)
    throws XSLException, XQException {
    if (methodavt != null) {
        method = methodavt.getValue(tc);
        xo.setMethod(method);
    }
    if (cdataSecElemQNameList != null) {
        // The element list from this attribute is processed together with the list xo already
        // holds, and the result replaces it.
        xo.setCdataSectionElements(
            xo.processCdataSectionElement( xo.getCdataSectionElements(), xo, cdataSecElemQNameList));
    }
    if (doctypepubavt != null) {
        doctypepub = doctypepubavt.getValue(tc);
        xo.setDoctypePublic(doctypepub);
    }
    if (doctypesysavt != null) {
        doctypesys = doctypesysavt.getValue(tc);
        xo.setDoctypeSystem(doctypesys);
    }
    if (encodingavt != null) {
        encoding = encodingavt.getValue(tc);
        xo.setEncoding(encoding);
    }
    if (eua_avt != null) {
        eua = eua_avt.getValue(tc);
        xo.setEscapeURIAttributes(XMLUtil.checkYesNo(eua, xss.err));
    }

    if (ict_avt != null) {
        ict = ict_avt.getValue(tc);
        xo.setIncludeContentType(XMLUtil.checkYesNo(ict, xss.err));
    }

    if (indentavt != null) {
        indent = indentavt.getValue(tc);
        xo.setIndent(XMLUtil.checkYesNo(indent, xss.err));
    }

    if (mediatypeavt != null) {
        mediatype = mediatypeavt.getValue(tc);
        xo.setMediaType(mediatype);
    }
    if (omitxmldecavt != null) {
        omitxmldec = omitxmldecavt.getValue(tc);
        xo.setOmitXMLDecl(XMLUtil.checkYesNo(omitxmldec, xss.err));
    }
    if (standaloneavt != null) {
        standalone = standaloneavt.getValue(tc);
        xo.setStandalone(standalone);
    }
    if (outversionavt != null) {
        outversion = outversionavt.getValue(tc);
        xo.setVersion(outversion);
    }
    // An empty trimmed list is skipped; otherwise the named maps are merged with the maps xo
    // already calls before the character maps are built.
    if (ucmlist != null && ucmlist.length() > 0) {
        Vector usedList = xo.processUseCharacterMaps(ucmlist);
        xo.makeCharacterMaps(xo.mergeCharacterMaps(xo.calledUCM(), usedList));
    }
    if (normalizationformavt != null) {
        normalizationform = normalizationformavt.getValue(tc);
        xo.setNormalizationForm(normalizationform);
    }
    if (bomavt != null) {
        bom = bomavt.getValue(tc);
        xo.setBOM(XMLUtil.checkYesNo(bom, xss.err));
    }
}

/**
 * A null template and an evaluated empty string both mean there is no separate file; for example,
 * href="" sends the children to the caller's output.
 */
private void process(XSLTContext tc) throws XSLException, XQException {
    if (hrefavt == null) {
        href = null;
    } else {
        href = hrefavt.getValue(tc);
    }
    if(href == null || href.length()== 0){
        processChildren(tc);
        return;
    }
    XSLEventHandler oh = tc.getEventHandler();
    URL baseURL = tc.getBaseURL();
    try {
        // href is resolved against the base URL, and only the URL's file part is used as a path.
        // For example, base file:/out/main.xml with href a/b.xml gives /out/a/b.xml.
        URL url = new URL(baseURL, href);
        String filename = url.getFile();
        File xc = new File(filename);
        String fParentName = xc.getParent();
        // Missing parent directories are created before the stream is opened, because opening a
        // file in a missing directory fails.
        if (fParentName != null) {
            File fParent = new File(fParentName);
            if (!fParent.exists()) fParent.mkdirs();
        }
        // last, it will create the file. It is outside instead
        // of "if" block because 'href' should be a filename.
        FileOutputStream foutstream = new FileOutputStream(xc);
        // The output definition is looked up by the format QName, which is null when no format was
        // given. processAttributes runs before xo is handed to the print driver.
        XSLOutput xo = xss.getOutput2(format);
        processAttributes(xo, tc);
        XSLSAXPrintDriver  xs = new XSLSAXPrintDriver(foutstream, xo);
        XSLEventHandler nh = new XSLEventHandler(xs, xs, tc);
        // From here until the finally block, everything the children emit goes to the new file
        // instead of the caller's output.
        tc.setEventHandler(nh);
        processChildren(tc);
        // The driver is flushed before the stream is closed, so that buffered output reaches the
        // file.
        xs.flush();
        foutstream.close();
    } catch (MalformedURLException ex) {
        tc.getError().error1(1003, 1, href);
    } catch (FileNotFoundException ex1) {
        tc.getError().error1(1003, 1, href);
    } catch (IOException ex2) {
        tc.getError().error1(1003, 1, href);
    } finally {
        // Restoring the handler here means the caller's output continues correctly even when child
        // processing throws.
        tc.setEventHandler(oh);
    }
}

/**
 * A null format makes getOutput2 look up a definition with no name.
 */
private NSName format;
private NSName qn4type;
/**
 * Recomputed from hrefavt on each run; a null or empty value selects the no-file path.
 */
private String href;
private XSLNode.AttrValueTmpl hrefavt;
private String method;
private XSLNode.AttrValueTmpl methodavt;
private String cdataSecElemQNameList;
private String doctypepub;
private XSLNode.AttrValueTmpl doctypepubavt;
private String doctypesys;
private XSLNode.AttrValueTmpl doctypesysavt;
private String encoding;
private XSLNode.AttrValueTmpl encodingavt;
private String eua;
private XSLNode.AttrValueTmpl eua_avt;
private String ict;
private XSLNode.AttrValueTmpl ict_avt;
private String indent;
private XSLNode.AttrValueTmpl indentavt;
private String mediatype;
private XSLNode.AttrValueTmpl mediatypeavt;
private String omitxmldec;
private XSLNode.AttrValueTmpl omitxmldecavt;
private String standalone;
private XSLNode.AttrValueTmpl standaloneavt;
private String outversion;
private XSLNode.AttrValueTmpl outversionavt;
private String ucmlist;
private String normalizationform;
private XSLNode.AttrValueTmpl normalizationformavt;
private String bom;
private XSLNode.AttrValueTmpl bomavt;
private static final String OUTPUT_VERSION = "output-version";
}
