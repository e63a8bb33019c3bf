/*
 * Builds one schema of restricted simple types and checks, for each type, which literal values its
 * facets accept. It then checks compareValues on built-in types, pair by pair. Both tables are
 * read row by row, and in the facet table a '|' switches the expectation from accepted to
 * rejected.
 */
package oracle.xml.shade.parser.schema;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.shade.namespace.QName;

import org.junit.Test;
import org.xml.shade.sax.InputSource;

/** Constraining facets of derived simple types and the value order they compare by. */
public class XSDFacetTest {

    /**
     * Wraps the facets in a named restriction of base. A base without a prefix, as for money3 and
     * three, refers to a type in this same schema.
     */
    static String type(String name, String base, String facets) {
        return "<xs:simpleType name='" + name + "'><xs:restriction base='" + base + "'>" + facets
            + "</xs:restriction></xs:simpleType>";
    }

    /**
     * money3 restricts money, so it keeps fractionDigits 2 and narrows totalDigits to 3: 1.23
     * passes, while 12.34 has four digits. year2020 uses maxExclusive, so 2021-01-01 itself fails.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + type("money", "xs:decimal", "<xs:totalDigits value='4'/><xs:fractionDigits value='2'/>")
        + type("tiny", "xs:decimal", "<xs:totalDigits value='2'/>")
        + type("money3", "money", "<xs:totalDigits value='3'/>")
        + type("year2020", "xs:date", "<xs:minInclusive value='2020-01-01'/><xs:maxExclusive value='2021-01-01'/>")
        + type("after", "xs:dateTime", "<xs:minExclusive value='2020-01-01T00:00:00Z'/>")
        + type("upTo", "xs:dateTime", "<xs:maxInclusive value='2020-01-01T00:00:00Z'/>")
        + type("month", "xs:duration", "<xs:maxInclusive value='P1M'/>")
        + type("zero", "xs:double", "<xs:enumeration value='0'/>")
        + type("half", "xs:decimal", "<xs:enumeration value='0.5'/><xs:enumeration value='2'/>")
        + type("hex2", "xs:hexBinary", "<xs:length value='2'/>")
        + type("short", "xs:string", "<xs:minLength value='2'/><xs:maxLength value='3'/>")
        + type("small", "xs:positiveInteger", "<xs:maxExclusive value='100'/>")
        + "<xs:simpleType name='ints'><xs:list itemType='xs:int'/></xs:simpleType>"
        + type("three", "ints", "<xs:length value='3'/>")
        + type("ab", "xs:string", "<xs:pattern value='a+'/><xs:pattern value='b+'/>")
        + type("collapsed", "xs:string", "<xs:whiteSpace value='collapse'/>")
        + "</xs:schema>";

    /** Each row: type name, then values it accepts, "|", values it rejects. */
    static final String[][] CASES = {
        { "money", "12.34", "0012.30", "-0.01", "|", "12.345", "12345", "123.45" },
        { "tiny", "99", "0.1", "|", "0.001", "100" },
        { "money3", "1.23", "-0.5", "|", "12.34", "1.234" },
        { "year2020", "2020-01-01", "2020-02-29", "2020-12-31", "|", "2021-01-01", "2019-12-31", "2020-02-30" },
        // a dateTime without timezone within 14 hours of the bound has no order with it
        { "after", "2020-01-01T00:00:01Z", "2020-01-02T05:00:00", "|", "2020-01-01T01:00:00+02:00", "2020-01-01T05:00:00" },
        { "upTo", "2019-12-31T05:00:00", "2020-01-01T01:00:00+01:00", "|", "2020-01-01T05:00:00", "2020-01-01T00:00:00.5Z" },
        // P30D is not ordered against P1M (February), P27D is below it
        { "month", "P27D", "PT1H", "P1M", "|", "P30D", "P1Y", "P", "P1DT" },
        { "zero", "0", "-0", "0.0E0", "|", "1E-300" },
        { "half", "0.50", "+.5", "2.0", "|", "3" },
        { "hex2", "0A1f", "|", "0A1", "0A1F22" },
        { "short", "ab", "\uD83D\uDE00bc", "|", "a", "abcd" },
        { "small", "99", "|", "0", "100", "1.0" },
        { "three", "1 2 3", "|", "1 2", "1 x 3" },
        { "ab", "aa", "b", "|", "ab", "" },
        // without a validator the value is not normalized, only checked against whiteSpace
        { "collapsed", "a b", "|", " a", "a  b", "a\tb" },
    };

    /**
     * Worked rows: for money, 0012.30 is the value 12.3 with three significant digits, within
     * totalDigits 4, while 123.45 has five. For short, the surrogate pair in the second value
     * counts as one character, so that value has length 3.
     */
    @Test
    public void facetsCheckValues() throws Exception {
        XMLSchema schema = new XSDBuilder().build(new InputSource(new StringReader(XSD)));
        for (String[] row : CASES) {
            // The schema has no target namespace, so its types are looked up under the empty
            // namespace. The cast holds because every row names a simpleType.
            XSDSimpleType t = (XSDSimpleType) schema.getType("", row[0]);
            boolean expected = true;
            for (int i = 1; i < row.length; i++) {
                // Within a row the flag only ever turns from true to false, so every value after
                // the '|' must be rejected.
                if (row[i].equals("|"))
                    expected = false;
                else
                    assertEquals(row[0] + " '" + row[i] + "'", expected, accepts(t, row[i]));
            }
        }
    }

    /**
     * Any exception from validateValue counts as a rejection.
     */
    static boolean accepts(XSDSimpleType t, String value) {
        try {
            t.validateValue(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Each row: built-in type, two values, their order (-1, 0, 1, or 2 for none). */
    static final String[][] ORDER = {
        { "decimal", "00.100", "0.1", "0" }, { "decimal", "+10", "9.999", "1" },
        { "double", "NaN", "NaN", "0" }, { "double", "NaN", "1", "2" }, { "double", "-INF", "-1e308", "-1" },
        { "dateTime", "2020-01-01T12:00:00+01:00", "2020-01-01T11:00:00Z", "0" },
        { "dateTime", "2020-01-01T24:00:00Z", "2020-01-02T00:00:00Z", "0" },
        { "dateTime", "2000-01-15T12:00:00", "2000-01-16T12:00:00Z", "-1" },
        { "dateTime", "2000-01-16T12:00:00Z", "2000-01-15T12:00:00", "1" },
        { "dateTime", "2000-01-15T12:00:00", "2000-01-16T00:00:00Z", "2" },
        { "dateTime", "-0001-12-31T00:00:00Z", "0001-01-01T00:00:00Z", "-1" },
        { "date", "2020-01-01-05:00", "2020-01-01Z", "1" },
        { "time", "13:20:00-05:00", "18:20:00Z", "0" },
        { "gMonthDay", "--02-29", "--03-01", "-1" },
        { "duration", "P1Y", "P12M", "0" }, { "duration", "PT36H", "P1DT12H", "0" },
        { "duration", "P1Y", "P365D", "2" }, { "duration", "P1Y", "P367D", "-1" },
        { "duration", "P2M", "P59D", "2" }, { "duration", "-P1D", "PT1S", "-1" },
        { "hexBinary", "0a", "0A", "0" }, { "boolean", "1", "true", "0" },
    };

    /**
     * Worked rows: 12:00 at +01:00 and 11:00Z are the same instant, so they compare as 0. P1Y
     * against P365D has no order because a year may have 365 or 366 days, while P367D exceeds
     * either.
     */
    @Test
    public void valuesCompareInTheirValueSpace() throws Exception {
        for (String[] row : ORDER) {
            // Built-in types are fetched by QName in the XML Schema namespace, without any built
            // schema.
            XSDSimpleType t = XSDSimpleType.getBuiltInDatatype(
                new QName("http://www.w3.org/2001/XMLSchema", row[0]));
            assertEquals(row[0] + " " + row[1] + " vs " + row[2], Integer.parseInt(row[3]),
                t.compareValues(row[1], row[2]));
        }
    }
}
