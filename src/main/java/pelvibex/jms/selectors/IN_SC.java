/*
 * Evaluates an IN test on a String property or, for selected header fields, a text form of the
 * header. It reports TRUE when the value equals any String in the values list, FALSE when none
 * does, and UNDEFINED when there is no value. toString lists the values in selector form.
 */
package pelvibex.jms.selectors;

import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Message;

class IN_SC implements SelectorCondition {
	private String propertyName;
	private IPelvibexList values;

	IN_SC(String propertyName, IPelvibexList vals) {
		this.propertyName = propertyName;
		this.values = vals;
	}

	public int evaluate(Message message) {
		try {
			Object prop = message.getObjectProperty(propertyName);
			// A non-String property is not compared at all, so the test is unknown.
			if (prop != null && !prop.getClass().getName().equals("java.lang.String"))
				return MessageSelector.UNDEFINED;
			String str = (String) prop;
			if (str == null) {
				if (propertyName.equals("JMSDeliveryMode"))
					str = (message.getJMSDeliveryMode()) + "";
				else if (propertyName.equals("JMSPriority"))
					str = (message.getJMSPriority()) + "";
				else if (propertyName.equals("JMSMessageID"))
					str = message.getJMSMessageID();
				else if (propertyName.equals("JMSTimestamp"))
					str = (message.getJMSTimestamp()) + "";
				else if (propertyName.equals("JMSCorrelationID"))
					str = message.getJMSCorrelationID();
				else if (propertyName.equals("JMSType"))
					str = message.getJMSType();
			}

			if (str == null)
				return MessageSelector.UNDEFINED;
			Enumeration e = values.elements();
			while (e.hasMoreElements()) {
				String val2 = (String) e.nextElement();

				// Delivery mode is held as numeric text, so the names PERSISTENT and
				// NON_PERSISTENT are also accepted; with str "2" (DeliveryMode.PERSISTENT), both
				// "2" and "PERSISTENT" match.
				if (propertyName.equals("JMSDeliveryMode")) {
					if (val2.equals("PERSISTENT") && str.equals("" + DeliveryMode.PERSISTENT)) {
						return MessageSelector.TRUE;
					}

					if (val2.equals("NON_PERSISTENT") && str.equals("" + DeliveryMode.NON_PERSISTENT)) {
						return MessageSelector.TRUE;
					}
				}

				if (val2.equals(str)) {
					return MessageSelector.TRUE;
				}
			}
			return MessageSelector.FALSE;
		} catch (Exception e) {
		}
		// Reached only when an exception is thrown, for example by a header read, and it reports
		// FALSE.
		return MessageSelector.FALSE;
	}

	public String toString() {
		String str = propertyName + " IN (";
		for (Enumeration e = values.elements(); e.hasMoreElements();)
			str += ((String) e.nextElement()) + ", ";
		str = str + ")";
		return str;
	}
}
