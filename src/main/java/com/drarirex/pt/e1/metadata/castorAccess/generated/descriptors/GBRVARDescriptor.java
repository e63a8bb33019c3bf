package com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors;

/**
 * Castor class descriptor of GBRVAR: its element name is "GBRVAR" and its fields are written as
 * child elements named after them, in this order; the fields of GBRRecordBase come first. Castor
 * finds it by its name (the class name plus Descriptor, in the descriptors package) when GBRVAR is
 * marshaled, unmarshaled or validated.
 */
public class GBRVARDescriptor extends com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors.GBRRecordBaseDescriptor {

    /**
     * Field _elementDefinition.
     */
    private boolean _elementDefinition;

    /**
     * Field _nsPrefix.
     */
    private java.lang.String _nsPrefix;

    /**
     * Field _nsURI.
     */
    private java.lang.String _nsURI;

    /**
     * Field _xmlName.
     */
    private java.lang.String _xmlName;

    /**
     * Field _identity.
     */
    private org.exolab.castor.xml.XMLFieldDescriptor _identity;

    public GBRVARDescriptor() {
        super();
        // This links GBRRecordBaseDescriptor as the parent without copying its field descriptors
        // into this one, so the base fields are resolved through it and come before
        // szVariableName.
        setExtendsWithoutFlatten(new com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors.GBRRecordBaseDescriptor());
        _xmlName = "GBRVAR";
        _elementDefinition = true;

        //-- set grouping compositor
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.mapping.FieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        //-- initialize element descriptors

        //-- szVariableName
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "szVariableName", "szVariableName", org.exolab.castor.xml.NodeType.Element);
        // String values cannot be changed after creation, so the parsed value is passed whole to
        // setValue, and newInstance therefore returns null.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR) object;
                return target.getSzVariableName();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR) object;
                    target.setSzVariableName((java.lang.String) value);
                } catch (java.lang.Exception ex) {
                    // Any failure, including a value of the wrong type, becomes
                    // IllegalStateException carrying only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        desc.setSchemaType("string");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // szVariableName is expected after the base fields and before DSOBJ; reordering these
        // calls changes which XML is accepted.
        addSequenceElement(desc);

        //-- validation code for: szVariableName
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.StringValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.StringValidator();
            fieldValidator.setValidator(typeValidator);
            // Whitespace in the variable name is kept, and the name is validated as written.
            typeValidator.setWhiteSpace("preserve");
        }
        desc.setValidator(fieldValidator);

        //-- DSOBJ
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ.class, "DSOBJ", "DSOBJ", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR) object;
                return target.getDSOBJ();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR) object;
                    // The field holds one object, so a second DSOBJ element would replace the
                    // first.
                    target.setDSOBJ((com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // A new empty DSOBJ is created for the element and filled from its children before
                // setValue stores it.
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ();
            }
        };
        desc.setSchemaType("DSOBJ");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: DSOBJ
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // No occurrence bounds or type validator are set for DSOBJ, so only the FieldValidator
        // defaults apply.
        desc.setValidator(fieldValidator);

    }

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    @Override()
    public org.exolab.castor.mapping.AccessMode getAccessMode(
    ) {
        // No access mode is declared, so the library default applies.
        return null;
    }

    /**
     * Method getIdentity.
     * 
     * @return the identity field, null if this class has no
     * identity.
     */
    @Override()
    public org.exolab.castor.mapping.FieldDescriptor getIdentity(
    ) {
        // _identity is never assigned, so this always returns null.
        return _identity;
    }

    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this descriptor.
     */
    @Override()
    public java.lang.Class getJavaClass(
    ) {
        return com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpacePrefix(
    ) {
        // _nsPrefix is never assigned, and neither is _nsURI below, so GBRVAR has no namespace
        // prefix and no namespace URI.
        return _nsPrefix;
    }

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpaceURI(
    ) {
        return _nsURI;
    }

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    @Override()
    public org.exolab.castor.xml.TypeValidator getValidator(
    ) {
        // Validation runs through this descriptor, applying each field validator built in the
        // constructor.
        return this;
    }

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    @Override()
    public java.lang.String getXMLName(
    ) {
        return _xmlName;
    }

    /**
     * Method isElementDefinition.
     * 
     * @return true if XML schema definition of this Class is that
     * of a global element or element with anonymous type
     * definition.
     */
    public boolean isElementDefinition(
    ) {
        return _elementDefinition;
    }

}
