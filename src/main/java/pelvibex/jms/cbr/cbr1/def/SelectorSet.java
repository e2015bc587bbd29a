/*
 * Maps each consumer to a selector parsed from its filter, with all selectors registered in one
 * shared PredicateManager. A match resets the predicate trees, lets the parser evaluate the
 * message against every predicate, then has each selector read those results through evaluate. A
 * count of filtered members lets both matching methods skip parsing when no member has a filter.
 */
package pelvibex.jms.cbr.cbr1.def;

import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.cbr.cbr1.IMatchingSetInfo;
import pelvibex.jms.cbr.cbr1.IMessageSelectorSet;
import pelvibex.jms.cbr.eng.PredicateManager;
import pelvibex.jms.cbr.eng.XMLMessageParser;
import pelvibex.jms.cbr.eng.tokenizer.NullXMLMessageSelector;
import pelvibex.jms.cbr.eng.tokenizer.XMLMessageSelector;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.services.msg.ICommonMessage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.InvalidSelectorException;

public class SelectorSet implements IMessageSelectorSet{

   /**
    * Keyed by consumer; adding the same consumer again replaces its selector and, if it has a
    * filter, raises the count again.
    */
   public Hashtable m_consumerList;
    // number of members that have a filter; when zero every member matches
    private int filteredCount;
    /**
     * Shared predicate store; it holds the results for the message most recently evaluated.
     */
    private PredicateManager predicateManager;
    private XMLMessageParser xmlMessageParser;
    private IPelvibexLogger logger;

    public SelectorSet() {
        m_consumerList = new Hashtable();
        filteredCount = 0;
        predicateManager = new PredicateManager();
        xmlMessageParser = new XMLMessageParser();
    }

    public void setLogger(IPelvibexLogger logger) {
        this.logger = logger;
        this.xmlMessageParser.setLogger(logger);
    }

    /**
     * Synchronized with isMatching because each pass resets and refills the shared predicate state
     * before the selectors read it.
     */
    public synchronized IMatchingSetInfo getMatching(ICommonMessage message) throws PelvibexException{
        if(filteredCount > 0) {
            predicateManager.InitPNTrees();
            xmlMessageParser.evalMessage(message, predicateManager);
        }
        ArrayList matched   = new ArrayList();
        ArrayList unMatched = new ArrayList();
        Enumeration e = m_consumerList.elements();
        while(e.hasMoreElements()){
            XMLMessageSelector xms = (XMLMessageSelector)e.nextElement();
            if(xms==null) continue;

            IConsumer consumer = xms.getConsumerHandle();

            // With no filtered members the message was never parsed, so every consumer goes to the
            // matched list and the unmatched list stays empty.
            if(filteredCount <= 0) {
                matched.add(consumer);
            } else {
                if(xms.evaluate()) matched.add(consumer);
                else unMatched.add(consumer);
            }
        }
        return new pelvibex.jms.cbr.cbr1.def.MatchingSetInfo(matched, unMatched);
    }

    /**
     * When no member has a filter this returns true for any consumer, even one not in the set;
     * otherwise an unknown consumer gives false.
     */
    public synchronized boolean isMatching(ICommonMessage message, IConsumer consumer) throws InvalidSelectorException {
        if(filteredCount <= 0) return true;
        predicateManager.InitPNTrees();
        xmlMessageParser.evalMessage(message, predicateManager);
        XMLMessageSelector xms = (XMLMessageSelector)m_consumerList.get(consumer);
        if(xms==null) return false;
        return xms.evaluate();
    }

    public void addMember(IConsumer consumer) throws InvalidSelectorException {
        Object key = null;
        String filter = consumer.getFilter();
        // If setString throws for a bad selector, the method exits before the count or the table
        // changes.
        XMLMessageSelector xms = (filter == null) ? new NullXMLMessageSelector() : new XMLMessageSelector();
        xms.setString(predicateManager, consumer);
        // Only members with a non-null filter that parsed raise the count.
        if(key!=null || filter!=null)
            filteredCount++;
        m_consumerList.put(consumer, xms);
    }
	
    public void removeMember(IConsumer consumer) throws PelvibexException {
        XMLMessageSelector xms = (XMLMessageSelector)m_consumerList.get(consumer);
        if(xms==null) return;
        // The count follows the filter as read now, so a consumer's filter must not change between
        // addMember and removeMember.
        if(consumer.getFilter()!=null)
            filteredCount--;

        xms.cleanUp();

        m_consumerList.remove(consumer);
    }
}
