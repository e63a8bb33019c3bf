/*
 * Implements implicit-timezone: it takes no arguments and returns the context's implicit time zone
 * as a one-item duration sequence, or an empty sequence when the context has no zone.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import java.util.TimeZone;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Timezone extends OXMLFunction
{
  Timezone()
  {
  }

  public String getFunctionName()
  {
	return "implicit-timezone";
  }

  public int getNumberArgs()
  {
    return 0;
  }


  public OXMLSequenceType getReturnType()
  {
	return OXMLSequenceType.getConstantType(2, 21);
  }

  public OXMLSequenceType getArgType(int argNum)
  {
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context) throws XQException
  {
	TimeZone zone = context.getImplicitTimezone();
	OXMLSequence toReturn = context.createSequence();

    if (zone != null)
    {
	   OXMLItem result = context.createItem();
	   // getRawOffset is the zone's standard offset from UTC in milliseconds, without daylight
	   // saving, so a zone at UTC+5:30 yields 19800000.
	   result.setDuration(OXMLSequenceType.TDTDURATION, 0, zone.getRawOffset());
	   toReturn.appendItem(result);
    }
	return toReturn;
  }

  public OXMLSequence invoke(OXMLFunctionContext context,
							 OXMLSequence[] args) throws XQException
  {
	// A null argument array counts as zero arguments.
	int size = args == null || args.length == 0 ? 0 : args.length;
	if (size != 0)
	   throw new XQException("FORT0001");

	return invoke(context);
  }
}
