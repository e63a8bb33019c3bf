/*
 * Represents an attribute declaration or use: its simple type, occurrence bounds, form, and
 * default or fixed value. refState records which form the declaration took. resolveReference and
 * resolveTypeReference later fill in the referenced global attribute or named type, after which
 * getName and getTargetNS report the referenced names. checkConstraints validates the value
 * constraints once per node, and validateValue checks instance values against the type and any
 * fixed value.
 */
package oracle.xml.shade.parser.schema;

public class XSDAttribute extends XSDNode implements XSDTypeConstants {

	XSDAttribute() {
		init();
	}

	XSDAttribute(String namespace, String name) {
		super(namespace, name);
		init();	
	}

	/**
	 * Marks this node as a reference to a global attribute (state 1); the names are interned for
	 * the == comparisons used elsewhere.
	 */
	void setRef (String namespace, String name) throws XSDException {
		this.refLocalname = name.intern();
		this.refNamespace = namespace.intern();
		super.setName(name);
		refState = 1;
	}

	/**
	 * Records a named type that is still to be looked up (state 3).
	 */
	void setTypeRef (String namespace, String name) {
		this.refLocalname = name.intern();
		this.refNamespace = namespace.intern();
		refState = 3;
	}

	/**
	 * <p>Getter for the field <code>refState</code>.</p>
	 *
	 * @return a int.
	 */
	public int getRefState() {
		return refState;
	}

	/**
	 * <p>Getter for the field <code>refAnnotation</code>.</p>
	 *
	 * @return a {@link oracle.xml.shade.parser.schema.XSDAnnotation} object.
	 */
	public XSDAnnotation getRefAnnotation () {
	      // Before resolution the node's own annotation belongs to the reference; resolveReference
	      // moves it to refAnnotation.
	      if (refState == 1)
			return annotation;
	      else if (refState == 0)
			return refAnnotation;

	      else
			return null;
	}

	void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}


	void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	void setForm(String value) throws XSDException {
		// Any value other than the two literals throws XSDException.
		if (value.equals("qualified")) {
			qualified = 1;
		} else if (value.equals("unqualified")) {
			qualified = 0;
		} else {
			throw new XSDException(24526, "invalid form attribute");
		}
	}

	void setDefault(String defaultValue) {
		defaultVal = defaultValue;
	}

	/**
	 * <p>Getter for the field <code>defaultVal</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getDefaultVal() {
		return defaultVal;
	}

	/**
	 * <p>Getter for the field <code>fixedVal</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getFixedVal() { return fixedVal; }

	/** {@inheritDoc} */
	public String getName() {
		if (refState == 0 && refLocalname != null) {
			return refLocalname;
		}
		return name;
	}

	/**
	 * <p>Getter for the field <code>refNamespace</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getRefNamespace() {
		return refNamespace;
	}

	/** {@inheritDoc} */
	public String getRefLocalname() {
		return refLocalname;
	}

	/** {@inheritDoc} */
	public String getTargetNS() {
		// Resolved references use the referenced namespace. A qualified attribute takes its
		// parent's target namespace, so parent must be set; an unqualified one has the empty
		// namespace.
		if (refState == 0 && refNamespace != null) {
			return refNamespace;
		}
		if (qualified == 1) {
			return parent.getTargetNS();
		}
		return "";
	}

	/**
	 * <p>isRequired.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isRequired() {
		// Required means minOccurs is exactly 1; init sets 0, which is optional.
		return minOccurs == 1;
	}

	boolean validateValue(String value) throws XSDException {

		// A missing type raises an exception rather than reporting an invalid value.
		if (simpleType == null) {
			throw new XSDException();
   		}
		else {

			try {
				// Any exception from whitespace processing or validation means the value is
				// invalid.
				simpleType.validateValue(simpleType.processWS(value));
			}
			catch (Exception e) {
				return false;
			}

			if (fixedVal != null) {
				// The raw value must compare equal to the fixed value through the type's
				// compareValues.
				if (simpleType.compareValues(value, fixedVal) != 0) {
					return false;
				}
			}
			return true;

		}

	}

void checkConstraints() throws XSDException {

	// Runs once per attribute; later calls return immediately.
	if (parsed) {
		return;
	}
	parsed = true;

	XSDBuilder builder = getOwnerSchema().getBuilder();

	String canonicalForm;
	if (defaultVal != null) {

		// A default cannot be combined with a fixed value, with a prohibited attribute or with a
		// required one.
		if (fixedVal != null || 
			maxOccurs == 0 || 
			minOccurs == 1 ) {
			builder.error(domNode,24543,this.getName(),false);
		}

		// The default is stored in canonical form; a null canonical form means the default is
		// invalid for the type.
		canonicalForm = this.simpleType.getCanonicalForm(defaultVal);
		if (canonicalForm == null) {
			builder.error(domNode, 24543, this.getName(), false);

		} else {
			defaultVal = canonicalForm;
		}

	}

	else if (fixedVal != null) {

		// A fixed value on a prohibited attribute is an error; the fixed value is canonicalized
		// the same way as a default.
		if (maxOccurs == 0) {
			builder.error(domNode, 24543, this.getName(), false);
		}

		canonicalForm = this.simpleType.getCanonicalForm(fixedVal);
		if (canonicalForm == null) {
			builder.error(domNode, 24543, this.getName(), false);

		} else {
			fixedVal = canonicalForm;
		}

	}

	// An attribute with no name or named xmlns is reported.
	if (name == null || name == "xmlns") {
		builder.error(domNode, 24543, getName(), false);
	}

}

	void setFixed(String value) {
		fixedVal = value;
	}

	/**
	 * <p>Getter for the field <code>simpleType</code>.</p>
	 *
	 * @return a {@link oracle.xml.shade.parser.schema.XSDNode} object.
	 */
	public XSDNode getType() {
		return simpleType;
	}

	void setType(XSDNode type) {
		setSimpleType ((XSDSimpleType)type);
	}

	/**
	 * Setting a type directly moves the node to state 2 and overrides any pending reference state.
	 */
	void setSimpleType(XSDSimpleType type) {
		simpleType = type;
		refState = 2;
	}

	void resolveTypeReference(XMLSchema schema) throws XSDException {

		XSDNode st;

		st = schema.getType(refNamespace, refLocalname, 2);
		// If no type is found, the state stays 3.
		if (st != null) {
			setSimpleType((XSDSimpleType)st);
		}

	}

void resolveReference(XMLSchema schema) throws XSDException {

	XSDAttribute typeNode;

	typeNode = (XSDAttribute)schema.getComponent(refNamespace, refLocalname, nodeType);
	if (typeNode == null) {
		return;
	}
	// A referenced declaration whose own type is still pending is resolved first; if that fails,
	// this reference stays unresolved in state 1.
	if (typeNode.refState == 3) {
		typeNode.resolveTypeReference(schema);
	}

	if (typeNode.refState == 3) {
		return;
	}

	this.setType(typeNode.getType());
	this.name = typeNode.name;
	// The use's own annotation is kept in refAnnotation, and the declaration's annotation takes
	// its place.
	refAnnotation = annotation;
	annotation = typeNode.annotation;

	// With no local constraint, the declaration's default and fixed values are inherited;
	// otherwise a fixed value on the declaration forbids a local default and requires an equal
	// local fixed value.
	if (defaultVal == null && fixedVal == null) {
		defaultVal = typeNode.defaultVal;
		fixedVal = typeNode.fixedVal;
	}
	else {
		if (typeNode.fixedVal != null && (defaultVal != null || !typeNode.fixedVal.equals(fixedVal) ) ) {
			schema.getBuilder().error(domNode, 24543, name, false);
		}
	}

	// State 0 makes getName and getTargetNS report the reference names, overriding the state 2
	// that setType set.
	refState = 0;

}

	/**
	 * New attributes are optional (0..1), qualified and of the ur type, in state 2.
	 */
	private void init() {

		nodeType = 4;
		minOccurs = 0;
		maxOccurs = 1;
		defaultVal = null;
		fixedVal = null;


		simpleType = XSDSimpleType.urType;
		qualified = 1;
		refState = 2;

	}

	/**
	 * 1 for qualified and 0 for unqualified, as set by setForm.
	 */
	int qualified;
	XSDSimpleType simpleType;
	String refNamespace;
	String refLocalname;
	/*
		0 -> ref resolved or not Ref
		1 -> ref not resolved
		2 -> this attribute is specified by nested tag. also anyType node
		3 -> unresolved nested type
		*/
	int refState;
	XSDAnnotation refAnnotation;
	String defaultVal;
	String fixedVal;
	int minOccurs;
	int maxOccurs;

	/**
	 * <p>print.</p>
	 *
	 * @param indent a int.
	 */
	void print (int indent) {

		boolean hasRef = false;

		this.printSTag(indent);
		super.printAnnotation();
		if (defaultVal != null) {
			System.out.println(indent(indent) + "default =" + defaultVal);
		}
		if (fixedVal != null) {
			System.out.println(indent(indent) + "fixed = " + fixedVal);
		}
		switch (qualified) {
		case 0:
			System.out.println(indent(indent) + "form = " + "unqualified");
			break;
		case 1:
			System.out.println(indent(indent) + "form = " + "qualified");
			break;
		}
		System.out.println(indent(indent) + "minOccurs = " + minOccurs);
		System.out.println(indent(indent) + "maxOccurs = " + maxOccurs);
		// States 0 and 1 print the reference and states 2 and 3 the named type; printing either
		// name suppresses the nested simple type below.
		switch (refState) {
		case 0:
		case 1:
			if (refLocalname != null) {
				hasRef = true;
				System.out.print(indent(indent) + "ref = " + refNamespace);
				System.out.println(":" + refLocalname);
			}
			break;
		case 2:
		case 3:
			if (refLocalname != null) {
				hasRef = true;
				System.out.print(indent(indent) + "type = " + refNamespace);
				System.out.println(":" + refLocalname);
			}
			break;
		}

		this.printSTagEnd(indent);
		if (!hasRef) {
			simpleType.print(indent + 3);
		}
		this.printETag(indent);

	}

}
