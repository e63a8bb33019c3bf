package oracle.xml.shade.xqxp.functions;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.xml.shade.scalable.PageManagerPool;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

// ----------------------------------------------------------------------------------
/**
 *
 *  Provides the context needed by the built in functions, including the
 *  creation of sequences and items.
 *
 */
 // ----------------------------------------------------------------------------------
public interface OXMLFunctionContext {

  // context needed in various functions.
  public OXMLSequence createSequence();
  /**
   * Built-in functions create every result sequence and item through these two factories.
   */
  public OXMLItem createItem();
  /**
   * Passed to FNUtil.getCollator or getSubstringCollator alongside a collation URI whenever
   * strings are compared.
   */
  public String getDBCharSet();


  public PageManagerPool getPageManagerPool();

  //other information. Static information. The following will be used on various function definitions.
  public String getBaseURI();
  public String getDefaultCollation();
  public String getInScopeNamespace(String prefix);
  public GregorianCalendar getDateTime();
  public TimeZone getImplicitTimezone();

  /**
   * May return null. With no argument, base-uri raises FONC0001 in that case.
   */
  public OXMLItem getContextItem();
  public int getContextPosition();
  public int getContextSize();

  public void attachExternalObject(Object o);
  // returns the object given to attachExternalObject
  public Object retrieveExternalObject();
}
