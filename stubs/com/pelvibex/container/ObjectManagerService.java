// Stand-in for the JMX container host program (not in this project): the object-manager bean it
// deployed, whose resource is the object manager the components put their queues, receivers,
// topics and subscribers in.
package com.pelvibex.container;

import com.pelvibex.fw.om.ObjectManager;

import pelvibex.jms.jmx.RuntimeMBean;

/**
 * A runtime bean whose resource is an in-memory com.pelvibex.fw.om.ObjectManager.
 */
public class ObjectManagerService extends RuntimeMBean
{
    private ObjectManager m_objectManager = new ObjectManager();

    public ObjectManagerService()
    {
    }

    public Object getResource()
    {
        return m_objectManager;
    }
}
