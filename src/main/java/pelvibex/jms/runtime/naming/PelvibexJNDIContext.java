/*
 * Implements a JNDI Context that resolves JMS objects by name through one IInitialContext, chosen
 * once at construction: LPCUtil's context when the TransportProtocol entry equals LPC in any case,
 * otherwise a PelvibexJNDIContextProxy. Lookups upper-case the name and fetch an entry from that
 * context, then pass any JMSMetaData to createObjectFor. That method picks an object-creator
 * factory class by metadata type, and factories are loaded reflectively and cached per context.
 * Provider URLs in the environment are checked before lookups outside LPC mode, and before every
 * typed lookup. Binding, renaming, subcontexts, name parsers, bindings lists and link lookups
 * throw OperationNotSupportedException.
 */
package pelvibex.jms.runtime.naming;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexJNDIContextConstants;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.nm.IInitialContext;
import pelvibex.jms.util.LPCUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class PelvibexJNDIContext
  implements PelvibexJNDIContextConstants, Context, RtlErrorCodes
{
  /**
   * Entries given at construction, trimmed when every key and value is a String; read by the
   * provider URL checks and handed live to every object factory. Set to null by close.
   */
  private Hashtable environment;
  /**
   * Chosen once in the constructor and never replaced; later environment changes do not switch it.
   */
  private IInitialContext initialContext;
  /**
   * Cache of object-creator factory instances keyed by fully qualified class name, filled lazily
   * by loadFactory and kept for this context's lifetime.
   */
  private Hashtable objectFactories;
  /**
   * True when TransportProtocol equals LPC in any case; lookup then skips the provider URL check
   * and deep-copies returned metadata.
   */
  private boolean useLpc = false;

  public PelvibexJNDIContext(Hashtable env)
    throws NamingException
  {
    // A null environment becomes empty, so a later non-LPC lookup fails the provider URL check for
    // a missing URL.
    if (env == null)
      this.environment = new Hashtable();
    else
      this.environment = trimEnvironment(env);

    // Only a naming trace level above 5 prints the environment.
    if (TRACE.Naming > 5) {
      // credentials are masked before the environment is printed
      Hashtable logged = (Hashtable)this.environment.clone();
      if (logged.containsKey(Context.SECURITY_CREDENTIALS))
        logged.put(Context.SECURITY_CREDENTIALS, "****");
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "The_env_setting_received_from_the_client_are::_", logged));
    }

    // A missing value, or any value other than LPC, selects the proxy below; after trimming, " lpc
    // " becomes "lpc" and still selects LPC.
    String protocol = (String)this.environment.get("TransportProtocol");

    if (protocol != null) {
      this.useLpc = protocol.equalsIgnoreCase("LPC");
    }
    // A failure building either context is rethrown as a NamingException that carries the original
    // exception as its cause.
    try
    {
      if (this.useLpc)
        this.initialContext = LPCUtil.getInitialContext(this.environment);
      else {
        this.initialContext = new PelvibexJNDIContextProxy(this.environment);
      }
    } catch (Exception e) {
      NamingException ne = new NamingException("Error creating PelvibexJNDIContext proxy");

      ne.initCause(e);
      throw ne;
    }

    this.objectFactories = new Hashtable();
  }

  /**
   * Builds a copy with trimmed keys and values by pairing the nth key with the nth value from the
   * two enumerations. If any key or value is not a String, the cast fails and an untrimmed clone
   * of the whole table is returned, dropping the pairs already trimmed. Example: "
   * TransportProtocol " -> "LPC " becomes "TransportProtocol" -> "LPC". Keys that differ only in
   * surrounding spaces collapse into one entry, and the pair met last wins.
   */
  private Hashtable trimEnvironment(Hashtable env)
  {
    Enumeration elements = env.elements();
    Enumeration keys = env.keys();
    Hashtable temp = new Hashtable();

    while ((keys.hasMoreElements()) && (elements.hasMoreElements())) {
      try {
        String key = (String)keys.nextElement();
        String element = (String)elements.nextElement();
        temp.put(key.trim(), element.trim());
      } catch (ClassCastException classCastException) {
        return (Hashtable)env.clone();
      }
    }

    return temp;
  }

  /**
   * Returns a shallow clone, so callers cannot add or remove entries in this context's table
   * through it.
   */
  public Hashtable getEnvironment()
    throws NamingException
  {
    return (Hashtable)this.environment.clone();
  }

  public NameParser getNameParser(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public NameParser getNameParser(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public String getNameInNamespace()
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  /**
   * The change affects later provider URL checks and factory calls, but not the LPC choice or the
   * initial context fixed in the constructor. Values added here are not trimmed.
   */
  public Object addToEnvironment(String propName, Object propVal)
    throws NamingException
  {
    return this.environment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName)
    throws NamingException
  {
    return this.environment.remove(propName);
  }

  /**
   * Delegates with the Name's string form, so a multi-component Name is looked up as one flat
   * string.
   */
  public Object lookup(Name name)
    throws NamingException
  {
    return lookup(name.toString());
  }

  /**
   * Resolves a name to a JMS object. A result that is not metadata is returned unchanged, and
   * JMSMetaData is turned into a runtime object by createObjectFor. Every exception inside the
   * try, including the LPC not-found case, is wrapped in a NamingException whose root cause is the
   * original.
   */
  public Object lookup(String name)
    throws NamingException
  {
    try
    {
      // In LPC mode the provider URL is not checked here.
      if (!this.useLpc)
        validateProviderUrl();

      // Names are matched upper-cased, so "myQueue" and "MYQUEUE" resolve alike. The upper-cased
      // form is also the name a wildcard topic takes below.
      name = name.toUpperCase();
      if (TRACE.Naming > 1) {
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looking_up_this_object_name::_", name));
      }

      Object obj = this.initialContext.lookup(name);

      // Only LPC mode treats a null result as an error here. In proxy mode a null fails the
      // instanceof test and is returned by the else branch.
      if ((this.useLpc) && (obj == null)) {
        throw new InvalidArgumentException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexJNDIContext.execute.toBeFilled0", name));
      }

      if ((obj instanceof JMSMetaData)) {
        if (this.useLpc) {
          // In LPC mode the metadata is deep-copied by class name before renaming, so setName
          // below changes the copy. A null copy leaves the original in use.
          JMSMetaData localMetaData = ((JMSMetaData)obj).deepCopy(obj.getClass().getName());

          if (localMetaData != null) {
            obj = localMetaData;
          }
        }
        if (TRACE.Naming > 1) {
          System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looked_up_this_metadata::_", obj));
        }

        // Example: looking up "stock.*" gives "STOCK.*". If that entry is topic metadata, it takes
        // "STOCK.*" as its name before the object is built.
        if (isRenameable(name, (JMSMetaData)obj)) {
          ((JMSMetaData)obj).setName(name);
        }

        // A null result means no branch in createObjectFor matched, or the factory built nothing.
        // Control then leaves the if and reaches the not-found exception after the try.
        Object retVal = createObjectFor((JMSMetaData)obj);

        if (retVal != null) {
          return retVal;
        }
      } else {
        return obj;
      }
    }
    catch (Exception e)
    {
      if (TRACE.Naming > 1) {
        e.printStackTrace();
      }

      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_object_named_::_", name, e.toString()));

      ne.setRootCause(e);
      throw ne;
    }

    // Reached only when metadata produced no object; the root cause marks it as an
    // element-not-found error.
    NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Lookup_failed_for_object_named_::_", name));

    ne.setRootCause(new PelvibexException(PelvibexJNDIContext.class, "INVALID_LOOKUP_ERROR", "Element_not_found"));

    throw ne;
  }

  /**
   * Typed lookup for queue connection factories. Unlike lookup, it checks the provider URL in
   * every transport mode, and it fails when the entry is not queue connection factory metadata.
   */
  public QueueConnectionFactory lookupQCF(String name)
    throws NamingException
  {
    if (name == null) {
      throw new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Name_can't_be_null"));
    }
    name = name.toUpperCase();
    if (TRACE.Naming > 1) {
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looking_up_QCF_name::_", name));
    }

    QueueConnectionFactoryMetaData qcfMetaData = null;
    try
    {
      validateProviderUrl();
    }
    catch (Exception e1)
    {
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_QCF_named_::_", name, e1.toString()));

      ne.setRootCause(e1);
      throw ne;
    }
    try {
      qcfMetaData = (QueueConnectionFactoryMetaData)this.initialContext.lookup(name);
      if (TRACE.Naming > 1)
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looked_up_this_metadata::_", qcfMetaData));
    }
    catch (JMSException e) {
      // When the lookup throws a JMSException, any value for AllowDurableConnections lets the
      // method go on with default metadata instead of failing.
      String f = (String)this.environment.get("AllowDurableConnections");

      if (f == null) f = (String)this.environment.get("AllowDurableConnections");

      if (f == null) {
        NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Lookup_failed_for_QCF_named_::_", name, e.toString()));

        ne.setRootCause(e);
        throw ne;
      }
      // A ClassCastException means the name resolved to another kind of object.
      qcfMetaData = new QueueConnectionFactoryMetaData(); } catch (ClassCastException e) {
      throw new NamingException(name + FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_is_not_a_Queue_Connection_Factory"));
    }

    try
    {
      // A null lookup result passes the cast; createObjectFor then returns null, and setName
      // throws a NullPointerException that the catch below wraps.
      Object retVal = createObjectFor(qcfMetaData);

      // The name is set only after the factory has been handed the metadata; lookupCF sets it
      // before.
      qcfMetaData.setName(name);
      if (retVal != null)
        return (QueueConnectionFactory)retVal; 
    }
    catch (Exception e) {
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Lookup_failed_for_QCF_named_::_", name, e.toString()));

      ne.setRootCause(e);
      throw ne;
    }

    NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Lookup_failed_for_QCF_named_::_", name));

    ne.setRootCause(new PelvibexException(PelvibexJNDIContext.class, "INVALID_LOOKUP_ERROR", "Element_not_found"));

    throw ne;
  }

  /**
   * Topic counterpart of lookupQCF with the same steps: URL check, typed lookup, default metadata
   * when AllowDurableConnections is set, then object creation.
   */
  public TopicConnectionFactory lookupTCF(String name)
    throws NamingException
  {
    if (name == null) {
      throw new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Name_can't_be_null"));
    }
    name = name.toUpperCase();
    if (TRACE.Naming > 1) {
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looking_up_TCF_name::_", name));
    }

    TopicConnectionFactoryMetaData tcfMetaData = null;
    try
    {
      validateProviderUrl();
    }
    catch (Exception e1)
    {
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_TCF_named_::_", name, e1.toString()));

      ne.setRootCause(e1);
      throw ne;
    }
    try {
      tcfMetaData = (TopicConnectionFactoryMetaData)this.initialContext.lookup(name);
      if (TRACE.Naming > 1)
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looked_up_this_metadata::_", tcfMetaData));
    }
    catch (JMSException e) {
      String f = (String)this.environment.get("AllowDurableConnections");

      if (f == null) f = (String)this.environment.get("AllowDurableConnections");

      if (f == null) {
        NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_TCF_named_::_", name, e.toString()));

        ne.setRootCause(e);
        throw ne;
      }
      tcfMetaData = new TopicConnectionFactoryMetaData(); } catch (ClassCastException e) {
      throw new NamingException(name + FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_is_not_a_Topic_Connection_Factory"));
    }
    try
    {
      Object retVal = createObjectFor(tcfMetaData);

      tcfMetaData.setName(name);
      if (retVal != null)
        return (TopicConnectionFactory)retVal; 
    }
    catch (Exception e) {
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_TCF_named_::_", name, e.toString()));

      ne.setRootCause(e);
      throw ne;
    }

    NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Lookup_failed_for_TCF_named_::_", name));

    ne.setRootCause(new PelvibexException(PelvibexJNDIContext.class, "INVALID_LOOKUP_ERROR", "Element_not_found"));

    throw ne;
  }

  /**
   * Unified counterpart of lookupQCF. Here the name is set on the metadata before createObjectFor
   * runs, so the factory receives named metadata, including the default metadata built when
   * AllowDurableConnections is set.
   */
  public ConnectionFactory lookupCF(String name)
    throws NamingException
  {
    if (name == null) {
      throw new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Name_can't_be_null"));
    }
    name = name.toUpperCase();
    if (TRACE.Naming > 1) {
      System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looking_up_CF_name::_", name));
    }

    UnifiedConnectionFactoryMetaData cfMetaData = null;
    try
    {
      validateProviderUrl();
    }
    catch (Exception e1)
    {
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_CF_named_::_", name, e1));

      ne.setRootCause(e1);
      throw ne;
    }
    try {
      cfMetaData = (UnifiedConnectionFactoryMetaData)this.initialContext.lookup(name);
      if (TRACE.Naming > 1)
        System.out.println(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Looked_up_this_metadata::_", cfMetaData));
    }
    catch (JMSException e) {
      String f = (String)this.environment.get("AllowDurableConnections");

      if (f == null) f = (String)this.environment.get("AllowDurableConnections");

      if (f == null) {
        NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_TCF_named_::_", name, e));

        ne.setRootCause(e);
        throw ne;
      }
      cfMetaData = new UnifiedConnectionFactoryMetaData(); } catch (ClassCastException e) {
      throw new NamingException(name + FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_is_not_a_Topic_Connection_Factory"));
    }
    try
    {
      cfMetaData.setName(name);
      Object retVal = createObjectFor(cfMetaData);

      if (retVal != null)
        return (ConnectionFactory)retVal; 
    }
    catch (Exception e) {
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "_Lookup_failed_for_TCF_named_::_", name, e.toString()));

      ne.setRootCause(e);
      throw ne;
    }

    NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Lookup_failed_for_TCF_named_::_", name));

    ne.setRootCause(new PelvibexException(PelvibexJNDIContext.class, "INVALID_LOOKUP_ERROR", "Element_not_found"));

    throw ne;
  }

  public void bind(String name, Object obj)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void bind(Name name, Object obj)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void rebind(String name, Object obj)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void rebind(Name name, Object obj)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void unbind(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void unbind(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void rename(String oldname, String newname)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void rename(Name oldname, Name newname)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  /**
   * Ignores the given name and returns every entry the initial context lists, through list(Name).
   */
  public NamingEnumeration list(String name)
    throws NamingException
  {
    return list((Name)null);
  }

  public NamingEnumeration list(Name name)
    throws NamingException
  {
    try
    {
      // A null list from the initial context yields an empty enumeration rather than an error.
      Vector v = this.initialContext.list();

      if (v == null) v = new Vector();
      return new PelvibexNamingEnumeration(v);
    } catch (Exception e) {
      if (TRACE.Naming > 1) {
        e.printStackTrace();
      }
      NamingException ne = new NamingException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "Error_Occured_while_getting_list_from_PelvibexMQ_server_::_", e.toString()));

      ne.setRootCause(e);
      throw ne;
    }
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public NamingEnumeration listBindings(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void destroySubcontext(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public void destroySubcontext(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public Context createSubcontext(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  /**
   * Delegates to the String form, which always throws OperationNotSupportedException.
   */
  public Context createSubcontext(Name name)
    throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public Object lookupLink(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  public Object lookupLink(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexJNDIContext.class, "PelvibexMQ_server_does_not_support_this_feature"));
  }

  /**
   * Returns the name unchanged and ignores the prefix, as does the Name overload below.
   */
  public String composeName(String name, String prefix)
    throws NamingException
  {
    return name;
  }

  public Name composeName(Name name, Name prefix)
    throws NamingException
  {
    return name;
  }

  /**
   * Clears and drops the environment but leaves the initial context and factory cache in place.
   * Any later call that reads the environment meets a null field.
   */
  public void close()
    throws NamingException
  {
    this.environment.clear();
    this.environment = null;
  }

  // Topic metadata looked up by a dotted wildcard name takes that name.
  private boolean isRenameable(String name, JMSMetaData md)
  {
    // Example: "PRICES.*" and "PRICES.#" qualify for topic metadata, while "*" (no dot) and
    // "PRICES.A" (no wildcard) do not. Metadata of any other type never qualifies.
    boolean isTopic = md.getType() == IPelvibexConstants.NAMED_TOPIC;
    boolean isDottedWildcard = ((name.indexOf("*") != -1) || (name.indexOf('#') != -1)) && (name.indexOf(".") != -1);

    return isTopic && isDottedWildcard;
  }

  /**
   * Maps a metadata type to the object-creator factory class that builds its runtime object, and
   * returns null when no branch matches. Queue and topic metadata share factories with their plain
   * connection factory metadata. XA types are tested before their plain counterparts, so an XA
   * metadata class that extended a plain one would still reach its XA factory.
   */
  private Object createObjectFor(JMSMetaData md)
    throws PelvibexException
  {
    Object retVal = null;

    if ((md instanceof XAQueueConnectionFactoryMetaData))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.ptp.xa.PelvibexXAPTPObjectFactory");
    }if (((md instanceof QueueMetaData)) || ((md instanceof QueueConnectionFactoryMetaData)))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.ptp.PelvibexPTPObjectFactory");
    }if ((md instanceof XATopicConnectionFactoryMetaData))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.pubsub.xa.PelvibexXAPubSubObjectFactory");
    }if (((md instanceof TopicMetaData)) || ((md instanceof TopicConnectionFactoryMetaData)))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.pubsub.PelvibexPubSubObjectFactory");
    }
    if ((md instanceof UnifiedXAConnectionFactoryMetaData))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.common.xa.PelvibexXACommonObjectFactory");
    }
    if ((md instanceof UnifiedConnectionFactoryMetaData))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.common.PelvibexCommonObjectFactory");
    }if ((md instanceof AdminConnectionFactoryMetaData))
    {
      return createObjectWithFactory(md, "pelvibex.jms.runtime.admin.PelvibexAdminObjectFactory");
    }
    return retVal;
  }

  /**
   * Loads the factory on its first use in this context, then reuses the cached instance. A load
   * failure leaves loadFactory as a RuntimeException, outside the declared PelvibexException, and
   * the callers' catch blocks wrap it.
   */
  private Object createObjectWithFactory(JMSMetaData md, String factoryName)
    throws PelvibexException
  {
    if (!this.objectFactories.containsKey(factoryName)) {
      loadFactory(factoryName);
    }
    PelvibexObjectCreatorFactory factory = (PelvibexObjectCreatorFactory)this.objectFactories.get(factoryName);

    // The factory receives this context's live environment table, not a copy.
    Object retVal = factory.createObject(md, this.environment);

    if (retVal != null)
      return retVal;
    return null;
  }

  /**
   * Needs a public no-argument constructor. Any failure is printed only when naming trace is on,
   * leaves no cache entry, and is rethrown unchecked with the original cause.
   */
  private void loadFactory(String factoryName)
  {
    try {
      Object obj = Class.forName(factoryName).newInstance();
      // A class that does not implement PelvibexObjectCreatorFactory fails this cast and is
      // handled by the catch like any other load error.
      PelvibexObjectCreatorFactory factory = (PelvibexObjectCreatorFactory)obj;

      this.objectFactories.put(factoryName, factory);
    }
    catch (Throwable e)
    {
      if (TRACE.Naming > 1)
        e.printStackTrace();
      throw new RuntimeException(factoryName, e);
    }
  }

  private void validateProviderUrl()
    throws InvalidArgumentException, PelvibexException
  {
    String provider_url = (String)this.environment.get("java.naming.provider.url");

    if (provider_url == null) {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Provider_URL_cannot_be_NULL");
    }

    if (provider_url.trim().equals("")) {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Provider_URL_cannot_be_an_empty_string");
    }

    StringTokenizer t = new StringTokenizer(provider_url, ";");

    while (t.hasMoreTokens())
      validateUrl(t.nextToken());
  }

  private void validateUrl(String provider_url)
    throws InvalidArgumentException, PelvibexException
  {
    try
    {
      // Parsing first rejects strings java.net.URL cannot read, such as ones with a missing or
      // unknown protocol.
      new URL(provider_url);
    } catch (MalformedURLException me) {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Provider_URL_specified_is_malformed_:_", provider_url, me);
    }

    if (!provider_url.startsWith("http://")) {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Provider_URL_should_have_protocol_specified_as_http_:_", provider_url);
    }

    String hostAndPort = provider_url.substring(provider_url.indexOf("//") + 2);
    int portNumber = 0;

    // A colon at the very end, as in "host:", counts as a missing port.
    if ((hostAndPort.indexOf(":") == -1) || (hostAndPort.indexOf(":") == hostAndPort.length() - 1))
    {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Port_not_specified_in_the_Provider_URL_:_", provider_url);
    }

    if (hostAndPort.substring(0, hostAndPort.lastIndexOf(":")).trim().length() == 0)
    {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Host_name_or_IP_address_not_specified_in_the_Provider_URL_:_", provider_url);
    }

    // The port is the text after the last colon. With a path, "host:80/x" gives "80/x", which
    // parseInt rejects below as an invalid port.
    String portString = hostAndPort.substring(hostAndPort.lastIndexOf(":") + 1);

    if (portString.trim().length() == 0)
    {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Port_not_specified_in_the_Provider_URL_:_", provider_url);
    }

    try
    {
      portNumber = Integer.parseInt(portString);
    }
    catch (NumberFormatException nfe) {
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Port_specified_in_the_ProviderURL_is_invalid_:_", portString);
    }

    // parseInt accepts a leading minus, so "-1" gets past parsing and is rejected here.
    if (portNumber == -1)
      throw new InvalidArgumentException(PelvibexJNDIContext.class, "INVALID_PROVIDER_URL_ERROR", ",_Port_specified_in_the_ProviderURL_is_invalid_:_", new Integer(portNumber));
  }
}
