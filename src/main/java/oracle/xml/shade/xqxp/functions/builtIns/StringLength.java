/*
 * Returns the length of a string in code points, in zero- and one-argument forms. The one-argument
 * form gives 0 for an empty sequence and otherwise raises FOCH0001 if the surrogate check fails.
 * The zero-argument form fetches the zero-arity string function from FNFunctionLibrary, runs it
 * against the context, and passes its result through the one-argument form.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class StringLength extends OXMLFunction {

	private int numParams;

	StringLength( int np ) {
		numParams = np;
	}
        @Override
		public String getFunctionName() {
                return "string-length" ;
        }
        @Override
		public int getNumberArgs() {
                return numParams ;
        }
        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TINTEGER ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 )
                        return OXMLSequenceType.TSTRING_ZERO_OR_ONE ;
                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence seq )
        throws XQException
        {
		OXMLItem oxItem = FNUtil.getEmptyOrSingleItem( seq ) ;
		// Both branches overwrite -1, so it never reaches the result.
		int length = -1 ;
		if( oxItem == null )
			length = 0 ;
		else {
			String str = oxItem.getString( ) ;
			// Reject strings containing unpaired surrogates.
			if( FNUtil.validateSurrogateSequence( str ) == false )
				throw new XQException( "FOCH0001" ) ;
			// The count is in code points, not UTF-16 chars: "a" followed by one supplementary
			// character gives 2, although length() is 3.
			length = str.codePointCount( 0, str.length( ) ) ;
		}
		OXMLSequence oItemSeq = functionContext.createSequence( ) ;
		OXMLItem oXMLItem = functionContext.createItem( ) ;
		oXMLItem.setInt( OXMLSequenceType.TINTEGER, length ) ;
		oItemSeq.appendItem( oXMLItem ) ;
		return oItemSeq ;
	}
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext )
	throws XQException
	{
		OXMLFunction strFn =
			FNFunctionLibrary.getInstance( ).getFunction( "string", 0 ) ;
		// The result of string therefore goes through the same surrogate check and count as an
		// explicit argument.
		OXMLSequence oItemSeq = strFn.invoke( functionContext ) ;
		oItemSeq = invoke( functionContext, oItemSeq ) ;
		return oItemSeq ;
	}

        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
			        OXMLSequence args[] )
	throws XQException
	{
		// A null array is sent to the zero-argument form before the arity check, whatever
		// numParams is.
		if( args == null )
			return invoke( functionContext ) ;
		if( args.length != numParams )
			throw new XQException( "FORT0001" ) ;
		OXMLSequence oItemSeq = null ;
		switch( args.length ) {
			case 0 :
				oItemSeq = invoke( functionContext ) ;

				break ;

			case 1 :	oItemSeq = invoke( functionContext, args[ 0 ] ) ;
				break ;
		}
		return oItemSeq ;

	}

}
