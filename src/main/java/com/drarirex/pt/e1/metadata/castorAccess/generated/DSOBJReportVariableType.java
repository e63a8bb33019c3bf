package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJReportVariableType.
 * 
 */
public class DSOBJReportVariableType implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field idSection.
     */
    private long idSection;

    /**
     * Field _hasidSection.
     */
    private boolean _hasidSection;

    /**
     * Field idVariable.
     */
    private long idVariable;

    /**
     * Field _hasidVariable.
     */
    private boolean _hasidVariable;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJReportVariableType() {
        // Base type for the report variable subclasses; both ids start unset.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteIdSection.
     */
    public void deleteIdSection() {
        // Leaves idSection in place; only presence is cleared, so the getter can return a stale
        // number.
        this._hasidSection = false;
    }

    /**
     * Method deleteIdVariable.
     */
    public void deleteIdVariable() {
        // Same as deleteIdSection: the value stays and only the flag resets.
        this._hasidVariable = false;
    }

    /**
     * Returns the value of field 'idSection'.
     * 
     * @return the value of field 'IdSection'.
     */
    public long getIdSection() {
        // Zero can mean either unset or explicit zero; check hasIdSection to tell which.
        return this.idSection;
    }

    /**
     * Returns the value of field 'idVariable'.
     * 
     * @return the value of field 'IdVariable'.
     */
    public long getIdVariable() {
        // Meaningful only while hasIdVariable is true.
        return this.idVariable;
    }

    /**
     * Method hasIdSection.
     * 
     * @return true if at least one IdSection has been added
     */
    public boolean hasIdSection() {
        // Separate flags let a long id, where zero is valid, be marked as optional.
        return this._hasidSection;
    }

    /**
     * Method hasIdVariable.
     * 
     * @return true if at least one IdVariable has been added
     */
    public boolean hasIdVariable() {
        return this._hasidVariable;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Subclasses override this with the same behaviour.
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
        // Ids with false flags are treated as absent in the output.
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
     * Sets the value of field 'idSection'.
     * 
     * @param idSection
     *            the value of field 'idSection'.
     */
    public void setIdSection(final long idSection) {
        // The setter is the only place a flag is set to true, so an explicit zero still counts as
        // present.
        this.idSection = idSection;
        this._hasidSection = true;
    }

    /**
     * Sets the value of field 'idVariable'.
     * 
     * @param idVariable
     *            the value of field 'idVariable'.
     */
    public void setIdVariable(final long idVariable) {
        // Writing the value and then the flag keeps the two in step.
        this.idVariable = idVariable;
        this._hasidVariable = true;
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
     * @return the unmarshaled DSOBJReportVariableType
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariableType unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // Reads this base type; to get a subclass, call that subclass's own unmarshal.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariableType) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariableType.class,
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
        // Subclasses override this, each making its own fresh Validator.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
