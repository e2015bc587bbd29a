/*
 * Result of testing one message against a selector set: the consumers that matched, those that did
 * not, and their combined count.
 */
package pelvibex.jms.cbr.cbr1;

import java.util.ArrayList;

public interface IMatchingSetInfo {

    public abstract void setMatchingConsumers(ArrayList matchingConsumers);

    public abstract void setNonMatchingConsumers(ArrayList nonMatchingConsumers);

    public abstract ArrayList getMatchingConsumers();

    public abstract ArrayList getNonMatchingConsumers();

    public abstract int size();
}
