package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Defines a variable.
 *            
 *            
 */
public class GBRVAR extends com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecordBase implements java.io.Serializable {
    /**
     * Both fields are plain references, so unset means null; there are no presence flags.
     */
    private java.lang.String szVariableName;
    private com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ DSOBJ;

    public GBRVAR() {
        // No defaults are assigned, so the name and DSOBJ start as null.
        super();
    }

    /**
     * Returns the value of field 'DSOBJ'.
     * 
     * @return the value of field 'DSOBJ'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ getDSOBJ(
    ) {
        return this.DSOBJ;
    }

    /**
     * Returns the value of field 'szVariableName'.
     * 
     * @return the value of field 'szVariableName'.
     */
    public java.lang.String getSzVariableName(
    ) {
        return this.szVariableName;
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
        // Marshalling is left to Castor, which works out the mapping at run time.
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
     * Sets the value of field 'DSOBJ'.
     * 
     * @param DSOBJ the value of field 'DSOBJ'.
     */
    public void setDSOBJ(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ DSOBJ) {
        // Stores the reference as given, so later changes made through that object show up here.
        this.DSOBJ = DSOBJ;
    }

    /**
     * Sets the value of field 'szVariableName'.
     * 
     * @param szVariableName the value of field 'szVariableName'.
     */
    public void setSzVariableName(
            final java.lang.String szVariableName) {
        // Null is accepted; whether that is valid is decided by validate.
        this.szVariableName = szVariableName;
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
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor returns Object.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR.class, reader);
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
        // A fresh validator is used for each call.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}

//-- end of class GBRVAR
