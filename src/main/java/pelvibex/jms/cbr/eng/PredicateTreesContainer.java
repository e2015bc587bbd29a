/*
 * Holds up to seven tree roots, one per kind of predicate: string and numeric equality, numeric
 * less-than and greater-than, string and numeric inequality, and null tests. Each slot starts null
 * and is replaced as a whole by its setter.
 */
package pelvibex.jms.cbr.eng;

/**
 * PredicateTreesContainer Class Definition
 */
public class PredicateTreesContainer
{

	private PredicateNode EqString = null;
	private PredicateNode EqDouble = null;
	private PredicateNode LessThanDouble = null;
	private PredicateNode GreaterThanDouble = null;

	private PredicateNode InEqString = null;
	private PredicateNode InEqDouble = null;
	private PredicateNode NullNode = null;

	public PredicateNode getEqString()
	{
		return EqString;
	}

	public PredicateNode getEqDouble()
	{
		return EqDouble;
	}

	public PredicateNode getLessThanDouble()
	{
		return LessThanDouble;
	}

	public PredicateNode getGreaterThanDouble()
	{
		return GreaterThanDouble;
	}

	public PredicateNode getIneqString()
	{
		return InEqString;
	}

	public PredicateNode getIneqDouble()
	{
		return InEqDouble;
	}

	public PredicateNode getNull()
	{
		return NullNode;
	}


	/**
	 * @return true if the predicatenode is null
	    false otherwise
	 */

	public boolean isNull()
	{

		// Every one of the seven slots must be null; a single root in any slot makes the container
		// non-empty.
		if (EqString == null
			&& EqDouble == null
			&& LessThanDouble == null
			&& GreaterThanDouble == null
			&& InEqString == null
			&& InEqDouble == null
			&& NullNode == null)
			return true;

		return false;

	}

	public void setEqString(PredicateNode val)
	{
		EqString = val;
	}

	public void setEqDouble(PredicateNode val)
	{
		EqDouble = val;
	}

	public void setLessThanDouble(PredicateNode val)
	{
		LessThanDouble = val;

	}

	public void setGreaterThanDouble(PredicateNode val)
	{
		GreaterThanDouble = val;
	}

	public void setInEqString(PredicateNode val)
	{
		InEqString = val;
	}

	public void setInEqDouble(PredicateNode val)
	{
		InEqDouble = val;
	}

	public void setNull(PredicateNode val)
	{
		NullNode = val;
	}
}
