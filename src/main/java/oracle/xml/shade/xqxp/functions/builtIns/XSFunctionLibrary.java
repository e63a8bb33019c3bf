/*
 * Singleton lookup for constructor functions in the XML Schema namespace: getFunction maps a local
 * name through the FNUtil.XSDTYPE table to a sequence type and wraps it in a new XSFunction on
 * each call.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionLibrary;

public class XSFunctionLibrary extends OXMLFunctionLibrary {
  private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
  private static XSFunctionLibrary singleton = new XSFunctionLibrary();
  
  private XSFunctionLibrary() 
    {
      init();
    }
  
  private void init()
    {
    
    }
  
  public static XSFunctionLibrary getInstance() 
    {
      return singleton;
    }
  
  public OXMLFunction getFunction(String localName, int numParam)
    {
      // Only arity one is supported; any other count, or a name missing from the table, yields
      // null.
      if (numParam != 1) return null;
      OXMLSequenceType ost = (OXMLSequenceType)FNUtil.XSDTYPE.get(localName);
      if (ost == null)
      {
        return null;
      }
      return new XSFunction(localName, ost);
    }

  public String getNamespace()
  {
    return XS_NS;
  }

}
