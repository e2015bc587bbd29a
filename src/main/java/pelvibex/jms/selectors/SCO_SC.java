/*
 * Evaluates a selector test of the form name = 'text' or name <> 'text' against one message and
 * returns MessageSelector's TRUE, FALSE or UNDEFINED code. The value is read as a message
 * property, with a fallback to the JMS header of the same name. A String value is compared with
 * equals. A value that is still missing gives UNDEFINED, while any other type or any exception
 * gives FALSE.
 */
package pelvibex.jms.selectors;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/**
  * To compare String values
**/

class SCO_SC implements SelectorCondition
{
	/**
	 * Names the property or header to read; when rightIsIdentifier is set and no value is found,
	 * this text itself is compared with value.
	 */
	private String propertyName;
	private int operator;
	private String value;
    /**
     * Set by the parser when the left operand was a string literal.
     */
    private boolean rightIsIdentifier;
	SCO_SC(String propertyName, int operator, String value,  boolean rightIsIdentifier)
	{
		this.propertyName = propertyName;
		this.operator = operator;
		this.value = value;
                this.rightIsIdentifier = rightIsIdentifier;
	}

	public int evaluate(Message inTrawMsg)
	{
		boolean result = false;
        try
        {
            Object valueOfPropertyFromMessage = inTrawMsg.getObjectProperty(propertyName);
			if(valueOfPropertyFromMessage == null)
			{
				// Headers are reached only when the property lookup yields null. Numeric headers
				// become their decimal text, so priority 4 matches JMSPriority = '4', and delivery
				// modes map to the PERSISTENT and NON_PERSISTENT words the parser requires.
				if( propertyName.equals("JMSDeliveryMode") )
				{
					switch( inTrawMsg.getJMSDeliveryMode())
					{
						case DeliveryMode.NON_PERSISTENT:
							valueOfPropertyFromMessage = "NON_PERSISTENT";
							break;
						case DeliveryMode.PERSISTENT :
							valueOfPropertyFromMessage = "PERSISTENT";
							break;
						default:
							break;
					}
				}
				else if( propertyName.equals("JMSPriority") )
					valueOfPropertyFromMessage = inTrawMsg.getJMSPriority()+"";
				else if( propertyName.equals("JMSMessageID") )
	               valueOfPropertyFromMessage =  (inTrawMsg.getJMSMessageID());
				else if( propertyName.equals("JMSTimestamp") )
					valueOfPropertyFromMessage = inTrawMsg.getJMSTimestamp()+"";
		        else if( propertyName.equals("JMSCorrelationID") )
					valueOfPropertyFromMessage = inTrawMsg.getJMSCorrelationID();
		        else if( propertyName.equals("JMSType") )
					valueOfPropertyFromMessage = inTrawMsg.getJMSType();
			}

            // An absent property compares as unknown, so NOT does not turn it into a match.
            if (valueOfPropertyFromMessage == null && !rightIsIdentifier)
                return MessageSelector.UNDEFINED;
            if (valueOfPropertyFromMessage != null)
            {
                // A non-String value, such as an Integer, yields FALSE rather than UNDEFINED under
                // either operator.
                if (valueOfPropertyFromMessage.getClass().getName().equalsIgnoreCase("java.lang.String"))
                {

                    // Only EQ and NE are handled; any other operator leaves result false.
                    switch (operator)
                    {
                        case PelvibexToken.TK_OPERATOR_EQ:

                            if (((String)valueOfPropertyFromMessage).equals(value))
                                result = true;
                            else
                                result = false;
                            break;

                        case PelvibexToken.TK_OPERATOR_NE:

                            if (((String)valueOfPropertyFromMessage).equals(value))
                                result = false;
                            else
                                result = true;
                            break;
                    }
                }
                else
                    result = false;
            }
            // When no value was found and the left side was a literal, the name text is compared
            // directly with value, so equal texts give TRUE under EQ and FALSE under NE.
            if (valueOfPropertyFromMessage == null && propertyName != null && value != null && rightIsIdentifier)
            {
                switch (operator)
                {
                    case PelvibexToken.TK_OPERATOR_EQ:

                        if (propertyName.equals(value))
                            result = true;
                        else
                            result = false;
                        break;

                    case PelvibexToken.TK_OPERATOR_NE:

                        if (propertyName.equals(value))
                            result = false;
                        else
                            result = true;
                        break;
                }
            }
        }
        catch (Exception exp)
        {
        }
        // A missing value is UNDEFINED (above); any exception during evaluation yields
        // FALSE.
        if (result)
            return MessageSelector.TRUE;
        else
            return MessageSelector.FALSE;
	}

	@Override
	public String toString()
	{
		String opr = new PelvibexToken(operator).toString();
		return propertyName + " " + opr + " " + value;
	}
}
