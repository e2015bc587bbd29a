package pelvibex.jms.component.lifecycle;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.config.IConfig;

/**
 * Life cycle base for server components: create, start, stop and destroy set the state to 6, 3, 0
 * and 5. Each service hook runs before the state is set, so a throwing hook leaves the state
 * unchanged. Same state machine as pelvibex.jms.gms.GMSObject.
 */
public abstract class DefaultComponent implements Lifecycle
{
    // state values: -1 unknown, 6 created, 3 started, 0 stopped, 5 destroyed
    private int m_state = -1;

    /**
     * Repeat calls return at once. Creation is allowed only from unknown or destroyed.
     */
    public synchronized void create() throws PelvibexException
    {
        if (m_state == 6)
            return;
        if ((m_state != -1) && (m_state != 5))
            throw new PelvibexException(DefaultComponent.class, "NOT_CREATABLE");
        createService();
        m_state = 6;
    }

    /**
     * Checks the configuration for null and the dependencies, then hands it to _configure.
     */
    public void configure(IConfig config) throws PelvibexException
    {
        if (config == null)
            throw new PelvibexException(DefaultComponent.class, "INVALID_CONFIG");
        checkServiced();
        _configure(config);
    }

    /**
     * Start is allowed from created or stopped.
     */
    public synchronized void start() throws PelvibexException
    {
        if (m_state == 3)
            return;
        if ((m_state != 6) && (m_state != 0))
            throw new PelvibexException(DefaultComponent.class, "NOT_STARTABLE");
        startService();
        m_state = 3;
    }

    /**
     * Only a started component can be stopped.
     */
    public synchronized void stop() throws PelvibexException
    {
        if (m_state == 0)
            return;
        if (m_state != 3)
            throw new PelvibexException(DefaultComponent.class, "NOT_STOPPABLE");
        stopService();
        m_state = 0;
    }

    /**
     * Allowed from any state; a started component is destroyed without stopService being called.
     */
    public synchronized void destroy()
    {
        if (m_state == 5)
            return;
        destroyService();
        m_state = 5;
    }

    public void checkStarted() throws PelvibexException
    {
        if (m_state != 3)
            throw new PelvibexException(DefaultComponent.class, "NOT_STARTED");
    }

    public void checkServiced() throws PelvibexException
    {
        _checkServiced();
    }

    protected void createService() throws PelvibexException
    {
    }

    protected void _configure(IConfig config) throws PelvibexException
    {
    }

    protected void startService() throws PelvibexException
    {
    }

    protected void stopService() throws PelvibexException
    {
    }

    protected void destroyService()
    {
    }

    protected void _checkServiced() throws PelvibexException
    {
    }
}
