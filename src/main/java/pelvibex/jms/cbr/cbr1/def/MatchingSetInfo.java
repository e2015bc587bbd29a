/*
 * Holds the outcome of one matching pass as two lists plus a cached total; SelectorSet.getMatching
 * builds it with both lists non-null.
 */
package pelvibex.jms.cbr.cbr1.def;

import pelvibex.jms.cbr.cbr1.IMatchingSetInfo;

import java.util.ArrayList;

public class MatchingSetInfo implements IMatchingSetInfo {

    private ArrayList matchingConsumers = null;
    private ArrayList nonMatchingConsumers = null;
    /**
     * Cached sum of both list sizes, set only by the constructor and setters, so items added later
     * to a returned list are not counted.
     */
    private int totalCount = 0;

    public MatchingSetInfo()
    {

    }

    /**
     * A null list counts as zero, so three matched consumers and a null unmatched list give a size
     * of 3.
     */
    public MatchingSetInfo(ArrayList matchingConsumers,ArrayList nonMatchingConsumers){

        this.matchingConsumers = matchingConsumers;
        this.nonMatchingConsumers = nonMatchingConsumers;

        int matchingCount = 0;
        int nonMatchingCount = 0;

        if(this.matchingConsumers != null)
            matchingCount = matchingConsumers.size();

        if(nonMatchingConsumers != null)
            nonMatchingCount = nonMatchingConsumers.size();

        totalCount = matchingCount + nonMatchingCount;
    }

    public ArrayList getMatchingConsumers()
    {
        return this.matchingConsumers;
    }

    public ArrayList getNonMatchingConsumers()
    {
        return this.nonMatchingConsumers;
    }

    /**
     * The other list must already be non-null here, because the total reads the size of both
     * lists.
     */
    public void setMatchingConsumers(ArrayList matchingConsumers)
    {
        this.matchingConsumers = matchingConsumers;
        this.totalCount = matchingConsumers.size() + nonMatchingConsumers.size();
    }

    public void setNonMatchingConsumers(ArrayList nonMatchingConsumers)
    {
        this.nonMatchingConsumers = nonMatchingConsumers;
        this.totalCount = matchingConsumers.size() + nonMatchingConsumers.size();
    }

    public int size()
    {
        return this.totalCount;
    }
}
