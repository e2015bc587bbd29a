package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;

import java.net.Socket;

public interface IFMQSecurityManager {
    public Object getSecurityContext();
    /**
     * Checks the given socket and reports a failed check by throwing PelvibexException.
     */
    public void   checkExecute(Socket sock) throws PelvibexException;
}
