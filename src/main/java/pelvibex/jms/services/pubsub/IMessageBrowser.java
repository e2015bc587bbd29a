/*
 * Enumeration-style browser contract for topics, with hasMoreElements, nextElement and close.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;

public interface IMessageBrowser
{
    public boolean hasMoreElements() throws PelvibexException;

    public Object nextElement() throws PelvibexException;

    public void close() throws PelvibexException;
}
