/*
 * Stand-in for the maker's character-set library collator (oracle.i18n.text.OraCollator), which
 * no registry serves. Written from the project's callers over java.text: "BINARY" compares
 * code points; any other name is taken as a locale tag for a java.text.Collator.
 */
package oracle.i18n.text;

import java.text.Collator;
import java.util.Locale;

public class OraCollator {
    private final Collator collator;

    private OraCollator(Collator collator) {
        this.collator = collator;
    }

    /** The collator of that name; the character set does not change Java's comparison. */
    public static OraCollator getInstance(String name, String charset) {
        if (name == null || name.equalsIgnoreCase("BINARY"))
            return new OraCollator(null);
        Collator c = Collator.getInstance(Locale.forLanguageTag(name.replace('_', '-')));
        c.setStrength(Collator.TERTIARY);
        return new OraCollator(c);
    }

    public int compare(String s1, String s2) {
        if (collator != null)
            return collator.compare(s1, s2);
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            int c1 = s1.codePointAt(i), c2 = s2.codePointAt(j);
            if (c1 != c2)
                return c1 < c2 ? -1 : 1;
            i += Character.charCount(c1);
            j += Character.charCount(c2);
        }
        return Integer.compare(s1.length() - i, s2.length() - j);
    }

    /**
     * The first place where pattern matches in source under this collation: {start, end}, or
     * {-1, -1} when it does not occur.
     */
    public int[] matchFirst(String source, String pattern) {
        if (collator == null) {
            int at = source.indexOf(pattern);
            return at < 0 ? new int[] {-1, -1} : new int[] {at, at + pattern.length()};
        }
        for (int start = 0; start <= source.length(); start++)
            for (int end = start; end <= source.length(); end++)
                if (collator.compare(source.substring(start, end), pattern) == 0)
                    return new int[] {start, end};
        return new int[] {-1, -1};
    }
}
