package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Abstract base of the record kinds that a GBRRecord holds (GBRRI, GBRSLBF, GBRVAR and the others).
 * It holds no fields of its own; being abstract it has no marshal or unmarshal methods, only the
 * validity checks that every record kind overrides.
 */
public abstract class GBRRecordBase implements java.io.Serializable {

    /**
     * Because the class is abstract, this constructor runs only through a subclass constructor's
     * super() call.
     */
    public GBRRecordBase() {
        super();
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        // This call dispatches to the subclass's validate override, so each record kind decides
        // its own result here.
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
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate(
    )
            throws org.exolab.castor.xml.ValidationException {
        // Castor validates the runtime class, so a subclass's own fields are checked too.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}

//-- end of class GBRRecordBase
