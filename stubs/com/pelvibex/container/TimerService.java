// Stand-in for the JMX container host program (not in this project): the timer service it
// deployed for the components (ITimerService, e.g. for nm.ldap4 and nm.rdbms).
package com.pelvibex.container;

import pelvibex.jms.util.timer.ITimerService;
import pelvibex.jms.util.timer.JMSTimer;

/**
 * One JMSTimer (daemon thread, 100 ms tick), started by start() and cancelled by stop().
 */
public class TimerService implements ITimerService
{
    private JMSTimer m_timer = new JMSTimer(100, "PelvibexMQ Container Timer", true);

    public TimerService()
    {
    }

    public JMSTimer getTimer()
    {
        return m_timer;
    }

    public void start()
    {
        m_timer.start();
    }

    public void stop()
    {
        m_timer.cancel();
    }
}
