/*
 * Common connection contract: connection state, connect URL, backup URLs and an advisory message
 * listener hook.
 */
package pelvibex.jms.runtime;

/**
 * Base Interface for the PelvibexConnection classes
 */

public interface IFMQConnection {

    /**
     * Four minutes in milliseconds: 4 × 60 × 1000 = 240000.
     */
    public static final long        MAX_SOCKET_TIMEOUT  = 240000; //4Min

    void setAdvisoryMessageListener(FMQAdvisoryMessageListener ml);

    boolean isConnected();

    int  getConnectionState();

    String getConnectUrl();

    String[] getBackupUrls();

}
