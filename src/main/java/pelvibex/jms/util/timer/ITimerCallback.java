package pelvibex.jms.util.timer;

/**
 * Callback driven by a JMSTimer.
 */
public interface ITimerCallback
{
    /**
     * Called when the timer expires.
     * @return the delay in milliseconds until the next call, or -1 to stop the calls
     */
    public long _onTimer();
}
