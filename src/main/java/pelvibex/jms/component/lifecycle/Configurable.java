package pelvibex.jms.component.lifecycle;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.config.IConfig;

/**
 * An object that takes its settings from a configuration object.
 */
public interface Configurable
{
    public void configure(IConfig config) throws PelvibexException;
}
