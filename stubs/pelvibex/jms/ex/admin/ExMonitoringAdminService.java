// Stand-in for the monitoring admin service of the MQ server ("the kernel", not in this project).
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.events.system.JMSPTPEvent;
import pelvibex.jms.events.system.JMSPubSubEvent;
import pelvibex.jms.events.system.SystemEventTypes;
import pelvibex.jms.ex.ExMessageCounts;
import pelvibex.jms.ex.ptp.ExPTPServiceManager;
import pelvibex.jms.ex.pubsub.ExPubSubServiceManager;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.services.admin.IMonitoringAdminService;
import pelvibex.jms.util.LPCUtil;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;

/**
 * Whether system events are generated, and the monitors: a component id with the interval (ms)
 * at which its events are to be published. System events are published by the pub/sub manager
 * (on the events topic), which this switches on and off. A monitor of the point-to-point or
 * pub/sub component (SystemEventTypes.PTP_EVENTS, PUBSUB_EVENTS) publishes, every interval, the
 * messages its manager read and wrote in the interval (JMSPTPEvent, JMSPubSubEvent).
 */
public class ExMonitoringAdminService implements IMonitoringAdminService
{
    private boolean m_systemEvents = false;
    /** Integer component id -> Long interval */
    private Hashtable m_monitors = new Hashtable();
    /** Integer component id -> the TimerTask that publishes its events */
    private Hashtable m_tasks = new Hashtable();
    private Timer m_timer;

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
     * Sets the interval of the component's monitor, adding the monitor if it has none. The counts
     * of a monitored manager start again from 0.
     */
    public synchronized void addMonitor(int monitoredComponentId, long configInterval) throws PelvibexException
    {
        Integer id = new Integer(monitoredComponentId);
        m_monitors.put(id, new Long(configInterval));
        cancelTask(id);
        String service = (monitoredComponentId == SystemEventTypes.PTP_EVENTS) ? "PtPManager"
                : (monitoredComponentId == SystemEventTypes.PUBSUB_EVENTS) ? "PubSubManager" : null;
        Object manager = (service == null) ? null : LPCUtil.lookupFromComponentRegistry(service);
        if (manager == null)
            return;
        if (m_timer == null)
            m_timer = new Timer("Pelvibex monitors", true);
        TimerTask task = new MonitorTask(manager);
        m_tasks.put(id, task);
        m_timer.scheduleAtFixedRate(task, configInterval, configInterval);
    }

    public synchronized void removeMonitor(int monitoredComponentId) throws PelvibexException
    {
        Integer id = new Integer(monitoredComponentId);
        cancelTask(id);
        if (m_monitors.remove(id) == null)
            throw new PelvibexException(ExMonitoringAdminService.class, "MONITOR_DOES_NOT_EXIST", "No_monitor_for_component_",
                    new Integer(monitoredComponentId));
    }

    private void cancelTask(Integer id)
    {
        TimerTask task = (TimerTask) m_tasks.remove(id);
        if (task != null)
            task.cancel();
    }

    /**
     * Ends the monitors' events (the server stops).
     */
    synchronized void stopMonitors()
    {
        if (m_timer != null)
            m_timer.cancel();
        m_timer = null;
        m_tasks.clear();
    }

    /**
     * Publishes the event of a monitored manager (ExPTPServiceManager or ExPubSubServiceManager)
     * with the messages read and written since the last one.
     */
    private static class MonitorTask extends TimerTask
    {
        private final Object m_manager;

        MonitorTask(Object manager)
        {
            m_manager = manager;
            counts().take();
        }

        private ExMessageCounts counts()
        {
            return (m_manager instanceof ExPTPServiceManager) ? ((ExPTPServiceManager) m_manager).getMessageCounts()
                    : ((ExPubSubServiceManager) m_manager).getMessageCounts();
        }

        public void run()
        {
            int[] counts = counts().take();
            ObjectName source = ((ComponentMBean) m_manager).getObjectName();
            if (m_manager instanceof ExPTPServiceManager)
            {
                JMSPTPEvent event = new JMSPTPEvent(source);
                event.setMessageReadCount(counts[0]);
                event.setMessageWriteCount(counts[1]);
                ExPubSubServiceManager.publishServerEvent(event);
                return;
            }
            JMSPubSubEvent event = new JMSPubSubEvent(source);
            event.setMessageReadCount(counts[0]);
            event.setMessageWriteCount(counts[1]);
            ExPubSubServiceManager.publishServerEvent(event);
        }
    }
}
