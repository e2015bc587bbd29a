/*
 * Stand-in for the java.security.acl API of JDK 8, removed from the JDK in Java 14.
 * Compiled on its own and patched into java.base (see pom.xml); the project implements it
 * in pelvibex.jms.runtime.admin.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal
{
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
