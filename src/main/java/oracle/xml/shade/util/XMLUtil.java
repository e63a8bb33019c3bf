/*
 * Static helpers for XML processing: token splitting, URL and relative-URI building,
 * percent-encoding, encoding-name lookup, XML character-class tests, Name, QName and prefix
 * validation, QName splitting, base64 conversion, guarded system-property reads, and
 * DOM-to-XMLDocument conversion. Two static blocks build the shared state once at class load. The
 * first fills a 256-entry bit table of character classes, which the char tests and the validators
 * read for values up to 0xFF. The second fills two encoding-name hashtables read by
 * getJavaEncoding. The oldBehavior flag, also fixed at load, decides which bits the table gets
 * and, in every validator except validateQualifiedNameOld, whether a char-by-char or a code-point
 * path runs.
 */
package oracle.xml.shade.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xml.shade.fdom.FDOMInfosetReader;
import oracle.xml.shade.parser.v2.XMLConstants;
import oracle.xml.shade.parser.v2.XMLDOMException;
import oracle.xml.shade.parser.v2.XMLDOMImplementation;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLEventHandler;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ContentHandler;

/**
 * Utility used by various components.
 *
 */

public class XMLUtil implements XMLConstants
{
    /**
     * Alphabet for the base64 helpers: indexes 0 to 63 hold the 64 digit symbols and '=' sits at
     * index 64. printBase64Binary picks a symbol by its 6-bit value. parseBase64Binary goes the
     * other way with indexOf and masks the result with 0x3f, so the padding index 64 becomes 0 and
     * adds no bits.
     */
    private final static String base64Chars = 
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
            "0123456789+/=";

    /**
     * Break string into tokens
     * @param line String to break.
     * @param delim Delimiters to use for tokens.
     * @return String[] with tokens.
     */
    public static String[] stringTokens(String line, String delim) 
    {
        // StringTokenizer treats each delimiter character on its own and skips runs of them, so
        // empty tokens never appear. countTokens sizes the array exactly before the loop fills it.
        // Example: "a,,b" with delim "," gives {"a","b"}, and an empty or all-delimiter line gives
        // a zero-length array.
        StringTokenizer t = new StringTokenizer(line, delim);
        int count = 0;
        String result[] = new String[t.countTokens()];
        
        while (t.hasMoreElements()) {
            // count is the next free slot and ends equal to the array length, because
            // hasMoreElements and countTokens walk the same tokens.
            result[count++] = t.nextToken();
        }

        return result;
    }

    /**
     * Utility check for allowed document parsing events.
     * @param handler SAX or XSLT event handler.
     * @param tokens Array of handler class names. If the only element
     * is '#all', then method returns true.
     * @return true if handler need events.
     */
    public static boolean reportDocEvents(Object handler, String tokens[]) 
    {
        // Only handlers implementing one of these two interfaces can get events. Any other object,
        // including null, falls through to false.
        if((handler instanceof ContentHandler) ||
           (handler instanceof XSLEventHandler)) {
            // A null list means no handler classes were named, so nothing is reported.
            if (tokens == null) return false;

            // The "#all" wildcard works only as the sole entry. Inside a longer list it is treated
            // as a class name, fails to load, and is skipped.
            if (tokens.length == 1 && tokens[0].equals("#all")) {
                return true;
            }
            for (int i = 0; i < tokens.length; i++) {
                Class cl;
                try {
                    // Class.forName resolves each name through this class's loader. Names that
                    // cannot be loaded are skipped rather than ending the search.
                    cl = Class.forName(tokens[i]);
                } catch(ClassNotFoundException ce) {continue;} 
                // This is an exact class identity test. An instance of a subclass of a listed
                // class does not match, and neither does a same-named class from another loader.
                if (handler.getClass() == cl) return true;
            }
        }
        return false;
    }

    /**
     * Create URL path.
     * @param  urlPath A system dependent URL.
     * @return A valid URL.
     */        
    public static URL createURL(String urlPath)
    {
        // The result stays null only when both the direct parse and the file-path fallback fail.
        URL url = null;
        try {
            url = new java.net.URL(urlPath);
        } catch (MalformedURLException ex) {
            // the specified url is probably a File
            File f = new File(urlPath);
            try {
                // getAbsolutePath resolves relative paths against the current working directory.
                String path = f.getAbsolutePath();
                // Note: We would have to decode certain chars from the path if necessary
                String fileSep = getProperty("file.separator");
                // Separator conversion runs only when the platform separator is a single
                // character.
                if (fileSep.length() == 1) {
                    char sep = fileSep.charAt(0);

                    if (sep != '/')
                        path = path.replace(sep, '/');
                    if (path.charAt(0) != '/')
                        path = '/' + path;
                }
                String initPath = "file://" + path;
                url = new java.net.URL(initPath);
            } catch (MalformedURLException err) {
                // null means that even the file form could not be turned into a URL, so callers
                // must check for it.
                return null;
            }
        }
        return url;
    }

    /**
     * Get java string encoding for given xmlEncoding
     */
    public static String getJavaEncoding(String xmlEnc)
    {
        // Logic for changing the precedence of Max Java Versions
        // if java version is 1.1.x, precedence goes to
        // 1. Built-in Map(encodingMap116), 2. Max version Map (encodingMap)
        // if java version is not 1.1.x, precedence goes to
        //      Max version Map (encodingMap)
        if ((XMLUtil.getProperty("java.version", "1.1")).startsWith("1.1")) {
            // checking for the built-in map for JDK1.1.x
            String encoding = (String) encodingMap116.get(xmlEnc);
            // On a 1.1 runtime, a name present in both tables takes its 1.1 form. For example,
            // "SHIFT_JIS" gives "SJIS" rather than "MS932". A miss falls through to the general
            // table.
            if (encoding != null) {
                return encoding;
            }
        }

        // Lookup is an exact, case-sensitive match against the keys as spelled in the tables
        // below, which are mostly upper case. So "UTF-8" gives "UTF8" while "utf-8" gives null,
        // and any unknown name also gives null.
        return (String) encodingMap.get(xmlEnc);
    }

    /**
     * Encode URL.
     * @param urlString String with URLs.
     * @return String with encoded URL.
     */
    public static String encodeURL(String urlString) 
    {
        // The buffer starts at the input length, which is exact when nothing needs escaping. Each
        // escaped byte adds three chars.
        StringBuffer result = new StringBuffer(urlString.length());
        // Scratch buffer that receives the encoded bytes of one character at a time.
        ByteArrayOutputStream bas = new ByteArrayOutputStream(10);
        OutputStreamWriter osw = null;
        try {
            // ISO8859_1 maps each char up to U+00FF to the single byte with the same value. If
            // that charset name is not supported, the platform default encoding is used instead,
            // and it may produce several bytes per char.
            osw = new OutputStreamWriter(bas,"ISO8859_1");
        } catch(UnsupportedEncodingException ue) {
            osw = new OutputStreamWriter(bas);
        }
        for (int i = 0; i < urlString.length(); i++) {
            char ch = urlString.charAt(i);
            // Only chars 32 to 125 are copied unchanged, including the space. Control chars, '~'
            // (126), DEL and everything above are percent-encoded. Example: "a b" stays "a b",
            // while a tab becomes "%09".
            if (ch > 31 && ch < 126) {
                result.append((char)ch);
            } else {
                try {
                    // A single char written through the writer may stay buffered inside it. flush
                    // pushes its bytes into bas before toByteArray reads them.
                    osw.write(ch);
                    osw.flush();
                } catch(IOException ie) {
                    // Lose data
                    bas.reset();
                    // On a write failure the partial bytes are discarded and this char produces no
                    // output at all.
                    continue;
                }
                byte[] bin = bas.toByteArray();
                // Each byte becomes '%' plus two hex digits, high nibble first.
                for (int j = 0; j < bin.length; j++) {
                    result.append('%');
                    // Bytes are signed, so >> sign-extends, and the 0xf mask keeps just the
                    // nibble. Example: 0xE9 is -23; -23 >> 4 is -2, and -2 & 0xf is 14, which
                    // gives 'e'.
                    char tmp = Character.forDigit((bin[j] >> 4) & 0xf,16);
                    // forDigit returns 'a' to 'f' for 10 to 15. Subtracting the case difference
                    // upper-cases them, so 0xE9 prints as "%E9".
                    if (Character.isLowerCase(tmp)) tmp -= 'a' - 'A';
                    result.append(tmp);
                    tmp = Character.forDigit(bin[j] & 0xf,16);
                    if (Character.isLowerCase(tmp)) tmp -= 'a' - 'A';
                    result.append(tmp);
                }
                // Reset so the next escaped char's bytes do not include this one's.
                bas.reset();
            }
        }
        return result.toString();
    }

    /**
     * Check whitespaces in char array.
     * @param ch - char[] for check.
     * @param off - offset in ch[].
     * @param len - len to check.
     * @return true, if ch[] contains only whitespace. 
     */
    public static boolean isWhiteSpace(char ch[], int off, int len) 
    {        
        // Checks the range from off up to off+len. off is a local copy, so the caller's value is
        // unchanged. A zero len checks nothing and returns true.
        for (int end = off + len; off < end; off++) {
            if (!isWhiteSpaceChar(ch[off])) return false;
        }
        return true;
    }

    private static final int caseDiff = ('a'-'A');

    /**
     * Bit for chars allowed after the first in a Name under the code-point rules. isNameChar(int)
     * reads it.
     */
    private static final int XMLUTIL_XMLNAMECHAR         = 0x20;
    /**
     * Bit for chars allowed first in a Name under the code-point rules. isNameStartChar reads it,
     * and every char carrying it also carries the 0x20 bit.
     */
    private static final int XMLUTIL_XMLNAMESTARTCHAR    = 0x40;

    /**
     * One entry per char value from 0 to 255, filled once by the static block. Each entry ORs
     * together its class bits, so every test is a single mask against the bits it needs.
     */
    private static final int[] chartype = new int[256];

    /**
     * Read once when the class loads and never changed. When true, the validators take their
     * char-by-char paths and the static block leaves the 0x20 and 0x40 bits clear.
     */
    private static final boolean oldBehavior = 
                  XMLCompatible.useBuggyBehavior(11902993);

    // Character class bits: 1 whitespace, 2 digit, 4 letter, 8 name char,
    // 0x10 name start char; the XMLUTIL_* bits hold the XML Name rules.
    static
    {
        // Runs once at class load. The 256 iterations cover every value that the lookups reach
        // after their ch < 256 or ch <= 0xFF guards.
        for(int i=0; i < 256; i++){
            char ch = (char) i;
            chartype[i] = 0;
            // Only space, tab, CR and LF get the whitespace bit. Other Latin-1 separators, such as
            // no-break space (U+00A0), do not.
            if ((ch == 0x20) || (ch == 0x9) || (ch == 0xd) || (ch == 0xa))
                chartype[i] |= 1;
            // Character.isLetter also marks Latin-1 letters such as 'é' and 'ß', but not '×'
            // (U+00D7) or '÷' (U+00F7).
            if (Character.isLetter(ch))
                chartype[i] |= 4;
            // Within 0 to 255, only '0' to '9' count as digits.
            if (Character.isDigit(ch))
                chartype[i] |= 2;
            // When the legacy flag is set this block is skipped. isNameStartChar and
            // isNameChar(int) then answer false for every value up to 0xFF.
            if (!oldBehavior){
                // name start characters of the XML spec;
                // add ':', since it might be part of a qname
                if ( ((ch == ':') || (ch == '_') 
                    || (('A' <= ch) && (ch <= 'Z')) 
                    || (('a' <= ch) && (ch <= 'z')) 
                    || (('\u00C0' <= ch) && (ch <= '\u00D6'))
                    || (('\u00D8' <= ch) && (ch <= '\u00F6'))
                    || (('\u00F8' <= ch) && (ch <= '\u00FF')))) {
                    // Example: 'é' (U+00E9) lies in U+00D8 to U+00F6 and gets both bits. '×'
                    // (U+00D7) and '÷' (U+00F7) fall in the gaps between the ranges and get
                    // neither.
                    chartype[i] |= XMLUTIL_XMLNAMESTARTCHAR;
                    chartype[i] |= XMLUTIL_XMLNAMECHAR;
                }
                // These chars may follow the first char of a name but not start it: "a-1" passes
                // and "-a" does not.
                if ( (ch == '-') || (ch == '.') || 
                    (ch == '\u00B7') || ('0' <= ch && ch <= '9')) {
                    chartype[i] |= XMLUTIL_XMLNAMECHAR;
                }
            }    
        }
        // The 8 bit marks the extra name characters tested by the 0xe mask in isNameChar(char).
        chartype['.'] |= 8;
        chartype['-'] |= 8;
        // 0x18 is 8 plus 0x10. '_' is not a letter, so it needs the 0x10 bit for the 0x14 mask in
        // isFirstNameChar to accept it as a first char.
        chartype['_'] |= 0x18;
        chartype['\u00b7'] |= 8;
    }

    /**
     * Checks whether @ch character is one of the 4 whitespace
     * characters defined in the XML spec.
     * @param ch Character to check.
     * @return true if ch is a whitespace.
     */
    public static boolean isWhiteSpaceChar(char ch)
    {
        // Below 256 only the four XML whitespace chars count. Above that, Character.isWhitespace
        // decides, and it also accepts Unicode separators such as U+2028.
        if (ch < 256) return (chartype[ch] & 1) != 0;
        return Character.isWhitespace(ch);
    }

    /**
     * Checks whether @ch character is allowed to be a character
     * in the "Name" and "Nmtoken" symbols defined in the XML spec.
     * @param ch Character to check.
     * @return true if ch is an allowable Name or Nmtoken character.
     */
    public static boolean isNameChar(char ch)
    {
        // The 0xe mask combines digit (2), letter (4) and the extra name bit (8), and skips the
        // whitespace bit and the 0x20 and 0x40 bits. So 'A', '5', '-', '.', '_' and '·' pass,
        // while ':' returns false here; isNmtokenChar adds the colon back.
        if (ch < 256) return (chartype[ch] & 0xe) != 0;

        // These ranges are accepted before the exclusion list below is consulted.
        if((ch >= '\u2180' && ch <= '\u2182')||
            (ch >= '\u3041' && ch <= '\u3094')||
            (ch >= '\u30A1' && ch <= '\u30FA')||
            (ch >= '\u3105' && ch <= '\u312C')||
            (ch >= '\uAC00' && ch <= '\uD7A3')||
            (ch >= '\u0E47' && ch <= '\u0E4E'))//letters
            return true;
            
        // excluded characters
        if(ch == '\u02FF'||
        ch == '\u0346'||
        ch == '\u0362'||
        ch == '\u0487'||
        ch == '\u05A2'||
        ch == '\u05BA'||
        ch == '\u05BE'||
        ch == '\u05C0'||
        ch == '\u05C3'||
        ch == '\u0653'||
        ch == '\u06B8'||
        ch == '\u06B9'||
        ch == '\u06E9'||
        ch == '\u06EE'||
        ch == '\u0904'||
        ch == '\u093B'||
        ch == '\u094E'||
        ch == '\u0955'||
        ch == '\u0964'||
        ch == '\u0984'||
        ch == '\u09C5'||
        ch == '\u09C9'||
        ch == '\u09CE'||
        ch == '\u09D8'||
        ch == '\u09E4'||
        ch == '\u0A03'||
        ch == '\u0A3D'||
        ch == '\u0A46'||
        ch == '\u0A49'||
        ch == '\u0A4E'||
        ch == '\u0A80'||
        ch == '\u0A84'||
        ch == '\u0ABB'||
        ch == '\u0AC6'||
        ch == '\u0ACA'||
        ch == '\u0ACE'||
        ch == '\u0B04'||
        ch == '\u0B3B'||
        ch == '\u0B44'||
        ch == '\u0B4A'||
        ch == '\u0B4E'||
        ch == '\u0B58'||
        ch == '\u0B84'||
        ch == '\u0BC3'||
        ch == '\u0BC9'||
        ch == '\u0BD6'||
        ch == '\u0C0D'||
        ch == '\u0C45'||
        ch == '\u0C49'||
        ch == '\u0C54'||
        ch == '\u0C81'||
        ch == '\u0C84'||
        ch == '\u0CC5'||
        ch == '\u0CC9'||
        ch == '\u0CD4'||
        ch == '\u0CD7'||
        ch == '\u0D04'||
        ch == '\u0D45'||
        ch == '\u0D49'||
        ch == '\u0D4E'||
        ch == '\u0D58'||
        ch == '\u0E3F'||
        ch == '\u0E3B'||
        ch == '\u0E4F'||
        ch == '\u0EBA'||
        ch == '\u0EBE'||
        ch == '\u0ECE'||
        ch == '\u0F1A'||
        ch == '\u0F36'||
        ch == '\u0F38'||
        ch == '\u0F3B'||
        ch == '\u0F3A'||
        ch == '\u0F70'||
        ch == '\u0F85'||
        ch == '\u0F8C'||
        ch == '\u0F96'||
        ch == '\u0F98'||
        ch == '\u0FB0'||
        ch == '\u0FB8'||
        ch == '\u0FBA'||
        ch == '\u20DD'||
        ch == '\u20E2'||
        ch == '\u3030'||
        ch == '\u309B' ||
        ch == '\u066A' ||
        ch == '\u06FA' ||
        ch == '\u0970' ||
        ch == '\u09F2' ||
        ch == '\u0AF0' ||
        ch == '\u0B70' ||
        ch == '\u0C65' ||
        ch == '\u0CE5' ||
        ch == '\u0CF0' ||
        ch == '\u0D70' ||
        ch == '\u0E5A' ||
        ch == '\u0EDA' ||
        ch == '\u0F2A' ||
        ch == '\u02D2' ||
        ch == '\u03FE' ||
        ch == '\u065F' ||
        ch == '\u0E5C' ||
        ch == '\u0C04')
        return false;       
        if(Character.isLetter(ch) || Character.isDigit(ch) || 
            ch == '-' || ch ==  '_' || ch == '.')
            return true;
        return true;
    }

    /**
     * Checks whether @ch character is allowed to be a character
     * in the "Nmtoken" symbol defined in the XML spec.
     * @param ch Character to check.
     * @return true if ch is an allowable Nmtoken character.
     */
    public static boolean isNmtokenChar(char ch)
    {
        // ':' is accepted here as a separate case, because isNameChar(char) rejects it through the
        // table.
        if(ch == ':')return true;
        return false || isNameChar(ch);
    }
    
    /**
     * Checks whether @ch character is allowed to be a first
     * character in the "Name" and "Nmtoken" symbols defined
     * in the XML spec.
     * @param ch Character to check.
     * @return true if ch is an allowable Name or Nmtoken character.
     */
    public static boolean isFirstNameChar(char ch)
    {
        // The 0x14 mask is letter (4) plus the 0x10 bit, which only '_' carries. So below 256,
        // letters and '_' pass, while digits, '-', '.' and ':' do not.
        if (ch < 256) return (chartype[ch] & 0x14) != 0;
        // Each range check below returns true before the exclusion lists are reached, so a char in
        // these ranges is never excluded.
        if((ch >= '\u2180' && ch <= '\u2182'))//letter
        {
            return true;
        }
        if(ch == '\u3007')//ideographic
        {
            return true;
        }
        if(ch >= '\u3021' && ch <= '\u3029')//ideographic
        {
            return true;
        }
        if((ch >= '\u3041' && ch <= '\u3094')||
            (ch >= '\u30A1' && ch <= '\u30FA')||
            (ch >= '\u3105' && ch <= '\u312C')||
            (ch >= '\uAC00' && ch <= '\uD7A3'))//letters
            return true;
        // excluded characters
        if(
                ch == '\u1101'||
                ch == '\u1104'||
                ch == '\u1108'||
                ch == '\u110a'||
                ch == '\u110d'||
                ch == '\u113b'||
                ch == '\u1141'||
                ch == '\u114d'||
                ch == '\u114f'||
                ch == '\u1151'||
                ch == '\u1156'||
                ch == '\u1162'||
                ch == '\u1164'||
                ch == '\u1166'||
                ch == '\u116b'||
                ch == '\u116f'||
                ch == '\u1174'||
                ch == '\u119f'||
                ch == '\u11ac'||
                ch == '\u11b6'||
                ch == '\u11b9'||
                ch == '\u11bb'||
                ch == '\u11c3'||
                ch == '\u11f1')
            return false;
        // Second exclusion list. A char in either list is rejected even if Character.isLetter
        // accepts it.
        if(
        ch == '\u0132'||
        ch == '\u0133'||
        ch == '\u013f'||
        ch == '\u0140'||
        ch == '\u0149'||
        ch == '\u017f'||
        ch == '\u01c4'||
        ch == '\u01cc'||
        ch == '\u01f1'||
        ch == '\u01f3'||
        ch == '\u0e46'||
        ch == '\u113f'||
        ch == '\u01f6'||
        ch == '\u01f9'||
        ch == '\u0230'||
        ch == '\u03d7'||
        ch == '\u03dd'||
        ch == '\u03e1' ||
        ch == '\u040d' ||
        ch == '\u0450' ||
        ch == '\u045d' ||
        ch == '\u04ec' ||
        ch == '\u04ed' ||
        ch == '\u06b8' ||
        ch == '\u06bf' ||
        ch == '\u06cf' ||
        ch == '\u0e2f' ||
        ch == '\u0eaf' ||
        ch == '\u0f6a' ||
        ch == '\u4cff' ||
        ch == '\u212f' ||
        ch == '\u0587')
             return false;
        // Remaining chars are decided by Character.isLetter alone, plus '_'. Digits and combining
        // marks are rejected.
        if (Character.isLetter(ch) || ch == '_')
            return true;
        else
            return false;
    }

    /**
     * Serves the char-by-char validation paths. Any char from U+F901 to U+FFFD returns false
     * whatever its category. Otherwise Character.isLetter decides, and U+3007, U+2180 to U+2182
     * and U+3021 to U+3029 are also accepted.
     */
    private static boolean isLetter(char ch){
        boolean isLiteral = false;

        if(ch > 0xF900 && ch < 0xFFFE){
            return isLiteral;
        }
        isLiteral = Character.isLetter(ch);
        if(ch == '\u3007' || (ch >= '\u2180' && ch <= '\u2182')
                       || (ch >= '\u3021' && ch <= '\u3029'))
            isLiteral = true;    
        return isLiteral;
    }

    /**
     * Same filter and same additions as isLetter, with Character.isLetterOrDigit as the base test.
     * The char-by-char paths use it for every char after the first.
     */
    private static boolean isLetterOrDigit(char ch){
        boolean isLiteral = false;

        if(ch > 0xF900 && ch < 0xFFFE){
            return isLiteral;
        }
        isLiteral = Character.isLetterOrDigit(ch);
        if(ch == '\u3007' || (ch >= '\u2180' && ch <= '\u2182')
                       || (ch >= '\u3021' && ch <= '\u3029'))
            isLiteral = true;    
        return isLiteral;
    }

    /**
     * Takes a code point, so a supplementary character produced by codePointAt (up to U+EFFFF) is
     * tested whole. Up to 0xFF the 0x40 table bit decides, which admits ':', '_', ASCII letters
     * and the Latin-1 letter ranges.
     */
    private static boolean isNameStartChar(int ch){
        
        // NameStartChar ranges of the XML spec; ':' is included in the table
        if (ch <= 0xFF)
            return (chartype[ch] & (XMLUTIL_XMLNAMESTARTCHAR)) != 0;

        // Example: U+0300 (combining grave) is not in these ranges, so it fails as a start char,
        // though isNameChar(int) accepts it. U+3000 falls in the gap just before U+3001 and fails
        // both tests.
        if (
            ( 0x00F8 <=  ch &&  ch <=  0x02FF) ||
            ( 0x0370 <=  ch &&  ch <=  0x037D) ||
            ( 0x037F <=  ch &&  ch <=  0x1FFF) ||
            ( 0x200C <=  ch &&  ch <=  0x200D) ||
            ( 0x2070 <=  ch &&  ch <=  0x218F) ||
            ( 0x2C00 <=  ch &&  ch <=  0x2FEF) ||
            ( 0x3001 <=  ch &&  ch <=  0xD7FF) ||
            ( 0xF900 <=  ch &&  ch <=  0xFDCF) ||
            ( 0xFDF0 <=  ch &&  ch <=  0xFFFD) ||
            ( 0x10000 <=  ch &&  ch <=  0xEFFFF)
        ) 
        {
            return true;
        } 

        // Anything outside the ranges returns false, including surrogate halves U+D800 to U+DFFF
        // and code points from U+F0000 up.
        return false;
    }
    
    /**
     * Checks whether the code point is a valid XML NameChar.
     */
    public static boolean isNameChar(int ch){

        // Up to 0xFF the 0x20 bit decides. It covers every start char plus '-', '.', the digits
        // and '·'.
        if (ch <= 0xFF)
            return (chartype[ch] & (XMLUTIL_XMLNAMECHAR)) != 0;

        // Above 0xFF a name char is either a start char, a combining mark in U+0300 to U+036F, or
        // U+203F to U+2040.
        if (isNameStartChar(ch) || 
            ( 0x0300 <= ch && ch <= 0x036F) ||
            ( 0x203F <= ch && ch <= 0x2040)
        )
            return true;

        return false;
    }

    /**
     * Checks if a string is a valid XML Name.
     * @param name  String to check.
     * @exception XMLDOMException Throws exception if string is not a Name.
     */
    public static void validateName(String name) throws DOMException
    {
        // The legacy path works on single chars, so isLetter and isLetterOrDigit judge a surrogate
        // pair as two separate chars.
        if(oldBehavior) {
          // An empty name makes charAt throw StringIndexOutOfBoundsException here rather than an
          // XMLDOMException. The same happens at codePointAt on the code-point path below.
          char ch = name.charAt(0);
          // ':' is allowed first and later, so both "a:b" and ":a" pass.
          if(!isLetter(ch) && (ch != '_') && (ch != ':')) {
                // The exception carries the offending character as its message argument.
                throw new XMLDOMException((short) 5, 21007,
                             XMLDocument.defErr,name.substring(0,1));
          }
          for (int i = 1; i < name.length(); i++) {
                ch = name.charAt(i);
                // After the first char, '-' and '.' join the accepted set. So "a-1.b" passes,
                // while "1a" already fails at its first char.
                if(!isLetterOrDigit(ch) && (ch != '_') && (ch != ':')
                       && (ch != '-') && (ch != '.')) {
                    throw new XMLDOMException((short) 5, 21007,
                                 XMLDocument.defErr,name.substring(i,i+1));
                }
            } 
            return;
       }

       // To support code points greater than 0xFFFF
       int c = Character.codePointAt(name , 0);
       // offset is the char width of the current code point: 1 inside the BMP, 2 for a surrogate
       // pair.
       int offset = Character.charCount(c);
       // The table's start bit includes ':', so on this path a name may also start with a colon.
       if(!isNameStartChar(c)) {
           throw new XMLDOMException((short) 5, 21007,
                XMLDocument.defErr,name.substring(0,offset));
       }

       int len = name.length();
       // i advances by the width of the code point just read, so each read starts on a code-point
       // boundary. Example: for "a", then U+10400, then "b" (length 4), i takes the values 1 and
       // 3, then stops at 4.
       for (int i = offset; i < len ; i += offset) {
           c = Character.codePointAt(name, i);
           offset = Character.charCount(c);
           if(!isNameChar(c)) {
               // substring(i, i+offset) reports both halves of a supplementary character.
               throw new XMLDOMException((short) 5, 21007,
                      XMLDocument.defErr,name.substring(i,i+offset));
           }
       }
    }

    /**
     * Checks if two strings form valid QName.
     * @param uri  Namespace URI
     * @param qName String to check.
     * @exception XMLDOMException Throws exception if qName is not a QName.
     */
    public static void validateQualifiedName(String uri, String qName)
                                       throws DOMException
    {
        // The legacy path checks only the first char and where colons fall. Chars after the first
        // are not tested against any character class.
        if (oldBehavior) {
                int len = qName.length();
                // An empty qName is refused before any char is read.
                if (len==0) throw new XMLDOMException((short) 14, 21007,
                               XMLDocument.defErr, "");

                // The bare name "xmlns" is allowed only with the xmlns namespace URI.
                if (qName.equals("xmlns")) {
                     if (!uri.equals("http://www.w3.org/2000/xmlns/")) {
                        throw new XMLDOMException((short) 14, 21016,
                               XMLDocument.defErr, uri,qName);
                    }
                }

                // Unlike validateName, a leading ':' fails here, because only letters and '_' may
                // come first.
                char a = qName.charAt(0);
                if ((isLetter(a) == false) && (a != '_')) {
                    throw new XMLDOMException((short) 5, 21007,
                                 XMLDocument.defErr, qName.substring(0,1));
                }

                char ch = a;
                boolean colon1 = false;
                String pref = "";

                // Starts at 1 because the first char was checked above. The loop records the first
                // colon's position and refuses a second one.
                for (int i = 1; i < len; i++) {
                    ch = qName.charAt(i);
                    if (ch == ':') {
                            if (colon1){ throw new XMLDOMException((short) 14, 21007,
                                          XMLDocument.defErr, ":");
                            }
                            colon1 = true;
                            // pref is everything before the colon, for example "xsl" for
                            // "xsl:template".
                            pref = qName.substring(0,i);
                    }
                }

                // ch still holds the last char read, so a trailing colon as in "a:" is refused.
                // For a one-char name, ch is that char.
                if (ch == ':' ) {
                    throw new XMLDOMException((short) 14, 21007,
                                  XMLDocument.defErr, ":");
                }

                // A prefixed name needs a non-null, non-empty namespace URI.
                if (colon1) {
                   if (uri==null||uri.equals("")) {
                       throw new XMLDOMException((short) 14, 21016,
                                  XMLDocument.defErr, uri,pref);
                   }
                   // The reserved prefix "xml" must be bound to exactly the XML namespace URI.
                   if (pref.equals("xml")) {
                       if (uri==null || !uri.equals("http://www.w3.org/XML/1998/namespace")) {
                           throw new XMLDOMException((short) 14, 21016,
                                 XMLDocument.defErr, uri,pref);
                       }
                   }
                  // Likewise, the prefix "xmlns" must use exactly the xmlns namespace URI.
                  if (pref.equals("xmlns")) {
                        if (uri==null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
                            throw new XMLDOMException((short) 14, 21016,
                                 XMLDocument.defErr, uri,pref);
                        }
                  }
                  // In the other direction, the xmlns namespace URI may be used only with the
                  // prefix "xmlns". With that URI, "xmlns:foo" passes and "x:foo" fails.
                  if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !pref.equals("xmlns")) {
                       throw new XMLDOMException((short) 14, 21016,
                                  XMLDocument.defErr, uri,pref);
                  }
                }
                else {
                    // Without a prefix, the xmlns namespace URI is allowed only for the name
                    // "xmlns" itself.
                    if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !qName.equals("xmlns")) {
                        throw new XMLDOMException((short) 14, 21016,
                                  XMLDocument.defErr, uri,qName);
                    }
                }
                return;
        }

        // The code-point path rejects null and empty names with the same error.
        if (qName == null) {
            throw new XMLDOMException((short) 5, 21007, 
                    XMLDocument.defErr, "");
        }
        
        int len = qName.length();
        if (len==0) {
            throw new XMLDOMException((short) 5, 21007,
                            XMLDocument.defErr, "");
        }
        
        if (qName.equals("xmlns")) {
             if (!uri.equals("http://www.w3.org/2000/xmlns/")) {
                throw new XMLDOMException((short) 14, 21016,
                           XMLDocument.defErr,uri, qName);
            }
        }
        
        // A leading ':' is refused explicitly, because the table's start bit admits it.
        int c = Character.codePointAt(qName, 0);
        int offset = Character.charCount(c);
        if (!isNameStartChar(c) || c == ':') {
            throw new XMLDOMException((short) 5, 21007, 
                   XMLDocument.defErr, qName.substring(0,offset));
        }
        
        // n starts at -1, so a name of a single code point skips the loop and cannot trip the
        // trailing-colon check.
        int n = -1;
        boolean colon1 = false;
        String pref = "";
        for (int i = offset; i < len; i += offset) {
            n = Character.codePointAt(qName, i);
            offset = Character.charCount(n);
            // ':' passes isNameChar, so colons reach the branch below, which allows exactly one.
            // Example: "a:b:c" fails at its second colon, and "a:" gets through the loop but is
            // refused by the trailing check.
            if (!isNameChar(n)) {
                throw new XMLDOMException((short) 5, 21007, 
                      XMLDocument.defErr, qName.substring(i,i+offset));
            }
            else if (n == ':') {
                    if (colon1){ throw new XMLDOMException((short) 14, 21007, 
                                  XMLDocument.defErr, ":");
                    }
                    colon1 = true;
                    pref = qName.substring(0,i);
            }
        }
 
        // n holds the last code point read.
        if (n == ':' ) {
            throw new XMLDOMException((short) 14, 21007, 
                  XMLDocument.defErr, ":");
        }
        // From here the namespace rules are the same as on the legacy path.
        if (colon1) {
           if (uri==null||uri.equals("")) {
               throw new XMLDOMException((short) 14, 21016, 
                      XMLDocument.defErr, uri,pref);
           }
           if (pref.equals("xml")) {
               if (uri==null || !uri.equals("http://www.w3.org/XML/1998/namespace")) {
                   throw new XMLDOMException((short) 14, 21016, 
                         XMLDocument.defErr, uri,pref);
               }
           }
          if (pref.equals("xmlns")) {
                if (uri==null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
                    throw new XMLDOMException((short) 14, 21016, 
                         XMLDocument.defErr, uri,pref);
                }
          }
          if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !pref.equals("xmlns")) {
               throw new XMLDOMException((short) 14, 21016,
                          XMLDocument.defErr, uri,pref);
          }
        }
        else {
            if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !qName.equals("xmlns")) {
                throw new XMLDOMException((short) 14, 21016, 
                  XMLDocument.defErr, uri,qName);
            }
        }
    }

    /**
     * Checks if two strings form valid QName (old implementation).
     * @param uri  Namespace URI
     * @param qName String to check.
     * @exception XMLDOMException Throws exception if qName is not a QName.
     */
    public static void validateQualifiedNameOld(String uri, String qName)
                                       throws DOMException
    {
        // Runs the char-by-char checks whatever oldBehavior holds.
        int len = qName.length();
        if (len==0) throw new XMLDOMException((short) 14,
                                              21007,
                                              XMLDocument.defErr, "");
        if (qName.equals("xmlns")) {
             if (!uri.equals("http://www.w3.org/2000/xmlns/")) {
                throw new XMLDOMException((short) 14, 21016,
                           XMLDocument.defErr, uri,qName);
            }
        }
        // Like the other legacy paths, only a letter or '_' may come first, and only colons are
        // checked after that.
        char a = qName.charAt(0);
        if ((isLetter(a) == false) && (a != '_')) {
            throw new XMLDOMException((short) 5, 21007,
                         XMLDocument.defErr, qName.substring(0,1));
        }

        char ch = a;
        boolean colon1 = false;

        String pref = "";
        for (int i = 1; i < len; i++) {
            ch = qName.charAt(i);
            if (ch == ':') {
                    if (colon1){ throw new XMLDOMException((short) 14, 21007,
                                  XMLDocument.defErr, ":");
                    }
                    colon1 = true;
                    pref = qName.substring(0,i);
            }
        }

        if (ch == ':' ) {
            throw new XMLDOMException((short) 14, 21007,
                          XMLDocument.defErr, ":");
        }

        if (colon1) {

           // Only a null URI is refused for a prefixed name. An empty URI passes here.
           if (uri==null) {
               throw new XMLDOMException((short) 14, 21016,
                          XMLDocument.defErr, uri,pref);
           }
           // The prefix "xml" is still tied to the XML namespace URI.
           if (pref.equals("xml")) {
               if (uri==null || !uri.equals("http://www.w3.org/XML/1998/namespace")) {
                   throw new XMLDOMException((short) 14, 21016,
                         XMLDocument.defErr, uri,pref);
               }
           }
          // For xmlns, only the direction from URI to prefix is enforced here: the xmlns namespace
          // URI requires the prefix "xmlns".
          if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !pref.equals("xmlns")) {
               throw new XMLDOMException((short) 14, 21016,
                          XMLDocument.defErr, uri,pref);
          }
        }
        else {
            // Unprefixed names follow the same rule as in validateQualifiedName: the xmlns URI is
            // allowed only for the name "xmlns".
            if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !qName.equals("xmlns")) {
                throw new XMLDOMException((short) 14, 21016,
                          XMLDocument.defErr, uri,qName);
            }
        }
    }
    

    /**
     * Checks if two strings form valid QName.
     * @param uri  Namespace URI
     * @param qName String to check.
     * @exception XMLDOMException Throws exception if qName is not a QName.
     */
    public static void validateQualifiedNameTemp(String uri, String qName)
                                       throws DOMException
    {
        // The legacy path is identical to the legacy path of validateQualifiedName, including its
        // refusal of an empty URI for a prefixed name.
        if (oldBehavior) {
                int len = qName.length();
                if (len==0) throw new XMLDOMException((short) 14, 21007,
                               XMLDocument.defErr, "");

                if (qName.equals("xmlns")) {
                     if (!uri.equals("http://www.w3.org/2000/xmlns/")) {
                        throw new XMLDOMException((short) 14, 21016,
                               XMLDocument.defErr, uri,qName);
                    }
                }

                char a = qName.charAt(0);
                if ((isLetter(a) == false) && (a != '_')) {
                    throw new XMLDOMException((short) 5, 21007,
                                 XMLDocument.defErr, qName.substring(0,1));
                }

                char ch = a;
                boolean colon1 = false;
                String pref = "";

                for (int i = 1; i < len; i++) {
                    ch = qName.charAt(i);
                    if (ch == ':') {
                            if (colon1){ throw new XMLDOMException((short) 14, 21007,
                                          XMLDocument.defErr, ":");
                            }
                            colon1 = true;
                            pref = qName.substring(0,i);
                    }
                }

                if (ch == ':' ) {
                    throw new XMLDOMException((short) 14, 21007,
                                  XMLDocument.defErr, ":");
                }

                if (colon1) {
                   if (uri==null||uri.equals("")) {
                       throw new XMLDOMException((short) 14, 21016,
                                  XMLDocument.defErr, uri,pref);
                   }
                   if (pref.equals("xml")) {
                       if (uri==null || !uri.equals("http://www.w3.org/XML/1998/namespace")) {
                           throw new XMLDOMException((short) 14, 21016,
                                 XMLDocument.defErr, uri,pref);
                       }
                   }
                  if (pref.equals("xmlns")) {
                        if (uri==null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
                            throw new XMLDOMException((short) 14, 21016,
                                 XMLDocument.defErr, uri,pref);
                        }
                  }
                  if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !pref.equals("xmlns")) {
                       throw new XMLDOMException((short) 14, 21016,
                                  XMLDocument.defErr, uri,pref);
                  }
                }
                else {
                    if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !qName.equals("xmlns")) {
                        throw new XMLDOMException((short) 14, 21016,
                                  XMLDocument.defErr, uri,qName);
                    }
                }
                return;
        }

        // The code-point path matches validateQualifiedName everywhere except the URI check below.
        if (qName == null) {
            throw new XMLDOMException((short) 5, 21007, 
                    XMLDocument.defErr, "");
        }
        
        int len = qName.length();
        if (len==0) {
            throw new XMLDOMException((short) 5, 21007,
                            XMLDocument.defErr, "");
        }
        
        if (qName.equals("xmlns")) {
             if (!uri.equals("http://www.w3.org/2000/xmlns/")) {
                throw new XMLDOMException((short) 14, 21016,
                           XMLDocument.defErr,uri, qName);
            }
        }
        
        int c = Character.codePointAt(qName, 0);
        int offset = Character.charCount(c);
        if (!isNameStartChar(c) || c == ':') {
            throw new XMLDOMException((short) 5, 21007, 
                   XMLDocument.defErr, qName.substring(0,offset));
        }
        
        int n = -1;
        boolean colon1 = false;
        String pref = "";
        for (int i = offset; i < len; i += offset) {
            n = Character.codePointAt(qName, i);
            offset = Character.charCount(n);
            if (!isNameChar(n)) {
                throw new XMLDOMException((short) 5, 21007, 
                      XMLDocument.defErr, qName.substring(i,i+offset));
            }
            else if (n == ':') {
                    if (colon1){ throw new XMLDOMException((short) 14, 21007, 
                                  XMLDocument.defErr, ":");
                    }
                    colon1 = true;
                    pref = qName.substring(0,i);
            }
        }
 
        if (n == ':' ) {
            throw new XMLDOMException((short) 14, 21007, 
                  XMLDocument.defErr, ":");
        }
        if (colon1) {
           // Here only a null URI is refused for a prefixed name, so "p:a" with an empty URI
           // passes this check.
           if (uri==null) {
               throw new XMLDOMException((short) 14, 21016, 
                      XMLDocument.defErr, uri,pref);
           }
           if (pref.equals("xml")) {
               if (uri==null || !uri.equals("http://www.w3.org/XML/1998/namespace")) {
                   throw new XMLDOMException((short) 14, 21016, 
                         XMLDocument.defErr, uri,pref);
               }
           }
          if (pref.equals("xmlns")) {
                if (uri==null || !uri.equals("http://www.w3.org/2000/xmlns/")) {
                    throw new XMLDOMException((short) 14, 21016, 
                         XMLDocument.defErr, uri,pref);
                }
          }
          if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !pref.equals("xmlns")) {
               throw new XMLDOMException((short) 14, 21016,
                          XMLDocument.defErr, uri,pref);
          }
        }
        else {
            if (uri!=null && uri.equals("http://www.w3.org/2000/xmlns/") && !qName.equals("xmlns")) {
                throw new XMLDOMException((short) 14, 21016, 
                  XMLDocument.defErr, uri,qName);
            }
        }
    }    

    /**
     * Checks if string is a valid QName.
     * @param qName String to check.
     * @exception XMLDOMException Throws exception if qName is not a QName.
     */
    public static void validateQualifiedName(String qName)
                                       throws DOMException
    {
        // Checks syntax only, with no namespace rules. The legacy path has no empty check, so
        // charAt(0) throws StringIndexOutOfBoundsException for "".
        if (oldBehavior) {
                int len = qName.length();
                char a = qName.charAt(0);
                if ((isLetter(a) == false) && (a != '_')) {
                    throw new XMLDOMException((short) 5, 21007,
                                 XMLDocument.defErr, qName.substring(0,1));
                }

                char ch = a;
                boolean colon1 = false;

                // Only colon placement is checked after the first char: a second colon is refused
                // here and a trailing one just below.
                for (int i = 1; i < len; i++) {
                    ch = qName.charAt(i);
                    if (ch == ':') {
                        if (colon1){
                            throw new XMLDOMException((short) 14, 21007,
                            XMLDocument.defErr,":");
                        }
                        colon1 = true;
                    }
                }

                if (ch == ':' ) {
                    throw new XMLDOMException((short) 14, 21007,
                                  XMLDocument.defErr, ":");
                }
                return;
        }

        // The code-point path refuses null and empty names before reading any char.
        if (qName == null) {
            throw new XMLDOMException((short) 5, 21007, 
                    XMLDocument.defErr, "");
        }
        
        int len = qName.length();
        if (len==0) {
            throw new XMLDOMException((short) 5, 21007,
                            XMLDocument.defErr, "");
        }
        
        int c = Character.codePointAt(qName, 0);
        int offset = Character.charCount(c);
        // A leading ':' is refused explicitly, because the table admits it as a start char.
        if (!isNameStartChar(c) || c == ':') {
            throw new XMLDOMException((short) 5, 21007, 
                   XMLDocument.defErr, qName.substring(0,offset));
        }
        
        int n = -1;
        boolean colon1 = false;
        for (int i = offset; i < len; i += offset) {
            n = Character.codePointAt(qName, i);
            offset = Character.charCount(n);
            // A single ':' in the middle passes, as in "a:b".
            if (!isNameChar(n)) {
                throw new XMLDOMException((short) 5, 21007, 
                      XMLDocument.defErr, qName.substring(i,i+offset));
            }
            else if (n == ':') {
                    if (colon1){ throw new XMLDOMException((short) 14, 21007, 
                                  XMLDocument.defErr, ":");
                    }
                    colon1 = true;
            }
        }
 
        if (n == ':' ) {
            throw new XMLDOMException((short) 14, 21007, 
                  XMLDocument.defErr, ":");
        }        
    }

    /**
     * Checks if prefix String is a valid XML Name.
     * @param name  String to check.
     * @exception XMLDOMException Throws exception if string is not a Name.
     */
    public static void validatePrefix(String name) throws DOMException
    {
       // A prefix may not contain ':' anywhere. The legacy path allows only letters and '_' first,
       // then letters, digits, '_', '-' and '.'.
       if(oldBehavior) {
            char ch = name.charAt(0);
            if(!isLetter(ch) && (ch != '_')) {
                 throw new XMLDOMException((short) 5, 21007,
                             XMLDocument.defErr,name.substring(0,1));
            }
            for (int i = 1; i < name.length(); i++) {
                ch = name.charAt(i);
                if(!isLetterOrDigit(ch) && (ch != '_') 
                     && (ch != '-') && (ch != '.')) {
                  throw new XMLDOMException((short) 5, 21007,
                            XMLDocument.defErr,name.substring(i,i+1));
                }
            } 
            return;
       }

       int c = Character.codePointAt(name , 0);
       int offset = Character.charCount(c);
       // On the code-point path ':' is refused explicitly, both first and in later positions,
       // because the table admits it.
       if(!isNameStartChar(c) || c == ':') {
           throw new XMLDOMException((short) 5, 21007,
                XMLDocument.defErr,name.substring(0,offset));
       }

       int len = name.length();
       for (int i = offset; i < len ; i += offset) {
           c = Character.codePointAt(name, i);
           offset = Character.charCount(c);
           if(!isNameChar(c) || c == ':') {
               throw new XMLDOMException((short) 5, 21007,
                   XMLDocument.defErr,name.substring(i,i+offset));
           }
       }
    }

    /**
     * Gets prefix from a qualified name.
     * @param qName Qualified name.
     * @return Namespace prefix.
     */
    public static String getPrefix(String qName)
    {
        // A null name gives "" rather than an exception.
        if (qName == null) return "";

        // Only the first colon counts, so "a:b:c" gives "a".
        int i = qName.indexOf(':');
        if(i == -1) return "";

        // The result is interned, so callers may compare it with == against literals. The ""
        // returned when there is no colon is a literal and therefore interned too.
        return qName.substring(0, i).intern();
    }

    /**
     * Gets local name from a qualified name.
     * @param qName Qualified name.
     * @return Local name.
     */
    public static String getLocalName(String qName)
    {
        // With no colon, i is -1 and the substring starts at 0, giving the whole name.
        // "xsl:template" gives "template". The result is interned like the one from getPrefix.
        int i = qName.indexOf(':');
        return qName.substring(i + 1, qName.length()).intern();
    }

    /**
     * Gets raw prefix from a qualified name. 
     * Characters case is preserved.
     * @param qName Qualified name.
     * @return Namespace prefix.
     */
    public static String getRawPrefix(String qName)
    {
        // Same split as getPrefix but without interning, so results must be compared with equals.
        int i = qName.indexOf(':');
        if(i == -1) return "";

        return qName.substring(0, i);
    }

    /**
     * Gets raw local name from a qualified name.
     * Characters case is preserved.
     * @param qName Qualified name.
     * @return Local name.
     */
    public static String getRawLocalName(String qName)
    {
        int i = qName.indexOf(':');
        // With no colon, the input itself is returned.
        if(i == -1) return qName;

        return qName.substring(i + 1, qName.length());
    }

    /**
     * Convert node type to string
     * @param type node type
     * @return string with node type name in human readable format.
     */
    public static String nodeTypeToString(int type)
    {
        // Codes 1 to 11 are the DOM Node type constants from ELEMENT_NODE to
        // DOCUMENT_FRAGMENT_NODE. Code 12, the DOM notation type, has no case. 13 and 14 are used
        // here for declaration nodes.
        switch(type) {
            case 1:  return "element";
            case 2:  return "attribute";
            case 3:  return "text";
            case 4:  return "cdata section";
            case 5:  return "entity reference";
            case 6:  return "entity";
            case 7:  return "processing instruction";
            case 8:  return "comment";
            case 9:  return "document";
            case 10: return "dtd";
            case 11: return "document fragment";
            case 13: return "element declaration";
            case 14: return "attribute declaration";
        }

        // Unknown codes give "", never null.
        return "";
    }

    /**
     * Map Unicode char to array of chars
     * @param ch char to be mapped
     * @param mappings contains the mapping from Unicode char to 
     *                 array of chars in String format
     * @return char[] containing the mapped string
     */
    public static char[] mappingChars(char ch, HashMap mappings)
    {        
        // The key is a boxed Character, so the map must be keyed by Character objects with String
        // values. Example: if 'ß' maps to "ss", the result is {'s','s'}.
        String str = (String) mappings.get(new Character(ch));
        if (str != null) {
            return str.toCharArray();
        }
        // An unmapped char comes back as a one-element array holding ch itself, so the result is
        // never null.
        char[] chars = new char[1];
        chars[0] = ch;
        return chars;
    }
      
    public static boolean isAbsoluteURI(String systemId)
    {
      int len = systemId.length();
      // For an empty string this test is skipped and the loop never runs, so the result is false.
      if((len > 0)&&(!Character.isLetter(systemId.charAt(0)))) {
        return false;
      }

      for(int i = 1; i < len; i++) {
        char ch = systemId.charAt(i);
        // A one-letter scheme also counts, so C:\x returns true.
        if (ch == ':') return true;
        // A '/' or '#' before any colon marks a relative reference such as "dir/a:b".
        if ((ch == '/')||(ch == '#')) return false;
        if (!Character.isLetterOrDigit(ch) &&
            (ch != '+') &&
            (ch != '-') &&
            (ch != '.')) return false;
      }
      return false;
    }

    /**
     * Appends relative URI to base URI.
     *
     * @param baseUri The URI to which the relative uri should be appended.
     * @param relativeUri The appendable URI.
     * @return The URI obtained by adding relativeUri to baseUri.
     *  Result uses '/' character as file separator. If baseUri parameter
     *  does not represent legal URI, null is returned.
     */
    public static String appendRelativeURI(String baseUri, String relativeUri)
    {
        // file collects the part of the base that is kept, and relativeUri is appended to it.
        String file = null;

        // The base must contain a colon, so "a/b.xml" returns null.
        int pos = baseUri.indexOf(':');
        if (pos < 0) {
            // the base URI has no scheme
            return null;
        }

        if ((pos + 1) < baseUri.length() &&
            baseUri.charAt(pos+1) != '/') return null;

        // A relative URI beginning with "//" replaces everything after the
        // scheme of baseUri; one beginning with "/" replaces the path after
        // the authority.
        int lastIndexOfSlash = -1;
        boolean noSlash = true;
        if (relativeUri.startsWith("//")) {
          // Keep only the scheme of baseUri.
          int sepIndex = baseUri.indexOf("//");
          // A base without "//" after its first char is kept whole, and the relative part is
          // simply appended.
          if (sepIndex > 0)
          {          
            pos = sepIndex;
            file = baseUri.substring(0, pos);
          }
          else file = baseUri;
          // noSlash set to false skips the dot-segment cleanup below, unless relativeUri is
          // exactly "." or "..".
          noSlash = false;
        }
        else if(relativeUri.startsWith("/")) {
          // Keep the scheme and authority of baseUri.
          int sepIndex = baseUri.indexOf("//");
          if (sepIndex > 0)
          {
            pos = baseUri.indexOf('/', sepIndex + 2);
            if (pos > 0)
              file = baseUri.substring(0, pos);
            else file = baseUri;
          }
          else file = baseUri;
          noSlash = false;
        }
        else {

          // Complete the baseUri path.
          lastIndexOfSlash = baseUri.lastIndexOf('/');
          file = baseUri.substring(0, lastIndexOfSlash + 1);
        }
        file += relativeUri;

        // Cleanup runs only when a relative path not starting with '/' contains a '/', or when the
        // relative part is "." or "..". A plain "b.xml" is returned joined and untouched.
        if((noSlash && relativeUri.indexOf('/') >= 0) ||
           relativeUri.equals(".") || relativeUri.equals(".."))
        {
          // If a '?' comes before the first '/', that slash lies in the query, so the joined
          // string is returned as is. The '#' test below does the same for a fragment.
          int indx = relativeUri.indexOf('?');
          if ((indx > 0)&&(relativeUri.indexOf('/') > indx)) 
            return file;
          indx = relativeUri.indexOf('#');
          if ((indx > 0)&&(relativeUri.indexOf('/') > indx))
            return file;
  
          char[] ch = file.toCharArray();
          StringBuffer stripped = new StringBuffer(ch.length);
          int idxAppend = 0;
          int idx=0;
          // v records, for each path segment copied so far, the index in stripped of the '/' that
          // opens it. This lets ".." cut back to the previous segment.
          FastVector v = new FastVector();
          while (idx < ch.length) {
            // skip "./" segments
            if((idx - 1 >= 0)&&(ch[idx - 1] != '.') && 
              ((idx + 1 < ch.length && ch[idx] == '.' && ch[idx+1] =='/')||
               (idx + 1 == ch.length && ch[idx] == '.'))) {
              idx+=2;
              continue;
            }
            else if(((idx + 2 < ch.length) && (ch[idx] == '.' && ch[idx+1] == '.' && ch[idx+2] =='/'))||
                     ((idx + 2 == ch.length) && (ch[idx] == '.' && ch[idx+1] == '.'))) {
              // With no recorded segment, ".." is not removed, and its chars are copied one by
              // one.
              if(v.size() > 0) {
                Integer ii = (Integer)v.popElement();
                idxAppend = ii.intValue();
                // Deletes everything after the popped '/', keeping the slash itself.
                stripped.delete(idxAppend+1, stripped.length());
                // Skips "../". For a final "..", this moves idx past the end, which also ends the
                // loop.
                idx += 3;
                continue;
              }
            }
            else if((idx - 2 >= 0)&&(ch[idx-1] == '/')&&
               (ch[idx-2] != '/')&&(ch[idx] != '/')) {
               // A segment is recorded when a single '/' comes before a non-'/' char. The host
               // after "//" is never recorded, so ".." cannot remove it.
               v.addElement(new Integer(stripped.length() - 1));
            }
            stripped.append(ch[idx++]);
          }
          return stripped.toString();
        }
        else {
          // Without cleanup, the joined string is returned with any dots left in place.
          return file;
        }
    }

    public static boolean checkYesNo(String xsl_name, XMLError err)
               throws XSLException
    {
      // intern makes == a valid comparison with the literals. Matching is case-sensitive, so "Yes"
      // is refused.
      if (xsl_name.intern() == "yes") return true;
      if (xsl_name.intern() == "no") return false;    
      // Any other value reports error 1069 through err, naming the allowed values, and then
      // throws. For such input the method never returns normally.
      err.error2(1069, 1,
                    "yes", "no");
      throw new XSLException(err, 0);
    }

    /**
     * Decodes base64 text to bytes. Blanks are stripped first; if the remaining length is not a
     * multiple of 4, the result is null; each trailing '=' shortens the result by one byte.
     */
    public static byte[] parseBase64Binary(String instring) {
      char c = ' ';
      char prev = ' ';
      
      // Take out the whitespace because it's illegal anyhow
      int len = instring.length();
      StringBuffer sbuf = new StringBuffer(len);
      // Removes spaces, tabs and CR LF pairs before decoding.
      for (int i = 0; i < len; i++) {
        prev = c;
        c = instring.charAt(i);
        // i++ together with continue skips both chars of a CR LF pair.
        if (c == '\r' && i + 1 < len && instring.charAt(i + 1) == '\n') {i++;continue;}
        if (c == '\t' || c == ' ')      continue;
        sbuf.append(c);
      }
      instring = sbuf.toString();
      
      // Check the length of the data
      if ((instring.length() % 4) != 0) return null;
      
      // Compute the length and allocate the result bytes
      int reslen = (instring.length() / 4) * 3;
      // Example lengths: "QUJD" gives 3 bytes, "QUI=" gives 2, and "QQ==" gives 1.
      if(instring.endsWith("==")) reslen -= 2;
      else if(instring.endsWith("=")) reslen--;
      byte[] res = new byte[reslen];
      // Groups are decoded from last to first. Each group writes only its own three slots.
      for(int i=instring.length()/4-1; i>=0; i--) {
        // Four 6-bit values pack into 24 bits, first char highest. Example "QQ==": 'Q' is 16, so
        // val = 16<<18 | 16<<12 = 0x410000, the '=' chars add 0, and the first byte is 0x41.
        int val = (base64Chars.indexOf(instring.charAt(i*4))  & 0x3f) << 18;
        val    |= (base64Chars.indexOf(instring.charAt(i*4+1))& 0x3f) << 12;
        val    |= (base64Chars.indexOf(instring.charAt(i*4+2))& 0x3f) << 6;
        val    |=  base64Chars.indexOf(instring.charAt(i*4+3))& 0x3f;
        res[i*3]  =  (byte)((val >> 16) & 0xff);
        // A '=' in the third position means the group holds one byte, and in the fourth position
        // two. The last group's missing slots do not exist in res, so these checks also keep every
        // write in bounds.
        if(instring.charAt(i*4+2) != '=') {
          res[i*3+1]=(byte)((val >>  8) & 0xff);
          if(instring.charAt(i*4+3) != '=') {
             res[i*3+2]=(byte)((val & 0xff));
          }
        }
      }
      // An empty or whitespace-only input gives a zero-length array.
      return res;
    }
    
    /**
     * Encodes bytes as base64 with '=' padding and no line breaks. For well-formed input it is the
     * inverse of parseBase64Binary.
     */
    public static String printBase64Binary(byte[] base64Binary) {
      StringBuffer sbstring = new StringBuffer();
      int i = 0;
      // Encodes full three-byte groups first; the loop bound leaves out the 1 or 2 trailing bytes.
      // Example "ABC" (0x41 0x42 0x43): 0x41>>2 = 16 gives 'Q', (1<<4)+4 = 20 gives 'U', (2<<2)+1
      // = 9 gives 'J', and 3 gives 'D', so the output is "QUJD".
      for(i=0; i<(base64Binary.length-(base64Binary.length%3)); i+=3) {
        // The mask after each shift strips the sign extension of negative bytes, so every index
        // stays within 0 to 63.
        sbstring.append(base64Chars.charAt((byte)((base64Binary[i]>>2)&0x3f)));
        sbstring.append(base64Chars.charAt((byte)((((base64Binary[i]&0x3)<<4)+((base64Binary[i+1]>>4)&0xf)))));
        sbstring.append(base64Chars.charAt((byte)((((base64Binary[i+1]&0xf)<<2)+((base64Binary[i+2]>>6)&0x3)))));
        sbstring.append(base64Chars.charAt((byte)((base64Binary[i+2]&0x3f))));
      }
      
      // The loop above leaves i at the first unconsumed byte.
      if((base64Binary.length % 3) != 0) {
        if(base64Binary.length % 3 == 2) {
          sbstring.append(base64Chars.charAt((byte)((base64Binary[i]>>2)&0x3f)));
          sbstring.append(base64Chars.charAt((byte)((((base64Binary[i]&0x3)<<4)+((base64Binary[i+1]>>4)&0xf)))));
          // Two leftover bytes give 16 bits: three symbols, the last one padded with two zero
          // bits, followed by one '='.
          sbstring.append(base64Chars.charAt((byte)((base64Binary[i+1]&0xf)<<2)));
          sbstring.append("=");
        }
        else if(base64Binary.length % 3 == 1) {
          // One leftover byte gives two symbols followed by "==". Byte 0x41 yields "QQ==".
          sbstring.append(base64Chars.charAt((byte)((base64Binary[i]>>2)&0x3f)));
          sbstring.append(base64Chars.charAt((byte)((base64Binary[i]&0x3)<<4)));
          sbstring.append("==");
        }
      }
      
      // An empty array yields "".
      return sbstring.toString();
    }

    /*
     * CheckOracleProperty
     */
    private static final boolean isOracleProperty(String s) {
        // Only names under these two prefixes are read inside a privileged block by getProperty.
        if (s.startsWith("oracle.xml."))
            return true;
        if (s.startsWith("oracle.xdkjava."))
            return true;
        return false;
    }

    /*
     * getProperty
     */
    public static final String getProperty(final String s) {
        // Other names go straight to System.getProperty under the caller's permissions, where a
        // security manager can still refuse them with a SecurityException.
        if (!isOracleProperty(s))
            return System.getProperty(s); 
        try {
            // doPrivileged lets this class's own permissions decide the read, so a caller without
            // property permission can still read these names when this code has that permission.
            return (String)AccessController.doPrivileged(
                     new PrivilegedAction() {
                          public Object run() {
                              return System.getProperty(s);
                          } 
                      }
                    ); 
        } catch (AccessControlException accessControlException) { 
          // A denied read yields null, the same value as for an unset property.
          return null; 
        }
    }

    /*
     * getProperty
     */
    public static final String getProperty(final String s, final String def){
        // Same split as the one-argument form.
        if (!isOracleProperty(s))
            return System.getProperty(s, def); 
        try {
            return (String)AccessController.doPrivileged(
                       new PrivilegedAction() {
                           public Object run() {
                                return System.getProperty(s, def);
                           } 
                       }
                   ); 
        } catch (AccessControlException accessControlException) { 
            // A denied privileged read falls back to def, so the caller gets the same value as for
            // an unset property.
            return def; 
        }
    }
    
    /**
     * compareDocumentPosition describes n2 relative to n1. The result is -1 when n1 comes first
     * (n2 follows it or lies inside it), 1 when n2 comes first (n2 precedes or contains n1), and 0
     * otherwise, for example for the same node. It is usable like a Comparator result.
     */
    public static int compareDocOrder(Node n1, Node n2){
        short position = n1.compareDocumentPosition(n2);
        // FOLLOWING is tested before PRECEDING. A descendant n2 carries CONTAINED_BY together with
        // FOLLOWING, so either test yields -1.
        if ((position & Node.DOCUMENT_POSITION_FOLLOWING) == Node.DOCUMENT_POSITION_FOLLOWING
        	|| (position & Node.DOCUMENT_POSITION_CONTAINED_BY) == Node.DOCUMENT_POSITION_CONTAINED_BY){
        	return -1;
        }
        else if ((position & Node.DOCUMENT_POSITION_PRECEDING) == Node.DOCUMENT_POSITION_PRECEDING
        	|| (position & Node.DOCUMENT_POSITION_CONTAINS) == Node.DOCUMENT_POSITION_CONTAINS){
        	return  1;
        }
        	return 0;
        }

    /**
     * Reads the DOM tree at root through an FDOMInfosetReader and rebuilds it with createDocument
     * as a new XMLDocument. The scalable-DOM attribute is set on the implementation before that
     * call. Each call builds a fresh implementation and document.
     */
    public static XMLDocument getXMLDocumentFromDoc(Node root){
        FDOMInfosetReader dr = new FDOMInfosetReader(root);
        XMLDOMImplementation impl = new XMLDOMImplementation();
        impl.setAttribute("oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM", true);
        return (XMLDocument)impl.createDocument(dr);
    }

    public static XMLNode getXMLNodeFromNode(Node node){
    	// A document node is converted whole and returned as the new document.
    	if(node.getNodeType() == Node.DOCUMENT_NODE)
    		return getXMLDocumentFromDoc(node);
    	
        // Any other node is handled by rebuilding its entire owner document. The new document is
        // then asked for the XMLNode that matches node.
        FDOMInfosetReader dr = new FDOMInfosetReader(node.getOwnerDocument());
        XMLDOMImplementation impl = new XMLDOMImplementation();
        impl.setAttribute("oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM", true);
        XMLDocument document =  (XMLDocument)impl.createDocument(dr);
        return document.getXMLNodeFromNode(node);
    }

    /**
     * Maps encoding names as written in documents to Java charset names. The static block below
     * fills it and getJavaEncoding reads it.
     */
    static Hashtable encodingMap;
    /**
     * Alternate Java names that getJavaEncoding prefers when java.version starts with "1.1". It
     * covers fewer encodings, and names it lacks fall back to encodingMap.
     */
    static Hashtable encodingMap116;
    
    static
    {
        // 600 is only the initial capacity; Hashtable grows beyond it as needed.
        encodingMap   = new Hashtable(600);
        encodingMap116= new Hashtable(600);

        // ASCII
        encodingMap.put("ASCII", "ASCII");
        // Each alias of one encoding maps to the same Java name, so callers need only match a
        // key's spelling, not pick a canonical alias.
        encodingMap.put("US-ASCII", "ASCII");
        encodingMap.put("ANSI_X3.4-1986", "ASCII");
        encodingMap.put("US", "ASCII");
        encodingMap.put("CP367", "ASCII");
        encodingMap.put("CSASCII", "ASCII");
        encodingMap.put("IBM367", "ASCII");
        encodingMap.put("ISO-IR-6", "ASCII");
        encodingMap.put("ISO_646.IRV:1991", "ASCII");
        encodingMap.put("ISO646-US", "ASCII");
        encodingMap.put("ANSI_X3.4-1968", "ASCII");

        // ISO-8859-1
        encodingMap.put("ISO-8859-1", "ISO8859_1");
        encodingMap.put("ISO_8859-1", "ISO8859_1");
        encodingMap.put("ISO_8859-1:1987", "ISO8859_1");
        encodingMap.put("ISO-IR-100", "ISO8859_1");
        encodingMap.put("LATIN1", "ISO8859_1");
        encodingMap.put("L1", "ISO8859_1");
        encodingMap.put("IBM819", "ISO8859_1");
        encodingMap.put("CP819", "ISO8859_1");
        encodingMap.put("CSISOLATIN1", "ISO8859_1");

        // ISO-8859-2
        encodingMap.put("ISO-8859-2", "ISO8859_2");
        encodingMap.put("ISO_8859-2", "ISO8859_2");
        encodingMap.put("ISO_8859-2:1987", "ISO8859_2");
        encodingMap.put("ISO8859-2", "ISO8859_2");
        encodingMap.put("ISO-IR-101", "ISO8859_2");
        encodingMap.put("LATIN2", "ISO8859_2");
        encodingMap.put("L2", "ISO8859_2");
        encodingMap.put("CSISOLATIN2", "ISO8859_2");

        // ISO-8859-3
        encodingMap.put("ISO-8859-3", "ISO8859_3");
        encodingMap.put("ISO_8859-3", "ISO8859_3");
        encodingMap.put("ISO_8859-3:1988", "ISO8859_3");
        encodingMap.put("ISO-IR-109", "ISO8859_3");
        encodingMap.put("LATIN3", "ISO8859_3");
        encodingMap.put("L3", "ISO8859_3");
        encodingMap.put("CSISOLATIN3", "ISO8859_3");

        // ISO-8859-4
        encodingMap.put("ISO-8859-4", "ISO8859_4");
        encodingMap.put("ISO_8859-4", "ISO8859_4");
        encodingMap.put("ISO_8859-4:1988", "ISO8859_4");
        encodingMap.put("ISO-IR-110", "ISO8859_4");
        encodingMap.put("LATIN4", "ISO8859_4");
        encodingMap.put("L4", "ISO8859_4");
        encodingMap.put("CSISOLATIN4", "ISO8859_4");

        // ISO-8859-5
        encodingMap.put("ISO-8859-5", "ISO8859_5");
        encodingMap.put("ISO_8859-5", "ISO8859_5");
        encodingMap.put("ISO_8859-5:1988", "ISO8859_5");
        encodingMap.put("ISO-IR-144", "ISO8859_5");
        encodingMap.put("CYRILLIC", "ISO8859_5");
        encodingMap.put("CSISOLATINCYRILLIC", "ISO8859_5");

        // ISO-8859-6
        encodingMap.put("ISO-8859-6", "ISO8859_6");
        encodingMap.put("ISO_8859-6", "ISO8859_6");
        encodingMap.put("ISO_8859-6:1987", "ISO8859_6");
        encodingMap.put("ISO-IR-127", "ISO8859_6");
        encodingMap.put("ECMA-114", "ISO8859_6");
        encodingMap.put("ARABIC", "ISO8859_6");
        encodingMap.put("ASMO-708", "ISO8859_6");
        encodingMap.put("CSISOLATINARABIC", "ISO8859_6");

        // ISO-8859-7
        encodingMap.put("ISO-8859-7", "ISO8859_7");
        encodingMap.put("ISO_8859-7", "ISO8859_7");
        encodingMap.put("ISO_8859-7:1987", "ISO8859_7");
        encodingMap.put("ISO-IR-126", "ISO8859_7");
        encodingMap.put("ECMA-118", "ISO8859_7");
        encodingMap.put("ELOT_928", "ISO8859_7");
        encodingMap.put("GREEK", "ISO8859_7");
        encodingMap.put("GREEK8", "ISO8859_7");
        encodingMap.put("CSISOLATINGREEK", "ISO8859_7");

        // ISO-8859-8
        encodingMap.put("ISO-8859-8", "ISO8859_8");
        encodingMap.put("ISO_8859-8", "ISO8859_8");
        encodingMap.put("ISO_8859-8:1988", "ISO8859_8");
        encodingMap.put("ISO-IR-138", "ISO8859_8");
        encodingMap.put("HEBREW", "ISO8859_8");
        encodingMap.put("VISUAL", "ISO8859_8");
        encodingMap.put("ISO-8859-8 VISUAL", "ISO8859_8");
        encodingMap.put("CSISOLATINHEBREW", "ISO8859_8");

        // ISO-8859-9
        encodingMap.put("ISO-8859-9", "ISO8859_9");
        encodingMap.put("ISO_8859-9", "ISO8859_9");
        encodingMap.put("ISO_8859-9:1989", "ISO8859_9");
        encodingMap.put("ISO-IR-148", "ISO8859_9");
        encodingMap.put("LATIN5", "ISO8859_9");
        encodingMap.put("L5", "ISO8859_9");
        encodingMap.put("CSISOLATIN5", "ISO8859_9");

        // ISO_2022_JP
        encodingMap.put("ISO-2022-JP", "ISO2022JP");
        encodingMap.put("CSISO2022JP", "ISO2022JP");

        // ISO_2022_KR
        encodingMap.put("ISO-2022-KR", "ISO2022KR");
        encodingMap.put("CSISO2022KR", "ISO2022KR");

        // ISO_2022_CN
        encodingMap.put("ISO-2022-CN", "ISO2022CN");
        encodingMap.put("CSISO2022CN", "ISO2022CN");

        // Big5
        encodingMap.put("BIG5", "Big5");
        encodingMap.put("CSBIG5", "Big5");
        encodingMap.put("X-X-BIG5", "Big5");

        // EUC_JP
        encodingMap.put("EUC-JP", "EUC_JP");
        encodingMap.put("CSEUCPKDFMTJAPANESE", "EUC_JP");
        encodingMap.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE", "EUC_JP");
        encodingMap.put("X-EUC", "EUC_JP");
        encodingMap.put("X-EUC-JP", "EUC_JP");

        // EUC_KR
        encodingMap.put("KS_C_5601-1987", "EUC_KR");
        encodingMap.put("EUC-KR", "EUC_KR");
        encodingMap.put("KOREAN", "EUC_KR");
        encodingMap.put("KS_C_5601", "EUC_KR");
        encodingMap.put("CSKSC56011987", "EUC_KR");
        encodingMap.put("CSEUC-KR", "EUC_KR");

        // MS949
        encodingMap.put("WINDOWS-949", "MS949");

        // GB2312 and its aliases map to the EUC_CN Java name.
        encodingMap.put("GB2312", "EUC_CN");
        encodingMap.put("CHINESE", "EUC_CN");
        encodingMap.put("CSGB2312", "EUC_CN");
        encodingMap.put("CSISO58GB231280", "EUC_CN");
        encodingMap.put("GB_2312-80", "EUC_CN");
        encodingMap.put("ISO-IR-58", "EUC_CN");
        encodingMap.put("EUC-CN", "EUC_CN");

        // GBK
        encodingMap.put("GBK", "GBK");

        // EUC_TW
        encodingMap.put("EUC-TW", "EUC_TW");
            

        // KOI8-R
        encodingMap.put("KOI8-R", "KOI8_R");

        encodingMap.put("CSKOI8-R", "KOI8_R");
        encodingMap.put("KOI", "KOI8_R");

        // TIS620
        encodingMap.put("TIS-620", "TIS620");
                   
        // MS932
        encodingMap.put("SHIFT_JIS", "MS932");
        // The Shift_JIS aliases map to MS932 here. The 1.1 table below maps the same names to
        // SJIS.
        encodingMap.put("MS_KANJI", "MS932");
        encodingMap.put("X-MS-CP932", "MS932");
        encodingMap.put("X-SJIS", "MS932");
        encodingMap.put("CSSHIFTJIS", "MS932");
        encodingMap.put("CSWINDOWS31J", "MS932");
        
        // WINDOWS 874   
        encodingMap.put("WINDOWS-874", "MS874");
          
        // WINDOWS 950
        encodingMap.put("WINDOWS-950", "MS950");

        // UTF_8
        encodingMap.put("UTF-8", "UTF8");        
        encodingMap.put("UNICODE-1-1-UTF-8", "UTF8");
        encodingMap.put("UNICODE-2-0-UTF-8", "UTF8");
        encodingMap.put("X-UNICODE-2-0-UTF-8", "UTF8");
        encodingMap.put("JUTF8", "UTF8");
                
        // Cp858
        encodingMap.put("IBM00858", "Cp858");
        encodingMap.put("CCSID00858", "Cp858");
        encodingMap.put("CP00858", "Cp858");
        encodingMap.put("PC-MULTILINGUAL-850+EURO", "Cp858");
        
        // Cp924
        encodingMap.put("IBM00924", "Cp924");
        encodingMap.put("CCSID00924", "Cp924");
        encodingMap.put("CP00924", "Cp924");
        encodingMap.put("EBCDIC-LATIN9--EURO", "Cp924");

        // Cp1140
        encodingMap.put("IBM01140", "Cp1140");
        encodingMap.put("CCSID01140", "Cp1140");
        encodingMap.put("CP01140", "Cp1140");
        encodingMap.put("EBCDIC-US-37+EURO", "Cp1140");

        // Cp1141
        encodingMap.put("IBM01141", "Cp1141");
        encodingMap.put("CCSID01141", "Cp1141");
        encodingMap.put("CP01141", "Cp1141");
        encodingMap.put("EBCDIC-DE-273+EURO", "Cp1141");

        // Cp1142
        encodingMap.put("IBM01142", "Cp1142");
        encodingMap.put("CCSID01142", "Cp1142");
        encodingMap.put("CP01142", "Cp1142");
        encodingMap.put("EBCDIC-DK-277+EURO", "Cp1142");
        encodingMap.put("EBCDIC-NO-277+EURO", "Cp1142");

        // Cp1143
        encodingMap.put("IBM01143", "Cp1143");
        encodingMap.put("CCSID01143", "Cp1143");
        encodingMap.put("CP01143", "Cp1143");
        encodingMap.put("EBCDIC-FI-278+EURO", "Cp1143");
        encodingMap.put("EBCDIC-SE-278+EURO", "Cp1143");

        // Cp1144
        encodingMap.put("IBM01144", "Cp1144");
        encodingMap.put("CCSID01144", "Cp1144");
        encodingMap.put("CP01144", "Cp1144");
        encodingMap.put("EBCDIC-IT-280+EURO", "Cp1144");

        // Cp1145
        encodingMap.put("IBM01145", "Cp1145");
        encodingMap.put("CCSID01145", "Cp1145");
        encodingMap.put("CP01145", "Cp1145");
        encodingMap.put("EBCDIC-ES-284+EURO", "Cp1145");

        // Cp1146
        encodingMap.put("IBM01146", "Cp1146");
        encodingMap.put("CCSID01146", "Cp1146");
        encodingMap.put("CP01146", "Cp1146");
        encodingMap.put("EBCDIC-GB-285+EURO", "Cp1146");

        // Cp1147
        encodingMap.put("IBM01147", "Cp1147");
        encodingMap.put("CCSID01147", "Cp1147");
        encodingMap.put("CP01147", "Cp1147");
        encodingMap.put("EBCDIC-FR-297+EURO", "Cp1147");

        // Cp1148
        encodingMap.put("IBM01148", "Cp1148");
        encodingMap.put("CP01148", "Cp1148");
        encodingMap.put("CCSID01148", "Cp1148");
        encodingMap.put("EBCDIC-INTERNATIONAL-500+EURO", "Cp1148");

        // Cp1149
        encodingMap.put("IBM01149", "Cp1149");
        encodingMap.put("CCSID01149", "Cp1149");
        encodingMap.put("CP01149", "Cp1149");
        encodingMap.put("EBCDIC-IS-871+EURO", "Cp1149");

        // Windows-1250
        encodingMap.put("WINDOWS-1250", "Cp1250");
        encodingMap.put("X-CP1250", "Cp1250");

        // Windows-1251
        encodingMap.put("WINDOWS-1251", "Cp1251");
        encodingMap.put("X-CP1251", "Cp1251");

        // Windows-1253
        encodingMap.put("WINDOWS-1253", "Cp1253");

        // Windows-1254
        encodingMap.put("WINDOWS-1254", "Cp1254");

        // Windows-1255
        encodingMap.put("WINDOWS-1255", "Cp1255");
        encodingMap.put("LOGICAL", "Cp1255");

        // Windows-1256
        encodingMap.put("WINDOWS-1256", "Cp1256");

        // Windows-1257
        encodingMap.put("WINDOWS-1257", "Cp1257");

        // Windows-1258
        encodingMap.put("WINDOWS-1258", "Cp1258");

        // Cp37
        encodingMap.put("EBCDIC", "Cp037");
        encodingMap.put("EBCDIC-CP-US", "Cp037");
        encodingMap.put("EBCDIC-CP-CA", "Cp037");
        encodingMap.put("EBCDIC-CP-NL", "Cp037");
        encodingMap.put("EBCDIC-CP-WT", "Cp037");
        encodingMap.put("IBM037", "Cp037");
        encodingMap.put("CP037", "Cp037");
        encodingMap.put("CSIBM037", "Cp037");

        // Cp273
        encodingMap.put("IBM273", "Cp273");
        encodingMap.put("CP273", "Cp273");
        encodingMap.put("CSIBM273", "Cp273");

        // Cp277
        encodingMap.put("EBCDIC-CP-DK", "Cp277");
        encodingMap.put("EBCDIC-CP-NO", "Cp277");
        encodingMap.put("IBM277", "Cp277");
        encodingMap.put("CSIBM277", "Cp277");

        // Cp278
        encodingMap.put("EBCDIC-CP-FI", "Cp278");
        encodingMap.put("EBCDIC-CP-SE", "Cp278");
        encodingMap.put("IBM278", "Cp278");
        encodingMap.put("CP278", "Cp278");
        encodingMap.put("CSIBM278", "Cp278");

        // Cp280
        encodingMap.put("EBCDIC-CP-IT", "Cp280");
        encodingMap.put("IBM280", "Cp280");
        encodingMap.put("CP280", "Cp280");
        encodingMap.put("CSIBM280", "Cp280");

        // Cp284
        encodingMap.put("EBCDIC-CP-ES", "Cp284");
        encodingMap.put("IBM284", "Cp284");
        encodingMap.put("CP284", "Cp284");
        encodingMap.put("CSIBM284", "Cp284");

        // Cp285
        encodingMap.put("EBCDIC-CP-GB", "Cp285");
        encodingMap.put("IBM285", "Cp285");
        encodingMap.put("CP285", "Cp285");
        encodingMap.put("CSIBM285", "Cp285");

        // Cp297
        encodingMap.put("EBCDIC-CP-FR", "Cp297");
        encodingMap.put("IBM297", "Cp297");
        encodingMap.put("CP297", "Cp297");
        encodingMap.put("CSIBM297", "Cp297");

        // Cp420
        encodingMap.put("EBCDIC-CP-AR1", "Cp420");
        encodingMap.put("IBM420", "Cp420");
        encodingMap.put("CP420", "Cp420");
        encodingMap.put("CSIBM420", "Cp420");

        // Cp424
        encodingMap.put("EBCDIC-CP-HE", "Cp424");
        encodingMap.put("IBM424", "Cp424");
        encodingMap.put("CP424", "Cp424");
        encodingMap.put("CSIBM424", "Cp424");

        // Cp437
        encodingMap.put("IBM437", "Cp437");
        encodingMap.put("CP437", "Cp437");
        // Bare code-page numbers such as "437" are accepted as names too.
        encodingMap.put("437", "Cp437");
        encodingMap.put("CSPC8CODEPAGE437", "Cp437");

        // Cp500
        encodingMap.put("EBCDIC-CP-BE", "Cp500");
        encodingMap.put("EBCDIC-CP-CH", "Cp500");
        encodingMap.put("IBM500", "Cp500");
        encodingMap.put("CP500", "Cp500");
        encodingMap.put("CSIBM500", "Cp500");

        // Cp775
        encodingMap.put("IBM775", "Cp775");
        encodingMap.put("CP775", "Cp775");
        encodingMap.put("CSPC775BALTIC", "Cp775");

        // Cp850
        encodingMap.put("IBM850", "Cp850");
        encodingMap.put("CP850", "Cp850");
        encodingMap.put("850", "Cp850");
        encodingMap.put("CSPC850MULTILINGUAL", "Cp850");

        // Cp852
        encodingMap.put("IBM852", "Cp852");
        encodingMap.put("852", "Cp852");
        encodingMap.put("CP852", "Cp852");
        encodingMap.put("CSPCP852", "Cp852");

        // Cp855
        encodingMap.put("IBM855", "Cp855");
        encodingMap.put("CP855", "Cp855");
        encodingMap.put("855", "Cp855");
        encodingMap.put("CSIBM855", "Cp855");

        // Cp857
        encodingMap.put("IBM857", "Cp857");
        encodingMap.put("CP857", "Cp857");
        encodingMap.put("857", "Cp857");
        encodingMap.put("CSIBM857", "Cp857");

        // Cp860
        encodingMap.put("IBM860", "Cp860");
        encodingMap.put("CP860", "Cp860");
        encodingMap.put("860", "Cp860");
        encodingMap.put("CSIBM860", "Cp860");

        // Cp861
        encodingMap.put("IBM861", "Cp861");
        encodingMap.put("CP861", "Cp861");
        encodingMap.put("861", "Cp861");
        encodingMap.put("CSIBM861", "Cp861");
        encodingMap.put("CP-IS", "Cp861");

        // Cp862
        encodingMap.put("IBM862", "Cp862");
        encodingMap.put("CP862", "Cp862");
        encodingMap.put("862", "Cp862");
        encodingMap.put("CSPC862LATINHEBREW", "Cp862");

        // Cp863
        encodingMap.put("IBM863", "Cp863");
        encodingMap.put("CP863", "Cp863");
        encodingMap.put("863", "Cp863");
        encodingMap.put("CSIBM863", "Cp863");

        // Cp864
        encodingMap.put("IBM864", "Cp864");
        encodingMap.put("CP864", "Cp864");
        encodingMap.put("CSIBM864", "Cp864");

        // Cp865
        encodingMap.put("IBM865", "Cp865");
        encodingMap.put("CP865", "Cp865");
        encodingMap.put("865", "Cp865");
        encodingMap.put("CSIBM865", "Cp865");

        // Cp866
        encodingMap.put("IBM866", "Cp866");
        encodingMap.put("866", "Cp866");
        encodingMap.put("CP866", "Cp866");
        encodingMap.put("CSIBM866", "Cp866");

        // Cp868
        encodingMap.put("IBM868", "Cp868");
        encodingMap.put("CP868", "Cp868");
        encodingMap.put("CP-AR", "Cp868");
        encodingMap.put("CSIBM868", "Cp868");

        // Cp869
        encodingMap.put("IBM869", "Cp869");
        encodingMap.put("CP869", "Cp869");
        encodingMap.put("869", "Cp869");
        encodingMap.put("CP-GR", "Cp869");
        encodingMap.put("CSIBM869", "Cp869");

        // Cp870
        encodingMap.put("EBCDIC-CP-ROECE", "Cp870");
        encodingMap.put("EBCDIC-CP-YU", "Cp870");
        encodingMap.put("IBM870", "Cp870");
        encodingMap.put("CP870", "Cp870");
        encodingMap.put("CSIBM870", "Cp870");

        // Cp871
        encodingMap.put("EBCDIC-CP-IS", "Cp871");
        encodingMap.put("IBM871", "Cp871");
        encodingMap.put("CP871", "Cp871");
        encodingMap.put("CSIBM871", "Cp871");

        // Cp918
        encodingMap.put("EBCDIC-CP-AR2", "Cp918");
        encodingMap.put("IBM918", "Cp918");
        encodingMap.put("CP918", "Cp918");
        encodingMap.put("CSIBM918", "Cp918");

        // Cp1026
        encodingMap.put("IBM1026", "Cp1026");
        encodingMap.put("CP1026", "Cp1026");
        encodingMap.put("CSIBM1026", "Cp1026");
        
        encodingMap.put("CP1047", "Cp1047");
        encodingMap.put("IBM1047", "Cp1047");
        encodingMap.put("CP1047", "Cp1047");
        encodingMap.put("IBM1047", "Cp1047");
        
        // WINDOWS_1252
        encodingMap.put("WINDOWS-1252", "Cp1252");

        // WINDOWS_1253
        encodingMap.put("WINDOWS-1253", "Cp1253");
        
        // WINDOWS_1254
        encodingMap.put("WINDOWS-1254", "Cp1254");

        // WINDOWS_1255
        encodingMap.put("WINDOWS-1255", "Cp1255");
        encodingMap.put("LOGICAL", "Cp1255");
         
        // WINDOWS_1256
        encodingMap.put("WINDOWS-1256", "Cp1256");
          
        // WINDOWS_1257
        encodingMap.put("WINDOWS-1257", "Cp1257");
          
        // WINDOWS_1258
        encodingMap.put("WINDOWS-1258", "Cp1258");

        // Encoding names used by JDK 1.1.x
        encodingMap116.put("ISO-8859-1", "8859_1");
        encodingMap116.put("ISO_8859-1", "8859_1");
        encodingMap116.put("ISO_8859-1:1987", "8859_1");
        encodingMap116.put("ISO-ir-100", "8859_1");
        encodingMap116.put("LATIN1", "8859_1");
        encodingMap116.put("L1", "8859_1");
        encodingMap116.put("IBM819", "8859_1");
        encodingMap116.put("CP819", "8859_1");
        encodingMap116.put("CSISOLATIN1", "8859_1");

        // ISO-8859-2
        encodingMap116.put("ISO-8859-2", "8859_2");
        encodingMap116.put("ISO_8859-2", "8859_2");
        encodingMap116.put("ISO_8859-2:1987", "8859_2");
        encodingMap116.put("8859-2", "8859_2");
        encodingMap116.put("ISO-IR-101", "8859_2");
        encodingMap116.put("LATIN2", "8859_2");
        encodingMap116.put("L2", "8859_2");
        encodingMap116.put("CSISOLATIN2", "8859_2");

        // ISO-8859-3
        encodingMap116.put("ISO-8859-3", "8859_3");
        encodingMap116.put("ISO_8859-3", "8859_3");
        encodingMap116.put("ISO_8859-3:1988", "8859_3");
        encodingMap116.put("ISO-IR-109", "8859_3");
        encodingMap116.put("LATIN3", "8859_3");
        encodingMap116.put("L3", "8859_3");
        encodingMap116.put("CSISOLATIN3", "8859_3");

        // ISO-8859-4
        encodingMap116.put("ISO-8859-4", "8859_4");
        encodingMap116.put("ISO_8859-4", "8859_4");
        encodingMap116.put("ISO_8859-4:1988", "8859_4");
        encodingMap116.put("ISO-IR-110", "8859_4");
        encodingMap116.put("LATIN4", "8859_4");
        encodingMap116.put("L4", "8859_4");
        encodingMap116.put("CSISOLATIN4", "8859_4");

        // ISO-8859-5
        encodingMap116.put("ISO-8859-5", "8859_5");
        encodingMap116.put("ISO_8859-5", "8859_5");
        encodingMap116.put("ISO_8859-5:1988", "8859_5");
        encodingMap116.put("ISO-IR-144", "8859_5");
        encodingMap116.put("CYRILLIC", "8859_5");
        encodingMap116.put("CSISOLATINCYRILLIC", "8859_5");

        // ISO-8859-6
        encodingMap116.put("ISO-8859-6", "8859_6");
        encodingMap116.put("ISO_8859-6", "8859_6");
        encodingMap116.put("ISO_8859-6:1987", "8859_6");
        encodingMap116.put("ISO-IR-127", "8859_6");
        encodingMap116.put("ECMA-114", "8859_6");
        encodingMap116.put("ARABIC", "8859_6");
        encodingMap116.put("ASMO-708", "8859_6");
        encodingMap116.put("CSISOLATINARABIC", "8859_6");

        // ISO-8859-7
        encodingMap116.put("ISO-8859-7", "8859_7");
        encodingMap116.put("ISO_8859-7", "8859_7");
        encodingMap116.put("ISO_8859-7:1987", "8859_7");
        encodingMap116.put("ISO-IR-126", "8859_7");
        encodingMap116.put("ECMA-118", "8859_7");
        encodingMap116.put("ELOT_928", "8859_7");
        encodingMap116.put("GREEK", "8859_7");
        encodingMap116.put("GREEK8", "8859_7");
        encodingMap116.put("CSISOLATINGREEK", "8859_7");

        // ISO-8859-8
        encodingMap116.put("ISO-8859-8", "8859_8");
        encodingMap116.put("ISO_8859-8", "8859_8");
        encodingMap116.put("ISO_8859-8:1988", "8859_8");
        encodingMap116.put("ISO-IR-138", "8859_8");
        encodingMap116.put("HEBREW", "8859_8");
        encodingMap116.put("VISUAL", "8859_8");
        encodingMap116.put("ISO-8859-8 VISUAL", "8859_8");
        encodingMap116.put("CSISOLATINHEBREW", "8859_8");

        // ISO-8859-9
        encodingMap116.put("ISO-8859-9", "8859_9");
        encodingMap116.put("ISO_8859-9", "8859_9");
        encodingMap116.put("ISO_8859-9:1989", "8859_9");
        encodingMap116.put("ISO-IR-148", "8859_9");
        encodingMap116.put("LATIN5", "8859_9");
        encodingMap116.put("L5", "8859_9");
        encodingMap116.put("CSISOLATIN5", "8859_9");

        encodingMap116.put("SHIFT_JIS", "SJIS");
        encodingMap116.put("MS_KANJI", "SJIS");
        encodingMap116.put("X-MS-CP932", "SJIS");
        encodingMap116.put("X-SJIS", "SJIS");
        encodingMap116.put("CSSHIFTJIS", "SJIS");
        encodingMap116.put("CSWINDOWS31J", "SJIS");
        
        // ISO_2022_JP
        encodingMap116.put("ISO-2022-JP", "JIS");
        // Apart from the Shift_JIS aliases, only these three Asian encodings have 1.1 entries.
        // Names such as "BIG5" or "UTF-8" resolve through encodingMap even on a 1.1 runtime.
        encodingMap116.put("EUC-JP", "EUCJIS");
        encodingMap116.put("EUC-KR", "KSC5601");
        
    }
}
