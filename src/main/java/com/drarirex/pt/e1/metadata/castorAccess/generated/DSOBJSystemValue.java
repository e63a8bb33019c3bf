package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJSystemValue.
 * 
 */
public class DSOBJSystemValue implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field idValue.
     */
    private long idValue;

    /**
     * Field _hasidValue.
     */
    private boolean _hasidValue;

    /**
     * Field idEVDT.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT idEVDT;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJSystemValue() {
        // idValue starts unset with its flag false; idEVDT starts null.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteIdValue.
     */
    public void deleteIdValue() {
        // Only the flag is cleared; the getter still returns the old number.
        this._hasidValue = false;
    }

    /**
     * Returns the value of field 'idEVDT'.
     * 
     * @return the value of field 'IdEVDT'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT getIdEVDT() {
        // Null means unset; unlike idValue, this field has no flag.
        return this.idEVDT;
    }

    /**
     * Returns the value of field 'idValue'.
     * 
     * @return the value of field 'IdValue'.
     */
    public long getIdValue() {
        // Check hasIdValue first, because zero cannot be told apart from unset here.
        return this.idValue;
    }

    /**
     * Method hasIdValue.
     * 
     * @return true if at least one IdValue has been added
     */
    public boolean hasIdValue() {
        // Presence flag for the primitive idValue field.
        return this._hasidValue;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Returns false on a schema failure and drops the message.
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * 
     * 
     * @param out
     * @throws MarshalException
     *             if object is null or if any SAXException is thrown during
     *             marshaling
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     */
    public void marshal(java.io.Writer out) throws MarshalException, ValidationException {
        // idValue is treated as absent when its flag is false.
        Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException
     *             if an IOException occurs during marshaling
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     * @throws MarshalException
     *             if object is null or if any SAXException is thrown during
     *             marshaling
     */
    public void marshal(org.xml.shade.sax.ContentHandler handler) throws java.io.IOException,
            MarshalException, ValidationException {
        // SAX form of the same output.
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'idEVDT'.
     * 
     * @param idEVDT
     *            the value of field 'idEVDT'.
     */
    public void setIdEVDT(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT idEVDT) {
        // Null is accepted and means unset.
        this.idEVDT = idEVDT;
    }

    /**
     * Sets the value of field 'idValue'.
     * 
     * @param idValue
     *            the value of field 'idValue'.
     */
    public void setIdValue(final long idValue) {
        // Marks the id present, even when it is zero.
        this.idValue = idValue;
        this._hasidValue = true;
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws MarshalException
     *             if object is null or if any SAXException is thrown during
     *             marshaling
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     * @return the unmarshaled DSOBJSystemValue
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSystemValue unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // Leaves the flag false when idValue is missing from the input.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSystemValue) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSystemValue.class,
                        reader);
    }

    /**
     * 
     * 
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     */
    public void validate() throws ValidationException {
        // A new Validator per call.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
