/*
 * Static helpers that move values between XML text and JMS types. They escape text for output,
 * parse property strings into primitives, read delivery modes by number or by name, and map
 * property type codes to and from their names. Parse failures are reported as JMSException.
 */
package pelvibex.jms.xml;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Purpose >  To provide utilities for conversion of data from
 * 			  one to another.
 */

class XMLUtility
{

	/**
	 * Escapes &amp;, &lt;, &gt; and &quot; so that any text can be written as XML character data; the
	 * parser turns them back. null stays "null", as the header writer prints it.
	 */
	static String escape(String value)
	{
		if (value == null)
			return "null";
		// The buffer starts at the input length and grows when entities lengthen the output, so
		// "a<b" becomes "a&lt;b".
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch (ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				// Apostrophes are left as they are, which suits element text and the double-quoted
				// attributes the adapters write.
				case '"': out.append("&quot;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	// No format check is performed; every value is accepted.
	public static boolean checkTimeStampFormat(String date, String format) throws JMSException {
		return true;
	}


	public static long convertStringToLong(String value) throws JMSException
	{
		try
		{
			// Out-of-range text such as 9223372036854775808 also raises NumberFormatException and
			// so becomes a JMSException.
			return Long.parseLong(value);
		}
		catch(NumberFormatException n)
		{
			throw new JMSException("InValid Long Property");
		}
	}

	public static int convertStringToInt(String value) throws JMSException
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch(NumberFormatException n)
		{
			throw new JMSException("InValid Int Property");
		}
	}

	public static boolean convertStringToBoolean(String value) throws JMSException
	{
		// Only true or false pass, in any letter case; "1" or "yes" throw. A null value throws
		// NullPointerException from equalsIgnoreCase.
		if(value.equalsIgnoreCase("TRUE"))
		{
	  		return true;
		}
		else if(value.equalsIgnoreCase("FALSE"))
		{
	  		return false;
		}
		else
		{
	  		throw new JMSException("InValid Boolean Property");
		}
	}

	public static byte convertStringToByte(String value) throws JMSException
	{
		try
		{
	   		// Only -128 to 127 is accepted, so "200" throws.
	   		return Byte.parseByte(value);
	   
		}
		catch(NumberFormatException n)
		{
			throw new JMSException("InValid Byte Property");
		}
	}

	public static short convertStringToShort(String value) throws JMSException
	{
		try
		{
			return Short.parseShort(value);
		}
		catch(NumberFormatException n)
		{
			throw new JMSException("InValid Short Property");
		}
	}

	public static float convertStringToFloat(String value) throws JMSException
	{
		try
		{
			// Float.valueOf also accepts forms such as "1e3", "NaN" or "1.5f".
			return (Float.valueOf(value)).floatValue();
		}
		catch(NumberFormatException n)
		{
			throw new JMSException("InValid Float Property");
		}
	}

	public static double convertStringToDouble(String value) throws JMSException
	{
		try
		{
			return (Double.valueOf(value)).doubleValue();
		}
		catch(NumberFormatException n)
		{
			throw new JMSException("InValid Double Property");
		}
	}

	public static int convertStringToDeliveryMode(String value) throws JMSException
	{
		try
		{
			// A number is returned unchanged, so "7" gives 7. Only non-numeric text falls through
			// to the name check, which ignores letter case, so "non_persistent" gives
			// NON_PERSISTENT.
			return Integer.parseInt(value);
		}
		catch(NumberFormatException n)
		{
			//if it is not a number,we accept it is a String.
			if(value.equalsIgnoreCase("Persistent"))
			{
				return DeliveryMode.PERSISTENT;
			}
			else if(value.equalsIgnoreCase("Non_Persistent"))
			{
				return DeliveryMode.NON_PERSISTENT;
			}
			else
			{
				throw new JMSException("InValid Delivery Mode");
			}
		}		
	}

	// No destination is created; always returns null.
	public static Destination convertToDestination(String value,String type) throws JMSException
	{
		if(type.equalsIgnoreCase("Queue"))
		{
		}
		if(type.equalsIgnoreCase("Topic"))
		{
		}
		return null;
	}


	public static String convertByteToPropertyType(byte ptype) throws JMSException {

		// Starting from "String" means StringIndex and any code not listed below both yield
		// "String".
		String s = "String";
		switch(ptype) {
			case IXMLConstants.ByteIndex: s = "Byte";
				break;
			case IXMLConstants.ShortIndex: s = "Short";
				break;
			case IXMLConstants.IntIndex: s = "Integer";
				break;
			case IXMLConstants.FloatIndex: s = "Float";
				break;
			case IXMLConstants.DoubleIndex: s = "Double";
				break;
			case IXMLConstants.LongIndex: s = "Long";
				break;
			case IXMLConstants.StringIndex: s = "String";
				break;
			case IXMLConstants.BoolIndex: s = "Bool";
				break;
			default: s = "String";
		}
		return s;
	}

	/**
	 * Names are matched ignoring case and are the same ones convertByteToPropertyType writes, so
	 * listed codes round-trip. "Int" or "Boolean" throw, because the expected names are "Integer"
	 * and "Bool".
	 */
	public static byte convertStringToPropertyType(String ptype) throws JMSException {
		int i = -1;
		if(ptype.equalsIgnoreCase("Byte")) return IXMLConstants.ByteIndex;
		else
			if(ptype.equalsIgnoreCase("Short")) return IXMLConstants.ShortIndex;
			else
				if(ptype.equalsIgnoreCase("Integer")) return IXMLConstants.IntIndex;
				else
					if(ptype.equalsIgnoreCase("Double")) return IXMLConstants.DoubleIndex;
					else
						if(ptype.equalsIgnoreCase("Float")) return IXMLConstants.FloatIndex;
						else
							if(ptype.equalsIgnoreCase("Long")) return IXMLConstants.LongIndex;
							else
								if(ptype.equalsIgnoreCase("String")) return IXMLConstants.StringIndex;
								else
									if(ptype.equalsIgnoreCase("Bool")) return IXMLConstants.BoolIndex;
									else throw new JMSException("InValid Property Type");

	}
}
