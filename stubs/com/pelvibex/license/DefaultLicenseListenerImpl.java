// Stand-in for the maker's licence server API com.pelvibex.license.DefaultLicenseListenerImpl
// (not available). Like every licence stand-in it always refuses.
package com.pelvibex.license;

public class DefaultLicenseListenerImpl
{
    /**
     * Always refuses: the stand-in has no licence data to check against.
     */
    public static void validateLicenseUsingLicenseData(LicenseInfo info, String dir, String jarName) throws LicenseException
    {
        throw new LicenseException("licence stand-in: no licence data can be validated (" + dir + ", " + jarName + ")");
    }
}
