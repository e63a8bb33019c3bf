package oracle.xml.shade.binxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDGroup;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLSAXSerializer;
import oracle.xml.shade.util.XMLUtil;

/**
 * This class provides utility methods for operations required for 
 * processing of XML documents using common representation.
 */

public class BinXMLUtil{
    
    /**
     * The last character '=' sits at index 64, so masking an index with 0x3f maps padding to 0
     * when decoding. A character not in the table gives -1, which masks to 63.
     */
    private static final String base64Chars=
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    /**
     * Upper-case digits, so encoded hex output is always upper case. Indexed by a nibble value
     * from 0 to 15.
     */
    private static final String hexChars = "0123456789ABCDEF";
    
    /** 
     * Converts 'base64' string representation of some binary value <code> 
     * str </code> to byte[]. 
     * @param str           Value string to be converted. 
     * @return byte[]      Byte array. 
     */
    public static byte[] convBase64StringToBytes(String str){
        // Strips spaces, tabs and CRLF pairs, then decodes groups of four characters into three
        // bytes. Returns null when the stripped length is not a multiple of 4.
        int i=0;
        char prevChar=' ',curChar=' ';
        StringBuffer sb = new StringBuffer(str);
        for(i=0;i<sb.length();i++){
            prevChar = curChar;
            curChar = sb.charAt(i);
            //ignore whitespace
            if(prevChar == '\r' && curChar =='\n'){
                sb.deleteCharAt(i);
                sb.deleteCharAt(i-1);
                // Both characters of the CRLF pair are removed. Stepping back two makes the loop
                // revisit the character that moved into their place.
                i = i-2;
            }
            else if(curChar == '\t'){
                sb.deleteCharAt(i);
                i = i-1;
            }
            else if(curChar == ' '){
                sb.deleteCharAt(i);
                i = i-1;
            }
        }
        str = sb.toString();
        
        //if length is not a multiple of 4, return null;
        if(str.length()%4 != 0)
            return null;
        
        //for each four character chunk produce three bytes;
        int byteValue=0;
        // Example: "QUI=" has length 4, giving 3 bytes less 1 for the single '=' pad, so 2 bytes.
        int len = str.length()/4*3;
        if(str.endsWith("=="))
            len = len-2;
        else if(str.endsWith("="))
            len = len-1;
        
        byte[] buffer  = new byte[len];
        // Groups are decoded from the last to the first. Only the final group can carry padding,
        // so only it writes fewer than three bytes.
        for(i=str.length()/4-1;i>=0;i--){
            byteValue = (base64Chars.indexOf(str.charAt(i*4)) & 0x3f )<<18 |
                        (base64Chars.indexOf(str.charAt(i*4+1)) & 0x3f )<<12|
                        (base64Chars.indexOf(str.charAt(i*4+2)) & 0x3f )<<6 |
                        (base64Chars.indexOf(str.charAt(i*4+3)) & 0x3f );
            buffer[i*3] = (byte)((byteValue>>16) & 0xff);

            // A pad character means the matching output byte does not exist in the shorter buffer.
            // Writing it would go past the end of the array.
            if(str.charAt(i*4+2) != '='){
                buffer[i*3+1] = (byte)((byteValue>>8) & 0xff);
                if(str.charAt(i*4+3) != '='){
                    buffer[i*3+2] = (byte)(byteValue  & 0xff);
                }
            }
        }
        return buffer;
    }
    
    /**
     * Converts byte[] buf representing a certain value to a 'base64'
     * string representation.
     *
     * @param buf      Byte array
     * @return String  Value string    
     */
    public static String convBytesToBase64String(byte[] buf){
        int i=0;
        StringBuffer sb = new StringBuffer();
        // Handles only whole 3-byte groups. After the loop, i points at the 1 or 2 leftover bytes.
        for(i=0;i<buf.length-buf.length%3;i=i+3){
            sb.append(base64Chars.charAt((byte)((buf[i]>>2) & 0x3f)));
            sb.append(base64Chars.charAt((byte)( ((buf[i] & 3)<<4) +
                                                 ((buf[i+1]>>4) & 0xf)  )));
            sb.append(base64Chars.charAt((byte)( ((buf[i+1] & 0xf)<<2) +
                                                 ((buf[i+2]>>6) & 0x3) )));
            sb.append(base64Chars.charAt((byte)(buf[i+2] & 0x3f)));
        }
        if(buf.length%3 != 0){
            if(buf.length%3 == 2){
                sb.append( base64Chars.charAt((byte)( (buf[i]>>2) & 0x3f)));
                sb.append( base64Chars.charAt((byte)( ((buf[i] &3)<<4) + 
                                                      ((buf[i+1]>>4 & 0xf)) ) ));
                // With two bytes left, the last 4 bits of the second byte are shifted into a 6-bit
                // index. One '=' follows.
                sb.append( base64Chars.charAt((byte)( (buf[i+1] & 0xf)<<2)) );
                sb.append("=");
            }
            else if(buf.length%3==1){
                sb.append( base64Chars.charAt((byte)( (buf[i]>>2) & 0x3f)));
                // With one byte left, its low 2 bits become the top of the second index. "=="
                // follows.
                sb.append( base64Chars.charAt((byte)((buf[i] & 0x3 )<<4)));
                sb.append("==");
            }
        }
        return sb.toString();
    }

    /**
     * Each pair of hex digits becomes one byte, so "FF" becomes -1 as a signed byte. Odd length
     * returns null. A non-hex digit throws NumberFormatException.
     */
    static byte[] convHexStringToBytes(String str){
        int hexstrLen = str.length();
        byte[] buf = null;
        if(hexstrLen %2 != 0)
            return null;
        buf = new byte[hexstrLen/2];
        for(int i=0; i<hexstrLen/2; i++){
            buf[i] = (byte)(Integer.parseInt(str.substring(2*i,2*i+2),16));
        }
        return buf;
    }

    static String convBytesToHexString(byte[] buf){
        StringBuffer sb = new StringBuffer(buf.length*2);
        byte b1=0, b=0,zero=0;

        for(int i=0; i <buf.length; i=i+1){
            b = buf[i];
            // Shifting by zero changes nothing. The sign-extending casts and the final & 0xf still
            // leave the high nibble in the range 0 to 15.
            byte c1 = (byte)((b & 0xf0)<<zero);
            byte c2 = (byte)( (c1)>>>4 );
            byte c3 = (byte)(c2 & 0xf);
            sb.append(hexChars.charAt(c3));
            b1 = (byte)(b & 0xf);
            sb.append(hexChars.charAt(b1));
        }
        return sb.toString();
    }
    
    /**
     * Decodes the binary XML fully into memory as serialized text, then exposes that text as a
     * stream. The whole document is held in one byte array.
     */
    InputStream convertBinXMLStream2InputStream(BinXMLStream binxml)
        throws BinXMLException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        XMLSAXSerializer xmlout = new XMLSAXSerializer(bos);

        binxml.getDecoder().decode(xmlout, xmlout);
        byte[] buf = bos.toByteArray();
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        return bis;
    }


    /**
      *      
      *
      * This method decides on the switch of the BinXMLEncoderImpl Root
      * based on the document owning the DOM node of the given schema node
      *      
      * @param node XSDNode type can be any concrete node extending the
      *        XSDNode abstract class.
      * @return currDoc with which to be associated during encode.
      */
     public static XMLDocument switchRoot(XSDNode node, XMLDocument currDoc){
         // Keeps the current document unless the node's DOM node belongs to a different, non-null
         // document.
         XMLDocument newDoc = node.getDomNode().getDocument();
         if(newDoc != null && newDoc != currDoc)
             return newDoc;
         else
            return currDoc;
     }
     
    /**
     * Tokenizes the string parameter into array of string tokens.
     * 
     * @param str  the string to be tokenized
     *
     * @return     array of tokens
     */
    public static String[] getTokens(String str) {

        // Null input gives null, not an empty array.
        if(str == null) {
        return null;
        }

        // Minimum number of characters in a string for
        // tokenization to make sense
        if(str.length() < 3) {
        // Strings of fewer than 3 characters are not split. A blank string gives a single empty
        // token, not an empty array.
        return new String[] {str.trim()};
        }

        StringTokenizer st =
        new StringTokenizer(str);

        String[] tokens = new String[st.countTokens()];
        int tokenIdx = 0;

        while(st.hasMoreElements()) {
        tokens[tokenIdx++] = st.nextToken();
        }

        return tokens;
    }

    /**
     * Utility method to convert a hex string to a decimal value.
     * @param hexstr  A String representing a hex value
     * @return long   Decimal value of the hex string
     */
    public static long hex2dec(String hexstr) {
       // Accepts an optional sign and throws NumberFormatException beyond the long range. "ff"
       // gives 255.
       return Long. parseLong(hexstr, 16);
    }
  
    /**
     * The methods checks if the set of chars is a pure whitespace
     * @param ch The set of characters
     * @param start The starting index of set of characters
     * @param length The Number of characters
     * @return true if this is pure whitespace
     */
    public static boolean isPureWhiteSpace(char[] ch, int start, int length) {
        for(int i = start; i < start+length; i++) {
            // Whitespace here means only space, LF, CR and tab, the XML whitespace characters.
            if(ch[i] != ' ' && ch[i] != 0xA && ch[i] != 0xD && ch[i] != 0x9)
                return false;
        }
        return true;
    }
  
    /**
     * Tries to create URL from string.
     * If the string is not a valid URL, it is treated as a file path and
     * converted to a file:// url. If that fails too, the process exits.
     * 
     * @param str String representing the URL
     * @return URL
     */
    public static URL createURL(String str){
        URL url = null;

        try{
            url = new URL(str);
        }
        catch(MalformedURLException mue){
            // if not url then try as a file
            File file = new File(str);
            try{
                String fileName = file.getAbsolutePath();
                String fs = XMLUtil.getProperty("file.separator");
                if (fs.length() == 1) {
                    char sepChar = fs.charAt(0);
                    if (sepChar != '/') {
                        fileName = fileName.replace(sepChar, '/');
                    }
                    if (fileName.charAt(0) != '/') {
                         fileName = '/' + fileName;
                    }
                }
                fileName = "file://" + fileName;
                url = new URL(fileName);
            }
            catch (MalformedURLException mue1){
                System.out.println("Cannot create url for: " + str);
                // A failure ends the JVM with status 0 rather than throwing.
                System.exit(0);
            }
        }
        return url;
    }    

    /**
     * Checks if in sequence mode can be entered for the given complex type,
     * i.e. whether its type group is sequential.
     *
     */
    protected static boolean canBeInSeqMode(XSDComplexType xct){
        XSDGroup xg =  xct.getTypeGroup();
        if(xg == null)
            return false;
        return (xg.isSequential());
    }
    
    /**
     * Validate the encoding-type and the respective value-spaces of xml
     * and binxml data types
     */
    static boolean validateCSXEncodingType(int xmltype, int encType) {
      // Each group of XML type codes allows encoding 1 plus the listed alternatives. Codes not
      // listed, such as 20 and 21, are rejected.
      boolean isvalid = false;
      switch (xmltype) {
      case 1:
      case 6:
      case 17:
      case 19:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
        isvalid = (encType == 1);
        break;
      case 2:
        isvalid = (encType == 1) ||
                  (encType == 3);
        break;
      case 3:
      case 4:
        isvalid = (encType == 1) ||
                  (encType == 6);
        break;
      case 5:
      case 22:
      case 23:
      case 25:
      case 26:
      case 31:
        isvalid = (encType == 1) ||
                  (encType == 7);
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        isvalid = (encType == 1) ||
                  (encType == 9) ||
                  (encType == 8) ||
                  (encType == 10) ||
                  (encType == 11);
        break;
      case 15:
      case 16:
        isvalid = (encType == 1) ||
                  (encType == 2);
        break;
      case 18:
        isvalid = (encType == 1) ||
                  (encType == 13);
        break;
      case 24:
      case 27:
      case 28:
      case 29:
        isvalid = (encType == 1) ||
                  (encType == 7) ||
                  (encType == 4);
        break;
      case 30:
      case 32:
      case 33:
      case 34:
        isvalid = (encType == 1) ||
                  (encType == 7) ||
                  (encType == 20);
        break;
      default:
        isvalid = false;
      }
      return isvalid;
    }
    
    /**
     * Map xml data type to binxml encoding-type
     */  
    static int bindXMLTypeToEncodingType(int xmltype) {
      int enctype;
      switch (xmltype) {
      case 1:
      case 6:
      case 17:
      case 19:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
        enctype = 1;
        break;
      case 2:
        enctype = 3;
        break;
      case 3:
        enctype = 6;
        break;
      case 4:
        // Type 4 defaults to encoding 14, which validateCSXEncodingType does not accept for type 4
        // (it allows only 1 or 6).
        enctype = 14;
        break;
      case 5:
      case 22:
      case 23:
      case 25:
      case 26:
      case 31:
        enctype = 7;
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      // Types 20 and 21 map to encoding 9 here, yet the validator rejects every encoding for them.
      case 20:
      case 21:
        enctype = 9;
        break;
      case 15:
      case 16:
        enctype = 2;
        break;
      case 18:
        enctype = 13;
        break;
      case 24:
      case 27:
      case 28:
      case 29:
        enctype = 4;
        break;
      case 30:
      case 32:
      case 33:
      case 34:
        enctype = 5;
        break;
      default:
        // Unknown types fall back to encoding 1 instead of failing.
        enctype = 1;
      }
      return enctype;
    }
}
