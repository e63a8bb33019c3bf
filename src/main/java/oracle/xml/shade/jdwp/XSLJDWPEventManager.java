package oracle.xml.shade.jdwp;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

/**
 * Follows a transformation under the debugger. Every instruction reports itself through an
 * XSLJDWPEventValue; from its document URL and code index this class finds the class, method and
 * location, keeps the stack of frames (a template or function entry, kind 40, and the start of
 * the stylesheet, kind 10, open a frame; the matching exit, kind 41 or 9, closes it; any other
 * instruction moves the top frame's location), and sends the breakpoint, single step and method
 * entry and exit events whose requests the place meets. When an event suspends, the
 * transformation thread waits here until the debugger resumes it.
 */
public class XSLJDWPEventManager implements XSLJDWPConstants
{
    private XSLStylesheet xss;

    // where the transformation stands
    private XSLJDWPLocation curLoc;
    /**
     * -1 until an instruction with a known place has run.
     */
    private int curLine = -1;
    private XSLTContext context;

    /** method found for a class and code index, keyed by (classID << 32) + index */
    private Hashtable methodCache = new Hashtable();

    public XSLJDWPEventManager (XSLStylesheet xss)
    {
        this.xss = xss;
    }

    /**
     * Gives the context node the transformation reads its object ID, so the node keeps the ID
     * the stack frame's context node slot later shows.
     */
    synchronized void setContextNode (XMLNode node)
    {
        XSLJDWPObjectReference or = xss.getJDWPObjectReference();
        if (node != null && or != null)
            or.generateUniqueNodeID(node);
    }

    /**
     * True while a debugger is attached and has not let go.
     */
    boolean isActive ()
    {
        XSLJDWPDebugger dbg = xss.getJDWPDebugger();
        return dbg != null && !dbg.getDispose() && dbg.isConnected();
    }

    /**
     * A step request starts from the current frame depth, line and code index.
     */
    synchronized void initStep (XSLJDWPEventRequestGroup group)
    {
        // Depth counts the open frames, including a template's params frame that is not yet
        // filled.
        group.stepDepth = xss.getFrames().size();
        group.stepLine = curLine;
        // -1 when nothing has run, so the first place counts as moved for the smallest step.
        group.stepIndex = (curLoc == null) ? -1 : curLoc.getIndex();
    }

    // ---- places ----

    /**
     * The class ID of a document URL, or 0 when the URL is no class of this stylesheet.
     */
    int getClassID (String url)
    {
        if (url == null)
            return 0;
        Integer id = (Integer) xss.getJDWPVirtualMachine().getClasses2IDs().get(url);
        return (id == null) ? 0 : id.intValue();
    }

    /**
     * The innermost method of the class whose code range holds index, or 0.
     */
    int findMethod (int classID, long index)
    {
        Long key = new Long(((long) classID << 32) + index);
        Integer cached = (Integer) methodCache.get(key);
        if (cached != null)
            return cached.intValue();

        int best = 0;
        long bestStart = Long.MIN_VALUE;
        XSLJDWPMethod method = xss.getJDWPMethod();
        // The line tables are read under the method set's lock, the same lock dispatch holds while
        // serving Method commands.
        synchronized (method) {
            Enumeration e = method.lineTables.elements();
            while (e.hasMoreElements()) {
                LineTable t = (LineTable) e.nextElement();
                // Where ranges nest, the one starting last is the innermost; on equal starts the
                // first found stays.
                if (t.getClassID() == classID && t.contains(index) && t.getStart() > bestStart) {
                    best = t.getMethodID();
                    bestStart = t.getStart();
                }
            }
        }
        // A miss is not cached, so it is searched again on the next call.
        if (best != 0)
            methodCache.put(key, new Integer(best));
        return best;
    }

    /**
     * The location of a code index in a document; null when the document is no class of this
     * stylesheet (built-in templates have none). An index outside every method falls to the
     * start of the document's top-level method.
     */
    XSLJDWPLocation locate (String url, long index, int line)
    {
        int classID = getClassID(url);
        if (classID == 0)
            return null;
        int methodID = findMethod(classID, index);
        if (methodID == 0) {
            // Method 1 is a document's top-level method.
            methodID = 1;
            LineTable top = xss.getJDWPMethod().getLineTable(classID, 1);
            if (top != null)
                index = top.getStart();
        }
        // A line of 0 or less means the instruction gave none; the method's line table supplies
        // it.
        if (line <= 0) {
            LineTable t = xss.getJDWPMethod().getLineTable(classID, methodID);
            if (t != null)
                line = t.getLine(index);
        }
        return new XSLJDWPLocation(classID, methodID, index, line);
    }

    /**
     * A place for a frame of code with no document: the top-level method of the class the
     * transformation is in, or of the main stylesheet.
     */
    private XSLJDWPLocation fallbackLocation ()
    {
        // With no class from the current place or the main stylesheet, the last class in table
        // order that has a method 1 is taken. With none, class 0 and index 0.
        int classID = (curLoc != null) ? curLoc.getClassID() : getClassID(xss.getSystemId());
        if (classID == 0) {
            Enumeration e = xss.getJDWPVirtualMachine().getAllClassesByID().keys();
            while (e.hasMoreElements()) {
                int id = ((Integer) e.nextElement()).intValue();
                if (xss.getJDWPMethod().getLineTable(id, 1) != null)
                    classID = id;
            }
        }
        LineTable top = xss.getJDWPMethod().getLineTable(classID, 1);
        long index = (top == null) ? 0 : top.getStart();
        return new XSLJDWPLocation(classID, 1, index, -1);
    }

    /**
     * The class name the debugger sees, e.g. "$oracle.xml.xslt._Atmp_Aa_Bxsl".
     */
    String getClassName (int classID)
    {
        String url = (String) xss.getJDWPVirtualMachine().getAllClassesByID().get(
            new Integer(classID));
        if (url == null)
            return null;
        String sig = XSLJDWPDebugger.classSignature(url);
        // Strips the "L" and ";" of an object signature, then slashes become dots: "Lfoo/Bar;"
        // gives "foo.Bar".
        if (sig.startsWith("L") && sig.endsWith(";"))
            sig = sig.substring(1, sig.length() - 1);
        return sig.replace('/', '.');
    }

    String getSourceName (int classID)
    {
        String url = (String) xss.getJDWPVirtualMachine().getAllClassesByID().get(
            new Integer(classID));
        // The last path element of the URL string.
        return (url == null) ? null : new File(url).getName();
    }

    // ---- instructions ----

    /**
     * One instruction reports itself: before it runs (its start tag) or after (its end tag).
     */
    void process (XSLJDWPEventValue ev)
    {
        byte kind = ev.getEventKind();
        XSLJDWPLocation loc = locate(ev.getBaseURL(), ev.getCodeIndex(), ev.getLineNumber());
        int line = (loc == null) ? -1 : loc.getLine();

        // Only a new, non-null context is handed on to the command sets.
        if (ev.getXSLTContext() != null && ev.getXSLTContext() != context)
            setXSLTContext(ev.getXSLTContext());

        if (xss.getXSLDebugProp().getTrace())
            XSLJDWPUtil.printTrace(xss.getXSLDebugProp(),
                                   "JDWP event " + kind + " " + ev.getInstructionName() + " "
                                   + ev.getName() + " at " + loc);

        LinkedList frames = xss.getFrames();
        // where the top frame was before, when this place is in the same frame and method
        long prevIndex = -1;
        // A place with no class still opens a frame, so entries and exits stay paired.
        if (kind == EK_METHOD_ENTRY || kind == XSL_STYLESHEET_ENTRY) {
            enterFrame(loc != null ? loc : fallbackLocation());
        }
        else if (loc != null && frames.size() > 0 && frames.getLast() != null) {
            XSLJDWPLocation top = (XSLJDWPLocation) frames.getLast();
            if (loc.sameMethod(top))
                prevIndex = top.getIndex();
            frames.set(frames.size() - 1, loc);
        }

        // Taken after an entry opens its frame and before an exit closes it, so both events report
        // the depth of the frame concerned.
        int depth = frames.size();
        // Same lock as initStep, so a step request never reads a location with the line of another
        // place.
        synchronized (this) {
            if (loc != null) {
                curLoc = loc;
                curLine = line;
            }
        }

        // Events need a place with a class, a line, and an attached debugger that has not let go.
        if (loc != null && line > 0 && isActive())
            fireLocationEvents(kind, loc, line, prevIndex, depth);

        // Left after firing, so a method exit event is reported inside the frame it leaves.
        if (kind == EK_METHOD_EXIT || kind == XSL_STYLESHEET_EXIT)
            leaveFrame();
    }

    private void setXSLTContext (XSLTContext ctx)
    {
        context = ctx;
        if (xss.getJDWPStackFrame() != null)
            xss.getJDWPStackFrame().setXSLTContext(ctx);
        if (xss.getJDWPReferenceType() != null)
            xss.getJDWPReferenceType().setXSLTContext(ctx);
        if (xss.getJDWPObjectReference() != null)
            xss.getJDWPObjectReference().context = ctx;
    }

    /**
     * Opens a frame, or fills the one a template opened for its params.
     */
    private void enterFrame (XSLJDWPLocation loc)
    {
        LinkedList frames = xss.getFrames();
        // A null top frame is filled instead of pushing a new one.
        if (frames.size() == 0 || frames.getLast() != null) {
            frames.add(loc);
            xss.getFrameValues().add(new LinkedList());
            // Every frame gets one entry in the value list and one in the param list, so the three
            // lists keep the same length.
            xss.getFrameParams().add(new Integer(1));
        }
        else {
            frames.set(frames.size() - 1, loc);
        }
    }

    private void leaveFrame ()
    {
        LinkedList frames = xss.getFrames();
        if (frames.size() > 0)
            frames.removeLast();
        // Trims the value and param lists to the frame count, even when the frame list was already
        // empty.
        if (xss.getFrameValues().size() > frames.size())
            xss.getFrameValues().removeLast();
        if (xss.getFrameParams().size() > frames.size())
            xss.getFrameParams().removeLast();
    }

    /**
     * Sends, in one composite packet, the events whose requests this place meets, and waits
     * while they suspend the transformation.
     */
    private void fireLocationEvents (byte kind, XSLJDWPLocation loc, int line, long prevIndex,
                                     int depth)
    {
        XSLJDWPEventRequestManager erm = xss.getJDWPDebugger().getEventRequestManager();
        String className = getClassName(loc.getClassID());
        String sourceName = getSourceName(loc.getClassID());

        Vector fired = new Vector();
        byte policy = SUSPEND_NONE;
        // The size is read once; a request cleared meanwhile throws below and ends the loop, and
        // the events found so far are still sent.
        int n = erm.size();
        for (int i = 0; i < n; i++) {
            XSLJDWPEventRequestGroup g;
            try {
                g = (XSLJDWPEventRequestGroup) erm.get(i);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                break; // a request was cleared meanwhile
            }
            XSLJDWPEvent event = null;
            switch (g.getEventKind()) {
            case EK_BREAKPOINT:
                // countDown is reached only for a matching place, so a count spends only on real
                // hits.
                if (g.matches(loc, line, prevIndex, className, sourceName) && g.countDown())
                    event = new XSLJDWPEvent(EK_BREAKPOINT, g.getRequestID(), loc);
                break;
            case EK_SINGLE_STEP:
                if (stepDue(g, loc, line, depth)
                    && g.matches(loc, line, prevIndex, className, sourceName)) {
                    // The step origin moves here on every due step, even while the count still
                    // holds the event back, so the next step is measured from here.
                    g.stepDepth = depth;
                    g.stepLine = line;
                    g.stepIndex = loc.getIndex();
                    if (g.countDown())
                        event = new XSLJDWPEvent(EK_SINGLE_STEP, g.getRequestID(), loc);
                }
                break;
            case EK_METHOD_ENTRY:
                if ((kind == EK_METHOD_ENTRY || kind == XSL_STYLESHEET_ENTRY)
                    && g.matches(loc, line, prevIndex, className, sourceName) && g.countDown())
                    event = new XSLJDWPMethodEntryEvent(g.getRequestID(), XSL_THREAD_ID, loc);
                break;
            case EK_METHOD_EXIT:
                if ((kind == EK_METHOD_EXIT || kind == XSL_STYLESHEET_EXIT)
                    && g.matches(loc, line, prevIndex, className, sourceName) && g.countDown())
                    event = new XSLJDWPEvent(EK_METHOD_EXIT, g.getRequestID(), loc);
                break;
            default:
                break;
            }
            if (event != null) {
                fired.addElement(event);
                // The largest policy of the fired events governs the whole packet.
                if (g.getSuspendPolicy() > policy)
                    policy = g.getSuspendPolicy();
            }
        }
        if (fired.size() == 0)
            return;

        XSLJDWPEvents events = new XSLJDWPEvents(xss);
        for (int i = 0; i < fired.size(); i++)
            events.add((XSLJDWPEvent) fired.elementAt(i));
        events.setSuspendPolicy(policy);
        events.setCompositeDone();
        // suspended before the event goes out, so a Resume the debugger sends at once is not lost
        if (policy != SUSPEND_NONE)
            xss.suspendDebugger(true);
        events.add();
        XSLJDWPUtil.printTrace(xss.getXSLDebugProp(),
                               fired.size() + " event(s) at " + loc + ", suspend policy "
                               + policy);
        if (policy != SUSPEND_NONE)
            awaitResume();
    }

    /**
     * True when a step request has reached its end: a new line (or code index, for the smallest
     * step) in the same or a deeper frame for a step into, in the same or an outer frame for a
     * step over, in an outer frame for a step out.
     */
    private static boolean stepDue (XSLJDWPEventRequestGroup g, XSLJDWPLocation loc, int line,
                                    int depth)
    {
        XSLJDWPEventRequestGroup.Modifier step = g.getStep();
        if (step == null)
            return false;
        // E.g. smallest step: index 5 to 6 at the same depth has moved. Line step: the same line
        // at a new index has not.
        boolean moved = (step.size == STEP_MIN)
            ? (loc.getIndex() != g.stepIndex || depth != g.stepDepth)
            : (line != g.stepLine || depth != g.stepDepth);
        switch (step.depth) {
        case STEP_INTO:
            return moved;
        case STEP_OVER:
            // Returning to an outer frame ends a step over even on the same line.
            return depth < g.stepDepth || (depth == g.stepDepth && moved);
        case STEP_OUT:
            return depth < g.stepDepth;
        default:
            return false;
        }
    }

    /**
     * Waits until the debugger resumes the suspended transformation or goes away.
     */
    void awaitResume ()
    {
        // Polls every 30 ms; an interrupt does not end the wait.
        while (xss.waitMode()) {
            try {
                Thread.sleep(30);
            }
            catch (InterruptedException ie) {
            }
        }
    }

    // ---- events not tied to an instruction ----

    /**
     * Sends VM_START or VM_DEATH, which need no request (request ID 0). VM_START suspends when
     * the debugger was set to suspend; the transformation waits for the Resume itself.
     */
    void sendAutomaticEvent (byte kind)
    {
        XSLJDWPDebugger dbg = xss.getJDWPDebugger();
        // After dispose, or with no debugger, no event is sent.
        if (dbg == null || dbg.getDispose())
            return;
        XSLJDWPEvents events = new XSLJDWPEvents(xss);
        events.add(new XSLJDWPEvent(kind, 0, null));
        byte policy = SUSPEND_NONE;
        if (kind == EK_VM_START && dbg.getSuspend())
            policy = SUSPEND_ALL;
        events.setSuspendPolicy(policy);
        // suspended before the event goes out, so a Resume the debugger sends at once is not lost
        if (policy == SUSPEND_ALL)
            xss.suspendDebugger(true);
        events.add();
        // The writer is a daemon thread, so the transformation holds on until VM_DEATH is written.
        if (kind == EK_VM_DEATH)
            dbg.awaitVMDeathSent();
    }

    /**
     * Sends an event asked for by a request and returns that request's suspend policy; with the
     * policy all the transformation is suspended first and waits for the Resume itself.
     */
    byte sendRequestedEvent (XSLJDWPEvent event)
    {
        XSLJDWPDebugger dbg = xss.getJDWPDebugger();
        if (event == null || dbg == null || dbg.getDispose())
            return SUSPEND_NONE;
        XSLJDWPEventRequestGroup g =
            dbg.getEventRequestManager().getRequest(event.getRequestID());
        // A request whose count has not run out sends nothing.
        if (g != null && !g.countDown())
            return SUSPEND_NONE;
        // An event whose request is unknown is sent without suspending.
        byte policy = (g == null) ? SUSPEND_NONE : g.getSuspendPolicy();
        XSLJDWPEvents events = new XSLJDWPEvents(xss);
        events.add(event);
        events.setSuspendPolicy(policy);
        if (policy == SUSPEND_ALL)
            xss.suspendDebugger(true);
        events.add();
        return policy;
    }
}
