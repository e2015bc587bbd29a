/*
 * Stand-in for the java.security.acl API of JDK 8, removed from the JDK in Java 14.
 * Compiled on its own and patched into java.base (see pom.xml); the project implements it
 * in pelvibex.jms.runtime.admin.
 */
package java.security.acl;

import java.security.Principal;

public interface Owner
{
    boolean addOwner(Principal caller, Principal owner) throws NotOwnerException;

    boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException;

    boolean isOwner(Principal owner);
}
