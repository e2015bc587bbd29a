package pelvibex.jms.gms.tgms;

import pelvibex.jms.services.msg.ICommonMessage;

import java.util.NoSuchElementException;

/**
 * Has the same shape as java.util.Enumeration but is typed to ICommonMessage. Check
 * hasMoreElements before calling nextElement.
 */
public interface IGMSMessageBrowser {
	/**
	 * @return boolean returns true if there are more messages
	 */
	public boolean hasMoreElements();

	/**
	 * @return Message returns the next element
	 * @throws NoSuchElementException if there are no more messages
	 */
	public ICommonMessage nextElement() throws NoSuchElementException;

}
