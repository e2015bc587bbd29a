/*
 * Holds MissedCall entries in a Vector, where callers add, remove and enumerate them.
 */
package pelvibex.jms.runtime;

import java.util.Enumeration;
import java.util.Vector;

public class ConnectionMissedCallsInfo
{
	private Vector missedCalls = new Vector();

	public Enumeration getMissedCalls()
	{
		return missedCalls.elements();
	}

	public void addMissedCall(MissedCall call)
	{
		missedCalls.add(call);
	}

	public void removeMissedCall(MissedCall call)
	{
		// Removes only the first equal entry.
		missedCalls.remove(call);
	}
}
