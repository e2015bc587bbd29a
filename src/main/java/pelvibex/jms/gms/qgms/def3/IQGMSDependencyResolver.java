/*
 * Declares what QGMS objects obtain during resolve: a cache, configuration and object managers, a
 * logger factory and two loggers.
 */
package pelvibex.jms.gms.qgms.def3;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.db.ICache;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

public interface IQGMSDependencyResolver extends IDependencyResolver {
    ICache getCache();

    IConfigurationManager getConfigManager();

    IObjectManager getObjectManager();

    IPelvibexLoggerFactory getLoggerFactory();

    /**
     * Receivers take this logger in resolve, while readers take the connection-consumer logger
     * below.
     */
    IPelvibexLogger getLoggerQGMS() throws PelvibexException;

    IPelvibexLogger getLoggerConnConsumer() throws PelvibexException;
}
