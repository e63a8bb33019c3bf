package oracle.xml.shade.jdwp;

/**
 * A place in a stylesheet as the debugger sees it: the class made of a stylesheet document,
 * the method made of a template, function or the top level, and the code index of a start or
 * end tag. The source line is kept beside it.
 */
class XSLJDWPLocation implements XSLJDWPConstants
{
    /**
     * No constructor sets it, so a location stays a class type unless the field is changed.
     */
    byte typeTag = TYPE_CLASS;
    int classID;
    int methodID;
    long index;
    int line;

    XSLJDWPLocation (int classID, int methodID, long index)
    {
        this.classID = classID;
        this.methodID = methodID;
        this.index = index;
        // -1 when the line is unknown.
        this.line = -1;
    }

    XSLJDWPLocation (int classID, int methodID, long index, int line)
    {
        this(classID, methodID, index);
        this.line = line;
    }

    byte getTypeTag () { return typeTag; }
    int getClassID () { return classID; }
    int getMethodID () { return methodID; }
    long getIndex () { return index; }
    int getLine () { return line; }

    boolean sameMethod (XSLJDWPLocation other)
    {
        // Compares class and method only; the code index and the line may differ.
        return other != null && other.classID == classID && other.methodID == methodID;
    }

    public String toString ()
    {
        return classID + ":" + methodID + ":" + index + " (line " + line + ")";
    }
}
