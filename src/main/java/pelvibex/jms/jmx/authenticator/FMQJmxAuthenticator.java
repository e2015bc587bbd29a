/*
 * Checks JMX login credentials through a realm manager object supplied at run time. authenticate
 * takes a String array of user name and password and calls the manager's authenticateUser(String,
 * String) by reflection. On true it returns a read-only Subject holding one JMXPrincipal for that
 * user name. setRealmManager must be called before any login can succeed.
 */
package pelvibex.jms.jmx.authenticator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class FMQJmxAuthenticator implements JMXAuthenticator
{
    /**
     * Typed as Object, so any class with a public authenticateUser(String, String) returning
     * Boolean can serve.
     */
    Object realmManager=null;

    public FMQJmxAuthenticator(){}
    public void setRealmManager(Object manager)
    {
        realmManager = manager;
    }

    public Subject authenticate(Object credentials) throws SecurityException
    {
        if(!(credentials instanceof String[]))
            throw new SecurityException("Authentication Failed for credentials :: "+credentials);

        JMXPrincipal principal = null;
        String usermname = ((String[])credentials)[0];
        String password = ((String[])credentials)[1];
        principal = new JMXPrincipal(((String[])credentials)[0]);
        Set principals;
        boolean result = false;
        try{
            // With no realm manager set, no check can be made and authentication fails.
            if(realmManager == null)
                throw new Exception("NO_REALM_MANAGER");
            Boolean status = (Boolean)realmManager.getClass().getMethod("authenticateUser",new Class[]{String.class,String.class}).invoke(realmManager,new Object[]{usermname,password});
            result = status.booleanValue();
            if(!result)
                throw new Exception("INVALID_USER");
            principals = new HashSet();
            principals.add(principal);
        }catch(Exception e){
            // A missing manager, a false or null result and any reflection error all surface as a
            // SecurityException carrying the cause's message.
            throw new SecurityException("Authentication Failed :: "+e.getMessage());
        }

        return  new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
    }
}
