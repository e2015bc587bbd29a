// Stand-in for the naming admin service of the MQ server ("the kernel", not in this project).
package pelvibex.jms.ex.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.services.admin.INamingAdminService;

import java.util.Enumeration;

/**
 * Binds, looks up and removes administered objects in the deployed naming manager. Objects are
 * bound persistently.
 */
public class ExNamingAdminService implements INamingAdminService
{
    private INamingManager m_namingManager;

    ExNamingAdminService(INamingManager namingManager)
    {
        m_namingManager = namingManager;
    }

    /**
     * @throws PelvibexException ADMINISTERED_OBJECT_ALREADY_EXIST when the name is bound
     */
    public boolean bind(String name, Object object) throws PelvibexException
    {
        return m_namingManager.bind(name, object);
    }

    /**
     * @param allowOverwrite true to replace an object bound under the name
     */
    public boolean bind(String name, Object object, boolean allowOverwrite) throws PelvibexException
    {
        if (allowOverwrite)
            remove(name);
        return m_namingManager.bind(name, object);
    }

    /**
     * Binds the object, replacing any object bound under the name.
     */
    public boolean rebind(String name, Object object, boolean doCheck) throws PelvibexException
    {
        return bind(name, object, true);
    }

    /**
     * @throws PelvibexException ADMINISTERED_OBJECT_DOESNOT_EXISTS when nothing is bound under it
     */
    public boolean destroy(String name) throws PelvibexException
    {
        lookup(name);
        return m_namingManager.destroy(name);
    }

    public Enumeration elements() throws PelvibexException
    {
        return m_namingManager.elements();
    }

    /**
     * @throws PelvibexException ADMINISTERED_OBJECT_DOESNOT_EXISTS when nothing is bound under it
     */
    public Object lookup(String name) throws PelvibexException
    {
        Object object = m_namingManager.lookup(name);
        if (object == null)
            throw new PelvibexException(ExNamingAdminService.class, "ADMINISTERED_OBJECT_DOESNOT_EXISTS", "Object_not_bound_:_", name);
        return object;
    }

    /**
     * The naming manager forgets a name only when it has looked it up (it caches), so the removal
     * looks it up first.
     */
    private void remove(String name) throws PelvibexException
    {
        if (m_namingManager.lookup(name) != null)
            m_namingManager.destroy(name);
    }
}
