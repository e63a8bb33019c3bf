/*
 * Checked exception for schema errors that carries either a plain message or a numeric error id
 * with up to three string parameters and an optional DOM element. When an id is set, getMessage
 * formats the text through an XMLError, by default one created with each exception.
 */
package oracle.xml.shade.parser.schema;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;

/**
 * An XSDException indicates an exception condition in a schema document
 *
 */
public class XSDException extends Exception {
    /**
     * Construct an XMLSchema Error Exception
     */
    XSDException() {
        super("XMLSchema Error");
    }

    XSDException(String s) {
        super(s);
    }

    /**
     * An id-based constructor leaves the plain message empty; the text is formatted from errId and
     * the parameters by getMessage.
     */
    XSDException(int errId, String s) {
        super("");
        this.errId=errId;
        this.errParams = new String[1];
        this.errParams[0] = s;
        this.nparam=1;
    }

    XSDException(int errId, String s, XMLElement domNode) {
        super("");
        this.errId=errId;
        this.errParams = new String[1];
        this.errParams[0] = s;
        this.nparam=1;
        this.node = domNode;
    }

    XSDException(int errId, String s1, String s2) {
        super("");
        this.errId=errId;
        this.errParams = new String[2];
        this.errParams[0] = s1;
        this.errParams[1] = s2;
        this.nparam=2;
    }

    XSDException(int errId, String s1, String s2, String s3) {
        super("");
        this.errId=errId;
        this.errParams = new String[3];
        this.errParams[0] = s1;
        this.errParams[1] = s2;
        this.errParams[2] = s3;
        this.nparam=3;
    }

    int getErrorId(){
        return errId;
    }
    
    /**
     * Gives "" when fewer parameters were stored, rather than indexing past the array.
     */
    String getErrorPara1(){
        return nparam<1? "" : errParams[0];
    }

    String getErrorPara2(){
        return nparam<2? "" : errParams[1];
    }

    XMLElement getErrorNode(){
        return node;
    }

    /**
     * errId 0 means the exception was built from a plain message string.
     */
    public String getMessage(){
        if(errId == 0) //no error message information is available
          return super.getMessage();
      
        return getMessage(defaultErr);
    }
    
    public String getMessage(XMLError err){        
        if(errId == 0) //no error message information is available
          return super.getMessage();
        
        // Chooses the XMLError formatter by the number of stored parameters; any count outside 0
        // to 5 falls back to the plain message.
        switch(nparam){
          case 0:
            return err.getMessage0(errId);
          case 1:
            return err.getMessage1(errId, errParams[0]);
          case 2:
            return err.getMessage2(errId, errParams[0], errParams[1]);
          case 3:
            return err.getMessage3(errId, errParams[0], errParams[1], errParams[2]);
          case 4:
            return err.getMessage4(errId, errParams[0], errParams[1], errParams[2], errParams[3]);
          case 5:
            return err.getMessage5(errId, errParams[0], errParams[1], errParams[2], errParams[3], errParams[4]);
          default:
            return super.getMessage();
        }
    }
    
    /**
     * 0 marks "no error id"; only the id-based constructors set it.
     */
    private int errId=0;
    private String []errParams;
    private int nparam;
    private XMLElement node;
    
    private XMLError defaultErr = new XMLError(); // used by getMessage() when no XMLError is given
}
