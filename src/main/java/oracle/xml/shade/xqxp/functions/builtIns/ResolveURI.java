package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.util.OraURI;
import oracle.xml.shade.util.OraURIException;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

/**
 * resolve-uri() with one or two arguments. The one-argument form resolves against the base URI
 * from the function context, the two-argument form against its second argument.
 */
class ResolveURI extends OXMLFunction {
	private int numParams;

	ResolveURI( int np ) {
		numParams = np;
	}
        @Override
		public String getFunctionName() {
                return "resolve-uri" ;
        }
        @Override
		public int getNumberArgs() {
		return numParams;
        }
        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.getConstantType( 2, 17 ) ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 )
                        return OXMLSequenceType.TSTRING_ZERO_OR_ONE ;
                else if( argNo == 1 )
                        return OXMLSequenceType.TSTRING ;
                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
					        OXMLSequence arg1,
					        OXMLSequence arg2	)
		throws XQException
		{

		// Create a output sequence
		OXMLSequence oXMLSeq = functionContext.createSequence( ) ;

		// Get the single or empty item from the first input sequence.
		OXMLItem	relative = FNUtil.getEmptyOrSingleItem( arg1 ) ;

		// If the $relative argument is the empty sequence, the
		// function returns the empty sequence as its result.
		if( relative == null )
			return oXMLSeq ;

		// Get the single item from the second input sequence as base.
		OXMLItem	base = FNUtil.getSingleItem( arg2 ) ;

		// Resolve the value of the $relative argument against the base.
		String 		relativeURIRef = relative.getString( ) ;
		String 		strBaseURI = base.getString( ) ;

		// Get the resolved URI relative to the base uri.
		String		resolvedURIRefStr = resolveURI( relativeURIRef,
								strBaseURI ) ;
		// Set the resolved URI reference to the item
		OXMLItem	oXMLItem	= functionContext.createItem( ) ;
		// The result is typed xs:anyURI, not xs:string. An empty $relative has already returned
		// before the base argument is read.
		oXMLItem.setString( OXMLSequenceType.TANYURI, resolvedURIRefStr ) ;
		oXMLSeq.appendItem( oXMLItem ) ;

		// Return the output sequence
		return oXMLSeq ;
	}

	/**
	 * Order of checks: $relative is parsed first, so a malformed $relative raises FORG0002 even
	 * when no base is available. Then a null base raises FONS0005 and a non-absolute base raises
	 * FORG0009. Any parse or resolution failure of the base raises FORG0002.
	 */
	private String resolveURI( String strRelative,
					String strBase ) throws XQException {
		OraURI relativeURI ;
		try {
			relativeURI = new OraURI( strRelative ) ;
		}
		catch ( OraURIException e2 ) {
			throw new XQException( "FORG0002" ) ;
		}
		try {
			// An absolute $relative is returned exactly as written rather than through
			// OraURI.toString, and the base is never examined.
			if( relativeURI.isAbsolute( ) )
				return strRelative ;

			if( strBase == null )
				throw new XQException( "FONS0005" ) ;

			OraURI absURI = new OraURI( strBase ) ;
			if( absURI.isAbsolute( ) == false ) {
				throw new XQException( "FORG0009" ) ;
			}

			return absURI.resolve( relativeURI ).toString( ) ;
		}
		catch ( OraURIException e4 ) {
			throw new XQException( "FORG0002" ) ;
		}
	}
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
					        OXMLSequence arg1 ) throws XQException {

		// 1. Create an instance of output sequence
		OXMLSequence oXMLSeq = functionContext.createSequence( ) ;

		// 2. Get the single item from the first input sequence.
		OXMLItem	relativeItem = FNUtil.getEmptyOrSingleItem( arg1) ;

		// 3. If the function has been called with $relative argument
		// equal to the empty sequence, then the function returns an empty
		// sequence.
		if( relativeItem == null )
			return oXMLSeq ;

		// 4. Resolve the value of $relative argument against the base
		// URI from the function context.
		String resolvedURIStr = resolveURI( relativeItem.getString( ),
			    functionContext.getBaseURI( ) ) ;

		// 5. Construct an xs:anyURI value and return it.
		OXMLItem	oXMLItem = functionContext.createItem( ) ;
		oXMLItem.setString( OXMLSequenceType.TANYURI, resolvedURIStr );
		oXMLSeq.appendItem( oXMLItem ) ;
		return oXMLSeq ;
	}

        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
			        OXMLSequence args[] )
	throws XQException
	{

		if( args.length != numParams )
			throw new XQException( "FORT0001" ) ;
		if( args.length == 1 )
			return invoke( functionContext, args[ 0 ] ) ;
		return invoke( functionContext, args[ 0 ], args[ 1 ] ) ;
	}
}
