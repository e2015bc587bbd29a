/*
 * Connection contract covering teardown, a property table lookup and a log handler built from
 * given Properties; both lookups may throw PelvibexException.
 */
package pelvibex.jms.services;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.log2.IHandler;

import java.util.Hashtable;
import java.util.Properties;

public interface IConnection
{
    public void destroy();
    public Hashtable getConnectionProperties() throws PelvibexException;
    public IHandler getLogHandler(Properties props) throws PelvibexException;
}
