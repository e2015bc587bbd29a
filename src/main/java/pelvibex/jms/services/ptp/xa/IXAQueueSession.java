/*
 * Queue session contract that also hands out an XA resource.
 */
package pelvibex.jms.services.ptp.xa;

import pelvibex.jms.services.ptp.IQueueSession;
import pelvibex.jms.services.xa.IXAResource;

public interface IXAQueueSession extends IQueueSession
{
    public IXAResource getXAResource( boolean isXAResource );
}
