package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Bean for one parameter entry, read and written as XML through Castor. Its three fields are plain
 * references with no presence flags, so an unset field is simply null.
 */
public class GBRParam implements java.io.Serializable {
    private com.drarirex.pt.e1.metadata.castorAccess.generated.DSItem DSItem;
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT idEVDT;
    private java.lang.String paramDesc;

    public GBRParam() {
        // No defaults are assigned, so a new instance has every field null until a setter or the
        // unmarshaller fills it.
        super();
    }

    /**
     * Returns the value of field 'DSItem'. 
     *            
     * @return the value of field 'DSItem'
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.DSItem getDSItem(
    ) {
        return this.DSItem;
    }

    /**
     * Returns the value of field 'idEVDT'. 
     *            
     * @return the value of field 'idEVDT'
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT getIdEVDT(
    ) {
        return this.idEVDT;
    }

    /**
     * Returns the value of field 'paramDesc'. 
     *            
     * @return the value of field 'paramDesc'
     */
    public java.lang.String getParamDesc(
    ) {
        return this.paramDesc;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        // Validation failure is turned into a false result, so callers get a yes or no answer
        // without handling the exception.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // The exception detail is dropped here; call validate directly to learn which
            // constraint failed.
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
        // Marshalling goes through Castor's static marshaller, which works out the element mapping
        // from this class at run time.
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
     * Sets the value of field 'DSItem'.
     * 
     * @param DSItem the value of field 'DSItem'.
     */
    public void setDSItem(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.DSItem DSItem) {
        this.DSItem = DSItem;
    }

    /**
     * Sets the value of field 'idEVDT'.
     * 
     * @param idEVDT the value of field 'idEVDT'.
     */
    public void setIdEVDT(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT idEVDT) {
        this.idEVDT = idEVDT;
    }

    /**
     * Sets the value of field 'paramDesc'.
     * 
     * @param paramDesc the value of field 'paramDesc'.
     */
    public void setParamDesc(
            final java.lang.String paramDesc) {
        this.paramDesc = paramDesc;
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
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because the Castor unmarshaller returns Object; the class argument
        // fixes the root type that is built.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam.class, reader);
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
        // A fresh validator is created on every call, so no validation state is kept between
        // calls.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}

//-- end of class GBRParam
