/*
 * JNDI object factory for XA queue connection factories. `getObjectInstance` accepts only a
 * `Reference` whose class name ends with the XA factory name. It copies the reference's optional
 * name, URL, secondary URL and client ID into new metadata. It then returns a factory wrapping a
 * proxy built from that metadata. `createObject` builds the same proxy-and-factory pair directly
 * from XA metadata and a caller-supplied table. Both methods return null for input they do not
 * handle.
 */
package pelvibex.jms.runtime.ptp.xa;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.runtime.ptp.PelvibexPTPObjectFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;

public class PelvibexXAPTPObjectFactory extends PelvibexPTPObjectFactory
{
    public PelvibexXAPTPObjectFactory()
    {
        super();
    }

    public Object getObjectInstance(Object obj, Name name, Context context, Hashtable hashtable)
    {
        // Returning null for anything other than a `Reference` follows the JNDI convention that
        // this factory does not handle the object.
        if(!(obj instanceof Reference)) return null;
        try
        {
            Reference ref = (Reference) obj;
            // Must stay in step with the class name written by
            // PelvibexXAQueueConnectionFactory.getReference().
            if(!(ref.getClassName().endsWith("PelvibexXAQueueConnectionFactory")))
                return null;
            // The rebuilt factory gets plain queue-factory metadata, and its proxy gets an empty
            // parameter table.
            QueueConnectionFactoryMetaData md = new QueueConnectionFactoryMetaData();

            String cfName = null;
            // Each address is optional, and an absent one leaves the metadata's default in place.
            // Content that is not a String throws `ClassCastException`, which ends in the null
            // return below.
            if(ref.get("CFName") != null)
            {
                cfName = (String) ref.get("CFName").getContent();
                md.setName(cfName);
            }
            String url = null;
            if(ref.get("URL") != null)
            {
                url = (String) ref.get("URL").getContent();
                md.setConnectURL(url);
            }
            String surl = null;
            if(ref.get("SECONDARY_URL") != null)
            {
                surl = (String) ref.get("SECONDARY_URL").getContent();
                md.setBackupConnectURLs(surl);
            }
            String clientID = null;
            if(ref.get("CLIENT_ID") != null)
            {
                clientID = (String) ref.get("CLIENT_ID").getContent();
                md.setConnectionClientID(clientID);
            }
            // Writes a localized notice with the metadata's hash code to standard output.
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAPTPObjectFactory.class, "Object_Factory_Creating_a_ref_of_PelvibexXAQCF_with_md_as_", new Integer(md.hashCode())));
            PelvibexXAQueueConnectionFactoryProxy factory = new PelvibexXAQueueConnectionFactoryProxy(md, new Hashtable());
            return new PelvibexXAQueueConnectionFactory(factory, md);
        }
        catch(Throwable t)
        {
            // Any failure while rebuilding, including cast errors, yields null instead of an
            // exception.
            return null;
        }
    }

    public Object createObject(JMSMetaData md, Hashtable hashtable) throws PelvibexException
    {
        // Only XA metadata is handled. For example, plain `QueueConnectionFactoryMetaData` falls
        // through to null.
        if(md instanceof XAQueueConnectionFactoryMetaData)
        {
            XAQueueConnectionFactoryMetaData xafmd = (XAQueueConnectionFactoryMetaData) md;
            PelvibexXAQueueConnectionFactoryProxy factory = new PelvibexXAQueueConnectionFactoryProxy(xafmd, hashtable);
            return new PelvibexXAQueueConnectionFactory(factory, xafmd);
        }
        else
            return null;
    }
}
