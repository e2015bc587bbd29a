/*
 * Keeps numbered sets of consumers, each consumer mapped to an XMLMessageSelector, and reports
 * which consumers in which sets match a given message. addMessageSelectorSet hands out increasing
 * set IDs, and members are added to and removed from a SelectorSet. getMatching and
 * getMatchingForGroup have the shared XMLMessageParser evaluate the message into the shared
 * PredicateManager, then ask each selector for its result. SelectorSet updates the count of
 * non-null selectors directly, and when that count is zero matching skips message evaluation
 * entirely.
 */
package pelvibex.jms.cbr.cbr2.def;

import pelvibex.jms.cbr.CbrErrorCodes;
import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.cbr.cbr2.IMessageSelectorGroup;
import pelvibex.jms.cbr.cbr2.MatchingSetInfo;
import pelvibex.jms.cbr.eng.PredicateManager;
import pelvibex.jms.cbr.eng.XMLMessageParser;
import pelvibex.jms.cbr.eng.tokenizer.XMLMessageSelector;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.util.IntMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.InvalidSelectorException;

public class MessageSelectorGroupImpl implements IMessageSelectorGroup, CbrErrorCodes
{

	/* Maintains number of non-null consumer selectors */
	int m_nonNullSelectors = 0;

	/**
	 * Next ID to hand out; IDs start at 0, grow by one per added set and are not handed out again
	 * after a set is removed.
	 */
	private int nextSetId = 0;
	private IntMap selectorSetMap = new IntMap();
	/**
	 * One manager shared by every SelectorSet of this group; a single message evaluation into it
	 * serves all selectors at once.
	 */
	private PredicateManager predicateManager = new PredicateManager();
	private XMLMessageParser messageParser = new XMLMessageParser();


	/**
	 * Reads the counter without locking; it counts members with a non-null selector across all
	 * sets, not sets.
	 */
	public int getFilledSelectorGroupCount() throws PelvibexException
	{
		return m_nonNullSelectors;
	}

	public synchronized int getTotalGroupCount()
	{
		return selectorSetMap.size();
	}

	/**
	 * Returns one MatchingSetInfo per set that has a matching consumer. When no non-null selector
	 * exists, the message is not parsed and every set is returned, even one with no consumers.
	 */
	public synchronized Vector getMatching(ICommonMessage message)
		throws PelvibexException
	{
		// Optimized code: no non-null selectors, so every consumer matches
		if (m_nonNullSelectors <= 0)
		{
			Vector setIDs = new Vector();
			Enumeration allSets = selectorSetMap.elements();
			while (allSets.hasMoreElements())
			{
				SelectorSet eachSet = (SelectorSet) allSets.nextElement();
				MatchingSetInfo ms = new MatchingSetInfo(eachSet.m_setID);
				Enumeration allConsumers = eachSet.m_consumerList.elements();
				while (allConsumers.hasMoreElements())
				{
					XMLMessageSelector selector = (XMLMessageSelector) allConsumers.nextElement();
					if (selector == null)
						continue;

					ms.addNewElement(selector.getConsumerHandle());
				}
				setIDs.add(ms);
			}
			return setIDs;
		}
		// Optimized code ends-------

		predicateManager.InitPNTrees();
		messageParser.evalMessage(message, predicateManager);

		Vector setIDs = new Vector();
		Enumeration allSets = selectorSetMap.elements();
		while (allSets.hasMoreElements())
		{
			SelectorSet eachSet = (SelectorSet) allSets.nextElement();
			// Created lazily so a set with no matching consumer adds nothing to the result.
			MatchingSetInfo ms = null;
			Enumeration allConsumers = eachSet.m_consumerList.elements();
			while (allConsumers.hasMoreElements())
			{
				XMLMessageSelector selector = (XMLMessageSelector) allConsumers.nextElement();
				if (selector == null)
					continue;
				IConsumer consumer = selector.getConsumerHandle();

				if (selector.evaluate())
				{
					if (ms == null)
						ms = new MatchingSetInfo(eachSet.m_setID);

					ms.addNewElement(consumer);
				}
			}
			if (ms != null)
				setIDs.add(ms);
		}
		return setIDs;
	}


	/**
	 * Same evaluation for a single set; returns null when no consumer of the set matches, whereas
	 * the no-selector path always returns an object.
	 */
	public synchronized MatchingSetInfo getMatchingForGroup(int setID, ICommonMessage message)
		throws PelvibexException
	{

		if (m_nonNullSelectors <= 0)
		{
			SelectorSet eachSet = (SelectorSet) selectorSetMap.get(setID);
			MatchingSetInfo ms = new MatchingSetInfo(setID);
			Enumeration allConsumers = eachSet.m_consumerList.elements();
			while (allConsumers.hasMoreElements())
			{
				XMLMessageSelector selector = (XMLMessageSelector) allConsumers.nextElement();
				if (selector == null)
					continue;

				ms.addNewElement(selector.getConsumerHandle());
			}
			return ms;
		}
		predicateManager.InitPNTrees();
		messageParser.evalMessage(message, predicateManager);

		MatchingSetInfo ms = null;
		SelectorSet eachSet = (SelectorSet) selectorSetMap.get(setID);
		Enumeration allConsumers = eachSet.m_consumerList.elements();
		while (allConsumers.hasMoreElements())
		{
			XMLMessageSelector selector = (XMLMessageSelector) allConsumers.nextElement();
			if (selector == null)
				continue;
			IConsumer consumer = selector.getConsumerHandle();

			if (selector.evaluate())
			{
				if (ms == null)
					ms = new MatchingSetInfo(setID);

				ms.addNewElement(consumer);
			}

		}
		return ms;
	}

	/**
	 * Example: on a new group the first call returns 0 and the second 1; each set gets this
	 * group's predicate manager and parser.
	 */
	public synchronized int addMessageSelectorSet()
		throws PelvibexException
	{
		int nSetID = nextSetId++;
		SelectorSet newSelectorSet = new SelectorSet(nSetID, predicateManager, messageParser, this);
		selectorSetMap.put(nSetID, newSelectorSet);
		return nSetID;
	}

	public synchronized void removeSelectorSet(int setID)
		throws PelvibexException
	{

		SelectorSet set = (SelectorSet) selectorSetMap.get(setID);
		// Unknown IDs are ignored here, whereas both member methods throw.
		if (set == null)
			return ;

		// Handles are collected first and removed afterwards, so m_consumerList is not changed
		// while its enumeration is running; removing through the set keeps the non-null count
		// right and cleans up each selector.
		Vector handles = new Vector();
		Enumeration allConsumers = set.m_consumerList.elements();
		while (allConsumers.hasMoreElements())
		{
			XMLMessageSelector selector = (XMLMessageSelector) allConsumers.nextElement();
			if (selector != null)
				handles.add(selector.getConsumerHandle());
		}
		for (int i = 0; i < handles.size(); i++)
			set.removeMember((IConsumer) handles.get(i));

		selectorSetMap.remove(setID);
		return ;
	}


	/**
	 * A null selector registers a consumer that matches every message. An unknown setID throws
	 * PelvibexException.
	 */
	public synchronized void addMessageSelectorMemberToSet(IConsumer handle, int setID, String selector)
		throws InvalidSelectorException, PelvibexException
	{
		SelectorSet toBeFilled = (SelectorSet) selectorSetMap.get(setID);

		if (toBeFilled == null)
			throw new PelvibexException(MessageSelectorGroupImpl.class, "Invalid_Group_Id", "MessageSelectorGroupImpl.addMessageSelectorMemberToSet.toBeFilled0", new Integer(setID));

		// A selector that fails registration throws InvalidSelectorException from addMember before
		// the member is stored or counted.
		toBeFilled.addMember(handle, selector);
		return ;

	}

	/**
	 * Removing a consumer not in the set is a no-op, but an unknown setID throws.
	 */
	public synchronized void removeMessageSelectorMemberFromSet(int setID, IConsumer handle)
		throws PelvibexException
	{
		SelectorSet toRemoveFrom = (SelectorSet) selectorSetMap.get(setID);

		if (toRemoveFrom == null)
			throw new PelvibexException(MessageSelectorGroupImpl.class, "INVALID_GROUP_ID", "MessageSelectorGroupImpl.removeMessageSelectorMemberFromSet.toBeFilled1", new Integer(setID));

		toRemoveFrom.removeMember(handle);
		return ;
	}
}
