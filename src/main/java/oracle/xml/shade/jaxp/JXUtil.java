package oracle.xml.shade.jaxp;

import java.util.Properties;

/**
 * Helpers shared by the JAXP transformation classes: JAXP's "{uri}local" form of expanded names
 * (for parameters and output property names) and the default output properties of each output
 * method.
 */
public class JXUtil
{
    private JXUtil()
    {
    }

    /**
     * The namespace URI of a name in "{uri}local" form; "" for a name without braces.
     */
    public static String getURI(String name)
    {
        // A null name, an empty name or a name without a leading '{' has no namespace. For
        // example, "indent" gives "".
        if (name == null || name.length() == 0 || name.charAt(0) != '{')
            return "";
        int close = name.indexOf('}');
        // An opening brace with no closing one is malformed, so "{urn:a" throws.
        if (close < 0)
            throw new IllegalArgumentException(name);
        // For example, "{urn:a}b" gives "urn:a".
        return name.substring(1, close);
    }

    /**
     * The local part of a name in "{uri}local" form, or the whole name without braces.
     */
    public static String getLocalName(String name)
    {
        // A null name comes back as null.
        if (name == null || name.length() == 0 || name.charAt(0) != '{')
            return name;
        int close = name.indexOf('}');
        if (close < 0)
            throw new IllegalArgumentException(name);
        return name.substring(close + 1);
    }

    /**
     * Replaces props with the defaults of the given output method (xml, html, xhtml, text; any
     * other method, such as an extension method, gets the xml defaults under its own name).
     */
    public static void setDefaultProps(Properties props, String method)
    {
        // Cleared first, so values of an earlier method (for example html's version 4.0) cannot
        // remain under a new method.
        props.clear();
        // A null or empty method means xml.
        if (method == null || method.length() == 0)
            method = "xml";
        props.setProperty("method", method);
        props.setProperty("encoding", "UTF-8");
        // Every method starts with indent "no". Only html overrides it to "yes".
        props.setProperty("indent", "no");
        if (method.equals("html"))
        {
            props.setProperty("version", "4.0");
            props.setProperty("media-type", "text/html");
            props.setProperty("indent", "yes");
        }
        else if (method.equals("text"))
        {
            props.setProperty("media-type", "text/plain");
        }
        else if (method.equals("xhtml"))
        {
            props.setProperty("version", "1.0");
            props.setProperty("media-type", "text/html");
            props.setProperty("omit-xml-declaration", "no");
        }
        else
        {
            props.setProperty("version", "1.0");
            props.setProperty("media-type", "text/xml");
            props.setProperty("omit-xml-declaration", "no");
        }
    }

    /**
     * Whether name is one of the output properties of XSLT (xsl:output attributes) or an
     * extension property in "{uri}local" form.
     */
    public static boolean isOutputProperty(String name)
    {
        if (name == null)
            return false;
        // An extension name needs a non-empty URI. "{}x" gives false, since '}' sits at index 1;
        // "{a}x" gives true; "{a" gives false.
        if (name.length() > 0 && name.charAt(0) == '{')
            return name.indexOf('}') > 1;
        // Only exact, case-sensitive matches count.
        for (int i = 0; i < OUTPUT_PROPERTIES.length; i++)
            if (OUTPUT_PROPERTIES[i].equals(name))
                return true;
        return false;
    }

    private static final String[] OUTPUT_PROPERTIES =
    {
        "method", "version", "encoding", "omit-xml-declaration", "standalone",
        "doctype-public", "doctype-system", "cdata-section-elements", "indent",
        "media-type", "byte-order-mark", "escape-uri-attributes", "include-content-type",
        "normalization-form", "undeclare-prefixes", "use-character-maps"
    };
}
