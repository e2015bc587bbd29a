package pelvibex.jms.component.lifecycle;

import pelvibex.jms.common.PelvibexException;

/**
 * Life cycle of a server component: configure, create, start, stop and destroy.
 * States used by implementers: -1 unknown, 6 created, 3 started, 0 stopped, 5 destroyed.
 */
public interface Lifecycle extends Configurable
{
    public void create() throws PelvibexException;

    public void start() throws PelvibexException;

    public void stop() throws PelvibexException;

    public void destroy();

    /** Throws when the dependencies the component needs have not been set. */
    public void checkServiced() throws PelvibexException;

    /** Throws when the component is not started. */
    public void checkStarted() throws PelvibexException;
}
