/*
 * Base lifecycle object that tracks one integer state and enforces the order create, start, stop,
 * start again, destroy, calling an empty protected hook at each step for subclasses to override.
 * create, start, stop and destroy are synchronized and return at once when the object is already
 * in the target state. The state is updated only after the hook returns, so a hook that throws
 * leaves the state unchanged. A shared counter also hands out notification sequence numbers.
 */
package pelvibex.jms.gms;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.pelvibex.fw.om.HashObject;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.Configurable;
import pelvibex.jms.component.lifecycle.LifeCycleConstants;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.Lifecycle;
import pelvibex.jms.config.IConfig;

public class GMSObject extends HashObject implements LifeCycleConstants , Lifecycle , Configurable , LifeCycleErrorCodes {

    // state values: -1 unknown, 6 created, 3 started, 0 stopped, 5 destroyed
    public boolean isCreated() {
        return (state == 6);
    }

    public boolean isStarted() {
        return (state == 3);
    }

    public boolean isStopped() {
        return (state == 0);
    }

    public boolean isDestroyed() {
        return (state == 5);
    }

    public synchronized void create() throws PelvibexException {
        if (state == 6)
            return;
        // Creation is allowed only from unknown (-1) or destroyed (5), so a destroyed object can
        // be created again; from started or stopped it throws NOT_CREATABLE.
        if ((state != -1) && (state != 5))
            throw new PelvibexException(GMSObject.class, "NOT_CREATABLE");
        createService();
        state = 6;
    }

    public void configure(IConfig config) throws PelvibexException {
        // configure is not synchronized and does not check the lifecycle state; a null config
        // fails before the serviced check runs.
        if (config == null)
            throw new PelvibexException(GMSObject.class, "INVALID_CONFIG");
        checkServiced();
        _configure(config);
    }

    public synchronized void start() throws PelvibexException
    {
        if (state == 3)
            return;
        // Start is allowed from created (6) or stopped (0), so a stopped object can be restarted;
        // from unknown or destroyed it throws NOT_STARTABLE.
        if ((state != 6) && (state != 0))
            throw new PelvibexException(GMSObject.class, "NOT_STARTABLE");
        startService();
        state = 3;
    }

    public synchronized void stop() throws PelvibexException
    {

        if (state == 0)
            return;
        // Only a started object can stop; stopping a created or destroyed object throws
        // NOT_STOPPABLE.
        if (state != 3)
            throw new PelvibexException(GMSObject.class, "NOT_STOPPABLE");
        stopService();
        state = 0;
    }

    public synchronized void destroy()
    {
        // destroy works from any other state, including unknown, and throws no checked exception.
        if (state == 5)
            return;
        destroyService();
        state = 5;
    }

    public void checkStarted() throws PelvibexException
    {
        if (state != 3)
            throw new PelvibexException(GMSObject.class, "NOT_STARTED");
    }

    public void checkCreated() throws PelvibexException
    {
        if (state != 6)
            throw new PelvibexException(GMSObject.class, "NOT_CREATED");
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

    protected void stopService()  throws PelvibexException
    {
    }

    protected void destroyService()
    {
    }

    protected void _checkServiced() throws PelvibexException
    {
    }


    protected long getNextNotificationSequenceNumber( )
    {
        // The counter starts at 0 and increment returns the new value, so the first number handed
        // out is 1.
        return notificationSequence.increment();
    }

    private int state = -1;
    private SynchronizedLong notificationSequence = new SynchronizedLong(0l);
}
