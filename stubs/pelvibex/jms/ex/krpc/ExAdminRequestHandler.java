// Stands in for the MQ server's ("kernel's") dispatcher of admin requests, which this project does
// not hold: it reads each admin request as the client's proxies write it (runtime.admin.*Proxy,
// AclProxy, GroupProxy) and answers it through the server objects' own interfaces
// (services.admin).
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.ex.admin.ExAdminConnection;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.ServerMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.realm.RealmManagerImpl;
import pelvibex.jms.realm.RealmPrincipal;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IAdminConnectionFactory;
import pelvibex.jms.services.admin.IDispatcherAdminService;
import pelvibex.jms.services.admin.ILogAdminService;
import pelvibex.jms.services.admin.IMQAdminService;
import pelvibex.jms.services.admin.IMonitoringAdminService;
import pelvibex.jms.services.admin.INamingAdminService;
import pelvibex.jms.services.admin.IRealmAdminService;
import pelvibex.jms.services.admin.ISnooperAdminService;
import pelvibex.jms.services.admin.ITraceAdminService;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.LPCUtil;
import pelvibex.jms.util.OptByteArrayOutputStream;
import pelvibex.jms.util.PelvibexReader;

import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serves the admin requests of one socket: admin connection (8501-8505, 8601), admin service
 * (8001-8059), dispatcher (8090-8098), snooper (8101-8114), trace and log (8201-8205, 8210-8220),
 * naming (8206-8209, 8260, 8261), realm, ACLs and groups (8221-8255) and monitoring (8901-8904).
 * Apart from 8501 and the connection requests that carry its token, admin requests carry no token:
 * they belong to the admin connection made on this socket.
 */
class ExAdminRequestHandler extends ExRequestHandlerBase
{
    /** Longest text in one UTF field, in chars (writeUTF takes 65535 bytes). */
    private static final int MAX_UTF_CHARS = 16000;

    /** The admin connection created on this socket (8501). */
    private IAdminConnection m_connection;
    private int m_token;

    ExAdminRequestHandler(ExConnectionManager manager, ExSocketChannel channel, PelvibexReader in)
    {
        super(manager, channel, in);
    }

    /**
     * Whether the code is an admin request.
     */
    static boolean handles(int code)
    {
        return code >= 8001 && code <= 8904;
    }

    /**
     * Reads the request fields, calls the server and writes the reply fields into out.
     */
    void dispatch(int code, OptByteArrayOutputStream out) throws Exception
    {
        begin(out);
        if (code >= 8501 && code <= 8601)
            connectionCall(code);
        else if (code >= 8001 && code <= 8059)
            adminCall(code, connection().getMQAdminService());
        else if (code >= 8090 && code <= 8098)
            dispatcherCall(code, connection().getDispatcherManager());
        else if (code >= 8101 && code <= 8114)
            snooperCall(code, connection().getSnoopingManager());
        else if (code >= 8206 && code <= 8209 || code == 8260 || code == 8261)
            namingCall(code, connection().getNamingServiceManager());
        else if (code >= 8201 && code <= 8204 || code == 8210)
            traceCall(code, connection().getTracingManager());
        else if (code == 8205 || code >= 8211 && code <= 8220)
            logCall(code, connection().getLoggingManager());
        else if (code >= 8221 && code <= 8255)
            realmCall(code, connection().getRealmManager());
        else if (code >= 8901 && code <= 8904)
            monitoringCall(code, connection().getMonitoringServiceManager());
        else
            throw unsupported(code);
    }

    // ---------------------------------------------------------------- connection

    private void connectionCall(int code) throws Exception
    {
        switch (code)
        {
            case 8501:
            {
                // factory name, user, password; the factory comes from where util.LPCUtil finds it
                String factoryName = m_in.readUTF();
                String user = m_in.readUTF();
                String password = m_in.readUTF();
                IAdminConnectionFactory factory = LPCUtil.getAdminConnectionFactory(factoryName, new Hashtable());
                if (factory == null)
                    throw new UnsuccessfulOperationException(ExAdminRequestHandler.class, "ADMIN_SERVICE_NOT_DEPLOYED",
                            "No_admin_connection_factory_for_:_", factoryName);
                m_connection = factory.createConnection(user, password);
                m_token = ((ExAdminConnection) m_connection).getToken();
                m_out.writeInt(m_token);
                break;
            }
            case 8502:
                connection().getConnectionMetaData().toStream(m_out, m_version);
                break;
            case 8503:
                checkToken();
                m_connection.close();
                m_connection = null;
                break;
            case 8504:
                checkToken();
                writeProperties(m_connection.getConnectionProperties());
                break;
            case 8505:
                checkToken();
                writeProperties(((ExAdminConnection) m_connection).getServerProperties());
                break;
            case 8601:
                // the admin ping: any reply will do
                checkToken();
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- admin service

    private void adminCall(int code, IMQAdminService service) throws Exception
    {
        switch (code)
        {
            case 8001:
                writeMetaDataList(service.elements(m_in.readByte()));
                break;
            case 8004:
                service.createTopic((TopicMetaData) readMetaData());
                break;
            case 8005:
                service.createQueue((QueueMetaData) readMetaData());
                break;
            case 8008:
                service.purgeSubscriptionMessages(m_in.readUTF(), m_in.readUTF());
                break;
            case 8009:
                service.unsubscribe(m_in.readUTF(), m_in.readUTF());
                break;
            case 8010:
                m_out.writeLong(service.getNumberOfDeliverableMessages(m_in.readUTF(), m_in.readUTF()));
                break;
            case 8011:
                m_out.writeLong(service.getNumberOfDeliverableMessages(m_in.readUTF()));
                break;
            case 8012:
                service.purgeQueueMessages(m_in.readUTF(), m_in.readBoolean());
                break;
            case 8013:
                writeString(service.getSubscriptionTopicName(m_in.readUTF(), m_in.readUTF()));
                break;
            case 8014:
                writeList(service.getClientIDs());
                break;
            case 8015:
                writeList(service.getSubscriberIDs(m_in.readUTF()));
                break;
            case 8016:
                service.createAdminConnectionFactory((AdminConnectionFactoryMetaData) readMetaData());
                break;
            case 8017:
                service.deleteAdminConnectionFactory(m_in.readUTF());
                break;
            case 8018:
                m_out.writeLong(service.getNumberOfUndeletedMessages(m_in.readUTF()));
                break;
            case 8019:
                service.showStatusOfAllQueues();
                break;
            case 8023:
                service.shutdownServer();
                break;
            case 8024:
                service.shutDownActiveHAServer();
                break;
            case 8025:
                service.shutDownPassiveHAServer();
                break;
            case 8026:
                service.restartServer();
                break;
            case 8030:
                service.deleteTopic(m_in.readUTF());
                break;
            case 8031:
                service.deleteQueue(m_in.readUTF());
                break;
            case 8032:
                service.createTopicConnectionFactory((TopicConnectionFactoryMetaData) readMetaData());
                break;
            case 8033:
                service.createQueueConnectionFactory((QueueConnectionFactoryMetaData) readMetaData());
                break;
            case 8034:
                service.deleteTopicConnectionFactory(m_in.readUTF());
                break;
            case 8035:
                service.deleteQueueConnectionFactory(m_in.readUTF());
                break;
            case 8036:
                m_out.writeInt(service.getNoOfActiveClientConnections());
                break;
            case 8037:
                m_out.writeInt(service.getNoOfActiveBazaarClients());
                break;
            case 8038:
                for (Enumeration e = service.getDurableSubscribersForTopic(m_in.readUTF()); e.hasMoreElements();)
                {
                    String[] subscription = (String[]) e.nextElement();
                    m_out.writeByte(1);
                    m_out.writeUTF(subscription[0]);
                    m_out.writeUTF(subscription[1]);
                }
                m_out.writeByte(0);
                break;
            case 8040:
                writeList(service.currentUsers());
                break;
            case 8041:
                writeCountedList(service.getPTPClientIDs());
                break;
            case 8042:
                writeCountedList(service.getPubSubClientIDs());
                break;
            case 8045:
                service.createConnectionFactory((UnifiedConnectionFactoryMetaData) readMetaData());
                break;
            case 8046:
                service.deleteConnectionFactory(m_in.readUTF());
                break;
            case 8047:
                service.createXAQueueConnectionFactory((XAQueueConnectionFactoryMetaData) readMetaData());
                break;
            case 8048:
                service.deleteXAQueueConnectionFactory(m_in.readUTF());
                break;
            case 8049:
                service.createXAConnectionFactory((UnifiedXAConnectionFactoryMetaData) readMetaData());
                break;
            case 8050:
                service.deleteXAConnectionFactory(m_in.readUTF());
                break;
            case 8051:
                m_out.writeUTF(service.getNamingManagerImpl());
                break;
            case 8052:
                service.createXATopicConnectionFactory((XATopicConnectionFactoryMetaData) readMetaData());
                break;
            case 8053:
                service.deleteXATopicConnectionFactory(m_in.readUTF());
                break;
            case 8054:
            {
                // each transaction as its xid's stream bytes
                java.util.Vector xids = new java.util.Vector();
                for (Enumeration e = service.getAllTransactions(m_in.readByte()); e.hasMoreElements();)
                    xids.addElement(e.nextElement());
                writeByteArrays(xids);
                break;
            }
            case 8055:
                m_out.writeByte(service.getTransactionStatus(readBytes()));
                break;
            case 8056:
                m_out.writeInt(service.deleteMessagesOnServer(m_in.readUTF(), m_in.readLong(), m_in.readLong(), m_in.readInt()));
                break;
            case 8057:
                service.loadAdminObjects();
                break;
            case 8058:
            {
                String name = m_in.readUTF();
                service.createAdminObject(name, readMetaData());
                break;
            }
            case 8059:
                writeList(service.listActiveClientConnections());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- dispatcher

    private void dispatcherCall(int code, IDispatcherAdminService service) throws Exception
    {
        switch (code)
        {
            case 8090:
            case 8095:
            {
                // user, password, admin services protocol, then the server
                String user = m_in.readUTF();
                String password = m_in.readUTF();
                String protocol = m_in.readUTF();
                ServerMetaData server = readServerMetaData();
                if (code == 8090)
                    service.addServerToCluster(server, user, password, protocol);
                else
                    service.setPreferredServer(server, user, password, protocol);
                break;
            }
            case 8091:
                service.removeServerFromCluster(new URL(m_in.readUTF()));
                break;
            case 8092:
            case 8093:
                for (Enumeration e = (code == 8092) ? service.getServersInCluster() : service.getActiveServersInCluster();
                     e.hasMoreElements();)
                {
                    m_out.writeByte(1);
                    writeServerMetaData((ServerMetaData) e.nextElement());
                }
                m_out.writeByte(0);
                break;
            case 8094:
                service.saveDispatcherConfigurations();
                break;
            case 8096:
                writeServerMetaData(service.getPreferredServer());
                break;
            case 8097:
                service.setAsPreferredServer(new URL(m_in.readUTF()));
                break;
            case 8098:
                service.setMaximumClientConnections(new URL(m_in.readUTF()), m_in.readInt());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- snooper

    private void snooperCall(int code, ISnooperAdminService service) throws Exception
    {
        switch (code)
        {
            case 8101:
                service.startSnooperForAll();
                break;
            case 8102:
                service.stopSnooperForAll();
                break;
            case 8103:
                service.saveSnooperConfigurations();
                break;
            case 8104:
                writeCountedList(service.getRegisteredSnooperDestinations());
                break;
            case 8105:
                service.registerMessageSnooperForDestination(m_in.readUTF());
                break;
            case 8106:
                service.unregisterMessageSnooperForDestination(m_in.readUTF());
                break;
            case 8107:
                service.registerMessageSnooperForAll();
                break;
            case 8108:
                service.unregisterMessageSnooperForAll();
                break;
            case 8109:
                m_out.writeBoolean(service.isDestinationRegistered(m_in.readUTF()));
                break;
            case 8110:
                m_out.writeBoolean(service.isSnooperStarted());
                break;
            case 8111:
                m_out.writeBoolean(service.getDefaultSnooperStatusOnDestinations(m_in.readByte()));
                break;
            case 8112:
                service.setDefaultSnooperStatusOnDestinations(m_in.readByte(), m_in.readBoolean());
                break;
            case 8114:
                m_out.writeUTF(m_in.readBoolean() ? service.getSnooperDestinationForTopics() : service.getSnooperDestinationForQueues());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- naming

    private void namingCall(int code, INamingAdminService service) throws Exception
    {
        String name = (code == 8208) ? null : m_in.readUTF();
        switch (code)
        {
            case 8206:
                m_out.writeBoolean(service.bind(name, readObject()));
                break;
            case 8207:
                m_out.writeBoolean(service.destroy(name));
                break;
            case 8208:
                writeMetaDataList(service.elements());
                break;
            case 8209:
            {
                Object object = service.lookup(name);
                if (m_version >= 3767)
                    writeBytes(Converter.objecttoBytes(object));
                else
                    writeMetaData((JMSMetaData) object);
                break;
            }
            case 8260:
            case 8261:
            {
                Object object = readObject();
                boolean flag = m_in.readBoolean();
                m_out.writeBoolean(code == 8260 ? service.bind(name, object, flag) : service.rebind(name, object, flag));
                break;
            }
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- trace and log

    private void traceCall(int code, ITraceAdminService service) throws Exception
    {
        switch (code)
        {
            case 8201:
                service.trace(m_in.readUTF(), m_in.readInt());
                break;
            case 8202:
                service.trace(m_in.readInt());
                break;
            case 8203:
            {
                Hashtable components = service.getAllTraceComponents();
                for (Enumeration e = components.keys(); e.hasMoreElements();)
                {
                    String component = (String) e.nextElement();
                    m_out.writeByte(1);
                    m_out.writeUTF(component);
                    m_out.writeInt(((Integer) components.get(component)).intValue());
                }
                m_out.writeByte(0);
                break;
            }
            case 8204:
                m_out.writeInt(service.getLevelForComponent(m_in.readUTF()));
                break;
            case 8210:
                service.saveTraceConfigurations();
                break;
            default:
                throw unsupported(code);
        }
    }

    private void logCall(int code, ILogAdminService service) throws Exception
    {
        switch (code)
        {
            case 8205:
                writeText(service.getOutLogString(m_in.readInt()));
                break;
            case 8211:
            {
                // one UTF field: the text is cut to fit it
                String text = service.getErrorLogString(m_in.readInt());
                m_out.writeUTF(text.length() > MAX_UTF_CHARS ? text.substring(0, MAX_UTF_CHARS) : text);
                break;
            }
            case 8212:
                m_out.writeInt(service.getNoOfFiles());
                break;
            case 8213:
                writeText(service.getOutLogString(m_in.readUTF(), m_in.readInt()));
                break;
            case 8214:
                // provider, file, first line, number of lines
                writeText(service.getOutLogString(m_in.readUTF(), m_in.readInt(), m_in.readInt(), m_in.readInt()));
                break;
            case 8215:
                writeText(service.getErrorLogString(m_in.readUTF(), m_in.readInt()));
                break;
            case 8216:
                writeText(service.getErrorLogString(m_in.readUTF(), m_in.readInt(), m_in.readInt(), m_in.readInt()));
                break;
            case 8217:
                m_out.writeInt(service.getNoOfOutFiles());
                break;
            case 8218:
                m_out.writeInt(service.getNoOfOutFiles(m_in.readUTF()));
                break;
            case 8219:
                m_out.writeInt(service.getNoOfErrorFiles());
                break;
            case 8220:
                m_out.writeInt(service.getNoOfErrorFiles(m_in.readUTF()));
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- realm, ACLs, groups

    private void realmCall(int code, IRealmAdminService realm) throws Exception
    {
        switch (code)
        {
            case 8221:
                realm.createGroup(m_in.readUTF());
                break;
            case 8222:
                m_out.writeUTF(realm.createUser(m_in.readUTF(), m_in.readUTF()).getName());
                break;
            case 8223:
                m_out.writeUTF(realm.getUser(m_in.readUTF()).getName());
                break;
            case 8224:
                m_out.writeUTF(realm.getGroup(m_in.readUTF()).getName());
                break;
            case 8225:
                m_out.writeBoolean(realm.deleteUser(m_in.readUTF()));
                break;
            case 8226:
                writeList(realm.getUserNames());
                break;
            case 8227:
                writeList(realm.getGroupNames());
                break;
            case 8228:
                m_out.writeBoolean(realm.deleteGroup(m_in.readUTF()));
                break;
            case 8229:
            {
                String user = m_in.readUTF();
                String password = (m_in.readInt() == 0) ? null : m_in.readUTF();
                m_out.writeBoolean(realm.changePassword(user, password));
                break;
            }
            case 8230:
            {
                // no password (0) stands for null and "" alike
                String user = m_in.readUTF();
                String password = (m_in.readInt() == 0) ? "" : m_in.readUTF();
                m_out.writeBoolean(realm.authenticateUser(user, password));
                break;
            }
            case 8231:
                m_out.writeUTF(realm.getDefaultAclOwner().getName());
                break;
            case 8234:
                writeAcl(realm.getAcl(m_in.readUTF()));
                break;
            case 8235:
            {
                String target = m_in.readUTF();
                m_out.writeBoolean(realm.setACL(target, readAcl(realm)));
                break;
            }
            case 8236:
                m_out.writeBoolean(realm.removeACL(m_in.readUTF()));
                break;
            case 8237:
                m_out.writeUTF(realm.getPermission(m_in.readInt()).toString());
                break;
            case 8238:
                writeList(realm.getAclNames());
                break;
            case 8239:
                m_out.writeUTF(((RealmManagerImpl) realm).getName());
                break;
            case 8250:
            {
                Acl acl = realm.getAcl(m_in.readUTF());
                for (Enumeration e = acl.getPermissions(new RealmPrincipal(m_in.readUTF())); e.hasMoreElements();)
                {
                    m_out.writeByte(1);
                    m_out.writeUTF(e.nextElement().toString());
                }
                m_out.writeByte(0);
                break;
            }
            case 8251:
            {
                Acl acl = realm.getAcl(m_in.readUTF());
                Principal principal = new RealmPrincipal(m_in.readUTF());
                m_out.writeBoolean(acl.checkPermission(principal, realm.getPermission(m_in.readInt())));
                break;
            }
            case 8252:
            {
                Group group = realm.getGroup(m_in.readUTF());
                byte type = m_in.readByte();
                String member = m_in.readUTF();
                m_out.writeBoolean(group.addMember(type == 1 ? (Principal) realm.getGroup(member) : realm.getUser(member)));
                break;
            }
            case 8253:
            {
                Group group = realm.getGroup(m_in.readUTF());
                m_out.writeBoolean(group.removeMember(new RealmPrincipal(m_in.readUTF())));
                break;
            }
            case 8254:
            {
                Group group = realm.getGroup(m_in.readUTF());
                m_out.writeBoolean(group.isMember(new RealmPrincipal(m_in.readUTF())));
                break;
            }
            case 8255:
                for (Enumeration e = realm.getGroup(m_in.readUTF()).members(); e.hasMoreElements();)
                {
                    Principal member = (Principal) e.nextElement();
                    m_out.writeByte(1);
                    m_out.writeByte(member instanceof Group ? 1 : 0);
                    m_out.writeUTF(member.getName());
                }
                m_out.writeByte(0);
                break;
            default:
                throw unsupported(code);
        }
    }

    /**
     * ACL name, then each entry as {1, principal type (1 group), principal, negative, {1,
     * permission name} ..., 0}, then 0.
     */
    private void writeAcl(Acl acl) throws IOException
    {
        m_out.writeUTF(acl.getName());
        for (Enumeration e = acl.entries(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry) e.nextElement();
            m_out.writeByte(1);
            m_out.writeByte(entry.getPrincipal() instanceof Group ? 1 : 0);
            m_out.writeUTF(entry.getPrincipal().getName());
            m_out.writeBoolean(entry.isNegative());
            for (Enumeration p = entry.permissions(); p.hasMoreElements();)
            {
                m_out.writeByte(1);
                m_out.writeUTF(p.nextElement().toString());
            }
            m_out.writeByte(0);
        }
        m_out.writeByte(0);
    }

    /**
     * ACL name, then each entry as {1, principal type (1 group, 0 user), principal, negative, {1,
     * int permission id} ..., 0}, then 0. The principals must exist in the realm; the list is owned
     * by the realm's default owner.
     */
    private Acl readAcl(IRealmAdminService realm) throws Exception
    {
        Principal owner = realm.getDefaultAclOwner();
        Acl acl = realm.createAcl(m_in.readUTF(), owner);
        while (m_in.readByte() != 0)
        {
            byte type = m_in.readByte();
            String name = m_in.readUTF();
            AclEntry entry = realm.createAclEntry();
            entry.setPrincipal(type == 1 ? (Principal) realm.getGroup(name) : realm.getUser(name));
            if (m_in.readBoolean())
                entry.setNegativePermissions();
            while (m_in.readByte() != 0)
            {
                Permission permission = realm.getPermission(m_in.readInt());
                entry.addPermission(permission);
            }
            acl.addEntry(owner, entry);
        }
        return acl;
    }

    // ---------------------------------------------------------------- monitoring

    private void monitoringCall(int code, IMonitoringAdminService service) throws Exception
    {
        switch (code)
        {
            case 8901:
                service.startSystemEvents();
                break;
            case 8902:
                service.stopSystemEvents();
                break;
            case 8903:
                service.addMonitor(m_in.readInt(), m_in.readLong());
                break;
            case 8904:
                service.removeMonitor(m_in.readInt());
                break;
            default:
                throw unsupported(code);
        }
    }

    // ---------------------------------------------------------------- field readers and writers

    private IAdminConnection connection() throws PelvibexException
    {
        if (m_connection == null)
            throw new UnsuccessfulOperationException(ExAdminRequestHandler.class, "INVALID_CONNECTION_TOKEN",
                    "No_admin_connection_on_this_socket");
        return m_connection;
    }

    /**
     * The request's connection token must be that of this socket's admin connection.
     */
    private void checkToken() throws IOException, PelvibexException
    {
        int token = m_in.readInt();
        connection();
        if (token != m_token)
            throw new UnsuccessfulOperationException(ExAdminRequestHandler.class, "INVALID_CONNECTION_TOKEN",
                    "No_connection_for_token_:_", new Integer(token));
    }

    /**
     * UTF metadata class, then the metadata stream.
     */
    private JMSMetaData readMetaData() throws Exception
    {
        JMSMetaData md = (JMSMetaData) Class.forName(m_in.readUTF()).getDeclaredConstructor().newInstance();
        md.fromStream(m_in);
        return md;
    }

    /**
     * [>=3767] a Java-serialized object (int n, n bytes), [<3767] class and metadata stream.
     */
    private Object readObject() throws Exception
    {
        if (m_version < 3767)
            return readMetaData();
        return Converter.bytesToObject(readBytes());
    }

    private ServerMetaData readServerMetaData() throws Exception
    {
        ServerMetaData server = (ServerMetaData) Class.forName(m_in.readUTF()).getDeclaredConstructor().newInstance();
        server.fromStream(m_in);
        return server;
    }

    private void writeServerMetaData(ServerMetaData server) throws IOException
    {
        m_out.writeUTF(server.getClass().getName());
        server.toStream(m_out, m_version);
    }

    /**
     * {1, UTF} per element, then 0.
     */
    private void writeList(Enumeration elements) throws IOException
    {
        while (elements.hasMoreElements())
        {
            m_out.writeByte(1);
            m_out.writeUTF(String.valueOf(elements.nextElement()));
        }
        m_out.writeByte(0);
    }

    /**
     * int n, then n UTFs.
     */
    private void writeCountedList(Enumeration elements) throws IOException
    {
        java.util.Vector list = new java.util.Vector();
        while (elements.hasMoreElements())
            list.addElement(String.valueOf(elements.nextElement()));
        m_out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++)
            m_out.writeUTF((String) list.elementAt(i));
    }

    /**
     * {1, metadata class, metadata stream} per element, then 0.
     */
    private void writeMetaDataList(Enumeration elements) throws IOException
    {
        while (elements.hasMoreElements())
        {
            JMSMetaData md = (JMSMetaData) elements.nextElement();
            m_out.writeByte(1);
            writeMetaData(md);
        }
        m_out.writeByte(0);
    }

    /**
     * A text of any length as int n and n UTF parts, which the client joins.
     */
    private void writeText(String text) throws IOException
    {
        int parts = (text.length() + MAX_UTF_CHARS - 1) / MAX_UTF_CHARS;
        m_out.writeInt(parts);
        for (int i = 0; i < parts; i++)
            m_out.writeUTF(text.substring(i * MAX_UTF_CHARS, Math.min(text.length(), (i + 1) * MAX_UTF_CHARS)));
    }
}
