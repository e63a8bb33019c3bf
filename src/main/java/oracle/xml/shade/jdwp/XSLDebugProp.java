package oracle.xml.shade.jdwp;

import java.util.StringTokenizer;

/**
 * The settings of the XSL debugger, read from the system property "xslt.jdwp". Its value takes
 * the comma-separated options of the JDK's own debug agent, e.g.
 * <pre>  -Dxslt.jdwp=transport=dt_socket,server=y,suspend=y,address=8000</pre>
 * Options: transport (only dt_socket), server (y: listen for the debugger, n: attach to a
 * listening one), suspend (y: wait for the debugger to resume before the transformation starts),
 * address ([host:]port; without a host, or with "*", this machine's loopback address is used; a
 * listening debugger with port 0 takes a free port and prints it), trace and test (y: print
 * debugger traces). The debugger is on when the property is set and not "n" or "false".
 */
public class XSLDebugProp
{
    static final String PROPERTY = "xslt.jdwp";

    private boolean debug = false;
    private String transport = "dt_socket";
    private boolean server = true;
    private boolean suspend = true;
    private String hostname = null;
    private int port = 0;
    private boolean trace = false;
    private boolean test = false;

    public XSLDebugProp ()
    {
        String value = null;
        try {
            value = System.getProperty(PROPERTY);
        }
        catch (SecurityException e) {
            value = null;
        }
        parse(value);
    }

    private void parse (String value)
    {
        if (value == null)
            return;
        value = value.trim();
        // Empty, "n" and "false" turn the debugger off, in any case. Any other value turns it on,
        // even one with no options.
        if (value.length() == 0 || value.equalsIgnoreCase("n") || value.equalsIgnoreCase("false"))
            return;
        debug = true;

        StringTokenizer st = new StringTokenizer(value, ",");
        while (st.hasMoreTokens()) {
            String opt = st.nextToken().trim();
            int eq = opt.indexOf('=');
            // Options without '=' are skipped and unknown keys are ignored. A repeated key
            // overrides the earlier one.
            if (eq < 0)
                continue;
            String key = opt.substring(0, eq).trim();
            String val = opt.substring(eq + 1).trim();
            if (key.equals("transport"))
                transport = val;
            else if (key.equals("server"))
                server = yes(val);
            else if (key.equals("suspend"))
                suspend = yes(val);
            else if (key.equals("trace"))
                trace = yes(val);
            else if (key.equals("test"))
                test = yes(val);
            else if (key.equals("address"))
                setAddress(val);
        }
    }

    private void setAddress (String address)
    {
        String p = address;
        // The last colon splits, so the host part may itself contain colons. "localhost:8000"
        // gives host localhost; "8000" and "*:8000" give a null host; each gives port 8000.
        int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            String host = address.substring(0, colon).trim();
            hostname = (host.length() == 0 || host.equals("*")) ? null : host;
            p = address.substring(colon + 1);
        }
        try {
            port = Integer.parseInt(p.trim());
        }
        catch (NumberFormatException e) {
            // A port that is not a number becomes 0.
            port = 0;
        }
    }

    private static boolean yes (String v)
    {
        // Only y, yes and true, in any case, count as on. Any other value is off, so "server=x"
        // means attach.
        return v.equalsIgnoreCase("y") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true");
    }

    /** true when the debugger is on */
    public boolean debug () { return debug; }

    public String getTransport () { return transport; }

    public boolean getServer () { return server; }

    public boolean getSuspend () { return suspend; }

    /** the host to listen on or attach to; null means this machine's loopback address */
    public String getHostname () { return hostname; }

    public int getPort () { return port; }

    public boolean getTrace () { return trace; }

    public boolean getTest () { return test; }
}
