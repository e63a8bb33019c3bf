/*
 * Parses a lexical form into a typed value once, in setValue, keeping both the text and the parsed
 * fields of its primitive type. The facet checks are then served from those fields: getLength,
 * getPrecision and getScale for the length and digit facets, compareTo for range and enumeration
 * facets, and getCanonicalValue for output. The date and time types share one set of fields that
 * absent parts fill with reference values, so each such value can be placed on a timeline of
 * seconds from 1970, which compareTo and the canonical form both work from. A duration keeps
 * months apart from seconds because month lengths vary.
 */
package oracle.xml.shade.parser.schema;

import java.math.BigDecimal;
import java.util.Base64;

/**
 * A value of a simple type, parsed from its lexical form according to the primitive type id
 * (basicType, 0 to 19 as in XSDTypeConstants). Facets compare such values: compareTo gives -1, 0
 * or 1 when the values are ordered, and 2 when they are unequal but not ordered or cannot be
 * ordered (values of unordered types, NaN, dates of which only one has a timezone and which lie
 * within 14 hours, durations whose order depends on the month lengths). A lexical form that is
 * not valid for the type raises the type's "invalid value" message.
 */
public class XSDDataValue implements XSDTypeConstants {

    /**
     * Selects which of the parsed fields below hold the value; compareTo treats values of
     * different ids as unordered, apart from anySimpleType against string.
     */
    private int basicType;
    private String lexical;

    // parsed value, by type
    private boolean boolValue;
    /**
     * A float is stored here already rounded to float precision, so two floats compare as floats.
     */
    private double doubleValue;         // float and double
    private BigDecimal decimalValue;
    private byte[] binaryValue;         // hexBinary and base64Binary
    /**
     * Null until setQNameValue runs; while either side is unresolved, compareTo falls back to the
     * lexical text.
     */
    private String qnameNS;             // QName and NOTATION, once resolved
    private String qnameLocal;

    // duration: months and seconds, both carrying the sign
    private long months;
    /**
     * Days, hours, minutes and seconds all fold into this one count, so P1D and PT24H hold the
     * same value; only years and months go to months.
     */
    private BigDecimal seconds;

    // date and time types; a field a type has not is left at its reference value
    private long year;
    /**
     * Month and day are 1-based; hour may be 24 only as 24:00:00.
     */
    private int month, day, hour, minute;
    private BigDecimal second;
    private boolean hasTZ;
    /**
     * Offset east of UTC in minutes, within -840 to +840; 0 when hasTZ is false.
     */
    private int tzMinutes;

    XSDDataValue() {
    }

    XSDDataValue(int basicType, String lexicalValue) throws XSDException {
        setValue(basicType, lexicalValue);
    }

    /**
     * Parses lexicalValue as a value of the primitive type basicType, replacing the value held.
     */
    void setValue(int basicType, String lexicalValue) throws XSDException {
        // The object fields are cleared first so that, for example, a leftover binaryValue from an
        // earlier hexBinary does not make getLength count octets of a later string value.
        this.basicType = basicType;
        this.lexical = lexicalValue;
        binaryValue = null;
        decimalValue = null;
        qnameNS = null;
        qnameLocal = null;
        seconds = null;
        second = null;
        hasTZ = false;
        tzMinutes = 0;

        // A null lexical form fails through invalid() with the message of basicType, which is
        // already set above.
        if (lexicalValue == null)
            invalid();

        switch (basicType) {
        case iANY_SIMPLE:
        case iSTRING:
            break;
        case iBOOLEAN:
            // Both "true"/"1" and "false"/"0" are accepted; getCanonicalValue always writes the
            // word.
            if (lexicalValue.equals("true") || lexicalValue.equals("1"))
                boolValue = true;
            else if (lexicalValue.equals("false") || lexicalValue.equals("0"))
                boolValue = false;
            else
                invalid();
            break;
        case iFLOAT:
            doubleValue = parseFloating(lexicalValue);
            // Rounds the double to float precision: "0.1" as a float holds 0.10000000149011612,
            // not the double 0.1.
            doubleValue = (float) doubleValue;
            break;
        case iDOUBLE:
            doubleValue = parseFloating(lexicalValue);
            break;
        case iDECIMAL:
            decimalValue = parseDecimal(lexicalValue);
            break;
        case iDURATION:
            parseDuration(lexicalValue);
            break;
        case iDATE_TIME:
        case iTIME:
        case iDATE:
        case iGYEAR_MONTH:
        case iGYEAR:
        case iGMONTH:
        case iGMONTH_DAY:
        case iGDAY:
            parseDateTime(lexicalValue);
            break;
        case iHEX_BINARY:
            binaryValue = parseHex(lexicalValue);
            break;
        case iBASE64_BINARY:
            binaryValue = parseBase64(lexicalValue);
            break;
        case iANY_URI:
            // anyURI, like the string types, keeps only the lexical form; compareTo and getLength
            // work on that text.
            if (!XSDSimpleType.isURI(lexicalValue))
                invalid();
            break;
        case iQNAME:
        case iNOTATION:
        {
            // QName and NOTATION are only checked for syntax here, the prefix and the local part
            // each an NCName; the resolved names arrive later through setQNameValue.
            int colon = lexicalValue.indexOf(':');
            if (colon < 0) {
                if (!XSDSimpleType.isNCName(lexicalValue))
                    invalid();
            } else if (!XSDSimpleType.isNCName(lexicalValue.substring(0, colon))
                       || !XSDSimpleType.isNCName(lexicalValue.substring(colon + 1))) {
                invalid();
            }
            break;
        }
        default:
            // An unknown type id has no per-type message to look up, so the generic code is thrown
            // directly.
            throw new XSDException(INVALID_TYPE_CODE, lexicalValue);
        }
    }

    /**
     * Sets the expanded name of a QName or NOTATION value once its prefix is resolved.
     */
    void setQNameValue(String lexicalValue, String namespace, String localName) {
        this.lexical = lexicalValue;
        // An absent namespace is stored as "" so compareTo can call equals on it; a null localName
        // leaves the value compared by its lexical form.
        this.qnameNS = (namespace == null) ? "" : namespace;
        this.qnameLocal = localName;
    }

    public String getLexicalValue() {
        return lexical;
    }

    public int getBasicType() {
        return basicType;
    }

    /**
     * The number of digits of a decimal value (totalDigits), trailing zeros and the leading zeros
     * of the integer part left out: 0.001 has three.
     */
    int getPrecision() {
        // Non-decimal values give 0. A pure fraction has few significant digits but a larger
        // scale, so the larger of the two is taken: 0.001 has precision 1 and scale 3, giving 3.
        // 1200 strips to 1.2E+3, whose negative scale is reset to 0 to bring the count back to 4;
        // 123.450 gives 5.
        if (decimalValue == null)
            return 0;
        BigDecimal v = decimalValue.stripTrailingZeros();
        if (v.scale() < 0)
            v = v.setScale(0);
        return Math.max(v.precision(), v.scale());
    }

    /**
     * The number of fraction digits of a decimal value (fractionDigits), trailing zeros left out.
     */
    int getScale() {
        if (decimalValue == null)
            return 0;
        // Trailing zeros are not fraction digits: 1.500 gives 1, and 1200, whose stripped scale is
        // -1, gives 0.
        int scale = decimalValue.stripTrailingZeros().scale();
        return (scale < 0) ? 0 : scale;
    }

    /**
     * The length the length facets check: octets for the binary types, characters otherwise.
     */
    int getLength() {
        // An empty binary value is a zero-length array, not null, so it still counts as 0 octets;
        // other values count Unicode code points, a surrogate pair as one.
        if (binaryValue != null)
            return binaryValue.length;
        return lexical.codePointCount(0, lexical.length());
    }

    /**
     * Compares this value with another: -1, 0 or 1 for ordered values, 2 for values that are
     * unequal without an order or whose order is indeterminate.
     */
    int compareTo(XSDDataValue other) {
        int t1 = basicType, t2 = other.basicType;
        // Values of different primitive types are reported as unordered, except anySimpleType
        // against string, which compare by their text.
        if (t1 != t2) {
            // anySimpleType and string values share their value space
            if ((t1 == iANY_SIMPLE || t1 == iSTRING) && (t2 == iANY_SIMPLE || t2 == iSTRING))
                return lexical.equals(other.lexical) ? 0 : 2;
            return 2;
        }
        switch (basicType) {
        case iBOOLEAN:
            // Booleans have no order, so only equality (0) or inequality (2) is reported.
            return (boolValue == other.boolValue) ? 0 : 2;
        case iFLOAT:
        case iDOUBLE:
        {
            double a = doubleValue, b = other.doubleValue;
            // A NaN equals another NaN here but is unordered against any number, giving 2.
            if (Double.isNaN(a) || Double.isNaN(b))
                return (Double.isNaN(a) && Double.isNaN(b)) ? 0 : 2;
            // the value space has one zero: -0 equals 0
            return (a < b) ? -1 : (a > b) ? 1 : 0;
        }
        case iDECIMAL:
            // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
            return sign(decimalValue.compareTo(other.decimalValue));
        case iDURATION:
            return compareDuration(other);
        case iDATE_TIME:
        case iTIME:
        case iDATE:
        case iGYEAR_MONTH:
        case iGYEAR:
        case iGMONTH:
        case iGMONTH_DAY:
        case iGDAY:
            return compareDateTime(other);
        case iHEX_BINARY:
        case iBASE64_BINARY:
            // Binary values compare by decoded octets, so hex "0a" and "0A" are equal.
            return java.util.Arrays.equals(binaryValue, other.binaryValue) ? 0 : 2;
        case iQNAME:
        case iNOTATION:
            // Resolved names compare by namespace and local part, so two different prefixes bound
            // to one namespace still match; otherwise the lexical text decides.
            if (qnameLocal != null && other.qnameLocal != null)
                return (qnameNS.equals(other.qnameNS) && qnameLocal.equals(other.qnameLocal))
                    ? 0 : 2;
            return lexical.equals(other.lexical) ? 0 : 2;
        default:
            return lexical.equals(other.lexical) ? 0 : 2;
        }
    }

    /**
     * The canonical lexical form of the value.
     */
    String getCanonicalValue() {
        switch (basicType) {
        case iBOOLEAN:
            return boolValue ? "true" : "false";
        case iFLOAT:
        case iDOUBLE:
            return canonicalFloating();
        case iDECIMAL:
        {
            // Zero of any scale prints as "0"; other values drop trailing zeros and any exponent,
            // so 1200 stays "1200" and 1.50 becomes "1.5".
            if (decimalValue.signum() == 0)
                return "0";
            BigDecimal v = decimalValue.stripTrailingZeros();
            if (v.scale() < 0)
                v = v.setScale(0);
            return v.toPlainString();
        }
        case iDURATION:
            return canonicalDuration();
        case iDATE_TIME:
        case iTIME:
        case iDATE:
        case iGYEAR_MONTH:
        case iGYEAR:
        case iGMONTH:
        case iGMONTH_DAY:
        case iGDAY:
            return canonicalDateTime();
        case iHEX_BINARY:
        {
            // Two uppercase hex digits per octet; masking with 0xf drops the sign bits that a
            // negative byte carries after the shift, so 0xF0 (-16) gives "F0".
            StringBuffer buf = new StringBuffer(binaryValue.length * 2);
            for (int i = 0; i < binaryValue.length; i++) {
                buf.append(HEX.charAt((binaryValue[i] >> 4) & 0xf));
                buf.append(HEX.charAt(binaryValue[i] & 0xf));
            }
            return buf.toString();
        }
        case iBASE64_BINARY:
            return Base64.getEncoder().encodeToString(binaryValue);
        default:
            return lexical;
        }
    }

    public String toString() {
        return lexical;
    }

    private static int sign(int n) {
        return (n < 0) ? -1 : (n > 0) ? 1 : 0;
    }

    private void invalid() throws XSDException {
        // The message code is looked up by type id in INVALID_CODES; an id outside that table gets
        // the generic code.
        int code = (basicType >= 0 && basicType < INVALID_CODES.length)
            ? INVALID_CODES[basicType] : INVALID_TYPE_CODE;
        throw new XSDException(code, lexical);
    }

    /* ------------------------------------------------------------ numbers */

    private double parseFloating(String s) throws XSDException {
        // The special values are matched exactly, and "+INF" is accepted alongside "INF".
        if (s.equals("INF") || s.equals("+INF"))
            return Double.POSITIVE_INFINITY;
        if (s.equals("-INF"))
            return Double.NEGATIVE_INFINITY;
        if (s.equals("NaN"))
            return Double.NaN;
        // Scanned by hand before Double.parseDouble, which also accepts text the schema grammar
        // does not, such as "Infinity", "1f", hex forms or surrounding spaces; here only a sign,
        // digits, an optional fraction and an optional exponent pass.
        int i = 0, n = s.length();
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
            i++;
        int digits = 0;
        while (i < n && isDigit(s.charAt(i))) { i++; digits++; }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && isDigit(s.charAt(i))) { i++; digits++; }
        }
        // At least one digit is needed on either side of the point: ".5" and "5." pass, "." and
        // "+" fail.
        if (digits == 0)
            invalid();
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            i++;
            if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
                i++;
            int expDigits = 0;
            while (i < n && isDigit(s.charAt(i))) { i++; expDigits++; }
            if (expDigits == 0)
                invalid();
        }
        if (i != n)
            invalid();
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            invalid();
            return 0;
        }
    }

    /**
     * The same grammar as a float without exponent or special values; "+.5" and "-3." are
     * accepted.
     */
    private BigDecimal parseDecimal(String s) throws XSDException {
        int i = 0, n = s.length();
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
            i++;
        int digits = 0;
        while (i < n && isDigit(s.charAt(i))) { i++; digits++; }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && isDigit(s.charAt(i))) { i++; digits++; }
        }
        if (digits == 0 || i != n)
            invalid();
        // The digit check means the string is not empty, so charAt(0) cannot fail; a leading '+'
        // and a trailing '.' are cut, so "+3." reaches BigDecimal as "3".
        String text = (s.charAt(0) == '+') ? s.substring(1) : s;
        if (text.endsWith("."))
            text = text.substring(0, text.length() - 1);
        // The scale of the text is kept, so "1.50" holds scale 2; getScale and the canonical form
        // strip it.
        return new BigDecimal(text);
    }

    private String canonicalFloating() {
        double d = doubleValue;
        if (Double.isNaN(d))
            return "NaN";
        if (Double.isInfinite(d))
            return (d > 0) ? "INF" : "-INF";
        // 1/d is negative infinity only for negative zero, which is how -0 keeps its sign in the
        // output.
        if (d == 0)
            return (1 / d < 0) ? "-0.0E0" : "0.0E0";
        // The shortest decimal text is rewritten as one digit, point, rest and exponent: 1234.5
        // has unscaled value 12345 and scale 1, so the exponent is 5 - 1 - 1 = 3, giving
        // "1.2345E3"; 0.001 gives digits "1" and exponent 1 - 3 - 1 = -3, written "1.0E-3" since a
        // lone digit gets a "0" fraction. Float.toString makes 0.1f print as 1.0E-1 rather than
        // its double expansion.
        String repr = (basicType == iFLOAT) ? Float.toString((float) d) : Double.toString(d);
        BigDecimal v = new BigDecimal(repr).stripTrailingZeros();
        String digits = v.unscaledValue().abs().toString();
        int exponent = digits.length() - v.scale() - 1;
        StringBuffer buf = new StringBuffer();
        if (v.signum() < 0)
            buf.append('-');
        buf.append(digits.charAt(0)).append('.');
        buf.append(digits.length() > 1 ? digits.substring(1) : "0");
        buf.append('E').append(exponent);
        return buf.toString();
    }

    /* ------------------------------------------------------------ binary */

    private byte[] parseHex(String s) throws XSDException {
        int n = s.length();
        // Each octet takes exactly two digits, so an odd length fails; an empty string gives an
        // empty array.
        if (n % 2 != 0)
            invalid();
        byte[] b = new byte[n / 2];
        for (int i = 0; i < n; i += 2) {
            int hi = Character.digit(s.charAt(i), 16);
            int lo = Character.digit(s.charAt(i + 1), 16);
            // Character.digit also accepts non-ASCII digits and fullwidth letters, all of which
            // lie above 'f', so the extra test keeps only ASCII hex digits of either case.
            if (hi < 0 || lo < 0 || s.charAt(i) > 'f' || s.charAt(i + 1) > 'f')
                invalid();
            b[i / 2] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    private byte[] parseBase64(String s) throws XSDException {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Whitespace is dropped before decoding because the basic decoder rejects it; the rest
            // must then form whole 4-character groups.
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
                buf.append(ch);
        }
        if (buf.length() % 4 != 0)
            invalid();
        try {
            return Base64.getDecoder().decode(buf.toString());
        } catch (IllegalArgumentException e) {
            // A bad character or misplaced padding makes the decoder throw, which is reported as
            // this type's invalid value.
            invalid();
            return null;
        }
    }

    /* ------------------------------------------------------------ duration */

    private void parseDuration(String s) throws XSDException {
        // Only a leading '-' is accepted as a sign; "+P1D" fails at the 'P' check.
        int i = 0, n = s.length();
        boolean negative = false;
        if (i < n && s.charAt(i) == '-') {
            negative = true;
            i++;
        }
        if (i >= n || s.charAt(i) != 'P')
            invalid();
        i++;
        long m = 0;
        BigDecimal sec = BigDecimal.ZERO;
        boolean any = false, inTime = false;
        // designators allowed in order: Y M D before T, H M S after it
        String order = "YMDTHMS";
        // Holds the index in order of the last designator read; each next one must lie further
        // right, so "P1D1Y" and repeats such as "P1Y1Y" fail.
        int lastPos = -1;
        while (i < n) {
            char ch = s.charAt(i);
            if (ch == 'T') {
                if (inTime)
                    invalid();
                inTime = true;
                // Setting position 3 means only H, M and S can follow the T; a T with nothing
                // after it fails at once.
                lastPos = 3;
                i++;
                if (i >= n)
                    invalid();
                continue;
            }
            int start = i;
            while (i < n && isDigit(s.charAt(i)))
                i++;
            if (i == start)
                invalid();
            boolean fraction = false;
            if (i < n && s.charAt(i) == '.') {
                fraction = true;
                i++;
                int fs = i;
                while (i < n && isDigit(s.charAt(i)))
                    i++;
                if (i == fs)
                    invalid();
            }
            if (i >= n)
                invalid();
            char designator = s.charAt(i++);
            // The start of the search tells the two M's apart: before the T it finds month at 1,
            // after it the search starts at 4 and finds minute at 5. Before the T, H and S are
            // found at 4 and 6 and then rejected by pos > 2.
            int pos = inTime ? order.indexOf(designator, 4) : order.indexOf(designator);
            if (pos < 0 || pos <= lastPos || (!inTime && pos > 2))
                invalid();
            // Only seconds may carry a fraction: "PT1.5S" passes, "P1.5D" fails.
            if (fraction && designator != 'S')
                invalid();
            lastPos = pos;
            any = true;
            String number = s.substring(start, i - 1);
            // Years and months go into m and everything else into sec: "P1Y2MT3H" gives m = 12 + 2
            // = 14 and sec = 3 * 3600 = 10800.
            switch (pos) {
            case 0:
                m += parseLong(number) * 12;
                break;
            case 1:
                m += parseLong(number);
                break;
            case 2:
                sec = sec.add(new BigDecimal(number).multiply(BigDecimal.valueOf(86400)));
                break;
            case 4:
                sec = sec.add(new BigDecimal(number).multiply(BigDecimal.valueOf(3600)));
                break;
            case 5:
                sec = sec.add(new BigDecimal(number).multiply(BigDecimal.valueOf(60)));
                break;
            case 6:
                sec = sec.add(new BigDecimal(number));
                break;
            }
        }
        // A bare "P" reads no designator and fails here.
        if (!any || lastPos == 3)
            invalid();
        // The sign applies to both parts, so months and seconds never have opposite signs.
        months = negative ? -m : m;
        seconds = negative ? sec.negate() : sec;
    }

    private long parseLong(String number) throws XSDException {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            invalid();
            return 0;
        }
    }

    /**
     * Durations are ordered when adding them to each of four reference dateTimes gives the same
     * order (XML Schema Part 2, 3.2.6.2).
     */
    private int compareDuration(XSDDataValue other) {
        // Equal month counts leave the seconds to decide, with no calendar involved.
        if (months == other.months)
            return sign(seconds.compareTo(other.seconds));
        int result = 0;
        // Example: P1M against P30D. From 1696-09-01 one month is 30 days, giving 0; from
        // 1697-02-01 it is 28 days, giving -1. The results differ, so 2 is returned.
        for (int i = 0; i < REFERENCE_DATES.length; i += 2) {
            long y = REFERENCE_DATES[i], mo = REFERENCE_DATES[i + 1];
            BigDecimal a = instantAfterMonths(y, mo, months).add(seconds);
            BigDecimal b = instantAfterMonths(y, mo, other.months).add(other.seconds);
            int r = sign(a.compareTo(b));
            if (i == 0)
                result = r;
            else if (r != result)
                return 2;
        }
        return result;
    }

    private static BigDecimal instantAfterMonths(long y, long mo, long addMonths) {
        // Counts months from year 0 and splits them back with floorDiv and floorMod, which keep
        // the month in 1 to 12 even for negative totals: 1697-02 minus 3 months is 20362, which is
        // year 1696, month 11.
        long total = y * 12 + (mo - 1) + addMonths;
        long ny = Math.floorDiv(total, 12L);
        int nm = (int) Math.floorMod(total, 12L) + 1;
        return BigDecimal.valueOf(daysFromCivil(ny, nm, 1)).multiply(BigDecimal.valueOf(86400));
    }

    private String canonicalDuration() {
        long m = months;
        BigDecimal s = seconds;
        // Both parts share one sign, so one leading '-' covers the whole value.
        boolean negative = m < 0 || s.signum() < 0;
        if (negative) {
            m = -m;
            s = s.negate();
        }
        StringBuffer buf = new StringBuffer();
        if (negative)
            buf.append('-');
        buf.append('P');
        if (m / 12 != 0)
            buf.append(m / 12).append('Y');
        if (m % 12 != 0)
            buf.append(m % 12).append('M');
        // Seconds split into days, hours, minutes and the rest: 93784.5 gives 1 day with 7384.5
        // left, 2 hours with 184.5 left, 3 minutes and 4.5 seconds, so "P1DT2H3M4.5S". Days are
        // never folded into months, so P31D stays as it is.
        BigDecimal[] dr = s.divideAndRemainder(BigDecimal.valueOf(86400));
        BigDecimal[] hr = dr[1].divideAndRemainder(BigDecimal.valueOf(3600));
        BigDecimal[] mr = hr[1].divideAndRemainder(BigDecimal.valueOf(60));
        if (dr[0].signum() != 0)
            buf.append(dr[0].toBigInteger()).append('D');
        boolean time = hr[0].signum() != 0 || mr[0].signum() != 0 || mr[1].signum() != 0;
        if (time) {
            buf.append('T');
            if (hr[0].signum() != 0)
                buf.append(hr[0].toBigInteger()).append('H');
            if (mr[0].signum() != 0)
                buf.append(mr[0].toBigInteger()).append('M');
            if (mr[1].signum() != 0)
                buf.append(plain(mr[1])).append('S');
        }
        // A zero duration would otherwise come out as a bare "P", which the grammar rejects.
        if (m == 0 && s.signum() == 0)
            return "PT0S";
        return buf.toString();
    }

    /* ------------------------------------------------------------ dates and times */

    private void parseDateTime(String s) throws XSDException {
        // Absent fields take the reference date 1972-12-31 and midnight, so a time, gYear or gDay
        // still has a full date for timeline; two time values thus compare on the same day.
        year = REF_YEAR;
        month = REF_MONTH;
        day = REF_DAY;
        hour = 0;
        minute = 0;
        second = BigDecimal.ZERO;
        Cursor c = new Cursor(s);
        switch (basicType) {
        case iDATE_TIME:
            parseYear(c);
            c.expect('-');
            month = c.digits(2);
            c.expect('-');
            day = c.digits(2);
            c.expect('T');
            parseTime(c);
            break;
        case iTIME:
            parseTime(c);
            break;
        case iDATE:
            parseYear(c);
            c.expect('-');
            month = c.digits(2);
            c.expect('-');
            day = c.digits(2);
            break;
        case iGYEAR_MONTH:
            parseYear(c);
            c.expect('-');
            month = c.digits(2);
            break;
        case iGYEAR:
            parseYear(c);
            break;
        case iGMONTH:
            c.expect('-');
            c.expect('-');
            month = c.digits(2);
            // the older form --MM-- is accepted too
            if (c.i + 1 < c.n && s.charAt(c.i) == '-' && s.charAt(c.i + 1) == '-')
                c.i += 2;
            break;
        case iGMONTH_DAY:
            c.expect('-');
            c.expect('-');
            month = c.digits(2);
            c.expect('-');
            day = c.digits(2);
            break;
        case iGDAY:
            c.expect('-');
            c.expect('-');
            c.expect('-');
            day = c.digits(2);
            break;
        }
        parseTimezone(c);
        // A failed fixed-width field, or text left after the timezone, fails the whole value:
        // "2000-01-01 " keeps a space and is rejected.
        if (c.failed || c.i != c.n)
            invalid();

        // Calendar checks follow the syntax: dateTime and date check the day against their own
        // year, so 2001-02-29 fails and 2000-02-29 passes; gMonthDay uses the leap year 2000, so
        // --02-29 is allowed; gDay allows up to 31.
        if (month < 1 || month > 12 || day < 1)
            invalid();
        switch (basicType) {
        case iDATE_TIME:
        case iDATE:
            if (day > daysInMonth(year, month))
                invalid();
            break;
        case iGMONTH_DAY:
            if (day > daysInMonth(2000, month))
                invalid();
            break;
        case iGDAY:
            if (day > 31)
                invalid();
            break;
        }
    }

    private void parseYear(Cursor c) throws XSDException {
        boolean negative = false;
        if (c.i < c.n && c.s.charAt(c.i) == '-') {
            negative = true;
            c.i++;
        }
        int start = c.i;
        while (c.i < c.n && isDigit(c.s.charAt(c.i)))
            c.i++;
        int len = c.i - start;
        // At least four digits are needed; a longer year may not start with 0, so "02000" fails;
        // at most 18 digits keeps Long.parseLong from overflowing.
        if (len < 4 || (len > 4 && c.s.charAt(start) == '0') || len > 18)
            invalid();
        year = Long.parseLong(c.s.substring(start, c.i));
        // There is no year 0 in this numbering: -0001 is the year before 0001.
        if (year == 0)
            invalid();
        if (negative)
            year = -year;
    }

    private void parseTime(Cursor c) throws XSDException {
        hour = c.digits(2);
        c.expect(':');
        minute = c.digits(2);
        c.expect(':');
        int start = c.i;
        c.digits(2);
        if (c.i < c.n && c.s.charAt(c.i) == '.') {
            c.i++;
            int fs = c.i;
            while (c.i < c.n && isDigit(c.s.charAt(c.i)))
                c.i++;
            if (c.i == fs)
                invalid();
        }
        // Stops before the substring is parsed, since a failed field can leave text that is empty
        // or not a number.
        if (c.failed)
            invalid();
        // The seconds keep their fraction exactly: "05.250" holds 5.250.
        second = new BigDecimal(c.s.substring(start, c.i));
        if (minute > 59 || second.compareTo(SIXTY) >= 0)
            invalid();
        // Hour 24 is only allowed as 24:00:00, which canonicalDateTime turns into midnight of the
        // next day.
        if (hour > 24 || (hour == 24 && (minute != 0 || second.signum() != 0)))
            invalid();
    }

    private void parseTimezone(Cursor c) throws XSDException {
        // Nothing left means no timezone; any other character is left unread for the caller's end
        // check.
        if (c.failed || c.i >= c.n)
            return;
        char ch = c.s.charAt(c.i);
        if (ch == 'Z') {
            c.i++;
            hasTZ = true;
            tzMinutes = 0;
        } else if (ch == '+' || ch == '-') {
            c.i++;
            int h = c.digits(2);
            c.expect(':');
            int m = c.digits(2);
            // Offsets run from -14:00 to +14:00; "+14:30" and "+05:60" fail.
            if (c.failed || h > 14 || m > 59 || (h == 14 && m != 0))
                invalid();
            hasTZ = true;
            // Stored as minutes east of UTC: "-05:30" gives -330.
            tzMinutes = (ch == '-') ? -(h * 60 + m) : h * 60 + m;
        }
    }

    /**
     * Seconds from 1970-01-01T00:00:00Z to the value, taking the value's timezone, or UTC when it
     * has none, shifted by shiftMinutes of timezone.
     */
    private BigDecimal timeline(int shiftMinutes) {
        // Lexical year -1 is astronomical year 0, so negative years move up by one before the day
        // count.
        long astronomicalYear = (year < 0) ? year + 1 : year;
        long days = daysFromCivil(astronomicalYear, month, day);
        // Local time minus the offset gives UTC: 2000-01-01T00:00:00+01:00 is 10957 days of 86400
        // seconds, less 3600.
        long secs = days * 86400L + hour * 3600L + minute * 60L
            - (long) (tzMinutes + shiftMinutes) * 60L;
        return BigDecimal.valueOf(secs).add(second);
    }

    /**
     * The order of date/time values (XML Schema Part 2, 3.2.7.3): a value without timezone is
     * less than one with timezone only if it is less under every timezone from -14:00 to +14:00.
     */
    private int compareDateTime(XSDDataValue other) {
        // When neither side has a timezone, both are read as UTC, which orders them by their local
        // fields.
        if (hasTZ == other.hasTZ)
            return sign(timeline(0).compareTo(other.timeline(0)));
        if (hasTZ) {
            // other has no timezone: its earliest instant is at +14:00, its latest at -14:00
            if (timeline(0).compareTo(other.timeline(14 * 60)) < 0)
                return -1;
            if (timeline(0).compareTo(other.timeline(-14 * 60)) > 0)
                return 1;
            // Example: 2000-01-01T00:00:00Z against 2000-01-02T00:00:00 without timezone: the
            // other's earliest instant, at +14:00, is 2000-01-01T10:00:00Z, already later, so -1.
            // Against 2000-01-01T12:00:00 neither bound clears, and 2 is returned.
            return 2;
        }
        // The case where only this value lacks a timezone is solved from the other side and the
        // sign turned, keeping 2 as 2.
        int r = other.compareDateTime(this);
        return (r == 2) ? 2 : -r;
    }

    private String canonicalDateTime() {
        long y = year;
        int mo = month, d = day, h = hour, mi = minute;
        BigDecimal sec = second;
        // Only dateTime and time are moved to UTC; a date and the g types keep their own offset in
        // the output.
        boolean normalize = (basicType == iDATE_TIME || basicType == iTIME)
            && (hasTZ && tzMinutes != 0 || h == 24);
        if (normalize) {
            // dateTime and time are shown in UTC, and 24:00:00 as 00:00:00 of the next day
            long astronomicalYear = (y < 0) ? y + 1 : y;
            // Minutes since 1970 minus the offset, split with floorDiv and floorMod so the day
            // rolls back across midnight: 2000-03-01T01:30:00+02:00 is 30 minutes before its day
            // starts, giving 2000-02-29T23:30:00Z. Seconds are untouched because offsets are whole
            // minutes.
            long total = daysFromCivil(astronomicalYear, mo, d) * 1440L + h * 60L + mi
                - (hasTZ ? tzMinutes : 0);
            long days = Math.floorDiv(total, 1440L);
            long minutes = Math.floorMod(total, 1440L);
            h = (int) (minutes / 60);
            mi = (int) (minutes % 60);
            // A time drops the day it rolled into; only dateTime writes the new date.
            if (basicType == iDATE_TIME) {
                long[] civil = civilFromDays(days);
                // Back from astronomical numbering: year 0 is written as -0001.
                y = (civil[0] <= 0) ? civil[0] - 1 : civil[0];
                mo = (int) civil[1];
                d = (int) civil[2];
            }
        }
        StringBuffer buf = new StringBuffer();
        switch (basicType) {
        case iDATE_TIME:
            appendYear(buf, y);
            buf.append('-');
            pad2(buf, mo);
            buf.append('-');
            pad2(buf, d);
            buf.append('T');
            appendTime(buf, h, mi, sec);
            break;
        case iTIME:
            appendTime(buf, h, mi, sec);
            break;
        case iDATE:
            appendYear(buf, y);
            buf.append('-');
            pad2(buf, mo);
            buf.append('-');
            pad2(buf, d);
            break;
        case iGYEAR_MONTH:
            appendYear(buf, y);
            buf.append('-');
            pad2(buf, mo);
            break;
        case iGYEAR:
            appendYear(buf, y);
            break;
        case iGMONTH:
            buf.append("--");
            pad2(buf, mo);
            break;
        case iGMONTH_DAY:
            buf.append("--");
            pad2(buf, mo);
            buf.append('-');
            pad2(buf, d);
            break;
        case iGDAY:
            buf.append("---");
            pad2(buf, d);
            break;
        }
        if (hasTZ) {
            // A normalized value is in UTC, so it ends in 'Z' whatever its offset was; an offset
            // of +00:00 also becomes 'Z'.
            if (normalize || tzMinutes == 0)
                buf.append('Z');
            else {
                int tz = Math.abs(tzMinutes);
                buf.append(tzMinutes < 0 ? '-' : '+');
                pad2(buf, tz / 60);
                buf.append(':');
                pad2(buf, tz % 60);
            }
        }
        return buf.toString();
    }

    private static void appendYear(StringBuffer buf, long y) {
        if (y < 0)
            buf.append('-');
        String digits = String.valueOf(Math.abs(y));
        // Pads to four digits after the sign: -1 gives "-0001", 12345 stays as it is.
        for (int i = digits.length(); i < 4; i++)
            buf.append('0');
        buf.append(digits);
    }

    private static void appendTime(StringBuffer buf, int h, int mi, BigDecimal sec) {
        pad2(buf, h);
        buf.append(':');
        pad2(buf, mi);
        buf.append(':');
        // plain gives no leading zero, so seconds below 10 get one: 5.25 is "05.25" and 0 is "00".
        if (sec.compareTo(BigDecimal.TEN) < 0)
            buf.append('0');
        buf.append(plain(sec));
    }

    private static String plain(BigDecimal v) {
        if (v.signum() == 0)
            return "0";
        // Trailing zeros go: 10.500 gives "10.5"; 20 strips to 2E+1, and setting the scale back to
        // 0 keeps it "20".
        v = v.stripTrailingZeros();
        if (v.scale() < 0)
            v = v.setScale(0);
        return v.toPlainString();
    }

    private static void pad2(StringBuffer buf, int n) {
        if (n < 10)
            buf.append('0');
        buf.append(n);
    }

    private static int daysInMonth(long y, int m) {
        switch (m) {
        case 2:
            // Leap years use astronomical numbering, so lexical -0001, which is year 0, is a leap
            // year.
            long ay = (y < 0) ? y + 1 : y;
            boolean leap = (ay % 4 == 0 && ay % 100 != 0) || ay % 400 == 0;
            return leap ? 29 : 28;
        case 4: case 6: case 9: case 11:
            return 30;
        default:
            return 31;
        }
    }

    /**
     * Days from 1970-01-01 to the given proleptic Gregorian date (astronomical year numbering).
     */
    private static long daysFromCivil(long y, int m, int d) {
        // Counts years from March, so February, with its leap day, is the last month of each
        // counted year.
        y -= (m <= 2) ? 1 : 0;
        // floorDiv keeps the 400-year era right for years before 0.
        long era = Math.floorDiv(y, 400L);
        long yoe = y - era * 400;
        // The day of the March-based year: (153 * month index + 2) / 5 gives the days before that
        // month, with month index 0 for March.
        long doy = (153L * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // An era has 146097 days, and 719468 moves the origin from 0000-03-01 to 1970-01-01.
        // Tracing 1970-01-01: y = 1969, era 4, yoe 369, doy 306, doe 135080, and 4 * 146097 +
        // 135080 - 719468 = 0.
        return era * 146097 + doe - 719468;
    }

    /**
     * The inverse of daysFromCivil: year (astronomical), month and day.
     */
    private static long[] civilFromDays(long z) {
        z += 719468;
        long era = Math.floorDiv(z, 146097L);
        long doe = z - era * 146097;
        // The year within the era, corrected for the leap days of the 4, 100 and 400-year cycles;
        // doy and mp then recover the day and month of the March-based year.
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp + (mp < 10 ? 3 : -9);
        // January and February belong to the next calendar year in the March-based count, hence y
        // + 1.
        return new long[] { (m <= 2) ? y + 1 : y, m, d };
    }

    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Reads fixed-width fields of a date/time lexical form; a mismatch sets failed.
     */
    private static class Cursor {
        final String s;
        final int n;
        int i;
        boolean failed;

        Cursor(String s) {
            this.s = s;
            this.n = s.length();
        }

        /**
         * A mismatch does not advance, so the next field reads from the same place, but failed
         * stays set.
         */
        void expect(char ch) {
            if (i < n && s.charAt(i) == ch)
                i++;
            else
                failed = true;
        }

        int digits(int count) {
            // Once failed is set, every later digits call returns 0 and leaves the position alone,
            // so a caller can check failed once at the end.
            if (failed || i + count > n) {
                failed = true;
                return 0;
            }
            int v = 0;
            for (int k = 0; k < count; k++) {
                char ch = s.charAt(i + k);
                if (!isDigit(ch)) {
                    failed = true;
                    return 0;
                }
                v = v * 10 + (ch - '0');
            }
            i += count;
            return v;
        }
    }

    // reference values of absent date fields
    private static final long REF_YEAR = 1972;
    private static final int REF_MONTH = 12;
    private static final int REF_DAY = 31;

    // the dateTimes durations are compared at: 1696-09-01, 1697-02-01, 1903-03-01, 1903-07-01
    private static final long[] REFERENCE_DATES = { 1696, 9, 1697, 2, 1903, 3, 1903, 7 };

    private static final BigDecimal SIXTY = BigDecimal.valueOf(60);
    /**
     * Uppercase, as the canonical hexBinary form is written.
     */
    private static final String HEX = "0123456789ABCDEF";

    // "Value ... does not satisfy ... type" for a type without an own message
    private static final int INVALID_TYPE_CODE = 24507;

    // "invalid <type> value" message per primitive type id
    private static final int[] INVALID_CODES = {
        24507,  // anySimpleType
        24016,  // string
        24017,  // boolean
        24019,  // float
        24020,  // double
        24018,  // decimal
        24021,  // duration
        24023,  // dateTime
        24024,  // time
        24022,  // date
        24025,  // gYearMonth
        24026,  // gYear
        24029,  // gMonth
        24027,  // gMonthDay
        24028,  // gDay
        24030,  // hexBinary
        24031,  // base64Binary
        24032,  // anyURI
        24033,  // QName
        24034   // NOTATION
    };
}
