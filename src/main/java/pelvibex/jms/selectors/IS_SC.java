/*
 * Evaluates an IS NULL test on a message property, using the header accessors instead for selected
 * JMS header names.
 */
package pelvibex.jms.selectors;

import javax.jms.Message;

class IS_SC implements SelectorCondition {
	private String propertyName;

	IS_SC(String propertyName) {
		this.propertyName = propertyName;
	}

	public int evaluate(Message message) {
		boolean result = false;
		try {
			// A property that is missing or has a null value counts as null.
			if (!message.propertyExists(propertyName))
				result = true;
			if (message.getObjectProperty(propertyName) == null)
				result = true;
			// Header names override the property checks: the ID, timestamp, correlation and type
			// headers keep the property-based result only while unset (timestamp 0), and priority
			// and delivery mode never count as null.
			if (propertyName.equals("JMSMessageID") && message.getJMSMessageID() != null)
				result = false;
			else if (propertyName.equals("JMSTimestamp") && message.getJMSTimestamp() != 0)
				result = false;
			else if (propertyName.equals("JMSCorrelationID") && message.getJMSCorrelationID() != null)
				result = false;
			else if (propertyName.equals("JMSType") && message.getJMSType() != null)
				result = false;
			else if (propertyName.equals("JMSPriority"))
				result = false;
			else if (propertyName.equals("JMSDeliveryMode"))
				result = false;

		} catch (Exception e) {
		}
		if (result)
			return MessageSelector.TRUE;
		return MessageSelector.FALSE;
	}

	public String toString() {
		return propertyName + " IS NULL";
	}
}
