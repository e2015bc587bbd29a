package pelvibex.jms.util.timer;

import pelvibex.jms.common.PelvibexException;

import java.util.Vector;

/**
 * One timer thread driving many callbacks. The thread wakes every tick and calls each callback
 * whose delay has passed; the value the callback returns is its next delay, and -1 unregisters it.
 * While nothing is registered the thread sleeps until a registration arrives. Callbacks run on the
 * timer thread, outside the timer's lock.
 */
public class JMSTimer
{
    private long m_tick;
    private final String m_threadName;
    private final boolean m_daemon;

    /** registered tokens, guarded by this object's monitor */
    private final Vector m_tokens = new Vector();

    private Thread m_thread = null;
    private boolean m_cancelled = false;

    /**
     * @param tick interval in milliseconds between checks for due callbacks
     * @param threadName name of the timer thread
     * @param daemon whether the timer thread is a daemon thread
     */
    public JMSTimer(long tick, String threadName, boolean daemon)
    {
        m_tick = tick;
        m_threadName = threadName;
        m_daemon = daemon;
    }

    /**
     * Starts the timer thread.
     */
    public synchronized void start()
    {
        if ((m_thread != null) || m_cancelled)
        {
            return;
        }
        m_thread = new Thread(new Runnable()
        {
            public void run()
            {
                runTimer();
            }
        }, m_threadName);
        m_thread.setDaemon(m_daemon);
        m_thread.start();
    }

    /**
     * Schedules the callback to be called after the given delay.
     *
     * @return the token that identifies the registration
     * @throws PelvibexException if the timer has been cancelled
     */
    public synchronized TimerToken _registerTimer(long delay, ITimerCallback callback) throws PelvibexException
    {
        if (m_cancelled)
        {
            throw new PelvibexException(JMSTimer.class, "TIMER_CANCELLED", "Timer_has_been_cancelled", m_threadName);
        }
        TimerToken token = new TimerToken(callback, System.currentTimeMillis() + delay);
        m_tokens.addElement(token);
        notifyAll();
        return token;
    }

    /**
     * Unregisters the callback of the token.
     * @return true if the token was registered
     */
    public synchronized boolean _cancelTimer(TimerToken token)
    {
        if (token == null)
        {
            return false;
        }
        return m_tokens.removeElement(token);
    }

    /**
     * Changes the interval between checks for due callbacks.
     */
    public synchronized void _resetTimer(long tick)
    {
        m_tick = tick;
        notifyAll();
    }

    /**
     * Unregisters every callback and ends the timer thread.
     */
    public void _stopAllTimers()
    {
        cancel();
    }

    /**
     * @return true if no callback is registered
     */
    public synchronized boolean allTimersUnregistered()
    {
        return m_tokens.isEmpty();
    }

    /**
     * Unregisters every callback and ends the timer thread; the timer cannot be used again.
     */
    public synchronized void cancel()
    {
        m_cancelled = true;
        m_tokens.removeAllElements();
        notifyAll();
    }

    synchronized boolean isCancelled()
    {
        return m_cancelled;
    }

    private void runTimer()
    {
        while (true)
        {
            Vector due = new Vector();
            synchronized (this)
            {
                try
                {
                    if (!m_cancelled)
                    {
                        // With nothing registered the thread sleeps until a registration arrives.
                        wait(m_tokens.isEmpty() ? 0 : m_tick);
                    }
                }
                catch (InterruptedException e)
                {
                }
                if (m_cancelled)
                {
                    return;
                }
                long now = System.currentTimeMillis();
                for (int i = 0; i < m_tokens.size(); i++)
                {
                    TimerToken token = (TimerToken) m_tokens.elementAt(i);
                    if (token.m_dueTime <= now)
                    {
                        due.addElement(token);
                    }
                }
            }

            for (int i = 0; i < due.size(); i++)
            {
                TimerToken token = (TimerToken) due.elementAt(i);
                long next;
                try
                {
                    next = token.m_callback._onTimer();
                }
                catch (RuntimeException e)
                {
                    next = -1;
                }
                synchronized (this)
                {
                    // A callback cancelled while it ran is not rescheduled.
                    if (!m_tokens.contains(token))
                    {
                        continue;
                    }
                    if (next < 0)
                    {
                        m_tokens.removeElement(token);
                    }
                    else
                    {
                        token.m_dueTime = System.currentTimeMillis() + next;
                    }
                }
            }
        }
    }
}
