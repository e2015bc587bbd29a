/*
 * Runs a loop on its own thread that reads incoming data through the connection proxy until
 * `stopWorker` sets the stop flag. When a receive throws, the worker compares its generation
 * number with the connection's revalidation count, under the connection's lock. Only if they match
 * does it clear the socket writer, and for an `Exception` it then starts reconnection or reports
 * the error. Unless the worker was stopped, the proxy is destroyed on exit.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;

/**
 * Worker thread to receive messages from the JMS server
 */
public class PelvibexTopicReceiveWorker extends Thread implements RtlErrorCodes
{

    /**
     * These static settings apply to every worker created after they change.
     */
    public static int PRIORITY = Thread.NORM_PRIORITY;
    public static String THREAD_NAME = "PelvibexMQ Topic Worker Thread";

    /**
     * The connection generation this worker belongs to; it is compared with the connection's
     * revalidation count when a receive fails.
     */
    int m_nReceiveWorkerCount = 0;

    private PelvibexTopicConnection connection;
    private PelvibexTopicConnectionProxy connectionProxy;

    /**
     * Set once the worker has been asked to stop.
     */
    private volatile boolean stopped = false;

    public PelvibexTopicReceiveWorker(PelvibexTopicConnection connection, PelvibexTopicConnectionProxy proxy, int nReceiveWorkerCount)
    {
        this.connection = connection;
        this.connectionProxy = proxy;
        this.m_nReceiveWorkerCount = nReceiveWorkerCount;

        // Priority is changed, and the change printed, only when it differs from the normal
        // priority.
        if (PRIORITY != Thread.NORM_PRIORITY)
        {
            setPriority(PRIORITY);
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexTopicReceiveWorker.class, "Starting_receive_working_with_priority_", new Integer(PRIORITY)));
        }
        setName(THREAD_NAME);
    }

    /**
     * Receives from the connection until stopped; on failure starts
     * reconnection or reports the error.
     */
    public void run()
    {
        try
        {
            // The flag is checked only between receive calls, so stopping takes effect after the
            // current `receive` returns or throws.
            while (!stopped)
            {
                connectionProxy.receive();
            }
        } catch (ThreadDeath ae)
        {
            // `ThreadDeath` is only traced; it starts no reconnection, though the `finally` block
            // still destroys the proxy.
            if (TRACE.Subscriber > 1)
                ae.printStackTrace();
        } catch (Exception e)
        {
            if (TRACE.Subscriber > 1)
                e.printStackTrace();
            if (!stopped)
            {
                synchronized (connection.syncObjectForRevalidateCount)
                {
                    // A worker from an older generation does nothing. For example, a worker
                    // created with count 3 while the connection is at 4 leaves the newer
                    // connection alone.
                    if (connection.m_nConnectionRevalidationCount == m_nReceiveWorkerCount)
                    {
                        connection.socketWriter = null;

                        if (connection.isAutoRevalidationEnabled())
                            connection.startReconnectThread();
                        else
                        {
                            PelvibexException pelvibexException = new PelvibexException("KERNEL_IO_ERROR", e);
                            connection.printExceptionMessage(pelvibexException);
                        }
                    }
                }
            }
        } catch (Throwable t)
        {
            if (TRACE.Subscriber > 1)
                t.printStackTrace();
            if (!stopped)
            {
                // Errors that are not Exceptions are reported by class name only, and no
                // reconnection is started for them.
                String sErrorMsg = t.getClass().getName();
                synchronized (connection.syncObjectForRevalidateCount)
                {
                    if (connection.m_nConnectionRevalidationCount == m_nReceiveWorkerCount)
                    {
                        PelvibexException pelvibexException = new PelvibexException("KERNEL_IO_ERROR", sErrorMsg);
                        connection.printExceptionMessage(pelvibexException);
                        connection.socketWriter = null;
                    }
                }
            }
        } finally
        {
            // The loop ends by itself only after `stopped` is set, so this runs only after a
            // failure in a worker that was never stopped.
            if (!stopped)
                if (connectionProxy != null)
                    connectionProxy.destroy();
        }
    }

    /**
     * set stop flag
     */
    public void stopWorker()
    {
        // Volatile, so the receive thread sees it; once set it is never cleared.
        if (!stopped)
            stopped = true;
    }
}
