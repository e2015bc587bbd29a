// Part of the stand-in for the MQ server ("the kernel", not in this project): what its queue
// receivers and connection consumers share towards the service manager.
package pelvibex.jms.ex.ptp;

/**
 * A consumer of a queue. The manager calls deliver when messages may be waiting for it.
 */
abstract class ExQueueConsumer
{
    /**
     * Hands over the waiting messages the consumer has asked for, if any.
     */
    abstract void deliver();
}
