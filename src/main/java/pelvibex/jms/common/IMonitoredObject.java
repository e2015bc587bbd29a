/*
 * Declares the single callback onMessageRead that monitored objects must implement.
 */
package pelvibex.jms.common;

public interface IMonitoredObject
{
    public void onMessageRead();
}
