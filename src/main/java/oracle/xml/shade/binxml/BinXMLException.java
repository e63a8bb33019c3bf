package oracle.xml.shade.binxml;

import oracle.xml.shade.util.XMLError;

/**
 * Checked exception for binary XML failures. Its constructors are package-private, so only this
 * package can create it.
 */
public class BinXMLException extends Exception
{  
  //Posted Error code.
  XMLError error;

  //Constructor for String exception       
  BinXMLException (String s)
  {
    super(s);
  }
 
  //Constructor for exception passing
  BinXMLException (Exception e)
  {
    super(e);
  }

  BinXMLException(int errorcode)
  {
  }
}
