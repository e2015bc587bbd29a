// Stand-in for the maker's licence server API com.pelvibex.license.LicenseListener (not available).
package com.pelvibex.license;

/**
 * Told by the licence manager about the outcome of each licence verification.
 */
public interface LicenseListener
{
    public void onValid(LicenseInfo info);

    public void onInvalid(LicenseException exception);

    public void onWarning(String message);

    public void onExpiry(LicenseException exception);
}
