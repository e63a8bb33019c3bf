package com.drarirex.pt.e1.base.metadata.factory.dsobj;

import com.drarirex.pt.e1.base.metadata.dsobj.DSOSystemValue;
import com.drarirex.pt.e1.base.metadata.dsobj.DataStructObject;
import com.drarirex.pt.e1.base.metadata.dsobj.DataStructObject.DataStructObjectRecordType;

/**
 * Builds empty data-structure object metadata of a given record type, for the caller to fill.
 */
public class DSOBuilder {

    /**
     * Returns a new, empty object of the record type.
     *
     * @throws IllegalArgumentException if the record type is null or has no metadata class
     */
    public DataStructObject buildDSO(DataStructObjectRecordType recordType) {
        // Only SYSTEMVALUE has a class; a null record type fails this comparison and reaches the
        // exception. A new record type needs a branch here.
        if (recordType == DataStructObjectRecordType.SYSTEMVALUE) {
            return new DSOSystemValue();
        }
        throw new IllegalArgumentException("no data structure object for record type: " +
                                           recordType);
    }
}
