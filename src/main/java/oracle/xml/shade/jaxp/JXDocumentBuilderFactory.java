/*
 * Collects JAXP options for DOM parsing and turns them into a configured JXDocumentBuilder.
 * Features go into dedicated boolean fields, named attributes into a lazily created Hashtable
 * checked by isValidAttribute, and a Schema into its own field. None of this touches a parser
 * until newDocumentBuilder copies it onto the new builder's DOMParser. Settings must therefore be
 * made before a builder is created, and later changes leave existing builders untouched. The
 * Connection and Kind attributes are passed to the builder itself, where they select the THICK
 * document type.
 */
package oracle.xml.shade.jaxp;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.shade.parsers.DocumentBuilder;
import javax.xml.shade.parsers.DocumentBuilderFactory;
import javax.xml.shade.parsers.ParserConfigurationException;
import javax.xml.shade.validation.Schema;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLParser;

public class JXDocumentBuilderFactory extends DocumentBuilderFactory
{
    /**
     * Attribute names accepted by setAttribute; isValidAttribute compares interned names against
     * these constants by reference.
     */
    public final static String ERROR_STREAM=
        "oracle.xml.shade.parser.DOMParser.ErrorStream";
    public final static String ERROR_ENCODING=
        "oracle.xml.shade.parser.DOMParser.ErrorEncoding";
    public final static String SHOW_WARNINGS=
        "oracle.xml.shade.parser.DOMParser.ShowWarning";
    public final static String DEBUG_MODE=
        "oracle.xml.shade.parser.DOMParser.DebugMode";
    public final static String NODE_FACTORY=
        "oracle.xml.shade.parser.DOMParser.NodeFactory";
    public final static String DTD_OBJECT=
        "oracle.xml.shade.parser.XMLParser.DTDObject";
    public final static String USE_DTD_ONLY_FOR_VALIDATION=
        "oracle.xml.shade.parser.XMLParser.UseDTDForValidation";
    public final static String SCHEMA_OBJECT =   
        "oracle.xml.shade.parser.XMLParser.SchemaObject";
    public final static String BASE_URL =   
        "oracle.xml.shade.parser.XMLParser.BaseURL";
    public static final String SCHEMA_LANGUAGE = 
        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static final String SCHEMA_SOURCE = 
        "http://java.sun.com/xml/jaxp/properties/schemaSource";
    public static final String XSDRECNS = "http://www.w3.org/2001/XMLSchema";
    
    /**
     * Steps run in a fixed order: standard JAXP flags first, then feature fields, then the secure
     * block, then user attributes, and the schema last. As a result, user attributes reach the
     * parser after the secure settings.
     */
    public DocumentBuilder newDocumentBuilder()
            throws ParserConfigurationException
    {
        JXDocumentBuilder dbuilder=new JXDocumentBuilder();
        
        DOMParser dparser=dbuilder.getDOMParser();
        // entity reference expansion
        if (!isExpandEntityReferences())
            dparser.setAttribute(XMLParser.EXPAND_ENTITYREF_ID, Boolean.FALSE);
        dparser.setValidationMode(isValidating());
        // Coalescing merges CDATA into text, so CDATA sections are kept only when coalescing is
        // off.
        dparser.retainCDATASection(!isCoalescing());
        dparser.setIgnoringComments(isIgnoringComments());
	if (ignoreSchemaDuplicate) {
          // ignore duplicate schema components
          dparser.setAttribute (XMLParser.IGNORE_DUPLICATE_ID, Boolean.TRUE);
	}
        // Ignoring element-content whitespace resets the parser's preserve flag; otherwise
        // whitespace is kept explicitly.
        if (isIgnoringElementContentWhitespace())
            dparser.resetPreserveWhitespace();
        else
            dparser.setPreserveWhitespace(true);
        // compact DOM
        dparser.setAttribute(DOMParser.COMPACT_DOC_ID,new Boolean(compact_doc));
        // The attribute is sent only when the feature was turned off, so the value passed is
        // always false.
        if (!deterministic) {
          // deterministic content model
          dparser.setAttribute(XMLParser.XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC_ID, 
                               new Boolean(deterministic));
        }
        // local QName cache
        if (qnameLocal)
            dparser.setAttribute(DOMParser.QNAME_LOCAL_CACHE_ID, new Boolean(qnameLocal));
        if (!resolveEntityDefault) {
          // resolve named entities
          dparser.setAttribute (XMLParser.RESOLVE_ENTITY_DEFAULT_ID, Boolean.FALSE);
        }
        // Secure mode turns off default entity resolution even when resolveEntityDefault is true,
        // and caps entity depth and expansion count with the secure limits.
        if (isSecure)
        {
            dparser.setEntityDepth(XMLParser.DEFAULT_ENTITY_EXPANSION_DEPTH_SECURE);
            dparser.setAttribute(XMLParser.RESOLVE_ENTITY_DEFAULT_ID, Boolean.FALSE);
            // entity expansion count limit
	    dparser.setAttribute(XMLParser.XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_ID, 
			         Integer.valueOf(XMLParser.XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_SECURE));
        }
        if (attributes!=null)
        {
            Object key;
            for (Enumeration enuKey=attributes.keys();enuKey.hasMoreElements();)
            {
                key=enuKey.nextElement();
                // Without validation, the schema language and source attributes are skipped; with
                // validation they go to the parser like any other key.
                if (!isValidating() && (key.equals(SCHEMA_LANGUAGE) || key.equals(SCHEMA_SOURCE)) )
                  continue; // don't set these
                dparser.setAttribute((String)key,attributes.get(key));
            }
            // Both are read even if never set; a null kind becomes THIN inside setDOMKind.
            dbuilder.setConnection ((Connection)attributes.get ("oracle.xml.shade.parser.XMLDocument.Connection"));
            dbuilder.setDOMKind ((String)attributes.get ("oracle.xml.shade.parser.XMLDocument.Kind"));
        }
        // A Schema object and the schema-language or schema-source attributes are mutually
        // exclusive: having both fails the whole builder creation, even when validation is off.
        if (jxSchema !=null) 
        {
           if (attributes != null &&
              (attributes.get(SCHEMA_LANGUAGE) !=null ||
              attributes.get(SCHEMA_SOURCE) !=null))
              throw new ParserConfigurationException ();
           dbuilder.setSchema(jxSchema);
        }
        return dbuilder;
    }
    
    /**
     * Return whether whitespace nodes should be eliminated in element content
     * @return <code>true</code> if element content whitespace nodes are deleted;
     *   <code>false</code> otherwise
     */
    public boolean isIgnoreElementContentWhitespace() 
    {
	    return isIgnoringElementContentWhitespace();
    }

    /**
     * Specify that the parser should eliminate whitespace nodes in element 
     * content of a document
     * @param ignoreElementContentWhitespace set <code>true</code> if 
     *   whitespace is to be deleted; set to <code>false</code> to
     *   keep whitespace (default)
     */
    public void setIgnoreElementContentWhitespace(boolean ignoreElementContentWhitespace)
    {
        setIgnoringElementContentWhitespace(ignoreElementContentWhitespace);
    }

    /**
     * Valid names are stored as given, with no type check except for the entity depth name, which
     * must be an Integer in range. Hashtable rejects null values, so a null value for any other
     * valid name throws NullPointerException. An invalid name throws IllegalArgumentException
     * whose message quotes both the name and the value.
     */
    public void setAttribute(String attribName,java.lang.Object value) throws IllegalArgumentException
    {
        if (isValidAttribute(attribName))
        {
	  // The name is compared by value, so any equal string gets this range check. Allowed depth
	  // is 0 to 16 inclusive, so 17 is rejected.
	  if ("oracle.xdkjava.security.entityExpansionDepth".equals(attribName)) {
	    if (!(value instanceof Integer)) {
	      throw new IllegalArgumentException();
	    } else {
	      int val = ((Integer)value).intValue();
	      if ((val < 0) || (val > XMLParser.DEFAULT_ENTITY_EXPANSION_DEPTH)) {
	        throw new IllegalArgumentException();
	      }
	    }
	  }
	  // Created on first use, so getAttribute and newDocumentBuilder treat a null table as no
	  // attributes.
	  if (attributes==null)
              attributes=new Hashtable(5);
          attributes.put(attribName,value);
        }
        else
        {
            StringBuilder sb=new StringBuilder("setAttribute(name, value):");
            sb.append('\n').append("  name: \"").append(attribName).append('\"');
            sb.append('\n').append("  value: ").append('\"').append(value).append('\"');
            throw new IllegalArgumentException(sb.toString());
        }
    }

    public java.lang.Object getAttribute(java.lang.String attribName) throws java.lang.IllegalArgumentException
    {
        if (isValidAttribute(attribName))
        {
          if (attributes!=null)
              return attributes.get(attribName);
          else
              return null;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Interning lets the name be compared by reference with the constants and literals below,
     * which Java interns; a null name throws NullPointerException at the intern call.
     * SCHEMA_SOURCE is accepted only after SCHEMA_LANGUAGE has been stored as the W3C XML Schema
     * namespace, so the language must be set first; for example, setting the source on a fresh
     * factory fails.
     */
    private boolean isValidAttribute(String attribName)
    {
        attribName = attribName.intern();
        if (attribName == ERROR_STREAM||
                attribName == ERROR_ENCODING ||
                attribName == SHOW_WARNINGS ||
                attribName == DEBUG_MODE ||
                attribName == NODE_FACTORY ||
                attribName == DTD_OBJECT ||
                attribName == SCHEMA_OBJECT ||
                attribName == BASE_URL ||
                attribName == "oracle.xml.shade.parser.XMLDocument.Connection" || 
                attribName == "oracle.xml.shade.parser.XMLDocument.Kind" ||
                attribName == USE_DTD_ONLY_FOR_VALIDATION ||
                attribName == SCHEMA_LANGUAGE ||
                attribName == "oracle.xdkjava.security.entityExpansionDepth" ||
                attribName == "oracle.xdkjava.security.entityExpansionCountLimit" ||
                attribName == "oracle.xml.shade.parser.XMLParser.AllowIllegalUTF8Encoding") 
            return true;
        else 
            if (attribName == SCHEMA_SOURCE)
                if (null!=attributes &&
                        XSDRECNS.equals(attributes.get(SCHEMA_LANGUAGE)))
                    return true;
                else 
                    return false;
        return false;
    }
    
    /**
     * Only the six names tested below are honored; each just stores its flag for the next
     * newDocumentBuilder call, and any other name, like null, throws ParserConfigurationException.
     */
    public void setFeature(String name, boolean value) throws ParserConfigurationException 
    {
      // feature string can not be null
      if (name == null) {
        throw new ParserConfigurationException();
      }

      if (name.equals("http://javax.xml.XMLConstants/feature/secure-processing"))
      {
          // default isSecure is false and set to value
          isSecure = value;               
      } else if (name.equals("http://oracle.com/oracle.xml.parser.DOMParser.CompactDoc")) {
	  // default compact_doc is true and set to value
          compact_doc = value;
      } else if (name.equals("oracle.xml.shade.parser.DOMParser.localQNameCache")) {
          qnameLocal = value;
      } 
      else if (name.equals("oracle.xml.shade.parser.XMLParser.ContentModelDeterministic")) {
          // default deterministic is true and set to value
          deterministic = value;
      }
      else if  (name.equals("oracle.xml.schema/Ignore_Duplicate_Components")) {
        // default is false and set to value
	ignoreSchemaDuplicate = value;
      } 
      else if (name.equals("oracle.xdkjava.security.resolveEntityDefault")) {
        // default resolveEntityDefault is true and set to value
	resolveEntityDefault = value;

      } else {
        // feature support in XDK parser is not implemented
        // unable to honor it
        throw new ParserConfigurationException();
      }
   }

   /**
    * Reads the same six flags as setFeature. An unknown name throws ParserConfigurationException,
    * while a null name fails with NullPointerException at the first equals call.
    */
   public boolean getFeature(String name) throws ParserConfigurationException {
      boolean result = false;
      if (name.equals("http://javax.xml.XMLConstants/feature/secure-processing")) {
          result = isSecure;
      } 
      else if (name.equals("http://oracle.com/oracle.xml.parser.DOMParser.CompactDoc"))
      {
          result = compact_doc;
      } 
      else if (name.equals("oracle.xml.shade.parser.XMLParser.ContentModelDeterministic"))
      {
          result = deterministic;
      } 
      else  if  (name.equals("oracle.xml.schema/Ignore_Duplicate_Components"))
      {
	result = ignoreSchemaDuplicate;
      } 
     else if (name.equals("oracle.xdkjava.security.resolveEntityDefault"))
      {
        result = resolveEntityDefault;

      }
      else if (name.equals ("oracle.xml.shade.parser.DOMParser.localQNameCache")) {
          result = qnameLocal;
      }
      else {
        // feature support in XDK parser is not implemented
        // throw parser exception because we are unable to honor it
        throw new ParserConfigurationException();
      }
      return result;
   }



   /**
    * Only stored; it reaches a builder when newDocumentBuilder runs, where it conflicts with the
    * schema-language and schema-source attributes.
    */
   public void setSchema(Schema schema) 
   {
       jxSchema=schema;
   }

   public Schema getSchema()
   {
       return jxSchema;
   }

   /**
    * Null until the first setAttribute with a valid name; keys are attribute names, and values are
    * passed to the parser unchanged.
    */
   private java.util.Hashtable attributes;
   /**
    * Each flag below reaches the parser only when changed from the default shown, except
    * compact_doc, which newDocumentBuilder always sends.
    */
   private boolean isSecure=false;
   private boolean compact_doc=true;
   private boolean deterministic=true;
   private boolean ignoreSchemaDuplicate = false;
   private boolean resolveEntityDefault = true;
   private boolean qnameLocal = false;
   private Schema jxSchema=null;
}
