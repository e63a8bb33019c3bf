package oracle.xml.shade.util;

/**
 * Parser Compatibility Version
 */
public final class XMLCompatible
{
  /**
   * Compatibility version from the system properties, interned so it can be
   * compared by reference; defaults to "12.1.0".
   */
  private static final String compatibleProp = 
    XMLUtil.getProperty("oracle.xdkjava.compatibility.version", "12.1.0").intern();
  
  /**
   * Compatibility version supplied for this instance.
   */
  private final String compatible;

  public XMLCompatible()
  { 
    this(compatibleProp);
    
  }

  /**
   * The given value is kept as is, not interned, and useBuggyBehavior never looks at it.
   */
  public XMLCompatible(String  compatible) 
  {
    this.compatible = compatible;
  }
    
  public static boolean useBuggyBehavior(int code) 
  {
    switch (code) {
      // Only these codes are known. Any other code throws IllegalArgumentException, even when no
      // compatibility version is set.
      case 17626289:
      case 18363090:
      case 8743704:
      case 18706036:
      case 9294329:
      case 9802632:
      case 11703832:
      case 11902993:
        // Reference comparison works because compatibleProp is interned and the literals are
        // interned constants. This reads the static property, not this instance's value.
        if ( compatibleProp == "11.1.1" 
          || compatibleProp == "10.1.0"
          || compatibleProp == "9.0.2"
        )
        {
          return true;
        }
        return false;
    }
    throw new IllegalArgumentException();
  }

  public String getCompatible()
  {
    return compatible;
  }
}
