/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JSSE provider class removed from the
 * JDK. JSSE is built in as the "SunJSSE" provider, so this one offers no services of its own; the
 * callers add it only when "SunJSSE" is missing.
 */
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider
{
    public Provider()
    {
        super("SunJSSE", "1.0", "Stand-in for the removed com.sun.net.ssl.internal.ssl.Provider; JSSE is part of the JDK");
    }
}
