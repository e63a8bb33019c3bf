package oracle.xml.shade.jdwp;

import oracle.xml.shade.xslt.XSLStylesheet;

/**
 * CLASS_PREPARE event (kind 8) for one class of the stylesheet: a stylesheet document, named by
 * its URL, or one of the built-in node and string classes. It carries the reference type tag,
 * the class ID, the class signature and the class status.
 */
public class XSLJDWPClassPrepareEvent extends XSLJDWPEvent
{
    private byte refTypeTag = TYPE_CLASS;
    private int typeID;
    private String signature;
    private int status;

    /**
     * @param xss        the stylesheet whose class it is
     * @param requestID  the CLASS_PREPARE request asking for it
     * @param className  the class name made of the URL (or the plain name of a built-in class)
     * @param classURL   the URL (or plain name) the class is registered under
     */
    public XSLJDWPClassPrepareEvent (XSLStylesheet xss, int requestID,
                                     String className, String classURL)
    {
        setEventKind(EK_CLASS_PREPARE);
        this.requestID = requestID;
        this.threadID = XSL_THREAD_ID;

        XSLJDWPVirtualMachine vm = xss.getJDWPVirtualMachine();
        // A URL that is not registered gives type ID 0. A built-in class, with no URL, always gets
        // 0.
        Integer id = (classURL == null) ? null : (Integer) vm.getClasses2IDs().get(classURL);
        typeID = (id == null) ? 0 : id.intValue();

        // A built-in class is signed from its plain name, a stylesheet class from its URL.
        if (classURL == null)
            signature = XSLJDWPUtil.getClassSignature(className == null ? "" : className);
        else
            signature = XSLJDWPDebugger.classSignature(classURL);
        // A JNI signature starting with '[' names an array type, so the reference type tag
        // switches to array.
        if (signature.startsWith("["))
            refTypeTag = TYPE_ARRAY;
        // The status comes from the stylesheet, so every class it prepares reports the same
        // status.
        status = xss.getClassStatus();
    }

    @Override
    void appendPacketStream (XSLJDWPPacketStream stream)
    {
        // The field order follows the JDWP CLASS_PREPARE event: kind, request ID, thread, type
        // tag, type ID, signature, status.
        stream.writeByte(getEventKind());
        stream.writeInt(getRequestID());
        stream.writeThreadID(getThreadID());
        stream.writeByte(refTypeTag);
        stream.writeReferenceTypeID(typeID);
        try {
            stream.writeString(signature);
        }
        catch (XSLJDWPException e) {
            // the signature is never null
        }
        stream.writeInt(status);
    }
}
