/*
 * Recoverable entry that carries no data. It reports itself as not a message and has a zero buffer
 * size. Its recover and check calls always return true, and `delete` does nothing.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.util.PelvibexRecoverable;

class RevalidationHelper implements PelvibexRecoverable
    {

    public RevalidationHelper()
        {
        }

    public boolean isMessage()
        {
        return false;
        }

    public int getBufferSize()
        {
        return 0;
        }

    public boolean recover()
        {
        return true;
        }

    public boolean checkRecover()
        {
        return true;
        }

    public void delete()
        {
        }
    }
