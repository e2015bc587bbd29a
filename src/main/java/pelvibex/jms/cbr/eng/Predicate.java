/*
 * Package-private mutable holder of a predicate string with an index and a depth.
 */
package pelvibex.jms.cbr.eng;

public class Predicate
{
	/******************************************
	*
	* Class Predicate Definition
	*
	******************************************/
	private String predicateString;
	/**
	 * Stays 0 unless set by the three-argument constructor or setIndex.
	 */
	private int index;
	private int depth;

	Predicate(String predString, int depth)
	{
		predicateString = predString;
		this.depth = depth;
	}

	Predicate(String predString, int indexToken, int depth)
	{
		predicateString = predString;
		index = indexToken;
		this.depth = depth;
	}

	@Override
	public String toString()
	{
		return "Element " + predicateString + ", index " + index + ", Depth " + depth;
	}

	int getIndex()
	{
		return index;
	}

	int getDepth()
	{
		return depth;
	}
	String getPredicateString()
	{
		return predicateString;
	}

	void setIndex(int val)
	{
		index = val;
	}

	void setDepth(int val)
	{
		depth = val;
	}
	void setPredicateString(String val)
	{
		predicateString = val;
	}
}
