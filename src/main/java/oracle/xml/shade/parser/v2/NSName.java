package oracle.xml.shade.parser.v2;

/**
 * Namespace-qualified name of the parser's elements and attributes and of
 * the names the XSLT and XPath code keeps. It is the name type of
 * {@link oracle.xml.shade.util.NSName} under the parser's package, so a
 * name of either kind compares with the other through its members.
 */
public interface NSName extends oracle.xml.shade.util.NSName
{
}
