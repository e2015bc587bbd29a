// Stand-in for the maker's licence server API com.pelvibex.license.LicenseException (not available).
package com.pelvibex.license;

/**
 * A licence was refused.
 */
public class LicenseException extends Exception
{
    public LicenseException(String message)
    {
        super(message);
    }
}
