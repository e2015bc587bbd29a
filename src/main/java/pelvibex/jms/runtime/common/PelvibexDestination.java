/*
 * Holds a destination name in a public field set through setName.
 */
package pelvibex.jms.runtime.common;

import javax.jms.Destination;

public class PelvibexDestination implements Destination
{
	public String m_strName = null;

	public void setName(String strName)
	{
		this.m_strName = strName;
	}
}
