/*
 * Checked exception whose message is the reason string passed at construction.
 */
package pelvibex.jms.cbr.eng;

public class UnavailableNodeTypeException extends Exception {
    public UnavailableNodeTypeException(String reason){
        super(reason);
    }
}
