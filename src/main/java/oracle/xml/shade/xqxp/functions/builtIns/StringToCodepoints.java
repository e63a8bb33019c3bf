/*
 * Turns the optional input string into a sequence of integer items, one per code point; an empty
 * input gives an empty sequence. The loop walks the UTF-16 chars and decodes surrogate pairs by
 * hand, so one supplementary character becomes a single item.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class StringToCodepoints extends OXMLFunction {
        @Override
		public String getFunctionName() {
                return "string-to-codepoints" ;
        }
        @Override
		public int getNumberArgs() {
                return 1 ;
        }
        @Override
		public OXMLSequenceType getReturnType() {
	                return OXMLSequenceType.getConstantType( 4, 22 ) ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                if( argNo == 0 )
                        return OXMLSequenceType.TSTRING_ZERO_OR_ONE ;
                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                    OXMLSequence oXMLSeq )
        throws XQException
        {
                OXMLItem inputValue = FNUtil.getEmptyOrSingleItem( oXMLSeq ) ;
                if( inputValue == null )
                {
                        OXMLSequence oxOut = functionContext.createSequence( ) ;
                        return oxOut ;
                }
                String inputStr = inputValue.getString( ) ;
		OXMLSequence oxOut = functionContext.createSequence( ) ;
                for( int inx = 0 ; inx < inputStr.length( ) ; inx++ ) {
                        // The char widens to an int holding its UTF-16 unit value, and that value
                        // is emitted as is unless it starts a pair.
                        int codePoint = inputStr.charAt( inx ) ;
                        // Combine a high surrogate with the following char.
                        if( ( codePoint & 0xFC00 ) == 0xD800 ) {
                                // A high surrogate that is the last char has no partner, so it is
                                // emitted unchanged.
                                if( inx + 1 < inputStr.length( ) ) {
                                        // The pair is combined from the low 10 bits of each unit.
                                        // For example, D83D followed by DE00 gives 0xF400 | 0x200
                                        // = 0xF600, plus 0x10000 = 0x1F600.
                                        codePoint =
                                                ( codePoint & 0x03FF ) << 10 ;
                                        // Advancing inx here consumes the partner char, so the
                                        // loop's own increment moves past the pair.
                                        inx++ ;
                                        codePoint =
                                                codePoint |
                                                        ( inputStr.charAt( inx ) & 0x03FF ) ;
                                        codePoint = codePoint + 0x10000 ;
                                }
                        }

                        OXMLItem oxItem = functionContext.createItem( ) ;
                        oxItem.setInt( OXMLSequenceType.TINTEGER, codePoint ) ;
			oxOut.appendItem( oxItem ) ;
                }
                return oxOut ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
			        OXMLSequence args[] )
        throws XQException
        {
                // getNumberArgs always returns 1, so only a one-element array passes, and args[0]
                // is safe to read afterwards.
                if( args.length != getNumberArgs( ) )
                        throw new XQException( "FORT0001" ) ;
                return invoke( functionContext, args[ 0 ] ) ;

        }
}
