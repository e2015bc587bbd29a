// Stand-in for the monitoring admin service of the MQ server ("the kernel", not in this project).
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.services.admin.IMonitoringAdminService;

import java.util.Hashtable;

/**
 * Whether system events are generated, and the monitors: a component id with the interval (ms)
 * at which its events are to be published. System events are published by the pub/sub manager
 * (on the events topic), which this switches on and off.
 */
public class ExMonitoringAdminService implements IMonitoringAdminService
{
    private boolean m_systemEvents = false;
    /** Integer component id -> Long interval */
    private Hashtable m_monitors = new Hashtable();

    ExMonitoringAdminService()
    {
    }

    public synchronized void startSystemEvents()
    {
        m_systemEvents = true;
        enableEvents(true);
    }

    public synchronized void stopSystemEvents()
    {
        m_systemEvents = false;
        enableEvents(false);
    }

    private static void enableEvents(boolean enabled)
    {
        ExPubSubServiceManager manager = ExPubSubServiceManager.findDeployed();
        if (manager != null)
            manager.setEventsEnabled(enabled);
    }

    /**
     * Sets the interval of the component's monitor, adding the monitor if it has none.
     */
    public void addMonitor(int monitoredComponentId, long configInterval)
    {
        m_monitors.put(new Integer(monitoredComponentId), new Long(configInterval));
    }

    public void removeMonitor(int monitoredComponentId) throws PelvibexException
    {
        if (m_monitors.remove(new Integer(monitoredComponentId)) == null)
            throw new PelvibexException(ExMonitoringAdminService.class, "MONITOR_DOES_NOT_EXIST", "No_monitor_for_component_",
                    new Integer(monitoredComponentId));
    }
}
