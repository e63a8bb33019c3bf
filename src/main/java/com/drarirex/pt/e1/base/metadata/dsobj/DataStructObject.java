package com.drarirex.pt.e1.base.metadata.dsobj;

import com.drarirex.pt.e1.base.metadata.types.JdeEVDT;

/**
 * Metadata of one data-structure object: the kind of record it is and the EVDT data type of its
 * value. Each kind is a subclass, built by the DSO builder.
 */
public abstract class DataStructObject {

    /**
     * The kinds of data-structure object records.
     */
    public enum DataStructObjectRecordType {
        /** A system value such as today's date. */
        SYSTEMVALUE
    }

    /**
     * Set once by the subclass constructor and never changed.
     */
    private final DataStructObjectRecordType mRecordType;

    /**
     * Null until set; DSOBuilder leaves it for the caller to fill.
     */
    private JdeEVDT mEverestDataTypeID;

    protected DataStructObject(DataStructObjectRecordType recordType) {
        mRecordType = recordType;
    }

    public DataStructObjectRecordType getRecordType() {
        return mRecordType;
    }

    public JdeEVDT getEverestDataTypeID() {
        return mEverestDataTypeID;
    }

    public void setEverestDataTypeID(JdeEVDT everestDataTypeID) {
        mEverestDataTypeID = everestDataTypeID;
    }
}
