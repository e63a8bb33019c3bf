package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJStruct.
 * 
 */
public class DSOBJStruct implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field structObjectCollection.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.StructObjectCollection structObjectCollection;

    /**
     * Field DSOBJ.
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ DSOBJ;

    /**
     * Field structType. Default value is TXTSUBST
     */
    private com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType structType = com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType
            .fromValue("TXTSUBST");

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJStruct() {
        // Sets the same default as the field initializer, so the type is TXTSUBST after
        // construction either way.
        super();
        // fromValue gets the constant from its string; changing this text must keep a defined
        // constant name, or the lookup fails.
        setStructType(com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType
                .fromValue("TXTSUBST"));
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Returns the value of field 'DSOBJ'.
     * 
     * @return the value of field 'DSOBJ'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ getDSOBJ() {
        // Null until set; the child object is kept by reference, not copied.
        return this.DSOBJ;
    }

    /**
     * Returns the value of field 'structObjectCollection'.
     * 
     * @return the value of field 'StructObjectCollection'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.StructObjectCollection getStructObjectCollection() {
        // May be null; the returned collection is the live instance held here.
        return this.structObjectCollection;
    }

    /**
     * Returns the value of field 'structType'.
     * 
     * @return the value of field 'StructType'.
     */
    public com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType getStructType() {
        // Never null after construction unless setStructType(null) is called later.
        return this.structType;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Turns a ValidationException into false.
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
        // The default type is written unless replaced, because it is set at construction.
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
        // Same mapping as the Writer overload, sent as SAX events.
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'DSOBJ'.
     * 
     * @param DSOBJ
     *            the value of field 'DSOBJ'.
     */
    public void setDSOBJ(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ DSOBJ) {
        // Keeps the reference, so later changes to the argument show through here.
        this.DSOBJ = DSOBJ;
    }

    /**
     * Sets the value of field 'structObjectCollection'.
     * 
     * @param structObjectCollection
     *            the value of field 'structObjectCollection'.
     */
    public void setStructObjectCollection(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.StructObjectCollection structObjectCollection) {
        // Stored by reference; null clears it.
        this.structObjectCollection = structObjectCollection;
    }

    /**
     * Sets the value of field 'structType'.
     * 
     * @param structType
     *            the value of field 'structType'.
     */
    public void setStructType(
            final com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType structType) {
        // Null is accepted and replaces the default.
        this.structType = structType;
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
     * @return the unmarshaled DSOBJStruct
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // If the input gives no type, the constructor default TXTSUBST stays.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct.class,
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
