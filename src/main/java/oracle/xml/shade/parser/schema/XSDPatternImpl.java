/*
 * Wraps one pattern facet string: a non-empty pattern is compiled once into a program, and each
 * match runs that program on a fresh XSDRegexVM.
 */
package oracle.xml.shade.parser.schema;

class XSDPatternImpl
{
    private	String		pattern;
    private	XSDRegexProgram     program;

    XSDPatternImpl()
    {
    }

    XSDPatternImpl(String pattern) throws XSDException
    {
	this();
	this.pattern = pattern;
	if(!pattern.equals(""))
	    compilePattern();
    }

    boolean matchPattern(String string) throws XSDException
    {
	if (pattern == null)
	    throw new XSDException("No pattern to match");

	// An empty pattern is never compiled, so it matches only the empty string.
	if(pattern.equals(""))
	{
	    if(string.equals(""))
		return true;
	    else
		return false;
	}

	XSDRegexVM vm = new XSDRegexVM(program);
	return vm.match(string);
    }

    void compilePattern() throws XSDException
    {
	program = new XSDRegexCompiler().compile(pattern);
    }
}
