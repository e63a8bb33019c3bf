/*
 * Static helpers that turn an XPath sequence into a debugger type name, a tagged packet value and
 * a type signature, and that encode URL file names and method names into strings with underscore
 * escapes. getTypeString feeds both convertXPathSequence2PacketValue and getJNISignature, which
 * intern its result and compare it to string literals by reference. Other helpers grow a Hashtable
 * array, find an Integer's position in a Vector, wrap a string in an XPathSequence, and print
 * trace or test lines when the debug properties allow it.
 */
package oracle.xml.shade.jdwp;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.NodeList;

public class XSLJDWPUtil implements XSLJDWPConstants
{
    /**
     * Returns the XSL type name of the given sequence: "boolean", "number",
     * "string", "node-set" or "result tree fragment".
     *
     * @param seq The sequence.
     * @return The type name of the sequence.
     */
    public static String getTypeString( OXMLSequence seq ) throws oracle.xml.shade.xqxp.XQException
    {
        // XPathSequence stores the XSLJDWP types
        String type = XPathSequence.getTypeString( seq );

        // The type shouldn't be null -- but that stays to be checked.
        if( type == null )
        {
            // Fallback when XPathSequence has no name: integer, decimal and float sequences count
            // as "number", anything else as "string", so "boolean", "node-set" and "result tree
            // fragment" come only from XPathSequence.getTypeString.
            if( seq.isOfType( OXMLSequenceType.TINTEGER ) )
            {
                type =  "number";
            }
            else if( seq.isOfType( OXMLSequenceType.TDECIMAL ))
            {
                type = "number";
            }
            else if( seq.isOfType( OXMLSequenceType.TFLOAT ) )
            {
                type = "number";
            }
            else
            {
                type = "string";
            }
        }

        return type;
    }


    public static XSLJDWPPacketValue convertXPathSequence2PacketValue( OXMLSequence seq )
    {
        try {
            // Interning makes the == tests below valid, because the string literals they compare
            // against are interned as well.
            String type = getTypeString( seq ).intern();

            if( type == "boolean" )
            {
              boolean bv = true;
              try {
                bv = XPathSequence.getBooleanValue( seq );
              }
              catch (oracle.xml.shade.xqxp.XQException ex2)
              {
                // A sequence whose boolean value cannot be read is reported as false instead of
                // failing the whole conversion.
                bv = false;
              }
              // Tag 'Z'
              return new XSLJDWPPacketValue( TAG_BOOLEAN, new Boolean( bv ) );
            }
            if( type == "number" )
            {
                double d = 0;
                try {
                  d = XPathSequence.getNumberValue( seq );
                } catch (oracle.xml.shade.xqxp.XQException xmlex) {
                  // An unreadable number is reported as 0.0, in the same way as an unreadable
                  // boolean.
                  d = 0.0;
                }
                // Tag 'D'
                return new XSLJDWPPacketValue( TAG_DOUBLE, new Double( d ) );
            }
            if( type == "string" )
            {
                String stringValue;
                try {
                    stringValue = XPathSequence.getStringValue(seq);
                } catch (oracle.xml.shade.xqxp.XQException e) {
                    // An unreadable string leaves the packet value holding null rather than an
                    // error.
                    stringValue = null;
                }
                // Tag 'L'
                return new XSLJDWPPacketValue( TAG_OBJECT, stringValue );
            }
            if( type == "node-set" )
            {
                NodeList nl = XPathSequence.getNodeList( seq );
                // Tag '['
                return new XSLJDWPPacketValue( TAG_ARRAY, nl );
            }
            if( type == "result tree fragment" )
            {
                XMLDocumentFragment frag = XPathSequence.getResultTreeValue( seq );
                // Tag 'L'
                return new XSLJDWPPacketValue( TAG_OBJECT, frag );
            }

            // A type name outside the five known ones gives null, so callers must allow for a
            // missing value.
            return null;
        }
        catch (NullPointerException ex)
        {
            // A NullPointerException or XQException anywhere in the conversion becomes the string
            // value "out of scope" instead of propagating.
            return new XSLJDWPPacketValue( TAG_OBJECT, "out of scope" );
        }
        catch (oracle.xml.shade.xqxp.XQException ex1)
        {
            return new XSLJDWPPacketValue( TAG_OBJECT, "out of scope" );
        }
    }

    public static String getJNISignature( OXMLSequence seq )
    {
        String r = null;
        try {
            // If getTypeString throws, r stays null, matches no branch below, and the default
            // signature is returned.
            r = getTypeString( seq ).intern();
        }
        catch (oracle.xml.shade.xqxp.XQException ex3)
        {

        }
        String jniSig = "s";
        if( r == "boolean" )
        {
            jniSig = "Z";
        }
        else if( r == "number" )
        {
            jniSig = "D";
        }
        else if( r == "string" )
        {
            // Signatures use the JVM descriptor form: L...; names a class and a leading [ marks an
            // array, so a node-set is an array of the node class.
            jniSig = "L$oracle/xml/xslt/XMLString;";
        }
        else if( r == "node-set" )
        {
            jniSig = "[L$oracle/xml/xslt/XMLNode;";
        }
        else if( r == "result tree fragment" )
        {
            jniSig = "L$oracle/xml/xslt/XMLNode;";
        }

        return jniSig;
    }


    public static String getClassSignature(URL u) {
        // Example: a URL whose file is "/a/b.xsl" is encoded by getClassName as "_Aa_Ab_Bxsl" and
        // gives the signature "L$oracle/xml/xslt/_Aa_Ab_Bxsl;".
        String tmp = getClassName(u); 
        return "L$oracle/xml/xslt/"+tmp+";";
    }


    public static String getClassSignature(String c) {
        // Only the two array names get array descriptors; every other name, including URLs that
        // did not parse, is wrapped as a class under the same prefix.
        if( c.compareTo( "XMLNode[]" ) == 0 ) {
            return "[L$oracle/xml/xslt/XMLNode;";
        }
        
        if( c.compareTo( "char[]" ) == 0 ) {
            return "[C";
        }
        return "L$oracle/xml/xslt/"+c+";";
    }
    
    /** 
     * Returns proper class name from a URL file name. <br>
     * Encoding of classname:<br>
     * _ --> __ <br>
     * \  --> _A <br>
     * /  --> _A <br>
     * .  --> _B  <br>
     * -  --> _C  <br>
     * ' ' --> _D <br>
     * ':' --> _E <br>
     */
    public static String getClassName(String fullurl) {
        // Doubling each underscore means every underscore in the output starts a two-character
        // pair, so escapes cannot be confused with literal underscores; both slash kinds become _A
        // and so cannot be told apart afterwards. Example: "my_x.xsl" becomes "my__x_Bxsl".
        int len = fullurl.length();
        StringBuffer buff = new StringBuffer(len);
        int i=0;
        
        for (i=0; i<len;i++) {
            if (fullurl.charAt(i) == '_') {
                buff.append("__");
            }
            else if (fullurl.charAt(i) == '\\') {
                buff.append("_A");
            }
            else if (fullurl.charAt(i) == '/') {
                buff.append("_A");
            }
            else if (fullurl.charAt(i) == '.') {
                buff.append("_B");
            }
            else if (fullurl.charAt(i) == '-') {
                buff.append("_C");
            }
            else if (fullurl.charAt(i) ==' ') {
                buff.append("_D");
            }
            else if (fullurl.charAt(i) ==':') {
                buff.append("_E");
            }
            else {
                buff.append(fullurl.charAt(i));
            }
        }

        return buff.toString();
    }

    public static String getClassName(URL url) {
        // Only URL.getFile, the path plus any query, is encoded; protocol and host are dropped, so
        // URLs that differ only in host give the same name.
        return getClassName(url.getFile());
    }
    
    /** 
     * Converts method name. <br>
     * Encoding of methodnames:<br>
     * _ --> __ <br>
     * \  --> _A <br>
     * /  --> _A <br>
     * .  --> _B  <br>
     * -  --> _C  <br>
     * ':' --> _D <br>
     */
    public static String convertMethodName(String methodName) {
        // Unlike getClassName, a colon becomes _D here and spaces pass through unchanged. Example:
        // "a:b-c" becomes "a_Db_Cc".
        int len = methodName.length();
        StringBuffer buff = new StringBuffer(len);
        int i=0;
        
        for (i=0; i<len;i++) {
            if (methodName.charAt(i) == '_') {
                buff.append("__");
            }
            else if (methodName.charAt(i) == '\\') {
                buff.append("_A");
            }
            else if (methodName.charAt(i) == '/') {
                buff.append("_A");
            }
            else if (methodName.charAt(i) == '.') {
                buff.append("_B");
            }
            else if (methodName.charAt(i) == '-') {
                buff.append("_C");
            }
            else if (methodName.charAt(i) ==':') {
                buff.append("_D");
            }
            else {
                buff.append(methodName.charAt(i));
            }
        }

        return buff.toString();
    }
    
    public static Hashtable[] ensureHashtableSize(Hashtable[] ht_array, int ht_index) {
        
        int length = ht_array.length;
        // Grows when the index is not below the length, to twice the length or to just past
        // the index, whichever is larger.
        if (ht_index >= length) {
            // Example: length 4 and index 9 give max(8, 10) = 10 slots; index 5 gives 8. Copied
            // entries keep their places and new slots are null; an index below the length,
            // including a negative one, returns the same array.
            Hashtable myht[] = new Hashtable[Math.max(length*2, ht_index+1)];
            System.arraycopy(ht_array,0,myht,0,length);
            return myht;
        }
        return ht_array;
    }
    
    public static Integer pos(Integer i, Vector v) {
        
        int retval=-1;
        
        // Vector.indexOf compares with equals, so any Integer of the same value matches; an absent
        // value gives -1.
        retval = v.indexOf(i);
        return new Integer(retval);
    }

    /**
     * Converts a string to a sequence.
     *
     * @param value String value
     * @param xcontext XSLT context
     * @return XQuery sequence
     */
    public static OXMLSequence toOXMLSequence(String value, XSLTContext xcontext) {

        XPathSequence seq = new XPathSequence(xcontext);

        // The string becomes the sequence's value in the given context, so the result can be
        // handled like any other XPath sequence.
        XPathSequence.setStringValue(seq,value);
        
        return seq;
    }
    
    
    /**
     * If param is an instance of OXMLSequence get string value
     * from it by calling getStringValue()
     * If param is an instance of string return this
     * return <B>null</B> for null, otherwise param.toString()
     */
    public static String toString(Object param) {
        String retval = null;
        if (param instanceof OXMLSequence) {
            // Sequences are read through XPathSequence rather than toString, so their string value
            // is returned, not an object description.
            retval = XPathSequence.getStringValue(((OXMLSequence)param));
        }
        else if (param instanceof String) {
            retval = (String)param;
        }
        else if (param == null) {
          retval=null;
        }
        else {
          retval = param.toString();
        }
        return retval;
    }

    public static void printTrace( String str )
    {

        // A new XSLDebugProp is built on every call, and both debug() and getTrace() must be true
        // before anything is printed.
        XSLDebugProp prop = new XSLDebugProp();
        if (prop.debug() && prop.getTrace()) {
            System.err.println(str);
            
        }
    }

    public static void printTrace(XSLDebugProp xsldebugProp, String str) {
        // This overload uses the caller's properties and checks getTrace alone, without the
        // debug() test of the one above.
        if(xsldebugProp.getTrace())
        System.err.println(str);
    }

    public static void printForTest(String str) {

        XSLDebugProp prop = new XSLDebugProp();
        // Test output goes to standard output, while trace output goes to standard error.
        if(prop.debug() && prop.getTest()) {
            System.out.println(str);
        }
  }
    public static void printForTest(XSLDebugProp xsldebugProp, String str) {
     
       if(xsldebugProp.getTest()==true)
       System.out.println(str);
    }
}
