/*
 * Interprets an XSDRegexProgram against one string. match stores the input and its length in
 * fields, rejects it early through the program's prefilter, then runs matchNodes from node 0. It
 * succeeds only if the returned index equals the length; -1 means failure.
 */
package oracle.xml.shade.parser.schema;

class XSDRegexVM implements XSDConstantValues
{
    private final XSDRegexProgram program;
    private String value;
    private int len;

    XSDRegexVM(XSDRegexProgram program)
    {
	this.program = program;
    }

    static boolean isXMLSpace(char ch)
    {
	switch (ch)
	{
	case '\n': case '\r':  case ' ':  case '\t':
	    return true;
	}
	return false;
    }

    /**
     * Tests membership by shifting 1 by the Character.getType category and masking; any category
     * outside the three masks counts as a word character.
     */
    static boolean isWEsc(char ch)
    {
	int cat = Character.getType(ch);

	if ((0x61f00000 & (1 << cat)) != 0) /* Pd Ps Pe Pc Po Pi Pf */
	    return false;

	if ((0x7000 & (1 << cat)) != 0) /* Zs Zl Zp */
	    return false;

	if ((0x58001 & (1 << cat)) != 0) /* Cn Cc Cf Co */
	    return false;

	return true;
    }

    /* interpreter */
    protected int matchNodes(int ptrInstruction, int limitofInstruction,
			     int index) throws XSDException
    {

	int len = this.len;
	char[] instruction = program.instruction;
	XSDCharClass[] chClass = program.chClass;
	for (int nodeIndex = ptrInstruction; nodeIndex < limitofInstruction; )
	{
	    char opcode = instruction[nodeIndex];
	    // Each node is an opcode, an operand and an offset to the next node; the cast to short
	    // lets that offset be negative.
	    int nodeOffset = (short) instruction[nodeIndex + 2];
	    int nextNodeIndex = nodeIndex + nodeOffset;
	    char ch;
	    int localIndex;
	    switch (opcode)
	    {
	    // Literal run: the operand is the length and the chars follow the node header. For
	    // example, a length-2 "ab" node at index 0 on "abc" leaves index at 2.
	    case 'A':
		if (index >= len)
		    return -1;
		char strLen = instruction[nodeIndex + 1];
		localIndex = nodeIndex + 3;
		if (len - index < strLen)
		    return -1;
		for (int i = 0; i < strLen; i++)
		    if (value.charAt(index++) != instruction[localIndex + i])
			return -1;
		break;
	    // Group markers test nothing: matching continues at the next node in a new call, and its
	    // result is returned unchanged.
	    case '(':
	    case ')':
		return matchNodes(nextNodeIndex, 0x10000, index);
	    // Each branch is tried from the same index and is accepted only if it consumes the whole
	    // input (this.len). The offsets chain the '|' nodes, and a zero offset or a non-'|' node
	    // ends the chain.
	    case '|':
		if (instruction[nextNodeIndex] != '|')
		{
		    // single branch: step into it
		    nodeIndex += 3;
		    continue;
		}
		short temp;
		do
		{
		    int matched = matchNodes(nodeIndex + 3, 0x10000, index);
		    if (matched == this.len)
			return matched;
		    temp = (short) instruction[nodeIndex + 2];
		    nodeIndex += temp;
		}
		while (temp != 0 && instruction[nodeIndex] == '|');
		return -1;
	    case '[':
		if (index >= len)
		    return -1;
		ch = value.charAt(index);
		if (!chClass[instruction[nodeIndex + 3]].match(ch))
		    return -1;
		index++;
		break;
	    case '.':
		if (index >= len || value.charAt(index++) ==  '\n')
		    return -1;
		break;
	    case '\\':
		if (index >= len)
		    return -1;
		if (!chClass[instruction[nodeIndex + 1]].match(
			value.charAt(index++)))
		    return -1;
		break;
	    // End node: reports how far the input was consumed, which match compares with the length.
	    case 'E':
		return index;
	    case 'P':
	    case 'p':
		if (index >= len)
		    return -1;
		ch = instruction[nodeIndex + 1];
		if (!chClass[ch].match(value.charAt(index++)))
		    return -1;
	    case 'G':
	    case 'N':
		break;
		default:
		    error(24000, "Invalid opcode.");
	    }
	    nodeIndex = nextNodeIndex;
	}

	error(24000, "Reach an invalid state.");
	return -1;
    }

    boolean match(String value) throws XSDException
    {
	if (program == null)
	    error(24000, "Invalid state.");

	this.value = value;
	this.len = value.length();

	if (program.hasInvalidChar(value))
	    return false;

	int index = matchNodes(0, 0x10000, 0);
	if (index == len)
	    return true;
	return false;
    }

    private void error(int messageCode, String param)  throws XSDException
    {
	throw new XSDException(messageCode, param);
    }

    private void error2(int messageCode, String param, String param2)  throws XSDException
    {
	throw new XSDException(messageCode, param, param2);
    }
}
