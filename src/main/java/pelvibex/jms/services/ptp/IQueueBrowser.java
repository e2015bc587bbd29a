/*
 * Enumeration-style browser contract for a queue, which also accepts a JMS QueueBrowser through a
 * setter.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;

import javax.jms.QueueBrowser;

public interface IQueueBrowser
{
    public boolean hasMoreElements() throws PelvibexException;

    public Object nextElement() throws PelvibexException;

    public void close() throws PelvibexException;

    public void setQueueBrowser( QueueBrowser queueBrowser );
}
