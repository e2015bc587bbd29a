// Part of the stand-in for the MQ server ("the kernel", not in this project): what a service
// manager counts for its monitor (admin.ExMonitoringAdminService).
package pelvibex.jms.ex;

/**
 * The messages a component has handed to clients (read) and taken from them (written) since the
 * counts were last taken.
 */
public class ExMessageCounts
{
    private int m_read;
    private int m_written;

    public synchronized void read()
    {
        m_read++;
    }

    public synchronized void written()
    {
        m_written++;
    }

    /**
     * @return {read, written} since the last call; both start again from 0
     */
    public synchronized int[] take()
    {
        int[] counts = { m_read, m_written };
        m_read = 0;
        m_written = 0;
        return counts;
    }
}
