/*
 * Three-valued evaluation result; UNDEFINED is the starting value of every predicate node.
 */
package pelvibex.jms.cbr.eng;

public interface PredicateValue {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int UNDEFINED = 2;
}
