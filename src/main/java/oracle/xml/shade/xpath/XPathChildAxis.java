/*
 * Evaluates the child axis for one location step. For each element in the input sequence it scans
 * the children, skipping document-type nodes. It keeps those that pass the step's node test,
 * stopping early for lazy loading, for first-node-only steps, or once a numeric position test is
 * reached. It then applies the predicates to each parent's matches and merges them into a running
 * result. When the context requests node creation and no match satisfied the step, new elements
 * with the step's name are appended to the last context node, and the input sequence on top of the
 * stack is replaced by the result.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.DocumentType;

class XPathChildAxis extends XPathAxis  {

    void getNodeList(XPathStep step, XPathRuntimeContext context)
	throws XSLException, XQException {
    
        boolean foundNode = false;
        XMLNode contextNode = null;

        OXMLSequence inSeq = context.peekExprValue();
        boolean anyNode = step.anyNode;
        int nodeType = step.nodeType;
        String nsName = step.nameSpace;
        String name = step.name;

        XPathPredicate predicates = step.predicates;
        OXMLSequence localSeq = context.pushExprValue();
        // localSeq holds one parent's matches and tmpSeq gathers them across parents; both are
        // popped at the end.
        OXMLSequence tmpSeq = context.pushExprValue();

        // A positive position test such as [3] lets the scan stop once three matches are
        // collected; 0 means there is no such test.
        int posFilter = 0;
        boolean lazyEval = step.lazyLoad;

        if (predicates != null  && predicates.getPositionTest() > 0) {
            posFilter = (predicates.getPositionTest() ); 
        }

        XMLNode child; 
        // Counts matches that did not end the scan; creation later uses it to decide how many
        // elements to append.
        int matchCount = 0;
        while (inSeq.next() ) {
            contextNode = XPathSequence.nextNode(inSeq);
            if (!(contextNode instanceof XMLElement) ) {
                continue;
            }

            //
            // no lazy loading if somebody else has to see all children
            //
            if (lazyEval == true && XPathSequence.getLength(inSeq) > 1) {
                lazyEval = false;
            }
        
            child = (XMLNode) contextNode.getFirstChild();

	        while (child != null) {
                if ( !(child instanceof DocumentType )) {
                    if (anyNode || child.checkTypeNSName(nodeType, nsName, name)) {
                        XPathSequence.addNode(localSeq, child);
                        // Without a position test any match counts as found; with one, only
                        // reaching that position does.
                        if (posFilter == 0) {
                            foundNode = true;
                        }

                        // Lazy or first-node-only steps keep just the first match under each
                        // parent.
                        if (lazyEval == true || step.firstNodeOnly) {
			                break;      
                        } else if (posFilter > 0) {
                            if (XPathSequence.getLength(localSeq) == posFilter) {
                                foundNode = true;
                                break; 
                            }
                        }
                        matchCount++;
                    }
                }
                child = (XMLNode) child.getNextSibling();
            }

            // Predicates run per parent, so positions are counted among that parent's children.
            if (predicates != null && localSeq.getItemOccurrence() != 0 ) {
                predicates.filter(localSeq, context);
            }

            XPathSequence.mergeNodeSequence(tmpSeq, localSeq);
        }

        // create the missing child elements when node creation is requested
        if (context.getCreateNode() && contextNode != null) {
            // A position that is not a constant test is evaluated now; fewer matches than that
            // position forces creation.
            if (posFilter == 0 && predicates != null) {
                posFilter = predicates.getPosition(context);
                if ( matchCount < posFilter) {
                    foundNode = false;
                }
            }

            if (foundNode == false) {
                XMLDocument doc = (XMLDocument) contextNode.getDocument();
                XMLElement newElement;
                // Appends at least one element, and in total posFilter minus matchCount when that
                // is larger. With matchCount 1 and posFilter 3 it creates two, and only the last
                // one created enters the result.
                do {
                    newElement = (XMLElement) doc.createElementNS(nsName, name);
                    contextNode.appendChild(newElement);
                } while (++matchCount < posFilter);
                XPathSequence.addNode(localSeq,  newElement);
                XPathSequence.mergeNodeSequence(tmpSeq, localSeq);

            }
        }

        inSeq.reset();
        XPathSequence.concatSequence(inSeq, tmpSeq);        
        // Lazy loading survives only when no multi-node input turned it off, and the result
        // sequence is then marked with setLazyLoad.
        if (lazyEval == true) {
            XPathSequence temp = (XPathSequence)inSeq;
	        temp.setLazyLoad();
        }
        context.popExprValue(2);
    }
}
