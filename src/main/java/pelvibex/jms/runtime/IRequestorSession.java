/*
 * Request session contract: check validity, execute a named call with an argument array, and
 * attach a KRPC object.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;

public interface IRequestorSession
{

    public abstract boolean isValid();

    public abstract Object execute(String s, Object args[])
        throws PelvibexException;

    public abstract void setKRPC(PelvibexKRPCObject krpcObject);
}
