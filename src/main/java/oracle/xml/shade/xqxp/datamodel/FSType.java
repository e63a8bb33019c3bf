package oracle.xml.shade.xqxp.datamodel;

import oracle.xml.shade.xqxp.XQException;

// ----------------------------------------------------------------------------------
/**
 *  This is the base  interface for all the SequenceType representations.
 *@see oracle.xml.shade.xqxp.datamodel.OXMLSequenceType
 *@see oracle.xml.shade.xqxp.datamodel.OXMLBuiltInType
 *@see oracle.xml.shade.xqxp.datamodel.FSNoneType
 *@see oracle.xml.shade.xqxp.datamodel.FSPrimeChoiceType
 */
 // ----------------------------------------------------------------------------------
public interface FSType {

  // types that are defined for fspec
  final static int NONE_TYPE               = 1;
  final static int ITEM_TYPE_WITH_OCCURRENCE   = 2;
  final static int SEQUENCE_TYPE               = 3;
  final static int CHOICE_TYPE = 4;
  final static int ALL_GROUP_TYPE = 5;
  final static int PRIME_CHOICE_TYPE = 6;

  /**
   * Interface fields are implicitly public static final, so every implementer shares this one
   * FSNoneType instance.
   */
  static FSNoneType NoneType = new FSNoneType();
  // instance of return values
  final static int INSTANCE_OF_TRUE = 0;
  /**
   * Results of instanceOf. INSTANCE_OF_TRUE is 0, so these values cannot be read as a boolean or
   * as nonzero-means-true.
   */
  final static int INSTANCE_OF_FALSE = 1;
  final static int INSTANCE_OF_UNKNOWN = 2;
  final static int INSTANCE_OF_NOT_FALSE = 3;

  // quantifiers
  final static int EXACT_ONE = 1;
  /**
   * Quantifiers returned by quantifier(). UNKNOWN_QUANTIFIER is set at 99, well apart from the
   * real quantifiers 1 to 4.
   */
  final static int ZERO_OR_ONE = 2;
  final static int ONE_OR_MORE = 3;
  final static int ZERO_OR_MORE = 4;
  final static int UNKNOWN_QUANTIFIER = 99;


  void calculatePrime(FSPrimeChoiceType sequenceTypesToApplyOn);

  FSType prime();

  // get quantifier for the entire type tree
  int quantifier();

  // checks whether the incoming  type either 'is' or 'is not' the current type.
  int instanceOf(FSType st) throws XQException;

  // which of the above kinds this type represents
  int getKind();

  // whether the current type is empty
  boolean isEmpty();

  // whether the current item type is 'none'
  boolean isNone();

  /**
   * Appends this type's text to sb rather than returning a string. The caller owns the buffer.
   */
  void toString(StringBuffer sb);
}
