/*
 * Sends a liveness request for one admin connection and waits a bounded time for the answer. The
 * link and connection token come from the PingerProxy base class; the request carries only the
 * token, and the reply's content is not read.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.ping.PingerProxy;

import java.io.IOException;
import java.io.InterruptedIOException;

class MQAdminConnectionPingerProxy extends PingerProxy implements RtlErrorCodes{

    public MQAdminConnectionPingerProxy(PelvibexConnectionProxy fc, int token, int protocol) {
        super(fc, token, protocol);
    }

    /**
     * Pings the server and expects a reply within the specified responseTime
     *
     * @param timeToEvict     not used
     * @param responseTime    how long to wait for reply after sending the ping
     * @param failureAllowed  not used
     * @throws ConnectionFailedException
     * @throws ThreadInterruptedException
     * @throws PelvibexException
     */
    @Override
    public void ping(int timeToEvict, int responseTime, int failureAllowed)
            throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        try {
            request = pingCallsKRPC.getRequestWriter();
            // The reply reader is fetched before sending, so the finally block can recycle both
            // buffers even when the wait times out or fails.
            reply   = pingCallsKRPC.getReplyReader();

            request.initializeRequest(8601);
            request.writeInt(connectionToken);

            // Holding the link's monitor across send and wait keeps another request from slipping
            // in and taking this reply.
            synchronized (pingCallsKRPC) {
                request.sendRequest();
                // Only responseTime bounds the wait; timeToEvict and failureAllowed play no part
                // here.
                pingCallsKRPC.waitForReply(responseTime);
            }
        } catch(InterruptedIOException e) {
            // Maps to ThreadInterruptedException only when the interrupt flag was set, which
            // Thread.interrupted() also clears; otherwise, as with a timeout, the connection is
            // treated as failed.
            if(Thread.interrupted())
                throw new ThreadInterruptedException(MQAdminConnectionPingerProxy.class,"USER_THREAD_INTERRUPT_ERROR",e);
            throw new ConnectionFailedException(MQAdminConnectionPingerProxy.class, "KERNEL_IO_ERROR",e);
        } catch(IOException e) {
            throw new ConnectionFailedException(MQAdminConnectionPingerProxy.class, "KERNEL_IO_ERROR",e);
        } finally {
            if (reply != null) {
                request.recycle();
                reply.recycle();
            }
        }
    }
}
