package oracle.xml.shade.parser.v2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.DocumentHandler;
import org.xml.shade.sax.HandlerBase;
import org.xml.shade.sax.Parser;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * A SAX-compliant streaming parser. The document is incrementally parsed
 * and presented to the client by way of event callbacks.
 *
 * This class is the SAX 2 entry point for running a SAX 2 compliant parser
 * where all calls to callback methods will be based on the
 * ContentHandler interface. A SAX 1 DocumentHandler registered through
 * setDocumentHandler is wrapped inside a ContentHandler.
 *
 *
 * @see org.xml.shade.sax.XMLReader
 * @see org.xml.shade.sax.ContentHandler
 *
 */

public class SAXParser extends XMLParser implements org.xml.shade.sax.XMLReader, Parser {

  /**
   * The content handler last registered through setContentHandler, returned by getContentHandler;
   * the parser itself receives it through the two-argument setContentHandler.
   */
  private ContentHandler        cntHandler;
  /**
    * The property identifier for the 'lexical-handler'.
    */
   static final String  LEXICAL_HANDLER_PROPERTY =
    "http://xml.org/sax/properties/lexical-handler";
  /**
    * The property identifier for the 'declaration-handler'.
    */
   static final String  DECL_HANDLER_PROPERTY =
    "http://xml.org/sax/properties/declaration-handler";

 /**
    * The property identifier for the xdk 'CharChunks'.
    */
    public final static String REPORT_CHARS_CHUNKS =
     "oracle.xml.shade.parser.SAXParser.CharChunks";


  /**
   * This is read once when the class loads, so changing the system property later has no effect on
   * new parsers; use setProperty(REPORT_CHARS_CHUNKS, ...) per instance instead.
   */
  private static boolean charChunksProperty;
  static {
   // This block must stay above the feature-probing block, because the constructor reads
   // charChunksProperty and the probes construct parsers during class initialization.
   String result ;
   try {
     // Any failure reading the property falls back to "false".
     result = XMLUtil.getProperty(REPORT_CHARS_CHUNKS , "false");
   }catch (Exception e){result="false" ;} // default value
   charChunksProperty = false ;
   // The match is case-sensitive, so only the exact string "true" enables chunking; "TRUE" leaves
   // it off.
   if (result.equals("true"))
     charChunksProperty = true ;
  }

  /**
   * The prefix for all standard xml.org/sax feature(s)
   */
  private final static String   SAX_FEATURE_PREFIX =
                                  "http://xml.org/sax/features/";

  // Standard features
  static final String   SAX_FEATURE_EXTERNAL_GENERAL_ENTITIES =
                                  SAX_FEATURE_PREFIX +
                                 "external-general-entities";
  static final String   SAX_FEATURE_EXTERNAL_PARAMETER_ENTITIES =
                                  SAX_FEATURE_PREFIX +
                                 "external-parameter-entities";
  static final String   SAX_FEATURE_IS_STANDALONE =
                                  SAX_FEATURE_PREFIX +
                                   "is-standalone";
  static final String   SAX_FEATURE_LEXICAL_HANDLER_PARAMETER_ENTITITES =
                                  SAX_FEATURE_PREFIX +
                                  "lexical-handler/parameter-entities";
  static final String   SAX_FEATURE_NAMESPACES =
                                  SAX_FEATURE_PREFIX +
                                 "namespaces";
  static final String   SAX_FEATURE_NAMESPACE_PREFIXES =
                                  SAX_FEATURE_PREFIX +
                                  "namespace-prefixes";
  static final String   SAX_FEATURE_RESOLVE_DTD_URIS =
                                  SAX_FEATURE_PREFIX +
                                   "resolve-dtd-uris";
  static final String   SAX_FEATURE_STRING_INTERNING =
                                    SAX_FEATURE_PREFIX +
                                  "string-interning";
  static final String   SAX_FEATURE_UNICODE_NORMALIZATION_CHECKING =
                                  SAX_FEATURE_PREFIX +
                                  "unicode-normalization-checking";
  static final String   SAX_FEATURE_USE_ATTRIBUTES2 =
                                  SAX_FEATURE_PREFIX +
                                  "use-attributes2";
  static final String   SAX_FEATURE_USE_LOCATOR2 =
                                  SAX_FEATURE_PREFIX +
                                  "use-locator2";
  static final String   SAX_FEATURE_USE_ENTITY_RESOLVER2 =
                                  SAX_FEATURE_PREFIX +
                                  "use-entity-resolver2";
  static final String   SAX_FEATURE_VALIDATION =
                                  SAX_FEATURE_PREFIX +
                                  "validation";
  static final String   SAX_FEATURE_XMLNS_URIS =
                                  SAX_FEATURE_PREFIX +
                                  "xmlns-uris";
  static final String   SAX_FEATURE_XML_1_1 =
                                  SAX_FEATURE_PREFIX +
                                  "xml-1.1";

  /*
   * Features recognized and possibly supported
   * by this parser implementation
   */
  private final static String [] featureList = {
    SAX_FEATURE_EXTERNAL_GENERAL_ENTITIES,
    SAX_FEATURE_EXTERNAL_PARAMETER_ENTITIES,
    SAX_FEATURE_IS_STANDALONE,
    SAX_FEATURE_LEXICAL_HANDLER_PARAMETER_ENTITITES,
    SAX_FEATURE_NAMESPACES,
    SAX_FEATURE_NAMESPACE_PREFIXES,
    SAX_FEATURE_RESOLVE_DTD_URIS,
    SAX_FEATURE_STRING_INTERNING,
    SAX_FEATURE_UNICODE_NORMALIZATION_CHECKING,
    SAX_FEATURE_USE_ATTRIBUTES2,
    SAX_FEATURE_USE_LOCATOR2,
    SAX_FEATURE_USE_ENTITY_RESOLVER2,
    SAX_FEATURE_VALIDATION,
    SAX_FEATURE_XMLNS_URIS,
    SAX_FEATURE_XML_1_1
  };

  /**
   * These sets and the defaults map are private and written only by the static block below, so
   * their contents are fixed once the class is initialized.
   */
  private final static Set<String>  recognizedFeatures =
                                    new HashSet<String> ();

  private final static Set<String>  supportedFeatures =
                                    new HashSet<String> ();
  private final static Set<String>  canSetTrueFeatures =
                                    new HashSet<String> ();
  private final static Set<String>  canSetFalseFeatures =
                                    new HashSet<String> ();

  private final static Map<String, Boolean> featureDefaults =
                                    new HashMap<String, Boolean> ();

  /**
   * Each feature is probed by calling getFeature and then setFeature(true) and setFeature(false).
   * A successful get marks the feature supported and records its default, and each successful set
   * records that value as settable. Failures are ignored, leaving the feature out of that set.
   */
  static
  {
    // populate recognized
    for (String f : featureList)
      recognizedFeatures.add(f);

    // populate supported, and check set capabilities
    for (String f : featureList)
    {
      try
      {
        // A fresh parser is used for every probe so that a setFeature from an earlier probe cannot
        // alter the default recorded here.
        boolean b = new SAXParser().getFeature(f);
        supportedFeatures.add(f);
        if (b)
          featureDefaults.put(f, Boolean.TRUE);
        else
          featureDefaults.put(f, Boolean.FALSE);
      }
      catch (SAXNotRecognizedException x) { }
      catch (SAXNotSupportedException x) { }

      try
      {
        // On a fresh parser parsing is false, so the validation feature is probed through
        // setValidationMode rather than parser.setFeature.
        new SAXParser().setFeature(f, true);
        canSetTrueFeatures.add(f);
      }
      catch (SAXNotRecognizedException x) { }
      catch (SAXNotSupportedException x) { }

      try
      {
        new SAXParser().setFeature(f, false);
        canSetFalseFeatures.add(f);
      }
      catch (SAXNotRecognizedException x) { }
      catch (SAXNotSupportedException x) { }
    }
  }

  // CONSTRUCTORS

  /**
   * Constructs a SAXParser with default handlers.
  */
    public SAXParser()
     {
       super();
       // The parser field is created by the superclass constructor; charChunks starts from the
       // class-load value.
       parser.charChunks = charChunksProperty; // Default for CharChunks feature

       // set-up default empty handler for entity resolution.
       HandlerBase bs = new HandlerBase();
       // A single HandlerBase instance serves as both entity resolver and DTD handler until they
       // are replaced.
       parser.entResolver = bs;
       parser.dtdHandler =  bs;

       // establish an error handler
       parser.err = new XMLError();

       // One XMLContentHandler receives lexical, declaration and content events. The constructor
       // cannot throw the checked SAX exceptions, so a failure is recorded on parser.err under
       // code 1900 instead.
       XMLContentHandler xch = new XMLContentHandler();
       try {
         setProperty(LEXICAL_HANDLER_PROPERTY, xch);
         setProperty(DECL_HANDLER_PROPERTY, xch);
         setContentHandler(xch);
       }
       catch (Exception e) {
         parser.err.setException(e);
         parser.err.error0(1900, 0);
       }
     }

  /**
   * Sets the handler that is notified of SAX1 parsing events.
   * Instead of this method use any of the following methods
   * setContentHandler(), setDTDHandler(), setEntityResolver(),
   * and setErrorHandler
   *
   * @param dh SAX1 DocumentHandler
   * @see org.xml.shade.sax.DocumentHandler
   *
   */

   public void setDocumentHandler(DocumentHandler dh)
   {
      // The SAX1 handler is wrapped in a content handler
      XMLContentHandler xch = new XMLContentHandler(dh);
      // The back-reference is set before the handler is registered. Registering it replaces any
      // LexicalHandler or DeclHandler set earlier, not just the content handler.
      xch.xmlParser = this;

       try {
         setProperty(LEXICAL_HANDLER_PROPERTY, xch);
         setProperty(DECL_HANDLER_PROPERTY, xch);
         setContentHandler(xch);
       }
       catch (Exception e) {
         parser.err.setException(e);
         parser.err.error0(1900, 0);
       }
   }

  // CONTROLLING FEATURES AND PROPERTIES

  /**
   * Returns the current value of a feature.
   *
   * @param name The feature name
   *
   * @throws SAXNotRecognizedException When the implementation does not
   * recognize the feature 
   *
   * @throws SAXNotSupportedException When the implementation recognizes the
   * feature, but cannot determine its value
   * 
   */
  public boolean getFeature(String name)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    return parser.getFeature(name);
  }


  /**
   * Sets the value of a feature. Setting the validation feature while
   * not parsing switches the validation mode.
   *
   * @param name The feature name
   * @param value The feature value
   *
   * @throws SAXNotRecognizedException when the implementation does not 
   * recognize the feature
   * 
   * @throws SAXNotSupportedException when the implementation recognizes the 
   * feature, but cannot set the requested value
   * 
   */
  public void setFeature(String name, boolean value)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // Intern so the name can be compared by reference
    String ns = name.intern();

    // If parsing is not already in progress, reroute to
    // switch validation mode. Anything else should
    // happen via parser.setFeature
    if (!parser.parsing && ns == SAX_FEATURE_VALIDATION)
    {
      // A true value selects validation mode 2 and a false value selects mode 0. During parsing,
      // the request falls through to parser.setFeature instead.
      if (value)
        setValidationMode(2);
      else
        setValidationMode(0);
    }
    else
    {
      parser.setFeature(ns, value);
    }
  }

  /**
   * Looks up the value of a property.
   * 
   * <p>
   * Supported are the lexical-handler and declaration-handler
   * properties, the CharChunks property and
   * oracle.xdkjava.security.resolveEntityDefault.
   * </p>
   *
   * @param name The name of the property
   *
   * @throws SAXNotRecognizedException when the property is not recognized
   */
  public Object getProperty(String name)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // Unlike setFeature, names are compared with equals, so they need not be interned; a null name
    // throws NullPointerException.
    if (name.equals(LEXICAL_HANDLER_PROPERTY))
    {
      return parser.lexHandler;
    }
    else if (name.equals(DECL_HANDLER_PROPERTY))
    {
      return parser.declHandler;
    }
    else if (name.equals(REPORT_CHARS_CHUNKS))
    {
      if (parser.charChunks)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
    else if (name.equals("oracle.xdkjava.security.resolveEntityDefault"))
    {
      // Of the attribute-backed names accepted by setProperty, only this one can be read back
      // here. The others fall through to the unrecognized case.
      return getAttribute(name);
    }
    else
    {
      // Names not listed above are rejected with message 502.
      throw new SAXNotRecognizedException(parser.err.getMessage1(
                                            502, name));
    }
  }

  /**
   * Sets the value of a property.
   * 
   * <p>
   * Supported are the lexical-handler and declaration-handler
   * properties, the CharChunks property and the following:
   * <ul>
   * <li>http://java.sun.com/xml/jaxp/properties/schemaLanguage,</li>
   * <li>http://java.sun.com/xml/jaxp/properties/schemaSource,</li>
   * <li>oracle.xdkjava.security.entityExpansionCountLimit,</li>
   * <li>oracle.xdkjava.security.resolveEntityDefault.</li>
   *</ul>
   *</p>
   *
   * @param name The name of the property
   * @param value The value of the property
   * 
   * @throws SAXNotRecognizedException when the implementation does not 
   * recognize the property
   * 
   * @throws SAXNotSupportedException when the value has the wrong type
   *
   */
  public void setProperty(String name, Object value)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (name.equals(LEXICAL_HANDLER_PROPERTY))
    {
      // instanceof is false for null, so a null handler is rejected with message 503 and the
      // previous handler stays in place.
      if (!(value instanceof LexicalHandler))
      {
                 String msg =
                parser.err.getMessage1(503, name);
         throw new SAXNotSupportedException(msg);
      }
      parser.lexHandler = (LexicalHandler) value;
    }
    else if (name.equals(DECL_HANDLER_PROPERTY))
    {
      if (!(value instanceof DeclHandler))
      {
                String msg =
                parser.err.getMessage1(503, name);
         throw new SAXNotSupportedException(msg);
        }
         parser.declHandler = (DeclHandler) value;
    }
    else if (name.equals(REPORT_CHARS_CHUNKS))
    {
      // Null and non-Boolean values are rejected; only a Boolean changes charChunks.
      if (!(value instanceof Boolean))
      {
         String msg =
                parser.err.getMessage1(503, name);
         throw new SAXNotSupportedException(msg);
        }
        parser.charChunks = ((Boolean) value).booleanValue();
    }
    else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaLanguage") ||
             name.equals("http://java.sun.com/xml/jaxp/properties/schemaSource") ||
             name.equals("oracle.xdkjava.security.entityExpansionCountLimit") ||
             name.equals("oracle.xdkjava.security.resolveEntityDefault"))
    {
      // These values are passed to setAttribute without a type check here.
      setAttribute(name, value);
    }
    else
    {
       throw new SAXNotRecognizedException(parser.err.getMessage1(
                                            502, name));
     }
  }


  // SETTING HANDLERS

  /**
   * Registers the DTDHandler.
   *
   * @param dh A DTDHandler interface instance.
   * 
   */
  public void setDTDHandler(DTDHandler dh)
  {
    parser.dtdHandler = dh;
  }

  /**
   * Returns the registered DTDHandler.
   *
   * @return DTDHandler The parser's DTDHandler interface.
   * 
   */
  public DTDHandler getDTDHandler()
  {
    return parser.dtdHandler;
  }

  /**
    * Allows an application to register a content event handler.
    *
    * @param handler The content handler.
    * @see #getContentHandler
    * 
    */
  public void setContentHandler(ContentHandler handler) {
    // The previous handler is passed along with the new one. cntHandler is updated only
    // afterwards, so it keeps the old value if this call throws.
    setContentHandler(handler, this.cntHandler);
    this.cntHandler = handler;
  }

  /**
    * Registers the LexicalHandler interface.
    *
    * @param lexh       An instance of LexicalHandler
    *
    */
  public void setLexHandler(LexicalHandler lexh) {
    super.setLexHandler(lexh);
  }

  /**
    * Returns the registered content event handler.
    *
    * @return The registered content handler.
    * @see #setContentHandler
    * 
    */
  public ContentHandler getContentHandler() {
    return cntHandler;
  }

    /**
     * Returns whether the given feature is recognized by this
     * SAX implementation.
     */

    public static boolean isFeatureRecognized (String f)
    {
        // The explicit check is needed because HashSet.contains(null) would silently return false.
        if (f == null)
            throw new NullPointerException();
        return recognizedFeatures.contains(f);
    }

    /**
     * Returns whether the given feature is supported, that is, whether
     * a value can be retrieved for it.
     */

    public static boolean isFeatureSupported (String f)
    {
        if (f == null)
            throw new NullPointerException();
        return supportedFeatures.contains(f);
    }

    /**
     * Returns true if the given value can be set on the given feature.
     */

    public static boolean canSetFeature (String f, boolean value)
    {
        if (f == null)
            throw new NullPointerException();
        if (value)
            return canSetTrueFeatures.contains(f);
        else
            return canSetFalseFeatures.contains(f);
    }

    /**
     * Returns the default value of the feature specified or throws
     * a {@link SAXNotSupportedException} exception if one is not supplied.
     */

    public static boolean getFeatureDefault (String f)
        throws SAXNotSupportedException
    {
        if (f == null)
            throw new NullPointerException();
        // Features whose getFeature probe failed during class initialization have no recorded
        // default.
        if (! featureDefaults.containsKey(f))
            throw new SAXNotSupportedException(f);
        return featureDefaults.get(f).booleanValue();
    }
}
