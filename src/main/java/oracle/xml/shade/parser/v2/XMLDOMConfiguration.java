/*
 * Holds the DOM Level 3 configuration of one document. Boolean parameters live in a table keyed by
 * lower-cased name and seeded with defaults; the error handler is read back from the document's
 * error object. setParameter checks the value's type and any fixed value before storing it.
 * getParameter reads values back and derives "infoset" from nine other booleans instead of storing
 * it. canSetParameter applies the same checks without throwing, and the feature name, default and
 * fixed arrays must stay aligned by index.
 */
package oracle.xml.shade.parser.v2;

import java.util.Hashtable;

import org.w3c.shade.dom.DOMConfiguration;
import org.w3c.shade.dom.DOMErrorHandler;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DOMStringList;

/**
 * The configuration of a document: the DOM Level 3 parameters that
 * <code>normalizeDocument</code> follows, and the error handler that
 * receives the errors found meanwhile.
 */
public class XMLDOMConfiguration implements DOMConfiguration
{
  /**
   * The boolean parameters, in the order the normalizing code indexes them.
   */
  public static final String[] configFeature =
  {
    "canonical-form",                   // 0
    "cdata-sections",                   // 1
    "check-character-normalization",    // 2
    "comments",                         // 3
    "datatype-normalization",           // 4
    "entities",                         // 5
    "element-content-whitespace",       // 6
    "infoset",                          // 7
    "namespaces",                       // 8
    "namespace-declarations",           // 9
    "normalize-characters",             // 10
    "validate",                         // 11
    "validate-if-schema",               // 12
    "split-cdata-sections",             // 13
    "well-formed"                       // 14
  };

  /** Default value of each boolean parameter */
  private static final boolean[] featureDefault =
  {
    false, true, false, true, false, true, true, false,
    true, true, false, false, false, true, true
  };

  /** The only value supported for canonical-form, normalization checks */
  private static final boolean[] featureFixed =
  {
    true, false, true, false, false, false, false, false,
    false, false, true, false, false, false, false
  };

  /** The parameters that take an object value */
  public static final String[] configParameter =
  {
    "error-handler",
    "schema-location",
    "schema-type"
  };

  /**
   * infoset never gets a table entry; its value is always computed from the parameters it stands
   * for.
   */
  private static final String INFOSET = "infoset";

  private XMLDocument doc;
  /**
   * Holds a Boolean for every feature except infoset, plus non-null values of the object
   * parameters.
   */
  private Hashtable params = new Hashtable();

  /**
   * Creates the configuration of a document, with the default values.
   * @param doc the document configured
   */
  public XMLDOMConfiguration(XMLDocument doc)
  {
    this.doc = doc;
    for (int i = 0; i < configFeature.length; i++)
      if (!configFeature[i].equals(INFOSET))
        params.put(configFeature[i], Boolean.valueOf(featureDefault[i]));
  }

  public void setParameter(String name, Object value) throws DOMException
  {
    if (name == null)
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21013,
                                doc.getXMLError(), name);
    // Lower-casing makes names case-insensitive, so "Comments" finds index 3.
    name = name.toLowerCase();
    int feature = featureIndex(name);
    if (feature >= 0)
    {
      // A null value resets a boolean parameter to its default rather than removing it, so isSet
      // never finds a missing entry.
      if (value == null)
        value = Boolean.valueOf(featureDefault[feature]);
      if (!(value instanceof Boolean))
        throw new XMLDOMException(DOMException.TYPE_MISMATCH_ERR, 21014,
                                  doc.getXMLError(), String.valueOf(value),
                                  name);
      boolean b = ((Boolean) value).booleanValue();
      // Only canonical-form, check-character-normalization and normalize-characters are fixed, and
      // each accepts just its default false. For example, canonical-form true throws
      // NOT_SUPPORTED_ERR, while false passes.
      if (featureFixed[feature] && b != featureDefault[feature])
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014,
                                  doc.getXMLError(), String.valueOf(value),
                                  name);
      // A null or false infoset changes nothing, since null becomes the default false.
      if (name.equals(INFOSET))
      {
        // infoset=true sets the parameters it stands for; false does nothing
        if (b)
        {
          params.put("validate-if-schema", Boolean.FALSE);
          params.put("entities", Boolean.FALSE);
          params.put("datatype-normalization", Boolean.FALSE);
          params.put("cdata-sections", Boolean.FALSE);
          params.put("namespace-declarations", Boolean.TRUE);
          params.put("well-formed", Boolean.TRUE);
          params.put("element-content-whitespace", Boolean.TRUE);
          params.put("comments", Boolean.TRUE);
          params.put("namespaces", Boolean.TRUE);
        }
        return;
      }
      params.put(name, value);
      return;
    }

    // The handler goes to the document's error object, which is where getParameter reads it back
    // and where DOM errors are reported.
    if (name.equals("error-handler"))
    {
      if (value != null && !(value instanceof DOMErrorHandler))
        throw new XMLDOMException(DOMException.TYPE_MISMATCH_ERR, 21014,
                                  doc.getXMLError(), String.valueOf(value),
                                  name);
      doc.getXMLError().setDOMErrorHandler((DOMErrorHandler) value);
    }
    else if (name.equals("schema-location") || name.equals("schema-type"))
    {
      // Schema parameters are only type-checked; nothing here uses their value.
      if (value != null && !(value instanceof String))
        throw new XMLDOMException(DOMException.TYPE_MISMATCH_ERR, 21014,
                                  doc.getXMLError(), String.valueOf(value),
                                  name);
    }
    else
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21013,
                                doc.getXMLError(), name);

    // Removing on null makes getParameter return null for an unset object parameter.
    if (value == null)
      params.remove(name);
    else
      params.put(name, value);
  }

  public Object getParameter(String name) throws DOMException
  {
    if (name == null)
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21013,
                                doc.getXMLError(), name);
    name = name.toLowerCase();
    if (name.equals(INFOSET))
    {
      // True only when all nine parameters still hold the values that setting infoset true writes.
      // For example, after setting comments to false, this reads false.
      boolean b = !isSet("validate-if-schema") && !isSet("entities")
        && !isSet("datatype-normalization") && !isSet("cdata-sections")
        && isSet("namespace-declarations") && isSet("well-formed")
        && isSet("element-content-whitespace") && isSet("comments")
        && isSet("namespaces");
      return Boolean.valueOf(b);
    }
    if (name.equals("error-handler"))
      return doc.getXMLError().getDOMErrorHandler();
    // Known parameters that were never set give null here instead of an exception.
    if (featureIndex(name) >= 0 || isParameter(name))
      return params.get(name);
    throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21013,
                              doc.getXMLError(), name);
  }

  public boolean canSetParameter(String name, Object value)
  {
    if (name == null)
      return false;
    name = name.toLowerCase();
    int feature = featureIndex(name);
    if (feature >= 0)
    {
      // Null is always allowed because setParameter turns it into the default.
      if (value == null)
        return true;
      if (!(value instanceof Boolean))
        return false;
      // Mirrors the fixed-value check in setParameter, e.g. canonical-form with false gives true
      // and with true gives false.
      return !featureFixed[feature]
        || ((Boolean) value).booleanValue() == featureDefault[feature];
    }
    if (name.equals("error-handler"))
      return value == null || value instanceof DOMErrorHandler;
    if (isParameter(name))
      return value == null || value instanceof String;
    return false;
  }

  public DOMStringList getParameterNames()
  {
    // The capacity is exact: 15 feature names plus 3 parameter names make 18.
    XMLDOMStringList list =
      new XMLDOMStringList(configFeature.length + configParameter.length);
    for (int i = 0; i < configFeature.length; i++)
      list.addString(configFeature[i]);
    for (int i = 0; i < configParameter.length; i++)
      list.addString(configParameter[i]);
    return list;
  }

  private boolean isSet(String name)
  {
    // Requires a Boolean entry for the name. The constructor seeds every feature except infoset,
    // and setParameter only ever replaces these entries with Booleans.
    return ((Boolean) params.get(name)).booleanValue();
  }

  /**
   * Exact, case-sensitive match, so callers lower-case the name first; -1 means the name is not a
   * boolean parameter.
   */
  private static int featureIndex(String name)
  {
    for (int i = 0; i < configFeature.length; i++)
      if (configFeature[i].equals(name))
        return i;
    return -1;
  }

  private static boolean isParameter(String name)
  {
    for (int i = 0; i < configParameter.length; i++)
      if (configParameter[i].equals(name))
        return true;
    return false;
  }
}
