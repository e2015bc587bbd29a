/*
 * Predicate node holding a numeric constant. evalVal tests a message value against it with the
 * node's operator, and compareTo orders the constant against a given value.
 */
package pelvibex.jms.cbr.eng;

/******************************************
 *
 * DoublePredicateNode Class Definition
 *
 ******************************************/
public class DoublePredicateNode extends PredicateNode
{
	// Floating Value Predicate Node
	private double value;

	public DoublePredicateNode(String strOp, double dfValue, PredicateTreesContainer c, int predType, int nType, String pName)
	{
		super(strOp, c, predType, nType, pName);
		value = dfValue;
	}
	public double getValue()
	{
		return value;
	}

	/**
	 * Sign of value minus dfValue; e.g. value 5.0 against 3.0 gives 1. NaN is neither equal nor
	 * less, so it yields 1.
	 */
	public int compareTo(double dfValue)
	{
		if (value == dfValue)
			return 0;
		else if (value < dfValue)
			return -1;
		else
			return 1;
	}

	@Override
	public String toString()
	{
		return m_PredicateName + " " + m_strOperator + " " + value;
	}

	/**
	 * The message value sits on the left: with operator "<" and value 10, evalVal(7) is true. Any
	 * other operator, such as "=", yields false.
	 */
	public boolean evalVal(double dfValue)
	{
		if (m_strOperator.equals(">="))
		{
			if (dfValue >= value)
				return true;
			else
				return false;
		}
		else if (m_strOperator.equals(">"))
		{
			if (dfValue > value)
				return true;
			else
				return false;
		}

		else if (m_strOperator.equals("<="))
		{
			if (dfValue <= value)
				return true;
			else
				return false;
		}
		else if (m_strOperator.equals("<"))
		{
			if (dfValue < value)
				return true;
			else
				return false;
		}
		return false;
	}
}
