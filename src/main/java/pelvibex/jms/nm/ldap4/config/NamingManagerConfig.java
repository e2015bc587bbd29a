/*
 * Holds the settings for a naming manager that reads from LDAP: a primary server, an optional
 * backup server, and the base DNs under which topics, queues and the topic, queue, admin and
 * unified connection factories are kept. Each value has a plain getter and setter with no checks,
 * so any value, including null or a negative number, is stored exactly as given. The MBean names
 * this class when loading its configuration and passes the result to the naming manager.
 */
package pelvibex.jms.nm.ldap4.config;

import pelvibex.jms.config.Config;

public class NamingManagerConfig extends Config
{

    /**
     * The primary server fields carry defaults that stay in place until a setter replaces them;
     * the base DN and the principal start with the same value.
     */
    private String ldapProviderUrl = "ldap://203.0.113.11:389/";

    private String ldapBasedn = "o=example,c=US";

    private String principal = "o=example,c=US";

    private String credentials = "";

    /**
     * The default names the LDAP context factory of the JDK's JNDI provider.
     */
    private String ldapInitialCtxFactory = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * There is no initializer, so the interval is 0 unless it is set; the unit is not fixed by
     * this class.
     */
    private long ldapPollInterval;

    /**
     * Starts at 5. Zero or a negative count is stored without any range check.
     */
    private int ldapPrimaryServerReconnectAttempts = 5;

    /**
     * Every backup field starts as null, and the backup poll interval starts at 0. An unset backup
     * therefore reads back as null instead of falling back to a primary value.
     */
    private String backupLdapProviderUrl = null;

    private String backupLdapBasedn = null;

    private String backupPrincipal = null;

    private String backupCredentials = null;

    private String backupLdapInitialCtxFactory = null;

    private long backupLdapPollInterval;

    /**
     * The six base DNs have no defaults and read back as null until they are set.
     */
    private String topicsBaseDn;

    private String queueBaseDN;

    private String topicCFBaseDn;

    private String queueCFBaseDn;

    private String adminCFBaseDn;

    private String unifiedCFBaseDn;

    /**
     * Getters return the stored field with no fallback. For example, getBackupLdapBasedn returns
     * null even while getLdapBasedn still returns its default.
     */
    public String getLdapProviderUrl()
    {
        return ldapProviderUrl;
    }

    public String getLdapBasedn()
    {
        return ldapBasedn;
    }

    public String getPrincipal()
    {
        return principal;
    }

    public String getCredentials()
    {
        return credentials;
    }

    public String getLdapInitialCtxFactory()
    {
        return ldapInitialCtxFactory;
    }

    public long getLdapPollInterval()
    {
        return ldapPollInterval;
    }

    public int getLdapPrimaryServerReconnectAttempts()
    {
        return ldapPrimaryServerReconnectAttempts;
    }

    public String getBackupLdapProviderUrl()
    {
        return backupLdapProviderUrl;
    }

    public String getBackupLdapBasedn()
    {
        return backupLdapBasedn;
    }

    public String getBackupPrincipal()
    {
        return backupPrincipal;
    }

    public String getBackupCredentials()
    {
        return backupCredentials;
    }

    public String getBackupLdapInitialCtxFactory()
    {
        return backupLdapInitialCtxFactory;
    }

    public long getBackupLdapPollInterval()
    {
        return backupLdapPollInterval;
    }

    public String getTopicCFBaseDn()
    {
        return topicCFBaseDn;
    }

    public String getQueueCFBaseDn()
    {
        return queueCFBaseDn;
    }

    public String getAdminCFBaseDn()
    {
        return adminCFBaseDn;
    }

    public String getUnifiedCFBaseDn()
    {
        return unifiedCFBaseDn;
    }

    public String getTopicsBaseDn()
    {
        return topicsBaseDn;
    }

    public String getQueueBaseDN()
    {
        return queueBaseDN;
    }

    /**
     * Setters store the argument unchanged, so passing null clears a primary default instead of
     * restoring it.
     */
    public void setLdapProviderUrl(String ldapProviderUrl)
    {
        this.ldapProviderUrl = ldapProviderUrl;
    }

    public void setLdapBasedn(String ldapBasedn)
    {
        this.ldapBasedn = ldapBasedn;
    }

    public void setPrincipal(String principal)
    {
        this.principal = principal;
    }

    public void setCredentials(String credentials)
    {
        this.credentials = credentials;
    }

    public void setLdapInitialCtxFactory(String ldapInitialCtxFactory)
    {
        this.ldapInitialCtxFactory = ldapInitialCtxFactory;
    }

    public void setLdapPollInterval(long ldapPollInterval)
    {
        this.ldapPollInterval = ldapPollInterval;
    }

    public void setLdapPrimaryServerReconnectAttempts(int ldapPrimaryServerReconnectAttempts)
    {
        this.ldapPrimaryServerReconnectAttempts = ldapPrimaryServerReconnectAttempts;
    }

    public void setBackupLdapProviderUrl(String backupLdapProviderUrl)
    {
        this.backupLdapProviderUrl = backupLdapProviderUrl;
    }

    public void setBackupLdapBasedn(String backupLdapBasedn)
    {
        this.backupLdapBasedn = backupLdapBasedn;
    }

    public void setBackupPrincipal(String backupPrincipal)
    {
        this.backupPrincipal = backupPrincipal;
    }

    public void setBackupCredentials(String backupCredentials)
    {
        this.backupCredentials = backupCredentials;
    }

    public void setBackupLdapInitialCtxFactory(String backupLdapInitialCtxFactory)
    {
        this.backupLdapInitialCtxFactory = backupLdapInitialCtxFactory;
    }

    public void setBackupLdapPollInterval(long backupLdapPollInterval)
    {
        this.backupLdapPollInterval = backupLdapPollInterval;
    }

    public void setTopicCFBaseDn(String topicCFBaseDn)
    {
        this.topicCFBaseDn = topicCFBaseDn;
    }

    public void setQueueCFBaseDn(String queueCFBaseDn)
    {
        this.queueCFBaseDn = queueCFBaseDn;
    }

    public void setAdminCFBaseDn(String adminCFBaseDn)
    {
        this.adminCFBaseDn = adminCFBaseDn;
    }

    public void setUnifiedCFBaseDn(String unifiedCFBaseDn)
    {
        this.unifiedCFBaseDn = unifiedCFBaseDn;
    }

    public void setTopicsBaseDn(String topicsBaseDn)
    {
        this.topicsBaseDn = topicsBaseDn;
    }

    /**
     * Pairs with getQueueBaseDN, whose name ends in an upper-case DN, unlike the other base DN
     * accessors.
     */
    public void setQueueBaseDN(String queueBaseDN)
    {
        this.queueBaseDN = queueBaseDN;
    }
}
