/*
 * Callback that receives a delivered message as raw bytes.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;

public interface ILPCCallback
{
    public void deliverMessage( byte[] message ) throws PelvibexException;
}
