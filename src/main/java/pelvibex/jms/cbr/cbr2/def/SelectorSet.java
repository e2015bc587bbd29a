/*
 * Holds the consumers of one set, each mapped to an XMLMessageSelector registered with the group's
 * shared predicate manager. It keeps the owning group's count of non-null selectors in step with
 * every add and remove. A null selector string gets a NullXMLMessageSelector, which is never
 * counted.
 */
package pelvibex.jms.cbr.cbr2.def;

import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.cbr.eng.PredicateManager;
import pelvibex.jms.cbr.eng.XMLMessageParser;
import pelvibex.jms.cbr.eng.tokenizer.NullXMLMessageSelector;
import pelvibex.jms.cbr.eng.tokenizer.XMLMessageSelector;
import pelvibex.jms.common.PelvibexException;

import java.util.Hashtable;

import javax.jms.InvalidSelectorException;

public class SelectorSet
{

	public Hashtable m_consumerList;  /* Hashtable <IConsumer key, XMLMessageSelector value> */
	int m_setID;  /* SET ID */
	private PredicateManager predicateManager; /* Predicate Manager */
	private MessageSelectorGroupImpl group;

	public SelectorSet(int setID, PredicateManager predicateManager, XMLMessageParser messageParser, MessageSelectorGroupImpl group)
	{
		m_consumerList = new Hashtable();
		this.m_setID = setID;
		this.predicateManager = predicateManager;
		this.group = group;
	}

	public void addMember(IConsumer consumer, String selector)
		throws InvalidSelectorException
	{

		XMLMessageSelector xmsg = null;

		if (selector == null)
			xmsg = new NullXMLMessageSelector();
		else
			xmsg = new XMLMessageSelector();

		// Registration comes before counting and storing, so if it throws, neither the set nor the
		// counter changes.
		xmsg.setString(predicateManager, consumer);
		//Increment member count only in non-null selector case, once the selector has parsed
		if (selector != null)
			group.m_nonNullSelectors++;
		m_consumerList.put(consumer, xmsg);
	}

	/**
	 * Unknown consumers are ignored; only selectors that are not NullXMLMessageSelector decrement
	 * the count, mirroring addMember.
	 */
	public void removeMember(IConsumer consumer)
		throws PelvibexException
	{
		XMLMessageSelector theSelector = (XMLMessageSelector) m_consumerList.get(consumer);
		if (theSelector == null)
			return ;
		if (!(theSelector instanceof NullXMLMessageSelector))
			group.m_nonNullSelectors--;
		theSelector.cleanUp();
		m_consumerList.remove(consumer);

	}
}
