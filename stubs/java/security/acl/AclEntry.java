/*
 * Stand-in for the java.security.acl API of JDK 8, removed from the JDK in Java 14.
 * Compiled on its own and patched into java.base (see pom.xml); the project implements it
 * in pelvibex.jms.runtime.admin.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface AclEntry extends Cloneable
{
    boolean setPrincipal(Principal user);

    Principal getPrincipal();

    void setNegativePermissions();

    boolean isNegative();

    boolean addPermission(Permission permission);

    boolean removePermission(Permission permission);

    boolean checkPermission(Permission permission);

    Enumeration<Permission> permissions();

    String toString();

    Object clone();
}
