/*
 * Implements the XSLT xsl:number instruction, turning a count or a computed value into formatted
 * text. setAttribute compiles the value expression and the count and from patterns once, and
 * stores the other attributes as templates. Each processAction call then does these steps in
 * order: it evaluates the templates, builds a locale DecimalFormat, and parses the format string
 * into a flat token list with separators, prefix and postfix. It then gets the numbers from the
 * value expression or from a single, multiple or any tree walk through matchCountPattern and
 * matchFromPattern. Finally getCountString renders each number through decimal, alphabetic or
 * Roman conversion and emits the text.
 */
package oracle.xml.shade.xslt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.xpath.XPathAxis;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;


/**
 * Holds settings fixed by setAttribute alongside scratch fields that every processAction call
 * rewrites (tokens, separators, prefix, decimal format, the default count pattern). Those scratch
 * fields only describe the call in progress.
 */
class XSLNumber extends XSLNode implements XSLConstants {

    // Following three accept an AVT
    // <xsl:number format="AVT"/>
    // <xsl:number grouping-separator="AVT"/>
    // <xsl:number grouping-size="AVT"/>

    // Instance of this class is used by <xsl:number/>
    //    <!ELEMENT xsl:number EMPTY>
    //    <!ATTLIST xsl:number
    //      level       (single|multiple|any)              "single"
    //      count       %Pattern; #IMPLIED
    //      from        %Pattern; #IMPLIED
    //      value       %Expr;              #IMPLIED
    //      format      %AVT;               '1'
    //      lang        %AVT;               #IMPLIED 
    //      letter-value %AVT;              #IMPLEID
    //      grouping-separator %AVT;        #IMPLIED
    //      grouping-size      %AVT;        #IMPLIED
    //    >
    //  <!-- Number Formatting -->
    //
    //  <!ENTITY % NumberFormat  "format      %AVT;               '1'
    //                            lang        %AVT;               #IMPLIED
    //                            letter-value %AVT;              #IMPLEID
    //                            grouping-separator %AVT;         #IMPLIED
    //                            grouping-size      %AVT;         #IMPLIED">

    /**
     * A possible value of level attribute. 
     */

    // value of "level" attribute 
    private static final String SINGLE                = "single";
    
    // value of "level" attribute 
    private static final String MULTIPLE              = "multiple";
    
    // value of "level" attribute 
    private static final String ANY                   = "any";

    // value of "letter-value" attribute 
    private static final String ALPHABETIC            = "alphabetic";

    // value of "letter-value" attribute 
    private static final String TRADITIONAL           = "traditional";

    // name of "level" attribute 
    private static final String LEVEL                 = "level";

    // name of "count" attribute 
    private static final String COUNT                 = "count";

    // name of "from" attribute 
    private static final String FROM                  = "from";

    // name of "value" attribute 
    private static final String VALUE                 = "value";

    // name of "format" attribute 
    private static final String FORMAT                = "format";

    // name of "lang" attribute 
    private static final String LANG                  = "lang";

    // name of "letter-value" attribute 
    private static final String LETTER_VALUE          = "letter-value";

    // name of "grouping-separator" attribute 
    private static final String GROUPING_SEPARATOR    = "grouping-separator";

    // name of "grouping-size" attribute 
    private static final String GROUPING_SIZE         = "grouping-size";
    
    // given by value attribute
    String m_strValue = null;   
    
    // given by count attribute
    String m_strCount = null;

    // given by from attribute
    String m_strFrom = null;

    // "single", "multiple" or "any"
    String m_strLevel = SINGLE; // default to single

    /**
     * Only ever set to true, when level is "multiple". It makes parseFormatString split the format
     * into several tokens and makes getCountStringSglAny put separators between levels.
     */
    boolean m_blnIsMul = false;

    /**
     * Pad length of the last decimal token read. It is reused for levels beyond the last token.
     */
    int m_intLastPadLen;

    /**
     * Start-value string of the last token read. It is reused once the tokens run out.
     */
    String m_strLastFormatStartValue;
    /**
     * Kind of the last token read. A level with no token of its own reuses it.
     */
    Integer m_objLastIntCurFor;

    /**
     * Separator most recently put before a level. Levels beyond the available separators repeat
     * it.
     */
    String m_strLastSep = "";
    
    // the value of lang attribute 
    AttrValueTmpl m_avtLang = null;
    // the value of lang attribute 
    String m_strLang = null;
    
    // given by the format attribute, must not be null
    AttrValueTmpl m_avtFormat;
     // given by the format attribute, must not be null
    String m_strFormat = "1";

    // given by the letter-value attribute
    AttrValueTmpl m_avtLetterValue;
    // given by the letter-value attribute
    String m_strLetterValue = TRADITIONAL;
    // ALPHABETIC or TRADITIONAL
    
    // given by the grouping-separator attribute
    AttrValueTmpl m_avtGroupingSeparator;
    // given by the grouping-separator attribute
    String m_strGroupingSeparator = null;

    // given by the grouping-size attribute
    AttrValueTmpl m_avtGroupingSize;
    // given by the grouping-size attribute
    String m_strGroupingSize = null;
    
    // DecimalFormat -- for number fomatting
    DecimalFormat m_dfDecimalFormat;

    // from value
    XSLExprBase m_stringValue = null;
    // from count
    XSLExprBase m_countPattern = null;
    /**
     * -1 means no cheap pre-filter is available. Otherwise it is the node type the count pattern's
     * anchor requires, and matchCountPattern checks it before running the full pattern.
     */
    int   m_intCountAnchorType = -1;
    /**
     * Two slots filled by getAnchorName: slot 0 is copied into the namespace field and slot 1 into
     * the local-name field below.
     */
    String[] m_countAnchorName = new String[2];
    String   m_countAnchorLocalName = null;
    String   m_countAnchorNamespace = null;

    // from from 
    XSLExprBase m_fromPattern  = null;
    /**
     * Same pre-filter data as the count anchor fields, but for the from pattern, used by
     * matchFromPattern.
     */
    int   m_intFromAnchorType = -1;
    String[] m_fromAnchorName = new String[2];
    String   m_fromAnchorLocalName = null;
    String   m_fromAnchorNamespace = null;

    // Kinds of format tokens stored in m_vecFormats
    private static final Integer DEC_FORMAT = new Integer(1);
    /**
     * A DEC_FORMAT entry is followed by two more slots, the pad length and the start value as an
     * Integer. Every other kind is followed by one slot, the token text, which also serves as its
     * start value.
     */
    private static final Integer ALU_FORMAT = new Integer(2);
    private static final Integer ALL_FORMAT = new Integer(3);
    private static final Integer RMU_FORMAT = new Integer(4);
    private static final Integer RML_FORMAT = new Integer(5);

    /**
     * Separator runs that stood between tokens, in order. Built only by parseFormatStringMul,
     * after any leading run has been moved to the prefix and any trailing run to the postfix.
     */
    Vector m_vecSeparators        ;
    /**
     * Token kinds and their parameter slots, laid out flat in order. It is rebuilt by every
     * parseFormatString call.
     */
    FastVector m_vecFormats        ;
    /**
     * Index of the next slot to read. getCountStringMul resets it to 0 and getCountStringSglAny
     * stores its advanced position.
     */
    int    m_intFormatsCurPtr = 0;

    /**
     * Text written once before and once after the whole result by getCountString.
     * parseFormatString clears both on every call.
     */
    String m_strPrefix  = "";
    String m_strPostfix = "";

    /**
     * Moves the leading non-alphanumeric run into m_strPrefix and returns the index of the first
     * letter or digit. For "(1)" the prefix is "(" and the result is 1. Reads ac[0] unguarded, so
     * intLenFormat must be at least 1.
     */
    private int getFormatPrefix(char[] ac, int intLenFormat) throws XSLException {
	int strIndex = 0;
        // If the first character is already a letter or digit, strIndex stays 0 and the prefix
        // keeps whatever the caller last set.
        if ( ! Character.isLetterOrDigit(ac[strIndex])) {
	    while (strIndex < intLenFormat && 
		   ! (Character.isLetterOrDigit(ac[strIndex])) )
		strIndex ++;
            m_strPrefix = new String(ac, 0, strIndex);
        }

        // The whole format is punctuation, so no token exists. The default token stands in, and -1
        // tells parseFormatStringSglAny to stop.
        if ( strIndex == intLenFormat) { 
	    addDefaultElement();
	    return(-1); 
	}
	return strIndex;
    }

    /**
     * Scans back over trailing non-alphanumerics and returns the token length without them. For
     * "1)" it sets m_strPostfix to ")" and returns 1. With no trailing punctuation the length
     * comes back unchanged.
     */
    private int getFormatPostfix(char[] ac, int intLenFormat) throws XSLException{
	int strIndex = intLenFormat - 1;
        while ((strIndex >= 0) && (!Character.isLetterOrDigit(ac[strIndex])))
           strIndex --;

        // Runs only when a trailing run exists, so m_strPostfix keeps its earlier value otherwise.
        if (strIndex != intLenFormat - 1) {
            m_strPostfix = new String(ac, strIndex + 1, intLenFormat - strIndex - 1);
	    intLenFormat = strIndex + 1;
        }
	return intLenFormat;
     }

    /**
     * Returns false at the first non-digit after adding the default token, so the caller must add
     * nothing more for this token.
     */
    private boolean isPureDigits(char[] ac, int intLenFormat) throws XSLException {
        for (int i = 0; i < intLenFormat; i ++) 
	    if ( ! (Character.isDigit(ac[i])) ) {
                addDefaultElement();
		return false;
            }
	return true;
    }
   
    /**
     * Turns an all-digit token into DEC_FORMAT, a pad length equal to the count of leading zeros,
     * and a start value. "001" becomes DEC, 2, 1. A digit run too large for an int makes new
     * Integer throw NumberFormatException.
     */
    private void getFormatDigits(char[] ac, int intLenFormat) throws XSLException {
	if ( ! (isPureDigits(ac, intLenFormat)) ) return ;

	String strTmp;
	int strIndex = 0; // strIndex is first non-zero char 
	int intNumberPadLen = 0;
        // Counts leading zeros. strIndex ends at the first non-zero digit, or at the length if
        // every digit is zero.
        while(strIndex < intLenFormat && ac[strIndex] == '0') {
            intNumberPadLen++;
		strIndex++;
        }
        
        // With no leading zeros, or with only zeros, the whole token is kept as the start value.
        // Otherwise only the digits after the zeros are kept.
        if (strIndex == 0 || strIndex == intLenFormat) 
	    strTmp = new String(ac);
        else strTmp = new String(ac, strIndex, intLenFormat - intNumberPadLen);

	// Three slots are appended, matching the DEC layout that getCountStringSglAny reads.
	m_vecFormats.addElement(DEC_FORMAT);
	m_vecFormats.addElement(new Integer(intNumberPadLen));
	m_vecFormats.addElement(new Integer(strTmp));
    }

    /**
     * Same three slots that the format "1" would produce: decimal, no padding, start 1.
     */
    private void addDefaultElement() throws XSLException {
	m_vecFormats.addElement(DEC_FORMAT);
	m_vecFormats.addElement(new Integer(0));
	m_vecFormats.addElement(new Integer(1)) ;
    }

    /**
     * Requires every character after the first to be A–Z (codes 65–90); otherwise the default
     * token is used. The first character is checked by the caller. new String(ac) takes the whole
     * array, so ac must be exactly the token.
     */
    private void  processAlpPureUpperLetters(char[] ac, int intLenFormat) throws XSLException {
     
	// The loop starts at 1 because the caller has already classified ac[0].
	for (int j=1; j < intLenFormat; j++) {
	    if ( ac[j] <= 64 || ac[j] >= 91 ) {
                addDefaultElement();
		return ;
            }
        }
	String formatStartValue = new String( ac);
	m_vecFormats.addElement(ALU_FORMAT) ;
	m_vecFormats.addElement(formatStartValue);
    }
    
    /**
     * Lowercase counterpart: characters after the first must be a–z (codes 97–122), else the
     * default token is added.
     */
    private void processAlpPureLowerLetters(char[] ac, int intLenFormat) throws XSLException {
	for (int j=1; j < intLenFormat; j++) {
	    if ( ac[j] <= 96 || ac[j] >= 123 ) {
                addDefaultElement();
		return ;
            }
        }
	String formatStartValue = new String( ac);
	m_vecFormats.addElement(ALL_FORMAT) ;
	m_vecFormats.addElement(formatStartValue);
    }

    /**
     * Accepts a token as lowercase Roman only if every later character is one of i v x l c d m p.
     * So "ii" gives RML, while "ia" is handed to the lowercase alphabetic check.
     */
    private void processRomanPureLowerNumbers(char[] ac, int intLenFormat) throws XSLException {
	for (int j=1; j < intLenFormat; j++) {
	    if ( ac[j] != 'i' && ac[j] != 'v' && 
		 ac[j] != 'x' && ac[j] != 'l' && 
		 ac[j] != 'c' && ac[j] != 'd' && 
		 ac[j] != 'm' && ac[j] != 'p'          )  {
		// Falls back to alphabetic, which itself falls back to the default if non-letters appear.
		processAlpPureLowerLetters(ac, intLenFormat);
		return;
            }
        }
	String formatStartValue = new String( ac);
	m_vecFormats.addElement(RML_FORMAT) ;
	m_vecFormats.addElement(formatStartValue);
    }

    /**
     * Uppercase Roman check with the same letter set. For example "XA" fails here and is treated
     * as an alphabetic token.
     */
    private void processRomanPureUpperNumbers(char[] ac, int intLenFormat) throws XSLException {
	for (int j=1; j < intLenFormat; j++) {
	    if ( ac[j] != 'I' && ac[j] != 'V' && 
		 ac[j] != 'X' && ac[j] != 'L' && 
		 ac[j] != 'C' && ac[j] != 'D' && 
		 ac[j] != 'M' && ac[j] != 'P'        ) {
		processAlpPureUpperLetters(ac, intLenFormat);
                return ;
            }
        }
	String formatStartValue = new String( ac);
	m_vecFormats.addElement(RMU_FORMAT) ;
	m_vecFormats.addElement(formatStartValue);
    }

    /**
     * Entry point for the format string. It resets the token list, prefix and postfix, and then
     * picks single-token or multi-token parsing from m_blnIsMul.
     */
    private void parseFormatString(String strFormat) throws XSLException 
    {
	m_vecFormats = new FastVector();
	m_strPrefix = m_strPostfix = "";
	// A null or empty format yields the one default token, which also guarantees the array parsers
	// below get at least one character.
	if (strFormat == null || strFormat.length() == 0)  
            { addDefaultElement() ; return ; }

	char[] ac = strFormat.toCharArray();
	int intLenFormat = strFormat.length();

	// Do not need consider logic of %, for Pad-revised
	if ( ! m_blnIsMul )
	    parseFormatStringSglAny(ac, intLenFormat);
	else
	    parseFormatStringMul(ac, intLenFormat);
    }

    /**
     * Splits the format into alternating runs of letters/digits (tokens) and punctuation
     * (separators). Each token goes through parseFormatStringSglAny and each separator run is
     * stored. "1.a)" yields tokens DEC and ALL, separators ["."], and postfix ")".
     */
    private void  parseFormatStringMul(char[] ac, int intLenFormat) throws XSLException  
    {
	m_vecSeparators = new Vector(5, 5);
	int strIndex = 0;
	char ch, chn;
	String tmpform = "", tmpsep = "";
	boolean flgPrefix = false;

	// ch always holds the previous character and chn the current one, so a run ends exactly where
	// the two differ in being alphanumeric.
	ch = ac[strIndex++];
	if (Character.isLetterOrDigit(ch)) tmpform = tmpform + ch;
	else { tmpsep = tmpsep + ch; flgPrefix = true; }

	// A token is parsed when punctuation follows it, and a separator is stored when a letter or
	// digit follows it.
	while (strIndex < intLenFormat) {
	    chn = ac[strIndex++];

	    if (Character.isLetterOrDigit(ch) && Character.isLetterOrDigit(chn)) 
		 tmpform ="" + tmpform + chn;
	    else if (Character.isLetterOrDigit(ch) && !Character.isLetterOrDigit(chn)) {
		parseFormatStringSglAny(tmpform.toCharArray(), tmpform.length());
		tmpform = "";
		tmpsep = "" + chn;
	    }
	    else if (!Character.isLetterOrDigit(ch) && !Character.isLetterOrDigit(chn))
		tmpsep = "" + tmpsep + chn;
	    else if (!Character.isLetterOrDigit(ch) && Character.isLetterOrDigit(chn)) {
		m_vecSeparators.addElement(tmpsep);
		tmpsep = "";
		tmpform = "" + chn;
	    }
	    ch = chn;
	}

	// Flushes the final pending token and separator run. The empty checks work by reference
	// because every empty assignment above uses the interned literal "".
	if (tmpform != "")
	    parseFormatStringSglAny(tmpform.toCharArray(), tmpform.length());
	if (tmpsep != "") 
	    m_vecSeparators.addElement(tmpsep);
	// A format made only of punctuation leaves no token, so the default decimal token is supplied.
	if (m_vecFormats.size() == 0)
	    addDefaultElement();
	
	// A format that began with punctuation stored that run as the first separator. It is moved to
	// the prefix so that level 1 is not preceded by it.
	if (flgPrefix) {
	    m_strPrefix = m_vecSeparators.elementAt(0).toString();
	    m_vecSeparators.removeElementAt(0);
	}
	// A trailing separator run is the postfix, written once after the last level.
	m_strPostfix = "";
	// For "[1]" the separators are "[" and "]". The prefix takes "[", and this line takes "]" as
	// postfix, leaving none between levels.
	if (!Character.isLetterOrDigit(ac[intLenFormat - 1]) && m_vecSeparators.size() > 0)
	    m_strPostfix = m_vecSeparators.remove(m_vecSeparators.size() - 1).toString();
	return;
    }

    /**
     * Parses one token. It strips the prefix and postfix, copies the core into an exact-length
     * array ac1, and classifies its first character. In non-multiple mode inner punctuation is not
     * split, so "1.a" fails the digit check and becomes the default token.
     */
    private void parseFormatStringSglAny(char[] ac, int intLenFormat) throws XSLException 
    {
	char chStart,chStart2;
	int  strIndex = 0;

	//
	//parse format for prefix separator, based upon whether first num exist
	//
	//------------
	// Upper Case Letter & Lower Case letter & numbers
	// 0-9 0x30-0x39; A-Z 0x41-0x5A; a-z 0x61-0x7A


	//------ The following try to get prefix string
	//
	strIndex = getFormatPrefix(ac, intLenFormat);
	// -1 means the token was all punctuation and the default has already been added.
	if (strIndex == -1) return ;
	
	//------ The following copies the format without its prefix
	//
	char[] ac2 = new char[intLenFormat - strIndex];
	System.arraycopy(ac, strIndex, ac2, 0, intLenFormat - strIndex);
	intLenFormat = intLenFormat - strIndex; 

	//------ The following is used to get postfix string
	//
	//------ Analyse remaining format Part:
	intLenFormat = getFormatPostfix(ac2, intLenFormat);
	strIndex    = 0; 

	// The exact-length copy matters because the process helpers build the stored token with new
	// String(ac) over the whole array.
	char[] ac1 = new char[intLenFormat];
        System.arraycopy(ac2, strIndex, ac1, 0, intLenFormat);

	// A leading digit selects the decimal path. Any non-digit later in the token then turns it
	// into the default.
	if ( Character.isDigit(ac1[0]) ) {
            getFormatDigits(ac1, intLenFormat);	
        } else if (m_strLetterValue.equals(ALPHABETIC) ) {
            if (ac1[0] > 64 && ac1[0] < 91) 
               processAlpPureUpperLetters(ac1, intLenFormat);
            else if ( ac1[0] > 96 && ac1[0] < 123)
		processAlpPureLowerLetters(ac1, intLenFormat);
            else addDefaultElement();
        } else {// traditional
            // Traditional mode tries Roman first, so "i" or "X" start Roman numbering. Other
            // letters such as "a" or "B" go to the alphabetic checks, and anything else gets the
            // default.
            chStart  = ac1[0]; chStart2 = ac1[0];
            if (chStart == 'i' || chStart == 'v' || chStart == 'x' ||
                 chStart == 'l' || chStart == 'c' || chStart == 'd' ||
                 chStart == 'm' || chStart == 'p'        )  {
		processRomanPureLowerNumbers(ac1, intLenFormat);
              } 
            else if (chStart == 'I' || chStart == 'V' || chStart == 'X' ||
                      chStart == 'L' || chStart == 'C' || chStart == 'D' || 
                      chStart == 'M' || chStart == 'P'        ) {
		processRomanPureUpperNumbers(ac1, intLenFormat);
              } // Roman Numbers
            else if ( chStart2 > 64 && chStart2 < 91)   {
		processAlpPureUpperLetters(ac1, intLenFormat);
              }
            else if (chStart2 > 96 && chStart2 < 123){
		processAlpPureLowerLetters(ac1, intLenFormat);
              }
            else {
		addDefaultElement();
              } // Alphabet
        }
    }

    /**
     * Sets elementType to EMPTY, matching the empty content model of xsl:number.
     */
    XSLNumber(XSLStylesheet ss) throws XSLException {
        super(ss);
        elementType = EMPTY;
    }
    
    /**
     * Returns one count per counted ancestor-or-self element, outermost first. If the context is
     * the second matching item inside the third matching section, the result is [3, 2]. If the
     * context node is not an element, the array is empty.
     */
    private int[] getMultiCnt(XSLTContext context) throws XSLException, XQException {
        FastVector ancestors = new FastVector();

        // collect count restricting ancestors if any
        XMLNode tempNode = context.getContextNode();

        // The climb stops at the first non-element, such as the document node. The from test comes
        // after the count test, so the node matching from can still be collected.
        while (tempNode != null && tempNode.getNodeType() == XMLNode.ELEMENT_NODE) {
            if (matchCountPattern(tempNode, -1000.0F, context) != null) {
                ancestors.addElement(tempNode);
            }
            if (m_fromPattern != null &&
                matchFromPattern(tempNode, -1000.0F, context) != null) {
                break;
            }

            tempNode = (XMLNode)tempNode.getParentNode();
        } 

        // ancestors holds innermost first, so filling j upward while i runs down reverses it into
        // document order.
        int[] cntArr = new int[ancestors.size()];

        // count siblings of each counter ..
        for (int i = ancestors.size()-1, j = 0; i >= 0; i--, j++) {
            // Each level's number is 1 plus the count of earlier siblings that match the count
            // pattern and are elements.
            cntArr[j] = 0;
            for (tempNode = (XMLNode)ancestors.elementAt(i); tempNode != null; 
                 tempNode = (XMLNode)tempNode.getPreviousSibling()) {
                // counting the matched block
                if (matchCountPattern(tempNode, -1000.0F, context) != null
                    && tempNode.getNodeType() == XMLNode.ELEMENT_NODE) {
                    cntArr[j]++;
                }
            }
        }

        return cntArr;
    }

    /**
     * Climbs from the context node to the first element matching the count pattern. It stops early
     * at a from match or a non-element. It then counts that node and its earlier siblings that
     * match count and are elements.
     */
    private int getSingleCnt(XSLTContext context) throws XSLException, XQException {
        int count = 0;
        XMLNode tempNode = context.getContextNode();
        
        // get the ancestor element matching from or count
        while ( tempNode != null && tempNode.getNodeType() == XMLNode.ELEMENT_NODE 
                && !(m_fromPattern != null && 
                     matchFromPattern(tempNode, -1000.0F, context) != null)
                && matchCountPattern(tempNode, -1000.0F, context) == null) {
            // Each step reruns both pattern tests, so pattern cost grows with depth.
            tempNode = (XMLNode)tempNode.getParentNode();
        }
        

        // Now the path is finished;
        // do we have some ancestor matching count pattern?
        while (tempNode != null) {
            // The element check means only element siblings are counted.
            if (matchCountPattern(tempNode, -1000.0F, context) != null 
                && tempNode.getNodeType() == XMLNode.ELEMENT_NODE) {
                count++;
            }
            tempNode = (XMLNode)tempNode.getPreviousSibling();
        }
        return count;
    }

    /**
     * Counts the start node and each node reached through XPathAxis.getProceedingNode that matches
     * the count pattern, until a node matches the from pattern. The from-matching node is not
     * counted. There is no element check here, unlike the other two level modes.
     */
    private int getAnyCnt(XSLTContext context) throws XSLException, XQException {
        int count = 0;
        XMLNode tempNode = context.getContextNode();
        
        // walk back through preceding nodes until the from pattern matches,
        // counting those that match the count pattern
        while (tempNode != null 
               && !(m_fromPattern != null && 
                    matchFromPattern(tempNode, -1000.0F, context) != null)) {
            if (matchCountPattern(tempNode, -1000.0F, context) != null) {
                count++;
            }
            // The walk ends when getProceedingNode returns null or the from pattern matches.
            tempNode = XPathAxis.getProceedingNode(tempNode);
        }
        return count;
    }


    ///////////////////////////////////////////////////////////////////////////

    private int alphaToNum(String strIn) throws XSLException {
	// convert to lower case 
        char[] ac = (strIn.toLowerCase()).toCharArray();  
	int len = ac.length;
        int  intOut = 0;

	// Reads the lowercased letters as a bijective base-26 number, a=1 to z=26. "c" gives 3 and
	// "aa" gives 26*1+1 = 27.
	for (int i=0; i < len; i++)
	    intOut = (intOut * 26) + ((ac[i] - 'a')+1);
	return intOut;
    }

    /**
     * Inverse of alphaToNum, in uppercase. 27 gives "AA", and 52 gives "AZ": the remainder 0
     * becomes 26 ('Z') and the quotient 2 drops to 1 ('A'). A value below 1 gives "".
     */
    private static String numToAlpha(int intIn) throws XSLException {
	//  the maximum length of an alphabetical number is 255
	char[] ac = new char[256];
        // Letters are written from the end of the 256-char buffer backwards, and only the filled
        // tail is returned.
        int  len = ac.length;
	int  i = len - 1;

        while (intIn > 26) {
            int intRem = intIn % 26;
            intIn = intIn / 26;
            // A remainder of 0 means 'Z'. The borrow from the quotient is what keeps the numbering
            // bijective with no zero digit.
            if (intRem == 0) {
	        intRem = 26;
                intIn--;
            }
            ac[i--] = (char) ('A' + intRem - 1);
         }

        if (intIn < 1) return "";
	
        ac[i--] = (char) ('A' + intIn - 1);
        return new String(ac, i + 1, len - i - 1);
    }


    /**
     * Converts each decimal digit, most significant first, into Roman symbols for its power of
     * ten. 1994 gives "M", "CM", "XC", "IV", which join to "MCMXCIV".
     */
    private static String numToRoman(int intIn) throws XSLException {
        String strIn = intIn + "";
	String strOut = "";
        char[] ac = strIn.toCharArray();
        int  len = strIn.length();
	int  i = len -1;

	// i is the power of ten of digit j, counting down from len-1 to 0.
	for(int j=0;  j < len; j++) {
	    strOut = strOut + singleNumToRoman(ac[j], i);
            i--;
        }
        return strOut;
    }

    /**
     * Produces the symbols for one digit at a given power of ten, using the subtractive forms for
     * 4 and 9. A digit 0 falls through the switch and yields "".
     */
    private static String singleNumToRoman(char c, int place) throws XSLException {
        // Subtracting 48 ('0') turns the digit character into its value.
        int i = (int)c - 48;
	String strOut = "";

	switch (i) {
	  case 9:
	    strOut = strOut + saveRomanOne(place);
	    strOut += saveRomanTen(place);
	    break;
	  case 8:
	    strOut += saveRomanFive(place);
	    strOut += saveRomanOne(place);
	    strOut += saveRomanOne(place);
	    strOut += saveRomanOne(place);
	    break;
	  case 7:
	    strOut += saveRomanFive(place);
	    strOut += saveRomanOne(place);
	    strOut += saveRomanOne(place);
	    break;
	  case 6:
	    strOut += saveRomanFive(place);
	    strOut += saveRomanOne(place);
	    break;
	  case 5:
	    strOut += saveRomanFive(place);
	    break;
	  case 4:
	    strOut += saveRomanOne(place);
	    strOut += saveRomanFive(place);
	    break;
	  case 3:
	    strOut += saveRomanOne(place);
	    strOut += saveRomanOne(place);
	    strOut += saveRomanOne(place);
	    break;
	  case 2:
	    strOut += saveRomanOne(place);
	    strOut += saveRomanOne(place);
	    break;
	  case 1:
	    strOut += saveRomanOne(place);
	    break;
	}
	return strOut;
    }

    /**
     * Symbol for 1×10^place. Places 4–6 use parentheses and places 7–9 use brackets, so 4000
     * renders as "M(V)". Any other place yields "".
     */
    private static String saveRomanOne(int place) throws XSLException
    {
        String strOut = "";
	switch (place) {
	  case 0:
             strOut = "I";
	     break;
          case 1:
             strOut = "X";
	     break;
          case 2:
             strOut = "C";
	     break;
          case 3:
             strOut = "M";
	     break;
          case 4:
             strOut = "(X)";
	     break;
          case 5:
             strOut = "(C)";
	     break;
          case 6:
             strOut = "(M)";
	     break;
          case 7:
             strOut = "[X]";
	     break;
          case 8:
             strOut = "[C]";
	     break;
          case 9:
             strOut = "[M]";
	     break;
        } // switch

	return strOut;
    } // saveRomanOne


    /**
     * Symbol for 5×10^place, with the same parenthesis and bracket scheme as saveRomanOne. It
     * covers places up to 8 only; any other place yields "".
     */
    private static String saveRomanFive(int place)  throws XSLException
    {
        String strOut = "";
	switch (place) {
	  case 0:
	    strOut = "V";
	    break;
          case 1:
	    strOut = "L";
	    break;
          case 2:
	    strOut = "D";
	    break;
          case 3:
	    strOut = "(V)";
	    break;
          case 4:
	    strOut = "(L)";
	    break;
          case 5:
	    strOut = "(D)";
	    break;
          case 6:
	    strOut = "[V]";
	    break;
          case 7:
	    strOut = "[L]";
	    break;
          case 8:
	    strOut = "[D]";
	    break;
        } // switch

	return strOut;
    } // saveRomanFive


    private static String saveRomanTen(int place) throws XSLException
    {
        // Ten at one place equals one at the next place, so a 9 at place 0 gives "I" + "X".
        return saveRomanOne(place + 1);
    } // saveRomanTen

    // This is an important and complex method, some boundazy condition
    // may be not considered in the implementation.
    private static int romanToNum(String strRoman) throws XSLException
    {
        // Reads a Roman string by taking characters in pairs through a stack. A pair where the
        // later value is larger is added as the difference; otherwise the earlier value is added
        // and the later one stays on the stack.
        char[] ac = strRoman.toCharArray();
        int  len = strRoman.length();
	int  intNum;
	// A single character needs no pairing. "V" returns 5 directly.
	if(len == 1) {
	    intNum = romanToNumSingle(ac[0]);
            return intNum;
        }

	int i = 0;
	intNum = 0;
        // Each character is mapped to its value first. Unrecognised characters count as 1.
        int[] intArray = new int[len];

	for (int k=0; k<len; k++) {
            intArray[k] = romanToNumSingle(ac[k]);
        }

        Stack st = new Stack();
        int a, b, c;
        
        // Note i++ in the last line, make the code complex
        while (i < len) { 
            // Pushes the first of a pair. If it is the last character, terminateStackRoman adds it
            // along with any value left over from an earlier pair.
            a = intArray[i];
            st.push(new Integer(a));
            if (++i == len) return(terminateStackRoman(st, intNum));

            b = intArray[i];
            st.push(new Integer(b));
            // a is now the later character and b the earlier one. For "IV" this gives a=5 and b=1,
            // so 4 is added and the stack is cleared.
            a = Integer.parseInt((st.pop()).toString());
            b = Integer.parseInt((st.pop()).toString());
            if (a > b) {
                c = a - b;
		intNum += c;
                st.removeAllElements();
            }  // Remove all elements
            else {
                // For "VI" the value 5 is added and 1 stays on the stack. terminateStackRoman then
                // adds it, giving 6.
                st.push(new Integer(a));
                intNum += b;
            }

            // After "XI" of "XIV" the stack holds 1 and intNum is 10. The final 5 arrives with one
            // pending value, so the stack has two entries and terminateStackRoman adds 5-1, giving
            // 14.
            if(++i == len)  
               return(terminateStackRoman(st, intNum));
        }
        return intNum;
    }
    
    /**
     * Settles the values left on the stack. With two values, the top (later) one minus the lower
     * one is added if it is larger, otherwise both are added; one value is added; more are summed.
     */
    private static int terminateStackRoman(Stack st, int intNum) 
throws XSLException
    {
        int a, b, c;
        int sz = st.size();
        // An empty stack means the last pair was subtractive and was already counted.
        if (sz == 0) { return intNum; }
        if (sz == 2) {
            a = Integer.parseInt((st.pop()).toString());
            b = Integer.parseInt((st.pop()).toString());
            if (a > b) { c = a - b; intNum += c; } else intNum += (b + a);
         } else if (sz == 1)  intNum += Integer.parseInt((st.pop()).toString());
              else while(!st.isEmpty())
                       intNum += Integer.parseInt((st.pop()).toString());
        return intNum;
    }

    /**
     * Uppercase letters only. romanToNum's callers upper-case lowercase tokens first, and any
     * other character, including 'P', yields the default 1.
     */
    private static int romanToNumSingle(char c) throws XSLException
    {
	int intRet = 1;
	switch (c) {
	  case 'I': intRet = 1; break;
	  case 'V': intRet = 5; break;
	  case 'X': intRet = 10; break;
	  case 'L': intRet = 50; break;
	  case 'C': intRet = 100; break;
	  case 'D': intRet = 500; break;
	  case 'M': intRet = 1000; break;
	} // switch
	
	return intRet;
    } // romanToNumSingle


    ///////////////////////////////////////////////////////////////////////////

    private String getCountString(int[] cntArr) throws XSLException 
    {
	// One count goes through a single token starting at slot 0. Zero or several counts use the
	// multi-level path, so an empty multiple-level result renders as just prefix plus postfix.
	int cntLen = cntArr.length;
	String strOutCount;
	
	if (cntLen == 1)                           // SGL, Any
	     strOutCount = getCountStringSglAny(cntArr[0],0,0);
        else strOutCount = getCountStringMul(cntArr, cntLen);  // Multiple

	// Prefix and postfix wrap the whole result once, not each level.
	strOutCount = m_strPrefix + strOutCount + m_strPostfix;

	return strOutCount;
    }

    /**
     * Renders level i with sepsCurPtr = i. Each call continues from the slot where the previous
     * level stopped, because getCountStringSglAny stores its pointer back into m_intFormatsCurPtr.
     */
    private String getCountStringMul(int[] cntArr, int cntLen) throws XSLException 
    {
	String tmpOutCount = "";
	//----- Output formats
	m_intFormatsCurPtr = 0; // move to corpond function, so can reset
	// Format "1.a" with counts [3, 2] gives "3" and then ".b", so the result is "3.b".
	for (int i = 0; i < cntLen; i++) 
	    tmpOutCount = tmpOutCount + getCountStringSglAny(cntArr[i], m_intFormatsCurPtr,i);
	return tmpOutCount;
    }

    /**
     * Renders one number with the token found at formatsCurPtr, reusing the last token's kind,
     * padding and start when the list is exhausted. In multiple mode it also prepends the
     * separator for level sepsCurPtr.
     */
    private String getCountStringSglAny(int intSelfCountForNum
					,int formatsCurPtr,int sepsCurPtr) throws XSLException 
    {
	String tmpOutCount = "";
	int intNumber;
	String strNumber, strformatStartValue = "", strSep = "" ;
	String strSelfCountForNum = intSelfCountForNum + "";

	int formatsSize = m_vecFormats.size();

	Integer intFormat ;
	// Past the end of the list, the previous level's kind is repeated. Format "1." with three
	// levels formats every level in decimal.
	if (formatsCurPtr < formatsSize)
	    intFormat = (Integer)m_vecFormats.elementAt(formatsCurPtr++); 
	else 
	    intFormat = m_objLastIntCurFor;
	// Recorded even when reused, so every later level sees the same kind.
	m_objLastIntCurFor = intFormat;

	// Decimal formatting honours the locale and grouping settings through m_dfDecimalFormat.
	if (intFormat.equals(DEC_FORMAT)) {
	    strNumber = m_dfDecimalFormat.format((long)0);

	    // The pad slot exists only when the token is still unread. Otherwise the remembered pad
	    // length applies.
	    int padLen=0;
	    if (formatsCurPtr < formatsSize){
		padLen = ((Integer)m_vecFormats.elementAt(formatsCurPtr++)).intValue(); 
		m_intLastPadLen = padLen;
	    }else padLen = m_intLastPadLen;

	    // The output may contain grouping separators when grouping is enabled, and those count
	    // toward the length compared below.
	    strNumber = m_dfDecimalFormat.format(intSelfCountForNum);

	    if ( padLen > 0 )  // pad to FormatLength
	    {
		// The stored pad counts only leading zeros, so the target width is zeros + 1. Format "001"
		// with count 7 gives width 3 and "007".
		padLen++;
		char[] strArray = strNumber.toCharArray();
		int strLen = strNumber.length();

		// should only add "0" when padLen > orignal length of number
		if (strLen <  padLen) {
		    // Zeros go in front only up to the target width. A number already that long is left as
		    // is.
		    int llen = padLen - strLen;
		    for (int k=0; k < llen; k++)  
			 strNumber = "0" + strNumber;
		}
	    }

	    // Get Format Start Value
	    if ( formatsCurPtr < formatsSize )  
	    {
		// Reads the start-value slot, whose Integer's toString gives the digits stored by
		// getFormatDigits.
		strformatStartValue = m_vecFormats.elementAt(formatsCurPtr++).toString();
		m_strLastFormatStartValue = strformatStartValue;
	    } else 
		strformatStartValue = m_strLastFormatStartValue;
	    
	    // A start other than 1 shifts the result by start-1. With start 5 and count 3 the output
	    // is 7.
	    if (! strformatStartValue.equals("1"))  {
		intNumber = Integer.valueOf(strformatStartValue).intValue();
		strSelfCountForNum = 
                    Integer.valueOf(strNumber).intValue()+intNumber-1+"";
		tmpOutCount = tmpOutCount + strSelfCountForNum;
	    }  // 1 = off, "1" is default
	    else tmpOutCount = tmpOutCount + strNumber;

	 } // (intFormat == DEC_FORMAT)
	 else if (intFormat.equals(ALU_FORMAT)) {
	    // The decimal text is parsed back to an int below whenever the start value is not "A".
	    strNumber = (m_dfDecimalFormat.format(intSelfCountForNum));

	    // Reads the token text as start value, or reuses the last one. Assigning inside the
	    // conditional keeps m_strLastFormatStartValue current.
	    strformatStartValue = (formatsCurPtr < formatsSize) ? (m_strLastFormatStartValue =
	        m_vecFormats.elementAt(formatsCurPtr++).toString()) : m_strLastFormatStartValue;
	    // Format "C" with count 2 gives alphaToNum 3, so 2+3-1 = 4 and the output is "D". With
	    // "A", count 28 gives "AB".
	    if (! strformatStartValue.equals("A")) {
		intNumber = alphaToNum(strformatStartValue);
		strSelfCountForNum = 
                    Integer.valueOf(strNumber).intValue() + intNumber - 1 + "";
		tmpOutCount = tmpOutCount + numToAlpha(Integer.valueOf(strSelfCountForNum).intValue());
	    }
	    else  tmpOutCount = tmpOutCount + numToAlpha(intSelfCountForNum);
	 } // if (intFormat == ALU_FORMAT)
	 else  if (intFormat.equals(ALL_FORMAT)) {
	       // Lowercase alphabetic uses the uppercase conversion and lowercases the result.
	       strNumber = (m_dfDecimalFormat.format(intSelfCountForNum));

	       strformatStartValue = (formatsCurPtr < formatsSize) ? (m_strLastFormatStartValue =
	           m_vecFormats.elementAt(formatsCurPtr++).toString()) : m_strLastFormatStartValue;
	       // Format "c" with count 2 gives "d".
	       if (! strformatStartValue.equals("a")) {
		   intNumber = alphaToNum(strformatStartValue);
		   strSelfCountForNum = 
                       Integer.valueOf(strNumber).intValue() + intNumber - 1 + "";
		   tmpOutCount += numToAlpha(Integer.valueOf(strSelfCountForNum).intValue())
                       .toLowerCase();
	       } else  tmpOutCount += numToAlpha(intSelfCountForNum).toLowerCase();
	 } // ALL_FORMAT
	 else  if (intFormat.equals(RMU_FORMAT)) {
	       // Uppercase Roman. The start token is read with romanToNum.
	       strNumber = (m_dfDecimalFormat.format(intSelfCountForNum));

	       strformatStartValue = (formatsCurPtr < formatsSize) ? (m_strLastFormatStartValue =
	           m_vecFormats.elementAt(formatsCurPtr++).toString()) : m_strLastFormatStartValue;
	       // Format "V" with count 2 gives 5+2-1 = 6, which renders as "VI". Format "I" converts
	       // the count directly.
	       if (! strformatStartValue.equals("I")) {
		   intNumber = romanToNum(strformatStartValue);
		   strSelfCountForNum = 
                       Integer.valueOf(strNumber).intValue() + intNumber - 1 + "";
		   tmpOutCount += 
                       numToRoman(Integer.valueOf(strSelfCountForNum).intValue());
	       } else tmpOutCount += numToRoman(intSelfCountForNum);
	  } // RMU_FORMAT
          else  if (intFormat.equals(RML_FORMAT)) {
	      // Lowercase Roman reuses the uppercase routines in both directions.
	      strNumber = (m_dfDecimalFormat.format(intSelfCountForNum));

	      strformatStartValue = (formatsCurPtr < formatsSize) ? (m_strLastFormatStartValue =
	          m_vecFormats.elementAt(formatsCurPtr++).toString()) : m_strLastFormatStartValue;
	      // The token is upper-cased before romanToNum, which only recognises capitals.
	      if (! strformatStartValue.equals("i")) {
                  intNumber = romanToNum(strformatStartValue.toUpperCase());
		  strSelfCountForNum = 
                     Integer.valueOf(strNumber).intValue()+intNumber-1+"";
		  tmpOutCount += 
                     numToRoman(Integer.valueOf(strSelfCountForNum).intValue())
                     .toLowerCase();
	      } else tmpOutCount += numToRoman(intSelfCountForNum).toLowerCase();
	  } // RML_FORMAT

	// Separators are added only in multiple mode. In single and any modes the text is just prefix,
	// number and postfix.
	if (m_blnIsMul) { // multi-level
 	   // With no separators between tokens, each level after the first is preceded by "." unless
 	   // the compatibility switch is set. With separators, each level after the first is preceded
 	   // by the separator before its token, or by the last one once they run out.
 	   int strSepPtr = m_vecSeparators.size();
	   // No separator runs were found between tokens, for example with format "1" or "[1]".
	   if (strSepPtr == 0) // No Sep For multiple counting
	   {
                // The first level never gets a separator, since the prefix already precedes it.
                if ((sepsCurPtr > 0) && !XMLCompatible.useBuggyBehavior(17626289))
                   strSep = ".";
                else strSep = "";
                m_strLastSep = strSep;
		tmpOutCount = strSep + tmpOutCount;
	   }
           else {
	      // Level 0 has the prefix instead of a separator.
	      if (sepsCurPtr == 0) strSep = "";
	      else if (sepsCurPtr <= strSepPtr) {
		// Separator sepsCurPtr-1 is the run between token sepsCurPtr-1 and token sepsCurPtr. With
		// separators [".", "-"], levels 1, 2 and 3 get ".", "-" and again "-".
		strSep = m_vecSeparators.elementAt(sepsCurPtr - 1).toString();
		m_strLastSep = strSep;
              } else strSep = m_strLastSep;
       	     tmpOutCount = strSep + tmpOutCount;
	   }
        }  //MUL

	// The advanced format pointer is stored so that the next level in multiple mode reads the
	// following token; once tokens run out, the m_objLastIntCurFor, m_intLastPadLen and
	// m_strLastFormatStartValue fields make later levels reuse the last token.
	m_intFormatsCurPtr = formatsCurPtr;
	
	// Returns only this level's text; prefix and postfix are added once by getCountString.
	return tmpOutCount;
    }


    ///////////////////////////////////////////////////////////////////////////
    /*********************************************************************************************
     *                                     Execute                                               *
     *********************************************************************************************/
    /**
     * Appends number counting string to the result tree.
     */
    @Override
   public synchronized void processAction(XSLTContext context) throws XSLException, XQException {
        // The method is synchronized because each call rewrites shared instance fields (tokens,
        // pointers, decimal format, default count pattern) that other calls on the same instance
        // would otherwise overwrite mid-run.
        if ( context.isInDebugMode()) {
            addJDWPDataBefore(context, this, "number", "", (byte) -1);
        }

        setContextBaseURL(context);
        setDefaultCollation(context);

	if (context.getOSBDebugMode()) {
	    fireOSBDebuggerTraceEventBeforeExe
		(context, this, "xsl:number");
	}

	// Collects the event handler that receives the finished text as character data at the end of
	// this method.
	XSLEventHandler ehn = context.getEventHandler();

        // lang must be evaluated before setDecimalFormat, which picks the locale from m_strLang.
        if(m_avtLang != null) {
            m_strLang = m_avtLang.getValue(context);
        }

	//
	// setup DecimalFormat as per language
	//
	
	setDecimalFormat();

        // if we don't set groupping seperator and size, no need to set
        if(m_avtGroupingSeparator == null && m_avtGroupingSize == null) {
            // Grouping is on only when a grouping attribute is present, so plain formats produce
            // bare digits that the start-value arithmetic can parse back.
            m_dfDecimalFormat.setGroupingUsed(false);
        }  else m_dfDecimalFormat.setGroupingUsed(true);

        // AVT
	if (m_avtFormat != null) {
            // The format template is re-evaluated on every call. Without the attribute the initial
            // "1" stays in use.
            m_strFormat = m_avtFormat.getValue(context);
        }

        // letter-value must be known before parsing, because it decides whether "i" is Roman or
        // alphabetic.
        if(m_avtLetterValue != null)
            m_strLetterValue = m_avtLetterValue.getValue(context);

	// Parsing runs after both templates are evaluated and before counting, and it resets prefix,
	// postfix and tokens for this call.
	parseFormatString(m_strFormat);

	// Changing the symbols after setDecimalFormat keeps the locale's other symbols and replaces
	// only the grouping character.
	if(m_avtGroupingSeparator != null) {
            // AVT
            m_strGroupingSeparator = m_avtGroupingSeparator.getValue(context);
	    DecimalFormatSymbols dfs = m_dfDecimalFormat.getDecimalFormatSymbols();
	    // Only the first character of the separator is used. An empty value makes charAt throw
	    // StringIndexOutOfBoundsException.
	    dfs.setGroupingSeparator(m_strGroupingSeparator.charAt(0));
	    m_dfDecimalFormat.setDecimalFormatSymbols(dfs);
	} 
	
	if(m_avtGroupingSize != null){
            m_strGroupingSize = m_avtGroupingSize.getValue(context);
            // A non-integer grouping-size makes Integer.parseInt throw NumberFormatException.
            m_dfDecimalFormat.setGroupingSize(Integer.parseInt(m_strGroupingSize));
	}

        int[] cntArr;
	// With a value attribute no tree walk happens. The expression result is rounded and used as
	// the single count.
	if(m_stringValue != null){
            // execute the expression
	    cntArr = new int[1];
	    m_stringValue.evaluate(context);
	    // Math.rint rounds half to even, so 2.5 becomes 2 and 3.5 becomes 4 before the cast to
	    // int.
	    cntArr[0] = (int)Math.rint(XPathSequence.getNumberValue
                                       (context.popExprValue()));
	}
	else {
	    /*
	     * Default 'count' attribute
	     * If object to be counted is not specified by the count attribute
	     * then the context node is used. The node is counted, if it's
	     * type equals to current node type, the node has the same expanded name
	     * as current node and is a numbered node, i.e. has same node type as the 
	     * current node.
	     */
	    if (m_strCount == null) {
                // Without a count attribute, a pattern matching nodes like the context node is
                // rebuilt on every call, since the context node changes between calls.
                XMLNode node = context.getContextNode();
                // For an element the plain node name serves as the pattern. Other node types are
                // mapped below to the pattern form of their kind.
                String countName = node.getNodeName();
                // a node other than an element is counted among the nodes of its own type
                switch (node.getNodeType()) {
                  // Attributes get "@name", text and CDATA "text()", processing instructions a
                  // test on their target, comments "comment()", and the document node "/".
                  case XMLNode.ATTRIBUTE_NODE: countName = "@" + countName; break;
                  case XMLNode.TEXT_NODE: case XMLNode.CDATA_SECTION_NODE: countName = "text()"; break;
                  case XMLNode.PROCESSING_INSTRUCTION_NODE: countName = "processing-instruction('" + countName + "')"; break;
                  case XMLNode.COMMENT_NODE: countName = "comment()"; break;
                  case XMLNode.DOCUMENT_NODE: countName = "/"; break;
                }
                // To locate the correct position to resolve qname
                String namespaceURI = node.getNamespaceURI();
                // Temporarily makes the node's own namespace the default for pattern names, so the
                // unprefixed name matches the node's namespace. The old value is restored right
                // after compiling.
                String oldNsURI = (String)prefixHash.get("#xpath-default-namespace");
                addNamespace("#xpath-default-namespace", namespaceURI);

                // Compiles the default count pattern with the temporary default namespace in
                // effect.
                m_countPattern = XSLExprBase.createPattern(countName,this,false,xss);
                // restore old #default-xpath-namespace
                addNamespace("#xpath-default-namespace", oldNsURI);

                // Caches the anchor data so matchCountPattern can reject nodes cheaply, as
                // setAttribute does for an explicit count.
                m_intCountAnchorType = m_countPattern.getAnchorType();
                m_countPattern.getAnchorName(m_countAnchorName);
                m_countAnchorNamespace = m_countAnchorName[0];
                m_countAnchorLocalName = m_countAnchorName[1];
            }

            // Any level other than "multiple" or "any" is handled as single.
            if (m_strLevel.equals(MULTIPLE)) {
                cntArr = getMultiCnt(context);
            } else if (m_strLevel.equals(ANY)) {
                cntArr = new int[1];
                // The new array starts at zero, so += here stores the count.
                cntArr[0] += getAnyCnt(context);
            } else {  // m_strLevel.equals(SINGLE) is default
                cntArr = new int[1];
                cntArr[0] = getSingleCnt(context);
            }
	}
	
	// Renders the counts with the parsed tokens and writes them to the result.
	ehn.characters(getCountString(cntArr), false);

	if (context.getOSBDebugMode()) {
	    fireOSBDebuggerTraceEventAfterExe
		(context, this, "xsl:number");
	}
	if ( context.isInDebugMode()) {
            addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());
        }
    } // XSLNumber.processAction()


    // Set an attribute
    @Override
   public void setAttribute(String uri, String qName, String strAttrName, String strAttrValue) 
        throws XSLException, XQException 
    {
	// Only attributes with no namespace URI are handled; all others are ignored by this method.
	if (uri == "") {
            strAttrValue = strAttrValue.intern();
	    // Names are compared by reference with the constants, so this relies on strAttrName
	    // arriving as an interned string.
	    if (strAttrName == VALUE) {
	       m_strValue = strAttrValue;
               m_stringValue = XSLExprBase.createExpression(m_strValue, this,xss);
	    }
	    else if (strAttrName == LEVEL) {
               m_strLevel = strAttrValue;
	       // m_blnIsMul must be set here, before any processAction call, because parseFormatString
	       // branches on it.
	       if (m_strLevel.equals(MULTIPLE)) m_blnIsMul = true;
	    }
	    else if (strAttrName == COUNT) {
	       m_strCount = strAttrValue;
               // An explicit count pattern is compiled once. processAction only builds a default
               // when m_strCount is null.
               m_countPattern = XSLExprBase.createPattern(m_strCount, this, false, xss);

               m_intCountAnchorType = m_countPattern.getAnchorType();
               m_countPattern.getAnchorName(m_countAnchorName);
               m_countAnchorNamespace = m_countAnchorName[0];
               m_countAnchorLocalName = m_countAnchorName[1];
	    }
	    else if (strAttrName == FROM) {
	       m_strFrom = strAttrValue;
               m_fromPattern = XSLExprBase.createPattern(m_strFrom, this, false, xss);

               m_intFromAnchorType = m_fromPattern.getAnchorType();
               m_fromPattern.getAnchorName(m_fromAnchorName);
               m_fromAnchorNamespace = m_fromAnchorName[0];
               m_fromAnchorLocalName = m_fromAnchorName[1];
            }
            else if (strAttrName == LANG) {
               // Template attributes are stored unevaluated. processAction evaluates each one on
               // every call.
               m_avtLang = new AttrValueTmpl(strAttrValue, this);
            }
            else if (strAttrName == FORMAT) {
               m_avtFormat = new AttrValueTmpl(strAttrValue, this);
            }
            else if (strAttrName == LETTER_VALUE) {
               m_avtLetterValue = new AttrValueTmpl(strAttrValue, this);
            }
            else if (strAttrName == GROUPING_SEPARATOR) {
               m_avtGroupingSeparator = new AttrValueTmpl(strAttrValue, this);
            }
            else if (strAttrName == GROUPING_SIZE) {
               m_avtGroupingSize = new AttrValueTmpl(strAttrValue, this);
            }

	    // Each no-namespace attribute is also passed to the base class after local handling.
	    super.setAttribute(uri, qName, strAttrName, strAttrValue);
        }
    }

    /**
     * Builds a fresh DecimalFormat for the current lang on each call. That replaces any grouping
     * settings from an earlier call, which processAction then applies again.
     */
    private void setDecimalFormat() {
	Locale locale = null;

	// only the ll_CC form of lang is supported
	if (m_strLang != null && m_strLang.length() == 5 
		&& (m_strLang.indexOf('_') == 2)) {
            // Only the exact form "ll_CC" is read. "fr_ca" gives language "fr" and country "CA";
            // any other form falls back to the default locale.
            String langCode    = m_strLang.substring(0,2).toLowerCase();
            String countryCode = m_strLang.substring(3).toUpperCase();
            locale = new Locale(langCode, countryCode);
	}
	// Also covers a missing lang attribute.
	if (locale==null) locale = Locale.getDefault();

        // The cast assumes the locale's NumberFormat instance is a DecimalFormat.
        m_dfDecimalFormat = (DecimalFormat)NumberFormat.getInstance(locale);

	// Symbols for the Locale

        DecimalFormatSymbols dfsSyms = new DecimalFormatSymbols(locale);
        // A locale grouping character outside ASCII, such as a non-breaking space, is replaced
        // with '.'.
        if (dfsSyms.getGroupingSeparator() > 127)
           dfsSyms.setGroupingSeparator('.');
        m_dfDecimalFormat.setDecimalFormatSymbols(dfsSyms);
    } // setDecimalFormat


    /**
     * Apply this pattern/expression to the specified node.
     * Handles the case when a from pattern is also given
     * for number to use from level tracing - the last
     * increment or assignment must fall within the sphere
     * for which the fom expression holds
     */
    XSLExprBase matchFromPattern(XMLNode node, float priority,
                                XSLTContext context) throws XSLException, XQException {
         // approximate check of anchor and node type
         if (m_intFromAnchorType != -1) { 
            // A node of another type fails the anchor test and returns null without running the
            // full pattern.
            if (m_intFromAnchorType == node.getNodeType()) {
                // With a namespaced anchor, elements and attributes must match both local name and
                // namespace. Other node types compare only the node name. Callers treat any
                // non-null result as a match.
                if (m_fromAnchorNamespace != null) {
                    if (node.getNodeType() == XMLNode.ELEMENT_NODE) {
                        XMLElement tempEle = (XMLElement)node;
                        // Only a name mismatch returns early. Passing nodes still go through
                        // m_fromPattern.matchPattern for the exact test.
                        if (m_fromAnchorLocalName.equals(tempEle.getNodeLocalName()) &&
                            m_fromAnchorNamespace.equals(tempEle.getNamespace())) {
                            // ok go
                        } else return null;
                    } else if (node.getNodeType() == XMLNode.ATTRIBUTE_NODE) {
                        XMLAttr tempEle = (XMLAttr)node;   
                        if (m_fromAnchorLocalName.equals(tempEle.getNodeLocalName()) &&
                            m_fromAnchorNamespace.equals(tempEle.getNamespace())) {
                            // ok go
                        } else return null;
                    } else if (node.getNodeName().equals(m_fromAnchorLocalName)) {
                        // ok go
                    } else return null;
                } else {
                    // ok go
                }
            } else return null;
        }
            // fall back on normal matcher
        return m_fromPattern.matchPattern(node, priority, context); 
     }

    /**
     * Apply this pattern/expression to the specified node.
     */
    XSLExprBase matchCountPattern(XMLNode node, float priority,
                                  XSLTContext context)
                                  throws XSLException, XQException {
         // approximate check of anchor and node type
         if (m_intCountAnchorType != -1) { 
            // Same cheap pre-test as matchFromPattern, using the count anchor. m_countPattern is
            // never null by the time counting runs, because processAction supplies a default.
            if (m_intCountAnchorType == node.getNodeType()) {
                // A null namespace skips the name check, so only the node type gates the call to
                // the full pattern.
                if (m_countAnchorNamespace != null) {
                    if (node.getNodeType() == XMLNode.ELEMENT_NODE) {
                        XMLElement tempEle = (XMLElement)node;
                        if (m_countAnchorLocalName.equals(tempEle.getNodeLocalName()) &&
                            m_countAnchorNamespace.equals(tempEle.getNamespace())) {
                            // ok go
                        } else return null;
                    } else if (node.getNodeType() == XMLNode.ATTRIBUTE_NODE) {
                        XMLAttr tempEle = (XMLAttr)node;   
                        if (m_countAnchorLocalName.equals(tempEle.getNodeLocalName()) &&
                            m_countAnchorNamespace.equals(tempEle.getNamespace())) {
                            // ok go
                        } else return null;
                    } else if (node.getNodeName().equals(m_countAnchorLocalName)) {
                        // ok go
                    } else return null;
                } else {
                    // ok go
                }
            } else return null;
        } 
            // fall back on normal matcher
        return m_countPattern.matchPattern(node, priority, context);
    }


}
