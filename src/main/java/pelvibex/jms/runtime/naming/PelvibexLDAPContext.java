/*
 * Provides a JNDI Context whose lookups resolve a name through an LDAP directory to JMS metadata,
 * then turn that metadata into a usable object through a chain of object factories. The
 * constructor copies the caller's environment and builds an inner InitialContext from the LDAP
 * factory, provider URL and security settings found there. Each lookup first checks any proxy URLs
 * in the environment, then reads the entry "dc=" plus the name, registers the factories on first
 * use, and returns the first non-null object a factory creates. Binding, listing, renaming,
 * subcontext, link and name-parser operations are not supported and throw
 * OperationNotSupportedException.
 */
package pelvibex.jms.runtime.naming;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidURLException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.rm.def.ResourceManager;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * PelvibexMQServer's implementation of the JNDI context interface.
 */
public class PelvibexLDAPContext implements Context, PelvibexNamingErrorCodes, RtlErrorCodes {
    /**
     * Environment keys whose values, when present, must parse as URLs before any lookup proceeds.
     */
    public static final String CLIENT_PROXY_URL = "ClientProxyURL";
    public static final String SERVER_PROXY_URL = "ServerProxyURL";
    public static final String SSL_SECURITY_MANAGER = "SecurityManager";
    final static String INITIAL_CONTEXT_FACTORY = "INITIAL_CONTEXT_FACTORY";
    /**
     * Default LDAP context factory used when the environment has no LDAP_INITIAL_CONTEXT_FACTORY
     * entry.
     */
    private static String ldapContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

    static {
        // Loads the message bundles and registers the runtime error codes when the class is
        // initialized, so the localized messages and error codes used below are available before
        // any context is built.
        ResourceManager rb = ResourceManager.getResourceManager();
        rb.loadResourceFromPackage("pelvibex.jms.rtl", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.runtime", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.xml", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.db", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.services", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.common", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.util", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.trc", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.log", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.tm", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.lm", "Bundle");
        PelvibexException.startup("pelvibex.jms.runtime.RtlErrorCodes");
    }

    /**
     * A clone of the caller's table, so the caller's later edits do not reach this context;
     * addToEnvironment and removeFromEnvironment change only this copy.
     */
    private Hashtable environment;
    /**
     * Built once in the constructor, so environment changes made after construction do not alter
     * the LDAP connection settings.
     */
    private Context initialContext;
    /**
     * Set only after both proxy URLs pass, so a failed check is repeated on the next lookup, while
     * a passed check is not repeated even if the URLs are later changed.
     */
    private boolean urlsValidated;
    private boolean firstLookup = true;
    /**
     * Filled lazily on the first lookup that gets past the directory read; the order of its
     * entries decides which factory gets the first chance to create an object.
     */
    private Vector objectFactories;

    /**
     * A null environment is treated as an empty one; the inner InitialContext constructor may
     * throw NamingException, for example when the configured factory cannot be loaded.
     */
    PelvibexLDAPContext(Hashtable env) throws NamingException {
        if (env == null)
            environment = new Hashtable();
        else
            environment = (Hashtable) env.clone();

        // The trace prints a separate clone with the credentials replaced, so the real environment
        // keeps its value.
        if (TRACE.Naming > 5) {
            // keep the credentials out of the trace output
            Hashtable traced = (Hashtable) environment.clone();
            if (traced.get(Context.SECURITY_CREDENTIALS) != null)
                traced.put(Context.SECURITY_CREDENTIALS, "****");
            System.out.println(
                FMQI18Nutil.getL10NMsg(
                    PelvibexLDAPContext.class,
                    "The_env_setting_received_from_the_client_are::_",
                    traced));
        }
        urlsValidated = false;

        objectFactories = new Vector();
        Hashtable prop = new Hashtable();

        //set up the initial dir context stuff
        String factory = ldapContextFactory;
        // An LDAP_INITIAL_CONTEXT_FACTORY entry overrides the default factory class.
        if (environment.get("LDAP_INITIAL_CONTEXT_FACTORY") != null) {
            factory = (String) environment.get("LDAP_INITIAL_CONTEXT_FACTORY");
        }

        // Each optional setting is copied only when present, since a Hashtable rejects null values
        // and the put would otherwise throw.
        prop.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        if (environment.get("java.naming.provider.url") != null) {
            prop.put(Context.PROVIDER_URL, environment.get("java.naming.provider.url"));
        }
        if (environment.get(Context.SECURITY_PRINCIPAL) != null) {
            prop.put(Context.SECURITY_PRINCIPAL, environment.get(Context.SECURITY_PRINCIPAL));
        }
        if (environment.get(Context.SECURITY_CREDENTIALS) != null) {
            prop.put(Context.SECURITY_CREDENTIALS, environment.get(Context.SECURITY_CREDENTIALS));
        }
        initialContext = new InitialContext(prop);
    }

    /**
     * Returns a shallow copy, so adding or removing keys in the result leaves this context
     * unchanged.
     */
    public Hashtable getEnvironment() throws NamingException {
        return (Hashtable) environment.clone();
    }

    /**
     * This method, like each of the other getNameParser, getNameInNamespace, bind, rebind, unbind,
     * rename, list, listBindings, destroySubcontext, createSubcontext(String) and lookupLink
     * variants below, throws OperationNotSupportedException with the same localized message.
     */
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    /**
     * Returns the previous value for the key, or null; a null key or value makes the Hashtable
     * throw.
     */
    public Object addToEnvironment(String key, Object value) throws NamingException {
        return environment.put(key, value);
    }

    public Object removeFromEnvironment(String key) throws NamingException {
        return environment.remove(key);
    }

    ////////////////////////////////////////////// CORE FUNCTIONALITY /////////////////////////////////////////////////////

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    /**
     * Any failure, including an invalid proxy URL, a directory error or a non-metadata entry that
     * fails the JMSMetaData cast, is wrapped in a NamingException whose root cause is the original
     * exception.
     */
    public Object lookup(String name) throws NamingException {
        try {
            // Runs before the directory read, so a malformed proxy URL fails the lookup even when
            // the name exists.
            validateProxyUrls();

            if (TRACE.Naming > 1)
                System.out.println(
                    FMQI18Nutil.getL10NMsg(
                        PelvibexLDAPContext.class,
                        "Looking_up_object::_",
                        name));

            //get the metadata for the name
            Object metaData = initialContext.lookup("dc=" + name);

            if (TRACE.Naming > 1)
                System.out.println(
                    FMQI18Nutil.getL10NMsg(
                        PelvibexLDAPContext.class,
                        "Looked_up_metadata::_",
                        metaData));

            //alright ... now, create the object based on metadata by calling instantiate on each of the object factories
            if (firstLookup) {
                // Registration happens here, not in the constructor, and the flag clears only
                // after it runs; a lookup that fails at the directory read leaves registration for
                // a later call.
                registerObjectFactories();
                firstLookup = false;
            }

            Object ret;
            // Factories are tried in registration order (publish-subscribe, point-to-point,
            // admin), and the first non-null result wins; for example, if the first factory
            // returns null for a queue's metadata, the second one gets the same metadata.
            for (int i = 0; i < objectFactories.size(); i++) {
                ((JMSMetaData) metaData).setName(name);

                // The looked-up name is stored on the metadata before each factory call, so every
                // factory sees the name the caller used.
                ret =
                    ((PelvibexObjectCreatorFactory) objectFactories.elementAt(i)).createObject(
                        (JMSMetaData) metaData,
                        environment);
                if (ret != null)
                    return ret;
            }

        } catch (Exception e) {
            if (TRACE.Naming > 1)
                e.printStackTrace();
            NamingException ne =
                new NamingException(
                    FMQI18Nutil.getL10NMsg(PelvibexLDAPContext.class, "Lookup_failed_::_", e));
            ne.setRootCause(e);
            throw ne;
        }
        // Reached when no factory returned an object, including when none could be loaded; this
        // exception is thrown outside the try, so it is not wrapped a second time.
        NamingException ne =
            new NamingException(
                FMQI18Nutil.getL10NMsg(PelvibexLDAPContext.class, "Lookup_failed_::_No_Such_Element"));
        ne.setRootCause(
            new PelvibexException(
                PelvibexLDAPContext.class,
                "INVALID_LOOKUP_ERROR",
                "Element_not_found"));
        throw ne;
    }

    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void rename(String oldname, String newname) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void rename(Name oldname, Name newname) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public NamingEnumeration list(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    /**
     * Delegates to the String form, which throws OperationNotSupportedException.
     */
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException(
            FMQI18Nutil.getL10NMsg(
                PelvibexLDAPContext.class,
                "PelvibexMQ_server_does_not_support_this_feature"));
    }

    /**
     * The prefix is ignored, so for example name "Queue1" with prefix "dc=example" returns
     * "Queue1".
     */
    public String composeName(String name, String prefix) throws NamingException {
        return name;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return name;
    }

    /**
     * Clears and drops the copied environment before closing the inner context; afterwards the
     * environment is null, so this instance cannot be used again.
     */
    public void close() throws NamingException {
        environment.clear();
        environment = null;
        initialContext.close();
    }

    /**
     * Registration order sets the order in which lookup tries the factories.
     */
    private void registerObjectFactories() {
        addObjectFactory("pelvibex.jms.runtime.pubsub.PelvibexPubSubObjectFactory");
        addObjectFactory("pelvibex.jms.runtime.ptp.PelvibexPTPObjectFactory");
        addObjectFactory("pelvibex.jms.runtime.admin.PelvibexAdminObjectFactory");
    }

    /**
     * Any failure to load or instantiate the factory is swallowed, and it is printed only when
     * naming trace is above 1, so objectFactories can end up with fewer than three entries.
     */
    private void addObjectFactory(String factName) {
        try {
            PelvibexObjectCreatorFactory fact =
                (PelvibexObjectCreatorFactory) Class.forName(factName).newInstance();
            objectFactories.addElement(fact);
        } catch (Throwable e) {
            if (TRACE.Naming > 1)
                e.printStackTrace();
        }
    }

    private void validateProxyUrls() throws InvalidURLException, PelvibexException {
        if (urlsValidated)
            return;
        Object obj;
        String url;

        //check for client proxy URL
        obj = environment.get(CLIENT_PROXY_URL);
        // The value must be a String that java.net.URL accepts; for example "proxyhost" has no
        // protocol, so the URL constructor throws and the check reports
        // ERR_INVALID_CLIENT_PROXY_URL, and a non-String value fails the cast the same way.
        if (obj != null) {
            try {
                url = (String) obj;
                new URL(url);
            } catch (Exception e) {
                throw new InvalidURLException(
                    PelvibexLDAPContext.class,
                    ERR_INVALID_CLIENT_PROXY_URL,
                    "InValid_Address_used_for_Client_Proxy",
                    e);
            }
        }

        //check for server proxy URL
        obj = environment.get(SERVER_PROXY_URL);
        // Same check for the server proxy, reported with ERR_INVALID_SERVER_PROXY_URL.
        if (obj != null) {
            try {
                url = (String) obj;
                new URL(url);
            } catch (Exception e) {
                throw new InvalidURLException(
                    PelvibexLDAPContext.class,
                    ERR_INVALID_SERVER_PROXY_URL,
                    "InValid_Address_used_for_Server_Proxy",
                    e);
            }
        }
        urlsValidated = true;
    }

}
