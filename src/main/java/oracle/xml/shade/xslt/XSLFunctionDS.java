package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;

/**
 * What the stylesheet's function pool keeps for one xsl:function: its qualified name, its number
 * of parameters, the import precedence of the stylesheet module it came from and the compiled
 * function itself. Two entries clash when name, arity and import precedence are all equal.
 */
class XSLFunctionDS
{
    NSName funcqname;
    /**
     * Both stay 0 unless assigned, and entries that are still 0 clash whenever their names are
     * equal.
     */
    int arity = 0;
    int importprecedence = 0;
    XSLFunction node;

    XSLFunctionDS()
    {
    }
}
