package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJSpecialValue.
 * 
 */
public class DSOBJSpecialValue implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field data.
     */
    private String data;

    /**
     * Field nType.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJSpecialValueNTypeType nType;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJSpecialValue() {
        // Both fields start null and have no presence flags; null stands for unset.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Returns the value of field 'data'.
     * 
     * @return the value of field 'Data'.
     */
    public String getData() {
        // May be null when not set; there is no has-method for this field.
        return this.data;
    }

    /**
     * Returns the value of field 'nType'.
     * 
     * @return the value of field 'NType'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJSpecialValueNTypeType getNType() {
        // Null until set; an enumerated type means only its defined constants can be stored.
        return this.nType;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // A schema failure, for example a required field left null, gives false here.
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
        // Null fields are treated as absent when marshaled, or fail validation if required.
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
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'data'.
     * 
     * @param data
     *            the value of field 'data'.
     */
    public void setData(final String data) {
        // Stored by reference as given; null is accepted and means unset.
        this.data = data;
    }

    /**
     * Sets the value of field 'nType'.
     * 
     * @param nType
     *            the value of field 'nType'.
     */
    public void setNType(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJSpecialValueNTypeType nType) {
        // Null is accepted here; whether it is allowed is checked only at validation.
        this.nType = nType;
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
     * @return the unmarshaled DSOBJSpecialValue
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSpecialValue unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // Elements missing from the input leave their fields null.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSpecialValue) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSpecialValue.class,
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
