/*
 * Keeps one connection alive by pinging the server on the shared timer and reports to the
 * connection when pings keep failing. The constructor copies the interval, response time and
 * timeout from the shared ping service. start registers with that service and links itself into
 * the PingerProxy, so the proxy's stop can reach it. Each timer call to _onTimer returns
 * pingInterval after a success, a shorter delay while retrying inside the timeout, or -1 once it
 * gives up. A revalidation count captured at construction keeps a pinger from acting on a
 * connection that has since been revalidated.
 */
package pelvibex.jms.runtime.ping;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.ping.IPinger;
import pelvibex.jms.util.timer.ITimerCallback;
import pelvibex.jms.util.timer.TimerToken;

import java.util.Date;
import java.util.Hashtable;

public class PelvibexPinger implements ITimerCallback, RtlErrorCodes {
    /**
     * Failures are handled only while the connection still has this count, so a pinger created
     * before a revalidation leaves the new connection alone.
     */
    private int revalidationCount = 0;
    private IPinger pinger;
    /**
     * Set by start and cleared by stop; _onTimer checks it to skip pinging and to choose how a
     * failure is handled.
     */
    private boolean running;
    private final PelvibexConnection connection;
    private PelvibexPingService pingService;
    private TimerToken timerToken;
    private int pingResponseTime = 60000;
    private long pingInterval;
    private long pingTimeOutInterval;
    /**
     * Time of the last successful ping, or of start; the retry window in _onTimer is measured from
     * it.
     */
    private long lastPingTime = 0;

    public PelvibexPinger(IPinger pinger, PelvibexConnection connection, Hashtable parms, int revalidationCount)
            throws PelvibexException {
        this.pinger = pinger;
        this.connection = connection;
        this.revalidationCount = revalidationCount;
        pingService = PelvibexPingService.getPingService(parms);
        pingInterval = pingService.getPingInterval();
        pingResponseTime = pingService.getPingResponseTime();
        pingTimeOutInterval = pingService.getPingTimeOutInterval();
        running = false;
    }

    /**
     * Repeated calls do nothing. The cast requires the pinger given to the constructor to be a
     * PingerProxy.
     */
    public synchronized void start() throws PelvibexException {
        if (running)
            return;

        timerToken = pingService.registerPinger(this, pingInterval, connection);

        running = true;

        ((PingerProxy) pinger).setPelvibexPinger(this);
        lastPingTime = System.currentTimeMillis();
    }

    public long _onTimer() {
        if (!running) {
            return pingInterval;
        }


        try {
            if (TRACE.Pinging > 5)
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexPinger.class, "Pinging_server_at_", new Date().toString()));
            pinger.ping(0, pingResponseTime, 0);
            lastPingTime = System.currentTimeMillis();
        } catch (PelvibexException e) {
            //still need to check whether the timer is canceled...
            //it could be a ping failure caused by connection close
            //try to restart the pinging
            if (running) {
                long currentTime = System.currentTimeMillis();

                // Within the timeout a failure is retried: timeout 60000, interval 30000 and 50000
                // ms since the last success leave 10000, so the retry comes after 9990; with 20000
                // elapsed, the 40000 left exceeds the interval and the normal 30000 is used. With
                // 10 ms or less left, the failure falls through to be reported.
                if ((currentTime - lastPingTime) < pingTimeOutInterval) {
                    long nextPingTimeInterval = pingTimeOutInterval - (currentTime - lastPingTime);

                    if (nextPingTimeInterval > pingInterval)
                        return pingInterval;

                    if (nextPingTimeInterval > 10)
                        return (nextPingTimeInterval - 10);
                }
            }


            // Under the connection lock, the count comparison acts only if no revalidation
            // happened since this pinger was made. With auto revalidation a reconnect starts and
            // pinging keeps its schedule; otherwise the connection gets the exception. In every
            // case that reaches the end, -1 is returned.
            synchronized (connection) {
                if (connection.m_nConnectionRevalidationCount == revalidationCount) {
                    if (connection.isAutoRevalidationEnabled()) {
                        connection.startReconnectThread();
                        return pingInterval;
                    }

                    if (TRACE.Pinging > 5)
                        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexPinger.class, "Ping_failed_in_RTL.Calling_onException_of_Connection.PelvibexException_occurred."));

                    connection.onException(e);
                }
            }

            return -1;
        } catch (Throwable ex) {
            // Non-Pelvibex throwables get no grace window; they are reported at once, wrapped as
            // CONNECTION_PING_FAILURE_ERROR.
            if (running) {
                if (TRACE.Pinging > 5)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexPinger.class, "Ping_failed_in_RTL.Calling_onException_of_Connection._Throwable_occurred."));
                synchronized (connection) {
                    if (connection.m_nConnectionRevalidationCount == revalidationCount) {
                        PelvibexException fex = new PelvibexException(PelvibexPinger.class,
                                "CONNECTION_PING_FAILURE_ERROR",
                                "IPinger's_ping_call_failed_due_to_throwable",
                                ex);
                        connection.onException(fex);
                    }
                }

                return -1;
            } else {
                // Not running means stop already ran, so nothing is reported to the connection.
                if (TRACE.Pinging > 5)
                    System.out.println(FMQI18Nutil.getL10NMsg(PelvibexPinger.class, "Pinger_forcefully_stopped_by_the_owning_connection."));
                return -1;
            }
        }

        return pingInterval;
    }

    /**
     * Cancelling through the service may shut the shared timer if this was the last connection;
     * timerToken is set only by start.
     */
    public synchronized void stop() throws PelvibexException {
        if (!running)
            return;

        if (timerToken != null)
            pingService.cancelPinger(timerToken, connection);

        running = false;
    }
}
