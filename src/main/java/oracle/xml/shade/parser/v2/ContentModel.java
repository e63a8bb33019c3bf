package oracle.xml.shade.parser.v2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.xml.shade.sax.SAXException;

class ContentModel implements XMLConstants, DTD2SchemaConstants{
    CMNode content;

    // the Leaf positions in the Content Model
    Vector leafnodes;
    Hashtable symboltable;
    Vector symbols;
    Vector dTrans;

    byte type;

    public final static byte EMPTY = 1;
    public final static byte ANY = 2;
    public final static byte MIXED = 3;
    public final static byte ELEMENTS = 4;

    /**
     * Parse the content Model Declaration in E200
     */
    final boolean parseContentModel(XMLError err, XMLReader in) throws SAXException, IOException{
        /* E200:
           elementdecl	::= 	'<!ELEMENT' S  E085 S E200 S? '>'
		
           which is:

           E200 ::= '(' S PCDATA S? (S? '|' '(' S? E085 S? ')')* S? 
           ')' '*' |		
           '(' S? E082 S? E035? ')' |
           'EMPTY' | 'ANY'

           E035 := '?' | '*' | '+'
           E082 := E083(S?','S?E083)* | E083(S?'|'S?E083)*
           E083 := E085 | '('S?E082 S? ')'
           E085 := E380 E035?

           ps. for mixed content: (#PCDATA|a|b|..|..)*
        */

        leafnodes = new Vector<CMLeaf>();
        symboltable = new Hashtable<String, Integer>(20);
        symbols = new Vector<String>();

        content = parseRootNode(err,in);

        // complete the wrapping: <#AUGMENTED . E200>
        CMLeaf endleaf = new CMLeaf(this, null);
        // Wrap the parsed model as (model, end) so a DFA state whose position set holds
        // endleaf.pos marks the end of valid content, which is how accept states are found below.
        content = new CMNodeSeq(content,endleaf);

        // Count leaves only after the end leaf is added, so every BitSet and followpos table has
        // one bit per leaf including the end marker.
        int leafid = leafnodes.size();
        HashSet uniqueset = new HashSet();

        // The model is deterministic only if no two positions in firstpos, or in any one followpos
        // set, carry the same element name. Otherwise one child name could lead to two positions.
        BitSet firstpos = this.content.firstpos(leafid);

        // check if the firstpos has a none-deterministic problem
        uniqueset.clear();
        // Iterate over those bits that have been set
        if(deterministic)
            for(int i = firstpos.nextSetBit(0); i >= 0; i = firstpos.nextSetBit(i+1)){
                // The end leaf has a null name. It can appear at most once in a set, so null never
                // counts as a duplicate here.
                String name = ((CMLeaf)leafnodes.get(i)).name;
                if(uniqueset.contains(name)){
                    err.error0(68,0); // non-deterministic content model
                    return false;
                }
                else uniqueset.add(name);
            }

        // followpos[i] is the set of positions that may follow leaf i. It is filled by
        // calcfollowpos over the whole tree.
        BitSet[] followpos = new BitSet[leafid];
        for (int i=0; i<leafid; i++){
            followpos[i] = new BitSet(leafid);
        }
        this.content.calcfollowpos(followpos);

        // check if the followpos has a none-deterministic problem
        if(deterministic)
            for(int i=0; i < leafid; i++){
                BitSet bs = followpos[i];
                uniqueset.clear();
                for (int j = bs.nextSetBit(0); j >= 0; j = bs.nextSetBit(j+1)) {
                    String name = ((CMLeaf)leafnodes.get(j)).name;
                    if(uniqueset.contains(name)){
                        err.error0(68,0);
                        return false;
                    }
                    else uniqueset.add(name);
                }
            }

        Vector dStates = new Vector();                                          // dstates
        dTrans = new Vector();                                                  // dtran
        Vector unmarked = new Vector();                                         // unmarked

        Hashtable inversetable = new Hashtable(20);
        // The empty position set maps to -1, so any symbol with no successor positions becomes a
        // -1 transition. checkContent, checkState and expectedElements read -1 as "not allowed
        // here".
        inversetable.put(new BitSet(leafid), new Integer(-1));

        int currentstate=0;

        // the start state, Union(firstpos(root))
        BitSet Q = this.content.firstpos(leafid);
        // The start state always gets index 0. getState and ParserState start from 0 for that
        // reason.
        inversetable.put(Q, new Integer(dStates.size()));
        unmarked.addElement(Q);
        dStates.addElement(Q);

        // One slot per symbol plus a final slot that is 1 for an accept state and 0 otherwise. For
        // symbols {a,b} the row is [next(a), next(b), accept].
        int[] transarray = new int[symbols.size()+1]; // increase by one to record if it is a acceptState is Q
        dTrans.addElement(transarray);

        // is this an accept state?
        // if it is, set transarray[symbols.size()] to 1
        if (Q.get(endleaf.pos)) transarray[symbols.size()]=1;


        // Walk through the BitSet of the tree
        // if anyone of them contains this symbol,
        int tmpleafid = leafnodes.size();
        String[] leafidarray = new String[tmpleafid];
        for (int i=0; i<tmpleafid; i++){
            leafidarray[i] = ((CMLeaf)leafnodes.elementAt(i)).name;
        }

        int tid = symbols.size();
        // leafidTable[k] lists the leaf positions named by symbol k. Slot 0 holds the count plus
        // one and the positions follow from slot 1. If symbol k names leaves 2 and 5, the row
        // starts [3, 2, 5].
        int[][] leafidTable = new int[tid][];
        for(int k=0; k <tid; k++){
            int leafcounter=1;
            String symbol = (String)symbols.elementAt(k);
            leafidTable[k] = new int[tmpleafid];
            for(int j=0; j<tmpleafid; j++){
                // This compares references, not contents, so it matches only when the leaf name
                // and the entry in symbols are the same String instance.
                if(leafidarray[j]==symbol) leafidTable[k][leafcounter++] = j;
            }
            leafidTable[k][0] = leafcounter;
        }

        // Pseudo:
        // while (there is an unmarked state T in Dstates)
        while(unmarked.size()>0){
            // mark T
            transarray = (int[])dTrans.elementAt(currentstate);
            Q = (BitSet) unmarked.elementAt(0);
            unmarked.removeElementAt(0);

            // For each input symbol a
            for(int i=0; i < tid; i++){
                // let U be Union(mp(p).followpos)
                BitSet U = new BitSet(leafid);
                int leafcounter = leafidTable[i][0];

                // Bound is leafcounter, not the row length. The rest of the row is unused zeros,
                // and zero is a valid position.
                for(int j=1; j < leafcounter; j++) {
                    int mpposition = leafidTable[i][j];
                    if (Q.get(mpposition))
                        U.or(followpos[mpposition]);
                }

                // Hashtable lookup on a BitSet uses its set bits, so equal position sets map to
                // one DFA state. U is not changed after it is stored, which keeps that key valid.
                Integer intid = (Integer) inversetable.get(U);
                int snIndex;

                if(intid == null){
                    snIndex = dStates.size();
                    inversetable.put(U, new Integer(snIndex));
                    unmarked.addElement(U);
                    dStates.addElement(U);
                    int[] newtrans = new int[symbols.size()+1];
                    dTrans.addElement(newtrans);
                    // A new state accepts when its position set contains the end leaf.
                    if (U.get(endleaf.pos)) newtrans[symbols.size()] = 1; //this is a acceptState!!
                }
                else
                    snIndex = intid.intValue();

                // Dtran[T,a] = U
                transarray[i]=snIndex;
            }

            currentstate++;
        }

        return true;
    }

    // Parse the string form of content Model
    final void parseContentModel(String strContentModel){
        try{
            XMLError err = new XMLError();
            XMLCharReader bi = new XMLCharReader(strContentModel,null,null);
            XMLReader in = new XMLReader(null,err,null,true);
            in.pushXMLReader(bi);
            parseContentModel(err,in);
        } catch(Exception e){
        }
    }

    /*
      current element content Match
    */

    boolean validateContent(XMLElement element, DTD dtd){
        // -1 means some child had no transition, or a child element failed its own validation.
        int state = getState(element, dtd);
        if(state != -1)
            if(((int[]) dTrans.elementAt(state))[symbols.size()] > 0){
                return true; /* valid if the children end in an accept state */
            }

        return false;
    }

    /**
     * @param state Move one step from the current position on the DFA
     */
    boolean checkContent (ParserState state, String s ) throws XMLParseException{

        // ANY allows any child. EMPTY allows none, whatever the DFA holds.
        if(type == ANY) return true;
        if(type == EMPTY) return false;

        Integer idx = (Integer)(symboltable.get(s));
        if(idx!=null){

            // A -1 entry is a dead transition. The state is left unchanged and false is returned.
            int childState = ((int[]) dTrans.elementAt(state.state)) [idx.intValue()];
            if(childState != -1){
                // the element is valid => move the state to the next
                state.state = childState;
                return true;
            }
        }
        return false;
    }

    boolean checkAcceptState(ParserState state) throws XMLParseException{
        // ANY and EMPTY content may end at any point. For EMPTY that holds because checkContent
        // rejects every child.
        if(type == ANY || type == EMPTY) return true;
        else{
            if(((int[]) dTrans.elementAt(state.state))[symbols.size()] > 0 )
                return true;
        }
        return false;
    }

    /**
     * @return symbols(Vector) which is the leaf nodes
     */
    final Vector getContentElements(){
        if(type == ANY || type == EMPTY) return null;
        else return symbols;
    }

    /**
     * @return a vector of the element names the DFA accepts after the current children
     */
    Vector expectedElements(XMLElement element, DTD dtd) {
        int state = getState(element, dtd);

        if(state != -1) return expectedElements(state);
        return null;
    }

    /**
     * Walks leaves in model order so names come out in declaration order, each at most once. The
     * end leaf is skipped because its name is null.
     */
    final Vector expectedElements(int state){
        int[] ttable = (int[]) dTrans.elementAt(state);
        Vector vec = new Vector();
        Enumeration e = leafnodes.elements();

        while(e.hasMoreElements()){
            String symbol = ((CMLeaf)e.nextElement()).name;
            if (symbol!=null && !vec.contains(symbol)){
                Integer idx = (Integer)(symboltable.get(symbol));
                if(idx != null && ttable[idx.intValue()] != -1)
                    vec.addElement(symbol);
            }
        }

        return vec;
    }

    String getStringValue(){
        ByteArrayOutputStream ns = new ByteArrayOutputStream(4096);
        XMLOutputStream o = new XMLOutputStream(ns);
        try {
            print(o);
            o.flush();

            return ns.toString();
        }
        catch(IOException e) {
            return "";
        }
    }
    /**
     * Print the Content Model to a given outputstream
     */
    void print(XMLOutputStream out) throws IOException{
        switch(type){
        case EMPTY:
            out.writeChars("EMPTY"); break;
        case ANY:
            out.writeChars("ANY"); break;
        case MIXED:
            ((CMNodeSeq)content).left.print(out,0); break;
        case ELEMENTS:
            ((CMNodeSeq)content).left.print(out,0); break;
        }
    }

    /**
     * -------------------------------
     * . Content Model to schema part
     * -------------------------------
     */
    final XMLElement d2sdom(XMLDocument doc, ElementDecl ed) {

        Vector stack = new Vector();
        Stack symstack = new Stack();
        Stack grpstack = new Stack();
        String name = ed.getNodeName();

        XMLElement ret = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
        ret.setAttributeNS("","name", name);

        boolean mixed = false;

        // Without a parsed model the schema shape comes from the declared content type of ed
        // alone.
        if(content != null) {
            // in the tree format, the starting node containing children
            d2sdom(doc, content.getChild(0), ret, stack);

            // output a normalize stream
            normalizeStream(stack);

            // process the stack
            mixed = process(stack, symstack,grpstack,doc,ret);

            // After process, the top of the operand stack is the whole model. It can be a built
            // group element, a bare name, or a name with its occurrence type.
            Object head = grpstack.pop();

            if(head instanceof XMLElement){
                XMLElement complexType = (XMLElement)head;
                XMLElement complexType1= (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xs:complexType");
                // check if it is mixed
                if(mixed) complexType1.setAttributeNS("","mixed", "true");
                complexType1.appendChild(complexType);
                ret.appendChild(complexType1);
            } else if(head instanceof String){
                handleSingleChildElement(head.toString(), 1001, doc, ret);
            } else if(head instanceof ContentModelType){
                ContentModelType ctype = (ContentModelType)head;
                String tagname = ctype.name;
                int itype = ctype.type;


                // (#PCDATA)* alone, with no element names, maps to a plain string type.
                if(tagname.equals("PCDATA") && itype==1005)
                    ret.setAttributeNS("", "type", "xs:string");
                        else
                    handleSingleChildElement(tagname, itype, doc, ret);
            }

        } else{
            // MIXED without a model is mapped the same as ANY.
            switch(ed.getContentType()) {
            case EMPTY:
                handleEmptyDecl(doc, ret);
                break;
            case ANY:
                handleAnyDecl(doc, ret);
                break;
            case MIXED:
                // assume mixed
                handleAnyDecl(doc, ret);
                break;
            }
        }

        return ret;
    }

    /**
     * getRoot of the tree
     */
    final Node getRoot(){
        // skip augmented node
        return buildTree(content.getChild(0));
    }

    /**
     **************************************************
     * The following code is for parsing Content Model *
     **************************************************
     */

    private CMNode parseRootNode(XMLError err, XMLReader in) throws SAXException, IOException{
        // Any model that does not start with '#' stays ELEMENTS. parseMixed switches it to MIXED.
        type = ELEMENTS;

        if(in.isCMGroupStart()){
            // skip the whitespace that follows '('
            in.skipWhiteSpace();

            CMNode next;
            if (in.tryRead('#')){
                next = parseMixed(err,in);
            } else {
                next = parseList(err,in);
            }
            // A trailing '*', '+' or '?' after the closing ')' applies to the whole group.
            return finishNode(next,err,in);
        }
        // null is returned when the text does not start with '('. That is how EMPTY and ANY reach
        // this point.
        return null;
    }

    private CMNode parseMixed(XMLError err, XMLReader in) throws SAXException, IOException{

        Hashtable nameSet = new Hashtable(20);
        type = MIXED;
        String s;
        CMNode next;

        in.skipWhiteSpace();
        s = in.scanQName();

        if (s != "PCDATA") err.error0(110, 0);

        next = new CMLeaf(this, s);
        nameSet.put(s,s); // add name to the hashtable

        in.skipWhiteSpace();
        if (in.isCMGroupEnd()){ // (pcdata)*
            in.skipWhiteSpace();
            if (in.tryRead('?') || in.tryRead('+')) err.error0(285,0); // error "mixed content model must use '(#PCDATA|..)*' syntax"
            // (#PCDATA) without '*' is still wrapped in a star node. The leaf records that no '*'
            // was written.
            if (!in.tryRead('*')) next.isStarPresent = false;
            return new CMStar(next);
        }

        while(!in.isEOF()){
            in.skipWhiteSpace();
            if (in.tryRead('|')) {
                in.skipWhiteSpace();
                if (in.isCMGroupStart()) err.error0(286,0); // error "mixed content model must not include parentheses"
                in.skipWhiteSpace();
                s = in.scanQName();
                CMNode leaf = new CMLeaf(this, s);
                if (s == null) {
                    leaf = null;
                    err.error0(103,0); // name expected error
                }
                in.skipWhiteSpace();
                // names in mixed content must not carry an occurrence indicator
                if (in.tryRead('*') ||
                    in.tryRead('+') ||
                    in.tryRead('?')
                    ) err.error0(287,0);
                // leaf is null when no name was scanned, so no duplicate check is made for it.
                if(leaf instanceof CMLeaf)
                    if(nameSet.contains(((CMLeaf)leaf).name)) { // check if the name already exist in the hashtable
                        // A repeated name is reported only in validation mode 2. In other modes
                        // the duplicate is kept in the choice.
                        if(in.valMode == 2) {
                            err.error1(111, 1, ((CMLeaf)leaf).name); // duplication not allowed in the model
                        }
                    } else {
                        nameSet.put(((CMLeaf)leaf).name, ((CMLeaf)leaf).name);
                    }
                next = new CMChoice(next, leaf);
            } else if (in.isCMGroupEnd()){

                // A mixed list with names must end in ")*". A missing '*' is reported, but the
                // star is still applied.
                if (!in.tryRead('*'))
                    err.error1(100,0, "*"); // '*' expected
                next = new CMStar(next);
                break;
            }
            else {
                err.error1(100,0, "("); // '(' expected
                break;
            }
        }
        return next;
    }

    // list := choice | seq
    private CMNode parseList(XMLError err, XMLReader in) throws SAXException, IOException{
        Hashtable nameSet = new Hashtable(20);
        CMNode next = parseNode(err,in);
        CMNode prev = null;
        // The first separator fixes the kind of the group. A different separator later ends the
        // loop and leaves that character unread.
        char operator = ',';

        in.skipWhiteSpace();
        if (in.tryRead(',')){
            operator = ',';
            prev = next;
            next = parseNode(err,in);
            next = new CMNodeSeq(prev, next);
        } else if (in.tryRead('|')){
            operator = '|';
            CMNode right;
            prev = next;
            right = parseNode(err,in);
            // add a Hashtable to check for duplication
            if(right instanceof CMLeaf)
                if(nameSet.contains(((CMLeaf)right).name)); // name already exist in the hashtable
                else nameSet.put(((CMLeaf)right).name, ((CMLeaf)right).name);
            next = new CMChoice(prev, right);
        } else if(in.isCMGroupEnd()){
            // meaning we now reach one node
            return next;
        }

        while(true){
            in.skipWhiteSpace();
            if (in.isCMGroupEnd()){
                break;
            } else {
                if (operator == ',' && in.tryRead(',')){
                    prev = next;
                    next = parseNode(err,in);
                    next = new CMNodeSeq(prev, next);
                } else if (operator == '|' && in.tryRead('|')){
                    CMNode right;
                    prev = next;
                    right = parseNode(err,in);
                    // add a Hashtable to check for duplication
                    if(right instanceof CMLeaf)
                        if(nameSet.contains(((CMLeaf)right).name)); // name already exist in the hashtable
                        else nameSet.put(((CMLeaf)right).name, ((CMLeaf)right).name);


                    next = new CMChoice(prev, right);

                } else {
                    break;
                }
            }
        }
        return next;
    }

    private CMNode parseNode(XMLError err, XMLReader in) throws SAXException, IOException{

        CMNode next;
        String str;
        in.skipWhiteSpace();
        if (in.isCMGroupStart()){
            next = parseList(err,in);
        }
        else {
            str = in.scanQName();
            next = new CMLeaf(this, str);
            if (str == null) {
                next = null;
                err.error0(103,0); // name expected error
            }
        }
        return finishNode(next,err,in);
    }

    private CMNode finishNode(CMNode next, XMLError err, XMLReader in) throws SAXException, IOException{
        // b records whether whitespace came before an occurrence indicator. That whitespace is
        // reported as an error, but the indicator is still applied.
        boolean b = in.skipWhiteSpace();
        if (in.tryRead('*')){
            if(b) err.error0(284,0); // whitespace should not occur between '*' and operand
            in.skipWhiteSpace();
            // A starred group marked '*' again stays a single star node.
            if(next instanceof  CMStar)
                return next;
            else return new CMStar(next);
        } else if (in.tryRead('+')){
            if(b) err.error0(284,0); // whitespace should not occur between '+' and operand
            in.skipWhiteSpace();
            return new CMPlus(next);
        } else if (in.tryRead('?')){
            if(b) err.error0(284,0); // whitespace should not occur between '?' and operand
            in.skipWhiteSpace();
            return new CMQuestionMark(next);
        } else
            return next;
    }

    /**
     * to get the state
     */

    private int getState(XMLElement element, DTD dtd){
        NodeList nodes = element.getChildNodes();
        int sz = nodes.getLength();
        // Children are matched from the start state. The first failing child sets -1 and stops the
        // scan.
        int state=0;
        for(int j=0; j < sz && state!=-1; j++){
            XMLNode node = (XMLNode)nodes.item(j);
            state = checkState(node, state, dtd);
        }

        return state;
    }

    private int checkState(XMLNode node, int state, DTD dtd){

        String nname=null;
        int nstate=-1;

        if(node.getNodeType() == Node.TEXT_NODE)
            nname="PCDATA";
        else{
            if(node.getNodeType() == Node.ELEMENT_NODE)
                nname = node.getNodeName();
            else if(node.getNodeType() == Node.ENTITY_REFERENCE_NODE){
                int sstate=state;
                NodeList childnl = node.getChildNodes();
                int sz = childnl.getLength();
                for(int j=0; (j < sz) && (sstate!=-1); j++){
                    XMLNode currentNode = (XMLNode)childnl.item(j);
                    sstate = checkState(currentNode, sstate, dtd);
                }
                return sstate;
            }
            else
                return state; // comment, pi etc
        }

        Integer idx = (Integer)(symboltable.get(nname));

        // some of the child is not part of the leaf node
        if(idx!=null){
            // Element names that are not symbols of this model keep nstate at -1.
            nstate = ((int[]) dTrans.elementAt(state)) [idx.intValue()];
        }

        // A child element that matches must also have valid content itself. The check recurses
        // down the tree.
        if(nstate != -1 && node.getNodeType() == Node.ELEMENT_NODE){
            if( ((XMLElement)node).validateContent(dtd)==false )
                nstate=-1;
        }

        return nstate;
    }

    /**
     * ----------------------
     * . auxilary functions . ***
     * ----------------------
     */
    private void handleSingleChildElement (String tagname, int itype, XMLDocument doc, XMLElement ret){
        XMLElement e1 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
        e1.setAttributeNS("", "name", tagname);

        XMLElement e2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType");
        XMLElement e3 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
        e2.appendChild(e3);
        e3.appendChild(e1);
        ret.appendChild(e2);

        // Type codes match the CMNode tags: 1004 is '?', 1005 is '*', 1006 is '+'.
        switch(itype){
        case 1004: // zero or one
            e1.setAttributeNS("", "minOccurs", "0"); break;
        case 1005: // zero or more
            e1.setAttributeNS("", "minOccurs", "0");
            e1.setAttributeNS("", "maxOccurs", "unbounded");
            break;
        case 1006: // one or more
            e1.setAttributeNS("", "maxOccurs", "unbounded"); break;
        }
    }

    private void handleAnyDecl(XMLDocument doc, XMLElement ret){
        XMLElement e1 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType");
        e1.setAttributeNS("", "mixed","true");
        XMLElement e2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
        XMLElement e3 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:any");
        // The repeat range is on the sequence, so any number of arbitrary children is allowed
        // alongside text.
        e2.setAttributeNS("", "minOccurs","0");
        e2.setAttributeNS("", "maxOccurs","unbounded");


        e2.appendChild(e3);
        e1.appendChild(e2);
        ret.appendChild(e1);
    }

    private void handleEmptyDecl(XMLDocument doc, XMLElement ret){
        ret.appendChild((XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType"));
    }

    private void mixedpcdata(Stack si, XMLDocument doc){
        XMLElement e = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:choice");
        e.setAttributeNS("","minOccurs", "0");
        e.setAttributeNS("","maxOccurs", "unbounded");

        // Starts at 1 because entry 0 is PCDATA, which becomes mixed="true" and not an xs:element.
        for(int j=1; j < si.size(); j++){
            XMLElement e1 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
            e1.setAttributeNS("", "name", si.elementAt(j).toString());
            e.appendChild(e1);
        }
        // The operand stack is replaced by the single choice element.
        si.removeAllElements();
        si.push(e);
    }

    /**
     * Handles single element under a node
     */
    private XMLElement constructSingle(XMLDocument doc, Object obj){

        String tagname = null;
        XMLElement e=null;

        if(obj instanceof String){
            tagname = ((String)obj);
            e = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
            e.setAttributeNS("", "name", tagname);
        }else if(obj instanceof ContentModelType){
            ContentModelType ctype = (ContentModelType)obj;
            tagname = ctype.name;
            int itype = ctype.type;

            e = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
            e.setAttributeNS("", "name", tagname);

            switch(itype){
            case 1004: // zero or one
                e.setAttributeNS("", "minOccurs", "0"); break;
            case 1005: // zero or more
                e.setAttributeNS("", "minOccurs", "0");
                e.setAttributeNS("", "maxOccurs", "unbounded");
                break;
            case 1006: // one or more
                e.setAttributeNS("", "maxOccurs", "unbounded"); break;
            }
        } else{
            // Any other object is a group element already built by process.
            e = (XMLElement)obj; // which is a schema element
        }
        return e;
    }

    // return group of elements
    private XMLElement constructGroup(XMLDocument doc, Object option){

        Integer ioption = (Integer)option;
        int opt = ioption.intValue();

        XMLElement e4=null;

        // Codes 1 to 4 are choices and 11 to 14 are sequences. The ones digit gives the
        // occurrence: 1 plain, 2 '*', 3 '?', 4 '+'. Any other code returns null.
        switch(opt){
        case 1: // choice
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:choice");
            break;
        case 2: // zero or more choice
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:choice");
            e4.setAttributeNS("", "minOccurs", "0");
            e4.setAttributeNS("", "maxOccurs", "unbounded");
            break;
        case 3: // zero or one choice
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:choice");
            e4.setAttributeNS("", "minOccurs", "0");
            break;
        case 4: // one or more choice
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:choice");
            e4.setAttributeNS("", "maxOccurs", "unbounded");
            break;
        case 11: // sequence
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
            break;
        case 12: // zero or more sequence
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
            e4.setAttributeNS("", "minOccurs", "0");
            e4.setAttributeNS("", "maxOccurs", "unbounded");
            break;
        case 13: // zero or one sequence
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
            e4.setAttributeNS("", "minOccurs", "0");
            break;
        case 14: // one or more sequence
            e4 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
            e4.setAttributeNS("", "maxOccurs", "unbounded");
            break;
        }
        return e4;
    }

    /**
     * process the stack
     * @param v the normalized stream
     * @param operators the operator stack
     * @param opers the operand stack
     */
    private boolean process(Vector v, Stack operators, Stack opers, XMLDocument doc, XMLElement elt){

        boolean mixedcontentpresent=false;
        int i,optno=0, j;
        Object obj1, obj2=null, obj3;
        for(i=0; i < v.size(); i++){

            obj1 = v.elementAt(i);

            // take out the options from the stack
            while(obj1 instanceof java.lang.Integer){
                operators.push(obj1);
                i++;
                if(i==v.size())
                    break;
                obj1 = v.elementAt(i);
            }

            // get how many of them is the same type
            int ctr = countSameTypeOps(operators);
            optno=0;

            // take out the operands ,possibly fetch elements for the stack try not to exceed the operands needed
            while((obj1 instanceof java.lang.String || obj1 instanceof ContentModelType) && optno < ctr+1){
                opers.push(obj1);
                i++;
                if(i == v.size())
                    break;
                obj1 = v.elementAt(i);

                optno++;
            }

            // process sole '#PCDATA' for MIXED content

            if(operators.size() >0 && opers.size()>0 ){

                // A '*' choice whose first operand is PCDATA is the mixed form. It is turned into
                // one choice element and processing ends.
                Object chk = operators.elementAt(0);

                if(chk instanceof java.lang.Integer){
                    int choice = ((Integer)chk).intValue();
                    if(choice == 2){
                        chk = opers.elementAt(0);
                        if(chk instanceof java.lang.String){
                            if(chk.toString().equals("PCDATA")){
                                mixedpcdata(opers, doc);
                                mixedcontentpresent=true; // solely PCDATA means mixed
                                break;
                            }
                        }
                    }
                }
            }

            // Read the operator in the stack
            // if <= count, if >, construct feed it back to the operand stack
            // take out the element from the stack, and create the element to the leaf
            // put it back to the operand stack
            // and decrease the operandstack by operands size

            boolean foundgrp=true;
            while(opers.size()>1 && (foundgrp || (ctr <= 1))){
                foundgrp = false;
                // When fewer operands remain than the run needs, the run is shortened to what the
                // stack holds.
                if(opers.size() <= ctr)
                    ctr = opers.size()-1; // only when it is at the end of the lines, and matching

                for(j=0; j<ctr; j++){
                    // Only the last operator popped decides the group type. That operator is the
                    // outermost one in the run.
                    obj2 = operators.pop();
                }

                XMLElement grp = constructGroup(doc, obj2); // group b4 the single so that new groups can be put inside
                if(grp != null){
                    // grp obj is able to construct, singles

                    int vsize = ctr+1;
                    Vector grpel = new Vector(vsize);
                    // Operands come off the stack in reverse order. They are collected first and
                    // then appended backwards to keep declaration order.
                    for(j=0; j < vsize; j++){
                        obj3 = opers.pop();
                        XMLElement e1 = constructSingle(doc, obj3);
                        grpel.addElement(e1);
                    }
                    for(j=vsize-1; j>=0; j--){
                        XMLElement single = (XMLElement)grpel.elementAt(j);
                        grp.appendChild(single);
                    }


                    opers.push(grp);
                    ctr = countSameTypeOps(operators);
                }
            }

            // step back so the element that ended the operand scan is read again
            i--;
        }
        return mixedcontentpresent;
    }

    // count how many of them is the same type
    private int countSameTypeOps(Stack s){
        // Zero or one operator counts as its own size.
        if(s.size()==1 || s.size()==0)
            return s.size();
        else{
            int ret=1;
            int y;
            int i=(s.size())-1;
            int x=((Integer)s.elementAt(i)).intValue();
            i--;
            while(i>=0){
                y=((Integer)s.elementAt(i)).intValue();
                if(x==y) ret++;
                else {
                    // A plain group directly under a modified group of the same kind counts toward
                    // the run. With x=1 and y=2, 2-(2%10)=0 equals x-1=0, so ('*' choice over a
                    // choice) counts once more. The same works for 12 to 14 over 11.
                    if((y-(y%10)) == x-1) ret++;
                    break;
                }
                i--;
                x=y;
            }
            return ret;
        }
    }

    private void printNormalizeStream(Vector s){
        for(int i=0;i<s.size();i++){
            Object obj = s.elementAt(i);
            if(obj instanceof ContentModelType){
                ContentModelType ele = (ContentModelType)obj;
                System.out.println("element: "+ele.name+ " " +ele.type);
            }
            else if(obj instanceof Integer){
                Integer x = (Integer)obj;
                System.out.println("operator: "+x.intValue());
            } else if(obj instanceof String)
                System.out.println("element: "+ obj.toString());
        }
    }

    /**
     * Folds each occurrence code into what it applies to. [1004, "a"] becomes one entry for a with
     * type 1004. [1005, 11] becomes 12. Other codes stay unchanged.
     */
    private void normalizeStream(Vector s1){

        Object value1=null, value2=null;
        Integer value=null;
        for(int j=0; j < s1.size(); j++){
            value1 = s1.elementAt(j);
            if(value1 instanceof java.lang.String){
                if(j!=0){
                    value2 = s1.elementAt(j-1);
                    if(value2 instanceof java.lang.Integer){
                        int option = ((Integer)value2).intValue();
                        if(option==1005 || option==1006 || option==1004){
                            ContentModelType ele = new ContentModelType();
                            ele.type= option;
                            ele.name= value1.toString();

                            // The pair is replaced by one entry: the remove shifts the element
                            // down, and the set overwrites it at j-1.
                            s1.removeElementAt(j-1);
                            s1.setElementAt(ele, j-1);
                            // The list got one shorter. Stepping back makes the next pass read the
                            // element that now follows.
                            j--; // decrement j otherwise we will end up losing one of the element
                        }
                    }
                }
            } else{
                if(value1 instanceof java.lang.Integer){
                    if(j!=0){
                        value2 = s1.elementAt(j-1);
                        if(value2 instanceof java.lang.Integer){
                            // might be unsafe if the content is invalid
                            int ele2 = ((Integer)value1).intValue();
                            int ele1 = ((Integer)value2).intValue();
                            // Only a choice (1) or sequence (11) directly after '*', '+' or '?' is
                            // combined. 1005+1 gives 2 and 1005+11 gives 12.
                            if(ele1 == 1005 && ele2 == 1){
                                value = new Integer(2);
                                s1.removeElementAt(j-1);
                                s1.setElementAt(value, j-1);
                            } else if(ele1 == 1006 && ele2 == 1){
                                value = new Integer(4);
                                s1.removeElementAt(j-1);
                                s1.setElementAt(value, j-1);
                            } else if(ele1 == 1004 && ele2 == 1){
                                value = new Integer(3);
                                s1.removeElementAt(j-1);
                                s1.setElementAt(value, j-1);
                            } else if(ele1 == 1005 && ele2 == 11){
                                value = new Integer(12);
                                s1.removeElementAt(j-1);
                                s1.setElementAt(value, j-1);
                            } else if(ele1 == 1006 && ele2 == 11){
                                value = new Integer(14);
                                s1.removeElementAt(j-1);
                                s1.setElementAt(value, j-1);
                            } else if(ele1 == 1004 && ele2 == 11){
                                value = new Integer(13);
                                s1.removeElementAt(j-1);
                                s1.setElementAt(value, j-1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void d2sdom(XMLDocument doc, CMNode obj, XMLElement dom, Vector stack){

        if(obj == null)
            return;

        // Tags are 1001 leaf, 1002 choice, 1003 sequence, 1004 '?', 1005 '*', 1006 '+'. Choice and
        // sequence are written as 1 and 11 so they do not clash with the occurrence codes.
        switch(obj.tag){

        // leaf
        case 1001 :  {
            // normalize as a stack
            stack.addElement(obj.name);
            break;
        }

        // choice
        case 1002: {
            // normalize stack here
            stack.addElement(new Integer(1));
            d2sdom(doc, obj.getChild(0), dom, stack);
            d2sdom(doc, obj.getChild(1), dom, stack);
            break;
        }

        // sequence
        case 1003: {
            // normalize stack here
            stack.addElement(new Integer(11));
            d2sdom(doc, obj.getChild(0), dom, stack);
            d2sdom(doc, obj.getChild(1), dom, stack);
            break;
        }

        // question mark
        case 1004: {
            // normalize stack here
            stack.addElement(new Integer(1004));
            d2sdom(doc, obj.getChild(0), dom, stack); // the result is dom here
            break;
        }

        // star
        case 1005: {
            // normalize stack here
            stack.addElement(new Integer(1005));
            d2sdom(doc, obj.getChild(0), dom, stack);
            break;
        }

        // plus
        case 1006: {
            // normalize stack here
            stack.addElement(new Integer(1006));
            d2sdom(doc, obj.getChild(0), dom, stack);
            break;
        }
        }
    }

    private XMLNode buildTree(CMNode cmnode){

        if(cmnode == null)
            return null;

        CMXMLNode xn=null;

        // Nodes without a name, such as groups and occurrence nodes, get a single space as their
        // name.
        if(cmnode.name!=null)
            xn = new CMXMLNode(new String(cmnode.name), cmnode.tag);
        else
            xn = new CMXMLNode(new String(" "), cmnode.tag);

        switch(cmnode.tag){

        // choice
        case 1002: {
            xn.appendChild(buildTree(cmnode.getChild(0)));
            xn.appendChild(buildTree(cmnode.getChild(1)));
            break;
        }

        // sequence
        case 1003: {
            xn.appendChild(buildTree(cmnode.getChild(0)));
            xn.appendChild(buildTree(cmnode.getChild(1)));
            break;
        }


        // question mark
        case 1004: {
            xn.appendChild(buildTree(cmnode.getChild(0)));
            break;
        }

        // star
        case 1005: {
            xn.appendChild(buildTree(cmnode.getChild(0)));
            break;
        }

        // plus
        case 1006: {
            xn.appendChild(buildTree(cmnode.getChild(0)));
            break;
        }
        }

        return xn;
    }

    // This method sets that this schema is deterministic/non-deterministic
    // default is that it is deterministic
    void setDeterministic(boolean b) {
        this.deterministic = b;
    }

    /**
     * Default is true, so the firstpos and followpos name checks run unless turned off before
     * parsing.
     */
    boolean deterministic = true;
}
