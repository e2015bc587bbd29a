/*
 * Pairs cached metadata with its store time in milliseconds; the caching naming manager compares
 * that time against its time to live.
 */
package pelvibex.jms.nm.cache;

import pelvibex.jms.md.JMSMetaData;

class AdminObject
{
    private long timeStamp;
    private JMSMetaData object;

    AdminObject(JMSMetaData jmsObject,long timeStamp)
    {
        object=jmsObject;
        this.timeStamp=timeStamp;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public JMSMetaData getObject()
    {
        return object;
    }
}
