package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJSystemVariable.
 * 
 */
public class DSOBJSystemVariable implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field idEVDT.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT idEVDT;

    /**
     * Field idVariable.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.SystemVariableIDs idVariable;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJSystemVariable() {
        // Both fields are enumerated references that start null; there are no presence flags.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Returns the value of field 'idEVDT'.
     * 
     * @return the value of field 'IdEVDT'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT getIdEVDT() {
        // Null until set.
        return this.idEVDT;
    }

    /**
     * Returns the value of field 'idVariable'.
     * 
     * @return the value of field 'IdVariable'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.SystemVariableIDs getIdVariable() {
        // An enumerated type, so only its defined constants can be stored, or null.
        return this.idVariable;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Reports a schema failure as false without giving the reason.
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
        // Null fields are treated as absent, or fail validation if required.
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
        // Same mapping as the Writer overload.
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
        // Null is accepted here and checked only at validation.
        this.idEVDT = idEVDT;
    }

    /**
     * Sets the value of field 'idVariable'.
     * 
     * @param idVariable
     *            the value of field 'idVariable'.
     */
    public void setIdVariable(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.types.SystemVariableIDs idVariable) {
        // Null is accepted and clears the variable.
        this.idVariable = idVariable;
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
     * @return the unmarshaled DSOBJSystemVariable
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSystemVariable unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // The cast matches the class passed to Castor.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSystemVariable) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJSystemVariable.class,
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
        // Fresh Validator per call.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
