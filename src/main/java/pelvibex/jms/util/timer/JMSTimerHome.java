package pelvibex.jms.util.timer;

/**
 * Holds the process-wide shared timer. It is created and started on first use, and again after it
 * has been cancelled.
 */
public class JMSTimerHome
{
    /** resolution of the shared timer in milliseconds */
    private static final long TICK = 100;

    private static final String THREAD_NAME = "PelvibexMQ Timer thread";

    private static JMSTimer s_timer = null;

    private JMSTimerHome()
    {
    }

    public static synchronized JMSTimer getJMSTimer()
    {
        if ((s_timer == null) || s_timer.isCancelled())
        {
            s_timer = new JMSTimer(TICK, THREAD_NAME, true);
            s_timer.start();
        }
        return s_timer;
    }
}
