/*
 * Stand-in for the maker's character-set library normalizer (oracle.i18n.text.OraNormalizer),
 * which no registry serves. Written from the project's callers over java.text.Normalizer; the
 * form ids are the ones the project passes: 0 NFD, 1 NFC, 2 NFKD, 3 NFKC.
 */
package oracle.i18n.text;

import java.text.Normalizer;

public class OraNormalizer {
    private static final OraNormalizer instance = new OraNormalizer();

    public static OraNormalizer getInstance() {
        return instance;
    }

    /** Canonical composition (NFC). */
    public String compose(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    public String normalize(String s, int form) {
        if (s == null)
            return null;
        return Normalizer.normalize(s, Normalizer.Form.values()[form]);
    }
}
