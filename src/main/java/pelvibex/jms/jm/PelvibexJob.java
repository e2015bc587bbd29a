package pelvibex.jms.jm;

import pelvibex.jms.common.PelvibexException;

/**
 * A unit of work queued on a session or connection job queue and run by its thread.
 */
public interface PelvibexJob
{
    /** Runs the job. */
    void execute() throws PelvibexException;

    /** Discards the job without running it. */
    void cancel();

    /** The buffered size the job accounts for. */
    int getSize();
}
