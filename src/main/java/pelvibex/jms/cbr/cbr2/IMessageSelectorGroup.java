/*
 * Contract for a collection of selector sets addressed by int: sets are created and removed,
 * consumers with selector strings are added to or removed from a given set, and a message is
 * matched against all sets, giving a Vector, or against one, giving a cbr2 MatchingSetInfo.
 */
package pelvibex.jms.cbr.cbr2;

import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;

import java.util.Vector;

import javax.jms.InvalidSelectorException;

public interface IMessageSelectorGroup {
    public abstract int addMessageSelectorSet() throws PelvibexException;

    public abstract int getFilledSelectorGroupCount() throws PelvibexException;

    public abstract void addMessageSelectorMemberToSet(IConsumer consumer, int i , String s) throws InvalidSelectorException,PelvibexException;

    public abstract void removeSelectorSet(int i) throws PelvibexException;

    public abstract void removeMessageSelectorMemberFromSet(int i,IConsumer consumer) throws PelvibexException;

    public abstract Vector getMatching(ICommonMessage iCommonMessage) throws PelvibexException;

    public abstract MatchingSetInfo getMatchingForGroup(int i, ICommonMessage iCommonMessage) throws PelvibexException;

    public abstract int getTotalGroupCount();
}
