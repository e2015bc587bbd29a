/*
 * Durable subscriber contract adding reset-and-close, a commit keyed by unique subscription id,
 * and access to that id.
 */
package pelvibex.jms.services.pubsub;

import pelvibex.jms.common.PelvibexException;

import java.util.HashMap;

public interface ITopicDurableSubscriber extends ITopicSubscriber
{
    public final static String CLIENT_SUB_ID_SEPARATOR = "JMSX_";

    public void resetAndClose() throws PelvibexException;

    public void commitHierarchically( HashMap uniqueSubIdVsEntry ) throws PelvibexException;

    public String getUniqueSubId();
}
