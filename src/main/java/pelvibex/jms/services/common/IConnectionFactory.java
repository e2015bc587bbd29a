package pelvibex.jms.services.common;

import pelvibex.jms.common.PelvibexException;

/**
 * Represents the Connection Factory
 */
public interface IConnectionFactory {
    //returns the least loaded url
    public String lookupLeastLoadedUrl() throws PelvibexException;
}
