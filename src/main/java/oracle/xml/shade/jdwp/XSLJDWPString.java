/*
 * Presents one XSL string to the debugger as an object with two fields: value, a char-array
 * reference, and length, an int. The constructor takes the sequence's string value once, getFields
 * describes both fields, and generateValues answers a request for them by field id.
 */
package oracle.xml.shade.jdwp;

import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

/**
 * Debugger view of an XSL string value, exposing its value and length fields.
 */
class XSLJDWPString implements XSLJDWPConstants
{
    /**
     * These ids must match both the Field entries in getFields and the cases in generateValues.
     */
    final static int valueID  = 1;
    final static int lengthID = 2;

    private String stringValue;
    private OXMLSequence sequence;

    XSLJDWPString (OXMLSequence seq)
    {
        sequence = seq;
        stringValue = XPathSequence.getStringValue (seq);
    }

    static Field[] getFields ()
    {
        Field[] fields = new Field[2];

        fields[0] = new Field (valueID, "value", "[C", 2);
        fields[1] = new Field (lengthID, "length", "I", 2);

        return fields;
    }

    /*
     * Returns packets that represent the values of this string's fields
     */
    XSLJDWPPacketValue[] generateValues (
        XSLJDWPObjectReference objRef, int numFields, int[] fieldIDs) 
    {
        XSLJDWPPacketValue[] values = new XSLJDWPPacketValue[numFields];

        for (int i = 0; i < numFields; i++) {
            int fieldID = fieldIDs[i];

            // An id that matches neither field leaves its entry null.
            switch (fieldID) {
                case valueID:
                    Integer intValue;
                    // A null string reports array id 0 and length 0.
                    if (stringValue == null) {
                        intValue = new Integer (0);
                    }
                    else {
                        // The array id is derived from the sequence, not from the extracted
                        // string.
                        intValue = objRef.generateUniqueCharArrayID (sequence);
                    }
                    values[i] = new XSLJDWPPacketValue (TAG_ARRAY, intValue);
                    break;

                case lengthID:
                    Integer length = new Integer (stringValue == null ? 0 : stringValue.length());
                    values[i] = new XSLJDWPPacketValue (TAG_INT, length);
                    break;
            }
        }

        return values;
    }
}
