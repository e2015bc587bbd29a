// Stand-in for the maker's framework class com.pelvibex.fw.om.HashObject (not available).
package com.pelvibex.fw.om;

/**
 * Base of objects kept by an IObjectManager (superclass of pelvibex.jms.gms.GMSObject).
 */
public class HashObject
{
    public HashObject()
    {
    }
}
