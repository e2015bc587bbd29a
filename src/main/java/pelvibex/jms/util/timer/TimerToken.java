package pelvibex.jms.util.timer;

/**
 * Handle of one registration with a JMSTimer.
 */
public class TimerToken
{
    /** the registered callback */
    final ITimerCallback m_callback;

    /** time (System.currentTimeMillis) at which the callback is next due */
    long m_dueTime;

    TimerToken(ITimerCallback callback, long dueTime)
    {
        m_callback = callback;
        m_dueTime = dueTime;
    }
}
