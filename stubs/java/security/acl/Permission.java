/*
 * Stand-in for the java.security.acl API of JDK 8, removed from the JDK in Java 14.
 * Compiled on its own and patched into java.base (see pom.xml); the project implements it
 * in pelvibex.jms.runtime.admin.
 */
package java.security.acl;

public interface Permission
{
    boolean equals(Object another);

    String toString();
}
