package oracle.xml.shade.jdwp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.xpath.XPathSequence;

public class XSLJDWPVirtualMachine extends XSLJDWPCommandSet implements XSLJDWPConstants
{
    private Hashtable classes2IDs;
    private Hashtable ids2Classes;
    
    private Vector xmlclassids = new Vector(5);
    private XSLJDWPObjectReference or;
    
    public XSLJDWPVirtualMachine()
    {
        // IDs 1 to 4 are reserved here for the built-in names; getClassID hands out size()+1
        // afterwards, so new classes start at 5 as long as the two tables stay the same size.
        classes2IDs = new Hashtable(5, 0.2f);
        ids2Classes = new Hashtable(5, 0.2f);
        
        Integer xmlNodeID = new Integer(1);
        classes2IDs.put("XMLNode", xmlNodeID); // class would be XMLNode.
        ids2Classes.put(xmlNodeID,"XMLNode");

        Integer xmlNodeArrayID = new Integer(2);
        classes2IDs.put("XMLNode[]", xmlNodeArrayID); // class would be XMLNode[].
        ids2Classes.put(xmlNodeArrayID, "XMLNode[]");
        
        Integer xmlStringID = new Integer(3);
        classes2IDs.put("XMLString", xmlStringID); // class would be XMLString.
        ids2Classes.put(xmlStringID, "XMLString");
        
        Integer xmlcharArrayID = new Integer(4);
        classes2IDs.put("char[]", xmlcharArrayID); // class would be char[].
        ids2Classes.put(xmlcharArrayID, "char[]");  
              
    }
    
    public void setJDWPObjectReference(XSLJDWPObjectReference _or) {
        
        this.or = _or;
    }
    
    public Vector getXMLSourceClassIDs()
    {
        return xmlclassids;
    }
    
    /**
     * This method returns the classes2IDs table
     * @return class2IDs   A Hashtable indexed to name of the class,
     */
    
    public Hashtable getClasses2IDs()
    {
        return classes2IDs;
    }
    
    /**
     * This method returns the ids2Classes table
     * @return ids2Classes Hashtable of classes indexed by it's id
     */
    
    public Hashtable getIDs2Classes()
    {
        return ids2Classes;
    }
    
    public int getClassID(String className)
    {
        
        if( (className == null) || (className.length() == 0) )
        {
            // A null or empty name maps to ID 1, the XMLNode entry, and is never stored.
            return 1;
        }
        
        Integer myID = (Integer)classes2IDs.get(className);
        
        if (myID == null)
        {
            // New IDs are size()+1, so entries must never be removed from classes2IDs or a later
            // ID would repeat an existing one.
            int id = classes2IDs.size() + 1;
            myID = new Integer(id);
            classes2IDs.put(className,myID);
            ids2Classes.put(myID, className);
            return id;
        }
        
        // Auto-unboxed to int.
        return myID;
    }
    
    /**
     * This method returns all the classes seen so far keyed on their Ids.
     * @return  ids2Classes      Hashtable value of Classes seen so far indexed by id
     */
    
    public Hashtable getAllClassesByID()
    {
        return ids2Classes;
    }
    
    /**
     * This method returns the ReferenceTypeID for the given class name
     * @param className ClassName
     * @return int     integer value of reference type id, -1 if unknown
     */
    
    public int getRefType( String className )
    {
        Enumeration ids = ids2Classes.keys();
        
        while(ids.hasMoreElements())
        {
            Integer id = (Integer)ids.nextElement();
            String name = (String)ids2Classes.get(id);
            // Linear scan by name; a null className throws NullPointerException from compareTo.
            if(name.compareTo(className) == 0)
            {
                return id.intValue();
            }
        }
        
        return -1;
    }
    
    @Override
    XSLJDWPPacket execute( XSLJDWPPacket inPkt )
    {
        XSLJDWPPacket reply = null;
        
        cmd = inPkt;
        cmdStrm = new XSLJDWPPacketStream( cmd );
        
        switch( getCommand() )
        {
            case 1: // Version
                reply = versionCmd();
                break;
                
            case 3: // AllClasses
                reply = allClassesCmd();
                break;
                
            case 7: // IDSizes
                reply = idSizesCmd();
                break;
                
            case 6: // Dispose
                reply = disposeCmd();
                break;
                
            case 8: // Suspend
                reply = suspendCmd();
                break;
                
            case 9: // Resume
                reply = resumeCmd();
                break;
                
            case 10: // Exit
                reply = exitCmd();
                break;
                
            case 12: // Capabilities
                reply = capabilitiesCmd();
                break;
                
            case 4: // AllThreads
                reply = allThreadsCmd();
                break;
                
            case 5: // TopLevelThreadGroups
                reply = topLevelThreadGroupsCmd();
                break;
                
            case 11: // CreateString
                reply = createStringCmd();
                break;
                
            case 13: // ClassPaths
                reply = classPathsCmd();
                break;
                
            default:
                // Not implemented.
                reply = cmd.createErrorReply( ERR_NOT_IMPLEMENTED );
        }
        
        return reply;
    }
    
    /**
     * Returns the version information of JDWP for XSLT.
     *
     * The description and the java-related informations are simple values.
     */
    XSLJDWPPacket versionCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        String vmVersion = XMLParser.getReleaseVersion();
        
        try {
            replyStrm.writeString( vmVersion ); // Text information
            replyStrm.writeInt( 1 );      // JDWP Major Version
            replyStrm.writeInt( 3 );      // JDWP Minor Version
            int i=0;
            char ch;
            // Skips the leading non-digit prefix as the VM name; a version string with no digit
            // runs past the end and throws StringIndexOutOfBoundsException, not XSLJDWPException.
            while((ch=vmVersion.charAt(i)) != 0  && !Character.isDigit(ch))
            {
                i++;
            }
            // Needs a space after the version digits; without one indexOf returns -1 and substring
            // throws.
            replyStrm.writeString( vmVersion.substring(i, vmVersion.indexOf(" ",i)) );   // VM Version
            replyStrm.writeString( vmVersion.substring(0, i) );    // VM Name
        }
        catch (XSLJDWPException ex)
        {
            return cmd.createErrorReply( ex.errorCode() );
        }
        
        replyStrm.close();
        return replyStrm.packet();
    }
    
    /**
     * All classes known to the debugger-side. A dummy class
     * handles the main template (TypeID 1). The dummy class for the nodeset and
     * String handles all nodesets and Strings.
     */
    XSLJDWPPacket allClassesCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        Hashtable allClasses = getAllClassesByID();
        replyStrm.writeInt( allClasses.size() );
        
        Enumeration ids = allClasses.keys();
        
        while(ids.hasMoreElements())
        {
            Integer id = (Integer)ids.nextElement();
            int refTypeId = id.intValue();
            
            // Both lookups are linear scans repeated for every class; array types get tag 3 and
            // all others tag 1.
            if(refTypeId == getRefType("XMLNode[]") 
                || refTypeId == getRefType("char[]")) {
                replyStrm.writeByte( TYPE_ARRAY );    // RefTypeTag: array.
            } else {
                replyStrm.writeByte( TYPE_CLASS );    // RefTypeTag: class.
            }
            replyStrm.writeReferenceTypeID( refTypeId);               // ReferenceTypeID
            
            String cname = (String) allClasses.get(id);
            try{
                URL u = null;
                try{
                    // Class names that parse as URLs are encoded through getClassName; plain names
                    // such as "XMLNode" fall back to the simple signature.
                    u = new URL(cname);
                    replyStrm.writeString( XSLJDWPUtil.getClassSignature( u ) );
                }catch(MalformedURLException mue) {
                    replyStrm.writeString(XSLJDWPUtil.getClassSignature(cname));
                }
            }
            catch (XSLJDWPException ex)
            {
                return cmd.createErrorReply( ex.errorCode() );
            }
            
            // Every class is reported with the same status taken from the XSL side.
            int classStatus = jdwpvm.xsl.getClassStatus();
            replyStrm.writeInt( /* class status */ classStatus );
        }
        
        replyStrm.close();
        return replyStrm.packet();
    }
    
    /**
     * The one <i>thread</i> relates individually to the main template.
     */
    XSLJDWPPacket allThreadsCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.writeInt( 1 );               // Amount of threads: 1.
        replyStrm.writeThreadID( 1 );   // ThreadID: 1.
        replyStrm.close();
        return replyStrm.packet();
    }
    
    /**
     * The one <i>thread group</i> that refers to all the <i>threads</i>,
     * of which there is also one.
     */
    XSLJDWPPacket topLevelThreadGroupsCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.writeInt( 1 );               // Amount of thread groups: 1.
        replyStrm.writeThreadGroupID( 11 );   // ThreadGroupID: 11.
        replyStrm.close();
        return replyStrm.packet();
    }
    
    /**
     * Turns off JDWP for XSLT.
     */
    XSLJDWPPacket disposeCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        
        // The dispose flag is set before the reader and writer are disconnected.
        this.jdwpvm.setDispose(true);
        
        Thread t = this.jdwpvm.getXSLThread();
        
        this.jdwpvm.disconnectReader();
        this.jdwpvm.disconnectWriter();
        try{
            // Waits for the XSL thread to finish before closing the connection; an interruption or
            // close failure is ignored and the reply is still returned.
            this.jdwpvm.joinThread(t);
            this.jdwpvm.closeConnection();
        } catch(XSLJDWPException x) {
            
        } catch(InterruptedException e) {
            
        }
        // Unlike the other replies, this packet is returned without close() on the stream.
        return replyStrm.packet();
    }
    
    
    /**
     * Returns hard coded values for the JDWP-generated IDs. This
     * information is required before the other command sets of JDWP
     * are used.
     */
    XSLJDWPPacket idSizesCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        // All five ID sizes are 4 bytes; these must match the width the packet stream writes for
        // each ID.
        replyStrm.writeInt( 4 );    // FieldID size.
        replyStrm.writeInt( 4 );    // MethodID size.
        replyStrm.writeInt( 4 );    // ObjectID size.
        replyStrm.writeInt( 4 );    // ReferenceTypeID size.
        replyStrm.writeInt( 4 );    // FrameID size.
        replyStrm.close();
        return replyStrm.packet();
    }
    
    
    /**
     * Suspends the XSL debugger.
     */
    XSLJDWPPacket suspendCmd()
    {
        jdwpvm.xsl.suspendDebugger(true);
        
        
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.close();
        return replyStrm.packet();
    }
    
    
    /**
     * Resumes the XSL debugger.
     */
    XSLJDWPPacket resumeCmd()
    {
        jdwpvm.xsl.suspendDebugger(false);  
        
        XSLJDWPUtil.printTrace(this.jdwpvm.xsl.getXSLDebugProp(), "Resume command, status set to RUNNING");  
        
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.close();
        return replyStrm.packet();
    }
    
    
    /**
     * Disconnects and closes the connection; the exit code is ignored.
     */
    XSLJDWPPacket exitCmd()
    {
        // Must be read to consume the request body even though the value is unused.
        int exitCode = cmdStrm.readInt();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        this.jdwpvm.disconnectReader();
        this.jdwpvm.disconnectWriter();
        Thread t = this.jdwpvm.getXSLThread();
        try{
            this.jdwpvm.joinThread(t);
            this.jdwpvm.closeConnection();
        } catch(XSLJDWPException x) {
            
        } catch(InterruptedException e) {
            
        }
        return replyStrm.packet();
    }
    
    
    /**
     * Reports no capabilities.
     */
    XSLJDWPPacket capabilitiesCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        
        replyStrm.writeBoolean( /* canWatchFieldModification */ false );
        replyStrm.writeBoolean( /* canWatchFieldAccess */ false );
        replyStrm.writeBoolean( /* canGetBytecodes */ false );
        replyStrm.writeBoolean( /* canGetSyntheticAttribute */ false );
        replyStrm.writeBoolean( /* canGetOwnedMonitorInfo */ false );
        replyStrm.writeBoolean( /* canGetCurrentContendedMonitor */ false );
        replyStrm.writeBoolean( /* canGetMonitorInfo */ false );
        
        replyStrm.close();
        return replyStrm.packet();
    }
    
    /**
     * Returns an empty base directory, no class paths and no boot class paths.
     * @return paths Paths.
     **/
    XSLJDWPPacket classPathsCmd() 
    {
        
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        try {
            replyStrm.writeString("");
            replyStrm.writeInt(0);     // class paths
            replyStrm.writeInt(0);     // boot class paths
        }
        catch (XSLJDWPException ex)
        {
            return cmd.createErrorReply( ex.errorCode() );
        }
        
        replyStrm.close();
        return replyStrm.packet();
            
    }
    
    /**
     * Not fully implemented yet. Just creates a new StringID and returns it.
     */
    XSLJDWPPacket createStringCmd()
    {
        String stringToCreate;
        
        try
        {
            stringToCreate = cmdStrm.readString();
        }
        catch (XSLJDWPException ex)
        {
            return cmd.createErrorReply( ex.errorCode() );
        }
        
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        
        // String IDs start at 0x02000000 plus the count of known hash codes; the new entry goes
        // into ids2Objs and objs2Ids but not into the hash-code collection the count is taken
        // from.
        int stringID = or.getHashCodes().size() + 0x02000000;
        while (or.getIds2Objs().containsKey(new Integer(stringID)))
        {
            stringID++;
        }
        
        Integer oid = new Integer(stringID);
        // Requires setJDWPObjectReference to have been called; otherwise or is null here.
        XPathSequence object = new XPathSequence(or.context);
        XPathSequence.setStringValue(object,stringToCreate);         //set value.
        
        or.getIds2Objs().put(oid, object);
        or.getObjs2Ids().put(object,oid);
        
        replyStrm.writeStringID(oid.intValue()); // StringID for the created string.
        replyStrm.close();
        
        return replyStrm.packet();
    }
}
