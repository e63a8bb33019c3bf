package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Names one index column and its sort order. The order starts out as the "A" value of
 * SortOrderType, not as null.
 */
public class IndexColumn implements java.io.Serializable {
    private java.lang.String columnDataItem;
    /**
     * The field initializer and the constructor both set "A", so a new instance always starts with
     * that order.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType sortOrder = com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType.fromValue("A");

    public IndexColumn() {
        super();
        // This repeats the field initializer through the setter. Removing either one still leaves
        // "A" in place.
        setSortOrder(com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType.fromValue("A"));
    }

    /**
     * Returns the value of field 'columnDataItem'.
     * 
     * @return the value of field 'columnDataItem'.
     */
    public java.lang.String getColumnDataItem(
    ) {
        return this.columnDataItem;
    }

    /**
     * Returns the value of field 'sortOrder'.
     * 
     * @return the value of field 'sortOrder'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType getSortOrder(
    ) {
        // Not null on a new object, but setSortOrder(null) can make it null later.
        return this.sortOrder;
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
        // Marshalling is left to Castor, so the default order is written too unless the mapping
        // leaves it out.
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

    /**
     * Sets the value of field 'columnDataItem'.
     * 
     * @param columnDataItem the value of field 'columnDataItem'.
     */
    public void setColumnDataItem(
            final java.lang.String columnDataItem) {
        this.columnDataItem = columnDataItem;
    }

    /**
     * Sets the value of field 'sortOrder'.
     * 
     * @param sortOrder the value of field 'sortOrder'.
     */
    public void setSortOrder(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType sortOrder) {
        // Null is accepted, and it replaces the "A" default.
        this.sortOrder = sortOrder;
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
     * com.drarirex.pt.e1.metadata.castorAccess.generated.IndexColumn
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.IndexColumn unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor returns Object.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.IndexColumn) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.IndexColumn.class, reader);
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

//-- end of class IndexColumn
