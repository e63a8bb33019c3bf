package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Type to define a Select Line Block Function (SLBF).
 *            
 *            
 */
public class GBRSLBF extends com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecordBase implements java.io.Serializable {
    /**
     * Function type is stored as a primitive short with a presence flag, so an unset value is
     * never confused with an explicit 0.
     */
    private java.lang.String summary_text;
    private short eFuncType;
    /**
     * The flag stays false until setEFuncType runs, and it is cleared again by deleteEFuncType.
     */
    private boolean _haseFuncType;
    private com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJCollection DSOBJCollection;

    public GBRSLBF() {
        super();
    }

    public void deleteEFuncType(
    ) {
        // Only the flag is cleared; getEFuncType still returns the old short.
        this._haseFuncType= false;
    }

    /**
     * Returns the value of field 'DSOBJCollection'. 
     *         
     * 
     * @return the value of field 'DSOBJCollection'
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJCollection getDSOBJCollection(
    ) {
        return this.DSOBJCollection;
    }

    /**
     * Returns the value of field 'eFuncType'. The field
     * 'eFuncType' has the following description: Function Type.
     *         
     * 
     * @return the value of field 'eFuncType'
     */
    public short getEFuncType(
    ) {
        // Returns 0 when nothing was set; check hasEFuncType to know whether the value is real.
        return this.eFuncType;
    }

    /**
     * Returns the value of field 'summary_text'. The field
     * 'summary_text' has the following description: Summary Text
     * for the Select Line Block Function
     *         
     * 
     * @return the value of field 'summary_text'
     */
    public java.lang.String getSummary_text(
    ) {
        return this.summary_text;
    }

    /**
     * Method hasEFuncType.
     * 
     * @return true if EFuncType has been set
     */
    public boolean hasEFuncType(
    ) {
        return this._haseFuncType;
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
        // Marshalling is left to Castor, which decides from the mapping and the presence flag how
        // eFuncType is written.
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
     * Sets the value of field 'DSOBJCollection'. 
     *         
     * 
     * @param DSOBJCollection the value of field 'DSOBJCollection'.
     */
    public void setDSOBJCollection(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJCollection DSOBJCollection) {
        this.DSOBJCollection = DSOBJCollection;
    }

    /**
     * Sets the value of field 'eFuncType'. The field 'eFuncType'
     * has the following description: Function Type.
     *         
     * 
     * @param eFuncType the value of field 'eFuncType'.
     */
    public void setEFuncType(
            final short eFuncType) {
        this.eFuncType = eFuncType;
        // Setting any value, 0 included, marks the field as present.
        this._haseFuncType = true;
    }

    /**
     * Sets the value of field 'summary_text'. The field
     * 'summary_text' has the following description: Summary Text
     * for the Select Line Block Function
     *         
     * 
     * @param summary_text the value of field 'summary_text'.
     */
    public void setSummary_text(
            final java.lang.String summary_text) {
        this.summary_text = summary_text;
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
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor returns Object.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF.class, reader);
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

//-- end of class GBRSLBF
