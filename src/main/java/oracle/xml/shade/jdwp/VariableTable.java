package oracle.xml.shade.jdwp;

import java.util.LinkedList;
import java.util.Vector;

import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLVariable;

/**
 * The local variables of one debugger method as the Method VariableTable command reports them.
 * Slots 0, 1 and 2 always hold the context position, the context size and the context node, as
 * the StackFrame command set reads them; the variables and params of the method follow from slot
 * 3 in the order the builder meets them, which is the order their values join the frame. Each
 * one is visible from its own code index to the end of the method. The signatures of the
 * variables follow the value they hold in the running frame, so they are set when the table is
 * asked for.
 */
public class VariableTable
{
    static final String NODE_SIG = "L$oracle/xml/xslt/XMLNode;";
    static final String STRING_SIG = "L$oracle/xml/xslt/XMLString;";

    /** number of slots before the first variable */
    static final int BASE_SLOTS = 3;

    /** the method signature lists the base slots and one more before the params */
    static final int BASE_PARAMS = 4;

    private int classID;
    private int methodID;
    private XSLStylesheet xss;
    private long startCodeIndex;
    private long endCodeIndex;

    /** code index of each variable's declaration */
    private Vector varCodeIndex = new Vector();
    /**
     * These run parallel with varCodeIndex. Entry i of all three is one variable, reported in slot
     * BASE_SLOTS + i.
     */
    private Vector varNames = new Vector();
    private Vector varIsParam = new Vector();

    private String[] signatures;
    /**
     * Holds the context slots alone until the first count of params.
     */
    private int argCnt = BASE_SLOTS;

    public VariableTable (int classID, int methodID, XSLStylesheet xss, long codeIndex)
    {
        this.classID = classID;
        this.methodID = methodID;
        this.xss = xss;
        this.startCodeIndex = codeIndex;
        // The end equals the start until setEndCodeIndex moves it.
        this.endCodeIndex = codeIndex;
    }

    public int getClassID () { return classID; }
    public int getMethodID () { return methodID; }

    /**
     * Records a variable or param declared at codeIndex.
     */
    public synchronized void set (long codeIndex, XSLVariable var)
    {
        varCodeIndex.addElement(new Long(codeIndex));
        String name = null;
        if (var.getName() != null)
            name = var.getName().getExpandedName();
        // An unnamed entry takes its index among the recorded entries, so the third one recorded
        // becomes "$var2".
        if (name == null)
            name = "$var" + varNames.size();
        varNames.addElement(name);
        // Only an element whose local name is "param" counts as a param.
        varIsParam.addElement(Boolean.valueOf("param".equals(var.getLocalName())));
    }

    public void setEndCodeIndex (long codeIndex)
    {
        endCodeIndex = codeIndex;
    }

    /**
     * The method has ended: the table goes to the Method command set.
     */
    public void notifyEnd ()
    {
        if (endCodeIndex < startCodeIndex)
            endCodeIndex = startCodeIndex;
        // Signatures are filled here so the table handed over already has them. Each getSignature
        // computes them again from the current frame.
        setSignaturesAndArgCnt();
        xss.getJDWPMethod().makeVariableTable(this);
    }

    /**
     * Number of entries: the three context slots and the variables.
     */
    public synchronized int getSlots ()
    {
        return BASE_SLOTS + varNames.size();
    }

    public int getArgCnt ()
    {
        return argCnt;
    }

    public synchronized long[] getCodeIndex ()
    {
        long[] ci = new long[getSlots()];
        for (int i = 0; i < BASE_SLOTS; i++)
            ci[i] = startCodeIndex;
        for (int i = 0; i < varCodeIndex.size(); i++)
            ci[BASE_SLOTS + i] = ((Long) varCodeIndex.elementAt(i)).longValue();
        return ci;
    }

    public synchronized String[] getName ()
    {
        String[] names = new String[getSlots()];
        names[0] = "$position";
        names[1] = "$size";
        names[2] = "$contextNode";
        for (int i = 0; i < varNames.size(); i++)
            names[BASE_SLOTS + i] = (String) varNames.elementAt(i);
        return names;
    }

    /**
     * Signatures of the entries; the array is at least as long as the method signature needs
     * (four base parameters and the params), padded with the string signature.
     */
    public synchronized String[] getSignature ()
    {
        setSignaturesAndArgCnt();
        return signatures;
    }

    /**
     * Scope length of each entry: up to the end of the method.
     */
    public synchronized int[] getLength ()
    {
        long[] ci = getCodeIndex();
        int[] len = new int[ci.length];
        for (int i = 0; i < ci.length; i++)
            len[i] = (int) (endCodeIndex - ci[i] + 1);
        return len;
    }

    public synchronized int[] getSlot ()
    {
        int[] slots = new int[getSlots()];
        // Each entry's slot number is its position in the table.
        for (int i = 0; i < slots.length; i++)
            slots[i] = i;
        return slots;
    }

    /**
     * Sets the signature of each variable from the value it holds in the innermost running frame
     * of this method (the string signature when no such frame or value exists), and the argument
     * count: the context slots and the params.
     */
    public synchronized void setSignaturesAndArgCnt ()
    {
        int params = 0;
        for (int i = 0; i < varIsParam.size(); i++) {
            if (((Boolean) varIsParam.elementAt(i)).booleanValue())
                params++;
        }
        // Only params count, not plain variables. Two params and one variable give 5.
        argCnt = BASE_SLOTS + params;

        // the method signature takes BASE_PARAMS entries plus the params the builder counted
        int declared = params;
        // The key packs the class ID into the high 32 bits and the method ID into the low ones.
        // Class 2, method 3 gives 0x200000003.
        Object counted = xss.getClassMethodParams().get(
            new Long(((long) classID << 32) + methodID));
        // The larger count wins, so the array covers every param the method signature lists.
        if (counted instanceof Integer && ((Integer) counted).intValue() > declared)
            declared = ((Integer) counted).intValue();
        // For example, 2 variables with 4 params counted by the builder give max(5, 8) = 8
        // entries, the last 3 padded.
        int size = Math.max(getSlots(), BASE_PARAMS + declared);

        String[] sigs = new String[size];
        sigs[0] = "I";
        sigs[1] = "I";
        sigs[2] = NODE_SIG;
        LinkedList values = frameValues();
        // Frame value k belongs to variable k, since values join the frame in the order the
        // builder met them.
        for (int i = BASE_SLOTS; i < size; i++) {
            int k = i - BASE_SLOTS;
            String sig = STRING_SIG;
            if (values != null && k < values.size() && values.get(k) instanceof OXMLSequence) {
                try {
                    sig = XSLJDWPUtil.getJNISignature((OXMLSequence) values.get(k));
                }
                catch (RuntimeException e) {
                    // A value that cannot be typed falls back to the string signature instead of
                    // failing the debugger command.
                    sig = STRING_SIG;
                }
                // a value of no known type keeps the string signature
                if (sig == null || sig.length() < 2 && "ZD".indexOf(sig) < 0)
                    sig = STRING_SIG;
            }
            sigs[i] = sig;
        }
        signatures = sigs;
    }

    /**
     * The values of the innermost frame that runs this method, or null.
     */
    private LinkedList frameValues ()
    {
        LinkedList frames = xss.getFrames();
        LinkedList values = xss.getFrameValues();
        if (frames == null || values == null)
            return null;
        // The frames list is locked while it is scanned from the innermost frame, at the end,
        // backwards.
        synchronized (frames) {
            // The shorter of the two lists bounds the scan, so both lists can be indexed by i.
            for (int i = Math.min(frames.size(), values.size()) - 1; i >= 0; i--) {
                Object f = frames.get(i);
                if (f instanceof XSLJDWPLocation) {
                    XSLJDWPLocation loc = (XSLJDWPLocation) f;
                    if (loc.getClassID() == classID && loc.getMethodID() == methodID)
                        return (LinkedList) values.get(i);
                }
            }
        }
        return null;
    }
}
