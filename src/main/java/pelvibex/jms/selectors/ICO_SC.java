/*
 * Evaluates an arithmetic comparison (=, <>, >, >=, <, <=) between a left value and a right
 * expression node. The constructor decides the left value: either a named message property or
 * header, optionally negated by a leading NOT, or another expression node. The right node is
 * evaluated against the same message. Both sides are compared as doubles, and the outcome maps to
 * MessageSelector TRUE, FALSE or UNDEFINED.
 */
package pelvibex.jms.selectors;

import javax.jms.Message;

class ICO_SC implements SelectorCondition {
	private String propertyName;
	private int operator;
	private TreeNode rightOperand;
	private TreeNode leftOperand;

	/**
	 * Property form: leftOperand stays null, and propertyName selects the left value.
	 */
	ICO_SC(String propertyName, int operator, TreeNode rightOperand) {
		this.propertyName = propertyName;
		this.operator = operator;
		this.rightOperand = rightOperand;
	}

	/**
	 * Expression form: propertyName stays null, which evaluate uses to choose leftOperand.
	 */
	ICO_SC(TreeNode leftOperand, int operator, TreeNode rightOperand) {
		this.leftOperand = leftOperand;
		this.operator = operator;
		this.rightOperand = rightOperand;
	}

	public int evaluate(Message message) {
		if (rightOperand == null)
			return MessageSelector.FALSE;
		// Delivery mode never takes part in an arithmetic comparison; it gives FALSE.
		if (propertyName != null && propertyName.equals("JMSDeliveryMode"))
			return MessageSelector.FALSE;
		boolean result = false;
		try {
			double val = 0;
			if (propertyName != null) {
				boolean negate = false;
				// relevantProperty is the name actually read and differs from propertyName only in
				// the NOT form; a name such as NOTE keeps its full text because its fourth
				// character is an identifier part.
				String relevantProperty = propertyName;
				// A name starting with "NOT" and a separator is read as the negated property after that prefix.
				// For example, "NOT x" reads x and flips its sign.
				if (propertyName.startsWith("NOT") && propertyName.length() > 3
						&& !Character.isJavaIdentifierPart(propertyName.charAt(3))) {
					negate = true;
					relevantProperty = propertyName.substring(propertyName.indexOf("NOT") + 3).trim();
				}
				try {
					Object prop = message.getObjectProperty(relevantProperty);
					// A missing property makes getClass throw, and a type other than Float or
					// Double throws explicitly; both cases fall through to the long read below,
					// which covers integer-typed values.
					String propClass = prop.getClass().getName();
					if (propClass.equalsIgnoreCase("java.lang.String"))
						return MessageSelector.FALSE;
					else if (propClass.equalsIgnoreCase("java.lang.Float"))
						val = ((Float) prop).floatValue();
					else if (propClass.equalsIgnoreCase("java.lang.Double"))
						val = ((Double) prop).doubleValue();
					else
						throw new Exception("The Object is not a float or double");
				} catch (Exception e1) {
					try {
						val = message.getLongProperty(relevantProperty);
					} catch (Exception e2) {
						// If no long value is available, only these header fields are tried.
						// Anything else is unknown.
						if (relevantProperty.equals("JMSPriority"))
							val = message.getJMSPriority();
						else if (relevantProperty.equals("JMSTimestamp"))
							val = message.getJMSTimestamp();
						else
							return MessageSelector.UNDEFINED; // an absent property compares as unknown
					}
				}
				if (negate)
					val = val * (-1);
			} else
				val = leftOperand.evaluateAE(message);

			double val2 = rightOperand.evaluateAE(message);

			// An unknown operator matches no case and leaves result false; any exception also ends
			// as FALSE.
			switch (operator) {
			case PelvibexToken.TK_OPERATOR_EQ:
				result = (val == val2);
				break;
			case PelvibexToken.TK_OPERATOR_GT:
				result = (val > val2);
				break;
			case PelvibexToken.TK_OPERATOR_GE:
				result = (val >= val2);
				break;
			case PelvibexToken.TK_OPERATOR_LT:
				result = (val < val2);
				break;
			case PelvibexToken.TK_OPERATOR_LE:
				result = (val <= val2);
				break;
			case PelvibexToken.TK_OPERATOR_NE:
				result = (val != val2);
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
		String pName;
		if (propertyName == null)
			pName = leftOperand.toString();
		else
			pName = propertyName;
		return pName + " " + t.toString() + " " + rightOperand;
	}
}
