package oracle.xml.shade.jdwp;

import java.util.LinkedList;

public class XSLJDWPThreadReference extends XSLJDWPCommandSet implements XSLJDWPConstants
{
    /**
     * Read through the synchronized getStatus; writes should hold the same lock.
     */
    int status = 2;
    LinkedList frames;
    
    public XSLJDWPThreadReference()
    {
        init();
    }

    private void init()
    {
        // Overrides the field initializer, so every new instance reports status 1.
        status = 1;
    }

    @Override
    XSLJDWPPacket execute( XSLJDWPPacket inPkt )
    {
        XSLJDWPPacket reply = null;

        cmd = inPkt;
        cmdStrm = new XSLJDWPPacketStream( cmd );

        // Commands not listed get error code 99 rather than an exception, so the debugger side can
        // keep going.
        switch( getCommand() )
        {
        case 1: // Name
            reply = nameCmd();
            break;

        case 4: // Status
            reply = statusCmd();
            break;

        case 5: // ThreadGroup
            // This command is not fully supported. The ThreadGroupID in the
            // reply is hard coded.
            reply = threadGroupCmd();
            break;

        case 6: // Frames
            reply = framesCmd();
            break;

        case 7: // FrameCount
            reply = frameCountCmd();
            break;

        default:
            // Not implemented.
            reply = cmd.createErrorReply( ERR_NOT_IMPLEMENTED );
        }

        return reply;
    }

    /**
     * Returns the name of the single phony thread, XSLTMain.
     */
    XSLJDWPPacket nameCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );

        try {
            replyStrm.writeString( "XSLTMain" );
        }
        catch (XSLJDWPException ex)
        {
            return cmd.createErrorReply( ex.errorCode() );
        }

        replyStrm.close();
        return replyStrm.packet();
    }


    /**
     * Returns the thread status and the suspend status.
     */
    XSLJDWPPacket statusCmd()
    {
        // threadID is read, but not used here.
        int threadID = cmdStrm.readThreadID();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.writeInt( getStatus() );
        replyStrm.writeInt( getSuspendStatus() );
        replyStrm.close();
        return replyStrm.packet();
    }


    /**
     * Returns the hard coded ThreadGroupID 11.
     */
    XSLJDWPPacket threadGroupCmd()
    {
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.writeThreadGroupID( 11 );
        replyStrm.close();
        return replyStrm.packet();
    }


    /**
     * Returns the requested frames, the most recent one first.
     */
    XSLJDWPPacket framesCmd()
    {
        int threadID = cmdStrm.readThreadID();
        int startFrame =  cmdStrm.readInt();
        int length = cmdStrm.readInt();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        XSLJDWPLocation[] data = getFramesData( threadID, startFrame, length );

        int dataLen = data.length;

        replyStrm.writeInt( dataLen );

        for( int i = 0; i < dataLen; i++ )
        {
            // A frame's ID is its one-based place in the frame list, oldest first, as the
            // StackFrame command set looks it up: with 3 frames and startFrame 1 the IDs are 2, 1.
            replyStrm.writeFrameID( frames.size() - startFrame - i );

            replyStrm.writeLocation( data[i] );
        }

        replyStrm.close();
        return replyStrm.packet();
    }


    /**
     * Returns the number of frames.
     */
    XSLJDWPPacket frameCountCmd()
    {
        // threadID read but not used.
        int threadID = cmdStrm.readThreadID();
        XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream( cmd.createReply() );
        replyStrm.writeInt( getFrameCountData( threadID ) );
        replyStrm.close();
        return replyStrm.packet();
    }


    synchronized int getStatus()
    {
        return status;
    }


    /**
     * Reports 1 while the XSL debugger's suspend count is positive, otherwise 0.
     */
    int getSuspendStatus()
    {
        int r = 0;
        if (jdwpvm.xsl.getSuspendCount() > 0)
        {
            // Suspended.
            r = 1;
        }
        return r;
    }

    private int getFrameCountData(int threadID)
    {
        if(frames == null) {
            
            // Frames are fetched once and cached on the first FrameCount or Frames request; later
            // requests reuse the same list even if the stylesheet has moved on.
            frames = jdwpvm.xsl.getFrames();
        }
        return frames.size();
    }

    /**
     * Returns the frames from the start frame on as an array of XSLJDWPLocation, the most
     * recent one first.
     *
     * @param threadID ThreadID, ignored.
     * @param frameID The start frame; 0 is the most recent frame.
     * @param length Number of frames; -1 means all frames from the start frame.
     * @return An array of XSLJDWPLocation.
     */
    private XSLJDWPLocation[] getFramesData(int threadID, int frameID, int length)
    {
        if(frames == null) {
            
            frames = jdwpvm.xsl.getFrames();
        }

        // the frames from the start frame down; the start frame is at list index size - 1
        int size = frames.size() - frameID;
        length = length==-1 ? size : length;
        // A length larger than the frame count is clamped to the count; a negative length other
        // than -1 makes the array allocation throw.
        length = length>size ? size : length;
        XSLJDWPLocation[] retval = new XSLJDWPLocation[length];
        int index = 0;
            
        for (int i=size-1; i >= size - length; i--) {
                
            retval[index++] = (XSLJDWPLocation)frames.get(i);
        }
        
        return retval;
    }
}
