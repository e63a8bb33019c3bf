package oracle.xml.shade.xpath;

/**
 * A compiled XPath expression, as the parser hands it out (XSLExprBase and its cached form).
 */
public interface Expr
{
}
