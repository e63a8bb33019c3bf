/*
 * Turns numeric compile events from an XPath parser into calls on a pluggable handler object.
 * Callers set a handler first, then call one of the typed reportEvents wrappers; each fills its
 * unused parameter slots with zero, false or null and passes everything to one dispatcher. The
 * dispatcher picks a handler method by event code and, for paired constructs, by whether the event
 * opens or closes the construct. A step list is built up through addXPathStep and dropped when
 * event 403 is dispatched. Static print helpers write a label for occurrence, sign, operator, axis
 * and node-test codes to standard output.
 */
package oracle.xml.shade.xpath;

import java.math.BigDecimal;
import java.util.ArrayList;

import oracle.xml.shade.util.FastVector;

public class XPathCompileEvents {
	/**
	 * Must be set before any reportEvents call: every known event code dereferences it without a
	 * null check, so a null handler raises NullPointerException. Only the default branch leaves it
	 * untouched.
	 */
	private XPathCompileEventsHandler handler;

	/**
	 * Created lazily by addXPathStep and set back to null after event 403, so it only holds the
	 * steps added since the last 403.
	 */
	private ArrayList<XPathStep> steps;

	public void setXPathCompileEventsHandler(XPathCompileEventsHandler arg) {
		handler = arg;
	}

	public XPathCompileEventsHandler getXPathCompileEventsHandler() {
		return handler;
	}

	/**
	 * Copies the vector's elements in order into a list presized to vSize, so a vector of three
	 * elements gives a three-element list in the same order. Null or empty input returns null, not
	 * an empty list, so callers must check for null.
	 */
	ArrayList makeXSLExprBaseList(FastVector baseVector) {
		if (baseVector == null || baseVector.size() == 0) {
			return null;
		}
				
		int vSize = baseVector.size();
		ArrayList result = new ArrayList(vSize);
		for (int i = 0; i < vSize; i++) {
			result.add(baseVector.elementAt(i));
		}
		return result;
	}

	/**
	 * Appends arg and returns the same list object on every call until event 403 clears the field.
	 * The next call after that starts a new list. Null and duplicate entries are kept as given.
	 */
	ArrayList addXPathStep(XPathStep arg) {
		if (steps == null) {
			steps = new ArrayList<XPathStep>();
		}
		steps.add(arg);
		return steps;
	}

	/**
	 * Each typed wrapper like this one forwards to reportEvents with defaults in the slots it does
	 * not take. The dispatcher only reads the slots that the chosen event code needs, so the
	 * defaults are never seen for matching codes.
	 */
	void reportEventsNoParam(int eventID, int isEnd) {
		reportEvents(eventID, isEnd, 0, 0, 0, null, false, false, null, null,
				null, null, null, null);
	}

	/**
	 * int1 carries an operator or kind code for end events such as 102, 106 and 110, and for start
	 * events such as 103, 115 and 119.
	 */
	void reportEventsWithIntParam(int eventID, int isEnd, int int1, int int2) {
		reportEvents(eventID, isEnd, int1, int2, 0, null, false, false, null,
				null, null, null, null, null);
	}

	/**
	 * Both number forms are passed so one wrapper can serve several codes. Codes 124 and 238 read
	 * double1, while 125 and 237 read decimal1.
	 */
	void reportEventsWithDoubleParam(int eventID, int isEnd, double double1,
			BigDecimal decimal1) {
		reportEvents(eventID, isEnd, 0, 0, double1, decimal1, false, false,
				null, null, null, null, null, null);
	}

	void reportEventsWithBooleanParam(int eventID, int isEnd, boolean bl1,
			boolean bl2) {
		reportEvents(eventID, isEnd, 0, 0, 0, null, bl1, bl2, null, null, null,
				null, null, null);
	}

	void reportEventsWithStringParam(int eventID, int isEnd, String s1,
			String s2, String s3) {
		reportEvents(eventID, isEnd, 0, 0, 0, null, false, false, s1, s2, s3,
				null, null, null);
	}

	/**
	 * For code 403, o1 is cast to PathExpr. For code 402, o2 is cast to XPathPredicate. Objects of
	 * another type raise ClassCastException at the cast.
	 */
	void reportEventsWithObjectParam(int eventID, int isEnd, XSLExprBase o1,
			ArrayList list, Object o2) {
		reportEvents(eventID, isEnd, 0, 0, 0, null, false, false, null, null,
				null, o1, list, o2);
	}

	/**
	 * Used by code 401, which passes s1, s2 and list to addParameters and ignores s3.
	 */
	void reportEventsWithStringList(int eventID, int isEnd, String s1,
			String s2, String s3, ArrayList list) {
		reportEvents(eventID, isEnd, 0, 0, 0, null, false, false, s1, s2, s3,
				null, list, null);
	}

	void reportEventsWithIntStringParam(int eventID, int isEnd, int int1,
			int int2, String s1, String s2, String s3) {
		reportEvents(eventID, isEnd, int1, int2, 0, null, false, false, s1, s2,
				s3, null, null, null);
	}

	/**
	 * Codes with no start or end pair, such as 123 to 127 and 227 to 238, ignore isEnd and call
	 * the handler on every report. Codes 109, 118 and 240 act only when isEnd is exactly 1. For
	 * those codes, any other nonzero value does nothing, although elsewhere it counts as an end.
	 */
	void reportEvents(int eventID, int isEnd, int int1, int int2,
			double double1, BigDecimal decimal1, boolean bl1, boolean bl2,
			String s1, String s2, String s3, XSLExprBase o1, ArrayList list,
			Object o2) {
		
		// isEnd == 0 marks the start of a construct, any other value its end
		switch (eventID) {
		case 101:
			if (isEnd == 0) {
				handler.startAbsoluteLocationPath();
			} else {
				handler.endAbsoluteLocationPath();
			}
			// For binary-operator constructs like this one, int1 is read only on the end event, so
			// the start report may leave it at 0.
			break;
		case 102:
			if (isEnd == 0) {
				handler.startAdditiveExpr();
			} else {
				handler.endAdditiveExpr(int1);
			}
			break;
		case 103:
			if (isEnd == 0) {
				handler.startAllNodeStep(int1);
			} else {
				handler.endAllNodeStep();
			}
			break;
		case 104:
			if (isEnd == 0) {
				handler.startAndExpr();
			} else {
				handler.endAndExpr(bl1);
			}
			break;
		case 105:
			if (isEnd == 0) {
				handler.startCommentNodeStep(int1);
			} else {
				handler.endCommentNodeStep();
			}
			break;
		case 106:
			if (isEnd == 0) {
				handler.startEqualityExpr();
			} else {
				handler.endEqualityExpr(int1);
			}
			break;
		case 107:
			if (isEnd == 0) {
				handler.startFilterExpr();
			} else {
				handler.endFilterExpr();
			}
			break;
		case 108:
		// Both codes reach the same start and end handler calls. On start, s1 and s2 are passed
		// and s3 is not used.
		case 302:
			if (isEnd == 0) {
				handler.startFunction(s1, s2);
			} else {
				handler.endFunction();
			}
			break;
		case 109:
			// Only the end is reported for this code. A start report with isEnd 0 is accepted and
			// ignored.
			if (isEnd == 1) {
				handler.endLocationPath();
			}
			break;
		case 110:
			if (isEnd == 0) {
				handler.startMultiplicativeExpr();
			} else {
				handler.endMultiplicativeExpr(int1);
			}
			break;
		case 112:
			if (isEnd == 0) {
				handler.startOrExpr();
			} else {
				handler.endOrExpr(bl1);
			}
			break;
		case 113:
			if (isEnd == 0) {
				handler.startPathExpr();
			} else {
				handler.endPathExpr();
			}
			break;
		case 114:
			if (isEnd == 0) {
				handler.startPredicate();
			} else {
				handler.endPredicate();
			}
			break;
		case 115:
			if (isEnd == 0) {
				handler.startProcessingInstructionNodeStep(int1, s1);
			} else {
				handler.endProcessingInstructionNodeStep();
			}
			break;
		case 116:
			if (isEnd == 0) {
				handler.startRelationalExpr();
			} else {
				handler.endRelationalExpr(int1);
			}
			break;
		case 117:
			if (isEnd == 0) {
				handler.startRelativeLocationPath();
			} else {
				handler.endRelativeLocationPath();
			}
			break;
		case 118:
			if (isEnd == 1) {
				handler.endStep();
			}
			break;
		case 119:
			if (isEnd == 0) {
				handler.startTextNodeStep(int1);
			} else {
				handler.endTextNodeStep();
			}
			break;
		case 120:
			if (isEnd == 0) {
				handler.startUnaryExpr();
			} else {
				handler.endUnaryExpr(int1);
			}
			break;
		case 121:
			if (isEnd == 0) {
				handler.startUnionExpr();
			} else {
				handler.endUnionExpr(bl1);
			}
			break;
		case 122:
			if (isEnd == 0) {
				handler.startXPath();
			} else {
				handler.endXPath();
			}
			break;
		case 123:
			handler.literal(s1);
			break;
		case 124:
			// Codes 124, 125 and 126 all call number. Java picks the overload from the static
			// argument type: double for 124, BigDecimal for 125 and int for 126.
			handler.number(double1);
			break;
		case 125:
			handler.number(decimal1);
			break;
		case 126:
			handler.number(int1);
			break;
		case 127:
			handler.variableReference(s1, s2);
			break;
		case 201:
			if (isEnd == 0) {
				handler.startCastExpr();
			} else {
				handler.endCastExpr();
			}
			break;
		case 202:
			if (isEnd == 0) {
				handler.startContextItemExpr();
			} else {
				handler.endContextItemExpr();
			}
			break;
		case 203:
			if (isEnd == 0) {
				handler.startPrimaryExpr();
			} else {
				handler.endPrimaryExpr();
			}
			break;
		case 204:
			if (isEnd == 0) {
				handler.startDocumentTest();
			} else {
				handler.endDocumentTest();
			}
			break;
		case 205:
			if (isEnd == 0) {
				handler.startAnyKindTest();
			} else {
				handler.endAnyKindTest();
			}
			break;
		case 206:
			if (isEnd == 0) {
				handler.startAttributeTest();
			} else {
				handler.endAttributeTest();
			}
			break;
		case 207:
			if (isEnd == 0) {
				handler.startCommentTest();
			} else {
				handler.endCommentTest();
			}
			break;
		case 208:
			if (isEnd == 0) {
				handler.startElementTest();
			} else {
				handler.endElementTest();
			}
			break;
		case 209:
			if (isEnd == 0) {
				handler.startPITest();
			} else {
				handler.endPITest();
			}
			break;
		case 210:
			if (isEnd == 0) {
				handler.startSchemaAttributeTest();
			} else {
				handler.endSchemaAttributeTest();
			}
			break;
		case 211:
			if (isEnd == 0) {
				handler.startSchemaElementTest();
			} else {
				handler.endSchemaElementTest();
			}
			break;
		case 212:
			if (isEnd == 0) {
				handler.startTextTest();
			} else {
				handler.endTextTest();
			}
			break;
		case 213:
			if (isEnd == 0) {
				handler.startKindTest();
			} else {
				handler.endKindTest();
			}
			break;
		case 214:
			if (isEnd == 0) {
				handler.startItemType();
			} else {
				handler.endItemType();
			}
			break;
		case 215:
			if (isEnd == 0) {
				handler.startAtomicType();
			} else {
				handler.endAtomicType();
			}
			break;
		case 216:
			// Takes the raw int1 code. printOccurence shows the labels this class uses for codes 0
			// to 4.
			handler.OccurrenceIndicator(int1);
			break;
		case 217:
			if (isEnd == 0) {
				handler.startExprSingle();
			} else {
				handler.endExprSingle();
			}
			break;
		case 218:
			if (isEnd == 0) {
				handler.startForExpr();
			} else {
				handler.endForExpr();
			}
			break;
		case 219:
			if (isEnd == 0) {
				handler.startQuantifiedExpr(int1);
			} else {
				handler.endQuantifiedExpr();
			}
			break;
		case 220:
			if (isEnd == 0) {
				handler.startIfExpr();
			} else {
				handler.endIfExpr();
			}
			break;
		case 221:
			if (isEnd == 0) {
				handler.startInstanceOfExpr();
			} else {
				handler.endInstanceOfExpr();
			}
			break;
		case 222:
			if (isEnd == 0) {
				handler.startTreatExpr();
			} else {
				handler.endTreatExpr();
			}
			break;
		case 223:
			if (isEnd == 0) {
				handler.startCastableAsExpr();
			} else {
				handler.endCastableAsExpr();
			}
			break;
		case 224:
			if (isEnd == 0) {
				handler.startComparisonExpr();
			} else {
				handler.endComparisonExpr(int1);
			}
			break;
		case 225:
			if (isEnd == 0) {
				handler.startRangeExpr();
			} else {
				handler.endRangeExpr();
			}
			break;
		case 226:
			if (isEnd == 0) {
				handler.startIntersectExceptExpr();
			} else {
				handler.endIntersectExceptExpr(int1);
			}
			break;
		case 227:
			handler.OPGeneralComp(int1);
			break;
		case 228:
			handler.OPValueComp(int1);
			break;
		case 229:
			handler.OPNodeComp(int1);
			break;
		case 230:
			handler.hitForwardAxis(int1);
			break;
		case 231:
			handler.hitReverseAxis(int1);
			break;
		case 232:
			handler.hitQName(s1, s2);
			break;
		case 233:
			handler.hitWildcard(int1, s1, s2);
			break;
		case 234:
			handler.hitAbbrevReverseStep();
			break;
		case 235:
			handler.VarRef(s1, s2);
			break;
		case 236:
			// Codes 236 to 238 mirror 126, 125 and 124: the same handler name, with the overload
			// chosen by passing int1, decimal1 or double1.
			handler.NumericLiteral(int1);
			break;
		case 237:
			handler.NumericLiteral(decimal1);
			break;
		case 238:
			handler.NumericLiteral(double1);
			break;
		case 240:
			// Like 109 and 118, this code acts only when isEnd is exactly 1, and it passes s1 and
			// s2 to endSingleType.
			if (isEnd == 1) {
				handler.endSingleType(s1, s2);
			}
			break;
		case 241:
			if (isEnd == 0) {
				handler.startSequenceType();
			} else {
				handler.endSequenceType();
			}
			break;
		case 242:
			handler.hitEmptySequence();
			break;
		case 243:
			if (isEnd == 0) {
				handler.startRelativePathExpr();
			} else {
				handler.endRelativePathExpr();
			}
			break;
		case 301:
			if (isEnd == 0) {
				// The only start call here that passes all three string slots.
				handler.startOracleExtFunction(s1, s2, s3);
			} else {
				handler.endOracleExtFunction();
			}
			break;
		case 401:
			handler.addParameters(s1, s2, list);
			break;
		case 402:
			// o2 is cast to XPathPredicate and o1 is ignored, unlike 403, which casts o1 and
			// ignores o2.
			handler.addPredicates((XPathPredicate)o2, list);
			break;
		case 403:
			handler.addSteps((PathExpr)o1, list);
			// The field is set to null rather than cleared. If list is the object built by
			// addXPathStep, the handler keeps its contents, and later addXPathStep calls go into a
			// new list.
			steps = null;
			break;

		// Unknown codes, including gaps such as 111 and 239, print a message and return normally.
		// No exception is thrown and the handler is not called.
		default:
			System.out.println("Unexpected event!!!!");
		}
	}
	
	/**
	 * Writes a debug line for an occurrence code. Codes 0 to 4 get a label and every other value
	 * prints INVALID. Nothing is returned.
	 */
	public static void printOccurence(int occ){
		switch (occ){
		case 0: System.out.println("occ is: "+occ+" and which is "+"EMPTY."); break;
		case 1: System.out.println("occ is: "+occ+" and which is "+"EXACTLY_ONE."); break;
		case 2: System.out.println("occ is: "+occ+" and which is "+"ZERO_OR_ONE."); break;
		case 3: System.out.println("occ is: "+occ+" and which is "+"ONE_OR_MORE."); break;
		case 4: System.out.println("occ is: "+occ+" and which is "+"ZERO_OR_MORE."); break;
		default: System.out.println("occ is: "+occ+" and which is "+"INVALID."); break;
		}
	}
	
	/**
	 * Labelled codes are 200 to 205 and 208 to 223. Codes 206 and 207 in the gap, like any other
	 * value, print INVALID.
	 */
	public static void printMathSign(int sign){
		switch (sign){
		case 200: System.out.println("math sign is: "+sign+" and which is "+"PLUS."); break;
		case 201: System.out.println("math sign is: "+sign+" and which is "+"MINUS."); break;
		case 202: System.out.println("math sign is: "+sign+" and which is "+"MULT."); break;
		case 203: System.out.println("math sign is: "+sign+" and which is "+"DIV."); break;
		case 204: System.out.println("math sign is: "+sign+" and which is "+"IDIV."); break;
		case 205: System.out.println("math sign is: "+sign+" and which is "+"MOD."); break;
		case 208: System.out.println("math sign is: "+sign+" and which is "+"IS."); break;
		case 209: System.out.println("math sign is: "+sign+" and which is "+"ISNOT."); break;
		case 210: System.out.println("math sign is: "+sign+" and which is "+"EQ."); break;
		case 211: System.out.println("math sign is: "+sign+" and which is "+"NE."); break;
		case 212: System.out.println("math sign is: "+sign+" and which is "+"LT."); break;
		case 213: System.out.println("math sign is: "+sign+" and which is "+"LE."); break;
		case 214: System.out.println("math sign is: "+sign+" and which is "+"GT."); break;
		case 215: System.out.println("math sign is: "+sign+" and which is "+"GE."); break;
		case 216: System.out.println("math sign is: "+sign+" and which is "+"EQUAL."); break;
		case 217: System.out.println("math sign is: "+sign+" and which is "+"NOTEQUAL."); break;
		case 218: System.out.println("math sign is: "+sign+" and which is "+"LESSTHAN."); break;
		case 219: System.out.println("math sign is: "+sign+" and which is "+"NOTGREATERTHAN."); break;
		case 220: System.out.println("math sign is: "+sign+" and which is "+"GREATERTHAN."); break;
		case 221: System.out.println("math sign is: "+sign+" and which is "+"NOTLESSTHAN."); break;
		case 222: System.out.println("math sign is: "+sign+" and which is "+"NODEBEFORE."); break;
		case 223: System.out.println("math sign is: "+sign+" and which is "+"NODEAFTER."); break;
		default: System.out.println("math sign is: "+sign+" and which is "+"INVALID."); break;
		}
	}
	
	/**
	 * The codes are written in hex: 0xe is 14, 0xf is 15, 0xce is 206 and 0xcf is 207. Decimal 14
	 * or 206 passed in matches the same cases.
	 */
	public static void printOperator(int opt){
		switch (opt){
		case 0xe: System.out.println("operator is: "+opt+" and which is "+"SOME_DOLLAR."); break;
		case 0xf: System.out.println("operator is: "+opt+" and which is "+"EVERY_DOLLAR."); break;
		case 0xce: System.out.println("operator is: "+opt+" and which is "+"INTERSECT."); break;
	    case 0xcf: System.out.println("operator is: "+opt+" and which is "+"EXCEPT."); break;
		default: System.out.println("operator is: "+opt+" and which is "+"INVALID."); break;
		}
	}
	
	/**
	 * Each label is reached by two codes through fall-through: a small index from 0 to 12, and a
	 * code from 0x1f5 (501) to 0x201 (513) in a different order. For example, 3 and 0x1f5 both
	 * print CHILD, while 0 and 0x1fc (508) both print ANCESTOR.
	 */
	public static void printAxis(int ax){
		switch (ax){
		case 0: 
		case 0x1fc: System.out.println("axis is: "+ax+" and which is "+"ANCESTOR."); break;
		case 1:
		case 0x201: System.out.println("axis is: "+ax+" and which is "+"ANCESTOR_SELF."); break;
		case 2: 
		case 0x1f7: System.out.println("axis is: "+ax+" and which is "+"ATTRIBUTE."); break;
		case 3: 
		case 0x1f5: System.out.println("axis is: "+ax+" and which is "+"CHILD."); break;
		case 4: 
		case 0x1f6: System.out.println("axis is: "+ax+" and which is "+"DESCENDANT."); break;
		case 5: 
		case 0x1fe: System.out.println("axis is: "+ax+" and which is "+"DESC_SELF."); break;
		case 6: 
		case 0x1f9: System.out.println("axis is: "+ax+" and which is "+"FOLLOWING."); break;
		case 7: 
		case 0x1ff: System.out.println("axis is: "+ax+" and which is "+"FOLLOWING_SIBLING."); break;
		case 8:
		case 0x1fb: System.out.println("axis is: "+ax+" and which is "+"PARENT."); break;
		case 9: 
		case 0x1fd: System.out.println("axis is: "+ax+" and which is "+"PRECEDING."); break;
		case 10: 
		case 0x200: System.out.println("axis is: "+ax+" and which is "+"PRECEDING_SIBLING."); break;
		case 11: 
		case 0x1f8: System.out.println("axis is: "+ax+" and which is "+"SELF."); break;
		case 12:
		case 0x1fa: System.out.println("axis is: "+ax+" and which is "+"NAMESPACE."); break;
		default: System.out.println("axis is: "+ax+" and which is "+"INVALID."); break;
		}
	}
	
	/**
	 * Only codes 450 to 453 have labels, and any other value prints INVALID.
	 */
	public static void printNodeTest(int nodetest){
		switch (nodetest){
		case 450: System.out.println("nodetest is: "+nodetest+" and which is "+"STAR_NT."); break;
		case 451: System.out.println("nodetest is: "+nodetest+" and which is "+"QNAME_NT."); break;
		case 452: System.out.println("nodetest is: "+nodetest+" and which is "+"STARNS_NT."); break;
		case 453: System.out.println("nodetest is: "+nodetest+" and which is "+"NSSTAR_NT."); break;
		default: System.out.println("nodetest is: "+nodetest+" and which is "+"INVALID."); break;
		}
	}
}
