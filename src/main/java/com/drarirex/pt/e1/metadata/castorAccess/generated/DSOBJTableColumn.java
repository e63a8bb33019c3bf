package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJTableColumn.
 * 
 */
public class DSOBJTableColumn implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field dbref.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.Dbref dbref;

    /**
     * Field iSeq.
     */
    private int iSeq;

    /**
     * Field _hasiSeq.
     */
    private boolean _hasiSeq;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJTableColumn() {
        // dbref starts null and iSeq starts at zero with its flag false.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteISeq.
     */
    public void deleteISeq() {
        // The sequence value remains; only hasISeq becomes false.
        this._hasiSeq = false;
    }

    /**
     * Returns the value of field 'dbref'.
     * 
     * @return the value of field 'Dbref'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.Dbref getDbref() {
        // Stored by reference; null means unset.
        return this.dbref;
    }

    /**
     * Returns the value of field 'iSeq'.
     * 
     * @return the value of field 'ISeq'.
     */
    public int getISeq() {
        // An int, unlike the long ids elsewhere; check hasISeq before trusting it.
        return this.iSeq;
    }

    /**
     * Method hasISeq.
     * 
     * @return true if at least one ISeq has been added
     */
    public boolean hasISeq() {
        // Tells an explicit zero sequence from an unset one.
        return this._hasiSeq;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Returns false for a schema failure.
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
        // iSeq is treated as absent when its flag is false.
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
     * Sets the value of field 'dbref'.
     * 
     * @param dbref
     *            the value of field 'dbref'.
     */
    public void setDbref(final com.drarirex.pt.e1.metadata.castorAccess.generated.Dbref dbref) {
        // Null is accepted; whether dbref is required is checked only at validation.
        this.dbref = dbref;
    }

    /**
     * Sets the value of field 'iSeq'.
     * 
     * @param iSeq
     *            the value of field 'iSeq'.
     */
    public void setISeq(final int iSeq) {
        // Setting even zero marks iSeq present.
        this.iSeq = iSeq;
        this._hasiSeq = true;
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
     * @return the unmarshaled DSOBJTableColumn
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTableColumn unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // A missing iSeq leaves the flag false.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTableColumn) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTableColumn.class,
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
