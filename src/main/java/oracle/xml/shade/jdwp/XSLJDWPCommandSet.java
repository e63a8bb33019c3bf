package oracle.xml.shade.jdwp;

/**
 * A JDWP command set served by the XSL debugger. The debugger hands each received command to
 * the set its command set number names; execute reads the arguments through cmdStrm and returns
 * the reply packet.
 */
public abstract class XSLJDWPCommandSet
{
    /** the command being served */
    XSLJDWPPacket cmd;

    /** reads the arguments of cmd */
    XSLJDWPPacketStream cmdStrm;

    /** the debugger this command set serves */
    XSLJDWPDebugger jdwpvm;

    /**
     * Serves one command and returns its reply.
     */
    abstract XSLJDWPPacket execute (XSLJDWPPacket cmd);

    /**
     * Sets the debugger whose stylesheet this command set reads.
     */
    public void setVM (XSLJDWPDebugger jdwpvm)
    {
        // dispatch calls this under the set's lock right before every execute, so a set shared
        // between commands always reads the debugger it serves.
        this.jdwpvm = jdwpvm;
    }

    /**
     * The command number, within its set, of the command being served.
     */
    int getCommand ()
    {
        // Meaningful only while a command is being served and cmd holds it.
        return cmd.cmd;
    }
}
