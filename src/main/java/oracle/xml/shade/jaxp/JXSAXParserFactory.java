/*
 * Collects parser settings and builds configured JXSAXParser objects. Four names are kept in
 * fields: secure processing, deterministic content models, ignoring duplicate schema components
 * and default entity resolution. Every other feature is first checked against the XDK SAXParser's
 * static tables and stored in the features map. newSAXParser copies the fields onto the new parser
 * and then replays the stored features, so settings must be made before the parser is created.
 */
package oracle.xml.shade.jaxp;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.shade.parsers.ParserConfigurationException;
import javax.xml.shade.parsers.SAXParser;
import javax.xml.shade.parsers.SAXParserFactory;

import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.XMLError;

import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXNotRecognizedException;
import org.xml.shade.sax.SAXNotSupportedException;

public class JXSAXParserFactory extends SAXParserFactory
{
    public JXSAXParserFactory()
    {
        super();
        // Insertion order is not kept, so stored features reach a new parser in no fixed order.
        features=new Hashtable(5);
    }
    
    public SAXParser newSAXParser()
        throws ParserConfigurationException,SAXException {
        JXSAXParser saxParser=new  JXSAXParser();
        oracle.xml.shade.parser.v2.SAXParser xmlSAXParser=
            saxParser.getSAXParser();

        xmlSAXParser.setValidationMode(isValidating());
	if (ignoreSchemaDuplicate) {
          xmlSAXParser.setXMLProperty("oracle.xml.schema/Ignore_Duplicate_Components", 
                                                        Boolean.TRUE);
        }
        
        if (!resolveEntityDefault) {
          xmlSAXParser.setAttribute ("oracle.xdkjava.security.resolveEntityDefault", 
                                     Boolean.FALSE);
        }
       
	/*
	 * The parser's most restrictive settings are turned on when
	 * secure processing mode is turned on.
	 */
        if (isSecure)
        {
            // Secure mode disables default entity resolution even when resolveEntityDefault is
            // true.
            xmlSAXParser.setEntityDepth(XMLParser.DEFAULT_ENTITY_EXPANSION_DEPTH_SECURE);
            xmlSAXParser.setAttribute(
                            "oracle.xdkjava.security.resolveEntityDefault", 
                            Boolean.FALSE);
	    xmlSAXParser.setAttribute("oracle.xdkjava.security.entityExpansionCountLimit", 
			         Integer.valueOf(XMLParser.XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_SECURE));
        }
        else
        {
	    // Outside secure mode, the default depth and count limit are set explicitly, so every new
	    // parser starts from known limits.
	    xmlSAXParser.setEntityDepth(XMLParser.DEFAULT_ENTITY_EXPANSION_DEPTH);
	    xmlSAXParser.setAttribute("oracle.xdkjava.security.entityExpansionCountLimit", 
				 Integer.valueOf(XMLParser.XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_DEFAULT));
        }
       
       if (deterministic == false)
         xmlSAXParser.setAttribute("oracle.xml.shade.parser.XMLParser.ContentModelDeterministic", 
                                        Boolean.FALSE);
        
        // Replayed after the fixed settings above, so a stored feature that touches the same
        // parser setting is applied last.
        Iterator iter = features.keySet().iterator();
        while(iter.hasNext())
        {
            String s = (String)iter.next();
            xmlSAXParser.setFeature(s, ((Boolean)features.get(s)).booleanValue());
        }
        
        return saxParser;
    }

    /**
     * A null name throws NullPointerException. The four field-backed names are stored without
     * checks. Any other name must be recognized (else SAXNotRecognizedException), supported (else
     * SAXNotSupportedException) and settable to the given value (else
     * ParserConfigurationException) before it is saved in the map.
     */
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
    {
        if(name == null)
            throw new NullPointerException();


       if (name.equals("http://javax.xml.XMLConstants/feature/secure-processing"))
       {
          isSecure = value;               
          return;
       }
 
      if (name.equals("oracle.xml.shade.parser.XMLParser.ContentModelDeterministic")) {
        deterministic = value;
        return;
      }

      if (name.equals("oracle.xml.schema/Ignore_Duplicate_Components")) {
        ignoreSchemaDuplicate = value;
      }
     
      if (name.equals("oracle.xdkjava.security.resolveEntityDefault")) {
        resolveEntityDefault = value;
        return;
      }

      if(!oracle.xml.shade.parser.v2.SAXParser.isFeatureRecognized(name))
        {
            String message = err.getMessage1(20500, name);
            throw new SAXNotRecognizedException(message);
        }
        
        if(!oracle.xml.shade.parser.v2.SAXParser.isFeatureSupported(name))
        {
            String message = err.getMessage1(20501, name);
            throw new SAXNotSupportedException(message);
        }
        
        if(!oracle.xml.shade.parser.v2.SAXParser.canSetFeature(name, value))
        {
            String message = err.getMessage1(20501, name);
            throw new ParserConfigurationException(message);
        } else  {
            // Stored as the shared Boolean constants; any earlier value for the same name is
            // replaced.
            features.put(name, value ? Boolean.TRUE : Boolean.FALSE);
        }
    }

   /**
    * Field-backed names return their fields. For any other name, the same three checks as
    * setFeature run, except that settability passes if either value can be set. The stored value
    * is then returned, or the parser's default for that name when none was stored.
    */
   public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException,         SAXNotSupportedException {

        if(name == null)
            throw new NullPointerException();
        if(name.equals("http://javax.xml.XMLConstants/feature/secure-processing"))
            return isSecure;

        if(name.equals("oracle.xml.shade.parser.XMLParser.ContentModelDeterministic"))
          return deterministic;
      if (name.equals("oracle.xml.schema/Ignore_Duplicate_Components"))
	return ignoreSchemaDuplicate;

      if (name.equals("oracle.xdkjava.security.resolveEntityDefault"))
        return resolveEntityDefault;

          if(!oracle.xml.shade.parser.v2.SAXParser.isFeatureRecognized(name))
        {
            String message = err.getMessage1(20500, name);
            throw new SAXNotRecognizedException(message);
        }
        if(!oracle.xml.shade.parser.v2.SAXParser.isFeatureSupported(name))
        {
            String message = err.getMessage1(20501, name);
            throw new SAXNotSupportedException(message);
        }
        if(!oracle.xml.shade.parser.v2.SAXParser.canSetFeature(name, true) && !oracle.xml.shade.parser.v2.SAXParser.canSetFeature(name, false))
        {
            String message = err.getMessage1(20501, name);
            throw new ParserConfigurationException(message);
        } else
        {
            Boolean flag = (Boolean)features.get(name);
            if(flag == null)
                flag = oracle.xml.shade.parser.v2.SAXParser.getFeatureDefault(name);
            return flag.booleanValue();
        }
   }

   /**
    * Shared by every factory to build exception messages from numbered message keys.
    */
   private final static XMLError err=new XMLError();
   private final Map<String, Boolean> features;

   /**
    * Defaults: secure processing off, deterministic content models on, duplicates not ignored,
    * default entity resolution on.
    */
   private boolean isSecure = false;
   private boolean deterministic = true;
   private boolean ignoreSchemaDuplicate = false;
   private boolean resolveEntityDefault = true;

}
