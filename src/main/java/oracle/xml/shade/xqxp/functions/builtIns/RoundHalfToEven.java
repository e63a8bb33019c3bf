/*
 * Rounds a numeric item with an optional integer precision, sending exact halves to the even
 * neighbour; the arity is fixed at construction. Both invoke overloads lead to round, which
 * dispatches on the input's primitive type code. Codes 5 and 22 go through a round2Even overload
 * and come back as decimals. Codes 3 and 4 go through the double round2Even, and NaN or infinite
 * doubles are returned unchanged. Each round2Even divides by 10 to the minus precision, rounds the
 * quotient, then multiplies back.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import java.math.BigDecimal;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class RoundHalfToEven extends OXMLFunction {

	/**
	 * Arity, 1 or 2 in practice, since invoke(args[]) sends a length of 1 to the one-argument form
	 * and any other accepted length to the two-argument form.
	 */
	private int numParams;

	RoundHalfToEven( int np ) {
		numParams = np;
	}
        @Override
		public String getFunctionName() {
                return "round-half-to-even" ;
        }
        @Override
		public int getNumberArgs() {
                return numParams ;
        }
        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.NUMERIC_ZERO_OR_ONE ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 )
                        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE ;
		else if( argNo == 1 )
			return OXMLSequenceType.TINTEGER ;

                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence oXMLSeq,
				    OXMLSequence precision )
        throws XQException
        {
		// The precision is read with getInt when withinRange, otherwise through
		// BigDecimal.intValue, which drops any fractional part and keeps only the low-order 32
		// bits of a huge value.
		OXMLItem oErrItem = FNUtil.getSingleItem( precision ) ;
		int nPrecision =
			( oErrItem.withinRange( ) == true ) ?
				oErrItem.getInt( ) :
				oErrItem.getDecimal( ).intValue( ) ;
		return round( functionContext, oXMLSeq, nPrecision ) ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence oXMLSeq )
	throws XQException
	{
		// Without a precision argument the value is rounded to precision 0, which means a whole
		// number.
		return round( functionContext, oXMLSeq, 0 ) ;
	}

	private OXMLSequence	round( OXMLFunctionContext functionContext,
				       OXMLSequence oXMLSeq,
				       int nPrecision )
	throws XQException
	{
		OXMLSequence oxInSeq = functionContext.createSequence( ) ;

		OXMLItem	inOxItem = FNUtil.getEmptyOrSingleItem( oXMLSeq ) ;
		if( inOxItem == null )
			return oxInSeq ;
		OXMLItem 	oXMLItem = functionContext.createItem( ) ;
		int		typeCode = inOxItem.getPrimitiveType( ) ;
		OXMLSequenceType eType =
                    OXMLSequenceType.getConstantType( 1,
                                               typeCode ) ;
		switch( typeCode ) {
			case 5 :
			case 22 :

				BigDecimal bdOutput ;
				if( inOxItem.withinRange( ) ) {
					// The int argument widens to double, so the double round2Even runs and its
					// result is wrapped with new BigDecimal(double). For example, 25 at precision
					// -1 gives 2.5, which is a tie on even 2, so the result is 20.
					bdOutput = new BigDecimal(
                                            round2Even( inOxItem.getInt( ),
                                                nPrecision ) ) ;
				}
				else {
					bdOutput = round2Even(
                                            inOxItem.getDecimal( ), nPrecision );
				}
				// A positive precision fixes the scale at nPrecision, which also trims any long
				// binary expansion from the double path. A zero or negative precision keeps
				// whatever scale round2Even produced.
				bdOutput = ( nPrecision > 0 ) ?
						bdOutput.setScale( nPrecision,
                                                BigDecimal.ROUND_HALF_EVEN ) :
						bdOutput ;
				oXMLItem.setDecimal( eType, bdOutput ) ;
				oxInSeq.appendItem( oXMLItem ) ;
				break ;
			case 3 :
			case 4 :
				double value = inOxItem.getDouble( ) ;
				// NaN and infinities would not survive the divide, floor and multiply steps
				// meaningfully, so they bypass round2Even.
				if( Double.isNaN( value ) ||
                                    Double.isInfinite( value ) ) {
				// Value in these cases does not need any conversion.
					oXMLItem.setDouble( eType, value ) ;
					oxInSeq.appendItem( oXMLItem ) ;
				}
				else {
					value = round2Even( value, nPrecision ) ;
					oXMLItem.setDouble( eType, value ) ;
					oxInSeq.appendItem( oXMLItem ) ;
				}
				break ;
		}

		return oxInSeq ;

	}
	/**
	 * Dividing by 10^-nPrecision moves the rounding digit to the units place. For example, at
	 * precision 0, 1.5 has floor 1, which is odd, so it becomes 2, while 2.5 stays at 2.
	 */
	private double round2Even( double value, int nPrecision ) {
		double dPrecVal = Math.pow( 10.0, 0 - nPrecision ) ;
		value = value/dPrecVal ;
		double oddValue = Math.floor( value ) ;
		// Only a fraction of exactly 0.5 counts as a tie. For -2.5 the floor is -3, and -3 % 2 is
		// -1, so the value becomes -2.
		if( value - oddValue == 0.5 ) {
			if( oddValue % 2 != 0 )
				value = oddValue + 1 ;
			else
				value = oddValue ;
		}
		else
			value = Math.floor( value + 0.5 ) ;
		value = value * dPrecVal ;
		return value ;
	}

	/**
	 * dPrecision equals 10^-nPrecision. It is built exactly with movePointLeft for a positive
	 * precision, and otherwise from a Math.pow double, so precision -2 gives 100.
	 */
	private BigDecimal round2Even( BigDecimal bdin, int nPrecision ) {
		BigDecimal dPrecision = ( nPrecision > 0 ) ?
			BigDecimal.ONE.movePointLeft( nPrecision ) :
			new BigDecimal( Math.pow( 10.0, 0 - nPrecision ) ) ;

		// Divide the input by the precision value.
		BigDecimal bdOutput = bdin.divide( dPrecision, 10, BigDecimal.ROUND_DOWN ) ;

		// Get the largest integer not greater than the value
		BigDecimal bdFloor = bdOutput.setScale( 0, BigDecimal.ROUND_FLOOR ) ;

		// Check if the fraction is equal to .5 round to an even whole
		// number.
		if( bdOutput.subtract( bdFloor ).
				compareTo( new BigDecimal( 0.5 ) ) == 0 ) {
			// The floor is odd exactly when floor/2 has a fraction. For example, 3 halves to 1.5,
			// so it rounds up to 4, and -3 halves to -1.5, so it becomes -2, while 2 halves to 1
			// and stays.
			BigDecimal halfValue =
				bdFloor.divide( new BigDecimal( 2 ),
                                        10, BigDecimal.ROUND_DOWN ) ;
			if( halfValue.setScale( 0,
                                BigDecimal.ROUND_FLOOR ).compareTo( halfValue ) != 0 )
				bdOutput = bdFloor.add( new BigDecimal( 1 ) ) ;
			else
				bdOutput = bdFloor ;
		}
		// Otherwise round negative values to the nearest integer.
		else if( bdOutput.compareTo( new BigDecimal( 0 ) ) < 0 ) {
			// Ties were already handled above, so HALF_DOWN here and HALF_UP below both simply
			// round to the nearest integer.
			bdOutput = bdOutput.setScale( 0,
                                BigDecimal.ROUND_HALF_DOWN ) ;
		}
		// In all other cases round to the closest value.
		else {
			bdOutput = bdOutput.setScale( 0,
                                BigDecimal.ROUND_HALF_UP ) ;
		}
		// Scaling back restores the magnitude. For example, 12345 at precision -2 gives 123.45,
		// which is not a tie, rounds to 123, and ends as 12300.
		return bdOutput.multiply( dPrecision ) ;

	}
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
				        OXMLSequence args[] )
	throws XQException
	{
		if( args.length != numParams )
			throw new XQException( "FORT0001" ) ;
		functionContext.createSequence( ) ;
		// A length of 1 uses precision 0, and any other length that passed the arity check reads
		// args[1] as the precision.
		return ( args.length == 1 ) ?
            		invoke( functionContext, args[ 0 ] ) :
            		invoke( functionContext, args[ 0 ], args[ 1 ] ) ;
	}
}
