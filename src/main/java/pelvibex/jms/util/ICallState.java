package pelvibex.jms.util;

/**
 * Marks an object whose call can be waiting on a blocking queue (a receiver in a blocking receive).
 */
public interface ICallState
{
}
