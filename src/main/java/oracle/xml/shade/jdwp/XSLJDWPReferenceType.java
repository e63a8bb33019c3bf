/*
 * Answers the debugger's reference-type requests for an XSL transformation that is presented as a
 * virtual machine. execute stores the packet and a read stream on it, then calls the handler for
 * the command number, and each handler reads its arguments from cmdStrm and builds a reply packet.
 * The built-in types XMLNode, XMLNode[], XMLString and char[] are recognised by comparing the id
 * against getRefType results, and they get fixed answers. Global variables appear as fields
 * numbered from 1. getFieldsCmdData records the id-to-name map in id2Name, and generateValuesData
 * rebuilds that map before it looks values up in the context set through setXSLTContext.
 */
package oracle.xml.shade.jdwp;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLTContext;
import oracle.xml.shade.xslt.XSLVariable;

/**
 * Implements the Reference Type command set of the JDWP XSL Virtual Machine.
 */
public class XSLJDWPReferenceType extends XSLJDWPCommandSet
    implements XSLJDWPConstants
{

    /**
     * Maps each Integer field id (1-based) to the expanded name of a global variable. It is
     * replaced only when getFieldsCmdData reaches the global-variable branch, so a request for a
     * built-in type leaves the previous map (or null) in place.
     */
    private Hashtable id2Name;

    XSLJDWPPacket execute(XSLJDWPPacket cmd)
    {
        // Handlers take their arguments from the inherited cmd and cmdStrm fields, not from
        // parameters, so both must be set before the switch dispatches.
        this.cmd = cmd;
        cmdStrm = new XSLJDWPPacketStream (this.cmd);

        XSLJDWPPacket reply;
        // Commands 1, 2, 4, 5, 6, 7, 9 and 10 are handled; any other number, including 3 and 8,
        // gets an ERR_NOT_IMPLEMENTED error reply.
        switch (cmd.cmd) {
            case 1:
                reply = signatureCmd();
                break;

            case 2:
                reply = classLoaderCmd();
                break;

            case 4:
                reply = fieldsCmd();
                break;

            case 5:
                reply = methodsCmd();
                break;

            case 6:
                reply = getValuesCmd();
                break;

            case 7:
                reply = sourceFileCmd();
                break;

            case 10:
                reply = interfacesCmd();
                break;

            case 9:
                reply = statusCmd();
                break;

            default:
                reply = cmd.createErrorReply(ERR_NOT_IMPLEMENTED);
                break;
        }

        return reply;
    }

    // Context of the running transformation
    XSLTContext context;

    /**
     * This should be set each time a new context is created
     */
    public void setXSLTContext (XSLTContext context)
    {
        // getFieldsCmdData and generateValuesData test this field for null, and each new context
        // replaces the previous one until the next call.
        this.context = context;
    }

    /**
     * Main routine to implement Reference Type Signature command.
     *
     * @see #signatureCmdData(int)
     */
    XSLJDWPPacket signatureCmd()
    {
        int refType = cmdStrm.readReferenceType();

        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (cmd.createReply());

        String cmdData;
        try {
            // signatureCmdData declares no exception, so the catch only covers writeString
            // failing; in that case the partly written reply is dropped and an error reply is
            // returned.
            cmdData = signatureCmdData (refType);
            replyStrm.writeString (cmdData);
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Main routine to implement the Reference Type ClassLoader command.
     * <p>
     * This command always reply with a 0 for the class loader id.
     */
    XSLJDWPPacket classLoaderCmd()
    {
        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (cmd.createReply());
        // Every reference type reports class loader id 0, and no arguments are read from the
        // command.
        replyStrm.writeClassLoaderID (0);
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Main routine to implement the fields command.  Most of the logic is in getFieldsCmdData().
     *
     * @see #getFieldsCmdData(int)
     */
    XSLJDWPPacket fieldsCmd()
    {
        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (cmd.createReply());

        Field[] fields;
        try {
            int refType = cmdStrm.readReferenceType();
            // Reading the id inside the try lets an XSLJDWPException from the field lookup become
            // an error reply.
            fields = getFieldsCmdData (refType);

            // A null array stands for the array types, which have no fields, so the reply holds
            // just a count of 0.
            if (fields == null) {
                replyStrm.writeInt (0);
                replyStrm.close();
                return replyStrm.packet();
            }
            // write out all the info
            replyStrm.writeInt (fields.length);

            // Each entry is field id, name, signature and modifier bits, in that order, and one
            // entry is written per element counted just above.
            for (int i = 0; i < fields.length; i++) {
                replyStrm.writeFieldID (fields[i].getFieldID());
                replyStrm.writeString (fields[i].getName());
                replyStrm.writeString (fields[i].getSignature());
                replyStrm.writeInt (fields[i].getModBits());
            }
        }
        catch (XSLJDWPException e) {
           return cmd.createErrorReply(e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    // This only applies to local field variables
    Hashtable getFieldID2Name (int refType) throws XSLJDWPException
    {
        // The returned array is not used; the call is made so that id2Name is rebuilt for the
        // current global variables before it is returned.
        Field[] fields = getFieldsCmdData (refType);
        return id2Name;
    }

    /**
     * Returns the list of fields for this class type.
     *
     * @throws XSLJDWPException
     */
    Field[] getFieldsCmdData (int refType)
        throws XSLJDWPException
    {
        // XMLNode[] and char[] have no fields, only an array access
        if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("XMLNode[]") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("char[]") == refType) 
        {
            return null;
        }

        // XMLNode class
        else if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("XMLNode") == refType) {
            return XSLJDWPNode.getFields();
        }

        // XMLString class
        else if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("XMLString") == refType) {
            return XSLJDWPString.getFields();
        }

        // global variables
        FastVector fields = jdwpvm.xsl.getFields();
        // One Field per global variable, in list order; an empty variable list gives an empty
        // array and an empty map.
        Field[] jdwpFields = new Field[fields.size()];
        id2Name = new Hashtable (jdwpFields.length);

        for (int i = 0; i < jdwpFields.length; ++i) {
           jdwpFields[i] = new Field();
           // Ids start at 1, so the first variable is field 1; generateValuesData rejects any id
           // that is missing from id2Name, 0 included.
           jdwpFields[i].setFieldID (i+1);

           XSLVariable var = (XSLVariable) fields.elementAt(i);
           NSName name = var.getName();
           String fieldName = name.getExpandedName();

           jdwpFields[i].setName (fieldName);

           // The key is an Integer, and the lookup in generateValuesData boxes its int id to an
           // Integer, so the two match by value.
           id2Name.put (new Integer(i+1), fieldName);

           if (context != null) {
               try {

                   // The variable's runtime type name picks a JVM-style descriptor: "string" gives
                   // XMLString, "boolean" gives Z, "number" gives D, "node-set" gives an XMLNode
                   // array, and any other name gives XMLNode.
                   String type = XSLJDWPUtil.getTypeString (context.getVariable (name, -2));

                   if (type.compareTo ("string")==0) {
                       jdwpFields[i].setSignature ("L$oracle/xml/xslt/XMLString;");
                   }
                   else if (type.compareTo ("boolean")==0) {
                       jdwpFields[i].setSignature ("Z");
                   }
                   else if (type.compareTo ("number")==0) {
                       jdwpFields[i].setSignature ("D");
                   }
                   else if (type.compareTo ("node-set")==0) {
                       jdwpFields[i].setSignature ("[L$oracle/xml/xslt/XMLNode;");
                   }
                   else {
                       jdwpFields[i].setSignature ("L$oracle/xml/xslt/XMLNode;");
                   }
               }
               catch (NullPointerException npe) {
                   // If the variable lookup or its type name yields null, the resulting
                   // NullPointerException is caught and the field is typed as a string, the same
                   // as for an XQException.
                   jdwpFields[i].setSignature ("L$oracle/xml/xslt/XMLString;");
               }
               catch (XQException xqe) {
                   jdwpFields[i].setSignature ("L$oracle/xml/xslt/XMLString;");
               }
           }
           else {
               // Without a context no runtime type is known, so every global variable is typed as
               // a string.
               jdwpFields[i].setSignature ("L$oracle/xml/xslt/XMLString;");
           }

           int modBits = 9;   // 9 == public | static
           jdwpFields[i].setModBits (modBits);
        }
        return jdwpFields;
    }

    /**
     * Main routine to implement the methods command.
     */
    XSLJDWPPacket methodsCmd()
    {
        // The id is read before the reply is created; the error path below uses
        // cmd.createErrorReply, so nothing written to replyStrm is sent in that case.
        int refType = cmdStrm.readReferenceType();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream (cmd.createReply());

        // the built-in types have no methods
        if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("XMLNode") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("XMLNode[]") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("XMLString") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType ("char[]") == refType)
        {
            // The built-in types report an empty method list.
            replyStrm.writeInt (0);
            replyStrm.close();
            return replyStrm.packet();
        }

        Hashtable[] classID2methodID;
        Hashtable table;
        
        // The array is indexed by refType-1, and each non-null entry maps an Integer method id to
        // a method name.
        classID2methodID = jdwpvm.xsl.getClassID2methodID();
   
        // Ids outside 1..length get an error reply with code 21. For example, with 4 classes, ids
        // 0 and 5 are rejected and id 4 selects entry 3.
        if (refType <= 0 || refType > classID2methodID.length)
            return cmd.createErrorReply ((short) 21);

        table= classID2methodID[refType-1];

        if (table == null) {
            replyStrm.writeInt (0);
            replyStrm.close();
            return replyStrm.packet();
        }
        // The count is the table size, and the loop below writes exactly one entry per key, so the
        // two agree.
        replyStrm.writeInt (table.size());

        // write out all the info
        Enumeration keys= table.keys();

        int methodID;
        String methodName;
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            methodName = (String) table.get(key);

            // The stored name is passed through convertMethodName before it is written.
            methodName = XSLJDWPUtil.convertMethodName (methodName);

            methodID = key.intValue();
            replyStrm.writeMethodID (methodID);

            // A failed write abandons the partly built reply and returns an error reply.
            try {
                replyStrm.writeString (methodName);
            }
            catch (XSLJDWPException e) {
               return cmd.createErrorReply(e.errorCode());
            }

            // write out the combined signature, (I;)V
            StringBuffer buf = new StringBuffer();
            buf.append ("(");
            // The key puts the class id in the upper 32 bits and the method id in the lower bits.
            // For refType 2 and methodID 5, the key is (2<<32)+5 = 8589934597.
            Integer value1 = (Integer) jdwpvm.xsl.getClassMethodParams().get (
                new Long (((long) refType<<32) + methodID));
            // four base parameters plus the method's own
            int numParams = 4;
            // With no entry, only the four base parameters are counted.
            if (value1 != null)
            {
                int value = value1.intValue();
                numParams += value;
            }

            VariableTable varTable = 
                jdwpvm.xsl.getJDWPMethod().getVariableTable (refType, methodID);

            // The first numParams signatures of the variable table are joined inside the
            // parentheses, so the table must hold at least that many. For example, 2 method
            // parameters give 6 signatures. With no variable table the signature is "()V".
            if (varTable != null)
            {
                String[] signatures = varTable.getSignature();

                for (int i = 0; i < numParams; ++i) {
                     buf.append (signatures[i]);
                }
            }

            buf.append (")V");

            try {
                replyStrm.writeString (buf.toString());
            }
            catch (XSLJDWPException e) {
               return cmd.createErrorReply(e.errorCode());
            }

            // modifier bits
            replyStrm.writeInt (10);
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Returns the values of the given field ids in the given reference type.
     *
     * @see oracle.xml.shade.jdwp.XSLJDWPUtil#convertXPathSequence2PacketValue(OXMLSequence)
     */
    XSLJDWPPacket getValuesCmd()
    {
        int refType = cmdStrm.readReferenceType();
        int fields = cmdStrm.readInt();
        // A negative count is refused before it is used as an array size.
        if (fields < 0) {
            return cmd.createErrorReply (ERR_ILLEGAL_ARGUMENT);
        }
        int[] fieldID = new int[fields];

        for (int i = 0; i < fields; i++) {
            fieldID[i] = cmdStrm.readFieldID();
        }

        XSLJDWPPacketValue[] values = null;
        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (cmd.createReply());

        try {
            // The result has one entry per requested field id, so a request for zero fields yields
            // a count of 0 and an otherwise empty reply.
            values = generateValuesData (refType, fields, fieldID);
            int valueLength = values.length;

            replyStrm.writeInt (valueLength);

            if (valueLength == 0) {
                replyStrm.close();
                return replyStrm.packet();
            }

            // The values are passed to generateIDs before any of them is written.
            jdwpvm.xsl.getJDWPObjectReference().generateIDs (values);

            for (int i = 0; i < valueLength; i++) {
                replyStrm.writeValue (values[i]);
            }

        } 
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    XSLJDWPPacketValue[] generateValuesData (int refType, int fields, int[] fieldID) 
        throws XSLJDWPException
    {
        // Without a context, every requested id gets an object value of 0 and the ids are not
        // checked.
        if (context == null) {
            XSLJDWPPacketValue[] values = new XSLJDWPPacketValue[fields];

            for (int i = 0; i < fields; i++) {
                values[i] = new XSLJDWPPacketValue (TAG_OBJECT, new Integer (0));
            }

            return values;
        }

        XSLJDWPPacketValue[] values = new XSLJDWPPacketValue[fields];
        OXMLSequence val = null;
        // Global variable values are looked up by the expanded-name strings stored in id2Name.
        Hashtable table = context.getGlobalVariables();

        // The map is rebuilt here from the current global variables, so values are read against
        // current field ids even if the debugger never asked for the fields.
        Hashtable fieldID2Name = getFieldID2Name (refType);

        for (int i = 0; i < fields; i++) {

            int qnameIndex = fieldID[i];

            // look up the global variable by its expanded name
            Object fieldName = (fieldID2Name == null) ? null : fieldID2Name.get (qnameIndex);
            // An unknown id, such as 0 or one above the variable count, throws
            // ERR_INVALID_FIELDID. getValuesCmd turns that into an error reply, so no partial list
            // is sent.
            if (fieldName == null) {
                throw new XSLJDWPException (ERR_INVALID_FIELDID);
            }
            // A name that is in the map but not in the table gives null, which is passed to the
            // converter as it is.
            val = (OXMLSequence) table.get (fieldName);
            values[i] = XSLJDWPUtil.convertXPathSequence2PacketValue (val);
        }

        return values;
    }

    /**
     * Main routine to implement the Reference Type SourceFile command.
     *
     * @see #getSourceFileCmdData(int)
     */
    XSLJDWPPacket sourceFileCmd()
    {
        int refType = cmdStrm.readReferenceType();
        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (cmd.createReply());

        try {
            String sourceFile = getSourceFileCmdData (refType);
            // Null means a built-in type, which has no source file, and it is reported as error
            // code 101.
            if (sourceFile == null) {
                throw new XSLJDWPException ((short) 101);
            }
            replyStrm.writeString (sourceFile);
        }
        catch (XSLJDWPException e) {
            return cmd.createErrorReply(e.errorCode());
        }

        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Main routine to implement the Reference Type Status command.
     */
    XSLJDWPPacket statusCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream (cmd.createReply());
        // The status is the same for every type, and this handler reads no reference type id from
        // the command.
        replyStrm.writeInt (jdwpvm.xsl.getClassStatus());
        replyStrm.close();
        return replyStrm.packet();
    }

    /**
     * Returns the signature for the given reference type ID.
     *
     * @see oracle.xml.shade.jdwp.XSLJDWPVirtualMachine#getRefType(String)
     */
    private String signatureCmdData (int refType)
    {
        // the top byte of the id tells the kind of type
        if ((refType >> 24) == 0) {
            // When the top byte is 0, the id is matched against the built-in type ids. For
            // example, 0x03000005 >> 24 = 3 selects the array branch below.
            if (refType == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode")) {
                return "L$oracle/xml/xslt/XMLNode;";
            }
            else if (refType == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode[]")) {
                return "[L$oracle/xml/xslt/XMLNode;";
            }
            else if (refType == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLString")) {
                return "L$oracle/xml/xslt/XMLString;";
            }
            else if (refType == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("char[]")) {
                return "[C";
            }

            // anything else gets the object signature
            return "L$oracle/xml/xslt/Object;";
        }
        else if ((refType >> 24) == 3) {
            // XSLARRAY
            return "[L$oracle/xml/xslt/XMLNode;";
        }
        else if ((refType >> 24) == 2) {
            // XSLINTERFACE
            return "L$oracle/xml/xslt/XMLString;";
        }
            
        // Top-byte values not handled above, such as 1, fall back to the object signature.
        return "L$oracle/xml/xslt/Object;";
    }

    private int getStatusCmdData (int refType)
    {
        // The refType argument is ignored; the result is the same single class status that
        // statusCmd sends.
        return jdwpvm.xsl.getClassStatus();
    }

    private String getSourceFileCmdData (int refType)
    {
        Integer intRefType;

        // the built-in types have no source file
        if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLString") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode[]") == refType ||
            jdwpvm.xsl.getJDWPVirtualMachine().getRefType("char[]") == refType)
        {
            return null;
        }
        else {
            // The class name is treated as a file path, and only its last component is kept, so
            // "dir/style.xsl" yields "style.xsl".
            intRefType = new Integer (refType);
            String className = (String) 
                jdwpvm.xsl.getJDWPVirtualMachine().getAllClassesByID().get (intRefType);
            File file = new File (className);
            return file.getName();
        }
    }

    /**
     * Implements the Interfaces command.
     *
     * @return empty interface as an array
     */
    XSLJDWPPacket interfacesCmd()
    {
        // The id is read but not used; every reference type reports zero interfaces.
        int refType = cmdStrm.readReferenceType();
        XSLJDWPPacketStream replyStrm = 
            new XSLJDWPPacketStream (this.cmd.createReply());

        replyStrm.writeInt (0);
        replyStrm.close();
        return replyStrm.packet();
    }
}
