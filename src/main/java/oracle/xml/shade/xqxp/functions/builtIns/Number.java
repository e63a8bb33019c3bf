/*
 * Converts a value to a double in one of two arities chosen at construction. With no argument it
 * reads the context item, atomizes it and converts the single resulting value; with one argument
 * it converts the argument's optional item. Both paths use the private number helper, which
 * converts a fresh copy of the item to double and turns a failed conversion into NaN instead of an
 * error. Each result is a new sequence holding exactly one double item, and the array entry point
 * picks the path from the argument count.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Number extends OXMLFunction {

	/**
	 * Arity fixed at construction: getNumberArgs reports it, and invoke(args[]) rejects arrays of
	 * any other length.
	 */
	private int numParams;

	Number( int np ) {
		numParams = np;
	}

        @Override
		public String getFunctionName() {
                return "number" ;
        }

        @Override
		public int getNumberArgs() {
                return numParams ;
        }

        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TDOUBLE ;
        }

        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 )
                        return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE ;
                return null ;
        }

	private OXMLItem	number( OXMLFunctionContext functionContext,
				        OXMLItem oXMLItem )
	throws XQException
	{
		// The conversion runs on a fresh item filled from the input, so the caller's item is not
		// the one being converted.
		OXMLItem oxItem = functionContext.createItem( ) ;
		oxItem.copyItem( oXMLItem ) ;
		try {
			// A value that convert rejects yields NaN rather than an error, so this helper always
			// returns an item.
			oxItem.convert( OXMLSequenceType.TDOUBLE ) ;
		}
		catch( XQException e ) {
			// Not castable to xs:double
			oxItem.setDouble( OXMLSequenceType.TDOUBLE, Double.NaN ) ;
		}
		return	oxItem ;
	}
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext )
	throws XQException
	{
		OXMLItem oXMLItem = functionContext.getContextItem( ) ;
		// If the context item is the empty sequence, raise dynamic error.
		if( oXMLItem == null )
			throw new XQException( "FONC0001" ) ;

		// Atomize the context item so that we can handle node items.
		OXMLSequence atomizedSeq = functionContext.createSequence( ) ;
		// Atomizing lets node context items be handled; getSingleItem then reduces the atomized
		// sequence to the one item that gets converted.
		oXMLItem.atomize( atomizedSeq ) ;
		oXMLItem = FNUtil.getSingleItem( atomizedSeq ) ;

		oXMLItem = number( functionContext, oXMLItem ) ;

                OXMLSequence oXMLSequence = functionContext.createSequence() ;
                oXMLSequence.appendItem( oXMLItem ) ;
                return oXMLSequence ;
	}
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence oXMLSeq )
	throws XQException
	{
        	// An empty argument produces NaN instead of an empty sequence, so the result of this
        	// overload always holds one item.
        	OXMLItem oXMLItem = FNUtil.getEmptyOrSingleItem( oXMLSeq ) ;
		if( oXMLItem == null ) {
			oXMLItem = functionContext.createItem( ) ;
			oXMLItem.setDouble( OXMLSequenceType.TDOUBLE, Double.NaN ) ;
		}
		else
			oXMLItem = number( functionContext, oXMLItem ) ;

                OXMLSequence oXMLSequence = functionContext.createSequence() ;
                oXMLSequence.appendItem( oXMLItem ) ;
                return oXMLSequence ;
	}

        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
			        OXMLSequence args[] )
        throws XQException
        {
		// A null array is sent to the zero-argument form before the arity check, so it gets
		// through even when numParams is 1.
		if( args == null )
			return invoke( functionContext ) ;
		if( args.length != numParams )
			throw new XQException( "FORT0001" ) ;
		// A length of 0 can reach this check only when numParams is 0.
		if( args.length == 0 )
			return invoke( functionContext ) ;

                return invoke( functionContext, args[ 0 ] ) ;
        }
}
