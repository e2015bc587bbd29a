package pelvibex.jms.nm.cache.config;

import pelvibex.jms.config.Config;

public class NamingManagerConfig extends Config
{
    /**
     * The default TTL is 60000 ms, one minute. Zero makes cached entries never expire. The cache
     * reads this value only at create.
     */
    private long ttl=60000;

    public NamingManagerConfig()
    {

    }

    /**
     * This method gives the time to live for the values cached in the naming manager cache
     * @return long The time to live of cached values in ms
     */
    public long getTTL()
    {
        return ttl;
    }

    /**
     * This method sets the time to live for the values cached in the naming manager cache
     * @param ttl time to live of cached values in ms
     */
    public void setTTL(long ttl)
    {
        this.ttl=ttl;
    }
}
