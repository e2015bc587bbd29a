/*
 * Codes for a node's value kind, passed as nType and read back by getPredicateNodeType.
 */
package pelvibex.jms.cbr.eng;

public interface PredicateNodeType
{
	public static final int TYPE_STRING = 1;
	public static final int TYPE_DOUBLE = 2;
}
