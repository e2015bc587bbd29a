/*
 * Evaluates a selector comparison between a message property and a boolean constant, giving
 * MessageSelector.TRUE, FALSE or UNDEFINED; toString renders it back as selector text.
 */
package pelvibex.jms.selectors;

import javax.jms.Message;

class BCO_SC implements SelectorCondition {
	private String propertyName;
	private int operator;
	private boolean expectedValue;

	BCO_SC(String propertyName, int operator, boolean expectedValue) {
		this.propertyName = propertyName;
		this.operator = operator;
		this.expectedValue = expectedValue;
	}

	public int evaluate(Message message) {
		boolean result = false;
		try {
			Object prop = message.getObjectProperty(propertyName);
			if (prop == null)
				return MessageSelector.UNDEFINED;
			// Only a Boolean value is compared; any other type, such as the String "true", gives
			// FALSE rather than UNDEFINED.
			if (!prop.getClass().getName().equalsIgnoreCase("java.lang.Boolean")) {
				return MessageSelector.FALSE;
			}
			boolean val = ((Boolean) prop).booleanValue();
			result = (val == expectedValue);

			// An operator other than EQ or NE keeps the equality result set above; an exception
			// from the property read leaves result false, so FALSE is returned.
			switch (operator) {
			case PelvibexToken.TK_OPERATOR_EQ:
				result = (val == expectedValue);
				break;
			case PelvibexToken.TK_OPERATOR_NE:
				result = (val != expectedValue);
				break;
			}

		} catch (Exception e) {
		}
		if (result)
			return MessageSelector.TRUE;
		return MessageSelector.FALSE;
	}

	public String toString() {
		PelvibexToken t = new PelvibexToken(operator);
		return propertyName + " " + t.toString() + " " + expectedValue;
	}
}
