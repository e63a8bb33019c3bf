package oracle.xml.shade.parser.schema;

import java.util.Vector;

/**
 * Compiles the regular expression of a pattern facet (XML Schema Part 2, appendix F) into the
 * node program that XSDRegexVM runs. Each node is three chars: opcode, operand and the offset of
 * the next node relative to this one. The compiler emits:
 * <ul>
 * <li>'A' literal: operand is the count of the chars that follow the node inline;</li>
 * <li>'[' bracket expression: operand 1, then the class index and one filler char;</li>
 * <li>'\\' escape or wildcard, 'p'/'P' category escape: operand is the class index;</li>
 * <li>'|' alternative: the chain of alternatives links through the next offsets and ends with
 * an offset of 0; each alternative's body follows its node and runs on to the end;</li>
 * <li>'N' nothing, and 'E' end of program.</li>
 * </ul>
 * Quantifiers become alternatives: x? is (x | nothing), x* jumps from the end of x back to its
 * alternative node, x{n,m} repeats x. A repeated sub-expression that can match the empty string
 * is first rewritten to its non-empty form so that a loop always consumes input. The program
 * starts with two nothing nodes, so no alternative sits at node 3.
 */
class XSDRegexCompiler implements XSDConstantValues
{
    // term kinds of the parsed expression
    private static final int T_CHAR   = 0;
    /**
     * T_FAIL matches nothing at all; only the rewriting of empty loops produces it.
     */
    private static final int T_CLASS  = 1;
    private static final int T_SEQ    = 2;
    private static final int T_ALT    = 3;
    private static final int T_REPEAT = 4;
    private static final int T_EMPTY  = 5;
    private static final int T_FAIL   = 6;

    // characters taken per pass of a loop over a single character
    private static final int UNROLL = 16;

    private String pattern;
    private int idx;
    private int len;

    private char[] instruction;
    private int lenInstruction;
    private Vector classes;
    private StringBuffer literals;

    XSDRegexCompiler()
    {
    }

    /**
     * The pattern must not be null. A syntax error or a program over 0x7fff chars throws
     * XSDException.
     */
    XSDRegexProgram compile(String pattern) throws XSDException
    {
	this.pattern = pattern;
	this.idx = 0;
	this.len = pattern.length();
	instruction = new char[128];
	lenInstruction = 0;
	classes = new Vector();
	literals = new StringBuffer();

	Term root = parseRegExp();
	// parseRegExp stops at a ')' it did not open, so leftover input means a stray ')', as in
	// "a)b".
	if (idx < len)
	    syntaxError();

	int first = node('N', 0);
	int second = node('N', 0);
	setNext(first, second);
	Fragment body = emit(root);
	// The start of the body is known only after it is emitted, so the second nothing node is
	// linked afterwards.
	setNext(second, body.start);
	int end = node('E', 0);
	// Every open exit of the body now leads to the end node.
	body.patch(this, end);

	XSDCharClass[] chClass = new XSDCharClass[classes.size()];
	classes.copyInto(chClass);
	XSDRegexProgram program =
	    new XSDRegexProgram(instruction, lenInstruction, chClass);
	// Each distinct literal character appears once, in the order first seen.
	program.allChars = literals.toString().toCharArray();
	program.charLen = program.allChars.length;
	program.hasWildcard = false;
	return program;
    }

    /* ---------------------------------------------------------------- parser */

    private Term parseRegExp() throws XSDException
    {
	Term branch = parseBranch();
	// A single branch is returned unwrapped; alternation is built only when a '|' follows.
	if (idx >= len || pattern.charAt(idx) != '|')
	    return branch;
	Term alt = new Term(T_ALT);
	alt.add(branch);
	while (idx < len && pattern.charAt(idx) == '|')
	{
	    idx++;
	    // "a||b" gives an empty middle branch, which matches the empty string.
	    alt.add(parseBranch());
	}
	return alt;
    }

    private Term parseBranch() throws XSDException
    {
	Term seq = new Term(T_SEQ);
	while (idx < len)
	{
	    char ch = pattern.charAt(idx);
	    if (ch == '|' || ch == ')')
		break;
	    seq.add(parsePiece());
	}
	// An empty branch, as in "" or "(|a)", is T_EMPTY, and a one-item sequence is its item, so
	// later stages see the item directly.
	if (seq.size() == 0)
	    return new Term(T_EMPTY);
	if (seq.size() == 1)
	    return seq.get(0);
	return seq;
    }

    private Term parsePiece() throws XSDException
    {
	Term atom = parseAtom();
	if (idx >= len)
	    return atom;
	int min, max;
	// Only one quantifier is taken; in "a**" the second '*' reaches parseAtom and is rejected
	// there.
	switch (pattern.charAt(idx))
	{
	case '?':
	    idx++;
	    min = 0; max = 1;
	    break;
	case '*':
	    idx++;
	    // A max of -1 means unbounded.
	    min = 0; max = -1;
	    break;
	case '+':
	    idx++;
	    min = 1; max = -1;
	    break;
	case '{':
	    idx++;
	    min = parseNumber();
	    max = min;
	    if (idx < len && pattern.charAt(idx) == ',')
	    {
		idx++;
		// "{n,}" is unbounded; "{,m}" fails because parseNumber needs at least one digit.
		if (idx < len && pattern.charAt(idx) == '}')
		    max = -1;
		else
		{
		    max = parseNumber();
		    // "{3,2}" is rejected.
		    if (max < min)
			syntaxError();
		}
	    }
	    if (idx >= len || pattern.charAt(idx) != '}')
		syntaxError();
	    idx++;
	    break;
	default:
	    return atom;
	}
	Term repeat = new Term(T_REPEAT);
	repeat.add(atom);
	repeat.min = min;
	repeat.max = max;
	return repeat;
    }

    private int parseNumber() throws XSDException
    {
	int start = idx;
	while (idx < len && pattern.charAt(idx) >= '0' && pattern.charAt(idx) <= '9')
	    idx++;
	// At most 6 digits, so the value is at most 999999 and parseInt cannot overflow.
	if (idx == start || idx - start > 6)
	    syntaxError();
	return Integer.parseInt(pattern.substring(start, idx));
    }

    private Term parseAtom() throws XSDException
    {
	// Callers reach here only with idx < len and a char other than '|' or ')'.
	char ch = pattern.charAt(idx);
	switch (ch)
	{
	case '(':
	{
	    idx++;
	    Term inner = parseRegExp();
	    if (idx >= len || pattern.charAt(idx) != ')')
		syntaxError();
	    idx++;
	    return inner;
	}
	case '[':
	{
	    idx++;
	    XSDCharClass cls = parseCharGroup();
	    return classTerm('[', cls);
	}
	case '.':
	{
	    idx++;
	    // the wildcard is every character but newline and carriage return
	    XSDCharClass cls = new XSDCharClass();
	    cls.addChar('\n');
	    cls.addChar('\r');
	    cls.setNegated(true);
	    return classTerm('\\', cls);
	}
	case '\\':
	{
	    idx++;
	    if (idx >= len)
		syntaxError();
	    char esc = pattern.charAt(idx);
	    int single = singleCharEscape(esc);
	    if (single >= 0)
	    {
		idx++;
		return charTerm((char) single);
	    }
	    XSDCharClass cls = parseClassEscape();
	    // Category escapes keep 'p' or 'P' as opcode; multi-char escapes such as \d use '\\'.
	    return classTerm(esc == 'p' ? 'p' : esc == 'P' ? 'P' : '\\', cls);
	}
	// A quantifier with nothing before it, or an unmatched brace or bracket, is a syntax error.
	case '?': case '*': case '+': case '{': case '}':
	case ')': case '|': case ']':
	    syntaxError();
	}
	// Any other character is a literal.
	idx++;
	return charTerm(ch);
    }

    /**
     * Parses a bracket expression after its '[' up to and including its ']': an optional '^',
     * ranges, single characters and escapes, and an optional subtraction "-[...]".
     */
    private XSDCharClass parseCharGroup() throws XSDException
    {
	XSDCharClass cls = new XSDCharClass();
	if (idx < len && pattern.charAt(idx) == '^')
	{
	    cls.setNegated(true);
	    idx++;
	}
	int count = 0;
	while (true)
	{
	    if (idx >= len)
		syntaxError();
	    char ch = pattern.charAt(idx);
	    if (ch == ']')
	    {
		// "[]" and "[^]" are rejected: a group needs at least one item.
		if (count == 0)
		    syntaxError();
		idx++;
		break;
	    }
	    // A subtraction needs at least one item before it, as in "[a-z-[aeiou]]".
	    if (ch == '-' && count > 0 && idx + 1 < len && pattern.charAt(idx + 1) == '[')
	    {
		// subtraction, the last part of the group
		idx += 2;
		cls.setSubtraction(parseCharGroup());
		// The outer ']' must follow the nested group at once, so the subtraction is always last.
		if (idx >= len || pattern.charAt(idx) != ']')
		    syntaxError();
		idx++;
		break;
	    }
	    if (ch == '[')
		syntaxError();

	    int low;
	    if (ch == '\\')
	    {
		idx++;
		if (idx >= len)
		    syntaxError();
		int single = singleCharEscape(pattern.charAt(idx));
		if (single < 0)
		{
		    // A class escape such as \d inside a group joins the union and can never be a range
		    // end.
		    cls.addClass(parseClassEscape());
		    count++;
		    continue;
		}
		idx++;
		low = single;
	    }
	    else
	    {
		idx++;
		low = ch;
	    }

	    // a range low-high, unless the '-' ends the group or starts a subtraction
	    if (idx + 1 < len && pattern.charAt(idx) == '-'
		&& pattern.charAt(idx + 1) != ']' && pattern.charAt(idx + 1) != '[')
	    {
		idx++;
		char hc = pattern.charAt(idx);
		int high;
		if (hc == '\\')
		{
		    idx++;
		    if (idx >= len)
			syntaxError();
		    // A range end may only be a single-character escape; "a-\d" fails.
		    high = singleCharEscape(pattern.charAt(idx));
		    if (high < 0)
			syntaxError();
		    idx++;
		}
		else
		{
		    if (hc == '[')
			syntaxError();
		    high = hc;
		    idx++;
		}
		// "[z-a]" is rejected.
		if (high < low)
		    syntaxError();
		cls.addRange(low, high);
	    }
	    else
		cls.addChar((char) low);
	    count++;
	}
	return cls;
    }

    /**
     * The character a single-character escape stands for, or -1 when esc does not start one.
     */
    private static int singleCharEscape(char esc)
    {
	switch (esc)
	{
	case 'n':
	    return '\n';
	case 'r':
	    return '\r';
	case 't':
	    return '\t';
	case '\\': case '|': case '.': case '?': case '*': case '+':
	case '(': case ')': case '{': case '}': case '-': case '[':
	case ']': case '^':
	    return esc;
	}
	// -1 tells the caller to parse a class escape instead.
	return -1;
    }

    /**
     * Parses a multi-character, category or block escape; idx is at the letter after '\'.
     */
    private XSDCharClass parseClassEscape() throws XSDException
    {
	char esc = pattern.charAt(idx++);
	switch (esc)
	{
	case 's':
	    return new XSDCharClass(XSDCharClass.SPACE, false);
	case 'S':
	    return new XSDCharClass(XSDCharClass.SPACE, true);
	case 'i':
	    return new XSDCharClass(XSDCharClass.NAME_START, false);
	case 'I':
	    return new XSDCharClass(XSDCharClass.NAME_START, true);
	case 'c':
	    return new XSDCharClass(XSDCharClass.NAME_CHAR, false);
	case 'C':
	    return new XSDCharClass(XSDCharClass.NAME_CHAR, true);
	case 'w':
	    return new XSDCharClass(XSDCharClass.WORD, false);
	case 'W':
	    return new XSDCharClass(XSDCharClass.WORD, true);
	case 'd':
	case 'D':
	{
	    XSDCharClass cls = new XSDCharClass();
	    cls.addCategories(XSDCharClass.categoryMask("Nd"));
	    cls.setNegated(esc == 'D');
	    return cls;
	}
	case 'p':
	case 'P':
	{
	    if (idx >= len || pattern.charAt(idx) != '{')
		syntaxError();
	    // The name runs to the first '}' after the '{'.
	    int close = pattern.indexOf('}', idx);
	    if (close < 0)
		syntaxError();
	    String name = pattern.substring(idx + 1, close);
	    idx = close + 1;
	    XSDCharClass cls = new XSDCharClass();
	    // "IsBasicLatin" names a block; a bare "Is" is looked up as a category name.
	    if (name.startsWith("Is") && name.length() > 2)
	    {
		try
		{
		    // XML Schema names the block Java calls Private Use Area by its older name
		    String block = name.substring(2);
		    // Character.UnicodeBlock.forName throws IllegalArgumentException for an unknown name,
		    // which becomes a syntax error.
		    cls.setBlock(block.equals("PrivateUse") ? Character.UnicodeBlock.PRIVATE_USE_AREA
				 : Character.UnicodeBlock.forName(block));
		}
		catch (IllegalArgumentException e)
		{
		    syntaxError();
		}
	    }
	    else
	    {
		int mask = XSDCharClass.categoryMask(name);
		if (mask == -1)
		    syntaxError();
		cls.addCategories(mask);
	    }
	    // \P negates the whole block or category set.
	    cls.setNegated(esc == 'P');
	    return cls;
	}
	}
	syntaxError();
	// Never reached, since syntaxError always throws.
	return null;
    }

    private Term charTerm(char ch)
    {
	Term t = new Term(T_CHAR);
	t.ch = ch;
	if (literals.toString().indexOf(ch) < 0)
	    literals.append(ch);
	return t;
    }

    private Term classTerm(char opcode, XSDCharClass cls)
    {
	Term t = new Term(T_CLASS);
	t.opcode = opcode;
	// The index is the class's position in classes, and in the array handed to the program.
	t.classIndex = classes.size();
	classes.addElement(cls);
	return t;
    }

    private void syntaxError() throws XSDException
    {
	throw new XSDException(INVALID_REGEX, pattern);
    }

    /* ---------------------------------------------- rewriting of empty loops */

    private static boolean nullable(Term t)
    {
	switch (t.kind)
	{
	case T_EMPTY:
	    return true;
	case T_SEQ:
	    for (int i = 0; i < t.size(); i++)
		if (!nullable(t.get(i)))
		    return false;
	    return true;
	case T_ALT:
	    for (int i = 0; i < t.size(); i++)
		if (nullable(t.get(i)))
		    return true;
	    return false;
	case T_REPEAT:
	    // A repeat can be empty if it allows zero copies or its body can be empty.
	    return t.min == 0 || nullable(t.get(0));
	default:
	    // Characters, classes and T_FAIL never match the empty string.
	    return false;
	}
    }

    /**
     * The term matching the non-empty strings that t matches.
     */
    private static Term nonEmpty(Term t)
    {
	switch (t.kind)
	{
	case T_CHAR:
	case T_CLASS:
	case T_FAIL:
	    return t;
	case T_EMPTY:
	    // The empty string has no non-empty match.
	    return new Term(T_FAIL);
	case T_ALT:
	{
	    Term alt = new Term(T_ALT);
	    for (int i = 0; i < t.size(); i++)
	    {
		Term a = nonEmpty(t.get(i));
		// Alternatives that match only the empty string drop out: (a|) becomes a.
		if (a.kind != T_FAIL)
		    alt.add(a);
	    }
	    return shrinkAlt(alt);
	}
	case T_SEQ:
	{
	    // A sequence that cannot be empty already matches only non-empty strings.
	    if (!nullable(t))
		return t;
	    // every item can be empty: a non-empty match starts with a non-empty match of some
	    // item i, all items before it matching empty
	    Term alt = new Term(T_ALT);
	    // Example: a?b? becomes (a b?) | b.
	    for (int i = 0; i < t.size(); i++)
	    {
		Term head = nonEmpty(t.get(i));
		if (head.kind == T_FAIL)
		    continue;
		Term seq = new Term(T_SEQ);
		seq.add(head);
		for (int j = i + 1; j < t.size(); j++)
		    seq.add(t.get(j));
		alt.add(seq.size() == 1 ? head : seq);
	    }
	    return shrinkAlt(alt);
	}
	case T_REPEAT:
	{
	    Term x = t.get(0);
	    // x{0,0} matches only the empty string.
	    if (t.max == 0)
		return new Term(T_FAIL);
	    if (!nullable(x))
	    {
		if (t.min > 0)
		    return t;
		// x cannot be empty, so x{0,m} keeps its non-empty matches as x{1,m}.
		Term r = new Term(T_REPEAT);
		r.add(x);
		r.min = 1;
		r.max = t.max;
		return r;
	    }
	    // x can be empty, so x{n,m} equals x{0,m}: one non-empty x, then up to m-1 more
	    Term nx = nonEmpty(x);
	    if (nx.kind == T_FAIL)
		return nx;
	    Term r = new Term(T_REPEAT);
	    r.add(nx);
	    r.min = 1;
	    r.max = t.max;
	    return r;
	}
	}
	return t;
    }

    private static Term shrinkAlt(Term alt)
    {
	// No alternative left means no non-empty match.
	if (alt.size() == 0)
	    return new Term(T_FAIL);
	if (alt.size() == 1)
	    return alt.get(0);
	return alt;
    }

    /* --------------------------------------------------------------- emitter */

    private Fragment emit(Term t) throws XSDException
    {
	switch (t.kind)
	{
	case T_CHAR:
	{
	    int p = node('A', 1);
	    append(t.ch);
	    return new Fragment(p);
	}
	case T_CLASS:
	{
	    int p;
	    if (t.opcode == '[')
	    {
		p = node('[', 1);
		// The class index is stored in a char, so it must stay below 65536.
		append((char) t.classIndex);
		append((char) 0);
	    }
	    else
		p = node(t.opcode, t.classIndex);
	    return new Fragment(p);
	}
	case T_EMPTY:
	    return new Fragment(node('N', 0));
	case T_FAIL:
	{
	    // a class that matches nothing
	    XSDCharClass none = new XSDCharClass();
	    Term c = new Term(T_CLASS);
	    c.opcode = '\\';
	    c.classIndex = classes.size();
	    classes.addElement(none);
	    return emit(c);
	}
	case T_SEQ:
	    return emitSeq(t);
	case T_ALT:
	{
	    Fragment result = null;
	    int prevBranch = -1;
	    for (int i = 0; i < t.size(); i++)
	    {
		// The last '|' keeps a next offset of 0, which ends the chain of alternatives.
		int branch = node('|', 0);
		if (prevBranch >= 0)
		    setNext(prevBranch, branch);
		prevBranch = branch;
		Fragment f = emit(t.get(i));
		if (result == null)
		{
		    result = new Fragment(branch);
		    // The open exits are the ends of the bodies; the branch node's next offset is the
		    // chain link, so the exit the constructor added is dropped.
		    result.exits.setSize(0);
		}
		result.addExits(f);
	    }
	    return result;
	}
	case T_REPEAT:
	    return emitRepeat(t.get(0), t.min, t.max);
	}
	syntaxError();
	return null;
    }

    private Fragment emitSeq(Term t) throws XSDException
    {
	Fragment result = null;
	int i = 0;
	int size = t.size();
	while (i < size)
	{
	    Fragment f;
	    Term item = t.get(i);
	    if (item.kind == T_CHAR)
	    {
		// a run of literal characters becomes one literal node
		int p = node('A', 0);
		int count = 0;
		// "abc" becomes one 'A' node with count 3 and then 'a', 'b', 'c'.
		while (i < size && t.get(i).kind == T_CHAR)
		{
		    append(t.get(i).ch);
		    count++;
		    i++;
		}
		// The count is known only after the run, so it is written back.
		instruction[p + 1] = (char) count;
		f = new Fragment(p);
	    }
	    else
	    {
		f = emit(item);
		i++;
	    }
	    if (result == null)
		result = f;
	    else
	    {
		// Exits of the pieces so far lead to the new piece, whose exits become the open ones.
		result.patch(this, f.start);
		result.exits = f.exits;
	    }
	}
	if (result == null)
	    result = new Fragment(node('N', 0));
	return result;
    }

    private Fragment emitRepeat(Term x, int min, int max) throws XSDException
    {
	// Example: (a?){2,3} is emitted as (a?){0,3}. Only an unbounded loop needs the non-empty
	// rewrite, and ()* leaves nothing but the empty match.
	if (nullable(x))
	{
	    // loops over x must consume input: x{n,m} is x{0,m}, and x* is (non-empty x)*
	    if (max == -1)
	    {
		x = nonEmpty(x);
		if (x.kind == T_FAIL)
		    return new Fragment(node('N', 0));
	    }
	    min = 0;
	}
	Fragment result = null;
	// The required copies come first: x{2,4} emits x x, then up to 2 optional x.
	for (int i = 0; i < min; i++)
	{
	    Fragment f = emit(x);
	    if (result == null)
		result = f;
	    else
	    {
		result.patch(this, f.start);
		result.exits = f.exits;
	    }
	}
	Fragment rest;
	// Example: 40 characters against a* take two passes of 16, then 8 of the up to 15 optional
	// tail copies.
	if (max == -1 && (x.kind == T_CHAR || x.kind == T_CLASS))
	{
	    // every pass of a loop costs the interpreter one level of recursion, so a loop over a
	    // single character takes UNROLL of them per pass: x* is (x{UNROLL})* x{0,UNROLL-1}
	    Term block = new Term(T_SEQ);
	    for (int i = 0; i < UNROLL; i++)
		block.add(x);
	    rest = emitStar(block);
	    Fragment tail = emitOptional(x, UNROLL - 1);
	    rest.patch(this, tail.start);
	    rest.exits = tail.exits;
	}
	else if (max == -1)
	    rest = emitStar(x);
	else if (max > min)
	    rest = emitOptional(x, max - min);
	else
	    rest = (result == null) ? new Fragment(node('N', 0)) : null;
	if (result == null)
	    return rest;
	if (rest != null)
	{
	    result.patch(this, rest.start);
	    result.exits = rest.exits;
	}
	return result;
    }

    /**
     * x*: the first alternative runs x and jumps back to itself, the second does nothing.
     */
    private Fragment emitStar(Term x) throws XSDException
    {
	int loop = node('|', 0);
	Fragment body = emit(x);
	// The body jumps back to the loop alternative, so each pass tries x again.
	body.patch(this, loop);
	int exit = node('|', 0);
	// If x fails, the chain moves on to the second alternative, whose next stays 0 as the last in
	// the chain.
	setNext(loop, exit);
	int nothing = node('N', 0);
	Fragment result = new Fragment(loop);
	result.exits.setSize(0);
	// The nothing node is the only exit; the loop is left only through it.
	result.exits.addElement(new Integer(nothing));
	return result;
    }

    /**
     * Up to count further x, nested: (x (x (...)?)?)?
     */
    private Fragment emitOptional(Term x, int count) throws XSDException
    {
	int first = node('|', 0);
	Fragment result = new Fragment(first);
	result.exits.setSize(0);
	Fragment body = emit(x);
	if (count > 1)
	{
	    Fragment inner = emitOptional(x, count - 1);
	    // A matched x either runs into the next optional level or, at the last level, exits.
	    body.patch(this, inner.start);
	    result.addExits(inner);
	}
	else
	    result.addExits(body);
	int second = node('|', 0);
	setNext(first, second);
	int nothing = node('N', 0);
	result.exits.addElement(new Integer(nothing));
	return result;
    }

    private int node(char opcode, int opdata) throws XSDException
    {
	ensure(3);
	int p = lenInstruction;
	instruction[p] = opcode;
	instruction[p + 1] = (char) opdata;
	instruction[p + 2] = 0;
	lenInstruction += 3;
	return p;
    }

    private void append(char ch) throws XSDException
    {
	ensure(1);
	instruction[lenInstruction++] = ch;
    }

    private void ensure(int n) throws XSDException
    {
	// offsets are signed 16 bit and the interpreter stops at 0x10000
	if (lenInstruction + n > 0x7fff)
	    syntaxError();
	if (lenInstruction + n > instruction.length)
	{
	    // Doubling once is enough, since n is at most 3 and the buffer starts at 128.
	    char[] buf = new char[instruction.length * 2];
	    System.arraycopy(instruction, 0, buf, 0, lenInstruction);
	    instruction = buf;
	}
    }

    void setNext(int node, int target)
    {
	// Offsets are relative and may be negative for the jump back of a loop: -30 is stored as
	// 0xFFE2.
	instruction[node + 2] = (char) (short) (target - node);
    }

    /**
     * A piece of emitted program: its first node and the nodes whose next offset still has to
     * point to whatever follows the piece.
     */
    private static class Fragment
    {
	int start;
	/**
	 * Nodes whose next offset is still 0 and must be patched to what follows.
	 */
	Vector exits = new Vector(2);

	Fragment(int start)
	{
	    this.start = start;
	    // A single node is both the start and the only exit.
	    exits.addElement(new Integer(start));
	}

	void addExits(Fragment f)
	{
	    for (int i = 0; i < f.exits.size(); i++)
		exits.addElement(f.exits.elementAt(i));
	}

	void patch(XSDRegexCompiler c, int target)
	{
	    for (int i = 0; i < exits.size(); i++)
		c.setNext(((Integer) exits.elementAt(i)).intValue(), target);
	}
    }

    /**
     * A parsed sub-expression.
     */
    private static class Term
    {
	int kind;
	char ch;
	char opcode;
	int classIndex;
	/**
	 * max is -1 for unbounded. items holds the parts of a sequence or alternation, or the one body
	 * of a repeat.
	 */
	int min, max;
	Vector items;

	Term(int kind)
	{
	    this.kind = kind;
	}

	void add(Term t)
	{
	    if (items == null)
		items = new Vector(4);
	    items.addElement(t);
	}

	int size()
	{
	    return items == null ? 0 : items.size();
	}

	Term get(int i)
	{
	    return (Term) items.elementAt(i);
	}
    }
}
