/*
 * Represents one constraining facet of a simple type, chosen by a numeric id that also indexes
 * sFacets for its name. setValue parses the facet's string into the form its id needs: a typed
 * bound (1-4), a non-negative integer limit (5-9), a growing list of enumeration values (10) or of
 * patterns (11), or a whitespace mode (12). validateFacet checks a typed XSDDataValue,
 * validateLexical checks raw text and validateLength checks a count. Each of them reads the state
 * that setValue, addEnumeration or mergePattern left behind.
 */
package oracle.xml.shade.parser.schema;

import java.util.Vector;

public class XSDConstrainingFacet implements XSDConstantValues, XSDTypeConstants {
    /**
     * Overwritten by each setValue call, so for enumeration and pattern facets, which collect many
     * values, it keeps only the latest string; getLexicalValue and print return that one.
     */
    String lexical;

    // Facet Id
    int iFacet;

    // Facet name
    String name;

    // Int facet value
    int intValue;

    // fixed facet
    boolean isFixed;

    // Value of the bound facets
    XSDDataValue atomValue;

    String strValue;

    // Enumeration
    Vector enumeration;

    // Pattern List
    Vector patterns;

    // constructor
    XSDConstrainingFacet(int iFacet) {
        this.iFacet= iFacet;
        // An id outside the bounds of sFacets fails here with ArrayIndexOutOfBoundsException.
        name= sFacets[iFacet];
    }

    public void setFixed(boolean isFixed) { this.isFixed= isFixed; }
    public boolean isFixed(boolean fixed) { return (fixed); }

    public String getName() { return (name); }

    public String getLexicalValue() { return (lexical); }
    public int getFacetId() { return (iFacet); }

    /**
     * Only an enumeration facet that has values gives a result: a new Vector of each value's
     * lexical string, in insertion order. Any other facet, or one with no values yet, gives null.
     */
    public Vector getLexicalEnumeration() {
	if (iFacet == 10 && enumeration != null) {
	    Vector vector= new Vector();
	    int size= enumeration.size();
	    for (int i= 0; i < size; i++) {
		vector.addElement((Object) ((XSDDataValue) enumeration.elementAt(i)).getLexicalValue());
	    }
	    return (vector);
	}
	return (null);
    }

    void setValue(String value, int basicType) throws Exception {
        this.lexical= value;
        switch(iFacet) {
        // bound facets
        case 1:
        case 2:
        case 3:
        case 4:
            atomValue= new XSDDataValue(basicType, value);
            break;
        // digit and length facets
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:

            // A non-integer string fails here with NumberFormatException rather than XSDException.
            // Negatives are refused for all five ids, and id 5 also refuses 0: "0" is rejected for
            // id 5 but accepted for id 6.
            this.intValue= Integer.parseInt(value);
            if (intValue < 0 || (iFacet == 5 && intValue <=0)) {
                throw new XSDException(INVALID_FACET_VALUE, value, name);
            }
            break;

            // put enumeration in the vector of enumeration
        case 10:
            // Enumeration and pattern values accumulate: each call appends one entry, and none are
            // replaced or checked for duplicates.
            if (enumeration == null) {
                enumeration= new Vector();
            }
            enumeration.addElement(new XSDDataValue(basicType, value));
            break;

        case 11:
            if (patterns == null) {
                patterns= new Vector();
            }
            patterns.addElement(new XSDPatternImpl(value));
            break;

        // whitespace
        case 12:
            // Interning makes the identity tests below work, because string literals are interned.
            // Only the three modes pass, and nothing but lexical records which one was given.
            value= value.intern();
            if (value != "preserve" && value != "replace" && value != "collapse") {
                throw new XSDException(INVALID_FACET_VALUE, value, name);
            }
            break;

        default:
            throw new XSDException(INVALID_FACET_VALUE, value, name);
        }
    }


    /**
     * Both facets must be pattern facets. The other facet's pattern objects are appended after
     * this one's, so the objects themselves are shared; this facet's list is created even when the
     * other has none.
     */
    void mergePattern(XSDConstrainingFacet tf) throws Exception {
        if (tf.iFacet != 11 || this.iFacet != 11) {
            throw new XSDException(INTERNAL_ERROR, "");
        }
        if (patterns == null) {
            patterns= new Vector();
        }
        if (tf.patterns == null) {
            return;
        }
        Vector vector= tf.patterns;
        int size= vector.size();
        for (int i= 0; i < size; i++) {
            patterns.addElement(vector.elementAt(i));
        }
        return;
    }

    /**
     * Appends a value that is already typed, skipping the parse that setValue does; any
     * non-enumeration facet is an internal error.
     */
    void addEnumeration(XSDDataValue value) throws XSDException {
        if (iFacet != 10) {
            throw new XSDException(INTERNAL_ERROR, "");
        }
        if (enumeration == null) {
            enumeration= new Vector();
        }
        enumeration.addElement(value);
    }


    /**
     * Unlike validateFacet, an enumeration with no list yet is an internal error here rather than
     * a mismatch; the scan returns true on the first entry whose compareTo gives 0.
     */
    boolean includeEnum(XSDDataValue value) throws XSDException {
        if (iFacet != 10 || enumeration == null) {
            throw new XSDException(INTERNAL_ERROR, "");
        }
        int size= enumeration.size();
        for (int i= 0; i < size; i++) {
            if (value.compareTo((XSDDataValue) enumeration.elementAt(i)) == 0) {
                return true;
            }
        }
        return false;
    }

    int compareTo(XSDConstrainingFacet tf) throws XSDException {
        switch(iFacet) {
        case 1:
        case 2:
        case 3:
        case 4:
            if (tf.atomValue == null || atomValue == null) {
                throw new XSDException(INVALID_TYPE_VALUE, "");
            }
            return (atomValue.compareTo(tf.atomValue));

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // setValue keeps these limits non-negative, so the subtraction cannot overflow; for
            // example, 5 against 3 gives 2. Ids 10-12 fall to the default and compare as equal.
            return (intValue - tf.intValue);

        default:
            return (0);
        }
    }


    public void validateFacet(XSDDataValue value) throws XSDException {
        String lexicalValue= value.getLexicalValue();
        int basicType= value.getBasicType();
        int result= 0;
        switch(iFacet) {

        // precision
        case 5:
            if (value.getPrecision() > intValue) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        // scale
        case 6:
            if (value.getScale() > intValue) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        // length facets do not apply to basic types 18 and 19
        case 7:
            if (basicType == 18 || basicType == 19) {
                break;
            }
            if (value.getLength() != intValue) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        case 8:
            if (basicType == 18 || basicType == 19) {
                break;
            }
            // With intValue 3, a value of length 4 fails here and one of length 3 passes.
            if (value.getLength() > intValue) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;
        case 9:
            if (basicType == 18 || basicType == 19) {
                break;
            }
            if (value.getLength() < intValue) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        // Accepted results are 0 and 1 (equal to or above the bound), so the bound itself passes;
        // a negative result or the indeterminate 2 fails.
        case 1:
            result= value.compareTo(atomValue);
            if (result < 0 || result > 1) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        // Id 4 needs a result below 0, so the bound itself fails; id 3 below allows 0 and fails on
        // 1 or 2.
        case 4:
            if (value.compareTo(atomValue) >= 0) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        case 3:
            if (value.compareTo(atomValue) > 0) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        case 2:
            // Must be strictly above atomValue; an indeterminate order (2) fails as in case 1.
            result= value.compareTo(atomValue);
            if (result <= 0 || result > 1) { throw new XSDException(VIOLATE_FACET, lexicalValue, "", name); }
            break;

        // Whitespace is not checked against typed values; validateLexical checks it on raw text.
        case 12:
            return;

            // Restraining value should also be enumed in base type
        case 10:
            // A value passes on the first entry that compares equal to it; with no entries at all,
            // every value fails.
            if (enumeration != null) {
                int size= enumeration.size();
                for (int i= 0; i < size; i++) {
                    if (((XSDDataValue) enumeration.elementAt(i)).compareTo(value) == 0) {
                        return;
                    }
                }
            }
            throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);

        case 11:
	    // Every stored pattern must match, so the patterns combine as AND; with none stored, the
	    // value passes.
	    if (patterns == null) return;
            int size= patterns.size();
            for (int i= 0; i < size; i++) {
                if (!((XSDPatternImpl) patterns.elementAt(i)).matchPattern(lexicalValue)) {
                    throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);
                }
            }
    	    break;

        default:
        }
    }


    /**
     * Only the three length ids are valid here; every other id reaches INVALID_TYPE_VALUE.
     */
    void validateLength(int length) throws XSDException {
        switch (iFacet) {
        case 7:
            if (length != intValue) {throw new XSDException(24076, ""); }
            break;

        case 8:
            if (length > intValue) {throw new XSDException(24079, ""); }
            break;

        case 9:
            if (length < intValue) { throw new XSDException(24082, ""); }
            break;

        default:
            throw new XSDException(INVALID_TYPE_VALUE, "");
        }
    }

    // value in lexical form
    void validateLexical(String lexicalValue) throws XSDException {
    	if (iFacet == 11) {
	    if (patterns == null) return;

            int size= patterns.size();
            for (int i= 0; i < size; i++) {
                if (!((XSDPatternImpl) patterns.elementAt(i)).matchPattern(lexicalValue)) {
                    throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);
                }
            }
	    return;
        }

    	if (iFacet == 10) {
	    if (enumeration != null) {
                int size= enumeration.size();

                // Each entry parses the text with its own basic type, and an entry whose type
                // cannot parse it is skipped rather than failing. If no entry matches, or there
                // are none, control falls past the whitespace test to the INVALID_TYPE_VALUE throw
                // at the end.
                for (int i=0; i<size; i++) {
	            XSDDataValue value= (XSDDataValue) enumeration.elementAt(i);
                    XSDDataValue xdvalue=null;
		    try {
                        xdvalue= new XSDDataValue(value.getBasicType(), lexicalValue);
		    } catch (Exception e) {
		        continue;
		    }

		    if (value.compareTo(xdvalue) == 0) {
		        return;
		    }
	        }
	    }
	}

    	if (iFacet == 12) {
	    int length= lexicalValue.length();
	    if (length == 0) return;
	    // Empty text always passes. "replace" refuses any tab, line feed or carriage return, and
	    // "preserve" imposes nothing.
	    if ("replace".equals(lexical)) {
		for (int i= 0; i < length; i++) {
		    char ch= (char) lexicalValue.charAt(i);
		    if (ch == 0x0a || ch == 0x09 || ch == 0x0d) {
			throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);
		    }
		}
	    } else if ("collapse".equals(lexical)) {
		// Starting at 1 makes a leading space count as a second space. Trace "a b": the count goes
		// 0, 1, 0, so it passes. " a" reaches 2 at the first character and fails, and "a " ends at
		// 1 and fails the check after the loop.
		int countSpace= 1;
		for (int i= 0; i < length; i++) {
		    char ch= (char) lexicalValue.charAt(i);
		    if (ch == 0x0a || ch == 0x09 || ch == 0x0d) {
			throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);
		    }
		    if (ch == 0x20) {
			countSpace++;
		    } else { countSpace= 0; }

		    if (countSpace > 1) {
			throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);
		    }
		}
		if (countSpace > 0) { //space at start or end
		    throw new XSDException(VIOLATE_FACET, lexicalValue, "", name);
		}
	    }
	    return;
        }

	// Reached by facets other than 10-12, and by enumeration text that matched no entry.
	throw new XSDException(INVALID_TYPE_VALUE, "");
    }

    String print() {
        if (lexical != null) {
            return (lexical);
        }

        return ("");
    }
}
