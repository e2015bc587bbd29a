/*
 * Adds a caller-supplied thread to the JVM's shutdown hooks by looking up Runtime.addShutdownHook
 * by name and invoking it on the current runtime.
 */
package pelvibex.jms.runtime;

public class ShutdownHandler
{
	// registers the given thread as a JVM shutdown hook through reflection

	public void initialize(Thread shutdownhook)
	{
		try
		{
			Class runtimeClass = Class.forName("java.lang.Runtime");
			java.lang.reflect.Method method = null;

			method = runtimeClass.getMethod("addShutdownHook",
					new Class[] { Class.forName("java.lang.Thread") });
			method.invoke(Runtime.getRuntime(), new Object[] { shutdownhook });

		}
		catch (Throwable e)
		{
			// Any failure, including a hook already registered, is rethrown unchecked.
			throw new
					RuntimeException("Exception occured while initializing a " +
					"shutdownhook", e);

		}
	}
}
