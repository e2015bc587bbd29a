package pelvibex.jms.util.timer;

/**
 * Provides a shared timer.
 */
public interface ITimerService
{
    public JMSTimer getTimer();
}
