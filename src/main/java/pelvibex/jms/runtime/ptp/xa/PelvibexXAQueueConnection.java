/*
 * XA queue connection built on a proxy connection. Both XA session creators mark the connection as
 * used. They then get a session proxy from the synchronized `createXASessionFromProxy`, which
 * first requires the connection to be alive. The proxy is wrapped in a `PelvibexXAQueueSession`
 * whose inner queue session is registered with `addSession`. `createSession` returns an ordinary
 * queue session. Connection consumers are created only for Pelvibex queues with storage type 1.
 */
package pelvibex.jms.runtime.ptp.xa;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.IPelvibexXAQueueConnection;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.ptp.PelvibexQueue;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnection;
import pelvibex.jms.runtime.ptp.PelvibexQueueSession;
import pelvibex.jms.services.ptp.xa.IXAQueueSession;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class PelvibexXAQueueConnection
        extends PelvibexQueueConnection
        implements XAQueueConnection, IPelvibexXAQueueConnection, RtlErrorCodes
    {
    /**
     * Proxy implementation of XAQueueConnection
     */
    PelvibexXAQueueConnectionProxy m_xaQueueConnection = null;

    /**
     * Constructor
     */
    public PelvibexXAQueueConnection(
            PelvibexXAQueueConnectionFactory parent,
            PelvibexXAQueueConnectionProxy connection,
            String connectionUsername,
            String connectionPassword) throws PelvibexException
        {
        // The parent and this class share the same proxy object. `m_xaQueueConnection` keeps it
        // with its XA type so XA session proxies can be requested from it.
        super(parent, connection, connectionUsername, connectionPassword);
        m_xaQueueConnection = connection;
        }

    /**
     * Create an XA queue session.
     */
    public XAQueueSession createXAQueueSession() throws PelvibexException, javax.jms.IllegalStateException
        {
        // Because the guard only skips a field that is already true, the effect is to always leave
        // `hasBeenUsed` true.
        if(!super.hasBeenUsed)
        super.hasBeenUsed = true;

        IXAQueueSession xaQueueSessionProxy = createXASessionFromProxy();
        // The false flag marks a session created through the public API. `_createXASession` passes
        // true instead.
        PelvibexXAQueueSession pelvibexXASession = new PelvibexXAQueueSession(this, xaQueueSessionProxy, false);
        // The inner queue session is registered with the connection, not the XA wrapper that is
        // returned.
        addSession((PelvibexQueueSession)pelvibexXASession.getQueueSession());
        return pelvibexXASession;
        }

    public XASession createXASession() throws JMSException
        {
        return createXAQueueSession();
        }

    /**
     * No XA session is made here. The call builds a plain queue session with the given transacted
     * flag and acknowledge mode.
     */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
        {
        return createQueueSession(transacted, acknowledgeMode);
        }

    /**
     * Create an internal XA queue session.
     */

    public XAQueueSession _createXASession() throws JMSException
        {
        // The internal variant follows the same steps as `createXAQueueSession`, differing only in
        // the true flag passed to the session wrapper.
        if(!super.hasBeenUsed)
        super.hasBeenUsed = true;
        IXAQueueSession xaSessionProxy = createXASessionFromProxy();
        PelvibexXAQueueSession pelvibexXaSession = new PelvibexXAQueueSession(
                this,
                xaSessionProxy,
                true);
        addSession((PelvibexQueueSession)pelvibexXaSession.getQueueSession());
        return pelvibexXaSession;
        }

    /**
     * Create a queue connection consumer.
     */
    public ConnectionConsumer createConnectionConsumer(
            Destination destination,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages)
            throws InvalidDestinationException, javax.jms.JMSException
        {
        // Null and non-`Queue` destinations are rejected with `InvalidDestinationException` and
        // error code `INVALID_ARGUMENTS_ERROR`. A `Queue` is forwarded to the queue-typed overload
        // for further checks.
        if(destination == null)
        {
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnection.class, "Failed_to_execute_createConnectionConsumer,destination_is_passed_as_null"), "INVALID_ARGUMENTS_ERROR");
        }
        if(!(destination instanceof Queue))
        {
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnection.class, "Failed_to_execute_createConnectionConsumer,destination_is_invalid."), "INVALID_ARGUMENTS_ERROR");
        }
        return createConnectionConsumer((Queue)destination, messageSelector, sessionPool, maxMessages);
        }


    public ConnectionConsumer createConnectionConsumer(
            Queue queue,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages)
            throws InvalidDestinationException, javax.jms.JMSException
    {
        // A null queue also fails this check and reports as not a PelvibexQueue.
        if(!(queue instanceof PelvibexQueue))
        {
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnection.class, "Failed_to_execute_createConnectionConsumer,queue_is_not_an_instanceof_PelvibexQueue."), "INVALID_ARGUMENTS_ERROR");
        }
        // The queue metadata decides eligibility. Any storage type other than 1 is refused before
        // the inherited consumer creation runs.
        PelvibexQueue pelvibexQueue = (PelvibexQueue)queue;
        // storage type 1: RDBMS based queue
        if(pelvibexQueue.getMetaData().getStorageType() != 1)
        {
            throw new InvalidDestinationException(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnection.class, "Failed_to_execute_createConnectionConsumer,queue_is_not_rdbms_based."), "INVALID_ARGUMENTS_ERROR");
        }
        // Only a Pelvibex queue with storage type 1 reaches the parent's consumer creation.
        return super.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
    }

    /**
     * Create an XA queue session via proxy.
     */

    synchronized IXAQueueSession createXASessionFromProxy()
            throws javax.jms.IllegalStateException, PelvibexException
        {
        // Being synchronized, the liveness check and the proxy request run as one step against
        // other synchronized calls on this connection. A connection that is not alive gets
        // `IllegalStateException` with code `CONNECTION_NOT_ALIVE`.
        if(!super.isAlive)
        {
            throw new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnection.class, "Failed_to_execute_createXASession,connection_not_established_yet"), "CONNECTION_NOT_ALIVE");
        }

        return m_xaQueueConnection.createXAQueueSession();
        }
    }
