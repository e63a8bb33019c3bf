package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import oracle.xml.shade.comp.CXMLHandlerBase;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDBuilder;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLProperties;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xslt.XMLStreamFilter;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Abstract base of the XML parsers. Holds the shared parsing state,
 * the validation setup and the parser attributes.
 */

public abstract class XMLParser implements XMLConstants, XMLProperties 
{
  NonValidatingParser parser;
  XSDBuilder xsdBuilder;
  Object schemaSource;

  public static final String PARSER="oracle.xml.shade.parser.DOMParser.Parser"; 
  public static final String DTD_OBJECT="oracle.xml.shade.parser.XMLParser.DTDObject";
  public static final int DTD_OBJECT_ID = 0;
  public static final String SCHEMA_OBJECT="oracle.xml.shade.parser.XMLParser.SchemaObject";
  public static final int SCHEMA_OBJECT_ID = 1;
  public static final String PARSER_DTD = "oracle.xml.shade.parser.XMLParser.ParserDTD";
  public static final String PARSER_CDATA="oracle.xml.shade.parser.XMLParser.ParserCData";
  public static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
  public static final int SCHEMA_SOURCE_ID = 2;
  public static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  public static final int SCHEMA_LANGUAGE_ID = 3;
  public static final int  IGNORE_DUPLICATE_ID = 4;
  public static final String BASE_URL = "oracle.xml.shade.parser.XMLParser.BaseURL";
  public static final int  BASE_URL_ID = 5;
  public static final String USE_DTD_ONLY_FOR_VALIDATION = "oracle.xml.shade.parser.XMLParser.UseDTDForValidation";
  public static final int USE_DTD_ONLY_FOR_VALIDATION_ID = 6;
  public static final String STANDALONE ="oracle.xml.shade.parser.XMLParser.Standalone";
  public static final int  STANDALONE_ID = 7;
  public static final String EXPAND_ENTITYREF ="oracle.xml.shade.parser.XMLParser.ExpandEntityRef";
  public static final int  EXPAND_ENTITYREF_ID  = 8;
  public static final String RESOLVE_ENTITY_DEFAULT ="oracle.xdkjava.security.resolveEntityDefault";
  public static final int  RESOLVE_ENTITY_DEFAULT_ID  = 9;
  public static final String ENTITY_EXPANSION_DEPTH ="oracle.xdkjava.security.entityExpansionDepth";
  public static final int  ENTITY_EXPANSION_DEPTH_ID = 10;
  public static final String XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC = "oracle.xml.shade.parser.XMLParser.ContentModelDeterministic";
  public static final int XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC_ID  = 11;
  public static final String XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING ="oracle.xml.shade.parser.XMLParser.AllowIllegalUTF8Encoding";
  public static final int  XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING_ID = 12;
  public static final String CONTENT_MODEL_DETERMINISTIC = "oracle.xml.shade.parser.XMLParser.ContentModelDeterministic";
  public static final String XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT = "oracle.xdkjava.security.entityExpansionCountLimit";
  public static final int XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_ID = 13;
  public static final int XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_SECURE = 64000;
  public static final int XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_DEFAULT = 64000;
  public static final int DEFAULT_ENTITY_EXPANSION_DEPTH_SECURE = 11;
  public static final int DEFAULT_ENTITY_EXPANSION_DEPTH = 16;

  XMLParser() 
  {
    parser = new NonValidatingParser();
  }


  /**
   * Resets the document parser. 
   */

  public void reset()
  {
    parser.reset();
  }


  void init() throws SAXException, IOException
  {
    parser.init();
  }


  /**
   * Parses an XML document at a specified InputSource.
   * @param input The specified InputSource.
   */
  public void parse(InputSource input)
    throws XMLParseException, SAXException, IOException
  {
    try 
    {
      init();
      // A new reader is built on every parse, so the settings on the next lines must be copied
      // onto it each time; validating_mode is read here.
      parser.reader = new XMLReader
        (parser.dtd, parser.err, parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
      parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
      parser.reader.pushXMLReader(input);
      // setProperties needs the reader to have consumed the XML declaration, so it has to come
      // after pushXMLReader.
      setProperties();
      parser.parseDocument();
    } 
    finally 
    {
      // If init() or the XMLReader constructor throws, parser.reader may still be null or left
      // over from an earlier parse.
      parser.reader.close();
    }
  }


  /**
   * Parses an XML document at a given URL.
   * @param urlString The given URL string.
   */

  public void parse(String urlString)
    throws XMLParseException, SAXException, IOException
  {
    try 
    {
      InputSource in = new InputSource(urlString);
      init();
      parser.reader = new XMLReader
        (parser.dtd, parser.err, parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
      parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
      parser.reader.pushXMLReader(in);
      setProperties();
      parser.parseDocument();
    } 
    finally 
    {
      parser.reader.close();
    }
  }


  /**
   * Parses an XML document at a specified URL.
   * @param url The specified URL.
   */

  public final void parse(URL url)
    throws XMLParseException, SAXException, IOException
  {
    try 
    {
      init();
      parser.reader = new XMLReader
        (parser.dtd, parser.err, parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
      parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
      // The URL string is given as the system id, so relative references resolve against it.
      parser.reader.pushXMLReader(url, url.toString(),(String)null);
      setProperties();
      parser.parseDocument();
    } 
    finally 
    {
      parser.reader.close();
    }
  }


  /**
   * Parses an XML document at a specified InputStream.
   * @param input The specified InputStream.
   */
  public final void parse(InputStream input)
    throws XMLParseException, SAXException, IOException
  {
    try 
    {
      init();
      parser.reader = new XMLReader
        (parser.dtd, parser.err, parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
      parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
      // A null system id is passed, so relative references depend on the base URL that has been
      // set.
      parser.reader.pushXMLReader(input,null,(String)null);
      setProperties();
      parser.parseDocument();
    } 
    finally 
    {
      parser.reader.close();
    }
  }


  /**
   * Parses an XML document at a specified Reader
   * @param input The specified Reader.
   */
  public final void parse(Reader input)
    throws XMLParseException, SAXException, IOException
  {
    try 
    {
      init();
      parser.reader = new XMLReader
        (parser.dtd, parser.err, parser.entResolver, validating_mode);
      parser.reader.setReplaceIllegalChars(replaceIllegalChars);
      parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
      parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
      parser.reader.pushXMLReader(input,null,(String)null);
      setProperties();
      parser.parseDocument();
    } 
    finally 
    {
      parser.reader.close();
    }
  }


  /**
   * Resets the EntityResolver.
   * @param er The new EntityResolver
   */

  public void setEntityResolver
    (EntityResolver er) 
  {
    parser.entResolver = er;
    if (parser.reader != null)
      parser.reader.entResolver = er;

    // Pass the resolver on to an already installed schema validator,
    // so that later imports and includes use it
    if (xsdValidatorSet && 
        parser.cntHandler instanceof XSDValidator)
    {
      XSDValidator v = (XSDValidator)parser.cntHandler;
      v.setXMLProperty("entityResolver", (EntityResolver)er);
    }
  }

  /**
   * Returns the EntityResolver.
   * @return The EntityResolver.
   */

  public EntityResolver getEntityResolver() {
    return parser.entResolver;
  }


  /**
   * Sets the ErrorHandler.
   * @param eh The new ErrorHandler.
   */
  public void setErrorHandler
    (ErrorHandler eh) 
  {
    parser.err.setErrorHandler(eh);
  }


  /**
   * Returns the ErrorHandler.
   * @return The ErrorHandler.
   */
  public ErrorHandler getErrorHandler() {
    return parser.err.getErrorHandler();
  }


  /**
   * Sets the Locale for parser error messages. 
   * @param loc The new Locale.
   */

  public void setLocale
    (Locale loc) throws SAXException 
  {
    parser.err.setLocale(loc);
  }


  /**
   * Sets a DTD 
   * @param dtd The new DTD.
   */

  public void setDoctype
    (DTD dtd) 
  {
    parser.dtd      = dtd;
    // fixedDTD marks the DTD as supplied by the caller and not read from the document.
    parser.fixedDTD = true;
  }


  /**
   * Sets schema validation mode on or off.
   * @param b If true, schema validation  is set to true.
   * If false, validation gets switched off.
   */

  public void setSchemaValidationMode 
    (boolean b)
  {
    // 3: schema validation, 0: no validation
    if (b)
      setValidationMode(3);
    else
      setValidationMode(0);
  }


  /**
   * Sets DTD validation mode on or off. If validation is on, the 
   * parser will use the DTD to validate the document.
   * @param b If true, DTD validation is set to true.
   * If false, validation gets set to false. Default mode is false.
   */

  public void setValidationMode 
    (boolean b)
  {
    // Wrapping in a new parser happens only on a real change, and the new parser is built from the
    // old one to carry its state across.
    if (b != validating)
    {
      if (b)
      {
        parser = new ValidatingParser(parser);
        validating_mode = 2;
      }
      else
      {
        parser = new NonValidatingParser(parser);
        validating_mode = 0;
      }

      validating = b;
    }
  }


  /**
   * Sets the validation mode, which indicates whether or not and how the
   * parser performs validation during a parse.
   * @param mode The new validation mode.
   */

  public void setValidationMode
    (int mode) 
  {
    // Mode 0 drops any schema validator and restores the original content handler before switching
    // to non-validating.
    if (mode == 0)
    {
      validating = false;

      if (xsdValidatorSet)
        removeXSDValidator();

      parser     = new NonValidatingParser(parser);
    }
    else if (mode == 3)
    {
      // Modes 3, 5 and 6 are schema modes: the DTD parser is non-validating and the XSDValidator
      // does the checking.
      initializeSchemaValidation("ORACLE_XSD_AutoValidation");
    }
    else if (mode == 5)
    {
      initializeSchemaValidation("ORACLE_XSD_LaxValidation");
    }
    else if (mode == 6)
    {
      initializeSchemaValidation("ORACLE_XSD_StrictValidation");
    }
    else
    {
      // Any other mode, for example 1, 2 or 4, selects DTD validation.
      parser = new ValidatingParser(parser);
      validating = true;
    }

    // mode 4 is handed to the reader as mode 1
    if (mode == 4)
      validating_mode = 1;
    else
      validating_mode = mode;
  }

  /**
   * Sets a property on the schema validator, if one is installed.
   */
  public Object setSchemaValidatorProperty(String property, Object value) 
  {
    XSDValidator v = getSchemaValidator();
    if (v == null)
       return null;
    return v.setXMLProperty(property, value);

  }
 /**
  * Initializes schema validation. A non-validating parser replaces the
  * current one and a XSDValidator is created if there was none before.
  * @param mode the schema validation mode handed to the validator
  */

  private void initializeSchemaValidation(String mode) 
  {
    // The parser is replaced first so that the validator is attached to the cntHandler, err and
    // reader of the new parser.
    parser = new NonValidatingParser(parser);
    XSDValidator v = addXSDValidator();

    // pass the requested ignoreSchemaDuplicate value to the validator
    if (ignoreSchemaDuplicate)
      v.setXMLProperty("oracle.xml.schema/Ignore_Duplicate_Components", ignoreSchemaDuplicate);

    try
    {
      v.setError(parser.err);
      v.setDocumentLocator(parser.reader);

      // an entity resolver is useful for import/include
      if (parser.entResolver != null)
        v.setXMLProperty("entityResolver", (EntityResolver)parser.entResolver);

      // A null return means the validator could not be set up
      if (v.setXMLProperty ("validationMode", mode) == null)
        parser.err.error0(1900, 0); 
    }
    catch(Exception e)
    {
      parser.err.setException(e);
      parser.err.error0(1900, 0);
    }
    // The parser is still marked as validating even after error 1900 has been reported.
    validating = true;
  }



  /**
   * Instructs the parser whether or not to ignore comments. 
   * @param ignoreComments If true, the parser ignores comments.
   * If false, the parser does not ignore comments.
   */

  public void setIgnoringComments(boolean ignoreComments)
  {
    parser.setIgnoringComments(ignoreComments);
  }


  /**
   * Sets the base URL for resolving any relative URLs that occur
   * while parsing documents.
   * @param baseURL The URL that specifies the base url.
   */

  public void setBaseURL
    (URL baseURL) 
  {
    parser.baseURL = baseURL;
  }


  /**
   * Returns the base URL for resolving any relative URLs that occur
   * while parsing documents.
   * @return The URL that specifies the base URL.
   */

  public URL getBaseURL() {
    return parser.baseURL;
  }
 

  /**
   * Sets whether the parser preserves text nodes that consist of whitespace only. 
   * @param preserve Selects the whitespace mode of the parser.
   */

  public void setPreserveWhitespace
    (boolean preserve) 
  {
    // preserveWS is a tri-state: 0 preserves whitespace, 1 strips it, and -1 restores the default
    // behaviour.
    if (preserve)
      parser.preserveWS = 0;
    else
      parser.preserveWS = 1;
  }


  /**
   * Return to the default whitespace removal behavior in the parser.
   */

  public void resetPreserveWhitespace()
  {
    parser.preserveWS = -1;
  }
  

  /**
   * Returns whether the parser's validating mode is set to true or false. 
   * @return True - validating
   */
  public boolean getValidationMode() 
  {
    return validating;
  }


  /**
   * Returns the validation mode value.
   */
  public int getValidationModeValue() 
  {
    return validating_mode;
  }


  /**
   * Returns the version of the parser being used.
   * @return The current parser version string.
   */
  public static String getReleaseVersion() 
  {
    return releaseVersion;
  }


  private static final String releaseVersion = "Oracle XML Developer's Kit 12.1.3.0.0 - Production";

  static boolean is902compatible   = false;
  static boolean is1010compatible   = false;

  static boolean noShowForInvalidURLError = false;

  static String[] reportedCHClasses = null;

  static
  {
    // The compatibility version is read once at class load, and any value other than 9.0.2 or
    // 10.1.0 sets neither flag.
    String compVer = XMLUtil.getProperty
      ("oracle.xdkjava.compatibility.version", "10.2.0");
    if (compVer.equals("9.0.2")) 
      is902compatible = true;
    else if (compVer.equals("10.1.0"))
      is1010compatible = true;

    String attrib = XMLUtil.getProperty("oracle.xml.shade.jaxp.NoShowForInvalidURLError", "false");
    if (attrib.equals("true"))
      noShowForInvalidURLError = true;
    
    String chClasses = XMLUtil.getProperty("oracle.xml.reportdocevents", "none");
    if (!chClasses.equals("none"))
      reportedCHClasses = XMLUtil.stringTokens(chClasses, ",");

    // Only the exact text "false" turns entity resolution off by default; any other value leaves
    // it on.
    String val = XMLUtil.getProperty("oracle.xdkjava.security.resolveEntityDefault", "true");
    if (val.equals("false"))
      extValue = false;
    else 
      extValue = true;  
  }

  /**
   * Set the property oracle.xml.shade.parser.replaceIllegalChars 
   * on the command line to "true" if unexpected/invalid characters 
   * in the "here document", outside the CDATA section, are to be 
   * replaced with the replacement character (0xFFFD). */
  private static final boolean
    replaceIllegalCharsProperty 
    = new Boolean(XMLUtil.getProperty("oracle.xml.shade.parser.replaceIllegalChars")).booleanValue();

  /**
   * The static default is copied once per instance, so setXMLProperty changes only this parser.
   */
  private boolean replaceIllegalChars = replaceIllegalCharsProperty;

  // Whether non-standard UTF-8 input is accepted. Users should allow it only
  // if the data has already been validated.
  private static boolean allowIllegalUTF8EncodingProperty = false;
  /**
   * This field reads allowIllegalUTF8EncodingProperty after the static block above has set it,
   * because static initialisation finishes before any instance exists.
   */
  private boolean allowIllegalUTF8Encoding = allowIllegalUTF8EncodingProperty;
  /**
   * The count limit starts at the secure value of 64000 and can be raised or lowered only to a
   * positive Integer.
   */
  private int entityExpansionCountLimit = 
                            XMLParser.XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_SECURE;
  // Default for resolving entities, read from a system property
  static boolean extValue;


  /**
   * Setter for the internal property to replace unexpected/invalid characters 
   * (i.e non XML characters outside the legal XML ranges: #x20-#xD7FF, #x09, #x0A, #x0D) 
   * with the replacement character - U+FFFD.
   */
  public Object setXMLProperty(String name, Object val) 
  {
    if (name == null)
      return null;

    if (name.equals("oracle.xml.shade.parser.replaceIllegalChars"))
    {
      if (val == null)
      {
        replaceIllegalChars = false;
        return val;
      }

      // A String is converted with Boolean parsing, so any text other than "true" in any case
      // becomes false.
      if (val instanceof String)
        val = new Boolean((String)val);

      Object ret = null;
      if (val instanceof Boolean)
      {
        replaceIllegalChars = ((Boolean)val).booleanValue();
        return val;
      }

      // A value that is neither String nor Boolean changes nothing and returns null.
      return ret;
    }

    return null;
  }

  /**
   * supports getter for DocumentBuilder and XmlDeclStandalone
   */
  public Object getXMLProperty(String name)
  {
    if (name == null)
      return null;

    if (name.equals("oracle.xml.shade.parser.DocumentBuilder"))
    {
      return parser.getDocumentBuilder();
    }
    if (name.equals("oracle.xml.shade.parser.doc.XmlDeclStandalone"))
    {
      // parser.reader is null until the first parse, so reading this before any parse throws.
      return parser.reader.xmlDeclStandalone;    
    }
    if (name.equals("oracle.xml.shade.parser.doc.xmlDeclEncoding"))
    {
      return parser.reader.xmlDeclEncoding;    
    }

    if (name.equals("oracle.xml.shade.parser.replaceIllegalChars"))
    {
      return replaceIllegalChars ? Boolean.TRUE : Boolean.FALSE;
    }
    return null;
  }

  /**
   * support for setting the Builder to be used
   */
  public boolean isXMLPropertySupported(String pName)
  {
    if (pName.equals("oracle.xml.shade.parser.DocumentBuilder"))
      return true;
    return false;
  }

  public boolean isXMLPropertyReadOnly(String pName)
  {
    // Every property is reported as read-only, including DocumentBuilder, which is reported as
    // supported.
    return true;
  }



  int validating_mode;


  protected Hashtable attributes;

  private static final String[] ATTR_TABLE = 
    {
      DTD_OBJECT,
      SCHEMA_OBJECT,
      SCHEMA_SOURCE,
      SCHEMA_LANGUAGE,
      "oracle.xml.schema/Ignore_Duplicate_Components",
      BASE_URL,
      USE_DTD_ONLY_FOR_VALIDATION,
      STANDALONE,
      EXPAND_ENTITYREF,
      RESOLVE_ENTITY_DEFAULT,
      ENTITY_EXPANSION_DEPTH,
      CONTENT_MODEL_DETERMINISTIC,
      XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING,
      XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT
    };

  boolean validating;

  // Set through the UseDTDForValidation attribute
  boolean useDTDForValidation;

  // Stores the user requested value of the flag. It is passed
  // to the XSDValidator and XSDBuilder when they are used.
  boolean ignoreSchemaDuplicate;

  // Set to true when a SchemaValidator is added on the ContentHandler chain
  boolean xsdValidatorSet;

  static
  {
    // Without the property, keep the old behavior in compatibility mode
    String useIllegalEncodingProp = XMLUtil.getProperty("oracle.xml.shade.parser.XMLParser.AllowIllegalUTF8Encoding" );
    boolean value1;
    value1 = new Boolean(useIllegalEncodingProp).booleanValue();

    // An explicit property wins over compatibility mode; without the property, illegal UTF-8 is
    // allowed only when XMLCompatible asks for the old behaviour.
    if (useIllegalEncodingProp != null)
      allowIllegalUTF8EncodingProperty = value1;
    else if (XMLCompatible.useBuggyBehavior(8743704))
      allowIllegalUTF8EncodingProperty = true;
    else
      allowIllegalUTF8EncodingProperty = false;
  }

  /**
   * Sets the entity expansion depth of the parser.
   */
  public void setEntityDepth(int val)
  {
    parser.entityExpansionDepth = val;
  }
// Validating parsers use this call to put a schema validator
// in front of the contentHandler.

XSDValidator addXSDValidator()
{
  try
  {
    // Calling this a second time returns the installed validator, so a second validator is never
    // stacked on the chain.
    if (!xsdValidatorSet)
       {
       XSDValidator v = new XSDValidator();
       // Properties are copied before the validator is wired in, so it sees this parser's
       // configuration from the start.
       v.setXMLProperties(this); // copy the xmlproperties of XMLParser to XSDValidator
       ContentHandler dtb = parser.cntHandler;
       v.addContentHandler(dtb);
       if (dtb instanceof DocumentBuilder)
         ((DocumentBuilder)dtb).setXSDValidator(v);
       if (dtb instanceof CXMLHandlerBase)
         ((CXMLHandlerBase)dtb).setXSDValidator(v);
       parser.cntHandler = v;
       xsdValidatorSet = true;
       return v;
       }
   else
     return (XSDValidator)parser.cntHandler;

  }
  catch(Exception e)
  {
    parser.err.setException(e);
    parser.err.error0(1900, 0);
  }
  return null;
}

void removeXSDValidator()
{
  if (parser.cntHandler instanceof XSDValidator)
    {
      XSDValidator v = (XSDValidator)parser.cntHandler;
      ContentHandler cnts[]= v.getContentHandlers();
      // assume the handler has not been modified wrt other handlers
      if (cnts != null && cnts.length > 0)
        parser.cntHandler = cnts[0];
       ContentHandler dtb = parser.cntHandler;
       if (dtb instanceof DocumentBuilder)
          ((DocumentBuilder)dtb).setXSDValidator(null);
    }
  // The flag is cleared even when no validator was at the head of the chain, for example when a
  // filter was added after it.
  xsdValidatorSet = false;
}


public XSDValidator getSchemaValidator() 
{
  if (parser.cntHandler instanceof XSDValidator)
    return (XSDValidator)parser.cntHandler;
  return null;
}


/**
 * Sets schema for validating all subsequent documents.
 * @param schema A XMLSchema object representing the schema.
 */

public void setXMLSchema(Object schema) 
{
  XSDValidator v = addXSDValidator();
  try
       {
       v.setError(parser.err);
       v.setDocumentLocator(parser.reader);
       v.setXMLProperty("fixedSchema", (XMLSchema)schema);
      }
  catch(Exception e)
  {
    parser.err.setException(e);
    parser.err.error0(1900, 0);
  }
 }


  /** gets the Schema set on the parser */
  public XMLSchema getXMLSchema()
  {
    XSDValidator v = null;
    if (parser.cntHandler instanceof XSDValidator)
       v = (XSDValidator)parser.cntHandler;
    if (v != null)
      return v.getXMLSchema();
    return null;
  }

// Puts a filter in front of the current contentHandler.

  public void addFilter(XMLStreamFilter filter)
     {
       // The filter forwards to the previous head, so each filter added becomes the new front of
       // the chain.
       filter.addContentHandler(parser.cntHandler);
       parser.cntHandler = filter;
     }

// Replaces the contentHandler; with a schema validator installed,
// the handler is swapped inside the XMLMultiHandler.

  void setContentHandler(ContentHandler cntHandler, ContentHandler previous)
     {
       if (xsdValidatorSet)
       {
         // When xsdValidatorSet is true, the head of the chain is assumed to be a multi handler,
         // and the cast fails if a filter has since been placed in front.
         XMLMultiHandler xmh = (XMLMultiHandler)parser.cntHandler;
         xmh.removeContentHandler(previous);
         xmh.addContentHandler(cntHandler);
       }
       else
         parser.cntHandler = cntHandler;
     }

  void setLexHandler(LexicalHandler lexHandler) {
    parser.lexHandler = lexHandler;
  }

  /**
   * Set the property depending on the type
   */
  public void setAttribute(String name, Object value) 
    throws IllegalArgumentException
  {
    // Names are interned so that the == comparisons below match the String constants; a name built
    // at runtime with equal text still matches after intern().
    String n = name.intern();
    if (n == DTD_OBJECT && value instanceof DTD)
    {
      setDoctype((DTD)value);
    }
    else if ( n == SCHEMA_OBJECT )
    {
      setXMLSchema(value);
    }
    else if ( n == SCHEMA_SOURCE)
    {
      // save the value and set it only in case the parse is by JAXP
      schemaSource = value;
    }
    else if ( n == SCHEMA_LANGUAGE)
    {
      if ( ((String)value).equals("http://www.w3.org/2001/XMLSchema") )
      {
        setValidationMode(3);  
        // getSchemaValidator() runs here only for the W3C schema language, after the
        // XSDValidator has been put at the head of the handler chain.
        getSchemaValidator().setJAXP(true);
      }
    }
    else if ( n == "oracle.xml.schema/Ignore_Duplicate_Components" 
                && value instanceof Boolean)
    {
      ignoreSchemaDuplicate = ((Boolean)value).booleanValue();
    }
    else if ( n == BASE_URL && value instanceof URL)
    {
      setBaseURL((URL)value);
    }
    else if ( n == USE_DTD_ONLY_FOR_VALIDATION 
                && value instanceof Boolean)
    {
      useDTDForValidation = ((Boolean)value).booleanValue();
    }
    else if ( n == STANDALONE && value instanceof Boolean)
    {
      parser.standalone = ((Boolean)value).booleanValue();
    }
    else if ( n == EXPAND_ENTITYREF && value instanceof Boolean)
    {
      parser.expanderef = ((Boolean)value).booleanValue();
    }
    else if ( n == RESOLVE_ENTITY_DEFAULT && value instanceof Boolean)
    {
      parser.entResolution = (Boolean)value;
    }
    else if ( n == ENTITY_EXPANSION_DEPTH && value instanceof Integer)
    { 
      int val = ((Integer)value).intValue();
    
      // The depth is accepted only in 1..DEFAULT_ENTITY_EXPANSION_DEPTH, so 16 is allowed, while 0
      // or 17 throws IllegalArgumentException.
      if((val > 0 )  && (val <= DEFAULT_ENTITY_EXPANSION_DEPTH))
      {
        parser.entityExpansionDepth = val;
        parser.entityAttributeSet = true;
      }
      else
      throw new IllegalArgumentException( n + ": "  + value);
    }
    else if ( n == CONTENT_MODEL_DETERMINISTIC && value instanceof Boolean)
    {
      parser.deterministic = ((Boolean)value).booleanValue();
    }
    else if (n == XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING &&
             ((value instanceof Boolean) || (value instanceof String && 
               ((((String)value).equalsIgnoreCase("true") || 
                ((String)value).equalsIgnoreCase("false")))))) 
    {
          if (value instanceof String)
            value = new Boolean((String)value);
          // The String forms are checked case-insensitively before conversion, so "TRUE" becomes
          // true and any other text is rejected.
          allowIllegalUTF8Encoding = (Boolean)value;
    }
    else if (n == XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT && 
             (value instanceof Integer) && (Integer)value > 0)
    {
      entityExpansionCountLimit = (Integer)value;
    }
    else
    {
      throw new IllegalArgumentException( n + ": "  + value);
    }

    // The table is created lazily and records only accepted values, since every rejected value
    // throws before this point.
    if (attributes == null)
      attributes = new Hashtable(5);
    attributes.put(n, value);
  }


  /**
   * Set the property depending on the index
   */
  public void setAttribute(int i, Object value) 
    throws IllegalArgumentException
  {
    switch(i)
    {
      case DTD_OBJECT_ID:
        if (value instanceof DTD)
          setDoctype((DTD)value);
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case SCHEMA_OBJECT_ID:
        setXMLSchema(value);
        break;
      case SCHEMA_SOURCE_ID:
        // save the value and set it only in case the parse is by JAXP
        schemaSource = value;
        break;
      case SCHEMA_LANGUAGE_ID:
        if ( ((String)value).equals("http://www.w3.org/2001/XMLSchema") )
        {
          setValidationMode(3);
          getSchemaValidator().setJAXP(true);
        }
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case IGNORE_DUPLICATE_ID:
        if (value instanceof Boolean)
          ignoreSchemaDuplicate = ((Boolean)value).booleanValue();
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case BASE_URL_ID:
        if (value instanceof URL)
          setBaseURL((URL)value);
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case USE_DTD_ONLY_FOR_VALIDATION_ID:
        if (value instanceof Boolean)
          useDTDForValidation = ((Boolean)value).booleanValue();
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case STANDALONE_ID:
        if (value instanceof Boolean)
          parser.standalone = ((Boolean)value).booleanValue();
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case EXPAND_ENTITYREF_ID:
        if (value instanceof Boolean)
          parser.expanderef = ((Boolean)value).booleanValue();
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case RESOLVE_ENTITY_DEFAULT_ID:
        if (value instanceof Boolean)
          parser.entResolution = (Boolean)value;
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case ENTITY_EXPANSION_DEPTH_ID : 
        if (value instanceof Integer) 
        {
          int val = ((Integer)value).intValue();    
          if((val > 0) && (val <= DEFAULT_ENTITY_EXPANSION_DEPTH))
          {
            parser.entityExpansionDepth = val;
            parser.entityAttributeSet = true;
          }
          else
            throw new IllegalArgumentException(i+": "+value);
              
        }
	// An ENTITY_EXPANSION_DEPTH_ID value that is not an Integer is neither applied nor rejected,
	// yet it is still recorded in attributes below.
	break;
      case XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC_ID:
        if (value instanceof Boolean)
          parser.deterministic = ((Boolean)value).booleanValue();
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
      case XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING_ID:
        if ((value instanceof Boolean) || (value instanceof String &&
            (((String)value).equalsIgnoreCase("true") || 
             ((String)value).equalsIgnoreCase("false"))))
        {
          if (value instanceof String)
            value = new Boolean((String)value);
          allowIllegalUTF8Encoding = (Boolean)value;
        }
        else 
          throw new IllegalArgumentException(i+": "+value);
        break;
      case XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_ID:
        if (value instanceof Integer && (Integer)value > 0)
          entityExpansionCountLimit = (Integer)value;
        else
          throw new IllegalArgumentException(i+": "+value);
        break;
        default:
       throw new IllegalArgumentException(i+": "+value);
    }
    if (attributes == null)
      attributes = new Hashtable(5);
    // ATTR_TABLE is ordered by the *_ID constants, so index i maps back to the attribute name;
    // reordering the table or renumbering an ID stores values under the wrong name.
    attributes.put(ATTR_TABLE[i], value);
  }

 /**
  * Get the property requested
  */
  public Object getAttribute(String name) 
    throws IllegalArgumentException
  {
    String n = name.intern();

    if (n == PARSER_DTD )
    {
      return parser.dtd;
    }
    if (n == XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING )
    { 
      return allowIllegalUTF8Encoding;
    }
    // return the default value for resolveEntity Flag
    if ( n == RESOLVE_ENTITY_DEFAULT)
    {
      // entResolution is unboxed here, so it must hold a non-null Boolean by the time this is
      // read.
      return  (parser.entResolution.booleanValue() ? Boolean.TRUE : Boolean.FALSE);
    }
    if ( n == DTD_OBJECT || n == SCHEMA_OBJECT 
        || n == BASE_URL || n == USE_DTD_ONLY_FOR_VALIDATION
        || n == STANDALONE || n == EXPAND_ENTITYREF 
        || n == ENTITY_EXPANSION_DEPTH)
    {
      // attributes is created only by a successful setAttribute, so null is returned before
      // the first set.
      return attributes == null ? null : attributes.get(n);
    }
    throw new IllegalArgumentException(n);

  }

  /**
  * sets the ErrorObject of the Parser
  */
  public void setError(XMLError err)
  {
    parser.err = err;
  }

  /**
   * This is called from setProperties during every parse; it does nothing unless a schemaSource
   * attribute is pending.
   */
  private void setSchemaSource()
  {
    if (schemaSource == null) return;

    try
    {
      XMLSchema schema = buildSchema(schemaSource);
      setXMLSchema(schema);
    }
    catch(XSDException e)
    {
      parser.err.setException(e);
      parser.err.error0(1900, 0);
    }
    // mark the validator as used through JAXP
    getSchemaValidator().setJAXP(true);

    // Clearing the source makes the schema build once per setAttribute, and later parses reuse the
    // validator already installed.
    schemaSource = null; // make null so that a subsequent parse() will not build again
  }


   private XMLSchema buildSchema(Object input) 
     throws XSDException,IllegalArgumentException 
   {
     XMLSchema xmlSchema = null;
  
     // The builder is created once and kept, so the ignoreSchemaDuplicate value it sees is the one
     // in effect on first use; later changes do not reach it.
     if (xsdBuilder == null)
       { // only when it is needed
         xsdBuilder = new XSDBuilder();
         // set the value here itself, rather than recreating the builder
         xsdBuilder.setXMLProperty("oracle.xml.schema/Ignore_Duplicate_Components", ignoreSchemaDuplicate);
       }
  
     if (input instanceof InputStream) 
     {
       xmlSchema = xsdBuilder.build((InputStream)input, null);
     } 
     else if (input instanceof String) 
     {
       // give the String to the EntityResolver and then build
       String location = (String)input;
       EntityResolver resolver = parser.entResolver;
  
       if (resolver != null) 
       {
         InputSource resolved = null;
         try 
         {
           // Any failure of the resolver is swallowed, and the location is then built directly,
           // the same as when the resolver returns null.
           resolved = resolver.resolveEntity(null, location);
         } 
         catch (Exception e) { ; }
  
         if (resolved != null)
           xmlSchema = xsdBuilder.build(resolved);
         else 
           xmlSchema = xsdBuilder.build(location);
       } 
       else 
       {
         // resolver is null, so build using the location directly
         xmlSchema= xsdBuilder.build(location);
       }
     } 
     else if (input instanceof InputSource) 
     {
       xmlSchema = xsdBuilder.build((InputSource)input);
     } 
     else if (input instanceof Object[]) 
     {
       // call buildSchema() recursively to resolve elements of the Object[]
       Object[] objarray = (Object[])input;
       // Each element overwrites the result, so only the schema built from the last element is
       // returned; an empty array returns null.
       for (Object obj : objarray) {
         xmlSchema = buildSchema(obj);
       }
     } else {
       throw new IllegalArgumentException();
     }  
     return xmlSchema;
  }


  /**
   * Set properties of the XMLParser
   */
  private void setProperties()
   throws XMLParseException
  {
    // The schema must be installed before the handler chain is inspected, because installing it
    // can put an XSDValidator at the head of the chain.
    setSchemaSource();

    if (parser.cntHandler instanceof CXMLHandlerBase)
    {
      CXMLHandlerBase mh = (CXMLHandlerBase)parser.cntHandler;
      // Only if xmlDecl was present, then set the "oracle.xml.version" etc properties into the
      // doc.
      if (parser.reader.xmlDecl)
      {
        mh.setProperty("oracle.xml.version", parser.reader.xmlDeclVersion);
        mh.setProperty("oracle.xml.shade.comp.standalone", parser.reader.xmlDeclStandalone);
        mh.setProperty("oracle.xml.shade.comp.encoding", parser.reader.xmlDeclEncoding);
      }
    }
    else if (parser.cntHandler instanceof XMLMultiHandler)
    {
      XMLMultiHandler mh = (XMLMultiHandler)parser.cntHandler;
      if (parser.reader.xmlDecl)
      {
        mh.setProperty("oracle.xml.version", parser.reader.xmlDeclVersion);
        mh.setProperty("oracle.xml.shade.comp.standalone", parser.reader.xmlDeclStandalone);
        mh.setProperty("oracle.xml.shade.comp.encoding", parser.reader.xmlDeclEncoding);
      }
    }
  }


  /**
   * Returns whether the 10.1.0 compatibility version is in effect,
   * as set through the "oracle.xdkjava.compatibility.version" property.
   */
  public static boolean getIs1010Compatible()
  {
    return is1010compatible;
  }

  public static String[] getReportedCHClasses()
  {
    return reportedCHClasses;
  }

  /* Whether errors for invalid URLs are not shown; off unless
   * the corresponding system property is "true".
   */
  public static boolean getNoShowForInvalidURLError()
  {
    return noShowForInvalidURLError;
  } 
}
