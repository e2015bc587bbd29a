/*
 * Gives the QGMS classes the shared services they depend on: a cache, a configuration manager, an
 * object manager, a logger factory and two loggers. GMSQueueReceiver takes its object manager and
 * QGMS logger from here, while GMSQueueReader takes the connection-consumer logger. Either logger
 * getter may throw PelvibexException.
 */
package pelvibex.jms.gms.qgms.def5;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.db.ICache;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

public interface IQGMSDependencyResolver extends IDependencyResolver
{
    /**
     * returns the resolver's ICache
     * @return ICache
     */
    public ICache getCache();

    public IConfigurationManager getConfigManager();

    /**
     * returns the resolver's object manager
     * @return IObjectManager
     */
    public IObjectManager getObjectManager();

    public IPelvibexLoggerFactory getLoggerFactory();
    
    public IPelvibexLogger getLoggerQGMS() throws PelvibexException;

    public IPelvibexLogger getLoggerConnConsumer() throws PelvibexException;
}
