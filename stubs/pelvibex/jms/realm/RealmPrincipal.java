// Stand-in for the user principal of the MQ server's realm (the server is not in this project).
package pelvibex.jms.realm;

import pelvibex.jms.runtime.admin.PrincipalImpl;

/**
 * A user (or any principal) of the realm, by name. Equal to any Principal of the same name,
 * ignoring case (PrincipalImpl).
 */
public class RealmPrincipal extends PrincipalImpl
{
    public RealmPrincipal(String name)
    {
        super(name);
    }
}
