/*
 * Evaluates a BETWEEN condition by reading a numeric message property or header value and testing
 * whether it lies within two bounds, both inclusive; each bound is computed from an expression
 * node against the same message.
 */
package pelvibex.jms.selectors;

import javax.jms.Message;

class Between_SC implements SelectorCondition {
	private String propertyName;
	private TreeNode lowerBound;
	private TreeNode upperBound;

	Between_SC(String propertyName, TreeNode lowerBound, TreeNode upperBound) {
		this.propertyName = propertyName;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public int evaluate(Message message) {
		if (lowerBound == null || upperBound == null)
			return MessageSelector.FALSE;
		// JMSDeliveryMode never takes part in BETWEEN; it always yields FALSE.
		if (propertyName.equals("JMSDeliveryMode"))
			return MessageSelector.FALSE;
		boolean result = false;
		try {
			Object prop = message.getObjectProperty(propertyName);

			// A String-valued property is not converted to a number, so the test is unknown.
			if (prop != null && prop.getClass().getName().equals("java.lang.String"))
				return MessageSelector.UNDEFINED;
			double val = 0;
			// The value is read as double first, then as long, then from a header field. If all of
			// these fail, the result is unknown.
			try {
				val = message.getDoubleProperty(propertyName);
			} catch (Exception e1) {
				try {
					val = message.getLongProperty(propertyName);
				} catch (Exception e2) {
					if (propertyName.equals("JMSDeliveryMode"))
						val = message.getJMSDeliveryMode();
					else if (propertyName.equals("JMSPriority"))
						val = message.getJMSPriority();
					else if (propertyName.equals("JMSTimestamp"))
						val = message.getJMSTimestamp();
					else
						return MessageSelector.UNDEFINED; // no numeric value: unknown, not 0
				}
			}

			double lb = lowerBound.evaluateAE(message);
			double ub = upperBound.evaluateAE(message);
			double lb2 = lb;
			double ub2 = ub;
			// Reversed bounds are swapped, so BETWEEN 10 AND 2 accepts the same values as BETWEEN
			// 2 AND 10; for example, 5 gives TRUE.
			if (lb > ub) {
				lb2 = ub;
				ub2 = lb;
			}

			if (val >= lb2 && val <= ub2)
				result = true;
		} catch (Exception e) {
		}
		// Any exception from the reads or from evaluating the bounds leaves result false, so the
		// outcome is FALSE, not UNDEFINED.
		if (result)
			return MessageSelector.TRUE;
		return MessageSelector.FALSE;
	}

	public String toString() {
		return (propertyName + " BETWEEN " + lowerBound + " AND " + upperBound);
	}
}
