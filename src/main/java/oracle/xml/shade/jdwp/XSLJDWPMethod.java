/*
 * Answers the Method command set's line-table and variable-table requests from tables registered
 * earlier through makeLineTable and makeVariableTable. execute stores the incoming packet in the
 * inherited cmd and cmdStrm fields, and the command methods read their arguments from those
 * fields, so they give valid results only when called through execute. Both tables are keyed by
 * one long that holds the class ID in its high 32 bits plus the method ID, and registration and
 * lookup build that key with the same formula.
 */
package oracle.xml.shade.jdwp;

import java.util.Hashtable;

/*
 * JDWP Method Command Set.
 */
public class XSLJDWPMethod extends XSLJDWPCommandSet
{
    /**
     * Maps the combined class/method key to VariableTable; lineTables does the same for LineTable.
     */
    Hashtable variableTables;
    Hashtable lineTables;

    public XSLJDWPMethod () {
        variableTables = new Hashtable();
        lineTables = new Hashtable();
    }

    @Override
    XSLJDWPPacket execute (XSLJDWPPacket cmd) {
        this.cmd = cmd;

        // A fresh stream per command, so each request's reads start at the beginning of its own
        // payload.
        cmdStrm = new XSLJDWPPacketStream(this.cmd);

        XSLJDWPPacket reply = null;

        // Command 1 is the line table and command 2 the variable table; any other number gets a
        // not-implemented error reply instead of a null.
        switch (this.cmd.cmd) {

        // LineTable
        case 1:
            reply = lineTableCmd();
            break;

        // VariableTable
        case 2:
            reply = variableTableCmd();
            break;

        default:
            reply = this.cmd.createErrorReply(XSLJDWPConstants.ERR_NOT_IMPLEMENTED);
        }

        return reply;
    }

    /*
     * Cmd:LINE_TABLE
     * javapPC  [LineNumberTable_attribute:line_numer_table]
     */
    XSLJDWPPacket lineTableCmd () {
        XSLJDWPPacket outCmd = cmd.createReply();
        XSLJDWPPacketStream stream = new XSLJDWPPacketStream(outCmd);
        // The reference type must be read before the method ID because cmdStrm is consumed in wire
        // order.
        LineTable lineTable = getLineTable(cmdStrm.readReferenceType(),
                                           cmdStrm.readMethodID());
        if (lineTable == null)
            // ABSENT_INFORMATION
            return cmd.createErrorReply((short)101);
        // Reply layout: start and end code index, the entry count, then one code-index/line-number
        // pair per entry.
        stream.writeLong(lineTable.getStart());
        stream.writeLong(lineTable.getEnd());
        int lines = lineTable.getLines();
        stream.writeInt(lines);
        long lineCodeIndex[] = lineTable.getLineCodeIndex();
        int lineNumber[] = lineTable.getLineNumber();
        // The loop trusts getLines(); both arrays must hold at least that many entries.
        for (int i = 0; i < lines; i++) {
            stream.writeLong(lineCodeIndex[i]);
            stream.writeInt(lineNumber[i]);
        }
        stream.close();
        return stream.packet();
    }

    XSLJDWPPacket variableTableCmd () {
        XSLJDWPPacket outCmd = cmd.createReply();
        XSLJDWPPacketStream stream =
            new XSLJDWPPacketStream(outCmd);
        // Any XSLJDWPException raised while reading the request or writing the reply becomes an
        // error reply carrying that exception's own code.
        try {
            VariableTable varTable =
                getVariableTable(cmdStrm.readReferenceType(),
                                 cmdStrm.readMethodID());
            if (varTable == null)
                // ABSENT_INFORMATION
                return cmd.createErrorReply((short)101);
            // The argument count and slots are written before the per-slot records, each record
            // being code index, name, signature, length and slot.
            stream.writeInt(varTable.getArgCnt());
            int cnt = varTable.getSlots();
            stream.writeInt(cnt);
            long codeIndex[] = varTable.getCodeIndex();
            String name[] = varTable.getName();
            String signature[] = varTable.getSignature();
            int length[] = varTable.getLength();
            int slot[] = varTable.getSlot();
            for (int i = 0; i < cnt; i++) {
                stream.writeLong(codeIndex[i]);
                stream.writeString(name[i]);
                stream.writeString(signature[i]);
                stream.writeInt(length[i]);
                stream.writeInt(slot[i]);
            }
        }
        catch (XSLJDWPException e) {
            outCmd = cmd.createErrorReply(e.errorCode());
            return outCmd;
        }
        stream.close();
        return stream.packet();
    }

    /*
     * Put LineTable corresponding to methodID into
     * the list. If another LineTable with the same
     * classID and methodID already exists, override it.
     */
    public synchronized void makeLineTable (LineTable lineTable) {
        // Example: class 3, method 5 gives (3<<32)+5 = 12884901893. A negative int method ID still
        // yields a distinct key, because the added value spans exactly 2^32 values below the
        // shifted class ID. An existing entry with the same key is replaced.
        long methodID = ((long)lineTable.getClassID()<<32)
            + lineTable.getMethodID();
        Long ID = new Long(methodID);
        lineTables.put(ID, lineTable);
    }

    LineTable getLineTable (int classID, int methodID) {
        // Must match the key formula in makeLineTable, or registered tables are never found.
        Long ID = new Long(((long)classID << 32) + methodID);
        return (LineTable)lineTables.get(ID);
    }

    public synchronized void makeVariableTable (VariableTable varTable) {
        long methodID =
            ((long)varTable.getClassID()<<32) + varTable.getMethodID();
        Long ID = new Long(methodID);
        variableTables.put(ID, varTable);
    }

    VariableTable getVariableTable (int classID, int methodID) {
        Long ID = new Long(((long)classID << 32) + methodID);
        VariableTable varTbl = 
            (VariableTable)variableTables.get(ID);
        // Signatures and argument count are filled in on every lookup, so variableTableCmd always
        // reads them after this step.
        if (varTbl != null)
            varTbl.setSignaturesAndArgCnt();
        return varTbl;
    }

    /**
     * Only variable tables are dropped; registered line tables stay.
     */
    void clearVariableTable () {
        variableTables.clear();
    }
}
