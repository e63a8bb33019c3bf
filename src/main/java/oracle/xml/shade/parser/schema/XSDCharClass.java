/*
 * Holds one character set of a compiled pattern and answers membership for a single char. A class
 * is built up through the add and set methods and may nest: members are other classes, and the
 * subtracted class is tested through its own match, with its own negation and subtraction. match
 * asks contains, which tries the ranges, category bits, block, predefined set and members in turn
 * and stops at the first hit. match then applies the negation, and last removes the subtracted
 * characters. categoryMask turns a \p{..} name into the bits that addCategories expects.
 */
package oracle.xml.shade.parser.schema;

import java.util.Vector;

import oracle.xml.shade.util.XMLUtil;

/**
 * A set of characters used by a compiled pattern: a bracket expression, a multi-character escape
 * (\s \i \c \d \w and their complements), a category or block escape (\p{..}, \P{..}) or the
 * wildcard. A class is the union of its ranges, categories, block, predefined set and member
 * classes, optionally negated, minus an optional subtracted class.
 */
class XSDCharClass
{
    // predefined sets
    static final int NONE       = 0;
    static final int SPACE      = 1;    // \s
    static final int NAME_START = 2;    // \i
    static final int NAME_CHAR  = 3;    // \c
    static final int WORD       = 4;    // \w
    static final int ANY        = 5;    // every character

    /**
     * Only the first nRanges pairs are in use; the low bound of pair i sits at 2i and the high
     * bound at 2i + 1.
     */
    private int[] ranges = new int[8];  // pairs of inclusive bounds
    private int nRanges;
    /**
     * Character.getType values stay below 32, so every category fits one bit of the int.
     */
    private int categoryMask;           // bit n set for Character.getType category n
    private Character.UnicodeBlock block;
    private int predefined = NONE;
    private Vector members;
    private boolean negated;
    private XSDCharClass subtracted;

    XSDCharClass()
    {
    }

    XSDCharClass(int predefined, boolean negated)
    {
	// Used for the multi-character escapes, where for example \S is SPACE with negated set.
	this.predefined = predefined;
	this.negated = negated;
    }

    void addChar(char ch)
    {
	addRange(ch, ch);
    }

    /**
     * Ranges are appended as given, without sorting or merging; a range whose low bound is above
     * its high bound matches nothing.
     */
    void addRange(int low, int high)
    {
	// The array doubles when the next pair would not fit: with 8 slots, the fifth range needs 4 *
	// 2 + 2 = 10 and grows the array to 16.
	if (nRanges * 2 + 2 > ranges.length)
	{
	    int[] buf = new int[ranges.length * 2];
	    System.arraycopy(ranges, 0, buf, 0, nRanges * 2);
	    ranges = buf;
	}
	ranges[nRanges * 2] = low;
	ranges[nRanges * 2 + 1] = high;
	nRanges++;
    }

    void addCategories(int mask)
    {
	categoryMask |= mask;
    }

    void setBlock(Character.UnicodeBlock block)
    {
	this.block = block;
    }

    void addClass(XSDCharClass member)
    {
	// The member list is made on first use, so a class without members has no Vector.
	if (members == null)
	    members = new Vector(4);
	members.addElement(member);
    }

    void setNegated(boolean negated)
    {
	this.negated = negated;
    }

    void setSubtraction(XSDCharClass subtracted)
    {
	this.subtracted = subtracted;
    }

    boolean match(char ch)
    {
	boolean in = contains(ch);
	if (negated)
	    in = !in;
	// Subtraction comes after negation, so in [^a-z-[0-9]] a digit passes the negation and is then
	// removed.
	if (in && subtracted != null && subtracted.match(ch))
	    in = false;
	return in;
    }

    private boolean contains(char ch)
    {
	for (int i = 0; i < nRanges; i++)
	    if (ch >= ranges[i * 2] && ch <= ranges[i * 2 + 1])
		return true;

	// getType is only called when at least one category bit is set.
	if (categoryMask != 0 && (categoryMask & (1 << Character.getType(ch))) != 0)
	    return true;

	// UnicodeBlock has one instance per block, so comparing by identity is enough.
	if (block != null && Character.UnicodeBlock.of(ch) == block)
	    return true;

	switch (predefined)
	{
	case SPACE:
	    if (XSDRegexVM.isXMLSpace(ch))
		return true;
	    break;
	case NAME_START:
	    // ':' is accepted in addition to what XMLUtil reports for name characters.
	    if (ch == ':' || XMLUtil.isFirstNameChar(ch))
		return true;
	    break;
	case NAME_CHAR:
	    if (ch == ':' || XMLUtil.isFirstNameChar(ch) || XMLUtil.isNameChar(ch))
		return true;
	    break;
	case WORD:
	    if (XSDRegexVM.isWEsc(ch))
		return true;
	    break;
	case ANY:
	    return true;
	}

	// Members are tested through match, so a negated member such as \S counts as the characters it
	// matches.
	if (members != null)
	{
	    int size = members.size();
	    for (int i = 0; i < size; i++)
		if (((XSDCharClass) members.elementAt(i)).match(ch))
		    return true;
	}
	return false;
    }

    /**
     * The category mask for a Unicode general category name of a \p{..} escape (L, Lu, Nd, ...),
     * or -1 when the name is not a category.
     */
    static int categoryMask(String name)
    {
	// A single letter stands for the union of its two-letter categories; only C also takes in
	// SURROGATE.
	if (name.length() == 1)
	{
	    switch (name.charAt(0))
	    {
	    case 'L':
		return bit(Character.UPPERCASE_LETTER) | bit(Character.LOWERCASE_LETTER)
		    | bit(Character.TITLECASE_LETTER) | bit(Character.MODIFIER_LETTER)
		    | bit(Character.OTHER_LETTER);
	    case 'M':
		return bit(Character.NON_SPACING_MARK) | bit(Character.COMBINING_SPACING_MARK)
		    | bit(Character.ENCLOSING_MARK);
	    case 'N':
		return bit(Character.DECIMAL_DIGIT_NUMBER) | bit(Character.LETTER_NUMBER)
		    | bit(Character.OTHER_NUMBER);
	    case 'P':
		return bit(Character.CONNECTOR_PUNCTUATION) | bit(Character.DASH_PUNCTUATION)
		    | bit(Character.START_PUNCTUATION) | bit(Character.END_PUNCTUATION)
		    | bit(Character.INITIAL_QUOTE_PUNCTUATION)
		    | bit(Character.FINAL_QUOTE_PUNCTUATION) | bit(Character.OTHER_PUNCTUATION);
	    case 'Z':
		return bit(Character.SPACE_SEPARATOR) | bit(Character.LINE_SEPARATOR)
		    | bit(Character.PARAGRAPH_SEPARATOR);
	    case 'S':
		return bit(Character.MATH_SYMBOL) | bit(Character.CURRENCY_SYMBOL)
		    | bit(Character.MODIFIER_SYMBOL) | bit(Character.OTHER_SYMBOL);
	    case 'C':
		return bit(Character.CONTROL) | bit(Character.FORMAT)
		    | bit(Character.PRIVATE_USE) | bit(Character.UNASSIGNED)
		    | bit(Character.SURROGATE);
	    }
	    // Used as a mask, -1 would set every bit, so a caller must test for it before passing the
	    // result to addCategories.
	    return -1;
	}
	// Two-letter names are found by a linear search of CATEGORY_NAMES; the type at the same index
	// of CATEGORY_TYPES gives the bit.
	for (int i = 0; i < CATEGORY_NAMES.length; i++)
	    if (CATEGORY_NAMES[i].equals(name))
		return bit(CATEGORY_TYPES[i]);
	return -1;
    }

    private static int bit(int type)
    {
	return 1 << type;
    }

    /**
     * Each name pairs with the type at the same index of CATEGORY_TYPES, so the two arrays must be
     * edited together; "Cs" has no entry here.
     */
    private static final String[] CATEGORY_NAMES =
    {
	"Lu", "Ll", "Lt", "Lm", "Lo",
	"Mn", "Mc", "Me",
	"Nd", "Nl", "No",
	"Pc", "Pd", "Ps", "Pe", "Pi", "Pf", "Po",
	"Zs", "Zl", "Zp",
	"Sm", "Sc", "Sk", "So",
	"Cc", "Cf", "Co", "Cn"
    };

    private static final int[] CATEGORY_TYPES =
    {
	Character.UPPERCASE_LETTER, Character.LOWERCASE_LETTER, Character.TITLECASE_LETTER,
	Character.MODIFIER_LETTER, Character.OTHER_LETTER,
	Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK,
	Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER,
	Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
	Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION,
	Character.FINAL_QUOTE_PUNCTUATION, Character.OTHER_PUNCTUATION,
	Character.SPACE_SEPARATOR, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR,
	Character.MATH_SYMBOL, Character.CURRENCY_SYMBOL, Character.MODIFIER_SYMBOL,
	Character.OTHER_SYMBOL,
	Character.CONTROL, Character.FORMAT, Character.PRIVATE_USE, Character.UNASSIGNED
    };
}
