/*
 * Models an XML Schema wildcard for elements or attributes. The namespace field holds either
 * "##any", "##list" (with the allowed namespaces as keys of nsList) or a single namespace, and
 * processContents chooses how matched names are looked up. setNamespace parses the raw constraint,
 * while resolveTargetNS and postProcess replace the "##other" and "##targetNamespace" placeholders
 * with the target namespace. isMatched and getMatchingNode answer validation lookups, and
 * isSubSet, intersectWith and unionWith combine wildcards in place when attribute groups are
 * merged. Namespace tests use ==, which relies on the stored values being interned strings or
 * literals.
 */
package oracle.xml.shade.parser.schema;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxNameHash;

public class XSDAny extends XSDNode implements XSDParticleNode {

/**
 * <p>Constructor for XSDAny.
 * </p>
 */

XSDAny() {

	// Defaults to node type 0, the element form.
	this(0);

}

/**
 * <p>Constructor for XSDAny.
 * </p>
 *
 * @param type a int.
 */
XSDAny(int type) {

	name = ":any";
	this.nodeType = type;

	processContents = "strict";
	namespace = "##any";

	// Node type 0 takes occurrence bounds 1..1; any other type gets minOccurs 0 and the fixed
	// upper bound 0x7FFFFFF8.
	if (type == 0) {

		minOccurs = 1;
		maxOccurs = 1;

	}
	else {

		minOccurs = 0;
		maxOccurs = 0x7FFFFFF8;

	}


}

/**
 * <p>resolveTargetNS.</p>
 *
 * @return a {@link java.util.HashMap} object.
 */
HashMap resolveTargetNS() {

	String targetNS;
	Object item;

	targetNS = getTargetNS();
	// A single "##other" namespace is replaced by the target namespace, which isMatched then
	// treats as the one namespace that does not match; no list applies, so null is returned.
	if (namespace == "##other") {

		namespace = targetNS;
		return null;

	}

	if (namespace == "##targetNamespace") {

		namespace = targetNS;

	}

	if (nsList == null) {

		return null;

	}

	// For a list, the "##targetNamespace" placeholder key is swapped for the actual target
	// namespace in place, and the same map object is returned, not a copy.
	item = nsList.get("##targetNamespace");
	if (item == null) {

		return nsList;

	}

	nsList.put(targetNS, targetNS);
	nsList.remove("##targetNamespace");
	return nsList;

}

/**
 * <p>isSubSet.</p>
 *
 * @param toCheck a XSDAny object.
 * @return a boolean.
 */
boolean isSubSet(XSDAny toCheck) {

	String key;
	HashMap map;

	// Called on the base wildcard with the derived one as argument: "##any" contains everything,
	// and two equal single namespaces contain each other.
	if (namespace == "##any") {

		return true;

	}

	if (namespace != "##list") {

		if (namespace == toCheck.namespace) {

			return true;

		}

	}

	// A single namespace or "##any" as argument is not contained by a list or by a different
	// single namespace.
	if (toCheck.namespace != "##list") {

		return false;

	}

	map = toCheck.nsList;
	// A single namespace here contains a list only when the list lacks that namespace.
	if (namespace != "##list") {

		if (map.get(namespace) == null) {

			return true;

		}
		return false;

	}

	// With two lists, every key of the argument must also be a key here, e.g. {a} within {a,b}
	// gives true and {a,c} within {a,b} gives false.
	for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {

		key = (String)iter.next();
		if (nsList.get(key) == null) {

			return false;

		}

	}

	return true;

}

/**
 * <p>intersectWith.</p>
 *
 * @param toCheck a XSDAny object.
 * @return a XSDAny object.
 */
XSDAny intersectWith(XSDAny toCheck) {

	String key;
	HashMap map;

	// Resolving placeholders first modifies toCheck itself; every branch returns this object,
	// changed in place.
	map = toCheck.resolveTargetNS();

	if (toCheck.namespace == "##any") {

		return this;

	}
	// When this is "##any" it takes over the argument's constraint, with a clone of its list so
	// later edits leave toCheck's map alone.
	if (namespace == "##any") {

		namespace = toCheck.namespace;
		if (map != null) {

			nsList = (HashMap)map.clone();

		}
		return this;

	}

	// A single namespace here, intersected with a list, becomes the argument's listed namespaces
	// minus that single one.
	if (namespace != "##list") {

		if (map != null) {

			nsList = (HashMap)map.clone();
			nsList.remove(namespace);
			namespace = "##list";
			return this;

		}

	}


	// When the argument is a single namespace, it is removed from this list if there is one; a
	// single namespace on this side is left as is.
	if (toCheck.namespace != "##list") {

		if (nsList != null) {

			nsList.remove(toCheck.namespace);

		}

		return this;

	}


	// With two lists, only keys present in both remain, e.g. {a,b,c} with {b,c,d} leaves {b,c};
	// iter.remove avoids a ConcurrentModificationException.
	if (map != null) {

		if (nsList != null) {

			for (Iterator iter = nsList.keySet().iterator(); iter.hasNext(); ) {

				key = (String)iter.next();
				if (map.get(key) == null) {

					iter.remove();

				}

			}

		}

	}

	return this;

}

/**
 * <p>unionWith.</p>
 *
 * @param toCheck a XSDAny object.
 * @return a XSDAny object.
 */
XSDAny unionWith(XSDAny toCheck) {

    String key;
	HashMap map;

	// As in intersectWith, the argument's placeholders are resolved first and this object is
	// changed and returned.
	map = toCheck.resolveTargetNS();

	if (namespace == "##any") {

		return this;

	}

	if (toCheck.namespace == "##any") {

		namespace = "##any";
		nsList = null;
		return this;

	}

	// Two single namespaces stay as they are when equal and widen to "##any" otherwise; a single
	// namespace with a list widens only when the list contains it.
	if (namespace != "##list") {


		if (toCheck.namespace != "##list") {

			if (!namespace.equals (toCheck.namespace)) {

				namespace = "##any";

			}
			return this;

		}

		if (map.get(namespace) != null) {

			namespace = "##any";

		}

		return this;

	}


	// A list with a single namespace gives "##any" if the list holds that namespace and otherwise
	// the single namespace; either way the list is dropped.
	if (toCheck.namespace != "##list") {

		if (nsList.get(toCheck.namespace) != null) {

			namespace = "##any";

		}
		else {

			namespace = toCheck.namespace;

		}

		nsList = null;
		return this;

	}

	// With two lists, the argument's keys are added to this list, e.g. {a} with {b} gives {a,b}.
	if (map != null) {

		if (nsList != null) {

			for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {

				key = (String)iter.next();
				nsList.put(key, key);

			}

		}

	}

	return this;

}

XSDNode getMatchingAttr(XMLSchema schema, String namespace, String name) {

	// Only names the wildcard allows are looked up; any other name yields null.
	return isMatched(namespace) ? getMatchingNode(schema, namespace, name) : null;

}

/**
 * <p>isMatched.</p>
 *
 * @param namespace a {@link java.lang.String} object.
 * @return a boolean.
 */
boolean isMatched(String namespace) {

	// A single namespace matches every non-empty namespace that differs from it; lists match by
	// key, with "" standing for ##local, e.g. list {"", a} matches "" and a.
	if (this.namespace == "##any") {

		return true;

	}
	if (this.namespace != "##list") {

		if (!namespace.equals("")) {

			if (!namespace.equals(this.namespace)) {

				return true;

			}

		}

	}

	if (nsList != null) {

		if (nsList.get(namespace) != null) {

			return true;

		}

	}

	return false;

}

/** {@inheritDoc} */
XSDNode getMatchingNode(XMLSchema schema, String namespace, String name) {

	XSDNode node = null;

	// skip accepts the name without any lookup and returns FAKE_NODE.
	if (processContents == "skip") {

		return FAKE_NODE;

	}

		// Node type 0 looks up a global element; other types look up a global attribute.
		if (nodeType == 0) {

			node = schema.getElement(namespace, name);

		}
		else {

			node = schema.getAttribute(namespace, name);

		}

	// lax falls back to FAKE_NODE when no declaration is found, while strict returns null so the
	// caller sees the missing declaration.
	if (processContents == "lax") {

		if (node == null) {

			return FAKE_NODE;

		}

	}

	return node;

}

/**
 * <p>Setter for the field <code>processContents</code>.</p>
 *
 * @param value a {@link java.lang.String} object.
 * @throws oracle.xml.shade.parser.schema.XSDException if any.
 */
void setProcessContents(String value) throws XSDException {

	// Interning makes the == comparisons with literals here and elsewhere work on parsed text.
	value = value.intern();

	if ( (value == "skip") ||
	     (value == "lax") ||
	     (value == "strict") ) {

		processContents = value;
		return;

	}

	// Any value other than the three keywords is rejected.
	throw new XSDException();

}

/**
 * <p>Getter for the field <code>processContents</code>.</p>
 *
 * @return a {@link java.lang.String} object.
 */
public String getProcessContents() {

	return processContents;

}

/** {@inheritDoc} */
public boolean isEmptiable () {

	return minOccurs == 0;

}

/**
 * <p>Getter for the field <code>namespaceNotAllowed</code>.</p>
 *
 * @return a {@link java.lang.String} object.
 */
public String getNamespaceNotAllowed() {
    
    // A single namespace is returned as the one not allowed; lists and "##any" return null.
    if ( (namespace == "##list") ||
         (namespace == "##any") ) {
        
        return null;
        
    }
    
    return namespace;
    
}

/**
 * <p>isAnyNamespaceAllowed.</p>
 *
 * @return a boolean.
 */
public boolean isAnyNamespaceAllowed() {
    
    if (namespace == "##any") {
        
        return true;
        
    }
    
    else
        
        return false;
    
}

/**
 * <p>Getter for the field <code>namespaceAllowed</code>.</p>
 *
 * @return an array of {@link java.lang.String} objects.
 */
public String [] getNamespaceAllowed() {
    
    String[] namespaceList = null;
    int index;
    Iterator it;
    
    if (namespace == "##list") {
        
        // Placeholders are resolved first so the array holds real namespaces; its order follows
        // HashMap iteration and is unspecified. Non-list wildcards return null.
        resolveTargetNS();
        
        index = 0;
        namespaceList = new String[nsList.size()];
        
        for (it = nsList.keySet().iterator(); it.hasNext(); ) {
            
            namespaceList[index++] = (String) it.next();
        }
        
        return namespaceList;
        
    }
    
    else
        
        return namespaceList;
    
}

/**
 * <p>Getter for the field <code>namespaceConstraint</code>.</p>
 *
 * @return an array of {@link java.lang.String} objects.
 */
public String[] getNamespaceConstraint() {
    
    
    String[] namespaceList;
    int index;
    Iterator it;
    
    // Non-list constraints, including "##any", come back as a one-element array.
    if (namespace != "##list") {
        
        namespaceList = new String[1];
        namespaceList[0] = namespace;
        
    }
    
    else
    {
        resolveTargetNS();
        
        index = 0;
        namespaceList = new String[nsList.size()];
        
        for (it = nsList.keySet().iterator(); it.hasNext(); ) {
            
            namespaceList[index++] = (String) it.next();
        }
    }
    
    return namespaceList;
    
    
}

/**
 * <p>Setter for the field <code>namespace</code>.</p>
 *
 * @param value a {@link java.lang.String} object.
 * @throws oracle.xml.shade.parser.schema.XSDException if any.
 */
void setNamespace(String value) throws XSDException {

        // Interning makes the == tests against literals below valid.
        value = value.intern();

	// "##any" and "##other" are stored as markers; any other value is parsed as a space-separated
	// list.
	if ( (value == "##any") || (value == "##other") ) {

		namespace = value;
		return;

	}

	namespace = "##list";
	nsList = new HashMap(10);

	/*
	 * ns-list  =  (anyURI | (##targetNamespace | ##local))* .
	 */

        int end = value.length();
        int start = 0;
        char chars[] = value.toCharArray();
	String token;

	// Tokens are split on the space character only, e.g. " ##targetNamespace  ##local" yields the
	// keys "##targetNamespace" and "", since ##local is stored as the empty namespace.
	for (;;) {


		/* skip over spaces */
		for (;start < end && chars[start] == ' '; ++start)
			;

		if (start >= end) break;				// exhausted.
		int stop;
		for (stop = start; stop < end && chars[stop] != ' '; ++stop)
			;

		token = new String(chars, start, stop - start);

		// URIs and the ##targetNamespace placeholder are stored as their own keys; any other token
		// throws XSDException and leaves nsList partly filled.
		if (!XSDSimpleType.isURI(token) && !token.equals("##targetNamespace")) {

			if (token.equals("##local")) {

				nsList.put ("", "");

			} else {

				throw new XSDException();

			}

		}
		else {

			nsList.put(token, token);

		}

		// stop sits on a space or at the end, so stepping past it resumes the scan; at the end the
		// next check breaks out of the loop.
		start = stop + 1;

	}

}

/** {@inheritDoc} */
public int getMinOccurs() {

	return minOccurs;

}

/** {@inheritDoc} */
public int getMaxOccurs() {

	return maxOccurs;

}

/** {@inheritDoc} */
public void setMinOccurs(int minOccurs) {

	this.minOccurs = minOccurs;

}

/** {@inheritDoc} */
public void setMaxOccurs(int maxOccurs) {

	this.maxOccurs = maxOccurs;

}


/** {@inheritDoc} */
void print(int indent) {

	printSTag(indent);
	System.out.println(indent(indent) + "minOccurs = " + minOccurs);
	System.out.println(indent(indent) + "maxOccurs = " + maxOccurs);
	if (processContents != null) {

	System.out.println(indent(indent) + "processContents = " + processContents);

	}
	if (namespace != null) {

		System.out.print(indent(indent) + "namespace = ");

		// A list prints its keys separated by spaces instead of the "##list" marker.
		if (namespace == "##list") {

			for (Iterator iter = nsList.keySet().iterator(); iter.hasNext(); ) {

				String item = (String)iter.next();
				System.out.print(item + " ");

			}
			System.out.println();

		}
		else {

			System.out.println(namespace);

		}

	}
		
	super.printEmptySTag(indent);

}

/** {@inheritDoc} */
void printSTag (int indent) {

		System.out.print(indent(indent));
		System.out.print("<");
		print();
		System.out.println();
		if (id != null) {
			System.out.println(indent(indent) + "id = " + id);
		}

}

/** {@inheritDoc} */
boolean buildPathTable(FastVector vect, byte buf[], int startIndex) {

	// Stores startIndex+1 at the index this node will take in vect and then appends the node,
	// which keeps buf and vect aligned; buf must have room at vect.size().
	buf[vect.size()] = (byte)(startIndex + 1);
	vect.addElement(this);
	return true;

}

/** {@inheritDoc} */
void buildPaths(HashMap pathMap, int parentRow) {

	XSDElement.addPath(pathMap, this, parentRow);

}

/** {@inheritDoc} */
int postProcess(FastVector pathTable, Hashtable genericElements, XMLSchema schema) throws Exception {

	// Clears isClean and does the same placeholder substitution as resolveTargetNS; always returns
	// 1.
	isClean = false;
	if (namespace == "##other") {

		namespace = getTargetNS();

	}
	else if (nsList != null && nsList.get("##targetNamespace") != null) {
		nsList.remove("##targetNamespace");
		String targetNS = getTargetNS();
		nsList.put(targetNS, targetNS);
	}
	return 1;

}

/** {@inheritDoc} */
public QName getQName() {
        // Every wildcard reports the same "*" QName, and getName returns null.
        return ANY_NAME;
}

/** {@inheritDoc} */
public String getName() {
        return null;
}


static final QName ANY_NAME = QxNameHash.create("", "*", "", "*");

/**
 * One of "skip", "lax" or "strict", kept interned for == tests.
 */
String processContents;
/**
 * A marker such as "##any", "##other" or "##list", or a single namespace; "##list" means nsList
 * holds the allowed namespaces as keys mapped to themselves.
 */
String namespace;
HashMap nsList;
int minOccurs;
int maxOccurs;

}
