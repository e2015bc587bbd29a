package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

/**
 * This interface is used for managing server events. This is used
 * to start and stop the publishing of events in the service. It also provides
 * methods for modifying the optional configuration parameters of the event.
 */
public interface IMonitoringAdminService
{
    /**
     * Start generation of all runtime events from the server.
     *
     * @throws PelvibexException
     */
    public void startSystemEvents ()
            throws PelvibexException;

    /**
     * Stops the generation of system events for all parts of the server (Naming
     * Services, Load monitoring services, Message Server etc)
     * @Throws Exception if it cannot access this MBean.
     */
    public void stopSystemEvents ( ) throws PelvibexException;

    /**
     * Adds an <CODE>IServerMonitorListener</CODE> to be listener to a particular event. If this Event is enabled then it will
     * publish the events to this listener after every <CODE>configInterval</CODE> milli seconds.
     * @Param monitoredComponentId Represents the unique Id of the component that needs to listen to a particular event.
     * @Param configInterval This is the interval in milli seconds at which this event should be published to the
     * <CODE>IServerMonitorListener</CODE>.
     * @Throws Exception if it cannot access this MBean.
     */
    public void addMonitor ( int monitoredComponentId,long configInterval) throws PelvibexException;

    /**
     * Removes an <CODE>IServerMonitorListener</CODE> from the event notification list. If the implementation of the
     * <CODE>monitoredComponentId</CODE> is a <CODE>DaemonEventListener</CODE> then this <CODE>IServerMonitorListener</CODE>
     * is also removed from the Global notification list.
     * @Param monitoredComponentId Represents the unique Id of the component that needs to be removed from the notification list.
     * @Throws Exception if it cannot access this MBean.
     */
    public void removeMonitor ( int monitoredComponentId ) throws PelvibexException;
}
