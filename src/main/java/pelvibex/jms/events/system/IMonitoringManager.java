/*
 * Contract for a manager that starts and stops monitoring as a whole, registers data monitors each
 * with a duration, and is handed the event manager to work with; every operation can throw
 * PelvibexException.
 */
package pelvibex.jms.events.system;

import com.pelvibex.fw.events.IEventManager;

import pelvibex.jms.common.PelvibexException;

public interface IMonitoringManager
{
    public void startMonitoring() throws PelvibexException;
    public void stopMonitoring() throws PelvibexException;
    public void addMonitor(IDataMonitor monitor, long duration) throws PelvibexException;
    public void removeMonitor(IDataMonitor monitor)throws PelvibexException;
    public void setEventManager(IEventManager manager) throws PelvibexException;
}
