/*
 * Abstract base for JMS connection factories whose settings all live in a
 * ConnectionFactoryMetaData object: every instance getter and setter here forwards to
 * factoryMetaData, so that field must be non-null before any of them is called or a
 * NullPointerException results. Setters declared to throw pass the metadata's PelvibexException to
 * the caller unchanged. fillUpReference copies the non-null name, URLs and client ID into a JNDI
 * Reference, and closeQuietly discards a half-built connection. A static flag shared by every
 * factory in the JVM records whether the shutdown hook is enabled.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;

import java.util.Vector;

import javax.jms.Connection;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

public abstract class PelvibexConnectionFactory {
    protected ConnectionFactoryMetaData factoryMetaData;
    /**
     * Static, so one value applies to every factory in the JVM; it starts true and changes only
     * through setShutdownHook.
     */
    private static boolean shutdownHookEnabled = true;

    public static boolean isShutdownHookEnabled(){
        return shutdownHookEnabled;
    }

    public static void setShutdownHook(boolean shutdownHook){
        shutdownHookEnabled = shutdownHook;
    }

    /**
     * Left to subclasses; nothing in this class calls it, since the accessors read factoryMetaData
     * directly.
     */
    public abstract ConnectionFactoryMetaData getConnectionFactoryMetaData();

    public String getName() {
        return factoryMetaData.getName();
    }

    public String getDescription() {
        return factoryMetaData.getDescription();
    }

    public String getConnectURL() {
        return factoryMetaData.getConnectURL();
    }

    /**
     * Returns the same string as getBackupURLStrings, so the secondary URL and the backup URL list
     * are one value here.
     */
    public String getSecondaryConnectURL() {
        return factoryMetaData.getBackupURLStrings();
    }

    public Vector getBackupConnectURLs() {
        return factoryMetaData.getBackupConnectURLs();
    }

    public String getBackupURLStrings() {
        return factoryMetaData.getBackupURLStrings();
    }

    public String getConnectionClientID() {
        return factoryMetaData.getConnectionClientID();
    }

    public boolean isPingDisabled() {
        return factoryMetaData.isPingDisabled();
    }

    public String getDurableConnectionBaseDir() {
        return factoryMetaData.getDurableConnectionBaseDir();
    }

    public String getCompressionManager() {
        return factoryMetaData.getCompressionManager();
    }

    public void setName(String cFName) {
        factoryMetaData.setName(cFName);
    }

    public void setDescription(String desc) {
        factoryMetaData.setDescription(desc);
    }

    public void setConnectURL(String URL) throws PelvibexException {
        try {
            factoryMetaData.setConnectURL(URL);
        } catch (PelvibexException fioranoexception) {
            throw fioranoexception;
        }
    }

    /**
     * Writes the same metadata property as setBackupConnectURLs, so the two setters can be used
     * interchangeably and the last call wins.
     */
    public void setSecondaryConnectURL(String secondaryConnectURLStr) throws PelvibexException {
        try {
            factoryMetaData.setBackupConnectURLs(secondaryConnectURLStr);
        } catch (PelvibexException fioranoexception) {
            throw fioranoexception;
        }
    }

    public void setBackupConnectURLs(String secondaryConnectURLStr) throws PelvibexException {
        try {
            factoryMetaData.setBackupConnectURLs(secondaryConnectURLStr);
        } catch (PelvibexException fioranoexception) {
            throw fioranoexception;
        }
    }

    public void setConnectionClientID(String connectionclientid) throws PelvibexException {
        try {
            factoryMetaData.setConnectionClientID(connectionclientid);
        } catch (PelvibexException fioranoexception) {
            throw fioranoexception;
        }
    }

    public void setDurableConnectionBaseDir(String durableConnectionBaseDir) throws PelvibexException {
        try {
            factoryMetaData.setDurableConnectionBaseDir(durableConnectionBaseDir);
        } catch (PelvibexException fioranoexception) {
            throw fioranoexception;
        }
    }

    public void setCompressionManager(String compressionManager) throws PelvibexException {
        try {
            factoryMetaData.setCompressionManager(compressionManager);
        } catch (PelvibexException fioranoexception) {
            throw fioranoexception;
        }
    }

    public void disablePing(boolean flag) {
        factoryMetaData.disablePing(flag);
    }

    /**
     * Closes a connection that could not be fully set up; a failure to close is only traced.
     */
    protected static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (Exception e) {
            // The stack trace is printed only when TRACE.Connection is above 1; otherwise the
            // close failure is dropped with no output.
            if (TRACE.Connection > 1)
                e.printStackTrace();
        }
    }

    /**
     * Each address is added only when its value is non-null, so an absent entry in the Reference
     * means the setting was null. The Reference keeps addresses in the order added: CFName, URL,
     * SECONDARY_URL, CLIENT_ID, with SECONDARY_URL carrying the backup URL string.
     */
    protected void fillUpReference(Reference ref) {
        String val;
        if ((val = getName()) != null)
            ref.add(new StringRefAddr("CFName", val));
        if ((val = getConnectURL()) != null)
            ref.add(new StringRefAddr("URL", val));
        if ((val = getBackupURLStrings()) != null)
            ref.add(new StringRefAddr("SECONDARY_URL", val));
        if ((val = getConnectionClientID()) != null)
            ref.add(new StringRefAddr("CLIENT_ID", val));
    }
}
