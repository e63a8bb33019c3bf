/*
 * Tests whether one optional string begins with another, with an optional collation argument and
 * an arity fixed at construction. The two-argument path builds a substring collator from the
 * context's default collation, and the three-argument path builds one from the collation string
 * given as the third argument. Both hand the collator to the private startsWith helper. The helper
 * treats an empty sequence as an empty string and returns one boolean: true for an empty search
 * string, false for an empty original, and otherwise the result of a prefix test.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class StartsWith extends OXMLFunction {

	private int numParams;

	StartsWith( int np ) {
		numParams = np;
	}
        @Override
		public String getFunctionName() {
                return "starts-with" ;
        }
        @Override
		public int getNumberArgs() {
                return numParams ;
        }
        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TBOOLEAN ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 || argNo == 1 )
                        return OXMLSequenceType.TSTRING_ZERO_OR_ONE ;
			else if( argNo == 2 )
				return OXMLSequenceType.TSTRING ;
                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence arg1,
                                    OXMLSequence arg2 )
        throws XQException
        {
		String strCollation = functionContext.getDefaultCollation( ) ;
		// A null collator is allowed here, because startsWith then falls back to a plain String
		// prefix test.
		OraCollator oCol =
			FNUtil.getSubstringCollator(
				strCollation, functionContext.getDBCharSet( ) ) ;
		return startsWith( functionContext, arg1, arg2, oCol ) ;
	}
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
			        OXMLSequence args[] )
	throws XQException
	{
		if( args.length != numParams )
			throw new XQException( "FORT0001" ) ;
		OXMLSequence oItemSeq = null ;
		// Lengths other than 2 or 3 match no case and leave the result null.
		switch( args.length ) {
			case 2: oItemSeq = invoke( functionContext,
							args[ 0 ], args[ 1 ] ) ;
				break ;
			// The collation argument must hold a single item, and its string value selects the
			// collator.
			case 3: String strCollation =
						FNUtil.getSingleItem(
						args[ 2 ] ).getString( ) ;
				OraCollator oCol =
					FNUtil.getSubstringCollator(
						strCollation, functionContext.getDBCharSet( ) ) ;
				oItemSeq = startsWith( functionContext,
							args[ 0 ], args[ 1 ], oCol ) ;
				break ;
		}
		return oItemSeq ;
	}
	private OXMLSequence startsWith( OXMLFunctionContext functionContext,
					OXMLSequence arg1,
					OXMLSequence arg2,
					OraCollator oCol )
	throws XQException
	{
		// An empty sequence in either argument is turned into an empty string below, so both sides
		// are always non-null strings.
		OXMLItem oSearchItem = FNUtil.getEmptyOrSingleItem( arg2 ) ;
		OXMLItem oOriginalItem = FNUtil.getEmptyOrSingleItem( arg1 ) ;
		String strSearch ;
		String strOriginal ;
		if( oSearchItem == null )
			strSearch = "" ;
		else
			strSearch = oSearchItem.getString( ) ;
		if( oOriginalItem == null )
			strOriginal = "" ;
		else
			strOriginal = oOriginalItem.getString( ) ;

		boolean endCheck ;

		// check if the search string is empty.
		if( strSearch.length( ) == 0 )
			endCheck = true ;
		// An empty original string never starts with a non-empty
		// search string; the collator is not asked to match
		// against an empty string.
		else if( strOriginal.length( ) == 0 )
			endCheck = false ;
		else if( oCol == null )
			endCheck = strOriginal.startsWith( strSearch ) ;
		else {
			// Only the first element of the array from matchFirst is examined, and the test passes
			// when it equals 0.
			int[] endPos = oCol.matchFirst( strOriginal, strSearch ) ;
			if( endPos[ 0 ] == 0 )
				endCheck = true ;
			else
				endCheck = false ;

		}
		OXMLSequence oItemSeq = functionContext.createSequence( ) ;
		// The variable is reused to hold the new boolean result item, since the input item is no
		// longer needed.
		oOriginalItem = functionContext.createItem( ) ;
		oOriginalItem.setBoolean( OXMLSequenceType.TBOOLEAN, endCheck ) ;
		oItemSeq.appendItem( oOriginalItem ) ;
		return oItemSeq ;

	}

}
