/*
 * Hands the transaction helper its logger factory, object manager, database manager and GMS
 * manager.
 */
package pelvibex.jms.gms.tgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.component.dependency.IDependencyResolver;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.rdbms.IDBManager;

public interface ITGMSDependencyResolver extends IDependencyResolver {
    IPelvibexLoggerFactory getLogger();
    IObjectManager getObjectManager();
    IDBManager getDbManager();
    GMSManager getTgmsManager();
}
