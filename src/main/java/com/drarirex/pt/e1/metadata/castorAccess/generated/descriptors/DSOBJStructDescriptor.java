package com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors;

/**
 * Castor class descriptor of DSOBJStruct: its element name is "DSOBJStruct" and its fields are
 * written as child elements named after them, in this order. Castor finds it by its name (the
 * class name plus Descriptor, in the descriptors package) when DSOBJStruct is marshaled,
 * unmarshaled or validated.
 */
public class DSOBJStructDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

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

    /**
     * Registers structObjectCollection, DSOBJ and structType, in that order. Changing the order of
     * the addSequenceElement calls changes the order of the child elements.
     */
    public DSOBJStructDescriptor() {
        super();
        _xmlName = "DSOBJStruct";
        _elementDefinition = true;

        //-- set grouping compositor
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.mapping.FieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        //-- initialize element descriptors

        //-- structObjectCollection
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.StructObjectCollection.class, "structObjectCollection", "structObjectCollection", org.exolab.castor.xml.NodeType.Element);
        // Not marked immutable. The object made by newInstance is filled from its own child
        // elements and then handed to setValue.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct target = (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) object;
                // A null collection means the structObjectCollection element is left out.
                return target.getStructObjectCollection();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct target = (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) object;
                    // Anything other than a StructObjectCollection or null fails this cast and
                    // becomes an IllegalStateException.
                    target.setStructObjectCollection((com.drarirex.pt.e1.metadata.castorAccess.generated.StructObjectCollection) value);
                } catch (java.lang.Exception ex) {
                    // Only the text of the cause is kept, not the exception object.
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // The parent is not used. Each structObjectCollection element starts as a fresh,
                // empty object.
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.StructObjectCollection();
            }
        };
        desc.setSchemaType("StructObjectCollection");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: structObjectCollection
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // No type validator is set for structObjectCollection. Only the generic field checks
        // apply.
        desc.setValidator(fieldValidator);

        //-- DSOBJ
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ.class, "DSOBJ", "DSOBJ", org.exolab.castor.xml.NodeType.Element);
        // Like structObjectCollection, DSOBJ is built from nested elements, so it is not marked
        // immutable.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct target = (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) object;
                return target.getDSOBJ();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct target = (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) object;
                    // Anything other than a DSOBJ or null fails this cast and becomes an
                    // IllegalStateException.
                    target.setDSOBJ((com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // The parent is not used. Each DSOBJ element starts as a new, empty DSOBJ.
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
        desc.setValidator(fieldValidator);

        //-- structType
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType.class, "structType", "structType", org.exolab.castor.xml.NodeType.Element);
        // The enum constant is replaced whole through setValue, not filled in.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct target = (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) object;
                // Returns the DSOBJStructStructTypeType constant, or null when none is set.
                return target.getStructType();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct target = (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct) object;
                    target.setStructType((com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // No object is created for structType; its value comes from the element text.
                return null;
            }
        };
        // Converts between element text and DSOBJStructStructTypeType. The inner handler only ever
        // receives that enum type, and this wrapper is the handler that is installed.
        handler = new org.exolab.castor.xml.handlers.EnumFieldHandler(com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType.class, handler);
        desc.setSchemaType("DSOBJStructStructTypeType");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: structType
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // No type validator is attached to structType.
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
        // No access mode is specified for DSOBJStruct.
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
        // _identity is never assigned, so this is always null.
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
        return com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJStruct.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpacePrefix(
    ) {
        // _nsPrefix is never assigned, so there is no namespace prefix.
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
        // The descriptor acts as its own validator.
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
        // Always true, since the constructor sets it and nothing changes it.
        return _elementDefinition;
    }

}
