/*
 * Keeps an attribute group's members in the growable nodeVector array, where the first vectorSize
 * slots are used, together with an optional wildcard. resolveReference copies a referenced group's
 * contents. resolveGroup flattens nested groups into this one and intersects their wildcards,
 * merges any base group for derivation, drops null and prohibited entries, and then checks each
 * attribute. isValidRestriction compares a resolved group with its base, while
 * getAttributeDeclaration and getNode look up members by name and namespace.
 */
package oracle.xml.shade.parser.schema;

import java.util.Vector;

public class XSDAttrGroup extends XSDNode {

/**
 * Node type 6 with room for ten members; refState 0 marks a group that is not an unresolved
 * reference.
 */
XSDAttrGroup(int dummy) {
	nodeType = 6;
	nodeVector = new XSDNode[10];
	refState	= 0;
}


/** {@inheritDoc} */
public String getTargetNS() {
	// A resolved reference reports the referenced group's namespace; otherwise the parent's is
	// used, falling back to targetNS for a top-level group.
	if(refState == 0 && refNamespace != null) {
		return refNamespace;
	}
	if(parent != null) return parent.getTargetNS();
	return targetNS;
}

/** {@inheritDoc} */
public String getName() {
	if(refState == 0 && refLocalname != null) return refLocalname;
	return name;
}

void setAttribute(XSDNode at, int i) {
	nodeVector[i] = at;
}

void setWildcard(XSDAny any) {
	wildcard = any;
	if(wildcard.parent == null) {
		wildcard.parent = this;
	}
}
	
public XSDAny getWildcard() {
	return wildcard;
}
	

/**
 * Reuses the caller's array when it is big enough, else allocates one of exactly vectorSize; slots
 * past vectorSize in a reused array keep their old contents. arraycopy throws ArrayStoreException
 * if any member is not an XSDAttribute.
 */
XSDAttribute [] copyAttrDefs(XSDAttribute as[]) {
	if(as.length < vectorSize) as = new XSDAttribute[vectorSize];
	System.arraycopy(nodeVector, 0, as, 0, vectorSize);
	return as;
}

void addNode(XSDNode node) {
	ensureCapacity(vectorSize + 1);
	nodeVector[vectorSize++] = node;
	// Only nodes without a parent are adopted, so a node shared from another group keeps its first
	// parent.
	if(node.parent == null) node.parent = this;
}

XSDNode getNode(String namespace, String name) {
	XSDNode node = null;
	for(int i = 0; i < vectorSize; i++) {
		node = (XSDNode)nodeVector[i];
		// Matches with equals on name and target namespace and returns the first hit.
		if(node.getName().equals(name) && node.getTargetNS().equals(namespace)) {
			return node;
		}
	}
	return null;
}

void setRef (String namespace, String name) {
	refLocalname = name;
	refNamespace = namespace;
	refState = 1;
}

int getVectorSize () {
        return vectorSize;
}

public Vector getNodeVector () {
	Vector vec = new Vector(vectorSize);
	for (int i = 0; i< vectorSize; i++)
		vec.addElement(nodeVector[i]);
	return vec;
}

boolean isValidRestriction (XSDAttrGroup superGrp) {
    XSDAttribute tmpAttr, superAttr;
    int len = superGrp.length();
    
    // Each attribute here must match a base attribute by name and namespace, may not be optional
    // where the base one is required, must have a type derived from the base type and must keep
    // any base fixed value; an unmatched attribute needs a base wildcard that matches its
    // namespace.
    for (int i = 0; i < length(); ++i) {
    	
    	tmpAttr = (XSDAttribute)item(i);
    	superAttr = (XSDAttribute)superGrp.item(tmpAttr);
    	if (superAttr != null) {
    		
            if (superAttr.minOccurs > tmpAttr.minOccurs) {
            	
                    return false;
            
            }
    
            if ( !tmpAttr.simpleType.isDerivedFrom(superAttr.simpleType, XSDComplexType.BFNONE)) {
            	
                   return false;
                   
            }
        
            if ( (superAttr.fixedVal != null) &&
                    !superAttr.fixedVal.equals(tmpAttr.fixedVal)) {
                
                    return false;
            }

        }

        else
            if ((superGrp.wildcard == null) ||
				 !superGrp.wildcard.isMatched(tmpAttr.getTargetNS()))
                
                    return false;
   		
    }
       
    // Every required base attribute must also appear in this group.
    for (int i = 0; i < len; ++i) {
		
    	tmpAttr = (XSDAttribute)superGrp.item(i);
    	if (tmpAttr.minOccurs > 0)
    		if (item(tmpAttr) == null)
            	return false;
    	
    }
    
     // A wildcard here must be contained in the base wildcard according to isSubSet.
     if (wildcard != null) {
    
    	if ((superGrp.wildcard == null) ||
                 !superGrp.wildcard.isSubSet(wildcard))
            	return false;
	
     }
    return true;

}


void resolveReference(XMLSchema schema) throws XSDException {

	XSDAttrGroup newGrp;

	// A missing group leaves this reference unresolved; a found group is copied only if it is
	// resolved itself, and its member nodes and wildcard object are shared rather than cloned.
	newGrp = (XSDAttrGroup)schema.getComponent(refNamespace, refLocalname, nodeType);

	if (newGrp == null)
		return;

	if (newGrp.refState == 0) {
		this.name = newGrp.name;
		refState = 0;
		ensureCapacity(newGrp.vectorSize);
		vectorSize = newGrp.vectorSize;
		System.arraycopy(newGrp.nodeVector,0,nodeVector,0,vectorSize);
		this.wildcard = newGrp.wildcard;
	}

}

void resolveGroup(XMLSchema schema) throws XSDException {

    int i,j,cnt;
    XSDNode node;
    XSDNode tdat;
    XSDAttribute sdat;
    XSDAttrGroup gp;
    XSDSimpleType type;

	// The flag is set before any work, so a group reached again through nested references returns
	// at once instead of recursing without end.
	if (resolved)
		return;

	resolved = true;
	node = null;
	gp = null;

	// Replaces this wildcard's placeholders before it is intersected or unioned with others.
	if (wildcard != null) {
		wildcard.resolveTargetNS();
	}

	// cnt limits the loop to the original members; entries appended by mergeGroup are not
	// rescanned here, and their duplicates are reported by mergeGroup instead.
	cnt = vectorSize;

	for (i = 0; i < cnt; ++i) {
		node = nodeVector[i];
		if (node instanceof XSDAttrGroup) {
			gp = (XSDAttrGroup)node;
			gp.resolveGroup(schema);
			// The nested group's slot is cleared and its attributes are appended at the end;
			// compactNodes later closes the gap.
			nodeVector[i] = null;
			mergeGroup(gp, true, schema);
			// Wildcards of nested groups are intersected with whatever wildcard has been collected
			// so far.
			if ((wildcard == null) && (gp.wildcard != null)) {
				wildcard = gp.wildcard;
			}
			else if (gp.wildcard != null) {
				wildcard = wildcard.intersectWith(gp.wildcard);
			}
		}
		else if (node instanceof XSDAttribute) {
			// Reports each later member with the same name and namespace as a duplicate; both are
			// compared by reference.
			for (j = i+1; j < cnt; ++j) {
				tdat = nodeVector[j];
				if (tdat == null)
					continue;
				sdat = (XSDAttribute)node;
				if (tdat.name == sdat.name &&
					tdat.getTargetNS() == sdat.getTargetNS()) {
					schema.getBuilder().error(node.domNode, 24509, node.getName(), false);
				}
			}
		}
	}

	if (base != null) {
		resolveDerivation(schema);
	}

	// Removes cleared and prohibited (maxOccurs 0) members, e.g. [a, null, b with maxOccurs 0, c]
	// becomes [a, c] with vectorSize 2; after this every member is cast to XSDAttribute.
	compactNodes();
	XSDAttribute toCheck;
	for (i = 0; i < vectorSize; i++) {
		toCheck = (XSDAttribute)nodeVector[i];
		type = (XSDSimpleType)toCheck.getType();
		if (type != null) {
			type.parseDerivation(schema);
		}
		toCheck.checkConstraints();
	}

}

private void resolveDerivation(XMLSchema schema) throws XSDException {

	base.resolveGroup(schema);

	// Extension reports duplicates and unions the base wildcard into this one; restriction only
	// adds base attributes not declared again here and keeps this wildcard.
	mergeGroup(base, !restriction, schema);

	if (base.wildcard != null && !restriction) {
		if (wildcard == null) {
			wildcard = base.wildcard;
		}
		else {
			wildcard = wildcard.unionWith(base.wildcard);
		}
	}

}

private void compactNodes() {

	int i,j;

	for (i = 0, j = 0; j < vectorSize; j++) {
		if (nodeVector[j] == null) {
			continue;
		}
		if (((XSDAttribute)nodeVector[j]).maxOccurs == 0) {
			continue;
		}
		nodeVector[i++] = nodeVector[j];
	}
	vectorSize = i;
}

private XSDNode item(XSDNode nodeToCheck) {

	int i, len;
	XSDNode tmp;

	len = vectorSize;
	for (i = 0; i < len; i++) {
		tmp = nodeVector[i];
		if (tmp == null || nodeToCheck == null) {
			continue;
		}
		// Finds a member with the same name and namespace by reference; null entries left by
		// cleared group slots are skipped.
		if (nodeToCheck.name == tmp.name &&
			nodeToCheck.getTargetNS() == tmp.getTargetNS()) {
			return tmp;
		}
	}
	return null;

}

XSDAttribute getAttributeDeclaration(String namespace, String name) {
	XSDAttribute atDecl = null;
	for(int i = 0; i < vectorSize; i++) {
		atDecl = (XSDAttribute)nodeVector[i];
		if(name.equals(atDecl.name) && namespace.equals(atDecl.getTargetNS())) {
			return atDecl;
		}
	}
	return null;
}

/**
 * Appends each attribute of from that has no matching member here. On a clash the existing member
 * is kept, and an error is reported only when reportDuplicates is set and neither copy is
 * prohibited.
 */
void mergeGroup(XSDAttrGroup from, boolean reportDuplicates, XMLSchema schema) throws XSDException {

    int i, len;
    XSDNode nodeA, nodeB;

    len = from.length();

    ensureCapacity(len + vectorSize);

    for (i = 0; i < len; i++) {
        nodeA = from.item(i);
        nodeB = item(nodeA);
        if (nodeB == null) {
            nodeVector[vectorSize++] = nodeA;
        }
        else {
            if (reportDuplicates) {
				if (((XSDAttribute)nodeA).maxOccurs > 0 &&
					((XSDAttribute)nodeB).maxOccurs > 0) {
					schema.getBuilder().error(nodeA.domNode, 24509, nodeA.getName(), false);
				}
            }
        }
    }
}

XSDNode item(int index) {
	if(index < 0 || index >= vectorSize) return null;
	return nodeVector[index];
}

int length() {
	return vectorSize;
}


/**
 * Doubles the length until len fits, e.g. length 10 needing 11 becomes 20, then copies the first
 * vectorSize entries into the new array.
 */
private void ensureCapacity(int len) {
	int length = nodeVector.length;
	while (length < len) {
		length *= 2;
	}
	XSDNode[] newVector = nodeVector;
	nodeVector = new XSDNode[length];
	System.arraycopy(newVector, 0, nodeVector, 0, vectorSize);
}

/**
 * <p>print.</p>
 *
 * @param indent a int.
 */
void print(int indent) {

	boolean hasRef = false;
	int i;

	// A reference prints only its tag and wildcard, not the members it resolves to.
	if(refLocalname != null) hasRef = true;
	if(hasRef || vectorSize != 0) {
		printSTag(indent);
		printSTagEnd(indent);
		if(!hasRef) {
			for(i =0; i < vectorSize;i++) {
				nodeVector[i].print(indent+3);
			}
		}
		if(wildcard != null) wildcard.print(indent+3);
		printETag(indent);
	}
}

String refNamespace, refLocalname;
int refState; //0->resolved 1->unresolved
XSDNode[] nodeVector;
int vectorSize = 0;
XSDAny wildcard;

/**
 * Group this one derives from; restriction chooses between restriction and extension in
 * resolveDerivation.
 */
XSDAttrGroup base;
boolean restriction;
/**
 * Guards resolveGroup so each group is flattened only once.
 */
boolean resolved;

}
