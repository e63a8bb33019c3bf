/*
 * Represents a system-value data-structure object, identified by an integer id, and converts it to
 * an XML element, a newline-separated network packet, or a metadata data-structure object. The
 * Node constructor reads the id and passes every child element to the base reader.
 * setIdSystemValue also fills in the data type and display string for the two known ids. Every
 * constructor sets type 21, which convertToNetPacket also writes as its first line.
 */
package com.brivoza.base.spec;

import com.drarirex.pt.e1.base.metadata.dsobj.DSOSystemValue;
import com.drarirex.pt.e1.base.metadata.dsobj.DataStructObject;
import com.drarirex.pt.e1.base.metadata.factory.dsobj.DSOBuilder;
import com.drarirex.pt.e1.base.metadata.types.JdeEVDT;
import com.drarirex.pt.e1.base.metadata.types.UnsignedInt;

import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.w3c.shade.dom.Text;

public class CSystemValueObject extends CGenericDSObject
{

    public static final int SYSTEMVAL_DATETODAY = 71;
    public static final int SYSTEMVAL_DATEAGEASOF = 18;

    private int mSystemValueId;

    public CSystemValueObject ()
    {
        setType (21);
    }

    public CSystemValueObject (int idSystemValue)
    {
        setType (21);
        setIdSystemValue (idSystemValue);
    }

    public CSystemValueObject (Node nodeSystemValueObject)
    {
        NodeList nlSystemValue = null;

        if (nodeSystemValueObject != null)
        {
            nlSystemValue = nodeSystemValueObject.getChildNodes ();
        }

        if (nlSystemValue != null)
        {
            for (int i = 0; i < nlSystemValue.getLength (); i++)
            {
                Node nodeSv = nlSystemValue.item (i);
                if (nodeSv != null)
                {
                    String senameSv = nodeSv.getNodeName ();
                    String svalueSv = nodeSv.getNodeValue ();

                    // A child with no first child, such as an empty element, is skipped entirely,
                    // so it never reaches readBaseMembers either.
                    Node nodeSvChild = nodeSv.getFirstChild ();
                    if (nodeSvChild == null)
                    {
                        continue;
                    }
                    else
                    {
                        // In DOM an element's own node value is null, so the value is taken from
                        // its first child, normally the text node.
                        svalueSv = nodeSvChild.getNodeValue ();
                    }

                    if ("idsystemval".equalsIgnoreCase (senameSv))
                    {
                        // Non-numeric text makes this throw NumberFormatException out of the
                        // constructor; the Integer is unboxed into the int setter.
                        setIdSystemValue (new Integer (svalueSv));
                    }

                    //	base members
                    readBaseMembers (senameSv, svalueSv);

                    // try next item in NodeList
                }
            }
        }
        // Called after the loop, so the final type is 21 whatever the loop did.
        setType (21);
    }

    public void writeXMLCDANode (Document ioDOMDoc, Element ioDOMElem)
    {
        Element vE;
        Element child;
        Text temp;

        vE = ioDOMDoc.createElement ("systemvalobj");
        ioDOMElem.appendChild (vE);

        child = ioDOMDoc.createElement ("idsystemval");
        // Written as decimal text inside the systemvalobj element, which the Node constructor
        // reads back when given that element.
        temp = ioDOMDoc.createTextNode (Integer.toString (mSystemValueId));
        child.appendChild (temp);
        vE.appendChild (child);

        super.writeXMLCDANode (ioDOMDoc, vE);
    }

    public String convertToNetPacket ()
    {

        StringBuffer sbPktData = new StringBuffer (256);

        // The packet is three lines, for example "21\n<data type id>\n71\n" for id 71.
        sbPktData.append ("21\n");
        //  Base Members 

        sbPktData.append (getIdEVDT () + "\n");

        sbPktData.append (mSystemValueId + "\n");

        return sbPktData.toString ();

    }

    public DataStructObject convertToMetadataDataStructObject (DSOBuilder dsoBuilder) throws Exception
    {
        DSOSystemValue dsoSysValue = (DSOSystemValue)dsoBuilder.buildDSO (DataStructObject.DataStructObjectRecordType.SYSTEMVALUE);
        dsoSysValue.setEverestDataTypeID (JdeEVDT.getEnumFromNum (getIdEVDT ()));
        // The id is wrapped as an UnsignedInt, so negative ids are passed through as given.
        dsoSysValue.setValueID (new UnsignedInt (mSystemValueId));
        return dsoSysValue;
    }

    public int getIdSystemValue ()
    {
        return mSystemValueId;
    }

    private void setIdSystemValue (int idSystemValue)
    {
        mSystemValueId = idSystemValue;
        // Ids other than 71 and 18 store the id but leave the data type and display string
        // unchanged.
        switch (idSystemValue)
        {
        case CSystemValueObject.SYSTEMVAL_DATETODAY:
            setIdEVDT (JdeEVDT.JDEDateType.toInt ());
            setDisplayString ("DateToday [SL]");
            break;

        case CSystemValueObject.SYSTEMVAL_DATEAGEASOF:
            setIdEVDT (JdeEVDT.JDEDateType.toInt ());
            setDisplayString ("DateAgeAsOf [SL]");
            break;
        }
    }

    /**
     * Returns the String representation of this object.
     * 
     * @return String in the form <code>SL: xxx | id</code>.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer ();

        // Produces, for example, "SL: <base text> | 71".
        sb.append ("SL: " + super.toString ());
        sb.append (" | ");
        sb.append (mSystemValueId);

        return sb.toString ();
    }

}
