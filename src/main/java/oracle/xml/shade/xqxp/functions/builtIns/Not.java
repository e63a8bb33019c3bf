/*
 * Negates the effective boolean value of its single argument sequence and returns the result as
 * one boolean item in a new sequence. The array entry point checks the arity, then forwards to the
 * single-sequence invoke.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Not extends OXMLFunction {
        @Override
		public String getFunctionName() {
                return "not" ;
        }
        @Override
		public int getNumberArgs() {
                return 1 ;
        }
        @Override
		public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TBOOLEAN ;
        }
        @Override
		public OXMLSequenceType getArgType( int argNo ) {
                // Only argument index 0 is defined, and any other index returns null.
                if( argNo == 0 )
                        return OXMLSequenceType.ITEM_ZERO_OR_MORE ;
                return null ;
        }
        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
                                OXMLSequence arg )
        throws XQException
        {
                // The sequence computes its own effective boolean value, and any XQException
                // raised there propagates unchanged instead of producing a result.
                boolean ebv = arg.getEffectiveBooleanValue() ;
                OXMLItem oXMLItem = functionContext.createItem() ;
                oXMLItem.setBoolean( OXMLSequenceType.TBOOLEAN, !ebv ) ;
                OXMLSequence oXMLSequence = functionContext.createSequence() ;
                oXMLSequence.appendItem( oXMLItem ) ;
                return oXMLSequence ;
        }

        @Override
		public OXMLSequence invoke( OXMLFunctionContext functionContext,
			        OXMLSequence args[] )
        throws XQException
        {
                // The arity is checked before args[0] is read, so a zero-length array raises
                // FORT0001 rather than an index error.
                if( args.length != 1 )
                        throw new XQException( "FORT0001" ) ;
                return invoke( functionContext, args[ 0 ] ) ;
        }
}
