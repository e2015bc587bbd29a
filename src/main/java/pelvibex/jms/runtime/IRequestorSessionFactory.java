package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

public interface IRequestorSessionFactory
{

    /**
     * Builds a session from a single String argument, and any failure surfaces as
     * PelvibexException.
     */
    public abstract IRequestorSession createRequestorSession(String s)
        throws PelvibexException;
}
