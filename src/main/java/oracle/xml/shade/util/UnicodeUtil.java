package oracle.xml.shade.util;

import oracle.i18n.text.OraNormalizer;

/**
 * UnicodeUtil provides various Unicode Normalization (NFC) function
 */
public class UnicodeUtil {

    static OraNormalizer uninormalizer = OraNormalizer.getInstance();

    /**
     * A String version of normalization for each of the form
     */
    public static String normalizeUnicodeNFC(String value) {
        return uninormalizer.compose(value);
    }

    /**
     * Returns null only if compose returns null.
     */
    public static char[] normalizeUnicodeNFC(char[] value, int off, int len) {
        String retStr = new String(value, off, len);
        retStr = uninormalizer.compose(retStr);
        return(retStr != null)? retStr.toCharArray() : null;
    }

    /**
     * A String version of normalization for each of the form
     */
    public static String normalizeUnicode(String value, int uniFormId) {

        // Forms 0 to 3 are handed to the normalizer unchanged. 0x10001 composes, and 0x10000 or
        // any unknown id returns the input as is.
        switch ( uniFormId )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                return uninormalizer.normalize(value, uniFormId);

            case 0x10000:
               return value;

            case 0x10001:
               return uninormalizer.compose(value);

            default:
               return value;

        }
    }

    public static char[] normalizeUnicode(char[] value, int off, int len, int uniFormId) {
        String retStr = normalizeUnicode(new String(value, off, len), uniFormId);
        return(retStr != null)? retStr.toCharArray() : null;
    }

    private static String allHexDigits = "0123456789abcdefABCDEF";
    /**
     * According to RFC2396, the URI characters are
     *         -_.!~*'();/?:@&=+$,#
     * and the URI escaped octets are of form %xy, where x and y are hexadecimal digits.
     *
     * To avoid double escape or double unescape, a URI value will be processed first
     * to convert all alphanumericals, URI characters and URI escaped octets,
     * while all other characters (multibyte) will be converted to accordant UTF-8
     * bytes and represented as URI escaped octets.
     *
     * There are 4 types of characters:
     *   1. ASCII alphanumeric (a-z, A-Z, and 0-9), as if printable graphic URI characters;
     *   2. ASCII printable graphic URI characters -_.!~*'();/?:@&=+$,#;
     *   3. ASCII whitespace or control (<=32, 127), and multibyte (>=128)
     *          which should be escaped;
     *   4. ASCII percentage (%), may be done with more in-depth analysis
     *          if there are two following digit characters in the hex range;
     */
    public static String normalize2RFC2396(String value) {
        int i;
        char ch;
        StringBuffer retBuf = new StringBuffer(value.length());
        for (i=0; i<value.length(); i++) {
            ch = value.charAt(i);
            // ASCII letters and digits are always copied unchanged.
            if ((ch>='a' && ch<='z') || (ch>='A' && ch<='Z') || (ch>='0' && ch<='9'))
                retBuf.append(ch);
            else if (ch <= 32 || ch>=127)
                escape(ch, (i+1<value.length()? value.charAt(i+1):(char)32), retBuf);
            else if (ch == '%') {
                // If there are two following digit characters in the hex range,
                // may be a right escaped octet, otherwise, a character to be escaped.
                if (i+2<value.length() && allHexDigits.indexOf(value.charAt(i+1))>=0 &&
                                          allHexDigits.indexOf(value.charAt(i+2))>=0)
                    retBuf.append(ch);
                else
                    escape(ch, (char)32, retBuf);
            } else {
                // URI unreserved characters
                if ("-_.!~*'();/?:@&=+$,#".indexOf(ch)>=0)
                    retBuf.append(ch);
                else escape(ch, (char)32, retBuf);
            }
        }
        return retBuf.toString();
    }

    /**
     * Escape a character to one or several UTF-8 byte representation
     */
    private static void escape(char ch, char nextCh, StringBuffer retBuf) {
        // Standard UTF-8 to US_ASCII conversion (non normalized string)

        byte[] buf = new byte[4];
        int count;
        String hexDigits = "0123456789ABCDEF";

        count = getUTF8Encoding(ch, nextCh, buf);

        for (int i=0; i<count; i++) {
            // Turns the signed byte into 0 to 255, e.g. byte -61 becomes 195, written as "%C3".
            int val = buf[i] >= 0? (int)buf[i] : 256 + (int)buf[i];
            retBuf.append((char)'%').append(hexDigits.charAt(val/16)).append(hexDigits.charAt(val%16));
        }
    }

    private static int getUTF8Encoding(char c, char nc, byte[] buf) {
        byte b1, b2, b3, b4;
        int plane;
        int count;

        if (c <= 0x7f)
            count = 1;  // 1 byte UCS-2
        else if (c <= 0x7ff)
            count = 2;  // 2 byte UCS-2
        else if (c >= 0xD800 && c <= 0xDBFF)
            count = 4;  // UTF-16 high surrogates (512 values)
        else if (c >= 0xDC00 && c <= 0xDFFF)
            count = 0;  // UTF-16 low surrogates (512 values)
        else
            count = 3;  // 3 byte UCS-2
        switch (count) {
            case 4:
                //UTF-16: high surrogates | low surrogates with postfix
                if (nc>=0xDC00 && nc<=0xDFFF) {
                    b1 = (byte)(nc & 0x3f);
                    b2 = (byte)(c & 0x03);
                    b2 = (byte)((b2 << 4) | ((nc >> 6) & 0x0f));
                    b3 = (byte)((c >> 2) & 0x0f);
                    // The top four payload bits of the high surrogate plus one give the plane. For
                    // example U+1F600 is D83D DE00, giving plane 1, bytes F0 9F 98 80.
                    plane = (((c) >> 6) & 0x0F) + 1;
                    b4 = (byte)(0xf0 | ((plane >> 2) & 0x07));
                    b3 = (byte)(0x80 | (((plane & 0x03) << 4) | b3));
                    b2 = (byte)(0x80 | b2);
                    b1 = (byte)(0x80 | b1);
                    buf[0] = b4; buf[1] = b3; buf[2] = b2; buf[3] = b1;
                    return 4;
                }
                throw new  IllegalArgumentException("Malformed Unicode Surrogate Pair (" +
                                 (int)c + "," + (int)nc + ")");
            case 3:
                b1 = (byte)(0x80 | (c & 0x3f));
                b2 = (byte)(0x80 | (((c) >> 6) & 0x3F));
                b3 = (byte)(0xe0 | ((c >> 12) & 0x0F));
                buf[0] = b3; buf[1] = b2; buf[2] = b1;
                return 3;
            case 2:
                b1 = (byte)(0x80 | (c & 0x3f));
                b2 = (byte)(0xc0 | ((c >> 6) & 0x1F));
                buf[0] = b2; buf[1] = b1;
                return 2;
            case 1:
                b3 = (byte)c;
                buf[0] = b3;
                return 1;
            case 0:
                return 0;
        }
        return 0;
    }
}
