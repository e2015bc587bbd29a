package pelvibex.jms.cfgmgr;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.config.IConfig;

import javax.management.ObjectName;

/**
 * Supplies the configuration objects of server components.
 */
public interface IConfigurationManager
{
    /**
     * Loads the configuration of a component.
     *
     * @param configClassName name of the Config subclass to load
     * @param owner           name of the component the configuration belongs to
     * @return a populated instance of the named class
     */
    public IConfig loadDMI(String configClassName, ObjectName owner) throws PelvibexException;

    /**
     * Drops the configuration registered under the given name (called when a queue closes).
     */
    public void deRegisterConfig(ObjectName name) throws PelvibexException;
}
