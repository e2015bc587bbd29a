package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.ptp.IQueueConnection;

/**
 * Worker thread that keeps calling <code>receive()</code> on a queue connection and
 * triggers revalidation when the call fails.
 */
public class PelvibexQueueReceiveWorker extends Thread implements RtlErrorCodes {

    private static String threadName = "PelvibexMQ QReceive Worker Thread";

    private PelvibexQueueConnection connection;
    private int revalidationCount = 0;
    private IQueueConnection queueConnection;
    /**
     * Volatile so the loop in run sees a stop requested from another thread. The flag is only
     * checked between receive calls.
     */
    private volatile boolean stopRequested = false;

    /**
     * Constructor
     *
     * @param connection        the owning connection
     * @param queueConnection   the connection to receive on
     * @param revalidationCount revalidation count of the connection at creation time
     */
    public PelvibexQueueReceiveWorker(PelvibexQueueConnection connection, IQueueConnection queueConnection, int revalidationCount) {
        this.connection = connection;
        this.queueConnection = queueConnection;
        this.revalidationCount = revalidationCount;
        this.setName(threadName);
    }

    /**
     * The actual thread.
     *
     * <code>receive</code> on the <code>IQueueConnection</code> is invoked until the worker is stopped.
     * Upon exception, the thread checks if the connection has already been revalidated
     * If not, the revalidation is kick-started or the error is reported.
     */
    @Override
    public void run() {
        // The loop ends only when stopWorker is called or when receive throws. The same connection
        // is reused on every pass.
        try {
            while(!stopRequested)
                queueConnection.receive(0);
        } catch (ThreadDeath td) {
            if(TRACE.Receiver > 1)
                td.printStackTrace();
        } catch(Exception e) {
            if(TRACE.Receiver > 1)
                e.printStackTrace();
            // A failure after stopWorker is expected during shutdown and triggers neither
            // revalidation nor a report.
            if (!stopRequested) {
                String errorCode = e.getClass().getName();
                synchronized(connection.syncObjectForRevalidateCount) {
                    // Acts only if the connection's count still equals the one captured at
                    // construction. A different count means another revalidation round owns the
                    // failure. The lock keeps the check and its action from interleaving with
                    // other code holding the same object.
                    if (connection.m_nConnectionRevalidationCount == revalidationCount) {
                        // trigger revalidation routine
                        if (connection.isAutoRevalidationEnabled()) {
                            connection.startReconnectThread();
                        } else {
                            PelvibexException pelvibexException = new PelvibexException("KERNEL_IO_ERROR", errorCode);
                            connection.printExceptionMessage(pelvibexException);
                        }
                    }
                }
            }

        } finally {
            // stopRequested is still false only when run ends through an exception or ThreadDeath.
            // Only then does the worker destroy the connection; after stopWorker it is left to the
            // caller.
            if (!stopRequested) {
                if (queueConnection != null) {
                    queueConnection.destroy();
                }
            }
        }
    }

    /**
     * Stops the worker thread
     */
    public void stopWorker() {
        if(!stopRequested)
            stopRequested = true;
    }
}
