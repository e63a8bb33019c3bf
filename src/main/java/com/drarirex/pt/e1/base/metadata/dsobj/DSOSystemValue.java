package com.drarirex.pt.e1.base.metadata.dsobj;

import com.drarirex.pt.e1.base.metadata.types.UnsignedInt;

/**
 * Metadata of a system value object: the id of the system value it stands for.
 */
public class DSOSystemValue extends DataStructObject {

    /**
     * Null until setValueID is called.
     */
    private UnsignedInt mValueID;

    public DSOSystemValue() {
        // The record type is fixed here; DSOBuilder hands out this class for SYSTEMVALUE.
        super(DataStructObjectRecordType.SYSTEMVALUE);
    }

    public UnsignedInt getValueID() {
        return mValueID;
    }

    public void setValueID(UnsignedInt valueID) {
        mValueID = valueID;
    }
}
