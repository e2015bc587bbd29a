// Stand-in for the JMX container host program that deployed the server components (not in this
// project): management interface of its ContainerServer bean.
package com.pelvibex.container;

/**
 * Management interface of the container, registered as Container.CoreComponents:Name=ContainerServer.
 */
public interface ContainerServerMBean
{
    /**
     * Stops and destroys the deployed components in reverse order of deployment.
     */
    public void shutdown();

    /**
     * Undeploys the components deployed after the boot bean in reverse order and deploys them again
     * in order.
     */
    public void restart() throws Exception;
}
