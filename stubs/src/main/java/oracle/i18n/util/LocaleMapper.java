/*
 * Stand-in for the maker's character-set library mapper (oracle.i18n.util.LocaleMapper), which
 * no registry serves. Written from the project's caller: maps a character-set name of the given
 * kind to the Java charset name, or null when it knows none.
 */
package oracle.i18n.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class LocaleMapper {
    /** A name as IANA registers it (UTF-8, ISO-8859-1, Shift_JIS, ...). */
    public static final int IANA = 1;
    /** A database character-set name (AL32UTF8, WE8ISO8859P1, ...). */
    public static final int ORACLE = 2;

    private static final Map<String, String> dbNames = new HashMap<>();
    static {
        String[] pairs = {
            "AL32UTF8", "UTF-8", "UTF8", "UTF-8", "AL16UTF16", "UTF-16BE", "AL16UTF16LE", "UTF-16LE",
            "US7ASCII", "US-ASCII", "WE8ISO8859P1", "ISO-8859-1", "WE8ISO8859P15", "ISO-8859-15",
            "EE8ISO8859P2", "ISO-8859-2", "CL8ISO8859P5", "ISO-8859-5", "AR8ISO8859P6", "ISO-8859-6",
            "EL8ISO8859P7", "ISO-8859-7", "IW8ISO8859P8", "ISO-8859-8", "WE8MSWIN1252", "windows-1252",
            "EE8MSWIN1250", "windows-1250", "CL8MSWIN1251", "windows-1251", "JA16SJIS", "Shift_JIS",
            "JA16EUC", "EUC-JP", "ZHS16GBK", "GBK", "ZHT16BIG5", "Big5", "KO16KSC5601", "EUC-KR",
        };
        for (int i = 0; i < pairs.length; i += 2)
            dbNames.put(pairs[i], pairs[i + 1]);
    }

    public static String getJavaCharacterSet(int kind, String name) {
        if (name == null)
            return null;
        if (kind == ORACLE)
            return dbNames.get(name.toUpperCase());
        try {
            return Charset.isSupported(name) ? Charset.forName(name).name() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
