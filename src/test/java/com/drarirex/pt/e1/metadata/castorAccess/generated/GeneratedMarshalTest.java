/*
 * Round-trips metadata classes generated for Castor through XML text. A spec holding one variable
 * record and one report record, a structure, and an index column are marshalled, unmarshalled and
 * compared field by field. Values never set come back as defaults, and the spec is marshalled a
 * second time to show the text is stable. The spec then gets an empty record, to show that both
 * the throwing validate and the boolean isValid check the choice inside each record, and that they
 * check again once the record is filled.
 */
package com.drarirex.pt.e1.metadata.castorAccess.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import org.exolab.castor.xml.ValidationException;
import org.junit.Test;

import com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType;
import com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType;

/**
 * Marshals generated metadata objects to XML text through Castor, reads the text back, and checks
 * that validation rejects a record that holds no record kind.
 */
public class GeneratedMarshalTest {

    @Test
    public void marshalUnmarshalAndValidate() throws Exception {
        // A spec with two kinds of record: a variable and a report record.
        GBRSPEC spec = new GBRSPEC();
        spec.setSzEventSpecKey("EVSK-1");
        GBRVAR var = new GBRVAR();
        var.setSzVariableName("evt_Total");
        var.setDSOBJ(new DSOBJ());
        GBRRecord first = new GBRRecord();
        first.setGBRVAR(var);
        spec.addGBRRecord(first);
        GBRRI ri = new GBRRI();
        ri.setReportName("R0010P");
        ri.setVersionDesc("Version 1");
        // Zero is set on purpose, so hasToSectionID is true after reading back even though the
        // value equals the default. Flags are never set, so hasFlags stays false.
        ri.setToSectionID(0);
        ri.setVersionObj(new VersionObj());
        ri.addERPARAM(new ERPARAM());
        ri.addERPARAM(new ERPARAM());
        GBRRecord second = new GBRRecord();
        second.setGBRRI(ri);
        spec.addGBRRecord(second);

        String xml = marshal(spec);
        assertTrue(xml, xml.contains("<GBRVAR><szVariableName>evt_Total</szVariableName>"));
        GBRSPEC back = GBRSPEC.unmarshal(new StringReader(xml));
        assertEquals("EVSK-1", back.getSzEventSpecKey());
        assertEquals(2, back.getGBRRecordCount());
        // getChoiceValue returns whichever record kind the record holds, here the variable. It
        // comes back as an Object and must be cast.
        GBRVAR backVar = (GBRVAR) back.getGBRRecord(0).getChoiceValue();
        assertEquals("evt_Total", backVar.getSzVariableName());
        assertNotNull(backVar.getDSOBJ());
        GBRRI backRi = back.getGBRRecord(1).getGBRRI();
        assertEquals("R0010P", backRi.getReportName());
        assertEquals("Version 1", backRi.getVersionDesc());
        assertTrue(backRi.hasToSectionID());
        assertEquals(0L, backRi.getToSectionID());
        assertFalse(backRi.hasFlags());
        assertEquals(2, backRi.getERPARAMCount());
        assertNotNull(backRi.getVersionObj());
        // Marshalling the read-back spec must give the same text, so nothing is lost or reordered
        // in the round trip.
        assertEquals(xml, marshal(back));

        // A structure with its enumerated type, and an index column with its sort order.
        DSOBJStruct struct = new DSOBJStruct();
        struct.setStructObjectCollection(new StructObjectCollection());
        struct.setDSOBJ(new DSOBJ());
        // The struct type is never set, yet it marshals as TXTSUBST, so the generated class
        // supplies that value as its default.
        String structXml = marshal(struct);
        assertTrue(structXml, structXml.contains("<structType>TXTSUBST</structType>"));
        DSOBJStruct backStruct = DSOBJStruct.unmarshal(new StringReader(structXml));
        assertEquals(DSOBJStructStructTypeType.TXTSUBST, backStruct.getStructType());
        assertEquals("TXTSUBST", backStruct.getStructType().value());
        assertNotNull(backStruct.getStructObjectCollection());
        assertNotNull(backStruct.getDSOBJ());
        IndexColumn column = new IndexColumn();
        column.setColumnDataItem("AN8");
        IndexColumn backColumn = IndexColumn.unmarshal(new StringReader(marshal(column)));
        assertEquals("AN8", backColumn.getColumnDataItem());
        // The sort order is never set either, and it comes back as A.
        assertEquals(SortOrderType.A, backColumn.getSortOrder());

        // A record must hold one record kind: an empty one fails, and so does the spec holding it.
        GBRRecord empty = new GBRRecord();
        spec.addGBRRecord(empty);
        try {
            spec.validate();
            fail("a record without a record kind was accepted");
        } catch (ValidationException expected) {
            assertTrue(expected.toString(), expected.toString().contains("<GBRRecord>, at least one of these elements must appear"));
        }
        assertFalse(empty.isValid());
        // Filling the empty record with a comment makes the whole spec valid. So isValid checks
        // each record again on every call rather than keeping the earlier result.
        empty.setGBRCOMMENT(new GBRCOMMENT());
        assertTrue(spec.isValid());
    }

    /**
     * Dispatches by type because each generated class has its own marshal method. Any object that
     * is not one of the first two types is cast to IndexColumn.
     */
    private static String marshal(Object generated) throws Exception {
        StringWriter out = new StringWriter();
        if (generated instanceof GBRSPEC) {
            ((GBRSPEC) generated).marshal(out);
        } else if (generated instanceof DSOBJStruct) {
            ((DSOBJStruct) generated).marshal(out);
        } else {
            ((IndexColumn) generated).marshal(out);
        }
        return out.toString();
    }
}
