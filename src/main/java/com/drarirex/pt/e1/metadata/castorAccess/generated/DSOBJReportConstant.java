package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJReportConstant.
 * 
 */
public class DSOBJReportConstant implements java.io.Serializable {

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
     * Field idConstant.
     */
    private long idConstant;

    /**
     * Field _hasidConstant.
     */
    private boolean _hasidConstant;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJReportConstant() {
        // Both ids start at zero with their presence flags false, so a zero id is not written
        // until a setter runs.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteIdConstant.
     */
    public void deleteIdConstant() {
        // Clears only the flag; the old id stays in the field and getIdConstant still returns it.
        this._hasidConstant = false;
    }

    /**
     * Method deleteIdSection.
     */
    public void deleteIdSection() {
        this._hasidSection = false;
    }

    /**
     * Returns the value of field 'idConstant'.
     * 
     * @return the value of field 'IdConstant'.
     */
    public long getIdConstant() {
        // Returns zero or a stale value when hasIdConstant is false, so check the flag first.
        return this.idConstant;
    }

    /**
     * Returns the value of field 'idSection'.
     * 
     * @return the value of field 'IdSection'.
     */
    public long getIdSection() {
        // Means nothing on its own; hasIdSection tells whether the value was ever set.
        return this.idSection;
    }

    /**
     * Method hasIdConstant.
     * 
     * @return true if at least one IdConstant has been added
     */
    public boolean hasIdConstant() {
        // The flag, not the value, tells an unset id apart from an explicit zero.
        return this._hasidConstant;
    }

    /**
     * Method hasIdSection.
     * 
     * @return true if at least one IdSection has been added
     */
    public boolean hasIdSection() {
        return this._hasidSection;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Hides the reason for a schema failure; call validate directly to get the message.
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
        // Fields whose presence flag is false are treated as absent when written.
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
     * Sets the value of field 'idConstant'.
     * 
     * @param idConstant
     *            the value of field 'idConstant'.
     */
    public void setIdConstant(final long idConstant) {
        // Every setter sets its flag too, so even zero counts as present.
        this.idConstant = idConstant;
        this._hasidConstant = true;
    }

    /**
     * Sets the value of field 'idSection'.
     * 
     * @param idSection
     *            the value of field 'idSection'.
     */
    public void setIdSection(final long idSection) {
        this.idSection = idSection;
        this._hasidSection = true;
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
     * @return the unmarshaled DSOBJReportConstant
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportConstant unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // Optional ids missing from the input leave their flags false on the new object.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportConstant) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportConstant.class,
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
        // Checks against the schema rules, for example required ids whose flags are still false.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
