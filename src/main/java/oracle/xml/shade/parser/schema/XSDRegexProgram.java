/*
 * Holds a compiled regex as a flat char array of three-char nodes, plus character tables that
 * XSDRegexVM reads through package fields. hasInvalidChar is a cheap prefilter over allChars and
 * chClass that runs before interpretation.
 */
package oracle.xml.shade.parser.schema;

public class XSDRegexProgram
{
    char[] instruction;
    private int lenInstruction;
    private int flags;

    public XSDRegexProgram(char[] instruction)
    {
	this(instruction, instruction.length);
    }

    public XSDRegexProgram(char[] instruction, int lenInstruction)
    {
	setInstructions(instruction, lenInstruction);
    }

    XSDRegexProgram(char[] instruction, int lenInstruction,
			XSDCharClass chClass[])
    {
	this(instruction, lenInstruction);
	this.chClass = chClass;
    }

    /**
     * Returns true as soon as one char is neither among the first charLen entries of allChars nor
     * matched by any non-null chClass entry. With both tables null, any non-empty string fails and
     * an empty string never does.
     */
    boolean hasInvalidChar(String string)
    {
	if (hasWildcard)
	    return false;
	int len = string.length();
outer:
	for (int i = 0; i < len; i++)
	{
	    char ch = string.charAt(i);
	    if (allChars != null)
		for (int j = 0; j < charLen; j++)
		    if (ch == allChars[j])
			continue outer;
	    if (chClass != null)
	    {
		for (int j = 0; j < chClass.length; j++)
		{
		    if (chClass[j] != null && chClass[j].match(ch))
			continue outer;
		}
	    }
	    return true;
	}
	return false;
    }

    /**
     * Returns a fresh array trimmed to lenInstruction, so writes to it do not reach the live
     * program; a zero length gives null.
     */
    public char[] getInstructions()
    {
	if (lenInstruction != 0)
	{
	    char[] buf = new char[lenInstruction];
	    System.arraycopy(instruction, 0, buf, 0, lenInstruction);
	    return buf;
	}
	return null;
    }

    public void setInstructions(char[] instruction, int lenInstruction)
    {
	this.instruction = instruction;
	this.lenInstruction = lenInstruction;
	flags = 0;
	if (instruction != null && lenInstruction != 0)
	{
	    if (lenInstruction >= 3 && instruction[0] == '|' &&
		    instruction[instruction[2]] == 'E')
	    {
		if (lenInstruction >= 6 && instruction[3] == 'A')
		{
		    char strlen = instruction[4];
		    char[] buf = new char[strlen];
		    System.arraycopy(instruction, 6, buf, 0, strlen);
		}
	    }

	    // Walks the nodes three chars at a time, skipping instruction[i+1] extra chars after an
	    // 'A' node and twice that after a '[' node, and stops at the first '#' after setting bit 1
	    // of flags.
	    for (int i = 0; i < lenInstruction; i += 3)
	    {
		switch (instruction[i])
		{
		case 'A':
		    i += instruction[i+1];
		    break;
		case '[':
		    i += instruction[i+1] * 2;
		    break;
		case '#':
		    flags |= 1;
		    return;
		}
	    }
	}
    }


    char[] allChars = null;
    int charLen;
    XSDCharClass[] chClass = null;
    boolean hasWildcard = false;
}
