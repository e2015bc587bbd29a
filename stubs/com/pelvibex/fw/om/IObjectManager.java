// Stand-in for the maker's framework interface com.pelvibex.fw.om.IObjectManager (not available).
package com.pelvibex.fw.om;

import com.pelvibex.fw.error.FrameWorkException;

/**
 * Keeps the live objects of a server by type id (GMS: 0 queue, 1 queue receiver, 4 topic,
 * 5 subscriber).
 */
public interface IObjectManager
{
    public void put(Object obj, int typeId) throws FrameWorkException;

    public void remove(Object obj, int typeId);
}
