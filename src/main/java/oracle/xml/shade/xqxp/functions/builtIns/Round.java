/*
 * Rounds a single numeric item, with ties going toward positive infinity. An empty input gives an
 * empty result. Otherwise the item's primitive type code picks the branch: codes 5 and 22 are
 * handled as integer or decimal values, and codes 3 and 4 as doubles, with NaN and infinities
 * passed through unchanged. The result type is getConstantType(1, typeCode), so it follows the
 * input's primitive type.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import java.math.BigDecimal;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Round extends OXMLFunction {
        @Override
		public String getFunctionName() {
                return "round" ;
        }
        @Override
		public int getNumberArgs() {
                return 1 ;
        }
        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.NUMERIC_ZERO_OR_ONE ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 )
                        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE ;
                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence seq )
        throws XQException
        {
		OXMLSequence oXMLSeq = functionContext.createSequence( ) ;

		OXMLItem	inOxItem = FNUtil.getEmptyOrSingleItem( seq ) ;
		if( inOxItem == null )
			return oXMLSeq ;
		OXMLItem 	oXMLItem = functionContext.createItem( ) ;
		int		typeCode =
                        inOxItem.getPrimitiveType( ) ;
		OXMLSequenceType returnType =
			OXMLSequenceType.getConstantType(
                                1, typeCode ) ;
		// A type code other than 3, 4, 5 or 22 matches no case, so nothing is appended and an
		// empty sequence is returned.
		switch( typeCode ) {
			case 5 :
			case 22 :
				// A withinRange item is stored through getInt/setInt with no rounding step; only
				// out-of-range values take the BigDecimal path.
				if( inOxItem.withinRange( ) ) {
					oXMLItem.setInt( returnType,
                                                inOxItem.getInt( ) ) ;
                                }
                                else {
					BigDecimal bDecimal = inOxItem.getDecimal( ) ;
					// Negative values use HALF_DOWN and others HALF_UP, so ties move toward
					// positive infinity: 2.5 becomes 3 and -2.5 becomes -2, while -2.6 still
					// becomes -3.
					if( bDecimal.compareTo(
                                        new BigDecimal( 0 ) ) < 0 )
						bDecimal = bDecimal.setScale( 0,
                                                BigDecimal.ROUND_HALF_DOWN ) ;
					else
						bDecimal = bDecimal.setScale( 0,
                                                BigDecimal.ROUND_HALF_UP ) ;
					oXMLItem.setDecimal( returnType,
                                                bDecimal ) ;
                                }
                                oXMLSeq.appendItem( oXMLItem ) ;
                                break ;
			case 3 :
			case 4 :
				// Values of type codes 3 and 4 are both read as a double here, and the rounded
				// result is stored with the input's type.
				double value = inOxItem.getDouble( ) ;
				if( Double.isNaN( value ) ||
                                    Double.isInfinite( value ) ) {
				// Value in these cases does not need any conversion.
					oXMLItem.setDouble( returnType, value ) ;
					oXMLSeq.appendItem( oXMLItem ) ;
				}
				else {
					// Adding 0.5 before flooring rounds ties upward: 2.5 gives 3.0, -2.5 gives
					// -2.0, and -2.6 gives -3.0; -0.5 up to 0 gives negative zero.
					value = Math.copySign( Math.floor( value + 0.5 ), value ) ;
					oXMLItem.setDouble( returnType, value ) ;
					oXMLSeq.appendItem( oXMLItem ) ;
				}
				break ;
		}

		return oXMLSeq ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
					        OXMLSequence args[] )
        throws XQException
        {
                // Any argument count other than one raises FORT0001 before args[0] is read.
                if( args.length != 1 )
                        throw new XQException( "FORT0001" ) ;
                return invoke( functionContext, args[ 0 ] ) ;
        }
}
