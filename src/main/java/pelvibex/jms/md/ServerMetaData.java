package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServerMetaData implements Externalizable {

    Hashtable m_configParams;

    public ServerMetaData() {
        m_configParams = new Hashtable();
    }


    public URL getServerURL() {
        URL serverURL = null;
        String serverURLStr = (String) m_configParams.get("SERVER_URL");
        if (serverURLStr != null) {
            try {
                serverURL = new URL(serverURLStr);
            } catch (MalformedURLException mfe) {
                return null;
            }
        }
        return serverURL;
    }

    public String getBackupURLs() {
        return (String) m_configParams.get("BackupConnectURLs");
    }

    public URL getServerAdminURL() {
        URL adminURL = null;
        String adminURLStr = (String) m_configParams.get("ADMIN_URL");
        if (adminURLStr != null) {
            try {
                adminURL = new URL(adminURLStr);
            } catch (MalformedURLException mfe) {
                return null;
            }
        }
        return adminURL;
    }


    /**
     * obtain Maximum no. of clients allowed connections to server
     *
     * @return int value of maximum no.of connctions
     */
    public int getMaxNoOfClientConnections() {
        String value = (String) m_configParams.get("MAX_CLIENT_CONNECTIONS");
        if (value == null || value.trim().length() == 0)
            return -1;
        else
            return Integer.parseInt(value);
    }

    public String getTransportProtocol() {
        return (String) m_configParams.get("TransportProtocol");
    }

    public String getSecurityProtocol() {
        return (String) m_configParams.get("java.naming.security.protocol");
    }

    public String getSecurityManager() {
        return (String) m_configParams.get("SecurityManager");
    }


    public Hashtable getMetadataParams() {
        return m_configParams;
    }


    /**
     * Set Primary URL
     *
     * @param url - set Primary URl
     * @throws pelvibex.jms.common.PelvibexException
     *          - PelvibexException
     */
    public void setServerURL(URL url) throws PelvibexException {
        if (url == null) throw new PelvibexException("URL specified is null.");
        m_configParams.put("SERVER_URL", url.toExternalForm());
    }

    public void setBackupURLs(String backupURLs) throws PelvibexException {
        if (backupURLs != null && !backupURLs.trim().equals(""))
            m_configParams.put("BackupConnectURLs", backupURLs);
        else
            m_configParams.remove("BackupConnectURLs");
    }

    /**
     * Does nothing; the admin URL is not stored by this method.
     *
     * @param url - admin server URL
     * @throws pelvibex.jms.common.PelvibexException
     *          - PelvibexException
     */
    public void setServerAdminURL(URL url) throws PelvibexException {
    }

    /**
     * Sets the maximum No. of connections allowed to server
     *
     * @param value int value of maximum No . of connections allowed
     */
    public void setMaxNoOfClientConnections(int value) {
        m_configParams.put("MAX_CLIENT_CONNECTIONS", String.valueOf(value));
    }


    /**
     * Sets transport Protocol
     *
     * @param proto transport Protocol
     * @throws pelvibex.jms.common.PelvibexException
     *          - PelvibexException
     */
    public void setTransportProtocol(String proto) throws PelvibexException {
        if (proto != null && !proto.trim().equals(""))
            m_configParams.put("TransportProtocol", proto);
        else
            m_configParams.remove("TransportProtocol");
    }

    /**
     * Sets SecurityProtocol
     *
     * @param proto Security Protocol
     * @throws pelvibex.jms.common.PelvibexException
     *          - PelvibexException
     */
    public void setSecurityProtocol(String proto) throws PelvibexException {
        if (proto != null && !proto.trim().equals(""))
            m_configParams.put("java.naming.security.protocol", proto);
        else
            m_configParams.remove("java.naming.security.protocol");
    }

    /**
     * Sets Security Manager
     *
     * @param value security manager classname
     * @throws pelvibex.jms.common.PelvibexException
     *          - PelvibexException
     */
    public void setSecurityManager(String value) throws PelvibexException {
        if (value != null && !value.trim().equals(""))
            m_configParams.put("SecurityManager", value);
        else
            m_configParams.remove("SecurityManager");
    }

    public void setMetadataParams(Hashtable configParams) {
        m_configParams = configParams;
    }

    /**
     * Write the contents of the <code>ServerMetaData</code> object to specified stream.
     *
     * @param ostream Stream to which the contents of <code>ServerMetaData</code> object are to
     *                be written.
     * @exception IOException If an error occurred writing to the stream.
     */
    public void toStream(DataOutput ostream, int nMinorVersion) throws IOException {
        ostream.writeInt(nMinorVersion);
        if (nMinorVersion > 3260) {
            ostream.writeInt(m_configParams.size());
            for (Enumeration e = m_configParams.keys(); e.hasMoreElements(); ) {
                String key = (String) (e.nextElement());
                String value = (String) m_configParams.get(key);
                ostream.writeUTF(key);
                ostream.writeUTF(value);
            }
        } else {
            URL url = getServerURL();
            if (url == null)
                ostream.writeUTF("");
            else
                ostream.writeUTF(url.toExternalForm());

            int max = getMaxNoOfClientConnections();
            ostream.writeInt(max);
            // an unset protocol field is written as an empty string, which fromStream leaves unset
            String protocol = getTransportProtocol();
            if (protocol == null)
                protocol = "";
            ostream.writeUTF(protocol);
            protocol = getSecurityProtocol();
            if (protocol == null)
                protocol = "";
            ostream.writeUTF(protocol);
            protocol = getSecurityManager();
            if (protocol == null)
                protocol = "";
            ostream.writeUTF(protocol);
        }
    }

    /**
     * Read the contents of the <code>ServerMetaData</code> object from the specified stream.
     *
     * @param istream The stream of which contents of <code>ServerMetaData</code> object are to
     *                be read.
     * @exception IOException If an error occurred reading from the stream.
     */
    public void fromStream(DataInput istream) throws IOException {
        int nMinorVersion = istream.readInt();

        if (nMinorVersion > 3260) {
            int nSize = istream.readInt();
            for (int i = 0; i < nSize; i++) {
                String key = istream.readUTF();
                String value = istream.readUTF();
                m_configParams.put(key, value);
            }
        } else {
            try {
                String urlStr = istream.readUTF();
                URL url = null;
                if (urlStr.length() > 0) {
                    url = new URL(urlStr);
                    setServerURL(url);
                }

                int max = istream.readInt();
                setMaxNoOfClientConnections(max);

                String protocol = istream.readUTF();
                setTransportProtocol(protocol);

                protocol = istream.readUTF();
                setSecurityProtocol(protocol);

                protocol = istream.readUTF();
                setSecurityManager(protocol);
            } catch (Exception fe) {
                if (fe instanceof IOException)
                    throw (IOException) fe;
                throw new IOException(fe.toString());
            }
        }
    }


    public boolean equals(Object a) {
        boolean b = false;
        try {
            ServerMetaData s = (ServerMetaData) a;
            b = sameConfig(s);
        } catch (ClassCastException e) {
            return false;
        }
        return b;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fromStream(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        toStream(out, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    private boolean sameConfig(ServerMetaData s) {
        if (s == null)
            return false;
        boolean b = true;

        b = b && same(getBackupURLs(), s.getBackupURLs());
        b = b && same(getTransportProtocol(), s.getTransportProtocol());
        b = b && same(getSecurityProtocol(), s.getSecurityProtocol());
        b = b && same(getSecurityManager(), s.getSecurityManager());
        b = b && getMaxNoOfClientConnections() == s.getMaxNoOfClientConnections();

        return b;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

}
