package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Root object that holds an event spec key and an ordered list of GBRRecord entries. The order of
 * the list is the order the records are kept in.
 */
public class GBRSPEC implements java.io.Serializable {
    private java.lang.String szEventSpecKey;
    private java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord> GBRRecordList;

    public GBRSPEC() {
        super();
        // The list starts empty and not null, so a new spec can be filled with add calls straight
        // away.
        this.GBRRecordList = new java.util.ArrayList<com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord>();
    }

    /**
     * 
     * 
     * @param vGBRRecord
     */
    public void addGBRRecord(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord vGBRRecord)
            throws java.lang.IndexOutOfBoundsException {
        // Appends at the end. Null and duplicate records are accepted because the ArrayList allows
        // both.
        GBRRecordList.add(vGBRRecord);
    }

    /**
     * 
     * 
     * @param index
     * @param vGBRRecord
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addGBRRecord(
            final int index,
            final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord vGBRRecord)
            throws java.lang.IndexOutOfBoundsException {
        // The index may equal the size, which appends; an index past that throws.
        GBRRecordList.add(index, vGBRRecord);
    }

    /**
     * Method enumerateGBRRecord.
     * 
     * @return an Enumeration over all
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord
     * elements
     */
    public java.util.Enumeration<? extends com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord> enumerateGBRRecord(
    ) {
        // The enumeration reads the live list, so changing the list during enumeration can fail.
        return java.util.Collections.enumeration(GBRRecordList);
    }

    /**
     * Method getGBRRecord.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return the value of the
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord
     * at the given index
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord getGBRRecord(
            final int index)
            throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index >= GBRRecordList.size())) {
            // For an empty list the message shows the range as [0..-1].
            throw new IndexOutOfBoundsException("getGBRRecord: Index value '" + index + "' not in range [0.." + (GBRRecordList.size() - 1) + "]");
        }

        return GBRRecordList.get(index);
    }

    /**
     * Method getGBRRecord.Returns the contents of the collection
     * in an Array.
     * 
     * @return this collection as an Array
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord[] getGBRRecord(
    ) {
        com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord[] array = new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord[0];
        // The empty typed array lets toArray allocate an array of the right size. It is a new
        // array, but the records in it are shared.
        return GBRRecordList.toArray(array);
    }

    /**
     * Method getGBRRecordAsReference.Returns a reference to
     * 'GBRRecord'. No type checking is performed on any
     * modifications to the List.
     * 
     * @return a reference to the List backing this class
     */
    public java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord> getGBRRecordAsReference(
    ) {
        // This hands out the internal list itself, so changes the caller makes also change this
        // spec.
        return GBRRecordList;
    }

    /**
     * Method getGBRRecordCount.
     * 
     * @return the size of this collection
     */
    public int getGBRRecordCount(
    ) {
        return GBRRecordList.size();
    }

    /**
     * Returns the value of field 'szEventSpecKey'.
     * 
     * @return the value of field 'szEventSpecKey'.
     */
    public java.lang.String getSzEventSpecKey(
    ) {
        return this.szEventSpecKey;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        try {
            // Validation failure becomes a false result and the reason is dropped.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateGBRRecord.
     * 
     * @return an Iterator over all
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord
     * elements
     */
    public java.util.Iterator<? extends com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord> iterateGBRRecord(
    ) {
        // The iterator is live, so its remove method changes the spec's own list.
        return GBRRecordList.iterator();
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(
            final java.io.Writer out)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(
            final org.xml.shade.sax.ContentHandler handler)
            throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    public void removeAllGBRRecord(
    ) {
        // Clears the shared list instance, so any reference taken earlier sees it empty too.
        GBRRecordList.clear();
    }

    /**
     * Method removeGBRRecord.
     * 
     * @param vGBRRecord
     * @return true if the object was removed from the collection.
     */
    public boolean removeGBRRecord(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord vGBRRecord) {
        // Removes only the first equal record. GBRRecord does not override equals here, so the
        // match is by identity.
        boolean removed = GBRRecordList.remove(vGBRRecord);
        return removed;
    }

    /**
     * Method removeGBRRecordAt.
     * 
     * @param index
     * @return the element removed from the collection
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord removeGBRRecordAt(
            final int index) {
        // A bad index throws from the list itself, with no message from this class.
        java.lang.Object obj = GBRRecordList.remove(index);
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) obj;
    }

    /**
     * 
     * 
     * @param index
     * @param vGBRRecord
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setGBRRecord(
            final int index,
            final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord vGBRRecord)
            throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index >= GBRRecordList.size())) {
            // Refuses an index equal to the size, unlike add, because set can only replace an
            // existing element.
            throw new IndexOutOfBoundsException("setGBRRecord: Index value '" + index + "' not in range [0.." + (GBRRecordList.size() - 1) + "]");
        }

        GBRRecordList.set(index, vGBRRecord);
    }

    /**
     * 
     * 
     * @param vGBRRecordArray
     */
    public void setGBRRecord(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord[] vGBRRecordArray) {
        //-- copy array
        GBRRecordList.clear();

        // The list is cleared before copying. A null array throws NullPointerException after the
        // old records are already gone.
        for (int i = 0; i < vGBRRecordArray.length; i++) {
                this.GBRRecordList.add(vGBRRecordArray[i]);
        }
    }

    /**
     * Sets the value of 'GBRRecord' by copying the given List.
     * 
     * @param vGBRRecordList the List to copy.
     */
    public void setGBRRecord(
            final java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord> vGBRRecordList) {
        // copy list
        GBRRecordList.clear();

        // Passing this spec's own list ends with it empty, because it is cleared before it is
        // copied. A null list throws after the clear.
        GBRRecordList.addAll(vGBRRecordList);
    }

    /**
     * Sets the value of 'GBRRecord' by setting it to the given
     * List. No type checking is performed.
     * 
     * @param GBRRecordVector the List to set.
     */
    public void setGBRRecordAsReference(
            final java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord> GBRRecordVector) {
        // Takes over the caller's list with no copy. A null here breaks every later list method.
        this.GBRRecordList = GBRRecordVector;
    }

    /**
     * Sets the value of field 'szEventSpecKey'.
     * 
     * @param szEventSpecKey the value of field 'szEventSpecKey'.
     */
    public void setSzEventSpecKey(
            final java.lang.String szEventSpecKey) {
        this.szEventSpecKey = szEventSpecKey;
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSPEC
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSPEC unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor returns Object; the class argument fixes the root
        // type.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSPEC) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSPEC.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate(
    )
            throws org.exolab.castor.xml.ValidationException {
        // A fresh validator is used for each call.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}

//-- end of class GBRSPEC
