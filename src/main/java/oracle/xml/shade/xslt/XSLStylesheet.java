package oracle.xml.shade.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.shade.transform.Templates;
import javax.xml.shade.transform.Transformer;
import javax.xml.shade.xpath.XPathFunctionResolver;

import oracle.xml.shade.jaxp.JXTransformer;
import oracle.xml.shade.jdwp.XSLDebugProp;
import oracle.xml.shade.jdwp.XSLJDWPClassPrepareEvent;
import oracle.xml.shade.jdwp.XSLJDWPDebugger;
import oracle.xml.shade.jdwp.XSLJDWPEventManager;
import oracle.xml.shade.jdwp.XSLJDWPEventRequestGroup;
import oracle.xml.shade.jdwp.XSLJDWPEventRequestManager;
import oracle.xml.shade.jdwp.XSLJDWPEventValue;
import oracle.xml.shade.jdwp.XSLJDWPMethod;
import oracle.xml.shade.jdwp.XSLJDWPObjectReference;
import oracle.xml.shade.jdwp.XSLJDWPOutQueue;
import oracle.xml.shade.jdwp.XSLJDWPReferenceType;
import oracle.xml.shade.jdwp.XSLJDWPStackFrame;
import oracle.xml.shade.jdwp.XSLJDWPThreadDeathEvent;
import oracle.xml.shade.jdwp.XSLJDWPThreadReference;
import oracle.xml.shade.jdwp.XSLJDWPThreadStartEvent;
import oracle.xml.shade.jdwp.XSLJDWPUtil;
import oracle.xml.shade.jdwp.XSLJDWPVirtualMachine;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDeclPI;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLText;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLError;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xpath.JXPathContext;
import oracle.xml.shade.xpath.XMLPathTable;
import oracle.xml.shade.xpath.XPathException;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.functions.OXMLFunction;

import org.xml.shade.sax.ContentHandler;

// xsl:stylesheet
public class XSLStylesheet extends XSLNode implements XSLConstants, Templates {

	public XSLStylesheet() throws XSLException {
		init();
		this.elementType = TOP_LEVEL;
		this.namespace = "http://www.w3.org/1999/XSL/Transform";
		this.localName = "stylesheet";
		dbgProp = new XSLDebugProp();  
	}

	public XSLStylesheet(XSLExprBase exp) throws XSLException {
		varNamesVec = new FastVector(16);
		varNamespace = new FastVector(16);
		varVec = new FastVector(16);
	}

	public XSLStylesheet(XMLDocument xmlDoc, URL baseURL) throws XSLException {
		this();
		XSLProcessor xslProcessor = new XSLProcessor();
		XSLBuilder xslBuilder = new XSLBuilder(this);
		xslProcessor.xslBuilder = xslBuilder;
		xslProcessor.setBaseURL(baseURL);
		xslProcessor.newXSLStylesheet(xmlDoc);
		dbgProp = new XSLDebugProp();
	}

	public XSLStylesheet(InputStream inputStream, URL baseURL)
			throws XSLException {
		this();
		XSLProcessor xslProcessor = new XSLProcessor();
		XSLBuilder xslBuilder = new XSLBuilder(this);
		xslProcessor.xslBuilder = xslBuilder;
		xslProcessor.setBaseURL(baseURL);
		xslProcessor.newXSLStylesheet(inputStream);
		dbgProp = new XSLDebugProp();
	}

	public XSLStylesheet(URL docURL, URL baseURL) throws XSLException {
		this();
		XSLProcessor xslProcessor = new XSLProcessor();
		XSLBuilder xslBuilder = new XSLBuilder(this);
		xslProcessor.xslBuilder = xslBuilder;
		xslProcessor.setBaseURL(baseURL);
		xslProcessor.newXSLStylesheet(docURL);
		dbgProp = new XSLDebugProp();
	}

	public XSLStylesheet(Reader reader, URL baseURL) throws XSLException {
		this();
		XSLProcessor xslProcessor = new XSLProcessor();
		XSLBuilder xslBuilder = new XSLBuilder(this);
		xslProcessor.xslBuilder = xslBuilder;
		xslProcessor.setBaseURL(baseURL);
		xslProcessor.newXSLStylesheet(reader);
	}

	void setFunctionResolver(XPathFunctionResolver functionResolver) {
		jxpathctx = new JXPathContext(null, functionResolver);
	}

	public OXMLFunction getFunction(String nsuri, String localname, int arity) {
		if (jxpathctx != null)
			return jxpathctx.getFunction(nsuri, localname, arity);
		else return null;
	}

	void setXMLPathTable(XMLPathTable pt) {
		pathtable = pt;
	}

	public XMLPathTable getXMLPathTable() {
		return pathtable;
	}

	@Override
	void endContent() throws XSLException, XQException {
		if (children == null)
		{
			return;
		}
		int childrenCount = children.size();

		output.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
		this.topLevelStylesheetRoot = (XSLNode) children.elementAt(0);
		for (int i = 0; i < childrenCount; i++) {
			XSLNode thisChild = (XSLNode) children.elementAt(i);
			FastVector childs = thisChild.children;
			if (childs != null) {
				int Count = childs.size();
				for (int j = 0; j < Count; j++) {
					XSLNode elem = (XSLNode) childs.elementAt(j);
					String uri = elem.getURI();
					String name = elem.getLocalName();
					if (uri == "http://www.w3.org/1999/XSL/Transform") {
						if (name == "template") {
							XSLTemplate templ = (XSLTemplate) elem;
							addTemplate(templ);
						} else if (name == "variable" || name == "param") {
							XSLVariable var = (XSLVariable) elem;
							addVariable(var);
						} else if (name == "attribute-set") {
							XSLAttributeSet attributeSet = (XSLAttributeSet) elem;
							addAttributeSet(attributeSet);
						} else if (name == "key") {
							XSLKey key = (XSLKey) elem;
							addKey(key);
						} else if (name == "strip-space"
								|| name == "preserve-space") {
							XSLSpaceElem spaceElem = (XSLSpaceElem) elem;
							addSpaceElem(spaceElem);
						} else if (name == "output") {
							XSLOutput xslOutput = (XSLOutput) elem;
							addOutput(xslOutput);
						} else if (name == "namespace-alias") {
							String sPrefix = elem.getAttribute("",
									"stylesheet-prefix");
							String rPrefix = elem.getAttribute("",
									"result-prefix");
							addNamespaceAlias(sPrefix, rPrefix,
									(NSResolver) children.elementAt(i));
						} else if (name == "decimal-format") {
							if (version == 10) {
								addDecimalFormat(elem);
							} else if (version == 20) {
								addDecimalFormatV20(elem);
							}
						}

					} else if (uri == "http://www.oracle.com/XSL/Transform/java") {
						if (name == "output") {
							XSLOutput xslOutput = (XSLOutput) elem;
							addOutput(xslOutput);
						} else if (name == "extlib") {
							addExtLib(elem);
						}
					}
				}
			}
		}
		// for xsl2 only
		if (version == 20) {
			finalizeDecimalFormatV20();
		}
		finalizeXSLNode();

		// builtin templates for elements, text and other nodes
		addBuiltInTemplate();

		// for JDWP
		jdwpStatus = 7;

		flushErrors(err);
	}

	public String getOutputMediaType() {
		return output.getMediaType();
	}

	public XMLStreamFilter getSpaceFilter() {
		if (spaceElems == null) {
			return null;
		}
		// create a white space filter on the fly
		XMLStreamFilter f = new XMLStreamFilter();
		f.setWSProperty(spaceElems);
		return f;
	}

	public String getOutputEncoding() {
		return output.getEncoding();
	}

	// for jaxp params
	public void removeParam(String qName) throws XSLException {
		if (params == null)
			return;
		String prefix = "";
		String uri = "";
		String localName = XMLUtil.getLocalName(qName);
		String prefixName = XMLUtil.getPrefix(qName);
		if (prefixName != "") {
			uri = topLevelStylesheetRoot
					.resolveNamespacePrefix(prefixName);
			if (uri == null)
				uri = "";
		}
		NSName nsname = new NSNameImpl(prefixName, localName, uri);
		params.remove(nsname);
	}

	// for jaxp params
	public void resetParams() throws XSLException {
		if (params != null) {
			params.clear();
		}
	}

	// for jaxp params
	public void setParam(String qName, String param) throws XSLException {
		String prefix = "";
		String uri = "";
		String localName = XMLUtil.getLocalName(qName);
		String prefixName = XMLUtil.getPrefix(qName);
		if (prefixName != "") {
			uri = topLevelStylesheetRoot
					.resolveNamespacePrefix(prefixName);
			if (uri == null)
				uri = "";
		}
		NSName nsname = new NSNameImpl(prefixName, localName, uri);
		if (params == null) {
			params = new Hashtable(20);
		}
		params.put(nsname, param);

	}

	void init() throws XSLException {
		namedTemplates = new HashMap(20);
		attributeSets = new HashMap(20);
		keyHashtable = new HashMap(20);
		decimalFormats = new HashMap(20);
		namespaceAliasHashtable = new HashMap(20);
		outputSet = new HashMap(20);
		outputSet2 = new HashMap(20);
		varList = new FastVector(5);
		spaceElems = new FastVector(5);
		imports = new FastVector(5);
		output = new XSLOutput(this);
		varNamesVec = new FastVector(16);
		varNamespace = new FastVector(16);
		varVec = new FastVector(16);
		variableTables = new Stack();
		lineTables = new Stack();
		classMethodParams = new Hashtable();
		glbLineTable = new Stack();
		glbVarTable = new Stack();
		classID2methodID = new Hashtable[5];
		classID2methodName = new Hashtable[5];
		jdwpMethod = new XSLJDWPMethod();
		jdwpTR = new XSLJDWPThreadReference();
		frames = new LinkedList();
		frameParams = new LinkedList();
		frameValues = new LinkedList();
		jdwpRT = new XSLJDWPReferenceType();
		jdwpVM = new XSLJDWPVirtualMachine();
		jdwpStatus = 1;
		jdwpEventManager = new XSLJDWPEventManager(this);

		try {
			schema = new XMLSchema();
		} catch (XSDException e) {
			throw new XSLException(e.getMessage());
		}
	}

	public void execute(XSLTContext xslTContext) throws XSLException {
			try {
				execute(xslTContext, params);
			} catch (XQException xqe) {
				Exception xe = xqe.getException();
				if (xe != null && xe instanceof XSLException) {
					throw (XSLException) xe;
				} else
					throw new XSLException(xqe.getMessage());
			}
	}

	void execute(XSLTContext xslTContext, Hashtable params) throws XSLException, XQException{
		XMLElement contextNode = (XMLElement) xslTContext.getJDWPContextNode();
		err = xslTContext.getError();
		if(hasLastFN) xslTContext.setStreaming(false);

		this.setContextBaseURL(xslTContext);
		try {
			if (xslTContext.getOSBDebugMode()) {
				fireOSBDebuggerTraceEventBeforeExe(xslTContext, this,
						"xsl:stylesheet");
			}
			xslTContext.setSpaceInfo(spaceElems);
			processVariables(xslTContext, params);
			XSLTemplate templ = getMatchingTemplate(contextNode, new NSNameImpl(), xslTContext);
			templ.setParams(null, xslTContext);
			templ.processAction(xslTContext);
			if (xslTContext.getOSBDebugMode()) {
				fireOSBDebuggerTraceEventAfterExe(xslTContext, this,
						"xsl:stylesheet");
			}
		} catch (XPathException xpe) {
			err.setException(xpe);
			err.error(xpe.errId, 1, xpe.errParams);
			return;
		} catch (XQException xqe) {
			Exception xe = xqe.getException();
			if (xe != null && xe instanceof XPathException) {
				err.setException(xe);
				err.error(((XPathException) xe).errId, 1,
							((XPathException) xe).errParams);
				return;																							
			} else {
				err.setException(xqe);
				String errCode = XMLError.getXPathErrorID(xqe.getErrorCode());
				if (errCode == null)
					err.error0(23002, 1);
				else
					err.error0(Integer.parseInt(errCode), 1);
				return;
			}
		} finally {
			flushErrors(err);
		}

	}

	void executeDebug(XSLTContext xslTContext, ContentHandler contentHandler) throws XSLException, XQException {
		executeDebug(xslTContext, params, contentHandler);
	}

	void executeDebug(XSLTContext xslTContext, Hashtable params, ContentHandler contentHandler) throws XSLException, XQException {
		initializeDebug(xslTContext);
		XMLElement contextNode = (XMLElement) xslTContext.getJDWPContextNode();
		err = xslTContext.getError();
		String errmsg = null;
		try {
			xslTContext.setSpaceInfo(spaceElems);
			while (waitMode()) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException ie) {
				}
			}
			
			// for JDWP 
			errmsg = getJDWPErrorMesg();
			if (errmsg != null)
				return;

			//Append event ClassPrepare
			XSLJDWPEventValue eventValue = reportInitialClassPrepareEvent();
			if( eventValue != null && eventValue.getSuspendPolicy() == 2) {
				while (waitMode()) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException ie) {
					}
				}
			}

			//Append event ThreadStart
			XSLJDWPThreadStartEvent threadstartEvent = reportInitialThreadStartEvent();
			if(threadstartEvent != null) {
				XSLJDWPEventValue tSEventValue = new XSLJDWPEventValue(threadstartEvent, this);
				if(tSEventValue.getSuspendPolicy() == 2) {
					while (waitMode()) {
						try {
							Thread.sleep(30);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
			
			addJDWPDataBefore(xslTContext, this, this, "xsl:stylesheet",
					"none (top declarations)", (byte) 10);
			processVariables(xslTContext, params);

			XSLTemplate templ = getMatchingTemplate(contextNode, new NSNameImpl(),
					xslTContext);
			templ.setParams(null, xslTContext);
			templ.processAction(xslTContext);
			addJDWPDataAfter(this, (byte) 9, null);
		} catch (XPathException xpe) {
			err.setException(xpe);
			err.error(xpe.errId, 1, xpe.errParams);
			return;
		} finally {
			flushErrors(err);
			if(errmsg == null) {
				XSLJDWPThreadDeathEvent threaddeathEvent = reportThreadDeathEvent();
				if(threaddeathEvent != null) {
					XSLJDWPEventValue tDEventValue = new XSLJDWPEventValue(threaddeathEvent, this);
					XSLJDWPUtil.printTrace(dbgProp, "Thread Death occured");
					if(tDEventValue.getSuspendPolicy() == 2) {
						while (waitMode()) {
							try {
								Thread.sleep(30);
							} catch (InterruptedException ie) {
							}
						}
					}
				}

				new XSLJDWPEventValue((byte) 99, this);
				XSLJDWPUtil.printTrace(dbgProp, "VM Death occured");
			}
		}
	}

	private XSLJDWPEventValue reportInitialClassPrepareEvent() {
		XSLJDWPEventRequestManager eventRequestManager = jdwpDebugger.getEventRequestManager();
		int size = eventRequestManager.size();
		int requestID;
		for(int i = 0; i < size; i ++) {
			XSLJDWPEventRequestGroup requestGroup = (XSLJDWPEventRequestGroup) eventRequestManager.get(i);
			if(requestGroup.getEventKind() == 8 && requestGroup.getModifiers() == 0) {
				
				String inDoc = null;
				String scURL = null;
				String inPack = null;
				Hashtable classes = jdwpVM.getAllClassesByID();
				Enumeration classEnum = classes.keys();
				XSLJDWPEventValue rval = null;
				while(classEnum.hasMoreElements()) {
					try { //classURL
						scURL = (String) classes.get((Integer)classEnum.nextElement());
						inPack = XSLJDWPUtil.getClassName( new URL(scURL));
					}
					catch(Exception e) {
						inPack = scURL;
					}

					requestID = requestGroup.getRequestID();

					XSLJDWPClassPrepareEvent clPrepEvent = new XSLJDWPClassPrepareEvent(this, requestID, inPack, scURL);
					if (clPrepEvent != null) {
						rval = new XSLJDWPEventValue(clPrepEvent, this);
					}
				}
				return rval;
			}
		}
		return null;
	}

	XSLJDWPThreadStartEvent reportInitialThreadStartEvent() {
		XSLJDWPEventRequestManager eventRequestManager = jdwpDebugger.getEventRequestManager();
		int size = eventRequestManager.size();
		for(int i = 0; i < size; i ++) {
			XSLJDWPEventRequestGroup requestGroup = (XSLJDWPEventRequestGroup) eventRequestManager.get(i);
			if(requestGroup.getEventKind() == 6 && requestGroup.getModifiers() == 0) {
				int requestID = requestGroup.getRequestID();

				return new XSLJDWPThreadStartEvent(requestID);
			}
		}
		return null;
	}

	private XSLJDWPThreadDeathEvent reportThreadDeathEvent() {
		XSLJDWPEventRequestManager eventRequestManager = jdwpDebugger.getEventRequestManager();
		int size = eventRequestManager.size();
		for(int i = 0; i < size; i ++) {
			XSLJDWPEventRequestGroup requestGroup = (XSLJDWPEventRequestGroup) eventRequestManager.get(i);
			if(requestGroup.getEventKind() == 7 && requestGroup.getModifiers() == 0) {
				int requestID = requestGroup.getRequestID();

				return new XSLJDWPThreadDeathEvent(requestID);
			}
		}
		return null;
	}

	public void fireVMSTART() {
		new XSLJDWPEventValue((byte) 90, this);
	}

	public synchronized void suspendDebugger(boolean suspend) {
		if(suspend) incrSuspendCount();
		else decrSuspendCount();
	}

	public boolean waitMode() {
		if (!jdwpDebugger.getDispose() && getSuspendCount() > 0)
			return true;
		else
			return false;
	}

	String getJDWPErrorMesg() {
		return jdwpErrMesg;
	}

	public void setJDWPErrorMesg(String errmsg) {
		jdwpErrMesg = errmsg;
	}

	void addBuiltInTemplate() throws XSLException, XQException {
		// -- Default Element Template --
		builtinElementTemplate = new XSLTemplate(this);
		builtinElementTemplate.setCompatibilityFlags(version, bkwdCompFlag,
				fwdCompFlag);
		builtinElementTemplate.setAttribute("", "", "match", "*|/");
		builtinElementTemplate.isBuiltInElementTemplate = true;

		// Apply-templates instruction to be added to the default element
		// template
		XSLApplyTemplates applyTemplates = new XSLApplyTemplates(this);
		applyTemplates.setCompatibilityFlags(version, bkwdCompFlag,
				fwdCompFlag);
		applyTemplates.startContent();
		applyTemplates.endContent();

		builtinElementTemplate.startContent();
		builtinElementTemplate.appendChild(applyTemplates);
		builtinElementTemplate.endContent();

		// -- Default Text Template --
		builtinTextTemplate = new XSLTemplate(this);
		builtinTextTemplate.setCompatibilityFlags(version, bkwdCompFlag,
				fwdCompFlag);
		builtinTextTemplate.setAttribute("", "", "match", "text()|@*");

		XSLValueOf valueOf = new XSLValueOf(this);
		valueOf.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
		valueOf.setAttribute("", "", "select", ".");
		valueOf.startContent();
		valueOf.endContent();

		builtinTextTemplate.startContent();
		builtinTextTemplate.appendChild(valueOf);
		builtinTextTemplate.endContent();

		// default template for pi and other nodes
		builtinNullTemplate = new XSLTemplate(this);
		builtinNullTemplate.setCompatibilityFlags(version, bkwdCompFlag,
				fwdCompFlag);
		builtinNullTemplate.setAttribute("", "", "match", "node()");
		builtinNullTemplate.startContent();
		builtinNullTemplate.endContent();
	}

	void addKey(XSLKey key) throws XSLException {

		if (keyHashtable == null) {
			keyHashtable = new HashMap(20);
		}
		// keys with the same name are chained
		XSLKey last = (XSLKey) keyHashtable.get(key.getName());
		if (last != null) {
			key.setNextKey(last);
		}
		keyHashtable.put(key.getName(), key);
	}

	void processVariables(XSLTContext xslTContext, Hashtable params) throws XSLException, XQException {
		int size = varList.size();

		Object out_q = null;
		XSLTDebuggerTraceEventVars varEvent = null;
		if (size == 0) {
			getFrames().clear();
			getFrameValues().clear();
			getFrameParams().clear();
			return;
		}
		for (int i = 0; i < size; i++) {
			XSLVariable var = (XSLVariable) varList.elementAt(i);
			NSName nsname = var.getName();
			
			if (params != null && var.getLocalName() == "param") {
				Object newValue = null;
				if (params != null)
					newValue = params.get(nsname);
				if (newValue != null) {
					OXMLSequence sequence;
					if (newValue instanceof String) {
						XSLExprBase exp;
						exp = XSLExprBase.createExpression((String) newValue,
								topLevelStylesheetRoot, this);
						sequence = xslTContext.pushExprValue();
						exp.evaluate(xslTContext);
						XPathSequence.concatSequence(sequence,
								xslTContext.popExprValue());
					} else if (newValue instanceof StringBuffer) {
						sequence = xslTContext.pushExprValue();
						XPathSequence.setStringValue(sequence,
								newValue.toString());
					} else if (newValue instanceof XMLDocument) {
						sequence = xslTContext.pushExprValue();
						XPathSequence.addNode(sequence, (XMLDocument) newValue);
					} else {
						sequence = xslTContext.pushExprValue();
						XPathSequence.setExtensionValue(sequence,
								newValue);
					}
					xslTContext.setGlobalVariable(nsname, sequence);

					// Output debugger trace event
					if (xslTContext.getOSBDebugMode()) {
						add2OSBDebugAttrs(xslTContext, "name", var.getName());
						varEvent = new XSLTDebuggerTraceEventVars(var, true);
						xslTContext.pushOSBDebugVar(varEvent);
						fireOSBDebuggerTraceEventBeforeExe(xslTContext, var,
								"xsl:" + var.localName);
						add2OSBDebugAttrs(xslTContext, "value", sequence);
						varEvent.setValue(sequence);
						fireOSBDebuggerTraceEventAfterExe(xslTContext, var,
								"xsl:" + var.localName);
					}

					continue;
				}
			}

			// for JDWP
			if (xslTContext.isInDebugMode()) {
				addJDWPDataBefore(xslTContext, this, var, "variable",
						nsname.getExpandedName(),
						(byte) -1);
			}
			if (xslTContext.getOSBDebugMode()) {
				add2OSBDebugAttrs(xslTContext, "name", var.getName());
				varEvent = new XSLTDebuggerTraceEventVars(var, true);
				xslTContext.pushOSBDebugVar(varEvent);
				fireOSBDebuggerTraceEventBeforeExe(xslTContext, var,
						"xsl:" + var.localName);
			}

			XPathSequence sequence = var.getValue(xslTContext);
			// for JDWP
			if (xslTContext.isInDebugMode()) {
				int fSize = frames.size();
				if (fSize > 0)
					((LinkedList) frameValues.get(fSize - 1)).add(sequence);
				addJDWPDataAfter(var, (byte) -1, null);
			}
			if (xslTContext.getOSBDebugMode()) {
				add2OSBDebugAttrs(xslTContext, "value", sequence);
				varEvent.setValue(sequence);
				fireOSBDebuggerTraceEventAfterExe(xslTContext, var,
						"xsl:" + var.localName);
			}
			xslTContext.setGlobalVariable(nsname, sequence);
		}
	}

	void addNamespaceAlias(String stylesheetPrefix, String resultPrefix,
			NSResolver namespaceResolver) {
		String stylesheetURI = namespaceResolver
				.resolveNamespacePrefix(stylesheetPrefix);                                                         
		String resultURI = namespaceResolver
				.resolveNamespacePrefix(resultPrefix);
		if (stylesheetURI == null || resultURI == null) {
			return;
		}
		// duplicates not checked
		namespaceAliasHashtable.put(stylesheetURI, resultURI);
	}

	String getNamespaceAlias(String stylesheetURI) {
		// returns null if alias not found
		return (String) namespaceAliasHashtable.get(stylesheetURI);
	}

	FastVector textTemplates = new FastVector();

	HashMap elemTemplates = new HashMap(); // <String, FastVector> key is for
											// localName

	FastVector otherElemTmpl = new FastVector();

	FastVector otherTemplates = new FastVector();

	FastVector allElemTmplVector = new FastVector();

	FastVector allTmplVector = new FastVector();

	FastVector baseElemVector = new FastVector(); // base elements templates

	boolean initVector = false;

	XMLPathTable pathtable;

	XSLBuilder xslbuilder;

	void initializeVectors() {
		initVector = true;
		allElemTmplVector.addElement(otherElemTmpl);
		allTmplVector.addElement(otherElemTmpl);
		allTmplVector.addElement(textTemplates);
		allTmplVector.addElement(otherTemplates);
	}

	/**
	 * Stores templates by their anchor node type (element, text, others) to
	 * support fast search.
	 */
	XSLTemplate[] templates = new XSLTemplate[5]; // Maintain all templates in a

	// linear array
	int numTempl = 0, templSize = 5, importLevel = 0, currentTmpl = -1;

	XSLTemplate builtinElementTemplate;

	XSLTemplate builtinTextTemplate;

	XSLTemplate builtinNullTemplate;

	Stack nodeListStack;

	HashMap namedTemplates;

	HashMap attributeSets;

	FastVector imports;

	void addTemplate(XSLTemplate templ) throws XSLException {
		if (!initVector)
			initializeVectors();
		if (templSize <= numTempl) {
			XSLTemplate[] temp = new XSLTemplate[templSize * 2];
			for (int i = 0; i < templSize; i++)
				temp[i] = templates[i];
			templSize *= 2;
			templates = temp;
		}
		templ.index = numTempl;
		templates[numTempl++] = templ;
		switch (templ.anchorNodeType) {
		case -1: {
			baseElemVector.addElement(templ);
			for (int i = 0, size = allTmplVector.size(); i < size; i++)
				((FastVector) allTmplVector.elementAt(i)).addElement(templ);
			break;
		}

		case 1: {
			if (templ.anchorNodeLocalName != null) {
				FastVector v = (FastVector) elemTemplates
						.get(templ.anchorNodeLocalName);
				if (v == null) {
					v = new FastVector();
					int size = baseElemVector.size();
					for (int i = 0; i < size; i++)
						v.addElement(baseElemVector.elementAt(i));
					elemTemplates.put(templ.anchorNodeLocalName, v);
					allElemTmplVector.addElement(v);
					allTmplVector.addElement(v);
				}
				v.addElement(templ);
			} else { // put in otherElemTmpl looking for node test
				baseElemVector.addElement(templ);
				for (int i = 0, size = allElemTmplVector.size(); i < size; i++)
					((FastVector) allElemTmplVector.elementAt(i))
							.addElement(templ);
			}
			break;
		}
		case 3: {
			textTemplates.addElement(templ);
			break;
		}
		default: // other
			otherTemplates.addElement(templ);
		}
	}

	private boolean compareDecimalFormatSymbols(DecimalFormatSymbols dfs1,
			DecimalFormatSymbols dfs2) {
		if (dfs1.getDecimalSeparator() != dfs2.getDecimalSeparator())
			return false;
		if (dfs1.getGroupingSeparator() != dfs2.getGroupingSeparator())
			return false;
		if (!dfs1.getInfinity().equals(dfs2.getInfinity()))
			return false;
		if (dfs1.getMinusSign() != dfs2.getMinusSign())
			return false;
		if (!dfs1.getNaN().equals(dfs2.getNaN()))
			return false;
		if (dfs1.getPercent() != dfs2.getPercent())
			return false;
		if (dfs1.getPerMill() != dfs2.getPerMill())
			return false;
		if (dfs1.getZeroDigit() != dfs2.getZeroDigit())
			return false;
		if (dfs1.getDigit() != dfs2.getDigit())
			return false;
		if (dfs1.getPatternSeparator() != dfs2.getPatternSeparator())
			return false;
		return true;
	}

	private class dfstruct {
		dfstruct(int importpre) {
			init(importpre);
		}
		void init(int importpre) {
			for (int i = 0; i < COUNTS; i++)
				importprecedence[i] = importpre;
		}
		char decimalseparator = '\u0000'; // null
		char groupingseparator = '\u0000'; // null
		String infinity = null;
		char minussign = '\u0000'; // null
		String notanumber = null;
		char percent = '\u0000'; // null
		char permille = '\u0000'; // null
		char zerodigit = '\u0000'; // null
		char digit = '\u0000'; // null
		char patternseparator = '\u0000'; // null
		int[] importprecedence = new int[COUNTS];
		final static int COUNTS = 10; // list of elements below
		final static int DS = 0; //decimal-separator
		final static int GS = 1; // grouping-separator
		final static int IN = 2; // infinity
		final static int MS = 3; // minus-sign
		final static int NN = 4; // NaN
		final static int PC = 5; // percent
		final static int PM = 6; // permill
		final static int ZD = 7; // zero-digit
		final static int DG = 8; // digit
		final static int PS = 9; // pattern-separator
	}

	private void mergedUNIONnewer(dfstruct old_, dfstruct new_) {
		old_.decimalseparator = mergeChar(old_.decimalseparator,
				new_.decimalseparator, old_.importprecedence,
				new_.importprecedence, dfstruct.DS);
		old_.groupingseparator = mergeChar(old_.groupingseparator,
				new_.groupingseparator, old_.importprecedence,
				new_.importprecedence, dfstruct.GS);
		old_.minussign = mergeChar(old_.minussign, new_.minussign,
				old_.importprecedence, new_.importprecedence, dfstruct.MS);
		old_.percent = mergeChar(old_.percent, new_.percent,
				old_.importprecedence, new_.importprecedence, dfstruct.PC);
		old_.permille = mergeChar(old_.permille, new_.permille,
				old_.importprecedence, new_.importprecedence, dfstruct.PM);
		old_.zerodigit = mergeChar(old_.zerodigit, new_.zerodigit,
				old_.importprecedence, new_.importprecedence, dfstruct.ZD);
		old_.digit = mergeChar(old_.digit, new_.digit, old_.importprecedence,
				new_.importprecedence, dfstruct.DG);
		old_.patternseparator = mergeChar(old_.patternseparator,
				new_.patternseparator, old_.importprecedence,
				new_.importprecedence, dfstruct.PS);

		old_.infinity = mergeString(old_.infinity, new_.infinity,
				old_.importprecedence, new_.importprecedence, dfstruct.IN);
		old_.notanumber = mergeString(old_.notanumber, new_.notanumber,
				old_.importprecedence, new_.importprecedence, dfstruct.NN);
	}

	// '\uffff' marks a conflicting value at the same import precedence
	private char mergeChar(char old_, char new_, int[] oip, int[] nip, int index) {
		if (old_ == '\u0000' && new_ == '\u0000')
			return '\u0000';
		else if (old_ != '\u0000' && new_ == '\u0000')
			return old_;
		else if ((old_ == '\u0000' && new_ != '\u0000')
				|| (nip[index] < oip[index] && new_ != '\u0000')) {
			oip[index] = nip[index];
			return new_;
		} else if (old_ != '\u0000' && new_ != '\u0000' && old_ != new_
				&& oip[index] == nip[index])
			return '\uffff';
		else
			return old_;
	}

	// "" marks a conflicting value at the same import precedence
	private String mergeString(String old_, String new_, int[] oip, int[] nip,
			int index) {
		if (old_ == null && new_ == null)
			return null;
		else if (old_ != null && new_ == null)
			return old_;
		else if ((old_ == null && new_ != null)
				|| (nip[index] < oip[index] && new_ != null)) {
			oip[index] = nip[index];
			return new_;
		} else if (old_ != null && new_ != null && !old_.equals(new_)
				&& oip[index] == nip[index])
			return "";
		else
			return old_;
	}

	private void finalizeDecimalFormatV20() {
		Set set = decimalFormats.keySet();
		if (set == null || set.isEmpty())
			return;
		for (NSNameImpl key : (Set<NSNameImpl>) set) {
			dfstruct dfs = ((dfstruct) decimalFormats.get(key));
			DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
			if (dfs.decimalseparator == '\uffff')
				err.error2(1125, 1, "decimal-separator",
						"xsl:decimal-format");
			else if (dfs.decimalseparator == '\u0000')
				decimalFormatSymbols.setDecimalSeparator(".".charAt(0));
			else
				decimalFormatSymbols.setDecimalSeparator(dfs.decimalseparator);

			if (dfs.groupingseparator == '\uffff')
				err.error2(1125, 1, "grouping-separator",
						"xsl:decimal-format");
			else if (dfs.groupingseparator == '\u0000')
				decimalFormatSymbols.setGroupingSeparator(",".charAt(0));
			else
				decimalFormatSymbols.setGroupingSeparator(dfs.groupingseparator);

			if (dfs.minussign == '\uffff')
				err.error2(1125, 1, "minus-sign",
						"xsl:decimal-format");
			else if (dfs.minussign == '\u0000')
				decimalFormatSymbols.setMinusSign("-".charAt(0));
			else
				decimalFormatSymbols.setMinusSign(dfs.minussign);

			if (dfs.percent == '\uffff')
				err.error2(1125, 1, "percent", 
						"xsl:decimal-format");
			else if (dfs.percent == '\u0000')
				decimalFormatSymbols.setPercent("%".charAt(0));
			else
				decimalFormatSymbols.setPercent(dfs.percent);

			if (dfs.permille == '\uffff')
				err.error2(1125, 1, "per-mille", 
						"xsl:decimal-format");
			else if (dfs.permille == '\u0000')
				decimalFormatSymbols.setPerMill('\u2030');
			else
				decimalFormatSymbols.setPerMill(dfs.permille);

			if (dfs.zerodigit == '\uffff')
				err.error2(1125, 1, "zero-digit", 
						"xsl:decimal-format");
			else if (dfs.zerodigit == '\u0000') {
				decimalFormatSymbols.setZeroDigit("0".charAt(0));
			} else {
				char _zero = '0';
				boolean _zerobreak = false;
				switch (dfs.zerodigit) {
				case '0':
					break;
				case '\u0660':
				case '\u06f0':
				case '\u07c0':
				case '\u0966':
				case '\u09e6':
				case '\u0a66':
				case '\u0ae6':
				case '\u0b66':
				case '\u0be6':
				case '\u0c66':
				case '\u0ce6':
				case '\u0d66':
				case '\u0e50':
				case '\u0ed0':
				case '\u0f20':
				case '\u1040':
				case '\u17e0':
				case '\u1810':
				case '\u1946':
				case '\u19d0':
				case '\u1b50':
				case '\uff10':
					_zero = dfs.zerodigit;
					break;
				default:// Error
					_zerobreak = true;
					break;
				}
				if (_zerobreak) {
					char[] c = { dfs.zerodigit };
					String err_foc0002 = new String(c);
					err.error1(1126, 1, err_foc0002);
				} else if (_zero != '0') {
					char[] c = { dfs.zerodigit };
					String err_foc0003 = new String(c);
					err
							.error1(1127, 1,
									err_foc0003);
				} else
					decimalFormatSymbols.setZeroDigit(dfs.zerodigit);
			}

			if (dfs.digit == '\uffff')
				err.error2(1125, 1, "digit",
						"xsl:decimal-format");
			else if (dfs.digit == '\u0000')
				decimalFormatSymbols.setDigit("#".charAt(0));
			else
				decimalFormatSymbols.setDigit(dfs.digit);

			if (dfs.patternseparator == '\uffff')
				err.error2(1125, 1,
						"pattern-separator", "xsl:decimal-format");
			else if (dfs.patternseparator == '\u0000')
				decimalFormatSymbols.setPatternSeparator(";".charAt(0));
			else
				decimalFormatSymbols.setPatternSeparator(dfs.patternseparator);

			if (dfs.infinity == null)
				decimalFormatSymbols.setInfinity("Infinity");
			else if (dfs.infinity.equals(""))
				err.error2(1129, 1, "infinity",
						"xsl:decimal-format");
			else
				decimalFormatSymbols.setInfinity(dfs.infinity);

			if (dfs.notanumber == null)
				decimalFormatSymbols.setNaN("NaN");
			else if (dfs.notanumber.equals(""))
				err.error2(1129, 1, "NaN",
						"xsl:decimal-format");
			else
				decimalFormatSymbols.setNaN(dfs.notanumber);

			if (isValueUnique(decimalFormatSymbols.getDecimalSeparator(),
					decimalFormatSymbols.getGroupingSeparator(),
					decimalFormatSymbols.getPercent(),
					decimalFormatSymbols.getPerMill(),
					decimalFormatSymbols.getZeroDigit(),
					decimalFormatSymbols.getDigit(),
					decimalFormatSymbols.getPatternSeparator()))
				decimalFormats.put(key, decimalFormatSymbols);
			else
				err.error1(1128, 1, "xsl:decimal-format");
		}
	}

	private boolean isValueUnique(char DecimalSeparator,
			char GroupingSeparator, char Percent, char PerMill, char ZeroDigit,
			char Digit, char PatternSeparator) {
		if (DecimalSeparator != GroupingSeparator
				&& DecimalSeparator != Percent
				&& DecimalSeparator != PerMill
				&& DecimalSeparator != ZeroDigit
				&& DecimalSeparator != Digit
				&& DecimalSeparator != PatternSeparator
				&& GroupingSeparator != Percent
				&& GroupingSeparator != PerMill
				&& GroupingSeparator != ZeroDigit
				&& GroupingSeparator != Digit
				&& GroupingSeparator != PatternSeparator
				&& Percent != PerMill && Percent != ZeroDigit
				&& Percent != Digit && Percent != PatternSeparator
				&& PerMill != ZeroDigit && PerMill != Digit
				&& PerMill != PatternSeparator && ZeroDigit != Digit
				&& ZeroDigit != PatternSeparator && Digit != PatternSeparator)
			return true;
		else
			return false;
	}

	void addDecimalFormatV20(XSLNode node) throws XSLException {
		dfstruct xd = new dfstruct(node.xssImportPriority);
		NSName nsName = emptynsname;
		String decimalFormatName = node.getAttribute("", "name");
		if (decimalFormatName != null)
			nsName = node.resolveQname(decimalFormatName);

		dfstruct old_xd = (dfstruct) decimalFormats.get(nsName);
		if (old_xd == null)
			decimalFormats.put(nsName, xd);

		String decimalSeparator = node.getAttribute("", "decimal-separator");
		if (decimalSeparator != null) {
			if (decimalSeparator.length() != 1)
				err.error2(1030, 1,
						decimalSeparator, "decimal-separator");
			else
				xd.decimalseparator = decimalSeparator.charAt(0);
		}
 
		String groupSeparator = node.getAttribute("", "grouping-separator");
		if (groupSeparator != null) {
			if (groupSeparator.length() != 1)
				err.error2(1030, 1,
						groupSeparator, "grouping-separator");
			else
				xd.groupingseparator = groupSeparator.charAt(0);
		}

		String minusSign = node.getAttribute("", "minus-sign");
		if (minusSign != null) {
			if (minusSign.length() != 1)
				err.error2(1030, 1,
						minusSign, "minus-sign");
			else
				xd.minussign =minusSign.charAt(0);
		}

		String percent = node.getAttribute("", "percent");
		if (percent != null) {
			if (percent.length() != 1)
				err.error2(1030, 1,
						percent, "percent");
			else
				xd.percent =percent.charAt(0);
		}

		String perMill = null;
		perMill = node.getAttribute("", "per-mille");
		if (perMill != null) {
			if (perMill.length() != 1)
				err.error2(1030, 1,
						perMill, "per-mille");
			else
				xd.permille = perMill.charAt(0);
		}

		String zeroDigit = node.getAttribute("", "zero-digit");
		if (zeroDigit != null) {
			if (zeroDigit.length() != 1)
				err.error2(1030, 1,
						zeroDigit, "zero-digit");
			else
				xd.zerodigit = zeroDigit.charAt(0);
		}

		String digit = node.getAttribute("", "digit");
		if (digit != null) {
			if (digit.length() != 1)
				err.error2(1030, 1,
						digit, "digit");
			else
				xd.digit = digit.charAt(0);
		}

		String patternSepa = null;
		patternSepa = node.getAttribute("", "pattern-separator");
		if (patternSepa != null) {
			if (patternSepa.length() != 1)
				err.error2(1030, 1,
						patternSepa, "pattern-separator");
			else
				xd.patternseparator = patternSepa.charAt(0);
		}

		xd.infinity = node.getAttribute("", "infinity");
		xd.notanumber = node.getAttribute("", "NaN");
		if (old_xd != null)
			mergedUNIONnewer(old_xd, xd);

	}

	void addDecimalFormat(XSLNode node) throws XSLException {
		DecimalFormatSymbols df = new DecimalFormatSymbols();
		NSName nsName;
		String decimalFormatName;
		decimalFormatName = node.getAttribute("", "name");
		DecimalFormatSymbols old_df;
		if (decimalFormatName != null) {
			nsName = node.resolveQname(decimalFormatName);
			old_df = (DecimalFormatSymbols) decimalFormats.get(nsName);
			if (old_df == null)
				decimalFormats.put(nsName, df);
		} else {
			old_df = (DecimalFormatSymbols) decimalFormats
					.get(emptynsname);
			if (old_df == null)
				decimalFormats.put(emptynsname, df);
		}

		String decimalSeparator;
		decimalSeparator = node.getAttribute("", "decimal-separator");
		if (decimalSeparator == null)
			decimalSeparator = ".";
		else {
			if (decimalSeparator.length() != 1) {
				err.error2(1030, 1,
						decimalSeparator, "decimal-separator");
				decimalSeparator = ".";
			}
		}
		df.setDecimalSeparator(decimalSeparator.charAt(0));

		String groupSeparator;
		groupSeparator = node.getAttribute("", "grouping-separator");
		if (groupSeparator == null)
			groupSeparator = ",";
		else {
			if (groupSeparator.length() != 1) {
				err.error2(1030, 1,
						groupSeparator, "grouping-separator");
				groupSeparator = ",";
			}
		}
		df.setGroupingSeparator(groupSeparator.charAt(0));

		String infinity;
		infinity = node.getAttribute("", "infinity");
		if (infinity == null)
			infinity = "Infinity";
		df.setInfinity(infinity);

		String minusSign;
		minusSign = node.getAttribute("", "minus-sign");
		if (minusSign == null)
			minusSign = "-";
		else {
			if (minusSign.length() != 1) {
				err.error2(1030, 1,
						minusSign, "minus-sign");
				minusSign = "-";
			}
		}
		df.setMinusSign(minusSign.charAt(0));

		String notANum;
		notANum = node.getAttribute("", "NaN");
		if (notANum == null)
			notANum = "NaN";
		df.setNaN(notANum);

		String percent;
		percent = node.getAttribute("", "percent");
		if (percent == null)
			percent = "%";
		else {
			if (percent.length() != 1) {
				err.error2(1030, 1,
						percent, "percent");
				percent = "%";
			}
		}
		df.setPercent(percent.charAt(0));

		String perMill;
		perMill = node.getAttribute("", "per-mille");
		if (perMill == null)
			df.setPerMill('\u2030');
		else {
			if (perMill.length() != 1) {
				err.error2(1030, 1,
						perMill, "per-mille");
				df.setPerMill('\u2030');
			} else
				df.setPerMill(perMill.charAt(0));
		}

		String zeroDigit;
		zeroDigit = node.getAttribute("", "zero-digit");
		if (zeroDigit == null)
			zeroDigit = "0";
		else {
			if (zeroDigit.length() != 1) {
				err.error2(1030, 1,
						zeroDigit, "zero-digit");
				zeroDigit = "0";
			}
		}
		df.setZeroDigit(zeroDigit.charAt(0));

		String digit;
		digit = node.getAttribute("", "digit");
		if (digit == null)
			digit = "#";
		else {
			if (digit.length() != 1) {
				err.error2(1030, 1,
						digit, "digit");
				digit = "#";
			}
		}
		df.setDigit(digit.charAt(0));

		String patternSeparator;
		patternSeparator = node.getAttribute("", "pattern-separator");
		if (patternSeparator == null)
			patternSeparator = ";";
		else {
			if (patternSeparator.length() != 1) {
				err.error2(1030, 1,
						patternSeparator, "pattern-separator");
				patternSeparator = ";";
			}
		}
		df.setPatternSeparator(patternSeparator.charAt(0));

		if (old_df != null)
			// compare old and new
			if (!compareDecimalFormatSymbols(old_df, df))
				err.error0(1124, 1);
	}

	public DecimalFormatSymbols getDecimalFormat(NSNameImpl nsname) {
		DecimalFormatSymbols decimalFormat;
		decimalFormat = (DecimalFormatSymbols) decimalFormats.get(nsname);
		return decimalFormat;
	}

	DecimalFormatSymbols getDecimalFormat() {
		DecimalFormatSymbols decimalFormat = (DecimalFormatSymbols) decimalFormats
				.get(emptynsname); /* unnamed decimal format */
		return decimalFormat; // may be null
	}

	XSLKey getKey(NSName keyName) {
		return (XSLKey) keyHashtable.get(keyName);
	}

	void addSpaceElem(XSLSpaceElem spaceElem) throws XSLException {
		// we have to preserve the order of whitespace elements.
		if (spaceElems == null) {
			spaceElems = new FastVector(5);
		}
		spaceElems.addElement(spaceElem);
	}

	void addVariable(XSLVariable var) throws XSLException {
		int size = varList.size();
		NSName nsname = var.getName();

		// overrides if already declared
		for (int i = 0; i < size; i++) {
			XSLVariable tmp = (XSLVariable) varList.elementAt(i);
			NSName tmpnsname = tmp.getName();
			if (tmpnsname.equals(nsname)) {
				varList.setElementAt(var, i);
				return;
			}
		}
		varList.addElement(var);
	}

	public void pushVariable(String nsURI, String localName) {
		this.varNamesVec.addElement(localName);
		this.varNamespace.addElement(nsURI);
		
		varVec.addElement(null);
		
	}
	
	void pushVariable(XSLVariable var) {		
		pushVariable(var.getName().getNamespace(), var.getName().getLocalName() );
		this.varVec.setElementAt(var, this.varVec.size() - 1);
	}
		
	public void popVariable(int toPop)	{
		int size = this.varNamesVec.size() - toPop;
		this.varNamesVec.setSize(size);
		this.varNamespace.setSize(size);
		this.varVec.setSize(size);
	}
	
	// returns the distance from the top of the variable stack, or -2 if not found
	public int getVariableIndex(NSName varName)	{
		int index = -2;
		String localName = varName.getLocalName();
		String nsURI = varName.getNamespace();
		int size = this.varNamesVec.size();
		
		for (int i = size - 1; i >= 0; --i)	{
			if(	this.varNamesVec.elementAt(i).equals(localName) &&
				this.varNamespace.elementAt(i).equals(nsURI)	)	{
				index = size - i;
				break;
			}
		}
			
		return index;		
	}
	
	public XSLExprBase getVariableExpr(NSName varName, int idx)	{
		
		if (idx == -2)	{
			for (int i = 0; i< this.varList.size() ; ++i) {
				XSLVariable var = (XSLVariable) this.varList.elementAt(i);
				if(var.getName().equals(varName)) {
					return var.getExp();
				}
			}
			return null;
		}
		
		
		int size = this.varVec.size();
		XSLVariable var = (XSLVariable) this.varVec.elementAt(size - idx);
		if (null != var) return var.getExp();
		
		return null;
		
		
	}

	void addOutput(XSLOutput output) throws XSLException {
		boolean javaScript = false;
		javaScript = (output.getURI() == "http://www.oracle.com/XSL/Transform/java" ? true : false);
		String outputName = output.getAttribute("", "name");
		if (javaScript) {
			XSLOutput old_output = (XSLOutput) outputSet.get(outputName);
			if (old_output == null)
				outputSet.put(outputName,
						old_output = output);
			old_output.merge(output);
		} else {
			if (outputName == null || outputName.length() == 0) {
				this.output.merge(output);
			} else {
				NSName nsName = resolveQname(outputName);
				XSLOutput old_output = (XSLOutput) outputSet2.get(nsName);
				if (old_output == null)
					outputSet2.put(nsName,
							old_output = output);
				old_output.merge(output); // update output objects.
			}
		}
	}

	XSLOutput getOutput(String outputName) {
		return (XSLOutput) outputSet.get(outputName);
	}

	XSLOutput getOutput2(NSName outputName) {
		if (outputName == null)
			return output;
		else
			return (XSLOutput) outputSet2.get(outputName);
	}

	void addNamedTemplate(NSName name, XSLTemplate templ) throws XSLException {
		Object hashtablevalue;
		if ((hashtablevalue = namedTemplates.get(name)) == null) {
			namedTemplates.put(name, templ);
		} else if (hashtablevalue instanceof XSLTemplate) {
			Vector list = new Vector(5);
			list.insertElementAt(hashtablevalue, 0);
			list.insertElementAt(templ, 0);
			namedTemplates.put(name, list);
		} else {
			Vector list = (Vector) hashtablevalue;
			list.insertElementAt(templ, 0);
		}
	}

	void addAttributeSet(XSLAttributeSet attrSet) throws XSLException {
		XSLAttributeSet oldAttrSet;
		NSName name = attrSet.getName();
		if ((oldAttrSet = (XSLAttributeSet) attributeSets.get(name)) != null) {
			FastVector children = attrSet.children;
			int childrenCount = children.size();
			for (int i = 0; i < childrenCount; i++) {
				XSLNode child = (XSLNode) children.elementAt(i);
				oldAttrSet.appendChild(child);
			}
		} else {
			attributeSets.put(name, attrSet);
		}
	}

	XSLTemplate getNextMatchingTemplate(XSLTContext xslTContext)
			throws XSLException, XQException {
		XSLTemplate templs[] = normalizeTemplates(this.templates);
		templs = sortTemplates(templs);

		// find where the template is on the array
		XSLTemplate currentTemplate = this.templates[currentTmpl];
		
		int i;
		for (i = 0; i < templs.length; i++)
			if (currentTemplate == templs[i])
				break;
				
		XMLNode node = xslTContext.getContextNode();
		NSName modeName = this.templates[currentTmpl].getMode();
		float minPriority = -1000.0F;
		while (--i >= 0) {
			XSLTemplate templ = templs[i];
			XSLExprBase exp = templ.matchTemplate(node, modeName,
					minPriority, xslTContext);
			if (exp != null) {
				// resolve the template index
				int j;
				for (j = 0; j < templates.length; j++)
					if (templ == templates[j])
						break;
				currentTmpl = j;
				return templ;
			}
		}
		return null;
	}

	private XSLTemplate[] normalizeTemplates(XSLTemplate[] templs) {
		// Count the number of non-null entries.
		int count = 0;
		for (int i = 0; i < templs.length; i++)
			if (templs[i] != null)
				count++;

		XSLTemplate[] newTempls = new XSLTemplate[count];
		System.arraycopy(templs, 0, newTempls, 0, newTempls.length);
		return newTempls;
	}

	private long makeKey(XSLTemplate templ) {
		// high 32bit: negated import priority
		// low 32bit: priority, in thousandths so that fractional priorities keep their order
		return (-(long) templ.getImportPriority() << 32)
				+ (long) (templ.getPriority() * 1000);
	}

	private XSLTemplate[] sortTemplates(XSLTemplate[] templs) {
		for (int i = templs.length - 1; i >= 0; i--) {
			for (int j = 0; j < i; j++) {
				if (makeKey(templs[j]) > makeKey(templs[j + 1])) {
					XSLTemplate tmp = templs[j];
					templs[j] = templs[j + 1];
					templs[j + 1] = tmp;
				}
			}
		}
		return templs;

	}

	XSLTemplate getMatchingTemplate(XMLNode node, NSName modeName,
			XSLTContext xslTContext) throws XSLException, XQException {
		if (node instanceof XMLDeclPI || node instanceof DTD)
			return this.builtinNullTemplate;
		XSLTemplate templ = null;
		float minPriority = -1000.0F;
		int refImportLevel = -1;
		FastVector vect;
		XSLExprBase ret;

		// faster search
		if (node instanceof XMLElement) { // elements
			String localName = ((XMLElement) node).getNodeLocalName();
			vect = (FastVector) elemTemplates.get(localName);
			if (vect == null) {
				vect = otherElemTmpl;
			}
		} else if (node instanceof XMLText) { // text
			vect = textTemplates;
		} else { // rest of the other
			vect = otherTemplates;
		}
		for (int j = vect.size() - 1; j >= 0; j--) {
			XSLTemplate t = (XSLTemplate) vect.elementAt(j);
			if (refImportLevel != -1 && t.importLevel > refImportLevel)
				break;
			if (t.getPriority() > minPriority) {
				if ((ret = t.matchTemplate(node, modeName, minPriority,
						xslTContext)) != null) {
					currentTmpl = t.index; // resolve the template index
					templ = t;
					minPriority = ret.getPriority();
					refImportLevel = t.importLevel;
				}
			}
		}

		if (templ == null) {
			// return builtin template
			if ((node instanceof XMLElement)) {
				currentTmpl = -1;
				return builtinElementTemplate;
			} else if ((node.getNodeType() == XMLNode.TEXT_NODE)
					|| (node.getNodeType() == XMLNode.CDATA_SECTION_NODE)
					|| (node.getNodeType() == XMLNode.ATTRIBUTE_NODE)) {
				currentTmpl = -1;
				return builtinTextTemplate;
			} else
				// return the null template
				return builtinNullTemplate;
		} else {
			return templ;
		}
	}

	XSLTemplate getMatchingTemplate(XSLExprBase base, NSName modeName)
			throws XSLException, XQException {
		XSLTemplate templ = null;
		float minPriority = -1000.0F;
		int refImportLevel = -1;
		int matched;
		String localName = null;
		String names[] = new String[2];
		FastVector vect = this.otherTemplates;
		int anchorNodeType = 0;
		if (base != null) {
			anchorNodeType = base.getAnchorType();
			base.getAnchorName(names);
			localName = names[1];
		}

		if (anchorNodeType == 1) {
			if (localName != null)
				vect = (FastVector) elemTemplates.get(localName);
			if (vect == null) {
				vect = otherElemTmpl;
			}
		} else if (anchorNodeType == 2) {
			vect = textTemplates;
		}

		for (int j = vect.size() - 1; j >= 0; j--) {
			XSLTemplate t = (XSLTemplate) vect.elementAt(j);
			if (refImportLevel != -1 && t.importLevel > refImportLevel)
				break;
			if (t.getPriority() > minPriority) {
				if ((matched = t.matchTemplate(base, modeName, minPriority)) > 0) {
					currentTmpl = t.index; // resolve the template index
					templ = t;
					minPriority = t.getPattern().getPriority();
					refImportLevel = t.importLevel;
				} else if (matched == 0) {
					return null;
				}
			}
		}

		if (templ == null) {
			// return builtin template
			if (anchorNodeType == 1) {
				currentTmpl = -1;
				return builtinElementTemplate;
			} else if ((anchorNodeType == 3)
					|| (anchorNodeType == 2)) {
				currentTmpl = -1;
				return builtinTextTemplate;
			} else {
				// return the null template
				return builtinNullTemplate;
			}
		} else {
			return templ;
		}
	}

	XSLTemplate getMatchingImportTemplate(XSLTContext xslTContext) throws XSLException, XQException {

		XMLNode node = xslTContext.getContextNode();
		XSLTemplate templ = null;
		float minPriority = -1000.0F;
		XSLExprBase ret;
		int refImportLevel = -1;
		int matchFound = -1;
		int importVectorBelow = -1;

		if (currentTmpl <= -1)
			return null;

		// Recall the template invoking xsl:apply-imports
		int refImportPriority = templates[currentTmpl].importPriority;
		int refLevel = templates[currentTmpl].importLevel;
		NSName modeName = templates[currentTmpl].getMode();

		// Locate the beginning of the vector below in the import hierarchy
		for (int i = currentTmpl; i >= 0; i--){
			if (templates[i].importLevel > refLevel){
				importVectorBelow = i;
				break;
			}
		}
		if (importVectorBelow == -1)
			return null;

		// Search the imported templates
		for (int j = importVectorBelow; j >= 0; j--) {
			XSLTemplate t = templates[j];
			if (t.importPriority <= refImportPriority)
				break;
			if (refImportLevel != -1 && t.importLevel < refImportLevel)
				break;
			if (t.getPriority() > minPriority) {
				if ((ret = t.matchTemplate(node, modeName, minPriority,
						xslTContext)) != null) {
					currentTmpl = j;
					templ = t;
					minPriority = ret.getPriority();
					refImportLevel = t.importLevel;
				}
			}
		}

		if (templ == null) {
			short type = node.getNodeType();
			if (type == 1
					|| type == 9){
				templ = builtinElementTemplate; 
            } else if (type == 3 || type == 2) {
				templ = builtinTextTemplate;
			} else {
			    templ = builtinNullTemplate;
			}
		} 
		return templ;

	}

	XSLTemplate getNamedTemplate(NSName name) throws XSLException {
		Object hashValue;
		if ((hashValue = namedTemplates.get(name)) == null) {
			return null;
		} else if (hashValue instanceof XSLTemplate) {
			return (XSLTemplate) hashValue;
		} else {
			return (XSLTemplate) ((Vector) hashValue).elementAt(0);
		}
	}
	
	XSLTemplate getSortedNamedTemplate(XSLTContext x, XSLTemplate t) throws XSLException
	{
		NSName name = t.templateNSName;
		Object hashValue;
		
		if( (hashValue = namedTemplates.get(name)) == null)
			return null;
		else if( hashValue instanceof XSLTemplate )
			return (XSLTemplate) hashValue;
		else {

			XSLTemplate s []= sortTemplates( 
					convertNamedTemplates( (Vector) hashValue ) );
		
			int ctr = 0; while( ctr < s.length ) {
				if( s[ctr] == t ) break;
				ctr++;
			}
			return ctr == 0 ? null: s[ctr-1];
		}
	}
	
	private XSLTemplate [] convertNamedTemplates(Vector l)
	{
		XSLTemplate [] t = new XSLTemplate [l.size()];
		for(int ctr = 0; ctr<t.length; ctr++)
			t[ctr] = (XSLTemplate) l.get(ctr);
		return t;
	}
	
	XSLTemplate getImportedNamedTemplate(XSLTContext x, XSLTemplate t) throws XSLException
	{
		Object hashValue;
		NSName name = t.templateNSName;
		
		if( (hashValue = namedTemplates.get(name)) == null)
			return null; 
		else 
		{
			if( hashValue instanceof Vector )
			{
				Vector v = (Vector) hashValue;
				int ctr, sz;
				for(ctr = 0, sz = v.size(); ctr<sz; ctr++)
					if( t == v.elementAt(ctr) ) break;
				if( ctr >= sz-1 )
					return null;
				else
					return (XSLTemplate) v.elementAt(ctr+1);
			}
			else return null;
		}
	}

	XSLAttributeSet getAttributeSet(NSName name) throws XSLException {
		XSLAttributeSet attrSet;
		attrSet = (XSLAttributeSet) attributeSets.get(name);
		return attrSet;
	}

	int namespacePrefixCount = 0;

	String getNewNamespacePrefix() throws XSLException {
		return "ns" + namespacePrefixCount++;
	}

	XSLNode topLevelStylesheetRoot = null;

	FastVector varList;

	Hashtable params;

	HashMap decimalFormats;

	NSNameImpl emptynsname = new NSNameImpl();

	HashMap namespaceAliasHashtable;

	HashMap keyHashtable;

	private void addExtLib(XSLNode node) throws XSLException {
		String impl = node.getAttribute("", "implements");
		String lang = node.getAttribute("", "language");
		if (!lang.equals("Java")) return;
		if (extElements == null) extElements = new HashMap(20);
		FastVector children = node.children;
		int childrenCount = children.size();
		for (int i = 0; i < childrenCount; i++) {
			XSLNode child = (XSLNode) children.elementAt(i);
			String name = child.getAttribute("", "name");
			String classname = child.getAttribute("", "classname");
			extElements.put(impl+":"+name,classname);
		}
	}

	private HashMap extNamespaces;

	private HashMap extElements;

	void addExtensionNamespace(NSResolver nsresolver, String val) {
		StringTokenizer tokens = new StringTokenizer(val);
		int size = tokens.countTokens();
		if (extNamespaces == null)
			extNamespaces = new HashMap(20);
		String ns, token = null;
		for (int i = 0; i < size; i++) {
			token = tokens.nextToken();
			ns = nsresolver.resolveNamespacePrefix(token);
			extNamespaces.put(ns, ns);
		}
	}

	boolean isExtensionNamespace(String ns) {
		if (extNamespaces != null)
			return (extNamespaces.get(ns) != null);
		else
			return false;
	}

	String getExtensionElement(String impl, String name) {
		if (extElements != null)
			return (String) extElements.get(impl+":"+name);
		return null;
	}

	void setXMLSchema(XMLSchema schema) {
		this.schema = schema;
	}

	public XMLSchema getXMLSchema() {
		return schema;
	}

	public void error(String msg, int errId) throws XSLException {
		err.error(errId, 1, msg);
	}

	public void error(XSLNode node, String msg, int errId) throws XSLException {
		err.error(errId, 1, msg);
	}

	void flushErrors(XMLError e) throws XSLException {
		try {
			e.flushErrorStream();
		} catch (IOException ioe) {
			e.setException(ioe);
			e.error1(1900, 1, ioe.getMessage());
		}
		int firstError = e.getFirstError();
		if (firstError != -1) {
			throw new XSLException(e, firstError);
		}
		e.reset();
	}

	void setDocument(XMLDocument doc) {
		xsldoc = doc;
	}

	public XMLDocument getDocument() {
		return xsldoc;
	}

	void set2029Compatibility(boolean compat) {
		compat2029 = compat;
	}

	public boolean is2029Compatible() {
		return compat2029;
	}

	Vector expandedCharacterMaps;

	HashMap characterMaps; // <NSName, CharacterMap>

	void addCharacterMap(NSName name, XSLCharacterMap map) throws XSLException {
		if (characterMaps == null)
			characterMaps = new HashMap(5);
		XSLCharacterMap old_map = (XSLCharacterMap) characterMaps
				.get(name);
		if (old_map == null)
			characterMaps.put(name, map);
		else if (old_map.importLevel == map.importLevel)
			err.error1(1064, 1, name.getExpandedName());
		else if (old_map.importLevel > map.importLevel)
			characterMaps.put(name, map);
	}

	Vector getCharacterMap(NSName name) throws XSLException {
		if (expandedCharacterMaps == null)
			expandedCharacterMaps = new Vector(5, 5);
		XSLCharacterMap map = (XSLCharacterMap) characterMaps
				.get(name);
		if (map == null)
			xss.err.error1(1063, 1, name.getExpandedName());
		else {
			Vector use_cart = null;
			if ((use_cart = map.getMaps()) != null) {
				for (int i = 0; i < use_cart.size(); i++) {
					NSName a_name = (NSName) use_cart.get(i);
					getCharacterMap(a_name);
					expandedCharacterMaps.add(a_name);
				}
			}
		}
		return expandedCharacterMaps;
	}

	Properties mergeCharacterMap() {
		int maps_size = expandedCharacterMaps.size();
		Properties prop = new Properties();
		for (int i = 0; i < maps_size; i++) {
			NSName nsName = (NSName) expandedCharacterMaps.get(i);
			Vector list = ((XSLCharacterMap) characterMaps
					.get(nsName)).getMap();
			if (list != null) {
				int sizes = list.size();
				for (int j = 0; j < sizes; j++) {
					XSLOutputCharacter oc = (XSLOutputCharacter) list.get(j);
					prop.put(oc.getCharacter(), oc.getString());
				}
			}
		}
		return prop;
	}

	// context information
	XMLError err;

	FastVector spaceElems;

	int numSpaceElems;

	boolean fwdCompFlag = false;

	// for debugger

	boolean debugFlag = false;

	XSLNode dbgNode;

	XSLTDebuggerTraceEventsListener osbdebuglistener = null;

	XMLContentHandler osbdebughandler = null;

	boolean suspendFlag = false; // true = suspend at start of the transformation

	int suspendCount = 0;

	XSLJDWPDebugger jdwpDebugger; // JDWP debugger

	XSLDebugProp dbgProp; // debug property

	String jdwpErrMesg; // for JDWP client

	Stack variableTables;

	Stack lineTables;

	Hashtable classMethodParams;

	ArrayList<NSName> usrdefuncs; // user defined functions for debugger in display

	Stack glbLineTable;

	Stack glbVarTable;

	Hashtable[] classID2methodID; // table for classID and methodID

	Hashtable[] classID2methodName;

	XSLJDWPMethod jdwpMethod;

	XSLJDWPThreadReference jdwpTR;

	private LinkedList frames;

	LinkedList frameParams;

	LinkedList frameValues;

	XSLJDWPReferenceType jdwpRT;

	XSLJDWPObjectReference jdwpOR;

	XSLJDWPStackFrame jdwpSF;

	XSLJDWPVirtualMachine jdwpVM;

	int jdwpStatus;

	XSLJDWPEventManager jdwpEventManager;

	boolean warning = false;

	OutputStreamWriter out;

	XSLOutput output;

	HashMap outputSet2; // named xsl:output elements

	HashMap outputSet; // outputs in the Oracle extension namespace

	boolean compat2029 = false;

	private FastVector varNamesVec;

	private FastVector varNamespace;

	private FastVector varVec;

	private JXPathContext jxpathctx;

	XMLSchema schema;

	SAXParser parser;

	XMLDocument xsldoc;

	void setSuspendFlag(boolean flag) {
		suspendFlag = flag;
	}

	synchronized void incrSuspendCount() {
		suspendCount++;
		XSLJDWPUtil.printTrace(dbgProp,
									   "After incrSuspendCount, supendCount = "
									   + suspendCount);
		return;
	}

	public synchronized void decrSuspendCount() {
		suspendCount--;
		XSLJDWPUtil.printTrace(dbgProp,
									   "After decrSuspendCount, supendCount = "
									   + suspendCount);
		return;
	}

	public synchronized int getSuspendCount() {
		return suspendCount;
	}

	public XSLJDWPEventManager getEventManager() {
		return jdwpEventManager;
	}

	public int getClassStatus() {
		return jdwpStatus;
	}

	public FastVector getFields() {
		return varList;
	}

	public XSLJDWPVirtualMachine getJDWPVirtualMachine() {
		return jdwpVM;
	}

	public XSLJDWPMethod getJDWPMethod() {
		return jdwpMethod;
	}

	public XSLJDWPObjectReference getJDWPObjectReference() {
		return jdwpOR;
	}

	public XSLJDWPThreadReference getJDWPThreadReference() {
		return jdwpTR;
	}

	public XSLJDWPReferenceType getJDWPReferenceType() {
		return jdwpRT;
	}

	public XSLJDWPStackFrame getJDWPStackFrame() {
		return jdwpSF;
	}

	// returns null when no debugger is set
	public XSLJDWPOutQueue getJDWPOutQueue() {
		if (jdwpDebugger == null)
			return null;
		return jdwpDebugger.getOutQueue();
	}

	void setJDWPDebugger(XSLJDWPDebugger debugger) {
		jdwpDebugger = debugger;
		jdwpVM.setVM(debugger);
		jdwpTR.setVM(debugger);
		jdwpRT.setVM(debugger);
	}

	public XSLJDWPDebugger getJDWPDebugger() {
		return jdwpDebugger;
	}

	public Hashtable[] getClassID2methodID() {
		return classID2methodID;
	}

	public Hashtable[] getClassID2methodName() {
		return classID2methodName;
	}

	public void setClassID2methodID(Hashtable[] classID2methodID) {
		this.classID2methodID = classID2methodID;
	}

	public void setClassID2methodName(Hashtable[] classID2methodName) {
		this.classID2methodName = classID2methodName;
	}

	public Hashtable getClassMethodParams() {
		return classMethodParams;
	}

	public XSLDebugProp getXSLDebugProp() {
		return dbgProp;
	}

	public LinkedList getFrameValues() {
		return frameValues;
	}

	public LinkedList getFrameParams() {
		return frameParams;
	}

	public LinkedList getFrames() {
		return frames;
	}

	void initializeDebug(XSLTContext xslTContext) {
		if (jdwpOR == null) {
			jdwpOR = new XSLJDWPObjectReference(xslTContext);
			jdwpVM.setJDWPObjectReference(jdwpOR);
		}
		if (jdwpSF == null) {
			jdwpSF = new XSLJDWPStackFrame();
			jdwpSF.setXSLTContext(xslTContext);
		}
		jdwpRT.setXSLTContext(xslTContext);
	}

	public Stack getLineTables() {
		return lineTables;
	}

	public Stack getVariableTables() {
		return variableTables;
	}

	public ArrayList<NSName> getUserDefinedFunctions() {
		return usrdefuncs;
	}

	/**
	 * Returns a copy of the output properties of the default
	 * <code>xsl:output</code> element.
	 * 
	 * @return properties that should be set on an output Transformer
	 */
	@Override
	public Properties getOutputProperties() {
		return (Properties) output.getProps().clone();
	}

	@Override
	public Transformer newTransformer() {
		JXTransformer xslt = new JXTransformer(this);
		if (osbdebuglistener != null || osbdebughandler != null)
			xslt.setXSLTDebugListener(osbdebuglistener, osbdebughandler);
		if (secure != null)
			xslt.setSecure(secure);
		return xslt;
	}

	public XSLOutput getXSLOutput() {
		return output;
	}

	private Boolean secure;

	public void setSecure(Boolean secure) {
		this.secure = secure;
	}

	// set when last() is used; disables streaming
	private boolean hasLastFN=false;
	public void setHasLastFN() {
		hasLastFN=true;
	}

	private Properties xslfuncns= null;

	private Vector funcpool;
	void addUserDefinedFunctionToPool(XSLFunctionDS fds)
	throws XSLException {
		String prefix=fds.funcqname.getPrefix();
		if(prefix == null || prefix == "" ) 
			throw new XSLException(fds.funcqname.getLocalName()
				+ " is not a legal qname, xsl:function must have a prefix");			
		if(funcpool == null) {
			funcpool = new Vector(5,5);
			funcpool.add(fds); // add the first one
			return;
		}
		int i=0;
		XSLFunctionDS t = null;
		for(i=0; i<funcpool.size(); i++){
			t=(XSLFunctionDS) funcpool.get(i);
			if (	 	(fds.funcqname.getNamespace()).equals(t.funcqname.getNamespace())
					&&  (fds.funcqname.getLocalName()).equals(t.funcqname.getLocalName())
					&& fds.arity==t.arity
					&& fds.importprecedence==t.importprecedence )
			{
				throw new XSLException(t.funcqname.getQualifiedName()
	                + " is already defined with arity of "
					+ t.arity + " and import precedence of "
					+ t.importprecedence);
		   	}
	   	 }
		funcpool.add(fds);
	}
	public XSLFunction getUserDefinedFunctionFromPool(String namespace, String name)
	throws XSLException{
		return getUserDefinedFunctionFromPool( new NSNameImpl("", name, namespace));
	}
	
	public XSLFunction getUserDefinedFunctionFromPool(NSName nsname)
	throws XSLException{
		if(funcpool == null) return null;
		String namespace = nsname.getNamespace();
		String name = nsname.getLocalName();
		// functions of the Oracle extension namespace other than node-set are not looked up in the pool
		if(	   namespace.startsWith("http://www.oracle.com/XSL/Transform/java")
			   && !name.equals("node-set"))
			return null;
		int i=0;
		for(i=0; i<funcpool.size(); i++)
			if(((XSLFunctionDS) funcpool.get(i)).funcqname.getNamespace().equals(		nsname.getNamespace())
				&& ((XSLFunctionDS) funcpool.get(i)).funcqname.getLocalName().equals(	nsname.getLocalName()))
					break;
		if(i==funcpool.size())
			throw new XSLException(nsname.getLocalName()
				+ " function under namespace "
				+ nsname.getNamespace()
				+ " is not defined."	);
				
		return ((XSLFunctionDS)funcpool.get(i)).node;
	}
	
	
	public XSLFunction getUserDefinedFunctionFromPool(NSName nsname,int arity)
	throws XSLException{
		if(funcpool == null)
			throw new XSLException(nsname.getLocalName()
				+ " function under namespace "
				+ nsname.getNamespace()
				+ " with " + arity + " param(s) is not defined."
				);
		int i = 0;
		XSLFunctionDS t = null;
		for(i=0; i<funcpool.size(); i++){
			t=(XSLFunctionDS) funcpool.get(i);
			if (	(t.arity==arity) 
					&& t.funcqname.getNamespace().equals(nsname.getNamespace())
					&& t.funcqname.getLocalName().equals(nsname.getLocalName()) )
					break; //found
		}
		if(i==funcpool.size())
			throw new XSLException(nsname.getLocalName()
				+ " function under namespace "
				+ nsname.getNamespace()
				+ " with "
				+ arity
				+ " param(s) is not defined.");
		return t.node;
	}

 	private HashMap sortkeypool;
 	void addSortKey(NSName nsname, XSLSortKey node){
 		if (sortkeypool == null) sortkeypool = new HashMap(5);
 		sortkeypool.put(nsname,node);
 	}
 	public XSLSortKey getSortKey(NSName nsname) {
		if (sortkeypool == null) return null;
		return (XSLSortKey) sortkeypool.get(nsname);
	}

	boolean precedingAxis;
	public void setPrecedingAxis(boolean precedingAxis){
		this.precedingAxis= precedingAxis;
	}
	public boolean hasBackwardAxis(){
		return precedingAxis;
	}
	public boolean getPrecedingAxis(){
		return precedingAxis;
	}	
	
	public void setOSBDebugListener(XSLTDebuggerTraceEventsListener osbdebuglistener) {
		this.osbdebuglistener = osbdebuglistener;
	}

	public void setOSBDebugHandler(XMLContentHandler osbdebughandler) {
		this.osbdebughandler = osbdebughandler;
	}
}
