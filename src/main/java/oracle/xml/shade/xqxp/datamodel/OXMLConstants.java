/*
 * Shared constants for the datamodel and built-in functions: item-count classes, binary operator
 * codes and error-code strings. Because the interface extends XMLItemConstants, implementers see
 * those constants as well.
 */
package oracle.xml.shade.xqxp.datamodel;

// ----------------------------------------------------------------------------------
/**
 *
 *  This interface defines constants used through out the module.
 *
 */
 // ----------------------------------------------------------------------------------
public interface OXMLConstants extends XMLItemConstants {

  /**
   * Counts items in three classes. For example, 0 items is EMPTY, 1 is EXACTLY_ONE, and 2 or 17
   * items are both MORE_THAN_ONE.
   */
  public final static int EMPTY                     = 0;
  public final static int EXACTLY_ONE               = 1;
  public final static int MORE_THAN_ONE             = 2;

  /**
   * Operator codes run without gaps from 200 to 223. Arithmetic comes first, then intersect and
   * except, then is and isnot, then two groups of six comparisons (OP_EQ to OP_GE and OP_EQUAL to
   * OP_GREATERTHANEQUAL), then node order. A new code must not reuse a value in this range.
   */
  public final static int OP_PLUS           = 200;
  public final static int OP_MINUS          = 201;
  public final static int OP_MULT           = 202;
  public final static int OP_DIV            = 203;
  public final static int OP_IDIV           = 204;
  public final static int OP_MOD            = 205;
  public final static int OP_INTERSECT      = 206;
  public final static int OP_EXCEPT         = 207;
  public final static int OP_IS             = 208;
  public final static int OP_ISNOT          = 209;
  public final static int OP_EQ             = 210;
  public final static int OP_NE             = 211;
  public final static int OP_LT             = 212;
  public final static int OP_LE             = 213;
  public final static int OP_GT             = 214;
  public final static int OP_GE             = 215;
  /**
   * This second comparison group has its own codes, 216 to 221, distinct from OP_EQ to OP_GE (210
   * to 215). Code that switches on operators must treat the two groups as different operators.
   */
  public final static int OP_EQUAL          = 216;
  public final static int OP_NOTEQUAL       = 217;
  public final static int OP_LESSTHAN       = 218;
  public final static int OP_LESSTHANEQUAL  = 219;
  public final static int OP_GREATERTHAN    = 220;
  public final static int OP_GREATERTHANEQUAL = 221;
  public final static int OP_NODEBEFORE     = 222;
  public final static int OP_NODEAFTER      = 223;

  /**
   * Each error-code constant's string value equals its own name. Any of them can therefore be
   * passed as the message to new XQException(code) and read back unchanged through getErrorCode.
   */
  public final static String FOER0000       = "FOER0000";
  public final static String FOAR0001       = "FOAR0001";
  public final static String FOAR0002       = "FOAR0002";
  public final static String FOCA0001       = "FOCA0001";
  public final static String FOCA0002       = "FOCA0002";
  public final static String FOCA0003       = "FOCA0003";
  public final static String FOCA0005       = "FOCA0005";
  /**
   * FONC0001 is the code BaseURI raises when called with no argument and the context has no
   * context item.
   */
  public final static String FOCH0001       = "FOCH0001";
  public final static String FOCH0002       = "FOCH0002";
  public final static String FOCH0003       = "FOCH0003";
  public final static String FOCH0004       = "FOCH0004";
  public final static String FODC0001       = "FODC0001";
  public final static String FODC0002       = "FODC0002";
  public final static String FODC0004       = "FODC0004";
  public final static String FODC0005       = "FODC0005";

  public final static String FODT0001       = "FODT0001";
  public final static String FODT0002       = "FODT0002";
  public final static String FODT0003       = "FODT0003";
  /**
   * Code strings are grouped by prefix only for readability; grouping and order have no effect on
   * any value.
   */
  public final static String FONC0001       = "FONC0001";
  public final static String FONS0003       = "FONS0003";
  public final static String FONS0004       = "FONS0004";
  public final static String FONS0005       = "FONS0005";

  /**
   * The FORG codes form a block of nine consecutive numbers, 0001 to 0009.
   */
  public final static String FORG0001       = "FORG0001";
  public final static String FORG0002       = "FORG0002";
  public final static String FORG0003       = "FORG0003";
  public final static String FORG0004       = "FORG0004";
  public final static String FORG0005       = "FORG0005";
  public final static String FORG0006       = "FORG0006";
  public final static String FORG0007       = "FORG0007";
  public final static String FORG0008       = "FORG0008";
  public final static String FORG0009       = "FORG0009";

  /**
   * The FORX codes, 0001 to 0004, are declared together.
   */
  public final static String FORX0001       = "FORX0001";
  public final static String FORX0002       = "FORX0002";
  public final static String FORX0003       = "FORX0003";
  public final static String FORX0004       = "FORX0004";

  public final static String FOTY0001       = "FOTY0001";
  public final static String FOTY0011       = "FOTY0011";
  public final static String FOTY0012       = "FOTY0012";
  public final static String FOTY0014       = "FOTY0014";
  /**
   * XPTY0004 is the code BaseURI raises when the context item is not a node. XPST0051 is grouped
   * here although its prefix differs from the FOTY codes around it.
   */
  public final static String XPTY0004       = "XPTY0004";
  public final static String XPST0051       = "XPST0051";

  /**
   * FORT0001 is the code every built-in function class in this set throws when the argument array
   * length does not match the function's arity.
   */
  public final static String FORT0001       = "FORT0001";

  /**
   * These two FOTY codes are declared apart from the other FOTY block; placement does not change
   * their values.
   */
  public final static String FOTY0002       = "FOTY0002";
  public final static String FOTY0021       = "FOTY0021";

}
