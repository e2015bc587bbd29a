/*
 * Consumer contract with one boolean check, canDeliver, taken by PelvibexSession's consumer
 * methods.
 */
package pelvibex.jms.runtime;

public interface IConsumer {
    boolean canDeliver() ;
}
