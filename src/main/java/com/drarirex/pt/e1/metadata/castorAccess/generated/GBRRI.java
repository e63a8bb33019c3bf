package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Record that carries report details, with an ordered list of ERPARAM entries. Both numeric fields
 * are primitives paired with a presence flag, because a primitive cannot be null.
 */
public class GBRRI extends com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecordBase implements java.io.Serializable {
    private long toSectionID;
    /**
     * The flag stays false until setToSectionID is called, which lets an explicit zero be told
     * apart from a value that was never set.
     */
    private boolean _hastoSectionID;
    private java.lang.String versionDesc;
    private java.lang.String reportName;
    private java.lang.String tmplName;
    private long flags;
    /**
     * Same rule as above for flags: a value of 0 alone does not mean it was set, so check
     * hasFlags.
     */
    private boolean _hasflags;
    private com.drarirex.pt.e1.metadata.castorAccess.generated.VersionObj versionObj;
    private java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM> ERPARAMList;

    public GBRRI() {
        super();
        // The list starts empty and not null, so the add, count and iterate methods work on a new
        // instance without a null check.
        this.ERPARAMList = new java.util.ArrayList<com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM>();
    }

    /**
     * 
     * 
     * @param vERPARAM
     */
    public void addERPARAM(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM vERPARAM)
            throws java.lang.IndexOutOfBoundsException {
        // Appends at the end. Null and duplicate entries are accepted because the backing
        // ArrayList allows both.
        ERPARAMList.add(vERPARAM);
    }

    /**
     * 
     * 
     * @param index
     * @param vERPARAM
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addERPARAM(
            final int index,
            final com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM vERPARAM)
            throws java.lang.IndexOutOfBoundsException {
        // The index may equal the current size, which appends; anything past that makes the list
        // throw IndexOutOfBoundsException.
        ERPARAMList.add(index, vERPARAM);
    }

    public void deleteFlags(
    ) {
        // Only the flag is cleared; the old number stays in the field and getFlags still returns
        // it.
        this._hasflags= false;
    }

    public void deleteToSectionID(
    ) {
        // Only the flag is cleared, so getToSectionID keeps returning the last value that was set.
        this._hastoSectionID= false;
    }

    /**
     * Method enumerateERPARAM.
     * 
     * @return an Enumeration over all
     * com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM
     * elements
     */
    public java.util.Enumeration<? extends com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM> enumerateERPARAM(
    ) {
        // The enumeration reads the live list, so changing the list while enumerating can fail
        // part way through.
        return java.util.Collections.enumeration(ERPARAMList);
    }

    /**
     * Method getERPARAM.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return the value of the
     * com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM
     * at the given index
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM getERPARAM(
            final int index)
            throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index >= ERPARAMList.size())) {
            // For an empty list the message shows the range as [0..-1], because size minus one is
            // -1.
            throw new IndexOutOfBoundsException("getERPARAM: Index value '" + index + "' not in range [0.." + (ERPARAMList.size() - 1) + "]");
        }

        return ERPARAMList.get(index);
    }

    /**
     * Method getERPARAM.Returns the contents of the collection in
     * an Array.
     * 
     * @return this collection as an Array
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM[] getERPARAM(
    ) {
        com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM[] array = new com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM[0];
        // Passing an empty typed array lets toArray allocate one of the right size. The result is
        // a separate array, though the elements are shared.
        return ERPARAMList.toArray(array);
    }

    /**
     * Method getERPARAMAsReference.Returns a reference to
     * 'ERPARAM'. No type checking is performed on any modifications
     * to the List.
     * 
     * @return a reference to the List backing this class
     */
    public java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM> getERPARAMAsReference(
    ) {
        // This hands out the internal list itself, so changes the caller makes show up in this
        // object.
        return ERPARAMList;
    }

    /**
     * Method getERPARAMCount.
     * 
     * @return the size of this collection
     */
    public int getERPARAMCount(
    ) {
        return ERPARAMList.size();
    }

    /**
     * Returns the value of field 'flags'.
     * 
     * @return the value of field 'flags'.
     */
    public long getFlags(
    ) {
        // Returns 0 when nothing was set; use hasFlags to tell that apart from a real 0.
        return this.flags;
    }

    /**
     * Returns the value of field 'reportName'.
     * 
     * @return the value of field 'reportName'.
     */
    public java.lang.String getReportName(
    ) {
        return this.reportName;
    }

    /**
     * Returns the value of field 'tmplName'.
     * 
     * @return the value of field 'tmplName'.
     */
    public java.lang.String getTmplName(
    ) {
        return this.tmplName;
    }

    /**
     * Returns the value of field 'toSectionID'.
     * 
     * @return the value of field 'toSectionID'.
     */
    public long getToSectionID(
    ) {
        // Returns 0 when nothing was set; use hasToSectionID to check.
        return this.toSectionID;
    }

    /**
     * Returns the value of field 'versionDesc'.
     * 
     * @return the value of field 'versionDesc'.
     */
    public java.lang.String getVersionDesc(
    ) {
        return this.versionDesc;
    }

    /**
     * Returns the value of field 'versionObj'.
     * 
     * @return the value of field 'versionObj'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.VersionObj getVersionObj(
    ) {
        return this.versionObj;
    }

    /**
     * Method hasFlags.
     * 
     * @return true if Flags has been set
     */
    public boolean hasFlags(
    ) {
        return this._hasflags;
    }

    /**
     * Method hasToSectionID.
     * 
     * @return true if ToSectionID has been set
     */
    public boolean hasToSectionID(
    ) {
        return this._hastoSectionID;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    @Override
    public boolean isValid(
    ) {
        try {
            // Validation failure becomes a false result, and the reason is dropped.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateERPARAM.
     * 
     * @return an Iterator over all
     * com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM
     * elements
     */
    public java.util.Iterator<? extends com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM> iterateERPARAM(
    ) {
        // The iterator is live, so its remove method changes this object's list.
        return ERPARAMList.iterator();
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

    public void removeAllERPARAM(
    ) {
        // Empties the same list instance, so any reference taken from getERPARAMAsReference sees
        // it empty too.
        ERPARAMList.clear();
    }

    /**
     * Method removeERPARAM.
     * 
     * @param vERPARAM
     * @return true if the object was removed from the collection.
     */
    public boolean removeERPARAM(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM vERPARAM) {
        // Removes only the first element that is equal to the argument and reports whether one was
        // found.
        boolean removed = ERPARAMList.remove(vERPARAM);
        return removed;
    }

    /**
     * Method removeERPARAMAt.
     * 
     * @param index
     * @return the element removed from the collection
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM removeERPARAMAt(
            final int index) {
        // Throws IndexOutOfBoundsException for a bad index; there is no check of its own here,
        // unlike getERPARAM.
        java.lang.Object obj = ERPARAMList.remove(index);
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM) obj;
    }

    /**
     * 
     * 
     * @param index
     * @param vERPARAM
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setERPARAM(
            final int index,
            final com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM vERPARAM)
            throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index >= ERPARAMList.size())) {
            // Checks the index before the list does so the message names this method; an index
            // equal to the size is refused here, unlike in add.
            throw new IndexOutOfBoundsException("setERPARAM: Index value '" + index + "' not in range [0.." + (ERPARAMList.size() - 1) + "]");
        }

        ERPARAMList.set(index, vERPARAM);
    }

    /**
     * 
     * 
     * @param vERPARAMArray
     */
    public void setERPARAM(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM[] vERPARAMArray) {
        //-- copy array
        ERPARAMList.clear();

        // Clearing first means the array replaces the contents instead of adding to them. A null
        // array throws NullPointerException after the list has already been cleared.
        for (int i = 0; i < vERPARAMArray.length; i++) {
                this.ERPARAMList.add(vERPARAMArray[i]);
        }
    }

    /**
     * Sets the value of 'ERPARAM' by copying the given List.
     * 
     * @param vERPARAMList the List to copy.
     */
    public void setERPARAM(
            final java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM> vERPARAMList) {
        // copy list
        ERPARAMList.clear();

        // A null list throws NullPointerException after the clear, so the old contents are already
        // lost. Passing getERPARAMAsReference's own list empties it, since it is cleared before it
        // is copied.
        ERPARAMList.addAll(vERPARAMList);
    }

    /**
     * Sets the value of 'ERPARAM' by setting it to the given
     * List. No type checking is performed.
     * 
     * @param ERPARAMVector the List to set.
     */
    public void setERPARAMAsReference(
            final java.util.List<com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM> ERPARAMVector) {
        // Takes over the caller's list with no copy. A null here makes every later list method
        // throw NullPointerException.
        this.ERPARAMList = ERPARAMVector;
    }

    /**
     * Sets the value of field 'flags'.
     * 
     * @param flags the value of field 'flags'.
     */
    public void setFlags(
            final long flags) {
        this.flags = flags;
        // Marks the value as present so hasFlags returns true even when the value is 0.
        this._hasflags = true;
    }

    /**
     * Sets the value of field 'reportName'.
     * 
     * @param reportName the value of field 'reportName'.
     */
    public void setReportName(
            final java.lang.String reportName) {
        this.reportName = reportName;
    }

    /**
     * Sets the value of field 'tmplName'.
     * 
     * @param tmplName the value of field 'tmplName'.
     */
    public void setTmplName(
            final java.lang.String tmplName) {
        this.tmplName = tmplName;
    }

    /**
     * Sets the value of field 'toSectionID'.
     * 
     * @param toSectionID the value of field 'toSectionID'.
     */
    public void setToSectionID(
            final long toSectionID) {
        this.toSectionID = toSectionID;
        // Marks the value as present so hasToSectionID returns true even when the value is 0.
        this._hastoSectionID = true;
    }

    /**
     * Sets the value of field 'versionDesc'.
     * 
     * @param versionDesc the value of field 'versionDesc'.
     */
    public void setVersionDesc(
            final java.lang.String versionDesc) {
        this.versionDesc = versionDesc;
    }

    /**
     * Sets the value of field 'versionObj'.
     * 
     * @param versionObj the value of field 'versionObj'.
     */
    public void setVersionObj(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.VersionObj versionObj) {
        this.versionObj = versionObj;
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
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor returns Object; the class argument picks the root
        // type.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    @Override
    public void validate(
    )
            throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}

//-- end of class GBRRI
