package oracle.xml.shade.jdwp;

/**
 * A field of a class shown to the debugger: its ID, name, JNI signature and JVM modifier bits
 * (e.g. 9 for public static). Global variables are the fields of a stylesheet class; the built-in
 * node and string classes have fixed fields.
 */
class Field
{
    private int fieldID;
    private String name;
    private String signature;
    /**
     * Bits follow the JVM access flags: 1 is public and 8 is static, so 9 is public static.
     */
    private int modBits;

    /**
     * Leaves the ID and the bits at 0, and the name and the signature null, until the setters fill
     * them.
     */
    Field ()
    {
    }

    Field (int fieldID, String name, String signature, int modBits)
    {
        this.fieldID = fieldID;
        this.name = name;
        this.signature = signature;
        this.modBits = modBits;
    }

    int getFieldID () { return fieldID; }
    void setFieldID (int fieldID) { this.fieldID = fieldID; }

    String getName () { return name; }
    void setName (String name) { this.name = name; }

    String getSignature () { return signature; }
    void setSignature (String signature) { this.signature = signature; }

    int getModBits () { return modBits; }
    void setModBits (int modBits) { this.modBits = modBits; }
}
