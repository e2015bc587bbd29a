/*
 * Contract for a group of consumers with message selectors: members are added, a message is tested
 * against all of them or against one, and members are removed. SelectorSet implements it, and its
 * setLogger also hands the logger to its message parser.
 */
package pelvibex.jms.cbr.cbr1;

import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.services.msg.ICommonMessage;

import javax.jms.InvalidSelectorException;

public interface IMessageSelectorSet {

    public abstract void addMember(IConsumer info) throws InvalidSelectorException;

    public abstract void removeMember(IConsumer consumer) throws PelvibexException;

    public abstract IMatchingSetInfo getMatching(ICommonMessage message)throws PelvibexException;

    public abstract boolean isMatching(ICommonMessage iCommonMessage, IConsumer consumer1) throws InvalidSelectorException;

    public void setLogger(IPelvibexLogger logger);
}
