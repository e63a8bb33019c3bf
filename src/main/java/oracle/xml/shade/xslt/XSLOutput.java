/*
 * Holds the serialization settings of a stylesheet output element: method, version, encoding,
 * byte-order mark, standalone, media type, doctype ids, indent, XML declaration, cdata section
 * elements, character maps and Unicode normalization. merge reads the attributes of another
 * XSLOutput and setProps reads a Properties object; both overwrite the matching fields. merge also
 * mirrors each value into m_props, which falls back to m_defaultProps, whose defaults JXUtil
 * refills whenever the method changes. The getters fill in defaults from the method on demand.
 * Many tests compare strings by reference, so values are interned before they are stored. Under
 * XSLT 2.0, an encoding other than UTF-8 or UTF-16, or any standalone value, forces the XML
 * declaration on and locks it.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xml.shade.jaxp.JXUtil;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;

public class XSLOutput extends XSLNode implements XSLConstants
{
	private String method;
	private String version; 
	private String encoding; 
	private boolean bom;
	/**
	 * Once true, setDefaultBOM can no longer switch bom on for UTF-16, so an explicit
	 * byte-order-mark always wins over the encoding default.
	 */
	private boolean setbommanually = false;
	private String standalone; 
	private String mediaType;
	/**
	 * Uses -1 for unset, 0 for no and 1 for yes, and getIndent resolves -1 from the method;
	 * omitXMLDecl below uses the same three states.
	 */
	private int indent;
	private int omitXMLDecl;
	/**
	 * Set when XSLT 2.0 rules force the declaration. After that, omit-xml-declaration values are
	 * still recorded in m_props but no longer change omitXMLDecl.
	 */
	private boolean ignoreOmitXMLDecl;
	private String doctypePublic;
	private String doctypeSystem;
	/**
	 * Stays null until a cdata-section-elements list is merged or set, which is what
	 * isCDATASectionElement tests.
	 */
	private Set<String> cdataSectionElements;/* the element in this Set is of JAXP format. */
	private boolean isChMapped = false;
	/**
	 * Maps a Character to its replacement String, built by makeCharacterMap from the merged
	 * character maps.
	 */
	private HashMap mappings;
	private Vector calledCharacterMaps;
	private NSName name2;
	private boolean ict = true;
	private boolean eua = true;
	/**
	 * Holds the normalize-unicode value, which is read only while XMLParser reports 1010
	 * compatibility.
	 */
	private String normunicode10gr1 = "no";
	private String normunicode = "none";
	
	private static final String NFC = "NFC";
	private static final String NFD = "NFD";
	private static final String NFKC = "NFKC";
	private static final String NFKD = "NFKD";
	private static final String FULLY_NORMALIZED = "fully-normalized";
	private static final String NONE = "none";
	/**
	 * Chosen above the small codes 0 to 3 that normalizationForm returns for NFD, NFC, NFKD and
	 * NFKC, so the two groups cannot collide.
	 */
	public static final int INONE = 65536;
	public static final int IFULLY_NORMALIZED = 65537;
		
	static final String INCLUDE_CONTENT_TYPE = "include-content-type";
	static final String ESCAPE_URI_ATTRIBUTES = "escape-uri-attributes";
	static final String NORMALIZATION_FORM = "normalization-form";
	static final String NORMALIZE_UNICODE = "normalize-unicode";
	static final String BYTE_ORDER_MARK = "byte-order-mark";
	
	
	private String oraHref;	
	private String oraName; 
	private boolean oraOmitXMLEncoding; 
	/**
	 * Receives the unqualified attributes of the element when it is in the Oracle java namespace,
	 * in place of the node's own attribute table.
	 */
	private HashMap outProps;	

	/* Package level access for these fields */
	static final String HTML = "html";
	static final String XML = "xml";
	static final String TEXT = "text";
	static final String XHTML = "xhtml";
	private static final String YES = "yes";
	private static final String NO = "no";
	private static final String OMIT = "omit";
	private static final String ORAHREF = "href";
	private static final String OMIT_XML_ENCODING = "omit-xml-encoding";	

	/**
	 * Created by initialize with m_defaultProps as its defaults, so a lookup of a key that was
	 * never set explicitly returns the default for the current method.
	 */
	private Properties m_props;
	private Properties m_defaultProps;

	public XSLOutput(XSLStylesheet p) throws XSLException
	{
		super(p);
		elementType = EMPTY;
		initialize();
	}

        /**
         * Resets every setting to its unset marker: "" for strings and -1 for the tri-state flags.
         * m_defaultProps has to exist before m_props is built on it, and it is then filled with
         * the defaults for the xml method.
         */
        void initialize()
	{
		method = "";
		version = "";
		encoding = "";
		bom = false;
		setbommanually = false;
		standalone = "";
		mediaType = "";
		doctypePublic = "";
		doctypeSystem = "";
		outProps = new HashMap(20);
		omitXMLDecl = -1;
		ignoreOmitXMLDecl = false;
		indent = -1;
                name2 = null;
                ict = true;
                eua = true;
                normunicode = "none";
                normunicode10gr1 = "no";
		
		oraName = "";
		oraOmitXMLEncoding = false;		

		m_defaultProps = new Properties();		
	        m_props = new Properties(m_defaultProps);
		JXUtil.setDefaultProps(m_defaultProps, XML);	
        }

	boolean isCDATASectionElement()
	{
		return (cdataSectionElements != null);
	}

	/* Package level access method to check existence of a JAXP 
	 * qualifed name in cdataSectionElements set
	 */
	boolean checkCDATASectionElement(String jaxpQualifiedName)
        {
                if (cdataSectionElements == null)
                        return false;

        	return (cdataSectionElements.contains(jaxpQualifiedName));
        }


	String getOraHref()
	{
		return oraHref;
	}
	
	void setOraHref(String s)
	{
		oraHref = s;
	}
	
	boolean getOraOmitXMLEncoding()
	{
		return oraOmitXMLEncoding;
	}

	void setOraOmitXMLEncoding(boolean b)
	{
		oraOmitXMLEncoding = b;
	}

	NSName getName2()
	{
		return name2;
	}


	String getName()
	{
		return oraName;
	}
	
	void setName(String name)
	{
		oraName = name;
	}

	String getMethod()
	{
		return method;
	}

	public void setMethod(String value)
	{
	        method = value;
	}

	Set<String> getCdataSectionElements()
	{
		return cdataSectionElements;
	}	

	void setCdataSectionElements(Set<String> e)
	{
		cdataSectionElements = e;
	}	

	/**
	 * An unset version resolves to "4.0" for html and to "1.0" for any other method, and that
	 * result is cached. With no method set, "1.0" is returned without caching, so a method set
	 * later still takes effect.
	 */
	String getVersion()
	{
		if (version == "")
		{
			if (method == HTML)
				version = "4.0";
			else if (method == "")
				return "1.0";
			else
				version = "1.0";
		}
		return version;
	}
	
	void setVersion(String vstr)
	{
		if (vstr != null)
			version = vstr.intern();
		else
			version = "";
	}

	boolean isEncodingSpecified()
	{
		if (encoding == "")
			return false;
		return true;
	}

	String getEncoding()
	{
		if (encoding == "")
			return "UTF-8";
		return encoding;
	}	

	/**
	 * A null encoding becomes "", which getEncoding reports as UTF-8. The byte-order-mark default
	 * is then recomputed for the new value.
	 */
	void setEncoding(String enc)
	{
		if (enc != null) {
			encoding = enc.intern();
		} else {
			encoding = "";
		}
		setDefaultBOM();
	}

	void setBOM(boolean value)
	{
	    bom = value;
	    setbommanually = true;
	}

	boolean getBOM()
	{
	    return bom;
	}
	/**
	 * The version is compared as an integer, so 20 stands for XSLT 2.0. For example, encoding
	 * "utf-16" under version 20 with no explicit byte-order-mark sets bom to true.
	 */
	private void setDefaultBOM()
	{
	    if(encoding.equalsIgnoreCase("UTF-16") && xss.getXSLTVersion()>=20 && setbommanually == false)
		bom = true;
	}

	String getStandalone()
	{
		// The value "omit" is turned into "" and cached, so callers see no standalone value.
		if (standalone.equals(OMIT))
			standalone = "";
		return standalone;
	}

	void setStandalone(String normalized)
	{
		if (normalized != null) {
			standalone = normalized.intern();
		} else {
			standalone = "";
		}
	}

	/**
	 * An unset flag resolves to 0 (write the declaration) for the xml method or no method, and to
	 * 1 for any other method. For example, "text" gives true. The final test runs on every call,
	 * whatever the indentation suggests.
	 */
	boolean getOmitXMLDecl()
	{
		if (omitXMLDecl == -1)
			if (method == XML || method == "")
				omitXMLDecl = 0;
			else
				omitXMLDecl = 1;
			if (omitXMLDecl == 1)
				return true;
			else	
				return false;
	}

	void setOmitXMLDecl(boolean v)
	{
		if (v)
			omitXMLDecl = 1;
		else
			omitXMLDecl = 0;
	}

	String getDoctypePublic()
	{
		return doctypePublic;
	}

	void setDoctypePublic(String id)
	{
		if (id != null) {
			doctypePublic = id.intern();
		} else {
			doctypePublic = "";
		}
	}

	String getDoctypeSystem()
	{
		return doctypeSystem;
	}

	void setDoctypeSystem(String id)
	{
		if (id != null) {
			doctypeSystem = id.intern();
		} else {
			doctypeSystem = "";
		}
	}

	/**
	 * An unset value resolves to 0 for xml or no method and to 1 for html. Any other method, such
	 * as text, stays -1, so it returns false and is worked out again on each call.
	 */
	boolean getIndent()
	{
		if (indent == -1)
			if (method == XML || method == "")
				indent = 0;
			else if (method == HTML)
				indent = 1;

		if (indent == 1)
			return true;
		else	
			return false;
	}

	void setIndent(boolean value)
	{
	        if(value)
			indent = 1;
		else
			indent = 0;
	}

	/**
	 * An unset media type is derived from the method and cached: html and xhtml give "text/html",
	 * text gives "text/plain", and others give "text/xml". With no method, "text/xml" is returned
	 * without caching.
	 */
	String getMediaType()
	{
		if (mediaType == "")
			if (method == HTML)
				mediaType = "text/html";
			else if (method == TEXT)
				mediaType = "text/plain";
			else if (method == XHTML)
				mediaType = "text/html";
			else if (method == "")
				return "text/xml";
			else
				mediaType = "text/xml";
		return mediaType;
	}

	void setMediaType(String id)
	{
		if (id != null) {
			mediaType = id.intern();
		} else {
			mediaType = "";
		}
	}
	/* Following four methods are part of XSL 2.0 processing
	 */
	boolean getIncludeContentType()
	{
		return ict;
	}
	
	void setIncludeContentType(boolean ict)
	{
		this.ict = ict;
	}

	boolean getEscapeURIAttributes()
	{
		return eua;
	}

	void setEscapeURIAttributes(boolean eua)
	{
		this.eua = eua;
	}

	public void setAttribute(String nsURI, String localName,
	String qname, String value) throws XSLException, XQException
	{
		/* Unqualified attributes of the Oracle extension element are kept as output properties */
		if ((namespace == "http://www.oracle.com/XSL/Transform/java") && (nsURI == ""))
			outProps.put(localName, value);
	        else
			super.setAttribute(nsURI, localName, qname, value);
	}

	public String getAttribute(String nsURI, String localName)
		throws XSLException
	{
		if ((namespace == "http://www.oracle.com/XSL/Transform/java") && (nsURI == ""))
			return (String)(outProps.get(localName));
		else	
			return super.getAttribute(nsURI, localName);
	}

	/**
	 * The Oracle java extension element must carry both name and href. error2 reports code 1009
	 * for each one that is missing.
	 */
	public void startContent() throws XSLException
	{
	     if (namespace == "http://www.oracle.com/XSL/Transform/java")
	     {
	       if (getAttribute("", "name") == null)	
		     xss.err.error2(1009, 1, "name", getQualifiedName());
	       if (getAttribute("", "href") == null)	
		     xss.err.error2(1009, 2, "href", getQualifiedName());
	     }
	}

	/* Following method merges 'other' XSLOutput object to this object.
	 * If some attribute, say, use-character-maps is specified for both
	 * objects then the value in 'other' object replaces that of this 
	 * object.
	 */
	void merge(XSLOutput other) throws XSLException
	{
        	String s;
		
		// The name is resolved with this node's prefix bindings, not other's.
		if ((s =other.getAttribute("", "name")) != null)
			name2 = resolveQname(s);

		if ((s = other.getAttribute("", "method")) != null)
		{
			method = s.intern();
			m_props.put("method", method);
			JXUtil.setDefaultProps(m_defaultProps, method);
		}
		
		if ((s = other.getAttribute("", "version")) != null)
		{
			version = s;
			m_props.put("version", version);
		}

		if ((s = other.getAttribute("", "encoding")) != null)
		{
			encoding = s;
			// For example, under 2.0, "ISO-8859-1" sets omitXMLDecl to 0 and locks it, while
			// "utf-16" passes, because the test ignores case.
			if (xss.getXSLTVersion() >= 20)
			{
				if (!(encoding.equalsIgnoreCase("UTF-8") || 
				encoding.equalsIgnoreCase("UTF-16") ||
				ignoreOmitXMLDecl))
				/* Any other encoding forces the XML declaration
				 * under 2.0 rules.
				 */
				{
					omitXMLDecl = 0;
					ignoreOmitXMLDecl = true;
				}
			}
			setDefaultBOM();	
			m_props.put("encoding", encoding);
		}

		// An explicit byte-order-mark is marked as manual, so later encoding changes no longer
		// reset it.
		if ((s = other.getAttribute("", BYTE_ORDER_MARK)) != null) {
			bom=XMLUtil.checkYesNo(s, xss.err);
			setbommanually = true;
		}
		if ((s = other.getAttribute("", "standalone")) != null)
		{
			standalone = s; 
			if (xss.getXSLTVersion() >= 20)
			{	
				if (!ignoreOmitXMLDecl)
				{
					omitXMLDecl = 0;
					ignoreOmitXMLDecl = true;
				}	
			}
			m_props.put("standalone", standalone);
		}

		if ((s = other.getAttribute("", "media-type")) != null)
		{
			mediaType = s; 
			m_props.put("media-type", mediaType);
		}

		if ((s = other.getAttribute("", "doctype-public")) != null)
		{
			doctypePublic = s; 
			m_props.put("doctype-public", doctypePublic);
		}

		if ((s = other.getAttribute("", "doctype-system")) != null)
		{
			doctypeSystem = s; 
			m_props.put("doctype-system", doctypeSystem);
		}

		// href and name are copied even when absent. A missing name is stored as "" to keep
		// oraName non-null.
		if (namespace == "http://www.oracle.com/XSL/Transform/java")
		{
			oraHref = other.getAttribute("", ORAHREF);
			oraName = other.getAttribute("", "name");
                        if (oraName == null)
                                oraName = "";
		}
		
		// Any value other than yes or no is still recorded in m_props but leaves the indent flag
		// unchanged.
		if ((s = other.getAttribute("", "indent")) != null)
		{
			m_props.put("indent", s); 
			if (s.equals(YES))
				indent = 1;
			else if (s.equals(NO))
				indent = 0;
		}

		if ((s = other.getAttribute("", "omit-xml-declaration")) != null)
		{
			m_props.put("omit-xml-declaration", s); 
			if (!ignoreOmitXMLDecl)
			{
				if (s.equals(YES))
					omitXMLDecl = 1;
				else if (s.equals(NO))
					omitXMLDecl = 0;
			}
		}

		if ((s = other.getAttribute("",OMIT_XML_ENCODING)) != null)
		{
			m_props.put(OMIT_XML_ENCODING, s); 
			if (s.equals(YES))
				oraOmitXMLEncoding = true;
			else if (s.equals(NO))
				oraOmitXMLEncoding = false;
		}
		/* XSLT 1.0 and 2.0 specific attributes */

		if (xss.getXSLTVersion() == 10)
		{
			ict = true;
			normunicode = "none";
			normunicode10gr1 = "no";
			eua = false;
		}
	    else if (xss.getXSLTVersion() >= 20)
	    {
		// Only "no" changes the flag; "yes" keeps the current value, which starts as true.
		if ((s = other.getAttribute("", INCLUDE_CONTENT_TYPE)) != null)
		{
		       	if (s.equals(NO))
				ict = false;
		}
		
      	        if ((s = other.getAttribute("", NORMALIZATION_FORM)) != null)
		{
			normunicode = s;
		}

		if (XMLParser.getIs1010Compatible() && (s = other.getAttribute("",NORMALIZE_UNICODE)) != null)
		{
			normunicode10gr1 = s;
		}
	
		if ((s = other.getAttribute("", ESCAPE_URI_ATTRIBUTES)) != null)
		{	
			if (s.equals(NO))
				eua = false;
		}

		/* Character maps */
		if ((s = other.getAttribute("", "use-character-maps")) != null)
		{
               	       	 calledCharacterMaps = processUseCharacterMaps(s);	
               	       	 makeCharacterMaps(calledCharacterMaps); 	
		}
	    }	
		//Cdata Section Element
 		s = other.getAttribute("","cdata-section-elements");
		if (s != null)
		{
			// other's prefix bindings are copied into this node, and other's binding wins when
			// both define the same prefix. The names are then added to any existing set, so
			// repeated merges build a union.
			if(prefixHash == null){
				if(other.prefixHash != null)
					prefixHash = (HashMap)other.prefixHash.clone();
			}else if (other.prefixHash != null){
				for(final Iterator iterator = other.prefixHash.keySet().iterator(); iterator.hasNext(); ){
					String key = (String)iterator.next();
					String override = (String)other.prefixHash.get(key);
					prefixHash.put(key, override);
				}
			}
			cdataSectionElements = processCdataSectionElement(cdataSectionElements, other, s);
			/* At this point everything is stored as a JAXP format qualified name */
			/* now need to update 'props' from converted JAXP variable */
			s = convertCDataSecElements2QNameList(cdataSectionElements);			
			// The whole set, not just the new names, is written back to m_props as one
			// space-separated string.
			m_props.put("cdata-section-elements", s);
		}
	}
	/* The pre-condition for this method is that cdataSectionElements
	 * should contain a list of expanded (URI + localname) elements
	 */
	private String convertCDataSecElements2QNameList
						(Set<String> qnameList)
	{
		if((qnameList==null) ||qnameList.isEmpty()) return "";
		String rst="";
		String temp;
		for (Iterator iterator = qnameList.iterator(); iterator.hasNext();)
		{
			temp=(String) iterator.next();
			rst = rst + temp + " ";
		
		}
		return rst.trim();
	}

	
	/**
	 * A leading '{' marks a name already expanded as {uri}local.
	 */
	private boolean isJAXPQualifiedName(String variable)
	{
		if (variable==null || variable.length()==0)
			return false;
		if(variable.charAt(0)=='{')
			return true;
		return false;
	}
	
	/* This method is used to parse and extract local/unexpanded variable 
	 * in XSL stylesheet and then convert them into expanded/JAXP format
	 * before adding them to a Set. 
	 */
	Set<String> processCdataSectionElement(Set<String> set, XSLOutput other,String localNamesList) throws XSLException	 
	{

		if (set == null)
			set = new HashSet<String>(20);
	
		int prevpos = 0;
		int nextpos = 0;
		String temp;
		String expQname;
	
		do
		{
			nextpos = localNamesList.indexOf(' ',prevpos);
			if (nextpos == -1)
			temp = localNamesList.substring(prevpos,localNamesList.length());
			else
			temp = localNamesList.substring(prevpos,nextpos);
			prevpos = nextpos + 1;
			if(isJAXPQualifiedName(temp))
				expQname=temp;
			else
			{
				if (temp.indexOf(':') >= 0)
				expQname = ((NSNameImpl)other.resolveQname(temp)).getJAXPQualifiedName();
				else /* Non-namespace case */
				expQname = temp;
			}
			set.add(expQname);
	
		} while (nextpos != -1);
		return set;
	}
	
	/* Method returns a vector containing NSName values as names of
	 * the character maps in use.
	 */
	Vector calledUCM()
	{
		return calledCharacterMaps;
	}

	/* Method to keep expanded character map in Run Time System and 
	 * to make Mappings
	 */
	void makeCharacterMaps(Vector calledCharacterMaps) throws XSLException
	{
		
		 xss.expandedCharacterMaps = null;
		
		 for (int i=0;i < calledCharacterMaps.size();i++){
		
		 	xss.getCharacterMap((NSName)calledCharacterMaps.get(i));
		}
		for (int i=0;i<calledCharacterMaps.size();i++){
			xss.expandedCharacterMaps.add(this.calledCharacterMaps.get(i));
		}

		Properties props = xss.mergeCharacterMap();

		isChMapped = true;
        	makeCharacterMap(props);
	}

	 	
	/* Character maps merging method.
	 * objects are of type oracle.xml.shade.parser.v2.NSName 
	 */
	Vector mergeCharacterMaps(Vector ma, Vector mb)
	{
		int pa = ma.size();
		ma.setSize(pa + mb.size());
		NSName tempa;
		int dup = 0;
		
		for (int i = 0;i < mb.size();i++)
		{
		        tempa = (NSName)mb.get(i); 
			int j;
			for (j = 0;j < pa;j++)
			{
				if ((NSName)ma.get(j) == tempa)
				{
					dup++;
					break;
				}
			}	
			if(j == pa)
				ma.set(pa+i-dup,tempa);
		} 
		ma.setSize(pa+mb.size()-dup);
		return ma;
	}

	/* Resolves the whitespace separated character map names of
	 * use-character-maps into a vector of oracle.xml.shade.parser.v2.NSName.
	 */
	Vector processUseCharacterMaps(String value) throws XSLException
	{
		int n = 5; 
		int inc = 5; 
		Vector results = new Vector(n, inc);
		StringTokenizer st = new StringTokenizer(value," \t");
		while (st.hasMoreTokens())
		{ 	
		    results.add(resolveQname(st.nextToken()));
		}
		return results;
	}

	/**
	 * Only the first char of each property key is used as the mapped character. Keys and values
	 * are collected into parallel arrays, then copied into a fresh HashMap, which replaces the old
	 * mappings.
	 */
	private void makeCharacterMap(Properties props){
		int len = props.size();
		char []key_ch = new char[len];
		String []value = new String[len];
		String temp=null;
		int i = 0;
		
		for (Enumeration key = props.propertyNames();key.hasMoreElements();)
	        {
			temp = (String)key.nextElement();
			key_ch[i] = temp.toCharArray()[0];
			value[i++] = (String)props.get(temp);
		}
                mappings = new HashMap(len);
		for (i=0;i<len;i++)
		{
			mappings.put(new Character(key_ch[i]),value[i]);
		}
	}
	
	void setNormalizationForm(String s)
	{
		if (s != null)	{
			normunicode = s.intern();
		} else {
			normunicode = "none";
		}
	}

	/**
	 * Interning both sides makes == a content comparison. With 1010 compatibility and
	 * normalize-unicode "yes", the result is 1, the same as NFC, whatever normalization-form says.
	 * Unrecognised values fall back to INONE.
	 */
	int normalizationForm()
	{
		if ((XMLParser.getIs1010Compatible()) && normunicode10gr1.intern()==YES.intern())
			return 1;
		
		if (normunicode.intern() == NFC.intern())
			return 1;
		if (normunicode.intern() == NFD.intern())
                        return 0;
		if (normunicode.intern() == NFKC.intern())
                        return 3;
		if (normunicode.intern() == NFKD.intern())
                        return 2;
		if (normunicode.intern() == NONE.intern())
			return INONE;
		if (normunicode.intern() == FULLY_NORMALIZED.intern())
                        return IFULLY_NORMALIZED;
		return INONE;
	}
	
	HashMap getMappings()
        {
                return mappings;
        }

	boolean isCharacterMapped()
	{
		return isChMapped;
	}

	/**
	 * attrHash is swapped to outProps for a second print and then restored, so the extension
	 * properties are printed after the ordinary attributes.
	 */
	void printAttributes(PrintWriter writer)
	{
		super.printAttributes(writer);
		/* Print the extension output properties as well */
		HashMap tempAttrHash = attrHash;		
		attrHash = outProps;
		super.printAttributes(writer);
		attrHash = tempAttrHash;
	}
	public Properties getDefaultProps()
	{
		return m_defaultProps;
	}
	
	public Properties getProps()
	{
		return m_props;
	}

        /**
         * The given Properties object itself becomes m_props. propertyNames also yields keys from
         * its defaults, and unknown keys are skipped. Enumeration order is not fixed, but a
         * declaration forced by encoding or standalone still ends up as 0 whether
         * omit-xml-declaration is seen before or after it.
         */
        public void setProps(Properties props)
	{
		m_props = props;
		String temp;

		for(final Enumeration e = m_props.propertyNames(); e.hasMoreElements(); )
		{
		        temp = e.nextElement().toString();
			if(temp.equals("method"))
			{
				method = m_props.getProperty("method");
				if(method != null) {
					method = method.intern();
					JXUtil.setDefaultProps(m_defaultProps, method);
				} else method = "";
			}
        		else if(temp.equals("version"))
			{
				version = m_props.getProperty("version");
				if(version != null)
					version = version.intern();
				else version = "";
			}
        		else if(temp.equals("encoding"))
			{
				encoding = m_props.getProperty("encoding");
				if(encoding != null)
					encoding = encoding.intern();
				else encoding = "";
				if (xss.getXSLTVersion() >= 20)
				{
					if (!(encoding.equalsIgnoreCase("UTF-8") ||
					encoding.equalsIgnoreCase("UTF-16") ||
					ignoreOmitXMLDecl))
					{
						omitXMLDecl = 0;
						ignoreOmitXMLDecl = true;
					}
				}
				setDefaultBOM();
			}
			else if(temp.equals(BYTE_ORDER_MARK))
			{
				// An invalid value reports error 1069 instead of propagating, and the flag is
				// still marked manual.
				String yes_no = m_props.getProperty(BYTE_ORDER_MARK);
				
				try {
					bom = XMLUtil.checkYesNo(yes_no, xss.err);
				} catch(XSLException exc) {
					xss.err.error2(1069, 1, YES, NO);
				}
				setbommanually = true;
			}
			else if(temp.equals("standalone"))
			{
				standalone = m_props.getProperty("standalone"); 
				if(standalone != null) {
					standalone = standalone.intern();
					if (xss.getXSLTVersion() >= 20)
					{       
						if (!ignoreOmitXMLDecl)
						{
							omitXMLDecl = 0;
							ignoreOmitXMLDecl = true;
						}       
					}
				}
				else standalone = "";
			}
			else if(temp.equals("media-type"))
			{
				mediaType = m_props.getProperty("media-type"); 
				if(mediaType != null)
					mediaType = mediaType.intern();
				else mediaType = "";
			}
			else if(temp.equals("doctype-public"))
			{	
				doctypePublic = m_props.getProperty("doctype-public"); 
				if(doctypePublic != null)
					doctypePublic = doctypePublic.intern();
				else doctypePublic = "";
			}
			else if(temp.equals("doctype-system"))
			{
				doctypeSystem = m_props.getProperty("doctype-system"); 
				if(doctypeSystem != null)
					doctypeSystem = doctypeSystem.intern();
				else doctypeSystem = "";
			}
			else if(temp.equals("indent")) 
			{
				String value = m_props.getProperty("indent");
				if(value != null)
				{
					value = value.intern(); 
					if(value == YES)
						indent = 1;
					else if(value == NO)
						indent = 0;
				}
			}
			else if(temp.equals("omit-xml-declaration"))
			{
				String value = m_props.getProperty("omit-xml-declaration"); 
				if(value != null)
				{
					value = value.intern(); 
					if(!ignoreOmitXMLDecl)
					{
					   if (value == YES)
						omitXMLDecl = 1;
					   else if (value == NO)
						omitXMLDecl = 0;
					}
				}
			}
			
			else if(temp.equals(NORMALIZATION_FORM))
			{
				String norm_form = m_props.getProperty(NORMALIZATION_FORM); 
				if(norm_form != null) 
					normunicode = norm_form.intern();	
				else
					normunicode = "none";
			}
			else if (XMLParser.getIs1010Compatible() && temp.equals(NORMALIZE_UNICODE))
			{
				String norm_unicode = m_props.getProperty(NORMALIZE_UNICODE);
				if (norm_unicode != null)
					normunicode10gr1 = norm_unicode.intern();
				else
					normunicode10gr1 = "no";
			}		
			else if (temp.equals("cdata-section-elements"))
			{
				// Names are resolved with this node's prefixes and added to any existing set.
				// Resolution errors are swallowed.
				String str_val = m_props.getProperty("cdata-section-elements");
				try
				{
					if(str_val!=null)
						cdataSectionElements = processCdataSectionElement(cdataSectionElements,this, str_val);
				}catch(XSLException exc)
						{
						/* Do nothing, any exception is ignored and not thrown.*/
						}
			}
		}
	}
}
