package pelvibex.jms.runtime.admin;

import java.security.Principal;

public class PrincipalImpl implements Principal
{
    /**
     * String of Principal object. Required for comparison in equals
     * method
     */
    protected String m_ObjName;

    /**
     * This leaves m_ObjName null. getName then returns null, and equals, toString use and hashCode
     * depend on setName being called first.
     */
    protected PrincipalImpl()
    {
    }

    protected PrincipalImpl(String name)
    {
        this.m_ObjName = name.trim();
    }

    /**
     * Returns a string representation of this principal.
     *
     * @return the string representation of this principal.
     */
    public String getName()
    {
        return (m_ObjName);
    }

    /**
     * sets the string representation of this principal. Changes m_ObjName
     *
     * @param name String representation of this principal.
     */
    public void setName(String name)
    {
        // Unlike the constructor, this also upper-cases the name. Equality ignores case either
        // way, but getName shows the difference.
        m_ObjName = name.toUpperCase().trim();
    }

    /**
     * Compares the specified object with this principal for equality.
     *
     * @param another The object to compare with this principal.
     * @return true if the given object is the same as this principal, false otherwise.
     */
    @Override
    public boolean equals(Object another)
    {
        // Any Principal with the same name, ignoring case, is equal, not only PrincipalImpl.
        if (another instanceof Principal)
        {
            Principal prin = (Principal) another;
            // A Principal whose getName returns null compares unequal.
            return (m_ObjName.equalsIgnoreCase(prin.getName()));
        }
        return (false);
    }

    /**
     * Returns a string representation of this principal.
     *
     * @return the string representation of this principal.
     */
    @Override
    public String toString()
    {
        return (m_ObjName);
    }

    @Override
    public int hashCode()
    {
        // Case-insensitive, matching equals.
        int h = 0;
        for (int i = 0; i < m_ObjName.length(); i++)
        {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(m_ObjName.charAt(i)));
        }
        return h;
    }
}
