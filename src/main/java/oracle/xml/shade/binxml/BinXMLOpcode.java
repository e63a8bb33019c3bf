/*
 * Describes one binary XML opcode: its name, whether it opens or closes a frame, its flags,
 * whether fixed or variable data follows it, its op number, up to four field lengths and two
 * derived sizes. The constructor is private, so objects are made only through the static
 * factories. Each factory sets a different mix of the frame markers, flags and op number, and
 * fills the rest with false or zero.
 */
package oracle.xml.shade.binxml;

/***
 * This class represents opcodes formatted for BIN XML 
 *
 ***/
final class BinXMLOpcode {
    public String          name;
    public boolean         startframe;
    public boolean         endframe;
    public int             flags;
    public boolean         hasfixeddata;
    public boolean         hasvardata;
    public int             opnum;
    /**
     * Always four slots. Only CrOpEntry4 can set the fourth slot to a nonzero value.
     */
    public int             oplen[];  // opcode field lengths
    public int             skiplen;
    public int             fixeddatalen;

    private BinXMLOpcode(String iname,
                         boolean istartframe,
                         boolean iendframe,
                         int iflags,
                         boolean ihasfixeddata,
                         boolean ihasvardata,
                         int iopnum,
                         int o0, int o1, int o2, int o3,
                         int fixlen) {
        name = iname;
        startframe = istartframe;
        endframe = iendframe;
        flags = iflags;
        hasfixeddata = ihasfixeddata;
        hasvardata = ihasvardata;
        opnum = iopnum;
        oplen = new int[4];
        oplen[0] = o0;
        oplen[1] = o1;
        oplen[2] = o2;
        oplen[3] = o3;
        // The fourth length is never part of skiplen. The first length is left out when variable
        // data follows. For example, lengths 1, 2, 4 give skiplen 7 without variable data and 6
        // with it.
        skiplen = ihasvardata ? o1 + o2 : o0 + o1 + o2;
        fixeddatalen = fixlen;
    }

    /**
     * All field lengths and the op number are zero, so skiplen is 0. Only fixeddatalen describes
     * the data size.
     */
    public static BinXMLOpcode CrOpFixedData(String iname, 
                                             int fixdatalen) 
    {
        return new BinXMLOpcode (iname, 
                                 false, false, 0,
                                 true, false, 0, 0, 0, 0, 0, fixdatalen);
    }
    
    public static  BinXMLOpcode  CrOpEntry (String iname, 
                                            boolean hasvardata, 
                                            int opnum,
                                            int o0, int o1, int o2) 
    {
        return new BinXMLOpcode (iname,
                                 false, false, 0,
                                 false, hasvardata, opnum, o0, o1, o2, 0, 0);
    }
    
    /**
     * The op number is fixed at 4, and this is the only factory that passes a fourth field length.
     */
    public static BinXMLOpcode CrOpEntry4(String iname, 
                                          boolean hasvardata,
                                          int o0, int o1, int o2, int o3) 
    {
        return new BinXMLOpcode (iname,
                                 false, false, 0,
                                 false, hasvardata,  4, o0, o1, o2, o3, 0);
    }

    /**
     * Same as CrOpEntry but with caller-supplied flags. No frame markers are set.
     */
    public static BinXMLOpcode CrOpEntryF(String iname, int iflags,
                                          boolean hasvardata, 
                                          int opnum,
                                          int o0, int o1, int o2) 
    {
        return new BinXMLOpcode (iname,
                                 false, false, iflags, 
                                 false, hasvardata, opnum, o0, o1, o2, 0, 0);
    }

    /**
     * Marks the opcode as starting a frame and carries flags.
     */
    public static BinXMLOpcode  CrOpEntrySF(String iname, int iflags, 
                                            boolean hasvardata,  
                                            int opnum,
                                            int o0, int o1, int o2) 
    {

        return new BinXMLOpcode (iname,
                                 true, false, iflags,
                                 false, hasvardata, opnum, o0, o1, o2, 0, 0);
    }

    /**
     * Marks the opcode as ending a frame. Its flags are always 0.
     */
    public static BinXMLOpcode  CrOpEntryEF(String iname, boolean hasvardata, 
                                            int opnum,
                                            int o0, int o1, int o2)
    {
        return new BinXMLOpcode (iname,
                                 false, true, 0,
                                 false, hasvardata,  opnum, o0, o1, o2, 0, 0);
    }

}
