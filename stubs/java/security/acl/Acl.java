/*
 * Stand-in for the java.security.acl API of JDK 8, removed from the JDK in Java 14.
 * Compiled on its own and patched into java.base (see pom.xml); the project implements it
 * in pelvibex.jms.runtime.admin.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl extends Owner
{
    void setName(Principal caller, String name) throws NotOwnerException;

    String getName();

    boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    Enumeration<Permission> getPermissions(Principal user);

    Enumeration<AclEntry> entries();

    boolean checkPermission(Principal principal, Permission permission);

    String toString();
}
