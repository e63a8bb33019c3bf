package oracle.xml.shade.jdwp;

import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

/**
 * What an instruction tells the debugger when it starts or ends: its name, line, code index,
 * document URL and event kind (40 and 41 for a template or function entry and exit, 10 and 9 for
 * the stylesheet's start and end, -1 for any other instruction). add() hands it to the
 * stylesheet's event manager. The other constructors send an event that belongs to no
 * instruction at once: VM_START (90) and VM_DEATH (99) by kind, THREAD_START, THREAD_DEATH and
 * CLASS_PREPARE for the request they carry; getSuspendPolicy then tells how the transformation
 * is to wait.
 */
public class XSLJDWPEventValue implements XSLJDWPConstants
{
    private XSLStylesheet xss;
    private XSLTContext context;
    private String instructionName;
    private String name;
    private String concatedAttrs;
    private String baseURL;
    private int lineNumber;
    private int codeIndexBegin;
    private int codeIndexEnd;
    /** true after setCodeIndexEnd, false after setCodeIndexBegin: which tag is reported */
    private boolean atEnd = false;
    /**
     * -1 marks an instruction that is neither a template or function entry or exit nor the
     * stylesheet's start or end.
     */
    private byte eventKind = -1;
    /**
     * Stays SUSPEND_NONE whenever no event manager takes the event.
     */
    private byte suspendPolicy = SUSPEND_NONE;

    public XSLJDWPEventValue (XSLStylesheet xss)
    {
        this.xss = xss;
    }

    /**
     * Sends the automatic event of the given kind, VM_START (90) or VM_DEATH (99).
     */
    public XSLJDWPEventValue (byte eventKind, XSLStylesheet xss)
    {
        this.xss = xss;
        this.eventKind = eventKind;
        // Without a stylesheet or an event manager no event is sent and the transformation does
        // not wait.
        XSLJDWPEventManager em = (xss == null) ? null : xss.getEventManager();
        if (em != null) {
            em.sendAutomaticEvent(eventKind);
            XSLJDWPDebugger dbg = xss.getJDWPDebugger();
            // Only VM_START can make the transformation wait here, and only when getSuspend is
            // true. VM_DEATH always leaves SUSPEND_NONE.
            if (eventKind == EK_VM_START && dbg != null && dbg.getSuspend())
                suspendPolicy = SUSPEND_ALL;
        }
    }

    public XSLJDWPEventValue (XSLJDWPClassPrepareEvent event, XSLStylesheet xss)
    {
        this.xss = xss;
        sendRequested(event);
    }

    public XSLJDWPEventValue (XSLJDWPThreadStartEvent event, XSLStylesheet xss)
    {
        this.xss = xss;
        sendRequested(event);
    }

    public XSLJDWPEventValue (XSLJDWPThreadDeathEvent event, XSLStylesheet xss)
    {
        this.xss = xss;
        sendRequested(event);
    }

    private void sendRequested (XSLJDWPEvent event)
    {
        // The kind is taken from the event even when no manager sends it.
        eventKind = event.getEventKind();
        XSLJDWPEventManager em = (xss == null) ? null : xss.getEventManager();
        if (em != null)
            suspendPolicy = em.sendRequestedEvent(event);
    }

    /**
     * The suspend policy of the event sent: 0 none, 1 the thread, 2 all.
     */
    public byte getSuspendPolicy () { return suspendPolicy; }

    public void setXSLTContext (XSLTContext context) { this.context = context; }
    public void setInstructionName (String instructionName)
    { this.instructionName = instructionName; }
    public void setName (String name) { this.name = name; }
    public void setConcatedAttrs (String concatedAttrs) { this.concatedAttrs = concatedAttrs; }
    public void setBaseURL (String baseURL) { this.baseURL = baseURL; }
    public void setLineNumber (int lineNumber) { this.lineNumber = lineNumber; }
    public void setEventKind (byte eventKind) { this.eventKind = eventKind; }

    public void setCodeIndexBegin (int codeIndex)
    {
        this.codeIndexBegin = codeIndex;
        atEnd = false;
    }

    public void setCodeIndexEnd (int codeIndex)
    {
        this.codeIndexEnd = codeIndex;
        atEnd = true;
    }

    XSLTContext getXSLTContext () { return context; }
    String getInstructionName () { return instructionName; }
    String getName () { return name; }
    String getConcatedAttrs () { return concatedAttrs; }
    String getBaseURL () { return baseURL; }
    int getLineNumber () { return lineNumber; }
    byte getEventKind () { return eventKind; }

    /**
     * The code index of the tag being reported: the end tag's after setCodeIndexEnd, else the
     * start tag's.
     */
    long getCodeIndex ()
    {
        // Whichever setter ran last decides the index reported. Both indexes are ints widened to
        // the long of a JDWP code index.
        return atEnd ? codeIndexEnd : codeIndexBegin;
    }

    /**
     * Reports the instruction to the event manager, which moves the frames and sends the events
     * this place raises.
     */
    public void add ()
    {
        // With no event manager this does nothing, and the fields set on this value go unused.
        XSLJDWPEventManager em = (xss == null) ? null : xss.getEventManager();
        if (em != null)
            em.process(this);
    }
}
