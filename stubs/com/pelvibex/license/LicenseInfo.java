// Stand-in for the maker's licence server API com.pelvibex.license.LicenseInfo (not available).
package com.pelvibex.license;

/**
 * Details of a granted licence. The stand-in grants none, so no instance is ever made.
 */
public class LicenseInfo
{
}
