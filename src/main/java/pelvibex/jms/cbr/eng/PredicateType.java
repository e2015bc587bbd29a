/*
 * Integer codes for the kind of comparison a predicate node performs, stored in its
 * m_PredicateType.
 */
package pelvibex.jms.cbr.eng;

public interface PredicateType
{
	// Predicate Types
	public static final int EQUAL_PREDICATE = 1;
	public static final int LESS_THAN_PREDICATE = 2;
	public static final int GREATER_THAN_PREDICATE = 3;
	public static final int INEQUAL_PREDICATE = 4;
	public static final int LIKE_PREDICATE = 5;
	public static final int NULL_PREDICATE = 6;
}
