package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

import javax.jms.Connection;
import javax.jms.JMSException;

public interface IPelvibexQueueConnection extends Connection {
    /** Revalidates a JMS Connection. It does so by regenerating
     * the connection flow. When it regenerates connection flow
     * the expiry times of all messages are updated. Also, all the
     * parameters of the connection state are updated given the new
     * connection
     * @exception  javax.jms.JMSException in case of some  error while trying to
     * push the locally stored messages
     */

    void revalidate() throws JMSException;


    public void setCSPConnectionID(String cspConnectionID) throws PelvibexException;

    /**
     * Acts on the locally stored messages that revalidate also pushes. purgePendingMessages below
     * works on the same store.
     */
    public void sendPendingMessages() throws Exception;

    /**
     * There are two ping forms: this one takes an explicit timeout in milliseconds and the next
     * one takes none. Both report failure as PelvibexException.
     */
    void ping(int timeoutInMilliSeconds) throws PelvibexException;

    void ping() throws PelvibexException;


    public void purgePendingMessages() throws Exception;

    PelvibexConnectionProperties getServerProperties();

    String getConnectUrl();
}
