package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * One kind of record (GBRRecord's GBREndWhile choice), like the other record kinds built on
 * GBRRecordBase. The given classes name no fields of it, so it holds none; Castor writes it as an
 * empty element.
 */
public class GBREndWhile extends com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecordBase implements java.io.Serializable {

    /**
     * Castor's Unmarshaller creates instances through this public no-argument constructor, so it
     * must stay public and parameterless for unmarshal to work.
     */
    public GBREndWhile() {
        super();
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    @Override
    public boolean isValid(
    ) {
        // Only ValidationException is caught, so a runtime exception thrown during validation
        // still propagates to the caller.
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
        // This method does not close the writer itself; the caller opens it and closes it.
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
        // The handler must be of the shaded org.xml.shade.sax type, so a plain
        // org.xml.sax.ContentHandler will not compile here. This overload also declares
        // IOException, which the Writer overload does not.
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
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
     * com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile unmarshal(
            final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor returns Object.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile.class, reader);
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
        // Any ValidationException from the validator passes straight to the caller; isValid is the
        // variant that returns false instead.
        validator.validate(this);
    }

}

//-- end of class GBREndWhile
