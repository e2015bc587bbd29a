/*
 * Lists what a QGMS component asks its resolver for: the configuration manager, the object
 * manager, the logger factory and two named loggers. QGMSManager implements it, and both receivers
 * and the open-queue manager reject any other resolver.
 */
package pelvibex.jms.gms.qgms.def4;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

public interface IQGMSDependencyResolver extends IDependencyResolver {
    IConfigurationManager getConfigManager();

    IObjectManager getObjectManager();

    IPelvibexLoggerFactory getLoggerFactory();

    IPelvibexLogger getLoggerQGMS() throws PelvibexException;

    IPelvibexLogger getLoggerConnConsumer() throws PelvibexException;
}
