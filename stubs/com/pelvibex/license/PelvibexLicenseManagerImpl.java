// Stand-in for the maker's licence server API com.pelvibex.license.PelvibexLicenseManagerImpl
// (not available).
package com.pelvibex.license;

public class PelvibexLicenseManagerImpl
{
    /**
     * There is no dialog in the stand-in; the message is written to standard error.
     */
    public static void showMessageDialog(String message, String title)
    {
        System.err.println(title + ": " + message);
    }
}
