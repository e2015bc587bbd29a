/*
 * Sends a ping to the server over the connection's ping channel, carrying the connection and
 * pinger tokens, then waits up to the given time for the answer. I/O failures are turned into
 * connection or interrupt exceptions, and the reply content is not read. stop forwards to the
 * PelvibexPinger that links itself in through setPelvibexPinger.
 */
package pelvibex.jms.runtime.ping;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.ping.IPinger;

import java.io.IOException;
import java.io.InterruptedIOException;

public class PingerProxy implements IPinger, RtlErrorCodes {
    /**
     * Locked around send and wait so that two pings on this channel cannot interleave.
     */
    protected final PelvibexKRPCObject pingCallsKRPC;
    protected int connectionToken;
    private int pingerToken;
    private PelvibexPinger pinger;

    public PingerProxy(PelvibexConnectionProxy conn, int connectionToken, int pingerToken) {
        this.connectionToken = connectionToken;
        this.pingerToken = pingerToken;
        pingCallsKRPC = conn.getPingConnection();
    }

    /**
     * Only the second argument is used. PelvibexPinger passes its response time there, and it goes
     * to waitForPing.
     */
    public void ping(int bodySize, int displayFiles, int currsize)
            throws ThreadInterruptedException, ConnectionFailedException, PelvibexException {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;

        try {
            request = pingCallsKRPC.getRequestWriter();
            reply = pingCallsKRPC.getReplyReader();
            request.initializeRequest(10001);
            request.writeInt(connectionToken);
            request.writeInt(pingerToken);


            // Holding the channel lock from send until the wait ends keeps another thread's
            // request from going out before this reply has been awaited.
            synchronized (pingCallsKRPC) {

                request.sendRequest();

                pingCallsKRPC.waitForPing(displayFiles);
            }
        } catch (InterruptedIOException i) {
            // If the thread's interrupt flag is set, this is a user interrupt, and
            // Thread.interrupted also clears the flag; any other interrupted I/O, such as a socket
            // timeout, counts as a connection failure.
            if (Thread.interrupted()) {
                throw new ThreadInterruptedException(PingerProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        i);
            }
            throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", i);
        } catch (IOException e) {
            throw new ConnectionFailedException(RtlErrorCodes.class, "KERNEL_IO_ERROR", e);
        } catch (PelvibexException e) {
            throw e;
        } finally {
            // Checking reply covers both objects, because reply is set only after request has been
            // obtained.
            if (reply != null) {
                request.recycle();
                reply.recycle();
            }
        }
        //No need to read anything from the reply as such
    }

    /**
     * Does nothing until PelvibexPinger.start() has linked itself via setPelvibexPinger.
     */
    public void stop() throws PelvibexException {
        try {
            if (pinger != null)
                pinger.stop();
        } catch (PelvibexException e) {
            throw new UnsuccessfulOperationException(PingerProxy.class,
                    "Unable_to_stop_the_Pinger_for_this_connection",
                    e);
        }
    }

    /**
     * Called from PelvibexPinger.start; a later call replaces the link, so stop reaches only the
     * latest pinger.
     */
    void setPelvibexPinger(PelvibexPinger p) {
        pinger = p;
    }
}
