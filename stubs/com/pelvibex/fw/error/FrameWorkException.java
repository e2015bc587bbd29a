// Stand-in for the maker's framework error type com.pelvibex.fw.error.FrameWorkException (not available).
package com.pelvibex.fw.error;

/**
 * Checked exception of the framework; thrown by IObjectManager.put.
 */
public class FrameWorkException extends Exception
{
}
