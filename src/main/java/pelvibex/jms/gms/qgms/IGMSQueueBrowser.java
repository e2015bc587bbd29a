package pelvibex.jms.gms.qgms;

import java.util.Enumeration;

import pelvibex.jms.common.PelvibexException;

/**
 * Browses a queue without consuming: an Enumeration of the messages in delivery order.
 */
public interface IGMSQueueBrowser extends Enumeration
{
    public void deleteExpiredMessage(int priority, long gmsIndex) throws PelvibexException;
}
