package pelvibex.jms.events.system;

/**
 * A monitor that an IMonitoringManager runs (addMonitor/removeMonitor). It has no members of its
 * own.
 */
public interface IDataMonitor
{
}
