/*
 * Function library that resolves a name to a casting function. A one-argument call whose name is
 * found in FNUtil.XDTTYPE gets a new XDTFunction for the mapped type; anything else gets null.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionLibrary;

public class XDTFunctionLibrary  extends OXMLFunctionLibrary
{
   private static String XDT_NS  = "http://www.w3.org/2005/xpath-datatypes";

   /**
    * One shared instance, built when the class loads; the constructor is private.
    */
   private static XDTFunctionLibrary singleton = new XDTFunctionLibrary();

   private XDTFunctionLibrary()
   {
	   init();
   }

   private void init()
   {
   }


   public static XDTFunctionLibrary getInstance()
   {
      return singleton;
   }

   public OXMLFunction getFunction(String funcName, int paramCount)
   {
	  if (paramCount != 1)
		  return null;
	  OXMLSequenceType type = (OXMLSequenceType) FNUtil.XDTTYPE.get(funcName);
	  if (type == null)
		  return null;
      
	  return new XDTFunction(funcName, type); 
   }

   public String getNamespace()
   {
      return XDT_NS;
   }

}
