/*
 * Predicate node with an empty operator and no compared constant, so toString prints the name
 * followed by a single space.
 */
package pelvibex.jms.cbr.eng;

/******************************************
 *
 * NullPredicateNode Class Definition
 *
 ******************************************/
public class NullPredicateNode extends PredicateNode
{

	public NullPredicateNode(PredicateTreesContainer c, String pName, int type)
	{
		super("", c, type, 0, pName);
	}

	@Override
	public String toString()
	{
		return m_PredicateName + " " +  m_strOperator;
	}
}
