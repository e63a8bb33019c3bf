package oracle.xml.shade.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A URI reference (RFC 3986): parsed from its string, tested for being absolute, and resolved
 * against a base. Spaces and other characters not allowed in a URI are escaped before
 * parsing, as xs:anyURI values may hold them.
 */
public class OraURI
{
    private final URI uri;

    public OraURI(String str) throws OraURIException
    {
        try
        {
            // Surrounding whitespace is dropped rather than escaped as %20. A null str throws
            // NullPointerException.
            uri = new URI(escape(str.trim()));
        }
        catch (URISyntaxException e)
        {
            throw new OraURIException(e.getMessage(), e);
        }
    }

    private OraURI(URI uri)
    {
        this.uri = uri;
    }

    /**
     * Whether the URI has a scheme.
     */
    public boolean isAbsolute()
    {
        return uri.isAbsolute();
    }

    /**
     * The reference resolved against this URI as its base. A relative reference whose path
     * is empty keeps the base path; dot segments are removed.
     */
    public OraURI resolve(OraURI reference) throws OraURIException
    {
        URI ref = reference.uri;
        // An opaque base such as mailto:x has no hierarchical path to resolve against.
        if (uri.isOpaque())
            throw new OraURIException("cannot resolve against " + uri);
        try
        {
            URI resolved;
            String refPath = ref.getRawPath();
            if (ref.getScheme() == null && ref.getRawAuthority() == null && (refPath == null || refPath.length() == 0))
            {
                // only a query and/or fragment: keep the base path (RFC 3986, 5.2.2)
                String query = (ref.getRawQuery() != null) ? ref.getRawQuery() : uri.getRawQuery();
                StringBuffer sb = new StringBuffer();
                sb.append(uri.getScheme()).append(':');
                if (uri.getRawAuthority() != null)
                    sb.append("//").append(uri.getRawAuthority());
                if (uri.getRawPath() != null)
                    sb.append(uri.getRawPath());
                if (query != null)
                    sb.append('?').append(query);
                if (ref.getRawFragment() != null)
                    sb.append('#').append(ref.getRawFragment());
                resolved = new URI(sb.toString());
            }
            else
                resolved = uri.resolve(ref);
            // normalize removes . and inner .. segments, but a leading /.. it cannot cancel stays
            // in the path.
            resolved = resolved.normalize();
            String path = resolved.getRawPath();
            if (resolved.getRawAuthority() != null && path != null && path.startsWith("/.."))
            {
                // ".." segments above the root are dropped (RFC 3986, 5.2.4)
                String whole = resolved.toString();
                // rest is the query and fragment that follow the path.
                String rest = whole.substring(whole.indexOf(path) + path.length());
                // Example: /../../g becomes /../g, then /g.
                while (path.startsWith("/../"))
                    path = path.substring(3);
                // A path made of /.. alone becomes the root.
                if (path.equals("/.."))
                    path = "/";
                resolved = new URI(resolved.getScheme() + "://" + resolved.getRawAuthority() + path + rest);
            }
            return new OraURI(resolved);
        }
        catch (URISyntaxException e)
        {
            throw new OraURIException(e.getMessage(), e);
        }
    }

    public String toString()
    {
        return uri.toString();
    }

    /** Percent-encodes the characters that may not stand in a URI as written. */
    private static String escape(String s)
    {
        StringBuffer sb = null;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Controls, space, non-ASCII and characters RFC 3986 excludes are escaped. '%' is not,
            // so existing escapes stay as written.
            if (c <= 0x20 || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' ||
                c == '`' || c == '{' || c == '|' || c == '}' || c >= 0x7f)
            {
                if (sb == null)
                    sb = new StringBuffer(s.substring(0, i));
                byte[] bytes;
                try
                {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                    // A surrogate pair is encoded as one character, and ++i consumes the low
                    // surrogate. U+1F600 gives %F0%9F%98%80.
                    if (Character.isHighSurrogate(c) && i + 1 < s.length())
                        bytes = s.substring(i, ++i + 1).getBytes("UTF-8");
                }
                catch (java.io.UnsupportedEncodingException e)
                {
                    // The Java platform always supports UTF-8.
                    bytes = new byte[] { (byte)c };
                }
                for (int j = 0; j < bytes.length; j++)
                {
                    sb.append('%');
                    // The & 0xF mask drops the sign extension of negative bytes. Space gives %20,
                    // and é gives %C3%A9.
                    sb.append(Character.toUpperCase(Character.forDigit((bytes[j] >> 4) & 0xF, 16)));
                    sb.append(Character.toUpperCase(Character.forDigit(bytes[j] & 0xF, 16)));
                }
            }
            else if (sb != null)
                sb.append(c);
        }
        // When nothing needed escaping, the input string is returned as it is.
        return (sb == null) ? s : sb.toString();
    }
}
