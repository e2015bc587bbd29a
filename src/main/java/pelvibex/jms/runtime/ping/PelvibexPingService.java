/*
 * Shares one ping scheduler among all connections, driven by a single timer thread. getPingService
 * creates one instance on first use, configured from the PING_TIMEOUT_INTERVAL, MaxPingCalls and
 * MaxPingResponseTime parameters. Those settings are kept in static fields, and later calls that
 * ask for a shorter timeout reload them and retime the running timer. Connections add their
 * callbacks through registerPinger and remove them through cancelPinger; removing the last one
 * shuts the timer down and drops the instance, so the next request builds a fresh service.
 * Registry changes and instance creation all lock the class object.
 */
package pelvibex.jms.runtime.ping;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.runtime.PelvibexConnection;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.util.timer.ITimerCallback;
import pelvibex.jms.util.timer.JMSTimer;
import pelvibex.jms.util.timer.TimerToken;

import java.util.Hashtable;

public class PelvibexPingService {

    /**
     * Name given to the timer thread that initialize creates.
     */
    public static String THREAD_NAME = "PelvibexMQ Pinger thread";
    private static PelvibexPingService instance = null;

    /**
     * Milliseconds without a successful ping after which PelvibexPinger stops retrying; static, so
     * every connection sees the value last loaded.
     */
    private static int pingTimeOutInterval = 60000;

    /**
     * Pings per timeout window: with the defaults, getPingInterval gives 60000 / 2 = 30000 ms.
     * loadProperties accepts only positive values, which keeps this divisor above zero.
     */
    private static int maxPingCalls = 2;

    /**
     * Reply wait limit each pinger passes to its ping call; loadProperties keeps it within
     * 1..pingTimeOutInterval and otherwise resets it to the timeout.
     */
    private static int maxPingResponseTime = pingTimeOutInterval;

    /**
     * Connections that have a live pinger, each mapped to itself; when the table becomes empty,
     * the timer is shut down.
     */
    private static Hashtable pingers = new Hashtable();

    private JMSTimer timer;


    public static synchronized PelvibexPingService getPingService(Hashtable parms) throws PelvibexException {

        // The instance is published only after initialize returns, so a malformed timeout, which
        // throws, leaves instance null for the next caller.
        if (instance == null) {
            PelvibexPingService service = new PelvibexPingService();
            service.initialize(parms);
            instance = service;
        } else {
            // On this path parseInt is not wrapped, so a non-numeric timeout surfaces as
            // NumberFormatException.
            String pingTimeout = (String) parms.get("PING_TIMEOUT_INTERVAL");
            int interval = 0;
            if (pingTimeout != null)
                interval = Integer.parseInt(pingTimeout);

            long currentInterval = instance.getPingTimeOutInterval();
            // Only a shorter, non-zero timeout changes the running service: existing 60000 and a
            // request for 30000 reloads the settings and retimes the timer to 15000, while 90000
            // is ignored and the caller shares the 60000 schedule.
            if (interval != 0 && interval < currentInterval) {
                instance.loadProperties(parms);
                instance.resetPingInterval(interval);
            }
        }

        return instance;
    }

    public int getPingResponseTime() {

        return maxPingResponseTime;
    }

    public long getPingInterval() {

        return pingTimeOutInterval / maxPingCalls;
    }

    public long getPingTimeOutInterval() {

        return pingTimeOutInterval;
    }

    /**
     * Returns the token that cancelPinger later needs. Registering the same connection twice
     * leaves one table entry, since the connection is its own key.
     */
    public TimerToken registerPinger(ITimerCallback pinger,
                                     long pingInterval,
                                     PelvibexConnection connection)
            throws PelvibexException {

        // This is the same monitor that the static synchronized getPingService holds, so
        // registration cannot interleave with creation or teardown of the instance.
        synchronized (PelvibexPingService.class) {
            pingers.put(connection, connection);
            return timer._registerTimer(pingInterval, pinger);
        }
    }

    /**
     * When the last connection leaves, every timer is stopped instead of cancelling the one token,
     * and the result is true; otherwise the token is cancelled outside the lock and the timer's
     * answer is returned.
     */
    public boolean cancelPinger(TimerToken pinger, PelvibexConnection connection)
            throws PelvibexException {

        synchronized (PelvibexPingService.class) {
            pingers.remove(connection);
            if (pingers.size() == 0) {
                timer._stopAllTimers();
                // Cleared only while this object is still the published one, so a newer service is
                // not discarded.
                if (instance == this)
                    instance = null;
                return true;
            }
        }
        return timer._cancelTimer(pinger);
    }

    /**
     * The timer is set to half the given value: 30000 gives a 15000 ms tick.
     */
    public void resetPingInterval(long minPingInterval) {
        if (TRACE.Pinging > 5)
            System.out.println(FMQI18Nutil
                    .getL10NMsg(PelvibexPingService.class,
                            "_Server_reset_with_",
                            new Long(minPingInterval / 2)));

        timer._resetTimer(minPingInterval / 2);
        // keep pinging at twice the frequency
    }

    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
        }

        // Runs even when the superclass finalize throws, because that failure is swallowed above.
        timer._stopAllTimers();
    }

    /**
     * Missing keys keep the current static values, except MaxPingResponseTime, which falls back to
     * the timeout. A malformed timeout aborts with InvalidArgumentException before the other keys
     * are read, while a malformed count is only traced and keeps its old value.
     */
    private void loadProperties(Hashtable parms)
            throws InvalidArgumentException, PelvibexException {
        try {

            String pingTimeOut = (String) parms.get("PING_TIMEOUT_INTERVAL");
            if (pingTimeOut != null)
                pingTimeOutInterval = Integer.parseInt(pingTimeOut);

            if (TRACE.Pinging > 5)
                System.out.println(FMQI18Nutil
                        .getL10NMsg(PelvibexPingService.class,
                                "Ping_time_out_interval_is_",
                                new Integer(pingTimeOutInterval)));
        } catch (NumberFormatException n) {
            throw new InvalidArgumentException(n.toString(), n);
        }

        // Read property values from the client configuration parameters table

        try {
            String maxPing = (String) parms.get("MaxPingCalls");
            if (maxPing != null) {
                int temp = Integer.parseInt(maxPing);

                // Zero or negative counts are rejected with a printed message, keeping the
                // divisors in getPingInterval and initialize positive.
                if (temp > 0)
                    maxPingCalls = temp;
                else
                    System.out.println(FMQI18Nutil.getL10NMsg(
                            PelvibexPingService.class, "Unacceptable_value_:_",
                            new Integer(temp), new Integer(maxPingCalls)));
            }

            if (TRACE.Pinging > 5)
                System.out
                        .println(FMQI18Nutil
                                .getL10NMsg(
                                        PelvibexPingService.class,
                                        "Maximum_Number_of_Ping_calls_(MAX_PING_CALLS)_is_",
                                        new Integer(maxPingCalls)));

        } catch (NumberFormatException n) {
            if (TRACE.Pinging > 0)
                System.out
                        .println(FMQI18Nutil
                                .getL10NMsg(
                                        PelvibexPingService.class,
                                        "NumberFormatException_in_retreiving_the_",
                                        new Integer(maxPingCalls)));
        }

        try {
            String maxPingResponse = (String) parms.get("MaxPingResponseTime");
            if (maxPingResponse != null) {
                int temp = Integer.parseInt(maxPingResponse);

                // Checked against the timeout loaded above, so this block must come after it: with
                // a timeout of 60000, 45000 is accepted, and 90000 is rejected and replaced by
                // 60000.
                if ((temp > 0) && (temp <= pingTimeOutInterval))
                    maxPingResponseTime = temp;
                else {
                    System.out.println(FMQI18Nutil.getL10NMsg(
                            PelvibexPingService.class, "Unacceptable_value_:_",
                            new Integer(temp),
                            new Integer(maxPingResponseTime)));
                    maxPingResponseTime = pingTimeOutInterval;
                }
            } else {
                maxPingResponseTime = pingTimeOutInterval;
            }

            if (TRACE.Pinging > 5)
                System.out
                        .println(FMQI18Nutil
                                .getL10NMsg(
                                        PelvibexPingService.class,
                                        "Maximum_ping_response_time_(MAX_PING_RESPONSE_TIME)is_",
                                        new Integer(maxPingResponseTime)));
        } catch (NumberFormatException n) {
            if (TRACE.Pinging > 0)
                System.out
                        .println(FMQI18Nutil
                                .getL10NMsg(
                                        PelvibexPingService.class,
                                        "NumberFormatException_in_retreiving_the_",
                                        new Integer(maxPingResponseTime)));
        }


    }

    private void initialize(Hashtable parms) throws PelvibexException {
        loadProperties(parms);

        // Properties must be loaded first, since the tick depends on them: 60000 / (2 * 2) = 15000
        // ms, half of each pinger's interval.
        long timerInterval = pingTimeOutInterval / (2 * maxPingCalls);

        if (TRACE.Pinging > 5) {
            System.out.println
                    (FMQI18Nutil.getL10NMsg(PelvibexPingService.class,
                            "The_timer_is_registered_with_",
                            new Long(timerInterval)));
        }

        timer = new JMSTimer(timerInterval, THREAD_NAME, true);
        timer.start();
    }
}
