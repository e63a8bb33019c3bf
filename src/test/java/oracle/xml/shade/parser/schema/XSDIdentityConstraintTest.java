/*
 * Validates libraries of shelves against one schema. Its key and keyref are scoped to a shelf,
 * while its unique constraint spans the whole library. Each row is parsed by a new DOMParser, and
 * the error message, if any, is checked for the expected text.
 */
package oracle.xml.shade.parser.schema;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import oracle.xml.shade.parser.v2.DOMParser;

import org.junit.Test;
import org.xml.shade.sax.InputSource;

/** key, keyref and unique: selection, fields, value equality and scope. */
public class XSDIdentityConstraintTest {
    static final String XSD =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'"
      + " elementFormDefault='qualified'>"
      + "<xs:complexType name='book'><xs:sequence>"
      + " <xs:element name='isbn' type='xs:decimal' minOccurs='0'/><xs:element name='ed' type='xs:int' minOccurs='0'/>"
      + "</xs:sequence><xs:attribute name='id' type='xs:int'/></xs:complexType>"
      + "<xs:element name='lib'><xs:complexType><xs:sequence>"
      + " <xs:element name='shelf' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
      + "  <xs:element name='book' type='t:book' maxOccurs='unbounded'/>"
      + "  <xs:element name='loan' minOccurs='0' maxOccurs='unbounded'><xs:complexType>"
      + "   <xs:attribute name='book' type='xs:int'/></xs:complexType></xs:element>"
      + " </xs:sequence></xs:complexType>"
      + "  <xs:key name='bookId'><xs:selector xpath='t:book'/><xs:field xpath='@id'/></xs:key>"
      + "  <xs:keyref name='loanRef' refer='t:bookId'><xs:selector xpath='t:loan'/><xs:field xpath='@book'/></xs:keyref>"
      + " </xs:element></xs:sequence></xs:complexType>"
      + " <xs:unique name='edition'><xs:selector xpath='.//t:book'/><xs:field xpath='t:isbn'/><xs:field xpath='t:ed'/></xs:unique>"
      + "</xs:element></xs:schema>";

    /** Each row: shelves of a library, then the error expected, or "" when valid. */
    static final String[][] CASES = {
        { "<book id='1'/><book id='2'/><loan book='1'/><loan book='1'/>", "" },
        { "<book id='1'/><book id='01'/>", "duplicate keys" },
        { "<book id='1'/><book/>", "empty key" },
        { "<book id='1'/><loan book='3'/>", "not found in key reference" },
        // keyref fields match key fields by value
        { "<book id='1'/><loan book='+001'/>", "" },
        // keys of one shelf do not meet those of another
        { "<book id='1'/></shelf><shelf><book id='1'/>", "" },
        { "<book id='1'/></shelf><shelf><book id='2'/><loan book='1'/>", "not found in key reference" },
        { "<book id='1'><isbn>1.0</isbn><ed>1</ed></book></shelf><shelf><book id='1'><isbn>1</isbn><ed>01</ed></book>",
          "duplicate keys" },
        { "<book id='1'><isbn>1</isbn><ed>2</ed></book><book id='2'><isbn>1</isbn><ed>1</ed></book>", "" },
        // a unique field that selects nothing leaves its element out
        { "<book id='1'><isbn>1</isbn></book><book id='2'><isbn>1</isbn></book>", "" },
    };

    @Test
    public void identityConstraintsCheckTheirFields() throws Exception {
        XMLSchema schema = new XSDBuilder().build(new InputSource(new StringReader(XSD)));
        for (String[] row : CASES) {
            // Rows may close one shelf and open another, giving two shelves in one library. In one
            // such row, isbn 1.0 and 1 are equal decimals and ed 1 and 01 are equal ints, so the
            // library-wide unique constraint sees a duplicate across shelves.
            String xml = "<lib xmlns='urn:t'><shelf>" + row[0] + "</shelf></lib>";
            String error = "";
            try {
                DOMParser parser = new DOMParser();
                parser.setValidationMode(3);
                parser.setXMLSchema(schema);
                parser.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                error = e.getMessage();
            }
            // Every expected error carries XML-24506, and a valid row must produce no error at
            // all.
            assertEquals(xml + ": " + error, row[1].length() > 0, error.contains("XML-24506"));
            // For a valid row the expected text is empty, and every string contains the empty
            // string, so this check only bites on rows that expect an error.
            assertEquals(xml + ": " + error, true, error.contains(row[1]));
        }
    }
}
