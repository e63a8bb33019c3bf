package oracle.xml.shade.jdwp;

import oracle.xml.shade.xslt.XSLStylesheet;

/**
 * The line table of one debugger method (a template, a function or the top level of a
 * stylesheet document): pairs of code index and source line in the order the stylesheet builder
 * meets the tags, between the start and end code index of the method. notifyEnd hands the
 * finished table to the stylesheet's Method command set.
 */
public class LineTable
{
    private int classID;
    private int methodID;
    private XSLStylesheet xss;

    private long start;
    private long end;
    private int startLine;
    private int endLine;

    /**
     * These are parallel arrays: entry i of each belongs to the same tag. Only the first
     * getLines() entries are valid.
     */
    private long[] lineCodeIndex = new long[16];
    private int[] lineNumber = new int[16];
    private int lines = 0;

    /** -1 until a line is recorded, so the method's first tag is always recorded */
    private int lastVisitedLine = -1;

    public LineTable (int classID, int methodID, XSLStylesheet xss)
    {
        this.classID = classID;
        this.methodID = methodID;
        this.xss = xss;
    }

    public void setStart (long start) { this.start = start; }
    public void setEnd (long end) { this.end = end; }
    public void setStartLine (int line) { this.startLine = line; }
    public void setEndLine (int line) { this.endLine = line; }

    public long getStart () { return start; }
    public long getEnd () { return end; }
    public int getClassID () { return classID; }
    public int getMethodID () { return methodID; }

    /**
     * The line recorded last, or -1 before the first.
     */
    public int getLastVisitedLine () { return lastVisitedLine; }

    /**
     * Records that the tag at codeIndex sits on line. Code indexes must come in increasing order,
     * as the builder counts them.
     */
    public synchronized void setCodeIndexLineNumber (long codeIndex, int line)
    {
        // Both arrays double together when full (16, 32, 64 and so on), which keeps them parallel.
        if (lines == lineCodeIndex.length) {
            long[] ci = new long[lines * 2];
            int[] ln = new int[lines * 2];
            System.arraycopy(lineCodeIndex, 0, ci, 0, lines);
            System.arraycopy(lineNumber, 0, ln, 0, lines);
            lineCodeIndex = ci;
            lineNumber = ln;
        }
        lineCodeIndex[lines] = codeIndex;
        lineNumber[lines] = line;
        lines++;
        lastVisitedLine = line;
    }

    public int getLines () { return lines; }
    /**
     * These are the live arrays, longer than getLines(). Only the first getLines() entries should
     * be read.
     */
    public long[] getLineCodeIndex () { return lineCodeIndex; }
    public int[] getLineNumber () { return lineNumber; }

    /**
     * The line of the greatest recorded code index not above codeIndex; the method's start line
     * when codeIndex lies before the first one, its end line past its end.
     */
    public synchronized int getLine (long codeIndex)
    {
        // Past the end, endLine is returned only when it was set above 0. Otherwise the last
        // recorded line applies.
        if (codeIndex > end && endLine > 0)
            return endLine;
        int line = startLine;
        for (int i = 0; i < lines && lineCodeIndex[i] <= codeIndex; i++)
            line = lineNumber[i];
        return line;
    }

    /**
     * True when codeIndex lies between the start and end of the method.
     */
    public boolean contains (long codeIndex)
    {
        return codeIndex >= start && codeIndex <= end;
    }

    /**
     * The method has ended: the table is complete and goes to the Method command set.
     */
    public void notifyEnd ()
    {
        // An end before the start collapses to the start, so contains then matches only the start
        // index.
        if (end < start)
            end = start;
        xss.getJDWPMethod().makeLineTable(this);
    }
}
