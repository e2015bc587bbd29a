/*
 * Supplies the QGMS classes with their collaborators: database manager, configuration, object
 * manager, logger factory and two loggers, the QGMS one used by receivers and the
 * connection-consumer one used by readers.
 */
package pelvibex.jms.gms.qgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;

public interface IQGMSDependencyResolver
        extends IDependencyResolver {
    IDBManager getDbManager();

    IConfigurationManager getConfigManager();

    IObjectManager getObjectManager();

    IPelvibexLoggerFactory getLoggerFactory();

    IPelvibexLogger getLoggerQGMS()
            throws PelvibexException;

    IPelvibexLogger getLoggerConnConsumer()
            throws PelvibexException;
}
