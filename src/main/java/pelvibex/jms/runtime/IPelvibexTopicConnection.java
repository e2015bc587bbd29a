package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Topic counterpart of IPelvibexQueueConnection. It has the same revalidate, ping and
 * pending-message operations, but no getServerProperties.
 */
public interface IPelvibexTopicConnection extends Connection {
    void revalidate() throws JMSException;

    void setCSPConnectionID(String cspConnectionID) throws PelvibexException;

    void ping(int timeoutInMilliSeconds) throws PelvibexException;

    void ping() throws PelvibexException;

    void sendPendingMessages() throws Exception;

    void purgePendingMessages() throws Exception;

    String getConnectUrl();
}
