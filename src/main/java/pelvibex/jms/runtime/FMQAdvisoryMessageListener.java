/*
 * Callback through which a connection hands advisory messages to the application.
 */
package pelvibex.jms.runtime;

public interface FMQAdvisoryMessageListener
{

	public void onAdvisoryMessage(FMQAdvisoryMessage event);
}
